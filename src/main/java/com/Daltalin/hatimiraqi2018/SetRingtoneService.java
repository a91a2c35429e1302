/*
 * Handles each intent on IntentService's worker thread. The ringtone type picks the public folder,
 * and the track is streamed from assets or from its URL into a file named after the URI's last
 * path segment. Then any MediaStore row for that path is deleted, a new row is inserted, and that
 * row becomes the type's default. An IOException or SecurityException, or an insert that returns
 * null, ends in the error broadcast naming the track.
 */
package com.Daltalin.hatimiraqi2018;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, registers it with
 * MediaStore as that kind of sound and makes it the default of its RingtoneManager type.
 * Broadcasts RINGTONE_SET, or ERROR with EXTRA_ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

	private static final String EXTRA_AUDIO_ITEM = "com.Daltalin.hatimiraqi2018.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.Daltalin.hatimiraqi2018.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.Daltalin.hatimiraqi2018.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = "com.Daltalin.hatimiraqi2018.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.Daltalin.hatimiraqi2018.SetRingtoneService.ERROR";
	private static final String EXTRA_ERROR_MESSAGE = "com.Daltalin.hatimiraqi2018.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// With no type extra this is TYPE_RINGTONE, and any type other than notification or alarm
		// also goes to the Ringtones folder.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// For example, a uri of Audio136646/tone_a.wav becomes tone_a.wav in the chosen folder,
		// and an existing file of that name is overwritten.
		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

		// An asset's path is folder/uri when a folder is set, as on the screens; a file is read from its address.
		try (InputStream in = item.isAsset()
				? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
				: new URL(item.uri).openStream()) {
			// The folder is made only once the source has opened, so a missing asset or an
			// unreachable URL creates nothing.
			dir.mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks until read returns -1, and try-with-resources closes the
				// output before MediaStore is told of the file.
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			}

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The type is guessed from the file extension, and an unknown extension gives null,
			// which is stored as null.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

			// A track set again replaces its earlier entry.
			getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
			// insert returns null when the provider adds no row, and that falls through to the
			// error broadcast below.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
				// Returning here is the only way to skip the error broadcast that every other path
				// reaches.
				return;
			}
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
		}

		Intent error = new Intent(BROADCAST_ERROR);
		error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, item.title));
		sendBroadcast(error);
	}
}
