/*
 * A WebView subclass with only the constructor that layout inflation calls.
 */
package com.selderex.mobibac2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the app's HTML pages.
 */
public class CustomWebView extends WebView {
	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
