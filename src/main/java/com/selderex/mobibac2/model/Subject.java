/*
 * Plain holder for one subject, filled through setters; id, dbPrefix and iconCode are kept as
 * strings, every field is null until set, and setSubCategories keeps the given list itself, so
 * later changes to that list show here.
 */
package com.selderex.mobibac2.model;

import java.util.List;

/** A subject of the subjects plist. */
public class Subject {
	private String id;
	private String title;
	private String dbPrefix;
	private List<Integer> subCategories;
	private String iconCode;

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

	public String getDbPrefix() {
		return dbPrefix;
	}

	public void setDbPrefix(String dbPrefix) {
		this.dbPrefix = dbPrefix;
	}

	public List<Integer> getSubCategories() {
		return subCategories;
	}

	public void setSubCategories(List<Integer> subCategories) {
		this.subCategories = subCategories;
	}

	public String getIconCode() {
		return iconCode;
	}

	public void setIconCode(String iconCode) {
		this.iconCode = iconCode;
	}
}
