package app.drawable;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * A helper class for handling drawable tinting, especially for compatibility.
 */
public final class TintHelper {

    /**
     * Prepares a drawable for tinting and applies the given mode.
     * Handles API level differences for mutating drawables.
     *
     * @param drawable The drawable to tint.
     * @param tintList Decides whether the drawable is wrapped for tinting.
     * @param filterMode The tint mode to apply, may be null.
     * @return The wrapped drawable when a tint list is given, otherwise {@code drawable}.
     * Null if drawable is null.
     */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList tintList, PorterDuff.Mode filterMode) {
        // True below API 23
        boolean originalDrawableWasMutable = Build.VERSION.SDK_INT < 23;

        if (drawable != null) {
            if (tintList != null) {
                // Wrap the drawable to ensure it can be modified
                drawable = DrawableCompat.wrap(drawable);
                // Mutate so that changes do not affect other users of the drawable
                drawable = drawable.mutate();
                // Set the tint mode
                if (filterMode != null) {
                    DrawableCompat.setTintMode(drawable, filterMode);
                }
            } else {
                // Without a tint list the drawable is only mutated below API 23
                boolean shouldMutate = (originalDrawableWasMutable && tintList == null);
                if (shouldMutate) {
                    drawable.mutate();
                }
            }
        }

        return drawable;
    }
}
