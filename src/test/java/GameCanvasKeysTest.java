/*
 * Boots MicroEmulator headless with an in-memory record store, creates the game canvas, and checks
 * how keyPressed and keyReleased become ViewStack event codes. ViewStack's pressed flags, key
 * queue and listeners, the canvas block flag and the soft-key labels are static, so they are reset
 * before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Device keys reach ViewStack as the game's event codes, and queued codes reach the widgets
 * registered for them.
 */
public class GameCanvasKeysTest {
    private static GameCanvas canvas;

    @BeforeClass
    public static void device() throws Exception {
        // The Headless wrapper's emulator field is private; reflection reaches it to call
        // initParams with the default device and the memory record store.
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        List params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        ((Common) emulator.get(new Headless())).initParams(params,
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // The canvas is kept both in CMIDlet and in this class's field, which the tests press keys
        // on.
        canvas = CMIDlet.canvas = GameCanvas.create();
        // not run: its screen 0 lets the keypad steer
        CMIDlet.gameLoop = Loader.getInstance();
    }

    @Before
    public void clearKeys() {
        ViewStack.clearAllPressed();
        ViewStack.resetQueue();
        ViewStack.clearListeners();
        GameCanvas.setBlocked(false);
        // A left label of 71 is shown, which the select mappings below depend on.
        canvas.setSoftKeys(71, 68);
    }

    /**
     * Flags are cleared first, so the assertion checks only this key; released picks keyReleased
     * instead of keyPressed.
     */
    private static void assertPressed(int keyCode, boolean released, int event) {
        ViewStack.clearAllPressed();
        if (released) {
            canvas.keyReleased(keyCode);
        } else {
            canvas.keyPressed(keyCode);
        }
        assertTrue("key " + keyCode + " -> " + event, ViewStack.isPressed(event));
    }

    @Test
    public void deviceKeysBecomeEventCodes() {
        // Digits map to themselves, and -1 to -4 map to 12 to 15 on press. Releases of -1 and -4
        // give 33 and 36, which is 21 above the press codes.
        assertPressed(Canvas.KEY_NUM0, false, 0);
        assertPressed(Canvas.KEY_NUM9, false, 9);
        assertPressed(-1, false, 12);
        assertPressed(-2, false, 13);
        assertPressed(-3, false, 14);
        assertPressed(-4, false, 15);
        assertPressed(-1, true, 33);
        assertPressed(-4, true, 36);
        assertPressed(-5, false, 65);
        assertPressed(-6, false, 65);
        assertPressed(-7, false, 66);
        assertPressed(-8, false, 19);
        assertPressed(Canvas.KEY_POUND, false, 70);
        assertPressed(Canvas.KEY_STAR, false, 70);
        ViewStack.clearAllPressed();
        // Releasing a digit key raises no event at all.
        canvas.keyReleased(Canvas.KEY_NUM5);
        assertFalse(ViewStack.anyPressed());
    }

    @Test
    public void selectOnlyWhileLeftLabelIsShown() {
        // With the left label hidden (-1), neither soft key -6, fire -5 nor keypad 5 yields select
        // 65.
        canvas.setSoftKeys(-1, 68);
        canvas.keyPressed(-6);
        canvas.keyPressed(-5);
        canvas.keyPressed(Canvas.KEY_NUM5);
        assertFalse(ViewStack.isPressed(65));
        canvas.setSoftKeys(71, 68);
        assertPressed(-6, false, 65);
        assertPressed(Canvas.KEY_NUM5, false, 65);
    }

    @Test
    public void blockedCanvasIgnoresKeys() {
        GameCanvas.setBlocked(true);
        canvas.keyPressed(Canvas.KEY_NUM1);
        assertFalse(ViewStack.anyPressed());
    }

    @Test
    public void queuedCodesReachRegisteredWidgets() {
        // The listeners are of kinds 3 and 6, registered for codes 3 and 7; the queued key codes
        // reach them only when handlePendingKeys runs.
        Listener digits = new Listener((byte) 3);
        Listener field = new Listener((byte) 6);
        digits.register((byte) 3);
        field.register((byte) 7);
        canvas.keyPressed(Canvas.KEY_NUM3);
        canvas.keyPressed(Canvas.KEY_NUM7);
        GameCanvas.handlePendingKeys();
        assertEquals("3", digits.received);
        assertEquals("7", field.received);
        // only the key that reached a text field raises "text changed"
        assertTrue(ViewStack.isPressed(42));
    }

    @Test
    public void clearedKeyLeavesTheQueueReadable() {
        // a full queue of 20 loses its last key
        for (int k = 0; k < 20; k++) {
            ViewStack.markPressed(k);
        }
        ViewStack.clearKey(19);
        assertEquals(0, ViewStack.pollKey());
        ViewStack.resetQueue();
        // a key cleared after every key was read leaves nothing more to read
        ViewStack.clearAllPressed();
        ViewStack.markPressed(12);
        ViewStack.markPressed(13);
        // Reads until -1 so every queued key has been read before clearKey.
        while (ViewStack.pollKey() != -1) {
        }
        ViewStack.clearKey(12);
        assertEquals(-1, ViewStack.pollKey());
    }

    /**
     * A widget that appends each code it receives, as decimal text, to received; release and
     * paintShape do nothing.
     */
    private static final class Listener extends Widget {
        String received = "";

        Listener(byte kind) {
            super(new ClipRect(0, 0, 10, 10));
            // kind is assigned after the superclass constructor, which decides the widget kind the
            // listeners are registered as.
            this.kind = kind;
        }

        public void handleEvent(byte code) {
            received += code;
        }

        public void release() {
        }

        public void paintShape(Graphics graphics) {
        }
    }
}
