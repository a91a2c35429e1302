/*
 * Measures AspectRatioImageView built from attribute sets over a 200 by 100 bitmap, so the
 * drawable's ratio is 2:1 and each expected size can be traced from it. It also checks that
 * TintableImageView swaps its color filter as its drawable state changes.
 */
package com.Daltalin.hatimiraqi2018;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

	private final Activity activity = Robolectric.setupActivity(Activity.class);

	/**
	 * adjustAxes picks which sides follow the drawable's ratio; referenceView and xRatio are added
	 * only together, naming the limiting ancestor and the fraction of its width allowed.
	 */
	private AspectRatioImageView aspectView(String flags, String reference, String xRatio) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjustAxes, flags);
		if (reference != null) {
			attrs.addAttribute(R.attr.referenceView, reference).addAttribute(R.attr.xRatio, xRatio);
		}
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		// A 200 by 100 bitmap fixes the ratio that every expected size below is derived from.
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		return view;
	}

	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	@Test
	public void aspectRatioViewSizesFromItsDrawable() {
		AspectRatioImageView both = aspectView("width|height", null, null);
		both.measure(exactly(300), exactly(300));
		assertEquals(300, both.getMeasuredWidth());
		// In a 300 by 300 box the 2:1 ratio keeps the width and gives a height of 300 / 2 = 150.
		assertEquals(150, both.getMeasuredHeight());

		AspectRatioImageView width = aspectView("width", null, null);
		width.measure(exactly(300), exactly(40));
		// With the width flag the height follows the width: 300 / 2 = 150, even past the 40 the
		// spec gives.
		assertEquals(150, width.getMeasuredHeight());

		AspectRatioImageView height = aspectView("height", null, null);
		height.measure(exactly(300), exactly(40));
		// With the height flag the width follows the height: 40 × 2 = 80.
		assertEquals(80, height.getMeasuredWidth());
	}

	@Test
	public void aspectRatioViewIsLimitedByItsReferenceAncestor() {
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.toolbar);
		AspectRatioImageView view = aspectView("width|height", "@id/toolbar", "0.5");
		ancestor.addView(view);
		activity.setContentView(ancestor, new FrameLayout.LayoutParams(400, 400));
		view.measure(exactly(300), exactly(300));
		// The ancestor is 400 wide and xRatio is 0.5, so the width is capped at 200 and the height
		// follows at 100.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());

		// A reference id that is no ancestor: the walk ends at the window, and the box stays.
		AspectRatioImageView unrelated = aspectView("width|height", "@id/app_version", "0.5");
		ancestor.addView(unrelated);
		unrelated.measure(exactly(300), exactly(300));
		assertEquals(300, unrelated.getMeasuredWidth());
	}

	@Test
	public void tintableViewTintsByDrawableState() {
		TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet().build());
		ColorStateList tints = new ColorStateList(
				new int[][] { { android.R.attr.state_pressed }, {} }, new int[] { Color.RED, Color.BLUE });
		view.setTintList(tints, PorterDuff.Mode.SRC_IN);
		// With nothing pressed, the empty-state entry (blue) applies; pressing selects the
		// state_pressed entry (red), and a null list removes the filter.
		assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());
		view.setPressed(true);
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
		view.setTintList(null, PorterDuff.Mode.SRC_IN);
		assertEquals(null, view.getColorFilter());
	}
}
