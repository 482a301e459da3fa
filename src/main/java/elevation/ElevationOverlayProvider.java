/*
 * Tints surface-colored values with an elevation overlay, using colors and an enabled flag
 * resolved once from the context's theme, plus the display density. applyElevationOverlay is the
 * entry point. It passes a color on only when its opaque form matches the theme surface.
 * compositeElevationOverlay then derives a fraction from the elevation, blends in the overlay
 * color, may add a faint accent layer and restores the caller's alpha.
 */
package elevation;

import android.content.Context;
import android.graphics.Color;

import net.zaldatec.new_video_alarm.R;

import com.google.android.material.color.MaterialColors;

import com.google.android.material.resources.MaterialAttributes;

import androidx.core.graphics.ColorUtils;

public final class ElevationOverlayProvider {
    /**
     * Rounds to 5 and serves as the accent layer's alpha out of 255.
     */
    public static final int ELEVATION_DEFAULT = (int) Math.round(5.1000000000000005);
    public final boolean enabled;
    public final int overlayColor;
    public final int accentColor;
    public final int surfaceColor;
    public final float density;

    public ElevationOverlayProvider(Context context) {
        this.enabled = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled,
                false);
        this.overlayColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
        this.accentColor = MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor,
                0);
        this.surfaceColor = MaterialColors.getColor(context, R.attr.colorSurface, 0);
        this.density = context.getResources().getDisplayMetrics().density;
    }

    // Overlay strength grows logarithmically with the elevation in dp, capped at 1.
    private float calculateOverlayAlphaFraction(float elevation) {
        if (this.density <= 0.0F || elevation <= 0.0F) {
            return 0.0F;
        }
        // Elevation arrives in pixels. For example, 8 px at density 2 is 4 dp; log1p(4) is about
        // 1.61, giving (1.61*4.5+2)/100, about 0.092.
        float dp = elevation / this.density;
        return Math.min(((float)Math.log1p(dp) * 4.5F + 2.0F) / 100.0F, 1.0F);
    }

    private int compositeElevationOverlay(int color, float elevation) {
        float fraction = calculateOverlayAlphaFraction(elevation);
        int alpha = Color.alpha(color);
        // Blending over the fully opaque color keeps a translucent input from skewing the mix; the
        // original alpha is put back at the end.
        int overlaid = MaterialColors.layer(ColorUtils.setAlphaComponent(color, 255),
                this.overlayColor, fraction);

        // Zero elevation gives fraction 0, so no accent is added.
        if (fraction > 0.0F && this.accentColor != 0) {
            overlaid =
                    ColorUtils.compositeColors(
                            ColorUtils.setAlphaComponent(this.accentColor, ELEVATION_DEFAULT),
                            overlaid);
        }

        return ColorUtils.setAlphaComponent(overlaid, alpha);
    }

    public final int applyElevationOverlay(int color, float elevation) {
        if (this.enabled && ColorUtils.setAlphaComponent(color, 255) == this.surfaceColor) {
            return compositeElevationOverlay(color, elevation);
        }

        return color;
    }
}
