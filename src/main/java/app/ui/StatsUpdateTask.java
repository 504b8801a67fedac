/*
 * Resets the game's score display for a new set of valid words. It shows zero of the word count as
 * found, sums each word's length-based score into maxPoints, resets points and reveals the timer.
 */
package app.ui;

import android.view.View;

import net.lanvivel.sanapeliratkaisija.GameActivity;
import net.lanvivel.sanapeliratkaisija.R;

public class StatsUpdateTask implements Runnable {
  public final GameActivity activity;

  public StatsUpdateTask(GameActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.wordsFoundView.setText(activity.getString(R.string.statsWordsFound,
        0, activity.validWords.size()));
    int maxPoints = 0;
    for (String word : activity.validWords) {
      // The score table is indexed by word length, so it needs an entry for the longest valid
      // word.
      maxPoints += activity.letterScores[word.length()];
    }
    activity.maxPoints = maxPoints;
    activity.pointsView.setText(activity.getString(R.string.statsPoints, 0, activity.maxPoints));
    activity.points = 0;
    activity.timerView.setVisibility(View.VISIBLE);
  }

}
