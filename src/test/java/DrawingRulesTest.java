/*
 * Checks the drawing pieces the screens use, on the title screen that the class setup reaches once
 * before all tests: a re-added animation slot must start without offsets, a ScrollText must
 * re-wrap for a new width and scroll by whole line heights, BitmapFont.wrapLines must return line
 * starts, and ClipRect.union must span both rectangles.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The drawing parts the screens rest on (animation slots, text boxes, dirty areas), on
 * the title screen of a started game.
 */
public class DrawingRulesTest {
    @BeforeClass
    public static void title() {
        Phone.start();
        Phone.press(Phone.LEFT);
        Phone.select(8);
    }

    @Test
    public void removedSlotLeavesNoOffsetToTheNextItem() {
        AnimationSlots.add((byte) 6);
        AnimationSlots.add((byte) 5);
        // Type 5's slot sits after type 6's and gets offsets 7 and 9, so the slot re-added for 6
        // must read 0 and 0 rather than values left in its place.
        AnimationSlots.setPosition(5, 7, 9, true);
        AnimationSlots.removeSlot(6);
        int slot = AnimationSlots.add((byte) 6);
        assertEquals(0, AnimationSlots.offsetX[slot]);
        assertEquals(0, AnimationSlots.offsetY[slot]);
        AnimationSlots.removeSlot(6);
        AnimationSlots.removeSlot(5);
    }

    @Test
    public void textIsWrappedAgainForANewWidthAndScrollsUpByLines() {
        ScrollText box = new ScrollText(0, 0, 200, 200, Text.toBytes("one two three four five six"), (byte) 0, (byte) 0);
        box.setLayout(0, 0, 40, 200, -1, (byte) 0, (byte) 0);
        assertArrayEquals(BitmapFont.wrapLines(Text.toBytes("one two three four five six"), 40, 0), box.lineStarts);
        box.release();

        int h = BitmapFont.lineHeight(0);
        ScrollText page = new ScrollText(0, 0, 200, 2 * h, Text.toBytes("a\nb\nc\nd\ne"), (byte) 0, (byte) 0);
        page.scrollToLine(2);
        assertEquals(-2 * h, page.scrollOffset);
        page.release();

        // a start, a break at each newline and the end
        assertArrayEquals(new int[] {0, 1, 2, 3}, BitmapFont.wrapLines(Text.toBytes("a\n\n"), 200, 0));
    }

    @Test
    public void unionCoversBothRectangles() {
        ClipRect area = new ClipRect(10, 10, 20, 20);
        // The result runs from the small rectangle's corner at 0, 0 to the first one's far corner
        // at 10 + 20 = 30.
        area.union(new ClipRect(0, 0, 5, 5));
        assertEquals(0, area.x);
        assertEquals(0, area.y);
        assertEquals(30, area.getMaxX());
        assertEquals(30, area.getMaxY());
    }
}
