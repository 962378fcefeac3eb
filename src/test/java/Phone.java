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

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
