/*
 * Ties a mark value to the SimulatorTest it was given for; GenericSimulatorFragment.validateMark
 * reads the value, and the marks pages hand lists of these to SimulatorTools to be read and saved.
 */
package com.selderex.mobibac2.model;

/**
 * A mark entered for a test: a first-group mark, or a second-group one when rattrapage is set.
 * The id is 0 until the mark is saved.
 */
public class SimulatorTestMark {
	private int id;
	private SimulatorTest test;
	/**
	 * A double, so fractional marks are kept; no range is enforced here.
	 */
	private double mark;
	private boolean rattrapage;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public SimulatorTest getTest() {
		return test;
	}

	public void setTest(SimulatorTest test) {
		this.test = test;
	}

	public double getMark() {
		return mark;
	}

	public void setMark(double mark) {
		this.mark = mark;
	}

	public boolean isRattrapage() {
		return rattrapage;
	}

	public void setRattrapage(boolean rattrapage) {
		this.rattrapage = rattrapage;
	}
}
