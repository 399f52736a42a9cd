/*
 * Drives the settings screen of MainActivity under Robolectric: opening it from the top bar, the
 * reset confirmation, the opt-in e-mail page, the legal page and the back button. The reset tests
 * first seed data in several stores: DataMethods tables, the simulator database with its
 * SharedPreferences, the trophy database and GlobalPreferences. They then answer the confirmation
 * dialog and check every store, in memory and in SharedPreferences. The helpers open the databases
 * by the app's own names and version constants, so they read the same files the app writes.
 */
package com.selderex.mobibac2.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.selderex.mobibac2.AppTest;
import com.selderex.mobibac2.MainActivity;
import com.selderex.mobibac2.MainFragment;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.data.ContentProgress;
import com.selderex.mobibac2.data.UsersTest;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.DataMethods;
import com.selderex.mobibac2.helper.GlobalPreferences;
import com.selderex.mobibac2.helper.OptinsPreferences;
import com.selderex.mobibac2.helper.SimulatorTools;
import com.selderex.mobibac2.helper.TrophiesTools;
import com.selderex.mobibac2.model.SimulatorSettings;
import com.selderex.mobibac2.model.SimulatorTestMark;
import com.selderex.mobibac2.view.CustomSlidingDrawer;
import com.selderex.mobibac2.view.CustomWebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsFragmentTest extends AppTest {

	private static Fragment current(MainActivity activity) {
		// The fragment in main_frame is the screen on show.
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
	}

	private MainActivity openSettings() {
		MainActivity activity = start();
		click(activity, R.id.btn_settings);
		return activity;
	}

	/** Some of everything a reset clears. */
	private void seedUserData() {
		DataMethods data = DataMethods.getInstance(context);
		data.addContentProgress(new ContentProgress(null, "his", "his_c1", "1", "page", new Date()));
		// One users test row; the cancel test expects exactly this one to remain.
		data.setCurrentUsersTest(new UsersTest(null, "his", "his_c1", "q1", new Date(), 1, 5, 10));

		// The serie is chosen and saved before SimulatorTools is built, so getTestMarks(1) returns
		// rows for serie 5.
		SimulatorSettings.getInstance().setSerieId(5);
		SimulatorSettings.getInstance().saveChoicesInPreferences(context);
		SimulatorTools simulatorTools = new SimulatorTools(context);
		SimulatorTestMark mark = new SimulatorTestMark();
		mark.setTest(simulatorTools.getTestMarks(1).get(0).getTest());
		mark.setMark(12);
		// The new mark has no id, so it adds one row; the cancel test counts it.
		simulatorTools.updateTestMarks(Collections.singletonList(mark));
		simulatorTools.closeDatabase();

		// UnlockDate is set too, so the reset check on UnlockDate IS NOT NULL also catches this
		// trophy.
		trophies().execSQL("UPDATE trophy SET Unlocked = 1, UnlockDate = 1 WHERE TrophyId = 22");
		// A small fixed start; after a reset the value must be later than this.
		GlobalPreferences.getInstance().setTimedTrophiesStart(1234);
	}

	private SQLiteDatabase trophies() {
		// Passing DATABASE_VERSION opens the file at the version the app itself uses.
		return new AndroidUtils().openDatabase(TrophiesTools.getDatabaseName(context), context, TrophiesTools.DATABASE_VERSION);
	}

	private long simulatorMarks() {
		return count(new AndroidUtils().openDatabase(SimulatorTools.getDatabaseName(context), context, SimulatorTools.DATABASE_VERSION), "SELECT COUNT(*) FROM bac_test_mark");
	}

	private void answerReset(MainActivity activity, int button) {
		click(activity, R.id.btn_reset);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is checked before pressing, so the button pressed belongs to the reset
		// confirmation.
		assertEquals(context.getString(R.string.reset_alert_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void settingsOpenFromTheTopBarAndCloseTheMenu() {
		MainActivity activity = start();
		CustomSlidingDrawer drawer = (CustomSlidingDrawer) activity.findViewById(R.id.slidingMenuDrawer);
		// The menu is opened first to check that going to settings closes it.
		drawer.open();
		click(activity, R.id.btn_settings);
		// Advances the main looper by a second so the delayed tasks of the drawer and fragment
		// change run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(current(activity) instanceof SettingsFragment);
		assertEquals(context.getString(R.string.settings_title), text(activity.findViewById(R.id.page_title)));
		// While settings is shown, the settings button hides and back appears;
		// backReturnsToTheHomePage checks the reverse.
		assertEquals(View.GONE, activity.findViewById(R.id.btn_settings).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_back).getVisibility());
		assertFalse(drawer.isOpened());
	}

	@Test
	public void resetClearsAllTheUsersData() {
		MainActivity activity = openSettings();
		seedUserData();
		answerReset(activity, DialogInterface.BUTTON_POSITIVE);

		DataMethods data = DataMethods.getInstance(context);
		// Both counts are non-negative, so a zero sum means both tables are empty.
		assertEquals(0, data.getContentProgressDao().count() + data.getUsersTestDao().count());
		assertEquals(0, simulatorMarks());
		assertEquals(-1, SimulatorSettings.getInstance().getSerieId());
		// The default of -1 lets a removed key pass as well as one rewritten to -1.
		assertEquals(-1, context.getSharedPreferences("SimulatorSettings", 0).getInt("serieId", -1));
		// A reset must leave no trophy unlocked or dated.
		assertEquals(0, count(trophies(), "SELECT COUNT(*) FROM trophy WHERE Unlocked = 1 OR UnlockDate IS NOT NULL"));
		long timedTrophiesStart = GlobalPreferences.getInstance().getTimedTrophiesStart();
		// The timed-trophy start is restarted, not cleared, and the same value is written to
		// preferences.
		assertTrue(timedTrophiesStart > 1234);
		assertEquals(timedTrophiesStart, context.getSharedPreferences("GlobalPreferences", 0).getLong("timedTrophiesStart", 0));
	}

	@Test
	public void cancelledResetClearsNothing() {
		MainActivity activity = openSettings();
		seedUserData();
		// The negative button must leave every seeded value in place.
		answerReset(activity, DialogInterface.BUTTON_NEGATIVE);

		assertEquals(1, DataMethods.getInstance(context).getUsersTestDao().count());
		assertEquals(1, simulatorMarks());
		assertEquals(5, SimulatorSettings.getInstance().getSerieId());
		assertEquals(1, count(trophies(), "SELECT COUNT(*) FROM trophy WHERE Unlocked = 1"));
		assertEquals(1234, GlobalPreferences.getInstance().getTimedTrophiesStart());
	}

	@Test
	public void aValidAddressIsKeptAndTheOptinButtonGoes() {
		MainActivity activity = openSettings();
		click(activity, R.id.btn_optins);
		assertTrue(current(activity) instanceof OptinsFragment);
		((EditText) activity.findViewById(R.id.optins_email)).setText("eleve@example.org");
		click(activity, R.id.btn_optins_validate);

		// A valid address is stored, the page returns to settings and the opt-in button is gone.
		assertEquals("eleve@example.org", OptinsPreferences.getInstance().getEmail());
		assertTrue(current(activity) instanceof SettingsFragment);
		assertEquals(View.GONE, activity.findViewById(R.id.btn_optins).getVisibility());
	}

	@Test
	public void anInvalidAddressIsRefusedAndSkipKeepsNothing() {
		MainActivity activity = openSettings();
		click(activity, R.id.btn_optins);
		((EditText) activity.findViewById(R.id.optins_email)).setText("eleve@");
		click(activity, R.id.btn_optins_validate);
		// The address without a domain is refused with a toast, and the opt-in page stays.
		assertEquals(context.getString(R.string.optins_invalid_email), ShadowToast.getTextOfLatestToast());
		assertTrue(current(activity) instanceof OptinsFragment);

		// Skipping returns to settings without storing anything, so the e-mail stays null and the
		// button stays visible.
		click(activity, R.id.btn_optins_skip);
		assertTrue(current(activity) instanceof SettingsFragment);
		assertNull(OptinsPreferences.getInstance().getEmail());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_optins).getVisibility());
	}

	@Test
	public void theLegalPageLoadsItsAsset() {
		MainActivity activity = openSettings();
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((CustomWebView) activity.findViewById(R.id.legal_info)).getLastLoadDataWithBaseURL();
		// With the www asset folder as base URL, relative links in the page resolve against the
		// app's assets.
		assertEquals("file:///android_asset/www/", page.baseUrl);
		assertTrue(page.data.contains("<h2>Informations légales</h2>"));
		// The heading and closing tags show the whole page was loaded, not a fragment of it.
		assertTrue(page.data.endsWith("</body></html>"));
	}

	@Test
	public void backReturnsToTheHomePage() {
		MainActivity activity = openSettings();
		click(activity, R.id.btn_back);
		assertTrue(current(activity) instanceof MainFragment);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_settings).getVisibility());
	}
}
