import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * From the built data: loading, the music choice, the title and the main menu.
 */
public class StartupTest {
    @Test
    public void startsThroughMusicChoiceAndTitleToMainMenu() {
        Phone.start();
        Phone.press(Phone.LEFT);
        // LEFT at the music choice must leave musicState 0.
        assertEquals(0, MidiPlayer.musicState);
        Phone.select(8);
        Phone.select(9);

        // up from the first row wraps to the last (exit), two more up is help
        assertEquals(0, GameState.menuRow);
        Phone.press(Phone.UP);
        // Up from row 0 wraps to the last index of the first menu.
        assertEquals(GameState.menuTextIds[0].length - 1, GameState.menuRow);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.select(11);
        Phone.back(9);

        // the music choice was saved and is read back at the next start
        MidiPlayer.musicState = 1;
        RecordStorage.openStore();
        assertEquals(0, MidiPlayer.musicState);
    }
}
