import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;

/**
 * Without portal properties the main menu has no more-games row; its exit row asks
 * (message 31) and yes ends the game through destroyApp, which closes the record store.
 */
public class ExitTest {
    @Test
    public void exitRowAsksThenClosesStore() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        // Five rows, since the more-games row is left out.
        assertEquals(5, GameState.menuTextIds[0].length);

        // up from the first row wraps to exit
        Phone.press(Phone.UP);
        Phone.select(5);
        assertEquals(31, GameState.messageId);
        Phone.press(Phone.LEFT_SOFT);
        // The exit runs away from the test thread, so the store is polled for up to 5 s. A closed
        // store throws on getNumRecords.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            try {
                RecordStorage.store.getNumRecords();
            } catch (RecordStoreNotOpenException e) {
                assertEquals(2, CMIDlet.appState);
                return;
            }
            Thread.sleep(20);
        }
        fail("the record store is still open");
    }
}
