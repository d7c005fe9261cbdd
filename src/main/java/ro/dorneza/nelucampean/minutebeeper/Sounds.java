package ro.dorneza.nelucampean.minutebeeper;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays a sound resource once, with a new MediaPlayer per call, so calls can overlap.
 */
public class Sounds {
    private Context context;
    private Settings settings;

    public Sounds(Context context) {
        this.context = context;
        this.settings = new Settings(context);
    }

    public void play(int resource) {
        final MediaPlayer mPlayer = MediaPlayer.create(context, resource);
        // The stored volume is divided by 100, so 70 becomes 0.7, used for both channels.
        float vol = (float) settings.getBeepVolume() / 100;
        mPlayer.setVolume(vol, vol);
        // Each player releases itself once playback ends.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mPlayer.release();
            }
        });
        mPlayer.start();
    }

    /**
     * Uses the given volume instead of the saved one.
     */
    public void play(int resource, int volume) {
        final MediaPlayer mPlayer = MediaPlayer.create(context, resource);
        float vol = (float) volume / 100;
        Log.d("vol", "" + vol);
        mPlayer.setVolume(vol, vol);
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mPlayer.release();
            }
        });
        mPlayer.start();
    }
}
