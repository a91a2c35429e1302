package com.Daltalin.hatimiraqi2018;

/** The same attribute arrays as ViewStyles.styleable. */
final class ViewAttributes {
	static final class Styleable {
		static final int[] AspectRatioImageView = ViewStyles.styleable.AspectRatioImageView;
	}
}
