/*
 * ImageView that reads its sizing attributes once in the constructor and uses them in onMeasure.
 * It first takes the space the parent offers minus padding. It then may shrink that space to a
 * ratio of the size of a named ancestor view. For the axes chosen by adjustAxes, it sets an
 * EXACTLY size from the drawable's intrinsic aspect ratio. Without a drawable, adjusted axes or a
 * usable intrinsic size, it measures as a plain ImageView.
 */
package com.Daltalin.hatimiraqi2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to keep the drawable's aspect ratio, optionally limited
 * to a ratio of the size of an ancestor reference view.
 */
public class AspectRatioImageView extends ImageView
{

	/**
	 * Both flags are false when adjustAxes is absent, because its default is 0.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * -1, the default, means no reference view, and the ancestor search is skipped.
	 */
	private final int referenceViewId;
	/**
	 * The ratios multiply the reference view's size. They default to 1.0, and when both are 1.0
	 * the search is skipped even if a reference id is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjustAxes is a bit set. 0x1 adjusts the width and 0x2 adjusts the height, so a value
		// of 3 turns on both.
		adjustWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjustAxes, 0) & 0x1) == 0x1;
		adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjustAxes, 0) & 0x2) == 0x2;
		referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_xRatio, 1.0f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_yRatio, 1.0f);
		// Recycled only after every attribute has been read, since a recycled TypedArray must not
		// be used again.
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize;
		int heightSize;

		widthSize = MeasureSpec.getSize(widthMeasureSpec);
		heightSize = MeasureSpec.getSize(heightMeasureSpec);
				
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		// The space left for the image itself. With a spec size of 500 and 20 px of padding on
		// each side, maxWidth is 460.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// Find reference view
		if( referenceViewId != -1 &&
				(widthRatio != 1.0 || heightRatio != 1.0 ) )
		{
			// Walks up the parents to the first ancestor with the reference id. The search stops
			// there even if that ancestor has no layout params, and at the first parent that is
			// not a view.
			for( View v = parentView( this ); v != null; v = parentView( v ) )
			{
				if( v.getId() == referenceViewId )
				{
					ViewGroup.LayoutParams params = v.getLayoutParams();

					if( params != null )
					{
						double viewWidth;
						// A positive width is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT
						// are negative, so they fall back to the measured width, which is 0 before
						// the view's first measure.
						if( params.width > 0 )
						{
							viewWidth = params.width;
							viewWidth *= widthRatio;
							viewWidth -= paddingWidth;
						}
						else
						{
							viewWidth = v.getMeasuredWidth();
							viewWidth *= widthRatio;
							viewWidth -= paddingWidth;
						}

						double viewHeight;
						if( params.height > 0 )
						{
							viewHeight = params.height;
							viewHeight *= heightRatio;
							viewHeight -= paddingHeight;
						}
						else
						{
							viewHeight = v.getMeasuredHeight();
							viewHeight *= heightRatio;
							viewHeight -= paddingHeight;
						}

						// The reference only ever shrinks the limits. For example, with maxWidth
						// 1000, no padding, a reference fixed at 800 px and xRatio 0.5, viewWidth
						// is 400 and maxWidth becomes 400. A non-positive result leaves the limit
						// alone.
						if(      viewHeight > 0                    && maxHeight > viewHeight )
							maxHeight = viewHeight;
						if(      viewWidth > 0                     && maxWidth > viewWidth )
							maxWidth = viewWidth;
					}

					break;
				}
			}
		}

		Drawable d = getDrawable();

		if( d != null )
		{
			double imageWidth;
			double imageHeight;
			double outputRatio;

			// Both axes use the smaller of the two fit factors, so the image fits inside both
			// limits. For example, a 200x100 drawable with limits 400x300 gives factors 2.0 and
			// 3.0, so the result is 400x200 plus padding. The +0.5 rounds to the nearest pixel.
			if( adjustWidth && adjustHeight )
			{
				imageWidth = d.getIntrinsicWidth();
				imageHeight = d.getIntrinsicHeight();

				// Drawables with no intrinsic size report -1, which falls through to default
				// measuring.
				if( imageWidth > 0 && imageHeight > 0 )
				{
					// These locals shadow the fields of the same name; the fields were already
					// applied to the limits above.
					double widthRatio = Math.abs( maxWidth / imageWidth );
					double heightRatio = Math.abs( maxHeight / imageHeight );
					outputRatio = Math.min( widthRatio, heightRatio );
					super.onMeasure( 
						MeasureSpec.makeMeasureSpec((int)( imageWidth * outputRatio + 0.5 ) + paddingWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)( imageHeight * outputRatio + 0.5 ) + paddingHeight, MeasureSpec.EXACTLY) );
				}
				else
				{
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
				}
			}
			else
			if( adjustWidth )
			{
				// The width spec is passed through unchanged and only the height is derived from
				// maxWidth. A 600x400 drawable with maxWidth 300 gets height 200 plus padding. If
				// the reference capped maxWidth, the height follows the capped value.
				imageWidth = d.getIntrinsicWidth();
				if( imageWidth > 0 )
				{
					super.onMeasure( 
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int)( (maxWidth * d.getIntrinsicHeight() / imageWidth) + 0.5 ) + paddingHeight, MeasureSpec.EXACTLY) );
				}
				else
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
			}
			else
			if( adjustHeight )
			{
				// Mirror of the width case. A 600x400 drawable with maxHeight 200 gets width 300
				// plus padding, while the height spec is kept.
				imageHeight = d.getIntrinsicHeight();

				if( imageHeight > 0 )
				{
					super.onMeasure( 
						MeasureSpec.makeMeasureSpec((int)(( d.getIntrinsicWidth() * maxHeight / imageHeight ) + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
						heightMeasureSpec );
				}
				else
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
			}
			else
				super.onMeasure( widthMeasureSpec, heightMeasureSpec );
		}
		else
			super.onMeasure( widthMeasureSpec, heightMeasureSpec );
	}
	
	/**
	 * Returns null at the top of the hierarchy, where the parent is not a View, which ends the
	 * ancestor walk.
	 */
	private static View parentView( View v )
	{
		return v.getParent() instanceof View ? (View) v.getParent() : null;
	}
}
