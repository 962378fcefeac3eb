/*
 * Runs a two-grid shooting duel inside one Panel. The player first steers and rotates the target
 * shape, then watches the own shape flash and vanish. After that the player fires at the own grid
 * and chooseNextShot fires back at the target grid, turn by turn. The byte mode drives all of
 * this: handleEvent reacts to keys in modes 4 and 0, step advances the timed modes 5, 2, 1 and 3
 * each frame, and setMode resets each mode's counters before switching. Both grids use one cell
 * layout, and paintGrid draws each cell by its stored state.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleBoard extends Panel {

    /**
     * Width in pixels of the drawable area of one cell, the empty-cell image width plus two;
     * static, so it holds the value set by the most recent init.
     */
    private static int spanPixels;
    /**
     * Distance between neighbouring cell origins, one pixel more than spanPixels to leave a gap
     * line; a 10-pixel image gives span 12 and pitch 13.
     */
    private static int cellSize;
    /**
     * Columns cut from each end of the edge rows: entry i applies to own-grid row i and to
     * target-grid row rows-1-i, so {1} trims one column from each side of the first own row and
     * the last target row.
     */
    private static final int[] edgeInset = { 1 };
    /**
     * Cell states indexed [row][col]: 0 untouched, 1 miss, 2 stamped shape cell or a hit on the
     * own grid; targetGrid uses 3 for a hit.
     */
    private byte[][] ownGrid;
    private byte[][] targetGrid;
    private int cols;
    private int rows;

    /**
     * Pixel origins of each grid's top-left cell, taken from the two rectangles given to the
     * constructor.
     */
    private int ownOriginX;
    private int ownOriginY;
    private int targetOriginX;
    private int targetOriginY;

    private int cursorCol;
    private int cursorRow;
    /**
     * Last cell chosen by chooseNextShot on the target grid; -1 until the first computer shot.
     */
    private int aimCol;
    private int aimRow;
    /**
     * Cell and step counter of the shot animation in modes 2 and 3; tickCount counts frames within
     * each three-frame step.
     */
    private int probeCol;
    private int probeRow;
    private int probeSteps;
    private int tickCount;
    /**
     * Packed sprite id of the current shot frame, or -1 once the frames run out.
     */
    private int probeSprite;
    /**
     * Top-left cell of the own shape, the hits on it and its cell count; step raises event 77 when
     * hitsTaken reaches ownCellCount.
     */
    private int ownX;
    private int ownY;
    private int hitsTaken;
    private int ownCellCount;
    private int targetX;
    private int targetY;
    private int hitsGiven;
    private int targetCellCount;
    private boolean[][] ownShape;
    private boolean[][] targetShape;

    /**
     * First target-grid hit; every hypothesis in candidateMasks places some shape cell on it.
     */
    private int anchorCol;
    private int anchorRow;
    /**
     * One mask per rotation. Bit i stays set while the target shape in that rotation, with its
     * i-th cell on the anchor, still agrees with the shots so far; null until the first hit.
     */
    private int[] candidateMasks;
    /**
     * Number of hypotheses at the start, four rotations times the cell count, used to size the
     * candidate list.
     */
    private int candidateCap;
    private boolean[][][] shapeRotations;
    /**
     * For each rotation, the set cells in row-major order packed as (col << 16) | row; this order
     * fixes which bit of candidateMasks stands for which cell.
     */
    private int[][] cellOffsets;

    /**
     * Mode 5 flash state: frames since the last toggle, completed hide steps, and whether the own
     * shape is currently drawn.
     */
    private int animTicks;
    private int animPhase;
    private boolean flashOn;

    /**
     * -1 before refresh; 4 positions the target shape, 5 flashes the own shape, 0 waits for the
     * player's shot, 2 animates it, 1 picks the reply and 3 animates the reply.
     */
    private byte mode;

    public BattleBoard(ClipRect own, ClipRect other) {
        // The panel takes own's x and width and runs from own's top down to the bottom of other,
        // so both grids repaint through one panel.
        super(new ClipRect(own.x, own.y, own.width, other.getMaxY() - own.y));
        init(own, other);
    }

    private void init(ClipRect own, ClipRect other) {
        spanPixels = Assets.getImageWidth(131155) + 2;
        cellSize = spanPixels + 1;
        ownOriginX = own.x;
        ownOriginY = own.y;
        targetOriginX = other.x;
        targetOriginY = other.y;
        // The +1 allows for the missing gap after the last cell: width 129 with pitch 13 gives
        // (129+1)/13 = 10 columns.
        cols = (own.width + 1) / cellSize;
        rows = (own.height + 1) / cellSize;
        ownGrid = new byte[rows][cols];
        targetGrid = new byte[rows][cols];
        cursorCol = cols / 2;
        cursorRow = rows / 2;
        // The own shape is drawn at random with an offset of one, while prepareTarget below always
        // uses table entry 0.
        ownShape = shapeFor(Rng.nextInt(9) + 1);
        ownCellCount = countCells(ownShape);
        hitsTaken = 0;
        prepareTarget(0);
        // -1 tells chooseNextShot there is no earlier computer shot to test for a hit.
        aimCol = -1;
        aimRow = -1;
        mode = -1;
        // Grow the panel one pixel on each side so the border pixel that invalidateRegion adds
        // around edge cells stays inside the bounds.
        bounds.x--;
        bounds.width += 2;
        bounds.y--;
        bounds.height += 2;
        // Subscribe to the four direction keys plus keys 65 and 0 that handleEvent reacts to;
        // release removes the same six.
        register((byte) 14);
        register((byte) 15);
        register((byte) 12);
        register((byte) 13);
        register((byte) 65);
        register((byte) 0);
    }

    /**
     * Enters placement mode, which centres and stamps both shapes, and turns the soft keys on.
     */
    public final void refresh() {
        setMenuKeys(true);
        setMode((byte) 4);
    }

    private static void setMenuKeys(boolean on) {
        // The first soft key is 71 when on and -1 otherwise; the second is always 79.
        CMIDlet.canvas.setSoftKeys(on ? 71 : -1, 79);
    }

    /**
     * A cell exists if its row is in range and its column lies inside that row's edge inset; with
     * cols 10, own row 0 accepts columns 1 to 8 and other rows 0 to 9. The parameter ownGrid
     * shadows the field of that name.
     */
    private boolean isPlayable(int col, int row, boolean ownGrid) {
        if (row < 0 || row >= this.rows) {
            return false;
        }
        int inset = ownGrid
                ? (row < edgeInset.length ? edgeInset[row] : 0)
                : (row >= this.rows - edgeInset.length ? edgeInset[this.rows - row - 1] : 0);
        if (col < inset || col >= this.cols - inset) {
            return false;
        }
        return true;
    }

    /**
     * Decides hits from the shape's position rather than from grid bytes; the row range is checked
     * before shape[row - originY] is indexed, which keeps that access in bounds.
     */
    private boolean isOccupied(int col, int row, boolean own) {
        int originX = own ? ownX : targetX;
        int originY = own ? ownY : targetY;
        boolean[][] shape = own ? ownShape : targetShape;
        if (col < originX || row < originY || row >= originY + shape.length
                || col >= originX + shape[row - originY].length) {
            return false;
        }
        if (shape[row - originY][col - originX]) {
            return true;
        }
        return false;
    }

    /**
     * Only set cells must be playable, so empty corners of the shape's box may hang off the grid.
     */
    private boolean canPlace(boolean[][] shape, int startX, int startY, boolean own) {
        for (int r = 0; r < shape.length; r++) {
            for (int c = 0; c < shape[r].length; c++) {
                if (shape[r][c] && !isPlayable(startX + c, startY + r, own)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sets the target shape, resets hitsGiven, and precomputes each rotation and its packed cell
     * offsets for chooseNextShot.
     */
    private void prepareTarget(int shapeIdx) {
        targetShape = shapeFor(shapeIdx);
        targetCellCount = countCells(targetShape);
        hitsGiven = 0;
        shapeRotations = new boolean[4][][];
        cellOffsets = new int[4][];
        for (int rot = 0; rot < 4; rot++) {
            shapeRotations[rot] = buildShape(shapeIdx, rot);
            cellOffsets[rot] = new int[targetCellCount];
            int k = 0;
            for (int r = 0; r < shapeRotations[rot].length; r++) {
                for (int c = 0; c < shapeRotations[rot][r].length; c++) {
                    if (shapeRotations[rot][r][c]) {
                        // A cell at column 3, row 2 packs to (3 << 16) | 2 = 196610; readers split
                        // it with >> 16 and & 0xFFFF.
                        cellOffsets[rot][k++] = (c << 16) | r;
                    }
                }
            }
        }
    }

    private void stampTarget() {
        stamp(targetShape, targetX, targetY, targetGrid);
    }

    private void stampOwn() {
        stamp(ownShape, ownX, ownY, ownGrid);
    }

    /**
     * Writes 2 into each set cell and repaints the bounding box; the shape must be rectangular and
     * lie inside target, and comparing target with ownGrid picks the origin for the repaint.
     */
    private void stamp(boolean[][] shape, int ox, int oy, byte[][] target) {
        int h = shape.length;
        int w = shape[0].length;
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                if (shape[r][c]) {
                    target[oy + r][ox + c] = 2;
                }
            }
        }
        invalidateRegion(ox, oy, w, h, target == ownGrid);
    }

    private void clearTarget() {
        erase(targetShape, targetX, targetY, targetGrid);
    }

    private void clearOwn() {
        erase(ownShape, ownX, ownY, ownGrid);
    }

    /**
     * Writes 0 under each set cell, replacing whatever state those cells held.
     */
    private void erase(boolean[][] shape, int ox, int oy, byte[][] target) {
        int h = shape.length;
        int w = shape[0].length;
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                if (shape[r][c]) {
                    target[oy + r][ox + c] = 0;
                }
            }
        }
        invalidateRegion(ox, oy, w, h, target == ownGrid);
    }

    /**
     * Picks a random rotation and origin, then moves one column toward the middle until every set
     * cell is playable; a shape with a top-left cell placed at (0, 0) hits the row-0 inset, so
     * ownX moves to 1.
     */
    private void placeOwnRandomly() {
        ownShape = rotate(ownShape, Rng.nextInt(4));
        ownX = Rng.nextInt(cols - ownShape[0].length);
        ownY = Rng.nextInt(rows - ownShape.length);
        while (!canPlace(ownShape, ownX, ownY, true)) {
            if (ownX < (cols >> 1)) {
                ownX++;
            } else {
                ownX--;
            }
        }
    }

    /**
     * Before any hit, picks random untried cells. After the first hit it keeps the placements of
     * the target shape that pass through the anchor and aims at a cell of one of them.
     */
    private void chooseNextShot() {
        boolean firstShot = false;
        if (candidateMasks == null) {
            // The previous shot hit: seed every rotation with every cell index as a hypothesis.
            if (aimCol >= 0 && isOccupied(aimCol, aimRow, false)) {
                candidateMasks = new int[4];
                anchorCol = aimCol;
                anchorRow = aimRow;
                for (int i = 0; i < candidateMasks.length; i++) {
                    // Sets the low targetCellCount bits, which needs at most 31 cells; 18 cells
                    // gives 0x3FFFF.
                    candidateMasks[i] = (1 << targetCellCount) - 1;
                }
                candidateCap = targetCellCount * 4;
                firstShot = true;
            } else {
                // Random search: pick a row, then a column inside that row's target-grid inset,
                // retrying on cells already marked as misses.
                do {
                    aimRow = Rng.nextInt(rows);
                    int inset = (aimRow >= rows - edgeInset.length) ? edgeInset[rows - aimRow - 1] : 0;
                    aimCol = inset + Rng.nextInt(cols - (inset << 1));
                } while (targetGrid[aimRow][aimCol] == 1);
                return;
            }
        }
        // Each surviving hypothesis adds at most targetCellCount cells, so cap times cell count
        // bounds the list.
        int[] candidates = new int[candidateCap * targetCellCount];
        int cnt = 0;
        for (int ri = 0; ri < 4; ri++) {
            if (candidateMasks[ri] == 0) {
                continue;
            }
            boolean[][] rot = shapeRotations[ri];
            int h = rot.length;
            int w = rot[0].length;
            for (int bit = 0; bit < cellOffsets[ri].length; bit++) {
                if ((candidateMasks[ri] & (1 << bit)) == 0) {
                    continue;
                }
                // Origin of the placement that puts cell number bit on the anchor; it may be
                // negative, and off-grid cells are filtered below.
                int ox = anchorCol - (cellOffsets[ri][bit] >> 16);
                int oy = anchorRow - (cellOffsets[ri][bit] & 0xFFFF);
                // First pass: drop placements with any cell off the grid or on a known miss.
                if (firstShot) {
                    for (int cc = 0; cc < targetCellCount; cc++) {
                        int gx = (cellOffsets[ri][cc] >> 16) + ox;
                        int gy = (cellOffsets[ri][cc] & 0xFFFF) + oy;
                        if (!isPlayable(gx, gy, false) || targetGrid[gy][gx] == 1) {
                            candidateMasks[ri] &= ~(1 << bit);
                            break;
                        }
                    }
                } else if (aimCol >= ox && aimCol < ox + w && aimRow >= oy && aimRow < oy + h) {
                    if (isOccupied(aimCol, aimRow, false)) {
                        if (!rot[aimRow - oy][aimCol - ox]) {
                            candidateMasks[ri] &= ~(1 << bit);
                        }
                    } else if (rot[aimRow - oy][aimCol - ox]) {
                        candidateMasks[ri] &= ~(1 << bit);
                    }
                }
                if ((candidateMasks[ri] & (1 << bit)) == 0) {
                    continue;
                }
                // Each playable, not yet hit cell of a surviving placement is added; cells shared
                // by overlapping placements appear once per placement.
                for (int cc = 0; cc < targetCellCount; cc++) {
                    int gx = (cellOffsets[ri][cc] >> 16) + ox;
                    int gy = (cellOffsets[ri][cc] & 0xFFFF) + oy;
                    if (!isPlayable(gx, gy, false) || targetGrid[gy][gx] == 3) {
                        continue;
                    }
                    candidates[cnt++] = (gx << 16) | gy;
                }
            }
        }
        // The pick is uniform over the list, so a cell listed by three placements is three times
        // as likely as one listed once.
        int pick = Rng.nextInt(cnt);
        aimCol = candidates[pick] >> 16;
        aimRow = candidates[pick] & 0xFFFF;
    }

    private void setMode(byte newMode) {
        if (newMode == 2 || newMode == 3) {
            // Shot animation starts at the cursor on the own grid in mode 2, or at the computer's
            // aim on the target grid in mode 3.
            probeSteps = 0;
            tickCount = 0;
            if (newMode == 2) {
                probeCol = cursorCol;
                probeRow = cursorRow;
            } else {
                probeCol = aimCol;
                probeRow = aimRow;
            }
            probeSprite = 196690;
            refreshCell(probeCol, probeRow, newMode == 2);
        } else if (newMode == 4) {
            // Centres each shape on its grid, then stamps it; with cols 10 and width 7 the origin
            // column is (10-7) >> 1 = 1.
            targetX = (cols - targetShape[0].length) >> 1;
            targetY = (rows - targetShape.length) >> 1;
            stampTarget();
            ownX = (cols - ownShape[0].length) >> 1;
            ownY = (rows - ownShape.length) >> 1;
            stampOwn();
        } else if (newMode == 5) {
            animTicks = 0;
            animPhase = 0;
            // The flash starts with the own shape drawn, so the first toggle hides it.
            flashOn = true;
        } else if (newMode == 0) {
            // Soft keys are enabled only if the cursor cell has not been fired at.
            refreshCell(cursorCol, cursorRow, true);
            if (ownGrid[cursorRow][cursorCol] == 0) {
                setMenuKeys(true);
            } else {
                setMenuKeys(false);
            }
        }
        mode = newMode;
    }

    /**
     * Draws both grids, then the cursor in mode 0 or the shot frame in modes 2 and 3, each centred
     * in its cell at origin + col * cellSize + (spanPixels - imageWidth) / 2.
     */
    public final void paintShape(Graphics g) {
        ClipRect clip = new ClipRect(g);
        paintGrid(g, clip, true);
        paintGrid(g, clip, false);
        if (mode == 0) {
            int cw = Assets.getImageWidth(65618);
            int ch = Assets.getImageHeight(65618);
            Assets.drawSprite(g, 65618,
                    ownOriginX + cursorCol * cellSize + ((spanPixels - cw) >> 1),
                    ownOriginY + cursorRow * cellSize + ((spanPixels - ch) >> 1));
        } else if ((mode == 2 || mode == 3) && probeSprite >= 0) {
            int ox = mode == 2 ? ownOriginX : targetOriginX;
            int oy = mode == 2 ? ownOriginY : targetOriginY;
            int w = Assets.getImageWidth(probeSprite);
            int h = Assets.getImageHeight(probeSprite);
            Assets.drawSprite(g, probeSprite,
                    ox + probeCol * cellSize + ((spanPixels - w) >> 1),
                    oy + probeRow * cellSize + ((spanPixels - h) >> 1));
        }
    }

    /**
     * Converts the clip to a cell range clamped to the grid and draws one image per playable cell
     * by state; state 1 draws nothing.
     */
    private void paintGrid(Graphics g, ClipRect clip, boolean ownGrid) {
        int ox = ownGrid ? ownOriginX : targetOriginX;
        int oy = ownGrid ? ownOriginY : targetOriginY;
        byte[][] map = ownGrid ? this.ownGrid : targetGrid;
        // The +1 includes the gap pixel left of a cell; with origin 10, pitch 13 and clip x 36 to
        // 62, start is (36-10+1)/13 = 2 and count (62-36+12)/13 = 2, giving cells 2 and 3.
        int startCol = (clip.x - ox + 1) / cellSize;
        int startRow = (clip.y - oy + 1) / cellSize;
        int cols = (clip.getMaxX() - (ox + startCol * cellSize) + cellSize - 1) / cellSize;
        int rows = (clip.getMaxY() - (oy + startRow * cellSize) + cellSize - 1) / cellSize;
        if (startCol < 0) {
            startCol = 0;
        }
        if (startCol + cols > this.cols) {
            cols = this.cols - startCol;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (startRow + rows > this.rows) {
            rows = this.rows - startRow;
        }
        if (cols < 0 || rows < 0) {
            return;
        }
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int sprite = -1;
                int col = startCol + c;
                int row = startRow + r;
                if (!isPlayable(col, row, ownGrid)) {
                    continue;
                }
                switch (map[row][col]) {
                    case 0:
                        sprite = 131155;
                        break;
                    case 2:
                        sprite = 65619;
                        break;
                    case 3:
                        sprite = 131154;
                        break;
                    default:
                        break;
                }
                if (sprite >= 0) {
                    int w = Assets.getImageWidth(sprite);
                    int h = Assets.getImageHeight(sprite);
                    Assets.drawSprite(g, sprite,
                            ox + col * cellSize + ((spanPixels - w) >> 1),
                            oy + row * cellSize + ((spanPixels - h) >> 1));
                }
            }
        }
    }

    public final void handleEvent(byte key) {
        // Mode 4 moves or rotates the target shape and key 65 starts mode 5; mode 0 moves the
        // cursor and key 65 fires; other modes ignore keys.
        if (mode == 4) {
            if (key == 14 || key == 15 || key == 12 || key == 13) {
                int cx = targetX;
                int cy = targetY;
                if (key == 14) {
                    cx--;
                } else if (key == 15) {
                    cx++;
                } else if (key == 12) {
                    cy--;
                } else if (key == 13) {
                    cy++;
                }
                // The move happens only if every set cell stays playable; otherwise the shape
                // stays put.
                if (canPlace(targetShape, cx, cy, false)) {
                    clearTarget();
                    targetX = cx;
                    targetY = cy;
                    stampTarget();
                }
                return;
            }
            if (key == 0) {
                // Rotation keeps the centre: a 7-wide, 6-tall shape at (2, 3) has centre (5, 6),
                // and after a quarter turn it is 6 wide and 7 tall, so the origin becomes (2, 3),
                // clamped vertically and then moved toward the middle column until it fits.
                clearTarget();
                int cx = targetX + (targetShape[0].length >> 1);
                int cy = targetY + (targetShape.length >> 1);
                targetShape = rotate(targetShape, 1);
                cx -= targetShape[0].length >> 1;
                if ((cy -= targetShape.length >> 1) < 0) {
                    cy = 0;
                } else if (cy > rows - targetShape.length) {
                    cy = rows - targetShape.length;
                }
                while (!canPlace(targetShape, cx, cy, false)) {
                    if (cx < (cols >> 1)) {
                        cx++;
                    } else {
                        cx--;
                    }
                }
                targetX = cx;
                targetY = cy;
                stampTarget();
                return;
            }
            if (key == 65) {
                setMode((byte) 5);
            }
        } else if (mode == 0) {
            if (key == 14 || key == 15 || key == 12 || key == 13) {
                int nc = cursorCol;
                int nr = cursorRow;
                if (key == 14) {
                    nc--;
                } else if (key == 15) {
                    nc++;
                } else if (key == 12) {
                    nr--;
                } else if (key == 13) {
                    nr++;
                }
                // The cursor moves only onto playable own-grid cells; the old and new cells are
                // both repainted.
                if (isPlayable(nc, nr, true)) {
                    refreshCell(cursorCol, cursorRow, true);
                    cursorCol = nc;
                    cursorRow = nr;
                    refreshCell(cursorCol, cursorRow, true);
                    if (ownGrid[cursorRow][cursorCol] == 0) {
                        setMenuKeys(true);
                    } else {
                        setMenuKeys(false);
                    }
                }
            } else if (key == 65) {
                // A cell already fired at cannot be fired at again.
                if (ownGrid[cursorRow][cursorCol] != 0) {
                    return;
                }
                setMode((byte) 2);
            }
        }
    }

    private void refreshCell(int col, int row, boolean ownGrid) {
        invalidateRegion(col, row, 1, 1, ownGrid);
    }

    /**
     * Repaints a block of cells plus one border pixel: column 2 with origin 10 and pitch 13 starts
     * at x 35 and spans 14 pixels.
     */
    private void invalidateRegion(int col, int row, int w, int h, boolean ownGrid) {
        int ox = ownGrid ? ownOriginX : targetOriginX;
        int oy = ownGrid ? ownOriginY : targetOriginY;
        repaintRegion(new ClipRect(ox + col * cellSize - 1, oy + row * cellSize - 1,
                w * cellSize + 1, h * cellSize + 1));
    }

    /**
     * Per-frame tick; it returns null on every path.
     */
    public final ClipRect step() {
        if (mode == 2 || mode == 3) {
            // The animation advances every three frames: steps 1 to 5 show the frames after the
            // first, and steps 6 and 7 hide the sprite. The shot lands at step 5 (frame 15) and
            // the turn passes at step 7 (frame 21).
            tickCount++;
            if (tickCount == 3) {
                tickCount = 0;
                probeSteps++;
                // Split the packed start image into base and frame so the frame can be advanced
                // and repacked.
                int base = Assets.spriteIndex(196690);
                int firstFrame = Assets.spriteSub(196690);
                if (probeSteps < 6) {
                    probeSprite = Assets.packSprite(base, firstFrame + probeSteps, 0);
                } else {
                    probeSprite = -1;
                }
                refreshCell(probeCol, probeRow, mode == 2);
                if (probeSteps == 5) {
                    if (mode == 2) {
                        if (isOccupied(probeCol, probeRow, true)) {
                            hitsTaken++;
                            ownGrid[probeRow][probeCol] = 2;
                        } else {
                            ownGrid[probeRow][probeCol] = 1;
                        }
                    } else if (isOccupied(probeCol, probeRow, false)) {
                        hitsGiven++;
                        targetGrid[probeRow][probeCol] = 3;
                    } else {
                        targetGrid[probeRow][probeCol] = 1;
                    }
                } else if (probeSteps == 7) {
                    if (mode == 2) {
                        // Event 77 follows once every own-shape cell is hit; otherwise mode 1
                        // starts the computer's reply.
                        if (hitsTaken == ownCellCount) {
                            ViewStack.markPressed(77);
                        } else {
                            setMode((byte) 1);
                        }
                    } else {
                        if (hitsGiven == targetCellCount) {
                            // Every target cell is hit: the round score drops by one before event
                            // 77.
                            PuzzleSession.roundScore--;
                            ViewStack.markPressed(77);
                            return null;
                        }
                        setMode((byte) 0);
                    }
                }
            }
        } else if (mode == 1) {
            // Mode 1 lasts one frame: the reply is chosen and its animation started at once.
            chooseNextShot();
            setMode((byte) 3);
        } else if (mode == 5) {
            animTicks++;
            // The own shape toggles every six frames and each hide counts a phase; the fourth hide
            // at frame 42 leaves it hidden, places it at random and starts mode 0.
            if (animTicks == 6) {
                animTicks %= 6;
                if (flashOn) {
                    clearOwn();
                    animPhase++;
                } else {
                    stampOwn();
                }
                flashOn = !flashOn;
                if (animPhase > 3) {
                    placeOwnRandomly();
                    setMode((byte) 0);
                }
            }
        }
        return null;
    }

    public final void release() {
        unregister((byte) 14);
        unregister((byte) 15);
        unregister((byte) 12);
        unregister((byte) 13);
        unregister((byte) 65);
        unregister((byte) 0);
    }

    /**
     * Turns the shape clockwise by 1, 2 or 3 quarter turns into a new array, and returns the input
     * itself for 0; after one turn, in[0][0] of a 2-row, 3-column shape lands at out[0][1] of the
     * 3-row, 2-column result.
     */
    private static boolean[][] rotate(boolean[][] in, int turns) {
        if (turns == 0) {
            return in;
        }
        int h = in.length;
        int w = in[0].length;
        if (turns == 1 || turns == 3) {
            int tmp = w;
            w = h;
            h = tmp;
        }
        boolean[][] out = new boolean[h][w];
        for (int r = 0; r < in.length; r++) {
            for (int c = 0; c < in[r].length; c++) {
                switch (turns) {
                    case 1:
                        out[c][w - r - 1] = in[r][c];
                        break;
                    case 2:
                        out[h - r - 1][w - c - 1] = in[r][c];
                        break;
                    case 3:
                        out[h - c - 1][r] = in[r][c];
                        break;
                    default:
                        break;
                }
            }
        }
        return out;
    }

    /**
     * Count of set cells, used as the hit total and the mask width.
     */
    private static int countCells(boolean[][] shape) {
        int n = 0;
        for (int r = 0; r < shape.length; r++) {
            for (int c = 0; c < shape[r].length; c++) {
                if (shape[r][c]) {
                    n++;
                }
            }
        }
        return n;
    }

    private boolean[][] shapeFor(int idx) {
        return buildShape(idx, 0);
    }

    /**
     * Builds table shape idx at the given rotation with the same mapping as rotate; indices
     * outside 0 to 10 give null. Every table is 6 rows tall and 3, 4, 7 or 9 wide.
     */
    private static boolean[][] buildShape(int idx, int turns) {
        byte[][] base = null;
        switch (idx) {
            case 0:
                base = new byte[][] {
                    { 0, 0, 0, 1, 0, 0, 0 },
                    { 0, 0, 1, 1, 1, 0, 0 },
                    { 0, 1, 1, 0, 1, 1, 0 },
                    { 0, 1, 0, 0, 0, 1, 0 },
                    { 0, 1, 0, 1, 0, 1, 0 },
                    { 1, 1, 0, 1, 0, 1, 1 }
                };
                break;
            case 1:
                base = new byte[][] {
                    { 1, 1, 0 },
                    { 0, 1, 0 },
                    { 0, 1, 0 },
                    { 0, 1, 0 },
                    { 0, 1, 0 },
                    { 1, 1, 1 }
                };
                break;
            case 2:
                base = new byte[][] {
                    { 1, 1, 1, 1 },
                    { 0, 0, 0, 1 },
                    { 1, 1, 1, 1 },
                    { 1, 0, 0, 0 },
                    { 1, 0, 0, 0 },
                    { 1, 1, 1, 1 }
                };
                break;
            case 3:
                base = new byte[][] {
                    { 1, 1, 1, 1 },
                    { 0, 0, 0, 1 },
                    { 1, 1, 1, 1 },
                    { 0, 0, 0, 1 },
                    { 0, 0, 0, 1 },
                    { 1, 1, 1, 1 }
                };
                break;
            case 4:
                base = new byte[][] {
                    { 1, 0, 0, 1 },
                    { 1, 0, 0, 1 },
                    { 1, 0, 0, 1 },
                    { 1, 1, 1, 1 },
                    { 0, 0, 0, 1 },
                    { 0, 0, 0, 1 }
                };
                break;
            case 5:
                base = new byte[][] {
                    { 1, 1, 1, 1 },
                    { 1, 0, 0, 0 },
                    { 1, 1, 1, 1 },
                    { 0, 0, 0, 1 },
                    { 0, 0, 0, 1 },
                    { 1, 1, 1, 1 }
                };
                break;
            case 6:
                base = new byte[][] {
                    { 1, 1, 1, 1 },
                    { 1, 0, 0, 0 },
                    { 1, 0, 0, 0 },
                    { 1, 1, 1, 1 },
                    { 1, 0, 0, 1 },
                    { 1, 1, 1, 1 }
                };
                break;
            case 7:
                base = new byte[][] {
                    { 1, 1, 1, 1 },
                    { 1, 0, 0, 1 },
                    { 0, 0, 0, 1 },
                    { 0, 0, 0, 1 },
                    { 0, 0, 0, 1 },
                    { 0, 0, 0, 1 }
                };
                break;
            case 8:
                base = new byte[][] {
                    { 1, 1, 1, 1 },
                    { 1, 0, 0, 1 },
                    { 1, 1, 1, 1 },
                    { 1, 1, 1, 1 },
                    { 1, 0, 0, 1 },
                    { 1, 1, 1, 1 }
                };
                break;
            case 9:
                base = new byte[][] {
                    { 1, 1, 1, 1 },
                    { 1, 0, 0, 1 },
                    { 1, 1, 1, 1 },
                    { 0, 0, 0, 1 },
                    { 0, 0, 0, 1 },
                    { 1, 1, 1, 1 }
                };
                break;
            case 10:
                base = new byte[][] {
                    { 0, 0, 0, 0, 0, 1, 1, 0, 0 },
                    { 0, 0, 0, 1, 1, 0, 0, 1, 0 },
                    { 0, 1, 1, 0, 0, 0, 0, 0, 1 },
                    { 1, 1, 1, 1, 1, 1, 1, 1, 1 },
                    { 1, 0, 0, 0, 0, 0, 0, 0, 1 },
                    { 1, 1, 1, 1, 1, 1, 1, 1, 1 }
                };
                break;
            default:
                break;
        }
        if (base == null) {
            return null;
        }

        int h = base.length;
        int w = base[0].length;
        // Odd quarter turns swap the output dimensions.
        if (turns == 1 || turns == 3) {
            int tmp = w;
            w = h;
            h = tmp;
        }
        boolean[][] out = new boolean[h][w];
        for (int r = 0; r < base.length; r++) {
            for (int c = 0; c < base[r].length; c++) {
                switch (turns) {
                    case 0:
                        out[r][c] = base[r][c] != 0;
                        break;
                    case 1:
                        out[c][w - r - 1] = base[r][c] != 0;
                        break;
                    case 2:
                        out[h - r - 1][w - c - 1] = base[r][c] != 0;
                        break;
                    case 3:
                        out[h - c - 1][r] = base[r][c] != 0;
                        break;
                    default:
                        break;
                }
            }
        }
        return out;
    }
}
