/*
 * Base for Robolectric tests of the app. Before each test it empties the static uniqueInstance
 * fields of three singletons by reflection, so each is built afresh on first use, and clears or
 * reloads the preference-backed settings. The static helpers start MainActivity, run the main
 * looper's pending work, click views, count rows and read text, and writeDatabase builds a
 * database file at a given version before the app opens it.
 */
package com.selderex.mobibac2;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selderex.mobibac2.helper.AdsHelper;
import com.selderex.mobibac2.helper.DataMethods;
import com.selderex.mobibac2.helper.GlobalPreferences;
import com.selderex.mobibac2.helper.OptinsPreferences;
import com.selderex.mobibac2.helper.PListTools;
import com.selderex.mobibac2.model.SimulatorSettings;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app's singletons start each test from this test's own data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Context context;

	@Before
	public void resetApp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Each class must declare a static field named uniqueInstance; a missing one makes
		// getDeclaredField throw NoSuchFieldException and the test fails before it starts.
		for (Class<?> singleton : new Class<?>[] {AdsHelper.class, DataMethods.class, PListTools.class}) {
			Field instance = singleton.getDeclaredField("uniqueInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		GlobalPreferences.getInstance().clearSettings(context);
		// The opt-in settings are reloaded rather than cleared, so the instance matches this
		// test's preferences file.
		OptinsPreferences.getInstance().loadSettingsFromPreferences(context);
		// clearSettings empties the file and then reloads it, so every simulator field is back at
		// -1 or false.
		SimulatorSettings.getInstance().clearSettings(context);
	}

	protected static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// setup runs the activity through create, start and resume; idle then runs what those
		// steps posted to the main looper.
		idle();
		return activity;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * Expects a query whose first row's first column is the count, such as SELECT COUNT(*); the
	 * cursor is closed before returning.
	 */
	public static long count(SQLiteDatabase db, String sql) {
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		long count = cursor.getLong(0);
		cursor.close();
		return count;
	}

	/** Writes a database at the app's database path, as a former version left it. */
	protected void writeDatabase(String name, int version, String... statements) {
		// The databases directory is created first so the file can be opened there.
		context.getDatabasePath(name).getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), null);
		for (String statement : statements) {
			db.execSQL(statement);
		}
		// The version is stored in the file itself, so a later open sees it together with the
		// tables the statements made.
		db.setVersion(version);
		db.close();
	}

	protected static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
