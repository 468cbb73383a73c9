/*
 * Opens the warning screen for a tool and checks what it shows and where it leads. The start()
 * helper provides the application, and open(id) fetches the tool Record from the favourite tools
 * and passes it in the "tool" extra. Accepting starts Act_tool_flow with the same tool. Accepting
 * writes a per-tool marker file only when the box is ticked, and after that, opening the warning
 * finishes at once and goes straight to the tool flow.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.model.Record;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tool_flow;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.R;

import static gov.va.mobilehealth.ncptsd.aims.Activities_tools.ToolTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The warning before tools 24 to 27: text and colour from the tool's file; "do not show again". */
@RunWith(RobolectricTestRunner.class)
public class WarningToolTest {

    private Application app;

    @Before
    public void setUp() {
        app = start();
    }

    private Act_warning_tool open(int id) {
        // The list index is the id minus 24, so id 27 reads index 3. The later check that the
        // started flow carries id 27 confirms this mapping.
        Record tool = PlanCatalog.getFavoriteTools(app, app).get(id - 24);
        Intent intent = new Intent(app, Act_warning_tool.class).putExtra("tool", tool);
        return Robolectric.buildActivity(Act_warning_tool.class, intent).setup().get();
    }

    @Test
    public void showsWarningThenAcceptOpensToolEachTimeUntilTicked() {
        Act_warning_tool warning = open(27);
        LinearLayout texts = warning.findViewById(R.id.warning_tool_layout_content);
        assertEquals(2, texts.getChildCount());
        assertEquals("Thought stopping helps you interrupt angry thoughts.", ((TextView) texts.getChildAt(0)).getText().toString());
        assertEquals(0xFFA8583A, ((ColorDrawable) warning.findViewById(R.id.warning_tool_layout).getBackground()).getColor());

        warning.findViewById(R.id.warning_tool_btn_accept).performClick();
        assertEquals(27, ((Record) next(warning, Act_tool_flow.class).getIntent().getSerializableExtra("tool")).getId());
        // Without the tick no marker file is written, so the next open must show the warning
        // again.
        assertFalse(new File(app.getFilesDir(), "tool_warning_27").exists());

        warning = open(27);
        assertFalse(warning.isFinishing());
        // The click goes to the row layout, not to the box itself, and it still toggles the
        // checkbox.
        warning.findViewById(R.id.warning_tool_layout_check).performClick();
        assertTrue(((CheckBox) warning.findViewById(R.id.warning_tool_checkbox)).isChecked());
        warning.findViewById(R.id.warning_tool_btn_accept).performClick();
        assertTrue(new File(app.getFilesDir(), "tool_warning_27").exists());
        next(warning, Act_tool_flow.class);

        warning = open(27);
        assertTrue(warning.isFinishing());
        assertEquals(Act_tool_flow.class.getName(), shadowOf(warning).getNextStartedActivity().getComponent().getClassName());
        // The marker applies to one tool only, so tool 26 still shows its warning.
        assertFalse(open(26).isFinishing());
    }
}
