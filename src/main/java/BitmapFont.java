/*
 * Loads glyph tables from a packed byte stream and uses them to measure, wrap and draw
 * byte-encoded text. Each tableConst indexes the per-font arrays (image id, space width, letter
 * spacing) directly, and tableIndex maps it to one of eight glyph-table slots, so several
 * tableConst values can share one glyph layout. loadTable must have filled a slot before indexOf,
 * measureText, wrapLines or the drawing methods use it, because they read charIndexMaps and
 * glyphData for that slot. Text bytes are read as chars 0 to 255. measureText and drawTextRange
 * both advance by glyph width, negative offsets and letter spacing, and wrapLines calls
 * measureText to choose break positions.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Bitmap font loader and renderer. */
public final class BitmapFont {

    /**
     * Image ids passed to Assets.getImage by drawGlyph and drawTextRange, indexed directly by
     * tableConst rather than through tableIndex.
     */
    public static final int[]    fontImageIds = { 30, 31, 32, 0, 106, 33,
            16777249, 16777247, 34, 16777248, 33554465, 50331681,
            67108897, 83886113, 100663329, 117440545, 134217761,
            8, 16777224, 33554440 };
    /**
     * Maps each of the 20 tableConst values to a glyph-table slot from 0 to 7. For example,
     * tableConst 5, 6 and 10 to 16 all map to slot 5, so loading any one of them fills the slot
     * for all of them.
     */
    public static final byte[]   tableIndex   = { 0, 1, 2, 3, 4, 5, 5, 1, 6,
            2, 5, 5, 5, 5, 5, 5, 5, 7, 7, 7 };
    /**
     * Pixel advance for a space for each tableConst; tableConst 8 gives spaces zero width.
     */
    public static final byte[]   spaceWidths  = { 5, 5, 5, 5, 5, 5, 5, 5, 0,
            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    /**
     * Extra advance added after each found glyph, but not after spaces or unknown characters.
     */
    public static final byte[]   letterSpacing= { 1, 0, 0, 1, 1, 1, 1, 0, 0,
            0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0 };
    public static final int[]    lineHeights  = new int[8];
    /**
     * Maps a character to its glyph index for each slot; a null entry means the slot is not loaded
     * yet, which loadTable tests.
     */
    public static final Hashtable[] charIndexMaps = new Hashtable[8];

    // Per glyph: [0] part count, [1] width, [2] x offset, [3] y offset, then 5 bytes per part.
    private static byte[][][] glyphData = new byte[8][][];

    /**
     * Reads one byte for the glyph count and one for the line height, then for each glyph a
     * bit-packed header, a two-byte big-endian char code and partCount records of 5 bytes. The
     * header's first bit picks a 3-byte form (7-bit width, two 5-bit signed offsets, 6-bit part
     * count) or a 2-byte form (9-bit width, 6-bit part count, offsets 0). If the slot is already
     * loaded, it returns true without reading data.
     */
    public static boolean loadTable(byte[] data, int tableConst, int offset) {
        if (charIndexMaps[tableIndex[tableConst]] != null) return true;
        int off = offset;
        byte glyphCount = data[off++];
        charIndexMaps[tableIndex[tableConst]] = new Hashtable(glyphCount);
        glyphData[tableIndex[tableConst]] = new byte[glyphCount][];
        lineHeights[tableIndex[tableConst]] = data[off++];

        for (int ci = 0; ci < glyphCount; ci++) {
            int hasOffsets = ByteReader.readBits(1, data, off * 8);
            int partCount;
            int glyphWidth;
            int xOffset = 0;
            int yOffset = 0;
            int bufferSize;

            if (hasOffsets > 0) {
                glyphWidth  = ByteReader.readBits(7, data, off * 8 + 1);
                xOffset     = ByteReader.readBits(5, data, off * 8 + 8);
                // The 5-bit field is read as two's complement: raw values 16 to 31 become -16 to
                // -1, so a raw 30 gives -2.
                if (xOffset > 15) xOffset -= 32;
                yOffset     = ByteReader.readBits(5, data, off * 8 + 13);
                if (yOffset > 15) yOffset -= 32;
                partCount   = ByteReader.readBits(6, data, off * 8 + 18);
                off += 3;
                bufferSize  = partCount * 5;
            } else {
                glyphWidth  = ByteReader.readBits(9, data, off * 8 + 1);
                partCount   = ByteReader.readBits(6, data, off * 8 + 10);
                bufferSize  = partCount * 5;
                off += 2;
            }

            // Joins the two bytes as unsigned values, high byte first: bytes 0x01 and 0xE9 (-23
            // signed, so 233) give 256 + 233 = 489.
            int charCode = (data[off] > 0 ? (data[off] << 8)
                    : ((data[off] + 256) << 8))
                    + (data[off + 1] > 0 ? data[off + 1]
                       : data[off + 1] + 256);
            off += 2;

            charIndexMaps[tableIndex[tableConst]]
                    .put(new Character((char) charCode), new Integer(ci));
            // Each record holds the four header bytes followed by the part data.
            glyphData[tableIndex[tableConst]][ci] = new byte[bufferSize + 4];
            glyphData[tableIndex[tableConst]][ci][0] = (byte) partCount;
            glyphData[tableIndex[tableConst]][ci][1] = (byte) glyphWidth;
            glyphData[tableIndex[tableConst]][ci][2] = (byte) xOffset;
            glyphData[tableIndex[tableConst]][ci][3] = (byte) yOffset;
            // The part bytes are copied raw; drawGlyph bit-reads them starting at bit 32.
            System.arraycopy(data, off,
                    glyphData[tableIndex[tableConst]][ci], 4, bufferSize);
            off += partCount * 5;
        }
        return true;
    }

    /**
     * Returns -1 for a character the table lacks; the slot must already be loaded.
     */
    public static int indexOf(char ch, int tableConst) {
        Integer idx = (Integer) charIndexMaps[tableIndex[tableConst]]
                .get(new Character(ch));
        if (idx == null) return -1;
        return idx.intValue();
    }

    /**
     * Gives the raw glyph width only, without the offsets and spacing that measureText adds; an
     * unknown character counts as 5, the same advance drawTextRange uses for its placeholder.
     */
    public static int charWidth(char ch, int tableConst) {
        if (ch == ' ') return spaceWidths[tableConst];
        int gi = indexOf(ch, tableConst);
        if (gi == -1) return 5;
        return glyphData[tableIndex[tableConst]][gi][1];
    }

    public static int textWidth(byte[] text, int tableConst) {
        return measureText(text, 0, text.length, tableConst);
    }

    /**
     * Sums advances over indices startChar to endChar - 1, giving 0 when startChar >= endChar. A
     * space adds spaceWidths, an unknown character adds 5 (a newline adds 0), and a glyph adds its
     * width, any negative x and y offsets, and letterSpacing. For example, width 6, x offset -1
     * and spacing 1 give 6.
     */
    public static int measureText(byte[] text, int startChar, int endChar,
            int tableConst) {
        int totalWidth = 0;
        for (int ci = startChar - 1; ++ci < endChar;) {
            char ch = readChar(text, ci);
            if (ch == ' ') {
                totalWidth += spaceWidths[tableConst];
                continue;
            }
            int gi = indexOf(ch, tableConst);
            if (gi == -1) {
                if (ch != '\n') totalWidth += 5;
                continue;
            }
            totalWidth += glyphData[tableIndex[tableConst]][gi][1];
            // Only a negative offset shortens the advance; a positive one is ignored.
            if (glyphData[tableIndex[tableConst]][gi][2] < 0) {
                totalWidth += glyphData[tableIndex[tableConst]][gi][2];
            }
            if (glyphData[tableIndex[tableConst]][gi][3] < 0) {
                totalWidth += glyphData[tableIndex[tableConst]][gi][3];
            }
            totalWidth += letterSpacing[tableConst];
        }
        return totalWidth;
    }

    public static int lineHeight(int tableConst) {
        return lineHeights[tableIndex[tableConst]];
    }

    /**
     * Returns boundary indices: entry 0 is 0, and each line spans two consecutive entries. The
     * last entry is len once the remaining tail fits. Breaks are checked only at spaces and
     * newlines, preferring the last space inside the current line. Slots 1, 2 and 3 uppercase the
     * caller's array in place.
     */
    public static int[] wrapLines(byte[] text, int maxWidth, int tableConst) {
        int len = text.length;
        // Sized for the first start, a break at every character and the closing len.
        int[] buffer = new int[len + 2];
        int lineCount = 0;
        int lastBreakPos = 0;
        int lastSpace = 0;

        buffer[lineCount++] = lastBreakPos;
        int ci = -1;

        while (++ci < len) {
            char ch = readChar(text, ci);
            // writeChar stores the uppercased char back into text, so the caller's array and later
            // draws see the uppercase bytes.
            if (tableIndex[tableConst] == 3
                    || tableIndex[tableConst] == 1
                    || tableIndex[tableConst] == 2) {
                ch = Character.toUpperCase(ch);
                writeChar(text, ch, ci);
            }

            if (ch == '\n' || ch == ' ') {
                int lineW = measureText(text, buffer[lineCount - 1], ci,
                        tableConst);
                if (lineW > maxWidth) {
                    // Breaks at the last space in the current line and rewinds ci so the next ++ci
                    // resumes the scan at that space, which now starts the new line.
                    if (lastSpace > buffer[lineCount - 1]) {
                        buffer[lineCount++] = lastSpace;
                        ci = lastSpace - 1;
                    } else {
                        // With no usable space, the end grows one character at a time until the
                        // width reaches maxWidth, then steps back one. For example, if chars 0 to
                        // 7 first reach maxWidth, the break is at 7, and the second ci-- makes the
                        // scan resume at 7.
                        ci = buffer[lineCount - 1] + 1;
                        while (measureText(text, buffer[lineCount - 1],
                                ci, tableConst) < maxWidth) {
                            ci++;
                        }
                        ci--;
                        buffer[lineCount++] = ci;
                        ci--;
                    }
                } else if (ch == '\n') {
                    // A newline that fits ends the line at its own index.
                    buffer[lineCount++] = ci;
                }
                if (ch == ' ') lastSpace = ci;
            }

            // At the last character, the tail up to len is measured the same way. An overflow
            // rewinds ci so the scan reaches the last character again; otherwise len closes the
            // list.
            if (ci == len - 1) {
                int lineW = measureText(text, buffer[lineCount - 1], len,
                        tableConst);
                if (lineW > maxWidth) {
                    if (lastSpace > buffer[lineCount - 1]) {
                        buffer[lineCount++] = lastSpace;
                        ci = lastSpace - 1;
                    } else {
                        ci = buffer[lineCount - 1] + 1;
                        while (measureText(text, buffer[lineCount - 1],
                                ci, tableConst) < maxWidth) {
                            ci++;
                        }
                        ci--;
                        buffer[lineCount++] = ci;
                        ci--;
                    }
                } else {
                    buffer[lineCount++] = len;
                }
            }
        }
        int[] result = new int[lineCount];
        System.arraycopy(buffer, 0, result, 0, lineCount);
        return result;
    }

    /**
     * Reads the byte as unsigned, so -23 gives 233.
     */
    public static char readChar(byte[] text, int index) {
        if (text[index] < 0) {
            return (char) (text[index] + 256);
        }
        return (char) text[index];
    }

    /**
     * Keeps only the low 8 bits of ch.
     */
    public static void writeChar(byte[] text, char ch, int index) {
        text[index] = (byte) ch;
    }

    public static void drawGlyph(int glyphIndex, int x, int y, Graphics g,
            int tableConst) {
        // An unknown glyph is drawn as a red bar 4 pixels wide and one line high.
        if (glyphIndex < 0) {
            g.setColor(0xFF0000);
            g.fillRect(x, y, 4, lineHeight(tableConst));
            return;
        }
        Image img = Assets.getImage(fontImageIds[tableConst]);
        for (int vi = -1; ++vi < glyphData[tableIndex[tableConst]]
                [glyphIndex][0];) {
            // Parts start after the 4 header bytes (bit 32) and are 40 bits each: 10-bit srcX,
            // 10-bit srcY, 5-bit width minus 1, 5-bit height minus 1, then 5-bit dx and dy. For
            // example, part 2 starts at bit 112.
            int off = vi * 40 + 32;
            int srcX = ByteReader.readBits(10,
                    glyphData[tableIndex[tableConst]][glyphIndex], off);
            int srcY = ByteReader.readBits(10,
                    glyphData[tableIndex[tableConst]][glyphIndex], off + 10);
            // The +1 lets a 5-bit field cover sizes 1 to 32.
            int srcW = ByteReader.readBits(5,
                    glyphData[tableIndex[tableConst]][glyphIndex], off + 20) + 1;
            int srcH = ByteReader.readBits(5,
                    glyphData[tableIndex[tableConst]][glyphIndex], off + 25) + 1;
            int dstX = ByteReader.readBits(5,
                    glyphData[tableIndex[tableConst]][glyphIndex], off + 30);
            int dstY = ByteReader.readBits(5,
                    glyphData[tableIndex[tableConst]][glyphIndex], off + 35);
            g.drawRegion(img, srcX, srcY, srcW, srcH, 0,
                    x + dstX, y + dstY, Graphics.LEFT | Graphics.TOP);
        }
    }

    public static void drawText(byte[] text, int x, int y, Graphics g,
            int tableConst) {
        drawTextRange(text, 0, text.length, x, y, g, tableConst);
    }

    public static void drawTextRange(byte[] text, int startChar, int endChar,
            int x, int y, Graphics g, int tableConst) {
        // With no image for this tableConst, only the word null is drawn, in the default font.
        if (Assets.getImage(fontImageIds[tableConst]) == null) {
            g.drawString("null", x, y, Graphics.LEFT | Graphics.TOP);
            return;
        }
        int cursorX = 0;
        for (int ci = startChar - 1; ++ci < endChar;) {
            char ch = readChar(text, ci);
            // A newline draws nothing and adds no width; line splits come from wrapLines.
            if (ch == '\n') continue;
            if (ch == ' ') {
                cursorX += spaceWidths[tableConst];
                continue;
            }
            int gi = indexOf(ch, tableConst);
            if (gi == -1) {
                drawGlyph(gi, x + cursorX, y, g, tableConst);
                cursorX += 5;
            } else {
                // A negative x offset pulls the glyph left, except for the first character of the
                // range, so the first glyph starts at x.
                if (glyphData[tableIndex[tableConst]][gi][2] < 0
                        && ci != startChar) {
                    cursorX += glyphData[tableIndex[tableConst]][gi][2];
                }
                drawGlyph(gi, x + cursorX, y, g, tableConst);
                cursorX += glyphData[tableIndex[tableConst]][gi][1];
                if (glyphData[tableIndex[tableConst]][gi][3] < 0) {
                    cursorX += glyphData[tableIndex[tableConst]][gi][3];
                }
                cursorX += letterSpacing[tableConst];
            }
        }
    }
}
