/*
 * A TextView that always reports itself focused and passes only focus gains to TextView, so
 * focus-dependent behaviour such as a marquee keeps running when the view or its window loses
 * focus.
 */
package com.CaldeTec.Hits;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reporting focus regardless of real focus is what keeps TextView treating the text as
     * focused.
     */
    public boolean isFocused() {
        return true;
    }

    /**
     * Focus losses are dropped, so TextView never runs its lost-focus handling.
     */
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    public void onWindowFocusChanged(boolean focused) {
        if (focused)
            super.onWindowFocusChanged(focused);
    }
}
