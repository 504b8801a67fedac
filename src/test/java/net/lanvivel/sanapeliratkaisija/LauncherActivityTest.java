package net.lanvivel.sanapeliratkaisija;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void showsButtonsBindsServiceAndLoadsStoredLanguage() {
        LauncherActivity launcher = Host.launch();
        assertTrue(launcher.findViewById(R.id.buttonPlay).isShown());
        assertTrue(launcher.findViewById(R.id.buttonSolve).isShown());
        assertTrue(launcher.findViewById(R.id.buttonFacebook).isShown());
        assertEquals(View.GONE, launcher.findViewById(R.id.buttonGoogle).getVisibility());
        assertTrue(launcher.serviceBound);
        assertEquals(Host.service, launcher.solverService);
        assertEquals("en", Host.service.language);
        assertTrue(Host.service.words.contains("cat"));
        assertEquals(R.drawable.background, shadowOf(launcher.container.getBackground()).getCreatedFromResId());
    }

    @Test
    public void bottomRowHidesOnlyWhenSolveReachesShare() {
        RuntimeEnvironment.setQualifiers("w320dp-h120dp");
        LauncherActivity launcher = Host.launch();
        assertEquals(View.GONE, launcher.findViewById(R.id.bottomRow).getVisibility());
    }
}
