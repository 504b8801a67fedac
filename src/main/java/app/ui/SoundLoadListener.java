package app.ui;

import android.media.SoundPool;

/**
 * Marks the sound player loaded when a sample has finished loading.
 */
public class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
  public final SoundPlayer owner;

  public SoundLoadListener(SoundPlayer owner) {
    this.owner = owner;
  }

  @Override
  public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
    // Set by the first completed load, whatever its status. Later loads leave it true.
    owner.loaded = true;
  }
}
