import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Screen 45 lists the 10 saved rows of the profile, each with its title, and opens a
 * saved entry as its text; back goes to the list and then to 32.
 */
public class CompatibilitySavedListTest {
    @Test
    public void savedEntryIsListedAndOpensItsText() throws Exception {
        Phone.startAtHub("Al");
        byte[] scores = {100, 26, 25};
        PuzzleSession.slotDataA[0][2] = Text.toBytes("mo");
        PuzzleSession.slotDataB[0][2] = scores;
        Phone.press(Phone.DOWN, 2);
        Phone.selectWhenOpen(32);
        Phone.press(Phone.DOWN);
        Phone.selectWhenOpen(45);
        while (!(GameState.blockView instanceof ScrollableList)) {
            Thread.sleep(20);
        }
        // Row n is at index n + 1 of the list's tree: "2. Empty" is at 3 and "3. mo" is at 4.
        assertEquals("2. Empty", new String(GameState.blockTree[0][3]));
        assertEquals("3. mo", new String(GameState.blockTree[0][4]));

        // 100, 26 and 25 pick the last names text, the second dates text and the first numbers text
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(new String(Assets.getBytes(286)) + "\n\n" + new String(Assets.getBytes(288)) + "\n\n"
                + new String(Assets.getBytes(291)), new String(((ScrollText) GameState.blockView).text));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, ((ScrollableList) GameState.blockView).selectedRow);
        Phone.back(32);
    }
}
