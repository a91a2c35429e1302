/*
 * Launcher screen: lists the titles of six playlist screens and About, and opens the matching
 * screen when a row is tapped.
 */
package com.Daltalin.hatimiraqi2018;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the playlist screens and About, and opens the one tapped.
 */
public class DashboardMainActivity extends ActionBarListDashboardActivity {

	/**
	 * SCREENS and TITLES pair up by position. Both must keep the same length and order, because a
	 * tapped row's position indexes SCREENS.
	 */
	static final Class<?>[] SCREENS = { Audio136646.class, Audio136648.class, Audio136650.class, Audio136651.class, Audio136652.class, Audio136653.class, AndromoAboutActivity.class };
	static final int[] TITLES = { R.string.Audio136646_activity_title, R.string.Audio136648_activity_title, R.string.Audio136650_activity_title, R.string.Audio136651_activity_title, R.string.Audio136652_activity_title, R.string.Audio136653_activity_title, R.string.about };

	@Override
	protected void setContentView() {
		setContentView(R.layout.dashboard);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		// The activity itself is the click listener, through onItemClick below.
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent(this, SCREENS[position]));
	}
}
