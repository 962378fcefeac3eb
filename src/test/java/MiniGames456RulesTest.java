import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of mini-games 4-6 on boards built apart from the screens: the phone's shot choice
 * (BattleBoard), the drop arithmetic (ScrollingItemScreen) and the walk's sum and limits
 * (PuzzleBoard).
 */
public class MiniGames456RulesTest {
    @BeforeClass
    public static void loadImages() {
        Phone.start();
        // the frame loop stands still, so it clears no event these boards raise
        GameCanvas.suspended = true;
        Assets.loadImage(82);
        Assets.loadImage(83);
        Assets.loadImage(93);
        Assets.loadImage(100);
    }

    @Test
    public void phoneHuntsThenTargetsThePicture() throws Exception {
        // A fixed seed makes the board layout the same on every run.
        Rng.seed = 4;
        BattleBoard board = new BattleBoard(new ClipRect(64, 8, 79, 79), new ClipRect(64, 100, 79, 79));
        call(board, "setMode", (byte) 4);
        byte[][] grid = (byte[][]) Phone.field(board, "targetGrid");
        int cells = ((Integer) Phone.field(board, "targetCellCount")).intValue();
        int shots = 0, firstHit = -1;
        // Cell codes: 0 unshot, 2 unshot picture, 1 miss, 3 hit. The test marks each result itself
        // and stops once every picture cell is hit.
        while (((Integer) Phone.field(board, "hitsGiven")).intValue() < cells) {
            call(board, "chooseNextShot", null);
            int c = ((Integer) Phone.field(board, "aimCol")).intValue(), r = ((Integer) Phone.field(board, "aimRow")).intValue();
            // never a cell already shot
            assertTrue(grid[r][c] == 0 || grid[r][c] == 2);
            boolean hit = grid[r][c] == 2;
            grid[r][c] = (byte) (hit ? 3 : 1);
            Phone.setField(board, "hitsGiven", ((Integer) Phone.field(board, "hitsGiven")).intValue() + (hit ? 1 : 0));
            if (hit && firstHit < 0) {
                firstHit = shots;
            }
            shots++;
        }
        // after the first hit it shoots only where the picture can still lie: few misses
        assertTrue(shots - firstHit - cells < 20);
    }

    @Test
    public void dropsAddOrSubtractClearAtZeroAndRefuseTen() throws Exception {
        Rng.seed = 2;
        ScrollingItemScreen s = new ScrollingItemScreen(new ClipRect(0, 18, 208, 160), new ClipRect(8, 42, 192, 134), new ClipRect(8, 20, 192, 18));
        int[][][] grid = (int[][][]) Phone.field(s, "grid");
        int left = ((Integer) Phone.field(s, "remainingCells")).intValue();
        PuzzleSession.roundScore = 0;
        // unflipped subtracts: 3 - 3 clears the cell for 28 points
        assertEquals(0, drop(s, grid, 3, 3, false));
        assertEquals(left - 1, ((Integer) Phone.field(s, "remainingCells")).intValue());
        assertEquals(28, PuzzleSession.roundScore);
        // flipped adds: -4 + 3
        assertEquals(-1, drop(s, grid, -4, 3, true));
        // 7 + 5 would reach 12: refused, the cell flashes
        assertEquals(7, drop(s, grid, 7, 5, true));
        assertEquals(150, grid[1][2][3]);
    }

    /** Drops the value onto cell row 1, column 2 holding the cell value; gives the cell after. */
    private static int drop(ScrollingItemScreen s, int[][][] grid, int cell, int value, boolean flipped) throws Exception {
        grid[1][2][2] = cell;
        // Clears [3] so that the 150 asserted after a refusal comes from this drop.
        grid[1][2][3] = 0;
        Phone.setField(s, "selectedType", value);
        Phone.setField(s, "flipped", flipped);
        Phone.setField(s, "cursorX", grid[1][2][0]);
        // Cell [0] and [1] hold the position and [2] the value. y is kept shifted left by 10, and
        // checkHits gets a y 4 above the cell so the drop reaches it.
        Phone.setField(s, "cursorY", grid[1][2][1] << 10);
        call(s, "checkHits", (grid[1][2][1] - 4) << 10);
        return grid[1][2][2];
    }

    @Test
    public void walkAddsThreeTimesRefusesTheGoalAndEndsOutOfRange() throws Exception {
        Rng.seed = 1;
        PuzzleBoard b = new PuzzleBoard(new ClipRect(8, 22, 192, 168));
        byte[] values = (byte[]) Phone.field(b, "values");
        for (int i = 0; i < 25; i++) {
            values[i] = 5;
        }
        values[1] = -2;
        Phone.setField(b, "goalIdx", (byte) 6);
        values[6] = 0;
        Phone.setField(b, "score", (byte) 5);
        ViewStack.clearAllPressed();
        // right and left: 5 - 2 + 5 - 2 + 5 - 2, then no negative cell is left for a total of 9
        step(b, 15);
        step(b, 14);
        step(b, 15);
        step(b, 14);
        assertFalse(ViewStack.isPressed(77));
        step(b, 15);
        assertEquals(9, ((Byte) Phone.field(b, "score")).intValue());
        assertTrue(ViewStack.isPressed(77));
        ViewStack.clearAllPressed();
        // cell 0 counts a third time, cell 1 no fourth time
        values[24] = -9;
        step(b, 14);
        step(b, 15);
        assertEquals(14, ((Byte) Phone.field(b, "score")).intValue());
        assertEquals(2, ((Byte) Phone.field(b, "filledCount")).intValue());
        // the goal below cell 1 refuses a total that is not 0: the walker stays
        step(b, 13);
        assertEquals(1, ((Byte) Phone.field(b, "value")).intValue());
        assertFalse(ViewStack.isPressed(77));
        // past 99 ends the game
        Phone.setField(b, "score", (byte) 95);
        assertEquals(null, step(b, 15));
        assertTrue(ViewStack.isPressed(77));
        ViewStack.clearAllPressed();
    }

    private static ClipRect step(PuzzleBoard b, int key) {
        b.handleEvent((byte) key);
        return b.step();
    }
    /**
     * Takes the first declared method with the name, whatever its parameters. A null arg means a
     * call with no arguments.
     */
    private static void call(Object o, String name, Object arg) throws Exception {
        Method[] ms = o.getClass().getDeclaredMethods();
        for (int i = 0; i < ms.length; i++) {
            if (ms[i].getName().equals(name)) {
                ms[i].setAccessible(true);
                ms[i].invoke(o, arg == null ? new Object[0] : new Object[] {arg});
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
