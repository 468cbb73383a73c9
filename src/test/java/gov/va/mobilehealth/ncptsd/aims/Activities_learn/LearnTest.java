/*
 * Drives the Learn screens under Robolectric the way a user would. Each hop clicks a row, takes
 * the intent that click started, checks it names the expected activity, and builds the next screen
 * from that intent. Read marks are set with the article screen's button. They are checked only
 * after the article is backed out and destroyed and the list or topic screen is resumed again. The
 * helpers share the main looper, which idle() drains after clicks and scrolls so that rows, toasts
 * and posted updates exist before they are asserted.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities_learn;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Learn: topics, article lists, articles with their read marks, and the topics' checks. */
@RunWith(RobolectricTestRunner.class)
public class LearnTest {

    @Before
    public void setUp() {
        // This flag is static, so it outlives a single test. It is reset before every test so each
        // one starts from the same value.
        SessionLockActivity.lockPending = false;
    }

    @Test
    public void articleMarkedReadShowsSoAfterLeavingAndComingBack() {
        ActivityController<Act_learn> learn = Robolectric.buildActivity(Act_learn.class).setup();
        ActivityController<Act_learn_list> list = openList(learn.get(), R.id.learn_about_anger_txt);
        // The list's action-bar title comes from the topic row that was tapped, here the anger
        // row.
        assertEquals("About anger", list.get().getSupportActionBar().getTitle().toString());
        assertEquals("What is anger?", rowText(list.get(), 0));
        // A fresh start has no read marks, so the first article's check icon is not visible.
        assertFalse(rowChecked(list.get(), 0));

        // openArticle pauses the list, so the list.resume() calls below follow a real pause and
        // resume cycle.
        ActivityController<Act_learn_content> content = openArticle(list, 0);
        String shown = texts(content.get().findViewById(R.id.learn_content_layout));
        // texts() ends every TextView with '\n', so the heading followed by the first paragraph
        // gives this prefix. The whole text is the failure message.
        assertTrue(shown, shown.startsWith("What is anger?\nAnger is a normal feeling."));
        Button mark = content.get().findViewById(R.id.learn_content_btn_mark_read);
        assertEquals("Mark as read", mark.getText().toString());
        // The same button toggles the mark. Its label and toast switch between read and unread
        // after each press.
        mark.performClick();
        assertEquals("Marked as read", ShadowToast.getTextOfLatestToast());
        assertEquals("Mark as unread", mark.getText().toString());
        back(content);
        // The check is asserted only after the list is resumed and the looper is drained.
        list.resume();
        idle();
        assertTrue(rowChecked(list.get(), 0));
        // Only the article that was read shows a check, so marks are kept per article and not per
        // list.
        assertFalse(rowChecked(list.get(), 1));

        // opening the article again shows it as read; a second press marks it unread
        content = openArticle(list, 0);
        mark = content.get().findViewById(R.id.learn_content_btn_mark_read);
        assertEquals("Mark as unread", mark.getText().toString());
        mark.performClick();
        assertEquals("Marked as unread", ShadowToast.getTextOfLatestToast());
        back(content);
        list.resume();
        idle();
        assertFalse(rowChecked(list.get(), 0));
    }

    @Test
    public void topicShowsItsCheckOnlyWhenEveryArticleIsRead() {
        ActivityController<Act_learn> learn = Robolectric.buildActivity(Act_learn.class).setup();
        View check = learn.get().findViewById(R.id.learn_anger_triggers_img);
        assertEquals(View.GONE, check.getVisibility());

        ActivityController<Act_learn_list> list = openList(learn.get(), R.id.learn_anger_triggers_txt);
        int count = list.get().<RecyclerView>findViewById(R.id.learn_list_rview).getAdapter().getItemCount();
        assertTrue(count >= 2);
        // The loop starts at 1 and leaves article 0 unread, so the topic ends with all but one
        // article read.
        for (int i = 1; i < count; i++) {
            markRead(list, i);
        }
        back(list);
        // Pausing and resuming the topic screen stands in for coming back to it, which is when its
        // check images are asserted.
        learn.pause().resume();
        assertEquals(View.GONE, check.getVisibility());

        list = openList(learn.get(), R.id.learn_anger_triggers_txt);
        // Reading the last unread article completes the topic, so its check becomes visible after
        // the next resume.
        markRead(list, 0);
        back(list);
        learn.pause().resume();
        assertEquals(View.VISIBLE, check.getVisibility());
        // Marks from one topic do not show a check on another topic.
        assertEquals(View.GONE, learn.get().findViewById(R.id.learn_about_anger_img).getVisibility());
    }

    @Test
    public void managingAngerOpensItsFourTopicsAndChecksWhenAllAreRead() {
        ActivityController<Act_learn> learn = Robolectric.buildActivity(Act_learn.class).setup();
        learn.get().findViewById(R.id.learn_managing_anger_effectively_txt).performClick();
        Intent intent = shadowOf(learn.get()).getNextStartedActivity();
        // This topic opens an intermediate screen of four sub-topics rather than an article list.
        assertEquals(Act_learn_managing_anger_effectively.class.getName(), intent.getComponent().getClassName());
        ActivityController<Act_learn_managing_anger_effectively> mae =
                Robolectric.buildActivity(Act_learn_managing_anger_effectively.class, intent).setup();

        // rows, checks, files and titles are parallel arrays: index t in each describes the same
        // sub-topic.
        int[] rows = {R.id.learn_mae_behavioural_tools, R.id.learn_mae_cognitive_tools,
                R.id.learn_mae_effective_communication, R.id.learn_mae_other_tools};
        int[] checks = {R.id.learn_mae_behavioural_tools_img, R.id.learn_mae_cognitive_tools_img,
                R.id.learn_mae_effective_communication_img, R.id.learn_mae_other_tools_img};
        String[] files = {Constants.FILE_BEHAVIOURAL_TOOLS, Constants.FILE_COGNITIVE_TOOLS,
                Constants.FILE_EFFECTIVE_COMMUNICATION, Constants.FILE_OTHER_TOOLS};
        String[] titles = {"Behavioural tools", "Cognitive tools", "Effective communication", "Other tools"};
        for (int t = 0; t < 4; t++) {
            // This is asserted at the top of every pass. On the last pass three of the four
            // sub-topics are already complete, and the parent check must still be hidden.
            assertEquals(View.GONE, learn.get().findViewById(R.id.learn_managing_anger_effectively_img).getVisibility());
            ActivityController<Act_learn_list> list = openList(mae.get(), rows[t]);
            Intent listIntent = list.get().getIntent();
            assertEquals(files[t], listIntent.getStringExtra("file"));
            assertEquals(titles[t], listIntent.getStringExtra("title"));
            // Every list opened from the intermediate screen carries the managingEffects extra set
            // to true, along with its own file and title extras.
            assertTrue(listIntent.getBooleanExtra("managingEffects", false));
            int count = list.get().<RecyclerView>findViewById(R.id.learn_list_rview).getAdapter().getItemCount();
            for (int i = 0; i < count; i++) {
                markRead(list, i);
            }
            back(list);
            mae.pause().resume();
            assertEquals(View.VISIBLE, mae.get().findViewById(checks[t]).getVisibility());
            // The Learn screen is resumed on every pass so the next loop-top assertion sees its
            // refreshed state.
            learn.pause().resume();
        }
        assertEquals(View.VISIBLE, learn.get().findViewById(R.id.learn_managing_anger_effectively_img).getVisibility());
    }

    /**
     * The click does not launch anything under Robolectric; it only records the intent. The list
     * is then built from that intent and the looper is drained so the RecyclerView has laid out
     * its rows.
     */
    private static ActivityController<Act_learn_list> openList(Activity from, int row) {
        from.findViewById(row).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(Act_learn_list.class.getName(), intent.getComponent().getClassName());
        ActivityController<Act_learn_list> list = Robolectric.buildActivity(Act_learn_list.class, intent).setup();
        idle();
        return list;
    }

    private static ActivityController<Act_learn_content> openArticle(ActivityController<Act_learn_list> list, int position) {
        row(list.get(), position).findViewById(R.id.item_learn_layout).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(Act_learn_content.class.getName(), intent.getComponent().getClassName());
        // The list is paused while the article is in front, matching a real navigation, so callers
        // must later call list.resume().
        list.pause();
        return Robolectric.buildActivity(Act_learn_content.class, intent).setup();
    }

    /**
     * A single press marks the article read only if it was unread; on an article already read it
     * would mark it unread. Callers pass only unread positions.
     */
    private static void markRead(ActivityController<Act_learn_list> list, int position) {
        ActivityController<Act_learn_content> content = openArticle(list, position);
        content.get().findViewById(R.id.learn_content_btn_mark_read).performClick();
        back(content);
        list.resume();
        idle();
    }

    /**
     * onBackPressed must finish the screen. The controller is then driven through pause, stop and
     * destroy so the screen's teardown runs as it would after leaving.
     */
    private static void back(ActivityController<? extends Activity> screen) {
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    /**
     * findViewHolderForAdapterPosition only finds rows that are laid out. The row is scrolled into
     * view and the looper drained first, otherwise the holder is null and .itemView throws.
     */
    private static View row(Activity list, int position) {
        RecyclerView rv = list.findViewById(R.id.learn_list_rview);
        rv.scrollToPosition(position);
        idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(Activity list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.item_learn_txt)).getText().toString();
    }

    private static boolean rowChecked(Activity list, int position) {
        return row(list, position).findViewById(R.id.item_learn_check).getVisibility() == View.VISIBLE;
    }

    /**
     * Only direct children are read; TextViews nested inside child layouts are skipped. Every
     * text, including the last, is followed by '\n'.
     */
    private static String texts(LinearLayout layout) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof TextView) {
                sb.append(((TextView) layout.getChildAt(i)).getText()).append('\n');
            }
        }
        return sb.toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
