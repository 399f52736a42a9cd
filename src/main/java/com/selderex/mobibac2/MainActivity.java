package com.selderex.mobibac2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.selderex.mobibac2.helper.AdsHelper;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.GlobalPreferences;
import com.selderex.mobibac2.settings.SettingsFragment;
import com.selderex.mobibac2.view.CustomFragmentInterface;
import com.selderex.mobibac2.view.CustomSlidingDrawer;

/**
 * The start: a top bar, the main frame where the pages go, and the sliding menu.
 */
public class MainActivity extends FragmentActivity {
	private static final String LOG_TAG = "MainActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Loads the global preferences before the version code is recorded in them.
		initTimedTrophies();
		try {
			GlobalPreferences.getInstance().setLastVersionCode(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
			GlobalPreferences.getInstance().saveSettingsInPreferences(this);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "No package info for " + getPackageName());
		}

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AndroidUtils.launchFragment(getSupportFragmentManager(), new SettingsFragment(), false, false);
			}
		});
		findViewById(R.id.btn_simulator).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((CustomSlidingDrawer) findViewById(R.id.slidingMenuDrawer)).animateClose();
				AndroidUtils.launchSimulatorChoiceFragment(getSupportFragmentManager(), false);
			}
		});

		if (savedInstanceState == null) {
			AndroidUtils.launchMainFragment(getSupportFragmentManager(), false, true, false);
		}

		if (savedInstanceState == null && getResources().getBoolean(R.bool.use_ads_splash_screen)) {
			new AsyncTask<Void, Void, Boolean>() {
				protected Boolean doInBackground(Void... params) {
					return AdsHelper.getInstance().prepareAdsSplashScreen(getApplicationContext(), AdsHelper.getInstance().getCurrentAdsIndex());
				}

				protected void onPostExecute(Boolean ready) {
					if (ready) {
						startActivityForResult(new Intent(MainActivity.this, AdsActivity.class), 0);
					}
				}
			}.execute();
		}
	}

	/** Public: the settings page calls it after a reset. */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Records the time from which the time-based trophies count, when none is recorded.
	 */
	public void initTimedTrophies() {
		GlobalPreferences globalPreferences = GlobalPreferences.getInstance();
		if (!globalPreferences.isLoaded()) {
			globalPreferences.loadSettingsFromPreferences(this);
		}
		if (globalPreferences.getTimedTrophiesStart() == 0) {
			globalPreferences.setTimedTrophiesStart(System.currentTimeMillis());
			globalPreferences.saveSettingsInPreferences(this);
		}
	}

	/** Back goes to the current page, which knows where back leads. */
	@Override
	public void onBackPressed() {
		if (!AndroidUtils.BACK_ENABLED) {
			return;
		}
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_frame);
		if (current instanceof CustomFragmentInterface) {
			try {
				((CustomFragmentInterface) current).onBackPressed();
			} catch (InterruptedException e) {
				Log.e(LOG_TAG, "Back interrupted.");
			}
		} else {
			super.onBackPressed();
		}
	}
}
