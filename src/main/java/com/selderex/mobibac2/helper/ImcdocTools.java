/*
 * Reads course documents from a per-subject SQLite database: content rows in table imcdoc_content
 * are keyed by document id, content id, type and format, and lexicon entries sit in table imcdoc.
 * The constructor opens the database through AndroidUtils and stores it in the shared db field,
 * which every query method then uses, so closeDatabase belongs after the last query. Tables of
 * contents are themselves stored as content rows and are parsed into maps of ids, types and
 * titles, which other methods turn into id lists or per-type concatenated content. Lexicon items
 * are grouped into a letter-sorted map, and jdocLink markers in text are rewritten as links or
 * plain words.
 */
package com.selderex.mobibac2.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selderex.mobibac2.R;
import com.selderex.mobibac2.model.ImctreeItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImcdocTools {

	/**
	 * Version handed to AndroidUtils.openDatabase each time the database is opened.
	 */
	public static final int DATABASE_VERSION = 3; 
	/**
	 * Shared by every query method; it is assigned only in openDatabase.
	 */
	private SQLiteDatabase db;
	private static final String TAG = "ImcdocTools";
	private Context context;
	/**
	 * closeDatabase and databaseWasUpgraded both go through this field, so it must be the instance
	 * that opened db.
	 */
	private AndroidUtils androidUtils;
	
	/**
	 * When isHealth is false the argument is a subject name and is expanded by
	 * getSubjectDatabaseName; otherwise it is used as the file name unchanged. The upgrade flag is
	 * checked only once, so the reopen happens at most one time.
	 */
	public ImcdocTools(String databaseNameSl,Context contextIn,boolean isHealth){	
		context=contextIn;
		if(!isHealth)
			databaseNameSl=getSubjectDatabaseName(context, databaseNameSl);
		openDatabase(databaseNameSl);
		//if the database is upgraded, we reload it
		if(databaseWasUpgraded()){
			Log.d("ImcdocTools", "Imcdoc database updated: relaunch it");
			closeDatabase();
			openDatabase(databaseNameSl);
		}		
	}
	
	/**
	 * A new AndroidUtils is created on every open, so the upgrade flag read afterwards belongs to
	 * the latest open.
	 */
	private void openDatabase(String databaseNameSl){
		androidUtils = new AndroidUtils();
		db=androidUtils.openDatabase(databaseNameSl, context, DATABASE_VERSION);
	}
	
	private boolean databaseWasUpgraded(){		
	    return androidUtils.getDbHelper().wasUpgraded();		
	}
	
	/**
	 * Example: with subject "maths" and a plist_prefix string value P, the result is
	 * "P_maths_mobibac.db".
	 */
	public static String getSubjectDatabaseName(Context context,String databaseNameSl){
		return context.getString(R.string.plist_prefix) + "_" + databaseNameSl + "_mobibac.db";
	}
	
	/**
	 * The main page of a document is content id "1", type "page", format "html".
	 */
	public String loadImcdocContent(String imcdocIdSl){
		return loadImcdocContent(imcdocIdSl, "1", "page", "html");
	}
	
	public String loadImcdocTestQuestionContent(String imcdocIdSl, String contentIdSl){
		return loadImcdocContent(imcdocIdSl, contentIdSl, "test", "html");
	}
	
	public List<String> loadImcdocContentIds(String imcdocIdSl){
		return loadImcdocContentIdsFromToc(imcdocIdSl, "toc", "toc");
	}
		
	/**
	 * The question list comes from the "tocTest" row, which is stored with type "misc" rather than
	 * "toc".
	 */
	public List<String> loadImcdocTestQuestionIds(String imcdocIdSl){
		return loadImcdocContentIdsFromToc(imcdocIdSl, "tocTest", "misc");
	}
	
	/**
	 * The duration is in seconds; dividing by 60 and taking modulo 60 drops whole hours. Example:
	 * 125 s gives " - durée : 2'05\"", while 754 s gives 12 minutes, so only " - durée : 12'" is
	 * shown and the seconds are left out.
	 */
	public String loadFormattedImcdocDuration(String imcdocIdSl){
		int durationSl=loadImcdocDuration(imcdocIdSl);	
		
		int min=durationSl/60 % 60;
		int sec=durationSl % 60;
		
		String retour=" - durée : ";
		
		if(min<10){
			retour+=String.format(Locale.FRANCE,"%01d'%02d\"", min, sec);
		}else{
			retour+=String.format(Locale.FRANCE,"%02d'", min);
		}
		return retour;
	}
	
	public Collection<Map<String,String>> getParsedToc(String imcdocIdSl){
		return getParsedToc(imcdocIdSl,"toc");
	}
	
	public Collection<Map<String,String>> getParsedToc(String imcdocIdSl,String tocContentIdSl){
		// A content id of "toc" is looked up with type "toc"; any other id, such as "tocTest",
		// uses type "misc".
		return getParsedToc(imcdocIdSl,tocContentIdSl,tocContentIdSl.equals("toc")?"toc":"misc");
	}
	
	/**
	 * The TOC text is split into lines on "</div><div>" and each line into pipe-separated fields,
	 * of which fields 1, 2, 3 and 5 are kept. Example: "x|D1|3|page|y|Intro##</div>" yields
	 * imcdocId D1, contentId 3, contentType page and title "Intro". A line with fewer than six
	 * fields throws, and a missing TOC row makes the split fail on null.
	 */
	public Collection<Map<String,String>> getParsedToc(String imcdocIdSl,String tocContentIdSl,String tocContentTypeSl){
		String TOCcontentSl=loadImcdocContent(imcdocIdSl,	tocContentIdSl,	tocContentTypeSl);
		
		String[] TOClinesSl=TOCcontentSl.split("</div><div>");

		String[] elementsSl;
		Map<String,String> parsedTocContentSl=null;
		Collection<Map<String,String>> parsedTocContentListSl=new ArrayList<Map<String,String>>();
		for(int idxL=0; idxL < TOClinesSl.length; idxL++){
			elementsSl=TOClinesSl[idxL].split("\\|");
			
			parsedTocContentSl=new HashMap<String,String>();
			parsedTocContentSl.put("imcdocId",elementsSl[1]);
			parsedTocContentSl.put("contentId",elementsSl[2]);
			parsedTocContentSl.put("contentType",elementsSl[3]);
			String titleSl=elementsSl[5].replaceAll("</div>$","").replaceAll("##$","");
			
			parsedTocContentSl.put("title",titleSl);	
			
			parsedTocContentListSl.add(parsedTocContentSl);
		}
		return parsedTocContentListSl;
	}
	
	public int loadImcdocDuration(String imcdocIdSl) {	
		return loadImcdocDuration(imcdocIdSl, "misc", "txt");
	}
	
	public String loadImcdocContent(String imcdocIdSl, String contentIdSl, String contentTypeSl) {	
		return loadImcdocContent(imcdocIdSl, contentIdSl, contentTypeSl,"html");
	}
		
	/**
	 * Runs a parameterized query and returns the Content of the first matching row, or null when
	 * none match.
	 */
	public  String loadImcdocContent(String imcdocIdSl, String contentIdSl, String contentTypeSl, String contentFormatSl) {
		String table = "imcdoc_content";
		String[] projection = {
			"Content"
		};
		String selection = 	"ImcdocId=? AND ContentId =? AND ContentType =? AND ContentFormat =?";
		String[] selectionArgs = {imcdocIdSl, contentIdSl , contentTypeSl, contentFormatSl};
		Cursor cursor = db.query(
			table,
		    projection,
		    selection,			  
		    selectionArgs,
			null,
		    null,           
		    null 
		);
		
		String imcDocSl=null;
		
		//we only care for one element since there must be only one satisfying the parameters
		cursor.moveToFirst();
		// On an empty result moveToFirst fails and isAfterLast is true, so null is returned.
		if (!cursor.isAfterLast()){
			imcDocSl=cursor.getString(0);
		}
		cursor.close();
		return imcDocSl;
	}

	
	/**
	 * Each TOC entry's content is loaded and appended to the entry for its type, in TOC order.
	 * Example: two "page" entries with contents "A" and "B" give {"page": "AB"}.
	 */
	public Map<String, String> loadImcdocContentsFromToc(String imcdocIdSl,String tocContentIdSl, String tocContentTypeSl) {
		Map<String, String> imcdocContentsSl=new HashMap<String, String>();
		Collection<Map<String,String>> parsedTocSl=getParsedToc(imcdocIdSl,tocContentIdSl,tocContentTypeSl);
		for (Map<String,String> elementsSl:parsedTocSl){
			String imcIdSl=elementsSl.get("imcdocId");
			String imcContentIdSl=elementsSl.get("contentId");
			String contentTypeSl=elementsSl.get("contentType");
			if(imcdocContentsSl.containsKey(contentTypeSl)){
				imcdocContentsSl.put(contentTypeSl, imcdocContentsSl.get(contentTypeSl)+loadImcdocContent(imcIdSl,	imcContentIdSl, contentTypeSl));
			}else{
				imcdocContentsSl.put(contentTypeSl, loadImcdocContent(imcIdSl,	imcContentIdSl,	contentTypeSl));
			}
		}
		return imcdocContentsSl;
	}
	


	public List<String> loadImcdocContentIdsFromToc(String imcdocIdSl, String tocContentIdSl, String tocContentTypeSl) {
		List<String> imcdocIdsSl=new ArrayList<String>();
		Collection<Map<String,String>> parsedTocSl=getParsedToc(imcdocIdSl,tocContentIdSl,tocContentTypeSl);
		for (Map<String,String> elementsSl:parsedTocSl){
			imcdocIdsSl.add(elementsSl.get("contentId"));
		}
		return imcdocIdsSl;
	}
	
	/**
	 * Adds up the Content values of all rows whose ContentId starts with "time". Example: rows 60
	 * and 90 give 150; no matching rows give 0.
	 */
	public int loadImcdocDuration(String imcdocIdSl, String contentTypeSl, String contentFormatSl) {
		int durationSl=0;
		String table = "imcdoc_content";
		String[] projection = {
			"Content"
		};
		String selection = 	"ImcdocId=? AND ContentType=? AND ContentFormat=? AND ContentId LIKE 'time%'";
		String[] selectionArgs = {imcdocIdSl,contentTypeSl,contentFormatSl};
		
		Log.v(TAG, "loadImcdocTime : ImcdocId="+imcdocIdSl+" / ContentType="+contentTypeSl+" / ContentFormat="+contentFormatSl);
		Cursor cursor = db.query(
			table,
		    projection,
		    selection,			  
		    selectionArgs,
			null,
		    null,           
		    null 
		);
		
		// sum the durations of all time entries
		while (cursor.moveToNext()) {
			int dureeEvSl=cursor.getInt(0);
			durationSl=durationSl+dureeEvSl;
		}
		cursor.close();
		return durationSl;
	}
	
	public String loadImcWhyForImcdoc(String imcdocIdSl, String contentIdSl){
		
		return loadImcWhyForImcdoc(imcdocIdSl,contentIdSl,"misc","html");
		
	}
	
	/**
	 * Explanations are stored under the content id with "_w" appended; for example "q3" is looked
	 * up as "q3_w".
	 */
	public String loadImcWhyForImcdoc(String imcdocIdSl, String contentIdSl, String contentTypeSl,String contentFormatSl){
		String imcWhyId=contentIdSl+"_w";
		String table = "imcdoc_content";
		String[] projection = {
			"Content"
		};
		String selection = 	"ImcdocId = ? AND ContentId = ? AND ContentType = ? AND ContentFormat = ?";
		String[] selectionArgs = {imcdocIdSl,imcWhyId,contentTypeSl,contentFormatSl};
		Cursor cursor = db.query(
			table,
		    projection,
		    selection,			  
		    selectionArgs,
			null,
		    null,           
		    null 
		);
		
		String imcWhySl=null;
		
		//we only care for one element since there must be only one satisfying the parameters
		cursor.moveToFirst();
		if (!cursor.isAfterLast()){
			imcWhySl=cursor.getString(0);
		}
		cursor.close();
		
		return imcWhySl;
		
	}
	
	/**
	 * Returns every imcdoc row of type "lexicon" in ROWID order, with only the id and title filled
	 * in.
	 */
	public List<ImctreeItem> loadLexiconItems(){
		List<ImctreeItem> lexiconItemsL=new ArrayList<ImctreeItem>();		
		
		String tableL = "imcdoc";
		String[] projectionL = {
			"ImcdocId",
			"Title",
			
		};
		String selectionL = 	"Type=?";
		String[] selectionArgsL = {"lexicon"};
		String orderL="ROWID ASC";
		Cursor cursorL = db.query(
			tableL,
		    projectionL,
		    selectionL,			  
		    selectionArgsL,
			null,
		    null,           
		    orderL 
		);
		
		while (cursorL.moveToNext()){
			ImctreeItem lexiconItemSl=new ImctreeItem();
			lexiconItemSl.setImcdocId(cursorL.getString(0));	
			lexiconItemSl.setTitle(cursorL.getString(1));
			lexiconItemsL.add(lexiconItemSl);
		}
		cursorL.close();
		
		return lexiconItemsL;
	}
	
	/**
	 * Flattens the lexicon map, so ids come letter by letter in key order and, within a letter, in
	 * the sorted item order.
	 */
	public List<String> loadLexiconImcdocIds(){
		List<String> imcdocIdsL=new ArrayList<String>();
		List<ImctreeItem> lexiconItemsL=loadLexiconItems();
		SortedMap<String,List<ImctreeItem>> lexiconL=loadLexiconMap(lexiconItemsL);
		for (Map.Entry<String,List<ImctreeItem>> categoryL : lexiconL.entrySet()) {
			for (ImctreeItem itL : categoryL.getValue()  ){
				String imcdocidL=itL.getImcdocId();
				
				imcdocIdsL.add(imcdocidL);
			}
		}
		return imcdocIdsL;
	}
	
	/**
	 * The key is the character after the first underscore, or the character at index 3 when the id
	 * has no underscore, upper-cased with the French locale. Example: "lex_abeille" goes under
	 * "A". An id without an underscore that is shorter than four characters, or one ending in its
	 * first underscore, makes substring throw. TreeMap orders the keys by String comparison.
	 */
	public SortedMap<String, List<ImctreeItem>> loadLexiconMap(List<ImctreeItem> lexiconItemsL){
		SortedMap<String, List<ImctreeItem>> dictLexiconL=new TreeMap<String, List<ImctreeItem>>();
			
		for (int idxL=0;idxL<lexiconItemsL.size();idxL++){
			ImctreeItem lexiconItemL=lexiconItemsL.get(idxL);
			int posUnderscoreL=lexiconItemL.getImcdocId().indexOf("_");
			String firstLetterL;
			if (posUnderscoreL>=0){
				firstLetterL=lexiconItemL.getImcdocId().substring(posUnderscoreL+1,posUnderscoreL+2).toUpperCase(Locale.FRANCE);
			}else{
				firstLetterL=lexiconItemL.getImcdocId().substring(3,4).toUpperCase(Locale.FRANCE);
			}
			List<ImctreeItem> itemsForLetterL;
			if(dictLexiconL.containsKey(firstLetterL)){
				itemsForLetterL=dictLexiconL.get(firstLetterL);
			}else{
				itemsForLetterL=new ArrayList<ImctreeItem>();
			}
			itemsForLetterL.add(lexiconItemL);
			dictLexiconL.put(firstLetterL,itemsForLetterL);
		}
		
		//sort the items of each letter
		for (Map.Entry<String,List<ImctreeItem>> categoryL : dictLexiconL.entrySet()) {					
			// Sorting uses ImctreeItem's natural ordering.
			Collections.sort(categoryL.getValue());
		}
		
		return dictLexiconL;
	}
	
	/**
	 * Returns true when at least one imcdoc row has this id, whatever its type.
	 */
	public boolean isImcdocInDb(String imcdocIdSl){
		String tableL = "imcdoc";
		String[] projectionL = {
			"Type"			
		};
		String selectionL = 	"ImcdocId=?";
		String[] selectionArgsL = {imcdocIdSl};
		
		Cursor cursorL = db.query(
			tableL,
		    projectionL,
		    selectionL,			  
		    selectionArgsL,
			null,
		    null,           
		    null 
		);
		
		boolean exists;
		if (cursorL.getCount()!=0){
			exists=true;
		}else{
			exists=false;
	    }
		cursorL.close();
		return exists;
	}

	/**
	 * The pattern matches "<div>##jdocLink", two pipe fields, "|lexicon", one more field, then a
	 * captured last field including its leading pipe, hence substring(1), followed by "##</div>".
	 * Example: "<div>##jdocLink|L1|x|lexicon|y|abeille##</div>" gives id L1 and word "abeille".
	 * The word becomes a goToLexicon link only if L1 exists in imcdoc, otherwise it stays plain
	 * text.
	 */
	public String parseJdocLinkLexicon(String textSl){
		String myPatternLexl="<div>##jdocLink(?:\\|[^|]*?){2}\\|lexicon(?:\\|[^|]*?)(\\|[^|]*?)##</div>";
	
		Pattern p_lex_l=Pattern.compile(myPatternLexl);				
		Matcher m_lex_l=p_lex_l.matcher(textSl);
		
		//look for matches in the text (lexicon link)
		while(m_lex_l.find()){
			String elements[]=m_lex_l.group().split("\\|");
			String id=elements[1];
			
			String link = "<span class=\"aLinkDoc\"><a class=\"idocLinkLex\" href=\"javascript:goToLexicon('"+id+"')\" target=\"_BLANK\">" + m_lex_l.group(1).substring(1) + "</a></span>";
			
			if(isImcdocInDb(id)){
				textSl=textSl.substring(0,m_lex_l.start())+link+textSl.substring(m_lex_l.end());
			}
			else{
				textSl=textSl.substring(0,m_lex_l.start())+m_lex_l.group(1).substring(1)+textSl.substring(m_lex_l.end());
			}	
			Log.v("IMCDOCTOOLS", m_lex_l.group(1).substring(1)+" "+id);
			// Each replacement changes the text, so the matcher is reset to search the new string
			// from the start; the loop ends once no marker is left.
			m_lex_l.reset(textSl);
		}		
		return textSl;
	}
	
	/**
	 * Uses the same pattern as parseJdocLinkLexicon but always keeps just the word, without any
	 * database lookup.
	 */
	public String parseJdocLinkLexiconToText(String textSl){
		String myPatternLexl="<div>##jdocLink(?:\\|[^|]*?){2}\\|lexicon(?:\\|[^|]*?)(\\|[^|]*?)##</div>";
	
		Pattern p_lex_l=Pattern.compile(myPatternLexl);				
		Matcher m_lex_l=p_lex_l.matcher(textSl);
		
		//look for matches in the text (lexicon link)
		while(m_lex_l.find()){
			String elements[]=m_lex_l.group().split("\\|");
			String id=elements[1];
			
			textSl=textSl.substring(0,m_lex_l.start())+m_lex_l.group(1).substring(1)+textSl.substring(m_lex_l.end());
			Log.v("IMCDOCTOOLS", m_lex_l.group(1).substring(1)+" "+id);
			m_lex_l.reset(textSl);
		}		
		return textSl;
	}
	
	/**
	 * Appends a "Mot précédent" link calling goToPreviousLexicon with the given id to the end of
	 * the HTML.
	 */
	public String addLinkToPreviousLexicon(String oldimcdocId, String html2disp){		
		String link = "<div class=\"idocPreviousLexicon\"><span class=\"aLinkDoc\"><a class=\"idocLinkLex\" href=\"javascript:goToPreviousLexicon('"+ oldimcdocId +"')\" target=\"_BLANK\">Mot précédent</strong></a></span></div>";
		Log.v("IMCDOCTOOLS", link);
		return html2disp+link;
	}
	
	/**
	 * Closes the database through the AndroidUtils instance that last opened it.
	 */
	public void closeDatabase(){
		androidUtils.closeDatabase();
	}

}
