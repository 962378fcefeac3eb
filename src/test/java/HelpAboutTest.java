import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The help page (11) scrolls its text; the about page (12) shows the MIDlet-Version of the
 * suite's JAD, which the README's start passes to MicroEmulator the same way.
 */
public class HelpAboutTest {
    @Test
    public void helpScrollsAndAboutShowsVersionFromJad() throws Exception {
        // The JAD supplies the MIDlet-Version that the about page shows.
        Phone.start("--propertiesjad", "src/main/jad/game.jad");
        Phone.toMainMenu();

        // rows play, options, help, about, exit: no portal row without portal properties
        Phone.press(-2);
        Phone.press(-2);
        Phone.select(11);
        ScrollText page = (ScrollText) GameCanvas.getWidgetOfType(AnimationSlots.findSlot(44), 5);
        assertTrue(new String(page.text).startsWith("HOW TO PLAY"));
        Phone.press(-2);
        // Scrolling down moves the text up, which makes the offset negative.
        assertTrue(page.scrollOffset < 0);
        Phone.back(9);

        // back returns to the menu with help still selected, so one down reaches about.
        Phone.press(-2);
        Phone.select(12);
        page = (ScrollText) GameCanvas.getWidgetOfType(AnimationSlots.findSlot(44), 5);
        // the JAD's MIDlet-Version in place of the "$" (text 94, "unknown", stands in without it)
        assertTrue(new String(page.text).indexOf("Version 1.0\n") >= 0);
        Phone.back(9);
    }
}
