/*
 * Loads a level from packed bytes and runs it as a scrollable isometric tile map with a walking
 * figure, animated sprites, and items that disappear when the walker enters their cell. loadLevel
 * decodes tile definitions into packed words in tileDefs, spreads the map bytes into the tiles
 * grid, creates one actor per sprite component and places the walker. The order of those steps
 * matters, because placement needs the walker tile, the selection arrays and the offset rectangle.
 * handleEvent drives each tick: movement codes go through tryStep, which moves the walker in map
 * pixels, updates covered-cell flags and scroll, and raises cell events through onCellChange;
 * triggered actors then advance their frames by elapsed time. paintShape walks the visible cells
 * in staggered screen rows and hands each one to renderCell and renderTile, which read the same
 * tiles, tileDefs, cellSprites and actors state through the pixelX and pixelY projection plus
 * offset.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemIcon extends Widget {
  /**
   * Scroll state: x and y are added to projected map positions to get widget coordinates, while
   * width and height are set once to the projected size of the whole map,
   * 2*(pixelWidth+pixelHeight) by pixelWidth+pixelHeight.
   */
  public ClipRect offset;

  /**
   * Edge of one map cell in map pixels, read from the descriptor; under the projection a cell
   * becomes a diamond 4*tileSize wide and 2*tileSize tall.
   */
  private int tileSize;
  private int mapCols;
  private int mapRows;
  /**
   * Map size in map pixels (cells times tileSize); tryStep keeps the walker's top-left between 0
   * and these values minus tileSize.
   */
  private int pixelWidth;
  private int pixelHeight;

  /**
   * One word per cell, row-major: bits 0-8 are the definition index, 9-14 and 15-20 the column and
   * row offset inside a multi-cell tile, bit 21 a marker set at load on non-origin covered cells
   * and during painting, bit 22 an overlay list, bit 23 an actor list in cellSprites, and bit 24
   * means the walker covers the cell. A value of -1 is an empty cell.
   */
  private int[] tiles;
  /**
   * Element 0 packs bit 0 multi-cell, bit 1 the flag isBlocked reads, bit 2 the image-60 overlay,
   * bits 8-11 the kind (0 component list, 2 walker), and bits 12-17 and 18-23 columns and rows.
   * Offset/reference pairs follow; an offset packs signed x in bits 0-9, signed y in bits 10-19
   * and component kind in bits 20-21 (0 image, 1 animated sprite).
   */
  private int[][] tileDefs;
  /**
   * Maps an Integer cell index to int[2][]: [0] holds the actor slots for the cell's sprite
   * components in component order, and [1] an optional list of tile words drawn over the cell when
   * bit 22 is set.
   */
  private Hashtable cellSprites;
  /**
   * Largest distances, over all definitions, by which a component reaches past its tile's
   * footprint on each side; paintShape widens its cell scan by these so overhanging art gets
   * redrawn.
   */
  private int extraLeft;
  private int extraTop;
  private int extraBottom;
  private int extraRight;

  /**
   * Per actor: [0] packs sprite in bits 0-7, frame in 8-15, loop bit 16, animating bit 17, done
   * bit 18 and elapsed tick in bits 19-31; [1] is the cell, or -1 for an unused slot; [2] holds
   * signed 16-bit drawing x (low) and y (high) in projected map pixels.
   */
  private int[][] actors;
  /**
   * Decoded frames per sprite number, filled on demand by buildFrames; each frame is [header,
   * offset, tile, offset, tile, ...], with the header packing duration in bits 0-13, width in
   * 14-22 and height in 23-31.
   */
  private int[][][] frameCache;

  /**
   * Up to four cells covered by the walker, and for each the walker tile word carrying that cell's
   * column and row offset; -1 ends the used part of selectedCells.
   */
  private int[] selectedCells;
  private int[] selectedTiles;

  /**
   * Walker frames by direction, then step, stored as [tile, packed offset] pairs where the offset
   * is the anchor minus the part position.
   */
  private int[][][] pathFrames;

  /**
   * Walker's top-left corner in map pixels; a value that is not a multiple of tileSize means the
   * walker straddles two cells on that axis.
   */
  private int posX;
  private int posY;
    /**
     * Cell under the walker's centre; -1 until the first placement.
     */
    public int currentCell = -1;
  /**
   * Facing and movement axis: 0 is +x, 1 is -y, 2 is -x and 3 is +y in map pixels.
   */
  public int direction;

  /**
   * Index into pathFrames[direction]; 0 is the standing frame, and walking cycles from 1 upward.
   */
  private int pathStep;
  /**
   * Height of the first walker part image, used to size repaint areas and to place the walker
   * vertically in view.
   */
  private short spriteHeight;

    /**
     * moveAccum gathers milliseconds toward the next walk frame (one per 100 ms); moveRemainder
     * holds milliseconds not yet turned into pixels (33 ms per pixel).
     */
    private int moveAccum = 0;
    private int moveRemainder = 0;
    private boolean moving = false;
    /**
     * Time of the previous handleEvent call; 0 means there was none, so the first elapsed value is
     * 0.
     */
    public long lastTime = 0;

  /**
   * The Graphics clip captured at the start of paintShape and reapplied after each multi-cell
   * strip clip.
   */
  private ClipRect clipArea = new ClipRect(0, 0, 0, 0);

  /**
   * Definition drawn for empty and off-map cells, or -1 for none.
   */
  private int fillTile = -1;
  /**
   * Frame of sprite 14 drawn over image-60 components, or -1 when no definition uses image 60;
   * animImage, animData and the two offsets describe part 0 of that frame.
   */
  private int animFrame;
  private Image animImage;
  private byte[] animData;
  private int animOffsetX;
  private int animOffsetY;

  /**
   * Counts of sprite-11 and sprite-10 actors made at load; marking those actors done does not
   * lower them.
   */
  public int gemCount;
  public int keyCount;

  public ItemIcon(ClipRect location, int kind) {
    super(new ClipRect(location));
    loadLevel(kind);
  }

  /**
   * Decodes the descriptor and map for one level kind, then sets up actors, the walker, the fill
   * tile, the start cell and, for kind 2, a maze. indexSprites needs the filled grid, placeAtIndex
   * needs the offset rectangle plus the walker tile and selection arrays from initSprite, and
   * centerView runs last so it replaces whatever scroll placement chose.
   */
  private void loadLevel(int kind) {
    byte[] mapData = Assets.getMapLevel(kind);
    byte[] descriptorHeader = Assets.getSub(mapData[0]);
    this.animFrame = -1;
    this.frameCache = new int[47][][];
    this.cellSprites = new Hashtable();

    // Descriptor layout: byte 0 is tileSize, byte 1 the definition count, and each definition
    // follows.
    int tileDefCount = descriptorHeader[1];

    this.tileSize = descriptorHeader[0];
    // Eleven slots lie beyond the read definitions; slot tileDefCount becomes the walker tile in
    // initSprite.
    this.tileDefs = new int[tileDefCount + 1 + 10][];
    int pos = 2;
    for (int t = 0; t < tileDefCount; t++) {
      int tileType = descriptorHeader[pos++];
      int tileCols = 1;
      int tileRows = 1;
      // Bit 0 marks a multi-cell definition with two extra bytes for columns and rows, packed into
      // bits 12-17 and 18-23, so each count keeps only six bits.
      if ((tileType & 1) != 0) {
        tileCols = descriptorHeader[pos++];
        tileRows = descriptorHeader[pos++];
        tileType |= (tileCols << 12 & 0x3F000) | (tileRows << 18 & 0xFC0000);
      }
      // Each component is two four-byte ints read by ByteReader.readIntAt, stored as an
      // offset/reference pair after element 0.
      int componentCount = descriptorHeader[pos++];
      int maxLeft = 0;
      int maxTop = 0;
      int maxRight = 0;
      int maxBottom = 0;
      this.tileDefs[t] = new int[1 + 2 * componentCount];
      for (int comp = 0; comp < componentCount; comp++) {
        int offset = ByteReader.readIntAt(descriptorHeader, pos, true);
        this.tileDefs[t][1 + 2 * comp] = offset;
        pos += 4;
        int componentType = componentKind(offset);
        int componentRef = ByteReader.readIntAt(descriptorHeader, pos, true);
        this.tileDefs[t][2 + 2 * comp] = componentRef;
        pos += 4;
        // A negative reference is stored but adds nothing to the margins.
        if (componentRef >= 0) {
          int offsetX = extractSigned(offset, 1023, 0);
          int offsetY = extractSigned(offset, 1047552, 10);
          // Kinds other than 0 and 1 are sized as one cell diamond.
          int w = this.tileSize << 2;
          int h = this.tileSize << 1;
          if (componentType == 0) {
            w = Assets.getImageWidth(componentRef);
            h = Assets.getImageHeight(componentRef);
            // Image 60 sets bit 2 on this definition and, the first time it appears, starts the
            // sprite 14 overlay at frame 0 and decodes that sprite's frames.
            if (componentRef == 60) {
              tileType |= 4;
              if (this.animFrame < 0) {
                this.animFrame = 0;
                buildFrames(14);
              }
            }
          } else if (componentType == 1) {
            buildFrames(componentRef);
            w = maxFrameWidth(componentRef);
            h = maxFrameHeight(componentRef);
          }
          // left and top place the component against a footprint box 2*tileSize*(cols+rows) wide
          // and tileSize*(cols+rows) tall. Example, tileSize 16, a 1x1 tile, a 70x40 image at
          // offset x 40, y 8: left = 32-40 = -8, so maxLeft 8; top = -8, so maxTop 8; right edge
          // 62 and bottom 32 stay within 64 and 32, so the other two stay 0.
          int left = 2 * this.tileSize * tileCols - offsetX;
          int top = -offsetY;
          if (left < -maxLeft) {
            maxLeft = -left;
          }
          if (top - (((tileCols < tileRows) ? tileCols : tileRows) - 1) * 2 * this.tileSize < -maxTop) {
            maxTop = (((tileCols < tileRows) ? tileCols : tileRows) - 1) * 2 * this.tileSize - top;
          }
          if (left + w > this.tileSize * 2 * (tileCols + tileRows) + maxRight) {
            maxRight = left + w - this.tileSize * 2 * (tileCols + tileRows);
          }
          if (top + h > this.tileSize * (tileCols + tileRows) + maxBottom) {
            maxBottom = top + h - this.tileSize * (tileCols + tileRows);
          }
        }
      }
      // The type word is stored after the components because image 60 can still add bit 2.
      this.tileDefs[t][0] = tileType;
      if (this.extraLeft < maxLeft) {
        this.extraLeft = maxLeft;
      }
      if (this.extraTop < maxTop) {
        this.extraTop = maxTop;
      }
      if (this.extraRight < maxRight) {
        this.extraRight = maxRight;
      }
      if (this.extraBottom < maxBottom) {
        this.extraBottom = maxBottom;
      }
    }

    // Map layout: byte 0 names the descriptor, bytes 1-2 and 3-4 hold width and height (high byte
    // first), then one byte per cell in row-major order.
    int dataPos = 1;

    int width = mapData[1] << 8 | mapData[2];
    dataPos += 2;

    int height = mapData[3] << 8 | mapData[4];
    dataPos += 2;

    this.mapCols = width;
    this.mapRows = height;
    this.pixelWidth = this.mapCols * this.tileSize;
    this.pixelHeight = this.mapRows * this.tileSize;

    this.tiles = new int[this.mapCols * this.mapRows];
    int actorCount = 0;
    for (int row = 0; row < this.mapRows; row++) {
      for (int col = 0; col < this.mapCols; col++) {
        // A non-negative byte is a definition index; a negative byte marks no new tile here.
        int cell = mapData[dataPos++];
        int idx = this.mapCols * row + col;
        if (cell >= 0) {
          if (isMultiCell(cell)) {
            // multi-cell tile: every covered cell keeps its offset inside the tile
            int spanW = tileCols(cell);
            int spanH = tileRows(cell);
            for (int dy = 0; dy < spanH; dy++) {
              for (int dx = 0; dx < spanW; dx++) {
                int target = this.mapCols * (row + dy) + col + dx;
                this.tiles[target] = cell;
                // Column offset goes to bits 9-14 and row offset to 15-20, and bit 21 marks every
                // covered cell except the origin. Later bytes for covered cells still pass through
                // this loop and can overwrite them.
                this.tiles[target] |= dx << 9 & 0x7e00;
                this.tiles[target] |= dy << 15 & 0x1f8000;
                if (dy != 0 || dx != 0) {
                  this.tiles[target] |= 0x200000;
                }
              }
            }
          } else {
            this.tiles[idx] = cell;
          }
          // Sprite components are counted once per non-negative byte to size the actor table.
          actorCount += countComponents(cell, 1);
        } else if (this.tiles[idx] != -1 && (this.tiles[idx] & 0x200000) != 0) {
          this.tiles[idx] &= 0xFFDFFFFF;
        } else {
          this.tiles[idx] = cell;
        }
      }
    }

    // Ten spare slots sit beyond the counted actors. indexSprites sets field [1] of every unused
    // slot to -1, and handleEvent skips slots marked that way.
    this.actors = new int[actorCount + 10][3];
    indexSprites();

    // The offset rectangle's size is the projected extent of the map; its x and y are set later by
    // placement and centerView.
    this.offset = new ClipRect(0, 0, pixelX(0, this.pixelHeight), pixelY(this.pixelWidth, this.pixelHeight));

    // Sprite 9 becomes the walker, anchored at 10,42 inside its frames, and is stored in the first
    // spare definition slot.
    initSprite(9, 10, 42, tileDefCount);
    if (this.animFrame >= 0) {
      loadAnimation();
    }
      
    if (kind == 0) {
      for (int i = 0; i < this.tileDefs.length; i++) {
        // The fill tile is the first single-component plain tile whose reference equals this
        // packed value. It is drawn in place of empty or off-map cells.
        if (tileType(i) == 0 && countComponents(i, 0) == 1 && this.tileDefs[i][2] == 458796) {
          this.fillTile = i;
          break;
        }
      }
    } else {
        // Kinds other than 0 look for a different reference value by the same rule.
        for (int i = 0; i < this.tileDefs.length; i++) {
          if (tileType(i) == 0 && countComponents(i, 0) == 1 && this.tileDefs[i][2] == 131118) {
            this.fillTile = i;
            break;
          }
        }    
    }
    // Start cell and facing per kind: kind 0 at cell 89 and kind 1 at 87, both facing +y, and kind
    // 2 at 572 facing -x.
    if (kind == 0)
      placeAtIndex(89, 3);
    else if (kind == 1)
      placeAtIndex(87, 3);
    else if (kind == 2) {
      placeAtIndex(572, 2);
      // The maze spans from the column of cell 494 to the column of cell 565 over all map rows,
      // and wallTile and openTile copy whatever words cells 37 and 36 hold. With 30 columns, for
      // instance, mazeCols = 25-14+1 = 12, doorRow 18 and doorEndRow 16, so start index 216 and
      // end index 203 land on cells 565 and 494 after the mapping below.
      int doorCol = 494 % this.mapCols;
      int wallTile = this.tiles[37];
      int openTile = this.tiles[36];
      int mazeCols = 565 % this.mapCols - doorCol + 1;
      int mazeRows = this.mapRows;
      int doorRow = 565 / this.mapCols;
      int doorEndRow = 494 / this.mapCols;
      
      // A maze already held by PuzzleSession is reused, so the layout stays the same each time
      // this level is built; otherwise one is generated and read back.
      boolean[] openCells = PuzzleSession.currentMaze();
      if (openCells == null) {
        PuzzleSession.generateMaze(mazeCols, mazeRows, doorRow * mazeCols, doorEndRow * mazeCols + mazeCols - 1);
        openCells = PuzzleSession.currentMaze();
      }

      // Maze x counts leftward from the column of cell 565, so maze column 0 is the rightmost maze
      // column; open cells get openTile and the rest get wallTile.
      for (int i = 0; i < openCells.length; i++) {
        int x = i % mazeCols;
        int y = i / mazeCols;
        this.tiles[565 % this.mapCols - x + y * this.mapCols] = openCells[i] ? openTile : wallTile;
      } 
    }
    centerView();
    // These are the eight codes handleEvent acts on; release unregisters the same set.
    register((byte) 12);
    register((byte) 13);
    register((byte) 14);
    register((byte) 15);
    register((byte) 33);
    register((byte) 34);
    register((byte) 35);
    register((byte) 36);

  }

  /**
   * Creates one actor per sprite component of every non-empty cell, scanning cells in index order.
   * Slot order is therefore fixed for a given map, and the gem and key mask methods depend on
   * that.
   */
  private void indexSprites() {
    int actorSlot = 0;
    for (int cell = 0; cell < this.tiles.length; cell++) {
      if (this.tiles[cell] == -1) {
        continue;
      }
      // Covered cells of a multi-cell tile carry the origin's index, so each covered cell gets its
      // own actors.
      int tileIndex = this.tiles[cell] & 0x1FF;
      int spriteCount = countComponents(tileIndex, 1);
      if (spriteCount <= 0) {
        continue;
      }
      int[][] slots = new int[2][];
      slots[0] = new int[spriteCount];
      int spriteSlot = 0;
      for (int i = 1; i < this.tileDefs[tileIndex].length; i += 2) {
        if (componentKind(this.tileDefs[tileIndex][i]) != 1) {
          continue;
        }
        // The stored position is the component's drawing origin in projected map pixels, so
        // repaintActor only has to add the scroll offset.
        int px = actorX(cell) - extractSigned(this.tileDefs[tileIndex][i], 1023, 0);
        int py = actorY(cell) - extractSigned(this.tileDefs[tileIndex][i], 1047552, 10);
        int sprite = this.tileDefs[tileIndex][i + 1];
        // Sprite 13 starts idle and not looping. Every other sprite loops, and it animates if it
        // has more than one frame. Sprites 10 and 11 also raise keyCount and gemCount.
        if (sprite == 13) {
          setActor(actorSlot, sprite, cell, px, py, false, false);
        } else {
            if (sprite == 10) {
              ++keyCount;
            } else if (sprite == 11) {
              ++gemCount;
            }
            setActor(actorSlot, sprite, cell, px, py, true, true);
        }
        // Slots are recorded in component order; renderTile pairs them with components in that
        // same order.
        slots[0][spriteSlot++] = actorSlot++;
      }
      this.cellSprites.put(new Integer(cell), slots);
      // Bit 23 says this cell has an entry in cellSprites. onCellChange and renderTile look the
      // entry up only when the bit is set.
      this.tiles[cell] |= 0x800000;
    }
    // The remaining slots, spares included, are marked unused.
    while (actorSlot < this.actors.length) {
      this.actors[actorSlot++][1] = -1;
    }
  }

  /**
   * Decodes every frame of a sprite once into frameCache; later calls for the same sprite return
   * at once. Parts are stored in reverse of their order value, so the part with the highest order
   * comes first and is drawn first.
   */
  private void buildFrames(int sprite) {
    if (this.frameCache[sprite] != null)
      return;
    this.frameCache[sprite] = new int[Assets.frameCount(sprite)][];
    for (int f = 0; f < (this.frameCache[sprite]).length; f++) {
      // Each frame array holds a header and then one offset/tile pair per part; the header's low
      // 14 bits take the duration from two frameData bytes, low byte first.
      int partCount = Assets.frameSize(sprite, f);
      (this.frameCache[sprite][f]) = new int[partCount * 2 + 1];
      (this.frameCache[sprite][f])[0] =
          ((Assets.frameData[sprite][f][1] & 0xFF) << 8 | Assets.frameData[sprite][f][0] & 0xFF) << 0;
      (this.frameCache[sprite][f])[0] = this.frameCache[sprite][f][0] & 0x3FFF;
      int width = 0;
      int height = 0;
      for (int e = 0; e < partCount; e++) {
        int[] part = Assets.decodeEntry(sprite, f, e);
        int partX = part[1];
        int partY = part[2];
        int partSprite = part[3];
        byte flip = (byte) part[4];
        // A non-negative flip value is kept as flip+1 in bit 16 and up of the tile reference.
        if (flip >= 0) {
          partSprite |= flip + 1 << 16;
        }
        int order = part[part.length - 1];
        (this.frameCache[sprite][f])[(partCount - 1 - order) * 2 + 1] =
            partY << 16 | partX & 0xFFFF;
        (this.frameCache[sprite][f])[(partCount - 1 - order) * 2 + 2] =
            partSprite;
        // Width and height are the furthest right and bottom part edges from the frame origin,
        // packed into the header after the loop.
        int right = partX + Assets.getImageWidth(partSprite);
        int bottom = partY + Assets.getImageHeight(partSprite);
        if (width < right) {
          width = right;
        }
        if (height < bottom) {
          height = bottom;
        }
      }
      (this.frameCache[sprite][f])[0] = this.frameCache[sprite][f][0] | width << 14 & 0x7FC000;
      (this.frameCache[sprite][f])[0] = this.frameCache[sprite][f][0] | height << 23 & 0xFF800000;
    }
  }

  // reads the bit field selected by mask and sign-extends it from its top bit
  private static int extractSigned(int value, int mask, int shift) {
    // Example, mask 1023 with shift 0 on value 1020: the field's top bit, 512, is set, so sign is
    // ~1023 and the result is -4. The y field uses mask 1047552 with shift 10 in the same way.
    int field = value & mask;
    int sign = (((mask >> shift) + 1 << shift >> 1) & value) == 0 ? 0 : ~mask;
    return (sign | field) >> shift;
  }

  /**
   * Resets the actor word to the sprite with frame and tick 0, stores cell and packed position,
   * then adds the loop bit and, only for multi-frame sprites, the animating bit that handleEvent
   * needs before it advances frames.
   */
  private void setActor(int actor, int sprite, int cell, int x, int y, boolean loop, boolean animate) {
    this.actors[actor][0] = 0;
    this.actors[actor][0] = this.actors[actor][0] | sprite << 0 & 0xFF;
    setActorFrame(actor, 0);
    setActorTick(actor, 0);
    this.actors[actor][1] = cell;
    this.actors[actor][2] = x << 0 & 0xFFFF | y << 16 & 0xFFFF0000;
    if (loop)
      this.actors[actor][0] = this.actors[actor][0] | 0x10000;
    if (animate && frameCountOf(sprite) > 1)
      this.actors[actor][0] = this.actors[actor][0] | 0x20000;
  }

  /**
   * Builds the walker definition and its frames. The sprite's frames form four equal direction
   * blocks, so frame dir*frameCount+f is step f of direction dir; each selection entry starts as
   * the bare walker tile index.
   */
  private void initSprite(int sprite, int x, int y, int tile) {
    // Type 2 in bits 8-11 makes renderTile draw this tile from pathFrames at the current
    // position.
    this.tileDefs[tile] = new int[2];
    this.tileDefs[tile][0] = 0x200;
    this.tileDefs[tile][1] = sprite;
    
    this.selectedCells = new int[4];
    this.selectedTiles = new int[4];
    this.spriteHeight = -1;
    
    for (int t = 0; t < this.selectedTiles.length; t++) {
      this.selectedTiles[t] = tile & 0x1FF;
    } 
    
    int frameCount = Assets.frameCount(sprite) / 4;
    this.pathFrames = new int[4][frameCount][];
    
    for (int dir = 0; dir < 4; dir++) {
      for (int f = 0; f < frameCount; f++) {
        int frame = dir * frameCount + f;
        int partCount = Assets.frameSize(sprite, frame);
        this.pathFrames[dir][f] = new int[partCount * 2];
        for (int e = 0; e < partCount; e++) {
          int[] part = Assets.decodeEntry(sprite, frame, e);
          // Stored as anchor minus part position and subtracted again in renderTile, so a part at
          // 0,0 draws 10 pixels left of and 42 above the cell position plus the sub-cell shift.
          int partX = x - part[1];
          int partY = y - part[2];
          int partSprite = part[3];
          byte flip = (byte) part[4];
          if (flip >= 0) {
            partSprite |= flip + 1 << 16;
          }
          // Only the first part of the first frame sets spriteHeight.
          if (this.spriteHeight < 0) {
            this.spriteHeight = (short) Assets.getImageHeight(partSprite);
          }
          this.pathFrames[dir][f][e * 2] = partSprite;
          this.pathFrames[dir][f][e * 2 + 1] =
              partY << 16 | partX & 0xFFFF;
        } 
      } 
    } 
    
    this.pathStep = 0;
    this.moving = false;
  }

  /**
   * Points the overlay at part 0 of the current sprite 14 frame. The offsets are relative to the
   * screen position of the cell holding image 60: x moves left by 2*tileSize, y down by 4. The
   * image is fetched once and kept.
   */
  private void loadAnimation() {
    int offset = frameOffset(14, this.animFrame, 0);
    int tile = frameTile(14, this.animFrame, 0);
    
    int sprite = Assets.spriteIndex(tile);
    int frame = Assets.spriteSub(tile);
    
    this.animOffsetX = -(this.tileSize << 1) + (short)(offset & 0xFFFF);
    this.animOffsetY = 4 + (short)(offset >> 16);
    this.animData = Assets.imageData[sprite][frame];
    if (this.animImage == null)
      this.animImage = Assets.getImage(sprite); 
  }

  /**
   * Marks with bit 24 the cells that the walker's tileSize square overlaps, and records each one's
   * offset. Example, tileSize 16, posX 40, posY 32: 40 % 16 = 8, so the next column is covered
   * too; 32 % 16 = 0, so no second row. selectedCells becomes [c, c+1, -1, -1] and the walker tile
   * spans 2 by 1.
   */
  private void markSelection() {
    int cols = 1;
    int rows = 1;
    int index = 1;
    this.selectedCells[0] = indexOf(this.posX, this.posY);
    this.tiles[this.selectedCells[0]] = this.tiles[this.selectedCells[0]] | 0x1000000;
    if (this.posX % this.tileSize > 0) {
      cols++;
      int cell = indexOf(this.posX + this.tileSize, this.posY);
      this.tiles[cell] = this.tiles[cell] | 0x1000000;
      this.selectedCells[index] = cell;
      // Bits 9-20 are cleared before the new offset goes in, because the entry may hold an offset
      // from an earlier position.
      this.selectedTiles[index] = this.selectedTiles[index] & ~0x1FFE00;
      this.selectedTiles[index] = this.selectedTiles[index] | 0x200;
      index++;
    } 
    if (this.posY % this.tileSize > 0) {
      rows++;
      int cell = indexOf(this.posX, this.posY + this.tileSize);
      this.tiles[cell] = this.tiles[cell] | 0x1000000;
      this.selectedCells[index] = cell;
      this.selectedTiles[index] = this.selectedTiles[index] & ~0x1FFE00;
      this.selectedTiles[index] = this.selectedTiles[index] | 0x8000;
      index++;
      if (cols == 2) {
        int diagonalCell = indexOf(this.posX + this.tileSize, this.posY + this.tileSize);
        this.tiles[diagonalCell] = this.tiles[diagonalCell] | 0x1000000;
        this.selectedCells[index] = diagonalCell;
        this.selectedTiles[index] = this.selectedTiles[index] & ~0x1FFE00;
        this.selectedTiles[index] = this.selectedTiles[index] | 0x8200;
        index++;
      } 
    } 
    
    if (cols == 1 && rows == 1) {
      // On a single cell the sprite tile is not multi-cell. Otherwise its span is set to the
      // covered columns and rows, so renderTile clips each piece.
      this.tileDefs[this.selectedTiles[0] & 0x1FF][0] = this.tileDefs[this.selectedTiles[0] & 0x1FF][0] & 0xFFFFFFFE;
    } else {
      // Bits 12-17 and 18-23 are cleared before the new counts are written.
      int tile = this.selectedTiles[0] & 0x1FF;
      this.tileDefs[tile][0] = this.tileDefs[tile][0] | 0x1;
      this.tileDefs[tile][0] = this.tileDefs[tile][0] & 0xFFFC0FFF;
      this.tileDefs[tile][0] = this.tileDefs[tile][0] | cols << 12;
      this.tileDefs[tile][0] = this.tileDefs[tile][0] & 0xFF03FFFF;
      this.tileDefs[tile][0] = this.tileDefs[tile][0] | rows << 18;
    } 
    
    // -1 ends the list for every loop that reads selectedCells.
    while (index < this.selectedCells.length)
      this.selectedCells[index++] = -1; 
  }

  /**
   * Keeps the walker in view by jumping the scroll instead of following it. When the projected box
   * crosses one edge, the walker is put near the opposite edge on that axis and centred on the
   * other. Horizontally the box reaches tileSize each side; vertically it runs from spriteHeight -
   * tileSize/2 above to 1.5*tileSize below. A jump repaints the whole layer; otherwise only the
   * walker area is repainted.
   */
  private void clampView() {
    int px = pixelX(this.posX, this.posY);
    int py = pixelY(this.posX, this.posY);
    int width = this.tileSize;
    int height = this.tileSize;
    int top = this.spriteHeight - (this.tileSize >> 1);
    int bottom = this.tileSize + (this.tileSize >> 1);
    boolean moved = false;
    if (px - width < -this.offset.x) {
      // Walker past the left edge: it is placed tileSize from the right edge.
      this.offset.x = this.bounds.width - px - height;
      this.offset.y = -py + (this.bounds.height + top - bottom >> 1);
      moved = true;
    } else if (px + height > -this.offset.x + this.bounds.width) {
      // Past the right edge: placed tileSize from the left edge.
      this.offset.x = width - px;
      this.offset.y = -py + (this.bounds.height + top - bottom >> 1);
      moved = true;
    } 
    
    if (py - top < -this.offset.y) {
      // Above the view: its lower extent is put on the bottom edge.
      this.offset.y = this.bounds.height - py - bottom;
      this.offset.x = -px + (this.bounds.width + width - height >> 1);
      moved = true;
    } else if (py + bottom > -this.offset.y + this.bounds.height) {
      // Below the view: its upper extent is put on the top edge.
      this.offset.y = top - py;
      this.offset.x = -px + (this.bounds.width + width - height >> 1);
      moved = true;
    } 
    
    if (!moved) {
      repaintWalker();
    } else {
      repaint(super.layer);
    } 
  }

  /**
   * Centres the walker horizontally and sets it vertically around the middle, raised by tileSize;
   * unlike clampView it repaints nothing.
   */
  public final void centerView() {
    this.offset.x = (this.bounds.width >> 1) - pixelX(this.posX, this.posY);
    this.offset.y = (this.bounds.height + this.spriteHeight >> 1) - this.tileSize -
        pixelY(this.posX, this.posY);
  }

  /**
   * Jumps to a cell: sets a grid-aligned position, fires onCellChange for the old and new cell,
   * marks covered cells and scrolls if needed. It needs initSprite and the offset rectangle to
   * exist first.
   */
  private void placeAt(int x, int y, int direction) {
    this.direction = direction;
    this.posX = x * this.tileSize;
    this.posY = y * this.tileSize;
    
    int cell = this.currentCell;
    int next = this.currentCell = cellIndex(x, y);
    onCellChange(cell, next);
    markSelection();
    clampView();
  }

  public final void placeAtIndex(int idx, int direction) {
    placeAt(cellColumn(idx), cellRow(idx), direction);
  }

  /**
   * Moves the walker one step in a direction based on elapsed time and reports whether it could
   * move. It turns time into pixels, runs the boundary checks on each axis, then updates covered
   * cells, the current cell, the walk frame and the scroll. It returns false when both deltas end
   * at zero.
   */
  private boolean tryStep(int direction, int elapsed) {
    int dx = 0;
    int dy = 0;
    boolean tick = false;

    // elapsed time is turned into pixels at one pixel per 33 ms
    this.moveRemainder += elapsed;
    // Example: remainder 10 plus elapsed 80 gives 90, which is step 2 with remainder 24.
    int step = this.moveRemainder / 33;
    this.moveRemainder %= 33;
    // A new direction, or a start from rest, restarts the walk cycle at frame 1.
    if (this.direction != direction || !this.moving) {
      this.moveAccum = 0;
      this.pathStep = 1;
    } 

    this.direction = direction;

    // Under 33 ms there is no whole pixel, but a one-pixel probe still runs the checks; if that
    // direction is free, the method returns true without moving.
    if (step == 0) {
      step = 1;
      tick = true;
    }

    // Capping below tileSize stops one step from passing a whole cell, which the checks below rely
    // on.
    if (step >= this.tileSize)
      step = this.tileSize - 1;
    switch (direction) {
      case 0:
        dx += step;
        break;
      case 1:
        dy -= step;
        break;
      case 2:
        dx -= step;
        break;
      case 3:
        dy += step;
        break;
      default:
        return false;
    } 

    boolean edge = false;

    // The x check runs when the walker sits on a column boundary or this step would reach or cross
    // one.
    if (dx != 0 && (this.posX % this.tileSize == 0 ||
        this.posX % this.tileSize + dx <= 0 ||
        this.posX % this.tileSize + dx >= this.tileSize)) {
      edge = true;
      // Inside the map, the cells the leading edge would enter are checked. If cell1, or cell2
      // when the walker straddles two rows, gives false from isBlocked, the step is cut to land
      // exactly on the boundary, or to zero when already on it.
      if (this.posX + dx <= this.pixelWidth - this.tileSize &&
          this.posX + dx >= 0) {
        if ((this.posX + dx) % this.tileSize > 0) {
          int cell1 = indexOf((dx > 0) ? (this.posX + dx + this.tileSize) : (this.posX + dx), this.posY);
          int cell2 = (this.posY % this.tileSize > 0) ? indexOf((dx > 0) ? (this.posX + dx + this.tileSize) : (this.posX + dx), this.posY + this.tileSize) : -1;
          if (!isBlocked(cell1) || (cell2 >= 0 && !isBlocked(cell2))) {
            if (this.posX % this.tileSize != 0) {
              dx = (dx > 0) ? (this.tileSize - this.posX % this.tileSize) : -(this.posX % this.tileSize);
            } else {
              dx = 0;
              // Stopped on a boundary while straddling two rows, the walker slides along y by up
              // to step toward whichever row gives true from isBlocked, if within half a cell of
              // it. Example, tileSize 16, posX 32, posY 36, dx 3, cell1 true and cell2 false: dx
              // becomes 0, and since 36 % 16 = 4 < 8, dy becomes -3 toward cell1's row.
              if (cell2 >= 0)
                if (isBlocked(cell1) && this.posY % this.tileSize < (this.tileSize >> 1)) {
                  dy = (this.posY % this.tileSize >= step) ? -step : -(this.posY % this.tileSize);
                } else if (isBlocked(cell2) && this.tileSize - this.posY % this.tileSize < (this.tileSize >> 1)) {
                  dy = (this.posY % this.tileSize + step <= this.tileSize) ? step : (this.tileSize - this.posY % this.tileSize);
                }  
            } 
          } 
        } 
      } else {
        // Outside the map, the step is shortened to stop at the edge.
        dx = (dx > 0) ? (this.pixelWidth - this.tileSize - this.posX) : -this.posX;
      } 
    } 
    
    // The same checks for the y axis, with x and y swapped.
    if (dy != 0 && (this.posY % this.tileSize == 0 ||
        this.posY % this.tileSize + dy <= 0 ||
        this.posY % this.tileSize + dy >= this.tileSize)) {
      edge = true;
      if (this.posY + dy <= this.pixelHeight - this.tileSize &&
          this.posY + dy >= 0) {
        if ((this.posY + dy) % this.tileSize > 0) {
          int cell1 = indexOf(this.posX, (dy > 0) ? (this.posY + dy + this.tileSize) : (this.posY + dy));
          int cell2 = (this.posX % this.tileSize > 0) ? indexOf(this.posX + this.tileSize, (dy > 0) ? (this.posY + dy + this.tileSize) : (this.posY + dy)) : -1;
          if (!isBlocked(cell1) || (cell2 >= 0 && !isBlocked(cell2))) {
            if (this.posY % this.tileSize != 0) {
              dy = (dy > 0) ? (this.tileSize - this.posY % this.tileSize) : -(this.posY % this.tileSize);
            } else {
              dy = 0;
              if (cell2 >= 0)
                if (isBlocked(cell1) && this.posX % this.tileSize < (this.tileSize >> 1)) {
                  dx = (this.posX % this.tileSize >= step) ? -step : -(this.posX % this.tileSize);
                } else if (isBlocked(cell2) && this.tileSize - this.posX % this.tileSize < (this.tileSize >> 1)) {
                  dx = (this.posX % this.tileSize + step <= this.tileSize) ? step : (this.tileSize - this.posX % this.tileSize);
                }  
            } 
          } 
        } 
      } else {
        dy = (dy > 0) ? (this.pixelHeight - this.tileSize - this.posY) : -this.posY;
      } 
    } 
    
    if (dx == 0 && dy == 0)
      return false; 
    // The probe found a free direction, but not enough time has built up for a pixel yet.
    if (tick)
      return true; 
    // Crossing a boundary can change the covered set, so the old marks are cleared here and
    // rebuilt after the move.
    if (edge) {
      for (int i = 0; i < this.selectedCells.length; i++) {
        if (this.selectedCells[i] < 0) {
          break;
        }
        this.tiles[this.selectedCells[i]] = this.tiles[this.selectedCells[i]] & 0xFEFFFFFF;
      } 
    }
    
    // The old area is repainted before the move; clampView repaints the new one.
    repaintWalker();

    this.posX += dx;
    this.posY += dy;
    if (edge) {
      markSelection();
    }
    // currentCell follows the walker's centre, so cell events fire at the middle of a cell.
    int next = cellIndex((this.posX + (this.tileSize >> 1)) / this.tileSize, (this.posY + (this.tileSize >> 1)) / this.tileSize);
    if (this.currentCell != next) {
      int curr = this.currentCell;
      this.currentCell = next;
      onCellChange(curr, next);
    } 
    
    // Each 100 ms of movement advances the walk frame, skipping frame 0, the standing pose, when
    // the cycle wraps.
    this.moveAccum += elapsed;
    if (this.moveAccum >= 100) {
      this.moveAccum -= 100;
      this.pathStep = (this.pathStep + 1) % this.pathFrames[this.direction].length;
      if (this.pathStep == 0)
        this.pathStep++; 
    } 
    
    clampView();
    return true;
  }

  /**
   * Returns the walker to the standing frame and drops leftover time; does nothing when it is
   * already still.
   */
  private void stopMoving() {
    if (!this.moving)
      return;

    this.moving = false;
    this.pathStep = 0;
    this.moveRemainder = 0;
    this.moveAccum = 0;
    repaintWalker();
  }

  /**
   * Codes 12-15 and 33-36 map pairwise onto the same four directions; any other code gives -1.
   */
  private static int keyToDirection(int keyCode) {
    switch (keyCode) {
      case 12:
      case 33:
        return 1;
    
      case 13:
      case 34:
        return 3;
    
      case 14:
      case 35:
        return 0;
      case 15:
      case 36:
        return 2;
    } 
    return -1;
  }

  /**
   * Repaints the walker's box in widget coordinates: the full 4*tileSize diamond width, from
   * spriteHeight above its projected point to 2*tileSize below it.
   */
  private void repaintWalker() {
    repaintRegion(new ClipRect(this.bounds.x + pixelX(this.posX, this.posY) - (this.tileSize << 1) + this.offset.x, this.bounds.y + pixelY(this.posX, this.posY) - this.spriteHeight + this.offset.y, this.tileSize << 2, this.spriteHeight + (this.tileSize << 1)));
  }

  /**
   * Fires events on leaving and entering cells. Leaving a hazard sends 79 and entering one sends
   * 78, where hazards depend on cell index and difficulty. Then each not-yet-done actor in the
   * entered cell sends 81 for sprite 10 or 80 for sprite 11, and is marked done so it is no longer
   * drawn.
   */
  private void onCellChange(int previous, int next) {
    if (isHazard(previous))
      ViewStack.markPressed(79); 
    if (isHazard(next))
      ViewStack.markPressed(78); 
    if (!hasSprites(this.tiles[next]))
      return; 
    int[][] sprites = (int[][])this.cellSprites.get(new Integer(next));
    if (sprites[0] == null || sprites[0].length <= 0) {
      return;
    }
    for (int i = 0; i < sprites[0].length; i++) {
      int slot = sprites[0][i];
      if ((this.actors[slot][0] & 0x40000) != 0) {
        continue;
      }
      int sprite = actorType(slot);
      if (sprite == 10) {
        ViewStack.markPressed(81);
        clearTrigger(slot, true);
        repaintActor(slot);
        continue;
      } 
      if (sprite == 11) {
        ViewStack.markPressed(80);
        clearTrigger(slot, true);
        repaintActor(slot);
      } 
    } 
  }

  /**
   * Stops and jumps one cell opposite the facing while keeping the facing; for example, facing 0
   * (+x) moves to currentCell - 1.
   */
  public final void stepBack() {
    stopMoving();
    
    int idx = -1;
    switch (direction) {
      case 0:
        idx = currentCell - 1;
        break;
      case 1:
        idx = currentCell + mapCols;
        break;
      case 2:
        idx = currentCell + 1;
        break;
      case 3:
        idx = currentCell - mapCols;
        break;
    } 
    
    placeAtIndex(idx, direction);
  }

  public final void activate() {
    // Steps the part drawn over the image-60 tile on to the next frame of animation 14; the last
    // frame stays. The caller repaints.
    if (this.animFrame >= 0 && this.animFrame < frameCountOf(14) - 1) {
      this.animFrame++;
      loadAnimation();
    }
  }

  // isometric projection of map coordinates
  private int pixelX(int x, int y) {
    // Example, pixelWidth 160 and map point 32,48: pixelX = 2*(160+48-32) = 352 and pixelY = 80.
    // Raising x moves a point left and down on screen; raising y moves it right and down.
    return pixelWidth + y - x << 1;
  }

  private static int pixelY(int x, int y) {
    return x + y;
  }

  private int actorX(int cell) {
    return pixelX(cellColumn(cell) * tileSize, cellRow(cell) * tileSize);
  }

  private int actorY(int cell) {
    return pixelY(cellColumn(cell) * tileSize, cellRow(cell) * tileSize);
  }

  private int cellIndex(int c, int r) {
    return r * mapCols + c;
  }

  /**
   * Converts map pixels to a cell index by truncating division, so x 35 with tileSize 16 is column
   * 2.
   */
  private int indexOf(int x, int y) {
    return y / tileSize * mapCols + x / tileSize;
  }

  private int cellColumn(int index) {
    return index % mapCols;
  }

  private int cellRow(int index) {
    return index / mapCols;
  }

  private static boolean hasSprites(int tile) {
    return ((tile & 0x800000) == 0) ? false : true;
  }

  /**
   * Reads bit 1 of the cell's definition; in tryStep a false result is what stops movement into a
   * cell.
   */
  private boolean isBlocked(int cell) {
    return isSolid(tiles[cell] & 0x1FF);
  }

  /**
   * Checks a cell index against fixed lists chosen by PuzzleSession.difficulty; difficulties 2 and
   * 3 share one list, and any other difficulty gives false. Index -1 from before the first
   * placement is in no list.
   */
  private static boolean isHazard(int cell) {
    switch (PuzzleSession.difficulty) {
      case 0:
        switch (cell) {
          case 42:
          case 102:
          case 216:
          case 263:
          case 567:
          case 630:
          case 631:
          case 720:
          case 846:
          case 885:
          case 886:
            return true;
        } 
        return false;
      case 1:
        switch (cell) {
          case 40:
          case 101:
          case 147:
          case 150:
          case 171:
          case 197:
          case 219:
          case 235:
          case 265:
          case 427:
          case 429:
          case 475:
          case 535:
          case 538:
          case 585:
          case 630:
          case 631:
          case 765:
          case 813:
          case 859:
          case 1017:
          case 1065:
            return true;
        } 
        return false;
      case 2:
      case 3:
        switch (cell) {
          case 483:
          case 493:
          case 494:
          case 565:
          case 566:
          case 575:
            return true;
        } 
        return false;
    } 
    return false;
  }

  private boolean isMultiCell(int index) {
    return ((tileDefs[index][0] & 0x1) != 0) ? true : false;
  }

  /**
   * Indexes outside tileDefs give false.
   */
  private boolean isSolid(int index) {
    if (index < 0 || index >= tileDefs.length) {
      return false;
    }
    return ((tileDefs[index][0] & 0x2) != 0) ? true : false;
  }

  /**
   * Counts components of one kind; only kind-0 definitions are examined, so any other kind gives
   * 0.
   */
  private int countComponents(int index, int kind) {
    int count = 0;
    switch (tileType(index)) {
      case 0:
        for (int i = 1; i < tileDefs[index].length; i += 2) {
          if (componentKind(tileDefs[index][i]) == kind)
            ++count; 
        } 
        break;
    } 
    return count;
  }

  private static int componentKind(int offset) {
    return (offset & 0x300000) >> 20;
  }

  private int tileCols(int idx) {
    return (tileDefs[idx][0] & 0x3F000) >> 12;
  }

  private int tileRows(int idx) {
    return (tileDefs[idx][0] & 0xFC0000) >> 18;
  }

  private int tileType(int idx) {
    return (tileDefs[idx][0] & 0xF00) >> 8;
  }

  private int frameCountOf(int sprite) {
    if (frameCache[sprite] != null) {
      return frameCache[sprite].length;
    }
    return Assets.frameCount(sprite);
  }

  /**
   * Frame duration, compared with elapsed milliseconds in handleEvent: taken from the cache if
   * decoded, otherwise read straight from frameData as a signed 16-bit value.
   */
  private int frameLength(int sprite, int frame) {
    if (frameCache[sprite] != null) {
      return frameCache[sprite][frame][0] & 0x3FFF;
    }
    return (short)((short)((Assets.frameData[sprite][frame][1] & 0xFF) << 8) |
                   (short)(Assets.frameData[sprite][frame][0] & 0xFF));
  }

  /**
   * Size exists only for decoded sprites; an undecoded one reports 0, which gives repaintActor an
   * empty area.
   */
  private int frameWidth(int sprite, int frame) {
    if (frameCache[sprite] == null) {
      return 0;
    }
    return (frameCache[sprite][frame][0] & 0x7FC000) >> 14;
  }

  private int frameHeight(int sprite, int frame) {
    if (frameCache[sprite] == null) {
      return 0;
    }
    return (frameCache[sprite][frame][0] & 0xFF800000) >> 23;
  }

  private int maxFrameWidth(int sprite) {
    int width = 0;
    int frames = frameCountOf(sprite);
    for (int f = 0; f < frames; f++) {
      int w = frameWidth(sprite, f);
      if (w > width) {
        width = w;
      }
    } 
    return width;
  }

  private int maxFrameHeight(int sprite) {
    int height = 0;
    int frames = frameCountOf(sprite);
    for (int f = 0; f < frames; f++) {
      int h = frameHeight(sprite, f);
      if (h > height) {
        height = h;
      }
    } 
    return height;
  }

  private int framePartCount(int sprite, int frame) {
    if (frameCache[sprite] != null) {
      return frameCache[sprite][frame].length >> 1;
    }
    return Assets.frameSize(sprite, frame);
  }

  /**
   * Cached frames keep part i at 2*i+1 for the offset and 2*i+2 for the tile; undecoded sprites
   * are decoded from Assets on each call.
   */
  private int frameTile(int sprite, int frame, int index) {
    if (frameCache[sprite] != null) {
      return frameCache[sprite][frame][index + 1 << 1];
    }
    int[] part = Assets.decodeEntry(sprite, frame, index);
    int tile = part[3];
    byte flip = (byte)part[4];
    if (flip >= 0) {
      tile |= flip + 1 << 16;
    }
    return tile;
  }

  private int frameOffset(int sprite, int frame, int index) {
    if (frameCache[sprite] != null) {
      return frameCache[sprite][frame][(index << 1) + 1];
    }
    int[] part = Assets.decodeEntry(sprite, frame, index);
    return part[2] << 16 | part[1] & 0xFFFF;
  }

  private int actorType(int actor) {
    return (actors[actor][0] & 0xFF) >> 0;
  }

  /**
   * The tick sits in the top 13 bits and is read with a sign-extending shift.
   */
  private int actorTick(int actor) {
    return (actors[actor][0] & 0xFFF80000) >> 19;
  }

  private void setActorTick(int actor, int tick) {
    actors[actor][0] = actors[actor][0] & 0x7FFFF;
    actors[actor][0] = actors[actor][0] | tick << 19 & 0xFFF80000;
  }

  private int actorFrame(int actor) {
    return (actors[actor][0] & 0xFF00) >> 8;
  }

  private void setActorFrame(int actor, int frame) {
    actors[actor][0] = actors[actor][0] & 0xFFFF00FF;
    actors[actor][0] = actors[actor][0] | frame << 8 & 0xFF00;
  }

  /**
   * Bit 17 means the actor's frames advance in handleEvent.
   */
  private boolean isTriggered(int actor) {
    return ((actors[actor][0] & 0x20000) != 0) ? true : false;
  }

  private boolean isDone(int actor) {
    return ((actors[actor][0] & 0x40000) != 0) ? true : false;
  }

  /**
   * Stops animation; a true collected flag also sets bit 18, which hides the actor and is what the
   * mask getters report.
   */
  private void clearTrigger(int actor, boolean collected) {
    actors[actor][0] = actors[actor][0] & 0xFFFDFFFF;
    if (collected) markDone(actor);
  }

  private void markDone(int actor) {
      actors[actor][0] |= 0x40000;    
  }
  /**
   * Bit n is set when the n-th sprite-11 actor in slot order is done. Example: sprite-11 actors in
   * slots 2, 5 and 9 with only slot 5 done give mask 2.
   */
  public final int getGemMask() {
    int mask = 0;
    int index = 0;
    for (int i = 0; i < actors.length && actors[i] != null; i++) {
      if (actorType(i) == 11) {
        if (isDone(i))
          mask |= 1 << index; 
        index++;
      } 
    } 
    return mask;
  }

  /**
   * Same as getGemMask, for sprite-10 actors.
   */
  public final int getKeyMask() {
    int mask = 0;
    int index = 0;
    for (int i = 0; i < actors.length && actors[i] != null; i++) {
      if (actorType(i) == 10) {
        if (isDone(i))
          mask |= 1 << index; 
        index++;
      } 
    } 
    return mask;
  }

  /**
   * Marks done each sprite-11 actor whose bit is set, counting in the same order as getGemMask;
   * actors whose bit is clear are left as they are, so this only adds marks.
   */
  public final void setGemMask(int mask) {
    int index = 0;
    for (int i = 0; i < this.actors.length; i++) {
      if (this.actors[i] == null) {
        break;
      }
      if (actorType(i) != 11) {
        continue;
      }
      if ((mask & 1 << index) != 0)
        clearTrigger(i, true); 
      index++;
    } 
  }

  /**
   * Same as setGemMask, for sprite-10 actors.
   */
  public final void setKeyMask(int mask) {
    int index = 0;
    for (int i = 0; i < this.actors.length; i++) {
      if (this.actors[i] == null) {
        break;
      }
      if (actorType(i) != 10) {
        continue;
      }
      if ((mask & 1 << index) != 0)
        clearTrigger(i, true); 
      index++;
    } 
  }

  /**
   * Paints the clip region: clears it to black, turns it into a map-space scan area widened by the
   * overhang margins, then draws cells row by row down the screen.
   */
  public final void paintShape(Graphics g) {
    this.clipArea.setFromClip(g);
    g.setColor(0);
    g.fillRect(this.clipArea.x, this.clipArea.y,
                  this.clipArea.width, this.clipArea.height);
    
    int left = this.clipArea.x - this.bounds.x - this.offset.x;
    int top = this.clipArea.y - this.bounds.y - this.offset.y;
    int right = left + this.clipArea.width;
    int bottom = top + this.clipArea.height;
    // Each side takes the opposite margin, because a cell left of the clip can reach into it by up
    // to extraRight, and likewise for the other sides.
    left -= this.extraRight;
    top -= this.extraBottom;
    right += this.extraLeft;
    bottom += this.extraTop;
    
    // first map cell touching the clip, rounded down to a tile boundary
    int x = pixelX(0, 0);
    int y = top >> 1;
    int factor = tileSize << 1;
    // This inverts the projection: map x = Y/2 - (X - 2*pixelWidth)/4 and map y = Y/2 + (X -
    // 2*pixelWidth)/4, with the second moved back by one tile.
    int row = y - (left - x >> 2);
    // Rounds down to a tile multiple; a negative value off a boundary loses one more tile, so -5
    // with tileSize 16 becomes -16.
    int startX = row - row % tileSize + ((row < 0 && row % tileSize != 0) ? -(factor / 2) : 0);
    row = y + (left - x >> 2) - tileSize;
    int startY = row - row % tileSize + ((row < 0 && row % tileSize != 0) ? -(factor / 2) : 0);
    int px = pixelX(startX, startY);
    int py = pixelY(startX, startY);
    int off = 0;
    // Cells per row and row count; rows are doubled because each 2*tileSize band holds two
    // staggered rows.
    int cols = (right - px + tileSize * 6 - 1) / (tileSize << 2);
    int rows = (bottom - py + tileSize * 2 - 1) / (tileSize << 1);
    rows <<= 1;
    
    // Each inner step adds tileSize to y and takes it from x, keeping screen y and moving
    // 4*tileSize right. Each outer step alternately adds to y and then to x, moving one tileSize
    // down and 2*tileSize right, then left.
    do {
      px = startX;
      py = startY;
      int c = cols;
      do {
        renderCell(g, px, py);
        py += tileSize;
        px -= this.tileSize;
      } while (--c != 0);
      off = (off == 0) ? 1 : 0;
      if (off != 0) {
        startY += tileSize;
        continue;
      } 
      startX += tileSize;
    } while (--rows != 0);
  }

  /**
   * Draws one cell at map pixel x, y: the fill tile when off the map or empty, otherwise its
   * definition, then any overlay list, then the walker piece when bit 24 is set.
   */
  private void renderCell(Graphics g, int x, int y) {
    int screenX = this.bounds.x + this.offset.x + pixelX(x, y);
    int screenY = this.bounds.y + this.offset.y + pixelY(x, y);
    if (x < 0 || x >= this.pixelWidth || y < 0 || y >= this.pixelHeight) {
      if (this.fillTile >= 0)
        renderTile(g, this.fillTile, screenX, screenY, -1); 
      return;
    } 
    int cell = indexOf(x, y);
    
    int tile = this.tiles[cell];
    if (tile == -1) {
      if (this.fillTile >= 0)
        renderTile(g, this.fillTile, screenX, screenY, -1);
    } else {
      renderTile(g, tile, screenX, screenY, cell);
      if ((tile & 0x400000) != 0) {
        int[][] sprites = (int[][])this.cellSprites.get(
            new Integer(cell));
        if (sprites[1] != null && sprites[1].length > 0) {
          for (int i = 0; i < sprites[1].length && 
              sprites[1][i] != -1; i++)
            renderTile(g, sprites[1][i], screenX, screenY, -1); 
        } 
      } 
      
      // Bit 21 here means renderTile already drew the walker beneath this cell's sprites; clearing
      // it skips a second walker draw and leaves the cell ready for the next paint.
      if ((tile & 0x1000000) != 0) {
        if ((this.tiles[cell] & 0x200000) != 0) {
          this.tiles[cell] = this.tiles[cell] & 0xFFDFFFFF;
          return;
        } 
        for (int i = 0; i < this.selectedCells.length; i++) {
          if (this.selectedCells[i] < 0) {
            break;
          }
          if (this.selectedCells[i] == cell) {
            renderTile(g, this.selectedTiles[i], screenX, screenY, -1);
            break;
          } 
        } 
      } 
    } 
  }

  /**
   * Draws one definition at a screen position; cell is -1 for fill, overlay and walker pieces,
   * which have no actors. Multi-cell definitions are clipped to this cell's strip, kind 0 draws
   * its component list, and kind 2 draws the walker.
   */
  private void renderTile(Graphics g, int tile, int x, int y, int cell) {
    int index = tile & 0x1FF;
    
    int left = 0;
    int top = 0;
    
    if ((tileDefs[index][0] & 0x1) != 0) {
      // multi-cell tile: clip to the part that belongs to this cell
      int maxLeft = ((tileDefs[index][0] & 0x3F000) >> 12) - 1;
      int maxTop = ((tileDefs[index][0] & 0xFC0000) >> 18) - 1;
      left = (tile & 0x7E00) >> 9;
      top = (tile & 0x1F8000) >> 15;
      int clipLeft = -1;
      int clipRight = -1;
      // Only cells in the last column or last row draw. Each draws the whole tile clipped at its
      // own diamond's middle (2*tileSize) or outer edge (4*tileSize), with -1 leaving that side at
      // the clip area, so the pieces join along the far edges. Interior cells return without
      // drawing.
      if (left == maxLeft && top == 0 && maxTop > 0) {
        clipRight = this.tileSize << 1;
      } else if (left == 0 && top == maxTop && maxLeft > 0) {
        clipLeft = this.tileSize << 1;
      } else if (left == maxLeft && top == maxTop) {
        if (maxTop > 0) {
          clipLeft = 0;
        }
        if (maxLeft > 0) {
          clipRight = this.tileSize << 2;
        }
      } else if (left == maxLeft) {
        clipLeft = 0;
        clipRight = this.tileSize << 1;
      } else if (top == maxTop) {
        clipLeft = this.tileSize << 1;
        clipRight = this.tileSize << 2;
      } else {
        return;
      } 
      
      int maxX = -1;
      int minX = -1;
      if (clipLeft < 0) {
        minX = this.clipArea.x;
      } else {
        minX = x - (this.tileSize << 1) + clipLeft;
      } 
      if (clipRight < 0) {
        maxX = this.clipArea.getMaxX();
      } else {
        maxX = x - (this.tileSize << 1) + clipRight;
      } 
      
      g.clipRect(minX, this.clipArea.y, maxX - minX,
                    this.clipArea.height);
    } 
    
    // Moves back to the origin cell's screen position. Example, tileSize 16, left 1, top 0: baseX
    // = x + 32 and baseY = y - 16.
    int baseX = x - ((top - left) * this.tileSize << 1);
    int baseY = y - (top + left) * this.tileSize;
    
    int[] tileDef = this.tileDefs[index];
    int[] sprites = null;
    switch ((this.tileDefs[index][0] & 0xF00) >> 8) {
      case 0:
        // Actor slots for this cell, used up in component order.
        if (hasSprites(tile)) {
          sprites = ((int[][])this.cellSprites.get(new Integer(cell)))[0];
        } 
        
        for (int comp = 1, slot = 0; comp < tileDef.length; 
            comp++) {
          int type = (tileDef[comp++] & 0x300000) >> 20;
          int clipX = baseX - 
            extractSigned(tileDef[comp - 1], 1023, 0);
          int clipY = baseY - 
            extractSigned(tileDef[comp - 1], 1047552, 10);
          if (type == 0) {
            int tileSprite = Assets.spriteIndex(tileDef[comp]);
            int frame = Assets.spriteSub(tileDef[comp]);
            try {
              // Draws only when the top-left lies inside the clip or the image box meets it. A
              // negative frame draws a whole image anchored top-left; otherwise a frame strip is
              // drawn through PngDecoder. Exceptions are caught so the remaining components still
              // draw.
              if ((clipX >= this.clipArea.x && 
                  clipX < this.clipArea.getMaxX() && clipY >= this.clipArea.y && 
                  clipY < this.clipArea.getMaxY()) || this.clipArea
                .intersectsBounds(clipX, clipY, 
                  (frame < 0) ? Assets.getImageWidth(tileSprite) : Assets.tileWidth(tileSprite, frame), 
                  (frame < 0) ? Assets.getImageHeight(tileSprite) : Assets.tileHeight(tileSprite, frame)))
                if (frame < 0) {
                  g.drawImage(Assets.getImage(tileSprite), 
                      clipX, clipY, 20);
                } else {
                  byte[] imageFrames = Assets.imageData[tileSprite][frame];
                  PngDecoder.drawFrames(g, 
                      Assets.getImage(tileSprite), imageFrames, 
                      clipX, clipY);
                }  
            } catch (Exception exception) {}
            // The sprite 14 overlay is placed from this cell's x and y, not from the origin's.
            if (tileSprite == 60 && (this.tileDefs[index][0] & 0x4) != 0) {
              PngDecoder.drawFrames(g, this.animImage, 
                  this.animData, x + this.animOffsetX, 
                  y + this.animOffsetY);
            }
          } else if (type == 1) {

            // If the walker covers this cell, it is drawn before the sprite so the sprite lands on
            // top, and bit 21 tells renderCell not to draw it again.
            if ((tile & 0x1000000) != 0)
              for (int i = 0; i < this.selectedCells.length; i++) {
                if (this.selectedCells[i] < 0) {
                  break;
                }
                if (this.selectedCells[i] == cell) {
                  renderTile(g, this.selectedTiles[i], 
                      x, y, -1);
                  this.tiles[cell] = this.tiles[cell] | 0x200000;
                  break;
                } 
              }  
            int tileSprite = tileDef[comp];
            int actor = sprites[slot++];
            int frame = actorFrame(actor);
            // A done actor ends the component loop, so components after it in this definition are
            // not drawn either.
            if (isDone(actor)) 
              break;
            int partCount = framePartCount(tileSprite, frame);
            for (int e = 0; e < partCount; e++) {
              int offset = frameOffset(tileSprite, frame, e);
              int tileData = frameTile(tileSprite, frame, e);
              
              // Part offsets are signed 16-bit x and y from the component origin.
              int screenX = clipX + (short)(offset & 0xFFFF);
              int screenY = clipY + (short)(offset >> 16);
              int tileSpr = Assets.spriteIndex(tileData);
              int tileFrame = Assets.spriteSub(tileData);
              try {
                if ((screenX >= this.clipArea.x && 
                    screenX < this.clipArea.getMaxX() && screenY >= this.clipArea.y && 
                    screenY < this.clipArea.getMaxY()) || this.clipArea
                  .intersectsBounds(screenX, screenY, 
                    (tileFrame < 0) ? Assets.getImageWidth(tileSpr) : Assets.tileWidth(tileSpr, tileFrame), 
                    (tileFrame < 0) ? Assets.getImageHeight(tileSpr) : Assets.tileHeight(tileSpr, tileFrame)))
                  if (tileFrame < 0) {
                    g.drawImage(Assets.getImage(tileSpr), 
                        screenX, screenY, 20);
                  } else {
                    byte[] imageFrames = Assets.imageData[tileSpr][tileFrame];
                    PngDecoder.drawFrames(g, 
                        Assets.getImage(tileSpr), imageFrames, 
                        screenX, screenY);
                  }  
              } catch (Exception exception) {}
            } 
            // The door animation starts only when the required count equals gemCount and the door
            // is near the visible area.
            if (tileSprite == 13 && 
              !isTriggered(actor) && actorFrame(actor) == 0 && PuzzleSession.slotCells[PuzzleSession.currentSlot][PuzzleSession.difficulty][4] == gemCount && 
              x > this.clipArea.x - (this.tileSize << 1) && 
              x < this.clipArea.x + this.clipArea.width + (this.tileSize << 1) && 
              y > this.clipArea.y - (this.tileSize << 1) && 
              y < this.clipArea.y + this.clipArea.height + (this.tileSize << 1))
              this.actors[actor][0] |= 0x20000;
          } 
        }  break;
      
      // The current direction and walk step select the frame; dx and dy add the sub-cell position
      // through the same projection as pixelX and pixelY. For example, posX % 16 = 4 and posY % 16
      // = 0 give dx -8 and dy 4.
      case 2:
        int frameLength = this.pathFrames[this.direction][this.pathStep].length >> 1;
        int dx = (this.posY % this.tileSize - this.posX % this.tileSize) << 1;
        int dy = this.posY % this.tileSize + this.posX % this.tileSize;
        for (int f = 0; f < frameLength; f++) {
          int tileSprite = Assets.spriteIndex(this.pathFrames[this.direction][this.pathStep][f * 2]);
          int frame = Assets.spriteSub(this.pathFrames[this.direction][this.pathStep][f * 2]);
          int clipX = baseX - (short)(this.pathFrames[this.direction][this.pathStep][f * 2 + 1] & 0xFFFF) + dx;
          int clipY = baseY - (short)(this.pathFrames[this.direction][this.pathStep][f * 2 + 1] >> 16) + dy;
          try {
            if ((clipX >= this.clipArea.x && 
                clipX < this.clipArea.getMaxX() && clipY >= this.clipArea.y &&
                clipY < this.clipArea.getMaxY()) || this.clipArea
              .intersectsBounds(clipX, clipY, 
                (frame < 0) ? Assets.getImageWidth(tileSprite) : Assets.tileWidth(tileSprite, frame), 
                (frame < 0) ? Assets.getImageHeight(tileSprite) : Assets.tileHeight(tileSprite, frame))) {
              if (frame < 0) {
                g.drawImage(Assets.getImage(tileSprite), clipX, clipY, 
                    20);
              } else {
                byte[] imageFrames = Assets.imageData[tileSprite][frame];
                PngDecoder.drawFrames(g, Assets.getImage(tileSprite), 
                    imageFrames, clipX, clipY);
              } 
            }
          } catch (Exception exception) {}
        } 
        break;
    } 
    
    // Restores the clip captured in paintShape after a multi-cell strip clip.
    if (isMultiCell(index))
      this.clipArea.applyClip(g); 
  }

  /**
   * Handles one key event and also treats it as a clock tick. Movement codes try a step, a
   * matching code from 33-36 stops movement, and any other code keeps walking in the current
   * direction. Then each triggered actor in a used slot advances by the elapsed time.
   */
  public final void handleEvent(byte keyCode) {
    long time = System.currentTimeMillis();
    int elapsed = 0;
    if (this.lastTime != 0)
      elapsed = (int)(time - this.lastTime); 

    if (keyCode == 14 || keyCode == 15 || keyCode == 12 || keyCode == 13) {
      int direction = keyToDirection(keyCode);
      // Turning repaints the old facing before tryStep draws the new one.
      if (this.direction != direction) {
        repaintWalker(); 
      }
      if (tryStep(direction, elapsed)) {
        this.moving = true;
      } else if (this.moving) {
        stopMoving();
      } else {
        // Blocked while at rest: the standing frame is kept.
        this.pathStep = 0;
      } 
    } else if (keyCode == 35 || keyCode == 36 || keyCode == 33 || keyCode == 34) {
      if (direction == keyToDirection(keyCode)) {
        stopMoving();
      }
    } else if (this.moving && 
      !tryStep(this.direction, elapsed)) {
      stopMoving();
    } 
    
    if (elapsed != 0 && this.actors != null) {
      for (int actor = 0; actor < this.actors.length; actor++) {
        if (this.actors[actor][1] != -1 && isTriggered(actor)) {
          int sprite = (this.actors[actor][0] & 0xFF) >> 0;
          int tick = actorTick(actor);
          int frame = actorFrame(actor);
          int frameLength = frameLength(sprite, frame);
          int frameCount = frameCountOf(sprite);
          tick += elapsed;
          // When the tick reaches the frame duration, it restarts at 0 and the leftover time is
          // dropped: duration 120, tick 100 and elapsed 50 give frame+1 and tick 0.
          if (tick >= frameLength) {
            tick = 0;
            frame++;
            boolean finished = false;

            // After the last frame, a looping actor wraps to 0; a non-looping one stops animating
            // and keeps its last frame, as the sprite 13 door set up in indexSprites does.
            if (frame == frameCount) {
              if ((this.actors[actor][0] & 0x10000) != 0) {
                frame = 0;
              } else {
                clearTrigger(actor, false);
                finished = true;
              } 
            }
            if (!finished) {
              setActorFrame(actor, frame);
              repaintActor(actor);
            }
          } 
          
          setActorTick(actor, tick);
        } 
      } 
    } 
    
    this.lastTime = time;
  }

  /**
   * Repaints the box of an actor's current frame, using its stored position plus the scroll, only
   * when that box overlaps the widget.
   */
  private void repaintActor(int actor) {
    int sprite = actorType(actor);
    int frame = actorFrame(actor);
    int actorX = (short)((this.actors[actor][2] & 0xFFFF) >>
                         0) + this.offset.x;
    int actorY = (short)((this.actors[actor][2] & 0xFFFF0000) >>
                         16) + this.offset.y;
    int width = frameWidth(sprite, frame);
    int height = frameHeight(sprite, frame);
    if (actorX + width > 0 && actorX < this.bounds.width && actorY + height > 0 &&
      actorY < this.bounds.height)
      repaintRegion(new ClipRect(this.bounds.x + actorX, this.bounds.y + actorY, width, height)); 
  }

  /**
   * Drops the level data and unregisters the key codes that loadLevel registered.
   */
  public final void release() {
      tiles = null;
      for (int i = 0; i < this.tileDefs.length; i++)
        this.tileDefs[i] = null;  
      this.tileDefs = null;
      this.cellSprites.clear();
      this.cellSprites = null;
      this.actors = null;
    
      unregister((byte) 12);
      unregister((byte) 13);
      unregister((byte) 14);
      unregister((byte) 15);
      unregister((byte) 33);
      unregister((byte) 34);
      unregister((byte) 35);
      unregister((byte) 36); 
  }
}
