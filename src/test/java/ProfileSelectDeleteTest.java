import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * An existing profile opens the hub; the delete row, the slot and messages 36 and 37
 * empty the slot, in the record store too.
 */
public class ProfileSelectDeleteTest {
    @Test
    public void existingProfileOpensHubAndIsDeleted() throws Exception {
        Phone.startWithSaved(1, "Ann");
        Phone.toProfiles();
        // -2 moves the cursor down to slot 1.
        Phone.press(-2);
        Phone.select(10);
        assertEquals(1, PuzzleSession.currentSlot);
        Phone.back(14);

        // the cursor is back on slot 1: down twice to the delete row, select, up twice to the slot
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, GameState.screenState);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(3, GameState.screenState);
        // Message 36 asks the question; the left soft key answers yes, which leads to 37.
        Phone.select(5);
        assertEquals(36, GameState.messageId);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForMessageId(37);
        assertEquals(37, GameState.messageId);
        assertFalse(PuzzleSession.isSlotActive(1));
        // message 37 closes by itself
        Phone.waitFor(14);

        // the record the next start reads has slot 1 empty (a zero first name byte)
        assertEquals(0, RecordStorage.store.getRecord(1)[1 + 515]);
    }
}
