package net.lanvivel.sanapeliratkaisija;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import java.util.Random;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * The host's part, as Robolectric plays it: creates SolverService and hands its binder to
 * bindService, launches activities with window focus, and waits for the service's thread.
 */
final class Host {
    static SolverService service;

    static LauncherActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(SolverService.class).create().get();
        service.random = new Random(7); // the same boards on every run
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SolverService.class), service.onBind(null));
        return start(LauncherActivity.class, new Intent(app, LauncherActivity.class));
    }

    /** Launches the activity that the given one asked for last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return start(type, shadowOf(from).getNextStartedActivity());
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
        idle();
        return activity;
    }

    /** Runs the service's queue and the main looper until both are idle. */
    static void idle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(service.looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }
}
