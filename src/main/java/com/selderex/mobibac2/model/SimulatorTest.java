/*
 * Plain holder for one test, filled through setters and referred to by each SimulatorTestMark; its
 * int fields stay 0 until set and name stays null.
 */
package com.selderex.mobibac2.model;

/** A test of the baccalauréat: its subject (9 is LV1), coefficient and category (Constants.SIMULATOR_TEST_*_INDEX). */
public class SimulatorTest {
	private int testId;
	private int subjectId;
	private String name;
	/**
	 * The weight of this test's mark; it is stored as given, with no range check here.
	 */
	private int coefficient;
	private int category;

	public int getTestId() {
		return testId;
	}

	public void setTestId(int testId) {
		this.testId = testId;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCoefficient() {
		return coefficient;
	}

	public void setCoefficient(int coefficient) {
		this.coefficient = coefficient;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}
}
