/*
 * Pairs a subject string with a java.util.Date; both are null until set, and the Date object is
 * held as given, so changing it later changes this entry.
 */
package com.selderex.mobibac2.model;

import java.util.Date;

/** The date of a subject's exam, from the calendar plist. */
public class TestDate {
	private String subject;
	private Date date;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
