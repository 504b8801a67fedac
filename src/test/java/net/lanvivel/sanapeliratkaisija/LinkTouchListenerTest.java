/*
 * Robolectric test of the links in the solver's word list. A word link opens a dictionary page,
 * and a touch listener handles translate links. A translate link opens the translate app, or, when
 * no activity can take the intent, asks whether to download it. Taps are built as down and up
 * events at the left end of a text line, so the layout resolves them to that line's first link.
 */
package net.lanvivel.sanapeliratkaisija;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import app.ui.LinkTouchListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinkTouchListenerTest {

    /** Touches the view at the left end of the line; there the layout finds the line's first link. */
    static void tap(TextView view, int line) {
        // Padding is added and scroll removed so that the layout, which undoes both, maps the
        // touch back to the line's first character.
        int x = view.getTotalPaddingLeft() - view.getScrollX();
        int y = view.getLayout().getLineTop(line) + view.getTotalPaddingTop() - view.getScrollY();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void wordOpensDictionaryAndTranslateLinkOpensAppOrDownloadPrompt() {
        // Finnish makes the board "kissatalojuustoa" yield Finnish words, with kaisla listed
        // first.
        RuntimeEnvironment.getApplication().getSharedPreferences("LauncherActivity", 0).edit()
                .putString("key_languge_game", "fi").commit();
        SolverActivity solver = SolverActivityTest.openSolver();
        solver.inputField.setText("kissatalojuustoa");
        solver.solveInput(solver.inputField);
        Host.idle();
        Spanned text = (Spanned) solver.solutionView.getText();
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        // The first word carries a dictionary link followed by a "TR " link holding the word.
        assertEquals("https://www.kielitoimistonsanakirja.fi/#/kaisla", links[0].getURL());
        assertEquals("TR kaisla", links[1].getURL());

        tap(solver.solutionView, 0);
        assertEquals("https://www.kielitoimistonsanakirja.fi/#/kaisla", shadowOf(solver).getNextStartedActivity().getDataString());
        assertEquals("Looking up https://www.kielitoimistonsanakirja.fi/#/kaisla", ShadowToast.getTextOfLatestToast());

        // The solver's text from the first translate link on, under the app's own listener.
        TextView translateView = new TextView(solver);
        translateView.setText(text.subSequence(text.getSpanStart(links[1]), text.length()));
        translateView.setOnTouchListener(new LinkTouchListener(solver, "fi"));
        // Measuring and laying out gives the view a Layout, which tap needs for line positions.
        translateView.measure(0, 0);
        translateView.layout(0, 0, translateView.getMeasuredWidth(), translateView.getMeasuredHeight());

        // The translate intent targets the translate package with q set to the word and sl to the
        // game language.
        tap(translateView, 0);
        Intent translate = shadowOf(solver).getNextStartedActivity();
        assertEquals("com.google.android.apps.translate", translate.getPackage());
        assertEquals("kaisla", translate.getData().getQueryParameter("q"));
        assertEquals("fi", translate.getData().getQueryParameter("sl"));
        assertEquals("Translating kaisla", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With activity checks on, an intent that no activity resolves fails to start, so the
        // listener shows the download prompt.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(translateView, 0);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download the translate app?", shadowOf(prompt).getMessage().toString());
        // Checks go off again before the positive button so the market intent from
        // DownloadClickListener can start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("market://details?id=com.google.android.apps.translate",
                shadowOf(solver).getNextStartedActivity().getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(translateView, 0);
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button only dismisses the prompt and starts nothing.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(prompt.isShowing());
        assertNull(shadowOf(solver).getNextStartedActivity());
    }
}
