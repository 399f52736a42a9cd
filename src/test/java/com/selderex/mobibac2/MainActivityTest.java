/*
 * Checks that MainActivity opens on MainFragment with the app title, the settings button shown,
 * the back button gone and the sliding menu closed, and that a back press on that page finishes
 * the activity.
 */
package com.selderex.mobibac2;

import android.view.KeyEvent;
import android.view.View;

import com.selderex.mobibac2.view.CustomSlidingDrawer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTest {

	@Test
	public void startsOnTheHomePageWithTheTopBarAndTheSlidingMenu() {
		MainActivity activity = start();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof MainFragment);
		assertEquals(context.getString(R.string.app_title), text(activity.findViewById(R.id.page_title)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_settings).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_back).getVisibility());
		CustomSlidingDrawer drawer = (CustomSlidingDrawer) activity.findViewById(R.id.slidingMenuDrawer);
		assertFalse(drawer.isOpened());
		// The simulator button is looked up inside the drawer's content view, so this only passes
		// when the menu layout sits inside the drawer.
		assertTrue(drawer.getContent().findViewById(R.id.btn_simulator) != null);
	}

	@Test
	public void backOnTheHomePageLeavesTheApp() {
		MainActivity activity = start();
		// A full key press is a down followed by an up; both are sent so the test holds whichever
		// half the activity reacts to.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}
