/*
 * Single-line text entry driven by a phone keypad in multi-tap style: repeated presses of one
 * digit key cycle through that key's characters, and a one-second key timeout or a press of a
 * different key commits the current one. setActive(true) registers for key codes and starts two
 * SlotTimer slots, one for the blinking cursor and one for the key timeout. Their events come back
 * into handleEvent, which inserts, cycles or deletes characters in a fixed-capacity byte buffer
 * and asks for a repaint. paintShape then moves a scroll window over the buffer so the cursor
 * stays visible, and draws the text with BitmapFont. Fields can be chained through nextField and
 * previousField, so typing and deleting run across several fields.
 */
import javax.microedition.lcdui.Graphics;

public final class MultiTapTextField extends Widget
{
    // Characters cycled through by each phone key
    private static final String[] keyChars;
    /**
     * SlotTimer slot ids. A value of -1 means no slot is held; releaseTimers restores it, and
     * setActive checks it before creating the blink slot.
     */
    public int cursorTimer;
    public int keyTimer;
    /**
     * Characters occupy indices 0 to length-1, and buffer.length is the fixed capacity.
     * handleEvent replaces the array with a same-sized copy on every insertion.
     */
    private byte[] buffer;
    public byte fontType;
    public byte alignment;
    public boolean active;
    public boolean showCursor;
    public int length;
    /**
     * Bit 0x1 admits letters, 0x2 digits, 0x4 space and 0x8 other symbols. Bit 0x10 capitalises
     * the first letter of each word and disables the caps toggle, and 0x20 refuses a leading '0'.
     */
    private int inputFlags;
    /**
     * Key index of the last press (0–8, or 10 for key 0) and the characters that key offered. It
     * is -1 after resetPending, so the next press always begins a new character.
     */
    private int lastKey;
    private int pendingKeyIndex;
    private String pendingChars;
    private boolean cursorVisible;
    public int cursorPos;
    /**
     * charIndex is the position in pendingChars of the character shown at cursorPos-1. When
     * newChar is true, the next press of the same key inserts a new character instead of cycling.
     */
    private int charIndex;
    private boolean newChar;
    public boolean capsLock;
    /**
     * Neighbouring fields in an entry chain. A full field hands focus and the triggering key to
     * nextField, and deleting at position 0 hands them to previousField.
     */
    public MultiTapTextField nextField;
    public MultiTapTextField previousField;
    /**
     * scrollOffset and visibleEnd bound the half-open character range that paintShape draws. Both
     * are corrected at paint time, not when the text changes.
     */
    private int scrollOffset;
    private int visibleEnd;
    private int cursorOffsetX;
    private int visibleWidth;
    
    /**
     * Starts empty and inactive with the cursor at 0. No key listeners or timers exist until
     * setActive(true).
     */
    public MultiTapTextField(final ClipRect clipRect, byte fontType, final int capacity, final int inputFlags, final boolean showCursor, final byte alignment) {
        super(clipRect);
        this.cursorTimer = -1;
        this.keyTimer = -1;
        this.active = false;
        this.showCursor = true;
        this.inputFlags = 1;
        this.lastKey = -1;
        this.pendingKeyIndex = -1;
        this.pendingChars = "";
        this.cursorVisible = true;
        this.cursorPos = 0;
        this.charIndex = 0;
        this.newChar = true;
        this.capsLock = false;
        this.nextField = null;
        this.previousField = null;
        this.scrollOffset = 0;
        this.visibleEnd = 0;
        this.cursorOffsetX = 0;
        this.visibleWidth = 0;
        this.inputFlags = inputFlags;
        this.showCursor = showCursor;
        this.length = 0;
        this.fontType = fontType;
        this.buffer = new byte[capacity];
        this.alignment = alignment;
        super.kind = 6;
    }
    
    public MultiTapTextField(final ClipRect clipRect, byte fontType, final int capacity, final byte[] initialText, final int inputFlags, final boolean showCursor, final byte alignment) {
        super(clipRect);
        this.cursorTimer = -1;
        this.keyTimer = -1;
        this.active = false;
        this.showCursor = true;
        this.inputFlags = 1;
        this.lastKey = -1;
        this.pendingKeyIndex = -1;
        this.pendingChars = "";
        this.cursorVisible = true;
        this.cursorPos = 0;
        this.charIndex = 0;
        this.newChar = true;
        this.capsLock = false;
        this.nextField = null;
        this.previousField = null;
        this.scrollOffset = 0;
        this.visibleEnd = 0;
        this.cursorOffsetX = 0;
        this.visibleWidth = 0;
        this.inputFlags = inputFlags;
        this.showCursor = showCursor;
        this.length = 0;
        this.alignment = alignment;
        this.fontType = fontType;
        this.buffer = new byte[capacity];
        super.kind = 6;
        // Text longer than the capacity is ignored entirely, leaving the field empty. Otherwise
        // each byte is converted through Text.byteToChar before storage, and the cursor is placed
        // after the last character.
        if (initialText != null && initialText.length <= capacity) {
            for (int i = 0; i < initialText.length; ++i) {
                BitmapFont.writeChar(this.buffer, Text.byteToChar(initialText[i]), i);
            }
            this.length = initialText.length;
            this.cursorPos += this.length;
        }
    }
    
    /**
     * Subscribes to digit keys 0–9, the delete codes 14 and 19, code 15, the timeout event 49, the
     * caps code 70 and the blink event 48. removeKeyListeners must mirror this list exactly.
     */
    private void addKeyListeners() {
        for (int i = 0; i <= 9; ++i) {
            this.register((byte)i);
        }
        this.register((byte)19);
        this.register((byte)14);
        this.register((byte)15);
        this.register((byte)49);
        this.register((byte)70);
        this.register((byte)48);
    }
    
    private void removeKeyListeners() {
        for (int i = 0; i <= 9; ++i) {
            this.unregister((byte)i);
        }
        this.unregister((byte)19);
        this.unregister((byte)14);
        this.unregister((byte)15);
        this.unregister((byte)49);
        this.unregister((byte)70);
        this.unregister((byte)48);
    }
    
    /**
     * Unlike the constructor, this copies the bytes raw, without Text.byteToChar. Input beyond the
     * capacity is cut off: a 10-byte array in an 8-byte field keeps the first 8, and null empties
     * the field. Cursor and visibleEnd move to the end, so the next paint scrolls to show the
     * tail.
     */
    public final void setText(final byte[] text) {
        this.length = ((text == null) ? 0 : ((text.length > this.buffer.length) ? this.buffer.length : text.length));
        if (this.length > 0) {
            System.arraycopy(text, 0, this.buffer, 0, this.length);
        }
        this.visibleEnd = (this.cursorPos = this.length);
        super.dirty = true;
    }
    
    /**
     * Returns a fresh array of exactly length bytes, which is empty when the field is empty, so
     * callers can't change the buffer through it.
     */
    public final byte[] getText() {
        final byte[] text = new byte[this.length];
        if (this.length > 0) {
            System.arraycopy(this.buffer, 0, text, 0, this.length);
        }
        return text;
    }
    
    /**
     * Reads the text as a decimal number: it subtracts '0' (48) from each byte and scales the i-th
     * byte from the right by 10 to the power i. For "407" this gives 7 + 0*10 + 4*100 = 407. Each
     * byte is taken to be a digit, and an empty field yields 0.
     */
    public final int getNumber() {
        final int length = this.length;
        int number = 0;
        for (int i = 0; i < length; ++i) {
            int digit = this.buffer[length - i - 1] - 48;
            for (int j = 0; j < i; ++j) {
                digit *= 10;
            }
            number += digit;
        }
        return number;
    }
    
    /**
     * Reconciles the scroll window with the cursor and the length before drawing. handleEvent and
     * setText change cursorPos and length without touching scrollOffset or visibleEnd.
     */
    public final void paintShape(final Graphics graphics) {
        // Scroll the visible range so the cursor stays inside the field
        this.cursorOffsetX = BitmapFont.measureText(this.buffer, this.scrollOffset, this.cursorPos, this.fontType);
        // The drawn range runs from scrollOffset to visibleEnd; the 2 pixels leave room for the
        // cursor bar.
        if (this.cursorOffsetX + 2 > super.bounds.width || this.visibleEnd < this.cursorPos) {
            // If the window already reaches the end of the text, visibleEnd stays at length.
            // Otherwise the window is extended to end at the cursor. Then scrollOffset advances
            // one character at a time until the range fits within the width minus 2.
            if (this.visibleEnd < this.length) {
                this.visibleEnd = this.cursorPos;
            }
            while (BitmapFont.measureText(this.buffer, this.scrollOffset, this.visibleEnd, this.fontType) + 2 > super.bounds.width) {
                ++this.scrollOffset;
            }
        }
        else if (this.cursorPos < this.scrollOffset || this.visibleEnd > this.length) {
            // The cursor has moved left of the window, or the text has shrunk below visibleEnd.
            // The window steps back one character, then visibleEnd is trimmed until the range fits
            // and lies within length. Each paint steps back only once.
            if (this.scrollOffset > 0) {
                --this.scrollOffset;
            }
            while (BitmapFont.measureText(this.buffer, this.scrollOffset, this.visibleEnd, this.fontType) + 2 > super.bounds.width || this.visibleEnd > this.length) {
                --this.visibleEnd;
            }
        }
        else if (BitmapFont.measureText(this.buffer, 0, this.length, this.fontType) + 2 <= super.bounds.width) {
            // When the whole text fits, the window snaps back to show all of it from the start,
            // undoing any earlier scroll.
            this.scrollOffset = 0;
            this.visibleEnd = this.length;
        }
        this.visibleWidth = BitmapFont.measureText(this.buffer, this.scrollOffset, this.visibleEnd, this.fontType);
        // With alignment 1 the drawn range is centred using half the spare width: a 100-pixel
        // field with 40 pixels of text starts 30 pixels in. Any other value left-aligns.
        final int textX = super.bounds.x + ((this.alignment == 1) ? (super.bounds.width - this.visibleWidth >> 1) : 0);
        final int cursorX = textX + BitmapFont.measureText(this.buffer, this.scrollOffset, this.cursorPos, this.fontType);
        // Vertical offset that centres one text line within the field's height.
        final int textTop = super.bounds.height - BitmapFont.lineHeight(this.fontType) >> 1;
        BitmapFont.drawTextRange(this.buffer, this.scrollOffset, this.visibleEnd, textX, super.bounds.y + textTop, graphics, this.fontType);
        if (this.cursorVisible && this.showCursor && this.active) {
            graphics.setColor(0);
            // The cursor is a 2-pixel black bar as tall as a text line. It is drawn only while the
            // blink state, showCursor and active are all true.
            graphics.fillRect(cursorX, super.bounds.y + textTop, 2, BitmapFont.lineHeight(this.fontType));
        }
        super.dirty = false;
    }
    
    /**
     * Maps keys 1–9 to indices 0–8 and key 0 to index 10, and returns -1 for any other code. It
     * also stores the result in pendingKeyIndex as a side effect.
     */
    private int keyToIndex(final int key) {
        this.pendingKeyIndex = -1;
        switch (key) {
            case 1: {
                this.pendingKeyIndex = 0;
                break;
            }
            case 2: {
                this.pendingKeyIndex = 1;
                break;
            }
            case 3: {
                this.pendingKeyIndex = 2;
                break;
            }
            case 4: {
                this.pendingKeyIndex = 3;
                break;
            }
            case 5: {
                this.pendingKeyIndex = 4;
                break;
            }
            case 6: {
                this.pendingKeyIndex = 5;
                break;
            }
            case 7: {
                this.pendingKeyIndex = 6;
                break;
            }
            case 8: {
                this.pendingKeyIndex = 7;
                break;
            }
            case 9: {
                this.pendingKeyIndex = 8;
                break;
            }
            case 0: {
                this.pendingKeyIndex = 10;
                break;
            }
            default: {
                this.pendingKeyIndex = -1;
                break;
            }
        }
        return this.pendingKeyIndex;
    }
    
    /**
     * Keeps, in table order, only the characters of the key's entry that inputFlags admits:
     * letters under 0x1, space under 0x4, digits under 0x2, and anything neither letter nor digit
     * under 0x8. With only 0x2 set, key 2's entry "abc2" yields "2", so that key types its digit
     * on the first press with nothing to cycle. An empty result makes handleEvent skip the key.
     */
    private String getCharsForKey(final int keyIndex) {
        String allowed = "";
        if (keyIndex == -1) {
            return "";
        }
        final int length;
        if ((length = MultiTapTextField.keyChars[keyIndex].length()) == 0) {
            return "";
        }
        for (int i = 0; i < length; ++i) {
            final char ch = MultiTapTextField.keyChars[keyIndex].charAt(i);
            if ((this.inputFlags & 0x1) != 0x0 && Text.isLetter((byte)ch)) {
                allowed = new StringBuffer().append(allowed).append(ch).toString();
            }
            if (ch == ' ' && (this.inputFlags & 0x4) != 0x0) {
                allowed = new StringBuffer().append(allowed).append(ch).toString();
            }
            if ((this.inputFlags & 0x2) != 0x0 && ch >= '0' && ch <= '9') {
                allowed = new StringBuffer().append(allowed).append(ch).toString();
            }
            if ((this.inputFlags & 0x8) != 0x0 && !Text.isLetter((byte)ch) && (ch < '0' || ch > '9')) {
                allowed = new StringBuffer().append(allowed).append(ch).toString();
            }
        }
        return allowed;
    }
    
    /**
     * Stops both slots and marks them -1, so a later setActive(true) creates a fresh blink slot.
     */
    private void releaseTimers() {
        if (this.keyTimer >= 0) {
            SlotTimer.stopSlot(this.keyTimer);
            this.keyTimer = -1;
        }
        if (this.cursorTimer >= 0) {
            SlotTimer.stopSlot(this.cursorTimer);
            this.cursorTimer = -1;
        }
    }
    
    /**
     * Commits the character being cycled: clearing lastKey and setting newChar force the next
     * press to insert at the cursor. The cursor is made visible and its blink slot rewound.
     */
    private void resetPending() {
        this.newChar = true;
        this.pendingKeyIndex = -1;
        this.lastKey = -1;
        this.cursorVisible = true;
        SlotTimer.rewindSlot(this.cursorTimer, true);
        this.restartKeyTimer();
        this.repaint((byte)50);
    }
    
    private void restartKeyTimer() {
        // Stopping the old slot first keeps only one timeout alive, so every press restarts the
        // countdown.
        if (this.keyTimer >= 0) {
            SlotTimer.stopSlot(this.keyTimer);
        }
        // Event 49 fires after one second without a press, which resets the pending character
        // through handleEvent.
        this.keyTimer = SlotTimer.addSlot(1000, 49, false);
        SlotTimer.resumeSlot(this.keyTimer);
    }
    
    public final void handleEvent(final byte code) {
        // An inactive field swallows every event and hides its cursor without repainting.
        if (!this.active) {
            this.cursorVisible = false;
            super.dirty = false;
            return;
        }
        // Caps toggling is ignored under 0x10, where capitalisation follows word starts instead.
        // Code 70 then falls through and is dropped by keyToIndex.
        if (code == 70 && (this.inputFlags & 0x10) == 0x0) {
            this.capsLock = !this.capsLock;
        }
        if (code == 48) {
            this.cursorVisible = !this.cursorVisible;
            this.repaint((byte)50);
            return;
        }
        if (code == 49) {
            this.resetPending();
            return;
        }
        if (code != 14 && code != 19) {
            if ((this.pendingKeyIndex = this.keyToIndex(code)) == -1) {
                return;
            }
            // Same key again: the character cycles only when the key offers more than one
            // character and the timeout has not yet committed the previous one.
            if (this.pendingKeyIndex == this.lastKey) {
                if (this.pendingChars.length() > 1) {
                    if (!this.newChar) {
                        // Example: key 2 with letters only gives "abc". Presses one to four show
                        // a, b, c, then wrap back to a, each replacing the character just before
                        // the cursor.
                        this.charIndex = (this.charIndex + 1) % this.pendingChars.length();
                        char cycledChar = this.pendingChars.charAt(this.charIndex);
                        // Subtracting 32 turns a lowercase ASCII letter into uppercase. This
                        // happens when caps lock is on or, under 0x10, when the replaced character
                        // is the first of the text or follows a space.
                        if ((this.capsLock || ((this.inputFlags & 0x10) != 0x0 && (this.cursorPos == 1 || BitmapFont.readChar(this.buffer, this.cursorPos - 2) == ' '))) && cycledChar >= 'a' && cycledChar <= 'z') {
                            cycledChar += -32;
                        }
                        BitmapFont.writeChar(this.buffer, cycledChar, this.cursorPos - 1);
                        // Under 0x10, cycling onto a space makes the following character a word
                        // start, so that character is upper-cased.
                        if (cycledChar == ' ' && (this.inputFlags & 0x10) != 0x0 && this.cursorPos < this.length) {
                            BitmapFont.writeChar(this.buffer, Character.toUpperCase(BitmapFont.readChar(this.buffer, this.cursorPos)), this.cursorPos);
                        }
                        this.cursorVisible = false;
                        this.restartKeyTimer();
                        this.repaint((byte)50);
                        return;
                    }
                    // The previous character was already committed, so this press falls through
                    // and inserts the key's first character as a new one.
                    this.charIndex = 0;
                }
            }
            else {
                this.pendingChars = this.getCharsForKey(this.pendingKeyIndex);
                this.lastKey = this.pendingKeyIndex;
                this.charIndex = 0;
                // Buffer full. A one-character field is overwritten: the cursor rewinds to 0 and
                // the length drops, so the insert below replaces the character. A longer field
                // with its cursor at the end passes focus and this same key to nextField, so
                // typing flows on.
                if (this.length == this.buffer.length) {
                    if (this.buffer.length == 1 && this.pendingChars.length() > 0) {
                        if ((this.inputFlags & 0x20) != 0x0 && this.pendingChars.charAt(0) == '0') {
                            return;
                        }
                        this.repaint(super.layer);
                        this.cursorPos = 0;
                        --this.length;
                    }
                    else {
                        if (this.cursorPos == this.length) {
                            this.moveToNext();
                            if (this.nextField != null) {
                                this.nextField.handleEvent(code);
                            }
                        }
                        return;
                    }
                }
            }
            // Insertion path, reached for a new key, a committed repeat or a single-choice key, as
            // long as there is room.
            if (this.length < this.buffer.length && this.pendingChars.length() > 0) {
                // Under 0x20, a key whose first choice is '0' can't start the text.
                if ((this.inputFlags & 0x20) != 0x0 && this.cursorPos == 0 && this.pendingChars.charAt(0) == '0') {
                    return;
                }
                final byte[] newBuffer = new byte[this.buffer.length];
                System.arraycopy(this.buffer, 0, newBuffer, 0, this.cursorPos);
                char insertedChar = this.pendingChars.charAt(0);
                if (this.capsLock || ((this.inputFlags & 0x10) != 0x0 && (this.cursorPos == 0 || BitmapFont.readChar(this.buffer, this.cursorPos - 1) == ' '))) {
                    if (insertedChar >= 'a' && insertedChar <= 'z') {
                        insertedChar += -32;
                    }
                    // The character that was at the cursor stops being a word start. Under 0x10 it
                    // is lower-cased in the old buffer first, so the tail copy below carries the
                    // lower-cased form.
                    if ((this.inputFlags & 0x10) != 0x0 && this.length > this.cursorPos) {
                        BitmapFont.writeChar(this.buffer, Character.toLowerCase(BitmapFont.readChar(this.buffer, this.cursorPos)), this.cursorPos);
                    }
                }
                BitmapFont.writeChar(newBuffer, insertedChar, this.cursorPos);
                // Shifts the tail right by one. The last byte of the old array is dropped; it lies
                // past length, because length was below the capacity.
                System.arraycopy(this.buffer, this.cursorPos, newBuffer, this.cursorPos + 1, this.buffer.length - (this.cursorPos + 1));
                ++this.length;
                this.buffer = newBuffer;
                if (insertedChar == ' ' && (this.inputFlags & 0x10) != 0x0 && this.cursorPos + 1 < this.length) {
                    BitmapFont.writeChar(this.buffer, Character.toUpperCase(BitmapFont.readChar(this.buffer, this.cursorPos + 1)), this.cursorPos + 1);
                }
                this.restartKeyTimer();
                // Setting newChar to false lets the next press of this key cycle the character
                // just inserted, until the timeout commits it.
                this.newChar = false;
                SlotTimer.rewindSlot(this.cursorTimer, true);
                this.cursorVisible = false;
                ++this.cursorPos;
                // Filling the last slot moves focus to nextField at once, without forwarding any
                // key.
                if (this.length == this.buffer.length) {
                    this.moveToNext();
                }
                this.repaint((byte)50);
                return;
            }
            // No character could be inserted. If the field is full, the press is passed on to
            // nextField.
            if (this.length == this.buffer.length) {
                this.moveToNext();
                if (this.nextField != null) {
                    this.nextField.handleEvent(code);
                }
            }
        }
        else {
            super.dirty = true;
            // A delete at the start commits any pending character and forwards the delete to
            // previousField. That field's cursor is placed at its end, so the delete removes its
            // last character.
            if (this.cursorPos <= 0) {
                this.resetPending();
                this.moveToPrevious();
                if (this.previousField != null) {
                    this.previousField.handleEvent(code);
                }
            }
            else if ((this.inputFlags & 0x1) != 0x0 || (this.inputFlags & 0x2) != 0x0) {
                // Deletion happens only in fields that admit letters or digits. Under 0x20,
                // deleting the first character is refused when the second is '0', because that
                // zero would become a leading zero.
                if ((this.inputFlags & 0x20) != 0x0 && this.cursorPos == 1 && this.length > 1 && this.buffer[1] == 48) {
                    return;
                }
                // Under 0x10, deleting a space joins two words, so the character after the space
                // is lower-cased.
                if ((this.inputFlags & 0x10) != 0x0 && BitmapFont.readChar(this.buffer, this.cursorPos - 1) == ' ' && this.cursorPos < this.length) {
                    BitmapFont.writeChar(this.buffer, Character.toLowerCase(BitmapFont.readChar(this.buffer, this.cursorPos)), this.cursorPos);
                }
                // Shifts the characters after the cursor left by one, overwriting the deleted
                // character.
                for (int i = this.cursorPos; i != this.length; ++i) {
                    this.buffer[i - 1] = this.buffer[i];
                }
                --this.cursorPos;
                --this.length;
                // After the shift, the character now at the cursor is upper-cased when it begins
                // the text or follows a space.
                if ((this.inputFlags & 0x10) != 0x0 && (this.cursorPos == 0 || BitmapFont.readChar(this.buffer, this.cursorPos - 1) == ' ')) {
                    BitmapFont.writeChar(this.buffer, Character.toUpperCase(BitmapFont.readChar(this.buffer, this.cursorPos)), this.cursorPos);
                }
                this.resetPending();
            }
        }
    }
    
    /**
     * This field deactivates, dropping its listeners and timers, before the neighbour activates,
     * so this path never leaves both fields active.
     */
    private void moveToPrevious() {
        if (this.previousField != null) {
            this.setActive(false);
            this.previousField.cursorPos = this.previousField.length;
            this.previousField.setActive(true);
        }
    }
    
    /**
     * Focus enters nextField with its cursor at position 0, so forwarded keys insert at its start.
     */
    private void moveToNext() {
        if (this.nextField != null) {
            this.setActive(false);
            this.nextField.cursorPos = 0;
            this.nextField.setActive(true);
        }
    }
    
    /**
     * Activation subscribes to keys and starts the key timeout. It creates the 512 ms blink slot
     * for event 48 only if none exists. Deactivation hides the cursor and releases both slots.
     */
    public final void setActive(final boolean active) {
        this.active = active;
        if (this.active) {
            this.addKeyListeners();
            this.cursorVisible = true;
            if (this.cursorTimer < 0) {
                this.cursorTimer = SlotTimer.addSlot(512, 48, true);
            }
            this.restartKeyTimer();
            SlotTimer.resumeSlot(this.cursorTimer);
        }
        else {
            this.cursorVisible = false;
            this.removeKeyListeners();
            this.releaseTimers();
        }
        this.repaint((byte)50);
    }
    
    /**
     * Only the counters and scroll state are reset. The bytes stay in the buffer but lie beyond
     * length, so getText returns an empty array. No repaint is requested here.
     */
    public final void clear() {
        this.lastKey = -1;
        this.length = 0;
        this.cursorPos = 0;
        this.scrollOffset = 0;
        this.visibleEnd = 0;
        this.cursorOffsetX = 0;
        this.visibleWidth = 0;
    }
    
    /**
     * Unsubscribes, stops the timers and drops all references, including the buffer. The field
     * can't be painted or edited afterwards.
     */
    public final void release() {
        this.removeKeyListeners();
        this.releaseTimers();
        this.nextField = null;
        this.previousField = null;
        this.buffer = null;
        this.pendingChars = null;
    }
    
    static {
        // Index i serves key i+1 for keys 1 to 9, and index 10 serves key 0, matching keyToIndex.
        // getCharsForKey filters each entry, and the surviving order is the tap order.
        keyChars = new String[] { "1.,", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", "*", ". 0", "#" };
    }
}
