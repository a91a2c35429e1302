package com.Daltalin.hatimiraqi2018;

import android.app.Application;

/**
 * Stand-in for the base application of the push-notification service: an Application that
 * registers nothing.
 */
public class AirBopApplication extends Application {
}
