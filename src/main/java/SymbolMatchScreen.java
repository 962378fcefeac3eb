/*
 * Timed matching mini-game on a 2 by 4 grid. Each cell carries a symbol sprite and a digit, and
 * the header shows a title, a symbol and a text resource chosen by the answer digit. The player
 * moves a cursor with codes 12 to 15 and selects with 65. Selecting reveals that cell, awards 15
 * round points when its digit equals the answer, and starts a 15-step reveal that step counts
 * down. shuffleBoard deals new digits and symbols when the reveal ends, or when timer event 73
 * arrives while idle.
 */
import javax.microedition.lcdui.Graphics;

public final class SymbolMatchScreen extends Panel
{
    // [row][column] -> x, y, symbol index (-1 once revealed), digit
    private int[][][] cells = new int[2][4][4];
    
    /**
     * Sprite codes for the ten symbols, indexed by a cell's symbol slot. symbolFonts gives the
     * BitmapFont font used for the digit drawn over each symbol.
     */
    private static final int[] symbolIds = new int[] { 65633, 131169, 196705, 262241, 327777, 393313, 458849, 524385, 589921, 655457 };
    private static final int[] symbolFonts = new int[] { 11, 14, 16, 16, 14, 12, 15, 10, 11, 13 };
    
    private int titleX;
    private int headerHeight;
    private int cellHeight;
    private int cellWidth;
    /**
     * cursorX selects the row (0–1) and cursorY the column (0–3), matching the first two indices
     * of cells.
     */
    private int cursorX;
    private int cursorY;
    private int timerSlot;
    /**
     * While revealing is true, input is ignored and revealTimer counts down the steps left before
     * the next shuffle.
     */
    private boolean revealing;
    private int revealTimer;
    /**
     * Sprite code, position and text placement for the header row.
     */
    private int targetSymbol;
    private int targetX;
    private int targetY;
    private int answerSymbol;
    private int answerX;
    private int answerY;
    /**
     * Offsets that centre a digit, the marker sprite or the blank image inside a cell.
     * altTextOffsetX is measured from the width of '1' and is used for the digit 1.
     */
    private int textOffsetX;
    private int altTextOffsetX;
    private int textOffsetY;
    private int hiddenOffsetX;
    private int hiddenOffsetY;
    private int blankOffsetX;
    private int blankOffsetY;
    
    public SymbolMatchScreen(final ClipRect clipRect) {
        super(clipRect);
        this.timerSlot = -1;
        this.register((byte)65);
        this.register((byte)14);
        this.register((byte)15);
        this.register((byte)12);
        this.register((byte)13);
        this.cellWidth = Assets.tileWidth(97, Assets.spriteSub(65633));
        this.cellHeight = Assets.tileHeight(97, Assets.spriteSub(65633));
        this.titleX = this.bounds.x + (this.bounds.width - Assets.tileWidth(96, Assets.spriteSub(65632))) / 2;
        this.headerHeight = Assets.tileHeight(96, Assets.spriteSub(65632));
        // Total grid width of four cells with no gap; gridOffsetX centres the grid horizontally.
        final int width = 4 * (this.cellWidth + 0) - 0;
        // For example, a 240-pixel panel with 40-pixel cells leaves 240 - 160 = 80 pixels, halved
        // to an offset of 40.
        final int gridOffsetX = this.bounds.width - width >> 1;
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 4; ++j) {
                this.cells[i][j][0] = this.bounds.x + gridOffsetX + 0 + j * (0 + this.cellWidth);
                // Rows sit against the bottom of the bounds with 4 pixels between them. With
                // getMaxY 200 and cellHeight 30, row 0 starts at 200 - 60 - 4 = 136 and row 1 at
                // 170.
                this.cells[i][j][1] = this.bounds.getMaxY() - (2 - i) * this.cellHeight - (2 - i - 1) * 4;
            }
        }
        this.targetX = this.bounds.x + (this.bounds.width - this.cellWidth) / 2;
        this.targetY = this.bounds.y + this.headerHeight;
        // answerY centres a font-9 line within the target cell's height. answerX is set on each
        // shuffle, because the text changes.
        this.answerY = this.targetY + (this.cellHeight - BitmapFont.lineHeight(9)) / 2;
        this.textOffsetY = (this.cellHeight - BitmapFont.lineHeight(5)) / 2;
        this.textOffsetX = (this.cellWidth - BitmapFont.charWidth('0', 5)) / 2;
        this.altTextOffsetX = (this.cellWidth - BitmapFont.charWidth('1', 5)) / 2;
        this.hiddenOffsetX = (this.cellWidth - Assets.tileWidth(Assets.spriteIndex(262184), Assets.spriteSub(262184))) / 2;
        this.hiddenOffsetY = (this.cellHeight - Assets.tileHeight(Assets.spriteIndex(262184), Assets.spriteSub(262184))) / 2;
        this.blankOffsetX = (this.cellWidth - Assets.getImageWidth(79)) / 2;
        this.blankOffsetY = (this.cellHeight - Assets.getImageHeight(79)) / 2;
        this.shuffleBoard();
    }
    
    /**
     * Moves the cursor back to the first cell. The first eight bytes that
     * PuzzleSession.permuteBytes returns for 0–9 become the cell digits. Permuting that array
     * again gives the cell symbols, and its index 8, outside the eight dealt to the grid, picks
     * the header symbol.
     */
    private void shuffleBoard() {
        this.cursorX = 0;
        this.cursorY = 0;
        final byte[] identity = new byte[10];
        for (byte digit = 0; digit < 10; ++digit) {
            identity[digit] = digit;
        }
        final byte[] digitOrder = PuzzleSession.permuteBytes(identity);
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 4; ++j) {
                this.cells[i][j][3] = digitOrder[i * 4 + j];
            }
        }
        final byte[] symbolOrder = PuzzleSession.permuteBytes(digitOrder);
        for (int k = 0; k < 2; ++k) {
            for (int l = 0; l < 4; ++l) {
                this.cells[k][l][2] = symbolOrder[k * 4 + l];
            }
        }
        // The answer is the digit of the grid cell picked through Rng.nextInt. Its text resource
        // sits at 295 plus that digit.
        this.answerSymbol = this.cells[Rng.nextInt(2)][Rng.nextInt(4)][3];
        this.targetSymbol = SymbolMatchScreen.symbolIds[symbolOrder[8]];
        this.answerX = this.targetX + (this.cellWidth - BitmapFont.textWidth(Assets.getBytes(295 + this.answerSymbol), 9)) / 2;
    }
    
    /**
     * Each call adds a new slot and records its id in timerSlot for stopTimer.
     */
    private void startTimer() {
        // Event 73 fires when the slot elapses; step reshuffles on it unless a reveal is in
        // progress.
        this.timerSlot = SlotTimer.addSlot(4000, 73, false);
        SlotTimer.resumeSlot(this.timerSlot);
    }
    
    private void stopTimer() {
        SlotTimer.stopSlot(this.timerSlot);
        this.timerSlot = -1;
    }
    
    /**
     * Sets soft keys 71 and 79 and starts the idle reshuffle timer.
     */
    public final void refresh() {
        CMIDlet.canvas.setSoftKeys(71, 79);
        this.startTimer();
    }
    
    /**
     * Each cell shows one of three things: its symbol and digit until revealed, the 262184 marker
     * sprite if the revealed cell held the answer, or image 79 otherwise. The header is drawn
     * after the grid.
     */
    public final void paintShape(final Graphics graphics) {
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 4; ++j) {
                if (this.cells[i][j][2] != -1) {
                    PngDecoder.drawFrames(graphics, Assets.getImage(97), Assets.imageData[97][Assets.spriteSub(SymbolMatchScreen.symbolIds[this.cells[i][j][2]])], this.cells[i][j][0], this.cells[i][j][1]);
                    // Digits are drawn in the font paired with the cell's symbol, and shifted by
                    // altTextOffsetX when the digit is 1.
                    BitmapFont.drawText(Text.formatInt(Rng.abs(this.cells[i][j][3])), this.cells[i][j][0] + ((this.cells[i][j][3] != 1) ? this.textOffsetX : this.altTextOffsetX), this.cells[i][j][1] + this.textOffsetY, graphics, SymbolMatchScreen.symbolFonts[this.cells[i][j][2]]);
                }
                else if (this.cells[i][j][3] == this.answerSymbol) {
                    PngDecoder.drawFrames(graphics, Assets.getImage(Assets.spriteIndex(262184)), Assets.imageData[Assets.spriteIndex(262184)][Assets.spriteSub(262184)], this.cells[i][j][0] + this.hiddenOffsetX, this.cells[i][j][1] + this.hiddenOffsetY);
                }
                else {
                    graphics.drawImage(Assets.getImage(79), this.cells[i][j][0] + this.blankOffsetX, this.cells[i][j][1] + this.blankOffsetY, 20);
                }
            }
        }
        graphics.setColor(16774656);
        // Two nested rectangles, each one pixel further in, give the cursor a 2-pixel frame.
        // drawRect covers width+1 pixels, hence the -1.
        for (int k = 0; k < 2; ++k) {
            graphics.drawRect(this.cells[this.cursorX][this.cursorY][0] + k, this.cells[this.cursorX][this.cursorY][1] + k, this.cellWidth - k * 2 - 1, this.cellHeight - k * 2 - 1);
        }
        PngDecoder.drawFrames(graphics, Assets.getImage(96), Assets.imageData[96][Assets.spriteSub(65632)], this.titleX, this.bounds.y);
        PngDecoder.drawFrames(graphics, Assets.getImage(97), Assets.imageData[97][Assets.spriteSub(this.targetSymbol)], this.targetX, this.targetY);
        BitmapFont.drawText(Assets.getBytes(295 + this.answerSymbol), this.answerX, this.answerY, graphics, 9);
    }
    
    /**
     * A timer event reshuffles only when no reveal is running. During a reveal, the countdown
     * reshuffles and restarts the timer after 15 calls. The whole panel is always returned as the
     * area to redraw.
     */
    public final ClipRect step() {
        if (ViewStack.isPressed(73) && !this.revealing) {
            this.shuffleBoard();
            this.startTimer();
        }
        if (this.revealing) {
            --this.revealTimer;
            if (this.revealTimer == 0) {
                this.shuffleBoard();
                this.startTimer();
                this.revealing = false;
            }
        }
        return this.bounds;
    }
    
    public final void handleEvent(final byte key) {
        if (!this.revealing) {
            switch (key) {
                case 15: {
                    // Cursor moves wrap around: pressing 14 at column 0 gives (0+3)%4 = 3, the
                    // last column.
                    this.cursorY = (this.cursorY + 1) % 4;
                    break;
                }
                case 14: {
                    this.cursorY = (this.cursorY + 4 - 1) % 4;
                    break;
                }
                case 13: {
                    this.cursorX = (this.cursorX + 1) % 2;
                    break;
                }
                case 12: {
                    this.cursorX = (this.cursorX + 2 - 1) % 2;
                    break;
                }
                case 65: {
                    // Marks the cell revealed and stops the idle timer, so no reshuffle happens
                    // mid-reveal. The countdown in step restarts the timer afterwards.
                    this.cells[this.cursorX][this.cursorY][2] = -1;
                    this.revealing = true;
                    this.revealTimer = 15;
                    this.stopTimer();
                    if (this.cells[this.cursorX][this.cursorY][3] == this.answerSymbol) {
                        Panel.addToRoundScore(15);
                        break;
                    }
                    break;
                }
            }
        }
        // Repaints after every event, including the ones ignored during a reveal.
        this.repaint(this.layer);
    }
    
    /**
     * Unregisters the same five codes the constructor registered, and stops the timer slot.
     */
    public final void release() {
        this.unregister((byte)65);
        this.unregister((byte)14);
        this.unregister((byte)15);
        this.unregister((byte)12);
        this.unregister((byte)13);
        this.stopTimer();
    }
}
