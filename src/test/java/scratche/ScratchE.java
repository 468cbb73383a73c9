package scratche;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import gov.va.mobilehealth.ncptsd.aims.Activities_tools.*;
import gov.va.mobilehealth.ncptsd.aims.R;

import static gov.va.mobilehealth.ncptsd.aims.Activities_tools.ToolTestSupport.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchE {
    static void shot(Activity a, String name) throws Exception {
        idle();
        View decor = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        try (FileOutputStream s = new FileOutputStream("/tmp/e/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, s); }
    }

    @Test
    public void shots() throws Exception {
        start();
        String[] names = System.getProperty("tools", "Ocean Waves").split(",");
        Act_tools_list list = Robolectric.buildActivity(Act_tools_list.class).setup().get();
        shot(list, "list");
        for (String n : names) {
            row(list.findViewById(R.id.tools_rview), n, 1).performClick();
            Act_tool_flow flow = next(list, Act_tool_flow.class);
            shot(flow, "meter");
            flow.findViewById(R.id.anger_meter_btn_plus).performClick();
            flow.findViewById(R.id.anger_meter_btn_continue).performClick();
            shot(flow, "tool_" + n.replace(' ', '_'));
        }
    }
}
