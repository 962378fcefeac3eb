import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * An interruption (the canvas hidden and shown again) opens the in-game menu (6) over a
 * maze level and the pause screen (7) over a menu screen. Resume goes back to the same cell and
 * play goes on; quit saves the level and leaves for the hub.
 */
public class GameMenuPauseTest {
    @Test
    public void interruptionOpensMenuThatResumesOrQuits() throws Exception {
        Phone.startStory();
        Phone.walkTo(183);

        interrupt();
        Phone.waitFor(6);
        // help (row 2) and back, then resume (row 0)
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(201, ((ScrollText) GameCanvas.getWidget(39, 1)).textId);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.select(22);
        assertEquals(183, PuzzleSession.currentItem.currentCell);
        Phone.walkTo(230);

        // quit (row 3), answered yes: saved at its cell, back at the hub
        interrupt();
        Phone.waitFor(6);
        // Three downs reach row 3, quit.
        Phone.press(-2, 3);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(84, ((ScrollText) GameCanvas.getWidget(39, 2)).textId);
        Phone.select(10);
        assertEquals(230, PuzzleSession.slotCells[0][0][0]);

        interrupt();
        // The third interruption happens at the hub, a menu screen, so it opens the pause screen.
        Phone.waitFor(7);
        Phone.select(10);
    }

    private static void interrupt() throws InterruptedException {
        // Hiding and then showing the canvas is the interruption the class describes.
        CMIDlet.canvas.hideNotify();
        Thread.sleep(100);
        CMIDlet.canvas.showNotify();
    }
}
