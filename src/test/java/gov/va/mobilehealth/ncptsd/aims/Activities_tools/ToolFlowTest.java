/*
 * Robolectric tests that take one built-in tool of each kind from the tools list through the whole
 * flow: the anger meter, the tool screen, the second rating and the result screen. meter() finds
 * the tool either as a list row or as a favourites tile and accepts its warning screen if it has
 * one. open() then rates 6, and rerate() presses the tool's Done button, moves the meter by a
 * delta from 6 and returns the result text. The tests check playback, captions against elapsed
 * time, timers, the incident reminder alarm, stored thoughts and the help pages, and advance
 * clocks with idle() and elapse().
 */
package gov.va.mobilehealth.ncptsd.aims.Activities_tools;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_content;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_ts_add_thought;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_warning_tool;
import gov.va.mobilehealth.ncptsd.aims.Activities_anger_log.Act_anger_log;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.VerticalSeekBar;
import gov.va.mobilehealth.ncptsd.aims.R;

import static gov.va.mobilehealth.ncptsd.aims.Activities_tools.ToolTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One tool of each kind, from the tools list through the meter, the tool, the re-rating and the result. */
@RunWith(RobolectricTestRunner.class)
public class ToolFlowTest {

    private Application app;
    private Act_tools_list list;

    @Before
    public void setUp() {
        app = start();
        // One list per test. Tests that open several tools (timersStartAgainAfterRunningOut) all
        // go back through this same list.
        list = Robolectric.buildActivity(Act_tools_list.class).setup().get();
        idle();
    }

    /** Taps the tool in the list or the favourites (past its warning) and rates the anger at 6 (the meter starts at 5). */
    private Act_tool_flow open(String name) {
        Act_tool_flow flow = meter(name);
        // Continue stays disabled until the meter is touched, so an untouched rating can't go on.
        assertFalse(flow.findViewById(R.id.anger_meter_btn_continue).isEnabled());
        flow.findViewById(R.id.anger_meter_btn_plus).performClick();
        assertEquals("6", text(flow, R.id.anger_meter_txt_label));
        flow.findViewById(R.id.anger_meter_btn_continue).performClick();
        idle();
        // Once the tool screen is shown, the toolbar title is the tool's name.
        assertEquals(name, title(flow));
        return flow;
    }

    /** Taps the tool in the list, or its favourite tile, and accepts the warning a tool has. */
    private Act_tool_flow meter(String name) {
        RecyclerView rows = list.findViewById(R.id.tools_rview);
        View row = row(rows, name, 1);
        // A tool missing from the plain rows is looked for among the tiles under the "Favorite
        // tools" header. If it is in neither place, row stays null and the click throws.
        if (row == null) {
            ViewGroup favs = row(rows, "Favorite tools").findViewById(R.id.item_header_tools_layout_favs);
            for (int i = 0; i < favs.getChildCount(); i++) {
                if (find(favs.getChildAt(i), name) != null) {
                    row = favs.getChildAt(i).findViewById(R.id.item_fav_tool_layout);
                }
            }
        }
        row.performClick();
        // Peek leaves the started intent queued. Only its target class decides whether a warning
        // screen comes first.
        Intent started = shadowOf(list).peekNextStartedActivity();
        if (started.getComponent().getClassName().equals(Act_warning_tool.class.getName())) {
            Act_warning_tool warning = next(list, Act_warning_tool.class);
            warning.findViewById(R.id.warning_tool_btn_accept).performClick();
            // Accepting the warning is what starts the flow, so the flow's intent is taken from
            // the warning activity, not from the list.
            return next(warning, Act_tool_flow.class);
        }
        return next(list, Act_tool_flow.class);
    }

    /** Done on the tool screen, then the meter again: moved by delta from 6, then continue. */
    private String rerate(Act_tool_flow flow, int doneId, int delta) {
        flow.findViewById(doneId).performClick();
        idle();
        assertEquals("Anger meter", title(flow));
        for (int i = 0; i < Math.abs(delta); i++) {
            flow.findViewById(delta > 0 ? R.id.anger_meter_btn_plus : R.id.anger_meter_btn_minus).performClick();
        }
        flow.findViewById(R.id.anger_meter_btn_continue).performClick();
        idle();
        return text(flow, R.id.anger_changed_txt);
    }

    @Test
    public void ambientSoundPlaysAndAngerWentDown() throws Exception {
        Act_tool_flow flow = open("Ocean Waves");
        assertEquals("Ocean Waves", text(flow, R.id.ambient_sound_txt_title));
        Fragment sound = shown(flow);
        flow.findViewById(R.id.ambient_sound_img_play_pause).performClick();
        idle();
        assertTrue(player(sound).isPlaying());
        flow.findViewById(R.id.ambient_sound_btn_done).performClick();
        idle();
        // Done goes back to the meter, which still shows the 6 given before the tool.
        assertEquals("6", text(flow, R.id.anger_meter_txt_label));
        // Back from the meter shows the tool again, so rerate can press the sound's Done button
        // once more.
        flow.onBackPressed();
        idle();
        assertEquals("Well done! After using Ocean Waves your anger went down.", rerate(flow, R.id.ambient_sound_btn_done, -2));
        assertEquals("Anger went down", title(flow));
        // Leaving the tool for the result screen stops its player.
        assertFalse(player(sound).isPlaying());
    }

    @Test
    public void meterIsTappedOnItsStartAndDraggedUpAndDown() {
        // Opened without open(), so the meter is still at its start and Continue is still
        // disabled.
        row(list.findViewById(R.id.tools_rview), "Rain", 1).performClick();
        Act_tool_flow flow = next(list, Act_tool_flow.class);
        VerticalSeekBar meter = flow.findViewById(R.id.anger_meter_seekbar);
        assertTrue(meter.getHeight() > 0);
        // a tap on 5, where the thumb starts, chooses 5
        float five = meter.getHeight() - meter.getPaddingBottom() - (meter.getHeight() - meter.getPaddingTop() - meter.getPaddingBottom()) / 2f;
        assertFalse(flow.findViewById(R.id.anger_meter_btn_continue).isEnabled());
        // A tap on the value already chosen still counts as a rating and enables Continue.
        meter.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, five, 0));
        meter.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, five, 0));
        assertEquals("5", text(flow, R.id.anger_meter_txt_label));
        assertTrue(flow.findViewById(R.id.anger_meter_btn_continue).isEnabled());
        meter.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 0, 0));
        // y = 0, the top, is 10, and the bottom (y = height) is 0.
        assertEquals("10", text(flow, R.id.anger_meter_txt_label));
        flow.findViewById(R.id.anger_meter_btn_plus).performClick();
        // Plus at 10 and minus at 0 leave the progress at the ends.
        assertEquals(10, meter.getProgress());
        meter.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, meter.getHeight(), 0));
        assertEquals("0", text(flow, R.id.anger_meter_txt_label));
        flow.findViewById(R.id.anger_meter_btn_minus).performClick();
        assertEquals(0, meter.getProgress());
        assertTrue(flow.findViewById(R.id.anger_meter_btn_continue).isEnabled());
    }

    @Test
    public void quotesShowAnAuthorAndAngerWentUp() {
        Act_tool_flow flow = open("Inspiring Quotes");
        assertTrue(text(flow, R.id.textual_txt).length() > 20);
        assertTrue(flow.findViewById(R.id.textual_other_txt).isShown());
        assertTrue(text(flow, R.id.textual_other_txt).length() > 3);
        // +2 gives 8, above the 6 before, so the result says the anger went up.
        assertTrue(rerate(flow, R.id.textual_btn_done, 2).startsWith("After using Inspiring Quotes your anger went up."));
        assertEquals("Anger went up", title(flow));
    }

    @Test
    public void mindfulnessCaptionsFollowTheAudioAndSelfGuidedTabShowsSteps() {
        Act_tool_flow flow = open("Mindful Breathing");
        TextView captions = flow.findViewById(R.id.audio_subtitle_view);
        // The captions stay hidden until the audio plays.
        assertFalse(captions.isShown());
        flow.findViewById(R.id.audio_img_play_pause).performClick();
        idle();
        assertTrue(captions.isShown());
        assertEquals("Sit comfortably and close your eyes.", captions.getText().toString());
        // Each cue follows the audio's own playing time: the second appears by 900 ms and the
        // third by 1700 ms in total.
        elapse(900);
        assertEquals("Notice your breath as it comes and goes.", captions.getText().toString());
        elapse(800);
        assertEquals("Let each thought pass like a cloud.", captions.getText().toString());

        ((TabLayout) flow.findViewById(R.id.mindfulness_tabbar)).getTabAt(1).select();
        idle();
        assertTrue(text(flow, R.id.self_guided_txt_intro).startsWith("Listen to this short exercise"));
        // Tab 1 holds the self-guided version: an intro text and four children in the content
        // layout.
        assertEquals(4, ((LinearLayout) flow.findViewById(R.id.self_guided_content_layout)).getChildCount());
        // A delta of 0 keeps 6, so the result says the anger stayed the same.
        assertEquals("Your anger stayed the same after using Mindful Breathing. Try it again or choose another tool.",
                rerate(flow, R.id.mindfulness_btn_done, 0));
    }

    @Test
    public void positiveImageryPlaysWithCaptionsAndResultButtonsWork() throws Exception {
        Act_tool_flow flow = open("Beach Imagery");
        assertEquals("Imagine a quiet beach. Press Begin and let the picture and the voice guide you.", text(flow, R.id.p_imagery_txt_content));
        flow.findViewById(R.id.p_imagery_btn_begin).performClick();
        // Begin opens Act_positive_imagery, which has its own player and caption view and keeps
        // the tool's name as its title.
        Act_positive_imagery imagery = next(flow, Act_positive_imagery.class);
        assertEquals("Beach Imagery", ((Toolbar) imagery.findViewById(R.id.p_imagery_content_toolbar)).getTitle().toString());
        imagery.findViewById(R.id.p_imagery_img_play_pause).performClick();
        imagery.findViewById(R.id.p_imagery_img_cc).performClick();
        assertTrue(player(imagery).isPlaying());
        TextView captions = imagery.findViewById(R.id.p_imagery_subtitleview);
        assertEquals("Picture a calm and safe place.", captions.getText().toString());
        elapse(900);
        assertEquals("Notice the colours and the sounds around you.", captions.getText().toString());

        // -1 gives 5, and "log this" passes both ratings to the anger log as oldDistress 6 and
        // newDistress 5.
        rerate(flow, R.id.p_imagery_btn_done, -1);
        flow.findViewById(R.id.anger_changed_btn_log_this).performClick();
        Intent log = shadowOf(flow).getNextStartedActivity();
        assertEquals(Act_anger_log.class.getName(), log.getComponent().getClassName());
        assertEquals(6, log.getIntExtra("oldDistress", -1));
        assertEquals(5, log.getIntExtra("newDistress", -1));
        // "Use this tool" goes back to the same tool's screen, so the tool can be rated again from
        // there.
        flow.findViewById(R.id.anger_changed_btn_use_this_tool).performClick();
        idle();
        assertEquals("Beach Imagery", text(flow, R.id.p_imagery_txt_title));
        rerate(flow, R.id.p_imagery_btn_done, 0);
        // With no incident reminder turned on in the preferences, the result schedules no alarm.
        assertNull(shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm());
        flow.findViewById(R.id.anger_changed_btn_another_tool).performClick();
        assertTrue(flow.isFinishing());
        // "Another tool" only finishes the flow, which returns to the list without starting
        // anything.
        assertNull(shadowOf(flow).getNextStartedActivity());
    }

    @Test
    public void guidedToolPlaysAudioOrRunsTimerAndSchedulesIncidentReminder() throws Exception {
        // Exact alarms are allowed, and the incident reminder is turned on at 15 minutes before
        // the flow opens.
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AppUtils.getPreferences(app).edit().putBoolean("reminder_incident_activated", true).putInt("reminder_incident_minutes", 15).commit();
        Act_tool_flow flow = open("Deep Breathing");
        flow.findViewById(R.id.audio_img_play_pause).performClick();
        idle();
        assertEquals("Breathe in slowly through your nose.", text(flow, R.id.audio_subtitle_view));
        // The audio player lives in a child fragment inside the shown fragment's db_mr_container.
        Fragment audio = shown(flow).getChildFragmentManager().findFragmentById(R.id.db_mr_container);
        assertTrue(player(audio).isPlaying());

        ((TabLayout) flow.findViewById(R.id.db_mr_tabbar)).getTabAt(1).select();
        idle();
        // Switching to the timer tab pauses the audio.
        assertFalse(player(audio).isPlaying());
        assertEquals("5", text(flow, R.id.self_guided_timer_txt_time));
        flow.findViewById(R.id.self_guided_img_play_pause).performClick();
        elapse(61000);
        // The timer shows whole minutes left, rounded down: 300 s - 61 s = 239 s, and 239 / 60
        // gives "3".
        assertEquals("3", text(flow, R.id.self_guided_timer_txt_time));

        assertNull(shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm());
        rerate(flow, R.id.db_mr_btn_done, -3);
        // The alarm is scheduled only once the result is shown, not while the tool is in use.
        assertNotNull(shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm());
        flow.findViewById(R.id.anger_changed_btn_done).performClick();
        assertTrue(flow.isFinishing());
    }

    @Test
    public void guidedAudioReleasesItsPlayerWhenTheToolIsShownAgain() throws Exception {
        Act_tool_flow flow = open("Deep Breathing");
        // The player from the first showing, checked after the tool has been left and shown again.
        android.media.MediaPlayer first = player(shown(flow).getChildFragmentManager().findFragmentById(R.id.db_mr_container));
        flow.findViewById(R.id.db_mr_btn_done).performClick();
        idle();
        flow.onBackPressed();
        idle();
        // END is the state of a released player: showing the tool again released the old player
        // instead of leaking it.
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void timeOutCountsDownTheChosenMinutes() {
        Act_tool_flow flow = open("Time Out");
        flow.findViewById(R.id.time_out_timer_layout).performClick();
        // Tapping the timer opens a number-picker dialog, and the value confirmed becomes the
        // minutes.
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.number_picker_picker)).setValue(2);
        picker.findViewById(R.id.number_picker_txt_confirm).performClick();
        assertEquals("2", text(flow, R.id.time_out_timer_txt_time));
        flow.findViewById(R.id.time_out_img_play_pause).performClick();
        elapse(61000);
        // 2 minutes - 61 s leaves 59 s, which shows as "0". Another 60 s runs the timer out, and
        // the display goes back to the chosen 2.
        assertEquals("0", text(flow, R.id.time_out_timer_txt_time));
        elapse(60000);
        assertEquals("2", text(flow, R.id.time_out_timer_txt_time));
        rerate(flow, R.id.time_out_btn_done, -1);
    }

    /** Lets the 5-minute timer run out: stop is disabled again, and play counts down anew. */
    private void runOutAndPlayAgain(Act_tool_flow flow, int time, int play, int stop) {
        // The stop button's description is read before play and is taken as its disabled state, so
        // it can be compared after the timer runs out.
        CharSequence stopDisabled = flow.findViewById(stop).getContentDescription();
        flow.findViewById(play).performClick();
        // 301 s is just past 5 minutes: the timer has run out and shows 5 again.
        elapse(301000);
        assertEquals("5", text(flow, time));
        assertEquals(stopDisabled, flow.findViewById(stop).getContentDescription());
        // Play after running out starts a new count, and 61 s later it shows 3.
        flow.findViewById(play).performClick();
        elapse(61000);
        assertEquals("3", text(flow, time));
    }

    @Test
    public void timersStartAgainAfterRunningOut() {
        runOutAndPlayAgain(open("Time Out"), R.id.time_out_timer_txt_time, R.id.time_out_img_play_pause, R.id.time_out_img_stop);
        runOutAndPlayAgain(open("Thought Stopping"), R.id.thought_stopping_timer_txt_time,
                R.id.thought_stopping_img_play_pause, R.id.thought_stopping_img_stop);
        Act_tool_flow guided = open("Deep Breathing");
        ((TabLayout) guided.findViewById(R.id.db_mr_tabbar)).getTabAt(1).select();
        idle();
        runOutAndPlayAgain(guided, R.id.self_guided_timer_txt_time, R.id.self_guided_img_play_pause, R.id.self_guided_img_stop);
    }

    @Test
    public void thoughtStoppingShowsThoughtsAndOwnOnesAreAddedAndDeleted() {
        Act_tool_flow flow = open("Thought Stopping");
        assertTrue(text(flow, R.id.thought_stopping_random_text).startsWith("Stop!"));
        flow.findViewById(R.id.thought_stopping_btn_add_thought).performClick();
        Act_ts_add_thought add = next(flow, Act_ts_add_thought.class);
        RecyclerView thoughts = add.findViewById(R.id.ts_add_thought_rview);
        assertNotNull(row(thoughts, "Stop! Breathe and let it go."));

        android.widget.EditText input = add.findViewById(R.id.ts_add_thought_edt);
        input.setText("Stop! It is not worth it.");
        // DONE stores the thought and clears the field. A count of 1 shows the built-in thoughts
        // are not in the store.
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("", input.getText().toString());
        assertEquals(1, new AnswerStore(app).getThoughtStoppings().size());
        View mine = find(row(thoughts, "Stop! It is not worth it."), "Stop! It is not worth it.");
        ViewGroup header = (ViewGroup) mine;
        // Only the user's own thoughts, under the header_ts_layout_my section, take a long click
        // to delete. button1 confirms it, which removes the thought from both the store and the
        // list.
        header.findViewById(R.id.header_ts_layout_my).findViewById(R.id.item_list_ts).performLongClick();
        answer(android.R.id.button1);
        assertEquals(0, new AnswerStore(app).getThoughtStoppings().size());
        assertNull(row(thoughts, "Stop! It is not worth it."));
    }

    @Test
    public void aNextKeyOnTheThoughtFieldAddsNothing() {
        Act_tool_flow flow = open("Thought Stopping");
        flow.findViewById(R.id.thought_stopping_btn_add_thought).performClick();
        android.widget.EditText input = next(flow, Act_ts_add_thought.class).findViewById(R.id.ts_add_thought_edt);
        input.setText("Stop!");
        // Only the DONE action adds a thought, so NEXT leaves the store empty.
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_NEXT);
        assertEquals(0, new AnswerStore(app).getThoughtStoppings().size());
    }

    @Test
    public void helpOpensTheMeterHelpThenTheToolsOwnHelpPage() {
        // Help is asked for while the meter is showing, so it opens the meter's help file.
        Act_tool_flow flow = meter("Changing Your Thinking");
        shadowOf(flow).clickMenuItem(R.id.action_tool_help);
        Act_content help = next(flow, Act_content.class);
        assertEquals("help/anger_meter_help.json", help.getIntent().getStringExtra("file"));
        assertNotNull(find(help.findViewById(R.id.content_layout), "The anger meter"));

        flow.findViewById(R.id.anger_meter_btn_continue).performClick();
        flow.findViewById(R.id.anger_meter_btn_plus).performClick();
        flow.findViewById(R.id.anger_meter_btn_continue).performClick();
        idle();
        assertTrue(text(flow, R.id.textual_txt).endsWith("?"));
        // This tool shows a question with no second line, unlike the quotes tool with its author.
        assertFalse(flow.findViewById(R.id.textual_other_txt).isShown());
        shadowOf(flow).clickMenuItem(R.id.action_tool_help);
        help = next(flow, Act_content.class);
        // Help from the tool screen opens that tool's own page instead of the meter's.
        assertNotNull(find(help.findViewById(R.id.content_layout), "How to use Changing Your Thinking"));
    }
}
