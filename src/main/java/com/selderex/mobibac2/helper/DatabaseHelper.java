package com.selderex.mobibac2.helper;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.selderex.mobibac2.model.SimulatorSettings;
import com.selderex.mobibac2.model.SimulatorTestMark;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * databaseHelper class
 * DatabaseHelper manage database creation
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
	private static final String TAG="DatabaseHelper";

	private final String DB_PATH;
	private final String DB_NAME;

	private final Context myContext;

	private SQLiteDatabase myDataBase;
	
	private boolean upgraded;

	private boolean replaced;

	private static final String SQL_ASSETS_DIR = "sql";

	private static final String UPGRADE_FILE_PREFIX = "upgrade-";
	private static final String UPGRADE_FILE_SUFFIX = ".sql";
	private static final String UPGRADE_FILE_SEPARATOR = "-";


	
	/**
	 * Constructor
	 * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
	 * @param context
	 */
	public DatabaseHelper(final Context context, final String DBName, final int DBVersion)
	{
		super(context, DBName, null, DBVersion);
		this.DB_NAME = DBName;
		this.DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
		this.myContext = context;
		this.upgraded = false;
		Log.v(TAG, "DB_NAME = "+this.DB_NAME + " ; DB_VERSION = "+DBVersion);
	}
	public boolean wasUpgraded()
	{
		return upgraded;
	}

	/**
	 * Creates an empty database on the system and rewrites it with your own database.
	 * */
	public void createDataBase() throws IOException
	{
		Boolean dbExist = checkDataBase();
		
		if(dbExist)
		{
			//do nothing - database already exist
		}
		else
		{
			//By calling this method and empty database will be created into the default system path of your application
			//so we are going to be able to overwrite that database with our database.
			this.getReadableDatabase().close();
			try
			{
				copyDataBase();
			}
			catch (IOException e)
			{
				// Thrown as Error, so callers catching Exception do not catch it.
				throw new Error("Error copying database "+DB_NAME);
			}
		}
	}

	/**
	 * Checks if the database already exist to avoid re-copying the file each time you open the application.
	 * @return true if it exists, false if it doesn't
	 */
	public boolean checkDataBase()
	{
		String myPath = DB_PATH + DB_NAME;
		File databaseFile = this.myContext.getDatabasePath(myPath);

		 /* return whether or not the database file exist */
		return databaseFile.exists();
	}
	private boolean deleteDataBase() {
		String myPath = DB_PATH + DB_NAME;
		File databaseFile = this.myContext.getDatabasePath(myPath);
		return databaseFile.delete();
	}

	/**
	 * Copies the database from the local assets-folder to the
	 * just created empty database in the system folder.
	 * It is done by transferring byte stream.
	 * */
	private void copyDataBase() throws IOException
	{
		//Open your local db as the input stream
		InputStream myInput = myContext.getAssets().open("databases/"+DB_NAME);

		// Path to the just created empty db
		String outFileName = DB_PATH + DB_NAME;

		//Open the empty db as the output stream
		OutputStream myOutput = null;
		try
		{
			myOutput = new FileOutputStream(outFileName);

			//transfer bytes from the inputFile to the outputFile
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer))>0)
			{
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
		}
		finally
		{
			//Close the streams
			if (myOutput != null) myOutput.close();
			myInput.close();
		}

		Log.i(TAG, "Database "+DB_NAME+ " copied!");
		
	}

	/**
	 * Open an SQL file and execute instructions in it.
	 */
	protected void execSQLFile(String fileName, SQLiteDatabase db) throws SQLException, IOException
	{
		Log.i(TAG, "Execute SQL file: "+fileName);

		// Open asset
		for (String sqlInstruction : SQLParser.parseSQLFile(SQL_ASSETS_DIR+"/"+fileName, myContext.getAssets()))
		{
			Log.d(TAG, "    SQL: "+sqlInstruction);
			// Execute SQL instruction 
			db.execSQL(sqlInstruction);				
		}

	}

	public void openDataBase() throws SQLException
	{
		//Open the database
		String myPath = DB_PATH + DB_NAME;
		// NO_LOCALIZED_COLLATORS opens the copied file without the locale setup that needs
		// android_metadata.
		myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		Log.i(TAG, "Database "+DB_NAME+" opened!");
	}

	/**
	 * After onUpgrade replaced the file, the connection it ran on is still open on the deleted file:
	 * it is closed and the copy is opened.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase()
	{
		SQLiteDatabase db = super.getWritableDatabase();
		if (replaced)
		{
			replaced = false;
			super.close();
			db = super.getWritableDatabase();
		}
		return db;
	}

	@Override
	public synchronized void close()
	{
		if(myDataBase != null) myDataBase.close();

		super.close();
	}

    /**
     * Left empty because the tables come from the copied asset file.
     */
    @Override
	public void onCreate(SQLiteDatabase db){}

	/**
	 * Handle updates: the trophies and simulator databases are upgraded with the SQL upgrade scripts
	 * (with special handling of the simulator settings), any other database is replaced by the copy from the assets.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v(TAG, "Upgrade from version "+oldVersion+" to version "+newVersion);

		if (DB_NAME.equals(TrophiesTools.getDatabaseName(myContext)) || DB_NAME.equals(SimulatorTools.getDatabaseName(myContext))){
			// A name like "trophies.db" gives prefix "upgrade-trophies-". The name must contain a
			// '.', otherwise substring throws.
			String databaseName = DB_NAME.substring(0, DB_NAME.lastIndexOf('.'));
			String upgradeFilePrefix = UPGRADE_FILE_PREFIX + databaseName + UPGRADE_FILE_SEPARATOR;
			try
			{
				// Manage specially changes for simulator to 4
				if (DB_NAME.equals(SimulatorTools.getDatabaseName(myContext)) && oldVersion < 4 && newVersion >= 4)
				{
					SimulatorSettings simulatorSettings = SimulatorSettings.getInstance();
					if (!simulatorSettings.isLoaded()){simulatorSettings.loadSettingsFromPreferences(myContext);}
					if (simulatorSettings.isOIB())
					{
						boolean lv1RattrapageFound = false;
						// Test if rattrapage1 is for LV1
						int rattrapageId1 = simulatorSettings.getRattrapage1();
						if (rattrapageId1 != -1)
						{
							SimulatorTestMark rattrapage1Mark = SimulatorTools.getMarkByTestMarkId(db, rattrapageId1);
							// Only the first slot found for subject 9 is reset to -1, and
							// preferences are saved only then.
							if (rattrapage1Mark.getTest().getSubjectId() == 9)
							{
								lv1RattrapageFound = true;
								simulatorSettings.setRattrapage1(-1);

							}
						}
						if (!lv1RattrapageFound)
						{
							// Test if rattrapage2 is for LV1
							int rattrapageId2 = simulatorSettings.getRattrapage2();
							if (rattrapageId2 != -1)
							{
								SimulatorTestMark rattrapage2Mark = SimulatorTools.getMarkByTestMarkId(db, rattrapageId2);
								if (rattrapage2Mark.getTest().getSubjectId() == 9)
								{
									lv1RattrapageFound = true;
									simulatorSettings.setRattrapage2(-1);

								}
							}
						}
						if (lv1RattrapageFound) {simulatorSettings.saveRattrapagesInPreferences(myContext);}
					}
				}

				// Get all upgrade scripts
				for (String sqlFile : AssetsUtils.list(SQL_ASSETS_DIR, myContext.getAssets()))
				{
					// Select upgrade scripts
					if (sqlFile.startsWith(upgradeFilePrefix) && sqlFile.endsWith(UPGRADE_FILE_SUFFIX))
					{
						// Extract version number from file name
						int sqlFileVersion = Integer.parseInt(sqlFile.substring(upgradeFilePrefix.length(), sqlFile.length() - UPGRADE_FILE_SUFFIX.length()));
						
						// Run script if their version is strictly greater
						// than the old one and lower or equal to the new one
						if (sqlFileVersion > oldVersion && sqlFileVersion <= newVersion)
						{
							execSQLFile(sqlFile, db);
						}
					}
				}

				// Manage specially changes for simulator to 3
				if (DB_NAME.equals(SimulatorTools.getDatabaseName(myContext)) && oldVersion < 3 && newVersion >= 3)
				{
					// Clear marks for the affected series and specialty
					SimulatorSettings simulatorSettings = SimulatorSettings.getInstance();
					if (!simulatorSettings.isLoaded()){simulatorSettings.loadSettingsFromPreferences(myContext);}
					if (simulatorSettings.getSerieId() == 5 && simulatorSettings.getSpecialtyId() == 27)
					{
						// Clear all marks
						db.execSQL("DELETE FROM `bac_test_mark`");
						// Reset settings
						simulatorSettings.clearSettings(myContext);
					}
				}

			}
			catch (IOException ioe)
			{
				// Rethrown unchecked so the upgrade aborts. SQLiteOpenHelper then leaves the
				// transaction uncommitted and the version unchanged.
				throw new RuntimeException("Database "+DB_NAME+" upgrade failed!", ioe);
			}
		}
		else {
			// Reload Database onUpdate if we did not use SimulatorTools or TrophiesTools
			if (checkDataBase()){
				// First delete the existing database file
				deleteDataBase();
			}
			try {
				// Create new database file from the assets
				copyDataBase();
				replaced = true;
			} catch (IOException e) {
				e.printStackTrace();
				throw new Error("Error copying database " + DB_NAME);
			}
		}
		
		// Reached only when no exception was thrown.
		upgraded = true;

	}

}
