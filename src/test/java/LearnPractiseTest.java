import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Row 4 of the reading menu opens the tree of number meanings (41); its practice choice
 * opens the challenge (43), where the typed number is checked against a random name.
 */
public class LearnPractiseTest {
    static final int DOWN = -2;

    /** The answer field of the challenge, once the frame has swapped a new one in. */
    static MultiTapTextField field(Widget old) throws InterruptedException {
        // Polls 150 times at 20 ms, about 3 s. Passing the previous field keeps a stale one from
        // being returned.
        for (int n = 0; n < 150; n++) {
            try {
                Widget w = GameCanvas.getWidget(40, 0);
                if (w instanceof MultiTapTextField && w != old) {
                    return (MultiTapTextField) w;
                }
            } catch (RuntimeException e) {
                // the frame has not published it yet
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer field");
    }

    /**
     * Message 65 means right and 66 means wrong.
     */
    static void answer(int number, int message) throws InterruptedException {
        String digits = String.valueOf(number);
        Phone.type(digits);
        Phone.selectWhenOpen(5);
        assertEquals(message, GameState.messageId);
    }

    @Test
    public void treeShowsMeaningsAndPractiseChecksTheTypedNumber() throws Exception {
        Phone.startAtHub("Al");
        // Saves slot 0 with this name and these numbers before the reading is opened.
        PuzzleSession.tempBytes = Text.toBytes("Al Bo");
        PuzzleSession.tempInts = new int[] {1, 1, 2000};
        PuzzleSession.saveSlot(0);
        Phone.press(DOWN);
        Phone.selectWhenOpen(18);
        Phone.press(DOWN, 4);
        Phone.selectWhenOpen(41);

        // Expression, its numbers, row 5: the meaning of 5 (text 110)
        Phone.press(DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(DOWN, 4);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(new String(Assets.getBytes(110)), new String(((ScrollText) GameState.blockView).text));
        // back climbs to the list and the reading's rows, where the numbers row stays selected
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, ((ScrollableList) GameState.blockView).selectedRow);

        // practise: a wrong number, retry with a new name, the right number, exit
        Phone.press(DOWN);
        Phone.selectWhenOpen(43);
        MultiTapTextField field = field(null);
        // n % 9 + 1 never equals a non-negative n. It is n + 1 below 9, 1 for 9, and at most 9
        // above 9, for example 10 gives 2.
        answer(PuzzleSession.checksumByMode(PuzzleSession.tempBytes, 1) % 9 + 1, 66);
        Phone.selectWhenOpen(43);
        field = field(field);
        answer(PuzzleSession.checksumByMode(PuzzleSession.tempBytes, 1), 65);
        Phone.backWhenOpen(18);
    }
}
