/*
 * A LinearLayout panel that fades out over a configurable duration and then sets itself to GONE.
 * The constructor reads the duration from the styleable attributes, loads the fade animation and
 * attaches the listener whose end callback hides the panel. SavedState parcels one int after the
 * base view state.
 */
package com.CaldeTec.Hits;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import unnamed.LibraryResources;

public class SlidingPanel extends LinearLayout {
    /**
     * Fade length in milliseconds; 300 unless the layout sets the attribute.
     */
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            // The panel gives up its layout space once the fade ends.
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    public SlidingPanel(Context c, AttributeSet attrs) {
        super(c, attrs);
        // Index 0 is the first attribute of the SlidingPanel styleable; the array is recycled as
        // soon as that value is read.
        TypedArray array = c.obtainStyledAttributes(attrs, LibraryResources.styleable.SlidingPanel, 0, 0);
        this.duration = array.getInt(0, 300);
        array.recycle();
        // Each panel loads its own animation instance, so its duration and listener do not affect
        // other panels.
        this.fadeAnimation = AnimationUtils.loadAnimation(c, R.anim.fade);
        this.fadeAnimation.setDuration(this.duration);
        this.fadeAnimation.setAnimationListener(this.animationListener);
    }

    static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

            @Override
            public SavedState createFromParcel(Parcel in) {
                // The byte argument only selects the package-private constructor that forwards to
                // the private one.
                return new SavedState(in, (byte) 0);
            }
        };
        int state;

        SavedState(Parcel in, byte ignored) {
            this(in);
        }

        /**
         * Fields are read in the order writeToParcel writes them: the base state first, then the
         * int.
         */
        private SavedState(Parcel in) {
            super(in);
            this.state = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.state);
        }
    }
}
