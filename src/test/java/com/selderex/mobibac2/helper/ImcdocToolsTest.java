/*
 * Builds a small "tst" subject database before each test, with pages, a table of contents, a test
 * question, its explanation, durations and lexicon entries. It then checks how ImcdocTools reads
 * contents by id, type and format. It also covers how the tool walks the tables of contents, sums
 * and formats durations, groups the lexicon by letter and rewrites jdocLink markers into links or
 * plain text. The database is written at the current version so opening it does not replace it.
 */
package com.selderex.mobibac2.helper;

import android.database.sqlite.SQLiteDatabase;

import com.selderex.mobibac2.AppTest;
import com.selderex.mobibac2.model.ImctreeItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ImcdocToolsTest extends AppTest {
	/**
	 * One marker points at lex_banane, which exists in imcdoc, and the other at lex_none, which
	 * does not.
	 */
	private static final String PAGE = "Page <div>##jdocLink|lex_banane|1|lexicon|1|banane##</div> et <div>##jdocLink|lex_none|1|lexicon|1|inconnu##</div>";
	private ImcdocTools imcdocTools;

	/**
	 * Each row lists ImcdocId, ContentId, ContentType, ContentFormat and Content, in the column
	 * order of imcdoc_content.
	 */
	private static final String[][] CONTENTS = {
		{"tst_c1", "1", "page", "html", PAGE},
		{"tst_c1", "2", "page", "html", "Deux"},
		{"tst_c1", "toc", "toc", "html", "<div>x|tst_c1|1|page|y|Partie 1##</div><div>x|tst_c1|2|page|y|Partie 2##</div>"},
		{"tst_c1", "tocTest", "misc", "html", "<div>x|tst_c1|q1|test|y|Question 1##</div>"},
		{"tst_c1", "q1", "test", "html", "Question ?"},
		{"tst_c1", "q1_w", "misc", "html", "Parce que."},
		{"tst_c1", "time1", "misc", "txt", "100"},
		{"tst_c1", "time2", "misc", "txt", "25"},
		{"tst_c2", "time1", "misc", "txt", "725"}};

	@Before
	public void writeSubjectDatabase() {
		String name = ImcdocTools.getSubjectDatabaseName(context, "tst");
		writeDatabase(name, ImcdocTools.DATABASE_VERSION,
			"CREATE TABLE imcdoc (ImcdocId TEXT, Title TEXT, Type TEXT)",
			"CREATE TABLE imcdoc_content (ImcdocId TEXT, ContentId TEXT, ContentType TEXT, ContentFormat TEXT, Content TEXT)",
			"INSERT INTO imcdoc VALUES ('tst_c1', 'Cours', 'page'), ('lex_banane', 'Banane', 'lexicon'), ('lex_avion', 'Avion', 'lexicon'), ('lex_abricot', 'Abricot', 'lexicon')");
		// Rows go in with bound arguments so the HTML needs no SQL quoting.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), null);
		for (String[] content : CONTENTS) {
			db.execSQL("INSERT INTO imcdoc_content VALUES (?, ?, ?, ?, ?)", content);
		}
		db.close();
		// ImcdocTools is opened only after the file is complete and is closed after each test.
		imcdocTools = new ImcdocTools("tst", context, false);
	}

	@After
	public void close() {
		imcdocTools.closeDatabase();
	}

	@Test
	public void contentsAreReadByIdTypeAndFormat() {
		// The one-argument form returns PAGE, the content with id 1 of tst_c1.
		assertEquals(PAGE, imcdocTools.loadImcdocContent("tst_c1"));
		assertEquals("Question ?", imcdocTools.loadImcdocTestQuestionContent("tst_c1", "q1"));
		assertEquals("Deux", imcdocTools.loadImcdocContent("tst_c1", "2", "page"));
		// Content "2" is stored as "html", so asking for "txt" gives null.
		assertNull(imcdocTools.loadImcdocContent("tst_c1", "2", "page", "txt"));
		// The explanation for q1 is the row stored as q1_w.
		assertEquals("Parce que.", imcdocTools.loadImcWhyForImcdoc("tst_c1", "q1"));
	}

	@Test
	public void tablesOfContentsGiveContentsInOrder() {
		List<String> titles = new ArrayList<String>();
		// Each toc entry is split on "|": the sixth field gives the title, the fourth the content
		// type.
		for (Map<String, String> entry : imcdocTools.getParsedToc("tst_c1")) {
			titles.add(entry.get("title") + "/" + entry.get("contentType"));
		}
		assertEquals(Arrays.asList("Partie 1/page", "Partie 2/page"), titles);
		assertEquals(Arrays.asList("1", "2"), imcdocTools.loadImcdocContentIds("tst_c1"));
		assertEquals(Arrays.asList("q1"), imcdocTools.loadImcdocTestQuestionIds("tst_c1"));
		// The page contents are joined in table-of-contents order, page 1 then page 2, under the
		// key "page".
		assertEquals(PAGE + "Deux", imcdocTools.loadImcdocContentsFromToc("tst_c1", "toc", "toc").get("page"));
	}

	@Test
	public void durationsAreSummedAndFormatted() {
		// 125 is time1 plus time2 (100 + 25), formatted as 2'05". For tst_c2, its single 725 is
		// shown as whole minutes only.
		assertEquals(125, imcdocTools.loadImcdocDuration("tst_c1"));
		assertEquals(" - durée : 2'05\"", imcdocTools.loadFormattedImcdocDuration("tst_c1"));
		assertEquals(" - durée : 12'", imcdocTools.loadFormattedImcdocDuration("tst_c2"));
	}

	@Test
	public void lexiconIsGroupedByLetterAndSortedByTitle() {
		List<ImctreeItem> items = imcdocTools.loadLexiconItems();
		// The item list comes back in its own order, with banane first. The map then groups the
		// items by first letter and sorts them by title.
		assertEquals("lex_banane", items.get(0).getImcdocId());
		SortedMap<String, List<ImctreeItem>> lexicon = imcdocTools.loadLexiconMap(items);
		assertEquals(Arrays.asList("A", "B"), new ArrayList<String>(lexicon.keySet()));
		assertEquals("Abricot", lexicon.get("A").get(0).getTitle());
		assertEquals(Arrays.asList("lex_abricot", "lex_avion", "lex_banane"), imcdocTools.loadLexiconImcdocIds());
	}

	@Test
	public void lexiconLinksPointOnlyAtKnownEntries() {
		assertTrue(imcdocTools.isImcdocInDb("lex_banane"));
		assertFalse(imcdocTools.isImcdocInDb("lex_none"));
		// A link to a known entry becomes an anchor calling goToLexicon, and one to an unknown
		// entry is reduced to its label "inconnu".
		String html = imcdocTools.parseJdocLinkLexicon(PAGE);
		assertTrue(html.contains("href=\"javascript:goToLexicon('lex_banane')\" target=\"_BLANK\">banane</a>"));
		assertTrue(html.endsWith("</span> et inconnu"));
		assertEquals("Page banane et inconnu", imcdocTools.parseJdocLinkLexiconToText(PAGE));
		// The previous-lexicon block is appended after the given HTML. With empty HTML it still
		// carries the goToPreviousLexicon call.
		assertTrue(imcdocTools.addLinkToPreviousLexicon("lex_avion", "<p/>").startsWith("<p/><div class=\"idocPreviousLexicon\">"));
		assertTrue(imcdocTools.addLinkToPreviousLexicon("lex_avion", "").contains("goToPreviousLexicon('lex_avion')"));
	}
}
