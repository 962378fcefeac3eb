import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Story from the profile hub opens the level of the profile's progress; a left level
 * continues where it was left (screen 49), also after the progress is read back from the record
 * store, or starts again from the first level (message 83).
 */
public class StoryStartTest {
    @Test
    public void storyStartsContinuesAndStartsAgain() throws Exception {
        // progress 0: the first level opens over its intro message and progress 1 is saved
        Phone.startStory();
        // 89 is the first cell of level 22.
        assertEquals(89, PuzzleSession.currentItem.currentCell);
        Phone.walkTo(183);
        Phone.leaveLevel(10);

        // a restart reads progress and position back from the record store
        PuzzleSession.slotCounter[0] = 0;
        PuzzleSession.slotCells[0][0][0] = -1;
        RecordStorage.openStore();
        assertEquals(1, PuzzleSession.slotCounter[0]);
        assertEquals(183, PuzzleSession.slotCells[0][0][0]);

        // continue: the level is back at the saved cell, without the intro
        Phone.select(49);
        Phone.select(22);
        assertEquals(183, PuzzleSession.currentItem.currentCell);
        Phone.leaveLevel(10);

        // start again, answered yes: progress 1 from the first cell
        Phone.startAgain(49, 201, 22);
        assertEquals(89, PuzzleSession.currentItem.currentCell);
        // Starting again resets the position but keeps progress at 1, not 0.
        assertEquals(1, PuzzleSession.slotCounter[0]);
        Phone.leaveLevel(10);

        // the story order: progress 3 continues on level two
        PuzzleSession.slotCounter[0] = 3;
        Phone.select(49);
        Phone.select(47);
        assertEquals(87, PuzzleSession.currentItem.currentCell);
    }
}
