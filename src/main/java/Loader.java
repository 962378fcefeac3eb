/**
 * Runs the application's screen state machine on its own thread. A single Loader, made by
 * getInstance, loops in run: it advances timers, calls the current screen's update when a key is
 * pressed or a flag is raised, completes screen changes signalled by key 45, then waits for the
 * canvas to paint. The public enter, update and exit methods are per-screen handlers; they read
 * key state from ViewStack, switch screens with goTo and returnTo, and keep their data in static
 * fields of GameState and PuzzleSession. Messages and menus open over a screen as modal frames:
 * pushScreenFull packs a message into frameStack and requests screen 5, while pushModalFrame and
 * endFrame save and restore animation, key, overlay and timer state in strict stack order. List
 * screens browse a byte-indexed block tree that buildTree builds and navigateTree walks.
 */
public final class Loader extends GameState
        implements Runnable {

    /**
     * Taken from CMIDlet.canvas in the constructor. Handlers use it to set the two soft keys, and
     * the run loop uses it for repaint and serviceRepaints.
     */
    public static GameCanvas canvas;
    /**
     * Singleton returned by getInstance; it stays null until the first call.
     */
    private static Loader instance;
    /**
     * Cleared by enterStartup. updateStartup sets it once no image is left to load and tickCounter
     * has reached totalItems; the following startup update then loads packs 3 and 1 and leaves the
     * loading screen.
     */
    public static boolean flushed;
    /**
     * Name entry field of the profile screens. enterProfileSelect creates it as a hidden 1x1
     * field, updateProfileSelect binds it over the cursor row, and exitProfileSelect releases it.
     * getScreenWidget hands it out for screens 14 and 15.
     */
    public static MultiTapTextField inputField;
    /**
     * Birth date fields read by the date step. The date counts as complete once day and month hold
     * at least one character and the year holds at least four.
     */
    public MultiTapTextField dayField;
    public MultiTapTextField monthField;
    public MultiTapTextField yearField;
    /**
     * Counts case-2 updates of updateCalculation since the last reveal step. While the step timer
     * runs, a new character or digit is revealed only when this count reaches 10, and the count is
     * then reset to 0.
     */
    public static int repeatCount;
    /**
     * savedSuspendedMasks, savedPausedTimers and savedLockedMasks run in parallel, indexed by
     * stackDepth. They are allocated with three entries on the first pushModalFrame, so modal
     * frames can nest at most three deep.
     */
    private static int[] savedSuspendedMasks;
    private static int[] savedPausedTimers;
    private static int[] savedLockedMasks;
    /**
     * Number of modal frames currently pushed. It is also the index that pushModalFrame writes
     * next in the three saved-mask arrays.
     */
    private static int stackDepth;
    /**
     * Depth of the modal frame that pushed the backdrop widget, or -1 when no backdrop is on
     * screen. endFrame pops the backdrop only when it unwinds to exactly this depth.
     */
    private static int backdropDepth = -1;
    /**
     * Packed message frames, three ints each, in the layout written by pushScreenFull. With three
     * entries, at most three messages can be stacked.
     */
    public int[][] frameStack;
    /**
     * Index of the message frame currently shown, or -1 when no message is open. enterMessage
     * increments it, and exitMessage decrements it or resets it to -1.
     */
    public byte stackTop;

    /**
     * Creates the single Loader on first use. The constructor does all startup wiring and reads
     * CMIDlet.canvas at that moment, so the canvas has to exist before the first call.
     */
    public static Loader getInstance() {
        if (instance == null) {
            instance = new Loader();
        }

        return instance;
    }

    private Loader() {
        // Room for three nested messages; stackTop -1 marks the message stack as empty.
        frameStack = new int[3][];
        stackTop = -1;

        // Order of setup: generator, animation slots bound to this loader, image tables,
        // resources, canvas, and only then the first goTo.
        Rng.reseed();

        AnimationSlots.init(this);

        Assets.initImageTables();

        Assets.initResources();

        canvas = CMIDlet.canvas;

        goTo((short) 1, (short) 3);
    }

    /**
     * Main loop of the game thread. It runs until CMIDlet.appState becomes 2, which updateMainMenu
     * and updateIntro set, and then destroys the MIDlet. Each pass advances timers, runs an
     * optional update and transition step, waits for painting, checks memory and waits for the
     * frame.
     */
    public final void run() {

        while (CMIDlet.appState != 2) {

            try {
                // Yields at the top of every pass, suspended ones included, so the painting and
                // event threads get time.
                Thread.yield();

                // The start time is recorded on every pass, even one that is then skipped as
                // suspended.
                GameCanvas.frameStartTime = System.currentTimeMillis();

                // While suspended, the pass skips timers, updates, painting, the memory check and
                // the frame wait, so the loop only yields until suspended is cleared.
                if (GameCanvas.suspended) {
                    continue;
                }

                SlotTimer.advance();

                // While a widget listens for key 83, the key is marked pressed every frame, before
                // the anyPressed check, so it alone is enough to drive an update.
                if (ViewStack.listenerCounts[83] != 0) {
                    ViewStack.markPressed(83);
                }

                // Update work runs only when a key is pressed, a screen change is flagged or
                // messageClosed is set. Otherwise the frame just waits for painting and memory.
                if (ViewStack.anyPressed() || this.screenChanged || GameState.messageClosed) {

                    // When paused, only screen 4 or a running transition (key 45) is updated.
                    // Otherwise the pause is used up once: isPaused is cleared and pauseAction
                    // chooses between the game menu (0) and openPauseScreen (1).
                    if (!GameState.isPaused || this.currentScreen == 4 || ViewStack.isPressed(45)) {
                        // Queued keys are handed to the canvas and the queue is emptied before
                        // animations and the screen update run.
                        if (ViewStack.hasPending()) {
                            GameCanvas.handlePendingKeys();
                            ViewStack.resetQueue();
                        }

                        // Slot animations are stepped only when at least one bit of animatedMask
                        // is set.
                        if (AnimationSlots.animatedMask != 0) {
                            AnimationSlots.updateAll();
                        }

                        // The current screen's own update logic. It sees the key flags of this
                        // pass, which are cleared further down.
                        this.updateCurrent();

                        // messageClosed lasts for exactly one update, so each caller sees the
                        // "message just closed" signal once. The overlay repaint is skipped while a
                        // transition is running.
                        if (GameState.messageClosed) {
                            if (!ViewStack.isPressed(45)) {
                                GameCanvas.overlay.repaint((byte) 50);
                            }

                            GameState.messageClosed = false;
                        }
                    } else {
                        GameState.isPaused = false;

                        switch (GameState.pauseAction) {
                            case 0:
                                this.openGameMenu();
                                break;

                            case 1:
                                this.openPauseScreen();
                                break;
                        }
                    }

                    // Key 45 finishes a screen change within this pass. The old screen is rebuilt
                    // or painted once, the screen ids move along, slots and timers are set up for
                    // the new screen, and key 45 is cleared so the change is handled only once.
                    if (ViewStack.isPressed(45)) {

                        // A pending rebuild takes the place of the blocking repaint. Otherwise,
                        // with painting enabled, the thread waits until the canvas reports the
                        // frame as painted before it switches screens.
                        if (this.needsRebuild) {
                            this.rebuildScreen();

                        } else if (GameCanvas.repaintEnabled) {
                            GameCanvas.painted = false;

                            canvas.repaint();

                            canvas.serviceRepaints();

                            while (!GameCanvas.painted) {
                                Thread.yield();
                            }
                        }

                        // requestedScreen 2 leaves the chain untouched. Any other value is shifted
                        // in: the old pending screen becomes previousScreen, which enterLoading
                        // reads as the screen to load, and the request becomes pending. For
                        // example, pendingScreen 18 with requestedScreen 4 gives previousScreen 18
                        // and pendingScreen 4.
                        if (this.requestedScreen != 2) {
                            this.previousScreen = this.pendingScreen;
                            this.pendingScreen = this.requestedScreen;
                            this.screenChanged = true;
                        }

                        // Screen 4 is never stored as lastScreen, so startPuzzle's "same screen
                        // again" test looks past that screen.
                        if (this.currentScreen != 4) {
                            this.lastScreen = this.currentScreen;
                        }

                        this.currentScreen = this.pendingScreen;

                        Thread.yield();

                        // When a further screen was requested, slot and timer setup is done for
                        // previousScreen, the screen that was pending before the shift. Otherwise
                        // it is done for the new current screen. finishTransition runs only after
                        // that setup.
                        if (this.transitionPending) {
                            if (this.requestedScreen != 2) {
                                initScreen(this.previousScreen);
                            } else {
                                initScreen(this.currentScreen);
                            }

                            finishTransition();
                        }

                        ViewStack.clearKey(45);
                    }

                    // Every pressed flag is dropped after the update, so a key press drives one
                    // pass only.
                    ViewStack.clearAllPressed();

                    // Painting is requested here without waiting; the wait loop below covers it.
                    if (GameCanvas.repaintEnabled) {
                        GameCanvas.painted = false;

                        canvas.repaint();

                        canvas.serviceRepaints();
                    }
                }

                // Every pass that was not skipped as suspended waits here until the canvas sets
                // painted.
                while (!GameCanvas.painted) {
                    Thread.yield();
                }

                // Below 10000 bytes of free heap, a collection is requested and the thread sleeps
                // 30 ms before pacing the frame.
                if (Runtime.getRuntime().freeMemory() < 10000L) {
                    System.gc();

                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }

                GameCanvas.waitFrame(20L);
            } catch (Throwable t) {
                t.printStackTrace();
                String report = "t:" + t.toString() + "  " + Runtime.getRuntime().freeMemory() / 1024L;

                System.gc();

                CMIDlet.canvas.repaint();
                CMIDlet.canvas.serviceRepaints();
            }
        }

        // Reached once appState is 2. The loop condition is checked only at the top of a pass, so
        // the pass in progress finishes first.
        CMIDlet.instance.destroyApp(false);
    }

    /**
     * Sets up slots and timers for a screen from its asset records. Bit 8 of the first entry of
     * record 2 keeps the running timers, and bit 4 keeps the current animation slots; a clear bit
     * wipes them. For example, a first entry of 12 keeps both and 0 clears both. Record 0 then
     * lists the slot types to add, in order.
     */
    private static void initScreen(int screenId) {
        short[] sprites = Assets.readRecord(screenId, 2);

        if ((sprites[0] & 8) == 0) {
            SlotTimer.stopAll();
        }

        if ((sprites[0] & 4) == 0) {
            AnimationSlots.clearAll();
        }

        // Each entry of record 0 is cast to a byte and added as a slot type.
        sprites = Assets.readRecord(screenId, 0);

        for (int i = 0; i < sprites.length; i++) {
            AnimationSlots.add((byte) sprites[i]);
        }

    }

    /**
     * Gives -1 for screens 1, 2, 3, 4, 25 and 52 and 0 for all others. The screen judged is the
     * one actually showing: the pending screen during a transition, otherwise the caller of a menu
     * or message. For example, pause screen 7 opened over screen 25 gives -1.
     */
    public final int getRenderMode() {
        short screen = this.currentScreen;

        // During a transition (key 45) the pending screen counts, except when it is message screen
        // 5.
        if (ViewStack.isPressed(45) && this.pendingScreen != 5) {
            screen = this.pendingScreen;
        }

        // Screens 6 and 7 are the menus opened by openGameMenuScreen and openPauseScreen, which
        // store their caller in gameMenuCaller and pauseCaller. These are mapped before the check
        // for 5, so a menu opened over a message resolves to the message's caller.
        if (screen == 6) {
            screen = GameState.gameMenuCaller;
        } else if (screen == 7) {
            screen = GameState.pauseCaller;
        }

        if (screen == 5) {
            screen = GameState.messageCaller;
        }

        switch (screen) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 25:
            case 52:
                return -1;
        }

        return 0;
    }

    /**
     * Fills main menu 0 with text and preview ids. The six-row layout adds text 10 with preview 25
     * at row 2. It is used when a saved slot exists or, checked only if none exists, when
     * OptionsScreen.ensureInitialized returns true. updateMainMenu dispatches on the text id, so
     * rows may shift without breaking it.
     */
    private static void setupButtons() {
        if (SlotSelectScreen.hasSavedSlots() || OptionsScreen.ensureInitialized()) {
            GameState.menuTextIds[0] = new int[]{5, 6, 10, 7, 8, 9};
            GameState.menuPreviewIds[0] = new byte[]{28, 26, 25, 24, 21, 22};
        } else {
            GameState.menuTextIds[0] = new int[]{5, 6, 7, 8, 9};
            GameState.menuPreviewIds[0] = new byte[]{28, 26, 24, 21, 22};
        }
    }

    /**
     * Builds game list menu 5 from the low eight bits of the current slot's flags: each set bit i
     * gives a row with text 168 + i and preview 23. For example, flags 0b101 give rows 168 and
     * 170, and bit 0x80, set by updateLevelThree, adds text 175.
     */
    private static void buildInventoryMenu() {
        int flags = PuzzleSession.slotFlags[PuzzleSession.currentSlot];
        int count = 0;

        for (int i = 0; i < 8; ++i) {
            if ((flags & 1 << i) != 0) {
                ++count;
            }
        }

        // The first pass only counts set bits, so both arrays are allocated at their exact size.
        GameState.menuTextIds[5] = new int[count];
        GameState.menuPreviewIds[5] = new byte[count];
        int idx = 0;

        for (int i = 0; i < 8; ++i) {
            if ((flags & 1 << i) != 0) {
                GameState.menuTextIds[5][idx] = 168 + i;
                GameState.menuPreviewIds[5][idx] = 23;
                ++idx;
            }
        }
    }

    /**
     * Builds a navigation tree in GameState.blockTree. Each block is [0] = {parent, selected
     * row} and [1] = link per row, or null for a text leaf. Rows from [2] on are the texts. Block
     * indices and links are bytes, so the tree must stay under 128 blocks; case 0 builds 73.
     */
    private void buildTree(int screenId) {
        int addr;

        // Case 0 builds the tree used by enterMeaningsTree. Cases 1 and 2 build the ten-row entry
        // list for enterSaveSlot (1) and enterSavedList (2).
        switch (screenId) {
            case 0:
                // Root with four text rows, 16 to 19. It is block 0 only when the tree was empty,
                // which enterMeaningsTree ensures by building only while blockTree is null.
                int rootIdx = this.addBlockFromIds(new int[]{16, 17, 18, 19});
                int[] items = new int[4];
                // The first three items share one three-row layout (texts 24, 14, 25). Item 3 has
                // a single row, text 14, which links to the page list below.
                int[] itemRowIds = new int[]{24, 14, 25};

                for (int i = 0; i < items.length; ++i) {
                    if (i < 3) {
                        items[i] = this.addBlockFromIds(itemRowIds);
                    } else {
                        items[i] = this.addBlockFromIds(new int[]{14});
                    }

                    // linkBlock sets both the child's parent byte and the root's link for row i.
                    this.linkBlock(rootIdx, i, items[i]);
                }

                // Item 0: row 0 opens text leaf 95, and row 1 opens a list of nine numbers whose
                // rows open leaves 96 to 104.
                this.addLinkedBlock(items[0], 0, 95);
                byte[][] modeData = new byte[9][];

                // The same nine number texts are passed to addBlock for items 0 and 1. arraycopy
                // copies references, so both list blocks share these byte arrays.
                for (int i = 0; i < modeData.length; ++i) {
                    modeData[i] = Text.formatInt(i + 1);
                }

                addr = addBlock(modeData);
                this.linkBlock(items[0], 1, addr);

                for (int i = 0; i < modeData.length; ++i) {
                    this.addLinkedBlock(addr, i, 96 + i);
                }

                // Row 2 of item 0 is a leaf choice 0, stored as -1. updateMeaningsTree later turns
                // it into readingType 0. Items 1 and 2 carry choices 1 and 2.
                this.setLink(items[0], 2, 0);
                this.addLinkedBlock(items[1], 0, 105);
                addr = addBlock(modeData);
                this.linkBlock(items[1], 1, addr);

                for (int i = 0; i < modeData.length; ++i) {
                    this.addLinkedBlock(addr, i, 106 + i);
                }

                this.setLink(items[1], 2, 1);
                // Item 2: row 0 opens leaf 115, and row 1 opens a list of eleven numbers (1 to 9,
                // then 11 and 22) whose rows open leaves 116 to 126.
                this.addLinkedBlock(items[2], 0, 115);
                byte[][] levelData = new byte[11][];

                for (int i = 0; i < levelData.length; ++i) {
                    if (i < 9) {
                        levelData[i] = Text.formatInt(i + 1);
                    } else if (i == 9) {
                        levelData[i] = Text.formatInt(11);
                    } else {
                        levelData[i] = Text.formatInt(22);
                    }
                }

                addr = addBlock(levelData);
                this.linkBlock(items[2], 1, addr);

                for (int i = 0; i < levelData.length; ++i) {
                    this.addLinkedBlock(addr, i, 116 + i);
                }

                this.setLink(items[2], 2, 2);
                // Item 3: its single row opens a list of the numbers 1 to 31, each of which opens
                // a leaf from 127 to 157.
                byte[][] pageData = new byte[31][];

                for (int i = 0; i < pageData.length; ++i) {
                    pageData[i] = Text.formatInt(i + 1);
                }

                addr = addBlock(pageData);
                this.linkBlock(items[3], 0, addr);

                for (int i = 0; i < pageData.length; ++i) {
                    this.addLinkedBlock(addr, i, 127 + i);
                }
                break;

            case 1:
            case 2:
                // One row per saved entry, labelled with its 1-based number followed by asset text
                // 57 when the entry is empty, or by its stored title.
                byte[][] slotData = new byte[10][];

                for (int i = 0; i < slotData.length; ++i) {
                    // Emptiness is judged by slotDataB, where updateSaveSlot stores the scores,
                    // while the label comes from slotDataA, where it stores the title.
                    if (PuzzleSession.slotDataB[PuzzleSession.currentSlot][i] == null) {
                        slotData[i] = Text.concat(Text.toBytes((i + 1) + ". "), Assets.getBytes(57));
                    } else {
                        slotData[i] = Text.concat(Text.toBytes((i + 1) + ". "),
                                PuzzleSession.slotDataA[PuzzleSession.currentSlot][i]);
                    }
                }

                addr = addBlock(slotData);

                // For screen 1 each row is a choice equal to its index, so row 3 stores link -4
                // and navigateTree returns treeChoice 3. For screen 2 only empty rows become
                // choices; a filled row links to a leaf that shows the date text from
                // formatDateText.
                for (int i = 0; i < slotData.length; ++i) {
                    if (screenId == 1 || PuzzleSession.slotDataB[PuzzleSession.currentSlot][i] == null) {
                        this.setLink(addr, i, i);
                        continue;
                    }

                    this.addLinkedData(addr, i,
                            PuzzleSession.formatDateText(PuzzleSession.slotDataB[PuzzleSession.currentSlot][i]));
                }

        }

    }

    /**
     * Appends a list block and returns its index, which is the old array length (0 when blockTree
     * is null). The header is {255, 0}: 255 stored in a byte reads back as -1, which navigateTree
     * treats as having no parent, and 0 is the remembered row. The link array starts as zeros
     * until linkBlock, setLink or addLinkedData write it.
     */
    private static int addBlock(byte[][] data) {
        byte[][][] blocks;

        if (GameState.blockTree == null) {
            blocks = new byte[1][][];
        } else {
            // Every append copies the whole outer array into a new one, so indices stay valid but
            // references to the old array do not. Callers always re-read
            // GameState.blockTree.
            blocks = new byte[GameState.blockTree.length + 1][][];
            System.arraycopy(GameState.blockTree, 0, blocks, 0, GameState.blockTree.length);
            GameState.blockTree = null;
        }

        int idx = blocks.length - 1;
        blocks[idx] = new byte[2 + data.length][];
        blocks[idx][0] = new byte[]{(byte) 255, 0};
        blocks[idx][1] = new byte[data.length];
        // Row texts start at index 2, after the header and the link array.
        System.arraycopy(data, 0, blocks[idx], 2, data.length);
        GameState.blockTree = blocks;
        return idx;
    }

    /**
     * Looks up each asset text by id and appends the texts as a new list block.
     */
    private int addBlockFromIds(int[] ids) {
        byte[][] data = new byte[ids.length][];

        for (int i = 0; i < data.length; ++i) {
            data[i] = Assets.getBytes(ids[i]);
        }

        return addBlock(data);
    }

    /**
     * Leaf whose text is asset assetId, linked from the given row of parentIdx.
     */
    private int addLinkedBlock(int parentIdx, int row, int assetId) {
        return this.addLinkedData(parentIdx, row, Assets.getBytes(assetId));
    }

    /**
     * Appends a text leaf under block parentIdx and links the given row to it. There is no null
     * branch, so a block from addBlock must already exist. The one-byte header holds only the
     * parent, because selection is never stored for leaves.
     */
    private static int addLinkedData(int parentIdx, int row, byte[] data) {
        byte[][][] blocks = new byte[GameState.blockTree.length + 1][][];
        System.arraycopy(GameState.blockTree, 0, blocks, 0, GameState.blockTree.length);
        GameState.blockTree = null;
        int newIdx = blocks.length - 1;
        blocks[newIdx] = new byte[3][];
        blocks[newIdx][0] = new byte[]{(byte) parentIdx};
        blocks[newIdx][1] = null;
        blocks[newIdx][2] = data;
        blocks[parentIdx][1][row] = (byte) newIdx;
        GameState.blockTree = blocks;
        return newIdx;
    }

    /**
     * Wires an existing block under a parent in both directions: byte 0 of the child's header gets
     * the parent, and the parent's link for row gets the child. It is used for list blocks, whose
     * two-byte header also keeps a remembered row.
     */
    private static void linkBlock(int parentIdx, int row, int blockIdx) {
        GameState.blockTree[blockIdx][0][0] = (byte) parentIdx;
        GameState.blockTree[parentIdx][1][row] = (byte) blockIdx;
    }

    // negative links encode a leaf choice as -(choice + 1)
    private static void setLink(int parentIdx, int row, int choice) {
        GameState.blockTree[parentIdx][1][row] = (byte) (-choice - 1);
    }

    /**
     * Opens list menu menuIndex. The cursor row is restored from menuRows, and -1 in
     * previewSlot means no preview slot is shown yet.
     */
    private void enterLevel(int menuIndex) {
        GameState.menuIndex = (byte) menuIndex;
        // The cursor row comes from menuRows. The update methods store the row there before
        // leaving, and reset an entry to 0 when a menu should open at its top.
        GameState.menuRow = GameState.menuRows[menuIndex];
        GameState.previewSlot = -1;
        GameState.listShift = 0;
        // Slot 5 and list slot 17 are added before cursor slot 18, which is suspended right away;
        // layoutCursor then positions it.
        AnimationSlots.add((byte) 5);
        int listSlot = AnimationSlots.add((byte) 17);
        int cursorSlot = AnimationSlots.add((byte) 18);
        AnimationSlots.setSuspended(cursorSlot, true);
        ScrollText list = (ScrollText) GameCanvas.getWidgetOfType(listSlot, 5);
        ScrollText cursor = (ScrollText) GameCanvas.getWidgetOfType(cursorSlot, 5);
        // The offsets centre the cursor box on the list box: x = list.x - (cursor.width -
        // list.width) / 2 - cursor.x, and likewise for y. For example, list x 20 and width 100
        // with cursor x 0 and width 120 give 20 - 10 - 0 = 10. layoutCursor adds the row offset
        // and listShift to the y part.
        GameState.cursorOffsetX = list.bounds.x - ((cursor.bounds.width - list.bounds.width) >> 1)
                - cursor.bounds.x;
        GameState.cursorOffsetY = list.bounds.y - ((cursor.bounds.height - list.bounds.height) >> 1)
                - cursor.bounds.y;
        layoutCursor();

        MidiPlayer.play(1, -1);
    }

    /**
     * Scrolls the list so the cursor row is inside the clip, then places the cursor.
     */
    private static void layoutCursor() {
        // Finds the widget for the current row inside the list slot, by id 76 and menuRow.
        int listSlot = AnimationSlots.findSlot(17);
        Widget item = GameCanvas.findWidgetById(listSlot, 76, GameState.menuRow);
        int shift = 0;

        // A row above the clip moves everything down by the gap. A row whose bottom (y + rowPitch)
        // passes the clip's bottom moves everything up. For example, clip bottom 140, row y 130
        // and rowPitch 20 give shift 140 - 130 - 20 = -10.
        if (item.bounds.y < item.clip.y) {
            shift = item.clip.y - item.bounds.y;
        } else if (item.bounds.y + GameState.rowPitch > item.clip.getMaxY()) {
            shift = item.clip.getMaxY() - item.bounds.y - GameState.rowPitch;
        }

        if (shift != 0) {
            Widget list = GameCanvas.getWidgetOfType(listSlot, 5);
            int child = list.slotIndex;

            // Widgets are moved from the list's slotIndex up to the first null entry. The total
            // shift builds up in listShift, so the cursor follows the scrolled rows.
            for (; child < GameCanvas.widgets[listSlot].length
                    && GameCanvas.widgets[listSlot][child] != null; ++child) {
                GameCanvas.widgets[listSlot][child].moveBy(0, shift);
            }

            GameState.listShift += shift;
        }

        // Cursor y is the centred offset plus the total scroll plus menuRow times rowPitch.
        AnimationSlots.setPosition(18, GameState.cursorOffsetX,
                GameState.cursorOffsetY + GameState.listShift + GameState.menuRow * GameState.rowPitch, true);
        AnimationSlots.refreshFrame(18);

        // The preview slot changes only when the new row's preview id differs, so rows that share
        // a preview keep it without a reload. A negative id removes the old preview and adds none.
        if (GameState.previewSlot != GameState.menuPreviewIds[GameState.menuIndex][GameState.menuRow]) {
            if (GameState.previewSlot >= 0) {
                AnimationSlots.removeSlot(GameState.previewSlot);
            }

            GameState.previewSlot = GameState.menuPreviewIds[GameState.menuIndex][GameState.menuRow];

            if (GameState.previewSlot >= 0) {
                AnimationSlots.add(GameState.previewSlot);
            }
        }

    }

    /**
     * Keys 12 and 13 move the row up and down with wraparound: in a five-row menu, up from row 0
     * gives row 4 and down from row 4 gives row 0. Key 12 wins when both are set.
     */
    private void moveCursor() {
        if (ViewStack.isPressed(12) || ViewStack.isPressed(13)) {
            if (ViewStack.isPressed(12)) {
                --GameState.menuRow;

                if (GameState.menuRow < 0) {
                    GameState.menuRow = (byte) (GameState.menuTextIds[GameState.menuIndex].length - 1);
                }
            } else {
                ++GameState.menuRow;

                if (GameState.menuRow >= GameState.menuTextIds[GameState.menuIndex].length) {
                    GameState.menuRow = 0;
                }
            }

            layoutCursor();
        }
    }

    /**
     * Rows 0 to 2 of profile menu 2 show the three slots. An active slot gets sprite -1 and its
     * name bytes in slotNames; an inactive one shows sprite 34.
     */
    private static void refreshSlots() {
        // The three slot rows are rewritten on every call; row 3 keeps the values
        // enterProfileSelect gave it.
        for (int i = 0; i < 3; ++i) {
            if (PuzzleSession.isSlotActive(i)) {
                // slotNames is allocated for the first active slot, and an old name is dropped
                // before the slot's current bytes are stored. Inactive slots keep whatever
                // slotNames entry they had.
                if (GameState.slotNames == null) {
                    GameState.slotNames = new byte[3][];
                } else if (GameState.slotNames[i] != null) {
                    GameState.slotNames[i] = null;
                }

                GameState.menuTextIds[2][i] = -1;
                GameState.slotNames[i] = PuzzleSession.slotBytes[i];
            } else {
                GameState.menuTextIds[2][i] = 34;
            }

            GameState.menuPreviewIds[2][i] = 29;
        }

    }

    /**
     * Stores the text id in pageTextId before adding slot 44 with the true flag.
     */
    private static void showTextPage(int textId) {
        GameState.pageTextId = textId;
        AnimationSlots.add((byte) 44, true);
    }

    /**
     * Drops the tree and its view. currentBlock goes back to 0, the index of the root block when
     * the tree was built from empty.
     */
    private static void clearTree() {
        GameState.blockTree = null;
        GameState.currentBlock = 0;

        if (GameState.blockView != null) {
            // The view widget is released before its reference is dropped.
            GameState.blockView.release();
            GameState.blockView = null;
        }
    }

    /**
     * currentBlock 0 is the root only if blockTree was null before building. Otherwise addBlock
     * appends and the new root gets a higher index.
     */
    private void openTree(int screenId, byte slotId) {
        GameState.currentBlock = 0;
        this.buildTree(screenId);
        // viewSlot records the slot so navigateTree can refresh it after a move.
        GameState.viewSlot = AnimationSlots.add(slotId, true);
    }

    /**
     * Handles keys 65 (down) and 66 (up) in the tree. It returns false when key 65 meets a text
     * leaf or a choice row, or when key 66 is pressed at the root, and the caller then acts on its
     * own keys. It returns true after a move, and also when neither key was pressed.
     */
    private static boolean navigateTree() {
        byte target = 0;

        if (ViewStack.isPressed(65)) {
            // A text leaf has no link array, so key 65 has nothing to follow there.
            if (GameState.blockTree[GameState.currentBlock][1] == null) {
                return false;
            }

            ScrollableList list = (ScrollableList) GameState.blockView;
            // The selected row is stored in the block header so createBlockView selects it again
            // when the user comes back up.
            GameState.blockTree[GameState.currentBlock][0][1] = (byte) list.selectedRow;
            target = GameState.blockTree[GameState.currentBlock][1][list.selectedRow];

            // A negative link is a choice. It is decoded back into treeChoice (-1 becomes 0), and
            // key 82 is marked so the caller handles it in the same frame.
            if (target < 0) {
                GameState.treeChoice = -target - 1;
                ViewStack.markPressed(82);
                return false;
            }

            GameState.currentBlock = target;

            // A list block entered from above starts at row 0. Text leaves have a one-byte header
            // and no row to reset.
            if (GameState.blockTree[target][1] != null) {
                GameState.blockTree[target][0][1] = 0;
            }

            // refreshFrame with the slot's type rebuilds the view, which then shows the new
            // currentBlock.
            AnimationSlots.refreshFrame(AnimationSlots.types[GameState.viewSlot]);
        } else if (ViewStack.isPressed(66)) {
            // The root's header byte reads -1, so key 66 there returns false and lets the caller
            // leave the screen.
            if (GameState.blockTree[GameState.currentBlock][0][0] < 0) {
                return false;
            }

            target = GameState.blockTree[GameState.currentBlock][0][0];
            GameState.currentBlock = target;
            AnimationSlots.refreshFrame(AnimationSlots.types[GameState.viewSlot]);
        }

        return true;
    }

    private static boolean hasChildBlock() {
        if (GameState.blockTree[GameState.currentBlock][1] != null) {
            return true;
        }

        return false;
    }

    /**
     * True only when the current block is a list and the row links to another block; a choice row
     * (negative link) and a text leaf both give false. enterSavedList and updateSavedList use it
     * to tell filled entries from empty ones.
     */
    public final boolean hasLinkAt(int row) {
        if (!hasChildBlock()) {
            return false;
        }

        if (GameState.blockTree[GameState.currentBlock][1][row] >= 0) {
            return true;
        }

        return false;
    }

    /**
     * Builds the widget for block idx in the given area: a disabled ScrollText for a text leaf, or
     * a disabled ScrollableList of the block's rows with its remembered row selected. When itemId
     * is 0 or more, two sprites looked up in that item are attached as scroll arrows, but only
     * when both are found.
     */
    public static Widget createBlockView(int idx, ClipRect area, int itemId) {
        if (GameState.blockTree[idx][1] == null) {
            ScrollText text = new ScrollText(area.x, area.y, area.width, area.height,
                    GameState.blockTree[idx][2], (byte) 0, (byte) 1);

            if (itemId >= 0) {
                SpriteItem upArrow = GameCanvas.findSprite(itemId, 196733);
                SpriteItem downArrow = GameCanvas.findSprite(itemId, 262269);

                if (upArrow != null && downArrow != null) {
                    upArrow.dirty = true;
                    downArrow.dirty = true;
                    text.setArrows(upArrow, downArrow);
                }
            }

            text.enabled = false;
            return text;
        }

        // A list block has as many rows as links; the rows are copied out from index 2 of the
        // block.
        byte[][] rows = new byte[GameState.blockTree[idx][1].length][];
        System.arraycopy(GameState.blockTree[idx], 2, rows, 0, rows.length);
        ScrollableList list = new ScrollableList(area, rows, (byte) 0);
        list.selectRow(GameState.blockTree[idx][0][1]);
        list.enabled = false;

        if (itemId >= 0) {
            SpriteItem upArrow = GameCanvas.findSprite(itemId, 196733);
            SpriteItem downArrow = GameCanvas.findSprite(itemId, 262269);

            if (upArrow != null && downArrow != null) {
                upArrow.dirty = true;
                downArrow.dirty = true;
                list.setScrollButtons(upArrow, downArrow);
            }
        }

        return list;
    }

    /**
     * Loads a maze level and builds its item widget. difficulty picks the save cell row that the
     * other level code uses; outside the story, level 2 uses row 3. A level with a save in
     * slotCells is restored, and a key 78 already pressed in this pass then marks it finished.
     */
    private void startLevel(int level) {
        Assets.loadMapLevel(level);
        this.screenChanged = true;
        // Slot 12 is added with the level's mode group. Its type-4 widget gives the area for the
        // new ItemIcon, which is bound in its place.
        int slot = AnimationSlots.add((byte) 12, PuzzleSession.getModeGroup(level));
        Widget area = GameCanvas.getWidgetOfType(slot, 4);
        PuzzleSession.currentItem = new ItemIcon(area.bounds, level);
        GameCanvas.bindWidget(area, PuzzleSession.currentItem, true);
        PuzzleSession.difficulty = level;

        // Outside the story, level 2 keeps its save in difficulty cell 3. clearSession maps
        // 3 back to 2 when unloading.
        if (PuzzleSession.difficulty == 2 && !GameState.inStory) {
            PuzzleSession.difficulty = 3;
        }

        PuzzleSession.finished = false;

        // Entry 0 of the save cell is 0 or more only when a state was saved for this difficulty.
        if (PuzzleSession.slotCells[PuzzleSession.currentSlot][PuzzleSession.difficulty][0] >= 0) {
            PuzzleSession.restoreState();

            if (ViewStack.isPressed(78)) {
                PuzzleSession.finished = true;
            }
        }

        if (level != 2) {
            PuzzleSession.sendSignal(2);
        }

        canvas.setSoftKeys(-1, 79);

        // State 1 skips the intro message. It is used for difficulties other than 0 and 3, or
        // whenever a save exists. For example, a fresh level 0 starts in state 0 and shows message
        // 201, and a fresh level 2 outside the story (difficulty 3) shows message 200.
        if (PuzzleSession.difficulty != 0 && PuzzleSession.difficulty != 3
                || PuzzleSession.slotCells[PuzzleSession.currentSlot][PuzzleSession.difficulty][0] >= 0) {
            this.setState((byte) 1);
        } else {
            this.setState((byte) 0);
        }

    }

    /**
     * Shared update of the maze levels. It returns true when it handled the pass (the intro
     * message, leaving after message 84, or opening the quit question), so the level's own update
     * skips its cell handling. Otherwise it returns false after the maze has been stepped.
     */
    private boolean processMenuInput() {
        switch (GameState.screenState) {
            case 0:
                // The intro message is pushed once. When it closes, messageClosed moves the level
                // to state 1.
                if (!GameState.messageClosed) {
                    if (PuzzleSession.difficulty == 0) {
                        this.pushScreen((byte) 0, 201);
                    } else {
                        this.pushScreen((byte) 0, 200);
                    }

                    setMessageSoftKeys(74, -1);
                } else {
                    this.setState((byte) 1);
                }

                return true;

            case 1:
                // messageClosed with messageId and messageAnswer means message 84 has just closed
                // with key 65, so the level is saved and left.
                if (GameState.messageClosed && GameState.messageId == 84 && GameState.messageAnswer == 65) {
                    this.finishAction();

                    if (this.currentScreen == 31 && !GameState.inStory) {
                        this.goTo((short) 23, (short) 4);
                    } else {
                        this.goTo((short) 10, (short) 4);
                    }

                    return true;
                }

                // The finished mark set by startLevel is consumed here together with key 78, so
                // the key does not act again.
                if (PuzzleSession.finished) {
                    ViewStack.clearKey(78);
                    PuzzleSession.finished = false;
                }

                // The item gets its event call on every pass in state 1, before the counters
                // below.
                PuzzleSession.currentItem.handleEvent((byte) -1);

                // Key 81 counts found keys in entry 5 of the save cell. The 300 bonus is added on
                // the pass where the count equals keyCount: with keyCount 4, the fourth count adds
                // it.
                if (ViewStack.isPressed(81)) {
                    ++PuzzleSession.slotCells[PuzzleSession.currentSlot][PuzzleSession.difficulty][5];

                    if (PuzzleSession.slotCells[PuzzleSession.currentSlot][PuzzleSession.difficulty][5]
                            == PuzzleSession.currentItem.keyCount) {
                        PuzzleSession.addScore(300, true);
                    }
                }

                // Key 80 counts gems in entry 4, which the level updates compare with gemCount.
                if (ViewStack.isPressed(80)) {
                    ++PuzzleSession.slotCells[PuzzleSession.currentSlot][PuzzleSession.difficulty][4];
                }

                // Key 66 opens quit question 84, except on difficulty 2 while the slot's progress
                // is not 5. The answer comes back through the case-1 check above.
                if (ViewStack.isPressed(66)) {
                    if (PuzzleSession.difficulty != 2
                            || PuzzleSession.slotCounter[PuzzleSession.currentSlot] == 5) {
                        this.pushScreen((byte) 0, 84);
                        setMessageSoftKeys(69, 70);
                        GameCanvas.requestFullRepaint();
                        return true;
                    }
                }

                PuzzleSession.updateFrame();
        }

        return false;
    }

    /**
     * Saving happens before clearSession nulls currentItem and the other session widgets.
     */
    private void finishAction() {
        this.finishCurrent();
        this.clearSession();
    }

    /**
     * Drops every widget reference of the maze session, stops its clock timer and releases the
     * map. Difficulty 3 is mapped back to level 2 so the map loaded by startLevel is the one
     * released.
     */
    private void clearSession() {
        PuzzleSession.currentItem = null;
        this.screenChanged = false;
        PuzzleSession.frameView = null;
        PuzzleSession.timerPanel = null;
        PuzzleSession.scoreLabel = null;
        PuzzleSession.hintLabel = null;
        PuzzleSession.clockPanel = null;
        SlotTimer.stopSlot(PuzzleSession.clockId);
        PuzzleSession.clockId = -1;
        Assets.releaseMapLevel(PuzzleSession.difficulty == 3 ? 2 : PuzzleSession.difficulty);
    }

    private void startPuzzle(int mode) {
        // Music stops and currentTrack becomes -1. exitPause and exitGameMenu resume music only
        // when currentTrack is not -1, so both leave it silent.
        MidiPlayer.stop();
        MidiPlayer.currentTrack = -1;
        PuzzleSession.currentMode = mode;
        PuzzleSession.startLevel(mode);

        // lastScreen equal to the current screen means the same puzzle was entered again, as the
        // replay from the result state does; the intro message is then skipped.
        if (this.lastScreen == this.currentScreen) {
            this.setState((byte) 1);
        } else {
            this.setState((byte) 0);
        }

        GameCanvas.clearSoftKeys();
        this.screenChanged = true;
    }

    /**
     * Puzzle states: 0 intro message, 1 instructions message 176 then start, 2 playing, 3 result.
     * Closing message 176 sets messageClosed, which moves state 1 to state 2 and starts the timer.
     */
    private void updatePuzzle() {
        switch (GameState.screenState) {
            case 0:
                if (!GameState.messageClosed) {
                    int keyCode;

                    // keyCodeOf gives the mode's intro message, or -1 when there is none. In that
                    // case the instructions message 176 is pushed at once, timed and returning to
                    // this screen.
                    if ((keyCode = PuzzleSession.keyCodeOf(PuzzleSession.currentMode)) != -1) {
                        this.pushScreen((byte) 0, keyCode);
                        setMessageSoftKeys(75, -1);
                    } else {
                        this.setState((byte) 1);
                        this.pushScreenWith((byte) 0, 176, this.currentScreen, true);
                        return;
                    }
                    break;
                }

                // Reached once the intro message has closed.
                this.setState((byte) 1);
                break;

            case 1:
                if (GameState.messageClosed) {
                    this.setState((byte) 2);

                    canvas.setSoftKeys(-1, 79);

                    PuzzleSession.startGameTimer();
                    break;
                }

                // Without a closed message, state 1 pushes message 176. This is the path
                // startPuzzle takes on a replay.
                this.pushScreenWith((byte) 0, 176, this.currentScreen, true);
                break;

            case 2:
                if (GameState.messageClosed) {
                    // Only answering key 65 leaves. In the story modes 1, 4 and 7 return to
                    // screen 10 and other modes go to their icon screen; otherwise the game list
                    // (23) is shown.
                    if (GameState.messageAnswer == 65) {
                        this.screenChanged = false;
                        PuzzleSession.resetScreens();

                        if (GameState.inStory) {
                            switch (PuzzleSession.currentMode) {
                                case 1:
                                case 4:
                                case 7:
                                    this.goTo((short) 10, (short) 4);
                                    return;

                                default:
                                    this.goTo(PuzzleSession.currentLevelScreen(), (short) 4);
                                    return;
                            }
                        }

                        this.goTo((short) 23, (short) 4);
                    }
                    break;
                }

                // Each pass in state 2 steps the game. Key 77 then ends it, and key 66 opens quit
                // question 191, whose answer is read at the top of this case.
                PuzzleSession.tickGame();

                if (ViewStack.isPressed(77)) {
                    this.setState((byte) 3);
                    break;
                }

                if (ViewStack.isPressed(66)) {
                    this.pushScreen((byte) 0, 191);
                    setMessageSoftKeys(69, 70);
                }
                break;

            case 3:
                if (!GameState.messageClosed) {
                    if (PuzzleSession.checkCompletion()) {
                        // Success messages are 177 to 182 (Rng.nextInt(6) gives 0 to 5) and
                        // failures are 185 to 190. The messageId 177..182 check below relies on
                        // this range.
                        this.pushScreen((byte) 0, 177 + Rng.nextInt(6));

                        // In the story a success in mode 1 or 4 moves the slot's progress
                        // to 3 or 5.
                        if (GameState.inStory) {
                            switch (PuzzleSession.currentMode) {
                                case 1:
                                    PuzzleSession.slotCounter[PuzzleSession.currentSlot] = 3;
                                    break;
                                case 4:
                                    PuzzleSession.slotCounter[PuzzleSession.currentSlot] = 5;
                                    break;
                            }

                            setMessageSoftKeys(-1, 78);
                        } else {
                            setMessageSoftKeys(77, 78);
                        }
                    } else {
                        this.pushScreen((byte) 0, 185 + Rng.nextInt(6));
                        setMessageSoftKeys(77, 78);
                    }
                    break;
                }

                // screenChanged is cleared before any screen change from the result.
                this.screenChanged = false;

                // Answer 65 replays the puzzle by going to the same screen.
                if (GameState.messageAnswer == 65) {
                    this.goTo(this.currentScreen);
                } else if (GameState.inStory) {
                    // A story success (message 177 to 182) in mode 1 or 4 saves the slot and moves
                    // to screen 47 or 31. Any other mode returns to its level screen.
                    if (GameState.messageId >= 177 && GameState.messageId < 183) {
                        switch (PuzzleSession.currentMode) {
                            case 1:
                                PuzzleSession.secondFlag = false;
                                RecordStorage.writeRecord();
                                this.goTo((short) 47, (short) 4);
                                return;

                            case 4:
                                PuzzleSession.secondFlag = false;
                                RecordStorage.writeRecord();
                                this.goTo((short) 31, (short) 4);
                                return;

                            default:
                                this.goTo(PuzzleSession.currentLevelScreen(), (short) 4);
                                return;
                        }
                    }

                    // A story failure returns to screen 10 for modes 1 and 4, and to the level
                    // screen otherwise.
                    switch (PuzzleSession.currentMode) {
                        case 1:
                        case 4:
                            this.goTo((short) 10, (short) 4);
                            break;
                        default:
                            this.goTo(PuzzleSession.currentLevelScreen(), (short) 4);
                    }
                } else {
                    this.goTo((short) 23, (short) 4);
                }
        }

    }

    /**
     * The message panel is the last slot added, so exactly one slot is removed.
     */
    private static void removeMessageSlot() {
        AnimationSlots.removeLast(1);
    }

    /**
     * Used only for the game menu (screen 6). The phase is kept in gameMenuPhase, not screenState,
     * and picks the soft keys.
     */
    private static void setPhase(byte phase) {
        GameState.gameMenuPhase = phase;

        switch (phase) {
            case 0:
                canvas.setSoftKeys(71, -1);
                break;

            case 1:
                canvas.setSoftKeys(81, 68);
                break;

            case 2:
                canvas.setSoftKeys(-1, 68);
                break;

            case 3:
                canvas.setSoftKeys(-1, 68);
                break;

            case 4:
                canvas.setSoftKeys(69, 70);
        }

    }

    /**
     * Stores the state in screenState and sets the soft keys for the current screen. Screen 6
     * is the exception and goes through setPhase.
     */
    public final void setState(byte state) {
        if (this.currentScreen == 6) {
            setPhase(state);
            return;
        }

        // screenState is written for every screen except 6, including screens without soft key
        // rules below.
        GameState.screenState = state;

        switch (this.currentScreen) {
            case 14:
                switch (state) {
                    case 0:
                        canvas.setSoftKeys(71, 68);
                        break;
                    case 1:
                        canvas.setSoftKeys(-1, 72);
                        break;
                    case 2:
                        canvas.setSoftKeys(71, 72);
                        break;
                    case 3:
                        canvas.setSoftKeys(73, 72);
                        break;
                    case 4:
                        canvas.setSoftKeys(-1, 72);
                }

                return;

            case 15:
            case 16:
                switch (state) {
                    case 0:
                        canvas.setSoftKeys(-1, 68);
                        break;
                    case 1:
                        canvas.setSoftKeys(67, 68);
                }

                return;

            case 21:
                switch (state) {
                    case 0:
                        canvas.setSoftKeys(76, -1);
                        break;
                    case 1:
                        canvas.setSoftKeys(67, -1);
                }

                return;

            case 33:
            case 35:
            case 37:
                // For these screens screenState was just set to state, so both switches test the
                // same value.
                switch (GameState.screenState) {
                    case 0:
                        canvas.setSoftKeys(-1, 68);
                        break;
                    case 1:
                        canvas.setSoftKeys(67, 68);
                }

                return;

            case 40:
                switch (state) {
                    case 1:
                    case 2: {
                        // When the slot list has focus, the selected row becomes an edit: its text
                        // shrinks to the number prefix, and a text field is inserted right after
                        // the prefix, filling the row to the list's right edge. The list loses
                        // focus, so this runs once per edit.
                        ScrollableList list = (ScrollableList) GameCanvas.getWidget(3, 0);

                        if (list.focused) {
                            int row = list.selectedRow;
                            byte[] prefix = Text.toBytes((row + 1) + ". ");
                            list.setRow(row, prefix);
                            list.setFocused(false);
                            ClipRect rowArea = list.rowBounds(row);
                            ClipRect fieldArea = rowArea;
                            // rowArea and fieldArea are the same object, so the shift by the
                            // prefix width also moves the field, and its width is taken from the
                            // shifted x. For example, list right edge 200, row x 10 and prefix
                            // width 18 give a field at x 28 that is 172 wide.
                            rowArea.x += BitmapFont.textWidth(prefix, list.fontId);
                            fieldArea.width = list.bounds.getMaxX() - fieldArea.x;

                            MultiTapTextField field = new MultiTapTextField(fieldArea, list.fontId, 10, 7, true,
                                    (byte) 0);
                            field.layer = 0;
                            field.setActive(true);
                            // The field is inserted into slot 3 with the true flag and then
                            // published.
                            GameCanvas.insertWidget(AnimationSlots.findSlot(3), field, true);
                            GameCanvas.publishWidget(field);
                        }

                        // State 2 has no soft keys and state 1 offers key 75. updateSaveSlot moves
                        // between the two as the field empties and fills.
                        if (state == 2) {
                            GameCanvas.clearSoftKeys();
                        } else {
                            canvas.setSoftKeys(75, -1);
                        }

                        return;
                    }

                    default:
                        return;
                }

            case 43:
                switch (GameState.screenState) {
                    case 0:
                        // In the story, state 0 shows panel slot 40 at frame 10; if the slot is
                        // missing, it is added after the temp data is cleared. Outside the story,
                        // state 0 sets no keys.
                        if (GameState.inStory) {
                            if (!AnimationSlots.containsItem(40)) {
                                PuzzleSession.tempInts = null;
                                PuzzleSession.tempBytes = null;
                                AnimationSlots.add((byte) 40, 10, true);
                            } else {
                                AnimationSlots.setFrameById(40, 10);
                            }

                            canvas.setSoftKeys(75, -1);
                            return;
                        }

                        return;
                    case 1:
                        if (GameState.inStory) {
                            canvas.setSoftKeys(71, 68);
                            return;
                        }

                        canvas.setSoftKeys(75, 68);
                        return;
                    case 2:
                        canvas.setSoftKeys(-1, 68);
                        return;
                    default:
                        return;
                }

            case 45:
                switch (GameState.screenState) {
                    case 0:
                        canvas.setSoftKeys(-1, 68);
                        break;
                    case 1:
                        canvas.setSoftKeys(71, 68);
                }

                return;

            case 46:
                switch (GameState.screenState) {
                    case 0:
                        canvas.setSoftKeys(75, -1);
                        return;
                    case 1:
                        canvas.setSoftKeys(71, 78);
                        return;
                    case 2:
                        canvas.setSoftKeys(-1, 78);
                        return;
                    default:
                        return;
                }

            case 48:
                switch (state) {
                    case 0:
                        canvas.setSoftKeys(-1, 68);
                        break;
                    case 1:
                        canvas.setSoftKeys(81, 68);
                }

                return;
        }

    }

    /**
     * Prepares the assets of the screen being loaded, which is previousScreen during screen 4.
     * Pack 2 is opened only when refreshFlags says it is needed.
     */
    public final void enterLoading() {
        // loadingShown is raised before the flags are refreshed; updateLoading lowers it once no
        // image is left.
        GameState.loadingShown = true;
        // refreshFlags returns true when pack 2 is needed. pruneMarks runs after it and before
        // painting is enabled.
        boolean needsPack = Assets.refreshFlags(this.previousScreen);
        Assets.pruneMarks();
        GameCanvas.repaintEnabled = true;

        if (needsPack) {
            Assets.openResource(2);
        }

    }

    /**
     * Once loading is no longer busy, the menu opens and the loading text goes. If images were
     * loaded, the heap is collected before pack 2 is closed.
     */
    public final void updateLoading() {
        // One image is loaded per update. False from loadNextImage means none is left, and the
        // loading screen is left on that pass.
        if (!Assets.loadNextImage()) {
            this.leaveLoading();

            GameState.loadingShown = false;
            if (Assets.pendingCount > 0) {
                System.gc();

                try {
                    Thread.sleep(30L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                Assets.closeResource(2);
            }
        }

    }

    /**
     * Pause screen (7) is a modal frame over pauseCaller. The overlay is shown only over screen 52, and
     * slot 38 starts at its last frame.
     */
    public final void enterPause() {
        // A backdrop frame that keeps history: running slots are suspended and timers paused until
        // exitPause pops it.
        beginFrame(true);

        MidiPlayer.stop();
        if (GameState.pauseCaller == 52) {
            GameCanvas.overlay.setVisible(true);
        }

        AnimationSlots.add((byte) 38, Assets.frameCount(38) - 1);
        canvas.setSoftKeys(26, -1);
    }

    public final void updatePause() {
        // Key 65 undoes what enterPause added: the overlay is hidden only for caller 52, slot 38
        // is removed, and control returns to the caller.
        if (ViewStack.isPressed(65)) {
            if (GameState.pauseCaller == 52) {
                GameCanvas.overlay.setVisible(false);
            }

            AnimationSlots.removeLast(1);
            this.returnTo(GameState.pauseCaller);
        }

    }

    public final void exitPause() {
        endFrame();

        // Music resumes only when the caller is not loading screen 4, a track is recorded, and its
        // loop count is -1. startPuzzle and the game menu's quit path clear currentTrack to keep
        // it silent.
        if (GameState.pauseCaller != 4 && MidiPlayer.currentTrack != -1 && MidiPlayer.loopCount == -1) {
            MidiPlayer.play(MidiPlayer.currentTrack, MidiPlayer.loopCount);
        }
    }

    /**
     * Game menu phases in gameMenuPhase: 0 list, 1 and 2 sound setting (1 means changed), 3 help text,
     * 4 quit question. Both text panels start hidden.
     */
    public final void enterGameMenu() {
        beginFrame(true);

        MidiPlayer.stop();
        // Slot 39 holds the list (widget 0), the help text (widget 1) and the quit question
        // (widget 2).
        AnimationSlots.add((byte) 39, 0);
        this.setState((byte) 0);
        ((ScrollText) GameCanvas.getWidget(39, 1)).setVisible(false);
        ((ScrollText) GameCanvas.getWidget(39, 2)).setVisible(false);
        ((ScrollableList) GameCanvas.getWidget(39, 0)).updateButtons();
    }

    public final void updateGameMenu() {
        // Key 66 backs out of any sub-phase to the list: sound phases remove slot 37, and the help
        // and question texts are hidden. The list is then refocused and shown in every phase,
        // phase 0 included.
        if (ViewStack.isPressed(66)) {
            switch (GameState.gameMenuPhase) {
                case 1:
                case 2:
                    AnimationSlots.removeLast(1);
                    this.setState((byte) 0);
                    break;
                case 3:
                    ((ScrollText) GameCanvas.getWidget(39, 1)).setVisible(false);
                    this.setState((byte) 0);
                    break;
                case 4:
                    this.setState((byte) 0);
                    ((ScrollText) GameCanvas.getWidget(39, 2)).setVisible(false);
                    break;
            }

            ((ScrollableList) GameCanvas.getWidget(39, 0)).setFocused(true);
            ((ScrollableList) GameCanvas.getWidget(39, 0)).setVisible(true);
        } else if (ViewStack.isPressed(65)) {
            switch (GameState.gameMenuPhase) {
                case 0:
                    // List rows: 0 returns to the screen under the menu, 1 opens the sound
                    // setting, 2 shows help, 3 asks to quit. After any of them the list loses
                    // focus, row 0 included.
                    switch (((ScrollableList) GameCanvas.getWidget(39, 0)).selectedRow) {
                        case 0:
                            this.returnTo(GameState.gameMenuCaller);
                            break;
                        case 1:
                            // musicChoice starts at the saved state. Slot 37 shows it as a frame
                            // and is suspended, and phase 2 marks the value as unchanged.
                            GameState.musicChoice = MidiPlayer.musicState;
                            AnimationSlots.add((byte) 37, 0 + GameState.musicChoice, true);
                            AnimationSlots.setSuspended(AnimationSlots.findSlot(37), true);
                            this.setState((byte) 2);
                            break;
                        case 2: {
                            ((ScrollableList) GameCanvas.getWidget(39, 0)).setVisible(false);
                            ScrollText help;

                            // The help text is set on first use only (textId -1 means unset),
                            // chosen for the screen under the menu through resolveScreen.
                            // helpTextFor gives 0 for screens it does not list.
                            if ((help = (ScrollText) GameCanvas.getWidget(39, 1)).textId == -1) {
                                help.setTextId(helpTextFor(this.resolveScreen(GameState.gameMenuCaller)));
                            }

                            help.setVisible(true);
                            help.scrollToLine(0);
                            this.setState((byte) 3);
                            break;
                        }
                        case 3: {
                            this.setState((byte) 4);
                            ((ScrollableList) GameCanvas.getWidget(39, 0)).setVisible(false);
                            ScrollText question;

                            if ((question = (ScrollText) GameCanvas.getWidget(39, 2)).textId == -1) {
                                // Outside the story, and away from screen 31, the quit
                                // question is message 192; otherwise it is 84.
                                if (!GameState.inStory && GameState.gameMenuCaller != 31) {
                                    question.setTextId(192);
                                } else {
                                    question.setTextId(84);
                                }
                            }

                            question.setVisible(true);
                            question.scrollToLine(0);
                            break;
                        }
                    }

                    ((ScrollableList) GameCanvas.getWidget(39, 0)).setFocused(false);
                    break;
                case 1:
                    // Key 65 in phase 1 stores and saves the edited choice; phases 2 and 3 ignore
                    // key 65.
                    MidiPlayer.musicState = GameState.musicChoice;
                    RecordStorage.setMusicAndSave(MidiPlayer.musicState);
                    AnimationSlots.removeLast(1);
                    this.setState((byte) 0);
                    ((ScrollableList) GameCanvas.getWidget(39, 0)).setFocused(true);
                    break;
                case 4: {
                    short screen;
                    int target;
                    // Leaving from a puzzle or story screen in this list resets the puzzle screens
                    // and goes to 10 (inStory) or 23. Any other screen goes to 10.
                    if ((screen = this.resolveScreen(GameState.gameMenuCaller)) != 28 && screen != 29
                            && screen != 27 && screen != 24 && screen != 31
                            && screen != 46 && screen != 26 && screen != 25
                            && screen != 30) {
                        target = 10;
                    } else {
                        if (GameState.inStory) {
                            target = 10;
                        } else {
                            target = 23;
                        }

                        PuzzleSession.resetScreens();
                    }

                    // Screen-specific cleanup before leaving: maze screens drop their session,
                    // tree screens drop the tree, and screen 19 stops its step and letter timers.
                    if (screen == 22 || screen == 47 || screen == 31) {
                        clearSession();
                    } else if (screen == 41 || screen == 40 || screen == 45 || screen == 43) {
                        clearTree();
                    } else if (screen == 19) {
                        if (GameState.stepTimer >= 0) {
                            SlotTimer.stopSlot(GameState.stepTimer);
                            GameState.stepTimer = -1;
                        }

                        if (GameState.letterTimer >= 0) {
                            SlotTimer.stopSlot(GameState.letterTimer);
                            GameState.letterTimer = -1;
                        }
                    }

                    // unwindAll makes exitGameMenu and exitMessage unwind every modal frame
                    // instead of just one.
                    GameState.unwindAll = true;

                    // currentTrack -1 keeps exitGameMenu from restarting the music.
                    MidiPlayer.currentTrack = -1;
                    this.goTo((short) target, (short) 4);
                    break;
                }
            }
        } else if (ViewStack.isPressed(14)) {
            // musicChoice is kept in 0..1. The checks below switch between phase 2 (unchanged) and
            // phase 1 (changed) so the soft keys offer saving only when it is needed.
            if (GameState.gameMenuPhase == 2 || GameState.gameMenuPhase == 1) {
                if (GameState.musicChoice > 0) {
                    --GameState.musicChoice;
                    AnimationSlots.setFrameRaw(37, 0 + GameState.musicChoice);
                }
            }
        } else if (ViewStack.isPressed(15)
                && (GameState.gameMenuPhase == 2 || GameState.gameMenuPhase == 1)
                && GameState.musicChoice < 1) {
            ++GameState.musicChoice;
            AnimationSlots.setFrameRaw(37, 0 + GameState.musicChoice);
        }

        // After each key in the sound phases, the phase follows the choice: 1 when it differs from
        // the saved state, 2 when it matches it again.
        if (GameState.gameMenuPhase == 2 && GameState.musicChoice != MidiPlayer.musicState) {
            this.setState((byte) 1);
        }

        if (GameState.gameMenuPhase == 1 && GameState.musicChoice == MidiPlayer.musicState) {
            this.setState((byte) 2);
        }
    }

    public final void exitGameMenu() {
        // Slot 39, the menu panel, is removed before any frame is popped.
        AnimationSlots.removeLast(1);

        // At least one frame is always popped. With unwindAll every remaining frame is popped
        // too, and the message stack is emptied through stackTop = -1.
        for (this.endFrame(); GameState.unwindAll && stackDepth > 0; this.stackTop = -1) {
            this.endFrame();
        }

        GameState.unwindAll = false;

        // Music resumes under the same rule as exitPause, with gameMenuCaller in place of
        // pauseCaller.
        if (GameState.gameMenuCaller != 4 && MidiPlayer.currentTrack != -1 && MidiPlayer.loopCount == -1) {
            MidiPlayer.play(MidiPlayer.currentTrack, MidiPlayer.loopCount);
        }

        // A full repaint follows, since the panel and any backdrop have left the screen.
        GameCanvas.requestFullRepaint();
    }

    /**
     * Help text id for the screen under the game menu. Screens 22 and 47 share 201, and unlisted
     * screens give 0.
     */
    private static int helpTextFor(int screen) {
        switch (screen) {
            case 22:
            case 47:
                return 201;
            case 24:
                return 193;
            case 25:
                return 194;
            case 26:
                return 195;
            case 27:
                return 199;
            case 28:
                return 197;
            case 29:
                return 198;
            case 30:
                return 196;
            case 31:
                return 200;
        }

        return 0;
    }

    /**
     * Opens the message on top of frameStack and loads its fields into GameState. messageAnswer -1
     * means the message has no answer yet.
     */
    public final void enterMessage() {
        // pushScreenFull wrote the new frame at stackTop + 1, so the increment makes it the top
        // before loadFrame unpacks it.
        ++this.stackTop;
        GameState.messageAnswer = -1;
        this.loadFrame();

        // Style 2 gets a backdrop frame that suspends running slots. Other styles get a plain
        // frame that leaves slots alone and pauses only timers whose type is outside 50 to 61.
        if (GameState.messageStyle == 2) {
            beginFrame(true);
        } else {
            pushModalFrame(false, false);
        }

        // These keys come from the setMessageSoftKeys call made right after pushScreen. That works
        // because enterMessage runs only at the next transition.
        canvas.setSoftKeys(GameState.nextLeftKey, GameState.nextRightKey);

        // Kind 0 messages show panel slot 38. Messages 33 and 37 open it at its last frame; all
        // others add it with the true flag.
        switch (GameState.messageKind) {
            case 0:
                switch (GameState.messageId) {
                    case 33:
                    case 37:
                        AnimationSlots.add((byte) 38, Assets.frameCount(38) - 1);
                        break;
                    default:
                        AnimationSlots.add((byte) 38, true);
                }
        }

        if (GameState.messageTimed) {
            // A timed message gets a 3000 one-shot timer tagged 68, the same number that
            // updateMessage accepts as its dismiss key. messageTimer keeps the slot so the timer
            // can be stopped.
            GameState.messageTimer = SlotTimer.addSlot(3000, 68, false);
            SlotTimer.resumeSlot(GameState.messageTimer);
        }

    }

    public final void updateMessage() {
        boolean handled = false;
        // Key 42 dismisses only timed messages (messageTimer is 0 or more). The timer is stopped
        // so it cannot fire after the message is gone.
        if (ViewStack.isPressed(68) || GameState.messageTimer >= 0 && ViewStack.isPressed(42)) {
            if (GameState.messageTimer != -1) {
                SlotTimer.stopSlot(GameState.messageTimer);
                GameState.messageTimer = -1;
            }

            // Kind 0 panels are removed when the message is dismissed.
            switch (GameState.messageKind) {
                case 0:
                    removeMessageSlot();
            }
            handled = true;
        }

        // Key 64 removes the kind 0 panel once slot 38 is not running forward and isFinished
        // reports it done. This also counts as handled.
        switch (GameState.messageKind) {
            case 0:
                if (ViewStack.isPressed(64)
                        && !AnimationSlots.isForward(38)
                        && AnimationSlots.isFinished((byte) 38)) {
                    AnimationSlots.removeLast(1);
                    handled = true;
                }
        }

        if (!handled) {
            if (ViewStack.isPressed(65)) {
                // The answer is kept in messageAnswer (65 or 66). Callers read it together with
                // messageId after exitMessage sets messageClosed.
                GameState.messageAnswer = 65;
                switch (GameState.messageKind) {
                    case 0:
                        switch (GameState.messageId) {
                            case 31:
                            case 32:
                            case 36:
                                AnimationSlots.removeLast(1);
                                handled = true;
                                break;
                            default:
                                removeMessageSlot();
                                handled = true;
                        }
                        break;
                    default:
                        handled = true;
                }
            } else if (ViewStack.isPressed(66)) {
                GameState.messageAnswer = 66;
                switch (GameState.messageKind) {
                    case 0:
                        removeMessageSlot();
                }

                handled = true;
                GameState.messageReturnScreen = GameState.messageCaller;
            }
        }

        if (handled) {
            // The looped track is restarted, if one is recorded, for messages 45, 37 and 33, and
            // for 36, 32 and 31 when answered 66.
            if ((GameState.messageId == 45 || GameState.messageId == 37 || GameState.messageId == 33
                    || (GameState.messageId == 36 || GameState.messageId == 32 || GameState.messageId == 31)
                    && GameState.messageAnswer == 66) && MidiPlayer.loopedTrack != -1) {
                MidiPlayer.play(MidiPlayer.loopedTrack, -1);
            }

            // Returning to the caller uses returnTo; any other return screen uses a full goTo.
            if (GameState.messageReturnScreen == GameState.messageCaller) {
                this.returnTo(GameState.messageReturnScreen);
                return;
            }

            this.goTo(GameState.messageReturnScreen, (short) 4);
        }

    }

    /**
     * Pops the message frame and restores the outer message's fields into GameState. When no
     * message is left, messageId keeps the id of the message just closed.
     */
    public final void exitMessage() {
        // The modal frame pushed by enterMessage is popped first.
        this.endFrame();

        if (GameState.unwindAll) {
            // With unwindAll, every stored message is abandoned at once.
            this.stackTop = -1;
        } else {
            --this.stackTop;

            if (this.stackTop >= 0) {
                this.loadFrame();
            }

            // Frames above the closed one move down one place so the stack stays contiguous; the
            // limit of 2 on frame keeps frame + 1 inside the three entries. For example, with
            // stackTop back at 0, frame 2 is copied into frame 1 when it exists.
            for (int frame = this.stackTop + 1; frame < 2 && this.frameStack[frame + 1] != null; ++frame) {
                for (int part = 0; part < 3; ++part) {
                    this.frameStack[frame][part] = this.frameStack[frame + 1][part];
                }
            }

        }

        // unwindAll also pops any remaining modal frames before the flag is cleared. messageClosed
        // lets the screen underneath read messageId and messageAnswer on its next update.
        while (GameState.unwindAll && stackDepth > 0) {
            this.endFrame();
        }

        GameState.unwindAll = false;
        GameState.messageClosed = true;
    }

    public final void enterStartup() {
        GameCanvas.overlay.setVisible(true);

        // The overlay is painted right away with the loading text, so something is on screen
        // before the long synchronous loads below.
        GameState.loadingShown = true;
        GameCanvas.overlay.dirty = true;
        canvas.repaint();
        canvas.serviceRepaints();

        GameState.loadingShown = false;

        // Startup order: assets are reset, pack 0 is loaded in one step and closed, flags and
        // marks are refreshed for previousScreen, and the record store is opened. Pack 2 stays
        // open while image packs 0 to 3 are loaded, and updateStartup then loads the rest one
        // image per pass.
        Assets.reset();
        Assets.openResource(0);
        Assets.loadStep((byte) 0);
        Assets.closeResource(0);
        Assets.refreshFlags(this.previousScreen);
        Assets.pruneMarks();

        RecordStorage.openStore();

        Assets.openResource(2);
        Assets.loadOffsets(2);

        Assets.loadImagePack(0);
        Assets.loadImagePack(1);
        Assets.loadImagePack(2);
        Assets.loadImagePack(3);

        // Slot 15 is the progress display that updateStartup moves and labels.
        AnimationSlots.add((byte) 15, 0, true);

        Loader.flushed = false;
        // screenChanged keeps the run loop updating on passes without a key press.
        this.screenChanged = true;
    }

    public final void updateStartup() {
        short frame = AnimationSlots.getFrame(15);
        // Progress counts loaded images plus ticks against pending images plus items. For example,
        // 30 loaded and 20 ticks out of 60 pending and 40 items give 50 percent, and with 11
        // frames in slot 15 the target frame is 50 * 10 / 100 = 5.
        int percent = (Assets.loadedCount + Assets.tickCounter) * 100 / (Assets.pendingCount + Assets.totalItems);
        int target;
        // The frame is changed only when it differs, but the label is set on every pass.
        if ((target = percent * (Assets.frameCount(15) - 1) / 100) != frame) {
            AnimationSlots.setFrameRaw(15, target);
        }

        ((ScrollText) GameCanvas.getWidget(15, 0)).setText((percent + " %").getBytes());

        // Once flushed is set, the last steps all run in this one pass: pack 3 entries, the main
        // menu rows, sound from pack 1, item finishing, the step timer stop, and then
        // leaveLoading.
        if (Loader.flushed) {
            Assets.openResource(3);
            Assets.loadOffsets(3);
            Assets.loadEntries((byte) 3, -1);
            Assets.closeResource(3);
            setupButtons();
            Assets.openResource(1);
            Assets.initSound();
            Assets.closeResource(1);
            Assets.finishItems();
            SlotTimer.stopSlot(GameState.stepTimer);
            GameState.stepTimer = -1;
            Assets.finishLoading();

            this.leaveLoading();
            return;
        }

        // With no image left, loadStep(1) runs once per pass until tickCounter reaches totalItems.
        // Then flushed is set, and the next pass finishes loading.
        if (!Assets.loadNextImage()) {
            if (Assets.tickCounter != Assets.totalItems) {
                Assets.loadStep((byte) 1);
                return;
            }

            Loader.flushed = true;
        }

    }

    public final void enterSoundSetup() {
        AnimationSlots.add((byte) 16);
        // The slot frame mirrors musicState, which the keys below keep at 0 or 1.
        AnimationSlots.setFrameRaw(16, MidiPlayer.musicState);
        GameCanvas.overlay.setVisible(true);
        canvas.setSoftKeys(67, -1);
    }

    public final void updateSoundSetup() {
        // This screen edits musicState directly; key 65 saves it and moves to screen 8.
        if (ViewStack.isPressed(65)) {
            RecordStorage.setMusicAndSave(MidiPlayer.musicState);
            this.goTo((short) 8, (short) 4);
        } else if (ViewStack.isPressed(14)) {
            if (MidiPlayer.musicState > 0) {
                --MidiPlayer.musicState;
                AnimationSlots.setFrameRaw(16, MidiPlayer.musicState);
            }
        } else if (ViewStack.isPressed(15) && MidiPlayer.musicState < 1) {
            ++MidiPlayer.musicState;
            AnimationSlots.setFrameRaw(16, MidiPlayer.musicState);
        }

    }

    public final void enterTitle() {
        this.setState((byte) 0);
        AnimationSlots.add((byte) 43);
        // Track 0 is played with loop count 1, and updateTitle stops it when the title is left.
        MidiPlayer.play(0, 1);
        canvas.setSoftKeys(76, -1);
    }

    public final void updateTitle() {
        if (ViewStack.isPressed(65) || ViewStack.isPressed(64)) {
            // The main menu opens at its first row.
            GameState.menuRows[0] = 0;

            MidiPlayer.stop();
            this.goTo((short) 9, (short) 4);
        }

    }

    public final void enterMainMenu() {
        enterLevel(0);
        canvas.setSoftKeys(71, -1);
    }

    public final void updateMainMenu() {
        // Answering 65 to quit message 31 sets appState 2, which ends the run loop.
        if (GameState.messageClosed && GameState.messageId == 31 && GameState.messageAnswer == 65) {
            CMIDlet.appState = 2;
        } else {
            if (ViewStack.isPressed(65)) {
                GameState.menuRows[0] = GameState.menuRow;
                // Dispatch is on the row's text id, because setupButtons can insert text 10 at row
                // 2.
                switch (GameState.menuTextIds[0][GameState.menuRow]) {
                    case 5:
                        GameState.menuRows[2] = 0;
                        this.goTo((short) 14, (short) 4);
                        return;

                    case 6:
                        GameState.menuRows[4] = 0;
                        this.goTo((short) 13);
                        return;

                    case 7:
                        // A plain modal frame is pushed before screens 11 and 12. updateAboutPage
                        // and updateHelpPage pop a frame with endFrame before returnTo(9).
                        pushModalFrame(false, false);
                        this.goTo((short) 11, (short) 4);
                        return;

                    case 8:
                        pushModalFrame(false, false);
                        this.goTo((short) 12, (short) 4);
                        return;

                    case 9:
                        this.pushScreen((byte) 0, 31);
                        setMessageSoftKeys(69, 70);
                        return;

                    // Text 10 exists only in the six-row layout.
                    case 10:
                        this.goTo((short) 52, (short) 4);
                }
            } else {
                this.moveCursor();
            }

        }
    }

    public final void enterOptions() {
        enterLevel(4);
        canvas.setSoftKeys(71, 68);
    }

    public final void updateOptions() {
        if (GameState.messageClosed) {
            // After message 32 is accepted, all slots are released and message 33 confirms it.
            if (GameState.messageId == 32) {
                if (GameState.messageAnswer == 65) {
                    PuzzleSession.releaseAllSlots();
                    this.pushScreen((byte) 0, 33);
                    setMessageSoftKeys(75, -1);
                    return;
                }
            }
        } else {
            if (ViewStack.isPressed(65)) {
                GameState.menuRows[GameState.menuIndex] = GameState.menuRow;

                switch (GameState.menuRow) {
                    case 0:
                        // A plain modal frame is pushed for screen 48. updateSoundOption pops a
                        // frame with endFrame before returnTo(13).
                        pushModalFrame(false, false);
                        this.goTo((short) 48);
                        return;

                    case 1:
                        this.pushScreen((byte) 0, 32);
                        setMessageSoftKeys(69, 70);
                        return;
                }
            } else if (ViewStack.isPressed(66)) {
                this.goTo((short) 9);
            } else {
                this.moveCursor();
            }

        }
    }

    /**
     * musicChoice holds the setting being edited. MidiPlayer.musicState changes only when it is
     * accepted.
     */
    public final void enterSoundOption() {
        AnimationSlots.add((byte) 37, true);
        this.setState((byte) 0);
        GameState.musicChoice = MidiPlayer.musicState;
    }

    public final void updateSoundOption() {
        // Keys 14 and 15 edit musicChoice within 0 to 1. Key 65 accepts the value and restarts
        // track 1, and either 65 or 66 closes the option.
        if (!ViewStack.isPressed(65) && !ViewStack.isPressed(66)) {
            if (ViewStack.isPressed(14) && GameState.musicChoice > 0) {
                --GameState.musicChoice;
                AnimationSlots.setFrameRaw(37, 0 + GameState.musicChoice);
            } else if (ViewStack.isPressed(15) && GameState.musicChoice < 1) {
                ++GameState.musicChoice;
                AnimationSlots.setFrameRaw(37, 0 + GameState.musicChoice);
            }
        } else {
            if (ViewStack.isPressed(65)) {
                MidiPlayer.musicState = GameState.musicChoice;
                RecordStorage.setMusicAndSave(MidiPlayer.musicState);

                MidiPlayer.stop();
                MidiPlayer.play(1, -1);
            }

            // Slot 37 is removed and the modal frame popped before returning to screen 13.
            AnimationSlots.removeLast(1);
            this.endFrame();
            this.returnTo((short) 13);
        }

        // screenState 1 means the edited value differs from the saved one, and 0 means they
        // match.
        if (ViewStack.isPressed(14) || ViewStack.isPressed(15)) {
            if (GameState.screenState == 0 && GameState.musicChoice != MidiPlayer.musicState) {
                this.setState((byte) 1);
            } else if (GameState.screenState == 1 && GameState.musicChoice == MidiPlayer.musicState) {
                this.setState((byte) 0);
            }
        }

    }

    public final void enterAboutPage() {
        showTextPage(1);
        canvas.setSoftKeys(-1, 68);
    }

    public final void updateAboutPage() {
        // Key 66 removes the page slot and pops the modal frame pushed before this page opened,
        // then returns to screen 9.
        if (ViewStack.isPressed(66)) {
            AnimationSlots.removeLast(1);
            this.endFrame();
            this.returnTo((short) 9);
        }

    }

    public final void enterHelpPage() {
        showTextPage(0);
        canvas.setSoftKeys(-1, 68);
    }

    public final void updateHelpPage() {
        if (ViewStack.isPressed(66)) {
            AnimationSlots.removeLast(1);
            this.endFrame();
            this.returnTo((short) 9);
        }

    }

    public final void enterProfileSelect() {
        this.setState((byte) 0);
        // Menu 2 is filled only while its text array is empty, giving four rows: three slot rows
        // set by refreshSlots and row 3 with text 35.
        if (GameState.menuTextIds[2].length == 0) {
            GameState.menuTextIds[2] = null;
            GameState.menuPreviewIds[2] = null;
            GameState.menuTextIds[2] = new int[4];
            GameState.menuPreviewIds[2] = new byte[4];
            GameState.menuTextIds[2][3] = 35;
            GameState.menuPreviewIds[2][3] = 29;
        }

        refreshSlots();
        enterLevel(2);
        // A hidden 1x1 field. updateProfileSelect gives it the cursor's bounds and binds it in the
        // cursor's place when a name is typed.
        inputField = new MultiTapTextField(new ClipRect(0, 0, 1, 1), (byte) 1, 10, new byte[0], 1, true, (byte) 1);
        inputField.enabled = false;
    }

    /**
     * States of the profile list: 0 browsing, 1 naming with an empty field, 2 naming with text.
     * States 3 and 4 are delete mode, entered from row 3, with the cursor on an active slot (3) or
     * not (4); only state 3 acts on key 65.
     */
    public final void updateProfileSelect() {
        if (GameState.messageClosed) {
            switch (GameState.messageId) {
                case 36:
                    // Accepting delete message 36 frees the slot, saves, redraws the rows and the
                    // cursor, and shows message 37 back on this screen.
                    if (GameState.messageAnswer == 65) {
                        PuzzleSession.releaseSlot(PuzzleSession.currentSlot);
                        RecordStorage.writeRecord();
                        refreshSlots();
                        setState((byte) 0);
                        AnimationSlots.refreshFrame(17);
                        AnimationSlots.refreshFrame(18);
                        pushScreenWith((byte) 0, 37, currentScreen, true);
                        return;
                    }
                    break;
            }
        }

        // Key 42 tracks the field. An emptied field drops to state 1, and key 65 is cleared so the
        // switch below does not see it; a filled field moves to state 2.
        if (ViewStack.isPressed(42)) {
            if (GameState.screenState == 2 && inputField.length == 0) {
                this.setState((byte) 1);
                ViewStack.clearKey(65);
            } else if (GameState.screenState == 1 && inputField.length != 0) {
                this.setState((byte) 2);
            }
        }

        if (ViewStack.isPressed(65)) {
            switch (GameState.screenState) {
                case 0:
                    // Row 3 enters delete mode. An empty slot starts naming over the cursor row.
                    // An active slot is selected, and its profile menu opens at row 0.
                    if (GameState.menuRow == 3) {
                        this.setState((byte) 4);
                        AnimationSlots.refreshFrame(18);
                    } else if (!PuzzleSession.isSlotActive(GameState.menuRow)) {
                        PuzzleSession.currentSlot = GameState.menuRow;
                        Widget cursor = GameCanvas.getWidgetOfType(AnimationSlots.findSlot(18), 5);
                        inputField.bounds.setFrom(cursor.bounds);
                        inputField.clear();
                        inputField.setActive(true);
                        GameCanvas.bindWidget(cursor, inputField, true);
                        this.setState((byte) 1);
                    } else {
                        PuzzleSession.currentSlot = GameState.menuRow;
                        GameState.menuRows[2] = GameState.menuRow;
                        GameState.menuRows[1] = 0;
                        this.goTo((short) 10, (short) 4);
                    }
                    break;

                case 2:
                    inputField.setActive(false);
                    this.setState((byte) 0);
                    // The typed name creates the slot, and the record is saved before moving on.
                    byte[] name = inputField.getText();
                    PuzzleSession.initSlot(PuzzleSession.currentSlot, name);
                    RecordStorage.writeRecord();
                    GameState.menuRows[2] = GameState.menuRow;
                    GameState.menuRows[1] = 0;
                    this.goTo((short) 10, (short) 4);
                    break;

                case 3:
                    PuzzleSession.currentSlot = GameState.menuRow;
                    // The slot's name is kept in tempBytes while delete question 36 is open.
                    PuzzleSession.tempBytes = PuzzleSession.slotBytes[PuzzleSession.currentSlot];
                    this.pushScreen((byte) 0, 36);
                    setMessageSoftKeys(69, 70);
            }
        } else if (ViewStack.isPressed(66)) {
            switch (GameState.screenState) {
                case 0:
                    this.goTo((short) 9, (short) 4);
                    break;

                case 1:
                case 2:
                    this.setState((byte) 0);
                    inputField.setActive(false);
                    AnimationSlots.refreshFrame(18);
                    break;

                case 3:
                case 4:
                    this.setState((byte) 0);
                    AnimationSlots.refreshFrame(18);
                    break;
            }
        } else if (ViewStack.isPressed(12) || ViewStack.isPressed(13)) {
            // The cursor stays put while naming, but the delete-mode check below still runs.
            if (GameState.screenState != 2 && GameState.screenState != 1) {
                this.moveCursor();
            }

            if (GameState.menuRow < 3 && PuzzleSession.isSlotActive(GameState.menuRow)) {
                if (GameState.screenState == 4) {
                    this.setState((byte) 3);
                }
            } else if (GameState.screenState == 3) {
                this.setState((byte) 4);
            }
        }

    }

    public final void exitProfileSelect() {
        // Releases the field made in enterProfileSelect and drops the reference.
        inputField.release();
        inputField = null;
    }

    /**
     * A null tempBytes means the profile entry is new, so the screen is rebuilt. Otherwise the
     * user came back from the birth date step and only panel frame 11 is shown.
     */
    public final void enterNameInput() {
        if (PuzzleSession.tempBytes == null) {
            // A fresh build stops the timers, clears all slots and releases a leftover field
            // before adding slots 5, 45 and 46.
            SlotTimer.stopAll();
            AnimationSlots.clearAll();
            if (inputField != null) {
                inputField.release();
                inputField = null;
            }

            AnimationSlots.add((byte) 5);
            AnimationSlots.add((byte) 45, 0, 0, false);
            AnimationSlots.add((byte) 46, true);
        } else {
            AnimationSlots.setFrameRaw(46, 11);
            // On return with a stored name, state 1 is kept when hasMultipleWords accepts it.
            if (PuzzleSession.hasMultipleWords(PuzzleSession.tempBytes)) {
                this.setState((byte) 1);
                return;
            }
        }

        this.setState((byte) 0);
    }

    public final void updateNameInput() {
        // Key 42 keeps the state in step with the field: state 1 only while hasMultipleWords
        // accepts the text, otherwise state 0. In the second case a key 65 of this pass is cleared
        // so the name is not taken.
        if (ViewStack.isPressed(42)) {
            if (PuzzleSession.hasMultipleWords(inputField.getText())) {
                if (GameState.screenState == 0) {
                    this.setState((byte) 1);
                }
            } else {
                if (GameState.screenState == 1) {
                    this.setState((byte) 0);
                }

                if (ViewStack.isPressed(65)) {
                    ViewStack.clearKey(65);
                }
            }
        }

        // The name is stored with its spaces collapsed. The field reference is dropped either way,
        // because the widget belongs to the screen; the date frame replaces the widget without
        // releasing its keys and timers, so it is switched off.
        if (ViewStack.isPressed(65)) {
            PuzzleSession.tempBytes = PuzzleSession.collapseSpaces(inputField.getText());
            inputField.setActive(false);
            inputField = null;
            this.goTo((short) 16);
        } else if (ViewStack.isPressed(66)) {
            inputField = null;
            this.goTo((short) 10, (short) 4);
        }

    }

    public final void enterBirthDateInput() {
        canvas.setSoftKeys(67, 68);

        // Panel 46 shows frame 12. State 1, which offers key 67, needs a day, a month and a year
        // of at least four characters.
        AnimationSlots.setFrameRaw(46, 12);

        if (this.dayField.length != 0 && this.monthField.length != 0 && this.yearField.length >= 4) {
            this.setState((byte) 1);
        } else {
            this.setState((byte) 0);
        }

    }

    public final void updateBirthDateInput() {
        if (ViewStack.isPressed(42)) {
            if (this.dayField.length != 0 && this.monthField.length != 0 && this.yearField.length >= 4) {
                if (GameState.screenState == 0) {
                    this.setState((byte) 1);
                }
            } else if (GameState.screenState == 1) {
                this.setState((byte) 0);
            }
        }

        // The entered date is stored in tempInts on both keys, so it is kept whether the user goes
        // back to the name step or forward.
        if (ViewStack.isPressed(65) || ViewStack.isPressed(66)) {
            int[] date = new int[3];
            date[0] = this.dayField.getNumber();
            date[1] = this.monthField.getNumber();
            date[2] = this.yearField.getNumber();
            PuzzleSession.tempInts = date;
            // The next dialog frame replaces the fields without releasing their keys and timers.
            if (ViewStack.isPressed(65)) {
                // An invalid date shows message 45, and the fields stay active.
                if (PuzzleSession.isValidDate(date)) {
                    this.dayField.setActive(false);
                    this.monthField.setActive(false);
                    this.yearField.setActive(false);
                    this.goTo((short) 17);
                } else {
                    this.pushScreen((byte) 0, 45);
                    setMessageSoftKeys(75, -1);
                }
            } else {
                this.dayField.setActive(false);
                this.monthField.setActive(false);
                this.yearField.setActive(false);
                this.goTo((short) 15);
            }
        }

    }

    public final void enterGenderSelect() {
        canvas.setSoftKeys(67, 68);
        AnimationSlots.setFrameRaw(46, 13);
    }

    public final void updateGenderSelect() {
        if (ViewStack.isPressed(65)) {
            // Key 65 stores the slot from the temp data, saves, clears the temp data and opens
            // screen 18 with menu 3 at row 0.
            PuzzleSession.saveSlot(PuzzleSession.currentSlot);
            RecordStorage.writeRecord();
            PuzzleSession.clearTemp();
            GameState.menuRows[3] = 0;
            this.goTo((short) 18, (short) 4);
        } else if (ViewStack.isPressed(66)) {
            this.goTo((short) 16);
        } else {
            // Key 15 sets tempFlag false and key 14 sets it true. The label and the two marker
            // sprites switch with it.
            if (ViewStack.isPressed(15) && PuzzleSession.tempFlag) {
                PuzzleSession.tempFlag = false;
                ((ScrollText) GameCanvas.getWidget(46, 0)).setTextId(47);
                ((SpriteItem) GameCanvas.getWidget(46, 1)).setVisible(true);
                ((SpriteItem) GameCanvas.getWidget(46, 2)).setVisible(false);
                return;
            }

            if (ViewStack.isPressed(14) && !PuzzleSession.tempFlag) {
                PuzzleSession.tempFlag = true;
                ((ScrollText) GameCanvas.getWidget(46, 0)).setTextId(46);
                ((SpriteItem) GameCanvas.getWidget(46, 1)).setVisible(false);
                ((SpriteItem) GameCanvas.getWidget(46, 2)).setVisible(true);
            }
        }

    }

    public final void enterProfileMenu() {
        // Entering the profile menu clears story mode; updateProfileMenu and updateStoryStart set
        // it again.
        GameState.inStory = false;
        enterLevel(1);
        canvas.setSoftKeys(71, 68);
    }

    public final void updateProfileMenu() {
        if (ViewStack.isPressed(65)) {
            GameState.menuRows[GameState.menuIndex] = GameState.menuRow;
            switch (GameState.menuRow) {
                case 0:
                    // The first story start (progress 0) sets inStory and saves
                    // progress 1. Later visits go to screen 49.
                    if (PuzzleSession.slotCounter[PuzzleSession.currentSlot] == 0) {
                        // Progress 0 means the story was never started: progress becomes 1, story
                        // mode is set, the record is saved, and the current level screen opens
                        // directly.
                        PuzzleSession.slotCounter[PuzzleSession.currentSlot] = 1;
                        GameState.inStory = true;
                        PuzzleSession.secondFlag = false;
                        RecordStorage.writeRecord();
                        this.goTo(PuzzleSession.currentLevelScreen(), (short) 4);
                    } else {
                        GameState.menuRows[7] = 0;
                        this.goTo((short) 49, (short) 4);
                    }
                    return;

                case 1:
                    // Without saved personal data (savedBytes null), message 38 leads to screen 15
                    // to enter it; otherwise screen 18 opens at row 0.
                    if (PuzzleSession.savedBytes[PuzzleSession.currentSlot] == null) {
                        PuzzleSession.clearTemp();
                        this.pushScreenWith((byte) 0, 38, (short) 15, false);
                        setMessageSoftKeys(67, -1);
                    } else {
                        GameState.menuRows[3] = 0;
                        this.goTo((short) 18, (short) 4);
                    }
                    return;

                case 2:
                    GameState.menuRows[6] = 0;
                    this.goTo((short) 32, (short) 4);
                    return;

                case 3:
                    // With no game unlocked (flags 0), message 85 is shown instead of the game
                    // list.
                    if (PuzzleSession.slotFlags[PuzzleSession.currentSlot] == 0) {
                        this.pushScreen((byte) 0, 85);
                        setMessageSoftKeys(75, -1);
                    } else {
                        GameState.menuRows[5] = 0;
                        this.goTo((short) 23, (short) 4);
                    }
                    return;
            }
        } else if (ViewStack.isPressed(66)) {
            this.goTo((short) 14, (short) 4);
        } else {
            this.moveCursor();
        }

    }

    public final void enterReadingMenu() {
        enterLevel(3);
        canvas.setSoftKeys(71, 68);
    }

    public final void updateReadingMenu() {
        if (ViewStack.isPressed(65)) {
            GameState.menuRows[GameState.menuIndex] = GameState.menuRow;

            switch (GameState.menuRow) {
                case 0:
                    PuzzleSession.readingType = 0;
                    this.goTo((short) 19, (short) 4);
                    return;

                case 1:
                    PuzzleSession.readingType = 1;
                    this.goTo((short) 19, (short) 4);
                    return;

                case 2:
                    // Row 2 needs a nonzero hash at index 2 for the slot; otherwise message 167 is
                    // shown.
                    if (PuzzleSession.slotHashes[PuzzleSession.currentSlot][2] == 0) {
                        this.pushScreen((byte) 0, 167);
                        setMessageSoftKeys(75, -1);
                    } else {
                        PuzzleSession.readingType = 2;
                        this.goTo((short) 19, (short) 4);
                    }
                    return;

                case 3:
                    PuzzleSession.readingType = 3;
                    this.goTo((short) 19, (short) 4);
                    return;

                case 4:
                    this.goTo((short) 41, (short) 4);
            }
        } else if (ViewStack.isPressed(66)) {
            this.goTo((short) 10, (short) 4);
        } else {
            this.moveCursor();
        }

    }

    public final void enterCalculation() {
        canvas.setSoftKeys(76, -1);
        // Slot 41 is added inactive. Slot 4 becomes viewSlot, which holds the floating
        // letters.
        AnimationSlots.setSuspended(AnimationSlots.add((byte) 41), false);
        GameState.viewSlot = AnimationSlots.add((byte) 4);
        AnimationSlots.add((byte) 6);
        AnimationSlots.add((byte) 46);
        this.setState((byte) 0);
        PuzzleSession.wordIndex = 0;
        PuzzleSession.tempBytes = null;
        repeatCount = 0;

        MidiPlayer.play(2, -1);
    }

    public final void updateCalculation() {
        // Key 65 skips the animation: both timers stop and tempBytes is dropped before moving to
        // screen 20.
        if (ViewStack.isPressed(65)) {
            PuzzleSession.tempBytes = null;
            if (GameState.stepTimer >= 0) {
                SlotTimer.stopSlot(GameState.stepTimer);
                GameState.stepTimer = -1;
            }

            if (GameState.letterTimer >= 0) {
                SlotTimer.stopSlot(GameState.letterTimer);
                GameState.letterTimer = -1;
            }

            this.goTo((short) 20, (short) 4);
            return;
        }

        switch (GameState.screenState) {
            case 1:
                PuzzleSession.revealCount = 0;
                // Reading types 1 and 2 spell one word of the saved name per round; word wordIndex
                // is the text between the separator before it and the one after it. For a 10-byte
                // text with one separator at index 4, word 0 is bytes 0 to 3 and word 1 is bytes 5
                // to 9. Word 2 finds too few separators and ends the reading.
                if (PuzzleSession.isModeOneOrTwo(PuzzleSession.readingType)) {
                    byte[] text = PuzzleSession.savedBytes[PuzzleSession.currentSlot];
                    int spaces = 0;
                    int start = 0;
                    int end = text.length;

                    for (int i = 0; i < text.length; ++i) {
                        if (text[i] == PuzzleSession.WORD_SEP) {
                            ++spaces;
                            if (spaces == PuzzleSession.wordIndex) {
                                start = i + 1;
                            } else if (spaces > PuzzleSession.wordIndex) {
                                end = i;
                                break;
                            }
                        }
                    }

                    if (spaces < PuzzleSession.wordIndex) {
                        PuzzleSession.tempBytes = null;
                        this.goTo((short) 20, (short) 4);
                        break;
                    }

                    PuzzleSession.tempBytes = new byte[end - start];
                    System.arraycopy(text, start, PuzzleSession.tempBytes, 0, end - start);
                    // The label is left-aligned, sized to the word (at most the clip width) and
                    // centred within its old bounds, then kept inside the clip. For example, a
                    // label 100 wide with a word 60 wide moves right by 20 and becomes 60 wide.
                    ScrollText label;
                    (label = (ScrollText) GameCanvas.getWidget(46, 0)).alignment = 0;
                    int width = BitmapFont.textWidth(PuzzleSession.tempBytes, label.fontId);
                    if (label.clip != null && width > label.clip.width) {
                        width = label.clip.width;
                    }

                    label.moveBy(label.bounds.width - width >> 1, 0);
                    label.resize(width, -1);
                    if (label.clip != null && label.bounds.x < label.clip.x) {
                        label.bounds.x = label.clip.x;
                    }

                    label.setTextId(-1);
                    this.setState((byte) 2);
                    return;
                }

                // Date readings run a single round: when wordIndex has reached 1, the reading is
                // over.
                if (PuzzleSession.wordIndex == 1) {
                    PuzzleSession.tempBytes = null;
                    this.goTo((short) 20, (short) 4);
                    return;
                }

                this.setState((byte) 2);
                return;

            case 2:
                // A step runs at once while no step timer exists, and after that on every tenth
                // pass of this state.
                if (GameState.stepTimer < 0 || ++repeatCount >= 10) {
                    // The reveal ends past the word's last character for types 1 and 2, or past
                    // the eighth digit for dates, and the step timer is stopped there. Once no
                    // letters float, key 74 is marked so the end-of-round code below runs in this
                    // pass.
                    if (PuzzleSession.isModeOneOrTwo(PuzzleSession.readingType)
                            && ++PuzzleSession.revealCount > PuzzleSession.tempBytes.length
                            || !PuzzleSession.isModeOneOrTwo(PuzzleSession.readingType)
                            && ++PuzzleSession.revealCount > 8) {
                        if (GameState.stepTimer >= 0) {
                            SlotTimer.stopSlot(GameState.stepTimer);
                            GameState.stepTimer = -1;
                            repeatCount = 0;
                        }

                        if (GameCanvas.counts[GameState.viewSlot] == 0) {
                            ViewStack.markPressed(74);
                        }
                    } else {
                        char letter = ' ';
                        if (PuzzleSession.isModeOneOrTwo(PuzzleSession.readingType)) {
                            byte[] shown = new byte[PuzzleSession.revealCount];
                            System.arraycopy(PuzzleSession.tempBytes, 0, shown, 0, PuzzleSession.revealCount);
                            ScrollText label = (ScrollText) GameCanvas.getWidget(46, 0);

                            // Leading characters are dropped until the revealed part fits the
                            // label width, so the newest characters stay visible.
                            for (; BitmapFont.textWidth(shown, label.fontId) > label.bounds.width;
                                    shown = Text.copyRange(shown, 1, shown.length)) {
                            }

                            label.setText(shown);
                            if (PuzzleSession.readingType == 1) {
                                letter = BitmapFont.readChar(PuzzleSession.tempBytes, PuzzleSession.revealCount - 1);
                            } else if (PuzzleSession.readingType == 2
                                    && PuzzleSession.isConsonantAt(PuzzleSession.tempBytes, PuzzleSession.revealCount - 1)) {
                                letter = BitmapFont.readChar(PuzzleSession.tempBytes, PuzzleSession.revealCount - 1);
                            }
                        } else if (PuzzleSession.revealCount <= 4) {
                            int isDay = 0;
                            int value;
                            if (PuzzleSession.revealCount <= 2) {
                                value = PuzzleSession.savedInts[PuzzleSession.currentSlot][1];
                            } else {
                                value = PuzzleSession.savedInts[PuzzleSession.currentSlot][0];
                                isDay = 1;
                            }

                            byte[] digits;
                            if (value < 10) {
                                digits = Text.concat(Text.charToBytes('0'), Text.formatInt(value));
                            } else {
                                digits = Text.formatInt(value);
                            }

                            byte[] shown = new byte[PuzzleSession.revealCount % 2 == 0 ? 2 : 1];
                            System.arraycopy(digits, 0, shown, 0, shown.length);
                            ((ScrollText) GameCanvas.getWidget(46, (PuzzleSession.revealCount - 1) / 2)).setText(shown);
                            if (PuzzleSession.readingType == 0) {
                                letter = BitmapFont.readChar(shown, shown.length - 1);
                            } else if (PuzzleSession.readingType == 3 && isDay != 0) {
                                letter = BitmapFont.readChar(shown, shown.length - 1);
                            }
                        } else {
                            // Steps 5 to 8 show the first revealCount - 4 digits of savedInts
                            // index 2 in widget 2; for example, step 6 shows two digits.
                            byte[] shown = new byte[PuzzleSession.revealCount - 4];
                            System.arraycopy(
                                    Text.formatInt(PuzzleSession.savedInts[PuzzleSession.currentSlot][2]),
                                    0, shown, 0, shown.length);
                            ((ScrollText) GameCanvas.getWidget(46, 2)).setText(shown);
                            if (PuzzleSession.readingType == 0) {
                                letter = BitmapFont.readChar(shown, shown.length - 1);
                            }
                        }

                        // The step timer is created on the first step with period 1, tagged 73 and
                        // repeating.
                        if (GameState.stepTimer < 0) {
                            GameState.stepTimer = SlotTimer.addSlot(1, 73, true);
                            SlotTimer.resumeSlot(GameState.stepTimer);
                        }

                        // Reset so the next step waits ten more passes.
                        repeatCount = 0;
                        // A space means this step sends no floating letter. Reading types 0 and 1
                        // send every character, type 2 only where isConsonantAt holds, and type 3
                        // only day digits.
                        if (letter != ' ') {
                            // The letter starts at the bottom edge of the viewport, centred, one
                            // line high and clipped to the viewport. Its layer is its index among
                            // the floating letters.
                            int charWidth = BitmapFont.charWidth(letter, 0) + BitmapFont.letterSpacing[0];
                            Widget glyph;
                            (glyph = new ScrollText(
                                    GameState.viewport.x + (GameState.viewport.width - charWidth >> 1),
                                    GameState.viewport.getMaxY(), charWidth,
                                    BitmapFont.lineHeight(0),
                                    Text.charToBytes(letter),
                                    (byte) 0, (byte) 0)).setClip(GameState.viewport, false);
                            glyph.layer = (byte) GameCanvas.counts[GameState.viewSlot];
                            GameCanvas.addWidget(GameState.viewSlot, glyph);
                            // A repeating letter timer tagged 74 drives the drift below while
                            // letters float.
                            if (GameState.letterTimer < 0) {
                                GameState.letterTimer = SlotTimer.addSlot(30, 74, true);
                                SlotTimer.resumeSlot(GameState.letterTimer);
                            }
                        }
                    }
                }

                // floating letters drift up and are dropped once they leave the viewport
                if (ViewStack.isPressed(74)) {
                    int remaining = GameCanvas.counts[GameState.viewSlot];
                    // Each pass with key 74 lifts every letter by 2 pixels. A letter whose bottom
                    // reaches the viewport top is removed and released, and the index steps back
                    // so the same position is read again.
                    for (int i = 0; i < remaining; ++i) {
                        Widget glyph;
                        (glyph = GameCanvas.widgets[GameState.viewSlot][i]).moveBy(0, -2);
                        if (glyph.bounds.getMaxY() <= GameState.viewport.y) {
                            GameCanvas.removeWidget(glyph);
                            glyph.release();
                            --i;
                            --remaining;
                        }
                    }

                    // When the last letter is gone, the letter timer stops and the next word, or
                    // round, starts in state 1.
                    if (remaining == 0) {
                        if (GameState.letterTimer >= 0) {
                            SlotTimer.stopSlot(GameState.letterTimer);
                            GameState.letterTimer = -1;
                        }

                        ++PuzzleSession.wordIndex;
                        this.setState((byte) 1);
                    }
                }
                break;
        }

    }

    public final void enterResultIntro() {
        canvas.setSoftKeys(67, -1);
        AnimationSlots.add((byte) 41);
        AnimationSlots.add((byte) 6);
        AnimationSlots.add((byte) 42, true);
    }

    public final void updateResultIntro() {
        if (ViewStack.isPressed(65)) {
            this.goTo((short) 21, (short) 4);
        }

    }

    public final void enterResultPages() {
        this.setState((byte) 0);
        AnimationSlots.add((byte) 6);
        AnimationSlots.add((byte) 1);
    }

    public final void updateResultPages() {
        if (ViewStack.isPressed(65)) {
            // Key 65 jumps slot 1 to its last frame while the slot is still running; once the slot
            // is suspended, the next key 65 goes to screen 18.
            if (!AnimationSlots.isSuspended((byte) 1)) {
                AnimationSlots.setFrameRaw(1, Assets.frameCount(1) - 1);
            } else {
                this.goTo((short) 18, (short) 4);
            }
        }

    }

    public final void enterMeaningsTree() {
        AnimationSlots.add((byte) 41);
        AnimationSlots.add((byte) 6);
        // The tree is built only when none exists, so coming back keeps the tree, its remembered
        // rows and currentBlock.
        if (GameState.blockTree == null) {
            this.openTree(0, (byte) 44);
        } else {
            AnimationSlots.add((byte) 44);
        }

        MidiPlayer.play(2, -1);
    }

    public final void updateMeaningsTree() {
        if (!navigateTree()) {
            if (ViewStack.isPressed(82)) {
                // The choice from the tree sets the reading type, then the tree is dropped and
                // screen 43 opens.
                switch (GameState.treeChoice) {
                    case 0:
                        PuzzleSession.readingType = 0;
                        break;
                    case 1:
                        PuzzleSession.readingType = 1;
                        break;
                    case 2:
                        PuzzleSession.readingType = 2;
                        break;
                    case 3:
                        PuzzleSession.readingType = 3;
                }

                clearTree();
                this.goTo((short) 43);
            } else if (ViewStack.isPressed(66)) {
                // Key 66 at the root drops the tree and leaves to screen 18.
                clearTree();
                this.goTo((short) 18, (short) 4);
            }

        }
    }

    public final void enterChallenge() {
        AnimationSlots.add((byte) 41);
        AnimationSlots.add((byte) 6);
        // In the story the panel is already set up; otherwise it is created if missing and
        // opened in state 2.
        if (GameState.inStory) {
            this.setState((byte) 0);
        } else {
            PuzzleSession.tempInts = null;
            PuzzleSession.tempBytes = null;
            if (!AnimationSlots.containsItem(40)) {
                AnimationSlots.add((byte) 40, true);
            }

            this.setState((byte) 2);
        }

    }

    /**
     * States: 0 shows the panel intro (story), 1 means the answer field holds text, 2 means it is
     * empty. Key 42 switches between 1 and 2, and key 65 checks the answer.
     */
    public final void updateChallenge() {
        switch (GameState.screenState) {
            case 0:
                if (ViewStack.isPressed(65)) {
                    // The panel moves to frame 12 for word readings (types 1 and 2) or to frame 13
                    // for date readings.
                    if (PuzzleSession.isModeOneOrTwo(PuzzleSession.readingType)) {
                        AnimationSlots.setFrameById(40, 12);
                    } else {
                        AnimationSlots.setFrameById(40, 13);
                    }

                    this.setState((byte) 2);
                }
                return;

            case 1:
            case 2:
                if (GameState.messageClosed) {
                    switch (GameState.messageId) {
                        // After a result message, answer 65 retries with a fresh field in state 2.
                        // Otherwise the story returns to its level, and outside the story the tree
                        // is dropped and screen 18 opens.
                        case 63:
                        case 64:
                        case 65:
                        case 66:
                            // The frame laid out again replaces the answer field without
                            // releasing its keys and timers.
                            if (GameState.messageAnswer == 65) {
                                GameCanvas.getWidget(40, 0).release();
                                AnimationSlots.refreshFrame(40);
                                this.setState((byte) 2);
                                return;
                            }

                            if (GameState.inStory) {
                                this.goTo(PuzzleSession.currentLevelScreen(), (short) 4);
                                return;
                            }

                            clearTree();
                            this.goTo((short) 18, (short) 4);
                            return;

                        case 192:
                            PuzzleSession.tempBytes = null;
                            PuzzleSession.tempInts = null;
                            this.goTo(PuzzleSession.currentLevelScreen(), (short) 4);
                            break;
                    }
                    return;
                }

                // The entered number is compared with a checksum computed for the reading type,
                // from tempBytes for word readings or from tempInts for dates. Both temps are
                // cleared either way.
                if (ViewStack.isPressed(65)) {
                    int entered = ((MultiTapTextField) GameCanvas.getWidget(40, 0)).getNumber();
                    int expected;
                    if (PuzzleSession.isModeOneOrTwo(PuzzleSession.readingType)) {
                        expected = PuzzleSession.checksumByMode(PuzzleSession.tempBytes, PuzzleSession.readingType);
                    } else {
                        expected = PuzzleSession.dateChecksumByMode(PuzzleSession.tempInts,
                                PuzzleSession.readingType);
                    }

                    PuzzleSession.tempBytes = null;
                    PuzzleSession.tempInts = null;
                    if (entered == expected) {
                        // A first story success on this challenge adds score 0 and sets bit
                        // challengeIndex in entry 6 of the save cell; challengeIndex 2, for
                        // example, sets bit value 4. Result message 63 then returns to the level
                        // screen.
                        if (GameState.inStory) {
                            if (!PuzzleSession.isFlagSet(PuzzleSession.challengeIndex)) {
                                PuzzleSession.addScore(0, false);
                                PuzzleSession.slotCells[PuzzleSession.currentSlot][PuzzleSession.difficulty][6] |= 1
                                        << PuzzleSession.challengeIndex;
                            }

                            this.pushScreenWith((byte) 0, 63, PuzzleSession.currentLevelScreen(), true);
                        } else {
                            this.pushScreen((byte) 0, 65);
                            setMessageSoftKeys(77, 78);
                        }
                    } else if (GameState.inStory) {
                        this.pushScreen((byte) 0, 64);
                        setMessageSoftKeys(80, 78);
                    } else {
                        this.pushScreen((byte) 0, 66);
                        setMessageSoftKeys(80, 78);
                    }
                } else {
                    if (ViewStack.isPressed(66)) {
                        // Either way the panel leaves the frame of the answer field.
                        GameCanvas.getWidget(40, 0).release();
                        // In the story, key 66 returns to the intro state. Otherwise the panel
                        // plays backwards from frame 9, and key 64, once the panel is no longer
                        // running forward, opens screen 41.
                        if (GameState.inStory) {
                            this.setState((byte) 0);
                        } else {
                            PuzzleSession.tempBytes = null;
                            PuzzleSession.tempInts = null;
                            int slot;
                            AnimationSlots.setForward(slot = AnimationSlots.findSlot(40), false);
                            AnimationSlots.setFrame(slot, 9);
                        }
                    } else {
                        if (ViewStack.isPressed(64)
                                && !AnimationSlots.isForward(40)) {
                            this.goTo((short) 41);
                            return;
                        }

                        if (ViewStack.isPressed(42)) {
                            if (((MultiTapTextField) GameCanvas.getWidget(40, 0)).length == 0) {
                                if (GameState.screenState == 1) {
                                    this.setState((byte) 2);
                                }
                            } else if (GameState.screenState == 2) {
                                this.setState((byte) 1);
                            }
                        }
                    }
                }
        }

    }

    public final void enterCodeEntry() {
        this.setState((byte) 0);
        AnimationSlots.add((byte) 41);
        AnimationSlots.add((byte) 6);
        // Panel slot 40 starts at frame 10; key 65 in state 0 moves it to frame 11.
        AnimationSlots.add((byte) 40, 10, true);
    }

    public final void updateCodeEntry() {
        switch (GameState.screenState) {
            case 0:
                if (ViewStack.isPressed(65)) {
                    this.setState((byte) 2);
                    AnimationSlots.setFrameById(40, 11);
                }
                return;

            case 1:
            case 2:
                if (GameState.messageClosed) {
                    switch (GameState.messageId) {
                        case 66:
                            if (GameState.messageAnswer == 65) {
                                GameCanvas.getWidget(40, 0).release();
                                AnimationSlots.refreshFrame(40);
                                this.setState((byte) 2);
                            } else {
                                this.goTo(PuzzleSession.currentLevelScreen(), (short) 4);
                            }
                            break;

                        case 192:
                            if (GameState.messageAnswer == 65) {
                                this.goTo(PuzzleSession.currentLevelScreen(), (short) 4);
                            }
                    }
                    return;
                }

                if (ViewStack.isPressed(65)) {
                    // A matching code marks the current bit used, computes and adds the bonus,
                    // sets bit challengeIndex in entry 6 of the save cell, and shows message 65,
                    // which returns to the level screen.
                    if (PuzzleSession.matchesCurrentCode(((MultiTapTextField) GameCanvas.getWidget(40, 0)).getNumber())) {
                        PuzzleSession.markCurrentBitUsed();
                        PuzzleSession.bonusScore = PuzzleSession.computeBonus();
                        PuzzleSession.addScore(PuzzleSession.bonusScore, false);
                        PuzzleSession.slotCells[PuzzleSession.currentSlot][PuzzleSession.difficulty][6] |= 1
                                << PuzzleSession.challengeIndex;
                        this.pushScreenWith((byte) 0, 65, PuzzleSession.currentLevelScreen(), true);

                    } else {
                        this.pushScreen((byte) 0, 66);
                        setMessageSoftKeys(80, 78);
                    }
                } else {
                    // Key 66 opens quit question 192. Answer 65 returns to the level screen; any
                    // other answer stays here.
                    if (ViewStack.isPressed(66)) {
                        this.pushScreen((byte) 0, 192);
                        setMessageSoftKeys(69, 70);
                        return;
                    }

                    if (ViewStack.isPressed(42)) {
                        if (((MultiTapTextField) GameCanvas.getWidget(40, 0)).length == 0) {
                            if (GameState.screenState == 1) {
                                this.setState((byte) 2);
                            }
                        } else if (GameState.screenState == 2) {
                            this.setState((byte) 1);
                        }
                    }
                }
        }

    }

    public final void enterCompatibilityMenu() {
        enterLevel(6);
        canvas.setSoftKeys(71, 68);
    }

    public final void updateCompatibilityMenu() {
        if (ViewStack.isPressed(65)) {
            GameState.menuRows[GameState.menuIndex] = GameState.menuRow;

            switch (GameState.menuRow) {
                case 0:
                    // Row 0 starts the three-step compatibility check with three empty scores in
                    // lastBytes, which the names, dates and numbers steps fill.
                    PuzzleSession.lastBytes = new byte[3];
                    this.goTo((short) 33, (short) 4);
                    return;

                case 1:
                    this.goTo((short) 45, (short) 4);
            }
        } else if (ViewStack.isPressed(66)) {
            this.goTo((short) 10, (short) 4);
        } else {
            this.moveCursor();
        }

    }

    public final void enterNamesStep() {
        MidiPlayer.play(3, -1);
        AnimationSlots.add((byte) 5);
        AnimationSlots.add((byte) 3, true);
        this.setState((byte) 0);
    }

    public final void updateNamesStep() {
        if (ViewStack.isPressed(65)) {
            // Each name keeps only its valid letters and is reduced by letterSumRoot. The sum of
            // the two roots stays 10 when it is exactly 10 and is reduced again otherwise. For
            // example, roots 4 and 6 give 10, stored as 100 in lastBytes[0].
            byte[] firstName = ((MultiTapTextField) GameCanvas.getWidget(3, 0)).getText();
            byte[] secondName = ((MultiTapTextField) GameCanvas.getWidget(3, 1)).getText();
            int score;
            if ((score = PuzzleSession.letterSumRoot(PuzzleSession.keepValidLetters(firstName), false)
                    + PuzzleSession.letterSumRoot(PuzzleSession.keepValidLetters(secondName), false)) != 10) {
                score = PuzzleSession.reduceDigitRoot(score, false);
            }

            // The score times ten is the bar percentage that updateNamesResult reads.
            PuzzleSession.lastBytes[0] = (byte) (score * 10);
            this.goTo((short) 34);
        } else if (ViewStack.isPressed(66)) {
            PuzzleSession.lastBytes = null;
            this.goTo((short) 32, (short) 4);
        } else if (ViewStack.isPressed(13)) {
            MultiTapTextField field;
            if ((field = (MultiTapTextField) GameCanvas.getWidget(3, 0)).active) {
                field.setActive(false);
                ((MultiTapTextField) GameCanvas.getWidget(3, 1)).setActive(true);
            }
        } else if (ViewStack.isPressed(12)) {
            MultiTapTextField field;
            if ((field = (MultiTapTextField) GameCanvas.getWidget(3, 1)).active) {
                field.setActive(false);
                ((MultiTapTextField) GameCanvas.getWidget(3, 0)).setActive(true);
            }
        } else if (ViewStack.isPressed(42)) {
            // Key 42 offers key 67 (state 1) once both names are non-empty after collapsing
            // spaces, and withdraws it when either becomes empty.
            if (GameState.screenState == 0) {
                MultiTapTextField first = (MultiTapTextField) GameCanvas.getWidget(3, 0);
                MultiTapTextField second = (MultiTapTextField) GameCanvas.getWidget(3, 1);
                if (PuzzleSession.collapseSpaces(first.getText()).length > 0
                        && PuzzleSession.collapseSpaces(second.getText()).length > 0) {
                    this.setState((byte) 1);
                }
            } else if (GameState.screenState == 1) {
                MultiTapTextField first = (MultiTapTextField) GameCanvas.getWidget(3, 0);
                MultiTapTextField second = (MultiTapTextField) GameCanvas.getWidget(3, 1);
                if (PuzzleSession.collapseSpaces(first.getText()).length == 0
                        || PuzzleSession.collapseSpaces(second.getText()).length == 0) {
                    this.setState((byte) 0);
                }
            }
        }

    }

    public final void enterNamesResult() {
        this.setState((byte) 0);
        AnimationSlots.add((byte) 5);
        AnimationSlots.add((byte) 3, 6, true);
        canvas.setSoftKeys(67, 68);
    }

    public final void updateNamesResult() {
        // Key 63 in state 0 starts a repeating timer with period 10, tagged 73, that drives the
        // bar animation in state 1.
        if (ViewStack.isPressed(63)) {
            if (GameState.screenState == 0) {
                this.setState((byte) 1);
                GameState.stepTimer = SlotTimer.addSlot(10, 73, true);
                SlotTimer.resumeSlot(GameState.stepTimer);
            }
        } else if (ViewStack.isPressed(73) && GameState.screenState == 1) {
            Widget bar;
            // Each key 73 raises the bar's clip top by 3 pixels, but not past limit = bottom -
            // height * percent / 100. The clip grows by the same amount, so its bottom stays put.
            // For example, bounds y 50, height 100 and 60 percent give limit 90, which a clip top
            // starting at 150 reaches after 20 steps.
            int top = (bar = GameCanvas.getWidget(3, 0)).clip.y - 3;
            int limit;
            if (top < (limit = bar.bounds.getMaxY() - bar.bounds.height * PuzzleSession.lastBytes[0] / 100)) {
                top = limit;
            }

            bar.clip.height += bar.clip.y - top;
            bar.clip.y = top;
            bar.repaint(bar.layer);
            // Reaching the limit stops the timer.
            if (top == limit) {
                SlotTimer.stopSlot(GameState.stepTimer);
                GameState.stepTimer = -1;
            }
        }

        // Leaving by either key stops the timer if it still runs.
        if (ViewStack.isPressed(65)) {
            if (GameState.stepTimer >= 0) {
                SlotTimer.stopSlot(GameState.stepTimer);
                GameState.stepTimer = -1;
            }

            this.goTo((short) 35);
        } else if (ViewStack.isPressed(66)) {
            if (GameState.stepTimer >= 0) {
                SlotTimer.stopSlot(GameState.stepTimer);
                GameState.stepTimer = -1;
            }

            this.goTo((short) 33);
        }

    }

    public final void enterDatesStep() {
        AnimationSlots.add((byte) 5);
        AnimationSlots.add((byte) 3, 15, true);
        this.setState((byte) 0);
    }

    public final void updateDatesStep() {
        if (ViewStack.isPressed(65)) {
            int[] firstDate = new int[3];
            int[] secondDate = new int[3];
            // Widgets 0 and 1 fill indexes 1 and 0 of the first date, and widget 2 fills its index
            // 2. Widgets 3 to 5 fill the second date the same way.
            firstDate[1] = ((MultiTapTextField) GameCanvas.getWidget(3, 0)).getNumber();
            firstDate[0] = ((MultiTapTextField) GameCanvas.getWidget(3, 1)).getNumber();
            secondDate[1] = ((MultiTapTextField) GameCanvas.getWidget(3, 3)).getNumber();
            secondDate[0] = ((MultiTapTextField) GameCanvas.getWidget(3, 4)).getNumber();
            firstDate[2] = ((MultiTapTextField) GameCanvas.getWidget(3, 2)).getNumber();
            secondDate[2] = ((MultiTapTextField) GameCanvas.getWidget(3, 5)).getNumber();
            // Each valid date is reduced from the sum of its three numbers. The two roots combine
            // as in the names step, with 10 kept and anything else reduced again, and lastBytes[1]
            // gets ten times the score.
            if (PuzzleSession.isValidDate(firstDate) && PuzzleSession.isValidDate(secondDate)) {
                int score;
                if ((score = PuzzleSession.reduceDigitRoot(firstDate[0] + firstDate[1] + firstDate[2], false)
                        + PuzzleSession.reduceDigitRoot(secondDate[0] + secondDate[1] + secondDate[2], false)) != 10) {
                    score = PuzzleSession.reduceDigitRoot(score, false);
                }

                PuzzleSession.lastBytes[1] = (byte) (score * 10);
                this.goTo((short) 36);
            } else {
                this.pushScreen((byte) 0, 45);
                setMessageSoftKeys(75, -1);
            }
        } else if (ViewStack.isPressed(66)) {
            this.goTo((short) 34);
        } else if (ViewStack.isPressed(13)) {
            // Key 13 moves from an active field of the first date to the last filled field of the
            // second date. When all three are empty, the scan stops with field 3 as the last one
            // read, so field 3 becomes active.
            MultiTapTextField field = null;

            int index;
            for (index = 0; index < 3 && !(field = (MultiTapTextField) GameCanvas.getWidget(3, index)).active; ++index) {
                field = null;
            }

            if (field != null) {
                field.setActive(false);

                for (index = 5; index >= 3 && (field = (MultiTapTextField) GameCanvas.getWidget(3, index)).length <= 0; --index) {
                }

                field.setActive(true);
            }
        } else if (ViewStack.isPressed(12)) {
            // Key 12 mirrors this, moving from the second date to the last filled field of the
            // first, or to field 0.
            MultiTapTextField field = null;

            int index;
            for (index = 3; index < 6 && !(field = (MultiTapTextField) GameCanvas.getWidget(3, index)).active; ++index) {
                field = null;
            }

            if (field != null) {
                field.setActive(false);

                for (index = 2; index >= 0 && (field = (MultiTapTextField) GameCanvas.getWidget(3, index)).length <= 0; --index) {
                }

                field.setActive(true);
            }
        } else if (ViewStack.isPressed(42)) {
            if (GameState.screenState == 0) {
                boolean incomplete = false;
                for (int i = 0; i < 6; ++i) {
                    // Fields 2 and 5, where (i + 1) % 3 is 0, need four characters and the others
                    // two; for i = 2, 3 % 3 = 0 gives 4.
                    int required = (i + 1) % 3 == 0 ? 4 : 2;
                    if (((MultiTapTextField) GameCanvas.getWidget(3, i)).length < required) {
                        incomplete = true;
                        break;
                    }
                }

                if (!incomplete) {
                    this.setState((byte) 1);
                }
            } else if (GameState.screenState == 1) {
                for (int i = 0; i < 6; ++i) {
                    int required = (i + 1) % 3 == 0 ? 4 : 2;
                    if (((MultiTapTextField) GameCanvas.getWidget(3, i)).length < required) {
                        this.setState((byte) 0);
                        break;
                    }
                }
            }
        }

    }

    public final void enterDatesResult() {
        this.setState((byte) 0);
        AnimationSlots.add((byte) 5);
        AnimationSlots.add((byte) 3, 19, true);
        canvas.setSoftKeys(67, 68);
    }

    public final void updateDatesResult() {
        if (ViewStack.isPressed(63)) {
            if (GameState.screenState == 0) {
                this.setState((byte) 1);
                GameState.stepTimer = SlotTimer.addSlot(10, 73, true);
                SlotTimer.resumeSlot(GameState.stepTimer);
            }
        } else if (ViewStack.isPressed(73) && GameState.screenState == 1) {
            Widget bar;
            int top = (bar = GameCanvas.getWidget(3, 0)).clip.y - 3;
            int limit;
            // Same bar animation as updateNamesResult, driven by lastBytes[1].
            if (top < (limit = bar.bounds.getMaxY() - bar.bounds.height * PuzzleSession.lastBytes[1] / 100)) {
                top = limit;
            }

            bar.clip.height += bar.clip.y - top;
            bar.clip.y = top;
            bar.repaint(bar.layer);
            if (top == limit) {
                SlotTimer.stopSlot(GameState.stepTimer);
                GameState.stepTimer = -1;
            }
        }

        if (ViewStack.isPressed(65)) {
            if (GameState.stepTimer >= 0) {
                SlotTimer.stopSlot(GameState.stepTimer);
                GameState.stepTimer = -1;
            }

            this.goTo((short) 37);
        } else if (ViewStack.isPressed(66)) {
            if (GameState.stepTimer >= 0) {
                SlotTimer.stopSlot(GameState.stepTimer);
                GameState.stepTimer = -1;
            }

            this.goTo((short) 35);
        }

    }

    public final void enterNumbersStep() {
        AnimationSlots.add((byte) 5);
        AnimationSlots.add((byte) 3, 28, true);
        this.setState((byte) 0);
    }

    public final void updateNumbersStep() {
        if (ViewStack.isPressed(65)) {
            int first = ((MultiTapTextField) GameCanvas.getWidget(3, 0)).getNumber();
            int second = ((MultiTapTextField) GameCanvas.getWidget(3, 1)).getNumber();
            int score;
            // Each number is reduced to a root, and the two roots combine as in the other steps;
            // lastBytes[2] gets ten times the score.
            if ((score = PuzzleSession.reduceDigitRoot(first, false) + PuzzleSession.reduceDigitRoot(second, false)) != 10) {
                score = PuzzleSession.reduceDigitRoot(score, false);
            }

            PuzzleSession.lastBytes[2] = (byte) (score * 10);
            this.goTo((short) 38);
        } else if (ViewStack.isPressed(66)) {
            this.goTo((short) 36);
        } else if (ViewStack.isPressed(13)) {
            MultiTapTextField field;
            if ((field = (MultiTapTextField) GameCanvas.getWidget(3, 0)).active) {
                field.setActive(false);
                ((MultiTapTextField) GameCanvas.getWidget(3, 1)).setActive(true);
            }
        } else if (ViewStack.isPressed(12)) {
            MultiTapTextField field;
            if ((field = (MultiTapTextField) GameCanvas.getWidget(3, 1)).active) {
                field.setActive(false);
                ((MultiTapTextField) GameCanvas.getWidget(3, 0)).setActive(true);
            }
        } else if (ViewStack.isPressed(42)) {
            if (GameState.screenState == 0) {
                if (((MultiTapTextField) GameCanvas.getWidget(3, 0)).length > 0
                        && ((MultiTapTextField) GameCanvas.getWidget(3, 1)).length > 0) {
                    this.setState((byte) 1);
                }
            } else if (GameState.screenState == 1 && (((MultiTapTextField) GameCanvas.getWidget(3, 0)).length == 0
                    || ((MultiTapTextField) GameCanvas.getWidget(3, 1)).length == 0)) {
                this.setState((byte) 0);
            }
        }

    }

    public final void enterNumbersResult() {
        this.setState((byte) 0);
        AnimationSlots.add((byte) 5);
        AnimationSlots.add((byte) 3, 32, true);
        canvas.setSoftKeys(67, 68);
    }

    public final void updateNumbersResult() {
        if (ViewStack.isPressed(63)) {
            if (GameState.screenState == 0) {
                this.setState((byte) 1);
                GameState.stepTimer = SlotTimer.addSlot(10, 73, true);
                SlotTimer.resumeSlot(GameState.stepTimer);
            }
        } else if (ViewStack.isPressed(73) && GameState.screenState == 1) {
            Widget bar;
            int top = (bar = GameCanvas.getWidget(3, 0)).clip.y - 3;
            int limit;
            // Same bar animation, driven by lastBytes[2].
            if (top < (limit = bar.bounds.getMaxY() - bar.bounds.height * PuzzleSession.lastBytes[2] / 100)) {
                top = limit;
            }

            bar.clip.height += bar.clip.y - top;
            bar.clip.y = top;
            bar.repaint(bar.layer);
            if (top == limit) {
                SlotTimer.stopSlot(GameState.stepTimer);
                GameState.stepTimer = -1;
            }
        }

        if (ViewStack.isPressed(65)) {
            if (GameState.stepTimer >= 0) {
                SlotTimer.stopSlot(GameState.stepTimer);
                GameState.stepTimer = -1;
            }

            this.goTo((short) 39);
        } else if (ViewStack.isPressed(66)) {
            if (GameState.stepTimer >= 0) {
                SlotTimer.stopSlot(GameState.stepTimer);
                GameState.stepTimer = -1;
            }

            this.goTo((short) 37);
        }

    }

    public final void enterTotalResult() {
        this.setState((byte) 0);
        AnimationSlots.add((byte) 5);
        AnimationSlots.add((byte) 3, 41, true);
        canvas.setSoftKeys(67, 68);
        // The total is averageByte over the three step percentages and drives the bar in
        // updateTotalResult.
        PuzzleSession.totalScore = PuzzleSession.averageByte(PuzzleSession.lastBytes);
    }

    public final void updateTotalResult() {
        switch (GameState.screenState) {
            case 0:
                if (ViewStack.isPressed(63)) {
                    this.setState((byte) 1);
                    GameState.stepTimer = SlotTimer.addSlot(10, 73, true);
                    SlotTimer.resumeSlot(GameState.stepTimer);
                }
                break;

            case 1:
                if (ViewStack.isPressed(73)) {
                    Widget bar;
                    int top = (bar = GameCanvas.getWidget(3, 0)).clip.y - 3;
                    int limit;
                    // Same bar animation, with totalScore as the percentage.
                    if (top < (limit = bar.bounds.getMaxY() - bar.bounds.height * PuzzleSession.totalScore / 100)) {
                        top = limit;
                    }

                    bar.clip.height += bar.clip.y - top;
                    bar.clip.y = top;
                    bar.repaint(bar.layer);
                    if (top == limit) {
                        SlotTimer.stopSlot(GameState.stepTimer);
                        GameState.stepTimer = -1;
                    }
                }
        }

        if (ViewStack.isPressed(65)) {
            if (GameState.stepTimer >= 0) {
                SlotTimer.stopSlot(GameState.stepTimer);
                GameState.stepTimer = -1;
            }

            this.goTo((short) 44);
        } else if (ViewStack.isPressed(66)) {
            if (GameState.stepTimer >= 0) {
                SlotTimer.stopSlot(GameState.stepTimer);
                GameState.stepTimer = -1;
            }

            this.goTo((short) 38);
        }

    }

    public final void enterSaveOffer() {
        AnimationSlots.add((byte) 5);
        AnimationSlots.add((byte) 3, 45, true);
        canvas.setSoftKeys(67, -1);
    }

    public final void updateSaveOffer() {
        // Answer 65 to save question 56 opens screen 40. Answer 66 drops the scores and returns to
        // screen 32.
        if (GameState.messageClosed) {
            if (GameState.messageAnswer == 65) {
                this.goTo((short) 40);
            } else if (GameState.messageAnswer == 66) {
                PuzzleSession.lastBytes = null;
                this.goTo((short) 32, (short) 4);
            }
        } else if (ViewStack.isPressed(65)) {
            this.pushScreen((byte) 0, 56);
            setMessageSoftKeys(69, 70);
        }

        // The text widget's scroll offset is copied on every pass, whatever happened above.
        GameState.savedScrollOffset = ((ScrollText) GameCanvas.getWidget(3, 0)).scrollOffset;
    }

    /**
     * buildTree(1) is called directly, so the tree must be empty here for its root to be block
     * 0.
     */
    public final void enterSaveSlot() {
        this.setState((byte) 0);
        this.buildTree(1);
        AnimationSlots.add((byte) 5);
        AnimationSlots.add((byte) 3, 46, true);
        canvas.setSoftKeys(67, 68);
    }

    public final void updateSaveSlot() {
        switch (GameState.screenState) {
            case 0:
                // After overwrite question 58 closes with 65, naming starts in state 2; any other
                // answer leaves the list as it is.
                if (GameState.messageClosed) {
                    if (GameState.messageAnswer == 65) {
                        this.setState((byte) 2);
                    }
                } else if (ViewStack.isPressed(66)) {
                    clearTree();
                    this.goTo((short) 44);
                    return;
                } else if (!navigateTree()) {
                    // A chosen empty row starts naming at once; a filled row asks overwrite
                    // question 58 first.
                    if (ViewStack.isPressed(82)) {
                        int row = GameState.treeChoice;
                        if (PuzzleSession.slotDataB[PuzzleSession.currentSlot][row] == null) {
                            this.setState((byte) 2);
                        } else {
                            this.pushScreen((byte) 0, 58);
                            setMessageSoftKeys(69, 70);
                        }
                    }
                }
                return;

            case 1:
                // Closing confirmation message 59 ends saving: the tree and scores are dropped and
                // screen 32 opens.
                if (GameState.messageClosed) {
                    clearTree();
                    PuzzleSession.lastBytes = null;
                    this.goTo((short) 32, (short) 4);
                    return;
                }

                if (ViewStack.isPressed(65)) {
                    // Key 65 stores the title and the score bytes under the selected row, writes
                    // the record and confirms with message 59.
                    MultiTapTextField field = (MultiTapTextField) GameCanvas.getWidget(3, 1);
                    byte[] title = field.getText();
                    ScrollableList list = (ScrollableList) GameCanvas.getWidget(3, 0);
                    PuzzleSession.slotDataA[PuzzleSession.currentSlot][list.selectedRow] = title;
                    PuzzleSession.slotDataB[PuzzleSession.currentSlot][list.selectedRow] = PuzzleSession.lastBytes;
                    RecordStorage.writeRecord();
                    this.pushScreen((byte) 0, 59);
                    setMessageSoftKeys(75, -1);
                    return;
                }

                // Key 42 returns to state 2 when the title is emptied, and state 2 moves to 1 when
                // the title gets text.
                if (ViewStack.isPressed(42) && ((MultiTapTextField) GameCanvas.getWidget(3, 1)).length == 0) {
                    this.setState((byte) 2);
                }
                break;

            case 2:
                if (ViewStack.isPressed(42) && ((MultiTapTextField) GameCanvas.getWidget(3, 1)).length > 0) {
                    this.setState((byte) 1);
                }
        }

    }

    public final void enterSavedList() {
        MidiPlayer.play(3, -1);
        AnimationSlots.add((byte) 5);
        this.openTree(2, (byte) 3);
        // State 1 when row 0 holds a saved entry, 0 otherwise.
        if (this.hasLinkAt(0)) {
            this.setState((byte) 1);
        } else {
            this.setState((byte) 0);
        }

    }

    public final void updateSavedList() {
        if (!navigateTree()) {
            if (ViewStack.isPressed(66)) {
                clearTree();
                this.goTo((short) 32, (short) 4);
            }
        } else if (hasChildBlock() && GameState.blockView != null && GameState.blockView.kind == 8) {
            // After a move, when the view is a list of kind 8, the state follows whether the
            // selected row is a saved entry.
            if (this.hasLinkAt(((ScrollableList) GameState.blockView).selectedRow)) {
                if (GameState.screenState == 0) {
                    this.setState((byte) 1);
                }
            } else if (GameState.screenState == 1) {
                this.setState((byte) 0);
            }
        }

    }

    public final void enterGameList() {
        // The game list is rebuilt from the slot flags on each entry, before enterLevel reads it.
        buildInventoryMenu();
        enterLevel(5);
        canvas.setSoftKeys(71, 68);
    }

    public final void updateGameList() {
        if (ViewStack.isPressed(65)) {
            // Music stops and currentTrack is cleared, except when row 7 is chosen while slotWalls
            // holds entry 1 for the slot.
            if (GameState.menuRow != 7 || PuzzleSession.slotWalls[PuzzleSession.currentSlot][1] == null) {
                MidiPlayer.stop();
                MidiPlayer.currentTrack = -1;
            }

            GameState.menuRows[GameState.menuIndex] = GameState.menuRow;
            // Texts 168 to 174 open screens 24 to 30. Text 175 opens screen 31, or, when slotWalls
            // entry 1 exists, screen 50 with menu 8 at row 0.
            switch (GameState.menuTextIds[GameState.menuIndex][GameState.menuRow]) {
                case 168:
                    this.goTo((short) 24, (short) 4);
                    return;
                case 169:
                    this.goTo((short) 25, (short) 4);
                    return;
                case 170:
                    this.goTo((short) 26, (short) 4);
                    return;
                case 171:
                    this.goTo((short) 27, (short) 4);
                    return;
                case 172:
                    this.goTo((short) 28, (short) 4);
                    break;
                case 173:
                    this.goTo((short) 29, (short) 4);
                    return;
                case 174:
                    this.goTo((short) 30, (short) 4);
                    return;
                case 175:
                    if (PuzzleSession.slotWalls[PuzzleSession.currentSlot][1] == null) {
                        MidiPlayer.stop();
                        this.goTo((short) 31, (short) 4);
                    } else {
                        GameState.menuRows[8] = 0;
                        this.goTo((short) 50, (short) 4);
                    }

                    return;
            }
        } else if (ViewStack.isPressed(66)) {
            this.goTo((short) 10, (short) 4);
        } else {
            this.moveCursor();
        }

    }

    public final void enterStoryStart() {
        enterLevel(7);
    }

    public final void updateStoryStart() {
        if (GameState.messageClosed) {
            // Accepting restart message 83 resets the slot's state, sets progress 1, saves, and
            // starts the current level screen in story mode.
            if (GameState.messageAnswer == 65) {
                MidiPlayer.stop();
                GameState.inStory = true;
                PuzzleSession.secondFlag = false;
                PuzzleSession.resetSlotState();
                PuzzleSession.slotCounter[PuzzleSession.currentSlot] = 1;
                RecordStorage.writeRecord();
                this.goTo(PuzzleSession.currentLevelScreen(), (short) 4);
            }
        } else if (ViewStack.isPressed(65)) {
            GameState.menuRows[GameState.menuIndex] = GameState.menuRow;

            switch (GameState.menuRow) {
                // Row 0 continues the story at the current level screen.
                case 0:
                    MidiPlayer.stop();
                    GameState.inStory = true;
                    PuzzleSession.secondFlag = false;
                    this.goTo(PuzzleSession.currentLevelScreen(), (short) 4);
                    break;
                case 1:
                    this.pushScreen((byte) 0, 83);
                    setMessageSoftKeys(69, 70);
            }
        } else if (ViewStack.isPressed(66)) {
            this.goTo((short) 10, (short) 4);
        } else {
            this.moveCursor();
        }

    }

    public final void enterStoryContinue() {
        enterLevel(8);
    }

    public final void updateStoryContinue() {
        if (GameState.messageClosed) {
            if (GameState.messageAnswer == 65) {
                // Accepting message 83 here clears the slot's board, saves and opens screen 31.
                MidiPlayer.stop();
                PuzzleSession.clearSlotBoard();
                RecordStorage.writeRecord();
                this.goTo((short) 31, (short) 4);
            }
        } else if (ViewStack.isPressed(65)) {
            GameState.menuRows[GameState.menuIndex] = GameState.menuRow;

            switch (GameState.menuRow) {
                case 0:
                    MidiPlayer.stop();
                    this.goTo((short) 31, (short) 4);
                    break;
                case 1:
                    this.pushScreen((byte) 0, 83);
                    setMessageSoftKeys(69, 70);
            }
        } else if (ViewStack.isPressed(66)) {
            this.goTo((short) 23, (short) 4);
        } else {
            this.moveCursor();
        }

    }

    public final void enterLevelOne() {
        startLevel(0);

        MidiPlayer.play(3, -1);
    }

    public final void updateLevelOne() {
        if (!this.processMenuInput()) {
            if (GameState.messageClosed) {
                // Message 86 accepted moves progress to 2, saves, and leaves for the next level
                // screen. Message 86 declined, or message 87 accepted, steps the item back off the
                // cell.
                switch (GameState.messageId) {
                    case 86:
                        if (GameState.messageAnswer == 65) {
                            PuzzleSession.slotCounter[PuzzleSession.currentSlot] = 2;
                            this.finishAction();
                            this.goTo(PuzzleSession.currentLevelScreen(), (short) 4);
                        } else {
                            PuzzleSession.currentItem.stepBack();
                        }
                        break;
                    case 87:
                        if (GameState.messageAnswer == 65) {
                            PuzzleSession.currentItem.stepBack();
                        }
                }
            }

            // Key 78 reports the cell reached. Exit cell 42 steps back and asks 84. Cells 102 and
            // 720 offer key 71 until their flag is set, and cell 567 only when all gems are
            // collected. Cell 846 shows message 87 below BASE_SCORE and 86 otherwise.
            if (ViewStack.isPressed(78)) {
                switch (PuzzleSession.currentItem.currentCell) {
                    case 42:
                        PuzzleSession.currentItem.stepBack();
                        this.pushScreen((byte) 0, 84);
                        setMessageSoftKeys(69, 70);
                        break;
                    case 102:
                        if (!PuzzleSession.isFlagSet(1)) {
                            canvas.setSoftKeys(71, 79);
                        }
                        break;
                    case 567:
                        if (PuzzleSession.slotCells[PuzzleSession.currentSlot][PuzzleSession.difficulty][4]
                                == PuzzleSession.currentItem.gemCount) {
                            canvas.setSoftKeys(71, 79);
                        }
                        break;
                    case 720:
                        if (!PuzzleSession.isFlagSet(2)) {
                            canvas.setSoftKeys(71, 79);
                        }
                        break;
                    case 846:
                        if (PuzzleSession.slotScores[PuzzleSession.currentSlot] < PuzzleSession.BASE_SCORE) {
                            this.pushScreen((byte) 0, 87);
                            setMessageSoftKeys(75, -1);
                        } else {
                            this.pushScreen((byte) 0, 86);
                            setMessageSoftKeys(75, 68);
                        }
                        break;
                    default:
                        canvas.setSoftKeys(71, 79);
                }
            } else if (ViewStack.isPressed(79)) {
                canvas.setSoftKeys(-1, 79);
            }

            // Key 65 acts on the current cell: challenges set challengeIndex and the reading type,
            // game cells open their puzzle screen; only these leave (and save) the level.
            if (ViewStack.isPressed(65)) {
                switch (PuzzleSession.currentItem.currentCell) {
                    case 102:
                        PuzzleSession.challengeIndex = 1;
                        this.goTo((short) 46, (short) 4);
                        break;
                    case 567:
                        PuzzleSession.challengeIndex = 0;
                        PuzzleSession.readingType = 0;
                        this.goTo((short) 43, (short) 4);
                        break;
                    case 720:
                        PuzzleSession.challengeIndex = 2;
                        this.goTo((short) 46, (short) 4);
                        break;
                    case 216:
                    case 263:
                        this.goTo((short) 26, (short) 4);
                        break;
                    case 630:
                    case 631:
                        this.goTo((short) 30, (short) 4);
                        break;
                    case 885:
                    case 886:
                        this.goTo((short) 24, (short) 4);
                        break;
                    default:
                        return;
                }

                // finishAction runs after goTo, and only for the listed cells; any other cell
                // returns before it.
                this.finishAction();
            }

        }
    }

    public final void enterLevelTwo() {
        startLevel(1);

        MidiPlayer.play(4, -1);
    }

    public final void updateLevelTwo() {
        // Same structure as updateLevelOne, with messages 88 and 89, progress 4 on success, and
        // HARD_SCORE at cell 235.
        if (!this.processMenuInput()) {
            if (GameState.messageClosed) {
                switch (GameState.messageId) {
                    case 88:
                        if (GameState.messageAnswer == 65) {
                            PuzzleSession.slotCounter[PuzzleSession.currentSlot] = 4;
                            this.finishAction();
                            this.goTo(PuzzleSession.currentLevelScreen(), (short) 4);
                        } else {
                            PuzzleSession.currentItem.stepBack();
                        }
                        break;
                    case 89:
                        if (GameState.messageAnswer == 65) {
                            PuzzleSession.currentItem.stepBack();
                        }
                }
            }

            if (ViewStack.isPressed(78)) {
                switch (PuzzleSession.currentItem.currentCell) {
                    case 40:
                        PuzzleSession.currentItem.stepBack();
                        this.pushScreen((byte) 0, 84);
                        setMessageSoftKeys(69, 70);
                        break;
                    case 1017:
                    case 1065:
                        if (!PuzzleSession.isFlagSet(1)) {
                            canvas.setSoftKeys(71, 79);
                        }
                        break;
                    case 427:
                    case 429:
                    case 475:
                        if (PuzzleSession.slotCells[PuzzleSession.currentSlot][PuzzleSession.difficulty][4]
                                == PuzzleSession.currentItem.gemCount) {
                            canvas.setSoftKeys(71, 79);
                        }
                        break;
                    case 171:
                    case 219:
                    case 265:
                        if (!PuzzleSession.isFlagSet(2)) {
                            canvas.setSoftKeys(71, 79);
                        }
                        break;
                    case 765:
                    case 813:
                    case 859:
                        if (!PuzzleSession.isFlagSet(3)) {
                            canvas.setSoftKeys(71, 79);
                        }
                        break;
                    case 235:
                        if (PuzzleSession.slotScores[PuzzleSession.currentSlot] < PuzzleSession.HARD_SCORE) {
                            this.pushScreen((byte) 0, 89);
                            setMessageSoftKeys(75, -1);
                        } else {
                            this.pushScreen((byte) 0, 88);
                            setMessageSoftKeys(75, 68);
                        }
                        break;
                    default:
                        canvas.setSoftKeys(71, 79);
                }
            } else if (ViewStack.isPressed(79)) {
                canvas.setSoftKeys(-1, 79);
            }

            // Key 65 on a listed cell opens a game or a challenge and saves the level; any other
            // cell returns.
            if (ViewStack.isPressed(65)) {
                switch (PuzzleSession.currentItem.currentCell) {
                    case 101:
                    case 147:
                    case 150:
                    case 197:
                        this.goTo((short) 27, (short) 4);
                        break;
                    case 1017:
                    case 1065:
                        PuzzleSession.challengeIndex = 1;
                        this.goTo((short) 46, (short) 4);
                        break;
                    case 427:
                    case 429:
                    case 475:
                        PuzzleSession.challengeIndex = 0;
                        PuzzleSession.readingType = 1;
                        this.goTo((short) 43, (short) 4);
                        break;
                    case 765:
                    case 813:
                    case 859:
                        PuzzleSession.challengeIndex = 3;
                        this.goTo((short) 46, (short) 4);
                        break;
                    case 535:
                    case 538:
                    case 585:
                    case 630:
                    case 631:
                        this.goTo((short) 29, (short) 4);
                        break;
                    case 171:
                    case 219:
                    case 265:
                        PuzzleSession.challengeIndex = 2;
                        this.goTo((short) 46, (short) 4);
                        break;
                    default:
                        return;
                }

                this.finishAction();
            }

        }
    }

    public final void enterPuzzleOne() {
        // The puzzle screens differ only in the mode passed to startPuzzle, and all of them share
        // updatePuzzle.
        this.startPuzzle(0);
    }

    public final void updatePuzzleOne() {
        this.updatePuzzle();
    }

    public final void enterPuzzleTwo() {
        this.startPuzzle(1);
    }

    public final void updatePuzzleTwo() {
        this.updatePuzzle();
    }

    public final void enterPuzzleThree() {
        this.startPuzzle(2);
    }

    public final void updatePuzzleThree() {
        this.updatePuzzle();
    }

    public final void enterPuzzleFour() {
        this.startPuzzle(3);
    }

    public final void updatePuzzleFour() {
        this.updatePuzzle();
    }

    public final void enterPuzzleFive() {
        this.startPuzzle(4);
    }

    public final void updatePuzzleFive() {
        this.updatePuzzle();
    }

    public final void enterPuzzleSix() {
        this.startPuzzle(5);
    }

    public final void updatePuzzleSix() {
        this.updatePuzzle();
    }

    public final void enterPuzzleSeven() {
        this.startPuzzle(6);
    }

    public final void updatePuzzleSeven() {
        this.updatePuzzle();
    }

    public final void enterLevelThree() {
        this.startLevel(2);

        MidiPlayer.play(4, -1);
        // In the story, progress states 6 and 7 reopen the story panel (slot 2) in a modal
        // frame: state 6 at its first frame, state 7 at its last.
        if (GameState.inStory && (PuzzleSession.slotCounter[PuzzleSession.currentSlot] == 6
                || PuzzleSession.slotCounter[PuzzleSession.currentSlot] == 7)) {
            beginFrame(false);
            switch (PuzzleSession.slotCounter[PuzzleSession.currentSlot]) {
                case 6:
                    GameCanvas.clearSoftKeys();
                    AnimationSlots.add((byte) 2, 0, true);
                    return;
                case 7:
                    canvas.setSoftKeys(-1, 78);
                    AnimationSlots.add((byte) 2, Assets.frameCount(2) - 1, true);
                    break;
            }
        }

    }

    public final void updateLevelThree() {
        // Short-circuit: processMenuInput runs only outside the story or at progress 5, so
        // it cannot act during states 6 and 7.
        if (GameState.inStory && PuzzleSession.slotCounter[PuzzleSession.currentSlot] != 5
                || !this.processMenuInput()) {
            // Message 93 closing, with any answer, clears the board, saves, ends the session and
            // opens screen 23.
            if (GameState.messageClosed) {
                switch (GameState.messageId) {
                    case 93:
                        PuzzleSession.clearSlotBoard();
                        RecordStorage.writeRecord();
                        this.clearSession();
                        this.goTo((short) 23, (short) 4);
                        break;
                }
            }

            // Key 78 is handled only outside the story or at progress 5. Cell 483 activates the
            // item, cells 493, 494, 565 and 566 do nothing, and cell 575 leaves to screen 10 in
            // the story or to screen 23 outside it.
            if (ViewStack.isPressed(78)
                    && (!GameState.inStory || PuzzleSession.slotCounter[PuzzleSession.currentSlot] == 5)) {
                switch (PuzzleSession.currentItem.currentCell) {
                    case 483:
                        PuzzleSession.currentItem.activate();
                        PuzzleSession.currentItem.repaint(PuzzleSession.currentItem.layer);
                        canvas.setSoftKeys(71, 79);
                        break;
                    case 493:
                    case 494:
                    case 565:
                    case 566:
                        break;
                    case 575:
                        PuzzleSession.currentItem.stepBack();
                        this.finishAction();
                        if (GameState.inStory) {
                            this.goTo((short) 10, (short) 4);
                            break;
                        }

                        this.goTo((short) 23, (short) 4);
                        break;
                    default:
                        canvas.setSoftKeys(71, 79);
                        break;
                }
            } else if (ViewStack.isPressed(79)) {
                canvas.setSoftKeys(-1, 79);
            }

            // In the story, progress picks the handling: at 5, key 65 on cell 483 opens the panel
            // step; at 6, key 65 reads a number from the panel's field; at 7, key 66 closes the
            // panel.
            if (GameState.inStory) {
                switch (PuzzleSession.slotCounter[PuzzleSession.currentSlot]) {
                    case 5:
                        if (ViewStack.isPressed(65)) {
                            switch (PuzzleSession.currentItem.currentCell) {
                                case 483:
                                    PuzzleSession.slotCounter[PuzzleSession.currentSlot] = 6;
                                    // Bit 0x80 is bit 7, which buildInventoryMenu turns into game
                                    // text 175.
                                    PuzzleSession.slotFlags[PuzzleSession.currentSlot] |= 0x80;
                                    beginFrame(false);
                                    GameCanvas.clearSoftKeys();
                                    AnimationSlots.add((byte) 2, true);
                                    return;
                                default:
                                    return;
                            }
                        }
                        break;

                    case 6:
                        if (ViewStack.isPressed(65)) {
                            PuzzleSession.slotCounter[PuzzleSession.currentSlot] = 7;
                            // The entered number n gives pageTextId 157 + n; for example, 3 gives
                            // 160.
                            GameState.pageTextId = 158
                                    + ((MultiTapTextField) GameCanvas.getWidget(2, 0)).getNumber() - 1;
                            canvas.setSoftKeys(-1, 78);
                            AnimationSlots.setSuspended(AnimationSlots.findSlot(2), false);
                            return;
                        }

                        // Key 42 offers key 67 while the field has text and clears the soft keys
                        // while it is empty.
                        if (ViewStack.isPressed(42)) {
                            if (((MultiTapTextField) GameCanvas.getWidget(2, 0)).length > 0) {
                                canvas.setSoftKeys(67, -1);
                                break;
                            }

                            GameCanvas.clearSoftKeys();
                            return;
                        }
                        break;

                    case 7:
                        // Key 66 removes the panel, pops the frame from beginFrame, resets and
                        // saves the slot, ends the session and opens screen 10.
                        if (ViewStack.isPressed(66)) {
                            AnimationSlots.removeLast(1);
                            this.endFrame();
                            PuzzleSession.resetSlotState();
                            RecordStorage.writeRecord();
                            this.clearSession();
                            this.goTo((short) 10, (short) 4);
                        }
                        break;
                }
                return;
            }

            // Outside the story, key 65 on cell 483 shows message 93 with only key 78.
            if (ViewStack.isPressed(65)) {
                switch (PuzzleSession.currentItem.currentCell) {
                    case 483:
                        this.pushScreen((byte) 0, 93);
                        setMessageSoftKeys(-1, 78);
                        break;
                }
            }
        }
    }

    public final void enterIntro() {
        AnimationSlots.add((byte) 0);
        canvas.setSoftKeys(0, 0);
        GameCanvas.overlay.setVisible(false);
    }

    public final void updateIntro() {
        // Key 86 clears the intro slots, shows the overlay again and opens screen 9; key 85 quits.
        if (ViewStack.isPressed(86)) {
            AnimationSlots.clearAll();
            GameCanvas.overlay.setVisible(true);
            this.goTo((short) 9, (short) 4);
        } else if (ViewStack.isPressed(85)) {
            CMIDlet.appState = 2;
        }

    }

    /**
     * A modal frame that also suspends running slots and pauses timers through the history path of
     * pushModalFrame.
     */
    private static void beginFrame(boolean withBackdrop) {
        pushModalFrame(withBackdrop, true);
    }

    /**
     * Pushes one modal frame. Overlay and key state are saved and cleared, and the slot lock mask,
     * the suspension mask and the paused-timer mask are stored at index stackDepth. With
     * keepHistory, slots with a clear bit in suspendedMask are suspended and timers are paused
     * through pauseSlot(-1000); without it, slots are left alone.
     */
    private static void pushModalFrame(boolean withBackdrop, boolean keepHistory) {
        // The arrays are allocated on first use, and stackDepth starts at 0.
        if (savedSuspendedMasks == null) {
            savedSuspendedMasks = new int[3];
            savedPausedTimers = new int[3];
            savedLockedMasks = new int[3];
            stackDepth = 0;
        }

        // Overlay and key state are saved first, and the keys of the screen below are cleared so
        // they cannot reach the frame.
        GameCanvas.overlay.pushState();

        ViewStack.pushState();
        ViewStack.clearListeners();
        ViewStack.clearAllPressed();
        ViewStack.resetQueue();

        // lockedMask is saved unchanged here and restored by endFrame.
        savedLockedMasks[stackDepth] = AnimationSlots.lockedMask;
        // Slots whose bit is clear in the saved mask get setSuspended(true) here and
        // setSuspended(false) in endFrame. Without history the mask is all ones, so no slot is
        // touched on either side; for example, 5 slots give 0b11111.
        if (keepHistory) {
            savedSuspendedMasks[stackDepth] = AnimationSlots.suspendedMask;
            for (int i = 0; i < AnimationSlots.count; ++i) {
                if ((savedSuspendedMasks[stackDepth] & 1 << i) == 0) {
                    AnimationSlots.setSuspended(i, true);
                }
            }

        } else {
            savedSuspendedMasks[stackDepth] = (1 << AnimationSlots.count) - 1;
        }

        // The full-screen backdrop is pushed only for the outermost frame that asks for it.
        // backdropDepth records which frame owns it.
        if (withBackdrop && backdropDepth < 0) {
            Widget[] backdrop = makeBackdrop();

            for (int i = 0; i < backdrop.length; ++i) {
                GameCanvas.pushWidget(backdrop[i]);
            }

            GameCanvas.baseLayer = AnimationSlots.count - 1;
            backdropDepth = stackDepth;
        }

        // savedPausedTimers holds the timers that were already paused, so endFrame resumes only
        // those this frame paused.
        savedPausedTimers[stackDepth] = SlotTimer.pausedMask();
        if (keepHistory) {
            SlotTimer.pauseSlot(-1000);
        } else {
            // Without history, only timers whose type is below 50 or 62 and above are paused;
            // types 50 to 61 keep running.
            for (int i = 0; i < SlotTimer.slotCount; ++i) {
                int type;
                if ((type = SlotTimer.getSlotType(i)) < 50 || type >= 62) {
                    SlotTimer.pauseSlot(i);
                }
            }
        }

        ++stackDepth;
    }

    /**
     * Pops a modal frame in reverse order of pushModalFrame. It does nothing at depth 0.
     */
    private static void endFrame() {
        if (stackDepth <= 0) {
            return;
        }

        --stackDepth;
        int i;
        // The frame that owns the backdrop pops one widget, matching the single widget
        // makeBackdrop returns, and requests a collection.
        if (stackDepth == backdropDepth) {
            for (i = 0; i < 1; ++i) {
                GameCanvas.popWidget();
            }

            backdropDepth = -1;

            System.gc();
        }

        // Slots suspended by this frame are resumed. The all-ones mask of a frame without history
        // touches none.
        for (i = 0; i < AnimationSlots.count; ++i) {
            if ((savedSuspendedMasks[stackDepth] & 1 << i) == 0) {
                AnimationSlots.setSuspended(i, false);
            }
        }

        AnimationSlots.lockedMask = (short) savedLockedMasks[stackDepth];

        // Overlay and key state are restored after the keys raised inside the frame are cleared.
        GameCanvas.overlay.popState();
        ViewStack.clearListeners();
        ViewStack.clearAllPressed();
        ViewStack.resetQueue();
        ViewStack.popState();

        // Only timers that were not already paused when the frame was pushed are resumed.
        for (i = 0; i < SlotTimer.slotCount; ++i) {
            if ((savedPausedTimers[stackDepth] & 1 << i) == 0) {
                SlotTimer.resumeSlot(i);
            }
        }

        if (PuzzleSession.currentItem != null) {
            PuzzleSession.currentItem.lastTime = System.currentTimeMillis();
        }
    }

    /**
     * A message that returns to the screen that opened it.
     */
    private void pushScreen(byte kind, int messageId) {
        this.pushScreenFull(kind, messageId, this.currentScreen, false, 0);
    }

    private void pushScreenWith(byte kind, int messageId, short returnScreen, boolean timed) {
        this.pushScreenFull(kind, messageId, returnScreen, timed, 0);
    }

    // frame layout: [0] message id, [1] caller screen << 16 | return screen, [2] kind << 8 | timed << 7 | style
    private void pushScreenFull(byte kind, int messageId, short returnScreen, boolean timed, int style) {
        // The open message, if any, is saved into its frame first so exitMessage can restore it;
        // the new frame goes one place above.
        this.saveFrame();
        this.frameStack[this.stackTop + 1] = new int[3];
        this.frameStack[this.stackTop + 1][0] = messageId;
        // For example, caller 31 and return 10 pack to (31 << 16) | 10 = 2031626, and kind 0,
        // timed and style 0 pack to 128.
        this.frameStack[this.stackTop + 1][1] = (this.currentScreen & 0xffff) << 16 | returnScreen & 0xffff;
        this.frameStack[this.stackTop + 1][2] = 0xff00 & kind << 8 | (timed ? 1 : 0) << 7 | 0x7f & style;
        // Soft keys default to none. Callers set them with setMessageSoftKeys right after this
        // call.
        GameState.nextLeftKey = -1;
        GameState.nextRightKey = -1;

        // needsRebuild is cleared unless the current screen is already 5, so the run loop takes
        // the repaint path for this change.
        this.goTo((short) 5, (short) 2);
        if (this.currentScreen != 5) {
            this.needsRebuild = false;
        }

    }

    /**
     * Soft keys for the message just pushed; enterMessage applies them when the message opens.
     */
    private static void setMessageSoftKeys(int leftKey, int rightKey) {
        GameState.nextLeftKey = leftKey;
        GameState.nextRightKey = rightKey;
    }

    /**
     * Unpacks the top frame: caller into messageCaller, return screen into messageReturnScreen,
     * kind into messageKind, the timed bit into messageTimed and style into messageStyle.
     */
    private void loadFrame() {
        GameState.messageId = this.frameStack[this.stackTop][0];
        int screens;
        // The high 16 bits hold the caller and the low 16 bits the return screen; 2031626 unpacks
        // to 31 and 10.
        GameState.messageCaller = (short) ((screens = this.frameStack[this.stackTop][1]) >> 16 & 0xffff);
        GameState.messageReturnScreen = (short) (screens & 0xffff);
        int flags;
        GameState.messageKind = (byte) ((flags = this.frameStack[this.stackTop][2]) >> 8 & 0xff);
        GameState.messageTimed = (flags >> 7 & 1) == 1;
        GameState.messageStyle = flags & 0x7f;
    }

    private void saveFrame() {
        // Nothing is saved while no message is open.
        if (this.stackTop < 0) {
            return;
        }

        // A new array replaces the frame, written from the current GameState message fields.
        this.frameStack[this.stackTop] = new int[3];
        this.frameStack[this.stackTop][0] = GameState.messageId;
        this.frameStack[this.stackTop][1] = (GameState.messageCaller & 0xffff) << 16 | GameState.messageReturnScreen & 0xffff;
        this.frameStack[this.stackTop][2] = 0xff00 & GameState.messageKind << 8
                | (GameState.messageTimed ? 1 : 0) << 7 | 0x7f & GameState.messageStyle;
    }

    /**
     * Remembers the caller in pauseCaller for the pause screen (7), which getRenderMode and updatePause
     * resolve.
     */
    private void openPauseScreen() {
        GameState.pauseCaller = this.currentScreen;
        this.goTo((short) 7, (short) 2);
        // needsRebuild false selects the plain repaint path in the run loop's transition step.
        this.needsRebuild = false;
    }

    private void openGameMenuScreen() {
        GameState.gameMenuCaller = this.currentScreen;
        this.goTo((short) 6, (short) 2);
        this.needsRebuild = false;
    }

    /**
     * The current level's state is saved before the game menu opens over it.
     */
    public final void openGameMenu() {
        this.finishCurrent();
        this.openGameMenuScreen();
    }

    /**
     * Maps a screen id to the screen actually underneath: the pending screen during a transition
     * (unless it is message 5), previousScreen for loading screen 4, and the caller for a message.
     * For example, message 5 opened over screen 31 resolves to 31.
     */
    public final short resolveScreen(short screen) {
        if (ViewStack.isPressed(45) && this.pendingScreen != 5) {
            screen = this.pendingScreen;
        }

        if (screen == 4) {
            screen = this.previousScreen;
        }

        if (screen == 5) {
            screen = GameState.messageCaller;
        }

        return screen;
    }

    /**
     * The widget that carries a screen's state, for CMIDlet.destroyApp to release: the maze item
     * of a level, the panel of a mini-game, the tree view or the name field. The menus (6, 7), a
     * message and loading stand for the screen under them. Other screens give null.
     */
    public final Widget getScreenWidget(short screen) {
        if (screen == 6) {
            screen = GameState.gameMenuCaller;
        } else if (screen == 7) {
            screen = GameState.pauseCaller;
        }

        switch (this.resolveScreen(screen)) {
            case 22:
            case 31:
            case 47:
                return PuzzleSession.currentItem;
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                return PuzzleSession.gameScreen;
            case 40:
            case 41:
            case 45:
                return GameState.blockView;
            case 14:
            case 15:
                return inputField;
        }

        return null;
    }

    /**
     * Resets the widget getScreenWidget gave; null does nothing.
     */
    public static void release(Widget widget) {
        if (widget != null) {
            widget.release();
        }
    }

    /**
     * Classifies the resolved screen: -1 for menus 6 and 7 and for screen 3, 1 for the listed
     * screens, and 0 for the rest, which isGameScreen reports as game screens.
     */
    public final int actionKind() {
        short screen;
        if ((screen = this.resolveScreen(this.currentScreen)) != 6 && screen != 7
                && screen != 3) {
            switch (screen) {
                case 1:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 23:
                case 32:
                case 48:
                case 49:
                case 50:
                case 52:
                    return 1;

                default:
                    return 0;

            }
        } else {
            return -1;
        }
    }

    public final boolean isGameScreen() {
        if (this.actionKind() == 0) {
            return true;
        }
        return false;
    }

    /**
     * One 208 by 208 fill widget at the origin with style 4; endFrame pops exactly one widget for
     * it.
     */
    private static Widget[] makeBackdrop() {
        FillWidget fill;
        (fill = new FillWidget(0, 0, 208, 208, 0)).style = 4;
        return new Widget[]{fill};
    }

    private void finishCurrent() {
        saveLevelState(this.currentScreen);
    }

    /**
     * Only maze level screens 22, 31 and 47, or a message over one of them, save the session and
     * write the record; other screens do nothing.
     */
    public static void saveLevelState(short screen) {
        if (screen == 5) {
            screen = GameState.messageCaller;
        }

        switch (screen) {
            case 22:
            case 31:
            case 47:
                PuzzleSession.saveState();
                RecordStorage.writeRecord();
        }
    }

    /**
     * Returns false for screen 14 in states 1 and 2, for screens 40, 43 and 46 in states 1 and 2,
     * for screens 15, 16, 26, 33, 35 and 37 in every state, and for screen 31 at story progress 6;
     * true otherwise.
     */
    public final boolean allowsInput() {
        switch (this.currentScreen) {
            case 14:
                switch (GameState.screenState) {
                    case 1:
                    case 2:
                        return false;
                    default:
                        return true;
                }
            case 15:
            case 16:
            case 26:
            case 33:
            case 35:
            case 37:
                return false;
            case 31:
                if (GameState.inStory && PuzzleSession.slotCounter[PuzzleSession.currentSlot] == 6) {
                    return false;
                }
                return true;
            case 40:
                switch (GameState.screenState) {
                    case 1:
                    case 2:
                        return false;
                    default:
                        return true;
                }
            case 43:
            case 46:
                switch (GameState.screenState) {
                    case 1:
                    case 2:
                        return false;
                    default:
                        return true;
                }
            default:
                return true;
        }
    }

}
