/*
 * Runs a once-per-second beep timer inside an Android service and reports its progress to one
 * registered client through the Callbacks interface. A client binds through LocalBinder and calls
 * registerClient. It then sets the mode with setRunContinuous and the step with setTimeStep, and
 * finally calls startTimer; registerClient must come first because every state change calls back
 * into the client. Each tick of the java.util.Timer runs on the timer's own thread and counts a
 * second, pushes step progress and the chronometer to the client, and on a step boundary counts a
 * step, beeps and may vibrate. Pause and resume shift timeStart by the paused span, so elapsed
 * time leaves out the pause, and a partial wake lock is held from start until stop.
 */
package ro.dorneza.nelucampean.minutebeeper;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class BeeperService extends Service {
	/**
	 * Timer states sent to Callbacks.updateTimerState and returned by getState; a new service
	 * starts STOPPED.
	 */
	public static final int STATE_RUNNING = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_STOPPED = 3;
	private final IBinder binder = new LocalBinder();
	private Handler handler = new Handler();
	private Context context;
	private TimerTask timerTask;
	private Timer timer;
	/**
	 * Wall-clock milliseconds that elapsed seconds are measured from; resumeTimer and
	 * setProgressSeconds move it so getProgressSeconds leaves out paused time.
	 */
	private Long timeStart;
	private Long timePause;
	/**
	 * timerRuns counts step boundaries reached in the current run; timerRunsTotal is how many fit
	 * in the run length, both set by resetTimerRuns.
	 */
	private int timerRuns = 0;
	private int timerRunsTotal = 0;
	/**
	 * Step length in seconds; mustTick takes the remainder by it, so setTimeStep must set it
	 * nonzero before startTimer.
	 */
	private int timeStep = 0;
	private int secondsLimit = 0;
	private int secondsCount = 0;
	private boolean runContinuous = false;
	private Settings settings;
	private int state = STATE_STOPPED;
	/**
	 * Created in onCreate, acquired by startTimer and released by stopTimer so ticks keep running
	 * with the screen off; pauseTimer leaves it held.
	 */
	PowerManager.WakeLock wl;
	private Sounds sounds;
	private static boolean isRunning = false;
	/**
	 * The single client, called from the timer thread, so its methods must move UI work to their
	 * own thread.
	 */
	Callbacks activity;

	public void startTimer() {
		// A new Timer is needed on each start because a cancelled java.util.Timer refuses further
		// schedules.
		timer = new Timer();
		timeStart = System.currentTimeMillis();
		initializeTimerTask();
		this.secondsCount = 0;
		// Run length is converted to seconds, so 5 run minutes gives 300. Ticks past this count
		// stop a Specific run; Endless runs never end.
		secondsLimit = settings.getRunMinutes() * 60;
		resetTimerRuns();
		// Delay 0 fires the first tick at elapsed second 0, which counts step 1 without a beep;
		// e.g. 10 run minutes at a 5-minute step gives steps at 0 and 300 s, and the tick at 600 s
		// beeps and stops the timer.
		timer.schedule(timerTask, 0, 1000);
		state = STATE_RUNNING;
		activity.updateTimerState(state);
		wl.acquire();

	}

	/**
	 * Synchronized with pauseTimer because it is called both from the UI and from the timer
	 * thread; cancelling inside a running task lets that run() finish.
	 */
	public synchronized void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		state = STATE_STOPPED;
		activity.updateTimerState(state);
		// stopTimer may run twice in one tick; release only a held lock
		if (wl.isHeld()) {
			wl.release();
		}
	}

	public synchronized void pauseTimer() {
		// Recorded even when no timer exists; resumeTimer reads it to shift timeStart.
		timePause = System.currentTimeMillis();
		if (timer != null) {
			timer.cancel();
			timer = null;
			state = STATE_PAUSED;
			activity.updateTimerState(state);
		}
	}

	public void resumeTimer() {
		timer = new Timer();
		// E.g. paused at 125 s for 10 s, timeStart moves 10000 ms forward so getProgressSeconds
		// still gives 125.
		timeStart = timeStart + (System.currentTimeMillis() - timePause);
		initializeTimerTask();
		// The first tick waits for the next whole second, so the second ticked before the pause
		// is not ticked (and beeped) again; the chronometer shows the paused time meanwhile.
		timer.schedule(timerTask, 1000 - (System.currentTimeMillis() - timeStart) % 1000, 1000);
		state = STATE_RUNNING;
		activity.updateTimerState(state);
		activity.updateChronometer(getProgressSeconds());
	}

	public boolean isTimerRunning() {
		return (timer == null) ? false : true;
	}

	public int getProgressSeconds() {
		// Whole seconds since timeStart, truncated.
		return (int) ((System.currentTimeMillis() - timeStart) / 1000);
	}

	public void setProgressSeconds(int seconds) {
		// E.g. 90 puts timeStart 90000 ms before now.
		timeStart = System.currentTimeMillis() - seconds * 1000;
	}

	private void initializeTimerTask() {
		timerTask = new TimerTask() {
			// Runs on the Timer's background thread; after a stop the rest of this tick still
			// runs, so the final tick still updates the circle, may beep and updates the
			// chronometer.
			public void run() {
				secondsCount++;
				if (!runContinuous && secondsCount > secondsLimit) {
					stopTimer();
				}
				activity.updateProgressCircle(getStepProgress());
				// Boundaries use clock time less pauses, not secondsCount, so pausing does not
				// shift them.
				if (mustTick()) {
					if (!manageTimerRuns()) {
						stopTimer();
					}
					if (getProgressSeconds() > 0) {
						sounds.play(settings.getBeepResID());
						if (settings.isVibrate()) {
							vibrate(500);
						}
					}
				}
				activity.updateChronometer(getProgressSeconds());
			}
		};
	}

	private int getStepProgress() {
		int stepSeconds = settings.getBeepStep() * 60;
		// Maps the position inside the current step to 0..58; with a 5-minute step, 150 s gives
		// 150 % 300 * 59 / 300 = 29.
		return secondsCount % stepSeconds * 59 / stepSeconds;
	}

	private boolean mustTick() {
		return getProgressSeconds() % timeStep == 0;
	}

	/**
	 * Counts and reports a step; in Specific mode, once all timerRunsTotal steps are counted, it
	 * resets the count and returns false, and the caller stops the timer.
	 */
	private boolean manageTimerRuns() {
		if (runContinuous) {
			activity.updateSteps(++timerRuns, timerRunsTotal);
			return true;
		} else if (timerRuns < timerRunsTotal) {
			activity.updateSteps(++timerRuns, timerRunsTotal);
			return true;
		} else {
			timerRuns = 0;
			return false;
		}
	}

	public int getTimerRuns() {
		return timerRuns;
	}

	public void resetTimerRuns() {
		timerRuns = 0;
		// Rounds runMinutes / beepStep up: 10 minutes at a 3-minute step gives 3 + 1 = 4 steps, at
		// a 5-minute step 2.
		if (settings.getRunMinutes() % settings.getBeepStep() == 0) {
			timerRunsTotal = settings.getRunMinutes() / settings.getBeepStep();
		} else {
			timerRunsTotal = settings.getRunMinutes() / settings.getBeepStep() + 1;
		}
	}

	public void setTimeStep(int minutes) {
		this.timeStep = minutes * 60;
	}

	/**
	 * Plays the URI string once on the music stream; an IOException from setDataSource or prepare
	 * is only printed.
	 */
	private void playSound(String alert) {
		try {
			MediaPlayer mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setDataSource(context, Uri.parse(alert));
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer m) {
				}
			});
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void vibrate(int milliseconds) {
		((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
	}

	public String getDefaultNotification() {
		return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
	}

	public void setRunContinuous(boolean runContinuous) {
		this.runContinuous = runContinuous;
	}

	public boolean isRunContinuous() {
		return runContinuous;
	}

	public int getState() {
		return state;
	}

	public int getSecondsLimit() {
		return secondsLimit;
	}

	public void setSecondsLimit(int minutes) {
		// Takes minutes but stores seconds, which getSecondsLimit returns.
		this.secondsLimit = minutes * 60;
	}

	public int getSecondsCount() {
		return secondsCount;
	}

	public void setSecondsCount(int secondsCount) {
		this.secondsCount = secondsCount;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("MyService", "Service Started.");
		// Static so MainActivity can read it without a bound instance; onDestroy clears it.
		isRunning = true;
		context = getApplicationContext();
		sounds = new Sounds(context);
		settings = new Settings(context);
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		this.wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, BeeperService.class.getName());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("MyService", "Received start id " + startId + ": " + intent);
		return START_STICKY; // run until explicitly stopped. 
	}

	public static boolean isRunning() {
		return isRunning;
	}

	@Override
	public void onDestroy() {
		Log.i("MyService", "Service Stopped.");
		Toast.makeText(getApplicationContext(), "Destroyed", Toast.LENGTH_SHORT).show();
		isRunning = false;
		super.onDestroy();
	}

	public interface Callbacks {
		public void updateChronometer(int seconds);

		public void updateSteps(int currentStep, int totalSteps);

		public void updateTimerState(int timerState);

		public void updateProgressCircle(int progress);
	}

	// deals with activity.
	public void registerClient(Activity activity) {
		// The cast throws ClassCastException unless the activity implements Callbacks; a later
		// call replaces the earlier client.
		this.activity = (Callbacks) activity;
	}

	// this class exposes the BeeperService object. The activities will call this
	// to obtain the BeeperService object
	public class LocalBinder extends Binder {
		BeeperService getService() {
			// Hands out the service object itself, so it serves clients in the same process.
			return BeeperService.this;
		}
	}

}
