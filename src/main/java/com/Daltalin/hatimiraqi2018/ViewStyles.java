package com.Daltalin.hatimiraqi2018;

/** The attribute arrays of the custom views, as res/values/attrs.xml declares them. */
final class ViewStyles {
	static final class styleable {
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
		static final int[] TintableImageView = R.styleable.TintableImageView;
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
