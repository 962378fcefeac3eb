/**
 * Shared mutable game state held in static fields for the whole program.
 */
public final class GameState {
    public static byte selectedItem = 0;
    public static byte previousItem = 0;

    /**
     * One level per slot. The tables below are indexed in parallel, so each row of levelSpriteIds
     * pairs with the row of levelFrameIds at the same position and has the same length.
     */
    public static byte[] slotLevels = new byte[9];

    public static int[][] levelSpriteIds = new int[][]{
        new int[0],
        new int[]{15, 14, 20, 13},
        new int[0],
        new int[]{16, 17, 18, 19, 21},
        new int[]{11, 12},
        new int[0],
        new int[]{22, 23},
        new int[]{29, 28},
        new int[]{29, 28},
    };
    public static byte[][] levelFrameIds = new byte[][]{
        new byte[0],
        new byte[]{19, 27, 20, 23},
        new byte[0],
        new byte[]{27, 27, 27, 27, 27},
        new byte[]{26, 26},
        new byte[0],
        new byte[]{20, 20},
        new byte[]{19, 19},
        new byte[]{23, 23},
    };

    public static byte currentScene;
    public static int scrollOffset;
    public static int timerTicks;
    public static int phaseCounter;
    public static int stageNumber;

    /**
     * -1 is used as "none" in this field and in the other -1 defaults below.
     */
    public static byte pendingCommand = -1;

    public static byte[][] mapTiles;
    public static int[] itemCodes = new int[]{26, 11, 7, 27};

    public static byte[][][] animationFrames;
    public static int playerX;
    public static int playerY;
    public static Widget soundPlayer;
    public static boolean soundMuted = false;
    public static short cameraX;
    public static short cameraY;

    public static byte lastInput = -1;
    public static boolean gameOver;
    public static int bonusPoints;
    public static int highlightIndex = -1;
    public static int mapWidth;
    public static int mapHeight;
    public static int coinCount;
    public static int keyCount;
    public static boolean showHud;
    public static int focusIndex = -1;

    public static short spawnX;
    public static short spawnY;
    public static boolean isPaused = false;
    public static int frameCounter;
    public static int ammoCount;
    public static boolean isSelecting;
    public static boolean isDirty;
    public static int heartCount;
    public static ClipRect viewport;
    public static int selectedSlot = -1;
    public static int nextScene = -1;
    public static int pendingScene = -1;
    public static int elapsedTime;
    /**
     * Soft keys of the next message, set by Loader.setPending after pushScreen; -1 is a blank side.
     */
    public static int nextLeftKey = -1;
    public static int nextRightKey = -1;
    /**
     * Style of the open message frame (low 7 bits of its flags); 2 keeps the background.
     */
    public static int messageStyle;
}
