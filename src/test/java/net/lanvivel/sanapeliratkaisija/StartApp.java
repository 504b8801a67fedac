package net.lanvivel.sanapeliratkaisija;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its host: mvn -q test -Dtest=StartApp. Does only the host's
 * part (see Host), then prints what the launcher shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        LauncherActivity launcher = Host.launch();
        System.out.println("Launcher shows:");
        for (int id : new int[] { R.id.buttonPlay, R.id.buttonSolve, R.id.buttonFacebook, R.id.buttonGoogle }) {
            Button button = launcher.findViewById(id);
            if (button.isShown())
                System.out.println("  [" + button.getText() + "]");
        }
        System.out.println("Service bound: " + launcher.serviceBound + ", language: " + Host.service.language
                + ", words loaded: " + Host.service.words.size());
    }
}
