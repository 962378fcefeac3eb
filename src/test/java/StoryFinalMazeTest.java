import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/**
 * The last story level (31) is walked through its generated maze to the heart, whose
 * number ends the story and adds the Final Maze to the games list; from there the level is played
 * again and, once left, screen 50 continues it or starts it again with a new maze.
 */
public class StoryFinalMazeTest {
    @Test
    public void finalMazeEndsTheStoryAndIsReplayedFromTheGamesList() throws Exception {
        Phone.startAtHub("ANNA");
        // progress 5 (games 25 and 28 won): the story continues on level 31
        PuzzleSession.slotCounter[0] = 5;
        Phone.select(49);
        Phone.select(31);
        // 572 is the first cell of level 31, the same cell a new maze starts from below.
        assertEquals(572, PuzzleSession.currentItem.currentCell);
        // in at 565, out at 494
        Phone.walkTo(565);
        Phone.walkTo(494);
        Phone.walkTo(483);
        Phone.press(Phone.LEFT_SOFT);
        // Reaching 483 and pressing the left soft key moves progress from 5 to 6.
        assertEquals(6, PuzzleSession.slotCounter[0]);
        Phone.settle();
        Phone.press('3');
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(160, GameState.pageTextId);
        Phone.settle();
        Phone.back(10);
        RecordStorage.openStore();
        // The finished story is read back as progress 0 with flag 0x80, not as progress 6.
        assertEquals(0, PuzzleSession.slotCounter[0]);
        assertEquals(0x80, PuzzleSession.slotFlags[0]);

        // free play: the Final Maze row of the games list
        Phone.press(-2, 3);
        Phone.select(23);
        Phone.selectMessage(200);
        Phone.select(31);
        // The array reference is kept: assertEquals on arrays compares identity, so continue must
        // reuse this exact maze.
        boolean[] maze = PuzzleSession.slotWalls[0][1];
        assertNotNull(maze);
        Phone.walkTo(565);
        Phone.leaveLevel(23);

        // continue: the same maze, at the same cell
        Phone.select(50);
        Phone.select(31);
        assertEquals(565, PuzzleSession.currentItem.currentCell);
        assertEquals(maze, PuzzleSession.slotWalls[0][1]);
        Phone.leaveLevel(23);

        // start again: a new maze from the first cell
        Phone.startAgain(50, 200, 31);
        assertEquals(572, PuzzleSession.currentItem.currentCell);
        // Starting again must build a new array, not reshuffle the old one.
        assertNotSame(maze, PuzzleSession.slotWalls[0][1]);
    }
}
