/*
 * Checks DrawableTintUtils under Robolectric. createTintFilter builds a PorterDuffColorFilter from
 * the tint list's color for the drawable's current state and the given mode, and returns null when
 * either the list or the mode is null. setRippleRadius sets the radius a RippleDrawable then
 * reports.
 */
package app.tint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DrawableTintUtils. */
@RunWith(RobolectricTestRunner.class)
public class StandaloneTintTest {

    @Test
    public void tintFilterFollowsTheDrawableState() {
        ColorStateList tint = new ColorStateList(
                new int[][] {{android.R.attr.state_pressed}, {}}, new int[] {Color.RED, Color.BLUE});
        ColorDrawable drawable = new ColorDrawable(Color.WHITE);
        // A fresh ColorDrawable has an empty state, which does not match the pressed entry but
        // does match the list's empty catch-all entry, so blue is picked.
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN),
                DrawableTintUtils.createTintFilter(drawable, tint, PorterDuff.Mode.SRC_IN));
        drawable.setState(new int[] {android.R.attr.state_pressed});
        // Once pressed, the first entry matches, and the mode is passed through unchanged.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY),
                DrawableTintUtils.createTintFilter(drawable, tint, PorterDuff.Mode.MULTIPLY));
        // a state the list does not cover gives transparent
        ColorStateList pressedOnly = new ColorStateList(
                new int[][] {{android.R.attr.state_pressed}}, new int[] {Color.RED});
        drawable.setState(new int[0]);
        assertEquals(new PorterDuffColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN),
                DrawableTintUtils.createTintFilter(drawable, pressedOnly, PorterDuff.Mode.SRC_IN));
    }

    @Test
    public void noFilterWithoutTintListOrMode() {
        ColorDrawable drawable = new ColorDrawable(Color.WHITE);
        assertNull(DrawableTintUtils.createTintFilter(drawable, null, PorterDuff.Mode.SRC_IN));
        assertNull(DrawableTintUtils.createTintFilter(drawable, ColorStateList.valueOf(Color.RED), null));
    }

    @Test
    public void rippleRadiusIsSet() {
        // The ripple is built with only a color, with no content and no mask.
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(Color.GRAY), null, null);
        DrawableTintUtils.setRippleRadius(ripple, 24);
        assertEquals(24, ripple.getRadius());
    }
}
