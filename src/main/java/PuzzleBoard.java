/*
 * A 5×5 number-grid puzzle panel. The constructor sizes and centres the grid, fills the cells with
 * signed values from 1 to 9, sets one interior cell to zero as the goal, and registers four
 * direction codes. handleEvent only stores a heading. step consumes that heading, moves the
 * cursor, adds the entered cell's value to a byte score, and signals each ending by marking code
 * 77 in ViewStack. paintShape draws each cell's frame and label, the cursor with the score's sign,
 * and the goal marker. The cursor can stay on the goal only when the score is exactly zero.
 */
import javax.microedition.lcdui.Graphics;

public final class PuzzleBoard extends Panel {
    public PuzzleBoard(ClipRect r) {
        super(r);
        value = 0;
        // Frame 0 of image 100 gives the cell size, frame 2 the cursor size and frame 3 the goal
        // marker size; paintShape draws with the same frame indices.
        cellW = Assets.tileWidth(100, 0);
        cellH = Assets.tileHeight(100, 0);
        curW = Assets.tileWidth(100, 2);
        curH = Assets.tileHeight(100, 2);
        goalW = Assets.tileWidth(100, 3);
        goalH = Assets.tileHeight(100, 3);
        // Five cells with 2-pixel gaps span (cellW + 2) * 5 - 2, so the shift is half the leftover
        // width. For example, width 200 and cellW 30 give (202 - 160) >> 1 = 21 on each side.
        ox = r.x + (r.width + 2 - (cellW + 2) * 5 >> 1);
        oy = r.y + (r.height + 2 - (cellH + 2) * 5 >> 1);
        fillValues();
        placeGoal();
        // The cursor starts on cell 0, which placeGoal never picks, so the score opens with that
        // cell's value. Its usedCount stays 0, so the cell can still be added three more times.
        score = values[0];
        // step turns these codes into moves: 14 is left, 15 right, 12 up and 13 down. release
        // unregisters the same four.
        register((byte) 14);
        register((byte) 15);
        register((byte) 13);
        register((byte) 12);
    }

    public final void release() {
        unregister((byte) 14);
        unregister((byte) 15);
        unregister((byte) 13);
        unregister((byte) 12);
    }

    public final void paintShape(Graphics g) {
        for (int i = 0; i < 25; i++) {
            int x = ox + (cellW + 2) * (i % 5);
            int y = oy + (cellH + 2) * (i / 5);
            PngDecoder.drawFrames(g, Assets.getImage(100), Assets.imageData[100][0], x, y);
            byte[] label;
            if (i == value) {
                PngDecoder.drawFrames(g, Assets.getImage(100), Assets.imageData[100][1], x, y);
                // The cursor sprite is centred on the cell's top-left corner. The sign of the
                // score is drawn inside it while the cell label shows the magnitude; 43 and 45 are
                // the characters '+' and '-'.
                int curX = x - curW / 2;
                int curY = y - curH / 2;
                PngDecoder.drawFrames(g, Assets.getImage(100), Assets.imageData[100][2], curX, curY);
                label = Text.formatInt(Math.abs(score));
                int signChar = score >= 0 ? 43 : 45;
                int signGlyph = BitmapFont.indexOf((char) signChar, font);
                BitmapFont.drawGlyph(signGlyph, curX + (curW - BitmapFont.charWidth((char) signChar, font)) / 2, curY + (curH - BitmapFont.lineHeight(font)) / 2, g, font);
            } else {
                label = Text.formatInt(values[i]);
            }
            // The goal always shows its marker instead of text. A cell entered three times loses
            // its label unless the cursor is on it.
            if (i == goalIdx) {
                PngDecoder.drawFrames(g, Assets.getImage(100), Assets.imageData[100][3], x + (cellW - goalW) / 2, y + (cellH - goalH) / 2);
            } else if (3 > usedCount[i] || i == value) {
                BitmapFont.drawText(label, x + (cellW - BitmapFont.textWidth(label, font)) / 2, y + (cellH - BitmapFont.lineHeight(font)) / 2, g, font);
            }
        }
    }

    public final void handleEvent(byte dir) {
        heading = dir;
    }

    public final void refresh() {
    }

    public final ClipRect step() {
        if (value == goalIdx) {
            Panel.addToRoundScore(PuzzleSession.requiredScore);
            ViewStack.markPressed(77);
            return null;
        }
        // A filledCount of 24 means every non-goal cell has been used three times, so a non-zero
        // score can no longer change.
        if (filledCount == 24 && score != 0) {
            ViewStack.markPressed(77);
            return null;
        }
        int off = 0;
        switch (heading) {
            case 14:
                if (0 != value % 5) {
                    off = -1;
                }
                break;
            case 15:
                // Blocks moves past the last column. For value 9, 5 * (1 + 1) - 1 = 9, so the
                // cursor does not move.
                if (value != 5 * (value / 5 + 1) - 1) {
                    off = 1;
                }
                break;
            case 12:
                if (5 <= value) {
                    off = -5;
                }
                break;
            case 13:
                if (20 > value) {
                    off = 5;
                }
                break;
            default:
                break;
        }
        // A heading is consumed by one move; -1 hits the default case, so no move happens until
        // handleEvent is called again.
        heading = -1;
        if (0 != off) {
            value = (byte) (value + off);
            // Each cell but the goal adds its value at most three times; later visits move the
            // cursor without changing the score.
            if (3 > usedCount[value] && value != goalIdx) {
                usedCount[value]++;
                score = (byte) (score + values[value]);
                if (3 == usedCount[value]) {
                    filledCount++;
                    Panel.addToRoundScore(3);
                }
            }
            // Entering the goal with a non-zero score undoes the move. Because usedCount was not
            // touched for the goal, nothing else needs reverting.
            if (value == goalIdx && score != 0) {
                value = (byte) (value - off);
                return null;
            } else if (-99 <= score && 99 >= score) {
                int neg = 0;
                int pos = 0;
                for (int i = 0; i < 25; i++)
                    if (usedCount[i] < 3)
                        if (values[i] > 0) pos++;
                        else if (values[i] < 0) neg++;
                // no cells left that could bring the score back to zero
                if (score > 0 && neg == 0 || score < 0 && pos == 0) {
                    ViewStack.markPressed(77);
                    return bounds;
                }
                return bounds;
            } else {
                ViewStack.markPressed(77);
                return null;
            }
        }
        return null;
    }

    private void fillValues() {
        usedCount = new byte[25];
        values = new byte[25];
        int neg = 0;
        int pos = 0;
        for (int i = 0; i < values.length; i++) {
            // Magnitudes 1 to 9; the sign is chosen below.
            values[i] = (byte) (Rng.nextInt(9) + 1);
            byte positive = 0;
            // Caps each sign at 12 (25 / 2); once a cap is hit every remaining cell takes the
            // other sign.
            if (neg == values.length / 2) positive = 1;
            else if (pos == values.length / 2) positive = 0;
            else positive = (byte) Rng.nextInt(2);
            if (positive == 0) {
                values[i] = (byte) (values[i] * -1);
                neg++;
            } else pos++;
        }
    }

    private void placeGoal() {
        // Picks a row from 2 to 4 and a column from 2 to 4. For example, draws of 0 and 1 give 5 *
        // 2 + 2 + 1 = 13.
        goalIdx = (byte) (5 * (Rng.nextInt(3) + 2) + 2 + Rng.nextInt(3));
        values[goalIdx] = 0;
    }

    private byte heading = -1;
    private int ox;
    private int oy;
    private int cellW;
    private int cellH;
    private int curW;
    private int curH;
    private int goalW;
    private int goalH;
    private int font = 8;
    private byte score;
    private byte value;
    private byte[] values;
    private byte[] usedCount;
    private byte goalIdx;
    private byte filledCount;
}
