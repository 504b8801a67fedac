/*
 * Robolectric tests of the word game screen: dealing a board from the seeded service, dragging
 * across tiles to spell words, scoring, ending by timer or by finding every word, playing again,
 * the back and sound options, and the campaign board. The helpers start a game from the launcher
 * and search the dealt board for a tile path that spells a given word. They then replay that path
 * as touch events placed in board percent coordinates. Because of this, each test works on
 * whatever board the seed deals rather than on fixed letters.
 */
package net.lanvivel.sanapeliratkaisija;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.TextView;

import app.ui.CountdownTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Application whose shared preferences the campaign test writes before a game starts.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /** Starts a game from the launcher's Play button and stops its clock. */
    static GameActivity play() {
        // Host.launch makes a fresh service seeded with 7, so every call deals the same boards.
        LauncherActivity launcher = Host.launch();
        launcher.findViewById(R.id.buttonPlay).performClick();
        GameActivity game = Host.next(launcher, GameActivity.class);
        // The clock is stopped so it cannot end the game mid-test; gameTimer is null when the
        // timer option is off.
        if (game.gameTimer != null)
            game.gameTimer.cancel();
        return game;
    }

    /** The cells that spell word on the game's board, each adjacent to the one before. */
    static List<Integer> pathOf(GameActivity game, String word, List<Integer> path) {
        // Depth-first search that finishes once the path holds one cell per letter of the word.
        if (path.size() == word.length())
            return path;
        // Cells 0 to 15 form a 4 by 4 board read row by row, so cell = row * 4 + column.
        for (int cell = 0; cell < 16; cell++) {
            // The first letter may sit on any cell; each later one must be among
            // SolverService.neighbors of the path's last cell.
            boolean next = path.isEmpty();
            for (int n : next ? new int[0] : SolverService.neighbors.get(path.get(path.size() - 1)))
                next |= n == cell;
            // A cell is used at most once per word, and its letter is lower-cased before comparing
            // with the word's next letter.
            if (next && !path.contains(cell)
                    && game.shareText.toLowerCase().charAt(cell) == word.charAt(path.size())) {
                // The copy keeps a dead end from changing the caller's path while the loop tries
                // the next cell.
                List<Integer> longer = new ArrayList<>(path);
                longer.add(cell);
                longer = pathOf(game, word, longer);
                if (longer != null)
                    return longer;
            }
        }
        // null when no continuation from this prefix spells the rest of the word.
        return null;
    }

    static void touch(GameActivity game, int action, float column, float row) {
        float size = game.boardRect.width();
        // Tiles span 25 percent of the board and 12.5 centres a touch in one, so column 1 on a 400
        // px board lands at (25 + 12.5) * 400 / 100 = 150 px. Fractional or negative columns reach
        // gaps or points off the board.
        game.onTouch(game.findViewById(R.id.grid), MotionEvent.obtain(0, 0, action,
                (column * 25 + 12.5f) * size / 100, (row * 25 + 12.5f) * size / 100, 0));
    }

    static void drag(GameActivity game, List<Integer> cells) {
        // The first cell presses down and the rest move; the release is always sent at tile 0
        // whatever the last cell was.
        for (int i = 0; i < cells.size(); i++)
            touch(game, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, cells.get(i) % 4, cells.get(i) / 4);
        touch(game, MotionEvent.ACTION_UP, 0, 0);
    }

    static void drag(GameActivity game, String word) {
        // The word must be on the board: pathOf gives null otherwise and drag fails on the null
        // list.
        drag(game, pathOf(game, word, new ArrayList<>()));
    }

    static void endByTimer(GameActivity game) {
        // With no time left, a single run of the countdown task ends the game at once instead of
        // waiting on the real clock.
        game.timeLeft = 0;
        new CountdownTask(game).run();
    }

    @Test
    public void gameShowsBoardScoresDraggedWordsEndsWithResultsAndPlaysAgain() {
        GameActivity game = play();
        assertEquals(16, game.shareText.length());
        // The board is 16 letters, one per tile, and the letter5 view shows the sixth of them.
        assertEquals(game.shareText.substring(5, 6), ((TextView) game.findViewById(R.id.letter5)).getText());
        assertEquals("Words 0/" + game.validWords.size(), game.wordsFoundView.getText().toString());
        assertNotNull(game.gameTimer);
        String target = game.targetWord;
        // The dealt target word is longer than ten letters and counts as one of the board's valid
        // words.
        assertTrue(target.length() > 10 && game.validWords.contains(target));

        int timeLeft = game.timeLeft;
        drag(game, target);
        assertEquals("Found: " + target, ShadowToast.getTextOfLatestToast());
        // A found word adds five seconds to the clock and scores letterScores indexed by the
        // word's length.
        assertEquals(timeLeft + 5, game.timeLeft);
        assertEquals(game.letterScores[target.length()], game.points);
        // Dragging a word a second time is reported as already found.
        drag(game, target);
        assertEquals("Already found: " + target, ShadowToast.getTextOfLatestToast());

        endByTimer(game);
        assertEquals("Play again", game.actionButton.getText().toString());
        Spanned results = (Spanned) game.solutionView.getText();
        // The results mark the target with three asterisks. Every styled span covers another valid
        // word and never the target.
        assertTrue(results.toString().contains("***" + target));
        for (StyleSpan style : results.getSpans(0, results.length(), StyleSpan.class)) {
            String word = results.subSequence(results.getSpanStart(style), results.getSpanEnd(style)).toString();
            assertFalse(word.equals(target));
            assertTrue(game.validWords.contains(word) && style.getStyle() != Typeface.NORMAL);
        }

        // Play again fetches a new board through the service, so Host.idle must run the service
        // thread and main looper before the reset is checked.
        game.actionButton.performClick();
        Host.idle();
        assertEquals("Show results", game.actionButton.getText().toString());
        assertEquals("Words 0/" + game.validWords.size(), game.wordsFoundView.getText().toString());
        assertTrue(game.foundWords.isEmpty() && game.playing);
    }

    @Test
    public void findingEveryWordScoresByLengthAndEndsTheGame() {
        GameActivity game = play();
        int points = 0;
        // Every valid word is dragged in turn; the button reads "Show results" until the last one,
        // and the summed letterScores must equal maxPoints.
        for (String word : game.validWords) {
            assertEquals("Show results", game.actionButton.getText().toString());
            drag(game, word);
            points += game.letterScores[word.length()];
        }
        assertEquals(points, game.maxPoints);
        assertEquals(points, game.points);
        assertEquals("Play again", game.actionButton.getText().toString());
    }

    @Test
    public void tilesMapFromPercentsWithGapsBetween() {
        GameActivity game = play();
        // Tile columns cover 6..19, 31..44, 56..69 and 81..94 percent, and the edges between them
        // map to -1. For example, 44 gives column 1 but 45 falls in a gap.
        int[] percents = { 5, 6, 19, 20, 30, 31, 44, 45, 55, 56, 69, 70, 80, 81, 94, 95 };
        int[] columns = { -1, 0, 0, -1, -1, 1, 1, -1, -1, 2, 2, -1, -1, 3, 3, -1 };
        for (int i = 0; i < percents.length; i++)
            assertEquals(columns[i], game.percentToColumn(percents[i]));
    }

    @Test
    public void leavingTheBoardOrAnUnreachableTileRejectsTheWord() {
        GameActivity game = play();
        touch(game, MotionEvent.ACTION_DOWN, 0, 0);
        // Column 0.5 touches at 25 percent, between tiles, which leaves the one-letter word as it
        // was and not rejected.
        touch(game, MotionEvent.ACTION_MOVE, 0.5f, 0);
        assertEquals(1, game.wordBuilder.length());
        assertFalse(game.wordRejected);
        // Column -1 touches at -12.5 percent, off the board, which rejects the word with "Not
        // allowed".
        touch(game, MotionEvent.ACTION_MOVE, -1, 0);
        assertTrue(game.wordRejected);
        assertEquals("Not allowed", ShadowToast.getTextOfLatestToast());

        // Jumping from tile 0 to tile 2 skips a tile, and 0, 1, 0 returns to a used tile; both
        // reject the word, and the notice shows on release.
        for (int[] cells : new int[][] { { 0, 2 }, { 0, 1, 0 } }) {
            touch(game, MotionEvent.ACTION_DOWN, cells[0], 0);
            assertFalse(game.wordRejected);
            for (int i = 1; i < cells.length; i++)
                touch(game, MotionEvent.ACTION_MOVE, cells[i], 0);
            assertTrue(game.wordRejected);
            touch(game, MotionEvent.ACTION_UP, 0, 0);
            assertEquals("Not allowed", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void backTwiceExitsAndTimerOffHasNoCountdown() {
        GameActivity game = play();
        // The first back press only warns; the second finishes the activity.
        game.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(game.isFinishing());
        game.onBackPressed();
        assertTrue(game.isFinishing());

        // A key_time_120 of 0 starts a game with words loaded but no gameTimer.
        Intent noTimer = new Intent(game.getIntent()).putExtra("key_time_120", 0);
        GameActivity untimed = Host.start(GameActivity.class, noTimer);
        assertFalse(untimed.validWords.isEmpty());
        assertNull(untimed.gameTimer);
    }

    @Test
    public void soundToggleIsStoredWithIconAndToast() {
        GameActivity game = play();
        MenuItem sounds = Host.menu(game).findItem(R.id.action_sounds);
        // The sound choice is stored, so a later game starts muted with the muted icon until it is
        // toggled back on.
        game.onOptionsItemSelected(sounds);
        assertFalse(game.soundPlayer.enabled);
        assertEquals(R.drawable.ic_volume_off, shadowOf(sounds.getIcon()).getCreatedFromResId());
        assertEquals("Sounds off", ShadowToast.getTextOfLatestToast());
        GameActivity next = play();
        assertFalse(next.soundPlayer.enabled);
        assertEquals(R.drawable.ic_volume_off,
                shadowOf(Host.menu(next).findItem(R.id.action_sounds).getIcon()).getCreatedFromResId());
        next.onOptionsItemSelected(Host.menu(next).findItem(R.id.action_sounds));
        assertTrue(next.soundPlayer.enabled);
        assertEquals("Sounds on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void campaignBoardHidesASpecialWordThatCountsAndIsMarked() {
        // With talvivaara mode and Finnish stored before play, the service's targetWord is left
        // out of its word list yet counts as valid and lies on the board. The container is then
        // drawn with a ShapeDrawable.
        InstallReferrerReceiver.setMode(app, "talvivaara");
        app.getSharedPreferences("LauncherActivity", 0).edit().putString("key_languge_game", "fi").commit();
        GameActivity game = play();
        String target = game.targetWord;
        assertEquals(Host.service.targetWord, target);
        assertFalse(Host.service.words.contains(target));
        assertTrue(game.validWords.contains(target));
        assertNotNull(pathOf(game, target, new ArrayList<>()));
        assertTrue(game.findViewById(R.id.container).getBackground() instanceof ShapeDrawable);
        endByTimer(game);
        assertTrue(game.solutionView.getText().toString().contains("***" + target));
    }
}
