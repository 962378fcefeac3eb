/*
 * Checks the rules of four mini-game screens, and the completion logic, on boards set by hand.
 * Each test builds a screen directly and calls release(). It then overwrites private fields
 * through Phone's reflection helpers and drives the screen with event codes (65 selects) and
 * step() calls. PuzzleSession fields such as roundScore are static and shared across tests, so
 * each test sets the ones it reads before acting. The setup makes save slot 0 current, and that
 * slot's flags, scores and bests are what checkCompletion updates.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of mini-games 0-3 on boards set by hand, and the score a finished round credits.
 */
public class FreePlayRulesTest {
    @BeforeClass
    public static void images() {
        // Runs once before every test: starts the phone, loads each image id in the array, and
        // makes slot 0 the current slot for the completion tests.
        Phone.start();
        Phone.press(Phone.LEFT);
        Phone.select(8);
        int[] ids = {40, 79, 86, 90, 91, 92, 96, 97};
        for (int i = 0; i < ids.length; i++) {
            Assets.loadImage(ids[i]);
        }
        PuzzleSession.initSlot(0, Text.toBytes("ANNA"));
        PuzzleSession.currentSlot = 0;
    }

    @Test
    public void groupIsRemovedCellsFallAndEmptyColumnsClose() throws Exception {
        // The board is released first and its grid then overwritten, so only the hand-placed cells
        // below exist.
        BoardScreen board = new BoardScreen(new ClipRect(8, 22, 192, 150));
        board.release();
        byte[][] grid = (byte[][]) Phone.field(board, "grid");
        // Every cell of the six rows is set to -1, the empty marker that the asserted rows compare
        // against.
        for (int r = 0; r < 6; r++) {
            java.util.Arrays.fill(grid[r], (byte) -1);
        }
        // bottom rows: 2 1 . 3 / 1 2 2 2, the three 2s of the bottom row are one group
        grid[4][0] = 2;
        grid[4][1] = 1;
        grid[4][3] = 3;
        grid[5][0] = 1;
        grid[5][1] = 2;
        grid[5][2] = 2;
        grid[5][3] = 2;
        PuzzleSession.roundScore = 0;
        Phone.setField(board, "cursorRow", (byte) 5);
        Phone.setField(board, "cursorCol", (byte) 0);
        // Event 65 selects the cell under the cursor; row 5, column 0 holds the lone 1.
        board.handleEvent((byte) 65);
        assertEquals(0, PuzzleSession.roundScore); // a single 1 is no group
        Phone.setField(board, "cursorCol", (byte) 2);
        // Column 2 of the bottom row lies inside the run of three 2s; the expected 27 is written
        // as 3 * 9, three cells at nine each.
        board.handleEvent((byte) 65);
        assertEquals(3 * 9, PuzzleSession.roundScore);
        // State 1 lasts while cells are still moving, so stepping until it changes lets the falls
        // and column shifts finish.
        while (((Byte) Phone.field(board, "state")).byteValue() == 1) {
            board.step();
        }
        // the 1 and the 3 fell, column 2 emptied, and the empty columns closed at the left
        assertArrayEquals(new byte[] {-1, -1, -1, 2, -1, -1}, grid[4]);
        assertArrayEquals(new byte[] {-1, -1, -1, 1, 1, 3}, grid[5]);
        // no group of 3 is left: the round is over
        assertEquals(2, ((Byte) Phone.field(board, "state")).byteValue());
    }

    @Test
    public void pathFromTheStartCornerToTheEndCornerSolvesThePipes() throws Exception {
        // A 5 by 5 grid of 28 px cells on a 30 px column and 32 px row pitch; for example i = 7 is
        // column 2, row 1, at 89,58.
        ClipRect[] cellRects = new ClipRect[25];
        for (int i = 0; i < 25; i++) {
            cellRects[i] = new ClipRect(29 + 30 * (i % 5), 26 + 32 * (i / 5), 28, 28);
        }
        PuzzleScreen pipes = new PuzzleScreen(new ClipRect(4, 20, 200, 172), cellRects);
        pipes.release();
        // Start at column 0 and end at column 4 match the route down column 0 and along the bottom
        // row to the down-left tile at 4,4.
        Phone.setField(pipes, "startCol", Integer.valueOf(0));
        Phone.setField(pipes, "endCol", Integer.valueOf(4));
        int[][][] cells = (int[][][]) Phone.field(pipes, "cells");
        // tile types (PuzzleScreen.connections): 0 |, 1 -, 3 down-left, 5 up-right, 7 up-down-right,
        // 11 left only, 15 blocked; the bottom row misses a - at 4,3
        int[][] types = {
                {0, 15, 15, 15, 15},
                {0, 15, 1, 15, 15},
                {7, 11, 15, 15, 15},
                {0, 15, 15, 15, 15},
                {5, 1, 1, 0, 3}};
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < 5; c++) {
                // Index 4 of each cell holds its tile type, overwritten here after release() has
                // filled the cells.
                cells[r][c][4] = types[r][c];
            }
        }
        swap(pipes, 1, 2, 1, 3);
        assertEquals(1, cells[1][2][4]); // a blocked tile does not move
        // Both cells hold a |, so the swap changes nothing and the gap at 4,3 still breaks the
        // route.
        swap(pipes, 0, 0, 1, 0);
        assertFalse(((Boolean) Phone.field(pipes, "solved")).booleanValue());
        // The - from 1,2 goes to 4,3, completing 5 1 1 1 3 along the bottom row.
        swap(pipes, 1, 2, 4, 3);
        assertTrue(((Boolean) Phone.field(pipes, "solved")).booleanValue());
        int[][] visited = (int[][]) Phone.field(pipes, "visited");
        // the path is traced, the dead end off the tee at 2,0 is dropped
        assertEquals(1, visited[4][4]);
        assertEquals(1, visited[2][0]);
        assertEquals(0, visited[2][1]);
    }

    /**
     * Selects the first cell, then the second, as two separate select events.
     */
    private static void swap(PuzzleScreen pipes, int r1, int c1, int r2, int c2) throws Exception {
        Phone.setField(pipes, "cursorRow", Integer.valueOf(r1));
        Phone.setField(pipes, "cursorCol", Integer.valueOf(c1));
        pipes.handleEvent((byte) 65);
        Phone.setField(pipes, "cursorRow", Integer.valueOf(r2));
        Phone.setField(pipes, "cursorCol", Integer.valueOf(c2));
        pipes.handleEvent((byte) 65);
        // Holding is forced back to false so each call starts from the same state, even when the
        // second select was refused.
        Phone.setField(pipes, "holding", Boolean.FALSE);
    }

    @Test
    public void tensDigitHighlightsAndUnitsDigitPops() throws Exception {
        // handleEvent writes the typed digit into this label's text, so it must exist before the
        // first key.
        PuzzleSession.hintLabel = new ScrollText(8, 174, 192, 16, -1, (byte) 5, (byte) 1);
        TileBoard tiles = new TileBoard(new ClipRect(8, 22, 192, 150));
        tiles.release();
        int[] values = {42, 47, 53};
        for (int i = 0; i < values.length; i++) {
            // Tiles 0 to 2 are switched on with the values 42, 47 and 53.
            call(tiles, "setActive", i, Boolean.TRUE);
            call(tiles, "setValue", i, Integer.valueOf(values[i]));
        }
        PuzzleSession.roundScore = 0;
        // A 4 typed first acts as a tens digit: the label shows "4" and both 4x tiles (42 and 47)
        // light, 53 does not.
        tiles.handleEvent((byte) 4);
        assertEquals("4", Text.fromBytes(PuzzleSession.hintLabel.text));
        assertTrue(lit(tiles, 0) && lit(tiles, 1) && !lit(tiles, 2));
        tiles.handleEvent((byte) 3); // 43: no tile, and 53 is not lit
        assertEquals(0, PuzzleSession.roundScore);
        assertTrue(on(tiles, 2));
        // 4 then 7 spells 47, which removes tile 1 for 6 points; tile 0 stays on but is no longer
        // lit.
        tiles.handleEvent((byte) 4);
        tiles.handleEvent((byte) 7);
        assertEquals(6, PuzzleSession.roundScore);
        assertFalse(on(tiles, 1));
        assertTrue(on(tiles, 0) && !lit(tiles, 0));
    }

    private static boolean lit(TileBoard tiles, int i) throws Exception {
        return ((Boolean) call(tiles, "isHighlighted", i, null)).booleanValue();
    }

    private static boolean on(TileBoard tiles, int i) throws Exception {
        return ((Boolean) call(tiles, "isActive", i, null)).booleanValue();
    }

    @Test
    public void pickingTheDigitTheWordNamesScores() throws Exception {
        SymbolMatchScreen board = new SymbolMatchScreen(new ClipRect(8, 22, 192, 168));
        board.release();
        int[][][] cells = (int[][][]) Phone.field(board, "cells");
        // The answer is taken from a cell on the board, row 1, column 2, so a matching cell is
        // sure to exist.
        Phone.setField(board, "answerSymbol", Integer.valueOf(cells[1][2][3]));
        PuzzleSession.roundScore = 0;
        // a wrong cell scores nothing; the board stays shown for 15 updates, then changes
        Phone.setField(board, "cursorX", Integer.valueOf(0));
        board.handleEvent((byte) 65);
        assertEquals(0, PuzzleSession.roundScore);
        // After a wrong pick, index 2 of the picked cell reads -1 until the 15 reveal updates
        // pass.
        assertEquals(-1, cells[0][0][2]);
        for (int i = 0; i < 15; i++) {
            board.step();
        }
        assertFalse(((Boolean) Phone.field(board, "revealing")).booleanValue());
        assertTrue(cells[0][0][2] >= 0);
        // the cell whose digit the word names scores 15
        int answer = ((Integer) Phone.field(board, "answerSymbol")).intValue();
        // Scans the 8 cells as 2 rows of 4 (k / 4, k % 4) and aims the cursor at a cell holding
        // the answer.
        for (int k = 0; k < 8; k++) {
            if (cells[k / 4][k % 4][3] == answer) {
                Phone.setField(board, "cursorX", Integer.valueOf(k / 4));
                Phone.setField(board, "cursorY", Integer.valueOf(k % 4));
            }
        }
        board.handleEvent((byte) 65);
        assertEquals(15, PuzzleSession.roundScore);
    }

    @Test
    public void onlyTheImprovementOnTheBestCountsInTheStoryAndAWinUnlocks() {
        // Mode 2 selects bit 1 << 2 of slotFlags and column 2 of slotBestScores.
        PuzzleSession.currentMode = 2;
        PuzzleSession.requiredScore = 300;
        PuzzleSession.slotBestScores[0][2] = 310;
        PuzzleSession.slotScores[0] = 100;
        PuzzleSession.slotFlags[0] = 0;
        GameState.inStory = false;
        PuzzleSession.roundScore = 290;
        // 290 is below the required 300, so the round is not complete and no flag is set.
        assertFalse(PuzzleSession.checkCompletion());
        assertEquals(0, PuzzleSession.slotFlags[0]);
        // free play: the game is won and unlocked, no points
        PuzzleSession.roundScore = 330;
        assertTrue(PuzzleSession.checkCompletion());
        assertEquals(1 << 2, PuzzleSession.slotFlags[0]);
        assertEquals(100, PuzzleSession.slotScores[0]);
        // story: 330 against the best of 310 adds 20 and is the new best
        GameState.inStory = true;
        PuzzleSession.difficulty = 0;
        // Story mode credits only 330 - 310 = 20 over the best, giving 100 + 20 = 120, and 330
        // becomes the new best.
        assertTrue(PuzzleSession.checkCompletion());
        assertEquals(120, PuzzleSession.slotScores[0]);
        assertEquals(330, PuzzleSession.slotBestScores[0][2]);
        // The same 330 against the new best of 330 adds 0, so the score stays 120.
        assertTrue(PuzzleSession.checkCompletion());
        assertEquals(120, PuzzleSession.slotScores[0]);
        // inStory is static and shared, so it is put back for the other tests.
        GameState.inStory = false;
    }

    @Test
    public void theClockBlinksNoLongerOnceTheRoundIsOver() {
        // the target is reached twice before five blinks, then the round ends
        PuzzleSession.clockPanel = new SpriteItem(0, 0, 262184);
        PuzzleSession.resetClockPanel();
        PuzzleSession.resetClockPanel();
        PuzzleSession.roundScore = PuzzleSession.requiredScore;
        PuzzleSession.checkCompletion();
        // After completion, no running slot (index 0 at least 0) may still carry 84 in index 2.
        for (int i = 0; i < SlotTimer.slotCount; i++) {
            assertFalse("timer " + i, SlotTimer.slots[i][0] >= 0 && SlotTimer.slots[i][2] == 84);
        }
    }

    /**
     * A null argument looks up a one-int method; otherwise the second parameter is boolean for a
     * Boolean argument and int for anything else.
     */
    private static Object call(TileBoard tiles, String name, int i, Object arg) throws Exception {
        Method m = arg == null ? TileBoard.class.getDeclaredMethod(name, int.class)
                : TileBoard.class.getDeclaredMethod(name, int.class, arg instanceof Boolean ? boolean.class : int.class);
        // The TileBoard methods are reached through reflection, so access checks are lifted before
        // invoking.
        m.setAccessible(true);
        return arg == null ? m.invoke(tiles, Integer.valueOf(i)) : m.invoke(tiles, Integer.valueOf(i), arg);
    }
}
