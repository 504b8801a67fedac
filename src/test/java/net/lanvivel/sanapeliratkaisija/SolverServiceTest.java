/*
 * Robolectric tests of the service's two searches. One lists dictionary words that follow
 * adjacent, unrepeated cells of a board string, longest first, down to a minimum length. The other
 * generates random paths of distinct adjacent cells. solve posts the request, runs the service's
 * looper, then reads solutions.
 */
package net.lanvivel.sanapeliratkaisija;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SolverServiceTest {
    final SolverService service = Robolectric.buildService(SolverService.class).create().get();

    List<String> solve(String board, int minLength) {
        // The middle argument is passed as 0, and words shorter than minLength are dropped.
        service.solveBoard(board, 0, minLength);
        shadowOf(service.looper).idle();
        return service.solutions;
    }

    @Test
    public void findsWordsAlongAdjacentUnrepeatedCellsLongestFirst() {
        // Cells 0 a, 1 b, 2 c and 4 b: a-c is not adjacent, "aba" needs cell 0 twice, "bab" has two
        // paths, and "cbab" is the last word with no word at its prefix "cba".
        service.language = "en";
        service.words = new ArrayList<>(Arrays.asList("aba", "abc", "acb", "bab", "babc", "cbab"));
        // At minimum 4 the three-letter words drop out, leaving the two four-letter words.
        assertEquals(Arrays.asList("babc", "cbab", "abc", "bab"), solve("abc b           ", 3));
        assertEquals(Arrays.asList("babc", "cbab"), solve("abc b           ", 4));
    }

    @Test
    public void generatePathGivesDistinctAdjacentCellsOfTheAskedLength() {
        // Asking for length 0 gives an empty path.
        assertTrue(service.generatePath(null, 0).isEmpty());
        // Twenty seeds and lengths 11 and 15 check full length, no repeated cell, and every step
        // landing on a neighbour of the previous cell.
        for (int seed = 0; seed < 20; seed++) {
            service.random = new Random(seed);
            for (int length : new int[] { 11, 15 }) {
                List<Integer> path = service.generatePath(null, length);
                assertEquals(length, path.size());
                assertEquals(length, new HashSet<>(path).size());
                for (int i = 1; i < length; i++) {
                    int cell = path.get(i);
                    assertTrue(Arrays.stream(SolverService.neighbors.get(path.get(i - 1))).anyMatch(n -> n == cell));
                }
            }
        }
    }
}
