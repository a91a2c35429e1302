/*
 * Checks Playlist and AudioItem without any service. Playlists of t0.wav, t1.wav and so on are
 * built through the expander and stepped with walk to see how advance and previous follow repeat
 * and shuffle. They are also written and reread through PlaylistFile, compared by identity and by
 * content, and an item is sent through a Parcel.
 */
package com.Daltalin.hatimiraqi2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.Daltalin.hatimiraqi2018.Playlist.AdvanceReason;
import com.Daltalin.hatimiraqi2018.Playlist.RepeatMode;
import com.Daltalin.hatimiraqi2018.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The playlist rules the screens and the playback service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Each file name doubles as title and description; a single asset type entry is passed for all
	 * the tracks.
	 */
	static Playlist playlist(int tracks) {
		String[] files = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			files[i] = "t" + i + ".wav";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Screen/list", "List");
		return expander.expand(files, files, files, new String[] { "asset" }).build();
	}

	/** Steps through the playlist: '>' advances by hand, '=' as a track completes, '<' goes back. */
	static String walk(Playlist playlist, String steps) {
		StringBuilder seen = new StringBuilder();
		for (char step : steps.toCharArray()) {
			// advance and previous return false when they cannot move; the index is recorded
			// anyway, prefixed with '!'.
			boolean moved = step == '<' ? playlist.previous()
					: playlist.advance(step == '>' ? AdvanceReason.MANUAL : AdvanceReason.TRACK_COMPLETED);
			seen.append(moved ? "" : "!").append(playlist.getCurrentIndex()).append(' ');
		}
		return seen.toString().trim();
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		Playlist playlist = playlist(3);
		assertEquals(-1, playlist.getCurrentIndex());
		// Trace: from -1, > gives 0, > gives 1, = gives 2, > fails at the end, then < gives 1, <
		// gives 0 and < fails at the start.
		assertEquals("0 1 2 !2 1 0 !0", walk(playlist, ">>=><<<"));

		playlist.repeatMode = RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(2);
		// Under ONE_TRACK, = stays on 2, > still moves on and wraps to 0, and < wraps back to 2.
		assertEquals("2 0 2 2", walk(playlist, "=><="));

		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		// Under ALL_TRACKS, completion at 2 wraps to 0, previous wraps from 0 to 2, and then goes
		// to 1.
		assertEquals("0 2 1", walk(playlist, "=<<"));
		assertTrue(playlist.isCurrentIndex(1));
		assertEquals("t1.wav", playlist.getCurrentItem().uri);
	}

	@Test
	public void shufflePlaysEveryTrackOnceAndKeepsItsOrderThroughAFile() throws Exception {
		Playlist playlist = playlist(10);
		Playlist sameTracks = playlist(10);
		playlist.setCurrentIndex(3);
		playlist.shuffleMode = ShuffleMode.SHUFFLE;
		playlist.shuffle();
		assertTrue(playlist.isSameOrder(playlist));
		// The current track 3 leads the shuffled order, so it cannot match a fresh list that
		// starts at 0.
		assertFalse(playlist.isSameOrder(sameTracks));

		Playlist.PlaylistFile file = new Playlist.PlaylistFile(playlist);
		file.write(app, "shuffled.json");
		Playlist.PlaylistFile reread = new Playlist.PlaylistFile();
		reread.open(app, "shuffled.json");
		// The shuffled order survives a write and a reread.
		assertTrue(playlist.isSameOrder(reread.readPlaylist(app)));

		// The current track leads the new order; the other nine follow once each, then it ends.
		Set<Integer> played = new HashSet<>();
		for (int i = 0; i < 9; i++) {
			assertTrue(playlist.advance(AdvanceReason.MANUAL));
			played.add(playlist.getCurrentIndex());
		}
		assertFalse(played.contains(3));
		assertEquals(9, played.size());
		// After the nine other tracks the shuffled pass is over, and with repeat off advance
		// refuses.
		assertFalse(playlist.advance(AdvanceReason.MANUAL));

		playlist.shuffleMode = ShuffleMode.SEQUENTIAL;
		playlist.setCurrentIndex(3);
		// Back in SEQUENTIAL, advancing from 3 follows file order.
		assertEquals("4 5", walk(playlist, ">>"));
	}

	@Test
	public void aReloadedPlaylistIsTheSamePlaylistButNotTheSameObject() throws Exception {
		Playlist playlist = playlist(3);
		new Playlist.PlaylistFile(playlist).write(app, "p.json");
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.open(app, "p.json");
		Playlist reloaded = file.readPlaylist(app);

		assertTrue(reloaded.isSamePlaylist(playlist));
		assertFalse(reloaded.isSamePlaylist(null));
		assertFalse(reloaded.isSamePlaylist(new Playlist.PlaylistExpander("Other/list", "List").build()));
		assertTrue(playlist.matches((Object) playlist));
		// The cast picks the Object overload, which holds only for the same instance, while
		// isSamePlaylist holds for the reloaded copy.
		assertFalse(reloaded.matches((Object) playlist));
		AudioItem playing = playlist.getItem(2);
		// indexOf looks for that item object, which the reloaded list does not hold; indexOfUri
		// finds the equal track by its uri.
		assertEquals(-1, reloaded.indexOf(playing));
		assertEquals(2, reloaded.indexOfUri(playing.uri));
		assertTrue(AudioItem.isSameTrack(reloaded.getItem(2), playing));
		assertFalse(AudioItem.isSameTrack(null, playing));
		assertFalse(playing.isSameAs(AudioItem.empty()));
		// Past the end, getItem returns null instead of throwing.
		assertEquals(null, reloaded.getItem(3));
	}

	@Test
	public void anAudioItemGoesThroughAParcel() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Screen/list", "List");
		AudioItem item = expander.expand(new String[] { "http://127.0.0.1/live" },
				new String[] { "Radio" }, new String[] { "A stream" }, new String[] { "live" }).build().getItem(0);
		// Optional fields are set after build; album is left unset and reads back as null.
		item.artist = "Artist";
		item.year = "2018";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());

		assertTrue(copy.isSameAs(item));
		assertEquals("Radio|A stream|Artist|null|2018", copy.title + "|" + copy.description + "|" + copy.artist
				+ "|" + copy.album + "|" + copy.year);
		assertTrue(copy.source.isLive());
		assertTrue(copy.showsUri());
		// A live source shows its uri and is neither cacheable nor an asset.
		assertFalse(copy.isCacheable() || copy.isAsset());
	}
}
