import org.microemu.app.Headless;

/**
 * Starts CMIDlet in MicroEmulator's headless mode, on the test's own class loader, and presses
 * its keys.
 */
public final class Phone {
    /**
     * Negative codes are the non-numeric keys; the numeric keys use their character codes, which
     * type(String) relies on.
     */
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int UP = -1;
    public static final int LEFT = -3;
    public static final int DOWN = -2;
    public static final int RIGHT = -4;

    /**
     * Starts the game, with these MicroEmulator options (such as "--propertiesjad", file) if any.
     */
    public static void start(String... options) {
        String[] args = new String[options.length + 2];
        // With this flag the emulator loads CMIDlet through the tests' own class loader, so the
        // statics the tests read are the running game's.
        args[0] = "--usesystemclassloader";
        System.arraycopy(options, 0, args, 1, options.length);
        // The MIDlet class has to come last, after any options.
        args[args.length - 1] = "CMIDlet";
        Headless.main(args);
        // This returns only once screen 1 shows, so the first key press is not lost.
        waitFor(1);
    }

    /**
     * From the music choice (music off) through the title (8) to the main menu (9).
     */
    public static void toMainMenu() {
        // Left chooses music off at the music choice.
        press(LEFT);
        select(8);
        select(9);
    }

    /**
     * From the music choice through the main menu's first row to the profiles (14).
     */
    public static void toProfiles() {
        toMainMenu();
        select(14);
    }

    /**
     * Waits until the game shows the screen; fails after ten seconds.
     */
    public static void waitFor(int screen) {
        long end = System.currentTimeMillis() + 10000;
        // gameLoop stays null until the MIDlet has started.
        while (CMIDlet.gameLoop == null || CMIDlet.gameLoop.currentScreen != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen + " not reached, at "
                        + (CMIDlet.gameLoop == null ? -1 : CMIDlet.gameLoop.currentScreen));
            }
            sleep(20);
        }
        // This gives the new screen a moment before any key arrives.
        sleep(100);
    }

    public static void press(int keyCode) {
        CMIDlet.canvas.keyPressed(keyCode);
        CMIDlet.canvas.keyReleased(keyCode);
        // The pause lets the game loop handle the press and release before the next key.
        sleep(100);
    }

    /**
     * Presses the key that many times.
     */
    public static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    public static void type(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    /**
     * Presses the keys whose codes are the characters of the text, such as "0" to "9".
     */
    public static void type(String text) {
        for (int i = 0; i < text.length(); i++) {
            // A digit's character code is its MIDP key code; for example, '5' is 53,
            // Canvas.KEY_NUM5.
            press(text.charAt(i));
        }
    }

    /**
     * Select (left soft key), then waits for the screen.
     */
    public static void select(int screen) {
        press(LEFT_SOFT);
        waitFor(screen);
    }

    /**
     * Select (left soft key), then waits for the message.
     */
    public static void selectMessage(int id) {
        press(LEFT_SOFT);
        waitForMessage(id);
    }

    /**
     * Back (right soft key), then waits for the screen.
     */
    public static void back(int screen) {
        press(RIGHT_SOFT);
        waitFor(screen);
    }

    /**
     * Select once no opening panel blocks the keys, then waits for the screen.
     */
    public static void selectWhenOpen(int screen) {
        settle();
        select(screen);
    }

    /**
     * Back once no opening panel blocks the keys, then waits for the screen.
     */
    public static void backWhenOpen(int screen) {
        settle();
        back(screen);
    }

    /**
     * Starts the game with a profile of that slot name in the slot, written to the record store.
     */
    public static void startWithSaved(int slot, String name) {
        start();
        PuzzleSession.initSlot(slot, Text.toBytes(name));
        RecordStorage.writeRecord();
    }

    /**
     * Starts the game with a profile of that slot name in slot 0 and opens its hub (10).
     */
    public static void startAtHub(String name) {
        start();
        PuzzleSession.initSlot(0, Text.toBytes(name));
        toProfiles();
        select(10);
    }

    /**
     * Starts at the hub of profile ANNA and opens its story: intro message 201, then the first
     * maze level (22).
     */
    public static void startStory() {
        startAtHub("ANNA");
        selectMessage(201);
        select(22);
    }

    /**
     * On the continue-or-start-again screen (49, 50) that select opens: start again, yes to
     * message 83, then the level's intro message and the level.
     */
    public static void startAgain(int screen, int intro, int level) {
        select(screen);
        press(DOWN);
        selectMessage(83);
        selectMessage(intro);
        select(level);
    }

    /**
     * Back, and yes to message 84: the level is saved and the screen it was opened from opens.
     */
    public static void leaveLevel(int screen) {
        press(RIGHT_SOFT);
        waitForMessage(84);
        select(screen);
    }

    /**
     * Waits until message id (screen 5) has opened and takes keys; fails after ten seconds.
     */
    public static void waitForMessage(int id) {
        waitFor(5);
        // The wait also needs input to be unblocked, since keys pressed while a panel opens do not
        // reach the message.
        for (long end = System.currentTimeMillis() + 10000; GameState.messageId != id || GameCanvas.inputBlocked; ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("message " + id + " not open, at " + GameState.messageId);
            }
            sleep(20);
        }
        sleep(100);
    }

    /**
     * Waits up to five seconds for message id to be set (GameState.messageId), whether or not
     * its screen is open; the caller checks it.
     */
    public static void waitForMessageId(int id) {
        // This does not fail on a timeout; callers assert the id themselves.
        for (long end = System.currentTimeMillis() + 5000; GameState.messageId != id && System.currentTimeMillis() < end; ) {
            sleep(20);
        }
    }

    /**
     * Waits until no opening panel blocks the keys (GameCanvas.inputBlocked).
     */
    public static void settle() {
        // It sleeps at least once, so a panel that starts just after the last key is still waited
        // out.
        do {
            sleep(100);
        } while (GameCanvas.inputBlocked);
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
            // Up and down moves off the map give indexes outside 0..length, and the check below
            // drops them.
            int[] around = {c - cols, c + cols, c % cols > 0 ? c - 1 : -1, c % cols < cols - 1 ? c + 1 : -1};
            for (int i = 0; i < 4; i++) {
                int n = around[i];
                // -1 means no tile; the low 9 bits pick the tile's definition, and bit 1 of its
                // first value marks the tile as open.
                if (n >= 0 && n < tiles.length && next[n] < 0 && tiles[n] != -1 && (defs[tiles[n] & 0x1ff][0] & 2) != 0) {
                    next[n] = c;
                    queue[tail++] = n;
                }
            }
        }
        while (item.currentCell != cell) {
            // The target has to be reachable from the walker's cell for next[from] to be a real
            // step.
            int from = item.currentCell, to = next[from];
            // arrows: left is column + 1, right column - 1, down row + 1, up row - 1
            int key = to == from + 1 ? LEFT : to == from - 1 ? RIGHT : to > from ? DOWN : UP;
            CMIDlet.canvas.keyPressed(key);
            // The key is held until the walker leaves its cell, or for two seconds at most.
            for (long end = System.currentTimeMillis() + 2000; item.currentCell == from && System.currentTimeMillis() < end; ) {
                sleep(5);
            }
            sleep(120);
            CMIDlet.canvas.keyReleased(key);
            sleep(60);
            // If the cell has not changed, the step was blocked, and the walk fails here instead
            // of looping forever.
            if (item.currentCell == from) {
                throw new AssertionError("walker stuck at " + from + " on the way to " + cell);
            }
        }
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Waits until the check holds; fails after that many milliseconds, telling the screen, the
     * message and the state.
     */
    public static void waitUntil(String what, long ms, Check check) {
        long end = System.currentTimeMillis() + ms;
        try {
            while (!check.ok()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError(what + " not reached, at screen " + CMIDlet.gameLoop.currentScreen
                            + " message " + GameState.messageId + " state " + GameState.screenState);
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The value of the object's own field of that name, private or not. */
    public static Object field(Object o, String name) throws Exception {
        // Only the class's own fields are found; a field declared in a superclass throws
        // NoSuchFieldException.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Sets the object's own field of that name, private or not. */
    public static void setField(Object o, String name, Object value) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt turns into an unchecked failure, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
