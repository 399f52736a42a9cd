/*
 * Collects the app-wide values: view, subject and trophy ids, layout sizes in base units, content
 * indexes, and timings in ms or seconds. It also has static helpers that build the opening and
 * closing markup of the HTML pages shown in web views. Each page head links stylesheets and
 * scripts under css/ and js/ by relative path. getDeviceWidth gives the raw pixel width, and
 * getViewportWidth scales it by the display's vertical dpi. getWVInitialScale combines the two
 * into a percentage for a web view's initial scale.
 */
package com.selderex.mobibac2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

/**
 * Helper class which keep application specific configurations.
 */
public class Constants {
	/**
	 * The HTML heads below refer to css/ and js/ by relative path, so they load only when the
	 * page's base points to a folder that contains them.
	 */
	public final static String ASSETS_BASE_URL = "file:///android_asset/www/";
	
	/**
	 * Scooping ids.
	 */
	public final static int TRAINING_VIEW_ID = 100;
	/**
	 * The view ids run from 100 to 103, one for each id.
	 */
	public final static int	SIMULATOR_VIEW_ID = 101;
	public final static int	HEALTH_VIEW_ID = 102;
	public final static int	TROPHY_VIEW_ID = 103;
	
	/**
	 * Subjects scoop.
	 */	
	public final static String HISTORY_SUBJECT_ID = "his";
	public final static String GEOGRAPHY_SUBJECT_ID = "geo";
	public final static String ENGLISH_SUBJECT_ID = "ang";
	public final static String FRENCH_SUBJECT_ID = "fra";
	public final static String MATHEMATICS_SUBJECT_ID = "mat";
	public final static String PHILOSOPHY_SUBJECT_ID = "phi";
	public final static String SVT_SUBJECT_ID = "svt";
	public final static String SES_SUBJECT_ID = "ses";
	public final static String PCH_SUBJECT_ID = "pch";
	public final static String EDC_SUBJECT_ID = "edc";
	
	/**
	 * Health scope keys.
	 */
	public final static String HEALTH_SUFFIXE = "_coaching";
	public final static String HEALTH_SUBJECT_ID = "coaching";
	/**
	 * Resolves to "coaching.db".
	 */
	public final static String HEALTH_SUBJECT_DB = HEALTH_SUBJECT_ID + ".db";
	
	/**
	 * Trophies IDs.
	 */
	public final static int TROPHY1_ID = 1;
	public final static int TROPHY2_ID = 2;
	public final static int TROPHY3_ID = 3;
	public final static int TROPHY4_ID = 4;
	public final static int TROPHY5_ID = 5;
	public final static int TROPHY6_ID = 6;
	public final static int TROPHY7_ID = 7;
	public final static int TROPHY8_ID = 8;
	public final static int TROPHY9_ID = 9;
	public final static int TROPHY10_ID = 10;
	public final static int TROPHY11_ID = 11;
	public final static int TROPHY12_ID = 12;
	public final static int TROPHY13_ID = 13;
	public final static int TROPHY14_ID = 14;
	public final static int TROPHY15_ID = 15;
	public final static int TROPHY16_ID = 16;
	public final static int TROPHY17_ID = 17;
	public final static int TROPHY18_ID = 18;
	public final static int TROPHY19_ID = 19;
	/**
	 * The trophy ids go straight from 19 to 22; no constants exist for 20 or 21.
	 */
	public final static int TROPHY22_ID = 22;
	public final static int TROPHY23_ID= 23	;
	public final static int TROPHY24_ID= 24	;
	public final static int TROPHY25_ID = 25;
	public final static int TROPHY26_ID = 26;
	public final static int TROPHY27_ID = 27;
	public final static int TROPHY28_ID = 28;
	public final static int TROPHY29_ID = 29;
	public final static int TROPHY30_ID = 30;
	public final static int TROPHY31_ID = 31;
	public final static int TROPHY32_ID = 32;
	public final static int TROPHY33_ID = 33;
	public final static int TROPHY34_ID = 34;
	public final static int TROPHY35_ID = 35;
	public final static int TROPHY36_ID = 36;
	public final static int TROPHY37_ID = 37;
	public final static int TROPHY38_ID = 38;
	public final static int TROPHY39_ID = 39;
	public final static int TROPHY40_ID = 40;
	public final static int TROPHY41_ID = 41;
	public final static int TROPHY42_ID = 42;
	public final static int TROPHY43_ID = 43;
	public final static int TROPHY44_ID = 44;
	public final static int TROPHY45_ID = 45;
	public final static int TROPHY46_ID = 46;
	public final static int TROPHY47_ID = 47;
	public final static int TROPHY48_ID = 48;
	public final static int TROPHY49_ID = 49;
	public final static int TROPHY50_ID = 50;
	public final static int TROPHY51_ID = 51;
	public final static int TROPHY52_ID = 52;
	public final static int TROPHY53_ID = 53;
	public final static int TROPHY54_ID = 54;
	public final static int TROPHY55_ID = 55;
	public final static int TROPHY56_ID = 56;
	public final static int TROPHY57_ID = 57;
	public final static int TROPHY58_ID = 58;
	public final static int TROPHY59_ID = 59;
	public final static int TROPHY60_ID = 60;
	public final static int TROPHY61_ID = 61;
	public final static int TROPHY62_ID = 62;
	public final static int TROPHY63_ID = 63;
	public final static int TROPHY64_ID = 64;
	public final static int TROPHY65_ID = 65;
	
	/*
	 * Static methods helper
	 */
	final public static String HTML_BEGIN() {
		// A width of 0 makes the overload leave out the viewport meta tag.
		return HTML_BEGIN(0);
	}
	
	final public static String HTML_BEGIN(int _viewportWidth) {
		StringBuilder htmlBegin = new StringBuilder();
		htmlBegin.append("<html><head>");
		// A width of 480 adds "<meta name='viewport' content='width=480; initial-scale=1.0' />"; a
		// width of 0 or less adds nothing.
		htmlBegin.append((_viewportWidth <= 0) ? "" : "<meta name='viewport' content='width=" + _viewportWidth + "; initial-scale=1.0' />");		
		htmlBegin.append("<link rel='StyleSheet' href='css/imcdoc.css' type='text/css' />");
		htmlBegin.append("<script type='text/javascript' src='js/imcdoc.js'></script>");
		htmlBegin.append("</head><body>");
		return htmlBegin.toString();
	}
	
	final public static String HTML_TEST_BEGIN() {
		return HTML_TEST_BEGIN(0);
	}
	
	final public static String HTML_TEST_BEGIN(int _viewportWidth) {
		StringBuilder htmlBegin = new StringBuilder();		
		// Unlike HTML_BEGIN, the test heads declare UTF-8 and also link imctest.css.
		htmlBegin.append("<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />");
		// This viewport tag sets only the width, with no initial-scale.
		htmlBegin.append((_viewportWidth <= 0) ? "" : "<meta name='viewport' content='width=" + _viewportWidth + "' />");
		htmlBegin.append("<link rel='stylesheet' href='css/imcdoc.css' type='text/css' />");
		htmlBegin.append("<link rel='stylesheet' href='css/imctest.css' type='text/css' />");
		// JS Dependencies
		htmlBegin.append("<script type='text/javascript' src='js/jquery-1.6.4.min.js'></script>");
		htmlBegin.append("<script type='text/javascript' src='js/jquery-ui.min.js'></script>");
		htmlBegin.append("<script type='text/javascript' src='js/jquery.disable.text.select.js'></script>");
		htmlBegin.append("<script type='text/javascript' src='js/jquery.bind.js'></script>");
		htmlBegin.append("<script type='text/javascript' src='js/jquery.libImctests.js'></script>");
		htmlBegin.append("<script type='text/javascript' src='js/imctests.js'></script>");
		htmlBegin.append("<script type='text/javascript' src='js/ui/jquery.ui.core.js'></script>");
		htmlBegin.append("<script type='text/javascript' src='js/ui/jquery.ui.widget.js'></script>");
		htmlBegin.append("<script type='text/javascript' src='js/ui/jquery.ui.mouse.js'></script>");
		htmlBegin.append("<script type='text/javascript' src='js/ui/jquery.ui.position.js'></script>");
		htmlBegin.append("<script type='text/javascript' src='js/ui/jquery.ui.draggable.js'></script>");
		htmlBegin.append("<script type='text/javascript' src='js/ui/jquery.ui.droppable.js'></script>");
		htmlBegin.append("<script type='text/javascript' src='js/ui/jquery.effects.core.js'></script>");
		htmlBegin.append("<script type='text/javascript' src='js/jquery.ui.touch.js'></script>"); // For touchscreen devices!
		htmlBegin.append("</head><body>");
		return htmlBegin.toString();
	}
	
	final public static String HTML_TEST_BEGIN_NO_JS() {
		return HTML_TEST_BEGIN_NO_JS(0);
	}
	
	/**
	 * Same head as HTML_TEST_BEGIN, including the charset and both stylesheets, but it loads no
	 * scripts.
	 */
	final public static String HTML_TEST_BEGIN_NO_JS(int _viewportWidth) {
		StringBuilder htmlBegin = new StringBuilder();		
		htmlBegin.append("<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />");
		htmlBegin.append((_viewportWidth <= 0) ? "" : "<meta name='viewport' content='width=" + _viewportWidth + "' />");
		htmlBegin.append("<link rel='stylesheet' href='css/imcdoc.css' type='text/css' />");
		htmlBegin.append("<link rel='stylesheet' href='css/imctest.css' type='text/css' />");
		htmlBegin.append("</head><body>");
		return htmlBegin.toString();
	}
	
	final public static String HTML_END = "</body></html>";
	/**
	 * Pairs with the HTML_TEST_BEGIN heads and adds a startGameHr div before closing the body.
	 */
	final public static String HTML_TEST_END = "<div class='startGameHr'/></body></html>";
	
	/*
	 *
	 * SETTINGS CONSTANTS
	 * 
	 */
	
	// DEVICE DIMENSIONS (standard/base values with no screen density ratio)
	public final static int NAV_BAR_HEIGHT = 44;
	/**
	 * Like the other sizes in this section, it is multiplied by screen density at the point of
	 * use, for example through pxToDp.
	 */
	public final static int TABBAR_HEIGHT = 52;
	
	// WELCOME VIEW
	public final static int WEL_SUBJ_CELL_HEIGHT = 45;
	public final static int WEL_SUBJ_DIV_HEIGHT = 15;
	public final static int WEL_CONT_CELL_HEIGHT = 44;
	public final static int WEL_TROPHIES_LIST_PADDING_LEFT = 15;
	public final static int WEL_TROPHIES_LIST_PADDING_RIGHT = 15;
	public final static int WEL_TROPHIES_LIST_PADDING_TOP = 0;
	public final static int WEL_TROPHIES_LIST_PADDING_BOTTOM = 0;
	public final static int WEL_TROPHIES_LIST_ITEM_PADDING_LEFT = 0;
	public final static int WEL_TROPHIES_LIST_ITEM_PADDING_RIGHT = 0;
	public final static int WEL_TROPHIES_LIST_ITEM_PADDING_TOP = 5;
	public final static int WEL_TROPHIES_LIST_ITEM_PADDING_BOTTOM = 5;
	public final static int WEL_SUBJ_PADDING_LEFT = 5;
	public final static int WEL_SUBJ_PADDING_RIGHT = 5;
	public final static int WEL_SUBJ_PADDING_TOP = 30;
	public final static int WEL_SUBJ_PADDING_BOTTOM = 0;
	public final static int WEL_TRAINING_CHOICE_PADDING_LEFT = 5;
	public final static int WEL_TRAINING_CHOICE_PADDING_RIGHT = 5;
	public final static int WEL_TRAINING_CHOICE_PADDING_TOP = 15;
	public final static int WEL_TRAINING_CHOICE_PADDING_BOTTOM = 0;
	public final static int WEL_TRAINING_CHOICE_SEPARATOR_HEIGHT = 15;
	
	// AUDIO VIEW
	public final static int AUDIO_TREE_PADDING_LEFT = 5;
	public final static int AUDIO_TREE_PADDING_RIGHT = 5;
	public final static int AUDIO_TREE_PADDING_TOP = 5;
	public final static int AUDIO_TREE_PADDING_BOTTOM = 0;
	
	// TRAINING VIEW
	public final static int MIN_DISTANCE_SWIPE_PERCENT = 40;
	
	// TRAINING CONTROLLER
	public final static int IMCWHY_POPUP_DELAY = 1000; // in ms
	
	// TREE (chapters list)
	public final static int TREE_SECTION_HEIGHT = 22;
	public final static int TREE_ROW_HEIGHT = 44;
	
	public final static int TREE_SEPARATOR_HEIGHT = 15;
	public final static int TREE_PADDING_LEFT = 5;
	public final static int TREE_PADDING_RIGHT = 5;
	public final static int TREE_PADDING_TOP = 10;
	public final static int TREE_PADDING_BOTTOM = 0;
	
	// SIMULATOR VIEW
	public final static int NEXT_TEST_POPUP_DELAY = 3000; // in ms
	public final static int NEXT_TEST_POPUP_DURATION = 5000; // in ms
	/**
	 * A count of days, not milliseconds like the other timings in this section.
	 */
	public final static int MAX_DAYS_BEFORE_NEXT_TEST = 15;
	public final static String LEXICON_TITLE = "Concepts clés";
	
	/**
	 * The content indexes 0 to 4 are each used once, so each one selects a single content kind.
	 */
	public final static int SOUND_CONTENT_INDEX = 1;
	public final static int TEST_CONTENT_INDEX = 3;
	
	public final static int LEXICON_CONTENT_INDEX = 2;
	public final static int IMCDOC_CONTENT_INDEX = 0;
	public final static int METHODOLOGY_CONTENT_INDEX = 4;
	
	/**
	 * The simulator test indexes start at 1, unlike the choice indexes below, which start at 0.
	 */
	public final static int SIMULATOR_TEST_ANTICIPATED_INDEX = 1;
	public final static int SIMULATOR_TEST_MANDATORY_INDEX = 2;
	public final static int SIMULATOR_TEST_OPTIONAL_INDEX = 3;
	public final static int SIMULATOR_TEST_RATTRAPAGE_INDEX = 4;
	
	public final static int SIMULATOR_SERIE_CHOICE_INDEX = 0;
	public final static int SIMULATOR_SPECIALTY_CHOICE_INDEX = 1;
	
	public final static int SIMULATOR_CHOICE_PADDING_LEFT = 5;
	public final static int SIMULATOR_CHOICE_PADDING_RIGHT = 5;
	public final static int SIMULATOR_CHOICE_PADDING_TOP = 15;
	public final static int SIMULATOR_CHOICE_PADDING_BOTTOM = 0;
	
	// HEALTH VIEW
	public final static String ADS_JSON_IMAGE_KEY = "image-Android";
	/**
	 * 24*60*60*1000 = 86,400,000 fits in an int, so the int product does not overflow before it
	 * widens to long.
	 */
	public final static long ADS_DISPLAY_TIME_INTERVAL = 24 * 60 * 60 * 1000; // in ms
	/**
	 * In seconds; a duration in seconds has to be multiplied by 1000 before it is compared with
	 * milliseconds.
	 */
	public final static int ADS_SPLASH_DURATION = 5; // in s
	
	// TROPHY VIEW
	public final static int TROPHY_POPUP_DURATION = 8000; // in ms
	/**
	 * The highest score a test can give.
	 */
	public final static int MAX_SCORE = 20;
		
	/**
	 * Width in pixels of the default display.
	 */
	@SuppressLint("NewApi")
	public static final int getDeviceWidth(Context _ctx) {	
		// Measures the default display of the window manager, in pixels, in its current
		// orientation.
		Display display = ((WindowManager)_ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();	
		
		// getSize(Point) exists from API 13 on; older devices fall back to display.getWidth(),
		// which also returns pixels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			return size.x;
		}
		else return display.getWidth();
	}
	
	public static final  int getViewportWidth(Context _ctx) {		
		int deviceWidth = getDeviceWidth(_ctx);
		DisplayMetrics metrics = new DisplayMetrics();
    	((WindowManager)_ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		// A fixed reference density that the device's vertical dpi is measured against.
		int defaultDpi = 120;
		
		Log.v("Constants::getViewportWidth", deviceWidth + " / " + metrics.ydpi + " / " + defaultDpi);
		
		// deviceWidth*4*120 is computed as an int and then divided by the float ydpi, and the cast
		// truncates the result. For example, 480 px at 240 ydpi gives 480*4*120/240 = 960.
		return (int)(deviceWidth * 4 * defaultDpi / metrics.ydpi);
	}
	
	public static final int getWVInitialScale(Context _ctx, View _v) {
		// Casting to float before the division avoids integer division. For example, (480 - 0) /
		// 960 * 100 = 50.0.
		float initialScale = (((float)getDeviceWidth(_ctx) - _v.getVerticalScrollbarWidth()) / getViewportWidth(_ctx)) * 100;

		// The log message calls getDeviceWidth and getViewportWidth again, so each of them is
		// computed twice.
		Log.v("Constants::getWVInitialScale", "initialScale : " + getDeviceWidth(_ctx) + " - " + _v.getVerticalScrollbarWidth() + " / " + getViewportWidth(_ctx) + " * 100 = " + initialScale);
		
		// Rounds and subtracts one, so 50.0 becomes 49 and 49.6 becomes 49.
		return Math.round(initialScale) - 1; // Because of rounding, a little offset is necessary!
	}
	
	public static int pxToDp(int pxSize, Context _ctx) {
		// Treats pxSize as a dip value and multiplies it by the display density, and the int cast
		// drops the fraction. For example, 44 at density 1.5 gives 66, and 15 at density 1.33
		// gives 19.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pxSize, _ctx.getResources().getDisplayMetrics());		
	}
	
	/**
	 * In milliseconds, while ADS_SPLASH_DURATION is in seconds.
	 */
	public final static int SPLASH_DURATION = 3000; // in ms
}
