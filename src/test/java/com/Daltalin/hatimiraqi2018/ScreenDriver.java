package com.Daltalin.hatimiraqi2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives a playlist screen as a user would: opened from the launcher, bound to a real AudioService,
 * with every service that the screen starts run on its intent.
 */
class ScreenDriver {
	static final String P = "com.Daltalin.hatimiraqi2018.";
	/** Each shipped asset plays this long. */
	static final int DURATION = 10000;

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio;
	/** Every service intent that the screen started, in order. */
	final List<Intent> started = new ArrayList<>();
	ActivityController<? extends Activity> controller;
	Activity screen;

	ScreenDriver() throws IOException {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Robolectric lists every asset path under ""; each shipped track is a .wav file.
		for (String path : app.getAssets().list("")) {
			if (path.endsWith(".wav")) {
				try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
							afd.getStartOffset(), afd.getLength()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
				}
			}
		}
		Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
		audio = (AudioService) ((ServiceBinder<?>) Robolectric.buildService(AudioService.class, bind).create().get()
				.onBind(bind)).serviceRef.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.onBind(bind));
	}

	/** Opens the screen by tapping its title in the launcher. */
	<T extends Activity> T open(Class<T> type, int titleRes) throws Exception {
		Activity launcher = AppStartTest.startLauncher();
		ListView list = AppStartTest.entries(launcher);
		String title = app.getString(titleRes);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(type, intent).setup();
		screen = controller.get();
		settle();
		return type.cast(screen);
	}

	/** Runs the started services and the main looper until nothing more happens. */
	void settle() {
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null) {
				return;
			}
			deliver(next);
		}
	}

	void runFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	private void deliver(Intent intent) {
		started.add(intent);
		String name = intent.getComponent().getClassName();
		if (name.equals(AudioService.class.getName())) {
			audio.onStartCommand(intent, 0, 1);
			return;
		}
		try {
			Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
			Robolectric.buildIntentService(type, intent).create().handleIntent();
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new AssertionError("no way to run " + name, e);
		}
	}

	RecyclerView rows() {
		RecyclerView recycler = screen.findViewById(R.id.recycler);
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
		shadowOf(screen).clickMenuItem(id);
		settle();
	}

	/** The context menu of a row, as a long press builds it. */
	ContextMenuBuilder contextMenu(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		rows().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		return menu;
	}

	/** Selects the context menu entry with that title. */
	void select(ContextMenuBuilder menu, int titleRes) {
		String title = app.getString(titleRes);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				screen.onContextItemSelected(menu.getItem(i));
				settle();
				return;
			}
		}
		throw new AssertionError("no entry " + title);
	}

	/** Waits, for at most ten seconds, for work on other threads that ends on the main thread. */
	void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			settle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The text that a share intent started by the screen carries. */
	String sharedText() {
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}
}
