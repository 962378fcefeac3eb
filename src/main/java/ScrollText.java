/*
 * A widget that wraps byte text into lines with BitmapFont.wrapLines and draws only the lines that
 * fit. When the text has more lines than the box can show, setText trims the box to whole lines
 * and registers codes 12 and 13. handleEvent then scrolls by one line per code. Shorter text is
 * centred vertically instead. scrollOffset is a pixel offset: it is zero or negative while
 * scrolling and positive only for centred short text. updateArrows keeps the optional up and down
 * arrow sprites in step with that offset. Both constructors and setLayout end up in setText.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollText extends Widget {
    public ScrollText(int x, int y, int w, int h, int textId, byte font, byte align) {
        super(new ClipRect(x, y, w, h));
        this.kind = 5;
        setLayout(x, y, w, h, textId, font, align);
    }

    public final boolean setLayout(int x, int y, int w, int h, int textId, byte font, byte align) {
        boolean textChanged = false, boundsChanged = false;
        // textChanged means the wrapped text must be rebuilt; textId -1 keeps the current text.
        if (bounds.width != w || bounds.height != h || fontId != font || alignment != align || this.textId != textId)
            textChanged = true;
        // A new width or font wraps the text again, even where the text itself stays.
        byte[] kept = bounds.width != w || fontId != font ? text : null;
        if (bounds.x != x || bounds.y != y || bounds.width != w || bounds.height != h) {
            boundsChanged = true;
            bounds.setBounds(x, y, w, h);
        }
        fontId = font;
        alignment = align;
        // text is cleared first so setText's equality check cannot skip rewrapping at the new
        // width or font.
        if (kept != null) {
            text = null;
            setText(kept);
        }
        // Loading a text id always reports a change, so the caller redraws.
        if ((textChanged || boundsChanged) && textId != -1) {
            boundsChanged = true;
            this.textId = textId;
            setTextId(textId);
        }
        layer = 0;
        dirty = boundsChanged;
        return boundsChanged;
    }

    public final void setTextId(int textId) {
        this.textId = textId;
        if (textId == -1) setText(new byte[0]);
        else setText(Assets.getBytes(textId));
    }

    public ScrollText(int x, int y, int w, int h, byte[] buf, byte font, byte align) {
        super(new ClipRect(x, y, w, h));
        this.kind = 5;
        fontId = font;
        textId = -1;
        alignment = align;
        layer = 0;
        setText(buf);
    }

    public final void setText(byte[] buf) {
        boolean textChanged = false;
        canScrollDown = false;
        scrolledUp = false;
        ClipRect oldBounds = bounds.copy();
        // Rewraps and resets scrolling only when the content differs. Setting the same bytes again
        // keeps the current scroll position.
        if (text == null || text != null && !Text.contentEquals(text, buf)) {
            text = new byte[buf.length];
            scrollOffset = 0;
            System.arraycopy(buf, 0, text, 0, buf.length);
            // lineStarts holds one more entry than there are lines; line l spans lineStarts[l] up
            // to lineStarts[l + 1].
            lineStarts = BitmapFont.wrapLines(text, bounds.width, fontId);
            textChanged = true;
        }
        // The scroll codes are dropped here and registered again below only when the text
        // overflows.
        unregister((byte) 12);
        unregister((byte) 13);
        int maxLines = bounds.height / BitmapFont.lineHeight(fontId);
        if (maxLines < lineCount()) {
            visibleLines = maxLines;
            canScrollDown = true;
            // shrink the box to a whole number of lines, keeping it centred
            int correctHeight = maxLines * BitmapFont.lineHeight(fontId);
            if (correctHeight != bounds.height) {
                // Moves the box down by half the trimmed height. For example, height 55 with line
                // height 10 gives 5 lines, a new height of 50, and a downward shift of 2.
                bounds.translate(0, bounds.height - correctHeight >> 1);
                bounds.setSize(-1, correctHeight);
            }
            register((byte) 12);
            register((byte) 13);
            arrowsVisible = true;
        } else {
            visibleLines = lineCount();
            centerText();
            if (upArrow != null) upArrow.visible = false;
            if (downArrow != null) downArrow.visible = false;
        }
        updateArrows();
        if (textChanged || !oldBounds.sameAs(bounds)) repaint((byte) 50);
    }

    public final void setFont(byte font) {
        fontId = font;
        repaint((byte) 50);
    }

    public final void replaceText(byte[] target, byte[] replacement) {
        setText(Text.replaceSequence(text, target, replacement));
    }

    public final void setArrows(SpriteItem up, SpriteItem down) {
        upArrow = up;
        downArrow = down;
        updateArrows();
    }

    private void updateArrows() {
        if (lineStarts != null) {
            scrolledUp = true;
            canScrollDown = true;
            // Any offset at or above zero means the first line is showing, so there is nothing
            // above to scroll to.
            if (scrollOffset >= 0) scrolledUp = false;
            // Nothing is left below once the last line's bottom fits inside the box.
            if (lineCount() * BitmapFont.lineHeight(fontId) + scrollOffset <= bounds.height) canScrollDown = false;
        }
        if (upArrow != null) upArrow.setVisible(scrolledUp);
        if (downArrow != null) downArrow.setVisible(canScrollDown);
    }

    public final void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) updateArrows();
        else {
            upArrow.setVisible(false);
            downArrow.setVisible(false);
        }
        setArrowsVisible(visible);
    }

    private void setArrowsVisible(boolean visible) {
        if (arrowsVisible == visible) return;
        arrowsVisible = visible;
        // Scroll codes are registered again only for text that overflows the box.
        boolean too_long = bounds.height / BitmapFont.lineHeight(fontId) < lineCount();
        if (visible && too_long) {
            register((byte) 12);
            register((byte) 13);
        } else {
            unregister((byte) 12);
            unregister((byte) 13);
        }
    }

    private void centerText() {
        // Splits the free space evenly. For example, height 50 with 3 lines of 10 gives an offset
        // of 10.
        if (!needsScroll()) scrollOffset = bounds.height - lineCount() * BitmapFont.lineHeight(fontId) >> 1;
    }

    public final void scrollToLine(int line) {
        scrollOffset = -line * BitmapFont.lineHeight(fontId);
        updateArrows();
        // For text that fits, the requested line is ignored and the text is centred again.
        if (!needsScroll()) centerText();
        repaintRegion(bounds);
    }

    public final int getTopLine() {
        // The offset is negative while scrolled, so after scrollToLine(n) this returns -n.
        return scrollOffset / BitmapFont.lineHeight(fontId);
    }

    private int lineCount() {
        return lineStarts.length - 1;
    }

    private boolean needsScroll() {
        if (lineStarts == null) return false;
        if (bounds.height < lineCount() * BitmapFont.lineHeight(fontId)) return true;
        return false;
    }

    public final void paintShape(Graphics g) {
        if (text == null) return;
        int lx = 0;
        int h = BitmapFont.lineHeight(fontId);
        int sl = scrollOffset >= 0 ? 0 : -scrollOffset / h;
        int el = sl + visibleLines;
        int l = sl - 1;
        while (++l < el) {
            int ls = lineStarts[l];
            int le = lineStarts[l + 1];
            while (ls < le && text[ls] == 32) ls++;
            while (le > ls && text[le - 1] == 32) le--;
            // An alignment of 1 centres the line, 0 puts it on the left and 2 puts it on the
            // right.
            if (alignment == 1) lx = bounds.width - BitmapFont.measureText(text, ls, le, fontId) >> 1;
            else if (alignment == 0) lx = 0;
            else if (alignment == 2) lx = bounds.width - BitmapFont.measureText(text, ls, le, fontId);
            BitmapFont.drawTextRange(text, ls, le, bounds.x + lx, bounds.y + scrollOffset + BitmapFont.lineHeight(fontId) * l, g, fontId);
        }
    }

    public final void handleEvent(byte k) {
        if (k == 12) {
            canScrollDown = true;
            scrolledUp = true;
            scrollOffset += 1 * BitmapFont.lineHeight(fontId);
            if (scrollOffset >= 0) {
                scrollOffset = 0;
                scrolledUp = false;
            }
            updateArrows();
            repaint((byte) 50);
        } else if (k == 13) {
            canScrollDown = true;
            scrolledUp = true;
            scrollOffset -= 1 * BitmapFont.lineHeight(fontId);
            // Clamps so the last line sits at the bottom. For example, 8 lines of 10 in a 50-pixel
            // box give a lowest offset of -30.
            if (lineCount() * BitmapFont.lineHeight(fontId) + scrollOffset <= bounds.height) {
                scrollOffset = bounds.height - lineCount() * BitmapFont.lineHeight(fontId);
                canScrollDown = false;
            }
            updateArrows();
            repaint((byte) 50);
        }
    }

    public final void release() {
        unregister((byte) 12);
        unregister((byte) 13);
    }

    public byte[] text;
    public byte fontId;
    public byte alignment;
    public int scrollOffset;
    public int textId = -1;
    public int[] lineStarts;
    public boolean scrolledUp;
    public boolean canScrollDown;
    public SpriteItem upArrow;
    public SpriteItem downArrow;
    public int visibleLines;
    private boolean arrowsVisible = true;
}
