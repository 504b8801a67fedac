/*
 * A timer tick that decrements the game's remaining seconds on the timer thread, then updates the
 * UI on the main thread. Once the count drops below zero the results are shown; below five seconds
 * each tick plays a sound and turns the timer red.
 */
package app.ui;

import android.graphics.Color;

import java.util.TimerTask;

import net.lanvivel.sanapeliratkaisija.GameActivity;
import net.lanvivel.sanapeliratkaisija.R;

/**
 * Counts down and shows the remaining time.
 */
public class CountdownTask extends TimerTask {
  public final GameActivity activity;

  public CountdownTask(GameActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.timeLeft--;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        int remaining = activity.timeLeft;
        // This branch is reached only on the tick after 0, so 0 itself is still displayed.
        if (remaining < 0) {
          activity.showResults();
        } else {
          activity.timerView.setText(activity.getString(R.string.statsTimer, remaining));
          if (activity.timeLeft < 5) {
            activity.soundPlayer.playSound(R.raw.button15);
            activity.timerView.setTextColor(Color.RED);
          }
        }
      }
    });
  }

}
