/*
 * Robolectric tests of the solver screen. Typed letters, up to sixteen, are drawn as a 4 by 4
 * board. The solve button passes the board to the bound service and lists the found words longest
 * first as search links. Reopening with the same intent brings back the typed board. Solving with
 * empty input, or before the service connects, is not consumed.
 */
package net.lanvivel.sanapeliratkaisija;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SolverActivityTest {

    /**
     * Going through the launcher's Solve button gives the solver the launcher's intent and the
     * seeded, bound service.
     */
    static SolverActivity openSolver() {
        LauncherActivity launcher = Host.launch();
        launcher.findViewById(R.id.buttonSolve).performClick();
        return Host.next(launcher, SolverActivity.class);
    }

    @Test
    public void solvesTypedBoardListsWordsLongestFirstAndRestoresIt() {
        SolverActivity solver = openSolver();
        solver.inputField.setText("catsdogs");
        // Letters are upper-cased and split into rows of four, and the board always shows four
        // rows, blank ones empty.
        assertEquals("CATS\nDOGS\n\n\n", solver.boardView.getText().toString());
        solver.findViewById(R.id.buttonSolve).performClick();
        // The placeholder stays until Host.idle runs the service thread and posts the results.
        assertEquals("Solving…", solver.solutionView.getText().toString());
        Host.idle();
        assertEquals("26 words", ShadowToast.getTextOfLatestToast());
        Spanned text = (Spanned) solver.solutionView.getText();
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals(26, links.length);
        // Each link searches for the word restricted to the game language; "coats" comes first and
        // "tag" last because longer words are listed first.
        assertEquals("http://www.google.com/search?lr=lang_en&q=coats", links[0].getURL());
        assertEquals("http://www.google.com/search?lr=lang_en&q=tag", links[25].getURL());

        SolverActivity again = Host.start(SolverActivity.class, solver.getIntent());
        assertEquals("CATSDOGS", again.inputField.getText().toString());
    }

    @Test
    public void emptyInputIsNotConsumedAndInputStopsAtSixteenLetters() {
        SolverActivity solver = openSolver();
        // With no letters, solveInput returns false and leaves the solution empty.
        assertFalse(solver.solveInput(solver.inputField));
        assertEquals("", solver.solutionView.getText().toString());
        solver.inputField.setText("abcdefghijklmnopqrs");
        // Input is cut to sixteen letters, one per tile, giving exactly four full rows.
        assertEquals("ABCDEFGHIJKLMNOP", solver.inputField.getText().toString());
        assertEquals("ABCD\nEFGH\nIJKL\nMNOP\n", solver.boardView.getText().toString());
        solver.showBoard("ABCDEFG");
        // A short last row is padded with a space to four columns, and the missing rows stay
        // empty.
        assertEquals("ABCD\nEFG \n\n\n", solver.boardView.getText().toString());
        // An editor action that comes without a key event does not start a solve.
        solver.inputField.onEditorAction(EditorInfo.IME_ACTION_NEXT); // no key event
        assertEquals("", solver.solutionView.getText().toString());
    }

    @Test
    public void solveBeforeTheServiceConnectsIsNotConsumed() {
        LauncherActivity launcher = Host.launch();
        launcher.findViewById(R.id.buttonSolve).performClick();
        // Only create() has run, so the service is not yet connected and solveInput returns false;
        // after Host.idle the same call is consumed.
        SolverActivity solver = Robolectric.buildActivity(SolverActivity.class,
                shadowOf(launcher).getNextStartedActivity()).create().get();
        solver.inputField.setText("cats");
        assertFalse(solver.solveInput(solver.inputField));
        Host.idle();
        assertEquals(Host.service, solver.solverService);
        assertTrue(solver.solveInput(solver.inputField));
    }

    @Test
    public void talvivaaraModeListsTheTypedBoardsWordsAndNoHiddenWord() {
        InstallReferrerReceiver.setMode(RuntimeEnvironment.getApplication(), "talvivaara");
        RuntimeEnvironment.getApplication().getSharedPreferences("LauncherActivity", 0).edit()
                .putString("key_languge_game", "fi").commit();
        SolverActivity solver = openSolver();
        solver.inputField.setText("kissatalojuustoa");
        solver.findViewById(R.id.buttonSolve).performClick();
        Host.idle();
        assertEquals("69 words", ShadowToast.getTextOfLatestToast());
        // The solver neither lists nor counts a leftover target word, so the count stays at 69.
        Host.service.targetWord = "kaivosyhtiö"; // as a campaign game leaves it
        solver.findViewById(R.id.buttonSolve).performClick();
        Host.idle();
        assertEquals("69 words", ShadowToast.getTextOfLatestToast());
        assertFalse(Host.service.solutions.contains("kaivosyhtiö"));
    }
}
