package com.Daltalin.hatimiraqi2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio136646Test {
	private ScreenDriver driver;
	private Audio136646 screen;

	@Before
	public void open() throws Exception {
		driver = new ScreenDriver();
		screen = driver.open(Audio136646.class, R.string.Audio136646_activity_title);
	}

	@Test
	public void opensFromTheLauncherAndListsItsExpandedPlaylist() {
		assertEquals(3, driver.rows().getAdapter().getItemCount());
		assertEquals("Tone A", driver.rowTitle(0));
		assertEquals("Tone C", driver.rowTitle(2));
	}

	@Test
	public void tapOnARowPlaysIt() {
		driver.tapRow(1);
		assertTrue(driver.audio.isPlaying());
		assertEquals("Tone B (Playing)", driver.text(R.id.track_title));
		assertEquals("0:10", driver.text(R.id.time_total));
	}
}
