/*
 * Test helper that opens one screen of the app the way a user would, then acts for the user's
 * finger and runs the services the screen starts. The constructor registers every listed .wav
 * asset with ShadowMediaPlayer and builds one AudioService whose binder answers the screen's
 * bindService, so the screen and the test share that one instance. Every action method ends in
 * settle, which idles the main looper and passes each started service intent to deliver. deliver
 * also records the intent in started, which soundRequests reads later. Anything that reads or
 * touches screen needs open to have run first.
 */
package com.Daltalin.hatimiraqi2018;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives a playlist screen as a user would: opened from the launcher, bound to a real AudioService,
 * with every service that the screen starts run on its intent.
 */
class ScreenDriver {
	/**
	 * Prefix of action and extra names, such as P + "audio.action.START" or P +
	 * "SetRingtoneService.AUDIO_ITEM".
	 */
	static final String P = "com.Daltalin.hatimiraqi2018.";
	/** Each shipped asset plays this long. */
	static final int DURATION = 10000;

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio;
	/** Every service intent that the screen started, in order. */
	final List<Intent> started = new ArrayList<>();
	/**
	 * Set by open and reused by close; both are null until open runs.
	 */
	ActivityController<? extends Activity> controller;
	Activity screen;

	ScreenDriver() throws IOException {
		// Keys each descriptor-based source only by its start offset. A source built here from one
		// openFd then equals the one built later from another descriptor for the same asset. Two
		// assets at different offsets stay apart.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Robolectric lists every asset path under ""; each shipped track is a .wav file.
		for (String path : app.getAssets().list("")) {
			if (path.endsWith(".wav")) {
				// Each asset gets a duration of 10000 ms and a preparation delay of 0, so prepare
				// completes without waiting on the clock.
				ShadowMediaPlayer.addMediaInfo(assetSource(path), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
			}
		}
		Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
		// onBind returns a ServiceBinder, and serviceRef.get() yields the created service itself
		// rather than a copy that a new build would give.
		audio = (AudioService) ((ServiceBinder<?>) Robolectric.buildService(AudioService.class, bind).create().get()
				.onBind(bind)).serviceRef.get();
		// The screen's bindService for AudioService now connects to this binder, so its calls
		// reach the same instance that deliver starts.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.onBind(bind));
	}

	/** Opens the screen by tapping its title in the launcher. */
	<T extends Activity> T open(Class<T> type, int titleRes) throws Exception {
		Activity launcher = AppStartTest.startLauncher();
		ListView list = AppStartTest.entries(launcher);
		String title = app.getString(titleRes);
		// The loop does not stop at a match, so a title listed twice would be clicked twice; the
		// first started activity is the one used.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		shadowOf(launcher).getNextStartedActivityForResult();
		// Fails the test if the tapped entry launches a class other than the one asked for.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() runs create, start, postCreate, resume and visible in order, on the launcher's
		// intent so the screen sees its real extras.
		controller = Robolectric.buildActivity(type, intent).setup();
		screen = controller.get();
		// Lets the screen's bind and any services it started on creation finish before the caller
		// inspects it.
		settle();
		return type.cast(screen);
	}

	/** Runs the started services and the main looper until nothing more happens. */
	void settle() {
		// At most 20 deliveries per call. A chain of services that keeps starting more stops here,
		// with the remaining intents still queued.
		for (int round = 0; round < 20; round++) {
			// Idling first runs posted work that may start services, so the queue is read only
			// after the looper is empty.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null) {
				return;
			}
			deliver(next);
		}
	}

	/** Closes the screen and runs what that starts. */
	void close() {
		// Lifecycle calls in the order Android makes them on finishing; settle then delivers
		// services started during teardown.
		controller.pause().stop().destroy();
		settle();
	}

	/** Closes the screen, saves that playlist as its playlist file and opens the screen again. */
	<T extends Activity> T reopenOn(Playlist saved, String file, Class<T> type, int titleRes) throws Exception {
		close();
		// Written after close, so this file is the last write before open, whatever teardown's
		// services stored. screen still serves as the Context after destroy.
		new Playlist.PlaylistFile(saved).write(screen, file);
		return open(type, titleRes);
	}

	/**
	 * Advances the main looper clock by millis, running delayed work that falls due, then delivers
	 * what that work started; runFor(DURATION) covers one full 10000 ms track.
	 */
	void runFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	private void deliver(Intent intent) {
		started.add(intent);
		String name = intent.getComponent().getClassName();
		if (name.equals(AudioService.class.getName())) {
			// Every start goes to the shared instance with flags 0 and start id 1.
			audio.onStartCommand(intent, 0, 1);
			return;
		}
		try {
			// Any other service must be an IntentService. It is built fresh per intent, and
			// handleIntent runs its work synchronously on this thread.
			Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
			Robolectric.buildIntentService(type, intent).create().handleIntent();
		} catch (ClassNotFoundException | ClassCastException e) {
			// Turns an unknown class, or one that is not an IntentService, into a test failure
			// that names it.
			throw new AssertionError("no way to run " + name, e);
		}
	}

	RecyclerView rows() {
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		// A zero spec is UNSPECIFIED. Laying out at 1080 by 4000 px binds only rows that fit in
		// that height, and findViewHolderForAdapterPosition gives null for the others.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 1080, 4000);
		return recycler;
	}

	String rowTitle(int position) {
		View row = rows().findViewHolderForAdapterPosition(position).itemView;
		return ((TextView) row.findViewById(R.id.row_title)).getText().toString();
	}

	void tapRow(int position) {
		rows().findViewHolderForAdapterPosition(position).itemView.performClick();
		settle();
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		settle();
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	void menu(int id) {
		// Goes through the shadow, which calls the screen's options-item handling as if the menu
		// entry were tapped.
		shadowOf(screen).clickMenuItem(id);
		settle();
	}

	/** The context menu of a row, as a long press builds it. */
	ContextMenuBuilder contextMenu(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// createContextMenu fills the builder through whatever context-menu handling the row's
		// view has registered.
		rows().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		return menu;
	}

	/** Selects the context menu entry with that title. */
	void select(ContextMenuBuilder menu, int titleRes) {
		String title = app.getString(titleRes);
		for (int i = 0; i < menu.size(); i++) {
			// Only the first entry with a matching title is selected, and it is passed straight to
			// onContextItemSelected.
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				screen.onContextItemSelected(menu.getItem(i));
				settle();
				return;
			}
		}
		throw new AssertionError("no entry " + title);
	}

	/** Long-presses a row and picks the entry with that title. */
	void contextItem(int row, int titleRes) {
		select(contextMenu(row), titleRes);
	}

	/** Drags the seek bar to that progress, as a user's finger does. */
	void seek(int progress) {
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// fromUser is true, so the screen treats it as a drag. onStartTrackingTouch and
		// onStopTrackingTouch are never called.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
		settle();
	}

	/** Clicks that button (DialogInterface.BUTTON_...) of the latest alert dialog. */
	void dialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		settle();
	}

	/** Gives or takes away the app's access to modify system settings. */
	void allowWriteSettings(boolean allowed) {
		// Denial uses MODE_ERRORED, which is the mode that makes write-settings checks report no
		// access.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Comes back, with access given, from the system's write-settings screen that the screen opened. */
	void grantWriteSettings() {
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Access is set before the result is delivered, so the screen's result handling already
		// sees it.
		allowWriteSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
	}

	/** Each sound request that the screen handed to SetRingtoneService, as "title type"; all from that folder. */
	List<String> soundRequests(String folder) {
		List<String> requests = new ArrayList<>();
		for (Intent intent : started) {
			if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
				// Every SetRingtoneService request must name that folder, or the test fails here.
				assertEquals(folder, intent.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
				AudioItem item = intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM");
				// The type is RingtoneManager's constant, or -1 if the extra is missing. A
				// ringtone request for a track titled Tone A reads "Tone A 1".
				requests.add(item.title + " " + intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
			}
		}
		return requests;
	}

	/** The last sound request that the screen handed to SetRingtoneService, as "title type", or null. */
	String soundRequest(String folder) {
		List<String> requests = soundRequests(folder);
		return requests.isEmpty() ? null : requests.get(requests.size() - 1);
	}

	/** The data source under which MediaPlayer and MediaMetadataRetriever see that asset. */
	DataSource assetSource(String asset) throws IOException {
		try (AssetFileDescriptor afd = app.getAssets().openFd(asset)) {
			// Closing the descriptor afterward does not matter, because with the transform the
			// source's key depends only on the start offset.
			return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
	}

	/** Gives that asset this artist, album and year for MediaMetadataRetriever. */
	void assetMetadata(String asset, String artist, String album, String year) throws IOException {
		DataSource source = assetSource(asset);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
	}

	/** Starts a Shoutcast-style server on 127.0.0.1 whose status page /7.html answers with status and page. */
	HttpServer statusServer(int status, String page) throws IOException {
		return serve("/7.html", status, page);
	}

	/** Starts a server on 127.0.0.1 that answers path with status and text. */
	static HttpServer serve(String path, int status, String text) throws IOException {
		// Port 0 picks a free ephemeral port, and backlog 0 leaves the queue length to the system;
		// callers must stop the returned server.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, exchange -> {
			byte[] body = text.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			// Closing the response body ends the exchange after the fixed-length body is written.
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	/** A port on 127.0.0.1 that nothing listens on. */
	static int closedPort() throws IOException {
		// The socket is bound to a free port and released on return, so a connection to that port
		// normally meets no listener.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}

	/** Picks Track info on a row, waits until shown, and returns the info dialog (2) once the progress (3) is gone. */
	Dialog trackInfo(int row, BooleanSupplier shown) throws InterruptedException {
		contextItem(row, R.string.audio_context_menu_track_info);
		await(shown);
		// The progress dialog must already be gone by the time shown holds.
		assertNull(shadowOf(screen).getDialogById(3));
		return shadowOf(screen).getDialogById(2);
	}

	/** A field of a track-info dialog, or null where the dialog hides it. */
	String field(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// INVISIBLE and GONE both count as hidden and give null.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Waits, for at most ten seconds, for work on other threads that ends on the main thread. */
	void await(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of 50 ms make the ten seconds. Each round settles so that main-thread
		// callbacks posted by worker threads run.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			settle();
		}
		// Checks once more after the loop, so a condition still false at the limit fails the test.
		assertTrue(done.getAsBoolean());
	}

	/** The text that a share intent started by the screen carries. */
	String sharedText() {
		Intent share = shadowOf(screen).getNextStartedActivity();
		// Takes the next activity the screen started; the test fails if that is not a send intent.
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}
}
