/*
 * Checks the anger control plan screen end to end. Test data is saved through PlanCatalog,
 * AnswerStore and the app's favourites before the screen is built, so the screen reads it on
 * creation. Started intents are read one at a time from the Robolectric shadow; every test depends
 * on that queue being empty at the start. The export tests drive the confirm dialog, the storage
 * permission answer and a background PDF build, then read the file back with PDFBox. Two tests
 * call the writer directly to check page breaks, line wrapping inside the margins and a bullet for
 * each empty name.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import app.model.Contact;
import app.model.Record;
import app.model.Task;
import app.model.Track;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tool_flow;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.App;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanPdfWriter;
import gov.va.mobilehealth.ncptsd.aims.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The anger control plan screen, its notes, and its PDF export and share. */
@RunWith(RobolectricTestRunner.class)
public class ControlPlanTest {

    /**
     * Held from setUp so every test and helper works on the same application object the screens
     * use.
     */
    private App app;
    /**
     * Set by createPlanData to the first favourite tool, so later asserts can compare names and
     * ids against it.
     */
    private Record favourite;

    @Before
    public void setUp() {
        // what the launcher does first: load the tools and the favourites
        Robolectric.buildActivity(Act_splash.class).setup();
        // The splash run above fills the app's tool and favourite data, and the later calls rely
        // on it.
        app = (App) RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    /** Two goals (slots 1 and 3), a user trigger, a user warning sign, tool 5 made a favourite. */
    private void createPlanData() {
        // Slots 1 and 3 are filled and slot 2 is left empty, so the screen must list only the
        // saved goals: two rows, not three.
        PlanCatalog.saveGoal(app, new Contact("Stay calm at work", null), 1);
        PlanCatalog.saveGoal(app, new Contact("Walk every evening", null), 3);
        AnswerStore store = new AnswerStore(app);
        store.addTrigger(new Task("Heavy traffic"));
        // Marks the trigger just added as one of the user's own; the test takes its id to be
        // ID_OFFSET + 1, and the export test later deletes it by that id.
        store.addMyTrigger(Constants.ID_OFFSET + 1);
        store.addWarningSign(new Track("Clenched fists", 0));
        store.addMyWarningSign(Constants.ID_OFFSET + 1);
        app.replaceFavorite(app, "old", 24, 5, "new");
        // The favourites list is read back after the replace, and the assert below fixes that tool
        // 5 comes first.
        favourite = app.getFavoriteTools(app).get(0);
        assertEquals(5, favourite.getId());
    }

    /**
     * Gives one entry per direct child, each followed by '|', so two rows read "A|B|" and an empty
     * row still adds a lone "|".
     */
    private static String texts(LinearLayout layout) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            b.append(textOf(layout.getChildAt(i))).append('|');
        }
        return b.toString();
    }

    /**
     * Walks the view tree depth first and joins every TextView's text in child order. Views that
     * are neither text nor groups add nothing.
     */
    private static String textOf(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (!(v instanceof android.view.ViewGroup)) return "";
        StringBuilder b = new StringBuilder();
        android.view.ViewGroup g = (android.view.ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) b.append(textOf(g.getChildAt(i)));
        return b.toString();
    }

    /**
     * Removes the intent it returns from the queue, so each call yields the next started activity,
     * or null when none is left.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits for the background PDF build, running the main looper, until the screen starts something. */
    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        // Tries up to 200 times with a 50 ms sleep, about ten seconds in all. It returns the
        // started intent, or null if a dialog is showing or time runs out, so a caller that
        // expects an error dialog receives null.
        ShadowActivity shadow = shadowOf(activity);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadow.getNextStartedActivity();
            // Because && binds tighter than ||, this reads as "an intent was started, or a dialog
            // exists and is showing".
            if (started != null || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                return started;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static String pdfText(InputStream in) throws Exception {
        // try-with-resources closes the parsed document even when text extraction throws.
        try (PDDocument doc = PDDocument.load(in)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    @Test
    public void planShowsEverythingAndKeepsNotes() {
        createPlanData();
        ActivityController<Act_anger_control_plan> controller = Robolectric.buildActivity(Act_anger_control_plan.class).setup();
        Act_anger_control_plan activity = controller.get();

        // The goals layout holds one child per saved goal, so its count is 2 and not the three
        // slots.
        LinearLayout goals = activity.findViewById(R.id.acp_goals_layout);
        assertEquals(2, goals.getChildCount());
        assertEquals("Stay calm at work|Walk every evening|", texts(goals));
        assertEquals(View.GONE, activity.findViewById(R.id.acp_no_goals).getVisibility());
        assertEquals("Heavy traffic|", texts(activity.findViewById(R.id.acp_triggers_layout)));
        assertEquals("Clenched fists|", texts(activity.findViewById(R.id.acp_ws_layout)));
        LinearLayout tools = activity.findViewById(R.id.acp_tools_layout);
        // Every favourite gets its own row, so the row count follows the favourites list and is
        // not fixed.
        assertEquals(app.getFavoriteTools(app).size(), tools.getChildCount());
        assertTrue(texts(tools).startsWith(favourite.getName() + "|"));

        // the user writes notes; they are saved on pause and shown again on resume
        EditText notes = activity.findViewById(R.id.acp_edt_notes);
        notes.setText("Breathe first.\nCall Sam.");
        // Pausing must write the notes to the "acp_notes" preference. Clearing the field before
        // resume then shows that resume reloads the notes from storage rather than keeping what
        // was typed.
        controller.pause();
        assertEquals("Breathe first.\nCall Sam.", AppUtils.getPreferences(app).getString("acp_notes", null));
        notes.setText("");
        controller.resume();
        assertEquals("Breathe first.\nCall Sam.", notes.getText().toString());

        // taps: a goal, a trigger and a sign open Act_from_acp on their list; tools open their screens
        goals.getChildAt(1).performClick();
        Intent goal = next(activity);
        assertEquals(Act_from_acp.class.getName(), goal.getComponent().getClassName());
        assertEquals(1, goal.getIntExtra("cur_act", 0));
        // Trigger and sign rows are tapped on their item_list_ts view, not on the row itself;
        // textChild picks that view from the first row.
        textChild(activity.findViewById(R.id.acp_triggers_layout)).performClick();
        assertEquals(2, next(activity).getIntExtra("cur_act", 0));
        textChild(activity.findViewById(R.id.acp_ws_layout)).performClick();
        assertEquals(3, next(activity).getIntExtra("cur_act", 0));
        // Tool 5 opens the tool flow while the second favourite, id 25, opens Act_warning_tool.
        // The screen therefore chooses the target screen per tool.
        tools.getChildAt(0).performClick();
        Intent flow = next(activity);
        assertEquals(Act_tool_flow.class.getName(), flow.getComponent().getClassName());
        assertEquals(5, ((Record) flow.getSerializableExtra("tool")).getId());
        tools.getChildAt(1).performClick();
        Intent warning = next(activity);
        assertEquals(Act_warning_tool.class.getName(), warning.getComponent().getClassName());
        assertEquals(25, ((Record) warning.getSerializableExtra("tool")).getId());
    }

    private static View textChild(LinearLayout layout) {
        // Only the first row is used; a layout with no children would make row null and this call
        // would throw.
        View row = layout.getChildAt(0);
        return row.findViewById(R.id.item_list_ts);
    }

    @Test
    public void emptyPlanShowsPlaceholdersThatOpenTheLists() {
        // No plan data is created here, so all three sections start empty.
        Act_anger_control_plan activity = Robolectric.buildActivity(Act_anger_control_plan.class).setup().get();
        int[] ids = {R.id.acp_no_goals, R.id.acp_no_triggers, R.id.acp_no_ws};
        int[] layouts = {R.id.acp_goals_layout, R.id.acp_triggers_layout, R.id.acp_ws_layout};
        // The index i matches both arrays, and each placeholder must open Act_from_acp on list i +
        // 1, so goals, triggers and signs map to 1, 2 and 3.
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, activity.findViewById(ids[i]).getVisibility());
            assertEquals(View.GONE, activity.findViewById(layouts[i]).getVisibility());
            activity.findViewById(ids[i]).performClick();
            Intent intent = next(activity);
            assertEquals(Act_from_acp.class.getName(), intent.getComponent().getClassName());
            assertEquals(i + 1, intent.getIntExtra("cur_act", 0));
        }
    }

    @Test
    public void exportAsksPermissionWritesPdfAndSharesIt() throws Exception {
        createPlanData();
        ActivityController<Act_anger_control_plan> controller = Robolectric.buildActivity(Act_anger_control_plan.class).setup();
        Act_anger_control_plan activity = controller.get();
        ((EditText) activity.findViewById(R.id.acp_edt_notes)).setText("Breathe first.\nCall Sam.");

        // Export first shows a privacy warning; nothing is written until the positive button is
        // pressed.
        activity.findViewById(R.id.acp_btn_export).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.data_export_privacy_warning),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.alert_data_export),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Android 13+ (the test runs SDK 35): the media permissions are asked for with code 79
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(79, request.requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0]);
        // Robolectric also records the permission request as a started activity with this action,
        // so it is consumed here to keep next() accurate.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next(activity).getAction());
        // A refusal fills every entry with PERMISSION_DENIED; afterwards nothing may be started,
        // so no PDF or share follows a denial.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(79, request.requestedPermissions, denied);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(next(activity));

        // The answer comes while the permission dialog covers the screen, before the onResume that
        // reloads the plan. The build is held until then, and the stored plan changes meanwhile:
        // the PDF holds what the screen showed when the export started.
        TestScheduler io = new TestScheduler();
        // Replacing the IO scheduler with a TestScheduler holds the PDF build until
        // triggerActions(). That leaves room to change the stored plan and reload the screen
        // before the build runs.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        try {
            controller.pause();
            // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so this
            // array answers yes to every permission.
            int[] granted = new int[request.requestedPermissions.length];
            shadowOf(app).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(79, request.requestedPermissions, granted);
            new AnswerStore(app).deleteMyTrigger(Constants.ID_OFFSET + 1);
            controller.resume();
            // After the reload the trigger placeholder shows, yet the PDF checked below must still
            // contain "Heavy traffic". That proves the build uses the data captured when export
            // began.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.acp_no_triggers).getVisibility());
            io.triggerActions();
        } finally {
            // Runs even when an assert fails, so the test scheduler does not leak into other
            // tests.
            RxJavaPlugins.reset();
        }
        // The build's result comes back on the main looper, which awaitStarted keeps running.
        Intent chooser = awaitStarted(activity);
        assertNotNull(chooser);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // Must equal the FileProvider authority declared in the manifest, or the receiving app
        // cannot open the URI.
        assertEquals("gov.va.mobilehealth.ncptsd.aims.gov.va.mobilehealth.ncptsd.aims.provider", uri.getAuthority());
        // The name is "AngerControlPlan" plus today's date. A second export on the same day
        // therefore reuses the same name.
        assertTrue(uri.getPath().endsWith("AngerControlPlan" + AppUtils.getTodayDate() + ".pdf"));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(new File(app.getExternalFilesDir(null), Constants.EXPORT_DIR + "/AngerControlPlan" + AppUtils.getTodayDate() + ".pdf").exists());

        // the receiving app reads the file through the provider
        String text = pdfText(app.getContentResolver().openInputStream(uri));
        for (String s : new String[]{"My Goals", "Stay calm at work", "Walk every evening", "My Triggers", "Heavy traffic",
                "My Warning Signs", "Clenched fists", "My Tools", favourite.getName(), "Notes", "Breathe first.", "Call Sam."}) {
            assertTrue(s + " in " + text, text.contains(s));
        }
    }

    /** The Settings row's path: the writer reads the saved plan itself; long text wraps inside the margins and runs onto a second page. */
    @Test
    public void settingsWriterBuildsPlanFromSavedDataOnSeveralPages() throws Exception {
        // Starts from the shared plan and adds a long third goal in slot 2 plus 60 note lines,
        // enough text to need a second page.
        createPlanData();
        StringBuilder goal = new StringBuilder("Keep");
        // "Keep" followed by 40 words " calm0" to " calm39" is longer than a line, so the writer
        // must wrap it.
        for (int i = 0; i < 40; i++) goal.append(" calm").append(i);
        PlanCatalog.saveGoal(app, new Contact(goal.toString(), null), 2);
        StringBuilder notes = new StringBuilder();
        for (int i = 1; i <= 60; i++) notes.append("Note line ").append(i).append('\n');
        AppUtils.getPreferencesEditor(app).putString("acp_notes", notes.toString()).commit();

        // The activity passed here is not the plan screen; it only serves as the calling activity.
        // The writer must read goals, triggers and notes from storage on its own.
        Activity settings = Robolectric.buildActivity(Act_splash.class).get();
        String path = app.getPdfWriter().createPdfForActivity(settings);
        assertEquals(new File(app.getExternalFilesDir(null), Constants.EXPORT_DIR + "/AngerControlPlan" + AppUtils.getTodayDate() + ".pdf").getPath(), path);

        final float[] maxRight = {0};
        try (PDDocument doc = PDDocument.load(new File(path))) {
            assertTrue(doc.getNumberOfPages() >= 2);
            assertEquals("Anger Control Plan", doc.getDocumentInformation().getTitle());
            // Whitespace is collapsed because wrapping breaks the long goal across lines;
            // afterwards it matches the single-spaced string built above.
            String text = textAndRightEdge(doc, maxRight).replaceAll("\\s+", " ");
            for (String s : new String[]{"Stay calm at work", goal.toString(), "Walk every evening", "Heavy traffic",
                    "Clenched fists", favourite.getName(), "Note line 1 ", "Note line 60"}) {
                assertTrue(s + " in " + text, text.contains(s));
            }
        }
        // 612 points is the width of a US Letter page, so the widest line must end 36 points or
        // more from the right edge.
        assertTrue("text ends at " + maxRight[0], maxRight[0] <= 612 - 36);
    }

    /** A word wider than a line is split inside the margins; an empty name still gets its bullet. */
    @Test
    public void longWordsAndEmptyNamesStillGiveAPdf() throws Exception {
        StringBuilder word = new StringBuilder();
        // A 150-letter word with no spaces, a to z repeated, too wide for one line, so the writer
        // has to split it mid-word.
        for (int i = 0; i < 150; i++) word.append((char) ('a' + i % 26));
        ArrayList<Task> triggers = new ArrayList<>(Arrays.asList(new Task(word.toString()), new Task("")));
        // The goal has an empty name, the trigger list holds the long word and an empty name, and
        // the other parts are null. The notes end with the long word and " end".
        String path = new PlanPdfWriter().createPdfFromParts(app, new Contact("", null), null, null, triggers, null, null, word + " end");
        assertNotNull(path);
        float[] maxRight = {0};
        try (PDDocument doc = PDDocument.load(new File(path))) {
            String text = textAndRightEdge(doc, maxRight).replaceAll("\\s+", "");
            // All whitespace is removed, so the check is on order. After each heading, every name,
            // even an empty one, has a bullet. Between these headings the null parts add no text.
            assertTrue(text, text.contains("MyGoals\u2022MyTriggers\u2022" + word + "\u2022Notes" + word + "end"));
        }
        assertTrue("text ends at " + maxRight[0], maxRight[0] <= 612 - 36);
    }

    /** The text of the document; maxRight[0] gets the right edge of its widest line. */
    private static String textAndRightEdge(PDDocument doc, float[] maxRight) throws java.io.IOException {
        // Subclasses the stripper to see each glyph's position as text is written. The array
        // element is updated because a lambda or inner class cannot assign a local variable.
        return new PDFTextStripper() {
            @Override
            protected void writeString(String text, java.util.List<com.tom_roush.pdfbox.text.TextPosition> positions) throws java.io.IOException {
                // A glyph's right edge is its x position plus its width, both in page points; the
                // largest edge seen is kept.
                for (com.tom_roush.pdfbox.text.TextPosition p : positions) maxRight[0] = Math.max(maxRight[0], p.getXDirAdj() + p.getWidthDirAdj());
                super.writeString(text, positions);
            }
        }.getText(doc);
    }

    /** Permission already granted: Continue builds at once; text the PDF fonts cannot write shows the error and shares nothing. */
    @Test
    public void exportFailureShowsErrorAndSharesNothing() throws Exception {
        // With permission already held, Continue goes straight to the build and no request is
        // made.
        shadowOf(app).grantPermissions(AppUtils.getStoragePermissions());
        Act_anger_control_plan activity = Robolectric.buildActivity(Act_anger_control_plan.class).setup().get();
        ((EditText) activity.findViewById(R.id.acp_edt_notes)).setText("\u4f60\u597d");

        activity.findViewById(R.id.acp_btn_export).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No intent may start; awaitStarted returns null here because the error dialog is showing.
        assertNull(awaitStarted(activity));
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.an_error_occurred_creating_pdf),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // The progress bar must be hidden again after the failure, as after success.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }
}
