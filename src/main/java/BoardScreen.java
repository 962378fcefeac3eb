import javax.microedition.lcdui.Graphics;

public final class BoardScreen extends Panel {
	private static final int SCORE_QUOTA_OFFSET = 3;
	private static final int SCORE_MULTIPLIER_BASE = 9;
	private static final int SCORE_MULTIPLIER_CAP = 14;

	private static final int BOARD_SIZE = 6;
	private static final int NUM_COLORS = 5;

	private static final int STATE_IDLE = 0;
	private static final int STATE_CLEARING = 1;
	private static final int STATE_SCORING = 2;

	private static final int COL_CURRENT_X = 0; // Current pixel X for column
	private static final int COL_TARGET_X = 1;  // Target pixel X for column

	private int cellWidth;
	private int cellHeight;

	private int gapX;    // Horizontal gap between cells
	private int gapY;    // Vertical gap between cells
	private int boardX;  // Board pixel X origin (includes centering offset)
	private int boardY;  // Board pixel Y origin
	private int stepX;   // Total horizontal stride (cellWidth + gapX)
	private int stepY;   // Total vertical stride (cellHeight + gapY)

	private int digitOffsetX0; // X offset centering a '0'-wide glyph in a cell
	private int digitOffsetY;  // Y offset for digit text
	private int digitOffsetX1; // X offset centering a '1'-wide glyph in a cell
	private int textX0;        // Board X plus digitOffsetX0
	private int textY;         // Board Y plus digitOffsetY
	private int textX1;        // Board X plus digitOffsetX1

	private int slideOffset; // Horizontal sliding board offset

	private int cursorBaseX; // Base X pixel position for cursor tile
	private int cursorBaseY; // Base Y pixel position for cursor tile
	private byte cursorRow;     // Cursor row index (0-5)
	private byte cursorCol;     // Cursor column index (0-5)
	private byte slideSpeed;    // Sprite sliding speed per tick
	private byte state;         // Current game state (STATE_IDLE/CLEARING/SCORING)
	private int phase;          // Animation phase within state
	private int tick;           // Internal tick counter

	private boolean settled;  // Whether falling sprites have reached their final positions
	private boolean finished; // Whether animation sequence is complete

	private byte[][] grid = new byte[BOARD_SIZE][BOARD_SIZE];  // Cell values (-1=empty)
	private byte[][] marks = new byte[BOARD_SIZE][BOARD_SIZE]; // Mark values (-1=empty, -2=visited/cleared)

	private static byte baseRows = 2; // Initial piece height for board generation
	private static byte baseCols = 3; // Initial piece width for board generation
	private byte rows = baseRows; // Current piece height (decreases during generation)
	private byte cols = baseCols; // Current piece width (decreases during generation)
	/**
	 * The array is allocated at the starting 2x3 size. When rows and cols shrink, only its
	 * top-left part is used.
	 */
	private byte[][] piece = new byte[rows][cols]; // Stored piece template
	private byte pieceCount;     // Count of randomly filled cells in the piece

	private byte[][] adjacency;       // Region adjacency matrix
	private byte[][] edgePairs;       // Pairs of adjacent regions that got the same color
	private byte edgeCount;           // Number of recorded conflict pairs
	private byte nodeCount;           // Number of regions
	private byte[] colorLabel;        // Per-region color assignment
	private byte colorCount;          // Count of distinct colors in use
	private byte fallingCount;        // Count of cells that have to fall after a clear

	private int[][] sprites;          // Falling cells: [x, currentY, startY, targetY, value]
	private int[][] columnX = new int[BOARD_SIZE][3]; // Per column: [currentX, targetX, speed]

	public BoardScreen(ClipRect clip) {
		super(clip);
		cellWidth = Assets.tileWidth(90, Assets.spriteSub(65626));
		cellHeight = Assets.tileHeight(90, Assets.spriteSub(65626));
		int spanW = clip.width - cellWidth * BOARD_SIZE; // Horizontal space left after all board cells
		// Example: clip width 176 and cellWidth 24 give spanW 32 and gapX 3.
		gapX = spanW / (BOARD_SIZE + 1) - 1; // Horizontal gap between cells
		gapY = (clip.height - cellHeight * BOARD_SIZE) / (BOARD_SIZE + 1); // Vertical gap between cells
		// The shift binds after the subtraction, giving half the width left over by cells and
		// inner gaps. With the numbers above, the offset is 8 and the right margin is 9.
		boardX = clip.x + (spanW - (BOARD_SIZE - 1) * gapX >> 1); // Centers the grid horizontally
		boardY = clip.y + gapY; // Starts one gap below the clip origin
		stepX = gapX + cellWidth; // Horizontal stride per cell
		stepY = gapY + cellHeight; // Vertical stride per cell
		digitOffsetX0 = (cellWidth - BitmapFont.charWidth('0', 6)) / 2; // Centers a '0'-wide glyph in the cell
		digitOffsetX1 = (cellWidth - BitmapFont.charWidth('1', 6)) / 2; // Centers a '1'-wide glyph in the cell
		digitOffsetY = (cellHeight - BitmapFont.lineHeight(6)) / 2; // Centers the text line vertically in the cell
		textX0 = boardX + digitOffsetX0;
		textX1 = boardX + digitOffsetX1;
		textY = boardY + digitOffsetY;
		int cursorWidth = Assets.tileWidth(90, Assets.spriteSub(131162)); // Cursor tile width
		int cursorHeight = Assets.tileHeight(90, Assets.spriteSub(131162)); // Cursor tile height
		cursorBaseX = boardX - (cursorWidth - cellWidth) / 2; // Cursor tile centered horizontally over the cell
		cursorBaseY = boardY - (cursorHeight - cellHeight) / 2; // Cursor tile centered vertically over the cell
		// The same step moves columns sideways in animateSpread.
		slideSpeed = (byte) (cellHeight * 100 / 100); // Sprite sliding velocity per tick
		slideOffset = 0; // Horizontal sliding board offset in pixels, initially zero
		cursorRow = 3; // Initial cursor row index
		cursorCol = 2; // Initial cursor column index
		register((byte) 12); // Up
		register((byte) 13); // Down
		register((byte) 14); // Left
		register((byte) 15); // Right
		register((byte) 65); // Select

		rows = baseRows;
		cols = baseCols;
		clearGrid(grid);
		clearGrid(marks);
		// With the 2x3 start piece this is row 4 and column 3. The row stays fixed while the
		// column walks left and wraps.
		byte startR = (byte) (BOARD_SIZE - rows); // Piece placed flush with the bottom of the grid
		byte startC = (byte) (BOARD_SIZE - cols); // Piece placed flush with the right edge of the grid
		byte nextId = 10; // Region ids start at 10
		fillPiece((byte) 10);
		while (placePiece(startR, startC)) { // Push pieces in row-wise while they still fit
			nextId++;
			fillPiece(nextId);
			if (--startC < 0)
				startC = (byte) (BOARD_SIZE - cols); // Wrap back to the right edge
		}
		settleLeft();
		placePieceInColumns(startR, (byte) 0);
		byte nextTag = (byte) (nextId + 1);
		fillPiece(nextTag);
		for (byte col = (byte) (BOARD_SIZE - cols); col >= 0; col--) { // Push pieces in column-wise from the right
			for (byte row = (byte) (BOARD_SIZE - rows); placePieceInColumns(row, col); row--) {
				nextTag++;
				fillPiece(nextTag);
			}
		}
		settleLeft();
		int toggle = 1; // Alternates between shrinking the piece and repeating with the same size
		// fillPiece writes at rows - 2 and cols - 2, so the piece must stay at least 2x2. The loop
		// and the refill stop before a dimension reaches 1.
		while (cols > 1 && rows > 1) { // Keep filling the left column with ever smaller pieces
			for (byte row = (byte) (BOARD_SIZE - rows); placePieceInColumns(row, (byte) 0); row--) {
				nextTag++;
				fillPiece(nextTag);
				if (toggle != 0) {
					settleLeft();
				}
			}
			if (toggle != 0) { // Shrink the piece along its larger dimension
				if (cols >= rows)
					cols--;
				else
					rows--;
				if (cols > 1 && rows > 1)
					fillPiece(nextTag); // Refill the template for the new dimensions
				toggle = 0;
			} else {
				toggle = 1;
			}
		}
		for (int col = 0; col < BOARD_SIZE; col++) { // Turn remaining empty cells into new regions or merge them with the cell below
			byte vertCount = 0; // Empty cells in rows 0-4 of this column
			for (int row = BOARD_SIZE - 2; row >= 0; row--) {
				if (grid[row][col] == -1)
					vertCount++;
			}
			byte horizCount = 0; // Consecutive empty cells in the top row starting at this column
			for (int c = col; c < BOARD_SIZE && grid[0][c] == -1; c++) {
				horizCount++;
			}
			// An empty top cell of this column is counted in both runs, hence the minus one.
			if (vertCount + horizCount - 1 >= 3) { // Both runs together form one new region
				for (int row = BOARD_SIZE - 2; row >= 0; row--) {
					if (grid[row][col] == -1)
						grid[row][col] = nextTag;
				}
				for (int c = col + 1; c < BOARD_SIZE && grid[0][c] == -1; c++) {
					grid[0][c] = nextTag;
				}
				nextTag++;
			} else if (vertCount >= 3) { // Vertical empties form a new region
				for (int row = BOARD_SIZE - 2; row >= 0; row--) {
					if (grid[row][col] == -1)
						grid[row][col] = nextTag;
				}
				nextTag++;
			} else if (horizCount >= 3) { // Horizontal empties form a new region
				for (int c = col; c < BOARD_SIZE && grid[0][c] == -1; c++) {
					grid[0][c] = nextTag;
				}
				nextTag++;
			}
			// Scanning bottom up lets a stack of empties take the id of the first filled cell
			// beneath it.
			for (int row = BOARD_SIZE - 2; row >= 0; row--) { // Remaining empty cells join the region below them
				if (grid[row][col] == -1)
					grid[row][col] = grid[row + 1][col];
			}
		}

		// A region id minus 10 is its node index, so ids 10 up to nextTag - 1 map to nodes.
		adjacency = new byte[nextTag - 10][nextTag - 10]; // One node per region id
		for (int r = 0; r < BOARD_SIZE; r++) { // Link each cell's region with the regions of its four neighbors
			for (int c = 0; c < BOARD_SIZE; c++) {
				if (c < BOARD_SIZE - 1) { // Right neighbor
					adjacency[grid[r][c] - 10][grid[r][c + 1] - 10] = 1;
				}
				if (r < BOARD_SIZE - 1) { // Bottom neighbor
					adjacency[grid[r][c] - 10][grid[r + 1][c] - 10] = 1;
				}
				if (c > 0) { // Left neighbor
					adjacency[grid[r][c] - 10][grid[r][c - 1] - 10] = 1;
				}
				if (r > 0) { // Top neighbor
					adjacency[grid[r][c] - 10][grid[r - 1][c] - 10] = 1;
				}
			}
		}
		// Cells of one region neighbor each other and set the diagonal. colorNode must not treat a
		// region as its own neighbor.
		for (int idx = 0; idx < nextTag - 10; idx++) {
			adjacency[idx][idx] = 0; // A region is not adjacent to itself
		}
		nodeCount = (byte) (nextTag - 10);
		colorLabel = new byte[nodeCount];
		if (nodeCount > NUM_COLORS) { // More regions than colors: color the adjacency graph
			edgePairs = new byte[nodeCount * nodeCount >> 1][2];
			edgeCount = 0;
			for (int node = 0; node < nodeCount; node++) {
				colorLabel[node] = -1; // Unassigned
			}
			// Colors 0 and 1 belong to the alternating pass, so clash resolution adds colors from
			// 2 upward.
			colorCount = 2;
			colorNode((byte) 0, (byte) 0, (byte) 1, (byte) 0); // Alternate colors 0 and 1 starting from node 0
			resolveColorClashes();
			// Moving a node to a color no other node holds creates no clash. This only spreads the
			// board over more colors, up to NUM_COLORS.
			for (byte node = 0; node < nodeCount; node++) { // Spread equal colors over further colors up to NUM_COLORS
				for (int other = node + 1; other < nodeCount; other++) {
					if (colorLabel[other] == colorLabel[node]) {
						if (colorCount < NUM_COLORS) {
							colorLabel[other] = colorCount;
							colorCount++;
						}
					}
				}
				if (colorCount >= NUM_COLORS) {
					break;
				}
			}
		} else {
			for (byte node = 0; node < nodeCount; node++) { // Few regions: each region gets its own color
				colorLabel[node] = node;
			}
		}
		byte[] colorIds = new byte[colorCount];
		for (byte ci = 0; ci < colorIds.length; ci++) {
			colorIds[ci] = ci; // Sequential color IDs (0, 1, 2, ...)
		}
		// The labels index the shuffled table, so they must run from 0 to colorCount - 1.
		byte[] permuted = PuzzleSession.permuteBytes(colorIds); // Shuffle the colors
		for (int node = 0; node < colorLabel.length; node++) {
			colorLabel[node] = permuted[colorLabel[node]];
		}
		for (int node = 0; node < colorLabel.length; node++) { // Colors start at 1
			// Values of 1 and up stay apart from -1 for empty and -2 for visited.
			colorLabel[node]++;
		}
		for (int r = 0; r < BOARD_SIZE; r++) { // Replace region ids by their colors
			for (int c = 0; c < BOARD_SIZE; c++) {
				grid[r][c] = colorLabel[grid[r][c] - 10];
			}
		}
	}

	// Recursive graph coloring: assigns alternating colors to connected nodes
	// Adjacent nodes that end up with the same color are recorded for later resolution
	private void colorNode(byte node, byte color, byte altColor, byte parent) {
		// A node is colored before its neighbors are visited, so each node is entered once and the
		// recursion is at most nodeCount deep.
		colorLabel[node] = color;
		for (byte other = 0; other < nodeCount; other++) {
			// The parent always holds the other color, so skipping it loses no clash.
			if (other == parent || adjacency[node][other] != 1)
				continue;
			if (colorLabel[other] != -1) {
				if (colorLabel[other] == colorLabel[node]) {
					edgePairs[edgeCount][0] = node;
					edgePairs[edgeCount][1] = other;
					edgeCount++;
				}
			} else {
				colorNode(other, altColor, color, node); // Color the neighbor with the swapped colors
			}
		}
	}

	// For each recorded conflict, give the first node a color from 2 upward that none of its neighbors has,
	// or a new color if every existing one is taken
	private void resolveColorClashes() {
		for (int edge = 0; edge < edgeCount; edge++) {
			// Recoloring the first node of an earlier pair may already have separated this pair.
			if (colorLabel[edgePairs[edge][0]] != colorLabel[edgePairs[edge][1]])
				continue; // Already resolved
			int found = 0;
			for (byte color = 2; color < colorCount; color++) {
				int clash = 0;
				for (int other = 0; other < nodeCount; other++) {
					if (adjacency[edgePairs[edge][0]][other] == 1 && colorLabel[other] == color) {
						clash = 1;
						break;
					}
				}
				if (clash == 0) {
					colorLabel[edgePairs[edge][0]] = color;
					found = 1;
					break;
				}
			}
			if (found == 0)
				colorLabel[edgePairs[edge][0]] = colorCount++;
		}
	}

	// Clear the grid to all -1 (empty) values
	private static void clearGrid(byte[][] grid) {
		for (int r = 0; r < BOARD_SIZE; r++) {
			for (int c = 0; c < BOARD_SIZE; c++) {
				grid[r][c] = -1;
			}
		}
	}

	// Fill piece template with value randomly for procedural puzzle generation
	private void fillPiece(byte value) {
		// Only the random cells are counted, not the three forced ones.
		pieceCount = 0;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				if (Rng.nextBoolean()) {
					piece[r][c] = value;
					pieceCount++;
				} else {
					piece[r][c] = -1;
				}
			}
		}
		settleRight();
		settleVertical();
		// The settle steps packed the random cells toward this corner. The forced L gives every
		// piece at least three cells.
		piece[rows - 1][cols - 1] = value; // Ensure the bottom-right corner is filled
		piece[rows - 2][cols - 1] = value; // and the cell above it
		piece[rows - 1][cols - 2] = value; // and the cell left of it
	}

	// For each column, move filled cells down over empty ones
	private void settleVertical() {
		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows - 1; row++) {
				if (piece[row + 1][col] != -1)
					continue;
				for (int shift = row + 1; shift > 0; shift--) {
					piece[shift][col] = piece[shift - 1][col];
				}
				piece[0][col] = -1;
			}
		}
	}

	// For each row, move filled cells right over empty ones
	private void settleRight() {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols - 1; col++) {
				if (piece[row][col + 1] != -1)
					continue;
				for (int shift = col + 1; shift > 0; shift--) {
					piece[row][shift] = piece[row][shift - 1];
				}
				piece[row][0] = -1;
			}
		}
	}

	// For each row, move filled cells left over empty ones
	private void settleLeft() {
		for (int row = 0; row < rows; row++) {
			for (int col = cols - 1; col > 0; col--) {
				if (piece[row][col - 1] != -1)
					continue;
				for (int shift = col - 1; shift < cols - 1; shift++) {
					piece[row][shift] = piece[row][shift + 1];
				}
				piece[row][cols - 1] = -1;
			}
		}
	}

	// Push the piece into the grid rows starting at startRow, shifting the grid contents left
	private boolean placePiece(byte startRow, byte startCol) {
		// filled stays positive when a piece row has more cells than the empty cells in its grid
		// row.
		for (int row = 0; row < rows; row++) { // Fits only if each grid row has enough empty cells
			byte filled = 0;
			for (int col = 0; col < cols; col++) {
				if (piece[row][col] != -1)
					filled++;
			}
			for (int col = 0; col < BOARD_SIZE; col++) {
				if (grid[startRow + row][col] == -1)
					filled--;
			}
			if (filled > 0)
				return false;
		}
		int maxFilled = 0; // Largest number of filled cells in a piece row
		for (int row = 0; row < rows; row++) {
			int filled = 0;
			for (int col = 0; col < cols; col++) {
				if (piece[row][col] != -1)
					filled++;
			}
			if (filled > maxFilled) {
				maxFilled = filled;
			}
		}
		// Each shift moves columns 0 up to startCol + cols - 1 one step left, overwriting column
		// 0.
		for (int shift = 0; shift < maxFilled; shift++) { // Shift the affected grid rows left maxFilled times
			for (int row = startRow; row < startRow + rows; row++) {
				for (int col = 0; col < startCol + cols - 1; col++) {
					grid[row][col] = grid[row][col + 1];
				}
			}
		}
		for (int row = 0; row < rows; row++) { // Copy the rightmost maxFilled piece columns into the grid
			for (int col = cols - maxFilled; col < cols; col++) {
				grid[startRow + row][startCol + col] = piece[row][col];
			}
		}
		return true;
	}

	// Push the piece into the grid columns starting at startCol, shifting the grid contents up
	private boolean placePieceInColumns(byte startRow, byte startCol) {
		byte[] colCounts = new byte[cols]; // Filled piece cells per column
		for (int col = 0; col < cols; col++) {
			byte filled = 0;
			for (int row = 0; row < rows; row++) {
				if (piece[row][col] != -1)
					filled++;
			}
			colCounts[col] = filled;
			for (int row = 0; row < BOARD_SIZE; row++) { // Fits only if the grid column has enough empty cells
				if (grid[row][startCol + col] == -1)
					filled--;
			}
			if (filled > 0)
				return false;
		}
		// Each grid column moves up by its piece column's cell count, making room for the piece
		// cells copied next.
		for (int col = startCol; col < startCol + cols; col++) { // Shift each grid column up by its piece column's cell count
			for (int row = 0; row < startRow + rows - colCounts[col - startCol]; row++) {
				grid[row][col] = grid[row + colCounts[col - startCol]][col];
			}
		}
		for (int row = 0; row < rows; row++) { // Copy all non-empty piece cells into the grid
			for (int col = 0; col < cols; col++) {
				if (piece[row][col] != -1)
					grid[startRow + row][startCol + col] = piece[row][col];
			}
		}
		return true;
	}

	// Flood-fill to count connected cells of the same value (4-directional), marking them with -2
	private byte countRun(byte row, byte col) {
		// -2 is the only visited flag, so marks must hold no stale -2 before the first call. The
		// recursion is at most 36 cells deep.
		byte run = 1; // Count current cell
		// Marking before recursing keeps a cell from being counted twice around a loop of equal
		// neighbors.
		marks[row][col] = -2; // Mark current cell as visited
		if (row > 0 && marks[row - 1][col] != -2 && grid[row - 1][col] == grid[row][col])
			run = (byte) (1 + countRun((byte) (row - 1), col));
		if (row < 5 && marks[row + 1][col] != -2 && grid[row + 1][col] == grid[row][col])
			run += countRun((byte) (row + 1), col);
		if (col > 0 && marks[row][col - 1] != -2 && grid[row][col - 1] == grid[row][col])
			run += countRun(row, (byte) (col - 1));
		if (col < 5 && marks[row][col + 1] != -2 && grid[row][col + 1] == grid[row][col])
			run += countRun(row, (byte) (col + 1));
		return run;
	}

	// Clear all marked grid cells (-2) to -1 (empty)
	private void clearMarked() {
		for (int r = 0; r < BOARD_SIZE; r++) {
			for (int c = 0; c < BOARD_SIZE; c++) {
				if (marks[r][c] == -2) {
					grid[r][c] = -1;
				}
			}
		}
	}

	// Move the cells above cleared cells out of the grid into marks and count the filled ones
	private void collectMarked() {
		// This runs after clearMarked, so marked cells are already empty. Every unmarked cell at
		// or above a column's lowest marked cell is lifted into marks and emptied in the grid.
		// Only the filled ones are counted.
		fallingCount = 0;
		for (int col = 0; col < BOARD_SIZE; col++) {
			int row = 5; // Find the lowest marked cell in this column, scanning from bottom up
			int found = 0;
			for (; row >= 0; row--) {
				if (marks[row][col] == -2) {
					found = 1;
					break;
				}
			}
			if (found == 0) // Only columns with at least one marked cell
				continue;
			for (int r = row; r >= 0; r--) {
				if (marks[r][col] != -2) {
					if (grid[r][col] != -1) {
						fallingCount++;
					}
					marks[r][col] = grid[r][col];
					grid[r][col] = -1;
				}
			}
		}
	}

	// Build the falling sprite list from the cells moved into marks
	private void buildSprites() {
		// Entries with marks > -1 are exactly the cells counted in fallingCount, so the array is
		// filled to its end.
		sprites = new int[fallingCount][5]; // Each entry is [x, currentY, startY, targetY, value]
		byte spriteIdx = 0;
		for (int col = 0; col < BOARD_SIZE; col++) {
			byte gapCount = 0; // Cleared cells below in this column
			for (int row = 5; row >= 0; row--) {
				if (marks[row][col] > -1) {
					sprites[spriteIdx][0] = boardX + col * stepX;
					sprites[spriteIdx][1] = boardY + row * stepY;
					sprites[spriteIdx][2] = boardY + row * stepY;
					// Rows are visited bottom up, so gapCount holds the cleared cells below.
					// Example: if rows 5 and 4 were cleared, the cell from row 3 lands on row 5.
					sprites[spriteIdx][3] = boardY + (row + gapCount) * stepY; // Falls down by gapCount rows
					sprites[spriteIdx][4] = marks[row][col];
					spriteIdx++;
				} else if (marks[row][col] == -2) {
					gapCount++;
				}
			}
		}
	}

	// Move each falling sprite down by slideSpeed pixels until it reaches its target position
	private void slideSprites() {
		int moving = 0; // Whether any sprite was still away from its target this tick
		for (int i = 0; i < fallingCount; i++) {
			// Sprites only move down, and the clamp lands them exactly on the target, so equality
			// means arrival.
			if (sprites[i][1] == sprites[i][3])
				continue;
			moving = 1;
			sprites[i][1] += slideSpeed;
			if (sprites[i][1] > sprites[i][3])
				sprites[i][1] = sprites[i][3]; // Do not overshoot the target
		}
		// The fall counts as done only on a tick where nothing moved, one tick after the last
		// sprite landed.
		if (moving == 0) {
			settled = true;
			restoreMarked();
			if (!computeSpread()) {
				finished = true; // No horizontal movement needed
			}
		}
	}

	// Compute the horizontal column movement when the bottom row has empty cells
	// Returns true if some filled column has to move
	private boolean computeSpread() {
		// Index 0 counts empty bottom cells at or left of the column, and index 1 counts those
		// right of it.
		int[][] shifts = new int[BOARD_SIZE][2]; // Per column: [empty columns at or right of it, empty columns right of it]
		for (int col = 0; col < BOARD_SIZE; col++) {
			// Start positions include slideOffset, so they match where paintShape drew the
			// columns. Targets below are absolute and count every empty column, including ones
			// from earlier clears.
			columnX[col][COL_CURRENT_X] = slideOffset + boardX + col * stepX;
			if (grid[BOARD_SIZE - 1][col] == -1) {
				for (int c = 0; c < col; c++) {
					shifts[c][1]++;
				}
				for (int c = col; c < BOARD_SIZE; c++) {
					shifts[c][0]++;
				}
			}
		}
		for (int col = 0; col < BOARD_SIZE; col++) { // Target X positions and per-tick direction
			// Each empty column to the right adds half a stride, and each empty column at or to
			// the left subtracts half a stride. This closes the gaps and keeps the board centered.
			// Example with column 2 empty: column 0 moves stepX/2 right and column 3 moves stepX/2
			// left.
			columnX[col][COL_TARGET_X] = (shifts[col][1] - shifts[col][0]) * stepX / 2 + boardX + col * stepX;
			if (columnX[col][COL_TARGET_X] > columnX[col][COL_CURRENT_X]) {
				columnX[col][2] = slideSpeed;
			} else if (columnX[col][COL_TARGET_X] < columnX[col][COL_CURRENT_X]) {
				columnX[col][2] = -slideSpeed;
			} else {
				columnX[col][2] = 0;
			}
		}
		for (int col = 0; col < BOARD_SIZE; col++) {
			if (grid[BOARD_SIZE - 1][col] != -1 && columnX[col][COL_TARGET_X] != columnX[col][COL_CURRENT_X]) {
				return true;
			}
		}
		return false;
	}

	// Write the cells held in marks back into the grid, moved down over the cleared cells
	private void restoreMarked() {
		for (int col = 0; col < BOARD_SIZE; col++) {
			int row = 5; // Lowest cleared cell in this column
			int found = 0;
			for (; row >= 0; row--) {
				if (marks[row][col] == -2) {
					found = 1;
					break;
				}
			}
			int gap = 0; // Cleared cells passed so far in this column
			if (found == 0) // Skip columns with no cleared cells
				continue;
			for (int r = row; r >= 0; r--) {
				if (marks[r][col] > -1) {
					// Each value drops by gap rows, the same target buildSprites gave its sprite.
					// A -1 entry is skipped and not counted as a gap.
					grid[r + gap][col] = marks[r][col];
				} else {
					gap++;
				}
			}
		}
	}

	// Remove empty columns by shifting the columns left of them right, then center the board
	private void packColumnsRight() {
		// Scanning left to right moves every empty column to the left edge, and filled columns
		// keep their order.
		for (int col = 0; col < BOARD_SIZE; col++) {
			// Filled cells rest on the bottom after each fall, so an empty bottom cell means the
			// whole column is empty.
			if (grid[BOARD_SIZE - 1][col] == -1) { // An empty bottom cell means an empty column
				for (int r = 0; r < BOARD_SIZE; r++) {
					for (int c = col; c > 0; c--) {
						grid[r][c] = grid[r][c - 1];
					}
				}
				for (int r = 0; r < BOARD_SIZE; r++) { // Leftmost column becomes empty
					grid[r][0] = -1;
				}
			}
		}
		slideOffset = 0;
		byte emptyCols = 0;
		for (int col = 0; col < BOARD_SIZE; col++) {
			if (grid[BOARD_SIZE - 1][col] == -1)
				emptyCols++;
		}
		// This matches the targets of computeSpread. With one empty column, old column 0 now sits
		// in column 1, and boardX + stepX - stepX/2 is where it slid to.
		slideOffset -= emptyCols * stepX / 2; // Center the remaining columns
	}

	// If cursor landed on an empty cell, find the nearest non-empty cell (down then right)
	private void moveCursorToPiece() {
		if (grid[cursorRow][cursorCol] != -1) {
			return;
		}
		for (byte r = cursorRow; r < BOARD_SIZE; r++) {
			if (grid[r][cursorCol] != -1) {
				cursorRow = r;
				return;
			}
		}
		// Empty columns are at the left after packColumnsRight, so scanning right finds a filled
		// column whenever one is left. On an empty board the cursor stays on an empty cell.
		cursorRow = BOARD_SIZE - 1; // No cells below: bottom row
		while (grid[cursorRow][cursorCol] == -1 && cursorCol < 5) {
			cursorCol++;
		}
	}

	// Animate horizontal spread: move each column toward its target X position
	private void animateSpread() {
		int moving = 0;
		for (int col = 0; col < BOARD_SIZE; col++) {
			if (columnX[col][COL_CURRENT_X] != columnX[col][COL_TARGET_X] && grid[BOARD_SIZE - 1][col] != -1) {
				columnX[col][COL_CURRENT_X] += columnX[col][2];
				moving = 1;
			}
			if (columnX[col][2] < 0 && columnX[col][COL_CURRENT_X] < columnX[col][COL_TARGET_X]) { // Snap after overshooting leftward
				columnX[col][COL_CURRENT_X] = columnX[col][COL_TARGET_X];
			}
			if (columnX[col][2] > 0 && columnX[col][COL_CURRENT_X] > columnX[col][COL_TARGET_X]) { // Snap after overshooting rightward
				columnX[col][COL_CURRENT_X] = columnX[col][COL_TARGET_X];
			}
		}
		if (moving == 0) {
			finished = true;
		}
	}

	// Check board status: if empty, or if no connected group of 3+ is left, switch to STATE_SCORING
	private void checkBoard() {
		int empty = 1;
		for (int r = 0; r < BOARD_SIZE; r++) {
			for (int c = 0; c < BOARD_SIZE; c++) {
				if (grid[r][c] != -1)
					empty = 0;
			}
		}
		if (empty != 0) {
			ViewStack.markPressed(77);
			state = STATE_SCORING;
			return;
		}
		for (int r = 0; r < BOARD_SIZE; r++) {
			for (int c = 0; c < BOARD_SIZE; c++) {
				// Empty cells stay -1 and are skipped. The -2 marks countRun leaves behind make
				// each group count once.
				marks[r][c] = grid[r][c];
			}
		}
		int found = 0; // Whether a connected group of 3 or more exists
		for (byte row = 0; row < BOARD_SIZE; row++) {
			for (byte col = 0; col < BOARD_SIZE; col++) {
				if (marks[row][col] > -1 && countRun(row, col) >= 3) {
					found = 1;
				}
			}
		}
		if (found == 0) { // No moves left
			ViewStack.markPressed(77);
			state = STATE_SCORING;
			return;
		}
	}

	public final void refresh() {
		CMIDlet.canvas.setSoftKeys(71, 79);
	}

	// Advances the clearing animation by one step; returns the area to repaint, or null
	public final ClipRect step() {
		// bounds is returned on every clearing step; null means there is nothing to repaint.
		if (state == STATE_CLEARING) {
			tick++;
			if (tick % 1 == 0) {
				phase++;
				// Phases 1 and 2 show and then hide the cursor. The group is removed on phase 3,
				// and the fall starts on phase 4.
				if (phase == 3) { // Remove the group and prepare the falling sprites
					clearMarked();
					collectMarked();
					buildSprites();
				}
				if (phase > 3 && !settled) {
					slideSprites();
				}
				if (settled && !finished) {
					animateSpread();
				}
				// When slideSprites finds nothing to spread, it sets finished in the same call, so
				// the clear ends on that tick.
				if (finished) {
					state = STATE_IDLE;
					// This has to run before moveCursorToPiece, whose rightward search expects the
					// empty columns at the left edge.
					packColumnsRight();
					moveCursorToPiece();
					checkBoard();
				}
				return bounds;
			}
		} else {
			return null;
		}
		return null;
	}

	// Draw the board cells, the cursor and the clearing animation
	public final void paintShape(Graphics graphics) {
		// During the fall the grid holds only the cells that stay put, drawn under the sprites.
		// During the spread, columns are drawn at columnX instead.
		if (!settled || finished) { // Static board cells
			for (int row = 0; row < BOARD_SIZE; row++) {
				for (int col = 0; col < BOARD_SIZE; col++) {
					if (grid[row][col] == -1)
						continue;
					PngDecoder.drawFrames(graphics, Assets.getImage(90), Assets.imageData[90][0], slideOffset + boardX + col * stepX, boardY + row * stepY);
					BitmapFont.drawText(Text.formatInt(grid[row][col]), slideOffset + (grid[row][col] != 1 ? textX0 : textX1) + col * stepX, textY + row * stepY, graphics, 6); // Value 1 uses the '1' glyph offset
				}
			}
		}
		if (state == STATE_IDLE) {
			PngDecoder.drawFrames(graphics, Assets.getImage(90), Assets.imageData[90][1], slideOffset + cursorBaseX + cursorCol * stepX, cursorBaseY + cursorRow * stepY); // Cursor
			return;
		}
		if (state == STATE_CLEARING) {
			if (phase < 3) {
				if (phase >= 1 && phase < 2) { // Cursor shown only in phase 1
					PngDecoder.drawFrames(graphics, Assets.getImage(90), Assets.imageData[90][1], slideOffset + cursorBaseX + cursorCol * stepX, cursorBaseY + cursorRow * stepY);
					return;
				}
			} else {
				if (!settled || finished) { // Falling sprites
					for (int i = 0; i < fallingCount; i++) {
						PngDecoder.drawFrames(graphics, Assets.getImage(90), Assets.imageData[90][0], slideOffset + sprites[i][0], sprites[i][1]);
						// Sprite coordinates are absolute pixels, so the plain digit offsets are
						// used rather than textX0 and textY.
						BitmapFont.drawText(Text.formatInt(sprites[i][4]), slideOffset + (sprites[i][4] != 1 ? digitOffsetX0 : digitOffsetX1) + sprites[i][0], digitOffsetY + sprites[i][1], graphics, 6);
					}
					return;
				}
				for (int row = 0; row < BOARD_SIZE; row++) { // Cells at the animated column positions
					for (int col = 0; col < BOARD_SIZE; col++) {
						if (grid[row][col] != -1) {
							PngDecoder.drawFrames(graphics, Assets.getImage(90), Assets.imageData[90][0], columnX[col][COL_CURRENT_X], boardY + row * stepY);
							// columnX already holds boardX and slideOffset, and textX0 holds
							// boardX too, so boardX is subtracted once.
							BitmapFont.drawText(Text.formatInt(grid[row][col]), columnX[col][COL_CURRENT_X] - boardX + (grid[row][col] != 1 ? textX0 : textX1), textY + row * stepY, graphics, 6);
						}
					}
				}
			}
		}
	}

	public final void handleEvent(byte key) {
		if (state != STATE_IDLE) // Input is only handled while idle
			return;
		switch (key) {
			case 12: // Up, only onto an occupied cell
				if (cursorRow > 0 && grid[cursorRow - 1][cursorCol] != -1) {
					cursorRow--;
				}
				break;
			case 13: // Down, only onto an occupied cell
				if (cursorRow < BOARD_SIZE - 1 && grid[cursorRow + 1][cursorCol] != -1) {
					cursorRow++;
				}
				break;
			case 14: // Left, only onto an occupied cell
				if (cursorCol > 0 && grid[cursorRow][cursorCol - 1] != -1) {
					cursorCol--;
				}
				break;
			case 15: // Right, only onto an occupied cell
				if (cursorCol < BOARD_SIZE - 1 && grid[cursorRow][cursorCol + 1] != -1) {
					cursorCol++;
				}
				break;
			case 65: // Select: clear the group at the cursor if it has 3 or more cells
				// countRun treats -2 as visited, so marks left by an earlier check or clear must
				// be reset.
				clearGrid(marks);
				byte runLength;
				if ((runLength = countRun(cursorRow, cursorCol)) >= 3) {
					state = STATE_CLEARING;
					phase = 0;
					settled = false;
					finished = false;
					// The score is added when the group is selected, before the clear animation
					// runs.
					Panel.addToRoundScore(scoreFor(runLength));
				}
				break;
		}
		repaint(super.layer);
	}

	private static int scoreFor(int count) {
		// Score: count * (count + 6) below 14, count * 14 from 14 on
		int multiplier;
		// Example: 3 cells score 3 * 9 = 27, 5 cells score 5 * 11 = 55, and 20 cells score 20 * 14
		// = 280.
		if (count < SCORE_MULTIPLIER_CAP)
			multiplier = SCORE_MULTIPLIER_BASE + count - SCORE_QUOTA_OFFSET;
		else
			multiplier = SCORE_MULTIPLIER_CAP;
		return count * multiplier;
	}

	// Unregister the input keys
	public final void release() {
		// These are the same five keys the constructor registers.
		unregister((byte) 12);
		unregister((byte) 13);
		unregister((byte) 14);
		unregister((byte) 15);
		unregister((byte) 65);
	}
}
