/*
 * Drives the simulator screens from the home page: the serie choice, three first-group mark pages,
 * and the result page with its second-group choices. Each test opens the simulator and uses
 * helpers to find views by id across the fragment tree, type marks, press next, and read the score
 * and mention texts. settle() advances the main looper so fragment changes and spinner callbacks
 * finish before anything is read. Expected scores are the first-group average plus the bonuses and
 * replacements shown in SimulatorToolsTest.
 */
package com.selderex.mobibac2.simulator;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.selderex.mobibac2.AppTest;
import com.selderex.mobibac2.MainActivity;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.model.SimulatorSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The simulator from the sliding menu, on serie S (5) with specialty mathematics (27): 40
 * first-group coefficients, mathematics 9 and philosophy 3. The screen is tall enough to show
 * every row of a page.
 */
@Config(qualifiers = "h1600dp")
public class SimulatorScreensTest extends AppTest {
	private MainActivity activity;

	@Before
	public void openSimulator() {
		activity = start();
		click(activity, R.id.btn_simulator);
	}

	private static void settle() {
		// Advances the main looper by 500 ms, running the delayed tasks posted by page changes and
		// spinners.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private Fragment current() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
	}

	/**
	 * Mark rows repeat the same id, and findViewById returns only the first, so the tree is walked
	 * depth first. Matches are collected in layout order, and the unchecked cast leaves the type
	 * to the caller.
	 */
	private <T extends View> List<T> views(View view, int id, List<T> found) {
		if (view.getId() == id) {
			found.add((T) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				views(((ViewGroup) view).getChildAt(i), id, found);
			}
		}
		return found;
	}

	private <T extends View> List<T> views(int id) {
		// Settles first so the newly shown page is laid out before it is searched.
		settle();
		return views(activity.findViewById(R.id.main_frame), id, new ArrayList<T>());
	}

	private void chooseSerieS() {
		((Spinner) activity.findViewById(R.id.simulator_choice_serie)).setSelection(1);
		// Lets the specialty spinner fill for the chosen serie before its first entry is picked.
		settle();
		((Spinner) activity.findViewById(R.id.simulator_choice_specialty)).setSelection(0);
		click(activity, R.id.btn_simulator_next);
	}

	/** Enters the mark in every row of the current marks page. */
	private void enterMarks(String mark) {
		for (EditText entry : this.<EditText>views(R.id.simulator_test_mark)) {
			entry.setText(mark);
		}
	}

	private void nextPage() {
		click(activity, R.id.btn_simulator_next);
		settle();
	}

	private void enterAllMarks(String mark) {
		chooseSerieS();
		// Three mark pages; the third next leads to the result page.
		for (int category = 1; category <= 3; category++) {
			enterMarks(mark);
			nextPage();
		}
	}

	private String score() {
		return text(activity.findViewById(R.id.simulator_bilan_score));
	}

	private String mention() {
		return text(activity.findViewById(R.id.simulator_bilan_mention));
	}

	private String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed earlier dialog gives null, so only a dialog still on screen counts.
		return dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
	}

	@Test
	public void marksGiveTheScoreAndTheMention() {
		enterAllMarks("12.5");
		assertTrue(current() instanceof SimulatorBilanFragment);
		// All marks at 12.5 give 12.5 plus the option bonus 2.5 × 2 / 40 = 0.125, so 12.625,
		// formatted as 12.63.
		assertEquals(String.format("%1.2f", 12.5 + 2.5 * 2 / 40) + " / 20", score());
		assertEquals(context.getString(R.string.simulator_mention_accepted) + ", " + context.getString(R.string.simulator_mention_ab), mention());
		// The result page is the last one, so next is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.btn_simulator_next).getVisibility());
	}

	@Test
	public void mentionsFollowTheScore() {
		SimulatorSettings.getInstance().setSectionEuroOrient(true);
		// At 14 and 16, LV1 reaches 12 and the specific test 10, so the euro/oriental mention
		// joins. At 10, LV1 is below 12, so it does not. 7 is refused and 8 goes to the second
		// group.
		String[][] expected = {{"7", "simulator_mention_refused"}, {"8", "simulator_mention_second_group"},
			{"10", "simulator_mention_accepted"}, {"14", "simulator_mention_accepted", "simulator_mention_b", "simulator_mention_euro_orient"},
			{"16", "simulator_mention_accepted", "simulator_mention_tb", "simulator_mention_euro_orient"}};
		for (String[] row : expected) {
			// Returns to the choice page so each row starts a new pass over all pages.
			AndroidUtils.launchSimulatorChoiceFragment(activity.getSupportFragmentManager(), false);
			idle();
			enterAllMarks(row[0]);
			StringBuilder mention = new StringBuilder();
			for (int i = 1; i < row.length; i++) {
				mention.append(i > 1 ? ", " : "").append(context.getString(context.getResources().getIdentifier(row[i], "string", context.getPackageName())));
			}
			// The row's mark is the assertion message, naming the failing row.
			assertEquals(row[0], mention.toString(), mention());
		}
	}

	@Test
	public void theSecondGroupTakesTwoTestsAndGivesTheFinalResult() {
		enterAllMarks("9");
		List<Spinner> choices = views(R.id.simulator_select_item_choice);
		assertEquals(2, choices.size());
		// After settling, the first chosen test is mathematics, so the second is the other test
		// selected.
		choices.get(0).setSelection(3);
		choices.get(1).setSelection(6);
		settle();
		assertEquals("Mathématiques", text(this.<View>views(R.id.simulator_test_name).get(0)));
		List<EditText> marks = views(R.id.simulator_test_mark);
		marks.get(0).setText("14");
		marks.get(1).setText("12");
		nextPage();

		// The second slot now holds a stored mark id.
		assertTrue(SimulatorSettings.getInstance().getRattrapage2() > 0);
		// Maths 14 over 9 adds 5 × 9, the coefficient-3 test 12 over 9 adds 3 × 3: 9 + 54 / 40 =
		// 10.35.
		assertEquals(String.format("%1.2f", 9 + (5 * 9 + 3 * 3) / 40.0) + " / 20", score());
		assertEquals(context.getString(R.string.simulator_mention_accepted), mention());

		click(activity, R.id.btn_simulator_previous);
		// Previous from the final result shows the first-group result again, with both choice
		// spinners.
		assertEquals(context.getString(R.string.simulator_mention_second_group), mention());
		assertEquals(2, views(R.id.simulator_select_item_choice).size());
	}

	@Test
	public void nextWithoutTwoTestsAsksForThem() {
		enterAllMarks("9");
		// Only one test is chosen, so next shows the error and stays on the result page.
		this.<Spinner>views(R.id.simulator_select_item_choice).get(0).setSelection(1);
		nextPage();
		assertEquals(context.getString(R.string.simulator_rattrapages_error), latestDialogMessage());
		assertTrue(current() instanceof SimulatorBilanFragment);
	}

	@Test
	public void aStoredChoiceWithoutItsMarkLeavesTwoSlotsAndIsAskedFor() {
		// 999 names no stored mark, so it fills no slot. Both spinners stay, and choosing only the
		// second one still gives the error.
		SimulatorSettings.getInstance().setRattrapage1(999);
		enterAllMarks("9");
		List<Spinner> choices = views(R.id.simulator_select_item_choice);
		assertEquals(2, choices.size());
		choices.get(1).setSelection(1);
		nextPage();
		assertEquals(context.getString(R.string.simulator_rattrapages_error), latestDialogMessage());
	}

	@Test
	public void aMarkOver20IsRefused() {
		chooseSerieS();
		enterMarks("21");
		nextPage();
		// 21 is above 20, so the page keeps category 1 in its arguments.
		assertEquals(context.getString(R.string.simulator_marks_error), latestDialogMessage());
		assertEquals(1, ((SimulatorMarksFragment) current()).getArguments().getInt("category"));
	}

	@Test
	public void previousAndChangeChoicesGoWhereTheResultSendsThem() {
		enterAllMarks("11");
		click(activity, R.id.btn_simulator_previous);
		// Previous from the result goes to the first mark page, and from there to the choice page.
		assertEquals(1, ((SimulatorMarksFragment) current()).getArguments().getInt("category"));
		click(activity, R.id.btn_simulator_previous);
		assertTrue(current() instanceof SimulatorChoiceFragment);

		enterAllMarks("11");
		click(activity, R.id.btn_simulator_change_choices);
		// Changing choices keeps the stored serie.
		assertTrue(current() instanceof SimulatorChoiceFragment);
		assertEquals(5, SimulatorSettings.getInstance().getSerieId());
	}
}
