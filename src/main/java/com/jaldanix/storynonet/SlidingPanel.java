/*
 * A LinearLayout that appears at once on show() and fades out on hide(), ending GONE when the fade
 * finishes. The fade length comes from an XML attribute (300 ms by default) and is applied to the
 * loaded fade animation on each hide. A flag records whether the panel counts as shown, so hide()
 * does nothing unless show() came first. Visibility is saved with the view state, and on restore
 * the flag is set again from it.
 */
package com.jaldanix.storynonet;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    /**
     * True from show() until the next hide(). hide() returns early while it is false, so a second
     * hide() does not restart a running fade.
     */
    private boolean isShown = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300 when the attribute is not set in the layout.
        this.duration = ta.getInt(R.styleable.SlidingPanel_duration, 300);
        ta.recycle();
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /** Shows the panel at once. */
    public void show() {
        // Stops any fade that is still running before the panel is made visible again.
        clearAnimation();
        setVisibility(VISIBLE);
        this.isShown = true;
    }

    /** Fades the panel out over its duration; it ends gone. */
    public void hide() {
        if (!this.isShown) return;
        this.isShown = false;
        // Set on every hide(), so the attribute value overrides whatever duration the animation
        // resource declares.
        this.fadeAnimation.setDuration(this.duration);
        // Running the animation does not change visibility. The listener sets GONE at the end;
        // without it the panel would reappear after fading.
        this.fadeAnimation.setAnimationListener(this.hideOnEndListener);
        startAnimation(this.fadeAnimation);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.visibility = getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state was produced by onSaveInstanceState in this class.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.visibility);
        // VISIBLE gives true; INVISIBLE or GONE gives false. A panel saved in mid-fade is still
        // VISIBLE, so it comes back shown with the flag true.
        this.isShown = savedState.visibility == VISIBLE;
    }

    /**
     * Adds one int to the view's saved state. The Parcel constructor must read fields in the same
     * order that writeToParcel writes them.
     */
    static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.visibility);
        }
    }

    Animation.AnimationListener hideOnEndListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // Runs when the fade ends, so the panel stops taking layout space once it has faded.
            SlidingPanel.this.setVisibility(GONE);
        }
    };
}
