/*
 * Builds the settings screen: a titled header, a reset button that wipes stored user data after a
 * confirmation dialog, an opt-in button, and a WebView that shows legal text read from the app
 * assets. The opt-in button is hidden when an email is already stored. The activity's settings and
 * back buttons are looked up in onCreateView and toggled in onResume, so onResume depends on
 * onCreateView having run first. Pressing back replaces this screen with the main fragment.
 */
package com.selderex.mobibac2.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.MainActivity;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.helper.AllProgress;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.CustomWebViewClient;
import com.selderex.mobibac2.helper.DataMethods;
import com.selderex.mobibac2.helper.GlobalPreferences;
import com.selderex.mobibac2.helper.OptinsPreferences;
import com.selderex.mobibac2.helper.SimulatorTools;
import com.selderex.mobibac2.helper.TrophiesTools;
import com.selderex.mobibac2.model.SimulatorSettings;
import com.selderex.mobibac2.view.CustomFragmentInterface;
import com.selderex.mobibac2.view.CustomSlidingDrawer;
import com.selderex.mobibac2.view.CustomWebView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Settings Tab Fragment
 */
public class SettingsFragment extends Fragment implements CustomFragmentInterface {
	/**
	 * Path relative to the assets root. The base URL passed to loadDataWithBaseURL points at the
	 * same www folder, so relative links inside this file resolve next to it.
	 */
	private static final String LEGAL_FILE_PATH = "www/legal_info.html";
	
	/**
	 * Rebuilt on every onCreateView in this order: the Constants.HTML_BEGIN prefix, a style that
	 * fixes the body width, the asset contents, then the closing tags.
	 */
	private String htmlPage;
    /**
     * These buttons belong to the activity layout, not to this fragment's view, which is why they
     * are fetched through getActivity().
     */
    private Button settingsButton;
    private Button backButton;

    private static final String LOG_TAG = "SettingsFragment";

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // Both ids must exist in the activity layout; otherwise the null fields make onResume
        // throw a NullPointerException.
        settingsButton = (Button) getActivity().findViewById(R.id.btn_settings);
        backButton = (Button) getActivity().findViewById(R.id.btn_back);

        LayoutInflater appInflater = LayoutInflater.from(getActivity().getApplicationContext());
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        LinearLayout layout = (LinearLayout) appInflater.inflate(R.layout.page_main, container, false);

        LinearLayout header = (LinearLayout) layout.findViewById(R.id.page_header);
        header.setVisibility(View.VISIBLE);

        TextView title = (TextView) layout.findViewById(R.id.page_title);
        title.setText(R.string.settings_title);
        title.setVisibility(View.VISIBLE);

        // Inflating content layout
        LinearLayout settingsMain = (LinearLayout) appInflater.inflate(R.layout.settings_main, layout, false);

        // Reset button: deletes all user data after confirmation
        Button resetButton = (Button)settingsMain.findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(R.string.reset_alert_title);
                alertDialogBuilder.setMessage(R.string.reset_alert_message);
                alertDialogBuilder.setCancelable(false);

                // On confirmation, the handler clears saved tests, stored and in-memory progress,
                // simulator marks and settings, unlocked trophies, and global preferences, in that
                // order.
                alertDialogBuilder.setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // delete all tests
                        DataMethods dataMethods = DataMethods.getInstance(getActivity());
                        dataMethods.clearUsersTest();

                        // delete progress
                        dataMethods.clearContentProgress();
                        AllProgress.getInstance().clearAllProgress();

                        // delete simulator datas and settings
                        SimulatorTools simulatorTools = new SimulatorTools(getActivity());
                        simulatorTools.clearBacTestMarks();
                        // Each tools object is created only for this wipe, so its database is
                        // closed as soon as its clear call returns.
                        simulatorTools.closeDatabase();
                        SimulatorSettings.getInstance().clearSettings(getActivity());

                        // delete trophies
                        TrophiesTools trophiesTools = new TrophiesTools(getActivity());
                        trophiesTools.resetUnlockedTrophy();
                        trophiesTools.closeDatabase();

                        // delete global settings
                        GlobalPreferences.getInstance().clearSettings(getActivity());

                        // The activity is refreshed only when it is a MainActivity. Timed trophies
                        // are re-initialised and onResume is called directly so the host rebuilds
                        // its state from the cleared data.
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).initTimedTrophies();
                            ((MainActivity) activity).onResume();
                        }
                    }
                });
                alertDialogBuilder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling only dismisses the dialog; nothing is deleted.
                        dialog.cancel();
                    }
                });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show alert dialog
                alertDialog.show();

                ((TextView) alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
            }
        });

        // Shared singleton that is loaded lazily from preferences the first time a screen needs
        // it.
        OptinsPreferences optinsPrefs = OptinsPreferences.getInstance();

        // Check if Prefs class has been loaded
        if (!optinsPrefs.isLoaded()) {
            optinsPrefs.loadSettingsFromPreferences(getActivity());
        }

        Button optinsButton = (Button)settingsMain.findViewById(R.id.btn_optins);

        // Opt-In button
        if (optinsPrefs.getEmail() != null && !optinsPrefs.getEmail().equalsIgnoreCase("")) {
            // if email already exists
            optinsButton.setVisibility(View.GONE);
        } else {
            // The listener is attached only in this branch, which runs when the stored email is
            // null or empty; the branch with a stored email hides the button instead.
            optinsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AndroidUtils.launchOptinsFragment(getActivity().getSupportFragmentManager(), false, true);
                }
            });
        }

        // Legal Info
        CustomWebView legalInfoWebView = (CustomWebView)settingsMain.findViewById(R.id.legal_info);
        
        WebSettings settings = legalInfoWebView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        // The initial zoom is computed from the activity and the WebView before the content is
        // loaded.
        legalInfoWebView.setInitialScale(Constants.getWVInitialScale(getActivity(), legalInfoWebView));
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setBuiltInZoomControls(true);

        legalInfoWebView.setWebViewClient(new CustomWebViewClient(getActivity()));
        
        // The same width feeds both HTML_BEGIN and the body style, so the page lays out at the
        // device viewport width.
        int width = Constants.getViewportWidth(getActivity());
        htmlPage = Constants.HTML_BEGIN(width) + "<style>body { width: " + width + "px }</style>";

		// Both catch blocks log and carry on. On failure htmlPage holds only the prefix and the
		// closing tags, so the WebView shows an empty page instead of the fragment failing.
		try {
        	InputStream is = getActivity().getAssets().open(LEGAL_FILE_PATH);
        	htmlPage += AndroidUtils.convertStreamToString(is);
        }
        catch (IOException e) {
        	Log.e(LOG_TAG, "File not found in assets :" + LEGAL_FILE_PATH);
			e.printStackTrace();
		}
		catch(Exception e){
            Log.e(LOG_TAG, "An exception has occurred during conversion of file " + LEGAL_FILE_PATH + " to string.");
			e.printStackTrace();
		}
		
		htmlPage += "</body></html>";
        
		legalInfoWebView.loadDataWithBaseURL("file:///android_asset/www/", htmlPage, "text/html", "UTF-8", null);

        // Sets the shared static flag in AndroidUtils to true each time this view is built.
        AndroidUtils.BACK_ENABLED = true;
        
        layout.addView(settingsMain);
        
        return layout;
    }


    @Override
    public void onResume() {
        super.onResume();

        // While this screen is visible the activity shows its back button in place of the settings
        // button.
        settingsButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);

        // The sliding menu is closed if it is open, so the newly shown settings screen is not
        // covered by it.
        CustomSlidingDrawer csd = (CustomSlidingDrawer) getActivity().findViewById(R.id.slidingMenuDrawer);

        // collapse menu
        if (csd.isOpened()) {
            csd.animateClose();
        }
    }

    /**
     * Go to Main fragment
     */
    @Override
    public void onBackPressed () throws InterruptedException {
        // Back does not pop the back stack; it launches the main fragment through AndroidUtils.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        AndroidUtils.launchMainFragment(fragmentManager, true, true, true);
    }
}
