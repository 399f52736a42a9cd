package com.selderex.mobibac2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selderex.mobibac2.view.CustomFragmentInterface;

/**
 * The home page.
 */
public class MainFragment extends Fragment implements CustomFragmentInterface {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.page_main, container, false);
		layout.findViewById(R.id.page_header).setVisibility(View.VISIBLE);
		((TextView) layout.findViewById(R.id.page_title)).setText(R.string.app_title);
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().findViewById(R.id.btn_settings).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.btn_back).setVisibility(View.GONE);
	}

	/** Back on the home page leaves the app. */
	@Override
	public void onBackPressed() {
		getActivity().finish();
	}
}
