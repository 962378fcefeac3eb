import org.microemu.app.Headless;

/**
 * Starts CMIDlet in MicroEmulator's headless mode, on the test's own class loader, and presses
 * its keys.
 */
public final class Phone {
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int UP = -1;
    public static final int LEFT = -3;

    public static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "CMIDlet"});
        waitFor(1);
    }

    /**
     * Waits until the game shows the screen; fails after ten seconds.
     */
    public static void waitFor(int screen) {
        long end = System.currentTimeMillis() + 10000;
        while (CMIDlet.gameLoop == null || CMIDlet.gameLoop.currentScreen != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen + " not reached, at "
                        + (CMIDlet.gameLoop == null ? -1 : CMIDlet.gameLoop.currentScreen));
            }
            sleep(20);
        }
        sleep(100);
    }

    public static void press(int keyCode) {
        CMIDlet.canvas.keyPressed(keyCode);
        CMIDlet.canvas.keyReleased(keyCode);
        sleep(100);
    }

    public static void type(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    /**
     * Starts the game with a profile of that slot name in slot 0 and opens its hub (10).
     */
    public static void startAtHub(String name) {
        start();
        PuzzleSession.initSlot(0, Text.toBytes(name));
        press(LEFT);
        press(LEFT_SOFT);
        waitFor(8);
        press(LEFT_SOFT);
        waitFor(9);
        press(LEFT_SOFT);
        waitFor(14);
        press(LEFT_SOFT);
        waitFor(10);
    }

    /**
     * Waits until message id (screen 5) has opened and takes keys; fails after ten seconds.
     */
    public static void waitForMessage(int id) {
        waitFor(5);
        for (long end = System.currentTimeMillis() + 10000; GameState.bonusPoints != id || GameCanvas.trackDirty; ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("message " + id + " not open, at " + GameState.bonusPoints);
            }
            sleep(20);
        }
        sleep(100);
    }

    /**
     * Waits until no opening panel blocks the keys (GameCanvas.trackDirty).
     */
    public static void settle() {
        do {
            sleep(100);
        } while (GameCanvas.trackDirty);
    }

    /**
     * Walks the maze walker (PuzzleSession.currentItem) to the cell along open cells (tile bit 1),
     * holding each arrow key until the walker's cell changes; fails where a step is blocked.
     */
    public static void walkTo(int cell) throws Exception {
        ItemIcon item = PuzzleSession.currentItem;
        int cols = ((Integer) field(item, "mapCols")).intValue();
        int[] tiles = (int[]) field(item, "tiles");
        int[][] defs = (int[][]) field(item, "tileDefs");
        // breadth-first from the target: next[c] is the step from c towards it
        int[] next = new int[tiles.length], queue = new int[tiles.length];
        java.util.Arrays.fill(next, -1);
        next[cell] = cell;
        queue[0] = cell;
        for (int head = 0, tail = 1; head < tail; head++) {
            int c = queue[head];
            int[] around = {c - cols, c + cols, c % cols > 0 ? c - 1 : -1, c % cols < cols - 1 ? c + 1 : -1};
            for (int i = 0; i < 4; i++) {
                int n = around[i];
                if (n >= 0 && n < tiles.length && next[n] < 0 && tiles[n] != -1 && (defs[tiles[n] & 0x1ff][0] & 2) != 0) {
                    next[n] = c;
                    queue[tail++] = n;
                }
            }
        }
        while (item.currentCell != cell) {
            int from = item.currentCell, to = next[from];
            // arrows: left is column + 1, right column - 1, down row + 1, up row - 1
            int key = to == from + 1 ? LEFT : to == from - 1 ? -4 : to > from ? -2 : UP;
            CMIDlet.canvas.keyPressed(key);
            for (long end = System.currentTimeMillis() + 2000; item.currentCell == from && System.currentTimeMillis() < end; ) {
                sleep(5);
            }
            sleep(120);
            CMIDlet.canvas.keyReleased(key);
            sleep(60);
            if (item.currentCell == from) {
                throw new AssertionError("walker stuck at " + from + " on the way to " + cell);
            }
        }
    }

    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
