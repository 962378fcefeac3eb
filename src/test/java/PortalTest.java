import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * With portal entries in the app properties (src/test/jad/portal.jad: game 2 is "NO",
 * the operator "DEL") the main menu has a more-games row; the portal (52) pages to game 3 and
 * select leaves the game, handing the link to the emulator's platformRequest.
 */
public class PortalTest {
    /**
     * The field is volatile because the emulator's thread writes it while the test thread polls
     * it.
     */
    private static volatile String request;

    @Test
    public void pagesToEntryAndHandsItsLinkOnAtExit() throws Exception {
        // headless MicroEmulator only reports the request, in this message
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                request = text;
            }
        });
        Phone.start("--propertiesjad", "src/test/jad/portal.jad");
        Phone.toMainMenu();
        // With the portal entries the main menu has a third row, the one that two down presses
        // reach.
        assertEquals(10, GameState.menuTextIds[0][2]);
        Phone.press(-2);
        Phone.press(-2);
        Phone.select(52);

        // the splash runs on event 83 until its stage 10 registers the keys
        OptionsScreen portal = (OptionsScreen) GameCanvas.getWidgetOfType(AnimationSlots.findSlot(0), 0);
        long end = System.currentTimeMillis() + 5000;
        while (portal.splash && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(portal.splash);
        // -4 is right; one press moves the portal to its second entry, index 1.
        Phone.press(-4);
        Thread.sleep(200);
        assertEquals(1, portal.itemIndex);
        Phone.press(Phone.LEFT_SOFT);
        end = System.currentTimeMillis() + 5000;
        // The request arrives on the emulator's thread, so the test polls for up to five seconds.
        while (request == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // This text is the headless emulator's report of platformRequest, with the link from the
        // jad.
        assertEquals("MIDlet requests that the device handle the following URL: http://example.com/games/three",
                request);
    }
}
