/*
 * Helpers that put the app into the state its launcher leaves, then drive the tool screens under
 * Robolectric. start() must run first in each test: it resets preferences and static lock state,
 * gives every audio source a fixed length, runs the splash so the tool lists and favourites load,
 * and then discards the intents the splash started. The main looper is paused, so each helper that
 * clicks or touches ends with idle() or elapse() to run the work that step posted. next() follows
 * one screen to the next. row() and find() locate views by their exact text, and holdAndLift() and
 * answer() act as a user would.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities_tools;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;

import app.model.Note;
import app.model.Tier;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_splash;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the tool tests share: the launcher's loading, the media stand-in, finding rows and dialogs. */
public class ToolTestSupport {

    /** Does what the launcher does (tools, favourites), past the first run; every audio file lasts 2.4 s. */
    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the splash started below already reads the cleared
        // preferences.
        AppUtils.getPreferences(app).edit().clear().putBoolean("firsttime", false).commit();
        // A static field outlives a single test, so a value set by an earlier test is reset here.
        SessionLockActivity.lockPending = false;
        // The second MediaInfo argument is the preparation delay; 0 lets prepare finish at once,
        // so only the 2400 ms playback needs the clock advanced.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(2400, 0));
        // the system creates the providers of the manifest at start; Robolectric leaves that out
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        Robolectric.buildActivity(Act_splash.class).setup();
        // Drops the intents the splash started, so a later next() call cannot return the splash's
        // own launch instead of the one the test expects.
        shadowOf(app).clearNextStartedActivities();
        return app;
    }

    public static void idle() {
        // Runs every task already due on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run, as time passes while the user listens. */
    public static void elapse(int ms) {
        // Advances the paused clock and runs the tasks that fall due, such as a completion posted
        // for the 2400 ms audio.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Opens the activity the given one started last, checking its class. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // Consumes the recorded intent, so a second call does not return the same one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        // The intent holds only a component name, so the check compares class names.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The target is built from the received intent, so its extras reach the new screen as they
        // would on a device.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** A custom tool saved the way the create-tool screen saves it; returns its tool id. */
    public static int addCustomTool(int type, String name, String content) {
        AnswerStore store = new AnswerStore(RuntimeEnvironment.getApplication());
        store.addCustomTool(new Note(type, name, new Tier("clipart_1", 0), content));
        ArrayList<Note> tools = store.getCustomTools();
        // Assumes the newest tool is last in the list; its priority holds the app id that the
        // store assigned.
        return tools.get(tools.size() - 1).getPriority();
    }

    /** The row of a list that shows this text, scrolled into view. */
    public static View row(RecyclerView list, String text) {
        return row(list, text, 0);
    }

    /** The same, looking from the given position on (1 skips a header). */
    public static View row(RecyclerView list, String text, int from) {
        // Starting at 1 skips adapter position 0; the result is null when no row from there on
        // matches.
        for (int i = from; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            // After scrollToPosition no holder exists until a layout pass runs, so each position
            // gets an explicit measure and layout on a 480x800 frame before it is looked up.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // Matching the text anywhere inside the row lets a caller name a row by any of its
            // labels.
            if (holder != null && find(holder.itemView, text) != null) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** The view showing exactly this text (or, for a group, the group holding it). */
    public static View find(View view, String text) {
        // Equality is exact and case-sensitive, so "Rain" does not match "Rain sounds".
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), text) != null) {
                    // Returns the group at this level, not the matching child; the top-level
                    // caller therefore gets back the view it passed in, such as a whole tile that
                    // can then be clicked.
                    return view;
                }
            }
        }
        return null;
    }

    /** A finger held on the view past the long-press time, then lifted. */
    public static void holdAndLift(View view) {
        long down = android.os.SystemClock.uptimeMillis();
        // Both events share one down time and the point (5, 5), so the view reads them as one
        // gesture.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Waiting past the long-press timeout lets the view's posted long-press check fire before
        // the finger lifts.
        elapse(android.view.ViewConfiguration.getLongPressTimeout() + 100);
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /** Presses a button of the dialog on screen: android.R.id.button1 (yes) or button2 (no). */
    public static void answer(int button) {
        // Only the most recent dialog is searched, so this must follow the action that opened it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        idle();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String title(Act_tool_flow flow) {
        return ((Toolbar) flow.findViewById(R.id.tool_flow_toolbar)).getTitle().toString();
    }

    /** The screen's own media player. */
    public static MediaPlayer player(Object screen) throws Exception {
        // getDeclaredFields looks only at the screen's own class, and the type must be exactly
        // MediaPlayer; the first such field wins.
        for (Field f : screen.getClass().getDeclaredFields()) {
            if (f.getType() == MediaPlayer.class) {
                f.setAccessible(true);
                return (MediaPlayer) f.get(screen);
            }
        }
        throw new AssertionError("no player");
    }

    public static Fragment shown(Act_tool_flow flow) {
        // Returns whatever fragment the flow's container holds at the moment of the call.
        return flow.getSupportFragmentManager().findFragmentById(R.id.tool_flow_container);
    }
}
