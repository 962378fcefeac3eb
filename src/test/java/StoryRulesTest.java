import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the maze levels rest on: the generated maze of level 31 joins its two
 * openings inside a closed border, and the walker is stopped by walls and turned back by the end
 * door while points are missing.
 */
public class StoryRulesTest {
    @Test
    public void generatedMazeJoinsItsOpeningsInsideAClosedBorder() {
        // level 31's band: 8 x 20, openings at the left (row 17) and right (row 15) borders
        int w = 8, h = 20, from = 17 * w, to = 15 * w + w - 1;
        for (long seed = 1; seed <= 30; seed++) {
            Rng.seed = seed;
            // 281474976710655 is 2^48 - 1; seed and mask are set before every maze so that a
            // failing seed can be rerun alone.
            Rng.mask = 281474976710655L;
            PuzzleSession.generateMaze(w, h, from, to);
            boolean[] open = PuzzleSession.currentMaze();
            for (int c = 0; c < w * h; c++) {
                // A border cell is in the first or last row, or the first or last column.
                boolean border = c < w || c >= w * (h - 1) || c % w == 0 || c % w == w - 1;
                // the border is open only at an opening and where the way in turns beside it
                if (border && c != from && c != to && Math.abs(c - from) != w && Math.abs(c - to) != w) {
                    assertFalse("seed " + seed + " border cell " + c, open[c]);
                }
            }
            // flood fill from one opening
            boolean[] seen = new boolean[w * h];
            // The queue holds w * h cells, since a cell is marked seen before it is queued and so
            // enters at most once.
            int[] queue = new int[w * h];
            int tail = 0;
            seen[from] = true;
            queue[tail++] = from;
            for (int head = 0; head < tail; head++) {
                int c = queue[head];
                // Left and right use -1 at the row edges so no step wraps into the next row; up
                // and down are bounds-checked below.
                int[] around = {c - w, c + w, c % w > 0 ? c - 1 : -1, c % w < w - 1 ? c + 1 : -1};
                for (int i = 0; i < 4; i++) {
                    if (around[i] >= 0 && around[i] < w * h && open[around[i]] && !seen[around[i]]) {
                        seen[around[i]] = true;
                        queue[tail++] = around[i];
                    }
                }
            }
            assertTrue("seed " + seed, seen[to]);
        }
    }

    @Test
    public void wallsStopTheWalkerAndTheEndDoorTurnsItBack() throws Exception {
        Phone.startStory();
        // from the first cell (89) right and left lead into walls
        int[] keys = {-4, Phone.LEFT};
        for (int i = 0; i < keys.length; i++) {
            // Each key is held 600 ms and released; the walker must still be on cell 89.
            CMIDlet.canvas.keyPressed(keys[i]);
            Thread.sleep(600);
            CMIDlet.canvas.keyReleased(keys[i]);
            assertEquals(89, PuzzleSession.currentItem.currentCell);
        }
        Phone.walkTo(136);

        // below 1500 points the end door (846) shows message 87 and puts the walker back
        PuzzleSession.currentItem.placeAtIndex(848, 2);
        Phone.walkTo(846);
        Phone.waitForMessage(87);
        Phone.select(22);
        // Turned back, it stands on 847, between the start 848 and the door 846.
        assertEquals(847, PuzzleSession.currentItem.currentCell);
    }
}
