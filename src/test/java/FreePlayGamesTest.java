/*
 * Plays free-play games by driving the phone's keys, each test opening one row of the games list
 * and reaching a won or lost result. The class setup walks a fresh profile through the hub, sees
 * the nothing-unlocked message, unlocks games 0-3 through slotFlags and opens the list. The open
 * helper picks a row, sets the Rng seed and closes the intro and instructions; the tests then read
 * board fields by reflection through Phone.field and press keys until the score is made, and
 * result checks the outcome and goes back to the list. Timed games are finished by windClock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Free play: Games in the profile hub tells (message 85) that nothing is unlocked yet; with games
 * 0-3 unlocked it opens the games list (23), one row per unlocked game, and each game is played from its row through intro, instructions, play and result. The bots
 * read the board and press the phone's keys. A fixed Rng seed before a game gives the same board
 * each run; timed games have their clock wound on once the score is made.
 */
public class FreePlayGamesTest {
    /**
     * Raw key codes for the phone's down, right and fire keys.
     */
    private static final int DOWN = -2, RIGHT = -4, FIRE = -5;

    @BeforeClass
    public static void toGamesList() {
        // a profile that has won no game yet
        Phone.startAtHub("ANNA");
        // Three presses down reach the hub's Games row.
        Phone.press(DOWN, 3);
        Phone.select(5);
        assertEquals(85, GameState.messageId);
        // The message is read only once its animation has lifted the input block.
        waitUntil("message", new Phone.Check() { public boolean ok() { return !GameCanvas.inputBlocked; } });
        Phone.select(10);
        // games 0-3 won
        PuzzleSession.slotFlags[0] = 0x0f;
        Phone.select(23);
        // One row for each of the four set bits; the last row shows text 171.
        assertEquals(4, GameState.menuTextIds[5].length);
        assertEquals(171, GameState.menuTextIds[5][3]);
    }

    /** Opens the game on the row of the list and closes its intro and instructions. */
    private static void open(int row, long seed) {
        // Rows are reached only by pressing down, so the loop ends only if the wanted row comes
        // round.
        while (GameState.menuRow != row) {
            Phone.press(DOWN);
        }
        // Seeded before the game starts, so each run gets the same board.
        Rng.seed = seed;
        Phone.press(Phone.LEFT_SOFT);
        // The intro message is the one whose id keyCodeOf gives for the current mode.
        waitUntil("intro", new Phone.Check() { public boolean ok() throws Exception { return GameState.messageId == PuzzleSession.keyCodeOf(PuzzleSession.currentMode) && !GameCanvas.inputBlocked; } });
        Phone.press(Phone.LEFT_SOFT);
        waitUntil("instructions", new Phone.Check() { public boolean ok() throws Exception { return GameState.messageId == 176 && !GameCanvas.inputBlocked; } });
        Phone.press(Phone.LEFT_SOFT);
        // Play has begun when the state is 2 and the message screen 5 has closed.
        waitUntil("play", new Phone.Check() { public boolean ok() throws Exception { return GameState.screenState == 2 && CMIDlet.gameLoop.currentScreen != 5; } });
    }

    /** Waits for the result message, checks it and leaves it for the list. */
    private static void result(boolean won) {
        waitUntil("result", new Phone.Check() { public boolean ok() throws Exception { return CMIDlet.gameLoop.currentScreen == 5 && GameState.messageId >= 177 && !GameCanvas.inputBlocked; } });
        // Results below message 183 are wins, those from 183 up losses.
        assertEquals(won, GameState.messageId < 183);
        Phone.back(23);
    }

    private static void windClock() {
        // One tick short of the limit, so a timed game ends at its next tick.
        PuzzleSession.tickCount = PuzzleSession.maxTicks - 1;
    }

    @Test
    public void numberGroupsIsWonByClearingTheBoard() throws Exception {
        open(0, 3);
        BoardScreen board = (BoardScreen) PuzzleSession.gameScreen;
        byte[][] grid = (byte[][]) Phone.field(board, "grid");
        ScrollText scoreText = PuzzleSession.hintLabel;
        // Each round fires on the largest group of three or more equal numbers, until no such
        // group is left or the game leaves screen 24.
        while (CMIDlet.gameLoop.currentScreen == 24 && GameState.screenState == 2) {
            int[] best = null;
            for (int r = 0; r < 6; r++) {
                for (int c = 0; c < 6; c++) {
                    int n = group(grid, r, c, new boolean[6][6]);
                    if (n >= 3 && (best == null || n > best[2])) {
                        best = new int[] {r, c, n};
                    }
                }
            }
            if (best == null) {
                break;
            }
            // down to the bottom row, along it, then up: the cursor moves only onto tiles
            while (((Byte) Phone.field(board, "cursorRow")).byteValue() < 5) {
                Phone.press(DOWN);
            }
            while (((Byte) Phone.field(board, "cursorCol")).byteValue() != best[1]) {
                Phone.press(((Byte) Phone.field(board, "cursorCol")).byteValue() < best[1] ? RIGHT : Phone.LEFT);
            }
            while (((Byte) Phone.field(board, "cursorRow")).byteValue() != best[0]) {
                Phone.press(Phone.UP);
            }
            Phone.press(FIRE);
            // The next round waits until the board's state leaves 1 or the game screen is gone.
            waitUntil("clear", new Phone.Check() { public boolean ok() throws Exception { return PuzzleSession.gameScreen == null || ((Byte) Phone.field(PuzzleSession.gameScreen, "state")).byteValue() != 1; } });
        }
        int score = PuzzleSession.roundScore;
        assertTrue(score >= 300);
        // The hint label must show the same score as the session.
        assertEquals(String.valueOf(score), Text.fromBytes(scoreText.text));
        result(true);
    }

    @Test
    public void pipeSwapIsWonByJoiningTheCorners() throws Exception {
        open(1, 4);
        PuzzleScreen board = (PuzzleScreen) PuzzleSession.gameScreen;
        int[][][] cells = (int[][][]) Phone.field(board, "cells");
        int start = ((Integer) Phone.field(board, "startCol")).intValue(), side = start == 0 ? 1 : -1;
        // down the start column on straight tiles, a corner, along the bottom row, a corner
        int[][] path = new int[9][];
        for (int i = 0; i < 4; i++) {
            path[i] = new int[] {i, start, 0};
        }
        path[4] = new int[] {4, start, start == 0 ? 5 : 4};
        for (int i = 1; i < 4; i++) {
            path[4 + i] = new int[] {4, start + side * i, 1};
        }
        path[8] = new int[] {4, 4 - start, start == 0 ? 3 : 2};
        for (int i = 0; i < 9 && !((Boolean) Phone.field(board, "solved")).booleanValue(); i++) {
            // A cell that already holds its kind is left alone.
            if (cells[path[i][0]][path[i][1]][4] == path[i][2]) {
                continue;
            }
            int from = -1;
            for (int k = 0; k < 25 && from < 0; k++) {
                // The source is the first cell of the needed kind that is not an earlier path
                // cell, so a placed tile is never taken back.
                if (cells[k / 5][k % 5][4] == path[i][2] && !onPath(path, i, k / 5, k % 5)) {
                    from = k;
                }
            }
            moveTo(board, from / 5, from % 5);
            // Fire on the source and then on the target swaps the two tiles.
            Phone.press(FIRE);
            moveTo(board, path[i][0], path[i][1]);
            Phone.press(FIRE);
        }
        assertTrue(((Boolean) Phone.field(board, "solved")).booleanValue());
        // Joining the corners gives no score, and the profile's stored score stays 0.
        assertEquals(0, PuzzleSession.roundScore);
        result(true);
        assertEquals(0, PuzzleSession.slotScores[0]);
    }

    @Test
    public void quickNumbersIsWonByPoppingTiles() throws Exception {
        open(2, 7);
        int[] tiles = (int[]) Phone.field(PuzzleSession.gameScreen, "tileBits");
        while (PuzzleSession.roundScore < 300) {
            for (int i = 0; i < tiles.length; i++) {
                int bits = tiles[i];
                // Bit 0 marks a live tile and the bits above hold its value: 0x55 has bit 0 set
                // and value 84 >> 1 = 42, so '4' (48 + 4) and then '2' are pressed.
                if ((bits & 1) != 0) {
                    int value = (bits & 0xfe) >> 1;
                    // the tens digit highlights, the units digit pops
                    Phone.press(48 + value / 10);
                    Phone.press(48 + value % 10);
                    break;
                }
            }
            Thread.sleep(20);
        }
        // 6 points a tile
        assertEquals(0, PuzzleSession.roundScore % 6);
        windClock();
        result(true);
    }

    @Test
    public void wordMatchIsLostBelowTheTarget() throws Exception {
        open(3, 11);
        Object board = PuzzleSession.gameScreen;
        int[][][] cells = (int[][][]) Phone.field(board, "cells");
        // four right picks and one wrong one
        for (int picks = 0; picks < 5; ) {
            int answer = ((Integer) Phone.field(board, "answerSymbol")).intValue();
            for (int k = 0; k < 8; k++) {
                // The first four picks take a cell holding the answer, the fifth one that does
                // not.
                if ((cells[k / 4][k % 4][3] == answer) == (picks < 4)) {
                    while (((Integer) Phone.field(board, "cursorX")).intValue() != k / 4) {
                        Phone.press(DOWN);
                    }
                    while (((Integer) Phone.field(board, "cursorY")).intValue() != k % 4) {
                        Phone.press(RIGHT);
                    }
                    // The answer and the chosen cell are checked again after the cursor moves,
                    // since the board may have changed; if not, the search starts over.
                    if (((Integer) Phone.field(board, "answerSymbol")).intValue() == answer && (cells[k / 4][k % 4][3] == answer) == (picks < 4)) {
                        Phone.press(FIRE);
                        picks++;
                        waitUntil("next board", new Phone.Check() { public boolean ok() throws Exception { return !((Boolean) Phone.field(PuzzleSession.gameScreen, "revealing")).booleanValue(); } });
                    }
                    break;
                }
            }
        }
        // Four right picks at 15 points each, and the wrong pick adds nothing.
        assertEquals(4 * 15, PuzzleSession.roundScore);
        windClock();
        result(false);
        // A lost game leaves the won flags as they were.
        assertEquals(0x0f, PuzzleSession.slotFlags[0]);
    }

    /**
     * Only the path cells before index done count as already placed.
     */
    private static boolean onPath(int[][] path, int done, int r, int c) {
        for (int i = 0; i < done; i++) {
            if (path[i][0] == r && path[i][1] == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cursor is moved only down and right, so each loop ends only when these presses bring it
     * round to r and c.
     */
    private static void moveTo(PuzzleScreen board, int r, int c) throws Exception {
        while (((Integer) Phone.field(board, "cursorRow")).intValue() != r) {
            Phone.press(DOWN);
        }
        while (((Integer) Phone.field(board, "cursorCol")).intValue() != c) {
            Phone.press(RIGHT);
        }
    }

    /** Size of the group of equal numbers at r, c. */
    private static int group(byte[][] grid, int r, int c, boolean[][] seen) {
        // Flood fill over the four neighbours: -1 is an empty cell, and seen, shared by the whole
        // recursion, keeps each cell from being counted twice; three equal numbers side by side in
        // a row give 3.
        if (seen[r][c] || grid[r][c] == -1) {
            return 0;
        }
        seen[r][c] = true;
        int n = 1;
        int[][] next = {{r - 1, c}, {r + 1, c}, {r, c - 1}, {r, c + 1}};
        for (int i = 0; i < 4; i++) {
            int nr = next[i][0], nc = next[i][1];
            if (nr >= 0 && nr < 6 && nc >= 0 && nc < 6 && grid[nr][nc] == grid[r][c]) {
                n += group(grid, nr, nc, seen);
            }
        }
        return n;
    }

    private static void waitUntil(String what, Phone.Check check) {
        // Every wait gives up after 15 seconds.
        Phone.waitUntil(what, 15000, check);
    }
}
