/*
 * A UI-thread runnable that stores the uppercased letters as the share text and writes one
 * character into each of the 16 letter views. The letters must have at least 16 characters and
 * letterIds at least 16 entries.
 */
package app.ui;

import android.widget.TextView;

import net.lanvivel.sanapeliratkaisija.GameActivity;

/**
 * Updates the activity's letter views with the given letters.
 */
public class LetterUpdateTask implements Runnable {
  public final GameActivity activity;
  public final String letters;

  public LetterUpdateTask(GameActivity activity, String letters) {
    this.activity = activity;
    this.letters = letters;
  }

  @Override
  public void run() {
    activity.shareText = letters.toUpperCase();
    for (int i = 0; i < 16; i++) {
      ((TextView)activity.findViewById(activity.letterIds[i]))
          .setText(String.valueOf(activity.shareText.charAt(i)));
    }
  }
}
