/*
 * Collects items in the order addItem is called; the list is created empty with the block and
 * never replaced, and getItems returns that same live list.
 */
package com.selderex.mobibac2.model;

import java.util.ArrayList;
import java.util.List;

/** The items of a revision session of a given length, from a training plist. */
public class TrainingBlock {
	/**
	 * An Integer, so it is null until setTimeBlockId is called.
	 */
	private Integer timeBlockId;
	private final List<TrainingItem> items = new ArrayList<TrainingItem>();

	public Integer getTimeBlockId() {
		return timeBlockId;
	}

	public void setTimeBlockId(Integer timeBlockId) {
		this.timeBlockId = timeBlockId;
	}

	public List<TrainingItem> getItems() {
		return items;
	}

	public void addItem(TrainingItem item) {
		items.add(item);
	}
}
