/*
 * Checks how AndroidUtils opens the bundled databases through its helper. On first open the asset
 * copy is written, and later opens keep local changes. A file older than the subject database
 * version is replaced by the asset copy. The trophies database instead runs its upgrade scripts up
 * to the version asked for, and wasUpgraded tells which path was taken.
 */
package com.selderex.mobibac2.helper;

import android.database.sqlite.SQLiteDatabase;

import com.selderex.mobibac2.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DatabaseHelperTest extends AppTest {

	@Test
	public void firstOpenCopiesTheAssetDatabaseOnce() {
		AndroidUtils androidUtils = new AndroidUtils();
		SQLiteDatabase db = androidUtils.openDatabase("trophies.db", context, TrophiesTools.DATABASE_VERSION);
		// The fresh copy has 63 locked trophies, and one is then unlocked to show whether the next
		// open keeps the change.
		assertEquals(63, count(db, "SELECT COUNT(*) FROM trophy WHERE Unlocked = 0"));
		db.execSQL("UPDATE trophy SET Unlocked = 1 WHERE TrophyId = 1");
		assertFalse(androidUtils.getDbHelper().wasUpgraded());
		androidUtils.closeDatabase();

		// The unlocked row is still there on reopening, so the asset is not copied over an
		// existing file.
		db = androidUtils.openDatabase("trophies.db", context, TrophiesTools.DATABASE_VERSION);
		assertEquals(1, count(db, "SELECT COUNT(*) FROM trophy WHERE Unlocked = 1"));
		androidUtils.closeDatabase();
	}

	@Test
	public void anOlderSubjectDatabaseIsReplacedByTheAssetCopy() {
		String name = ImcdocTools.getSubjectDatabaseName(context, "his");
		// The file is written at version 2 with an empty imcdoc table, so his_c1 can only be found
		// once the asset copy replaces it.
		writeDatabase(name, 2, "CREATE TABLE imcdoc (ImcdocId TEXT, Title TEXT, Type TEXT)");
		AndroidUtils androidUtils = new AndroidUtils();
		SQLiteDatabase db = androidUtils.openDatabase(name, context, ImcdocTools.DATABASE_VERSION);
		assertTrue(androidUtils.getDbHelper().wasUpgraded());
		assertEquals(1, count(db, "SELECT COUNT(*) FROM imcdoc WHERE ImcdocId = 'his_c1'"));
		androidUtils.closeDatabase();

		// ImcdocTools opening the same subject afterwards sees the replaced content.
		ImcdocTools imcdocTools = new ImcdocTools("his", context, false);
		assertTrue(imcdocTools.isImcdocInDb("his_c1"));
		imcdocTools.closeDatabase();
	}

	@Test
	public void theTrophiesDatabaseRunsEachNewerUpgradeScript() {
		AndroidUtils androidUtils = new AndroidUtils();
		// Asking for version 3 runs the upgrade scripts up to it. The table not_yet must not exist
		// afterwards, and the stored version ends at 3.
		SQLiteDatabase db = androidUtils.openDatabase("trophies.db", context, 3);
		assertTrue(androidUtils.getDbHelper().wasUpgraded());
		assertEquals(2, count(db, "SELECT SUM(Seen) FROM trophy"));
		assertEquals(1, count(db, "SELECT COUNT(*) FROM upgrade_note WHERE Note = 'version 3; done'"));
		assertEquals(0, count(db, "SELECT COUNT(*) FROM sqlite_master WHERE name = 'not_yet'"));
		assertEquals(3, db.getVersion());
		androidUtils.closeDatabase();
	}
}
