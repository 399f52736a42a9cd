/*
 * Each page implements onBackPressed for its own back navigation; the method may throw
 * InterruptedException, which callers must handle.
 */
package com.selderex.mobibac2.view;

/**
 * A page shown in MainActivity's main frame: the Back key and the top bar's back button call it.
 */
public interface CustomFragmentInterface {
	void onBackPressed() throws InterruptedException;
}
