/*
 * Drives the tools list screen the way a user would, starting from the state start() sets up: four
 * default favourites with ids 24 to 27. The list's first row is the favourites header, every other
 * tool follows as its own row, and a random-tool row ends the list. Changes made in the store or
 * on another screen become visible only after the tests pause and resume the controller, which
 * makes the list rebuild. The tests cover three kinds of change: deleting a custom tool by holding
 * it, replacing a favourite by holding it, and replacing one through the star on a tool screen.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities_tools;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_warning_tool;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.R;

import static gov.va.mobilehealth.ncptsd.aims.Activities_tools.ToolTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tools list: favourites header, all other tools, random footer, deleting a custom tool, the create menu. */
@RunWith(RobolectricTestRunner.class)
public class ToolsListTest {

    private Application app;
    /**
     * The controller is kept so tests can pause and resume the list after other screens change its
     * data.
     */
    private ActivityController<Act_tools_list> controller;
    private Act_tools_list list;

    @Before
    public void setUp() {
        app = start();
        controller = Robolectric.buildActivity(Act_tools_list.class).setup();
        list = controller.get();
        idle();
    }

    private RecyclerView rows() {
        return list.findViewById(R.id.tools_rview);
    }

    private LinearLayout favourites() {
        // The header is found by its "Favorite tools" label; its inner layout holds one child per
        // favourite.
        return row(rows(), "Favorite tools").findViewById(R.id.item_header_tools_layout_favs);
    }

    private String favouriteName(int i) {
        // i is the favourite's slot in the header, counting from 0.
        return ((TextView) favourites().getChildAt(i).findViewById(R.id.item_fav_tool_txt)).getText().toString();
    }

    @Test
    public void showsFavouritesOtherToolsByNameAndRandomFooter() {
        // Four favourites shown, and their order starts with "Deep Breathing" and ends with
        // "Thought Stopping".
        assertEquals(4, favourites().getChildCount());
        assertEquals("Deep Breathing", favouriteName(0));
        assertEquals("Thought Stopping", favouriteName(3));
        assertNotNull(row(rows(), "Calming Statements"));
        assertNotNull(row(rows(), "Waterfall"));
        // Searching from position 1 skips the header, so this shows that a favourite gets no row
        // of its own.
        assertNull(row(rows(), "Deep Breathing", 1));
        // One header, 23 other tools and one footer give 25 rows.
        assertEquals(1 + 23 + 1, rows().getAdapter().getItemCount());

        row(rows(), "Waterfall").performClick();
        Act_tool_flow flow = next(list, Act_tool_flow.class);
        // The row labelled "Waterfall" opens a flow whose first step is titled "Anger meter".
        assertEquals("Anger meter", ((androidx.appcompat.widget.Toolbar) flow.findViewById(R.id.tool_flow_toolbar)).getTitle());

        favourites().getChildAt(0).findViewById(R.id.item_fav_tool_layout).performClick();
        Act_warning_tool warning = next(list, Act_warning_tool.class);
        // The first favourite opens the warning screen rather than a flow and passes tool id 24.
        assertEquals(24, ((app.model.Record) warning.getIntent().getSerializableExtra("tool")).getId());

        row(rows(), "Random tool").performClick();
        Intent random = shadowOf(list).getNextStartedActivity();
        int id = ((app.model.Record) random.getSerializableExtra("tool")).getId();
        // The random pick cannot be fixed in advance, so the expected screen follows from the id:
        // 24 to 27 open the warning screen, and any other id, such as 5, opens a flow.
        assertEquals(id >= 24 && id <= 27 ? Act_warning_tool.class.getName() : Act_tool_flow.class.getName(),
                random.getComponent().getClassName());

        shadowOf(list).clickMenuItem(R.id.action_tool_custom);
        assertEquals(Act_create_tool.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressOnCustomToolDeletesItAfterConfirm() {
        // Saved directly to the store; the pause and resume that follow make the list show it.
        int id = addCustomTool(0, "My walk", "Walk around the block.");
        controller.pause().resume();
        idle();
        View custom = row(rows(), "My walk");
        assertNotNull(custom);

        // A plain long click is answered "no", and the tool must survive in the store.
        custom.performLongClick();
        answer(android.R.id.button2);
        assertNotNull(new AnswerStore(app).getCustomTool(id));

        // The second attempt uses a real held touch and is answered "yes", so the tool leaves both
        // the store and the list.
        holdAndLift(row(rows(), "My walk"));
        answer(android.R.id.button1);
        assertNull(new AnswerStore(app).getCustomTool(id));
        assertNull(row(rows(), "My walk"));
        // No screen opened, so lifting the finger after the long press did not also count as a
        // click.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void holdingACustomToolOnlyAsksToDeleteIt() {
        addCustomTool(0, "A walk", "Walk around the block.");
        controller.pause().resume();
        idle();
        holdAndLift(row(rows(), "A walk"));
        // Holding opens the delete dialog and nothing else.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void longPressOnFavouriteReplacesItAndTheListShowsTheChange() {
        holdAndLift(favourites().getChildAt(1).findViewById(R.id.item_fav_tool_layout));
        Act_replace_tool replace = next(list, Act_replace_tool.class);
        assertNull(shadowOf(list).getNextStartedActivity());
        // The held tile was the second favourite, which carries id 25 as "oldid".
        assertEquals(25, replace.getIntent().getIntExtra("oldid", -1));

        row(replace.findViewById(R.id.replace_tool_list_rview), "Ocean Waves").performClick();
        // Picking a tool closes the replace screen.
        assertTrue(replace.isFinishing());

        controller.pause().resume();
        idle();
        // "Ocean Waves" (id 1) now comes before "Deep Breathing" (id 24), because the header lists
        // favourites in id order rather than by slot.
        assertEquals("Ocean Waves", favouriteName(0));
        assertEquals("Deep Breathing", favouriteName(1));
        assertEquals(4, favourites().getChildCount());
        // "Muscle Relaxation" is back among the other rows, and "Ocean Waves" no longer has a row
        // of its own.
        assertNotNull(row(rows(), "Muscle Relaxation", 1));
        assertNull(row(rows(), "Ocean Waves", 1));
    }

    @Test
    public void starOnAToolScreenReplacesTheChosenFavourite() {
        row(rows(), "Rain", 1).performClick();
        Act_tool_flow flow = next(list, Act_tool_flow.class);
        // "plus" then "continue" get past the anger-meter step to the sound screen that shows the
        // star.
        flow.findViewById(R.id.anger_meter_btn_plus).performClick();
        flow.findViewById(R.id.anger_meter_btn_continue).performClick();
        idle();
        flow.findViewById(R.id.ambient_sound_img_fav).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        LinearLayout tiles = dialog.findViewById(R.id.replace_fav_layout);
        // The replace dialog offers one tile per current favourite.
        assertEquals(4, tiles.getChildCount());
        // find() returns the third tile itself, so the click lands on the tile that holds "Time
        // Out".
        find(tiles.getChildAt(2), "Time Out").performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The star's content description switches to the "favorite" string, telling the user the
        // tool is now a favourite.
        assertEquals(flow.getString(R.string.tool_favorite), flow.findViewById(R.id.ambient_sound_img_fav).getContentDescription());

        controller.pause().resume();
        idle();
        // "Rain" now leads the header, and "Time Out" has a row among the other tools again.
        assertEquals("Rain", favouriteName(0));
        assertNotNull(row(rows(), "Time Out", 1));
    }
}
