/*
 * Runs a timed number-tile game on a board of ten cells. step is called once per tick to expire
 * old tiles, spawn new ones every spawnInterval ticks and clear a stale entry, while handleEvent
 * takes the digit codes 0 to 9. Each cell's position, two-digit value, active flag and highlight
 * flag are packed into one int of tileBits, read and written only through the get/set helpers. The
 * first digit highlights every active tile with that tens digit, and the second removes the
 * highlighted tile with that units digit and adds to the round score. The spawn interval shrinks
 * when the board is emptied and grows when it fills, and the typed entry is shown on
 * PuzzleSession.hintLabel.
 */
import javax.microedition.lcdui.Graphics;

public final class TileBoard extends Panel {
    private static final int TILE_TYPE                       = 86; // sprite index of the tiles
    private static final int MAX_TILES                       = 10; // maximum possible count of tiles
    private static final int MAX_ACTIVE_TILES                =  5; // maximum count of active tiles
    private static final int TILE_FRAME_NORMAL               =  0;
    private static final int TILE_FRAME_HIGHLIGHTED          =  1;
    private static final int CELL_MARGIN                     =  5;
    private static final int TILE_FONT                       =  5; // font used for the tile numbers
    private static final int UNSET                           = -1;
    private static final int NUM_FIRST_ROW                   =  5; // number of tiles in the first row
    private static final int NUM_SECOND_ROW                  =  NUM_FIRST_ROW; // number of tiles in the second row
    private static final byte TILE_MIN_VALUE                 = 10;

    private static final int TILE_MAX_VALUE                  = 99;
    private static final long TICK_ENTRY_VALIDITY            =  10L;
    private static final int HINT_CLEAR_CODE                 = -1;
    private static final int TILE_ACTIVE_FLAG                =  1;
    // bitmap positions
    private static final int TILE_ACTIVE_POS                 =  0;
    // Bits: 31 - highlighted
    //       20-30 - x
    //        8-19 - y
    //        1-7: value
    //        0: active
    private static final int TILE_HIGHLIGHT_POS              = 31;

    private static final int TILE_VALUE_POS                  =  1;
    private static final int TILE_Y_POS                      =  8;
    private static final int TILE_X_POS                      = 20;
    /**
     * Field widths are 7 bits for the value (up to 127), 12 bits for y (0 to 4095) and 11 bits for
     * x (0 to 2047); coordinates outside these ranges lose their high bits.
     */
    private static final int TILE_ACTIVE_MASK                = 0x00000001;
    private static final int TILE_VALUE_MASK                 = 0x000000FE;
    private static final int TILE_Y_MASK                     = 0x000FFF00;
    private static final int TILE_X_MASK                     = 0x7FF00000;
    private static final int TILE_HIGHLIGHT_MASK             = 0x80000000;
    private static final int TILE_HIGHLIGHT_FLAG             =  1;

    /**
     * One packed int per cell, indexed 0 to 9; a value stays in the bits after its tile is
     * deactivated.
     */
    private int[]  tileBits;
    private int    tileWidth;
    private int    tileHeight;
    /**
     * Kept equal to the number of set active bits by setActive, which ignores calls that do not
     * change the flag.
     */
    private int    activeTileCount   = 0;
    /**
     * ASCII digit characters typed so far, null or one or two long; a third digit starts a new
     * entry.
     */
    private byte[] enteredDigits     = null;
    /**
     * Tick at which a two-digit entry was completed, or UNSET while no clear is pending.
     */
    private long   entryTick         = -1;
    private long   tick              = 0;
    // Tick at which each tile was spawned
    private long[] spawnTicks        = new long[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    // Ticks between two tile spawns
    private int    spawnInterval     = 50;
    
    public TileBoard(final ClipRect clipRect) {
        super(clipRect);
        
        tileBits        = new int[MAX_TILES];
        tileWidth       = Assets.tileWidth(TILE_TYPE, 0);
        tileHeight      = Assets.tileHeight(TILE_TYPE, 0);
        
        // Compute initial tile placement
        int curX = clipRect.x + (clipRect.width - tileWidth * 3 - CELL_MARGIN * 2) / 2;
        // Layout height is two rows one margin apart plus a half-step drop for the shifted tiles,
        // e.g. 20-pixel tiles give 2*20 + 5 + 12 = 57, centred in the clip.
        int curY = clipRect.y + (clipRect.height - (tileHeight * 2 + CELL_MARGIN * (2 - 1) + (tileHeight + CELL_MARGIN) / 2 * (2 - 1))) / 2;
        
        // Tiles 0 to 2 and 5 to 7 fill columns 0 to 2, and tiles 3, 4, 8 and 9 sit half a step
        // lower between them; for i = 3, curX drops 2.5 steps and the column term adds 3, so the
        // tile lands half a step right of tile 0. For i below 3, Java's % of a negative number is
        // not 0, so no shift happens.
        for (int i = 0; i < MAX_TILES; i++) {
            // Tiles 3 and 8 start a shifted part of the layout
            if ((i - 3) % NUM_SECOND_ROW == 0) {
                curX -= ((tileWidth + CELL_MARGIN) * NUM_FIRST_ROW) / 2;
                curY += (tileHeight + CELL_MARGIN) / 2;
            }
            
            // Undo the shift at the start of the second row
            if (0 != i && 0 == i % NUM_FIRST_ROW) {
                curX += ((tileWidth + CELL_MARGIN) * NUM_SECOND_ROW) / 2;
                curY -= (tileHeight + CELL_MARGIN) / 2;
            }
            
            // The position is packed into the tile's bit field
            setX(i, curX + (tileWidth + CELL_MARGIN) * (i % NUM_FIRST_ROW));
            // i / 5 gives row 0 for tiles 0 to 4 and row 1 for tiles 5 to 9.
            setY(i, curY + (tileHeight + CELL_MARGIN) * (i / NUM_SECOND_ROW));
        }
        
        // Register this board on the layers 0 to 9
        for (byte key = 0; key <= MAX_TILES - 1; ++key) {
            // Codes 0 to 9 are the digits handleEvent accepts; register ignores a duplicate or a
            // full list.
            register(key);
        }
    }
    
    // Unregister this board from the layers 0 to 9
    public final void release() {
        for (byte key = 0; key <= (MAX_TILES - 1); key++) {
            unregister(key);
        }
    }
    
    // Draw all active tiles
    public final void paintShape(final Graphics graphics) {
        for (int i = 0; i < MAX_TILES; i++) {
            if (isActive(i)) {
                final byte[] value = Text.formatInt(getValue(i));
                final int x = getX(i);
                final int y = getY(i);
                // The label is centred on the tile from the font's text width and line height; odd
                // remainders round toward the top left.
                final int label_x = x + (tileWidth - BitmapFont.textWidth(value, TILE_FONT)) / 2;
                final int label_y = y + (tileHeight - BitmapFont.lineHeight(TILE_FONT)) / 2;
                
                PngDecoder.drawFrames(graphics, Assets.getImage(TILE_TYPE), Assets.imageData[TILE_TYPE][isHighlighted(i) ? TILE_FRAME_HIGHLIGHTED : TILE_FRAME_NORMAL], x, y);
                
                BitmapFont.drawText(value, label_x, label_y, graphics, TILE_FONT);
            }
        }
    }
    
    public final void handleEvent(final byte digit) {
        // Codes outside 0 to 9 leave the entry and the tiles untouched.
        if (0 > digit || 9 < digit) {
            return;
        }
        
        // Resetting entryTick here cancels a pending clear left over from the previous two-digit
        // entry.
        if (null == enteredDigits || 2 == enteredDigits.length) {
            // initialize to corresponding char (as byte value)
            enteredDigits = new byte[]{(byte)('0' + digit)};
            // restart the timer that clears the entry
            entryTick     = UNSET;
        } else if (1 == enteredDigits.length) {
            enteredDigits = new byte[]{enteredDigits[0], (byte)('0' + digit)};
        }
        
        // Highlight all values with ten digit equal to the entered value
        for (int i = 0; i < MAX_TILES; i++) {
            if (isActive(i)) {
                int tileValue = getValue(i);
                
                // one digit entered, highlight all fitting tiles
                if (1 == enteredDigits.length && (tileValue / 10) == (enteredDigits[0] - '0')) {
                    setHighlighted(i, true);
                    dirty = true;
                }
                // two digits entered and current value equals those
                else if (2 == enteredDigits.length && (tileValue % 10) == (enteredDigits[1] - '0') && isHighlighted(i)) {
                    // Active values are unique, so one entry removes at most one tile; e.g. typing
                    // 4 then 7 first highlights 41 and 47, then removes 47 and unhighlights 41.
                    // setActive also lowers activeTileCount, which the empty-board check below
                    // relies on.
                    setActive(i, false);
                    Panel.addToRoundScore(6);
                    // Clearing the board shortens the spawn interval by 10, but never below 10.
                    if (0 == activeTileCount && 10 < spawnInterval) {
                        spawnInterval = spawnInterval - 10;
                    }
                    dirty = true;
                }
                else {
                    // This also drops highlights that no longer fit the current entry.
                    setHighlighted(i, false);
                    dirty = true;
                }
            }
        }
        
        PuzzleSession.hintLabel.setText(enteredDigits);
        PuzzleSession.hintLabel.repaint(PuzzleSession.hintLabel.layer);
        PuzzleSession.hintLabel.dirty = true;
    }
    
    @Override
    public final void refresh() {
    }
    
    /**
     * Timeouts run before spawning, so a tile expiring this tick already counts as free for
     * spawnCell; tick is incremented last, so tick 0 spawns the first tile.
     */
    @Override
    public final ClipRect step() {
        for (int index = 0; index < MAX_TILES; index++) {
            // Tile timed out
            if (isActive(index) && (tick - spawnTicks[index]) == spawnInterval * 5) {
                setActive(index, false);
            }
            
        }
        
        // Spawn a new tile every spawnInterval ticks
        if (tick % spawnInterval == 0) {
            spawnCell();
            
            if (MAX_ACTIVE_TILES == activeTileCount && 50 > spawnInterval ) {
                spawnInterval = spawnInterval + 10;
            }
        }
        
        // Entry takes TICK_ENTRY_VALIDITY ticks to reset
        if (UNSET == entryTick && null != enteredDigits && 2 == enteredDigits.length) {
            // Only a completed two-digit entry starts the timer; a lone first digit stays shown
            // until the next digit.
            entryTick = tick;
        }
        // Clear the entry hint if timed out
        if (UNSET != entryTick && TICK_ENTRY_VALIDITY == tick - entryTick) {
            // E.g. an entry completed at tick 100 is cleared at tick 110, with code -1 for the
            // label.
            PuzzleSession.hintLabel.setTextId(HINT_CLEAR_CODE);
            PuzzleSession.hintLabel.repaint(PuzzleSession.hintLabel.layer);
            enteredDigits = null;
            entryTick = UNSET;
        }
        
        tick++;
        return bounds;
    }
    
    // Manage extended info per tile
    private boolean isActive(final int tileIndex) {
        if (TILE_ACTIVE_FLAG == ((tileBits[tileIndex] & TILE_ACTIVE_MASK) >> TILE_ACTIVE_POS)) {
            return true;
        }
        return false;
    }
    
    private void setActive(final int tileIndex, final boolean flag) {
        // Returning on no change keeps activeTileCount from drifting on repeated calls.
        if (flag == isActive(tileIndex)) {
            return;
        }
        
        // When not flag tile is set to inactive
        if (!flag) {
            // A deactivated tile does not keep its highlight.
            setHighlighted(tileIndex, false);
            
            --activeTileCount;
        } else {
            ++activeTileCount;
        }
        
        // Bit 0 is set first, then the mask either keeps all bits (-1) or clears bit 0 again.
        tileBits[tileIndex] = (tileBits[tileIndex] | TILE_ACTIVE_MASK) & (flag ? -1 : ~TILE_ACTIVE_MASK);
    }
    
    private int getValue(final int index) {
        return (tileBits[index] & TILE_VALUE_MASK) >> TILE_VALUE_POS;
    }
    
    private void setValue(final int index, final int value) {
        // Bits of the value above the seven-bit field are dropped by the mask.
        tileBits[index] = (tileBits[index] & ~TILE_VALUE_MASK) | (value << TILE_VALUE_POS & TILE_VALUE_MASK);
    }
    
    private int getY(final int index) {
        return (tileBits[index] & TILE_Y_MASK) >> TILE_Y_POS;
    }
    
    private void setY(final int index, final int y) {
        tileBits[index] = tileBits[index] & ~TILE_Y_MASK | y << TILE_Y_POS & TILE_Y_MASK;
    }
    
    private int getX(final int index) {
        return (tileBits[index] & TILE_X_MASK) >> TILE_X_POS;
    }
    
    private void setX(final int index, final int x) {
        tileBits[index] = (tileBits[index] & ~TILE_X_MASK) | (x << TILE_X_POS & TILE_X_MASK);
    }
    
    private boolean isHighlighted(final int index) {
        // Bit 31 is the sign bit, so the arithmetic shift yields -1 rather than 1 when it is set;
        // hence the test against 0.
        if (0 != ((tileBits[index] & TILE_HIGHLIGHT_MASK) >> TILE_HIGHLIGHT_POS)) {
            return true;
        }
        return false;
    }

    private void setHighlighted(final int index, final boolean flag) {
        // 1 shifted by 31 lands exactly on the sign bit.
        tileBits[index] = (tileBits[index] & ~TILE_HIGHLIGHT_MASK) | ((flag ? TILE_HIGHLIGHT_FLAG : 0) << TILE_HIGHLIGHT_POS & TILE_HIGHLIGHT_MASK);
    }
    
    // Pick a value that no other active tile shows
    private void assignNewValue(final int tileIndex) {
        boolean foundNoEqualValue;
        int     newValue;
        do {
            newValue           = TILE_MIN_VALUE + Rng.nextInt(TILE_MAX_VALUE - TILE_MIN_VALUE);
            foundNoEqualValue  = true;
            
            // The empty-bodied loop stops at the first active tile with the same value, leaving
            // foundNoEqualValue false and forcing another draw. spawnCell activates the tile
            // before this call, so its own leftover value from an earlier spawn also counts as
            // taken.
            for (int index = 0; index < MAX_TILES && (foundNoEqualValue = !(isActive(index) && getValue(index) == newValue)); index++);
        } while (!foundNoEqualValue);
        
        setValue(tileIndex, newValue);
    }
    
    // Spawn a new tile if possible/necessary
    private boolean spawnCell() {
        if (activeTileCount == MAX_ACTIVE_TILES) {
            return false;
        }
        
        // A draw n selects the (n+1)th inactive tile in index order.
        int numEligible = Rng.nextInt(MAX_TILES - activeTileCount);
        int tileIdx     = 0;
        
        // E.g. with tiles 0 and 2 active and n = 1, tile 1 lowers n to 0, tile 3 lowers it to -1,
        // and tileIdx ends at 4.
        while (0 <= numEligible) {
            if (!isActive(tileIdx)) {
                numEligible--;
            }
            tileIdx++;
        }
        // The loop advances one past the chosen tile.
        tileIdx--;
        
        setActive(tileIdx, true);
        assignNewValue(tileIdx);
        spawnTicks[tileIdx] = tick;
        
        // possibly check if tile matches entered values
        if (null != enteredDigits && 1 == enteredDigits.length && (getValue(tileIdx) / 10) == (enteredDigits[0] - '0')) {
            setHighlighted(tileIdx, true);
        }
        
        return true;
    }
}
