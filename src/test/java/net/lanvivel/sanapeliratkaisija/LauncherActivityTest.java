/*
 * Robolectric tests of the start screen. They cover its buttons and background, binding the seeded
 * service, the language and option menus, and the install referrer broadcast that can turn on
 * talvivaara mode. They also cover the share button, which picks between a web sharer and an
 * installed app. Menu choices are stored in shared preferences and reach the game as intent
 * extras. Each test calls Host.launch first, so the service is bound and its word list is loaded
 * before anything is checked.
 */
package net.lanvivel.sanapeliratkaisija;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ShapeDrawable;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    int backgroundRes(LauncherActivity launcher) {
        // Resource id the container's background was created from; talvivaara-mode tests check for
        // a ShapeDrawable instead.
        return shadowOf(launcher.container.getBackground()).getCreatedFromResId();
    }

    @Test
    public void showsButtonsBindsServiceAndLoadsStoredLanguage() {
        LauncherActivity launcher = Host.launch();
        assertTrue(launcher.findViewById(R.id.buttonPlay).isShown());
        assertTrue(launcher.findViewById(R.id.buttonSolve).isShown());
        assertTrue(launcher.findViewById(R.id.buttonFacebook).isShown());
        // The fourth launcher button stays GONE while the share button shows.
        assertEquals(View.GONE, launcher.findViewById(R.id.buttonGoogle).getVisibility());
        assertTrue(launcher.serviceBound);
        assertEquals(Host.service, launcher.solverService);
        // With no stored language the launcher picks "en", and the service then holds English
        // words such as "cat".
        assertEquals("en", Host.service.language);
        assertTrue(Host.service.words.contains("cat"));
        assertEquals(R.drawable.background, backgroundRes(launcher));
    }

    @Test
    public void bottomRowHidesOnlyWhenSolveReachesShare() {
        RuntimeEnvironment.setQualifiers("w320dp-h120dp");
        LauncherActivity launcher = Host.launch();
        // On a screen only 120dp tall the bottom row is set to GONE.
        assertEquals(View.GONE, launcher.findViewById(R.id.bottomRow).getVisibility());
    }

    @Test
    public void languageToggleStoresSwapsFlagAndReloadsWords() {
        LauncherActivity launcher = Host.launch();
        MenuItem item = Host.menu(launcher).findItem(R.id.action_language);
        assertEquals(R.drawable.flag_en, shadowOf(item.getIcon()).getCreatedFromResId());
        // The background is cleared first so the later check proves that a language change sets it
        // again.
        launcher.container.setBackground(null);
        launcher.onOptionsItemSelected(item);
        Host.idle();
        // The choice is stored in the activity's own preferences under key_languge_game. The icon
        // becomes the Finnish flag, and after Host.idle the service has reloaded Finnish words.
        assertEquals("fi", launcher.getPreferences(0).getString("key_languge_game", null));
        assertEquals(R.drawable.flag_fi, shadowOf(item.getIcon()).getCreatedFromResId());
        assertEquals("Language: fi", ShadowToast.getTextOfLatestToast());
        assertEquals("fi", Host.service.language);
        assertTrue(Host.service.words.contains("kissa"));
        assertEquals(R.drawable.background, backgroundRes(launcher));
        launcher.onOptionsItemSelected(item);
        // A second tap returns to "en".
        assertEquals("en", launcher.getLanguage());
    }

    @Test
    public void gameOptionsAreStoredAndHandedToTheGame() {
        LauncherActivity launcher = Host.launch();
        // One tap on the three-letter option and one on the timer option make the game intent
        // carry key_min_letters 4 and key_time_120 0.
        launcher.onOptionsItemSelected(Host.menu(launcher).findItem(R.id.action_3_letter_words));
        launcher.onOptionsItemSelected(Host.menu(launcher).findItem(R.id.action_timer));
        assertFalse(Host.menu(launcher).findItem(R.id.action_timer).isChecked());
        launcher.findViewById(R.id.buttonPlay).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("en", intent.getStringExtra("key_languge_game"));
        // The -1 defaults show that both extras were really put on the intent.
        assertEquals(0, intent.getIntExtra("key_time_120", -1));
        assertEquals(4, intent.getIntExtra("key_min_letters", -1));
    }

    @Test
    public void installReferrerSwitchesLauncherToFinnishModeTheme() {
        LauncherActivity launcher = Host.launch();
        // The referrer extra is stored whole, and its utm_term value sets the mode.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=developer&utm_term=talvivaara"));
        Host.idle();
        assertEquals("utm_source=developer&utm_term=talvivaara", InstallReferrerReceiver.getReferrer(app));
        assertEquals("talvivaara", InstallReferrerReceiver.getMode(app));
        // The mode forces Finnish in both the launcher and the service, swaps the background for a
        // ShapeDrawable, and adds a titled mode toggle to the menu.
        assertEquals("fi", launcher.getLanguage());
        assertEquals("fi", Host.service.language);
        assertTrue(launcher.container.getBackground() instanceof ShapeDrawable);
        assertEquals("talvivaara mode", Host.menu(launcher).findItem(R.id.action_toggle_mode).getTitle());
    }

    @Test
    public void installReferrerWithoutExtrasOrReferrerStoresNothing() {
        LauncherActivity launcher = Host.launch();
        // Neither an intent with no extras nor one lacking a referrer extra stores anything, so
        // the language stays English and no mode toggle appears.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("other", "talvivaara"));
        Host.idle();
        assertNull(InstallReferrerReceiver.getReferrer(app));
        assertNull(InstallReferrerReceiver.getMode(app));
        assertEquals("en", launcher.getLanguage());
        assertNull(Host.menu(launcher).findItem(R.id.action_toggle_mode));
    }

    @Test
    public void modeToggleSetsAndClearsModeAndWarnsOutsideFinnish() {
        // Mode and Finnish are stored before launch so the launcher starts in talvivaara mode with
        // its toggle checked.
        InstallReferrerReceiver.setMode(app, "talvivaara");
        app.getSharedPreferences("LauncherActivity", 0).edit().putString("key_languge_game", "fi").commit();
        LauncherActivity launcher = Host.launch();
        assertTrue(launcher.container.getBackground() instanceof ShapeDrawable);
        MenuItem toggle = Host.menu(launcher).findItem(R.id.action_toggle_mode);
        assertTrue(toggle.isChecked());
        // Turning the mode off while in Finnish clears it and restores the normal background
        // without a toast.
        launcher.onOptionsItemSelected(toggle);
        assertFalse(toggle.isChecked());
        assertFalse(InstallReferrerReceiver.isTalvivaaraMode(app));
        assertFalse(Host.menu(launcher).findItem(R.id.action_toggle_mode).isChecked());
        assertEquals(R.drawable.background, backgroundRes(launcher));
        assertEquals(0, ShadowToast.shownToastCount());
        launcher.setLanguage("en", null);
        // In English, turning the mode on still stores it but shows a Finnish warning.
        launcher.onOptionsItemSelected(toggle);
        assertEquals("talvivaara", InstallReferrerReceiver.getMode(app));
        assertEquals("Talvivaara-tila vaatii kieleksi suomen!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOpensWebSharerOrFacebookAppWithReferrerUrl() {
        LauncherActivity launcher = Host.launch();
        // With no app answering plain-text sends, the button opens the web sharer with the share
        // link URL-encoded in its u parameter.
        launcher.findViewById(R.id.buttonFacebook).performClick();
        Intent web = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=http%3A%2F%2Fgoo.gl%2FF86Qnd", web.getDataString());

        // A stored referrer plus an installed app for ACTION_SEND text/plain make the button send
        // straight to that package, with the referrer URL-encoded at the end of the text.
        app.getSharedPreferences("InstallReferrerReceiver", 0).edit()
                .putString("key_installreceiver_referrer", "utm_term=talvivaara").commit();
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.name = "com.facebook.katana.ShareActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), facebook);
        launcher.findViewById(R.id.buttonFacebook).performClick();
        Intent send = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.facebook.katana", send.getPackage());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("utm_term%3Dtalvivaara"));
    }
}
