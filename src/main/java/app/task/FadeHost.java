/*
 * Pairs a view to be faded with the animator driving its fade; both fields start null.
 */
package app.task;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorCompat;

/**
 * フェード表示するビューと、そのアニメーション
 */
public class FadeHost {
    public View fadeView;
    public ViewPropertyAnimatorCompat fadeAnimation;
}
