/*
 * Exercises Act_content and Act_webview. Act_content turns a JSON array of blocks, passed in the
 * content extra, into one child view per block inside content_layout, and Act_webview is the
 * in-app browser its web links open. The tests open each activity with Robolectric and idle the
 * main looper so posted work runs, then inspect the views and the intents each click records. They
 * cover every block type and link, the error dialog for unusable web links, help-page titles, a
 * missing content file closing the page, and the browser's loading, link handling and recreation.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import gov.va.mobilehealth.ncptsd.aims.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Content pages (Act_content drawing the content-block JSON) and the in-app browser they open.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentPagesTest {

    /**
     * JUnit makes a new instance for every test method, so each test reads the application of its
     * own run.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Eleven blocks, one child view each. A list block becomes one TableLayout with a row per
     * entry, and list_complex holds rows whose entries are themselves blocks.
     */
    private static final String BLOCKS = "["
            + "{\"type\":\"title\",\"content\":\"Get help\",\"gravity\":0},"
            + "{\"type\":\"text\",\"content\":\"Help is <b>free</b>.\",\"gravity\":1},"
            + "{\"type\":\"list\",\"content\":[\"One\",\"Two\"]},"
            + "{\"type\":\"list_l2\",\"content\":[\"Inner\"]},"
            + "{\"type\":\"list_l3\",\"content\":[\"Deepest\"]},"
            + "{\"type\":\"list_complex\",\"depth\":3,\"content\":[[{\"type\":\"text\",\"content\":\"Row text\"},"
            + "{\"type\":\"link_web\",\"content\":\"Row site\",\"link\":\"https://www.example.mil/help\"}]]},"
            + "{\"type\":\"image\",\"content\":\"img_content_app\",\"gravity\":0,\"contentDescription\":\"A picture\"},"
            + "{\"type\":\"link_phone\",\"content\":\"Call 988\",\"link\":\"988\"},"
            + "{\"type\":\"link_mail\",\"content\":\"Email us\",\"link\":\"mailto:team@example.org\"},"
            + "{\"type\":\"link_text\",\"content\":\"Text us\",\"link\":\"838255\",\"body\":\"Hello\"},"
            + "{\"type\":\"link_web\",\"content\":\"Lifeline\",\"link\":\"https://988lifeline.org/\",\"contentDescription\":\"Lifeline site\"}"
            + "]";

    /**
     * Builds the page through setup, then idles the main looper so work the page posts during
     * creation has run before the test looks.
     */
    private Activity open(Intent intent) {
        Activity a = Robolectric.buildActivity(Act_content.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Reads the text of a list row's marker view, which differs by list level.
     */
    private static String marker(TableLayout list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.item_row_screen_txt_round)).getText().toString();
    }

    @Test
    public void everyBlockTypeIsDrawnAndEachLinkOpensWhereItShould() {
        Activity page = open(new Intent(app, Act_content.class).putExtra("title", "Support").putExtra("content", BLOCKS));
        LinearLayout layout = page.findViewById(R.id.content_layout);
        assertEquals(11, layout.getChildCount());
        // txt_normal is the base size; titles are drawn at 1.2 times it, checked to within one
        // pixel.
        float size = app.getResources().getDimensionPixelSize(R.dimen.txt_normal);

        TextView title = (TextView) layout.getChildAt(0);
        assertEquals("Get help", title.getText().toString());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle() & Typeface.BOLD);
        assertEquals(size * 1.2f, title.getTextSize(), 1f);
        // gravity 0 in a block gives centered text, and gravity 1 gives right-aligned text.
        assertEquals(Gravity.CENTER, title.getGravity());
        assertEquals("Get help " + app.getString(R.string.heading), title.getContentDescription().toString());

        TextView text = (TextView) layout.getChildAt(1);
        // The HTML in the block is rendered, so the tags are gone from the visible text.
        assertEquals("Help is free.", text.getText().toString());
        assertEquals(Gravity.RIGHT, text.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

        TableLayout list = (TableLayout) layout.getChildAt(2);
        assertEquals(2, list.getChildCount());
        assertEquals("\u2022", marker(list, 0));
        assertEquals("Two", ((TextView) list.getChildAt(1).findViewById(R.id.item_row_screen_txt)).getText().toString());
        // list_l2 and list_l3 each get their own marker, and list_complex with depth 3 uses the
        // same one as list_l3.
        assertEquals("\u25CB", marker((TableLayout) layout.getChildAt(3), 0));
        assertEquals("\u25C6", marker((TableLayout) layout.getChildAt(4), 0));

        TableLayout complex = (TableLayout) layout.getChildAt(5);
        assertEquals("\u25C6", marker(complex, 0));
        // A list_complex row lays its inner blocks out in this LinearLayout: the text comes first,
        // then the web link that is clicked later.
        LinearLayout row = complex.getChildAt(0).findViewById(R.id.item_row_screen_layout);
        assertEquals("Row text", ((TextView) row.getChildAt(0)).getText().toString());

        ImageView image = (ImageView) layout.getChildAt(6);
        assertNotNull(image.getDrawable());
        assertEquals("A picture", image.getContentDescription().toString());

        Button phone = (Button) layout.getChildAt(7);
        // Link buttons get the action string followed by their label as content description, and
        // carry an icon as their first compound drawable.
        assertEquals(app.getString(R.string.call) + " Call 988", phone.getContentDescription().toString());
        assertNotNull(phone.getCompoundDrawables()[0]);
        assertEquals("Lifeline site", layout.getChildAt(10).getContentDescription().toString());

        phone.performClick();
        // getNextStartedActivity consumes each recorded intent, so each click's check sees only
        // its own intent.
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // A bare number in link is turned into a tel: URI for ACTION_DIAL, which opens the dialer
        // without placing the call.
        assertEquals(Uri.parse("tel:988"), dial.getData());

        layout.getChildAt(8).performClick();
        Intent mail = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:team@example.org", mail.getDataString());

        layout.getChildAt(9).performClick();
        Intent sms = shadowOf(page).getNextStartedActivity();
        // link_text builds an sms: URI from the number and passes body as the sms_body extra.
        assertEquals("sms:838255", sms.getDataString());
        assertEquals("Hello", sms.getStringExtra("sms_body"));

        // Web pages open in the app's browser, except ".mil" sites, which open outside.
        layout.getChildAt(10).performClick();
        Intent web = shadowOf(page).getNextStartedActivity();
        assertEquals(Act_webview.class.getName(), web.getComponent().getClassName());
        assertEquals("https://988lifeline.org/", web.getStringExtra("url"));
        assertEquals("Lifeline", web.getStringExtra("title"));
        row.getChildAt(1).performClick();
        Intent outside = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.example.mil/help", outside.getDataString());
    }

    @Test
    public void aWebLinkThatIsMissingOrNoUrlShowsTheErrorDialog() {
        // An unparseable link and an absent one both end in the same dialog rather than a started
        // activity.
        Activity page = open(new Intent(app, Act_content.class).putExtra("content", "["
                + "{\"type\":\"link_web\",\"content\":\"Broken\",\"link\":\"not a url\"},"
                + "{\"type\":\"link_web\",\"content\":\"No link\"}]"));
        LinearLayout layout = page.findViewById(R.id.content_layout);
        for (int i = 0; i < 2; i++) {
            layout.getChildAt(i).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.no_app_to_handle_content),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // The dialog is dismissed before the next block is clicked, and the failed link must
            // not have recorded any intent.
            dialog.dismiss();
            assertNull(shadowOf(page).getNextStartedActivity());
        }
    }

    @Test
    public void helpPagesAreNamedAsHelpAndAMissingFileClosesThePage() {
        // isHelp makes the window title read as the help string, the page title and the heading
        // word, while the toolbar keeps the plain title.
        Activity help = open(new Intent(app, Act_content.class).putExtra("title", "Anger meter").putExtra("isHelp", true)
                .putExtra("content", BLOCKS));
        assertEquals(app.getString(R.string.help) + " - Anger meter " + app.getString(R.string.heading), help.getTitle().toString());
        assertEquals("Anger meter", ((Toolbar) help.findViewById(R.id.content_toolbar)).getTitle().toString());

        // The file extra names a file to load instead of inline content; when that file does not
        // exist, the page finishes itself.
        Activity missing = open(new Intent(app, Act_content.class).putExtra("title", "Nothing").putExtra("file", "content/none.json"));
        assertTrue(missing.isFinishing());
    }

    @Test
    public void browserLoadsThePageKeepsLinksInsideAndOffersToOpenItOutside() {
        Intent intent = new Intent(app, Act_webview.class).putExtra("url", "https://988lifeline.org/").putExtra("title", "Lifeline");
        Activity browser = Robolectric.buildActivity(Act_webview.class, intent).setup().get();
        WebView web = browser.findViewById(R.id.webview_webview);
        assertEquals("https://988lifeline.org/", shadowOf(web).getLastLoadedUrl());
        assertEquals("Lifeline", ((Toolbar) browser.findViewById(R.id.webview_toolbar)).getTitle().toString());

        WebViewClient client = shadowOf(web).getWebViewClient();
        View progress = browser.findViewById(R.id.webview_pb);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(web, "https://988lifeline.org/");
        assertEquals(View.GONE, progress.getVisibility());
        // Returning true means the client handled the link itself by loading it in the same
        // WebView, so followed links stay inside the app.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://988lifeline.org/chat/"));
        assertEquals("https://988lifeline.org/chat/", shadowOf(web).getLastLoadedUrl());

        Menu menu = ((Toolbar) browser.findViewById(R.id.webview_toolbar)).getMenu();
        // The toolbar's menu item hands the current page to an outside app with ACTION_VIEW while
        // the browser stays open.
        menu.performIdentifierAction(R.id.action_show_browser, 0);
        Intent outside = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://988lifeline.org/", outside.getDataString());
        assertFalse(browser.isFinishing());
    }

    @Test
    public void browserKeepsItsPageWhenRecreated() {
        Intent intent = new Intent(app, Act_webview.class).putExtra("url", "https://988lifeline.org/").putExtra("title", "Lifeline");
        ActivityController<Act_webview> browser = Robolectric.buildActivity(Act_webview.class, intent).setup();
        WebView web = browser.get().findViewById(R.id.webview_webview);
        // the page the user followed a link to, as the engine records it
        shadowOf(web).pushEntryToHistory("https://988lifeline.org/chat/");
        // recreate saves and restores instance state. What comes back is the page the WebView
        // recorded last, not the url extra.
        web = browser.recreate().get().findViewById(R.id.webview_webview);
        assertEquals("https://988lifeline.org/chat/", web.getUrl());
    }
}
