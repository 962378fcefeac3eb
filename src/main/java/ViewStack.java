/**
 * Holds static input state: a 96-bit set of pressed codes in three ints, an insertion-ordered
 * queue of up to 20 distinct codes, and listener widget lists for 92 codes. markPressed sets a bit
 * and queues the code if it is new. clearKey removes a code from both, and consumeKey swaps one
 * code for another. pollKey reads the queue without removing entries. pushState and popState save
 * and restore the bits, queue and listener lists up to three levels deep, and a push past the
 * third level is ignored.
 */
public final class ViewStack {
    public static void markPressed(int k) {
        if (k == -1) return;
        // The word is k >> 5 and the bit is k & 31. For example, 77 sets bit 13 of word 2.
        pressedBits[k >> 5] = pressedBits[k >> 5] | 1 << (k & 31);
        // Once the queue is full the bit is still set, but the code is not queued.
        if (queueSize < 20) {
            for (int i = 0; i < queueSize; i++) if (pressedQueue[i] == k) return;
            pressedQueue[queueSize++] = k;
        }
    }

    public static void clearKey(int k) {
        if (!isPressed(k)) return;
        pressedBits[k >> 5] = pressedBits[k >> 5] & (1 << (k & 31) ^ -1);
        int removedAt = queueSize;
        for (int i = 0; i < queueSize; i++) {
            // For example, queue [4, 7, 9] with 7 cleared: at i = 1 removedAt becomes 1 and the
            // size becomes 2, then q[1] takes 9, leaving [4, 9].
            if (pressedQueue[i] == k) {
                removedAt = i;
                queueSize--;
            }
            // Shifts later entries left over the removed one, up to the new size.
            if (i >= removedAt && i < queueSize) pressedQueue[i] = pressedQueue[i + 1];
        }
    }

    public static boolean anyPressed() {
        for (int i = 0; i < pressedBits.length; i++) if (pressedBits[i] != 0) return true;
        return false;
    }

    public static boolean isPressed(int k) {
        if ((pressedBits[k >> 5] & 1 << (k & 31)) != 0) return true;
        return false;
    }

    public static void resetQueue() {
        // Only the queue is emptied; the pressed bits stay set.
        queueSize = 0;
        readIndex = 0;
    }

    public static boolean hasPending() {
        if (queueSize > 0) return true;
        return false;
    }

    public static void clearAllPressed() {
        // Only the bits are cleared; the queue and its read position stay.
        for (int i = 0; i < 3; i++) pressedBits[i] = 0;
    }

    public static void clearListeners() {
        for (byte s = 0; s < listeners.length; s++) {
            for (int i = 0; i < listenerCounts[s]; i++) listeners[s][i] = null;
            listenerCounts[s] = 0;
        }
    }

    public static Widget getListener(byte s, int i) {
        return listeners[s][i];
    }

    public static int pollKey() {
        // readIndex only moves forward until resetQueue. Codes queued after it still get read, but
        // clearKey can shift entries under it.
        if (readIndex >= queueSize) return -1;
        return pressedQueue[readIndex++];
    }

    public static boolean consumeKey(int code, int replacement) {
        if (isPressed(code)) {
            clearKey(code);
            markPressed(replacement);
            return true;
        }
        return false;
    }

    public static void pushState() {
        if (savedQueues == null) {
            savedQueues = new int[3][];
            savedListeners = new Widget[3][][];
            savedQueueSizes = new int[3];
            savedBits = new int[3][];
            saveDepth = 0;
        }
        // Deeper saves are dropped silently, and the matching popState then restores an older
        // level.
        if (saveDepth >= 3) return;
        savedBits[saveDepth] = new int[pressedBits.length];
        System.arraycopy(pressedBits, 0, savedBits[saveDepth], 0, pressedBits.length);
        savedQueues[saveDepth] = new int[pressedQueue.length];
        System.arraycopy(pressedQueue, 0, savedQueues[saveDepth], 0, pressedQueue.length);
        savedQueueSizes[saveDepth] = queueSize;
        savedListeners[saveDepth] = new Widget[listeners.length][];
        // Only the first listenerCounts[s] widgets of each existing list are copied.
        for (byte s = 0; s < listeners.length; s++) if (listeners[s] != null) {
            savedListeners[saveDepth][s] = new Widget[listenerCounts[s]];
            System.arraycopy(listeners[s], 0, savedListeners[saveDepth][s], 0, savedListeners[saveDepth][s].length);
        }
        saveDepth++;
    }

    public static void popState() {
        if (saveDepth - 1 < 0) return;
        saveDepth--;
        System.arraycopy(savedBits[saveDepth], 0, pressedBits, 0, pressedBits.length);
        savedBits[saveDepth] = null;
        System.arraycopy(savedQueues[saveDepth], 0, pressedQueue, 0, pressedQueue.length);
        savedQueues[saveDepth] = null;
        queueSize = savedQueueSizes[saveDepth];
        // Lists that were null at push time keep their current contents and count. readIndex is
        // not restored.
        for (byte s = 0; s < savedListeners[saveDepth].length; s++) if (savedListeners[saveDepth][s] != null) {
            listenerCounts[s] = savedListeners[saveDepth][s].length;
            System.arraycopy(savedListeners[saveDepth][s], 0, listeners[s], 0, savedListeners[saveDepth][s].length);
        }
        savedListeners[saveDepth] = null;
    }

    private static int[] pressedBits = new int[3];
    private static int[] pressedQueue = new int[20];
    private static int queueSize = 0;
    private static int readIndex = 0;
    /**
     * Indexed by event code, with 92 codes in all. Each list holds listenerCounts[code] widgets at
     * its front.
     */
    public static Widget[][] listeners = new Widget[92][];
    public static int[] listenerCounts = new int[92];
    public static int[][] savedQueues;
    private static int[][] savedBits;
    public static int[] savedQueueSizes;
    public static Widget[][][] savedListeners;
    public static int saveDepth;
}
