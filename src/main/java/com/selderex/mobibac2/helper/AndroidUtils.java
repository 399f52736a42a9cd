package com.selderex.mobibac2.helper;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.selderex.mobibac2.MainFragment;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.data.UsersTest;
import com.selderex.mobibac2.settings.OptinsFragment;
import com.selderex.mobibac2.simulator.SimulatorBilanFragment;
import com.selderex.mobibac2.simulator.SimulatorChoiceFragment;
import com.selderex.mobibac2.simulator.SimulatorMarksFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers shared by the screens: page navigation in the main frame, the app's asset databases,
 * streams and cached images.
 */
public class AndroidUtils {
	/** While false, MainActivity ignores the Back key and the top bar's back button. */
	public static boolean BACK_ENABLED = true;

	private DatabaseHelper dbHelper;

	/**
	 * Shows the fragment in the main frame; backward gives the transition of a step back.
	 */
	public static void launchFragment(FragmentManager fragmentManager, Fragment fragment, boolean backward, boolean addToBackStack) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setTransition(backward ? FragmentTransaction.TRANSIT_FRAGMENT_CLOSE : FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.replace(R.id.main_frame, fragment);
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}

	public static void launchMainFragment(FragmentManager fragmentManager, boolean clearBackStack, boolean backEnabled, boolean backward) {
		if (clearBackStack) {
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		BACK_ENABLED = backEnabled;
		launchFragment(fragmentManager, new MainFragment(), backward, false);
	}

	/** The opt-in form; on the back stack, it goes back to the page that opened it. */
	public static void launchOptinsFragment(FragmentManager fragmentManager, boolean backward, boolean addToBackStack) {
		launchFragment(fragmentManager, new OptinsFragment(), backward, addToBackStack);
	}

	public static void launchSimulatorChoiceFragment(FragmentManager fragmentManager, boolean backward) {
		launchFragment(fragmentManager, new SimulatorChoiceFragment(), backward, false);
	}

	/** The marks of one category, Constants.SIMULATOR_TEST_*_INDEX. */
	public static void launchSimulatorMarksFragment(FragmentManager fragmentManager, int category, boolean backward) {
		Bundle arguments = new Bundle();
		arguments.putInt("category", category);
		Fragment fragment = new SimulatorMarksFragment();
		fragment.setArguments(arguments);
		launchFragment(fragmentManager, fragment, backward, false);
	}

	public static void launchSimulatorBilanFragment(FragmentManager fragmentManager, boolean afterRattrapage, boolean backward) {
		Bundle arguments = new Bundle();
		arguments.putBoolean("afterRattrapage", afterRattrapage);
		Fragment fragment = new SimulatorBilanFragment();
		fragment.setArguments(arguments);
		launchFragment(fragmentManager, fragment, backward, false);
	}

	public static void hideSoftKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * [mark, maxMark] of an imcdoc's tests: the sums of their points and of their maximums, 0 and 0
	 * when it has none.
	 */
	public static List<Integer> retrieveMarkFromDb(Context context, String subjectId, String imcdocId) {
		int mark = 0, maxMark = 0;
		for (UsersTest usersTest : DataMethods.getInstance(context).getUsersTestByImcdocId(subjectId, imcdocId)) {
			mark += usersTest.getPoint();
			maxMark += usersTest.getMaximum();
		}
		List<Integer> markInfos = new ArrayList<Integer>();
		markInfos.add(mark);
		markInfos.add(maxMark);
		return markInfos;
	}

	/**
	 * Opens an asset database: copied from assets/databases on first use, upgraded when the
	 * version grew.
	 */
	public SQLiteDatabase openDatabase(String name, Context context, int version) {
		dbHelper = new DatabaseHelper(context, name, version);
		try {
			dbHelper.createDataBase();
		} catch (IOException e) {
			throw new RuntimeException("Database " + name + " could not be created", e);
		}
		return dbHelper.getWritableDatabase();
	}

	public DatabaseHelper getDbHelper() {
		return dbHelper;
	}

	public void closeDatabase() {
		dbHelper.close();
	}

	/** Reads the whole stream as UTF-8 text; the stream is left open. */
	public static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = is.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toString("UTF-8");
	}

	/**
	 * Decodes a cached image, sampled down by powers of two while it stays at least as large as
	 * the bounds; null when the key has no file.
	 */
	public static Bitmap decodeSampledBitmapFromCache(Context context, String key, int maxWidth, int maxHeight) {
		File file = FileCache.getFileForKey(context, key);
		if (file == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}
}
