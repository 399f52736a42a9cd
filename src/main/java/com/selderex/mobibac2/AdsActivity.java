/*
 * Shows the current ad image from AdsHelper full-screen and, while it is shown, prepares the next
 * ad on a background task. If the ad has a non-empty link, tapping the image opens it with an
 * ACTION_VIEW intent. When preparation finishes, onPostExecute posts message 0 to
 * GenerationHandler on the main thread. The handler works out how much of the ad's duration is
 * left and calls backToPreviousActivity either now or after that delay. backToPreviousActivity
 * finishes the activity and reports through an extra whether it was in the foreground.
 */
package com.selderex.mobibac2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.selderex.mobibac2.helper.AdsHelper;
import com.selderex.mobibac2.model.AdsInfos;

import java.lang.ref.WeakReference;

public class AdsActivity extends Activity {
	private static final String LOG_TAG = "AdsActivity";
	
	private AdsInfos currentAdsInfos;
	private long displayTime;
	private boolean isVisible;
	private Handler generationHandler;

	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Holds the start timestamp at first; the handler later overwrites it with the elapsed
        // milliseconds.
        displayTime = System.currentTimeMillis();
        
        setContentView(R.layout.splash_main); 
        getWindow().setWindowAnimations(0);
    
        ImageView splashImage = (ImageView) findViewById(R.id.splash_image);
        splashImage.setImageBitmap(AdsHelper.getInstance().getCurrentAdsImage());
        
        currentAdsInfos = AdsHelper.getInstance().getCurrentAdsInfos();
        // The click listener is set only when the link is neither null nor empty, so an ad without
        // a link cannot be tapped.
        if (currentAdsInfos.getLinkUrl() != null && !currentAdsInfos.getLinkUrl().equals("")) {
	        splashImage.setOnClickListener(new View.OnClickListener() {
	
				public void onClick(View v) {
					Uri adsUri = Uri.parse(currentAdsInfos.getLinkUrl());
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, adsUri); 
					AdsActivity.this.startActivity(browserIntent);
				}
			});
        }
        
        // The handler is created before the task starts, so it is non-null by the time
        // onPostExecute runs on the main thread.
        generationHandler = new GenerationHandler(this);
        
        NextAdsGeneration nextAdsGeneration = new NextAdsGeneration();
        nextAdsGeneration.execute();        
    }
	
	private class NextAdsGeneration extends AsyncTask<Void, Void, Boolean> {
        /**
		 * Prepare next ads to display.
		 */
		protected Boolean doInBackground(Void... params)
        {
			// Asks AdsHelper to prepare the ad after the current one, for example index 3 when
			// index 2 is shown.
			return AdsHelper.getInstance().prepareAdsSplashScreen(AdsActivity.this, AdsHelper.getInstance().getCurrentAdsIndex() + 1);        	
        }

        protected void onPostExecute(Boolean result)
        {
        	Message message = generationHandler.obtainMessage(0, result);
        	generationHandler.sendMessage(message);
        }
	}

	static class GenerationHandler extends Handler {
		 
		/**
		 * A weak reference lets a destroyed activity be collected even while a message is pending;
		 * in that case the message is ignored.
		 */
		WeakReference<AdsActivity> activityRef;
	 
		public GenerationHandler(AdsActivity activity) {
			this.activityRef = new WeakReference<AdsActivity>(activity);
		}
	 
		@Override
		public void handleMessage(Message msg) {		
			AdsActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
	
				case 0:
					activity.displayTime = System.currentTimeMillis() - activity.displayTime;
					
					// Duration is in seconds. With a duration of 5 and 1200 ms already elapsed,
					// 3800 ms remain and the finish is delayed by that much; if preparation took
					// 6000 ms, the result is -1000 and the activity finishes at once.
					long remainingTime = (activity.currentAdsInfos.getDuration() * 1000L) - activity.displayTime;
					if (remainingTime > 0) {
						Log.d(LOG_TAG, "Remaining time before activity switch: " + remainingTime + "ms.");
						// Created on the thread running handleMessage, which is the main looper
						// the GenerationHandler was built on.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								activity.backToPreviousActivity();
							}
						}, remainingTime);
					}
					else
						activity.backToPreviousActivity();
					break;
				}
			}
		}
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	// isVisible is true only between onResume and onPause, and it is copied into the result
    	// extra.
    	isVisible = true;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	isVisible = false;
    }

    /**
     * Opens the home screen instead of calling super, so Back does not finish this activity before
     * the timer does.
     */
    public void onBackPressed() {
    	// Simulates switching from this app
    	Intent intent = new Intent(Intent.ACTION_MAIN);
    	intent.addCategory(Intent.CATEGORY_HOME);
    	startActivity(intent);
    }
    
    final void backToPreviousActivity() {
    	Intent returnIntent = new Intent();
    	returnIntent.putExtra("isInForeground", isVisible);
    	// Always returns RESULT_CANCELED; the caller reads the foreground state only from the
    	// "isInForeground" extra.
    	setResult(RESULT_CANCELED, returnIntent);
    	
    	finish(); // Back to previous activity
    	
    }
}
