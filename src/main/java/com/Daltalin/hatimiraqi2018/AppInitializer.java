/*
 * Marks in a static flag that the start-up step has run.
 */
package com.Daltalin.hatimiraqi2018;

/**
 * Start-up step run between the settings and the services singletons.
 */
final class AppInitializer {
	static boolean initialized;

	static void initialize() {
		initialized = true;
	}
}
