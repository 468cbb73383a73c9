/*
 * Drives the anger quiz screen and its feedback screen under Robolectric. Act_anger_quiz shows
 * twelve list rows, the last holding a footer button. Ticking rows and pressing that button starts
 * Act_anger_quiz_feedback for a result, passing the tick count as the points extra; with nothing
 * ticked, a confirmation dialog comes first. The feedback screen picks a level from the points,
 * and its text is compared with that level's JSON asset once both are stripped of HTML and
 * trimmed.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "Is this app for me": the quiz, its score and the feedback of the score's level. */
@RunWith(RobolectricTestRunner.class)
public class AngerQuizTest {

    @Before
    public void setUp() {
        // This flag is static, so it is reset before every test to keep one test's state out of
        // the next.
        SessionLockActivity.lockPending = false;
    }

    @Test
    public void quizWith0_2_5_8TickedShowsNoneLowMediumHighFeedback() throws Exception {
        int[] ticked = {0, 2, 5, 8};
        String[] levels = {"none", "low", "medium", "high"};
        for (int t = 0; t < ticked.length; t++) {
            Act_anger_quiz quiz = Robolectric.buildActivity(Act_anger_quiz.class).setup().get();
            assertEquals("Is this app for me?", quiz.getSupportActionBar().getTitle().toString());
            RecyclerView rv = quiz.findViewById(R.id.anger_quiz_list_rview);
            assertEquals(12, rv.getAdapter().getItemCount());
            // Ticking starts at adapter position 1, and the last position, 11, is the footer.
            for (int i = 1; i <= ticked[t]; i++) {
                View row = row(rv, i);
                row.findViewById(R.id.item_list_checked_layout).performClick();
                assertTrue(((CheckBox) row.findViewById(R.id.item_list_checked_checkbox)).isChecked());
            }
            row(rv, rv.getAdapter().getItemCount() - 1).findViewById(R.id.item_footer_button).performClick();
            // With zero ticks the footer opens a dialog, and its positive button goes on to the
            // feedback screen. The looper must idle for the work of that click to run.
            if (ticked[t] == 0) {
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
            }
            Intent intent = shadowOf(quiz).getNextStartedActivityForResult().intent;
            // The default of -1 makes a missing extra fail.
            assertEquals(ticked[t], intent.getIntExtra("points", -1));
            assertEquals(levels[t], levelText(levels[t]), feedback(intent));
        }
    }

    @Test
    public void noTickAndGoingBackToTheQuizOpensNoFeedback() {
        Act_anger_quiz quiz = Robolectric.buildActivity(Act_anger_quiz.class).setup().get();
        RecyclerView rv = quiz.findViewById(R.id.anger_quiz_list_rview);
        View row = row(rv, 1);
        row.findViewById(R.id.item_list_checked_layout).performClick();
        // A second click on the same row clears the tick, so the quiz counts zero again.
        row.findViewById(R.id.item_list_checked_layout).performClick();
        assertFalse(((CheckBox) row.findViewById(R.id.item_list_checked_checkbox)).isChecked());
        row(rv, rv.getAdapter().getItemCount() - 1).findViewById(R.id.item_footer_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(quiz).getNextStartedActivity());
        assertFalse(quiz.isFinishing());
    }

    @Test
    public void levelBoundaries() throws Exception {
        // Feedback is opened straight from an intent here, so the level depends only on the points
        // extra. The pairs 3 and 4, and 6 and 7, sit on each side of a level edge.
        int[] points = {1, 3, 4, 6, 7};
        String[] levels = {"low", "low", "medium", "medium", "high"};
        for (int t = 0; t < points.length; t++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), Act_anger_quiz_feedback.class);
            intent.putExtra("points", points[t]);
            assertEquals("points " + points[t], levelText(levels[t]), feedback(intent));
        }
    }

    @Test
    public void feedbackButtonReturnsTheResultThroughTheQuizToItsOpener() {
        ActivityController<Act_anger_quiz> quiz = Robolectric.buildActivity(Act_anger_quiz.class).setup();
        RecyclerView rv = quiz.get().findViewById(R.id.anger_quiz_list_rview);
        row(rv, 3).findViewById(R.id.item_list_checked_layout).performClick();
        row(rv, rv.getAdapter().getItemCount() - 1).findViewById(R.id.item_footer_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(quiz.get()).getNextStartedActivityForResult();
        // Request code 101 is the one the quiz waits on, and receiveResult below finds it again by
        // the same intent.
        assertEquals(101, started.requestCode);
        Intent intent = started.intent;

        Activity feedback = Robolectric.buildActivity(Act_anger_quiz_feedback.class, intent).setup().get();
        feedback.findViewById(R.id.a_q_feedback_button).performClick();
        assertTrue(feedback.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(feedback).getResultCode());

        // Delivers RESULT_OK to the quiz as if feedback had returned; the quiz then finishes with
        // RESULT_OK too.
        shadowOf(quiz.get()).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(quiz.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(quiz.get()).getResultCode());
    }

    /**
     * Builds a feedback screen for the intent and joins the trimmed text of every child of its
     * layout, one per line. Every child must be a TextView, or the cast fails.
     */
    private static String feedback(Intent intent) {
        Activity feedback = Robolectric.buildActivity(Act_anger_quiz_feedback.class, intent).setup().get();
        LinearLayout layout = feedback.findViewById(R.id.a_q_feedback_layout);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            sb.append(((TextView) layout.getChildAt(i)).getText().toString().trim()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Reads level_<level>.json from the assets as a JSON array of HTML strings and renders each
     * one as plain trimmed text. The output uses the same one-per-line form as feedback, so the
     * two compare as whole strings.
     */
    private static String levelText(String level) throws Exception {
        JSONArray lines = new JSONArray(AppUtils.readAssetBytes(RuntimeEnvironment.getApplication(),
                Constants.level_folder + "/level_" + level + ".json"));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length(); i++) {
            sb.append(Html.fromHtml(lines.getString(i), Html.FROM_HTML_MODE_LEGACY).toString().trim()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Scrolls first so the row's view holder exists, then idles the looper so layout runs;
     * otherwise findViewHolderForAdapterPosition can return null.
     */
    private static View row(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
