/*
 * Base class for simulator pages: subclasses call super.onCreateView to get the page layout with
 * its header shown and titled, then add their own views to it. onResume makes the activity's
 * settings and back buttons visible each time a page comes back. validateMark and the two
 * showErrorDialog methods give subclasses one range check and one dialog style.
 */
package com.selderex.mobibac2.simulator;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.model.SimulatorTestMark;

/**
 * Base of the simulator's pages: the page with the simulator's title, mark checks and error
 * dialogs.
 */
public class GenericSimulatorFragment extends Fragment {

	/** The page LinearLayout, with the simulator's header. */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);
		layout.findViewById(R.id.page_header).setVisibility(View.VISIBLE);
		((TextView) layout.findViewById(R.id.page_title)).setText(R.string.simulator_title);
		AndroidUtils.BACK_ENABLED = true;
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().findViewById(R.id.btn_settings).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
	}

	/** A mark from 0 to Constants.MAX_SCORE. */
	protected boolean validateMark(SimulatorTestMark mark) {
		// Both ends are inclusive, so 0 and MAX_SCORE pass; a negative mark or one above MAX_SCORE
		// fails.
		return mark.getMark() >= 0 && mark.getMark() <= Constants.MAX_SCORE;
	}

	/** The generic invalid-mark message. */
	protected void showErrorDialog() {
		showErrorDialog(getString(R.string.simulator_marks_error));
	}

	protected void showErrorDialog(String message) {
		// A null listener on the positive button means the button only dismisses the dialog.
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.simulator_title)
			.setMessage(message)
			.setPositiveButton(R.string.continue_button, null)
			.show();
	}
}
