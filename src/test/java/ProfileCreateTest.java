import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * A profile is created on an empty slot of screen 14 by typing its name on the keypad,
 * the hub opens for it, and the name is in the record store.
 */
public class ProfileCreateTest {
    @Test
    public void typedSlotNameCreatesProfileAndOpensHub() throws Exception {
        Phone.start();
        Phone.toProfiles();

        // slot 0 is empty: select swaps in the name field
        Phone.press(Phone.LEFT_SOFT);
        // State 1 means the name field is taking keys.
        assertEquals(1, GameState.screenState);
        // caps on, 5 = J, caps off; 444 cycles g h i; 555 = l, the timer commits it, 555 = l;
        // 9 = w and clear deletes it
        int[] keys = {Canvas.KEY_STAR, Canvas.KEY_NUM5, Canvas.KEY_STAR, Canvas.KEY_NUM4, Canvas.KEY_NUM4,
                Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM5, Canvas.KEY_NUM5};
        Phone.type(keys);
        // This sleeps past the one-second commit timer, so the next 555 starts a new l instead of
        // cycling on.
        Thread.sleep(1200);
        Phone.press(Canvas.KEY_NUM5);
        Phone.press(Canvas.KEY_NUM5);
        Phone.press(Canvas.KEY_NUM5);
        Phone.press(Canvas.KEY_NUM9);
        // -8 is the clear key.
        Phone.press(-8);
        assertEquals("Jill", new String(Loader.inputField.getText()));
        assertEquals(2, GameState.screenState);
        Phone.select(10);
        assertEquals(0, PuzzleSession.currentSlot);
        assertEquals("Jill", new String(PuzzleSession.slotBytes[0]));

        // the next start reads the profile back from the record store
        PuzzleSession.slotBytes[0] = null;
        RecordStorage.openStore();
        assertEquals("Jill", new String(PuzzleSession.slotBytes[0]));
    }
}
