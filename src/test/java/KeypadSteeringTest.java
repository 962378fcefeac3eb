import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Where no text entry owns the keys the keypad's 2 and 8 steer, and in a name field they
 * stay letters.
 */
public class KeypadSteeringTest {
    @Test
    public void keypadMovesMenuCursorAndTypesInNameField() {
        Phone.start();
        Phone.toMainMenu();
        // 8 moves the cursor down a row and 2 moves it up.
        Phone.press(Canvas.KEY_NUM8);
        assertEquals(1, GameState.menuRow);
        Phone.press(Canvas.KEY_NUM2);
        assertEquals(0, GameState.menuRow);

        // slot 0 is empty: select swaps in the name field, where 2 is a
        Phone.select(14);
        Phone.press(Phone.LEFT_SOFT);
        // The first tap of 2 gives "a".
        Phone.press(Canvas.KEY_NUM2);
        assertEquals("a", new String(Loader.inputField.getText()));
    }
}
