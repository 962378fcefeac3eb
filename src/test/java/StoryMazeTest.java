import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The first maze level (22) is walked with the arrows: gems and keys are picked up, the
 * code challenge (46) pays its bonus, a game cell opens its mini-game and play comes back to the
 * same cell, the door of the number challenge (43) opens when every gem is found, and the end door
 * at 1500 points moves the story on to game 25.
 */
public class StoryMazeTest {
    @Test
    public void levelOneIsPlayedToTheNextStoryStep() throws Exception {
        Phone.startStory();

        // a gem and a key on the way to the code challenge (long ways are skipped with placeAtIndex)
        Phone.walkTo(130);
        walkFrom(115, 114);
        walkFrom(103, 102);
        assertEquals(71, GameCanvas.overlay.leftTextId);
        Phone.select(46);
        Phone.settle();
        Phone.press(Phone.LEFT_SOFT);
        Phone.settle();
        // The code is read from asset 224 + 2 * currentBit; for example, bit 3 gives asset 230.
        String code = Text.fromBytes(Assets.getBytes(224 + 2 * PuzzleSession.currentBit));
        Phone.type(code);
        Phone.selectMessage(65);
        Phone.waitFor(22);
        assertEquals(102, PuzzleSession.currentItem.currentCell);
        // 300 is the code challenge's bonus, credited before any game is won.
        assertEquals(300, PuzzleSession.slotScores[0]);
        assertEquals(2, PuzzleSession.slotCells[0][0][6]);

        // game 26 and back: quitting it returns to its cell
        walkFrom(169, 216);
        // Answer key 2 starts the game; quitting it with RIGHT_SOFT leads to message 191.
        Phone.selectMessage(PuzzleSession.keyCodeOf(2));
        Phone.selectMessage(176);
        Phone.select(26);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMessage(191);
        Phone.select(22);
        assertEquals(216, PuzzleSession.currentItem.currentCell);

        // the number door stays shut with one gem, and opens with all three
        walkFrom(520, 567);
        // -1 means the number door offers nothing while gems are missing; 71 is the offer seen
        // when it opens.
        assertEquals(-1, GameCanvas.overlay.leftTextId);
        walkFrom(310, 357);
        walkFrom(625, 624);
        // Index 4 counts gems; all three must be found before the door at 567 opens.
        assertEquals(3, PuzzleSession.slotCells[0][0][4]);
        assertEquals(1, PuzzleSession.slotCells[0][0][5]);
        walkFrom(520, 567);
        assertEquals(71, GameCanvas.overlay.leftTextId);
        Phone.select(43);

        // left with a wrong answer: back at the door
        Phone.settle();
        Phone.press(Phone.LEFT_SOFT);
        Phone.settle();
        Phone.press('0');
        Phone.selectMessage(64);
        Phone.back(22);
        assertEquals(567, PuzzleSession.currentItem.currentCell);

        // with the points of the games won the end door lets the story go on to game 25
        PuzzleSession.slotScores[0] = 1500;
        walkFrom(848, 846);
        Phone.waitForMessage(86);
        Phone.selectMessage(PuzzleSession.keyCodeOf(1));
        assertEquals(25, GameState.messageCaller);
        RecordStorage.openStore();
        assertEquals(2, PuzzleSession.slotCounter[0]);
        // Index 0 holds the saved cell, here the end door 846, read back from the store.
        assertEquals(846, PuzzleSession.slotCells[0][0][0]);
    }

    /** Puts the walker on a cell next to the target and walks there. */
    private static void walkFrom(int near, int cell) throws Exception {
        PuzzleSession.currentItem.placeAtIndex(near, 0);
        Phone.walkTo(cell);
    }
}
