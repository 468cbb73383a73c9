/*
 * Tests the get-support screen as it is reached from home: contacts the user picks or creates, the
 * crisis buttons and the help menu. A stub contacts provider answers the screen's lookups, and the
 * background service is bound in setUp so home can start. Each test opens the screen the way a
 * user does: splash, then home, then a tap on the support row. The RecyclerView is measured and
 * laid out by hand so its rows exist; child 0 is the header with the crisis buttons and the
 * contacts follow it. Dialogs are always read from the latest one shown.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The get-support screen, its crisis buttons, the user's support contacts and its help. */
@RunWith(RobolectricTestRunner.class)
public class GetSupportTest {

    /**
     * The application shared by the provider setup, the service binding and every assert on stored
     * contacts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The contacts app's provider: contact n is called Alice (1) or Bob (2). */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores projection, selection and sort and returns one row built from the last path
         * segment. The name is chosen by whether that id is "1".
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            String id = uri.getLastPathSegment();
            c.addRow(new Object[]{id, id.equals("1") ? "Alice" : "Bob"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Runs queued main-thread work such as provider results and dialog clicks before the next
     * check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens home from the launcher and taps the support row, as a user does. */
    private Act_get_support open() {
        // Marks first use as done so the splash goes straight to home.
        AppUtils.markFirstTimeDone(app);
        Activity splash = Robolectric.buildActivity(Act_splash.class).setup().get();
        // Home is built from the exact intent the splash started, so the extras match what a real
        // launch carries.
        Activity home = Robolectric.buildActivity(Act_home.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        idle();
        home.findViewById(R.id.home_layout_support).performClick();
        Intent support = shadowOf(home).getNextStartedActivity();
        Act_get_support activity = Robolectric.buildActivity(Act_get_support.class, support).setup().get();
        idle();
        return activity;
    }

    private static RecyclerView list(Activity a) {
        // Without a layout pass Robolectric creates no rows. Measuring and laying out at 1080 by
        // 5000 pixels makes the adapter bind the header and enough contact rows.
        RecyclerView rv = a.findViewById(R.id.get_support_rview);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 5000);
        return rv;
    }

    private static String names(Activity a) {
        RecyclerView rv = list(a);
        StringBuilder b = new StringBuilder();
        // Children without the name view are skipped, so the header row adds nothing and the
        // result lists only contacts.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView name = rv.getChildAt(i).findViewById(R.id.item_contact_txt_name);
            if (name != null) b.append(name.getText()).append('|');
        }
        return b.toString();
    }

    private static void press(int button) {
        // Always the most recent dialog, so each press applies to whatever dialog the previous
        // step opened.
        dialog().getButton(button).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Answers the contacts app's result with contact id. */
    private static void returnContact(Activity a, int requestCode, String id) {
        // Takes the next for-result launch and checks it came from the expected request before
        // answering.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // The result data is the contacts content URI with the id appended, as the contacts app
        // returns it.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)));
        idle();
    }

    @Before
    public void setUp() {
        // Must run before any screen opens, or the screen's contact queries would find no
        // provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Lets home bind its service as the system would, using the helper from HomeScreenTest.
        HomeScreenTest.bindBackgroundService(app);
    }

    @Test
    public void pickedAndCreatedContactsAreListedOpenedAndDeleted() {
        Act_get_support a = open();
        assertEquals(app.getString(R.string.get_support), a.getSupportActionBar().getTitle().toString());
        // With no contacts the header shows the add-contacts hint.
        assertEquals(View.VISIBLE, list(a).getChildAt(0).findViewById(R.id.h_get_support_txt_add_contacts).getVisibility());

        // add contact asks for the contacts permissions; a refusal changes nothing
        a.findViewById(R.id.get_support_btn_add_contact).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Act_get_support.CONTACTS_PERMISSION_REQUEST, request.requestCode);
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        assertEquals(Manifest.permission.WRITE_CONTACTS, request.requestedPermissions[1]);
        // Drains the intent Robolectric records for the permission request.
        shadowOf(a).getNextStartedActivity();
        // Both permissions refused: no dialog may appear and nothing else changes.
        a.onRequestPermissionsResult(80, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(ShadowDialog.getLatestDialog());

        // granted: pick one from the contacts
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Zeros mean granted, so the add-a-contact dialog must now show.
        a.onRequestPermissionsResult(80, request.requestedPermissions, new int[]{0, 0});
        assertEquals(app.getString(R.string.add_a_contact), message(dialog()));
        // The positive button picks an existing contact and the negative button creates one; the
        // asserts below check each intent.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_PICK, shadowOf(a).peekNextStartedActivity().getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, shadowOf(a).peekNextStartedActivity().getData());
        returnContact(a, Act_get_support.PICK_FROM_CONTACTS_REQUEST, "1");

        // permission held now: the dialog opens at once; create one in the contacts app
        a.findViewById(R.id.get_support_btn_add_contact).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent insert = shadowOf(a).peekNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, insert.getType());
        returnContact(a, Act_get_support.CREATE_CONTACT_REQUEST, "2");

        // Both contacts are listed and the hint is hidden.
        assertEquals("Alice|Bob|", names(a));
        assertEquals(View.GONE, list(a).getChildAt(0).findViewById(R.id.h_get_support_txt_add_contacts).getVisibility());
        // The stored contact keeps the contact id in its name field and the display name from the
        // provider in its address field.
        assertEquals("1", new AnswerStore(app).getContacts().get(0).getName());
        assertEquals("Alice", new AnswerStore(app).getContacts().get(0).getAddress());

        // a tap opens the first contact
        LinearLayout alice = list(a).getChildAt(1).findViewById(R.id.item_contact_layout);
        alice.performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://com.android.contacts/contacts/1"), view.getData());

        // a long press asks first; No keeps it, Yes deletes it
        alice.performLongClick();
        assertEquals(app.getString(R.string.really_delete_contact), message(dialog()));
        // No must leave the list unchanged; only Yes removes the contact.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Alice|Bob|", names(a));
        alice.performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Bob|", names(a));
        assertEquals(1, new AnswerStore(app).getContacts().size());
        // A fresh screen reads storage again, showing that the deletion was saved.
        assertEquals("Bob|", names(Robolectric.buildActivity(Act_get_support.class).setup().get()));
    }

    private static void tap(Activity a, int id) {
        // All crisis buttons live in the header at child 0.
        list(a).getChildAt(0).findViewById(id).performClick();
    }

    @Test
    public void eachCrisisButtonStartsItsIntent() {
        Act_get_support a = open();
        // Each row gives a header button id, the action it must start and the exact data URI.
        Object[][] buttons = {
                {R.id.h_get_support_btn_call_911, Intent.ACTION_DIAL, "tel:911"},
                {R.id.h_get_support_btn_call_crisis_line, Intent.ACTION_DIAL, "tel:988"},
                {R.id.h_get_support_btn_text_crisis_line, Intent.ACTION_VIEW, "sms:988"},
                {R.id.h_get_support_btn_web_chat_crisis_line, Intent.ACTION_VIEW, "https://988lifeline.org/chat/"},
                {R.id.h_get_support_btn_veterans_additional_resources_text, Intent.ACTION_VIEW, "sms:838255"},
                {R.id.h_get_support_btn_veterans_additional_resources_chat, Intent.ACTION_VIEW, "https://www.veteranscrisisline.net/get-help-now/chat/"}};
        for (Object[] b : buttons) {
            tap(a, (Integer) b[0]);
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(b[1], started.getAction());
            assertEquals(b[2], started.getData().toString());
        }
    }

    /** Without a dialer or messages app the number goes to a new-contact form; with nothing at all, an error shows. */
    @Test
    public void crisisButtonsFallBackToNewContactThenError() {
        Act_get_support a = open();
        // From here, startActivity fails for any intent that no registered activity can handle,
        // just as on a device without dialer or messages apps.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new android.content.ComponentName("contacts", "Edit"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_INSERT);
        try {
            filter.addDataType(ContactsContract.Contacts.CONTENT_TYPE);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new android.content.ComponentName("contacts", "Edit"), filter);

        // Call and text buttons fall back to a new-contact form with their number in the PHONE
        // extra.
        int[][] fallbacks = {{R.id.h_get_support_btn_call_911, 911}, {R.id.h_get_support_btn_call_crisis_line, 988},
                {R.id.h_get_support_btn_text_crisis_line, 988}, {R.id.h_get_support_btn_veterans_additional_resources_text, 838255}};
        for (int[] f : fallbacks) {
            tap(a, f[0]);
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_INSERT, started.getAction());
            assertEquals(String.valueOf(f[1]), started.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        }
        // the web chats have no fallback
        tap(a, R.id.h_get_support_btn_web_chat_crisis_line);
        assertEquals(app.getString(R.string.no_app_to_handle_content), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);

        // With the editor removed no intent starts, and the error dialog must still appear and
        // stay showing.
        shadowOf(app.getPackageManager()).removeActivity(new android.content.ComponentName("contacts", "Edit"));
        tap(a, R.id.h_get_support_btn_call_911);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(app.getString(R.string.no_app_to_handle_content), message(dialog()));
        assertTrue(dialog().isShowing());
    }

    @Test
    public void helpMenuShowsTheHelpFile() {
        Act_get_support a = open();
        // The help menu item opens Act_content on the shared help file.
        shadowOf(a).clickMenuItem(R.id.action_get_support_help);
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(Act_content.class.getName(), help.getComponent().getClassName());
        assertEquals(Constants.HELP_FILE, help.getStringExtra("file"));
        // Builds the help screen from that intent to check that the file really parses into blocks
        // with a heading first.
        Activity content = Robolectric.buildActivity(Act_content.class, help).setup().get();
        LinearLayout blocks = content.findViewById(R.id.content_layout);
        assertTrue(blocks.getChildCount() >= 4);
        assertEquals("Get support", ((TextView) blocks.getChildAt(0)).getText().toString());
    }
}
