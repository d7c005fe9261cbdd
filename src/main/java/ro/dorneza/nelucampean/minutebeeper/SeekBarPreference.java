package ro.dorneza.nelucampean.minutebeeper;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * A preference with a SeekBar that saves an int from 0 to 100. Letting go of the bar saves the
 * value and plays the chosen beep at that volume.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	// The same default as Settings.getBeepVolume.
	private static final int DEFAULT_VALUE = 70;

	private Context context;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setLayoutResource(R.layout.seek_bar_preference);
	}

	/**
	 * The context the preview sound is played with.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		SeekBar seekBar = view.findViewById(R.id.seekBar);
		seekBar.setProgress(getPersistedInt(DEFAULT_VALUE));
		seekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int volume = seekBar.getProgress();
		if (callChangeListener(volume)) {
			persistInt(volume);
			new Sounds(context).play(new Settings(context).getBeepResID(), volume);
		}
	}
}
