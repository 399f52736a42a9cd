/*
 * Holds the settings of one splash ad; duration starts at Constants.ADS_SPLASH_DURATION so an ad
 * that never sets it keeps that default, while linkUrl stays null until set.
 */
package com.selderex.mobibac2.model;

import com.selderex.mobibac2.Constants;

/** The ad shown by the splash screen: where a tap leads, and how long it stays, in seconds. */
public class AdsInfos {
	private String linkUrl;
	private int duration = Constants.ADS_SPLASH_DURATION;

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
}
