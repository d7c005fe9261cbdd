/*
 * Reads and writes the app's values, with defaults for anything never saved: step 5, run 30
 * minutes, mode 0, volume 70, sound "beep", vibration off. Each setter uses apply, so the new
 * value can be read at once from these preferences while the disk write happens later.
 */
package ro.dorneza.nelucampean.minutebeeper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's saved values, in the default SharedPreferences that the settings screen writes too.
 */
public class Settings {
	/**
	 * Keys used only from code; the volume, sound and vibration keys come from string resources
	 * instead.
	 */
	private static final String KEY_BEEP_STEP = "beepStep";
	private static final String KEY_RUN_MINUTES = "runMinutes";
	private static final String KEY_RUN_MODE = "runMode";

	private Context context;
	private SharedPreferences prefs;

	public Settings(Context context) {
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public int getBeepStep() {
		return prefs.getInt(KEY_BEEP_STEP, 5);
	}

	public void setBeepStep(int minutes) {
		prefs.edit().putInt(KEY_BEEP_STEP, minutes).apply();
	}

	public int getRunMinutes() {
		return prefs.getInt(KEY_RUN_MINUTES, 30);
	}

	public void setRunMinutes(int minutes) {
		prefs.edit().putInt(KEY_RUN_MINUTES, minutes).apply();
	}

	/**
	 * 0 is Endless, 1 is Specific.
	 */
	public int getRunMode() {
		return prefs.getInt(KEY_RUN_MODE, 0);
	}

	public void setRunMode(int mode) {
		prefs.edit().putInt(KEY_RUN_MODE, mode).apply();
	}

	public int getBeepVolume() {
		return prefs.getInt(context.getString(R.string.keySoundVolume), 70);
	}

	public String getBeepSoundResName() {
		return prefs.getString(context.getString(R.string.keyBeepSound), "beep");
	}

	public void setBeepSoundResName(String name) {
		prefs.edit().putString(context.getString(R.string.keyBeepSound), name).apply();
	}

	/**
	 * Resolves the saved name among the raw resources; getIdentifier gives 0 when no resource has
	 * that name.
	 */
	public int getBeepResID() {
		return getResourceId(getBeepSoundResName(), "raw");
	}

	public boolean isVibrate() {
		return prefs.getBoolean(context.getString(R.string.keyVibrate), false);
	}

	/**
	 * The date this build was made, written by the build into R.string.buildDate.
	 */
	public String getBuildDate() {
		return context.getString(R.string.buildDate);
	}

	public int getResourceId(String name, String type) {
		// Looks names up in this app's package, so "beep" of type "raw" yields R.raw.beep.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
