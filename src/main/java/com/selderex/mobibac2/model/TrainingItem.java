/*
 * Immutable once built: all five values come in through the constructor and the final fields have
 * only getters, so a changed item means a new instance.
 */
package com.selderex.mobibac2.model;

/** An item of a revision session: a content of an imcdoc, its title and its duration in minutes. */
public class TrainingItem {
	private final String imcdocId;
	private final String contentId;
	private final String contentType;
	/**
	 * An Integer rather than an int, so a missing duration can be passed as null; code that
	 * unboxes it must handle that.
	 */
	private final Integer duration;
	private final String title;

	public TrainingItem(String imcdocId, String contentId, String contentType, Integer duration, String title) {
		this.imcdocId = imcdocId;
		this.contentId = contentId;
		this.contentType = contentType;
		this.duration = duration;
		this.title = title;
	}

	public String getImcdocId() {
		return imcdocId;
	}

	public String getContentId() {
		return contentId;
	}

	public String getContentType() {
		return contentType;
	}

	public Integer getDuration() {
		return duration;
	}

	public String getTitle() {
		return title;
	}
}
