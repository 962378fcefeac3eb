import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The four personal readings of the reading menu (18), each through the calculation
 * (19), the value (20) and the meaning of that number (21); without consonants reading 2 gives
 * message 167.
 */
public class ReadingsTest {
    static final int DOWN = -2;

    /** The text of the animation, once its frame has one. */
    static String text(int anim) throws InterruptedException {
        // Polls up to 150 times, 20 ms apart (about 3 seconds), then fails.
        for (int n = 0; n < 150; n++) {
            Widget w = GameCanvas.getWidgetOfType(AnimationSlots.findSlot(anim), 5);
            // The widget may be missing or still empty before the animation's frame fills it, so
            // both are waited out.
            if (w != null && ((ScrollText) w).text.length > 0) {
                return new String(((ScrollText) w).text);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no text in animation " + anim);
    }

    @Test
    public void readingsOfNameAndDateFollowTheRules() throws Exception {
        Phone.startAtHub("Al");
        // the data as screen 17 saves it: "Zack Ray", born 29 February 1988
        PuzzleSession.tempBytes = Text.toBytes("Zack Ray");
        PuzzleSession.tempInts = new int[] {29, 2, 1988};
        PuzzleSession.saveSlot(0);
        Phone.press(DOWN);
        Phone.selectWhenOpen(18);

        // life path 29 + 2 + 1988 = 2019 -> 12 -> 3; expression z8 a1 c3 k2 r9 a1 y7 = 31 -> 4;
        // personality z c k r (y ends a word after a vowel) = 22, a master number; birthday 29
        String[] values = {"3", "4", "22", "29"};
        String[] meanings = {"Life Path 3:", "Expression 4:", "Personality 22:", "Born on the 29th:"};
        // Each pass returns to menu 18 and presses DOWN once, so pass r checks the r-th reading.
        for (int r = 0; r < 4; r++) {
            Phone.selectWhenOpen(19);
            Phone.waitFor(20);
            assertEquals(values[r], text(42));
            Phone.selectWhenOpen(21);
            // The text is the failure message, so a wrong meaning shows what was displayed.
            assertTrue(text(1), text(1).startsWith(meanings[r]));
            Thread.sleep(300);
            Phone.selectWhenOpen(18);
            Phone.press(DOWN);
        }

        // a name of vowels only
        PuzzleSession.tempBytes = Text.toBytes("Io Ea");
        PuzzleSession.saveSlot(0);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.selectWhenOpen(5);
        assertEquals(167, GameState.messageId);
    }
}
