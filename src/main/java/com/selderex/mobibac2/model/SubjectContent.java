/*
 * Plain holder filled through setters: index is an int that stays 0 until set, while id, title and
 * suffixe are strings that stay null until set.
 */
package com.selderex.mobibac2.model;

/** A kind of content offered for each subject (course, sounds, tests...), from the subject contents plist. */
public class SubjectContent {
	private int index;
	private String id;
	private String title;
	private String suffixe;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSuffixe() {
		return suffixe;
	}

	public void setSuffixe(String suffixe) {
		this.suffixe = suffixe;
	}
}
