/*
 * Shows one category's first-group marks as a list under the simulator header, with previous,
 * change-choices and next buttons below. The category comes from the arguments and must be one of
 * the consecutive Constants indexes from anticipated to optional, since it indexes CATEGORY_TITLES
 * and steps by one. Marks are loaded from SimulatorTools once when the view is built and written
 * back only by Next after every mark passes validateMark. Each database use opens and closes its
 * own SimulatorTools.
 */
package com.selderex.mobibac2.simulator;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.adapter.SimulatorMarksAdapter;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.SimulatorTools;
import com.selderex.mobibac2.model.SimulatorTestMark;
import com.selderex.mobibac2.view.CustomFragmentInterface;

import java.util.List;

/**
 * The first-group marks of one category (argument "category"). Next checks and saves them, then
 * opens the next category, or the result after the optional tests.
 */
public class SimulatorMarksFragment extends GenericSimulatorFragment implements CustomFragmentInterface {
	/**
	 * Ordered like the categories: entry 0 belongs to the anticipated index, so a title is found
	 * by subtracting SIMULATOR_TEST_ANTICIPATED_INDEX from the category.
	 */
	private static final int[] CATEGORY_TITLES = {R.string.simulator_test_anticipated, R.string.simulator_test_mandatory, R.string.simulator_test_optional};

	private int category;
	/**
	 * The same list object is handed to the adapter and later saved by Next, so what is saved is
	 * what these objects hold at that moment.
	 */
	private List<SimulatorTestMark> marks;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		category = getArguments().getInt("category");
		LinearLayout layout = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);

		TextView title = new TextView(getActivity());
		title.setId(R.id.simulator_marks_title);
		// With the anticipated index the offset is 0 and the first title is used; a category
		// outside the three entries throws ArrayIndexOutOfBoundsException.
		title.setText(CATEGORY_TITLES[category - Constants.SIMULATOR_TEST_ANTICIPATED_INDEX]);
		layout.addView(title);

		SimulatorTools simulatorTools = new SimulatorTools(getActivity());
		marks = simulatorTools.getTestMarks(category);
		// The database is open only for this read; marks stays in memory afterwards.
		simulatorTools.closeDatabase();

		ListView marksListView = new ListView(getActivity());
		marksListView.setItemsCanFocus(true);
		marksListView.setAdapter(new SimulatorMarksAdapter(getActivity(), inflater, category, marks));
		// Height 0 with weight 1 makes the list take the space left between the title and the
		// buttons.
		LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		listParams.weight = 1;
		layout.addView(marksListView, listParams);

		View buttons = inflater.inflate(R.layout.simulator_marks_buttons, layout, false);
		buttons.findViewById(R.id.btn_simulator_previous).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		buttons.findViewById(R.id.btn_simulator_change_choices).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AndroidUtils.hideSoftKeyboard(getActivity());
				AndroidUtils.launchSimulatorChoiceFragment(getActivity().getSupportFragmentManager(), true);
			}
		});
		buttons.findViewById(R.id.btn_simulator_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AndroidUtils.hideSoftKeyboard(getActivity());
				// The first mark out of range shows the generic error and stops here, so nothing
				// of this category is saved until all marks pass.
				for (SimulatorTestMark mark : marks) {
					if (!validateMark(mark)) {
						showErrorDialog();
						return;
					}
				}
				SimulatorTools simulatorTools = new SimulatorTools(getActivity());
				simulatorTools.updateTestMarks(marks);
				simulatorTools.closeDatabase();

				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				// Categories below optional move forward by one index; the optional one ends the
				// marks and opens the result page.
				if (category < Constants.SIMULATOR_TEST_OPTIONAL_INDEX) {
					AndroidUtils.launchSimulatorMarksFragment(fragmentManager, category + 1, false);
				} else {
					AndroidUtils.launchSimulatorBilanFragment(fragmentManager, false, false);
				}
			}
		});
		layout.addView(buttons);
		return layout;
	}

	/** Back goes to the previous category, or to the choices from the first one. */
	@Override
	public void onBackPressed() {
		// The keyboard is hidden before the page changes, as the Next and change-choices buttons
		// also do.
		AndroidUtils.hideSoftKeyboard(getActivity());
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		if (category > Constants.SIMULATOR_TEST_ANTICIPATED_INDEX) {
			AndroidUtils.launchSimulatorMarksFragment(fragmentManager, category - 1, true);
		} else {
			AndroidUtils.launchSimulatorChoiceFragment(fragmentManager, true);
		}
	}
}
