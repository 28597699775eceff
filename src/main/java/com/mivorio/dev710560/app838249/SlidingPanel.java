/*
 * A LinearLayout that reads an animation duration from its XML attributes (300 ms when absent) and
 * loads a fade animation when it is constructed. It holds a listener that hides the panel once an
 * animation finishes. SavedState carries the panel's visibility through a Parcel after the
 * superclass state.
 */
package com.mivorio.dev710560.app838249;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A LinearLayout with an animation listener that hides the panel
 * once the animation ends.
 */
public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean animating;
	private Animation anim;
	
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        animating = false;
        anim = null;
     // Load duration from XML attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300 when the layout does not set the duration attribute.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();
        anim = AnimationUtils.loadAnimation(context, R.anim.fade);
    }
    
    /**
     * Does nothing until it is passed to an Animation as its listener.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the panel also stops taking up layout space.
            setVisibility(View.GONE);
        }
        
        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationStart(Animation animation) {
        }
    };
    
	static class SavedState extends BaseSavedState {
        int visibility;
    
        private SavedState(Parcel in) {
            super(in);
            // Reads must follow the same order as the writes in writeToParcel: superclass state
            // first, then the visibility int.
            visibility = in.readInt();
        }
    
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }
    
        /**
         * Parcelable requires this static field to rebuild saved instances.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                 = new Parcelable.Creator<SavedState>() {
             
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
    
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
