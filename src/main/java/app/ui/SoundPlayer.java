/*
 * Loads a set of raw sounds into a SoundPool at construction and plays them by resource id. The
 * map from resource id to pool sample id lets callers pass R.raw ids. Playback happens only once
 * the loaded flag, set by the load listener on any completed load, and the enabled preference are
 * both true.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;
import android.util.SparseIntArray;

import net.lanvivel.sanapeliratkaisija.R;

/**
 * Plays sound effects.
 *
 * <p>Whether sounds are enabled is read from the preferences.
 */
public class SoundPlayer {
  public final Context context;
  public SoundPool soundPool;
  public SparseIntArray soundIds = new SparseIntArray();
  public boolean loaded;
  public float volume;

  /**
   * User preference to disable sounds from the game.
   */
  public boolean enabled;

  public SoundPlayer(Context context) {
    this.context = context;
    // Allows up to 10 simultaneous streams on the music stream.
    soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    soundPool.setOnLoadCompleteListener(new SoundLoadListener(this));
    soundIds.append(R.raw.chime, soundPool.load(context, R.raw.chime, 1));
    soundIds.append(R.raw.button19, soundPool.load(context, R.raw.button19, 1));
    soundIds.append(R.raw.button20, soundPool.load(context, R.raw.button20, 1));
    soundIds.append(R.raw.button15, soundPool.load(context, R.raw.button15, 1));
    soundIds.append(R.raw.button15, soundPool.load(context, R.raw.button15, 1));

    AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    // The volume is the notification stream level as a fraction of its maximum, read once here;
    // for example, 5 of 7 gives about 0.71.
    volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) /
        (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);

    SharedPreferences preferences = context.getSharedPreferences(
        SoundPlayer.class.getName(), Context.MODE_PRIVATE);
    enabled = preferences.getBoolean("key_sound_enabled", true);
  }

  public void playSound(int soundId) {
    Log.i("Sound", "playSound, " + soundId);

    if (loaded && enabled) {
      // Looks up the sample id by resource id and plays it with priority 1, no loop and normal
      // rate.
      soundPool.play(soundIds.get(soundId), volume, volume, 1, 0, 1.0f);
    }
  }
}
