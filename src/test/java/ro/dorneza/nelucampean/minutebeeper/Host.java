package ro.dorneza.nelucampean.minutebeeper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * The host's part of a start under Robolectric: sounds its MediaPlayer shadow can play, and the
 * BeeperService that answers MainActivity's bindService.
 */
final class Host {
	/** Every MediaPlayer the app created, in order. */
	static final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
	static BeeperService service;
	static MainActivity activity;

	static void media() {
		players.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	static MainActivity launch() {
		media();
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(BeeperService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BeeperService.class), service.onBind(null));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	/** How many times the sound played at the given volume. */
	static long played(int rawId, float volume) {
		return players.stream().filter(p -> p.getSourceResId() == rawId && p.getLeftVolume() == volume).count();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs what the service's timer thread posted until the condition holds, 5 s at most. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Moves the running service to the given elapsed second without waiting it out: the first tick
	 * after resuming, on the next whole second, sees exactly that second.
	 */
	static void jumpTo(int seconds) throws InterruptedException {
		service.pauseTimer();
		Thread.sleep(500);
		idle();
		// The half second paused is taken off again on resume, so the next whole second is `seconds`.
		service.setProgressSeconds(seconds);
		service.resumeTimer();
		// The tick's own time is the last thing it posts.
		String time = String.format("%02d:%02d", seconds / 60, seconds % 60);
		await(() -> activity.chronometer.getText().toString().equals(time));
	}
}
