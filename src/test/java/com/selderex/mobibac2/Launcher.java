package com.selderex.mobibac2;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on this machine under Robolectric and prints the texts on screen. Each argument
 * is a step, after which the screen is printed again: a view id name to tap ("button1" and
 * "button2" are a dialog's positive and negative buttons), "back", or "id=text" to type into a
 * field (or to pick that entry of a list).
 */
public class Launcher {
	/** Handed over as a property: the walk runs in Robolectric's class loader. */
	private static final String STEPS = "launcher.steps";

	public static void main(String[] args) {
		System.setProperty(STEPS, String.join("\n", args));
		Result result = JUnitCore.runClasses(Walk.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Walk {
		@Test
		public void walk() throws Exception {
			Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			print("start", activity);
			for (String step : System.getProperty(STEPS).split("\n")) {
				if (step.isEmpty()) {
					continue;
				}
				Dialog dialog = ShadowDialog.getLatestDialog();
				View root = (dialog != null && dialog.isShowing()) ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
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
		}

		private static int id(Activity activity, String name) {
			int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
			return (id != 0) ? id : activity.getResources().getIdentifier(name, "id", "android");
		}

		private static void type(View view, String text) {
			if (view instanceof Spinner) {
				Spinner spinner = (Spinner) view;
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
			for (int i = 0; i < 10; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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
				ShadowToast.reset();
			}
		}

		private static void printView(View view, String indent) {
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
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
