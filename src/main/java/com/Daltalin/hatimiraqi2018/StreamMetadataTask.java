/*
 * doInBackground fetches and parses the status page, and any failure is recorded through fail in
 * errorCode and errorHtml. onPostExecute runs on the main thread after doInBackground and reads
 * those fields. A success becomes a TrackResult built from the page's seven comma-separated
 * fields.
 */
package com.Daltalin.hatimiraqi2018;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page (/7.html) of the Shoutcast-style server of a stream address:
 * "currentListeners,online,peak,max,unique,bitrate,song title" in its body. A failure calls
 * onError with a code, -1 (not a status page) or -3 (an HTTP error) with the page text, -2 (not
 * reachable) with null, and then onLoaded with TrackResult.empty().
 */
final class StreamMetadataTask extends AsyncTask<String, Void, TrackResult> implements CancellableTask {
	interface LoadListener {
		void onLoaded(TrackResult result);

		void onError(String html, int code);
	}

	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final LoadListener listener;
	/**
	 * 0 means no failure, and fail sets a negative code, so these fields hold the outcome of this
	 * task's single run.
	 */
	private int errorCode;
	private String errorHtml;

	StreamMetadataTask(LoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackResult doInBackground(String... uris) {
		String html;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
			// The server sends the stream itself, not the page, to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				int status = connection.getResponseCode();
				// For error statuses the body is read from the error stream instead, and a null
				// stream gives an empty page.
				InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
				html = in != null ? read(in) : "";
				if (status != HttpURLConnection.HTTP_OK) {
					return fail(-3, html);
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return fail(-2, null);
		}
		Matcher body = BODY.matcher(html);
		// The limit of 7 keeps commas inside the song title: 5,1,9,50,7,128,Rock, Paper gives six
		// numbers and then Rock, Paper.
		String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
		if (fields.length < 7) {
			return fail(-1, html);
		}
		try {
			return new TrackResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
					Html.fromHtml(fields[6]).toString());
		} catch (NumberFormatException e) {
			return fail(-1, html);
		}
	}

	private TrackResult fail(int code, String html) {
		errorCode = code;
		errorHtml = html;
		return TrackResult.empty();
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			// Reads to the end and decodes the whole body as UTF-8, and in is closed even when a
			// read throws.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(TrackResult result) {
		if (errorCode != 0) {
			listener.onError(errorHtml, errorCode);
		}
		listener.onLoaded(result);
	}
}
