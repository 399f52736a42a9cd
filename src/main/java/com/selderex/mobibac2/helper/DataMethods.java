/*
 * Stores and queries study progress through one greenDAO session over the SQLite database
 * "mobibac2-db". getInstance lazily builds a single shared instance whose constructor opens the
 * database, wraps it in a DaoMaster and starts the session that every query method uses.
 * ContentProgress and UsersTest rows are upserted by the triple subject id, imcdoc id and content
 * id, then read back as counts, distinct imcdoc id lists and integer weighted averages. Two
 * methods use raw SQL on the same connection to group users_test rows by ImcdocId.
 */
package com.selderex.mobibac2.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selderex.mobibac2.data.ContentProgress;
import com.selderex.mobibac2.data.ContentProgressDao;
import com.selderex.mobibac2.data.DaoMaster;
import com.selderex.mobibac2.data.DaoSession;
import com.selderex.mobibac2.data.UsersTest;
import com.selderex.mobibac2.data.UsersTestDao;

import de.greenrobot.dao.query.CountQuery;
import de.greenrobot.dao.query.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DataMethods
{
	private static final String LOG_TAG = "DataMethods";
	// Variable de DevOpenHelper
	private Context context ;
	private DaoMaster.DevOpenHelper helper;
	private SQLiteDatabase db;
	private DaoMaster daoMaster;
	private DaoSession daoSession;
	// Instance unique de DataMethods (Singleton)
    private static DataMethods uniqueInstance;

    /**
     * The order is required: the helper must open the writable database before DaoMaster can wrap
     * it, and the session can only come from that master.
     */
    private DataMethods(Context context) {
    	this.context = context;
        helper = new DaoMaster.DevOpenHelper(this.context, "mobibac2-db", null);
        db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
    }
	/**
	 * Creates the instance only on the first call, so only the first caller's Context is kept and
	 * later contexts are ignored.
	 */
	public static DataMethods getInstance(Context context)
	{
		if(uniqueInstance == null)
		{	
			Log.v(LOG_TAG, LOG_TAG + " reinitialization.");
			if(uniqueInstance!=null) uniqueInstance.close();
			uniqueInstance = new DataMethods(context);
		}

		return uniqueInstance;
	}
    public com.selderex.mobibac2.data.ContentProgressDao getContentProgressDao() {
        return daoSession.getContentProgressDao();                
    }
    public com.selderex.mobibac2.data.UsersTestDao getUsersTestDao() {
        return daoSession.getUsersTestDao();                
    }
    /**
     * Clears the session's entity cache, then closes the database connection and then the helper
     * that opened it.
     */
    public void close()
    {
    	daoSession.clear();
    	db.close();
    	helper.close();
    }

	/**
	 * Upserts by subject, imcdoc and content id and returns true only when a row was inserted. For
	 * an existing row only the date is copied over, so other changed fields of the argument are
	 * not saved. For example, the first call with ids (s, d, c) inserts and returns true, and a
	 * second call with the same ids updates the date and returns false.
	 */
	public boolean addContentProgress(ContentProgress contentProgress)
	{
		boolean newRecord = false;
		Query<ContentProgress> queryContent = getContentProgressDao().queryBuilder().where(ContentProgressDao.Properties.SubjectId.eq(contentProgress.getSubjectId()), ContentProgressDao.Properties.ImcdocId.eq(contentProgress.getImcdocId()), ContentProgressDao.Properties.ContentId.eq(contentProgress.getContentId())).build();
		// addContentProgress can not be call with null parameters
		if (contentProgress.getContentId() != null && contentProgress.getImcdocId() != null && contentProgress.getSubjectId() != null) {
			Log.v(LOG_TAG, "addContentProgress:contentProgress has none null element");
			// unique() expects at most one stored row per id triple, which the upsert keeps by
			// never inserting when a match exists.
			ContentProgress contentProgressRecord = queryContent.unique();
			if (contentProgressRecord == null)
			{
				contentProgressRecord = contentProgress; newRecord = true;
				getContentProgressDao().insert(contentProgressRecord);
			}
			else
			{
				contentProgressRecord.setDate(contentProgress.getDate());
				getContentProgressDao().update(contentProgressRecord);
			}
		}
		else {Log.v(LOG_TAG, "addContentProgress:contentProgress has one null element");}

		return newRecord;
	}
	public boolean existContentProgressByImcdocIdAndContentId(String subjectId, String imcdocId, String contentId)
	{
		CountQuery<ContentProgress> queryCount = getContentProgressDao().queryBuilder().where(ContentProgressDao.Properties.SubjectId.eq(subjectId), ContentProgressDao.Properties.ImcdocId.eq(imcdocId), ContentProgressDao.Properties.ContentId.eq(contentId)).buildCount();

		return queryCount.count()>0;
	}
	/**
	 * Uses an SQL IN on content ids, so a content id repeated in the collection still counts each
	 * matching row once.
	 */
	public long countContentProgressByImcdocIdAndContentIds(String subjectId, String imcdocId, Collection<String> contentIds)
	{
		CountQuery<ContentProgress> queryCount = getContentProgressDao().queryBuilder().where(ContentProgressDao.Properties.SubjectId.eq(subjectId), ContentProgressDao.Properties.ImcdocId.eq(imcdocId), ContentProgressDao.Properties.ContentId.in(contentIds)).buildCount();

		return queryCount.count();
	}

	public long countContentProgressByImcdocIds(String subjectId, Collection<String> imcdocId)
	{
		CountQuery<ContentProgress> queryCount = getContentProgressDao().queryBuilder().where(ContentProgressDao.Properties.SubjectId.eq(subjectId), ContentProgressDao.Properties.ImcdocId.in(imcdocId)).buildCount();

		return queryCount.count();
	}
	public List<String> getViewedPageImcdocIds(String subjectId)
	{
		return getAllViewedByContentType(subjectId, "page");
	}

	public List<String> getListenedSoundsImcdocIds(String subjectId)
	{
		return getAllViewedByContentType(subjectId, "sound");
	}
	/**
	 * Returns each imcdoc id once, in query result order. For example, rows with imcdoc ids A, B,
	 * A give [A, B]. The list contains check is linear, so the work grows with the square of the
	 * row count.
	 */
	public List<String> getAllViewedByContentType(String subjectId, String contentType) {
		List<String> imcdocIds = new ArrayList<String>();
		Query<ContentProgress> queryContent = getContentProgressDao().queryBuilder().where(ContentProgressDao.Properties.SubjectId.eq(subjectId), ContentProgressDao.Properties.ContentType.eq(contentType)).build();
		List<ContentProgress> contents = queryContent.list();
		for(ContentProgress contentProgress : contents) {
			String imcdocId = contentProgress.getImcdocId();
			if (!imcdocIds.contains(imcdocId)){
				imcdocIds.add(imcdocId);
			}
		}

		return imcdocIds;
	}

	/**
	 * Deletes every row straight in the database without detaching entities, so objects already
	 * loaded in the session may still be returned from its cache.
	 */
	public void clearContentProgress()
	{
		getContentProgressDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
	}
	public void clearContentProgressBySubjectAndType(String subjectId, String contentType)
	{
		getContentProgressDao().queryBuilder().where(ContentProgressDao.Properties.SubjectId.eq(subjectId), ContentProgressDao.Properties.ContentType.eq(contentType)).buildDelete().executeDeleteWithoutDetachingEntities();
	}

	/**
	 * Integer weighted mean of points for the subject, with each test weighted by its coefficient.
	 * For example, (coef 2, point 15) and (coef 1, point 9) give 39 / 3 = 13. With no tests it
	 * returns 0.
	 */
	public int getSubjectAverageOnMaxScore(String subjectId)
	{
		int average = 0;
		Query<UsersTest> queryContent = getUsersTestDao().queryBuilder().where(UsersTestDao.Properties.SubjectId.eq(subjectId)).build();
		List<UsersTest> usersTests = queryContent.list();
		// Evaluation de la moyenne
		if (usersTests.size()>0)
		{
			int score = 0, coefficient = 0;
			for (UsersTest ut : usersTests)
			{
				score += ut.getCoefficient() * ut.getPoint();
				coefficient += ut.getCoefficient();
			}
			average = score /coefficient;
		}

		return average;
	}
	/**
	 * Builds "average/maximum" with both parts weighted by coefficient and truncated to integers.
	 * For example, (coef 2, point 15, max 20) and (coef 1, point 9, max 10) give score 39 and
	 * maximum 50 over coefficient 3, so "13/16". With no tests it returns "0/20".
	 */
	public String getSubjectAverage(String subjectId)
	{
		String average = "0/20";
		Query<UsersTest> queryContent = getUsersTestDao().queryBuilder().where(UsersTestDao.Properties.SubjectId.eq(subjectId)).build();
		List<UsersTest> usersTests = queryContent.list();
		// Evaluation de la moyenne
		if (usersTests.size()>0)
		{
			int score = 0, maximum = 0, coefficient = 0;
			for (UsersTest ut : usersTests)
			{
				score += ut.getCoefficient() * ut.getPoint();
				maximum +=  ut.getCoefficient() * ut.getMaximum();
				coefficient += ut.getCoefficient();
			}
			average = (score /coefficient) + "/" + (maximum /coefficient) ;
		}

		return average;
	}
	public List<UsersTest> getUsersTestByImcdocId(String subjectId, String imcdocId)
	{
		Query<UsersTest> queryContent = getUsersTestDao().queryBuilder().where(UsersTestDao.Properties.SubjectId.eq(subjectId), UsersTestDao.Properties.ImcdocId.eq(imcdocId)).build();

		return queryContent.list();
	}
	public List<UsersTest> getUsersTestByImcdocIdAndContentId(String subjectId, String imcdocId, String contentId)
	{
		Query<UsersTest> queryContent = getUsersTestDao().queryBuilder().where(UsersTestDao.Properties.SubjectId.eq(subjectId), UsersTestDao.Properties.ImcdocId.eq(imcdocId), UsersTestDao.Properties.ContentId.eq(contentId)).build();

		return queryContent.list();
	}
	/**
	 * Permet d'indiquer le record UsersTest en cours.
	 * @param usersTest
	 */
	public void setCurrentUsersTest(UsersTest usersTest)
	{
		// Same upsert rule as addContentProgress, but an existing row also takes the new
		// coefficient, point and maximum.
		Query<UsersTest> queryContent = getUsersTestDao().queryBuilder().where(UsersTestDao.Properties.SubjectId.eq(usersTest.getSubjectId()), UsersTestDao.Properties.ImcdocId.eq(usersTest.getImcdocId()), UsersTestDao.Properties.ContentId.eq(usersTest.getContentId())).build();
		UsersTest usersTestRecord = queryContent.unique();
		if (usersTestRecord == null)
		{
			usersTestRecord = usersTest;
			getUsersTestDao().insert(usersTestRecord);
		}
		else
		{
			usersTestRecord.setDate(usersTest.getDate());
			usersTestRecord.setCoefficient(usersTest.getCoefficient());
			usersTestRecord.setPoint(usersTest.getPoint());
			usersTestRecord.setMaximum(usersTest.getMaximum());
			getUsersTestDao().update(usersTestRecord);
		}
	}
	/**
	 * Groups every users_test row by ImcdocId across all subjects, not only one. A group counts
	 * when its summed points equal its summed maximum. For example, points 8 and 10 against maxima
	 * 10 and 10 give 18 against 20, so that group is not counted.
	 */
	public int countMaxScoredTests()
	{
		String query              
				= "SELECT ImcdocId, SUM(Point), SUM(Maximum) FROM users_test GROUP BY ImcdocId";
		Cursor cursorContent = db.rawQuery(query, null);
		int nbMaxScored = 0;
		while(cursorContent.moveToNext())
		{
			if (cursorContent.getInt(1) == cursorContent.getInt(2)) nbMaxScored++; // Sum(point) = Sum(maximum)
		}
		cursorContent.close();

		return nbMaxScored;
	}
	public int countMinusAverageScoredTests()
	{
		String query              
				= "SELECT ImcdocId, SUM(Point), SUM(Maximum) FROM users_test GROUP BY ImcdocId";
		Cursor cursorContent = db.rawQuery(query, null);
		int nbMinusAverageScored = 0;
		while(cursorContent.moveToNext())
		{
			// Integer percentage of summed points over summed maximum. For example, 9 * 100 / 20 =
			// 45 is counted, and 10 * 100 / 20 = 50 is not.
			if ((cursorContent.getInt(1) * 100 / cursorContent.getInt(2)) < 50) nbMinusAverageScored++; // SUM(point)/SUM(maximum) < 0.50
		}
		cursorContent.close();

		return nbMinusAverageScored;
	}

	/**
	 * Deletes rows in the database only, leaving entities already loaded in the session attached.
	 */
	public void clearUsersTestBySubject(String subjectId) {
		getUsersTestDao().queryBuilder().where(UsersTestDao.Properties.SubjectId.eq(subjectId)).buildDelete().executeDeleteWithoutDetachingEntities();

	}

	public void clearUsersTest() {
		getUsersTestDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
	}
}
