/*
 * Runs a pipe-linking puzzle on a 5 by 5 grid. The constructor builds 25 tile types, reorders them
 * so the corner cells are usable, and lays them into cell rectangles, with start and end markers
 * on opposite corners of the top and bottom rows. handleEvent moves a wrapping cursor and swaps
 * two tiles on alternate select presses; after a swap, tracePath searches from the start cell, and
 * reaching the end marks the puzzle solved and locks input. step then runs a flood of lit dots
 * along the traced cells and a fade, after which paintShape calls ViewStack.markPressed(77).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleScreen extends Panel
{
    // 5*5 grid of tiles
    private int[][][] cells; //[][][0] = x0 [][][1] = y0 [][][2] = width [][][3] = height  [][][4] = value
    /**
     * Per-cell marks: 0 unvisited, 1 kept by tracePath on a live branch, 2 lit by the solved
     * animation.
     */
    private int[][] visited;
    private int cursorRow;
    private int cursorCol;
    /**
     * Cell picked by the first select press; the second press swaps with it.
     */
    private int selRow;
    private int selCol;
    private boolean holding;
    /**
     * startCol is 0 or 4 and endCol mirrors it, so start (row 0) and end (row 4) sit on diagonally
     * opposite corners.
     */
    private int startCol;
    private int endCol;
    /**
     * Pixel positions of the start and end marker sprites, centered on their corner cells.
     */
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private boolean solved;
    /**
     * Frontier of the flood: cells lit in the latest step, whose neighbors are lit next.
     */
    private byte[][] animCells = new byte[25][2]; // {row, col}
    private byte animCount;
    private boolean finished;
    /**
     * Diameter of the inner dot in the finish fade, starting at 8; fadeStep counts the pause once
     * it has shrunk below zero.
     */
    private int fadeSize;
    private int fadeStep;
    /**
     * Offset 0 to 11 of the dotted border around the held tile.
     */
    private int rotation;
    /**
     * Counter shared by the three animation phases, reset whenever a phase's period elapses.
     */
    private int tickCount;
    /**
     * Asset code for each tile type, indexed like connections; cells[][][4] indexes both.
     */
    private static final int[] tileCodes = {
        65628, 131164, 196700, 262236, 327772, 393308, 458844, 524380, 589916, 655452,
        720988, 786524, 852060, 917596, 131163, 65627};
    // links per tile: {up, down, left, right}
    private static final boolean[][] connections =
    {
        {
            true, true, false, false
        }, // straight-|
        {
            false, false, true, true
        }, // straight-_
        {
            false, true, false, true
        }, // corner-down-right
        {
            false, true, true, false
        }, // corner-down-left
        {
            true, false, true, false
        }, // corner-left-up
        {
            true, false, false, true
        }, // corner-up-right
        {
            true, false, true, true
        }, // tee 1
        {
            true, true, false, true
        }, // tee 2
        {
            false, true, true, true
        }, // tee 3
        {
            true, true, true, false
        }, // tee 4
        {
            false, true, false, false
        }, // down
        {
            false, false, true, false
        }, // left
        {
            true, false, false, false
        }, // up
        {
            false, false, false, true
        }, // right
        {
            true, true, true, true
        }, // branch
        {
            false, false, false, false
        }
    };
    /**
     * {row, col} cells that a fixed tile blocking a corner is swapped into, one per relocation in
     * order. Type 15 has no links and handleEvent refuses to move it, so after setup it stays put.
     */
    private static final int[][] blockerTargets =
    {
        {
            2, 0
        }, {
            4, 2
        }
    };

    public PuzzleScreen(ClipRect bounds, ClipRect[] cellRects)
    {
        super(bounds);
        cells = new int[5][5][5];
        visited = new int[5][5];
        // The four arrow keys and the select key handled by handleEvent; release unregisters the
        // same five.
        register((byte) 12);
        register((byte) 13);
        register((byte) 14);
        register((byte) 15);
        register((byte) 65);
        startCol = Rng.nextBoolean() ? 0 : 4;
        endCol = 5 - startCol - 1;
        // Indices 0 to 12 get fixed counts: four type 0, three type 1, one of each corner type 2
        // to 5, and two fixed type 15 tiles.
        byte[] values = new byte[25];
        byte k = 0;
        for (int i = 0; i < 4; i++)
            values[k++] = 0;
        for (int i = 4; i < 7; i++)
            values[k++] = 1;
        values[k++] = 2;
        values[k++] = 3;
        values[k++] = 4;
        values[k++] = 5;
        for (int i = 0; i < 2; i++)
            values[k++] = 15;
        // Indices 13 to 23 take random types from Rng.nextInt(15).
        for (int i = 13; i < values.length - 1; i++)
            values[i] = (byte) Rng.nextInt(tileCodes.length - 1);
        // The last entry is the corner opening down and toward the end cell's outer side: type 2
        // for end column 4, type 3 for end column 0.
        values[values.length - 1] = (byte) (startCol == 0 ? 2 : 3);
        byte[] shuffled = PuzzleSession.permuteBytes(values);
        boolean placed = false;
        // swap a tile without up link and without link on one side into a bottom corner
        int scan = 0;
        // The loop always ends, since the corner added last has no up link and no link on the
        // tested side. The match goes to index 24, cell (4,4), when startCol is 0, otherwise to
        // index 20, cell (4,0); that is the end cell either way.
        while (!placed)
        {
            if (startCol == 0)
            {
                if (!(connections[shuffled[scan]][2]) && !(connections[shuffled[scan]][0]))
                {
                    byte tmp = shuffled[scan];
                    shuffled[scan] = shuffled[shuffled.length - 1];
                    shuffled[shuffled.length - 1] = tmp;
                    placed = true;
                }
            }
            else
            {
                if (!(connections[shuffled[scan]][3]) && !(connections[shuffled[scan]][0]))
                {
                    byte tmp = shuffled[scan];
                    shuffled[scan] = shuffled[shuffled.length - 5];
                    shuffled[shuffled.length - 5] = tmp;
                    placed = true;
                }
            }
            scan++;
        }
        // k counts relocations so each one uses the next blockerTargets entry.
        k = 0;
        for (int i = 0; i < 2; i++) // move fixed tiles that block the corner cells
        {
            int blockRow = -1;
            int blockCol = -1;
            if (startCol == 0)
            {
                // For startCol 0, a fixed tile on the start (0,0) or end (4,4) is moved, as is one
                // of a pair walling in a corner, (0,1) with (1,0) or (3,4) with (4,3). A later
                // match in the same pass overrides an earlier one. Indices are row * 5 + col, so
                // 19 is (3,4).
                if (shuffled[0] == 15)
                {
                    blockRow = 0;
                    blockCol = 0;
                }
                if (shuffled[shuffled.length - 1] == 15)
                {
                    blockRow = 4;
                    blockCol = 4;
                }
                if (shuffled[1] == 15 && shuffled[5] == 15)
                {
                    blockRow = 1;
                    blockCol = 0;
                }
                if (shuffled[shuffled.length - 5 - 1] == 15 && shuffled[shuffled.length - 2] == 15)
                {
                    blockRow = 3;
                    blockCol = 4;
                }
            }
            else
            {
                // Mirrored checks for startCol 4: start (0,4), end (4,0), pairs (0,3) with (1,4)
                // and (4,1) with (3,0).
                if (shuffled[4] == 15)
                {
                    blockRow = 0;
                    blockCol = 4;
                }
                if (shuffled[shuffled.length - 5] == 15)
                {
                    blockRow = 4;
                    blockCol = 0;
                }
                if (shuffled[3] == 15 && shuffled[9] == 15)
                {
                    blockRow = 0;
                    blockCol = 3;
                }
                if (shuffled[shuffled.length - 5 + 1] == 15 && shuffled[shuffled.length - 10] == 15)
                {
                    blockRow = 4;
                    blockCol = 1;
                }
            }
            if (blockRow != -1 && blockCol != -1)
            {
                // Example: with shuffled[0] equal to 15 on the first pass, index 0 swaps with
                // index 10, cell (2,0).
                byte tmp = shuffled[blockRow * 5 + blockCol];
                shuffled[blockRow * 5 + blockCol] = shuffled[blockerTargets[k][0] * 5 + blockerTargets[k][1]];
                shuffled[blockerTargets[k][0] * 5 + blockerTargets[k][1]] = tmp;
                k++;
            }
        }
        for (int y = 0; y < 5; y++)
            for (int x = 0; x < 5; x++)
            {
                // cellRects is read row-major, so cellRects[y * 5 + x] fills cells[y][x].
                cells[y][x][0] = cellRects[y * 5 + x].x;
                cells[y][x][1] = cellRects[y * 5 + x].y;
                cells[y][x][2] = cellRects[y * 5 + x].width;
                cells[y][x][3] = cellRects[y * 5 + x].height;
                cells[y][x][4] = shuffled[y * 5 + x];
            }
        holding = false;
        solved = false;
        finished = false;
        fadeSize = 8;
        // Cell x plus half the spare width; a 40-pixel cell and a 16-pixel sprite give an offset
        // of 12.
        startX = cells[0][startCol][0] + (cells[0][startCol][2] - Assets.tileWidth(91, Assets.spriteSub(196699))) / 2;
        startY = cells[0][startCol][1] + (cells[0][startCol][3] - Assets.tileHeight(91, Assets.spriteSub(196699))) / 2;
        endX = cells[4][endCol][0] + (cells[4][endCol][2] - Assets.tileWidth(91, Assets.spriteSub(262235))) / 2;
        endY = cells[4][endCol][1] + (cells[4][endCol][3] - Assets.tileHeight(91, Assets.spriteSub(262235))) / 2;
    }

    public final void refresh()
    {
        CMIDlet.canvas.setSoftKeys(71, 79);
    }

    public final void paintShape(Graphics g)
    {
        // blocks
        for (int y = 0; y < 5; y++)
            for (int x = 0; x < 5; x++)
            {
                // Each tile draws in its own try block, so one failed draw prints its trace and
                // the rest still draw.
                try
                {
                    Image img = Assets.getImage(tileCodes[cells[y][x][4]]);
                    PngDecoder.drawFrames(g, img, Assets.imageData[Assets.spriteIndex(tileCodes[cells[y][x][4]])][Assets.spriteSub(tileCodes[cells[y][x][4]])], cells[y][x][0], cells[y][x][1]);
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
        if (!solved)
        {
            // focus outline
            g.setColor(0x00ff00);
            // Two nested rectangles form a 2-pixel outline just inside the cursor cell.
            g.drawRect(cells[cursorRow][cursorCol][0], cells[cursorRow][cursorCol][1], cells[cursorRow][cursorCol][2] - 1, cells[cursorRow][cursorCol][3] - 1);
            g.drawRect(cells[cursorRow][cursorCol][0] + 1, cells[cursorRow][cursorCol][1] + 1, cells[cursorRow][cursorCol][2] - 3, cells[cursorRow][cursorCol][3] - 3);
            if (holding)
            {
                // rotating highlight selection
                int boxX = cells[selRow][selCol][0];
                int boxY = cells[selRow][selCol][1];
                int boxWidth = cells[selRow][selCol][2];
                int boxHeight = cells[selRow][selCol][3];
                // The clip is narrowed to the held cell so the dotted lines, which start before or
                // run past its edges, are cut to the cell; the saved clip is restored after.
                // Shifting each line by rotation moves the dots one pixel per step.
                ClipRect oldClip = new ClipRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
                g.setClip(boxX, boxY, boxWidth, boxHeight);
                g.setColor(0x00cbfb);
                g.setStrokeStyle(Graphics.DOTTED);
                g.drawLine(boxX + rotation - 12, boxY, boxX + boxWidth, boxY);
                g.drawLine(boxX + rotation - 12, boxY + 1, boxX + boxWidth, boxY + 1);
                g.drawLine(boxX + boxWidth - 1, boxY + rotation - 12, boxX + boxWidth - 1, boxY + boxHeight);
                g.drawLine(boxX + boxWidth - 2, boxY + rotation - 12, boxX + boxWidth - 2, boxY + boxHeight);
                g.drawLine(boxX - rotation, boxY + boxHeight - 2, boxX + boxWidth + 12, boxY + boxHeight - 2);
                g.drawLine(boxX - rotation, boxY + boxHeight - 1, boxX + boxWidth + 12, boxY + boxHeight - 1);
                g.drawLine(boxX, boxY - rotation, boxX, boxY + boxHeight + 12);
                g.drawLine(boxX + 1, boxY - rotation, boxX + 1, boxY + boxHeight + 12);
                g.setStrokeStyle(Graphics.SOLID);
                g.setClip(oldClip.x, oldClip.y, oldClip.width, oldClip.height);
            }
        }
        if (solved && !finished)
        {
            // Each lit cell gets a 12-pixel disc under a 10-pixel disc in the second color, both
            // centered, leaving a 1-pixel ring.
            g.setColor(14992554);
            for (int y = 0; y < 5; y++)
                for (int x = 0; x < 5; x++)
                    if (visited[y][x] == 2)
                        g.fillArc(cells[y][x][0] + (cells[y][x][2] - 10) / 2 - 1,
                                cells[y][x][1] + (cells[y][x][3] - 10) / 2 - 1, 12, 12, 0, 360);
            g.setColor(6047284);
            for (int y = 0; y < 5; y++)
                for (int x = 0; x < 5; x++)
                    if (visited[y][x] == 2)
                        g.fillArc(cells[y][x][0] + (cells[y][x][2] - 10) / 2,
                                cells[y][x][1] + (cells[y][x][3] - 10) / 2, 10, 10, 0, 360);
        }
        if (finished)
        {
            // Clamping happens in paintShape, so markPressed(77) is called on every paint once
            // fadeSize has reached 10.
            if (fadeSize >= 10)
            {
                fadeSize = 10;
                ViewStack.markPressed(77);
            }
            g.setColor(14992554);
            for (int y = 0; y < 5; y++)
                for (int x = 0; x < 5; x++)
                    if (visited[y][x] == 2)
                        g.fillArc(cells[y][x][0] + (cells[y][x][2] - 10) / 2 - 1,
                                cells[y][x][1] + (cells[y][x][3] - 10) / 2 - 1 + 2, 12, 12, 0, 360);
            g.setColor(6047284);
            for (int y = 0; y < 5; y++)
                for (int x = 0; x < 5; x++)
                    if (visited[y][x] == 2)
                        g.fillArc(cells[y][x][0] + (cells[y][x][2] - 10) / 2 + (10 - fadeSize) / 2,
                                cells[y][x][1] + (cells[y][x][3] - 10) / 2 + (10 - fadeSize) / 2 + 2, fadeSize, fadeSize, 0, 360);
        }
        // Markers are drawn last, over the tiles and dots.
        PngDecoder.drawFrames(g, Assets.getImage(196699), Assets.imageData[Assets.spriteIndex(196699)][Assets.spriteSub(196699)], startX, startY);
        PngDecoder.drawFrames(g, Assets.getImage(262235), Assets.imageData[Assets.spriteIndex(262235)][Assets.spriteSub(262235)], endX, endY);
    }

    /**
     * Depth-first search through neighbors whose facing sides both link. At the end cell it
     * returns 1 if the tile opens down or toward the outer edge; otherwise it returns the sum of
     * its branches' results, or -1 for a dead end, which is unmarked so another route may pass
     * through it. The end cell stays marked 1, so later branches skip it.
     */
    private int tracePath(int row, int col)
    {
        int length = 0;
        int blocked = 0;
        visited[row][col] = 1;
        if (row == 4 && col == endCol)
        {
            if (endCol == 0 &&
                    (connections[cells[row][col][4]][1]
                    || connections[cells[row][col][4]][2])
                    || endCol == 4 &&
                    (connections[cells[row][col][4]][1]
                    || connections[cells[row][col][4]][3]))
            {
                return 1;
            }
        }
        if (connections[cells[row][col][4]][0]) // up
        {
            if (!(row > 0
                    && connections[cells[row - 1][col][4]][1]))
            {
                blocked++;
            }
            else
            {
                if (visited[row - 1][col] != 1)
                {
                    int branch;
                    if ((branch = tracePath(row - 1, col)) >= 0)
                    {
                        length += branch;
                    }
                    else
                    {
                        blocked++;
                    }
                }
            }
        }
        if (connections[cells[row][col][4]][1]) // down
        {
            if (!(row < 4
                    && connections[cells[row + 1][col][4]][0]))
            {
                blocked++;
            }
            else
            {
                if (visited[row + 1][col] != 1)
                {
                    int branch;
                    if ((branch = tracePath(row + 1, col)) >= 0)
                    {
                        length += branch;
                    }
                    else
                    {
                        blocked++;
                    }
                }
            }
        }
        if (connections[cells[row][col][4]][2]) // left
        {
            if (!(col > 0
                    && connections[cells[row][col - 1][4]][3]))
            {
                blocked++;
            }
            else
            {
                if (visited[row][col - 1] != 1)
                {
                    int branch;
                    if ((branch = tracePath(row, col - 1)) >= 0)
                    {
                        length += branch;
                    }
                    else
                    {
                        blocked++;
                    }
                }
            }
        }
        if (connections[cells[row][col][4]][3]) // right
        {
            if (!(col < 4
                    && connections[cells[row][col + 1][4]][2]))
            {
                blocked++;
            }
            else
            {
                if (visited[row][col + 1] != 1)
                {
                    int branch;
                    if ((branch = tracePath(row, col + 1)) >= 0)
                    {
                        length += branch;
                    }
                    else
                    {
                        blocked++;
                    }
                }
            }
        }
        int total = 0;
        for (int i = 0; i <= 3; i++)
            if (connections[cells[row][col][4]][i])
                total++;
        // Visited neighbors, including the one just left, count as neither blocked nor branch, so
        // a cell fails when at most one link, usually its entry, is unblocked. Example: a tee
        // entered from one side with both others blocked has blocked 2 and total 3, so it returns
        // -1. The start cell is exempt and always returns its sum.
        if (blocked >= (total - 1) && !(row == 0 && col == startCol))
        {
            visited[row][col] = 0;
            return -1;
        }
        return length;
    }

    /**
     * Needed before each trace, since tracePath leaves 1 marks on live branches.
     */
    private void clearVisited()
    {
        for (int y = 0; y < 5; y++)
            for (int x = 0; x < 5; x++)
                visited[y][x] = 0;
    }

    /**
     * Returns bounds to ask for a repaint, or null when nothing changed. By the solved phase
     * holding is false, because the solving press toggles it off.
     */
    public final ClipRect step()
    {
        if (holding)
        {
            tickCount++;
            // The border moves one step every third call, so a 12-step cycle takes 36 calls.
            if (tickCount % 3 == 0)
            {
                tickCount = 0;
                rotation = (rotation + 1) % 12;
                return bounds;
            }
        }
        if (solved && !finished)
        {
            tickCount++;
            if (tickCount % 10 == 0)
            {
                tickCount = 0;
                byte[][] newCells = new byte[25][2];
                byte newCount = 0;
                // Lights each neighbor still marked 1 whose facing sides both link to a frontier
                // cell, marking it 2 at once so no cell joins twice; that keeps newCells within 25
                // entries. A step that lights nothing ends the flood and starts the fade.
                for (int i = 0; i < animCount; i++)
                {
                    if (animCells[i][0] > 0
                            && visited[animCells[i][0] - 1][animCells[i][1]] == 1
                            && connections[cells[animCells[i][0] - 1][animCells[i][1]][4]][1]
                            && connections[cells[animCells[i][0]][animCells[i][1]][4]][0])
                    {
                        newCells[newCount][0] = (byte) (animCells[i][0] - 1);
                        newCells[newCount][1] = animCells[i][1];
                        newCount++;
                        visited[animCells[i][0] - 1][animCells[i][1]] = 2;
                    }
                    if (animCells[i][0] < 4
                            && visited[animCells[i][0] + 1][animCells[i][1]] == 1
                            && connections[cells[animCells[i][0] + 1][animCells[i][1]][4]][0]
                            && connections[cells[animCells[i][0]][animCells[i][1]][4]][1])
                    {
                        newCells[newCount][0] = (byte) (animCells[i][0] + 1);
                        newCells[newCount][1] = animCells[i][1];
                        newCount++;
                        visited[animCells[i][0] + 1][animCells[i][1]] = 2;
                    }
                    if (animCells[i][1] > 0
                            && visited[animCells[i][0]][animCells[i][1] - 1] == 1
                            && connections[cells[animCells[i][0]][animCells[i][1] - 1][4]][3]
                            && connections[cells[animCells[i][0]][animCells[i][1]][4]][2])
                    {
                        newCells[newCount][0] = animCells[i][0];
                        newCells[newCount][1] = (byte) (animCells[i][1] - 1);
                        newCount++;
                        visited[animCells[i][0]][animCells[i][1] - 1] = 2;
                    }
                    if (animCells[i][1] < 4
                            && visited[animCells[i][0]][animCells[i][1] + 1] == 1
                            && connections[cells[animCells[i][0]][animCells[i][1] + 1][4]][2]
                            && connections[cells[animCells[i][0]][animCells[i][1]][4]][3])
                    {
                        newCells[newCount][0] = animCells[i][0];
                        newCells[newCount][1] = (byte) (animCells[i][1] + 1);
                        newCount++;
                        visited[animCells[i][0]][animCells[i][1] + 1] = 2;
                    }
                }
                animCount = newCount;
                animCells = newCells;
                if (animCount == 0)
                {
                    finished = true;
                    fadeStep = 0;
                }
                return bounds;
            }
        }
        if (finished)
        {
            tickCount++;
            if (tickCount % 2 == 0)
            {
                tickCount = 0;
                // fadeSize shrinks 8, 6, 4, 2, 0, -2, stays at -2 while fadeStep counts to 10,
                // then grows by 2 until paintShape clamps it at 10.
                if (fadeStep >= 10)
                    fadeSize += 2;
                else if (fadeSize >= 0)
                    fadeSize -= 2;
                else fadeStep++;
                return bounds;
            }
        }
        return null;
    }

    public final void handleEvent(byte key)
    {
        if (solved) return;
        switch (key)
        {
            case 12: // up
                // Adding 5 keeps the modulo non-negative: up from row 0 gives (0 - 1 + 5) % 5 = 4.
                cursorRow = (cursorRow - 1 + 5) % 5;
                break;
            case 13: // down
                cursorRow = (cursorRow + 1) % 5;
                break;
            case 14: // left
                cursorCol = (cursorCol - 1 + 5) % 5;
                break;
            case 15: // right
                cursorCol = (cursorCol + 1) % 5;
                break;
            case 65: // select or swap
                // Type 15 tiles can be neither picked nor swapped, and a press on one leaves
                // holding unchanged.
                if (cells[cursorRow][cursorCol][4] != 15)
                {
                    if (!holding)
                    {
                        selRow = cursorRow;
                        selCol = cursorCol;
                    }
                    else
                    {
                        int currentBlock = cells[cursorRow][cursorCol][4];
                        // Selecting the held cell again swaps it with itself, leaving the grid as
                        // it was but still running the check and releasing it.
                        cells[cursorRow][cursorCol][4] = cells[selRow][selCol][4];
                        cells[selRow][selCol][4] = currentBlock;
                        // The search runs only when the start tile opens up toward the marker or
                        // outward, left for column 0 and right for column 4.
                        if (startCol == 0 &&
                                (connections[cells[0][startCol][4]][0]
                                || connections[cells[0][startCol][4]][2])
                                || startCol == 4 &&
                                (connections[cells[0][startCol][4]][0]
                                || connections[cells[0][startCol][4]][3]))
                        {
                            clearVisited();
                            if (tracePath(0, startCol) == 1)
                            {
                                this.solved = true;
                                // Marking the start 2 and seeding animCells with it lets step
                                // spread the flood from there.
                                visited[0][startCol] = 2;
                                animCells[0][0] = 0;
                                animCells[0][1] = (byte) startCol;
                                animCount = 1;
                                // Input is locked once solved, and handleEvent ignores all keys
                                // thereafter.
                                GameCanvas.lockInput();
                            }
                        }
                    }
                    // Presses alternate between picking and swapping; the solving press leaves
                    // holding false.
                    holding = !holding;
                }
                break;
        }
        // Repaints after every key, cursor moves included.
        repaint(super.layer);
    }

    public final void release()
    {
        // Drops the five key registrations made by the constructor.
        unregister((byte) 12);
        unregister((byte) 13);
        unregister((byte) 14);
        unregister((byte) 15);
        unregister((byte) 65);
    }

}
