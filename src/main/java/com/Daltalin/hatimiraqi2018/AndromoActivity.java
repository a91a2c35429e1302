/*
 * Base activity that the app's screens extend. onCreate has the subclass set its layout, then
 * makes the R.id.toolbar view the support action bar and shows Up when isParentReachable allows
 * it. onPostCreate reads the theme's colorPrimary and the controls tint and passes both to
 * onToolbarSwatchReady, so subclasses can colour their views once those views exist. An Up press
 * starts the intent built by getParentIntent and then finishes this screen. The remaining hooks
 * return fixed defaults for subclasses to override.
 */
package com.Daltalin.hatimiraqi2018;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: a toolbar as the support action bar, the content view hook, and Up
 * navigation to the first parent class named by getParentClassNamesArray that the app declares.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Stays null when the layout has no R.id.toolbar view. Then, as when isToolbarEnabled is
	 * false, no support action bar is installed here.
	 */
	protected Toolbar toolbar;

	/** Tells whether a screen's parent can be reached; the key names the theme the screen uses. */
	public static class ParentReachabilityChecker {
		public boolean isReachable(AndromoActivity activity, String themeKey) {
			return activity.getParentIntent() != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass layout must be in place before the lookup below, or findViewById finds no
		// toolbar.
		setContentView();
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			// getSupportActionBar cannot be null here, because setSupportActionBar was just given
			// a toolbar.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screens' views exist only after their onCreate, so the colours are handed on here.
		TypedArray colors = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
		// The default -1 comes back when the theme sets no colorPrimary.
		int toolbarColor = colors.getColor(0, -1);
		colors.recycle();
		onToolbarSwatchReady(toolbarColor, ContextCompat.getColor(this, R.color.controls_tint));
	}

	/** Sets this screen's layout. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showOverflow) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			startActivity(getParentIntent());
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The first parent class named by getParentClassNamesArray that this app declares. */
	Intent getParentIntent() {
		String[] classNames = getParentClassNamesArray();
		if (classNames != null) {
			for (String className : classNames) {
				ComponentName parent = new ComponentName(this, className);
				try {
					// getActivityInfo throws NameNotFoundException for a class the manifest does
					// not declare, which moves the loop on to the next name.
					getPackageManager().getActivityInfo(parent, 0);
					// CLEAR_TOP with SINGLE_TOP brings a running parent forward instead of
					// stacking a new copy of it.
					return new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				} catch (PackageManager.NameNotFoundException e) {
					// not declared: try the next name
				}
			}
		}
		return null;
	}

	public String[] getParentClassNamesArray() {
		return null;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return null;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Called with the toolbar's colour and the controls' tint; -1 stands for none. */
	protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
	}
}
