import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * A result is saved from the save offer (44, message 56) into one of the 10 rows of
 * screen 40, an occupied row asks first (message 58), the title is typed, message 59 confirms;
 * the entry is in the record store. No returns to 32.
 */
public class CompatibilitySaveTest {
    /** The result screens of a test, from the total (39) on; the steps are CompatibilityNewTestTest's. */
    private static void reachSaveOffer(byte[] scores) throws InterruptedException {
        Phone.selectWhenOpen(33);
        // The scores are set directly and screen 39 is opened, so the typing steps are skipped.
        PuzzleSession.lastBytes = scores;
        CMIDlet.gameLoop.goTo((short) 39);
        Phone.waitFor(39);
        Phone.selectWhenOpen(44);
        Phone.selectWhenOpen(5);
        assertEquals(56, GameState.messageId);
    }

    @Test
    public void resultIsSavedOverAnOccupiedRowUnderATypedTitle() throws Exception {
        Phone.startAtHub("Al");
        // Row 2 of the list is index 1 of profile 0.
        PuzzleSession.slotDataA[0][1] = Text.toBytes("Old");
        PuzzleSession.slotDataB[0][1] = new byte[] {10, 10, 10};
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.selectWhenOpen(32);
        byte[] scores = {40, 30, 70};
        reachSaveOffer(scores);
        Phone.selectWhenOpen(40);
        while (!(GameState.blockView instanceof ScrollableList)) {
            Thread.sleep(20);
        }

        // row 2 holds "Old": no keeps it, yes replaces it under the title "mo"
        Phone.press(Phone.DOWN);
        Phone.selectWhenOpen(5);
        assertEquals(58, GameState.messageId);
        // No on message 58 goes back to list 40 and keeps the row.
        Phone.backWhenOpen(40);
        assertEquals("Old", new String(PuzzleSession.slotDataA[0][1]));
        Phone.selectWhenOpen(5);
        Phone.selectWhenOpen(40);
        // One '6', a pause, then "666" gives "mo".
        Phone.press('6');
        Thread.sleep(1200);
        Phone.type(new int[] {'6', '6', '6'});
        Thread.sleep(1200);
        Phone.selectWhenOpen(5);
        assertEquals(59, GameState.messageId);
        Phone.selectWhenOpen(32);
        assertEquals("mo", new String(PuzzleSession.slotDataA[0][1]));
        assertArrayEquals(scores, PuzzleSession.slotDataB[0][1]);

        // the next start reads the entry back from the record store
        PuzzleSession.slotDataA[0] = null;
        PuzzleSession.slotDataB[0] = null;
        RecordStorage.openStore();
        assertEquals("mo", new String(PuzzleSession.slotDataA[0][1]));
        assertArrayEquals(scores, PuzzleSession.slotDataB[0][1]);
        // Row 1 was never saved, so it stays empty.
        assertNull(PuzzleSession.slotDataB[0][0]);

        // no to message 56 drops the result and returns to 32
        reachSaveOffer(new byte[] {10, 20, 30});
        Phone.backWhenOpen(32);
        // No drops the unsaved scores.
        assertNull(PuzzleSession.lastBytes);
    }
}
