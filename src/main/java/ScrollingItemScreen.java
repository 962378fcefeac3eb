/*
 * Runs a panel where a cursor riding a horizontally sliding banner carries a value from a queue of
 * row labels, falls under fixed-point gravity, and adds or subtracts that value on the first grid
 * cell it touches in a three-row staggered grid. Positions with fixed-point motion hold pixels
 * shifted left by 10 bits. Each frame step() moves the banner and cursor, calls checkHits,
 * advances the label-queue animation through phase, and returns bounds only when something
 * changed, and paintShape draws the result. handleEvent steers and launches the cursor, and
 * release unregisters the event codes the constructor registers.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollingItemScreen extends Panel {
    /**
     * Per cell: [0] x and [1] y in pixels, [2] a signed value from -9 to 9 where 0 means cleared,
     * [3] the frames left in a lock during which hits leave the value alone.
     */
    private int[][][] grid = new int[3][6][4];
    private int gap;
    private int zeroDigitOffsetX;
    private int oneDigitOffsetX;
    private int textOffsetY;
    private int markerOffsetX;
    private int markerOffsetY;
    /**
     * Banner left edge in 10-bit fixed point; scrollVelocity and scrollAccel use the same scale,
     * so 0x1400 is 5 pixels per frame per frame.
     */
    private int fixedScrollX;
    private int scrollVelocity;
    private int scrollAccel;
    private int bannerWidth;
    private int minScrollX;
    private int maxScrollX;
    private int bannerSpan;
    /**
     * When true a hit adds selectedType to the cell, otherwise it subtracts it; the cursor shows
     * the minus marker only while this is false.
     */
    private boolean flipped;
    private int cursorX;
    private int cursorY;
    private int finishY;
    private int cursorVelocity;
    private int cursorAccel;
    private int selectedType;
    private int cellWidth;
    private int cellHeight;
    private boolean launching;
    private boolean waiting;
    private int remainingCells;
    private ClipRect viewArea;
    private int rowLabelOffsetX;
    private int rowLabelOffsetXOne;
    private int rowLabelOffsetY;
    /**
     * Label queue entries: [0] x, [1] y, [2] value 1 to 9; entry 0 is the value handed to the
     * cursor at each reset.
     */
    public int[][] rowLabels = new int[4][4];
    /**
     * 1 while label 0 drops out of the view, 2 while the other labels slide left, 0 once the queue
     * has settled; the cursor only falls outside phase 1.
     */
    public int phase;
    private ClipRect gridArea;

    public ScrollingItemScreen(ClipRect bounds, ClipRect gridArea, ClipRect viewArea) {
        super(bounds);
        this.viewArea = viewArea;
        this.gridArea = gridArea;

        register((byte) 65);
        register((byte) 14);
        register((byte) 15);
        register((byte) 35);
        register((byte) 36);
        register((byte) 12);
        register((byte) 13);

        cellWidth = Assets.tileWidth(93, Assets.spriteSub(65629));
        cellHeight = Assets.tileHeight(93, Assets.spriteSub(65629));
        // The gap splits the leftover width over six cells; for width 100 and cell 14, gap is 2
        // and rightInset is 100 - 96 + 2 = 6, so rows start 3 pixels in.
        gap = (gridArea.width - 6 * cellWidth) / 6;
        int rightInset = gridArea.width - 6 * (cellWidth + gap) + gap;
        textOffsetY = (cellHeight - BitmapFont.lineHeight(6)) / 2;
        zeroDigitOffsetX = (cellWidth - BitmapFont.charWidth('0', 6)) / 2;
        oneDigitOffsetX = (cellWidth - BitmapFont.charWidth('1', 6)) / 2;
        markerOffsetX = zeroDigitOffsetX - Assets.tileWidth(93, Assets.spriteSub(393309)) - 1;
        markerOffsetY = (cellWidth - Assets.tileHeight(93, Assets.spriteSub(393309))) / 2;
        bannerWidth = Assets.tileWidth(93, Assets.spriteSub(196701));
        // The shift binds after the addition, so the whole centred x is converted to fixed point.
        fixedScrollX = gridArea.x + (gridArea.width - bannerWidth) / 2 << 10;
        bannerSpan = Assets.tileWidth(93, Assets.spriteSub(262237));
        // Scroll limits keep the side piece drawn beside the banner inside gridArea, with 7 pixels
        // of overlap allowed on each side.
        minScrollX = gridArea.x + bannerSpan - 7;
        maxScrollX = gridArea.x + gridArea.width - bannerWidth - bannerSpan + 7;
        finishY = gridArea.y + Assets.tileHeight(93, Assets.spriteSub(196701));

        for (int row = 0; row < rowLabels.length; row++) {
            // Labels are a third of the view width apart, so the fourth starts at the right edge
            // and stays clipped until the queue slides.
            rowLabels[row][0] = viewArea.x + row * viewArea.width / (rowLabels.length - 1);
            rowLabels[row][1] = viewArea.y;
            rowLabels[row][2] = Rng.nextInt(9) + 1;
        }
        rowLabelOffsetY = (viewArea.height - BitmapFont.lineHeight(6)) / 2;
        rowLabelOffsetX = (viewArea.width / (rowLabels.length - 1) - BitmapFont.charWidth('0', 6)) / 2;
        rowLabelOffsetXOne = (viewArea.width / (rowLabels.length - 1) - BitmapFont.charWidth('1', 6)) / 2;

        resetState();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 6; col++) {
                grid[row][col][2] = (Rng.nextBoolean() ? 1 : -1) * (Rng.nextInt(9) + 1);
                // Odd rows are shifted right by half a cell pitch and show one cell fewer; the
                // vertical pitch reuses cellWidth + gap, so the bottom row sits one pitch above
                // the grid's lower edge.
                grid[row][col][0] = gridArea.x + rightInset / 2 + row % 2 * (cellWidth + gap) / 2 + col * (cellWidth + gap);
                grid[row][col][1] = gridArea.y + gridArea.height - (3 - row) * (cellWidth + gap);
                grid[row][col][3] = 0;
            }
            // Counts only the drawn cells: 6 + 5 + 6 = 17.
            remainingCells += 6 - row % 2;
        }
    }

    public final void refresh() {
        CMIDlet.canvas.setSoftKeys(82, 79);
    }

    public final void paintShape(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        graphics.clipRect(gridArea.x, gridArea.y, gridArea.width, gridArea.height);

        // The alternate frame, offset by 3 pixels, marks a cursor resting on the banner and ready
        // to launch.
        if (launching || waiting) {
            PngDecoder.drawFrames(graphics, Assets.getImage(93), Assets.imageData[93][Assets.spriteSub(65629)], cursorX, cursorY >> 10);
        } else {
            PngDecoder.drawFrames(graphics, Assets.getImage(93), Assets.imageData[93][Assets.spriteSub(131165)], cursorX - 3, (cursorY >> 10) - 3);
        }

        // Digits show the magnitude only; the sign is shown by the marker, and a 1 uses the
        // narrower centring offset.
        BitmapFont.drawText(Text.formatInt(Rng.abs(selectedType)),
                cursorX + (selectedType == 1 || selectedType == -1 ? oneDigitOffsetX : zeroDigitOffsetX),
                (cursorY >> 10) + textOffsetY, graphics, 6);
        if (!flipped) {
            PngDecoder.drawFrames(graphics, Assets.getImage(93), Assets.imageData[93][Assets.spriteSub(393309)], cursorX + markerOffsetX, (cursorY >> 10) + markerOffsetY);
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 6 - row % 2; col++) {
                if (grid[row][col][2] != 0) {
                    // Locked cells use the alternate frame until their countdown ends.
                    if (grid[row][col][3] == 0) {
                        PngDecoder.drawFrames(graphics, Assets.getImage(93), Assets.imageData[93][Assets.spriteSub(65629)], grid[row][col][0], grid[row][col][1]);
                    } else {
                        PngDecoder.drawFrames(graphics, Assets.getImage(93), Assets.imageData[93][Assets.spriteSub(131165)], grid[row][col][0] - 3, grid[row][col][1] - 3);
                    }
                    BitmapFont.drawText(Text.formatInt(Rng.abs(grid[row][col][2])),
                            grid[row][col][0] + (grid[row][col][2] == 1 || grid[row][col][2] == -1 ? oneDigitOffsetX : zeroDigitOffsetX),
                            grid[row][col][1] + textOffsetY, graphics, 6);
                    if (grid[row][col][2] < 0) {
                        PngDecoder.drawFrames(graphics, Assets.getImage(93), Assets.imageData[93][Assets.spriteSub(393309)], grid[row][col][0] + markerOffsetX, grid[row][col][1] + markerOffsetY);
                    }
                }
            }
        }

        PngDecoder.drawFrames(graphics, Assets.getImage(93), Assets.imageData[93][Assets.spriteSub(196701)], fixedScrollX >> 10, gridArea.y);
        if (flipped) {
            PngDecoder.drawFrames(graphics, Assets.getImage(93), Assets.imageData[93][Assets.spriteSub(262237)], (fixedScrollX >> 10) - bannerSpan, gridArea.y);
        } else {
            PngDecoder.drawFrames(graphics, Assets.getImage(93), Assets.imageData[93][Assets.spriteSub(327773)], (fixedScrollX >> 10) + bannerWidth, gridArea.y);
        }
        // Restores the caller's clip before clipping to the label view, since clipRect can only
        // narrow the clip.
        graphics.setClip(clipX, clipY, clipW, clipH);

        graphics.clipRect(viewArea.x, viewArea.y, viewArea.width, viewArea.height);
        for (int row = 0; row < rowLabels.length; row++) {
            BitmapFont.drawText(Text.formatInt(rowLabels[row][2]),
                    rowLabels[row][0] + (rowLabels[row][2] != 1 ? rowLabelOffsetX : rowLabelOffsetXOne),
                    rowLabels[row][1] + rowLabelOffsetY, graphics, 6);
        }
    }

    /**
     * Starts a new turn: phase 1 drops label 0 away, the cursor holds still until phase 2, then
     * falls at 2 pixels per frame per frame until caught at finishY.
     */
    private void resetState() {
        phase = 1;
        cursorX = (fixedScrollX >> 10) + (bannerWidth - cellWidth) / 2;
        cursorY = 0;
        cursorVelocity = 0;
        cursorAccel = 0x800;
        waiting = true;
        launching = false;
        // Read before step shifts the queue, so the cursor carries the label that is dropping
        // away.
        selectedType = rowLabels[0][2];
    }

    /**
     * Sweeps each whole-pixel y from the frame's starting cursor y to the current one, so a fast
     * fall cannot skip a cell; the first cell within one cell width of the cursor's top-left point
     * ends the turn.
     */
    private void checkHits(int startY) {
        // Falling past the grid's bottom ends the turn without touching a cell.
        if (cursorY >> 10 > gridArea.y + gridArea.height) {
            resetState();
            return;
        }
        for (int y = startY; y < cursorY; y += 1024) {
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 6 - row % 2; col++) {
                    if ((cursorX - grid[row][col][0]) * (cursorX - grid[row][col][0])
                            + ((y >> 10) - grid[row][col][1]) * ((y >> 10) - grid[row][col][1]) < cellWidth * cellWidth
                            && grid[row][col][2] != 0) {
                        if (grid[row][col][3] == 0) {
                            // Example: cell 4 and value 3, not flipped, gives delta -3 and the
                            // cell becomes 1; cell -7 and value 5, not flipped, would give -12, so
                            // the cell locks for 150 steps instead.
                            int delta = (flipped ? 1 : -1) * selectedType;
                            if (Rng.abs(grid[row][col][2] + delta) < 10) {
                                grid[row][col][2] += delta;
                                if (grid[row][col][2] == 0) {
                                    Panel.addToRoundScore(28);
                                    remainingCells--;
                                }
                            } else {
                                grid[row][col][3] = 150;
                            }
                        }
                        // Any contact ends the turn, even with a locked cell, which keeps its
                        // value.
                        resetState();
                        return;
                    }
                }
            }
        }
    }

    public final ClipRect step() {
        boolean changed = false;
        scrollVelocity += scrollAccel;
        // The cap 0xa000 is 40 pixels per frame; with 0x1400 acceleration it is reached after 8
        // frames.
        if (scrollVelocity > 0xa000) scrollVelocity = 0xa000;
        if (scrollVelocity < -0xa000) scrollVelocity = -0xa000;
        fixedScrollX += scrollVelocity;
        if (fixedScrollX >> 10 < minScrollX) fixedScrollX = minScrollX << 10;
        if (fixedScrollX >> 10 > maxScrollX) fixedScrollX = maxScrollX << 10;
        int previousCursorY = cursorY;

        // The cursor follows the banner's centre until launched, then keeps its x.
        if (!launching) cursorX = (fixedScrollX >> 10) + (bannerWidth - cellWidth) / 2;
        if (phase != 1) {
            cursorVelocity += cursorAccel;
            cursorY = cursorY + cursorVelocity;
        }
        // Only a waiting cursor is caught at finishY; a launched one falls on into the grid.
        if (waiting && cursorY >> 10 > finishY) {
            cursorY = finishY << 10;
            cursorVelocity = 0;
            cursorAccel = 0;
            waiting = false;
            changed = true;
        }
        // Passes the y from before this frame's move so the sweep covers the whole path.
        checkHits(previousCursorY);

        switch (phase) {
            case 1:
                // Label 0 moves down half a cell height per frame until it leaves the view.
                rowLabels[0][1] += cellHeight >> 1;
                if (rowLabels[0][1] > viewArea.y + viewArea.height) phase = 2;
                changed = true;
                break;
            case 2:
                for (int row = 1; row < rowLabels.length; row++) rowLabels[row][0] -= cellWidth >> 1;
                // Once label 1 passes the left edge, labels snap back to their slots with values
                // shifted one place and a fresh random value at the end.
                if (rowLabels[1][0] < viewArea.x) {
                    for (int row = 0; row < rowLabels.length - 1; row++) {
                        rowLabels[row][0] = viewArea.x + row * viewArea.width / (rowLabels.length - 1);
                        rowLabels[row][1] = viewArea.y;
                        rowLabels[row][2] = rowLabels[row + 1][2];
                    }
                    rowLabels[rowLabels.length - 1][0] = viewArea.x + (rowLabels.length - 1) * viewArea.width / (rowLabels.length - 1);
                    rowLabels[rowLabels.length - 1][1] = viewArea.y;
                    rowLabels[rowLabels.length - 1][2] = Rng.nextInt(9) + 1;
                    phase = 0;
                }
                changed = true;
                repaint((byte) 50);
                break;
        }
        if (remainingCells == 0 && phase == 0) ViewStack.markPressed(77);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 6; col++) {
                // Lock countdowns drop by one per step, and the step a lock ends forces a redraw.
                if (grid[row][col][3] > 0) {
                    grid[row][col][3]--;
                    if (grid[row][col][3] == 0) changed = true;
                }
            }
        }
        if (launching || waiting || scrollVelocity != 0) changed = true;

        if (changed) return bounds;
        return null;
    }

    public final void handleEvent(byte code) {
        switch (code) {
            // The sign toggle is ignored mid-launch, so a falling cursor keeps the sign it was
            // launched with.
            case 12:
            case 13:
                if (!launching) flipped = !flipped;
                break;
            // Codes 14 and 15 accelerate the banner from rest in opposite directions; 35 and 36
            // stop it only when it moves the matching way or is still, so releasing one direction
            // does not cancel the other.
            case 14:
                scrollAccel = -0x1400;
                scrollVelocity = 0;
                break;
            case 15:
                scrollAccel = 0x1400;
                scrollVelocity = 0;
                break;
            case 35:
                if (scrollVelocity <= 0) {
                    scrollVelocity = 0;
                    scrollAccel = 0;
                }
                break;
            case 36:
                if (scrollVelocity >= 0) {
                    scrollVelocity = 0;
                    scrollAccel = 0;
                }
                break;
            case 65:
                // Launch is taken only when the cursor rests on the banner, where its velocity was
                // zeroed at finishY.
                if (!launching && !waiting) {
                    cursorAccel = 0x800;
                    launching = true;
                }
                break;
        }
        repaint(super.layer);
    }

    public final void release() {
        unregister((byte) 65);
        unregister((byte) 14);
        unregister((byte) 15);
        unregister((byte) 35);
        unregister((byte) 36);
        unregister((byte) 12);
        unregister((byte) 13);
    }
}
