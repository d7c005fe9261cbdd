/*
 * Runs the main screen of a minute beeper. The user picks a beep step of 1 to 60 minutes, through
 * the circle or a dialog, and either endless mode or a fixed number of run minutes; these choices
 * are kept in Settings. onCreate starts and binds BeeperService, and the buttons and menu drive
 * the timer through mService. The service reports back through the Callbacks methods, which post
 * every view change through runOnUiThread. Which layout is visible, the button labels and the
 * start/stop menu item change only in updateTimerState, and that method reads the menu field saved
 * by onCreateOptionsMenu.
 */
package ro.dorneza.nelucampean.minutebeeper;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity implements BeeperService.Callbacks {

	TextView chronometer;
	TextView textViewSteps;
	RadioButton radioButtonEndless;
	RadioButton radioButtonSpecific;
	Button buttonStart;
	Button buttonPause;
	TextView textViewProgress;
	SeekCircle seekCircle;
	ProgressCircle progressCircle;
	Settings settings;
	Sounds sounds;
	RelativeLayout layoutSetari;
	RelativeLayout layoutTimer;
	RelativeLayout layoutBeeps;
	/**
	 * Set in onCreateOptionsMenu and read by updateTimerState for the RUNNING and STOPPED states,
	 * so it is null until the options menu has been created.
	 */
	private Menu menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		settings = new Settings(this);
		sounds = new Sounds(this);
		layoutBeeps = findViewById(R.id.layoutBeeps);
		layoutSetari = findViewById(R.id.layoutSetari);
		layoutTimer = findViewById(R.id.layoutTimer);
		textViewProgress = findViewById(R.id.textProgress);
		textViewSteps = findViewById(R.id.textViewStep);
		buttonStart = findViewById(R.id.buttonStart);
		buttonPause = findViewById(R.id.buttonPause);
		seekCircle = findViewById(R.id.seekCircle);
		progressCircle = findViewById(R.id.progressCircle);
		chronometer = findViewById(R.id.chronometer);
		radioButtonEndless = findViewById(R.id.radioButtonEndless);
		radioButtonSpecific = findViewById(R.id.radioButtonSpecific);
		radioButtonEndless.setOnCheckedChangeListener(checkedChangeListener);
		radioButtonSpecific.setOnCheckedChangeListener(checkedChangeListener);

		// Event for seekCircle
		seekCircle.setOnSeekCircleChangeListener(new SeekCircle.OnSeekCircleChangeListener() {
			@Override
			public void onProgressChanged(SeekCircle seekCircle, int progress, boolean fromUser) {
				textViewProgress.setText(String.format("%d", progress));
				settings.setBeepStep(progress);
				// Keeps run minutes at least one beep step. For example, moving the step to 10
				// while run minutes is 5 raises run minutes to 10 and relabels the specific-runs
				// radio button. showRunsDialog keeps the same rule by using the step as its
				// minimum.
				if (settings.getRunMinutes() < progress) {
					settings.setRunMinutes(progress);
					refreshRadioButtonSpecific();
				}
				// Accessibility description of the beep area, filled with the current step.
				layoutBeeps.setContentDescription(String.format(getResources().getString(R.string.beepAtMin), progress));
			}

			@Override
			public void onStartTrackingTouch(SeekCircle seekCircle) {
			}

			@Override
			public void onStopTrackingTouch(SeekCircle seekCircle) {
			}
		});
		// set views with values from settings
		refreshRadioButtonSpecific();

		// set click listeners
		radioButtonSpecific.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRunsDialog();
			}
		});
		buttonStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// mIsBound stays false until onServiceConnected runs, so a tap before the
				// connection does nothing. When stopped, the mode is read from the radio button
				// and the step from the circle, then the timer starts. In any other state, running
				// or paused, the tap stops the timer.
				if (mIsBound) {
					if (mService.getState() == BeeperService.STATE_STOPPED) {
						if (radioButtonSpecific.isChecked()) {
							mService.setRunContinuous(false);
						} else {
							mService.setRunContinuous(true);
						}
						mService.setTimeStep(seekCircle.getProgress());
						mService.startTimer();
						sounds.play(R.raw.start);
					} else {
						mService.stopTimer();
					}
				}
			}
		});

		buttonPause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any state other than RUNNING resumes the timer. The pause sound is played in
				// updateTimerState, but the resume sound is played here.
				if (mService.getState() == BeeperService.STATE_RUNNING) {
					mService.pauseTimer();
				} else {
					mService.resumeTimer();
					sounds.play(R.raw.resume);
				}
			}
		});

		// Restores the saved step and mode. The setChecked calls fire checkedChangeListener, but
		// mIsBound is still false at this point, so only settings are written back.
		seekCircle.setProgress(settings.getBeepStep());
		// Run mode 1 means a fixed number of minutes and 0 means endless, matching the values
		// checkedChangeListener stores.
		if (settings.getRunMode() == 1) {
			radioButtonSpecific.setChecked(true);
		} else {
			radioButtonEndless.setChecked(true);
		}
		layoutBeeps.setContentDescription(String.format(getResources().getString(R.string.beepAtMin), settings.getBeepStep()));

		layoutBeeps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStepDialog();

			}
		});
		// Binding comes last, after every listener and view is set up, so the callbacks find
		// initialized views.
		doBindService();
	}

	private void refreshRadioButtonSpecific() {
		// The quantity chosen for the plural is the run-minute count, which also fills the
		// placeholder.
		radioButtonSpecific.setText(getResources().getQuantityString(R.plurals.runs, settings.getRunMinutes(), settings.getRunMinutes()));
	}

	/**
	 * Shows hours only when there is at least one full hour. For example, 3725 seconds gives
	 * 1:02:05 and 125 seconds gives 02:05.
	 */
	private String formatTime(int seconds) {
		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		int secs = seconds % 60;

		// Format the seconds into hours, minutes, and seconds.
		if (seconds >= 3600) {
			return String.format("%d:%02d:%02d", hours, minutes, secs);
		} else {
			return String.format("%02d:%02d", minutes, secs);
		}
	}

	/* Updates the chronometer TextView.
	 * */
	@Override
	public void updateChronometer(final int secs) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Called by the service and posted to the UI thread because it sets a view.
				chronometer.setText(formatTime(secs));
			}
		});

	}

	/* Updates the steps TextView.
	 * */
	@Override
	public void updateSteps(final int curStep, final int totalSteps) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reads the service's mode when the Runnable runs, not when the callback arrives.
				// Continuous mode shows only the current step; fixed mode shows the current step
				// out of the total.
				if (mService.isRunContinuous()) {
					textViewSteps.setText(String.format(getString(R.string.stepContinuous), curStep));
				} else {
					textViewSteps.setText(String.format(getString(R.string.stepOfSteps), curStep, totalSteps));
				}
			}
		});
	}

	/* Updates state of the service.
		 * */
	@Override
	public void updateTimerState(final int timerState) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// RUNNING swaps the settings layout for the timer layout, enables pause and turns
				// the menu item into stop. PAUSED only relabels the pause button and plays a
				// sound. STOPPED reverses the RUNNING changes and clears the step text. Any other
				// value is ignored.
				switch (timerState) {
					case BeeperService.STATE_RUNNING:
						Toast.makeText(MainActivity.this, R.string.chronometer_working, Toast.LENGTH_SHORT).show();
						buttonStart.setText(R.string.stop);
						chronometer.setText(formatTime(0));
						buttonPause.setEnabled(true);
						buttonPause.setText(R.string.pause);
						layoutSetari.setVisibility(View.INVISIBLE);
						layoutTimer.setVisibility(View.VISIBLE);
						menu.findItem(R.id.action_start).setTitle(R.string.stopChronometer);
						menu.findItem(R.id.action_start).setIcon(R.drawable.stop);
						break;
					case BeeperService.STATE_PAUSED:
						Toast.makeText(MainActivity.this, R.string.chronometer_paused, Toast.LENGTH_SHORT).show();
						buttonPause.setText(R.string.resume);
						sounds.play(R.raw.pause);
						break;
					case BeeperService.STATE_STOPPED:
						Toast.makeText(MainActivity.this, R.string.chronometer_stoppen, Toast.LENGTH_SHORT).show();
						textViewSteps.setText("");
						buttonStart.setText(R.string.start);
						buttonPause.setEnabled(false);
						buttonPause.setText(R.string.pause);
						chronometer.setText(formatTime(0));
						sounds.play(R.raw.stop);
						layoutSetari.setVisibility(View.VISIBLE);
						layoutTimer.setVisibility(View.INVISIBLE);
						menu.findItem(R.id.action_start).setTitle(R.string.startChronometer);
						menu.findItem(R.id.action_start).setIcon(R.drawable.start);
						break;
				}
			}
		});

	}

	/* Sets progressCircle to the given step progress.
		 * */
	@Override
	public void updateProgressCircle(final int progress) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressCircle.setProgress(progress);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// Kept so updateTimerState can retitle and re-icon the start/stop item.
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_start) {
			// Reuses the start button's handler, so the same bound check and start/stop toggle
			// apply.
			buttonStart.callOnClick();
			return true;
		}
		if (id == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		if (id == R.id.action_about) {
			showAboutDialog();
			return true;
		}
		if (id == R.id.action_exit) {
			// The service was started with startService, so unbinding alone would not end it; it
			// is stopped explicitly before the activity finishes.
			stopService(new Intent(this, BeeperService.class));
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void showStepDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_pasi);
		dialog.setTitle(R.string.chooseStep);
		dialog.setCancelable(false);
		final NumberPicker numberPicker = dialog.findViewById(R.id.numberPicker);
		// The step range here is 1 to 60. OK writes the value only to the circle, and Cancel
		// discards it.
		numberPicker.setMinValue(1);
		numberPicker.setMaxValue(60);
		numberPicker.setValue(seekCircle.getProgress());
		Button buttonOk = dialog.findViewById(R.id.buttonOk);
		Button buttonCancel = dialog.findViewById(R.id.buttonCancel);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekCircle.setProgress(numberPicker.getValue());
				seekCircle.invalidate();
				dialog.dismiss();
			}
		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Widens the dialog to full screen width; the copied attributes are applied after show().
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.show();
		dialog.getWindow().setAttributes(lp);
	}

	private void showRunsDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_minute);
		dialog.setTitle(R.string.chooseStep);
		dialog.setCancelable(false);
		final NumberPicker numberPicker = dialog.findViewById(R.id.numberPicker);
		// The minimum is the current beep step and the maximum is 240 minutes. OK saves the chosen
		// minutes and relabels the radio button.
		numberPicker.setMinValue(settings.getBeepStep());
		numberPicker.setMaxValue(240);
		numberPicker.setValue(settings.getRunMinutes());
		Button buttonOk = dialog.findViewById(R.id.buttonOk);
		Button buttonCancel = dialog.findViewById(R.id.buttonCancel);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settings.setRunMinutes(numberPicker.getValue());
				radioButtonSpecific.setText(getResources().
						getQuantityString(R.plurals.runs, settings.getRunMinutes(), settings.getRunMinutes()));
				dialog.dismiss();
			}
		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.show();
		dialog.getWindow().setAttributes(lp);
	}

	private void showAboutDialog() {
		final Dialog dialogDespre = new Dialog(this);
		dialogDespre.setContentView(R.layout.dialog_about);
		dialogDespre.setTitle(getString(R.string.about));
		TextView titlu = dialogDespre.findViewById(R.id.textViewTitluAbout);
		TextView despreText = dialogDespre.findViewById(R.id.textViewDespreJoc);
		Button buttonInapoi = dialogDespre.findViewById(R.id.buttonInapoiDespre);
		// Replaces the @versiune and @data placeholders with the version name and build date
		// before parsing the text as HTML. LinkMovementMethod makes the links in the text
		// clickable.
		despreText.setText(Html.fromHtml(getString(R.string.despre_versiune).replace("@versiune", BuildConfig.VERSION_NAME).replace("@data", settings.getBuildDate())));
		despreText.setMovementMethod(LinkMovementMethod.getInstance());
		buttonInapoi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogDespre.dismiss();
			}
		});
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialogDespre.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		// Unlike the other dialogs, this one also fills the full height.
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialogDespre.show();
		dialogDespre.getWindow().setAttributes(lp);
	}

	/**
	 * Stores the run mode only for the button that becomes checked. The start handler sets the
	 * service's mode again from radioButtonSpecific each time a timer starts.
	 */
	CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int id = buttonView.getId();
			if (isChecked) {
				settings.setRunMode(id == R.id.radioButtonSpecific ? 1 : 0);
			}
			if (id == R.id.radioButtonSpecific && mIsBound) {
				mService.setRunContinuous(false);
			}
			if (id == R.id.radioButtonEndless && mIsBound) {
				mService.setRunContinuous(true);
			}
		}
	};

	//
	// Service attaching functions.
	//
	BeeperService mService = null;
	boolean mIsBound;

	private ServiceConnection mConnection = new ServiceConnection() {
		// The binder is cast to LocalBinder to get the service object directly. The activity
		// registers itself for callbacks before it marks itself bound.
		public void onServiceConnected(ComponentName className, IBinder service) {
			BeeperService.LocalBinder b = (BeeperService.LocalBinder) service;
			mService = b.getService();
			mService.registerClient(MainActivity.this); // allows callback
			mIsBound = true;
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; mService still points to the old service object.
			mIsBound = false;
		}
	};

	void doBindService() {
		Intent intent = new Intent(this, BeeperService.class);
		// Starting the service as well as binding it keeps the service alive after this activity
		// unbinds, until stopService is called from the exit menu.
		startService(intent);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		Log.d("service", "Binding.");
	}

	void doUnbindService() {
		// isRunning is a static check on BeeperService, consulted before mIsBound.
		if (!BeeperService.isRunning()) { // to prevent crash if service was stopped.
			return;
		}
		if (mIsBound) {
			unbindService(mConnection);
			Log.d("service", "Unbinding.");
		}
	}

	@Override
	protected void onDestroy() {
		// Any error from unbinding is caught and logged, so it does not escape onDestroy.
		super.onDestroy();
		try {
			doUnbindService();
		} catch (Throwable t) {
			Log.e("MainActivity", "Failed to unbind from the service", t);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

}
