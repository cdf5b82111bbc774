/*
 * A FrameLayout that stores the system-window insets it receives and paints a scrim drawable over
 * those edge strips, on top of its children. The drawable comes from styled attributes.
 * fitSystemWindows saves the insets and turns drawing on when a drawable exists, and draw paints
 * the strips after super.draw so they cover child content. Attach and detach connect the
 * drawable's callback to this view.
 */
package com.CaldeTec.Hits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import unnamed.R;
import unnamed.ViewHelper;

public class ScrimInsetsFrameLayout extends FrameLayout
{

    private Drawable scrimDrawable;

    private Rect scrimBounds = new Rect();

    /**
     * Null until the first fitSystemWindows call, and draw paints nothing while it is null.
     */
    private Rect insets;

    public ScrimInsetsFrameLayout (Context context)
    {
        super (context);
        readAttributes (context, null, 0);
    }

    public ScrimInsetsFrameLayout (Context context, AttributeSet attrSet)
    {
        super (context, attrSet);
        readAttributes (context, attrSet, 0);
    }

    public ScrimInsetsFrameLayout (Context context, AttributeSet attrSet, int defStyle)
    {
        super (context, attrSet, defStyle);
        readAttributes (context, attrSet, defStyle);
    }

    private void readAttributes (Context context, AttributeSet attrSet, int defStyle)
    {
        // Index 0 is the first attribute of the ScrimInsetsFrameLayout styleable.
        final TypedArray typedArray = context.obtainStyledAttributes (attrSet, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null)
            return;
        scrimDrawable = typedArray.getDrawable (0);
        typedArray.recycle ();
        // Drawing stays off until insets arrive.
        setWillNotDraw (true);
    }

    @Override
    public void draw (Canvas canvas)
    {
        super.draw (canvas);

        int width = getWidth ();
        int height = getHeight ();

        // Left and right strips run only between the top and bottom insets, so corners are painted
        // once. For example, with a 1080x1920 view and insets top 72, bottom 144, left 0, right 0,
        // the strips are (0,0,1080,72), (0,1776,1080,1920), and an empty left and right.
        if (insets != null && scrimDrawable != null)
        {
            int sc = canvas.save ();
            // Offsetting by the scroll position keeps the strips on the visible edges when the
            // content scrolls.
            canvas.translate (getScrollX (), getScrollY ());
            // Top
            scrimBounds.set (0, 0, width, insets.top);
            scrimDrawable.setBounds (scrimBounds);
            scrimDrawable.draw (canvas);
            // Bottom
            scrimBounds.set (0, height - insets.bottom, width, height);
            scrimDrawable.setBounds (scrimBounds);
            scrimDrawable.draw (canvas);
            // Left
            scrimBounds.set (0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds (scrimBounds);
            scrimDrawable.draw (canvas);
            // Right
            scrimBounds.set (width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds (scrimBounds);
            scrimDrawable.draw (canvas);
            // Restoring to the saved count undoes the translation for whatever draws after this
            // view.
            canvas.restoreToCount (sc);
        }
    }
    
    /**
     * super is not called, so the insets are not applied as padding; returning true reports them
     * consumed.
     */
    protected boolean fitSystemWindows (Rect systemInsets)
    {
        insets = new Rect(systemInsets);
        // Drawing is enabled only when there is a drawable to paint.
        setWillNotDraw(scrimDrawable == null);
        ViewHelper.postInvalidate(this);
        return true;
    }
    
    protected void onAttachedToWindow ()
    {
        super.onAttachedToWindow ();
        // The callback lets the drawable ask this view to redraw, and it is cleared on detach so
        // the drawable no longer holds the view.
        if (scrimDrawable != null)
            scrimDrawable.setCallback (this);
    }
    
    protected void onDetachedFromWindow ()
    {
        super.onDetachedFromWindow ();
        if (scrimDrawable != null)
            scrimDrawable.setCallback (null);
    }
    
    public void setOnInsetsCallback (OnInsetsCallback callback)
    {
        insetsCallback = callback;
    }

    public static interface OnInsetsCallback {
    }

    private OnInsetsCallback insetsCallback;

}
