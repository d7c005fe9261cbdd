/*
 * Opens SettingsActivity, either from the intent MainActivity sends for its settings item or with
 * no intent, works its preferences by hand and checks the saved values, summaries, preview sounds
 * and vibration. The first test then goes back and starts a run on the main screen, to show that
 * the chosen volume, sound and vibration reach it.
 */
package ro.dorneza.nelucampean.minutebeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static ro.dorneza.nelucampean.minutebeeper.Host.played;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The default preferences file, opened by its name; mode 0 is MODE_PRIVATE.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
	private ActivityController<SettingsActivity> controller;
	private SettingsActivity activity;
	private PreferenceFragment fragment;

	private void open(Intent intent) {
		// setup carries the activity through create, start and resume, so the preference fragment
		// is attached and can be found by the content id.
		controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		activity = controller.get();
		fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	private Preference preference(int key) {
		return fragment.findPreference(app.getString(key));
	}

	private ShadowVibrator vibrator() {
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
	}

	/**
	 * Calls the sound preference's click listener directly, clicks the given row of the list
	 * dialog it opened, and returns the dialog so the caller can press OK or Cancel.
	 */
	private AlertDialog chooseSound(int index) {
		Preference sound = preference(R.string.keyBeepSound);
		sound.getOnPreferenceClickListener().onPreferenceClick(sound);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(dialog.getListView()).performItemClick(index);
		return dialog;
	}

	@Test
	public void settingsChosenOnTheScreenAreWhatTheNextRunUses() throws Exception {
		MainActivity main = Host.launch();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		open(shadowOf(app).getNextStartedActivity());

		Preference volume = preference(R.string.keySoundVolume);
		assertEquals("Beep volume: 70", volume.getSummary().toString());
		// getView binds the preference's layout, which loads the saved 70 into the bar and
		// attaches its listener.
		SeekBar bar = volume.getView(null, fragment.getView().findViewById(android.R.id.list)).findViewById(R.id.seekBar);
		assertEquals(70, bar.getProgress());
		bar.setProgress(40);
		// setProgress alone saves nothing; releasing the bar saves the value and plays the current
		// sound, beep, at 0.4.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals("Beep volume: 40", volume.getSummary().toString());
		assertEquals(1, played(R.raw.beep, 0.4f));

		// Row 1 is Bell: OK saves it, previews it at the saved volume and shows its title.
		chooseSound(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(1, played(R.raw.bell, 0.4f));
		assertEquals("Bell", preference(R.string.keyBeepSound).getSummary().toString());

		((CheckBoxPreference) preference(R.string.keyVibrate)).setChecked(true);
		assertEquals(500, vibrator().getMilliseconds());

		activity.onBackPressed();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		controller.destroy();
		// A setting changed on the main screen once the settings screen is gone reaches no listener there.
		main.radioButtonSpecific.setChecked(true);

		// Clears the buzz recorded when the box was checked, so the 500 ms below comes from the
		// run.
		ShadowVibrator.reset();
		main.buttonStart.performClick();
		// Second 300 ends the default 5-minute step, giving a second bell at 0.4 and a buzz.
		Host.jumpTo(5 * 60);
		assertEquals(2, played(R.raw.bell, 0.4f));
		assertEquals(500, vibrator().getMilliseconds());
		main.buttonStart.performClick();
	}

	@Test
	public void soundSummaryFallsBackToTheFirstTitleAndCancelKeepsTheSavedSound() {
		prefs.edit().putString("beepSound", "gone").commit();
		// Sounds may play here without a launch, so the MediaPlayer shadows are set up directly.
		Host.media();
		open(null);
		// No raw resource has the saved name, so the summary shows the first title, Beep.
		assertEquals("Beep", preference(R.string.keyBeepSound).getSummary().toString());

		prefs.edit().putString("beepSound", "beep").commit();
		AlertDialog dialog = chooseSound(1);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Cancel closes the dialog and keeps the saved beep, even though row 1 was clicked.
		Host.idle();
		assertFalse(dialog.isShowing());
		assertEquals("beep", prefs.getString("beepSound", null));
		assertEquals("Beep", preference(R.string.keyBeepSound).getSummary().toString());
	}

	@Test
	public void turningVibrationOffDoesNotBuzz() {
		prefs.edit().putBoolean("vibrate", true).commit();
		open(null);
		((CheckBoxPreference) preference(R.string.keyVibrate)).setChecked(false);
		assertFalse(prefs.getBoolean("vibrate", true));
		// Unchecking saves false and records no buzz.
		assertEquals(0, vibrator().getMilliseconds());
	}
}
