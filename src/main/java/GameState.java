/**
 * Shared mutable game state held in static fields for the whole program, and the screen
 * switching that Loader inherits.
 */
public abstract class GameState {
    public static byte menuIndex = 0;
    public static byte menuRow = 0;

    /**
     * The cursor row kept per list menu. The tables below are indexed in parallel, so each row of
     * menuTextIds pairs with the row of menuPreviewIds at the same position and has the same length.
     */
    public static byte[] menuRows = new byte[9];

    public static int[][] menuTextIds = new int[][]{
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
    public static byte[][] menuPreviewIds = new byte[][]{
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

    public static byte previewSlot;
    public static int rowPitch;
    public static int listShift;
    public static int cursorOffsetX;
    public static int cursorOffsetY;

    /**
     * -1 is used as "none" in this field and in the other -1 defaults below.
     */
    public static byte screenState = -1;

    public static byte[][] slotNames;
    public static int[] itemCodes = new int[]{26, 11, 7, 27};

    public static byte[][][] blockTree;
    public static int currentBlock;
    public static int treeChoice;
    public static Widget blockView;
    public static boolean loadingShown = false;
    public static short messageCaller;
    public static short messageReturnScreen;

    public static byte messageKind = -1;
    public static boolean messageTimed;
    public static int messageId;
    public static int messageTimer = -1;
    public static int mapWidth;
    public static int messageAnswer;
    public static int coinCount;
    public static int keyCount;
    public static boolean messageClosed;
    public static int pageTextId = -1;

    public static short pauseCaller;
    public static short gameMenuCaller;
    public static boolean isPaused = false;
    public static int pauseAction;
    public static int gameMenuPhase;
    public static boolean unwindAll;
    public static boolean inStory;
    public static int musicChoice;
    public static ClipRect viewport;
    public static int stepTimer = -1;
    public static int letterTimer = -1;
    public static int viewSlot = -1;
    public static int savedScrollOffset;
    /**
     * Soft keys of the next message, set by Loader.setMessageSoftKeys after pushScreen; -1 is a
     * blank side.
     */
    public static int nextLeftKey = -1;
    public static int nextRightKey = -1;
    /**
     * Style of the open message frame (low 7 bits of its flags); 2 keeps the background.
     */
    public static int messageStyle;

    /**
     * Screen switching for Loader. goTo raises event 45 and Loader.run carries the change out: it
     * calls rebuildScreen (the exit handler of the screen left) while needsRebuild is set, shifts the
     * screen fields and, while transitionPending is set, applies the new screen's data and calls
     * finishTransition (its enter handler). updateCurrent calls the update handler every frame.
     */
    public short currentScreen;
    public short pendingScreen;
    public short previousScreen;
    public short requestedScreen;
    public short lastScreen;
    public boolean screenChanged;
    public boolean transitionPending;
    public boolean needsRebuild;

    /**
     * Mode 2 opens the screen over the current one and keeps the history; modes 3 (start-up) and 4
     * show that loading screen first, which leaves for the screen through leaveLoading.
     */
    public final void goTo(short screen, short mode) {
        this.pendingScreen = screen;
        this.requestedScreen = mode;
        this.transitionPending = true;
        this.needsRebuild = true;
        ViewStack.markPressed(45);
    }

    /**
     * Switches straight to the screen, without a loading screen.
     */
    public final void goTo(short screen) {
        this.goTo(screen, screen);
    }

    /**
     * Returns to a screen that stayed alive under a modal frame; it is not entered again.
     */
    public final void returnTo(short screen) {
        this.goTo(screen, (short) 2);
        this.transitionPending = false;
    }

    /**
     * Leaves a loading screen for the screen it loaded.
     */
    public final void leaveLoading() {
        this.goTo(this.previousScreen);
    }

    public final void rebuildScreen() {
        Loader loader = (Loader) this;
        this.needsRebuild = false;
        switch (this.currentScreen) {
            case 5:
                loader.exitMessage();
                break;
            case 6:
                loader.exitGameMenu();
                break;
            case 7:
                loader.exitPause();
                break;
            case 14:
                loader.exitProfileSelect();
                break;
        }
    }

    public final void finishTransition() {
        Loader loader = (Loader) this;
        this.transitionPending = false;
        switch (this.currentScreen) {
            case 1: loader.enterSoundSetup(); break;
            case 3: loader.enterStartup(); break;
            case 4: loader.enterLoading(); break;
            case 5: loader.enterMessage(); break;
            case 6: loader.enterGameMenu(); break;
            case 7: loader.enterPause(); break;
            case 8: loader.enterTitle(); break;
            case 9: loader.enterMainMenu(); break;
            case 10: loader.enterProfileMenu(); break;
            case 11: loader.enterHelpPage(); break;
            case 12: loader.enterAboutPage(); break;
            case 13: loader.enterOptions(); break;
            case 14: loader.enterProfileSelect(); break;
            case 15: loader.enterNameInput(); break;
            case 16: loader.enterBirthDateInput(); break;
            case 17: loader.enterGenderSelect(); break;
            case 18: loader.enterReadingMenu(); break;
            case 19: loader.enterCalculation(); break;
            case 20: loader.enterResultIntro(); break;
            case 21: loader.enterResultPages(); break;
            case 22: loader.enterLevelOne(); break;
            case 23: loader.enterGameList(); break;
            case 24: loader.enterPuzzleOne(); break;
            case 25: loader.enterPuzzleTwo(); break;
            case 26: loader.enterPuzzleThree(); break;
            case 27: loader.enterPuzzleFour(); break;
            case 28: loader.enterPuzzleFive(); break;
            case 29: loader.enterPuzzleSix(); break;
            case 30: loader.enterPuzzleSeven(); break;
            case 31: loader.enterLevelThree(); break;
            case 32: loader.enterCompatibilityMenu(); break;
            case 33: loader.enterNamesStep(); break;
            case 34: loader.enterNamesResult(); break;
            case 35: loader.enterDatesStep(); break;
            case 36: loader.enterDatesResult(); break;
            case 37: loader.enterNumbersStep(); break;
            case 38: loader.enterNumbersResult(); break;
            case 39: loader.enterTotalResult(); break;
            case 40: loader.enterSaveSlot(); break;
            case 41: loader.enterMeaningsTree(); break;
            case 43: loader.enterChallenge(); break;
            case 44: loader.enterSaveOffer(); break;
            case 45: loader.enterSavedList(); break;
            case 46: loader.enterCodeEntry(); break;
            case 47: loader.enterLevelTwo(); break;
            case 48: loader.enterSoundOption(); break;
            case 49: loader.enterStoryStart(); break;
            case 50: loader.enterStoryContinue(); break;
            case 52: loader.enterIntro(); break;
        }
    }

    public final void updateCurrent() {
        Loader loader = (Loader) this;
        switch (this.currentScreen) {
            case 1: loader.updateSoundSetup(); break;
            case 3: loader.updateStartup(); break;
            case 4: loader.updateLoading(); break;
            case 5: loader.updateMessage(); break;
            case 6: loader.updateGameMenu(); break;
            case 7: loader.updatePause(); break;
            case 8: loader.updateTitle(); break;
            case 9: loader.updateMainMenu(); break;
            case 10: loader.updateProfileMenu(); break;
            case 11: loader.updateHelpPage(); break;
            case 12: loader.updateAboutPage(); break;
            case 13: loader.updateOptions(); break;
            case 14: loader.updateProfileSelect(); break;
            case 15: loader.updateNameInput(); break;
            case 16: loader.updateBirthDateInput(); break;
            case 17: loader.updateGenderSelect(); break;
            case 18: loader.updateReadingMenu(); break;
            case 19: loader.updateCalculation(); break;
            case 20: loader.updateResultIntro(); break;
            case 21: loader.updateResultPages(); break;
            case 22: loader.updateLevelOne(); break;
            case 23: loader.updateGameList(); break;
            case 24: loader.updatePuzzleOne(); break;
            case 25: loader.updatePuzzleTwo(); break;
            case 26: loader.updatePuzzleThree(); break;
            case 27: loader.updatePuzzleFour(); break;
            case 28: loader.updatePuzzleFive(); break;
            case 29: loader.updatePuzzleSix(); break;
            case 30: loader.updatePuzzleSeven(); break;
            case 31: loader.updateLevelThree(); break;
            case 32: loader.updateCompatibilityMenu(); break;
            case 33: loader.updateNamesStep(); break;
            case 34: loader.updateNamesResult(); break;
            case 35: loader.updateDatesStep(); break;
            case 36: loader.updateDatesResult(); break;
            case 37: loader.updateNumbersStep(); break;
            case 38: loader.updateNumbersResult(); break;
            case 39: loader.updateTotalResult(); break;
            case 40: loader.updateSaveSlot(); break;
            case 41: loader.updateMeaningsTree(); break;
            case 43: loader.updateChallenge(); break;
            case 44: loader.updateSaveOffer(); break;
            case 45: loader.updateSavedList(); break;
            case 46: loader.updateCodeEntry(); break;
            case 47: loader.updateLevelTwo(); break;
            case 48: loader.updateSoundOption(); break;
            case 49: loader.updateStoryStart(); break;
            case 50: loader.updateStoryContinue(); break;
            case 52: loader.updateIntro(); break;
        }
    }
}
