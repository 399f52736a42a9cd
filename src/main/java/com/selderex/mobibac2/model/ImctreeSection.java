/*
 * Pairs a section title with its list of rows; setRows keeps the given list itself, and the field
 * is null until setRows is called.
 */
package com.selderex.mobibac2.model;

import java.util.List;

/** A section of a course tree: its title and its rows. */
public class ImctreeSection {
	private String title;
	private List<ImctreeItem> rows;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<ImctreeItem> getRows() {
		return rows;
	}

	public void setRows(List<ImctreeItem> rows) {
		this.rows = rows;
	}
}
