/*
 * Drives the anger log end to end on Robolectric. It launches through the splash screen, opens the
 * log from home, walks the create screen through its seven Next presses, filters the list, edits
 * an entry in the show screen, and starts entries from a tool or a reminder. Every screen goes
 * through open(), which keeps its controller in screens. idle() runs the main looper and then
 * pauses, stops and destroys each screen that has finished. Results between screens are passed
 * back by hand with receiveResult before the list is read, and saved data is checked through
 * AnswerStore.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities_anger_log;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.model.AngerLog;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_home;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_splash;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.R;
import services.BackgroundService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The anger log as a user meets it: opened from home, entries made through the steps, the filter,
 * an entry changed, and a new entry opened from a tool's "log this".
 */
@RunWith(RobolectricTestRunner.class)
public class AngerLogTest {

    private Application app;
    /**
     * Controllers of the screens opened through open(), in opening order. idle() removes each one
     * once it finishes, so the last element is the most recently opened screen still alive.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Marks the first run as done before any screen opens. openFromHome then expects the
        // launcher to lead to Act_home.
        AppUtils.markFirstTimeDone(app);
    }

    @Test
    public void entriesMadeThroughTheStepsShowInTheListAndTheFilterNarrowsIt() {
        Act_anger_log log = openFromHome();
        assertEquals(View.VISIBLE, log.findViewById(R.id.anger_log_txt_empty).getVisibility());

        // The first entry types in a new trigger and a new warning sign. The second picks an
        // existing "Traffic" row and ticks "Pacing" on tab 1.
        makeEntry(log, 5, "Traffic jam at the bridge", true, "My jaw gets tight", 7, 3);
        makeEntry(log, 9, "Traffic", false, "Pacing", 5, 2);

        List<String[]> rows = rows(log);
        assertEquals(2, rows.size());
        // Rows come back oldest first, March 5 before March 9. The level 7 is the result of seven
        // plus presses from the unrated start.
        assertEquals("Mar 5|Traffic jam at the bridge|7", String.join("|", rows.get(0)));
        assertEquals("Mar 9|Traffic|5", String.join("|", rows.get(1)));
        // queryAngerLogsByDate also puts the March 5 entry first. Index 0 therefore holds its
        // typed warning sign, its three after-level presses and its single ticked coping tool.
        AngerLog saved = new AnswerStore(app).queryAngerLogsByDate().get(0);
        assertEquals("My jaw gets tight", saved.getWarningSigns().get(0).getTitle());
        assertEquals(3, saved.getAngerLevelAfter());
        assertEquals(1, saved.getCopingTools().size());

        // The "Traffic" filter keeps only the entry whose trigger is exactly that text, so
        // "Traffic jam at the bridge" is dropped.
        chooseFilter(log, "Traffic");
        rows = rows(log);
        assertEquals(1, rows.size());
        assertEquals("Traffic", rows.get(0)[1]);
        chooseFilter(log, app.getString(R.string.all_entries));
        assertEquals(2, rows(log).size());
    }

    @Test
    public void changingTheLevelOfAnEntrySavesIt() {
        Act_anger_log log = openFromHome();
        makeEntry(log, 5, "Traffic", false, "Pacing", 7, 3);
        // The request is kept so that the show screen's result can be delivered back to the log
        // under the same intent.
        ShadowActivity.IntentForResult opened = openFirstRow(log);
        Act_show_log show = open(Act_show_log.class, opened.intent);
        assertEquals("7", text(show, R.id.show_log_txt_how_angry_get));
        // Done stays hidden while nothing has changed.
        assertEquals(View.INVISIBLE, show.findViewById(R.id.show_log_done).getVisibility());

        // Tapping the level row opens the level editor as a fragment, which the back stack check
        // below confirms. One plus moves the level from 7 to 8.
        click(show, R.id.how_angry_linear_layout);
        click(show, R.id.cal_how_angry_btn_plus);
        assertEquals("8", text(show, R.id.cal_how_angry_txt_label));
        // The first Done only closes the editor, which leaves the back stack empty and shows the
        // new level on the entry page. The second Done saves and finishes.
        click(show, R.id.show_log_done);
        assertEquals(0, show.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("8", text(show, R.id.show_log_txt_how_angry_get));
        click(show, R.id.show_log_done);

        assertTrue(show.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());
        // Robolectric does not pass results between activities, so the OK result is delivered to
        // the log by hand before the store and the list are read.
        shadowOf(log).receiveResult(opened.intent, Activity.RESULT_OK, null);
        idle();
        List<AngerLog> entries = new AnswerStore(app).queryAngerLogsByDate();
        // There is still only one entry, so the edit replaced the stored entry and kept its title.
        assertEquals(1, entries.size());
        assertEquals(8, entries.get(0).getAngerLevel());
        assertEquals("Traffic", entries.get(0).getTitle());
        assertEquals("8", rows(log).get(0)[2]);
    }

    @Test
    public void leavingAChangedEntryAsksToDiscardAndKeepsTheSavedOne() {
        Act_anger_log log = openFromHome();
        makeEntry(log, 5, "Traffic", false, "Pacing", 7, 3);
        Act_show_log show = open(Act_show_log.class, openFirstRow(log).intent);
        // Back with no changes finishes at once, without a dialog.
        show.onBackPressed();
        assertTrue("an unchanged entry closes at once", show.isFinishing());

        show = open(Act_show_log.class, openFirstRow(log).intent);
        // Minus on the after level moves it from 3 to 2. The first back only closes the editor,
        // which the shown 2 confirms.
        click(show, R.id.anger_after_linear_layout);
        click(show, R.id.cal_how_angry_btn_minus);
        show.onBackPressed();
        idle();
        assertEquals("2", text(show, R.id.show_log_txt_anger_after_coping));
        // With a change pending, the second back shows a discard dialog instead of finishing.
        // Confirming it finishes with RESULT_CANCELED, and the store still holds after level 3.
        show.onBackPressed();
        idle();
        assertFalse(show.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.cancel_log_update_warning),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(show.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(show).getResultCode());
        assertEquals(3, new AnswerStore(app).queryAngerLogsByDate().get(0).getAngerLevelAfter());
    }

    @Test
    public void logThisAfterAToolOpensANewEntryWithBothLevels() {
        Intent fromTool = new Intent(app, Act_anger_log.class);
        // With start_new the log opens the create screen at once. oldDistress and newDistress
        // prefill the before and after levels, which show as 8 and 4 on those steps.
        fromTool.putExtra("start_new", true);
        fromTool.putExtra("oldDistress", 8);
        fromTool.putExtra("newDistress", 4);
        launch();
        Act_anger_log log = open(Act_anger_log.class, fromTool);
        ShadowActivity.IntentForResult started = shadowOf(log).getNextStartedActivityForResult();
        assertEquals(Act_create_anger_log.class.getName(), started.intent.getComponent().getClassName());
        Act_create_anger_log create = open(Act_create_anger_log.class, started.intent);
        idle();

        // The Next presses come in this order: date, trigger, level, warning signs, coping, after
        // level, summary, and the final save.
        next(create);
        pickTrigger(create, "Traffic", false);
        next(create);
        assertEquals("8", text(create, R.id.cal_how_angry_txt_label));
        next(create);
        // tick throws if "Pacing" is not on tab 1. Coping then takes the first row of tab 0.
        tick(create, R.id.cal_warning_signs_rview, "Pacing", 1);
        next(create);
        tick(create, R.id.cal_coping_rview, null, 0);
        next(create);
        assertEquals("4", text(create, R.id.cal_how_angry_txt_label));
        next(create);
        next(create);

        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        AngerLog saved = new AnswerStore(app).queryAngerLogsByDate().get(0);
        assertEquals(8, saved.getAngerLevel());
        assertEquals(4, saved.getAngerLevelAfter());
    }

    @Test
    public void aOnePointDropAfterCopingIsShownAsADrop() {
        // With before 5 and after 4, the summary shows a drop of 5 - 4 = 1 as " 1 " placed between
        // the two down strings.
        Act_create_anger_log create = newEntryFromATool(5, 4);
        next(create);
        pickTrigger(create, "Traffic", false);
        next(create);
        next(create);
        tick(create, R.id.cal_warning_signs_rview, "Pacing", 1);
        next(create);
        tick(create, R.id.cal_coping_rview, null, 0);
        next(create);
        // This press passes the after level, prefilled to 4, and reaches the summary.
        next(create);
        assertEquals(app.getString(R.string.cal_summary_down1) + " 1 " + app.getString(R.string.cal_summary_down2),
                text(create, R.id.cal_summary_result));
    }

    @Test
    public void aKeyboardActionOtherThanDoneOnTheNewTriggerAddsNothing() {
        Act_create_anger_log create = newEntryFromATool(5, 4);
        next(create);
        EditText input = create.findViewById(R.id.cal_trigger_edt_new);
        input.setText("Noise");
        // NEXT is used instead of DONE here. The text stays in the field and no trigger is chosen,
        // so Next stays disabled.
        input.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        idle();
        assertEquals("Noise", input.getText().toString());
        assertFalse(create.findViewById(R.id.create_log_btn_next).isEnabled());
    }

    @Test
    public void aStepThatPausesAndResumesKeepsTheListOfItsSelectedTab() {
        Act_create_anger_log create = newEntryFromATool(5, 4);
        // The create screen is the last controller opened, so pausing this controller pauses the
        // steps being checked.
        ActivityController<?> screen = screens.get(screens.size() - 1);
        next(create);
        pickTrigger(create, "Traffic", false);
        next(create);
        next(create);
        // For each of the two list steps, the first row of tab 1 is ticked and the shown labels
        // are recorded. After a pause and resume the same labels must show, and then Next moves on
        // to the following step.
        for (int listId : new int[]{R.id.cal_warning_signs_rview, R.id.cal_coping_rview}) {
            tick(create, listId, null, 1);
            String shown = labels(create, listId);
            screen.pause().resume();
            idle();
            assertEquals(shown, labels(create, listId));
            next(create);
        }
    }

    @Test
    public void aNewEntryFromTheReminderStartsUnratedAndNextWaitsForEachChoice() {
        Intent fromReminder = new Intent(app, Act_anger_log.class);
        fromReminder.putExtra("start_new", true);
        launch();
        Act_anger_log log = open(Act_anger_log.class, fromReminder);
        // Built directly instead of through open(), so this screen is not in screens and idle()
        // never takes it down.
        Act_create_anger_log create = Robolectric.buildActivity(Act_create_anger_log.class,
                shadowOf(log).getNextStartedActivityForResult().intent).setup().get();
        idle();
        // With no distress extras nothing is prefilled. The trigger step waits for a pick, and the
        // level step reads "_ _" until plus is pressed.
        next(create);
        assertFalse(create.findViewById(R.id.create_log_btn_next).isEnabled());
        pickTrigger(create, "Traffic", false);
        next(create);
        assertEquals("_ _", text(create, R.id.cal_how_angry_txt_label));
        assertFalse(create.findViewById(R.id.create_log_btn_next).isEnabled());
        // The info button starts a help screen whose "file" extra names an asset that holds the
        // step's text.
        click(create, R.id.cal_how_angry_img_info);
        Intent help = shadowOf(create).getNextStartedActivity();
        assertTrue(AppUtils.readAssetText(app, help.getStringExtra("file")).contains("How angry did you get?"));
        click(create, R.id.cal_how_angry_btn_plus);
        next(create);
        assertFalse(create.findViewById(R.id.create_log_btn_next).isEnabled());
        tick(create, R.id.cal_warning_signs_rview, "Pacing", 1);
        next(create);
        // The coping step also waits for a tick.
        assertFalse(create.findViewById(R.id.create_log_btn_next).isEnabled());

        // back goes one step back, keeping what was handed over
        create.onBackPressed();
        idle();
        assertTrue(create.findViewById(R.id.create_log_btn_next).isEnabled());
    }

    @Test
    public void withTalkBackTheDateStepIsTheMonthAndDayPicker() {
        AccessibilityManager accessibility = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Both accessibility and touch exploration are switched on. The date step then opens on
        // the month picker, set to the current month.
        shadowOf(accessibility).setEnabled(true);
        shadowOf(accessibility).setTouchExplorationEnabled(true);
        launch();
        Act_anger_log log = open(Act_anger_log.class, new Intent(app, Act_anger_log.class).putExtra("start_new", true));
        Act_create_anger_log create = open(Act_create_anger_log.class, shadowOf(log).getNextStartedActivityForResult().intent);

        Calendar today = Calendar.getInstance();
        assertEquals(Constants.MONTH_NAMES[today.get(Calendar.MONTH)], text(create, R.id.cal_picker_month_txt));
        next(create);
        assertNotNull("the trigger step follows", create.findViewById(R.id.cal_trigger_edt_new));
        // Leaving the picker untouched keeps today's date, so the day of year from getDateMillis
        // matches today's.
        Calendar saved = Calendar.getInstance();
        saved.setTimeInMillis(create.getDateMillis());
        assertEquals(today.get(Calendar.DAY_OF_YEAR), saved.get(Calendar.DAY_OF_YEAR));
    }

    // --- how a user gets there and goes through the steps ---

    /** The launcher, which loads the tools every screen needs and opens the home screen. */
    private Intent launch() {
        // Registers the service's binder for this intent. A screen that binds BackgroundService
        // then gets a connection without the service being started for real.
        Intent bind = new Intent(app, BackgroundService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.setupService(BackgroundService.class).onBind(bind));
        Activity splash = open(Act_splash.class, null);
        idle();
        // Returns what the splash started after idling, which openFromHome expects to be the home
        // screen.
        return shadowOf(splash).getNextStartedActivity();
    }

    /** A new entry as "log this" after a tool opens it, with the levels before and after the tool. */
    private Act_create_anger_log newEntryFromATool(int before, int after) {
        launch();
        Act_anger_log log = open(Act_anger_log.class, new Intent(app, Act_anger_log.class)
                .putExtra("start_new", true).putExtra("oldDistress", before).putExtra("newDistress", after));
        // Because of start_new, the log starts the create screen for result at once.
        return open(Act_create_anger_log.class, shadowOf(log).getNextStartedActivityForResult().intent);
    }

    private Act_anger_log openFromHome() {
        Intent home = launch();
        assertEquals(Act_home.class.getName(), home.getComponent().getClassName());
        Activity homeActivity = open(Act_home.class, home);
        idle();
        // Each call takes one intent off the queue of started activities. After the loop, the next
        // intent read is the one the anger log button starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the home screen starts on its own is not part of this
        }
        click(homeActivity, R.id.home_btn_anger_log);
        Intent logIntent = shadowOf(homeActivity).getNextStartedActivity();
        assertEquals(Act_anger_log.class.getName(), logIntent.getComponent().getClassName());
        Act_anger_log log = open(Act_anger_log.class, logIntent);
        idle();
        return log;
    }

    /** One entry through all steps; with fresh, its trigger and warning sign are typed in as new ones. */
    private void makeEntry(Act_anger_log log, int dayOfMarch, String trigger, boolean fresh,
                           String sign, int level, int after) {
        // Started for result, and the request is kept so that the create screen's result can be
        // delivered back to the log at the end.
        click(log, R.id.anger_log_btn_new);
        ShadowActivity.IntentForResult started = shadowOf(log).getNextStartedActivityForResult();
        Act_create_anger_log create = open(Act_create_anger_log.class, started.intent);
        idle();

        DatePicker date = create.findViewById(R.id.cal_datepicker);
        // Only month and day are chosen and the year is the current one, so rows read like "Mar
        // 5".
        date.updateDate(Calendar.getInstance().get(Calendar.YEAR), Calendar.MARCH, dayOfMarch);
        next(create);
        pickTrigger(create, trigger, fresh);
        next(create);
        // The level starts unrated, so `level` presses of plus give exactly that level. The after
        // level below works the same way.
        for (int i = 0; i < level; i++) {
            click(create, R.id.cal_how_angry_btn_plus);
        }
        next(create);
        if (fresh) {
            // A fresh sign goes into the footer field at the end of the list and is added by the
            // DONE action.
            RecyclerView signs = create.findViewById(R.id.cal_warning_signs_rview);
            EditText input = layOut(signs).findViewById(R.id.footer_edt_edt);
            input.setText(sign);
            input.onEditorAction(EditorInfo.IME_ACTION_DONE);
            idle();
        } else {
            tick(create, R.id.cal_warning_signs_rview, sign, 1);
        }
        next(create);
        tick(create, R.id.cal_coping_rview, null, 0);
        next(create);
        for (int i = 0; i < after; i++) {
            click(create, R.id.cal_how_angry_btn_plus);
        }
        next(create);
        // The summary repeats the trigger, and on this last step Next has become Save.
        assertEquals(trigger, text(create, R.id.cal_summary_txt_why));
        assertEquals(app.getString(R.string.save), text(create, R.id.create_log_btn_next));
        next(create);

        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // Delivers the OK result to the log so that it shows the new entry.
        shadowOf(log).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
    }

    private void pickTrigger(Activity create, String trigger, boolean newTrigger) {
        if (newTrigger) {
            EditText input = create.findViewById(R.id.cal_trigger_edt_new);
            input.setText(trigger);
            input.onEditorAction(EditorInfo.IME_ACTION_DONE);
            idle();
            return;
        }
        // The groups are searched in this order: the user's own triggers, the triggers from the
        // anger log, then the examples. The first row whose text matches is clicked.
        for (int id : new int[]{R.id.cal_trigger_layout_my, R.id.cal_trigger_layout_from_anger_log,
                R.id.cal_trigger_layout_example_triggers}) {
            ViewGroup rows = create.findViewById(id);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                if (trigger.equals(((TextView) row.findViewById(R.id.item_trigger_txt_text)).getText().toString())) {
                    row.findViewById(R.id.item_trigger_layout).performClick();
                    idle();
                    return;
                }
            }
        }
        // If no group has a matching row, the test fails here.
        throw new AssertionError("no trigger row " + trigger);
    }

    /** Ticks the row with this label (or the first row) on the given tab of a step's list. */
    private void tick(Activity create, int listId, String label, int tab) {
        RecyclerView list = create.findViewById(listId);
        // The coping list has its own tab bar, and any other list id uses the warning sign tab
        // bar.
        TabLayout tabs = create.findViewById(listId == R.id.cal_coping_rview ? R.id.cal_coping_tabbar : R.id.cal_warning_signs_tabbar);
        tabs.getTabAt(tab).select();
        idle();
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.item_list_checked_txt);
            // Rows without the label view are skipped. A null label ticks the first labelled row
            // on the tab.
            if (name != null && (label == null || label.equals(name.getText().toString()))) {
                list.getChildAt(i).findViewById(R.id.item_list_checked_layout).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The labels of the rows a step's list shows. */
    private String labels(Activity create, int listId) {
        RecyclerView list = layOut(create.findViewById(listId));
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.item_list_checked_txt);
            // Each labelled row adds its text and a bar, and other rows add nothing. For example,
            // rows A and B give "A|B|".
            labels.append(name == null ? "" : name.getText() + "|");
        }
        return labels.toString();
    }

    private void chooseFilter(Act_anger_log log, String filter) {
        click(log, R.id.anger_log_btn_filter);
        ShadowActivity.IntentForResult started = shadowOf(log).getNextStartedActivityForResult();
        Act_filtering_anger_log filtering = open(Act_filtering_anger_log.class, started.intent);
        ViewGroup content = filtering.findViewById(R.id.filtering_content);
        // Clicking the matching row finishes the filtering screen with its result. If no row
        // matches, the isFinishing check below fails.
        for (int i = 0; i < content.getChildCount(); i++) {
            View row = content.getChildAt(i);
            if (filter.equals(((TextView) row.findViewById(R.id.filter_item_txt)).getText().toString())) {
                row.performClick();
                break;
            }
        }
        assertTrue(filtering.isFinishing());
        // Passes the filtering screen's own result code and intent to the log, as the system would
        // on return.
        shadowOf(log).receiveResult(started.intent, shadowOf(filtering).getResultCode(), shadowOf(filtering).getResultIntent());
        idle();
    }

    private ShadowActivity.IntentForResult openFirstRow(Act_anger_log log) {
        // The list is laid out first so that its first row exists as a child to click.
        layOut(log.findViewById(R.id.anger_log_rview)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(log).getNextStartedActivityForResult();
        assertEquals(Act_show_log.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** Date, trigger and level of each row of the list. */
    private List<String[]> rows(Act_anger_log log) {
        RecyclerView list = layOut(log.findViewById(R.id.anger_log_rview));
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(new String[]{text(row, R.id.item_anger_log_date), text(row, R.id.item_anger_log_trigger),
                    text(row, R.id.item_anger_log_score)});
        }
        return rows;
    }

    private void next(Activity create) {
        // Checked before the click so that a step still waiting for a choice fails here with this
        // message.
        assertTrue("Next is enabled", create.findViewById(R.id.create_log_btn_next).isEnabled());
        click(create, R.id.create_log_btn_next);
    }

    /** Lets the next frames draw, which lays out the list's rows. */
    private static RecyclerView layOut(RecyclerView list) {
        // Returns the same list so that calls can chain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list;
    }

    private void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        // Idling after each click lets the screen react and takes down any screen the click
        // finished.
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Opens a screen as the system does; idle() takes each finished one down as the system does. */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs create, start and resume, so the screen is ready for clicks when it is
        // returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        idle();
        return controller.get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Iterates over a copy because finished controllers are removed from screens inside the
        // loop.
        for (ActivityController<?> controller : new ArrayList<>(screens)) {
            if (controller.get().isFinishing()) {
                screens.remove(controller);
                // Pauses, stops and destroys in the order the system would. The looper is idled
                // after each teardown so its posted work runs before the next screen is checked.
                controller.pause().stop().destroy();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
