package app.color;

import android.content.Context;
import android.graphics.Color;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

/**
 * A helper class for applying an overlay color when using a color surface.
 *
 * <p>When the theme enables the elevation overlay, surface colors are composited with the theme's
 * overlay color, with an alpha depending on elevation.
 */
public class ElevationOverlay {
  private final int overlayColor;
  private final int backgroundColor;
  // Display density, used to convert an elevation to dp.
  private final float displayDensity;
  // Whether the theme enables the elevation overlay.
  private final boolean isThemeElevationOverlayEnabled;


  public ElevationOverlay(Context context) {
    isThemeElevationOverlayEnabled =
        MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
    // Any of these attributes that the theme doesn't define falls back to the default given here.
    // The values are read once, so later theme changes are not seen.
    overlayColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
    backgroundColor = MaterialColors.getColor(context, R.attr.colorSurface, 0);
    displayDensity = context.getResources().getDisplayMetrics().density;
  }

  private boolean isSurfaceColor(int color) {
    return androidx.core.graphics.ColorUtils.setAlphaComponent(color, 255) == backgroundColor;
  }

  /** Returns the alpha value between 0 and 1 (inclusive) based on the given elevation. */
  public float computeOverlayAlpha(float elevation) {
        // A non-positive density or elevation gives no overlay and also avoids dividing by zero.
        if (displayDensity <= 0 || elevation <= 0) {
            return 0;
        }

        float offsetElevation = elevation / displayDensity; // dp
        // The elevation is converted to dp. For example, 1dp gives (4.5·ln 2 + 2)/100 ≈ 0.051 and
        // 8dp gives (4.5·ln 9 + 2)/100 ≈ 0.119. The cap at 1 is only reached at very large
        // elevations.
        float alpha = Math.min((4.5f * (float) Math.log1p(offsetElevation) + 2f) / 100, 1);
        return alpha;
    }

  /**
   * {@code backgroundColor} with an overlay opacity calculated based on {@code elevation} will be
   * returned.
   */
  public int compositeOverlay(int backgroundColor, float elevation) {
    float overlayAlphaFraction = computeOverlayAlpha(elevation);
    // The caller's alpha is kept here and put back on the blended result at the end.
    int backgroundAlpha = Color.alpha(backgroundColor);
    backgroundColor = androidx.core.graphics.ColorUtils.setAlphaComponent(backgroundColor, 255);
    int compositeColor =
        MaterialColors.layer(backgroundColor, overlayColor, overlayAlphaFraction);
    return androidx.core.graphics.ColorUtils.setAlphaComponent(compositeColor, backgroundAlpha);
  }

  /**
   * If the overlay is enabled and {@code backgroundColor}, ignoring its alpha, is the theme's
   * surface color, the overlaid color is returned, otherwise {@code backgroundColor} is returned.
   */
  public int apply(int backgroundColor, float elevation) {
    if (!isThemeElevationOverlayEnabled || !isSurfaceColor(backgroundColor)) {
      return backgroundColor;
    }
    return compositeOverlay(backgroundColor, elevation);
  }

  /** Returns if current theme has ElevationOverlay enabled */
  public boolean isEnabled() {
      return isThemeElevationOverlayEnabled;
  }
}
