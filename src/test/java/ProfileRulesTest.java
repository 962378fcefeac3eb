import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the profile screens rest on.
 */
public class ProfileRulesTest {
    private static boolean valid(int day, int month, int year) {
        return PuzzleSession.isValidDate(new int[] {day, month, year});
    }

    @Test
    public void birthDateFollowsIsValidDate() {
        assertTrue(valid(31, 12, 1999));
        // 2000 divides by 400, so it is a leap year; 1999 is not.
        assertTrue(valid(29, 2, 2000));
        assertFalse(valid(29, 2, 1999));
        assertFalse(valid(30, 2, 2000));
        assertFalse(valid(31, 4, 1990));
        assertFalse(valid(0, 1, 1990));
        assertFalse(valid(1, 13, 1990));
        // A three-digit year is refused.
        assertFalse(valid(1, 1, 999));
    }

    @Test
    public void fullNameNeedsTwoWordsAndLosesExtraSpaces() {
        assertFalse(PuzzleSession.hasMultipleWords(Text.toBytes("  Al  ")));
        assertTrue(PuzzleSession.hasMultipleWords(Text.toBytes("Al Bo")));
        assertEquals("Al Bo Cy", new String(PuzzleSession.collapseSpaces(Text.toBytes("  Al   Bo Cy "))));
    }

    @Test
    public void multiTapCyclesLettersAndTheTimerCommits() {
        // the slot-name field of screen 14: letters only, caps toggled by hand
        MultiTapTextField field = new MultiTapTextField(new ClipRect(0, 0, 90, 16), (byte) 1, 10, new byte[0], 1,
                true, (byte) 1);
        field.setActive(true);
        // Four 5s wrap round to j, 49 commits it, one more 5 makes the second j, 70 turns caps on,
        // and two 2s give B.
        byte[] keys = {5, 5, 5, 5, 49, 5, 70, 2, 2};
        for (int i = 0; i < keys.length; i++) {
            field.handleEvent(keys[i]);
        }
        // 5 cycles j k l and wraps to j; event 49 (one second without a press) commits it
        assertEquals("jjB", new String(field.getText()));
        // Event 19 deletes the last letter.
        field.handleEvent((byte) 19);
        assertEquals("jj", new String(field.getText()));
        // a cleared field starts a new letter with the same key, within the second
        field.handleEvent((byte) 70);
        field.handleEvent((byte) 2);
        field.clear();
        field.handleEvent((byte) 2);
        assertEquals("a", new String(field.getText()));
    }
}
