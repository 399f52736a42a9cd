package com.selderex.mobibac2.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.helper.SimulatorTools;
import com.selderex.mobibac2.model.SimulatorSettings;
import com.selderex.mobibac2.model.SimulatorTest;
import com.selderex.mobibac2.model.SimulatorTestMark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One row per mark: its test's name and coefficient, and the mark, written back into the mark as
 * it is typed (-1, an invalid mark, when it is not a number). In the rattrapage category each row
 * also picks its test among the given ones.
 */
public class SimulatorMarksAdapter extends BaseAdapter {
	private final Context context;
	private final LayoutInflater inflater;
	private final int category;
	private final List<SimulatorTestMark> marks;
	private List<SimulatorTest> tests = Collections.emptyList();
	private ArrayList<Integer> chosenTests;

	public SimulatorMarksAdapter(Context context, LayoutInflater inflater, int category, List<SimulatorTestMark> marks) {
		this.context = context;
		this.inflater = inflater;
		this.category = category;
		this.marks = marks;
	}

	/** The tests a rattrapage row may pick, and the test id chosen for each row (-1: none). */
	public void setTestSelect(LinkedHashMap<Integer, SimulatorTest> tests, ArrayList<Integer> chosenTests) {
		this.tests = new ArrayList<SimulatorTest>(tests.values());
		this.chosenTests = chosenTests;
	}

	public int getCount() {
		return marks.size();
	}

	public Object getItem(int position) {
		return marks.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final SimulatorTestMark mark = marks.get(position);
		View row = inflater.inflate(R.layout.simulator_marks_item, parent, false);
		showTest(row, mark.getTest());

		EditText markEntry = (EditText) row.findViewById(R.id.simulator_test_mark);
		double value = mark.getMark();
		markEntry.setText(value == Math.floor(value) ? String.valueOf((int) value) : String.valueOf(value));
		markEntry.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				try {
					mark.setMark(Double.parseDouble(s.toString().replace(',', '.')));
				} catch (NumberFormatException e) {
					mark.setMark(-1);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		if (category == Constants.SIMULATOR_TEST_RATTRAPAGE_INDEX) {
			final View rowView = row;
			Spinner testChoice = (Spinner) row.findViewById(R.id.simulator_select_item_choice);
			testChoice.setVisibility(View.VISIBLE);
			List<String> names = new ArrayList<String>();
			names.add(context.getString(R.string.simulator_rattrapage_non_choice));
			for (SimulatorTest test : tests) {
				names.add(test.getName());
			}
			testChoice.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, names));
			testChoice.setSelection(1 + tests.indexOf(mark.getTest()));
			testChoice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int choice, long id) {
					if (choice > 0 && tests.get(choice - 1) != mark.getTest()) {
						pickTest(position, mark, tests.get(choice - 1));
						showTest(rowView, mark.getTest());
					}
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		return row;
	}

	private void showTest(View row, SimulatorTest test) {
		((TextView) row.findViewById(R.id.simulator_test_name)).setText(test == null ? "" : test.getName());
		((TextView) row.findViewById(R.id.simulator_test_coefficient)).setText(test == null ? "" : String.valueOf(test.getCoefficient()));
	}

	/** Saves the row's mark for that test and makes it second-group mark 1 (first row) or 2. */
	private void pickTest(int position, SimulatorTestMark mark, SimulatorTest test) {
		mark.setTest(test);
		List<SimulatorTestMark> picked = new ArrayList<SimulatorTestMark>();
		picked.add(mark);
		SimulatorTools simulatorTools = new SimulatorTools(context);
		simulatorTools.updateTestMarks(picked);
		simulatorTools.closeDatabase();

		SimulatorSettings settings = SimulatorSettings.getInstance();
		if (position == 0) {
			settings.setRattrapage1(mark.getId());
		} else {
			settings.setRattrapage2(mark.getId());
		}
		settings.saveRattrapagesInPreferences(context);
		chosenTests.set(position, test.getTestId());
	}
}
