package app.task;

import android.view.View;

import compat.ViewAnimation;

import java.util.WeakHashMap;

public final class ShowViewAction extends helper.DialogHelper {
    public final FadeHost host;

    public ShowViewAction(FadeHost host) {
        super();
        this.host = host;
    }

    @Override
    public final void onAnimationStart() {
        FadeHost host = this.host;
        host.fadeView.setVisibility(View.VISIBLE);
        if (host.fadeView.getParent() instanceof View) {
            View parent = (View) host.fadeView.getParent();
            WeakHashMap<View, ViewAnimation> map = compat.ViewHelper.animators;
            compat.ViewHelper.InsetsApi.requestApplyInsets(parent);
        }
    }

    @Override
    public final void onAnimationEnd() {
        FadeHost host = this.host;
        host.fadeView.setAlpha(1.0f);
        host.fadeAnimation.setListener(null);
        host.fadeAnimation = null;
    }
}
