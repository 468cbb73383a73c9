/*
 * Drives the goals, triggers and warning-sign screens under Robolectric as a user would, and
 * checks what survives closing and reopening them. Helpers start activities and drain the main
 * looper, follow the intent an activity last started into the next screen, and click the latest
 * dialog's confirm button. They also lay out RecyclerViews so their rows exist and hand activity
 * results back by hand. Stored data is read back through AnswerStore, through the screens
 * themselves and through the app's files directory.
 */
package app.goals;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.model.AngerLog;
import app.model.Track;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_content;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_create_warning_sign;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_edit_triggers;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_from_acp;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_sorting;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_trigger_info;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_ws_info;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Goals, triggers and warning signs, used as the control plan opens them (Act_from_acp, cur_act
 * 1, 2, 3): created, listed again after leaving, sorted, renamed and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoalsTriggersSignsTest {

    /**
     * The application context shared with the screens under test, so the AnswerStore, MediaStore
     * and file checks see what the activities wrote.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static void idle() {
        // Runs every task queued on the main looper, so posted work such as dialogs, list
        // refreshes and delayed clicks has finished before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        // setup runs create, start, postCreate, resume and visible.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return c;
    }

    private ActivityController<Act_from_acp> plan(int curAct) {
        return start(Act_from_acp.class, new Intent(ctx, Act_from_acp.class).putExtra("cur_act", curAct));
    }

    /** Starts the screen the activity opened last, as the system would. */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        // Fails at once if the activity opened a different screen; the same intent is reused so
        // that its extras reach the new screen.
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return start(cls, i);
    }

    /**
     * Presses the positive button of the most recent dialog, which these tests use to accept every
     * delete warning.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void type(Activity a, int id, String text) {
        EditText e = a.findViewById(id);
        e.setText(text);
        // Sends the keyboard's done action, which is what adds the typed entry; an empty field
        // adds nothing.
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** Texts of a list's rows, in order. */
    private static List<String> rows(Activity a, int listId, int textId) {
        RecyclerView list = a.findViewById(listId);
        // A RecyclerView creates row views only during layout, so it is measured and laid out on a
        // 1080 by 4000 area, tall enough for every row these tests make; only rows that were laid
        // out are read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static View row(Activity a, int listId, String text) {
        // Called for its side effect of laying the list out, so that its children exist.
        rows(a, listId, R.id.item_learn_txt);
        RecyclerView list = a.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (((TextView) v.findViewById(R.id.item_learn_txt)).getText().toString().equals(text)) {
                return v;
            }
        }
        // A missing row fails the test here, while item below returns null so callers can check
        // that an entry is gone.
        throw new AssertionError("no row " + text);
    }

    /** The clickable item of a section of Act_edit_triggers / Act_create_warning_sign. */
    private static View item(Activity a, int sectionId, String text) {
        ViewGroup section = a.findViewById(sectionId);
        for (int i = 0; i < section.getChildCount(); i++) {
            View v = section.getChildAt(i);
            if (((TextView) v.findViewById(R.id.item_trigger_txt_text)).getText().toString().equals(text)) {
                return v.findViewById(R.id.item_trigger_layout);
            }
        }
        return null;
    }

    /** Taps sort, picks the option as the user does, and hands its result back to the list. */
    private static void sort(Activity list, int sortId, int option) {
        list.findViewById(sortId).performClick();
        // The sort screen is started for a result; its intent is taken from the list screen and
        // started by hand.
        Intent asked = shadowOf(list).getNextStartedActivityForResult().intent;
        Act_sorting sorting = start(Act_sorting.class, asked).get();
        ((LinearLayout) sorting.findViewById(R.id.filtering_content)).getChildAt(option).performClick();
        // Tapping an option alone must finish the sort screen; the children of filtering_content
        // are the options in order, so option 0 is the first one.
        assertTrue(sorting.isFinishing());
        // Robolectric does not pass results between these activities, so the sort screen's result
        // code and data are delivered to the list screen here.
        shadowOf(list).receiveResult(asked, shadowOf(sorting).getResultCode(), shadowOf(sorting).getResultIntent());
        idle();
    }

    /** A photo in the device's gallery. */
    private Uri photo() throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "dog.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Inserts a gallery entry and then writes an 8 by 8 PNG into it, which is why the goal
        // picture later reports an intrinsic width of 8.
        Uri uri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = ctx.getContentResolver().openOutputStream(uri)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return uri;
    }

    @Test
    public void goalsWithAPictureAreKeptEditedAndDeleted() throws Exception {
        ActivityController<Act_from_acp> c = plan(1);
        Act_from_acp a = c.get();
        ((EditText) a.findViewById(R.id.my_goals_edt_1)).setText("Walk my dog every day");
        ((EditText) a.findViewById(R.id.my_goals_edt_2)).setText("Keep my job");
        // goal 2 gets a picture from the photo picker (Android 13 and later)
        a.findViewById(R.id.my_goals_img_2).performClick();
        // The picker is started for a result; replying RESULT_OK with the photo's URI as data acts
        // as the user's choice.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri photo = photo();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        idle();
        // Destroying the screen and opening a fresh one shows that the texts and the picture were
        // stored, not just held in the old screen.
        c.pause().stop().destroy();

        c = plan(1);
        a = c.get();
        assertEquals("Walk my dog every day", ((EditText) a.findViewById(R.id.my_goals_edt_1)).getText().toString());
        assertEquals("Keep my job", ((EditText) a.findViewById(R.id.my_goals_edt_2)).getText().toString());
        ImageView picture = a.findViewById(R.id.my_goals_img_2);
        // The content description and CENTER_CROP show that slot 2 switched from empty to filled,
        // while slot 1 keeps its empty description.
        assertEquals(ctx.getString(R.string.goal_2_image), picture.getContentDescription());
        assertEquals(ImageView.ScaleType.CENTER_CROP, picture.getScaleType());
        assertEquals(8, picture.getDrawable().getIntrinsicWidth());
        assertEquals(ctx.getString(R.string.goal_1_image_empty), a.findViewById(R.id.my_goals_img_1).getContentDescription());
        assertEquals("", ((EditText) a.findViewById(R.id.my_goals_edt_3)).getText().toString());

        // edit goal 1, delete goal 2 after the confirm; an empty field 3 saves nothing
        ((EditText) a.findViewById(R.id.my_goals_edt_1)).setText("Walk my dog twice a day");
        a.findViewById(R.id.my_goals_layout_2).performLongClick();
        confirm();
        // The examples button opens another screen. Stopping the plan screen without destroying it
        // must already keep the goal 1 edit, as the fresh screen below shows.
        a.findViewById(R.id.my_goals_btn_examples).performClick();
        c.pause().stop();
        Act_content examples = next(a, Act_content.class).get();
        // The examples screen is told which file to show through the file extra, and its rendered
        // text is searched by walking every TextView.
        assertEquals(Constants.EXAMPLE_GOALS_FILE, examples.getIntent().getStringExtra("file"));
        assertTrue(shown(examples.getWindow().getDecorView()).contains("Keep my job and get along with my co-workers."));

        a = plan(1).get();
        assertEquals("Walk my dog twice a day", ((EditText) a.findViewById(R.id.my_goals_edt_1)).getText().toString());
        assertEquals("", ((EditText) a.findViewById(R.id.my_goals_edt_2)).getText().toString());
        assertEquals(ctx.getString(R.string.goal_2_image_empty), a.findViewById(R.id.my_goals_img_2).getContentDescription());
        // Files named saved_goal_prefix plus a goal number are checked: goal 2's file is gone
        // after the delete, and the empty field 3 left none.
        assertFalse(ctx.getFileStreamPath(Constants.saved_goal_prefix + 2).exists());
        assertFalse(ctx.getFileStreamPath(Constants.saved_goal_prefix + 3).exists());
    }

    private static String shown(View v) {
        // Collects the text of every TextView below v, depth first and one per line; other leaf
        // views add nothing.
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString() + "\n";
        }
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s.append(shown(((ViewGroup) v).getChildAt(i)));
            }
        }
        return s.toString();
    }

    @Test
    public void triggersAreCreatedMovedSortedRenamedAndDeleted() {
        ActivityController<Act_from_acp> lc = plan(2);
        Act_from_acp list = lc.get();
        // With no triggers, the sort label shows the empty-list message instead of a sort order.
        assertEquals(ctx.getString(R.string.no_triggers_txt), ((TextView) list.findViewById(R.id.my_triggers_txt_sort)).getText().toString());
        shadowOf(list).clickMenuItem(R.id.action_home_edit);
        // The list is only paused while the edit screen is open, as on a real screen change.
        lc.pause();
        ActivityController<Act_edit_triggers> ec = next(list, Act_edit_triggers.class);
        Act_edit_triggers edit = ec.get();
        type(edit, R.id.edit_triggers_edit_text, "");
        type(edit, R.id.edit_triggers_edit_text, "Slow drivers");
        type(edit, R.id.edit_triggers_edit_text, "Rain");
        // The empty entry added nothing, so only the two typed triggers are stored.
        assertEquals(2, new AnswerStore(ctx).getTriggers().size());
        // Tapping an example moves it into the my-triggers section.
        item(edit, R.id.edit_triggers_layout_example_triggers, "Traffic").performClick();
        item(edit, R.id.edit_triggers_layout_example_triggers, "Being ignored").performClick();
        // a built-in trigger goes back to the examples; an unused own one is deleted after a warning
        item(edit, R.id.edit_triggers_layout_my_triggers, "Being ignored").performClick();
        assertNotNull(item(edit, R.id.edit_triggers_layout_example_triggers, "Being ignored"));
        item(edit, R.id.edit_triggers_layout_my_triggers, "Rain").performClick();
        confirm();
        assertEquals(null, item(edit, R.id.edit_triggers_layout_my_triggers, "Rain"));
        // Traffic, chosen from the examples, is on the list but not in getTriggers' count; only
        // Slow drivers is counted.
        assertEquals(1, new AnswerStore(ctx).getTriggers().size());
        ec.pause().stop().destroy();
        // Resuming the list after the edit screen is gone makes it reload, so both remaining
        // triggers appear in order.
        lc.resume();
        idle();
        assertEquals(Arrays.asList("Slow drivers", "Traffic"), rows(list, R.id.my_triggers_rview, R.id.item_learn_txt));

        // two logs name Traffic: sorting by anger-log entries puts it first
        AnswerStore store = new AnswerStore(ctx);
        store.saveAngerLog(new AngerLog(1000L, "Traffic", 5, new ArrayList<Track>(), new ArrayList<String>(), 2));
        store.saveAngerLog(new AngerLog(2000L, "Traffic", 7, new ArrayList<Track>(), new ArrayList<String>(), 3));
        sort(list, R.id.my_triggers_img_sort, 0);
        assertEquals(Arrays.asList("Traffic", "Slow drivers"), rows(list, R.id.my_triggers_rview, R.id.item_learn_txt));
        // The sort label now names the chosen order instead of the empty-list message.
        assertEquals(ctx.getString(R.string.sort_by_anger_log_entries), ((TextView) list.findViewById(R.id.my_triggers_txt_sort)).getText().toString());

        // rename through the trigger's screen; an emptied name is not saved
        rename(lc, "Slow drivers", Act_trigger_info.class, R.id.trigger_info_edt_trigger, "Tailgaters");
        rename(lc, "Tailgaters", Act_trigger_info.class, R.id.trigger_info_edt_trigger, "");
        // Tailgaters stays second because the anger-log order is kept after coming back from the
        // rename.
        assertEquals(Arrays.asList("Traffic", "Tailgaters"), rows(list, R.id.my_triggers_rview, R.id.item_learn_txt));

        // delete by a long press after the confirm
        row(list, R.id.my_triggers_rview, "Traffic").performLongClick();
        confirm();
        assertEquals(Arrays.asList("Tailgaters"), rows(list, R.id.my_triggers_rview, R.id.item_learn_txt));
        lc.pause().stop().destroy();
        // A new plan screen reads from storage, which shows the delete was saved.
        assertEquals(Arrays.asList("Tailgaters"), rows(plan(2).get(), R.id.my_triggers_rview, R.id.item_learn_txt));
    }

    /** Opens a row's screen, types the name, leaves it and comes back to the list. */
    private <T extends Activity> void rename(ActivityController<Act_from_acp> lc, String row, Class<T> cls, int editId, String name) {
        // Only Act_trigger_info is singled out; any other screen class is treated as a
        // warning-sign row.
        int listId = cls == Act_trigger_info.class ? R.id.my_triggers_rview : R.id.my_ws_rview;
        row(lc.get(), listId, row).performClick();
        lc.pause();
        ActivityController<T> ic = next(lc.get(), cls);
        // Advances 400 ms of main-looper time so that delayed work on the info screen runs before
        // its field is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The info screen must open showing the row's current name.
        assertEquals(row, ((EditText) ic.get().findViewById(editId)).getText().toString());
        ((EditText) ic.get().findViewById(editId)).setText(name);
        // The info screen is closed before the list resumes, and the list then shows the typed
        // name unless it was emptied.
        ic.pause().stop().destroy();
        lc.resume();
        idle();
    }

    @Test
    public void warningSignsAreChosenCreatedSortedRenamedAndDeleted() {
        ActivityController<Act_from_acp> lc = plan(3);
        Act_from_acp list = lc.get();
        assertEquals(ctx.getString(R.string.no_warning_signs_txt), ((TextView) list.findViewById(R.id.my_ws_txt_sort)).getText().toString());
        list.findViewById(R.id.my_ws_lbutton_new).performClick();
        lc.pause();
        Act_create_warning_sign choose = next(list, Act_create_warning_sign.class).get();
        // The chooser lists three built-in thoughts and three built-in sensations.
        assertEquals(3, ((ViewGroup) choose.findViewById(R.id.create_ws_layout_thoughts)).getChildCount());
        assertEquals(3, ((ViewGroup) choose.findViewById(R.id.create_ws_layout_sensations)).getChildCount());
        item(choose, R.id.create_ws_layout_behaviours, "Pacing").performClick();
        // An empty typed sign is ignored; a typed one appears under the other section and must be
        // tapped to be chosen.
        type(choose, R.id.create_ws_edt, "");
        type(choose, R.id.create_ws_edt, "Tight jaw");
        item(choose, R.id.create_ws_layout_other, "Tight jaw").performClick();
        // Back finishes the chooser, and the chosen signs show on the list once it resumes.
        choose.onBackPressed();
        assertTrue(choose.isFinishing());
        lc.resume();
        idle();
        assertEquals(Arrays.asList("Pacing", "Tight jaw"), rows(list, R.id.my_ws_rview, R.id.item_learn_txt));

        ArrayList<Track> signs = new ArrayList<>(Arrays.asList(new Track(101, "Tight jaw", 0)));
        new AnswerStore(ctx).saveAngerLog(new AngerLog(1000L, "Traffic", 6, signs, new ArrayList<String>(), 2));
        // The single log naming Tight jaw puts it ahead of Pacing, which has none.
        sort(list, R.id.my_ws_img_sort, 0);
        assertEquals(Arrays.asList("Tight jaw", "Pacing"), rows(list, R.id.my_ws_rview, R.id.item_learn_txt));

        rename(lc, "Pacing", Act_ws_info.class, R.id.ws_info_edt_ws, "Pacing the room");
        rename(lc, "Pacing the room", Act_ws_info.class, R.id.ws_info_edt_ws, "");
        assertEquals(Arrays.asList("Tight jaw", "Pacing the room"), rows(list, R.id.my_ws_rview, R.id.item_learn_txt));
        // choosing signs again keeps the new name
        list.findViewById(R.id.my_ws_lbutton_new).performClick();
        lc.pause();
        choose = next(list, Act_create_warning_sign.class).get();
        // The chooser's item for the renamed sign starts its content description with the new
        // name, so the rename reached the chooser too.
        assertTrue(item(choose, R.id.create_ws_layout_behaviours, "Pacing the room").getContentDescription().toString().startsWith("Pacing the room"));
        choose.onBackPressed();
        lc.resume();
        idle();
        // Leaving the chooser without changes keeps the list and its order.
        assertEquals(Arrays.asList("Tight jaw", "Pacing the room"), rows(list, R.id.my_ws_rview, R.id.item_learn_txt));

        row(list, R.id.my_ws_rview, "Tight jaw").performLongClick();
        confirm();
        lc.pause().stop().destroy();
        // A fresh screen shows that the long-press delete was stored.
        assertEquals(Arrays.asList("Pacing the room"), rows(plan(3).get(), R.id.my_ws_rview, R.id.item_learn_txt));
    }

    @Test
    public void aNextKeyOnTheNewSignOrTriggerFieldAddsNothing() {
        Act_create_warning_sign choose = start(Act_create_warning_sign.class, new Intent(ctx, Act_create_warning_sign.class)).get();
        EditText e = choose.findViewById(R.id.create_ws_edt);
        e.setText("Tight jaw");
        // Only the done action adds an entry; the next action leaves the typed text in the field.
        e.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("Tight jaw", e.getText().toString());
        Act_edit_triggers edit = start(Act_edit_triggers.class, new Intent(ctx, Act_edit_triggers.class)).get();
        EditText t = edit.findViewById(R.id.edit_triggers_edit_text);
        t.setText("Queues");
        t.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("Queues", t.getText().toString());
    }

    @Test
    public void holdingATriggerOnlyAsksToRemoveIt() {
        // Adds one of the user's own triggers through the store, which the list shows as Traffic.
        new AnswerStore(ctx).addMyTrigger(6);
        ActivityController<Act_from_acp> lc = plan(2);
        View traffic = row(lc.get(), R.id.my_triggers_rview, "Traffic");
        long t = SystemClock.uptimeMillis();
        traffic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Holding the finger down for the long-press timeout plus 200 ms turns the press into a
        // long press before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        traffic.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The long press shows the remove dialog, and the release after it must not also open the
        // trigger's screen.
        assertNull(shadowOf(lc.get()).getNextStartedActivity());
    }
}
