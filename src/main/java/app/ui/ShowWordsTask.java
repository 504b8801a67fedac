/*
 * A runnable that renders the given word array into the solver activity's solution view in its
 * language, with no highlight list or highlighted word, so every word appears bold italic.
 */
package app.ui;

import java.util.Arrays;

import net.lanvivel.sanapeliratkaisija.SolverActivity;

/**
 * Instructs the activity to show a list of words.
 */
public class ShowWordsTask implements Runnable {
  public final SolverActivity activity;
  public final String[] words;

  public ShowWordsTask(SolverActivity activity, String[] words) {
    this.activity = activity;
    this.words = words;
  }

  @Override
  public void run() {
    CommonHelper.showSolution(activity, activity.solutionView, activity.language, Arrays.asList(words), null, null);
  }

}
