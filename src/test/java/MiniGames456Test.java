import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Free play of mini-games 4-6 from the games list (23): Number Hunt (BattleBoard), Number Drop
 * (ScrollingItemScreen) and Zero Walk (PuzzleBoard), each through intro, instructions, play and
 * result, the bots reading the board and pressing the phone's keys.
 */
public class MiniGames456Test {
    /**
     * Key codes as the canvas receives them; DOWN and RIGHT match Phone's, and FIRE is used only
     * here.
     */
    private static final int DOWN = -2, RIGHT = -4, FIRE = -5;

    @BeforeClass
    public static void toGamesList() {
        Phone.startAtHub("ANNA");
        Phone.press(DOWN, 3);
        // games 0-6 won
        PuzzleSession.slotFlags[0] = 0x7f;
        Phone.select(23);
        assertEquals(7, GameState.menuTextIds[5].length);
    }

    /** Opens the game on the row of the list and closes its intro and instructions. */
    private static void open(int row, long seed) {
        // This loop only moves down, so the row must lie below the cursor or the list must wrap
        // round to it.
        while (GameState.menuRow != row) {
            Phone.press(DOWN);
        }
        // The seed is set before the game opens, so each test plays the same board on every run.
        Rng.seed = seed;
        Phone.selectMessage(PuzzleSession.keyCodeOf(row));
        Phone.selectMessage(176);
        Phone.press(Phone.LEFT_SOFT);
        // Play means state 2 with no message screen (5) over the board.
        waitUntil("play", new Phone.Check() { public boolean ok() { return GameState.screenState == 2 && CMIDlet.gameLoop.currentScreen != 5; } });
    }

    /** Waits for the result message, checks it and leaves it for the list. */
    private static void result(boolean won) {
        // This waits for keys to be unblocked too, otherwise the back press below could be lost
        // while the message is still opening.
        waitUntil("result", new Phone.Check() { public boolean ok() { return CMIDlet.gameLoop.currentScreen == 5 && GameState.messageId >= 177 && !GameCanvas.inputBlocked; } });
        // After the wait the id is at least 177, so ids 177 to 182 count as a win and 183 upwards
        // as a loss.
        assertEquals(won, GameState.messageId < 183);
        Phone.back(23);
    }

    @Test
    public void numberHuntIsWonBySinkingTheDigit() throws Exception {
        open(4, 5);
        final BattleBoard board = (BattleBoard) PuzzleSession.gameScreen;
        // the picture where it is, then the digit flashes and hides
        Phone.press(0);
        Phone.press(FIRE);
        waitUntil("hidden", new Phone.Check() { public boolean ok() throws Exception { return mode(board) == 0; } });
        boolean[][] shape = (boolean[][]) Phone.field(board, "ownShape");
        // The shape's cell (r, c) sits on the board at column ox + c and row oy + r.
        int ox = intOf(board, "ownX"), oy = intOf(board, "ownY"), cells = intOf(board, "ownCellCount");
        // the phone needs 18 hits on the picture; the player shoots first
        assertTrue(cells <= 18);
        for (int r = 0; r < shape.length; r++) {
            for (int c = 0; c < shape[r].length; c++) {
                if (!shape[r][c]) {
                    continue;
                }
                // along the full row 5, then up or down the column
                while (intOf(board, "cursorRow") != 5) {
                    Phone.press(intOf(board, "cursorRow") < 5 ? DOWN : Phone.UP);
                }
                while (intOf(board, "cursorCol") != ox + c) {
                    Phone.press(intOf(board, "cursorCol") < ox + c ? RIGHT : Phone.LEFT);
                }
                while (intOf(board, "cursorRow") != oy + r) {
                    Phone.press(intOf(board, "cursorRow") < oy + r ? DOWN : Phone.UP);
                }
                Phone.press(FIRE);
                // A hit that sinks the last cell ends play (state leaves 2) instead of handing the
                // turn back.
                waitUntil("turn", new Phone.Check() { public boolean ok() throws Exception { return mode(board) == 0 || GameState.screenState != 2; } });
            }
        }
        // One hit for each true cell of the shape, with no misses.
        assertEquals(cells, intOf(board, "hitsTaken"));
        assertEquals(0, PuzzleSession.roundScore);
        result(true);
    }

    @Test
    public void numberDropIsLostBelowTheTarget() throws Exception {
        open(5, 9);
        final ScrollingItemScreen screen = (ScrollingItemScreen) PuzzleSession.gameScreen;
        // The array is read only once, so later checks see the game's changes only as long as the
        // screen keeps this same array.
        int[][][] grid = (int[][][]) Phone.field(screen, "grid");
        // drops straight down from the start land on the cell under the banner (row 1, column 2)
        // and fall through once it is cleared
        for (int i = 0; i < 4; i++) {
            waitUntil("ready", new Phone.Check() { public boolean ok() throws Exception { return screen.phase == 0 && !((Boolean) Phone.field(screen, "waiting")).booleanValue(); } });
            int value = grid[1][2][2], drop = intOf(screen, "selectedType");
            // up flips the sign so that the drop brings the cell towards zero
            if (value < 0 != ((Boolean) Phone.field(screen, "flipped")).booleanValue()) {
                Phone.press(Phone.UP);
            }
            Phone.press(FIRE);
            waitUntil("landed", new Phone.Check() { public boolean ok() throws Exception { return ((Boolean) Phone.field(screen, "waiting")).booleanValue(); } });
            // For example, a drop of 2 takes a cell of 5 to 3 and a cell of -5 to -3; a cell that
            // is already 0 stays 0.
            assertEquals(value < 0 ? value + drop : value == 0 ? 0 : value - drop, grid[1][2][2]);
        }
        int left = intOf(screen, "remainingCells");
        // Each cleared cell scores 28; for example, 17 cells with 14 left gives 84.
        assertEquals(28 * (17 - left), PuzzleSession.roundScore);
        // Setting the count one tick short of the limit ends the round on time instead of waiting
        // out the whole game.
        PuzzleSession.tickCount = PuzzleSession.maxTicks - 1;
        result(false);
    }

    @Test
    public void zeroWalkIsWonOnTheGoal() throws Exception {
        open(6, 3);
        PuzzleBoard board = (PuzzleBoard) PuzzleSession.gameScreen;
        byte[] values = (byte[]) Phone.field(board, "values");
        int goal = ((Byte) Phone.field(board, "goalIdx")).intValue();
        int[] path = shortestWalk(values, goal);
        for (int i = 1; i < path.length; i++) {
            int d = path[i] - path[i - 1];
            // The board is 5 cells wide, so a step of 5 is one row down and -5 is one row up.
            Phone.press(d == 1 ? RIGHT : d == -1 ? Phone.LEFT : d == 5 ? DOWN : Phone.UP);
        }
        // the goal adds the game's 300 points
        result(true);
        assertEquals(300, PuzzleSession.roundScore);
    }

    /**
     * Cells from 0 to the goal, breadth first over (cell, total), entering the goal with 0;
     * no cell is entered three times on it.
     */
    static int[] shortestWalk(byte[] values, int goal) {
        // A state is cell * 199 + total + 99: 25 cells, each with a running total from -99 to 99.
        int[] from = new int[25 * 199];
        java.util.Arrays.fill(from, -1);
        // The walk starts on cell 0 with that cell's value as its total; for example, a value of 4
        // gives state 103.
        int start = values[0] + 99;
        int[] queue = new int[from.length];
        from[start] = start;
        queue[0] = start;
        // Breadth first, so the first time the goal is reached is also the walk with the fewest
        // steps.
        for (int head = 0, tail = 1; head < tail; head++) {
            int s = queue[head], cell = s / 199, sum = s % 199 - 99;
            // Edge columns get -1; cell - 5 below 0 and cell + 5 from 25 upwards are dropped by
            // the bounds check below.
            int[] next = {cell % 5 > 0 ? cell - 1 : -1, cell % 5 < 4 ? cell + 1 : -1, cell - 5, cell + 5};
            for (int k = 0; k < 4; k++) {
                int n = next[k];
                // The goal is only entered from a total of exactly 0.
                if (n < 0 || n >= 25 || n == goal && sum != 0) {
                    continue;
                }
                int t = n * 199 + sum + values[n] + 99;
                // Totals outside -99..99 would index outside their cell's block of 199 states;
                // states already seen are skipped.
                if (sum + values[n] < -99 || sum + values[n] > 99 || from[t] >= 0) {
                    continue;
                }
                from[t] = s;
                if (n == goal) {
                    int len = 1;
                    // This counts the states back to the start; len includes both ends.
                    for (int u = t; u != start; u = from[u]) {
                        len++;
                    }
                    int[] path = new int[len];
                    for (int u = t, i = len - 1; i >= 0; u = from[u], i--) {
                        // Dividing by 199 turns each state back into its cell.
                        path[i] = u / 199;
                    }
                    return path;
                }
                queue[tail++] = t;
            }
        }
        // Reached only when the queue runs dry without any way onto the goal.
        throw new AssertionError("no walk");
    }

    private static int mode(BattleBoard board) throws Exception {
        return ((Byte) Phone.field(board, "mode")).intValue();
    }

    /**
     * The cast fails if the field is not an Integer; the byte field "mode" goes through mode() for
     * that reason.
     */
    private static int intOf(Object o, String name) throws Exception {
        return ((Integer) Phone.field(o, name)).intValue();
    }

    private static void waitUntil(String what, Phone.Check check) {
        // This waits twice as long as Phone's ten-second screen waits, because play animations
        // take longer.
        Phone.waitUntil(what, 20000, check);
    }
}
