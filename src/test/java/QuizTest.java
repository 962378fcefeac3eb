import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A code door of the story maze opens the quiz (46): one of the 30 questions not yet
 * used, answered with its key; the used question is kept in the profile's mask, which leaving
 * the maze saves.
 */
public class QuizTest {
    @Test
    public void answeredQuestionIsKeptInTheSavedMask() throws Exception {
        Phone.startAtHub("Al");
        // Story: the maze's first message, then the walker is put on the code door (cell 102)
        Phone.selectWhenOpen(5);
        Phone.selectWhenOpen(22);
        // This puts the walker straight onto the door instead of walking it there.
        PuzzleSession.currentItem.placeAtIndex(102, 0);
        Phone.selectWhenOpen(46);
        Phone.selectWhenOpen(46);
        // The question text is only in place once slot 40 reaches frame 11.
        while (GameCanvas.inputBlocked || AnimationSlots.getFrame(40) != 11) {
            Thread.sleep(20);
        }
        int question = PuzzleSession.currentBit;
        ScrollText text = (ScrollText) GameCanvas.getWidgetOfType(AnimationSlots.findSlot(40), 5);
        // Question q's text is asset 223 + 2q and its key is the asset right after it; for
        // example, question 3 uses 229 and 230.
        assertEquals(new String(Assets.getBytes(223 + 2 * question)), new String(text.text));

        String key = new String(Assets.getBytes(224 + 2 * question));
        Phone.type(key);
        Phone.selectWhenOpen(5);
        assertEquals(65, GameState.messageId);
        // The new profile's mask held no bits, so only this question's bit is set.
        assertEquals(1 << question, PuzzleSession.slotMasks[0]);

        // message 65 closes by itself; leaving the maze saves the profile
        Phone.waitFor(22);
        Phone.backWhenOpen(5);
        Phone.selectWhenOpen(10);
        // Clearing the mask first means only a saved mask can bring the bit back.
        PuzzleSession.slotMasks[0] = 0;
        RecordStorage.openStore();
        assertEquals(1 << question, PuzzleSession.slotMasks[0]);
    }
}
