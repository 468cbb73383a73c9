/*
 * Static drawable helpers: one sets a ripple's radius, the other builds a color filter from a tint
 * list for the drawable's current state.
 */
package app.tint;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;

public final class DrawableTintUtils {
    @TargetApi(21)
    public static void setRippleRadius(RippleDrawable drawable, int radius) {
        drawable.setRadius(radius);
    }

    public static PorterDuffColorFilter createTintFilter(Drawable drawable, ColorStateList tint, PorterDuff.Mode tintMode) {
        // A missing tint or mode means no filter, so callers get null.
        if (tint == null || tintMode == null) {
            return null;
        }
        // If the tint list has no color for the current state set, transparent is used.
        final int color = tint.getColorForState(drawable.getState(), Color.TRANSPARENT);
        return new PorterDuffColorFilter(color, tintMode);
    }
}
