/*
 * Checks the screen of one trigger and the screen of one warning sign against three anger-log
 * entries saved before each test. Both screens are opened through open(), which waits until the
 * name field is being watched so that later edits count. Their lists are read back through
 * scores(), which forces the RecyclerView to lay out its rows. The tests click the sort buttons
 * and compare the order of the score column. They then pause the screen and ask AnswerStore
 * whether a custom name was stored for trigger 6 or warning sign 10.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.AngerLog;
import app.model.Task;
import app.model.Track;

import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens of one trigger and of one warning sign: their anger-log entries sorted by date or
 * by score, and the rename that is saved when the screen pauses.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerInfoTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The same Track is attached to every saved entry and is also passed to the sign screen, so
     * that screen lists all three entries.
     */
    private final Track clenchedFists = new Track(10, "Clenched fists", 4);

    @Before
    public void logs() {
        AnswerStore store = new AnswerStore(ctx);
        ArrayList<Track> signs = new ArrayList<>(Arrays.asList(clenchedFists));
        // Dates 1000, 2000 and 3000 carry scores 3, 8 and 5. Newest first therefore reads 5, 8, 3,
        // score ascending reads 3, 5, 8, and oldest first reads 3, 8, 5, so every order the tests
        // expect is distinct.
        store.saveAngerLog(new AngerLog(1000L, "Traffic", 3, signs, new ArrayList<String>(), 1));
        store.saveAngerLog(new AngerLog(2000L, "Traffic", 8, signs, new ArrayList<String>(), 4));
        store.saveAngerLog(new AngerLog(3000L, "Traffic", 5, signs, new ArrayList<String>(), 2));
    }

    /**
     * Opens the class with one extra under the given key and runs it through setup. It returns the
     * controller so that a test can pause the screen later.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> cls, String key, java.io.Serializable item) {
        ActivityController<T> c = Robolectric.buildActivity(cls,
                new Intent(RuntimeEnvironment.getApplication(), cls).putExtra(key, item)).setup();
        // the name field is watched from 300 ms on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return c;
    }

    /**
     * Idles first so that the resort from a click is applied. It then measures and lays out the
     * list in a 1080 by 4000 box so the rows are bound as children, and reads each row's score in
     * child order.
     */
    private static List<String> scores(Activity a, int listId) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = a.findViewById(listId);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        List<String> scores = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            scores.add(((TextView) list.getChildAt(i).findViewById(R.id.item_anger_log_score)).getText().toString());
        }
        return scores;
    }

    @Test
    public void triggerEntriesSortByDateAndByScoreBothWays() {
        Act_trigger_info a = open(Act_trigger_info.class, "trigger", new Task(6, true, true, "Traffic")).get();
        // newest first, and described so
        assertEquals(Arrays.asList("5", "8", "3"), scores(a, R.id.trigger_info_rview));
        assertTrue(a.findViewById(R.id.trigger_info_sort_date).getContentDescription().toString()
                .contains(ctx.getString(R.string.descending)));
        // The first click on score sorts ascending, and a second click on the same button reverses
        // it.
        a.findViewById(R.id.trigger_info_sort_score).performClick();
        assertEquals(Arrays.asList("3", "5", "8"), scores(a, R.id.trigger_info_rview));
        a.findViewById(R.id.trigger_info_sort_score).performClick();
        assertEquals(Arrays.asList("8", "5", "3"), scores(a, R.id.trigger_info_rview));
        // Going back to date after the score sorts comes up oldest first, the reverse of the
        // opening date order: 3, 8, 5.
        a.findViewById(R.id.trigger_info_sort_date).performClick();
        assertEquals(Arrays.asList("3", "8", "5"), scores(a, R.id.trigger_info_rview));
    }

    @Test
    public void signEntriesSortByDateAndByScoreBothWays() {
        Act_ws_info a = open(Act_ws_info.class, "warning_sign", clenchedFists).get();
        assertEquals(Arrays.asList("5", "8", "3"), scores(a, R.id.ws_info_rview));
        assertTrue(a.findViewById(R.id.ws_info_sort_date).getContentDescription().toString()
                .contains(ctx.getString(R.string.descending)));
        a.findViewById(R.id.ws_info_sort_score).performClick();
        assertEquals(Arrays.asList("3", "5", "8"), scores(a, R.id.ws_info_rview));
    }

    @Test
    public void sortingAloneSavesNoName() {
        ActivityController<Act_trigger_info> t = open(Act_trigger_info.class, "trigger", new Task(6, true, true, "Traffic"));
        t.get().findViewById(R.id.trigger_info_sort_score).performClick();
        t.get().findViewById(R.id.trigger_info_sort_date).performClick();
        // A rename is saved when the screen pauses, so after only sort clicks no custom name may
        // exist for trigger 6.
        t.pause();
        assertFalse(new AnswerStore(ctx).hasTriggerCustomName(6));

        ActivityController<Act_ws_info> w = open(Act_ws_info.class, "warning_sign", clenchedFists);
        w.get().findViewById(R.id.ws_info_sort_score).performClick();
        w.pause();
        assertFalse(new AnswerStore(ctx).hasWarningSignCustomName(10));
    }

    @Test
    public void aNameEditedBeforeSortingIsKeptAndSaved() {
        ActivityController<Act_trigger_info> t = open(Act_trigger_info.class, "trigger", new Task(6, true, true, "Traffic"));
        TextView name = t.get().findViewById(R.id.trigger_info_edt_trigger);
        // The text is set before the sort click, and the check after the click shows that
        // resorting does not reset the field. The pause then stores the text under the trigger's
        // id, 6.
        name.setText("Rush hour");
        t.get().findViewById(R.id.trigger_info_sort_score).performClick();
        assertEquals("Rush hour", name.getText().toString());
        t.pause();
        assertEquals("Rush hour", new AnswerStore(ctx).getTriggerCustomName(6));

        ActivityController<Act_ws_info> w = open(Act_ws_info.class, "warning_sign", clenchedFists);
        name = w.get().findViewById(R.id.ws_info_edt_ws);
        name.setText("Fists");
        w.get().findViewById(R.id.ws_info_sort_score).performClick();
        assertEquals("Fists", name.getText().toString());
        w.pause();
        assertEquals("Fists", new AnswerStore(ctx).getWarningSignCustomName(10));
    }
}
