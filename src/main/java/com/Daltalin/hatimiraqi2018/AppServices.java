/*
 * The nested holder creates the single instance the first time Holder.INSTANCE is read.
 */
package com.Daltalin.hatimiraqi2018;

/**
 * The app's services singleton, created at start-up after AppInitializer has run.
 */
public class AppServices {
	static class Holder {
		static final AppServices INSTANCE = new AppServices();
	}
}
