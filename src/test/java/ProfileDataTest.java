import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The hub of a profile without personal data leads through full name (15), birth date
 * (16) and gender (17); back goes one step; the data is in the record store.
 */
public class ProfileDataTest {
    @Test
    public void nameDateAndGenderAreEnteredAndSaved() throws Exception {
        Phone.startAtHub("Al");
        // Numbers, then message 38
        Phone.press(-2);
        Phone.select(5);
        Phone.select(15);
        // the name field comes with frame 11, after the dialog has opened
        while (Loader.inputField == null) {
            Thread.sleep(20);
        }

        // one word is refused; "Al  Bo" is taken with its spaces collapsed
        Phone.type(new int[] {Canvas.KEY_NUM2, Canvas.KEY_NUM5, Canvas.KEY_NUM5, Canvas.KEY_NUM5});
        // Refused: the screen stays on 15.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(15, CMIDlet.gameLoop.currentScreen);
        // Each 0 adds a space, then 22 and 666 give b and o, making "Al  Bo".
        Phone.type(new int[] {Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM6,
                Canvas.KEY_NUM6, Canvas.KEY_NUM6});
        Phone.select(16);
        // back and on again, more often than the 20 slot timers would last if fields left behind
        // kept theirs
        for (int i = 0; i < 5; i++) {
            Phone.back(15);
            Phone.select(16);
        }

        // month 02, day 30, year 2000 is refused with message 45 and the screen stays
        Phone.type(new int[] {Canvas.KEY_NUM0, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM0, Canvas.KEY_NUM2,
                Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_NUM0});
        Phone.select(5);
        assertEquals(45, GameState.messageId);
        Phone.select(16);
        // clear empties the year, then goes on into the day field
        Phone.type(new int[] {-8, -8, -8, -8, -8, -8, Canvas.KEY_NUM2, Canvas.KEY_NUM9, Canvas.KEY_NUM2, Canvas.KEY_NUM0,
                Canvas.KEY_NUM0, Canvas.KEY_NUM0});
        Phone.select(17);

        // right picks female; back to the date and on again keeps both
        Phone.press(-4);
        Phone.back(16);
        Phone.select(17);
        // Going on to 18 saves the name, date and gender.
        Phone.select(18);
        assertEquals("Al Bo", new String(PuzzleSession.savedBytes[0]));
        // The saved order is day, month, year.
        assertArrayEquals(new int[] {29, 2, 2000}, PuzzleSession.savedInts[0]);
        // Female is stored as false.
        assertFalse(PuzzleSession.savedFlags[0]);

        // the next start reads them back from the record store
        PuzzleSession.savedBytes[0] = null;
        PuzzleSession.savedInts[0] = null;
        // These are set to the opposite of the saved values, so only a real read-back passes the
        // checks.
        PuzzleSession.savedFlags[0] = true;
        RecordStorage.openStore();
        assertEquals("Al Bo", new String(PuzzleSession.savedBytes[0]));
        assertArrayEquals(new int[] {29, 2, 2000}, PuzzleSession.savedInts[0]);
        assertFalse(PuzzleSession.savedFlags[0]);
    }
}
