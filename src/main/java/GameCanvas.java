import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas. It keeps the widgets of each animation slot, paints the dirty regions,
 * the modal backdrops and the soft-key bar, and turns device keys into the game's event codes.
 * A widget's slot and slotIndex fields give its place in widgets.
 */
public final class GameCanvas extends Canvas {
    public static long frameStartTime;
    public static boolean suspended;
    public static boolean repaintEnabled = true;
    // The frame loop waits on this flag, so it starts set.
    public static boolean painted = true;
    public static boolean musicOff;
    public static int baseLayer = -1;
    // Set while a locked animation runs; keys are ignored until it is lifted.
    public static boolean inputBlocked;
    public static GameCanvas instance;
    public static Cell overlay;
    /**
     * Fifteen slots of 75 places each. Only the first counts[slot] places of a row are live, and
     * kinds holds each live widget's kind at the same place. Places past the count can still hold
     * widgets until compactLayer clears them.
     */
    public static Widget[][] widgets = new Widget[15][75];
    public static int[] counts = new int[15];
    public static byte[][] kinds = new byte[15][75];
    // Widgets each slot's setup handler published with publishWidget, in call order.
    public static Widget[][] publishedWidgets = new Widget[15][];
    // The game actions of the keypad's 2, 4, 5, 6 and 8 where no text entry owns the keys.
    private static final int[] KEYPAD_ACTIONS = {0, 0, UP, 0, LEFT, FIRE, RIGHT, 0, DOWN, 0};
    /**
     * Up to three backdrops can be stacked. pushWidget adds to the top and popWidget takes the
     * most recently pushed one off.
     */
    private static Widget[] backdrops = new Widget[3];
    private static int backdropCount;

    public static GameCanvas create() {
        instance = new GameCanvas();
        // The soft-key bar is the bottom strip of the 208 by 208 screen: it starts at y 195 and is
        // 13 high, and 195 + 13 = 208.
        overlay = new Cell((short) 0, (short) 195, (short) 208, (short) 13, (byte) 0, -1);
        overlay.setValues(-1, (byte) 0, 0, (byte) 0, -1, (byte) 0);
        return instance;
    }

    /**
     * Sets whether the next paint repaints the whole screen.
     */
    public final void setFullRepaint(boolean full) {
        RepaintManager.fullRepaint = full;
    }

    public static void addWidget(int slot, Widget w) {
        // slotIndex is a byte. Row places run 0 to 74, so they always fit.
        w.slotIndex = (byte) counts[slot];
        w.slot = (byte) slot;
        widgets[slot][counts[slot]] = w;
        kinds[slot][counts[slot]] = w.kind;
        counts[slot]++;
        w.repaint(w.layer);
    }

    public static void insertWidget(int slot, Widget w, boolean repaint) {
        addWidget(slot, w);
        if (repaint) {
            w.repaint(w.layer);
        }
    }

    /**
     * The new widget takes the old one's place in its slot. A released old widget gives back its
     * keys and timers (Widget.release).
     */
    public static void bindWidget(Widget old, Widget neu, boolean release) {
        neu.slotIndex = old.slotIndex;
        neu.slot = old.slot;
        widgets[old.slot][old.slotIndex] = neu;
        kinds[old.slot][old.slotIndex] = neu.kind;
        // The old widget's area is queued before the new one's, so both the place it leaves and
        // the one it takes are redrawn.
        old.repaint((byte) 50);
        // Binding a widget to its own place keeps it in the slot, so it must not give up its keys
        // and timers.
        if (release && old != neu) {
            old.release();
        }
        neu.repaint(neu.layer);
    }

    /**
     * Later widgets of the slot move down one place; the removed widget itself is not reset.
     */
    public static void removeWidget(Widget w) {
        int slot = w.slot;
        w.repaint((byte) 50);
        // Each widget that moves gets its new slotIndex, so later removes and binds find it. For
        // example, removing place 1 of 4 moves 2 to 1 and 3 to 2, and the count becomes 3.
        for (int j = w.slotIndex; j < counts[slot] - 1; j++) {
            widgets[slot][j] = widgets[slot][j + 1];
            kinds[slot][j] = kinds[slot][j + 1];
            widgets[slot][j].slotIndex = (byte) j;
        }
        counts[slot]--;
        widgets[slot][counts[slot]] = null;
    }

    /**
     * Widgets past the new count are dropped, and their area repainted.
     */
    public static void setWidgetCount(int count, int slot) {
        // The entries past the count stay in the row until compactLayer runs. Painting and lookups
        // stop at the count, so they no longer see them.
        for (int j = count; j < counts[slot]; j++) {
            if (widgets[slot][j] != null) {
                widgets[slot][j].repaint((byte) 50);
            }
        }
        counts[slot] = count;
    }

    /**
     * This clears what setWidgetCount left past the count. It also forgets the slot's published
     * widgets, so the next setup publishes from place 0 again.
     */
    public static void compactLayer(int slot) {
        for (int j = counts[slot]; j < 75; j++) {
            widgets[slot][j] = null;
        }
        publishedWidgets[slot] = null;
    }

    public static void pushWidget(Widget w) {
        backdrops[backdropCount++] = w;
        w.repaint((byte) 50);
    }

    public static void popWidget() {
        backdropCount--;
        backdrops[backdropCount].repaint((byte) 50);
        backdrops[backdropCount] = null;
    }

    public static void publishWidget(Widget w) {
        Widget[] list = publishedWidgets[w.slot];
        int i = 0;
        if (list == null) {
            // A slot holds at most eight distinct published widgets.
            list = publishedWidgets[w.slot] = new Widget[8];
        }
        // The scan stops at the first empty place or at w itself, so a widget published twice
        // keeps its first place.
        while (list[i] != null && list[i] != w) {
            i++;
        }
        list[i] = w;
    }

    public static Widget getWidget(int type, int i) {
        // A slot that has published nothing has a null row, so this throws NullPointerException.
        return publishedWidgets[AnimationSlots.findSlot(type)][i];
    }

    public static Widget getWidgetOfType(int slot, int kind) {
        for (int j = 0; j < counts[slot]; j++) {
            // When several widgets match, the first in slot order wins.
            if (widgets[slot][j].kind == kind) {
                return widgets[slot][j];
            }
        }
        return null;
    }

    public static SpriteItem findSprite(int slot, int code) {
        return findWidgetById(slot, code, 0);
    }

    /**
     * The nth sprite of the slot, counting from zero, whose image and frame are those packed in
     * code; null when there are fewer.
     */
    public static SpriteItem findWidgetById(int slot, int code, int nth) {
        for (int j = 0; j < counts[slot]; j++) {
            if (widgets[slot][j].kind == 3) {
                SpriteItem sprite = (SpriteItem) widgets[slot][j];
                // nth is lowered on each match. nth 0 returns the first match; nth 1 skips it and
                // returns the second.
                if (sprite.spriteId == Assets.spriteIndex(code) && sprite.frameIndex == Assets.spriteSub(code) && --nth < 0) {
                    return sprite;
                }
            }
        }
        return null;
    }

    public static void setBlocked(boolean blocked) {
        inputBlocked = blocked;
    }

    /**
     * Drops every key that is pressed or queued.
     */
    public static void lockInput() {
        ViewStack.clearAllPressed();
        ViewStack.resetQueue();
    }

    public static void addDirtyRegion(ClipRect area, short slot, short priority) {
        RepaintManager.addDirtyRegion(area, (byte) slot, (byte) priority);
    }

    public static void setLayerMode(int slot, int mode) {
        for (int j = 0; j < counts[slot]; j++) {
            widgets[slot][j].layer = (byte) mode;
        }
    }

    public static void requestFullRepaint() {
        RepaintManager.fullRepaint = true;
    }

    public static void clearSoftKeys() {
        instance.setSoftKeys(-1, -1);
    }

    /**
     * Hands each queued code to the widgets registered for it. A code that reaches a text field
     * also raises 42.
     */
    public static void handlePendingKeys() {
        int code;
        while ((code = ViewStack.pollKey()) != -1) {
            if (ViewStack.listeners[code] == null) {
                continue;
            }
            // The loop works on a copy, so listeners that a handler adds or removes take effect
            // from the next code on.
            Widget[] listeners = new Widget[ViewStack.listenerCounts[code]];
            System.arraycopy(ViewStack.listeners[code], 0, listeners, 0, listeners.length);
            for (int i = 0; i < listeners.length; i++) {
                listeners[i].handleEvent((byte) code);
                if (listeners[i].kind == 6) {
                    ViewStack.markPressed(42);
                }
            }
        }
    }

    public static void waitFrame(long ms) {
        // Sleeps only for what is left of the frame. For example, a frame started at 1000 with ms
        // 50 at time 1030 sleeps 20. A late frame does not sleep.
        long wait = frameStartTime + ms - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Left and right soft-key labels as text ids; -1 leaves that side blank.
     */
    public final void setSoftKeys(int leftTextId, int rightTextId) {
        overlay.setValues(leftTextId, (byte) 0, 0, (byte) 0, rightTextId, (byte) 0);
    }

    protected final void paint(Graphics g) {
        // One 208 by 208 region covers every queued area, so those areas are dropped rather than
        // painted twice.
        if (RepaintManager.fullRepaint) {
            RepaintManager.fullRepaint = false;
            RepaintManager.clear();
            paintRegion(g, new ClipRect(0, 0, 208, 208));
        } else {
            ClipRect region;
            while ((region = RepaintManager.next()) != null) {
                paintRegion(g, region);
            }
        }
        // painted is set after every paint, including one that had no regions.
        painted = true;
    }

    private static void paintRegion(Graphics g, ClipRect region) {
        region.applyClip(g);
        // The region is filled black first, so parts that no widget covers do not keep old pixels.
        g.setColor(0x000000);
        g.fillRect(region.x, region.y, region.width, region.height);
        for (int s = 0; s < AnimationSlots.count; s++) {
            for (int j = 0; j < counts[s]; j++) {
                // Each widget gets a fresh ClipRect built from the region, so what one paint does
                // to it does not reach the next widget.
                widgets[s][j].paint(g, new ClipRect(region));
            }
            // Backdrops sit above the widgets of slot baseLayer and below every later slot. With
            // baseLayer -1 they are never painted.
            if (s == baseLayer) {
                for (int i = 0; i < backdropCount; i++) {
                    backdrops[i].paint(g, new ClipRect(region));
                }
            }
        }
        // The soft-key bar is painted last, so it stays on top.
        overlay.paint(g, new ClipRect(region));
    }

    protected final void keyPressed(int keyCode) {
        int code = toEventCode(keyCode, false);
        if (code != -1 && !inputBlocked) {
            ViewStack.markPressed(code);
        }
    }

    protected final void keyReleased(int keyCode) {
        int code = toEventCode(keyCode, true);
        if (code != -1 && !inputBlocked) {
            ViewStack.markPressed(code);
        }
    }

    /**
     * The emulator reports a second press of star or pound as a repeat, as the key's release came
     * under the shifted digit.
     */
    protected final void keyRepeated(int keyCode) {
        if (keyCode == KEY_STAR || keyCode == KEY_POUND) {
            keyPressed(keyCode);
        }
    }

    /**
     * Digits 0-9, directions 12-15 (33-36 on release), 65 left soft key and fire while the left
     * label is shown, 66 right soft key, 19 clear, 70 caps toggle; -1 for keys the game does not
     * use. Where no text entry owns the keys (Loader.allowsInput), the keypad's 2, 8, 4, 6 and 5
     * are the up, down, left, right and fire keys.
     */
    private int toEventCode(int keyCode, boolean released) {
        int direction = -1;
        int action = -1;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            action = KEYPAD_ACTIONS[keyCode - KEY_NUM0];
            // A digit key becomes its digit (0-9) when it has no game action or when a text entry
            // owns the keys. Digits send nothing on release.
            if (action == 0 || !CMIDlet.gameLoop.allowsInput()) {
                return released ? -1 : keyCode - KEY_NUM0;
            }
        }
        if (keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return released ? -1 : 70;
        }
        switch (keyCode) {
            // -6, -7 and -8 are the left soft, right soft and clear keys, which become 65, 66 and
            // 19.
            case -6:
                // While the left label is blank (leftTextId below 0), the left soft key sends
                // nothing.
                return released || overlay.leftTextId < 0 ? -1 : 65;
            case -7:
                return released ? -1 : 66;
            case -8:
                return released ? -1 : 19;
        }
        // A keypad digit that got this far uses its KEYPAD_ACTIONS entry. Any other key goes
        // through getGameAction.
        switch (action != -1 ? action : getGameAction(keyCode)) {
            case UP:
                direction = 0;
                break;
            case DOWN:
                direction = 1;
                break;
            case LEFT:
                direction = 2;
                break;
            case RIGHT:
                direction = 3;
                break;
            case FIRE:
                return released || overlay.leftTextId < 0 ? -1 : 65;
        }
        if (direction < 0) {
            return -1;
        }
        // For example, LEFT gives 14 on press and 35 on release.
        return (released ? 33 : 12) + direction;
    }

    /**
     * Play and music stop while the canvas is hidden: a game screen then opens the game menu, a
     * menu screen the pause screen.
     */
    protected final void hideNotify() {
        suspended = true;
        // The frame loop waits on painted. A hidden canvas may get no paint, so the flag is set
        // here to keep the loop from stalling.
        painted = true;
        musicOff = true;
        Loader loader = CMIDlet.gameLoop;
        // A pause is recorded only when actionKind is not -1. pauseAction is 0 on a game screen
        // and 1 elsewhere.
        if (loader.actionKind() != -1) {
            GameState.pauseAction = loader.isGameScreen() ? 0 : 1;
            GameState.isPaused = true;
        }
    }

    protected final void showNotify() {
        suspended = false;
        musicOff = false;
        // What is on screen after being hidden is unknown, so everything is painted again.
        RepaintManager.fullRepaint = true;
    }
}
