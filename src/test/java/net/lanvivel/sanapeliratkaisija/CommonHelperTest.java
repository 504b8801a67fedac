/*
 * Robolectric tests of the shared menu handling. The About dialog shows version lines and one
 * tappable link. Feedback opens a mail chooser that carries the current board. A menu id the
 * helper does not know is handed back to the caller.
 */
package net.lanvivel.sanapeliratkaisija;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import app.ui.CommonHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CommonHelperTest {

    @Test
    public void aboutShowsVersionWithLinkAndFeedbackMailsTheBoard() {
        LauncherActivity launcher = Host.launch();
        launcher.onOptionsItemSelected(Host.menu(launcher).findItem(R.id.action_about));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = about.findViewById(android.R.id.message);
        // The first three lines are version, build and referrer; with no referrer stored the third
        // reads null.
        assertTrue(message.getText().toString().startsWith("Version 1.0\nBuilt N/A\nReferrer null\n"));
        // One URLSpan plus a LinkMovementMethod is what makes the link in the dialog respond to
        // taps.
        assertEquals(1, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);

        GameActivity game = GameActivityTest.play();
        game.onOptionsItemSelected(Host.menu(game).findItem(R.id.action_send_feedback));
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail address is the scheme-specific part of the chooser's inner intent data, and the
        // body is the game's board letters after "Board: ".
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Board: " + game.shareText, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unhandledMenuIdIsLeftToTheCaller() {
        LauncherActivity launcher = Host.launch();
        // action_timer belongs to the launcher's own options, so the helper returns false without
        // showing a dialog or starting an activity.
        assertFalse(CommonHelper.handleMenuAction(launcher, R.id.action_timer, "board"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}
