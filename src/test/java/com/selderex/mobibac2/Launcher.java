/*
 * Runs a scripted walk through the app under Robolectric from a plain main method. main joins the
 * arguments into a system property and runs the Walk test through JUnitCore, printing failure
 * traces and exiting with 0 or 1. Walk starts MainActivity, builds the splash activity it
 * requested if any, then applies each step to the dialog on top or else to the activity window,
 * printing the visible texts after each. Timing comes from tick, which both sleeps and advances
 * the main looper, so background work and posted delays both move on.
 */
package com.selderex.mobibac2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on this machine under Robolectric and prints the texts on screen. Each argument
 * is a step, after which the screen is printed again: a view id name to tap ("button1" and
 * "button2" are a dialog's positive and negative buttons), "back", or "id=text" to type into a
 * field (or to pick that entry of a list). When the app opens the ad splash, its screen is printed;
 * "splash_image" taps the ad, and the splash is left to close by itself before the next step.
 */
public class Launcher {
	/** Handed over as a property: the walk runs in Robolectric's class loader. */
	private static final String STEPS = "launcher.steps";

	public static void main(String[] args) {
		// Joined with newlines, so a step cannot itself contain a newline; an empty argument list
		// gives one empty step, which lets the splash close and is then skipped.
		System.setProperty(STEPS, String.join("\n", args));
		Result result = JUnitCore.runClasses(Walk.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// The exit code tells a calling script whether the walk ran without failure.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Walk {
		@Test
		public void walk() throws Exception {
			Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			print("start", activity);
			// Robolectric only records MainActivity's request to open another activity, so the
			// splash is built here from that intent; null means nothing was started.
			Intent splashIntent = shadowOf(activity).getNextStartedActivity();
			// Taken when the splash opens so waitForSplash can report how long it stayed.
			long splashOpened = SystemClock.uptimeMillis();
			Activity splash = (splashIntent == null) ? null : Robolectric.buildActivity(AdsActivity.class, splashIntent).setup().get();
			if (splash != null) {
				printSplash("the splash opens", splash);
			}
			for (String step : System.getProperty(STEPS).split("\n")) {
				// Tapping the ad is handled on the splash itself, and the loop goes on without
				// waiting for the splash to close.
				if (splash != null && step.equals("splash_image")) {
					splash.findViewById(R.id.splash_image).performClick();
					Intent link = shadowOf(splash).getNextStartedActivity();
					printSplash(step, splash);
					System.out.println("----- link opened: " + (link == null ? "none" : link.getDataString()));
					continue;
				}
				// Any other step first lets the splash run out, since MainActivity gets its result
				// only then; for example, with steps splash_image then back, the ad is tapped,
				// then the splash closes, then back is sent.
				if (splash != null) {
					waitForSplash(activity, splashIntent, splash, splashOpened);
					splash = null;
				}
				if (step.isEmpty()) {
					continue;
				}
				Dialog dialog = ShadowDialog.getLatestDialog();
				// A dialog still showing takes the steps, so button1 and button2 find its buttons;
				// otherwise the activity window is searched.
				View root = (dialog != null && dialog.isShowing()) ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
				// Only the part before the first '=' is the id, so for "field=a=b" the id is field
				// and the typed text is "a=b".
				String name = step.split("=", 2)[0];
				View view = step.equals("back") ? null : root.findViewById(id(activity, name));
				if (step.equals("back")) {
					activity.onBackPressed();
				} else if (view == null) {
					System.out.println("No view " + name + " on screen.");
				} else if (step.contains("=")) {
					type(view, step.substring(name.length() + 1));
				} else {
					view.performClick();
				}
				print(step, activity);
			}
			// Reached when every step was splash_image, so the splash's result still reaches
			// MainActivity.
			if (splash != null) {
				waitForSplash(activity, splashIntent, splash, splashOpened);
			}
		}

		/** Lets the ad's time pass until the splash finishes, and hands its result back. */
		private static void waitForSplash(Activity activity, Intent splashIntent, Activity splash, long splashOpened) throws InterruptedException {
			// At most 600 ticks of 100 ms, about a minute of both real and looper time, then it
			// goes on whether or not the splash finished.
			for (int i = 0; i < 600 && !splash.isFinishing(); i++) {
				tick();
			}
			ShadowActivity result = shadowOf(splash);
			// Hands the splash's result code and intent to MainActivity as onActivityResult, since
			// Robolectric starts no real activity.
			shadowOf(activity).receiveResult(splashIntent, result.getResultCode(), result.getResultIntent());
			// Adding 500 before dividing by 1000 rounds to the nearest second, so 5600 ms prints 6
			// s.
			System.out.println("===== the splash closed after " + (SystemClock.uptimeMillis() - splashOpened + 500) / 1000 + " s, isInForeground="
					+ result.getResultIntent().getBooleanExtra("isInForeground", false));
			print("the splash", activity);
		}

		private static void printSplash(String step, Activity splash) throws InterruptedException {
			print(step, splash);
			ImageView image = (ImageView) splash.findViewById(R.id.splash_image);
			// Expects the image to hold a BitmapDrawable; any other drawable makes this cast throw
			// ClassCastException.
			Bitmap ad = ((BitmapDrawable) image.getDrawable()).getBitmap();
			System.out.println("[splash_image] ad image " + ad.getWidth() + "x" + ad.getHeight()
					+ (image.hasOnClickListeners() ? ", a tap opens its link" : ", no link"));
		}

		/** A tenth of a second, both real (for the background work) and on the main looper's clock. */
		private static void tick() throws InterruptedException {
			// The sleep gives other threads real time to run, and idleFor runs the main-looper
			// tasks due within the same 100 ms.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}

		private static int id(Activity activity, String name) {
			int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
			// The app's ids are tried first, then Android's own, which is how a dialog's button1
			// and button2 are found.
			return (id != 0) ? id : activity.getResources().getIdentifier(name, "id", "android");
		}

		private static void type(View view, String text) {
			if (view instanceof Spinner) {
				Spinner spinner = (Spinner) view;
				// Every entry equal to the text is selected in turn, so the last match wins; text
				// matching no entry leaves the selection unchanged.
				for (int i = 0; i < spinner.getCount(); i++) {
					if (spinner.getItemAtPosition(i).toString().equals(text)) {
						spinner.setSelection(i);
					}
				}
			} else {
				((TextView) view).setText(text);
			}
		}

		private static void print(String step, Activity activity) throws InterruptedException {
			// Ten ticks, about one second, let pending work settle before the screen is read.
			for (int i = 0; i < 10; i++) {
				tick();
			}
			System.out.println("===== after " + step + (activity.isFinishing() ? " (the app has closed)" : ""));
			printView(activity.getWindow().getDecorView(), "");
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("----- dialog");
				printView(dialog.getWindow().getDecorView(), "");
			}
			if (ShadowToast.getLatestToast() != null) {
				System.out.println("----- message: " + ShadowToast.getTextOfLatestToast());
				// Reset so the same message is not printed again after the next step.
				ShadowToast.reset();
			}
		}

		private static void printView(View view, String indent) {
			// A hidden or gone view is skipped together with all its children.
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			// Only views with a positive id get a bracketed name prefix.
			String id = (view.getId() > 0) ? "[" + view.getResources().getResourceEntryName(view.getId()) + "] " : "";
			if (view instanceof WebView) {
				System.out.println(indent + id + "(web page " + shadowOf((WebView) view).getLastLoadDataWithBaseURL().baseUrl + ")");
			} else if (view instanceof Spinner) {
				Object selected = ((Spinner) view).getSelectedItem();
				System.out.println(indent + id + "< " + selected + " >");
			} else if (view instanceof TextView && (((TextView) view).getText().length() > 0 || view instanceof EditText)) {
				String box = (view instanceof CheckBox) ? (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") : "";
				String text = ((TextView) view).getText().toString();
				System.out.println(indent + id + box + (view instanceof EditText ? "_" + text + "_" : text));
			} else if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					printView(group.getChildAt(i), indent);
				}
			}
		}
	}
}
