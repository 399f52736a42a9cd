/*
 * Shows the simulator's final result: the overall score, a text mention, and, when the score falls
 * in the second-group band, two make-up exam slots to fill in. The afterRattrapage argument
 * chooses between the first result and the result after make-up exams. It changes how the score is
 * computed, which mention rules apply, which buttons appear and what "previous" does. initMarks
 * builds the marks and chosen-test lists, which are shared with the list adapter and the button
 * handlers. The handlers validate and persist those marks through SimulatorTools, then relaunch
 * this screen for the post-make-up result.
 */
package com.selderex.mobibac2.simulator;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.adapter.SimulatorMarksAdapter;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.SimulatorTools;
import com.selderex.mobibac2.model.SimulatorSettings;
import com.selderex.mobibac2.model.SimulatorTest;
import com.selderex.mobibac2.model.SimulatorTestMark;
import com.selderex.mobibac2.view.CustomFragmentInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Simulator Bilan Tab Fragment
 */
public class SimulatorBilanFragment extends GenericSimulatorFragment implements CustomFragmentInterface {
    /**
     * Read from the fragment arguments; true when the score shown is the one computed after the
     * make-up exams.
     */
    private boolean afterRattrapage;
    private String bacMention;
    private double bacScore;
    /**
     * Parallel to marks, one entry per make-up slot: the chosen test id, or -1 for a slot without
     * a chosen test. The same list object is passed to the adapter.
     */
    private ArrayList<Integer> currentChosenTests;
    /**
     * Filled only when a make-up is required, and then always holds exactly two entries (see
     * initMarks); otherwise it stays null.
     */
    private List<SimulatorTestMark> marks;
    /**
     * Tests that can be taken at the make-up. initMarks matches the keys returned by
     * getTestMarkByTestMarkId against this map.
     */
    private LinkedHashMap<Integer, SimulatorTest> tests;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() must not be null here; a bundle without the key yields false, meaning the
        // first result.
        Bundle bundle = getArguments();
        afterRattrapage = bundle.getBoolean("afterRattrapage");

        // The base class builds the surrounding layout; the views below are appended to it.
        LinearLayout layout = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);

        SimulatorSettings simulatorSettings = SimulatorSettings.getInstance();

        // Check if Prefs class has been loaded. Perform initialisation only if needed.
        if (!simulatorSettings.isLoaded()) {
            simulatorSettings.loadSettingsFromPreferences(getActivity());
        }

        SimulatorTools simulatorTools = new SimulatorTools(getActivity());

        // bacScore must be set before getBacMention runs, because that method reads the field
        // rather than taking a parameter.
        bacScore = simulatorTools.calculateBacScore(afterRattrapage);
        bacMention = getBacMention(simulatorTools);
        // A make-up is required only before the make-up exams. For example, 9.5 requires one,
        // while 10.0 (accepted) and 7.9 (refused) do not.
        boolean isRattrapageRequired = !afterRattrapage && bacScore >= 8 && bacScore < 10;

        // initiation bilan
        final LinearLayout bilanLayout = (LinearLayout) inflater.inflate(R.layout.simulator_bilan, null);
        bilanLayout.setPadding(Constants.pxToDp(Constants.SIMULATOR_CHOICE_PADDING_LEFT, layout.getContext()), Constants.pxToDp(Constants.SIMULATOR_CHOICE_PADDING_TOP, layout.getContext()), Constants.pxToDp(Constants.SIMULATOR_CHOICE_PADDING_RIGHT, layout.getContext()), Constants.pxToDp(Constants.SIMULATOR_CHOICE_PADDING_BOTTOM, layout.getContext()));

        // initiation score bilan
        TextView bilanScore = (TextView) bilanLayout.findViewById(R.id.simulator_bilan_score);
        // Two decimals using the default locale, so a score of 9.456 is shown as "9.46 / "
        // followed by MAX_SCORE.
        bilanScore.setText(String.format("%1.2f", bacScore)+" / "+Constants.MAX_SCORE);

        // initiation mention bilan
        TextView bilanMention = (TextView) bilanLayout.findViewById(R.id.simulator_bilan_mention);
        bilanMention.setText(bacMention);

        LinearLayout.LayoutParams bilanLayoutParams;
        // Without a marks list, the summary takes the remaining height (weight 1). With one, the
        // summary wraps its content and the list gets the weight instead.
        if (!isRattrapageRequired) {
            bilanLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            bilanLayoutParams.weight = 1;
        } else {
            bilanLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        // affichage du bilan
        layout.addView(bilanLayout, bilanLayoutParams);

        if (isRattrapageRequired) {
            // chargement epreuves disponibles au rattrapage
            tests = simulatorTools.getRattrapageTests();
            Log.d("DEBUG", tests.toString());

            // tests must be loaded first, because initMarks keeps a stored mark only if its key is
            // present in tests.
            initMarks(simulatorSettings, simulatorTools);

            // on affiche la liste des notes
            ListView marksListView = new ListView(getActivity());
            marksListView.setDivider(null);
            marksListView.setDividerHeight(0);
            marksListView.setSelector(R.drawable.transparent);
            marksListView.setPadding(Constants.pxToDp(Constants.SIMULATOR_CHOICE_PADDING_LEFT, layout.getContext()), Constants.pxToDp(Constants.SIMULATOR_CHOICE_PADDING_TOP, layout.getContext()), Constants.pxToDp(Constants.SIMULATOR_CHOICE_PADDING_RIGHT, layout.getContext()), Constants.pxToDp(Constants.SIMULATOR_CHOICE_PADDING_BOTTOM, layout.getContext()));
            marksListView.setCacheColorHint(Color.TRANSPARENT);
            marksListView.requestFocus(0);
            marksListView.setDrawSelectorOnTop(false);
            marksListView.setScrollingCacheEnabled(false);
            marksListView.setItemsCanFocus(true);

            // The adapter receives the same marks and currentChosenTests objects that the button
            // handlers read later.
            final SimulatorMarksAdapter marksAdapter = new SimulatorMarksAdapter(getActivity(), inflater, Constants.SIMULATOR_TEST_RATTRAPAGE_INDEX, marks);
            marksAdapter.setTestSelect(tests, currentChosenTests);
            marksListView.setAdapter(marksAdapter);
            LinearLayout.LayoutParams simMarksLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            simMarksLayoutParam.weight = 1;
            layout.addView(marksListView, simMarksLayoutParam);


        }

        // All reads for building the view are done, so the database is closed here; each handler
        // opens its own SimulatorTools.
        simulatorTools.closeDatabase();

        // gestion des boutons
        final RelativeLayout simBtnLayout = (RelativeLayout) inflater.inflate(R.layout.simulator_marks_buttons, null);
        // Unlike the other three sides, the bottom padding is passed as a raw 15 without pxToDp.
        simBtnLayout.setPadding(Constants.pxToDp(Constants.SIMULATOR_CHOICE_PADDING_LEFT, layout.getContext()), Constants.pxToDp(Constants.SIMULATOR_CHOICE_PADDING_TOP, layout.getContext()), Constants.pxToDp(Constants.SIMULATOR_CHOICE_PADDING_RIGHT, layout.getContext()), 15);

        // bouton precedent
        Button btnPrevious = (Button) simBtnLayout.findViewById(R.id.btn_simulator_previous);
        // Before the make-up, this button also gets the "redo" background.
        if (!afterRattrapage) {
            btnPrevious.setBackgroundResource(R.drawable.btn_test_redo);
        }
        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close keyboard
                AndroidUtils.hideSoftKeyboard(getActivity());
                // retour arriere (revenir au fragment calcul des notes)
                if (!afterRattrapage) {
                    // Before leaving, only marks that have a test and pass validateMark are saved,
                    // so a half-filled slot is dropped rather than blocking navigation.
                    if (isRattrapageRequired) {
                        // update test marks
                        List<SimulatorTestMark> validMarks = new ArrayList<SimulatorTestMark>();
                        for (SimulatorTestMark mark : marks) {
                            if (mark.getTest() != null && validateMark(mark)) {
                                validMarks.add(mark);
                            }
                        }

                        SimulatorTools simulatorTools = new SimulatorTools(getActivity());
                        simulatorTools.updateTestMarks(validMarks);
                        simulatorTools.closeDatabase();
                    }

                    // Navigation then goes through the activity's back handling. After the
                    // make-up, the branch below instead relaunches the bilan screen.
                    getActivity().onBackPressed();
                } else {
                    // retour initial (revenir à la note du bac
                    AndroidUtils.launchSimulatorBilanFragment(getActivity().getSupportFragmentManager(), false, true);
                }
            }
        });

        Button btnChangeChoice = (Button) simBtnLayout.findViewById(R.id.btn_simulator_change_choices);
        btnChangeChoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close keyboard
                AndroidUtils.hideSoftKeyboard(getActivity());
                // Opens the subject-choice screen so the user can change options; the keyboard is
                // hidden first so it does not stay over the new screen.
                AndroidUtils.launchSimulatorChoiceFragment(getActivity().getSupportFragmentManager(), true);
            }
        });

        // bouton nouveau calcul + rattrapage si necessaire
        Button btnCalculateBac = (Button) simBtnLayout.findViewById(R.id.btn_simulator_next);
        // The calculate button is shown only when a make-up is required and its result has not yet
        // been computed.
        if (!isRattrapageRequired || afterRattrapage) {
            btnCalculateBac.setVisibility(View.GONE);
        } else {
            btnCalculateBac.setBackgroundResource(R.drawable.btn_test_calculate);
            btnCalculateBac.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AndroidUtils.hideSoftKeyboard(getActivity());

                    if (isRattrapageRequired) {
                        // check rattrapage presence
                        boolean marksValid;
                        boolean rattrapageOk;
                        // -1 marks an unset make-up slot, the value initMarks writes when a stored
                        // mark cannot be restored. If either slot is unset, the marks are not
                        // checked at all.
                        if (SimulatorSettings.getInstance().getRattrapage1() == -1 || SimulatorSettings.getInstance().getRattrapage2() == -1) {
                            marksValid = false;
                            rattrapageOk = false;
                        } else {
                            rattrapageOk = true;
                            marksValid = true;
                            // The loop stops at the first mark that fails validateMark.
                            for (int i = 0; marksValid && i < marks.size(); ++i) {
                                marksValid = validateMark(marks.get(i));
                            }
                        }

                        // An unset slot shows the dedicated make-up error message; any other
                        // invalid mark shows the default error dialog.
                        if (!marksValid) {
                            if (!rattrapageOk) {
                                showErrorDialog(getString(R.string.simulator_rattrapages_error));
                            } else {
                                // show alert/dialog
                                showErrorDialog();
                            }
                        } else {
                            // update test marks
                            SimulatorTools simulatorTools = new SimulatorTools(getActivity());
                            // Unlike the "previous" handler, every mark is saved here because all
                            // of them passed validation. The screen is then relaunched for the
                            // post-make-up result.
                            simulatorTools.updateTestMarks(marks);
                            simulatorTools.closeDatabase();

                            AndroidUtils.launchSimulatorBilanFragment(getActivity().getSupportFragmentManager(), true, false);
                        }
                    }
                }
            });
        }

        // Before the make-up, the slot ids are written back to preferences, including any -1
        // resets that initMarks made.
        if (!afterRattrapage) {
            // save rattrapage
            simulatorSettings.saveRattrapagesInPreferences(getActivity());
        }

        // add created buttons in layout
        LinearLayout.LayoutParams simBtnLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(simBtnLayout, simBtnLayoutParams);

        return layout;
    }


    /**
     * Worked cases before the make-up: 7.5 gives refused, 9 gives second group, 11 gives accepted,
     * 13 gives accepted plus "ab", 15 adds "b", and 16 or more adds "tb". After the make-up,
     * anything below 10 is refused and 10 or more is accepted, with no grade suffix.
     */
    private String getBacMention(SimulatorTools simulatorTools) {
        String mention = "";

        if ((!afterRattrapage && bacScore < 8) || (afterRattrapage && bacScore < 10)) {
            mention = getString(R.string.simulator_mention_refused);
        } else if (!afterRattrapage && bacScore >= 8 && bacScore < 10) {
            mention = getString(R.string.simulator_mention_second_group);
        } else if (bacScore >= 10) {
            mention = getString(R.string.simulator_mention_accepted);
        }

        if (!afterRattrapage && bacScore >= 10) {
            if (bacScore >= 12 && bacScore < 14) {
                mention += ", " + getString(R.string.simulator_mention_ab);
            } else if (bacScore >= 14 && bacScore < 16) {
                mention += ", " + getString(R.string.simulator_mention_b);
            } else if (bacScore >= 16) {
                mention += ", " + getString(R.string.simulator_mention_tb);
            }
            // The euro/orient suffix needs both the section setting and a positive
            // hasEuroOrientMention check, and applies only in the pre-make-up accepted case.
            if (SimulatorSettings.getInstance().isSectionEuroOrient() && simulatorTools.hasEuroOrientMention()) {
                mention += ", " + getString(R.string.simulator_mention_euro_orient);
            }
        }

        return mention;
    }

    /**
     * Rebuilds marks and currentChosenTests so that index 0 is always the first make-up slot and
     * index 1 the second, each either restored from the database or blank.
     */
    private void initMarks(SimulatorSettings simulatorSettings, SimulatorTools simulatorTools) {
        // dernier rattrapages
        currentChosenTests = new ArrayList<Integer>();
        marks = new ArrayList<SimulatorTestMark>();

        int rattrapage1;
        int rattrapage2;
        int lastRattraper;

        rattrapage1 = simulatorSettings.getRattrapage1();
        rattrapage2 = simulatorSettings.getRattrapage2();

        // init first rattrapage
        if (rattrapage1 != -1) {
            Map<Integer, SimulatorTestMark> rattrape = simulatorTools.getTestMarkByTestMarkId(rattrapage1);
            // A stored mark is used only when the lookup returns exactly one entry and its key is
            // among the available tests. Otherwise the slot starts blank and its choice is cleared.
            if (rattrape.size() == 1) {
                lastRattraper = rattrape.keySet().iterator().next();
                if (tests.containsKey(lastRattraper)) {
                    SimulatorTestMark simulatorMark = rattrape.get(lastRattraper);
                    simulatorMark.setTest(tests.get(lastRattraper));
                    currentChosenTests.add(tests.get(lastRattraper).getTestId());
                    marks.add(simulatorMark);
                }
            }
        }
        // An empty list means the first slot could not be restored. Its setting is reset to -1 and
        // a blank mark takes index 0.
        if (marks.isEmpty()) {
            simulatorSettings.setRattrapage1(-1);
            createNewTestMark();
        }

        // init second rattrapage
        if (rattrapage2 != -1) {
            Map<Integer, SimulatorTestMark> rattrape = simulatorTools.getTestMarkByTestMarkId(rattrapage2);
            if (rattrape.size() == 1) {
                lastRattraper = rattrape.keySet().iterator().next();
                if (tests.containsKey(lastRattraper)) {
                    SimulatorTestMark simulatorMark = rattrape.get(lastRattraper);
                    simulatorMark.setTest(tests.get(lastRattraper));
                    currentChosenTests.add(tests.get(lastRattraper).getTestId());
                    marks.add(simulatorMark);
                }
            }
        }
        // Size 1 means the second slot was not restored. For example, a restored first slot with a
        // missing second gives [restored, blank].
        if (marks.size() == 1) {
            simulatorSettings.setRattrapage2(-1);
            createNewTestMark();
        }
    }

    /**
     * A blank slot has mark 0, the make-up flag, no test, and chosen id -1, which keeps the two
     * lists the same length. The "previous" handler skips such marks because they have no test.
     */
    private void createNewTestMark() {
        SimulatorTestMark newMark = new SimulatorTestMark();
        newMark.setMark(0);
        newMark.setRattrapage(true);
        currentChosenTests.add(-1);
        marks.add(newMark);
    }

    @Override
    public void onBackPressed() throws InterruptedException {
        // Back hides the keyboard and returns to the marks screen at the anticipated-test index
        // rather than popping the back stack.
        AndroidUtils.hideSoftKeyboard(getActivity());
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        AndroidUtils.launchSimulatorMarksFragment(fragmentManager, Constants.SIMULATOR_TEST_ANTICIPATED_INDEX, true);
    }
}
