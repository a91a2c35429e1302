/*
 * Reads a tint ColorStateList from XML, either by resolving a resource id through
 * AppCompatResources or by reading the value directly. It turns that list into a color filter for
 * the current drawable state. A state change reapplies the filter only when the list is stateful.
 * setTintList replaces both the list and the blend mode at runtime, and clears the filter when
 * given null.
 */
package com.Daltalin.hatimiraqi2018;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that applies a color filter from its tint attributes
 * according to the current drawable state.
 */
public class TintableImageView extends ImageView {

	private ColorStateList tintList;
	/**
	 * SRC_IN stays the mode unless setTintList supplies another.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	
    public TintableImageView(Context context, AttributeSet attrs){
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadTintAttributes(context, attrs, defStyle);
    }
    
    private void applyTint() {
        if (tintList != null) {
            // When the list has no entry for the current state, 0 is passed as the color.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }
    
    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
    	// If resolving the tint throws NotFoundException, the view is left without a tint and
    	// keeps tintList null.
    	try {
	    	if (context != null) {
		        TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
		        int tintListId = array.getResourceId(R.styleable.TintableImageView_tint, 0);
		        // An id of 0 means the attribute is missing or holds an inline color. In that case
		        // getColorStateList reads the value itself.
		        if (tintListId != 0) {
		            tintList = AppCompatResources.getColorStateList(context, tintListId);
		        } else {
		            tintList = array.getColorStateList(R.styleable.TintableImageView_tint);
		        }
		        array.recycle();
		        applyTint();
	    	}
    	} catch (Resources.NotFoundException e) { 
    		// silently ignored
    	}
    }
    
    public final void setTintList(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;

        // A null list removes any existing filter, not just the tint.
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }
    
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list has one color, which is already applied, so it is skipped.
        if (tintList != null && tintList.isStateful())
            applyTint();
    }
	
}
