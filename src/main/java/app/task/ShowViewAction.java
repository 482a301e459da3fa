/*
 * Listens to a fade-in animation: at the start it shows the host's view and asks its parent for
 * insets; at the end it sets full opacity and detaches itself from the host.
 */
package app.task;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

public final class ShowViewAction extends ViewPropertyAnimatorListenerAdapter {
    public final FadeHost host;

    public ShowViewAction(FadeHost host) {
        super();
        this.host = host;
    }

    @Override
    public final void onAnimationStart(View view) {
        FadeHost host = this.host;
        host.fadeView.setVisibility(View.VISIBLE);
        // Only a parent that is a View can be asked for insets, so any other kind of parent is
        // skipped.
        if (host.fadeView.getParent() instanceof View) {
            View parent = (View) host.fadeView.getParent();
            ViewCompat.requestApplyInsets(parent);
        }
    }

    @Override
    public final void onAnimationEnd(View view) {
        FadeHost host = this.host;
        host.fadeView.setAlpha(1.0f);
        // The listener is cleared before the reference is dropped, so a reused animator no longer
        // calls back here.
        host.fadeAnimation.setListener(null);
        host.fadeAnimation = null;
    }
}
