/*
 * Checks three small widgets under Robolectric with native graphics, so bitmaps hold real pixels.
 * The progress dialog must show its message and a spinning wheel of the expected size, and must
 * stay open on back. The circle transformation must crop a wide and a square bitmap to a centred
 * circle and recycle each source. The edit text must give up its focus on a back key seen before
 * the IME, and on no other key.
 */
package gov.va.mobilehealth.ncptsd.aims.CC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import gov.va.mobilehealth.ncptsd.aims.R;

/** MaterialProgressDialog, CircleTransformation, EditTextPlusLoseFocus. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StandaloneWidgetsTest {

    @Test
    public void progressDialogShowsAWheelAndMessageAndStaysOnBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MaterialProgressDialog dialog = new MaterialProgressDialog(activity);
        dialog.show();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("Please wait", ((TextView) dialog.findViewById(R.id.material_pdialog_txt)).getText().toString());
        ProgressWheel wheel = dialog.findViewById(R.id.material_pdialog_pbar);
        // The wheel is expected to be a square whose side is twice the padding_mmlarge dimension;
        // getDimensionPixelOffset truncates to whole pixels before the doubling.
        int side = activity.getResources().getDimensionPixelOffset(R.dimen.padding_mmlarge) * 2;
        assertEquals(side, wheel.getLayoutParams().width);
        assertEquals(side, wheel.getLayoutParams().height);
        assertTrue(wheel.isSpinning());
        // onBackPressed is called directly, with no key event, and the dialog must still be
        // showing afterwards, so back does not cancel it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    /**
     * A new ARGB_8888 bitmap filled with one colour, whose pixels the caller can then change one
     * by one.
     */
    private static Bitmap bitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void circleTransformationCropsTheCentreToACircle() {
        // 12x8: a green band of 2 px on each side, red in the middle 8x8
        Bitmap source = bitmap(12, 8, Color.GREEN);
        // Columns 2 to 9 turn red and columns 0-1 and 10-11 stay green, so a centred 8x8 crop of
        // the 12-wide source starts at x = (12 - 8) / 2 = 2 and holds only red.
        for (int x = 2; x < 10; x++) {
            for (int y = 0; y < 8; y++) {
                source.setPixel(x, y, Color.RED);
            }
        }
        Bitmap circle = new CircleTransformation().transform(source);
        assertEquals(8, circle.getWidth());
        assertEquals(8, circle.getHeight());
        assertEquals(Color.RED, circle.getPixel(4, 4));
        assertEquals(Color.RED, circle.getPixel(1, 4)); // the crop dropped the green band
        // The corners lie outside the inscribed circle, so they must be fully transparent; (0,0)
        // and (7,7) check two opposite corners.
        assertEquals(0, Color.alpha(circle.getPixel(0, 0)));
        assertEquals(0, Color.alpha(circle.getPixel(7, 7)));
        assertTrue(source.isRecycled()); // Picasso's rule for a transformation

        // a square source is drawn before it is recycled
        Bitmap square = bitmap(8, 8, Color.BLUE);
        Bitmap round = new CircleTransformation().transform(square);
        assertEquals(Color.BLUE, round.getPixel(4, 4));
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertTrue(square.isRecycled());
    }

    @Test
    public void backKeyTakesTheFocusOffTheEditText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        // A second focusable view gives the focus somewhere to go, so that the edit text does not
        // simply take it back after clearing it.
        View other = new View(activity);
        other.setFocusable(true);
        EditTextPlusLoseFocus edit = new EditTextPlusLoseFocus(activity, null);
        layout.addView(other);
        layout.addView(edit);
        activity.setContentView(layout);
        edit.requestFocus();
        // A key other than back must leave the focus where it is; this shows that only back clears
        // it.
        edit.onKeyPreIme(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertTrue(edit.hasFocus());
        edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(edit.hasFocus());
    }
}
