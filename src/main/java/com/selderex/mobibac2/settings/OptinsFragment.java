/*
 * Shows the opt-in form and wires its two buttons: validate trims the typed text, checks it
 * against Android's email pattern, stores it through OptinsPreferences and closes the form, or
 * shows a toast and keeps the form open; skip closes it at once. Every close goes through
 * onBackPressed, which hides the keyboard and pops the fragment back stack.
 */
package com.selderex.mobibac2.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.selderex.mobibac2.R;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.OptinsPreferences;
import com.selderex.mobibac2.view.CustomFragmentInterface;

/**
 * The newsletter opt-in form: a valid address is kept; skip or back goes back to the page that
 * opened it.
 */
public class OptinsFragment extends Fragment implements CustomFragmentInterface {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View form = inflater.inflate(R.layout.optins_form, container, false);
		final EditText email = (EditText) form.findViewById(R.id.optins_email);

		form.findViewById(R.id.btn_optins_validate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String address = email.getText().toString().trim();
				if (Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
					OptinsPreferences.getInstance().setEmail(getActivity(), address);
					onBackPressed();
				} else {
					Toast.makeText(getActivity(), R.string.optins_invalid_email, Toast.LENGTH_LONG).show();
				}
			}
		});
		form.findViewById(R.id.btn_optins_skip).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Turns on the app-wide back flag while this form is shown.
		AndroidUtils.BACK_ENABLED = true;
		return form;
	}

	@Override
	public void onBackPressed() {
		AndroidUtils.hideSoftKeyboard(getActivity());
		// Popping the back stack undoes the transaction that put this form on top.
		getActivity().getSupportFragmentManager().popBackStack();
	}
}
