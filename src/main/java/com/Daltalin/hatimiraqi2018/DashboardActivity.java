package com.Daltalin.hatimiraqi2018;

/**
 * Base of the dashboard screens: an app screen without a parent to return to.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
