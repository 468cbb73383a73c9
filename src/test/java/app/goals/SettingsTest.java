/*
 * Robolectric tests for the settings section: open home from the splash intent, pick Settings, tap
 * a row, answer the latest dialog, then check the intents started, the stored data and the
 * preferences. Data of every kind is seeded beforehand through `AnswerStore`, `PlanCatalog` and
 * the `App` favourites, and read back afterwards to see which data a reset removed. The
 * `FileProvider` root cache is cleared around each test so that exported files resolve under the
 * current test's folder. Each tap and button press idles the main looper so that dialog callbacks
 * and posted work finish first.
 */
package app.goals;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import analytics.Analytics;

import app.model.AngerLog;
import app.model.Contact;
import app.model.Note;
import app.model.Sender;
import app.model.Tier;
import app.model.Track;

import com.opencsv.CSVReader;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_home;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_license_agreement;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_login;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_splash;
import gov.va.mobilehealth.ncptsd.aims.Activities.HomeScreenTest;
import gov.va.mobilehealth.ncptsd.aims.Activities_settings.Act_change_pin;
import gov.va.mobilehealth.ncptsd.aims.Activities_settings.Act_set_pin;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.App;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings section of home: PIN rows, exports, resets and the usage-data switch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Cast to `App` because the tests call its favourites methods and rerun `onCreate`.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Set by `open()`; `tap` and `next` read it, so `open()` must run before them.
     */
    private Act_home home;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        HomeScreenTest.bindBackgroundService(app);
        // The recorded events are static, so they are cleared to keep one test's events out of the
        // next.
        Analytics.clearRecordedEvents();
        // Clearing before the test as well as after also drops roots cached before this class ran.
        forgetFileProviderRoots();
    }

    /** FileProvider keeps the roots it resolved in a static map, while each test has its own files folder. */
    @After
    public void forgetFileProviderRoots() throws Exception {
        // The cache is a private static field read by reflection, so access has to be forced.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Opens home from the launcher and picks Settings in the drawer, as a user does. */
    private SettingsFragment open() {
        home = HomeScreenTest.openHome(app, new Intent(app, Act_splash.class)).get();
        HomeScreenTest.pick(home, R.id.home_drawer_txt_settings);
        return (SettingsFragment) HomeScreenTest.shown(home);
    }

    private void tap(int id) {
        home.findViewById(id).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        // This is the latest dialog shown anywhere, so `press` acts on whichever dialog the last
        // tap opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private Intent next() {
        return shadowOf(home).getNextStartedActivity();
    }

    private void saveLog(long date, String trigger, int meter, ArrayList<Track> signs, String tool, int after) {
        // The tool is wrapped in a one-element list, the shape `AngerLog` takes here.
        new AnswerStore(app).saveAngerLog(new AngerLog(date, trigger, meter, signs, new ArrayList<>(Arrays.asList(tool)), after));
    }

    @Test
    public void pinRowsOpenThePinScreens() {
        open();
        tap(R.id.settings_txt_change_pin);
        assertNull("no PIN yet: change PIN does nothing", next());
        tap(R.id.settings_txt_turn_pin_on);
        ShadowActivity.IntentForResult set = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Act_set_pin.class.getName(), set.intent.getComponent().getClassName());
        assertTrue(set.intent.getBooleanExtra("add", false));

        // the PIN screen saves a PIN and answers OK: the rows switch to "turn off" and "change"
        AppUtils.getPreferencesEditor(app).putString("pin", "1234").commit();
        shadowOf(home).receiveResult(set.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(app.getString(R.string.turn_pin_off), ((TextView) home.findViewById(R.id.settings_txt_turn_pin_on)).getText().toString());
        tap(R.id.settings_txt_turn_pin_on);
        // Defaulting to `true` means a missing `add` extra fails the check; `false` asks the PIN
        // screen to turn the PIN off.
        assertFalse(next().getBooleanExtra("add", true));
        tap(R.id.settings_txt_change_pin);
        assertEquals(Act_change_pin.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void planExportRowSharesThePdf() throws Exception {
        // Granting storage up front means the export goes ahead without a permission request,
        // unlike the CSV test.
        shadowOf(app).grantPermissions(AppUtils.getStoragePermissions());
        open();
        tap(R.id.settings_txt_export_acp);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = null;
        // The PDF is produced off the main thread, so this polls up to 200 × 50 ms = 10 s; if the
        // chooser never appears, the next line fails with `null`.
        for (int i = 0; i < 200 && chooser == null; i++) {
            Thread.sleep(50);
            idle();
            chooser = next();
        }
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        assertTrue(share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().endsWith(".pdf"));
    }

    @Test
    public void angerLogExportsAsCsvAndIsSharedAsCsv() throws Exception {
        // In the expected row below, the first three signs each get their own cell and the last
        // two share one cell, joined by " | ".
        ArrayList<Track> signs = new ArrayList<>(Arrays.asList(new Track(11, "Fast heartbeat", 4), new Track(7, "Feeling irritated", 3),
                new Track(1, "Thinking someone is out to get me", 1), new Track(4, "Raising my voice", 2), new Track(5, "Pacing", 2)));
        saveLog(1714557600000L, "Heavy traffic", 8, signs, "Walk it off", 3);
        // A log with no signs gives empty sign cells in its row.
        saveLog(1717236000000L, "Work", 5, new ArrayList<>(), "Walk it off", 2);
        open();
        tap(R.id.settings_txt_export_anger_log);
        assertEquals(app.getString(R.string.data_export_privacy_warning),
                ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // Permissions were not granted, so the export asks for them and this captures that
        // request.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // Discards whatever was queued before the grant, so that the read after it returns the
        // share chooser.
        next();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new `int` array is all zeros, which is `PERMISSION_GRANTED`, so every permission is
        // reported as granted.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        idle();

        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/csv", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file name carries today's date, and the file is written under the export folder in
        // the external files directory.
        assertTrue(uri.getPath().endsWith("/AngerLog" + AppUtils.getTodayDate() + ".csv"));
        assertTrue(new File(app.getExternalFilesDir(null), Constants.EXPORT_DIR + "/AngerLog" + AppUtils.getTodayDate() + ".csv").exists());

        // Reading through the content resolver proves the provider serves the shared URI.
        List<String[]> rows = new CSVReader(new InputStreamReader(app.getContentResolver().openInputStream(uri))).readAll();
        // One header row plus one row for each of the two saved logs.
        assertEquals(3, rows.size());
        assertArrayEquals(Constants.CSV_HEADER, rows.get(0));
        assertArrayEquals(new String[]{AppUtils.formatShortDate(1714557600000L), "Heavy traffic", "8", "Fast heartbeat", "Feeling irritated",
                "Thinking someone is out to get me", "Raising my voice | Pacing", "", "", "Walk it off", "3"}, rows.get(1));
        assertArrayEquals(new String[]{AppUtils.formatShortDate(1717236000000L), "Work", "5", "", "", "", "", "", "", "Walk it off", "2"}, rows.get(2));
    }

    /** Prepares data of every kind that the resets touch. */
    private void fillEverything() {
        // Favourites are loaded first so that `replaceFavorite` has a list to change.
        app.loadFavorites(app);
        saveLog(1714557600000L, "Work", 5, new ArrayList<>(), "Walk", 2);
        AnswerStore store = new AnswerStore(app);
        store.addCustomTool(new Note(0, "My tool", new Tier("clipart_1", 0), "Be calm"));
        store.addThoughtStopping("Stop");
        store.addContact(new Sender("1", "Alice"));
        // After this the first favourite has id 5; the log reset leaves it that way, and the tools
        // reset brings back 24.
        app.replaceFavorite(app, "old", 24, 5, "new");
        // Marks the warnings for tools 24 to 27 as seen, so a reset can be seen to clear them.
        for (int id = 24; id <= 27; id++) PlanCatalog.createToolWarningFile(app, id);
        AppUtils.getPreferencesEditor(app).putString("pin", "1234").putString("acp_notes", "Breathe").commit();
        PlanCatalog.saveGoal(app, new Contact("Stay calm", null), 1);
    }

    /**
     * Opens settings, taps the reset row and confirms it with the positive button.
     */
    private void reset(int row) {
        open();
        tap(row);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void resetAngerLogClearsOnlyTheLog() {
        fillEverything();
        reset(R.id.settings_txt_reset_anger_log);
        AnswerStore store = new AnswerStore(app);
        // Only the logs are gone; custom tools, contacts, warnings and the changed favourite all
        // remain.
        assertEquals(0, store.getAngerLogs().size());
        assertEquals(1, store.getCustomTools().size());
        assertEquals(1, store.getContacts().size());
        assertTrue(PlanCatalog.isToolWarningSeen(app, 24));
        assertEquals(5, app.getFavoriteTools(app).get(0).getId());
    }

    @Test
    public void resetToolsClearsToolsThoughtsFavouritesAndWarnings() {
        fillEverything();
        reset(R.id.settings_txt_reset_tools);
        AnswerStore store = new AnswerStore(app);
        assertEquals(0, store.getCustomTools().size());
        assertEquals(0, store.getThoughtStoppings().size());
        assertEquals(24, app.getFavoriteTools(app).get(0).getId());
        for (int id = 24; id <= 27; id++) assertFalse("warning " + id + " shows again", PlanCatalog.isToolWarningSeen(app, id));
        // the rest stays
        assertEquals(1, store.getAngerLogs().size());
        assertEquals(1, store.getContacts().size());
        assertTrue(PlanCatalog.hasPin(app));
        assertNotNull(PlanCatalog.loadGoal(app, 1));
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A `null` active network info reads as offline.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void resetApplicationClearsAllAndOnlineSignsOutToTheLicence() throws Exception {
        fillEverything();
        // A stale export file must disappear along with its folder when the application is reset.
        File export = new File(app.getExternalFilesDir(null), Constants.EXPORT_DIR + "/AngerLog.csv");
        export.getParentFile().mkdirs();
        assertTrue(export.createNewFile());
        // The sign-in preferences are seeded so that the login screen's sign-out can be seen to
        // clear them.
        app.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE).edit()
                .putString("defaultGoogleSignInAccount", "1").putString("googleSignInAccount:1", "{\"id\":\"1\"}").commit();
        setNetwork(true);
        reset(R.id.settings_txt_reset_application);

        // Every app preference is gone, including the PIN.
        assertTrue(AppUtils.getPreferences(app).getAll().isEmpty());
        AnswerStore store = new AnswerStore(app);
        assertEquals(0, store.getAngerLogs().size() + store.getCustomTools().size() + store.getContacts().size());
        assertNull(PlanCatalog.loadGoal(app, 1));
        assertFalse(export.getParentFile().exists());
        for (int id = 24; id <= 27; id++) assertFalse(PlanCatalog.isToolWarningSeen(app, id));
        // Online, home finishes and starts the login screen with `logout` set.
        assertTrue(home.isFinishing());

        Intent login = next();
        assertEquals(Act_login.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("logout", false));
        // Running the login screen shows that it clears the sign-in data, moves on to the licence
        // and finishes itself.
        Activity signOut = Robolectric.buildActivity(Act_login.class, login).setup().get();
        assertTrue(app.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(Act_license_agreement.class.getName(), shadowOf(signOut).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signOut.isFinishing());
    }

    @Test
    public void resetApplicationOfflineOpensTheLicence() {
        // Offline, the reset skips the login screen and goes straight to the licence.
        setNetwork(false);
        reset(R.id.settings_txt_reset_application);
        assertEquals(Act_license_agreement.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void usageDataSwitchTurnsAnalyticsOffAndSurvivesARestart() {
        open();
        SwitchCompat usage = home.findViewById(R.id.settings_switch_flurry);
        // Usage data is on by default.
        assertTrue(usage.isChecked());
        tap(R.id.settings_layout_flurry);
        assertFalse(usage.isChecked());
        assertFalse(AppUtils.getPreferences(app).getBoolean("usage_data_enabled", true));
        Analytics.clearRecordedEvents();
        // With the switch off, `logEvent` records nothing.
        Analytics.logEvent(app, "probe", null);
        assertTrue(Analytics.getRecordedEvents().isEmpty());

        // the app starts again: analytics stays off and the switch shows off
        app.onCreate();
        Analytics.logEvent(app, "probe", null);
        assertTrue(Analytics.getRecordedEvents().isEmpty());
        open();
        usage = home.findViewById(R.id.settings_switch_flurry);
        assertFalse(usage.isChecked());

        tap(R.id.settings_layout_flurry);
        assertTrue(AppUtils.getPreferences(app).getBoolean("usage_data_enabled", false));
        // Turning the switch back on records `analytics_on` as the first event.
        assertEquals("analytics_on", Analytics.getRecordedEvents().get(0).getName());
    }
}
