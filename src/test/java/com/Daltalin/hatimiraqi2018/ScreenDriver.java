package com.Daltalin.hatimiraqi2018;

import static org.junit.Assert.assertEquals;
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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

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
}
