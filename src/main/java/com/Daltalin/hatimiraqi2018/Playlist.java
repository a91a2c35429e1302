/*
 * Holds a screen's tracks and walks them either in list order or, under SHUFFLE, in the order
 * list, with advance and previous honouring the repeat mode. PlaylistExpander turns a screen's
 * resource arrays into tracks, reading M3U files from the assets or the network, and build copies
 * the result into a new Playlist. PlaylistFile saves a playlist as JSON in private storage
 * together with its save time, and reads it back with its order and current index. The expander
 * and file objects carry volatile flags because the managers work on them from a worker thread and
 * cancel them from the main thread.
 */
package com.Daltalin.hatimiraqi2018;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's tracks, its current track, and the order and repeat mode that advance and previous
 * follow. The tracks keep the order of the screen's arrays; shuffle changes only the order that
 * is walked under ShuffleMode.SHUFFLE.
 *
 * A track of type m3u names a playlist file: one with a scheme (http, https) is read from its
 * address, any other is an asset in the playlist's folder. When the playlist expands, the file's
 * entries take the track's place.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum LoadMode { AUTOMATIC }

	/** MANUAL for the next button; TRACK_COMPLETED when a track has played to its end. */
	public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

	/** The key the screen builds its playlist under, such as "Audio136646/playlist_...". */
	public String id;
	public String title;
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	public String genre;
	public String updated;
	/** The assets folder of the asset tracks: the part of the id before its last '/'. */
	public String folder;
	/** The class name of the screen that built the playlist. */
	public String ownerClassName;
	/**
	 * Read on every move, so switching it takes effect on the next advance or previous without
	 * reshuffling.
	 */
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The playback state of the service that plays this playlist. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	/** Track indices in the order SHUFFLE plays them. */
	private final List<Integer> order = new ArrayList<>();
	/**
	 * Kept to a valid index or -1: setCurrentIndex maps anything out of range to -1, for example 5
	 * on a three-track list.
	 */
	private int currentIndex = -1;

	/**
	 * Each new track is also appended to the end of the order, so without shuffle the order reads
	 * 0, 1, 2 and matches the list.
	 */
	private void add(AudioItem item) {
		order.add(items.size());
		items.add(item);
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Null for an index out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// -1 is never current, even when currentIndex is -1.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The index of this very item, or -1. */
	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	/** The index of the first track with this address, or -1. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Turns a place in the walk into a track index; only SHUFFLE goes through the order list.
	 */
	private int trackAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	private int positionOf(int index) {
		// The inverse of trackAt. Under SHUFFLE it is a linear search of the order list.
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
	}

	/**
	 * Moves to the next track and tells whether there is one. With no current track it starts at
	 * the first. A completed track plays again under ONE_TRACK. Past the last track the order
	 * starts over unless the repeat mode is OFF; then the current track stays and false is
	 * returned.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// With no current track, the first place in the walk is taken, whatever the reason or
		// repeat mode.
		if (currentIndex == -1) {
			currentIndex = trackAt(0);
			return true;
		}
		// Under ONE_TRACK a completed track keeps the same index, so the caller plays it again.
		// The next button still moves on.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		// Trace with SHUFFLE, order [2, 0, 1] and current track 0: its position is 1, the next
		// position is 2, and track 1 becomes current. From track 1 the next position would be 3,
		// equal to the size, so repeat OFF stops and ALL_TRACKS wraps to track 2.
		int position = positionOf(currentIndex) + 1;
		if (position == items.size()) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/** As advance, backwards: before the first track it goes to the last unless repeat is OFF. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		if (currentIndex == -1) {
			currentIndex = trackAt(0);
			return true;
		}
		// Example: three tracks in list order with current track 0 give position -1. Repeat OFF
		// returns false; otherwise track 2 becomes current. ONE_TRACK has no special case here.
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = items.size() - 1;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/** Makes a new random order; the current track leads it so every other track follows once. */
	public void shuffle() {
		// Shuffles the order list in place; the tracks list keeps its order.
		Collections.shuffle(order);
		// The Integer object makes remove work by value, not by position. Trace: order [0, 1, 2]
		// with current track 1 is shuffled to [2, 1, 0], becomes [2, 0], then [1, 2, 0]. With no
		// current track (-1) nothing is removed and the plain shuffle stands.
		if (order.remove(Integer.valueOf(currentIndex))) {
			order.add(0, currentIndex);
		}
	}

	/** The same tracks in the same shuffled order. */
	public boolean isSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		// Compares the tracks place by place along the two order lists, whatever either playlist's
		// shuffle mode.
		for (int position = 0; position < order.size(); position++) {
			if (!items.get(order.get(position)).isSameAs(other.items.get(other.order.get(position)))) {
				return false;
			}
		}
		return true;
	}

	/** The same screen's playlist, whichever object holds it: the ids are equal. */
	public boolean isSamePlaylist(Playlist other) {
		// Two playlists without ids are never the same.
		return other != null && id != null && id.equals(other.id);
	}

	/** This very object. */
	public boolean matches(Object other) {
		return this == other;
	}

	/** Playlists share no state, so nothing needs setting up before a screen syncs its list. */
	public static void prepare() {
	}

	/**
	 * Whether a screen's tracks go through its playlist manager: true when one of them is an M3U
	 * playlist (type "m3u" with a file), whose entries become the tracks when it is expanded.
	 */
	public static boolean isExpandable(Context context, int typesId, int filesId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesId);
		String[] files = resources.getStringArray(filesId);
		// Stops at the shorter array. A type of m3u with a blank file does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (PlaylistExpander.M3U.equalsIgnoreCase(types[i].trim()) && files[i].trim().length() > 0) {
				return true;
			}
		}
		return false;
	}

	/** The part of a storage key before its last '/', or null. */
	static String folderOf(String storageKey) {
		// Example: Audio136646/playlist_x gives Audio136646. A key with no slash, or whose only
		// slash is its first character, gives null.
		int slash = storageKey != null ? storageKey.lastIndexOf('/') : -1;
		return slash > 0 ? storageKey.substring(0, slash) : null;
	}

	/** Reads a stream to its end as UTF-8 text and closes it. */
	static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads until the stream reports its end, then decodes all bytes at once, so
			// multi-byte characters split across reads stay whole.
			for (int n; (n = in.read(buffer)) > 0; ) {
				text.write(buffer, 0, n);
			}
			return text.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Builds a playlist from a screen's four arrays (files, titles, descriptions, types). A type
	 * names the track's AudioItem.Source, or is "m3u": then the file names an M3U playlist file
	 * and each entry becomes a track, titled by its #EXTINF line. A file that cannot be read
	 * makes build() give null. expand runs on the manager's worker thread while cancel may come
	 * from the main thread.
	 */
	public static class PlaylistExpander {
		static final String M3U = "m3u";

		private enum Step { PENDING, RUNNING, DONE }

		public String storageKey;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String description;
		public String author;
		public String imageUrl;
		public String link;
		public String genre;
		public String updated;
		private String title;
		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile Step step = Step.PENDING;
		/**
		 * Set from the main thread and checked between files, so cancel stops expand after the
		 * file in hand.
		 */
		private volatile boolean cancelled;
		/** Set when an m3u file could not be read; build() then gives null. */
		private boolean unreadable;

		public PlaylistExpander(Context context) {
			// This constructor leaves storageKey null, so folderOf gives null and m3u assets open
			// from the assets root until storageKey is set.
			ownerClassName = context.getClass().getName();
		}

		public PlaylistExpander(String id, String title) {
			this.storageKey = id;
			this.title = title;
		}

		public PlaylistExpander withResources(Context context, int filesId, int titlesId, int descriptionsId,
				int typesId) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesId), resources.getStringArray(titlesId),
					resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			step = Step.RUNNING;
			// Arrays shorter than files are padded with empty strings, so a missing type reaches
			// AudioItem.Source.of as an empty string.
			for (int i = 0; i < files.length && !cancelled; i++) {
				String trackTitle = i < titles.length ? titles[i] : "";
				String description = i < descriptions.length ? descriptions[i] : "";
				String type = i < types.length ? types[i] : "";
				if (M3U.equalsIgnoreCase(type.trim())) {
					String m3u = readPlaylistFile(files[i]);
					if (m3u == null) {
						// The loop goes on after an unreadable file, but build will then return
						// null for the whole playlist.
						unreadable = true;
					} else {
						addEntries(m3u, trackTitle, description);
					}
				} else {
					tracks.add(new AudioItem(files[i], trackTitle, description, AudioItem.Source.of(type, files[i])));
				}
			}
			// Set even when cancelled part way; the tracks gathered so far are kept.
			step = Step.DONE;
			return this;
		}

		/** The text of an m3u file, from its address or the playlist folder's assets; null if unreadable. */
		private String readPlaylistFile(String file) {
			String folder = folderOf(storageKey);
			try {
				// An address containing :// is fetched over the network on the calling thread.
				// Anything else is an asset under the playlist folder, such as
				// Audio136646/list.m3u.
				return readText(file.contains("://") ? new URL(file).openConnection().getInputStream()
						: AndromoApplication.getAppContext().getAssets().open(folder != null ? folder + "/" + file : file));
			} catch (IOException e) {
				return null;
			}
		}

		/** An entry without a scheme is an asset; a remote one is live when #EXTINF gives it a length of -1. */
		private void addEntries(String m3u, String title, String description) {
			String entryTitle = title;
			boolean live = false;
			for (String line : m3u.split("\n")) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					// Example: #EXTINF:-1,Radio marks the next entry live and titles it Radio,
					// while #EXTINF:215,Song sets only the title. A line without a comma falls
					// back to the screen's title.
					live = line.startsWith("#EXTINF:-");
					int comma = line.indexOf(',');
					entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : title;
				} else if (line.length() > 0 && !line.startsWith("#")) {
					AudioItem.Source source = !line.contains("://") ? AudioItem.Source.ASSET
							: live ? AudioItem.Source.LIVE : AudioItem.Source.FILE;
					tracks.add(new AudioItem(line, entryTitle, description, source));
					// The title and live flag apply to one entry only and are reset here, so a
					// following entry without #EXTINF gets the screen's title.
					entryTitle = title;
					live = false;
				}
			}
		}

		public boolean isPending() {
			// Once cancelled, neither pending nor running reports true, whatever step has been
			// reached.
			return step == Step.PENDING && !cancelled;
		}

		public boolean isRunning() {
			return step == Step.RUNNING && !cancelled;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}

		public Playlist build() {
			// One unreadable m3u file discards the whole playlist.
			if (unreadable) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = storageKey;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.genre = genre;
			playlist.updated = updated;
			playlist.folder = folderOf(storageKey);
			playlist.ownerClassName = ownerClassName;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			for (AudioItem track : tracks) {
				// add gives the plain order 0..n-1 first. shuffle then runs with no current track,
				// so the whole order is random.
				playlist.add(track);
			}
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * Writes a playlist and its save time as JSON to a file in the app's private files, and reads
	 * them back. The managers may set state to CANCELLED from the main thread while a read or
	 * write runs on their worker thread.
	 */
	public static class PlaylistFile {

		public enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * Set to CANCELLED from other threads; volatile makes that visible to the worker.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/** When the playlist read by open was saved, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		private void finish(LoadState end) {
			// A cancel made while the read or write ran is not overwritten by DONE or FAILED.
			if (state != LoadState.CANCELLED) {
				state = end;
			}
		}

		/** A missing file throws FileNotFoundException; one that is not a saved playlist, IOException. */
		public void open(Context context, String filename) throws IOException {
			state = LoadState.LOADING;
			try {
				JSONObject json = new JSONObject(readText(context.openFileInput(filename)));
				timestamp = json.getLong("saved");
				playlist = fromJson(json);
				finish(LoadState.DONE);
			} catch (IOException | JSONException | RuntimeException e) {
				finish(LoadState.FAILED);
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		/** The playlist open read. */
		public Playlist readPlaylist(Context context) {
			return playlist;
		}

		public void write(Context context, String filename) throws IOException {
			state = LoadState.SAVING;
			try {
				// The save time is added last to the same object, so saved sits beside the
				// playlist keys in one JSON object.
				byte[] text = toJson(playlist).put("saved", System.currentTimeMillis()).toString().getBytes("UTF-8");
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(text);
				} finally {
					out.close();
				}
				finish(LoadState.DONE);
			} catch (IOException | JSONException e) {
				finish(LoadState.FAILED);
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("artist", item.artist)
						.put("album", item.album).put("year", item.year).put("source", item.source.name()));
			}
			// put drops any null field, and fromJson's optString with a null default reads it back
			// as null.
			return new JSONObject().put("id", p.id).put("title", p.title).put("description", p.description)
					.put("author", p.author).put("imageUrl", p.imageUrl).put("link", p.link)
					.put("genre", p.genre).put("updated", p.updated).put("folder", p.folder)
					.put("ownerClassName", p.ownerClassName).put("shuffleMode", p.shuffleMode.name())
					.put("repeatMode", p.repeatMode.name()).put("currentIndex", p.currentIndex)
					.put("order", new JSONArray(p.order)).put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.id = json.optString("id", null);
			p.title = json.optString("title", null);
			p.description = json.optString("description", null);
			p.author = json.optString("author", null);
			p.imageUrl = json.optString("imageUrl", null);
			p.link = json.optString("link", null);
			p.genre = json.optString("genre", null);
			p.updated = json.optString("updated", null);
			p.folder = json.optString("folder", null);
			p.ownerClassName = json.optString("ownerClassName", null);
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject itemJson = items.getJSONObject(i);
				AudioItem item = new AudioItem(itemJson.getString("uri"), itemJson.optString("title", null),
						itemJson.optString("description", null), AudioItem.Source.valueOf(itemJson.getString("source")));
				item.artist = itemJson.optString("artist", null);
				item.album = itemJson.optString("album", null);
				item.year = itemJson.optString("year", null);
				p.add(item);
			}
			// A saved order is used only when it has one entry per track; otherwise the list order
			// from add stays.
			JSONArray order = json.getJSONArray("order");
			if (order.length() == p.order.size()) {
				p.order.clear();
				for (int i = 0; i < order.length(); i++) {
					p.order.add(order.getInt(i));
				}
			}
			// Goes through setCurrentIndex, so a saved index beyond the tracks becomes -1.
			p.setCurrentIndex(json.getInt("currentIndex"));
			return p;
		}
	}
}
