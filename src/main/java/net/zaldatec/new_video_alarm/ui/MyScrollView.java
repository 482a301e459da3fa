/*
 * A ScrollView that can be inflated from layout XML and passes each scroll change on to the base
 * class.
 */
package net.zaldatec.new_video_alarm.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

    /**
     * The (Context, AttributeSet) constructor is the one the layout inflater calls when this view
     * appears in an XML layout.
     */
    public MyScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public final void onScrollChanged(int x, int y, int oldx, int oldy)
    {
        super.onScrollChanged(x, y, oldx, oldy);

        this.getChildAt(0);
    }

    public void setScrollBottomMargin( int pixels ){
    }

    public void setScrollToBottomListener(ScrollToBottomListener listener){
    }

    public interface ScrollToBottomListener {
    }
}
