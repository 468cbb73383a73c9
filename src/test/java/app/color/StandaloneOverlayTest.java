/*
 * Checks ElevationOverlay against the Material components library under Robolectric: its alpha
 * formula at fixed elevations, and its colour results against ElevationOverlayProvider for a dark
 * and a light Material theme. Elevations are passed in pixels, so dp converts them through the
 * display density.
 */
package app.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

import com.google.android.material.R;
import com.google.android.material.elevation.ElevationOverlayProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ElevationOverlay reads the theme and computes the overlay. */
@RunWith(RobolectricTestRunner.class)
public class StandaloneOverlayTest {

    private static Context themed(int theme) {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme);
    }

    private static float dp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    @Test
    public void alphaForZeroAndEightDpIsTheFormula() {
        Context context = themed(R.style.Theme_MaterialComponents);
        ElevationOverlay overlay = new ElevationOverlay(context);
        assertEquals(0f, overlay.computeOverlayAlpha(0), 0f);
        // The expectation treats 8 dp as 8, giving (4.5 * ln(8 + 1) + 2) / 100, about 0.119; a
        // huge elevation caps the alpha at 1, and zero elevation gives 0.
        assertEquals((4.5f * (float) Math.log(9) + 2f) / 100, overlay.computeOverlayAlpha(dp(context, 8)), 1e-6f);
        assertEquals(1f, overlay.computeOverlayAlpha(dp(context, 1e10f)), 0f);
    }

    @Test
    public void overlayOnlyOnTheSurfaceColourWhenTheThemeEnablesIt() {
        // the dark theme enables the overlay: surface #121212 is lightened as Material's own provider does
        Context dark = themed(R.style.Theme_MaterialComponents);
        ElevationOverlay overlay = new ElevationOverlay(dark);
        ElevationOverlayProvider material = new ElevationOverlayProvider(dark);
        int surface = 0xFF121212;
        float elevation = dp(dark, 8);
        assertTrue(overlay.isEnabled());
        int lifted = overlay.apply(surface, elevation);
        assertEquals(material.compositeOverlayIfNeeded(surface, elevation), lifted);
        assertTrue(Color.red(lifted) > 0x12);
        // the caller's alpha is kept
        assertEquals((lifted & 0xFFFFFF) | 0x80000000, overlay.apply(0x80121212, elevation));
        // A colour other than the theme's surface comes back unchanged, and so does the surface at
        // zero elevation.
        assertEquals(Color.RED, overlay.apply(Color.RED, elevation));
        assertEquals(surface, overlay.apply(surface, 0));

        // the light theme disables it: apply leaves the surface alone, compositeOverlay still blends
        Context light = themed(R.style.Theme_MaterialComponents_Light);
        ElevationOverlay off = new ElevationOverlay(light);
        assertFalse(off.isEnabled());
        assertEquals(Color.WHITE, off.apply(Color.WHITE, elevation));
        // compositeOverlay ignores the theme switch and blends just like the provider's method of
        // the same name.
        assertEquals(new ElevationOverlayProvider(light).compositeOverlay(Color.WHITE, elevation),
                off.compositeOverlay(Color.WHITE, elevation));
    }
}
