import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The options screen (13) saves the music setting of screen 48 and resets all data
 * through messages 32 and 33.
 */
public class OptionsTest {
    @Test
    public void savesMusicSettingAndResetsAllData() throws Exception {
        Phone.startWithSaved(0, "Ann");
        Phone.toMainMenu();
        // -2 is the down key.
        Phone.press(-2);
        Phone.select(13);

        // music (off since launch): right and select save it on and start tune 1 in the emulator's
        // player; left and select save it off and stop the player
        Phone.select(48);
        Phone.press(-4);
        Phone.select(13);
        assertEquals(1, MidiPlayer.musicState);
        // Byte 0 of record 1 holds the music setting.
        assertEquals(1, RecordStorage.store.getRecord(1)[0]);
        assertEquals(1, MidiPlayer.currentTrack);
        assertNotNull(MidiPlayer.player);
        Phone.select(48);
        Phone.press(Phone.LEFT);
        Phone.select(13);
        assertEquals(0, MidiPlayer.musicState);
        assertEquals(0, RecordStorage.store.getRecord(1)[0]);
        assertNull(MidiPlayer.player);

        // reset all data: message 32 answered yes, then message 33
        Phone.press(-2);
        // Screen 5 is the message screen; message 32 asks the reset question and the left soft key
        // answers yes.
        Phone.select(5);
        assertEquals(32, GameState.messageId);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForMessageId(33);
        assertEquals(33, GameState.messageId);
        assertFalse(PuzzleSession.isSlotActive(0));
        // the stored record has every slot empty (a zero first name byte) and keeps the music byte
        byte[] record = RecordStorage.store.getRecord(1);
        assertEquals(0, record[1]);
        // Each slot takes 515 bytes after the music byte, so the slots' first name bytes are at 1,
        // 516 and 1031.
        assertEquals(0, record[1 + 515]);
        assertEquals(0, record[1 + 2 * 515]);
        // The test then goes back to options, which shows the game is still running after the
        // reset.
        Phone.waitFor(5);
        Phone.select(13);
    }
}
