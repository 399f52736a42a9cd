/*
 * Adds nothing to the deprecated SlidingDrawer; the two-argument constructor is the one called
 * when the view is inflated from a layout.
 */
package com.selderex.mobibac2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * The sliding menu at the bottom of the main screen.
 */
@SuppressWarnings("deprecation")
public class CustomSlidingDrawer extends SlidingDrawer {
	public CustomSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
