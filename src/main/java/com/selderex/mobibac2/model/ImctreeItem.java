/*
 * Plain holder for one tree row, filled through setters; the mark fields and the duration are
 * plain ints that stay 0 when not set.
 */
package com.selderex.mobibac2.model;

/** A row of a course tree or of the lexicon: an imcdoc, with its mark or its duration. */
public class ImctreeItem implements Comparable<ImctreeItem> {
	private String imcdocId;
	private String title;
	private int mark;
	private int maxMark;
	private int duration;

	public String getImcdocId() {
		return imcdocId;
	}

	public void setImcdocId(String imcdocId) {
		this.imcdocId = imcdocId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getMark() {
		return mark;
	}

	public void setMark(int mark) {
		this.mark = mark;
	}

	public int getMaxMark() {
		return maxMark;
	}

	public void setMaxMark(int maxMark) {
		this.maxMark = maxMark;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	/** Items are ordered by title. */
	@Override
	public int compareTo(ImctreeItem another) {
		// Uses String.compareTo, so the order is case-sensitive by character codes, and a null
		// title on either side throws NullPointerException; sorting a list of these needs every
		// title set.
		return title.compareTo(another.title);
	}
}
