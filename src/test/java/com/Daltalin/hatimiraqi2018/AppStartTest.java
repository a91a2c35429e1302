/*
 * Robolectric tests of the launch path. startLauncher finds the launcher activity through the
 * package's launch intent, and entries lays out its list so that row views exist. The tests check
 * that the last entry is About and that clicking it starts AndromoAboutActivity. They also check
 * that the About screen shows its title, version and developer, and that it finishes on Up.
 */
package com.Daltalin.hatimiraqi2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** Starts the launcher named by the manifest's launcher intent and prints what it lists. */
	static Activity startLauncher() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class is loaded by name so the test needs no compile-time link to the launcher
		// activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, launch).setup().get();
	}

	static ListView entries(Activity launcher) {
		ListView list = launcher.findViewById(android.R.id.list);
		// A ListView creates no child views until it is laid out, and without this getChildAt in
		// the click test would return null.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 4000);
		return list;
	}

	@Test
	public void launcherListsItsScreensAndOpensAbout() throws Exception {
		Activity launcher = startLauncher();
		ListView list = entries(launcher);
		System.out.println(((AppCompatActivity) launcher).getSupportActionBar().getTitle());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("  " + list.getAdapter().getItem(i));
		}
		// About is expected last, whatever entries come before it.
		int about = list.getAdapter().getCount() - 1;
		assertEquals("About", list.getAdapter().getItem(about));

		// Clicking About should start AndromoAboutActivity, which getNextStartedActivity then
		// reports.
		list.performItemClick(list.getChildAt(about), about, about);
		Intent opened = Shadows.shadowOf(launcher).getNextStartedActivity();
		assertEquals(AndromoAboutActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void aboutShowsTitleWithAppNameAndVersion() {
		AndromoAboutActivity about = Robolectric.setupActivity(AndromoAboutActivity.class);
		assertEquals("About Audio Playlists", about.getSupportActionBar().getTitle());
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.app_developer)).isShown());

		Shadows.shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());
	}
}
