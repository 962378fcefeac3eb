/**
 * Keeps a static table of up to 20 timer slots driven by wall-clock milliseconds; each row holds
 * [0] elapsed time or -1 when stopped, [1] the next deadline, [2] the event code, [3] the initial
 * timeout and [4] the repeat period, 0 for one-shot. advance() measures the time since its last
 * call and adds it to each running, unpaused slot. On reaching its deadline a repeating slot moves
 * the deadline on by one period and a one-shot slot stops; either way its code is posted through
 * ViewStack.markPressed. New slots start paused and need resumeSlot or rewindSlot(j, true) to run.
 */
public final class SlotTimer {
    public static int slotCount;
    private static long previousTime;
    private static long currentTime;
    private static int elapsed;
    private static int step;
    public static boolean[] paused = new boolean[20];
    /**
     * A positive value shortens the next measured interval by that many milliseconds and a
     * negative one makes it zero; either is used once, and the starting -1 makes the first advance
     * count no time.
     */
    public static long pendingAdvance = -1;
    public static int[][] slots = new int[20][5];

    public static void advance() {
        previousTime = currentTime;
        currentTime = System.currentTimeMillis();
        if (pendingAdvance > 0) {
            previousTime += pendingAdvance;
        } else if (pendingAdvance < 0) {
            previousTime = currentTime;
        }
        pendingAdvance = 0;
        // Takes the absolute difference, so a clock that moves backwards still gives a positive
        // interval.
        elapsed = (int) (currentTime - previousTime < 0 ? previousTime - currentTime : currentTime - previousTime);
        for (int i = 0; i < slotCount; i++) {
            // Repeating slots take at most one period per call, so each fires at most once per
            // advance; with period 100 and 350 ms elapsed, only 100 is added.
            if (slots[i][4] != 0 && (elapsed > slots[i][4])) {
                step = slots[i][4];
            } else {
                step = elapsed;
            }
            if ((slots[i][0] >= 0) && !paused[i]) {
                slots[i][0] += step;
                if (slots[i][0] >= slots[i][1]) {
                    if (0 != slots[i][4]) {
                        slots[i][1] += slots[i][4];
                    } else {
                        slots[i][0] = -1;
                    }
                    ViewStack.markPressed((byte) (slots[i][2]));
                }
            }
        }
    }

    public static void resetAll() {
        for (int i = 0; i < 20; i++) {
            slots[i][0] = -1;
            paused[i] = true;
        }
    }

    public static int addSlot(int timeout, int type, boolean repeat) {
        int i, j = 0;
        // Reuses the first stopped slot, otherwise appends a new one at slotCount.
        for (i = 0; i < slotCount; i++) {
            if (slots[i][0] < 0) {
                j = i;
                break;
            }
        }
        if (i == slotCount) {
            j = slotCount++;
        }
        if (repeat) {
            initSlot(j, timeout, type, timeout);
        } else {
            initSlot(j, timeout, type, 0);
        }
        return j;
    }

    public static int getSlotType(int slot) {
        // A negative index returns -1 instead of indexing the table.
        if (slot < 0) {
            return -1;
        }
        return slots[slot][2];
    }

    /**
     * timeout is both the first deadline and the value restored by rewindSlot; period is 0 for a
     * one-shot slot.
     */
    private static void initSlot(int slot, int timeout, int eventCode, int period) {
        if (slot < 0) {
            return;
        }
        slots[slot][0] = 0;
        slots[slot][1] = timeout;
        slots[slot][2] = eventCode;
        slots[slot][3] = timeout;
        slots[slot][4] = period;
        paused[slot] = true;
    }

    public static void resetSlot(int j) {
        // Restarts the countdown but leaves the pause flag as it was.
        rewindSlot(j, false);
    }

    public static void rewindSlot(int j, boolean resume) {
        if (j < 0) {
            return;
        }
        slots[j][1] = slots[j][3];
        slots[j][0] = 0;
        if (resume) {
            paused[j] = false;
        }
    }

    public static void stopSlot(int i) {
        if (i < 0) {
            return;
        }
        slots[i][0] = -1;
        paused[i] = true;
    }

    public static void stopAll() {
        // Unlike stopSlot, this leaves each pause flag unchanged.
        for (int i = 0; i < slotCount; i++) {
            slots[i][0] = -1;
        }
    }

    public static void resumeSlot(int i) {
        // -1000 applies to every slot in use; other negative indices do nothing.
        if (i == -1000) {
            for (int j = 0; j < slotCount; j++) {
                paused[j] = false;
            }
            return;
        }
        if (i < 0) {
            return;
        } else {
            paused[i] = false;
            return;
        }
    }

    public static void pauseSlot(int i) {
        if (i == -1000) {
            for (int j = 0; j < slotCount; j++) {
                paused[j] = true;
            }
            return;
        }
        if (i < 0) {
            return;
        } else {
            paused[i] = true;
            return;
        }
    }

    public static void unpauseSlot(int i) {
        if (i == -1000) {
            for (int j = 0; j < slotCount; j++) {
                paused[j] = false;
            }
            return;
        }
        if (i < 0) {
            return;
        } else {
            paused[i] = false;
            return;
        }
    }

    public static int pausedMask() {
        int i = 0;
        for (int j = 0; j < slotCount; j++) {
            if (paused[j]) {
                // Bit j is set for each paused slot j, and all 20 slots fit in an int.
                i |= 1 << j;
            }
        }
        return i;
    }

    public static void setSlotType(int i, byte type) {
        slots[i][2] = type;
    }
}
