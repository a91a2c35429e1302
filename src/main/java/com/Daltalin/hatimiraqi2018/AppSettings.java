/*
 * The single instance is created when Holder.INSTANCE is first read.
 */
package com.Daltalin.hatimiraqi2018;

/**
 * The app's settings singleton, created at start-up.
 */
public class AppSettings {
	static class Holder {
		static final AppSettings INSTANCE = new AppSettings();
	}
}
