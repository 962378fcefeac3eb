import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A new compatibility test from screen 32, names (33), birth dates (35) and numbers (37)
 * typed on the keypad, each with its result bar (34, 36, 38), then the total (39) and its text
 * (44).
 */
public class CompatibilityNewTestTest {
    static final int DOWN = -2;
    static final int CLEAR = -8;

    /** Field i of the step, once the step's frame has swapped it in. */
    static MultiTapTextField field(int i) throws InterruptedException {
        // Tries 100 times, 20 ms apart, for about two seconds in all.
        for (int n = 0; n < 100; n++) {
            try {
                Widget w = GameCanvas.getWidget(3, i);
                if (w instanceof MultiTapTextField) {
                    return (MultiTapTextField) w;
                }
            } catch (RuntimeException e) {
                // the slot is not there yet
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no field " + i);
    }

    /** Waits for the bar animation of the result screen to end and checks the bar's height. */
    static void assertBar(int percent) throws InterruptedException {
        // Waits up to 200 times 20 ms. If the wait runs out, the check below fails instead.
        for (int n = 0; n < 200 && !(GameState.screenState == 1 && GameState.stepTimer == -1); n++) {
            Thread.sleep(20);
        }
        Widget bar = GameCanvas.getWidget(3, 0);
        // The shown height is the percent of the full height, rounded down: a 100-high bar at 46%
        // shows 46.
        assertEquals(bar.bounds.height * percent / 100, bar.clip.height);
    }

    @Test
    public void typedPairGivesTheRulesPercentagesAndTheirAverage() throws Exception {
        Phone.startAtHub("Al");
        Phone.press(DOWN);
        Phone.press(DOWN);
        Phone.selectWhenOpen(32);
        Phone.selectWhenOpen(33);

        // empty names are refused; "Al" (a 1, l 3) and "Co" (c 3, o 6): 4 + 9 = 13 -> 4 -> 40%
        field(1);
        // With the name fields empty, the left soft key stays on screen 33.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(33, CMIDlet.gameLoop.currentScreen);
        // The 1200 ms pauses end the multi-tap letter, so the next key starts a new letter.
        Phone.type(new int[] {'2', '5', '5', '5'});
        Thread.sleep(1200);
        Phone.type(new int[] {DOWN, '2', '2', '2', '6', '6', '6'});
        Thread.sleep(1200);
        Phone.selectWhenOpen(34);
        assertEquals(40, PuzzleSession.lastBytes[0]);
        assertBar(40);

        // 02/30/2000 is refused with message 45; 02/15/1990 (2007 -> 9) and 12/31/1985 (2028 -> 3):
        // 12 -> 3 -> 30%
        Phone.selectWhenOpen(35);
        field(5);
        Phone.type(new int[] {'0', '2', '3', '0', '2', '0', '0', '0', DOWN, '1', '2', '3', '1', '1', '9', '8', '5'});
        Phone.selectWhenOpen(5);
        assertEquals(45, GameState.messageId);
        Phone.selectWhenOpen(35);
        // Six CLEARs take "302000" off "02302000", leaving "02". Typing "151990" then makes
        // 02151990.
        Phone.type(new int[] {Phone.UP, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, '1', '5', '1', '9', '9', '0'});
        Phone.selectWhenOpen(36);
        assertEquals(30, PuzzleSession.lastBytes[1]);

        // 1234 (10 -> 1) and 456 (15 -> 6): 7 -> 70%, a sum of 10 would be kept as 100%
        Phone.selectWhenOpen(37);
        field(1);
        // UP goes back to the first field, so the last '4' makes "1234".
        Phone.type(new int[] {'1', '2', '3', DOWN, '4', '5', '6', Phone.UP, '4'});
        Phone.selectWhenOpen(38);
        // The three scores are kept in step order: names, dates, numbers.
        assertArrayEquals(new byte[] {40, 30, 70}, PuzzleSession.lastBytes);

        // the total is the average, (40 + 30 + 70) / 3 = 46, and its text the three quartile texts
        Phone.selectWhenOpen(39);
        assertEquals(46, PuzzleSession.totalScore);
        assertBar(46);
        Phone.selectWhenOpen(44);
        Thread.sleep(300);
        assertEquals(new String(Assets.getBytes(284)) + "\n\n" + new String(Assets.getBytes(288)) + "\n\n"
                + new String(Assets.getBytes(293)), new String(((ScrollText) GameCanvas.getWidget(3, 0)).text));
    }
}
