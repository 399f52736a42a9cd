/*
 * Builds the choice page on top of the simulator header: two spinners filled from SimulatorTools
 * and two check boxes, all preset from SimulatorSettings. serieIds and specialtyIds run parallel
 * to the spinner entries, so a selected position maps back to a database id. Changing the serie
 * refills the specialty spinner for that serie. Next copies the four choices into the settings,
 * saves them and opens the anticipated category's marks; the SimulatorTools opened in onCreateView
 * is closed in onDestroyView.
 */
package com.selderex.mobibac2.simulator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.SimulatorTools;
import com.selderex.mobibac2.model.SimulatorSettings;
import com.selderex.mobibac2.view.CustomFragmentInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The simulator's choices: serie, specialty, OIB and section euro/orient, kept in
 * SimulatorSettings; Next opens the marks of the first category.
 */
public class SimulatorChoiceFragment extends GenericSimulatorFragment implements CustomFragmentInterface {
	private SimulatorTools simulatorTools;
	/**
	 * Index i holds the id of the serie shown at spinner position i; fillSpinner rebuilds it
	 * whenever the spinner's entries change.
	 */
	private final List<Integer> serieIds = new ArrayList<Integer>();
	private final List<Integer> specialtyIds = new ArrayList<Integer>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
		View choices = inflater.inflate(R.layout.simulator_choice_main, layout, false);
		final SimulatorSettings settings = SimulatorSettings.getInstance();
		// Kept in a field because the serie listener queries it after this method returns; it is
		// closed in onDestroyView.
		simulatorTools = new SimulatorTools(getActivity());

		final Spinner serie = (Spinner) choices.findViewById(R.id.simulator_choice_serie);
		final Spinner specialty = (Spinner) choices.findViewById(R.id.simulator_choice_specialty);
		final CheckBox oib = (CheckBox) choices.findViewById(R.id.simulator_choice_oib);
		final CheckBox sectionEuroOrient = (CheckBox) choices.findViewById(R.id.simulator_choice_section_euro_orient);

		fillSpinner(serie, serieIds, simulatorTools.getSeries(), settings.getSerieId());
		// The specialty list is built for the serie just selected by the previous line, which is
		// the saved one or else the first.
		fillSpinner(specialty, specialtyIds, simulatorTools.getSpecialties(serieIds.get(serie.getSelectedItemPosition())), settings.getSpecialtyId());
		// On each serie change the specialties are rebuilt and the saved specialty is selected
		// again if it exists for the new serie, otherwise the first one.
		serie.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				fillSpinner(specialty, specialtyIds, simulatorTools.getSpecialties(serieIds.get(position)), settings.getSpecialtyId());
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		oib.setChecked(settings.isOIB());
		sectionEuroOrient.setChecked(settings.isSectionEuroOrient());

		choices.findViewById(R.id.btn_simulator_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Positions are turned back into ids through the parallel lists filled by
				// fillSpinner.
				settings.setSerieId(serieIds.get(serie.getSelectedItemPosition()));
				settings.setSpecialtyId(specialtyIds.get(specialty.getSelectedItemPosition()));
				settings.setOIB(oib.isChecked());
				settings.setSectionEuroOrient(sectionEuroOrient.isChecked());
				// Only the four choices are written; the second-group ids in the same file are
				// left alone.
				settings.saveChoicesInPreferences(getActivity());
				AndroidUtils.launchSimulatorMarksFragment(getActivity().getSupportFragmentManager(), Constants.SIMULATOR_TEST_ANTICIPATED_INDEX, false);
			}
		});
		layout.addView(choices);
		return layout;
	}

	/** Lists the names, the one of selectedId selected. */
	private void fillSpinner(Spinner spinner, List<Integer> ids, LinkedHashMap<Integer, String> names, int selectedId) {
		// The id list is refilled in the map's key order, which matches the order of its values,
		// so position i of the adapter and of ids name the same entry.
		ids.clear();
		ids.addAll(names.keySet());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<String>(names.values()));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// indexOf gives -1 when the id is absent, such as the -1 stored when nothing was saved,
		// and max turns that into the first entry; for example ids [3, 5] with selectedId 7 select
		// position 0.
		spinner.setSelection(Math.max(0, ids.indexOf(selectedId)));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		simulatorTools.closeDatabase();
	}

	@Override
	public void onBackPressed() {
		// Back from the choices always returns to the main page.
		AndroidUtils.launchMainFragment(getActivity().getSupportFragmentManager(), false, true, true);
	}
}
