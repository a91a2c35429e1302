/*
 * A LinearLayout panel that takes its slide duration from the SlidingPanel XML attributes,
 * defaulting to 300, and loads the fade animation when it is built. A shared animation listener
 * hides the panel once an animation ends. SavedState stores a visibility value in a Parcel after
 * the superclass state.
 */
package com.Daltalin.hatimiraqi2018;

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
	/**
	 * Holds the default in milliseconds until the constructor overwrites it with the XML value.
	 */
	private int duration = 300;
	private boolean animating = false;
	private Animation hideAnimation = null;
	
	/**
	 * Setting GONE at the end, not INVISIBLE, also takes the panel out of layout so its space is
	 * freed.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override public final void onAnimationStart(Animation animation) {}
		@Override public final void onAnimationRepeat(Animation animation) {}
		@Override public final void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}
	};
	
	public SlidingPanel(Context context , AttributeSet attrs) {
		super(context , attrs);
		
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0 , 0);
		// Falls back to 300 ms when the attribute is absent.
		duration = attributes.getInt(R.styleable.SlidingPanel_slideDuration, 300);
		// The TypedArray must be recycled only after every value is read from it.
		attributes.recycle();
        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	/**
	 * The constructor and writeToParcel must use the same order, superclass state first and then
	 * the visibility int, or the read gets the wrong bytes.
	 */
	static class SavedState extends BaseSavedState {
	    int visibility;
	    private SavedState(Parcel in) {
	      super(in);
	      this.visibility = in.readInt();
	    }
	    @Override
	    public void writeToParcel(Parcel out, int flags) {
	      super.writeToParcel(out, flags);
	      out.writeInt(visibility);
	    }
	    /**
	     * Parcelable needs this static CREATOR to rebuild the state when it is restored.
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
