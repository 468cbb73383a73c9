package scratche;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import gov.va.mobilehealth.ncptsd.aims.Activities.*;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.*;
import gov.va.mobilehealth.ncptsd.aims.R;

import static gov.va.mobilehealth.ncptsd.aims.Activities_tools.ToolTestSupport.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchE {
    static void shot(View decor, String name) throws Exception {
        idle();
        Bitmap b = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        try (FileOutputStream s = new FileOutputStream("/tmp/e/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, s); }
    }
    static void shot(Activity a, String name) throws Exception { idle(); shot(a.getWindow().getDecorView(), name); }

    Act_tool_flow open(Act_tools_list list, String n) {
        View row = row(list.findViewById(R.id.tools_rview), n, 1);
        if (row == null) {
            android.view.ViewGroup favs = row(list.findViewById(R.id.tools_rview), "Favorite tools").findViewById(R.id.item_header_tools_layout_favs);
            for (int i = 0; i < favs.getChildCount(); i++) if (find(favs.getChildAt(i), n) != null) row = favs.getChildAt(i);
        }
        row.performClick();
        if (org.robolectric.Shadows.shadowOf(list).peekNextStartedActivity().getComponent().getClassName().contains("warning")) {
            Act_warning_tool w = next(list, Act_warning_tool.class);
            try { shot(w, "warning_" + n.replace(' ', '_')); } catch (Exception e) {}
            w.findViewById(R.id.warning_tool_btn_accept).performClick();
            return next(w, Act_tool_flow.class);
        }
        return next(list, Act_tool_flow.class);
    }

    @Test
    public void shots() throws Exception {
        start();
        Act_tools_list list = Robolectric.buildActivity(Act_tools_list.class).setup().get();
        Act_tool_flow flow = open(list, "Deep Breathing");
        flow.findViewById(R.id.anger_meter_btn_plus).performClick();
        flow.findViewById(R.id.anger_meter_btn_continue).performClick(); idle();
        idle();
        flow.findViewById(R.id.audio_img_play_pause).performClick();
        elapse(1000);
        shot(flow, "guided_audio");
        ((TabLayout) flow.findViewById(R.id.db_mr_tabbar)).getTabAt(1).select();
        shot(flow, "guided_timer");
        flow.findViewById(R.id.self_guided_timer_layout).performClick();
        shot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "picker");
        ShadowDialog.getLatestDialog().dismiss();
        flow.findViewById(R.id.db_mr_btn_done).performClick();
        idle();
        flow.findViewById(R.id.anger_meter_btn_minus).performClick();
        flow.findViewById(R.id.anger_meter_btn_continue).performClick(); idle();
        shot(flow, "changed");

        flow = open(list, "Time Out");
        flow.findViewById(R.id.anger_meter_btn_continue).performClick(); idle();
        flow.findViewById(R.id.anger_meter_btn_plus).performClick();
        flow.findViewById(R.id.anger_meter_btn_continue).performClick(); idle();
        shot(flow, "timeout");
        flow = open(list, "Thought Stopping");
        flow.findViewById(R.id.anger_meter_btn_plus).performClick();
        flow.findViewById(R.id.anger_meter_btn_continue).performClick(); idle();
        shot(flow, "ts");
        flow.findViewById(R.id.thought_stopping_btn_add_thought).performClick();
        Act_ts_add_thought add = next(flow, Act_ts_add_thought.class);
        android.widget.EditText input = add.findViewById(R.id.ts_add_thought_edt);
        input.setText("Stop! It is not worth it.");
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        shot(add, "add_thought");

        flow = open(list, "Mindful Breathing");
        flow.findViewById(R.id.anger_meter_btn_plus).performClick();
        flow.findViewById(R.id.anger_meter_btn_continue).performClick(); idle();
        ((TabLayout) flow.findViewById(R.id.mindfulness_tabbar)).getTabAt(1).select();
        shot(flow, "selfguided");
        flow.findViewById(R.id.mindfulness_img_fav).performClick();
        shot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "favdialog");
        ShadowDialog.getLatestDialog().dismiss();

        flow = open(list, "Beach Imagery");
        flow.findViewById(R.id.anger_meter_btn_plus).performClick();
        flow.findViewById(R.id.anger_meter_btn_continue).performClick(); idle();
        idle();
        flow.findViewById(R.id.p_imagery_btn_begin).performClick();
        Act_positive_imagery pi = next(flow, Act_positive_imagery.class);
        pi.findViewById(R.id.p_imagery_img_play_pause).performClick();
        pi.findViewById(R.id.p_imagery_img_cc).performClick();
        elapse(1000);
        shot(pi, "imagery");

        holdAndLift(((android.view.ViewGroup) row(list.findViewById(R.id.tools_rview), "Favorite tools").findViewById(R.id.item_header_tools_layout_favs)).getChildAt(0));
        shot(next(list, Act_replace_tool.class), "replace");

        String uri = "file://" + new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "a.png");
        try (FileOutputStream o = new FileOutputStream(new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "a.png"))) {
            Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888); bm.eraseColor(0xFF3366AA); bm.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        addCustomTool(0, "My words", "Count to ten slowly.");
        addCustomTool(1, "My picture", uri);
        addCustomTool(4, "My clip", uri);
        list = Robolectric.buildActivity(Act_tools_list.class).setup().get();
        for (String n : new String[]{"My words", "My picture", "My clip"}) {
            flow = open(list, n);
            flow.findViewById(R.id.anger_meter_btn_plus).performClick();
            flow.findViewById(R.id.anger_meter_btn_continue).performClick(); idle();
            shot(flow, "custom_" + n.replace(' ', '_'));
        }
        flow.findViewById(R.id.c_t_video_btn_done).performClick();
        flow = open(list, "My picture");
        flow.findViewById(R.id.anger_meter_btn_plus).performClick();
        flow.findViewById(R.id.anger_meter_btn_continue).performClick(); idle();
        idle();
        flow.findViewById(R.id.c_t_image_img_fullscreen).performClick();
        shot(next(flow, Act_image_fullscreen.class), "fullscreen");
    }
}
