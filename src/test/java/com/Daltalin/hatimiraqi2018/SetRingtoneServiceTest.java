/*
 * Runs SetRingtoneService synchronously on intents built like the screens' and checks its results:
 * copied files, rows in a MediaStore audio table, the default sound settings, and the broadcast it
 * sends back. Because Robolectric has no MediaStore provider, MediaProvider supplies one backed by
 * an in-memory SQLite table. A new provider is registered before each test and its database closed
 * after. The tests cover each sound type for an asset, a copy fetched over HTTP, and replacing
 * versus failing.
 */
package com.Daltalin.hatimiraqi2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Prefix of the service's extras and broadcast actions, such as SERVICE + "RINGTONE_SET".
	 */
	private static final String SERVICE = "com.Daltalin.hatimiraqi2018.SetRingtoneService.";

	/** The audio table of MediaStore's provider, which Robolectric does not have. */
	public static class MediaProvider extends ContentProvider {
		SQLiteDatabase db;

		@Override public boolean onCreate() {
			// SQLiteDatabase.create(null) gives an in-memory database, so each test starts with an
			// empty table.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data, title, mime_type, is_ringtone, is_notification, is_alarm)");
			return true;
		}
		@Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// Selects only by the id at the end of the uri and ignores where, args and order. A
			// uri without an id parses to -1 and matches no row.
			return db.query("audio", columns, "_id=" + ContentUris.parseId(uri), null, null, null, null);
		}
		@Override public String getType(Uri uri) {
			try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
				return c.moveToFirst() ? c.getString(0) : null;
			}
		}
		@Override public Uri insert(Uri uri, ContentValues values) {
			// The new row id is appended to the uri the caller inserted into; a failed insert
			// gives -1.
			return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
		}
		@Override public int delete(Uri uri, String where, String[] args) {
			// Ignores the uri and deletes every row matching where across the whole table.
			return db.delete("audio", where, args);
		}
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) {
			// Always reports that no row changed and leaves the table as it is.
			return 0;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private MediaProvider media;

	@Before
	public void registerMediaStore() {
		// Registering under MediaStore.AUTHORITY routes the service's MediaStore uris to this
		// provider.
		media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	@After
	public void closeMediaStore() {
		media.db.close();
	}

	/** Starts the service as the screens do and returns the broadcast it sent. */
	private Intent setAsSound(AudioItem item, String folder, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(SERVICE + "AUDIO_ITEM", item);
		intent.putExtra(SERVICE + "AUDIO_FOLDER", folder);
		intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The service's last broadcast is its answer; this throws if it sent none.
		return sent.get(sent.size() - 1);
	}

	@Test
	public void setsAnAssetTrackAsRingtoneNotificationAndAlarm() throws Exception {
		byte[] asset;
		try (InputStream in = context.getAssets().open("Audio136646/tone_a.wav")) {
			asset = in.readAllBytes();
		}
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
		// Index i pairs a type with its public folder and its flag column; for i = 1 that is a
		// notification, the notifications folder and only is_notification set.
		for (int i = 0; i < types.length; i++) {
			AudioItem item = new AudioItem("tone_a.wav", "Tone A", "", AudioItem.Source.ASSET);
			// Asset items name a file inside the given asset folder, here Audio136646/tone_a.wav.
			assertEquals(SERVICE + "RINGTONE_SET", setAsSound(item, "Audio136646", types[i]).getAction());

			File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone_a.wav");
			assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
			// The default uri is read from system settings and then queried through MediaProvider,
			// so it must carry the row's id.
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
			try (Cursor entry = context.getContentResolver().query(sound, null, null, null, null)) {
				entry.moveToFirst();
				assertEquals(copy.getAbsolutePath(), entry.getString(entry.getColumnIndex(MediaStore.MediaColumns.DATA)));
				assertEquals("Tone A", entry.getString(entry.getColumnIndex(MediaStore.MediaColumns.TITLE)));
				assertEquals("audio/x-wav", entry.getString(entry.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
				for (int j = 0; j < flags.length; j++) {
					// Only the flag for the type just set may be 1; the other two must be 0.
					assertEquals(flags[j], i == j ? 1 : 0, entry.getInt(entry.getColumnIndex(flags[j])));
				}
			}
		}
	}

	@Test
	public void copiesARemoteFileFromItsAddress() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/remote.wav", exchange -> {
			// Declares a length of 3 to match the three bytes written, and close ends the
			// exchange.
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write(new byte[] {1, 2, 3});
			exchange.close();
		});
		server.start();
		try {
			String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.wav";
			AudioItem item = new AudioItem(address, "Remote", "", AudioItem.Source.FILE);
			assertEquals(SERVICE + "RINGTONE_SET", setAsSound(item, "", RingtoneManager.TYPE_ALARM).getAction());
		} finally {
			// Stopping before the check is fine, because handleIntent ran the copy to completion
			// on this thread.
			server.stop(0);
		}
		// The copy is named after the last path segment of the address and goes in the folder for
		// the alarm type, since the folder given is empty.
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "remote.wav");
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void trackSetAgainReplacesItsEntryAndAnUnreadableOneKeepsTheDefault() {
		AudioItem tone = new AudioItem("tone_a.wav", "Tone A", "", AudioItem.Source.ASSET);
		setAsSound(tone, "Audio136646", RingtoneManager.TYPE_RINGTONE);
		setAsSound(tone, "Audio136646", RingtoneManager.TYPE_RINGTONE);
		// Setting the same track twice must leave one row, the second replacing the first.
		assertEquals(1, DatabaseUtils.queryNumEntries(media.db, "audio"));
		Uri before = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		assertNotNull(before);

		AudioItem missing = new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET);
		Intent error = setAsSound(missing, "Audio136646", RingtoneManager.TYPE_RINGTONE);
		assertEquals(SERVICE + "ERROR", error.getAction());
		assertEquals("Unable to set \"Missing\" as sound", error.getStringExtra("com.Daltalin.hatimiraqi2018.extra.ERROR_MESSAGE"));
		// A failed request must leave the earlier default in place.
		assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}
}
