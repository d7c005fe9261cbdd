/*
 * Drives MainActivity as launched by Host, with a BeeperService bound in the same process, and
 * checks what the screen, saved settings, sounds, toasts and vibrator show. Settings written
 * before launch are what the activity reads at start. Timed runs are moved forward with jumpTo
 * instead of real waiting. played counts sounds by raw resource and by the player's left volume,
 * so the default volume of 70 shows as 0.7f.
 */
package ro.dorneza.nelucampean.minutebeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ro.dorneza.nelucampean.minutebeeper.Host.await;
import static ro.dorneza.nelucampean.minutebeeper.Host.idle;
import static ro.dorneza.nelucampean.minutebeeper.Host.jumpTo;
import static ro.dorneza.nelucampean.minutebeeper.Host.played;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Reads the same default preferences the app writes, so a test can prepare values before
	 * launch and check what the screen saved.
	 */
	private final Settings settings = new Settings(app);

	private static String text(TextView view) {
		return view.getText().toString();
	}

	/**
	 * The toolbar's start item; its title is expected to follow the start button's label.
	 */
	private static String startItemTitle(MainActivity activity) {
		ActionMenuItemView item = activity.findViewById(R.id.action_start);
		return item.getItemData().getTitle().toString();
	}

	/**
	 * True only when the vibrator's last recorded buzz lasted exactly this long.
	 */
	private boolean vibratedFor(long milliseconds) {
		return shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() == milliseconds;
	}

	@Test
	public void startShowsTheSavedStepAndModeAndBindsTheService() {
		settings.setBeepStep(7);
		settings.setRunMinutes(20);
		settings.setRunMode(1);
		MainActivity activity = Host.launch();

		assertEquals("7", text(activity.textViewProgress));
		assertEquals(7, activity.seekCircle.getProgress());
		assertTrue(activity.radioButtonSpecific.isChecked());
		assertEquals("Run for 20 minutes", text(activity.radioButtonSpecific));
		assertTrue(activity.buttonStart.isEnabled());
		assertFalse(activity.buttonPause.isEnabled());
		// The activity bound to the service that Host registered, and it also started that
		// service.
		assertTrue(activity.mIsBound);
		assertEquals(Host.service, activity.mService);
		assertEquals(BeeperService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void draggingTheCircleSetsTheStepAndRaisesShorterRuns() {
		settings.setRunMinutes(10);
		MainActivity activity = Host.launch();
		SeekCircle circle = activity.seekCircle;
		long now = SystemClock.uptimeMillis();
		// Three o'clock is 15 minutes, six o'clock 30.
		circle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, circle.getWidth(), circle.getHeight() / 2f, 0));
		// Run minutes were 10, below the new step of 15, so the run length label rises to 15 as
		// well.
		assertEquals("15", text(activity.textViewProgress));
		assertEquals("Run for 15 minutes", text(activity.radioButtonSpecific));
		// At the bottom centre, atan2(0, -h/2) is pi, half a turn, so the value becomes 30;
		// ACTION_UP only ends tracking and changes nothing.
		circle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, circle.getWidth() / 2f, circle.getHeight(), 0));
		circle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, circle.getWidth() / 2f, circle.getHeight(), 0));

		assertEquals("30", text(activity.textViewProgress));
		assertEquals("Beep every 30 minutes", activity.layoutBeeps.getContentDescription().toString());
		// By the end of the drag both values are saved.
		assertEquals(30, settings.getBeepStep());
		assertEquals(30, settings.getRunMinutes());
		assertEquals("Run for 30 minutes", text(activity.radioButtonSpecific));
	}

	@Test
	public void stepDialogCancelKeepsTheStepAndOkAppliesIt() {
		MainActivity activity = Host.launch();
		activity.layoutBeeps.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		NumberPicker picker = dialog.findViewById(R.id.numberPicker);
		// The picker opens on the saved default step of 5, with 60 as its top.
		assertEquals(5, picker.getValue());
		assertEquals(60, picker.getMaxValue());
		picker.setValue(12);
		dialog.findViewById(R.id.buttonCancel).performClick();
		// Cancel drops the picked 12: neither the saved step nor the screen changes.
		assertEquals(5, settings.getBeepStep());
		assertEquals("5", text(activity.textViewProgress));

		activity.layoutBeeps.performClick();
		dialog = ShadowDialog.getLatestDialog();
		picker = dialog.findViewById(R.id.numberPicker);
		picker.setValue(12);
		dialog.findViewById(R.id.buttonOk).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(12, settings.getBeepStep());
		assertEquals("12", text(activity.textViewProgress));
		assertEquals("Beep every 12 minutes", activity.layoutBeeps.getContentDescription().toString());
	}

	@Test
	public void specificOpensTheRunLengthDialogFromTheStepAndTheModeIsSaved() {
		settings.setBeepStep(8);
		MainActivity activity = Host.launch();
		assertTrue(activity.radioButtonEndless.isChecked());
		activity.radioButtonSpecific.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		NumberPicker picker = dialog.findViewById(R.id.numberPicker);
		// The run length cannot be set below the current step of 8, and the picker starts at the
		// saved default of 30 minutes.
		assertEquals(8, picker.getMinValue());
		assertEquals(240, picker.getMaxValue());
		assertEquals(30, picker.getValue());
		picker.setValue(45);
		dialog.findViewById(R.id.buttonOk).performClick();

		assertEquals(45, settings.getRunMinutes());
		assertEquals("Run for 45 minutes", text(activity.radioButtonSpecific));
		// Confirming a length also saves mode 1, Specific; choosing Endless saves 0.
		assertEquals(1, settings.getRunMode());
		activity.radioButtonEndless.performClick();
		assertEquals(0, settings.getRunMode());
	}

	@Test
	public void specificRunBeepsAtEachStepAndStopsByItself() throws Exception {
		settings.setBeepStep(3);
		settings.setRunMinutes(10);
		settings.setRunMode(1);
		MainActivity activity = Host.launch();
		activity.buttonStart.performClick();
		// Ten minutes at a 3-minute step is shown as 4 steps; await lets the timer thread post its
		// first tick.
		await(() -> text(activity.textViewSteps).equals("Step 1 of 4"));
		assertEquals("Stop", text(activity.buttonStart));
		assertEquals("Stop", startItemTitle(activity));
		assertEquals(View.VISIBLE, activity.layoutTimer.getVisibility());
		assertEquals(View.INVISIBLE, activity.layoutSetari.getVisibility());
		// Starting plays only the start sound, at the default volume seen as 0.7f, with no beep
		// yet.
		assertEquals(1, played(R.raw.start, 0.7f));
		assertEquals(0, played(R.raw.beep, 0.7f));

		for (int step = 2; step <= 4; step++) {
			// Seconds 180, 360 and 540 open steps 2 to 4, each with one beep.
			jumpTo((step - 1) * 180);
			assertEquals("Step " + step + " of 4", text(activity.textViewSteps));
		}
		assertEquals(3, played(R.raw.beep, 0.7f));
		// Vibration is off by default, so no 500 ms buzz came with these beeps.
		assertFalse(vibratedFor(500));

		// Second 720 ends the fourth step, so the run stops by itself, the settings come back into
		// view and the stop sound plays.
		jumpTo(4 * 180);
		assertEquals(BeeperService.STATE_STOPPED, Host.service.getState());
		assertEquals("Start", text(activity.buttonStart));
		assertEquals("Start", startItemTitle(activity));
		assertEquals(View.VISIBLE, activity.layoutSetari.getVisibility());
		assertEquals("Stopped", ShadowToast.getTextOfLatestToast());
		assertEquals(1, played(R.raw.stop, 0.7f));
	}

	@Test
	public void endlessRunGoesPastItsRunMinutesAndBuzzesWhenVibrationIsOn() throws Exception {
		settings.setRunMinutes(10);
		// Writes the vibrate key straight into the default preferences file; commit finishes the
		// write before launch reads it.
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("vibrate", true).commit();
		MainActivity activity = Host.launch();
		shadowOf(activity).clickMenuItem(R.id.action_start);
		await(() -> text(activity.textViewSteps).equals("Step 1"));
		Host.service.setSecondsCount(10 * 60);

		// Second 300 ends the default 5-minute step, so the run goes on as step 2 with one beep
		// and a 500 ms buzz.
		jumpTo(5 * 60);
		assertEquals(BeeperService.STATE_RUNNING, Host.service.getState());
		assertEquals("Step 2", text(activity.textViewSteps));
		assertEquals(1, played(R.raw.beep, 0.7f));
		assertTrue(vibratedFor(500));

		// Start acts as Stop while a run is going; idle runs what the stop posted before the
		// checks.
		activity.buttonStart.performClick();
		idle();
		assertEquals(BeeperService.STATE_STOPPED, Host.service.getState());
		assertEquals(View.VISIBLE, activity.layoutSetari.getVisibility());
	}

	@Test
	public void pauseAndResumeKeepTheElapsedTime() throws Exception {
		MainActivity activity = Host.launch();
		activity.buttonStart.performClick();
		Host.service.setProgressSeconds(70);
		// Pausing at 70 seconds gives the paused state, a Resume label, a toast and the pause
		// sound.
		activity.buttonPause.performClick();
		assertEquals(BeeperService.STATE_PAUSED, Host.service.getState());
		assertEquals("Resume", text(activity.buttonPause));
		assertEquals("Paused", ShadowToast.getTextOfLatestToast());
		assertEquals(1, played(R.raw.pause, 0.7f));

		// More than a second passes while paused, yet resuming must still report 70, so paused
		// time is not counted, and the clock then shows 01:10.
		Thread.sleep(1100);
		activity.buttonPause.performClick();
		assertEquals(70, Host.service.getProgressSeconds());
		assertEquals(BeeperService.STATE_RUNNING, Host.service.getState());
		assertEquals("Pause", text(activity.buttonPause));
		assertEquals(1, played(R.raw.resume, 0.7f));
		await(() -> text(activity.chronometer).equals("01:10"));
		// Stops the run started above.
		activity.buttonStart.performClick();
	}

	@Test
	public void chronometerShowsHoursFromOneHour() {
		MainActivity activity = Host.launch();
		// Below an hour the time is minutes and seconds; at 3600 an hour field appears, unpadded.
		activity.updateChronometer(3599);
		assertEquals("59:59", text(activity.chronometer));
		activity.updateChronometer(3600);
		assertEquals("1:00:00", text(activity.chronometer));
	}

	@Test
	public void aboutShowsTheVersionAndTheBuildDate() {
		MainActivity activity = Host.launch();
		shadowOf(activity).clickMenuItem(R.id.action_about);
		Dialog dialog = ShadowDialog.getLatestDialog();
		String about = text(dialog.findViewById(R.id.textViewDespreJoc));
		Matcher matcher = Pattern.compile("Version 1\\.3, built (\\d{4}-\\d{2}-\\d{2})\\.").matcher(about);
		assertTrue(about, matcher.find());
		LocalDate built = LocalDate.parse(matcher.group(1));
		// The build date must be today or yesterday.
		assertFalse(built.isAfter(LocalDate.now()) || built.isBefore(LocalDate.now().minusDays(1)));
		dialog.findViewById(R.id.buttonInapoiDespre).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void exitStopsTheServiceAndCloses() {
		MainActivity activity = Host.launch();
		shadowOf(activity).clickMenuItem(R.id.action_exit);
		assertEquals(BeeperService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
