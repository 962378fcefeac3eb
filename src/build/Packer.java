/*
 * Turns the six readable sources in the directory given as the first argument into the binary
 * resources written to the second directory, one builder method per resource, each called in turn
 * by main. The texts are built first and handed to the graphics builder, because each bitmap font
 * holds only glyphs for characters the texts use. Every builder reads its source through lines,
 * parses numbers through num and validates through check, so any bad input stops the run with an
 * IllegalArgumentException naming file and line. Bits packs most-significant-first fields for
 * records and tables, and the static dir set by main is the only shared state.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.Deflater;

/**
 * Builds the six resources the game reads (Assets.resourceNames) from the readable sources in the
 * data folder: txt.txt, snd.txt, gfx.txt, ani.txt, fsm.txt, map.txt. Each source file describes
 * its own syntax in its header comment.
 *
 * Usage (JDK 17, headless): java src/build/Packer.java src/main/data target/classes
 */
public class Packer {
    /**
     * TEXTS, IMAGES, ANIMS and SCREENS are exact entry counts that the builders check against.
     * SEGMENT and SEGMENTS cap the graphics container at 5 × 33337 = 166685 bytes.
     */
    static final int TEXTS = 367, IMAGES = 126, ANIMS = 47, SCREENS = 53, SEGMENT = 33337, SEGMENTS = 5;
    /**
     * Set once by main before any builder runs; lines and texts resolve every source name against
     * it.
     */
    static Path dir;

    public static void main(String[] args) throws IOException {
        // Set before any AWT object is made, so the font rasterising in font() works with no
        // display attached.
        System.setProperty("java.awt.headless", "true");
        dir = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        // Kept in a variable because images(texts) reuses the decoded texts to choose the glyphs
        // for each font.
        byte[][] texts = texts();
        Files.write(out.resolve("txt.res"), container(texts));
        Files.write(out.resolve("snd.res"), container(sounds()));
        // gfx.res is split into segments of SEGMENT bytes (PagedResourceStream), gfx.res.1 first.
        byte[] gfx = container(images(texts));
        check(gfx.length <= SEGMENTS * SEGMENT, "gfx.res is " + gfx.length + " bytes, more than 5 segments");
        // Each segment gets a slice of the container. For a 70000-byte container, gfx.res.1 holds
        // bytes 0..33336, gfx.res.2 holds 33337..66673 and gfx.res.3 holds 66674..69999.
        for (int s = 0; s < SEGMENTS; s++) {
            Path p = out.resolve("gfx.res." + (s + 1));
            if (s * SEGMENT < gfx.length) {
                Files.write(p, Arrays.copyOfRange(gfx, s * SEGMENT, Math.min(gfx.length, (s + 1) * SEGMENT)));
            } else {
                // Segment files past the end are deleted, so no segment left in the output folder
                // by an earlier run sits beside the new ones.
                Files.deleteIfExists(p);
            }
        }
        // These three resources have their own layouts and are written as built, without the
        // offset container.
        Files.write(out.resolve("ani.res"), animations());
        Files.write(out.resolve("fsm.res"), screens());
        Files.write(out.resolve("map.res"), maps());
    }

    // ---- helpers -------------------------------------------------------------------------

    static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }

    /** Non-empty lines of a source file with comments (# at the start or after a blank) removed, split on blanks; [0] is the line number. */
    static List<String[]> lines(String name) throws IOException {
        List<String[]> result = new ArrayList<>();
        List<String> all = Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8);
        for (int i = 0; i < all.size(); i++) {
            // A # only starts a comment at the line start or after whitespace, so a # inside a
            // token, as in the note name C#4, survives.
            String line = all.get(i).replaceAll("(^|\\s)#.*", "").trim();
            if (!line.isEmpty()) {
                result.add((name + ":" + (i + 1) + " " + line).split("\\s+"));
            }
        }
        return result;
    }

    /**
     * Accepts decimal or a 0x-prefixed hex value; for example, 0x1F yields 31. Both bounds are
     * inclusive, and the line label makes the error point at the source line.
     */
    static int num(String s, int min, int max, String[] line) {
        int v;
        try {
            v = s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(line[0] + ": not a number: " + s);
        }
        check(v >= min && v <= max, line[0] + ": " + s + " is outside " + min + ".." + max);
        return v;
    }

    /** Bits written most significant first, as ByteReader.readBits reads them. */
    static final class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc, count;

        /** Fields wider than 9 bits hold negatives as sign and magnitude (ByteReader.writeBits). */
        Bits put(int value, int len) {
            // For example, -5 in a 10-bit field becomes 5 | 512 = 517. Fields of 9 bits or fewer
            // keep the low bits of two's complement, so -1 in 8 bits is written as 0xFF.
            if (len > 9 && value < 0) {
                value = -value | (1 << (len - 1));
            }
            // For example, put(5, 3) followed by put(1, 5) shifts in the bits 101 then 00001, so
            // the single byte 0xA1 is written.
            for (int i = len - 1; i >= 0; i--) {
                acc = (acc << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(acc);
                    acc = count = 0;
                }
            }
            return this;
        }

        byte[] bytes() {
            // A record's field widths must add up to a multiple of 8, because trailing bits are
            // never padded out.
            check(count == 0, "bit record does not end on a byte");
            return out.toByteArray();
        }
    }

    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits of its argument, so the shifts need no
     * masking.
     */
    static void u16be(ByteArrayOutputStream o, int v) {
        o.write(v >> 8);
        o.write(v);
    }

    /**
     * Writes the high half first, which makes the 32-bit value big-endian.
     */
    static void u32be(ByteArrayOutputStream o, int v) {
        u16be(o, v >> 16);
        u16be(o, v);
    }

    /** snd/gfx/txt container (Assets.loadOffsets): u16 LE N, N x u32 LE offsets after the table, data. */
    static byte[] container(byte[][] entries) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // There is one more offset than entries, and the last one equals the total data size, so
        // entry k spans offset[k] up to offset[k+1]. For entries of 3 and 5 bytes, the output is
        // the count 3, the offsets 0, 3 and 8, then the 8 data bytes.
        int n = entries.length + 1;
        o.write(n);
        o.write(n >> 8);
        int off = 0;
        for (int k = 0; k < n; k++) {
            for (int b = 0; b < 4; b++) {
                o.write(off >> (8 * b));
            }
            // The offset is written before it is advanced, so each offset marks where its own
            // entry starts. The extra final pass adds nothing.
            off += k < entries.length ? entries[k].length : 0;
        }
        for (byte[] e : entries) {
            o.writeBytes(e);
        }
        return o.toByteArray();
    }

    // ---- txt.res: one text a line, \n and \\ escaped, Latin-1 bytes ------------------------------

    static byte[][] texts() throws IOException {
        // Split with limit -1 keeps empty strings, so blank source lines still count as empty
        // texts. Only the single empty piece after a final newline is dropped; for example,
        // "a\n\nb\n" gives three texts.
        String all = new String(Files.readAllBytes(dir.resolve("txt.txt")), StandardCharsets.UTF_8);
        List<String> rows = new ArrayList<>(Arrays.asList(all.split("\n", -1)));
        if (rows.get(rows.size() - 1).isEmpty()) {
            rows.remove(rows.size() - 1);
        }
        check(rows.size() == TEXTS, "txt.txt has " + rows.size() + " lines, not " + TEXTS);
        byte[][] texts = new byte[TEXTS][];
        for (int k = 0; k < TEXTS; k++) {
            // Carriage returns are stripped so that CRLF sources give the same bytes as LF
            // sources.
            String s = rows.get(k).replace("\r", "");
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // Only \n and \\ are escapes; a backslash before any other character, or at the
                // end of a line, is kept literally.
                if (c == '\\' && i + 1 < s.length() && (s.charAt(i + 1) == 'n' || s.charAt(i + 1) == '\\')) {
                    c = s.charAt(++i) == 'n' ? '\n' : '\\';
                }
                // Characters above 0xFF are rejected here because getBytes with ISO_8859_1 would
                // silently replace them.
                check(c <= 0xFF, "txt.txt:" + (k + 1) + ": '" + c + "' is not Latin-1");
                b.append(c);
            }
            texts[k] = b.toString().getBytes(StandardCharsets.ISO_8859_1);
        }
        return texts;
    }

    // ---- snd.res: one MIDI file (format 0) per line of snd.txt -------------------------------------

    static byte[][] sounds() throws IOException {
        List<String[]> src = lines("snd.txt");
        // Track numbers must lie between 0 and the line count minus 1. If a number is used twice,
        // one slot stays null, and the check after the loop reports it.
        byte[][] tracks = new byte[src.size()][];
        for (String[] l : src) {
            int track = num(l[1], 0, src.size() - 1, l);
            int bpm = num(l[2], 20, 300, l);
            ByteArrayOutputStream ev = new ByteArrayOutputStream();
            // A tempo meta event at delta 0 gives microseconds per quarter note. For example, 120
            // bpm yields 500000, written as the bytes 07 A1 20.
            ev.writeBytes(new byte[]{0, (byte) 0xFF, 0x51, 3});
            int tempo = 60000000 / bpm;
            ev.writeBytes(new byte[]{(byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo});
            // A program change on channel 0 selects the instrument given by the third field.
            ev.writeBytes(new byte[]{0, (byte) 0xC0, (byte) num(l[3], 0, 127, l)});
            int rest = 0;
            for (int i = 4; i < l.length; i++) {
                String[] t = l[i].split(":");
                // With the header's division of 96 ticks per quarter note, one unit is 48 ticks,
                // an eighth note. A token such as "E4:3" lasts 144 ticks, and a token without a
                // colon lasts one unit.
                int ticks = 48 * (t.length > 1 ? num(t[1], 1, 64, l) : 1);
                // A rest writes no event; its ticks build up and become the delta time before the
                // next note-on.
                if (t[0].equals("-")) {
                    rest += ticks;
                    continue;
                }
                int key = note(t[0], l);
                // Note-on with velocity 100 comes after the pending rest, and note-off follows
                // after the note's own ticks, so notes never overlap.
                delta(ev, rest);
                ev.writeBytes(new byte[]{(byte) 0x90, (byte) key, 100});
                delta(ev, ticks);
                ev.writeBytes(new byte[]{(byte) 0x80, (byte) key, 0});
                rest = 0;
            }
            // Any trailing rest becomes the delta before the end-of-track meta event.
            delta(ev, rest);
            ev.writeBytes(new byte[]{(byte) 0xFF, 0x2F, 0});
            // The header chunk declares length 6, format 0, one track and 96 ticks per quarter
            // note. The MTrk chunk then carries the event bytes with their length.
            ByteArrayOutputStream m = new ByteArrayOutputStream();
            m.writeBytes("MThd".getBytes(StandardCharsets.US_ASCII));
            u32be(m, 6);
            u16be(m, 0);
            u16be(m, 1);
            u16be(m, 96);
            m.writeBytes("MTrk".getBytes(StandardCharsets.US_ASCII));
            u32be(m, ev.size());
            m.writeBytes(ev.toByteArray());
            tracks[track] = m.toByteArray();
        }
        for (byte[] t : tracks) {
            check(t != null, "snd.txt: tracks must be numbered 0.." + (tracks.length - 1));
        }
        return tracks;
    }

    /** Note name C4 = 60, with # or b after the letter. */
    static int note(String s, String[] line) {
        // The position in the pattern string is the semitone above C: C=0, D=2, E=4, F=5, G=7,
        // A=9, B=11.
        int key = "C D EF G A B".indexOf(s.charAt(0));
        check(key >= 0, line[0] + ": bad note " + s);
        int i = 1;
        if (s.charAt(i) == '#' || s.charAt(i) == 'b') {
            key += s.charAt(i++) == '#' ? 1 : -1;
        }
        // The name needs an octave digit after the letter and any accidental. For example, "Bb3"
        // gives 11 - 1 + 12 × 4 = 58, and "C4" gives 60.
        return 12 * (num(s.substring(i), 0, 9, line) + 1) + key;
    }

    static void delta(ByteArrayOutputStream o, int v) {
        // Builds a MIDI variable-length quantity with the lowest 7-bit group in the lowest byte
        // and 0x80 set on every higher group. The second loop then emits bytes from the low end of
        // buf, which puts the most significant group first.
        int buf = v & 0x7F;
        while ((v >>= 7) > 0) {
            buf = (buf << 8) | 0x80 | (v & 0x7F);
        }
        // For example, v = 200 builds buf = 0x4881 and writes 0x81 then 0x48. A value of 0 writes
        // the single byte 0.
        while (true) {
            o.write(buf);
            if ((buf & 0x80) == 0) {
                break;
            }
            buf >>= 8;
        }
    }

    // ---- gfx.res: packed PNG entries (PngDecoder.buildPng, readFrameTable; BitmapFont.loadTable) ---

    static byte[][] images(byte[][] texts) throws IOException {
        byte[][] entries = new byte[IMAGES][];
        for (String[] l : lines("gfx.txt")) {
            int id = num(l[1], 0, IMAGES - 1, l);
            check(entries[id] == null, l[0] + ": image " + id + " defined twice");
            int variants = 0;
            int[] rgb = null;
            String[] shapes = null;
            List<String> args = new ArrayList<>();
            // Tokens starting with var=, shape= or rgb= are options, and rgb= takes
            // comma-separated hex colours. Every other token is positional, and the first
            // positional token decides between a font and a frame sheet.
            for (int i = 2; i < l.length; i++) {
                if (l[i].startsWith("var=")) {
                    variants = num(l[i].substring(4), 0, 15, l);
                } else if (l[i].startsWith("shape=")) {
                    shapes = l[i].substring(6).split(",");
                } else if (l[i].startsWith("rgb=")) {
                    rgb = Arrays.stream(l[i].substring(4).split(",")).mapToInt(c -> Integer.parseInt(c, 16)).toArray();
                } else {
                    args.add(l[i]);
                }
            }
            // Assets.buildIndexMap: variants of 31, 32 (1), 33 (8), 73, 6, 9 (1), 8 (2); no others
            int want = id == 33 ? 8 : id == 8 ? 2 : id == 31 || id == 32 || id == 73 || id == 6 || id == 9 ? 1 : 0;
            // Ids not named in the rule must leave var= out or set it to 0.
            check(variants == want, l[0] + ": image " + id + " has " + want + " variants in Assets.buildIndexMap");
            entries[id] = args.get(0).equals("font") ? font(args, variants, rgb, texts, l) : sheet(id, args, variants, rgb, shapes, l);
        }
        // Together with the duplicate check, this requires each id from 0 to IMAGES - 1 to be
        // defined exactly once.
        for (int id = 0; id < IMAGES; id++) {
            check(entries[id] != null, "gfx.txt: image " + id + " is missing");
        }
        return entries;
    }

    /** Entry header and chunks: flags, [palette count], u16 BE width, height, then u32 BE length + data per chunk. */
    static byte[] packImage(int w, int h, byte[] frameTable, int[][] palettes, boolean transparent0, byte[] pixels, byte[] fontTable) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // 0x04 and 0x20 are always set. 0x02, 0x08, 0x10 and 0x40 report a frame table, more than
        // one palette, a transparent index 0 and a font table. The reader relies on these flags
        // for chunk order, since the chunks carry no type tags.
        int flags = (frameTable != null ? 0x02 : 0) | 0x04 | (palettes.length > 1 ? 0x08 : 0) | (transparent0 ? 0x10 : 0) | 0x20 | (fontTable != null ? 0x40 : 0);
        o.write(flags);
        if (palettes.length > 1) {
            o.write(palettes.length);
        }
        u16be(o, w);
        u16be(o, h);
        List<byte[]> chunks = new ArrayList<>();
        if (frameTable != null) {
            chunks.add(frameTable);
        }
        // Each palette becomes a chunk of RGB triples, in variant order.
        for (int[] pal : palettes) {
            byte[] plte = new byte[pal.length * 3];
            for (int i = 0; i < pal.length; i++) {
                plte[3 * i] = (byte) (pal[i] >> 16);
                plte[3 * i + 1] = (byte) (pal[i] >> 8);
                plte[3 * i + 2] = (byte) pal[i];
            }
            chunks.add(plte);
        }
        if (transparent0) {
            // The single zero byte gives palette index 0 zero alpha, as a PNG tRNS entry does.
            chunks.add(new byte[]{0});
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Each scanline starts with PNG filter type 0 followed by w palette indices, one byte per
        // pixel.
        for (int y = 0; y < h; y++) {
            raw.write(0);
            raw.write(pixels, y * w, w);
        }
        // Compression is a single deflate call at level 9 into a buffer 64 bytes larger than the
        // raw data. The finished() check fails the build if the output did not fit.
        Deflater d = new Deflater(9);
        d.setInput(raw.toByteArray());
        d.finish();
        byte[] buf = new byte[raw.size() + 64];
        chunks.add(Arrays.copyOf(buf, d.deflate(buf)));
        check(d.finished(), "IDAT buffer too small");
        if (fontTable != null) {
            chunks.add(fontTable);
        }
        // Each chunk is written as a u32 big-endian length followed by its bytes, with no name or
        // CRC.
        for (byte[] c : chunks) {
            u32be(o, c.length);
            o.writeBytes(c);
        }
        return o.toByteArray();
    }

    /** Frames WxH or WxH*N laid out in rows at most 512 pixels wide; each frame a flat colour, in its shape. */
    static byte[] sheet(int id, List<String> args, int variants, int[] rgb, String[] shapes, String[] l) {
        List<int[]> frames = new ArrayList<>();
        for (String a : args) {
            // Splitting on x or * turns "16x16*4" into ["16", "16", "4"], which adds four 16×16
            // frames. Each frame array holds width, height, x and y.
            String[] s = a.split("[x*]");
            for (int n = s.length > 2 ? num(s[2], 1, 127, l) : 1; n > 0; n--) {
                frames.add(new int[]{num(s[0], 1, 512, l), num(s[1], 1, 512, l), 0, 0});
            }
        }
        check(frames.size() <= 127, l[0] + ": more than 127 frames");
        int x = 0, y = 0, rowH = 0, w = 0;
        for (int[] f : frames) {
            // Frames go left to right and start a new row when the next one would pass 512 pixels,
            // and a row is as tall as its tallest frame. The sheet is as wide as the widest row.
            if (x + f[0] > 512) {
                x = 0;
                y += rowH;
                rowH = 0;
            }
            f[2] = x;
            f[3] = y;
            x += f[0];
            rowH = Math.max(rowH, f[1]);
            w = Math.max(w, x);
        }
        int h = y + rowH;
        check(h <= 512, l[0] + ": frames do not fit 512x512");
        // Pixels outside every frame stay at index 0.
        byte[] pixels = new byte[w * h];
        Bits table = new Bits().put(frames.size(), 8);
        for (int k = 0; k < frames.size(); k++) {
            int[] f = frames.get(k);
            for (int py = 0; py < f[1]; py++) {
                for (int px = 0; px < f[0]; px++) {
                    // Frame k is drawn in palette index k + 1, so each frame can take its own
                    // colour. Frames without a shape entry are boxes, and the pipe colour index is
                    // frames.size() + 1.
                    pixels[(f[3] + py) * w + f[2] + px] = (byte) shape(shapes == null || k >= shapes.length ? "box" : shapes[k], px, py, f[0], f[1], k + 1, frames.size() + 1);
                }
            }
            // one part: 12-bit width and height, then left top right bottom (inclusive), offsets, transform
            table.put(1, 8).put(f[0], 12).put(f[1], 12);
            table.put(f[2], 10).put(f[3], 10).put(f[2] + f[0] - 1, 10).put(f[3] + f[1] - 1, 10).put(0, 10).put(0, 10).put(0, 4);
        }
        // with shapes, the last palette entry is the pipe colour and index 0 is transparent
        int[][] palettes = new int[variants + 1][frames.size() + (shapes == null ? 1 : 2)];
        for (int p = 0; p <= variants; p++) {
            for (int k = 0; k < frames.size(); k++) {
                palettes[p][k + 1] = colour(rgb, id, k, p);
            }
            if (shapes != null) {
                // The pipe colour is a fixed dark grey, the same in every variant.
                palettes[p][frames.size() + 1] = 0x202020;
            }
        }
        return packImage(w, h, table.bytes(), palettes, shapes != null, pixels, null);
    }

    /**
     * Palette index of pixel px, py in a w x h frame of colour c: box (whole frame), ring (a 2-pixel
     * border), diamond (the rhombus touching the frame's sides), or pipe arms 8 pixels wide in colour
     * pipe from the middle to the sides named by u, d, l, r (e.g. "dr"). 0 is transparent.
     */
    static int shape(String s, int px, int py, int w, int h, int c, int pipe) {
        // dx and dy are doubled distances from the frame centre, which stay integers for both odd
        // and even sizes. For example, with w = 4, px = 0 gives dx = 3 and px = 1 gives dx = 1.
        int dx = Math.abs(2 * px + 1 - w), dy = Math.abs(2 * py + 1 - h);
        switch (s) {
            case "box":
                return c;
            case "ring":
                return px < 2 || py < 2 || px >= w - 2 || py >= h - 2 ? c : 0;
            case "diamond":
                // This keeps pixels with dx/w + dy/h ≤ 1 in doubled units, the rhombus whose
                // corners touch the middle of each side.
                return dx * h + dy * w <= w * h ? c : 0;
        }
        // dx ≤ 8 marks a band 8 pixels wide through the centre, so the centre square is always
        // pipe. An arm extends it toward a side when that side's letter is in the name; for
        // example, "dr" draws the centre plus the down and right arms. Any name other than box,
        // ring or diamond is read as pipe letters.
        boolean arm = dx <= 8 && dy <= 8
                || dx <= 8 && s.indexOf(2 * py < h ? 'u' : 'd') >= 0
                || dy <= 8 && s.indexOf(2 * px < w ? 'l' : 'r') >= 0;
        return arm ? pipe : c;
    }

    /** Frame k of palette p: rgb[k] (the list repeats) or a colour picked from the id, hue-turned per variant. */
    static int colour(int[] rgb, int id, int k, int p) {
        float[] hsb;
        if (rgb != null) {
            // Listed colours repeat by frame index. Only their hue, saturation and brightness are
            // kept, so the variant hue shift below applies to them too.
            int c = rgb[k % rgb.length];
            hsb = java.awt.Color.RGBtoHSB(c >> 16 & 255, c >> 8 & 255, c & 255, null);
        } else {
            // Without rgb=, the hue comes from the id and frame index, with fixed saturation, and
            // brightness alternates between frames by parity.
            hsb = new float[]{(id * 0.618f + k * 0.09f) % 1f, 0.55f, k % 2 == 0 ? 0.85f : 0.65f};
        }
        // Variant p turns the hue by 0.27 × p of a full turn, so variant 0 keeps the base colour.
        // The mask drops the alpha byte.
        return java.awt.Color.HSBtoRGB((hsb[0] + p * 0.27f) % 1f, hsb[1], hsb[2]) & 0xFFFFFF;
    }

    /**
     * A bitmap font: glyphs of a JDK font drawn 1-bit into an atlas (index 1, index 0 transparent),
     * one palette per variant (glyph colour rgb[p]), and the glyph table BitmapFont.loadTable reads.
     */
    static byte[] font(List<String> args, int variants, int[] rgb, byte[][] texts, String[] l) {
        // The second positional token picks the family: mono, serif, or sans for anything else.
        // The third gives a size from 6 to 24, and a bold token anywhere selects bold.
        String family = args.get(1).equals("mono") ? Font.MONOSPACED : args.get(1).equals("serif") ? Font.SERIF : Font.SANS_SERIF;
        Font f = new Font(family, args.contains("bold") ? Font.BOLD : Font.PLAIN, num(args.get(2), 6, 24, l));
        // The probe cell is four times the point size, with the pen one size in from the left and
        // the baseline two sizes down, so glyph parts above and right of the pen stay inside. Size
        // 12 gives a 48-pixel cell, the pen at 12 and the baseline at 24.
        int cell = f.getSize() * 4, pen = f.getSize(), base = f.getSize() * 2;
        BufferedImage probe = new BufferedImage(cell, cell, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = probe.createGraphics();
        g.setFont(f);
        FontMetrics fm = g.getFontMetrics();
        char[] chars = glyphSet(texts);
        int top = -fm.getAscent(); // line top above the baseline: the ascent, or higher for accents
        List<int[]> boxes = new ArrayList<>(); // per glyph: srcX, srcY, w, h, dstX, y from baseline, advance
        List<boolean[]> masks = new ArrayList<>();
        for (char c : chars) {
            // The cell is cleared to transparent before each glyph, so the bounding-box scan sees
            // only the current glyph.
            g.setComposite(java.awt.AlphaComposite.Clear);
            g.fillRect(0, 0, cell, cell);
            g.setComposite(java.awt.AlphaComposite.SrcOver);
            g.setColor(java.awt.Color.WHITE);
            g.drawString(String.valueOf(c), pen, base);
            int x0 = cell, y0 = cell, x1 = -1, y1 = -1;
            // Pixels left of the pen are dropped: a part's destination x is unsigned.
            for (int py = 0; py < cell; py++) {
                for (int px = pen; px < cell; px++) {
                    // An alpha above 127 turns antialiased edges into the 1-bit mask.
                    if ((probe.getRGB(px, py) >>> 24) > 127) {
                        x0 = Math.min(x0, px);
                        y0 = Math.min(y0, py);
                        x1 = Math.max(x1, px);
                        y1 = Math.max(y1, py);
                    }
                }
            }
            // A glyph with no pixels, such as one the font draws blank, gets a 0×0 box and no
            // part.
            int bw = x1 < 0 ? 0 : x1 - x0 + 1, bh = x1 < 0 ? 0 : y1 - y0 + 1;
            // The table stores width - 1, height - 1 and the x offset in 5 bits each, so a drawn
            // glyph must fit 32 pixels.
            check(bw <= 32 && bh <= 32 && x0 - pen < 32 || bw == 0, l[0] + ": glyph " + c + " is over 32 pixels");
            boolean[] mask = new boolean[bw * bh];
            for (int i = 0; i < mask.length; i++) {
                mask[i] = (probe.getRGB(x0 + i % bw, y0 + i / bw) >>> 24) > 127;
            }
            if (bw > 0) {
                // top follows the highest inked pixel over all glyphs, so accents above the ascent
                // raise the line.
                top = Math.min(top, y0 - base);
            }
            boxes.add(new int[]{0, 0, bw, bh, x0 - pen, y0 - base, fm.charWidth(c)});
            masks.add(mask);
        }
        // For example, an ascent of 11, a descent of 3 and no pixel above the ascent give a line
        // height of 14.
        int lineHeight = fm.getDescent() - top;
        int atlasW = 256, x = 0, y = 0, rowH = 0;
        // This uses the same row packing as the sheets, on a 256-pixel-wide atlas. Each y offset
        // is rebased from the baseline to the line top, so it is never negative.
        for (int[] b : boxes) {
            if (x + b[2] > atlasW) {
                x = 0;
                y += rowH;
                rowH = 0;
            }
            b[0] = x;
            b[1] = y;
            b[5] -= top;
            // The rebased y offset is stored in 5 bits, so a glyph's bottom must stay within 32
            // pixels of the line top.
            check(b[2] == 0 || b[5] + b[3] <= 32, l[0] + ": glyph reaches below 32 pixels");
            x += b[2];
            rowH = Math.max(rowH, b[3]);
        }
        int atlasH = Math.max(1, y + rowH);
        check(atlasH <= 512, l[0] + ": font atlas too tall");
        byte[] pixels = new byte[atlasW * atlasH];
        Bits table = new Bits().put(chars.length, 8).put(lineHeight, 8);
        for (int i = 0; i < chars.length; i++) {
            int[] b = boxes.get(i);
            for (int p = 0; p < b[2] * b[3]; p++) {
                if (masks.get(i)[p]) {
                    // Inked mask pixels take palette index 1, and all other atlas pixels stay 0,
                    // which is transparent.
                    pixels[(b[1] + p / b[2]) * atlasW + b[0] + p % b[2]] = 1;
                }
            }
            // header flag 0: width 9 bits, part count 6 bits; then the character code
            int parts = b[2] > 0 ? 1 : 0;
            // Each glyph record is 32 bits: flag 0, a 9-bit advance, a 6-bit part count and a
            // 16-bit character code. A part adds 40 bits, 5 bytes, so the table stays byte-aligned
            // for bytes().
            table.put(0, 1).put(b[6], 9).put(parts, 6).put(chars[i], 16);
            if (parts > 0) {
                table.put(b[0], 10).put(b[1], 10).put(b[2] - 1, 5).put(b[3] - 1, 5).put(b[4], 5).put(b[5], 5);
            }
        }
        int[][] palettes = new int[variants + 1][];
        for (int p = 0; p <= variants; p++) {
            // Each variant's palette has index 0 for the transparent background and index 1 for
            // the glyph colour. That colour is rgb[p], repeating over the list, or white when no
            // rgb= is given.
            palettes[p] = new int[]{0, rgb == null ? 0xFFFFFF : rgb[p % rgb.length]};
        }
        return packImage(atlasW, atlasH, null, palettes, true, pixels, table.bytes());
    }

    /**
     * The characters the texts use (and their capitals, which tables 1-3 draw), then printable
     * ASCII, at most 127 (the glyph count is a signed byte). Space is drawn from spaceWidths.
     */
    static char[] glyphSet(byte[][] texts) {
        // The TreeSet keeps characters unique and sorted by code, so the glyphs come out in
        // ascending order.
        TreeSet<Character> used = new TreeSet<>();
        for (byte[] t : texts) {
            for (byte b : t) {
                char c = (char) (b & 0xFF);
                // Spaces, control characters, DEL and 0x80..0xA0 are skipped.
                if (c > ' ' && (c < 0x7F || c > 0xA0)) {
                    used.add(c);
                    char up = Character.toUpperCase(c);
                    // Upper-case forms outside Latin-1 are left out; for example, the capital of
                    // 0xFF is U+0178.
                    if (up <= 0xFF) {
                        used.add(up);
                    }
                }
            }
        }
        // Printable ASCII from ! upward fills any free places up to 127, so with many used
        // characters the higher ASCII ones may be left out.
        for (char c = '!'; c < 0x7F && used.size() < 127; c++) {
            used.add(c);
        }
        // This can only fail when the texts by themselves use more than 127 characters.
        check(used.size() <= 127, "the texts use " + used.size() + " characters, more than a font holds (127)");
        char[] r = new char[used.size()];
        int i = 0;
        for (char c : used) {
            r[i++] = c;
        }
        return r;
    }

    // ---- ani.res: type sizes, no shared records, animations of frames of inline records -------------

    static byte[] animations() throws IOException {
        // Bytes per record type (Assets.decodeFields): 0 sprite, 1 sprite+mode, 2 fill, 3 text, 7 sprite+variant.
        int[] typeSizes = {6, 7, 6, 7, 0, 0, 0, 7};
        // Pre-filling with nulls lets animations appear in any order and lets a second definition
        // of an id be detected.
        List<List<byte[]>> anims = new ArrayList<>();
        for (int i = 0; i < ANIMS; i++) {
            anims.add(null);
        }
        List<byte[]> frames = null;
        ByteArrayOutputStream frame = null;
        int packets = 0, delay = 0, repeat = 1;
        List<String[]> src = lines("ani.txt");
        // The sentinel line flushes the last open frame; its first element serves as the line
        // label.
        src.add(new String[]{"end", "end"});
        for (String[] l : src) {
            String k = l[1];
            // A frame is complete when the next frame, anim or end line arrives; until then,
            // record lines keep appending to it.
            if (frame != null && (k.equals("frame") || k.equals("anim") || k.equals("end"))) {
                check(frame.size() <= 6000, l[0] + ": frame over 6000 bytes");
                // frame: u16 LE delay (0 = still), u8 packet count, the packets
                ByteArrayOutputStream f = new ByteArrayOutputStream();
                f.writeBytes(new byte[]{(byte) delay, (byte) (delay >> 8), (byte) packets});
                f.writeBytes(frame.toByteArray());
                // A frame with a repeat count is stored that many times in a row. The count is the
                // fourth field after a one-character prefix.
                for (int r = 0; r < repeat; r++) {
                    frames.add(f.toByteArray());
                }
                frame = null;
            }
            switch (k) {
                case "anim":
                    int id = num(l[2], 0, ANIMS - 1, l);
                    check(anims.get(id) == null, l[0] + ": animation " + id + " defined twice");
                    // frames now points at the new animation's list, so later frame lines land
                    // there.
                    anims.set(id, frames = new ArrayList<>());
                    break;
                case "frame":
                    check(frames != null, l[0] + ": frame before anim");
                    delay = num(l[2], 0, 32767, l);
                    repeat = l.length > 3 ? num(l[3].substring(1), 1, 255, l) : 1;
                    frame = new ByteArrayOutputStream();
                    packets = 0;
                    break;
                case "end":
                    break;
                default:
                    check(frame != null, l[0] + ": record before frame");
                    frame.writeBytes(record(l));
                    check(++packets <= 255, l[0] + ": more than 255 records in a frame");
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The header gives the type count, then two sizes per byte, high nibble first. The eight
        // sizes give 0x67, 0x67, 0x00, 0x07.
        o.write(typeSizes.length);
        for (int i = 0; i < typeSizes.length; i += 2) {
            o.write(typeSizes[i] << 4 | (i + 1 < typeSizes.length ? typeSizes[i + 1] : 0));
        }
        o.write(0); // u16 LE count of shared records: none, every packet is inline
        o.write(0);
        // After the animation count, each animation gives its frame count in one byte and then its
        // frames in order.
        o.write(ANIMS);
        for (int id = 0; id < ANIMS; id++) {
            List<byte[]> fs = anims.get(id);
            check(fs != null && !fs.isEmpty() && fs.size() <= 255, "ani.txt: animation " + id + " needs 1..255 frames");
            o.write(fs.size());
            for (byte[] f : fs) {
                o.writeBytes(f);
            }
        }
        return o.toByteArray();
    }

    /** One record line; fields MSB first as Assets.decodeFields reads them. */
    static byte[] record(String[] l) {
        int[] v = new int[l.length - 2];
        for (int i = 2; i < l.length; i++) {
            // A "-" becomes 255, which the sprite types take as the whole-image frame. The bounds
            // of ±511 let x and y be negative, as 10-bit sign-and-magnitude fields. u() rejects
            // negatives in every other field.
            v[i - 2] = l[i].equals("-") ? 255 : num(l[i], -511, 511, l);
        }
        Bits b = new Bits();
        switch (l[1]) {
            case "sprite": // x y image frame(- = whole) layer
                need(l, 5);
                // The fields add up to 48 bits, the 6 bytes declared for type 0. spritem and
                // spritev come to 56 bits, fill to 48 and text to 56, matching typeSizes.
                return b.put(0, 4).put(v[0], 10).put(v[1], 10).put(img(v[2], l), 10).put(u(v[3], 255, l), 8).put(u(v[4], 63, l), 6).bytes();
            case "spritem": // x y image frame mode(0 hides) layer
                need(l, 6);
                return b.put(1, 4).put(v[0], 10).put(v[1], 10).put(img(v[2], l), 10).put(u(v[3], 255, l), 8).put(u(v[4], 255, l), 8).put(u(v[5], 63, l), 6).bytes();
            case "spritev": // x y image frame mode variant layer (x, y 0..511, frame 0..127)
                need(l, 7);
                return b.put(7, 4).put(u(v[0], 511, l), 9).put(u(v[1], 511, l), 9).put(img(v[2], l), 9).put(u(v[3], 127, l), 7).put(u(v[4], 255, l), 8).put(u(v[5], 15, l), 4).put(u(v[6], 63, l), 6).bytes();
            case "fill": // x y w h layer
                need(l, 5);
                return b.put(2, 4).put(v[0], 10).put(v[1], 10).put(u(v[2], 511, l), 9).put(u(v[3], 511, l), 9).put(u(v[4], 63, l), 6).bytes();
            case "text": // x y w h font align layer
                need(l, 7);
                return b.put(3, 4).put(v[0], 10).put(v[1], 10).put(u(v[2], 511, l), 9).put(u(v[3], 511, l), 9).put(u(v[4], 31, l), 5).put(u(v[5], 7, l), 3).put(u(v[6], 63, l), 6).bytes();
            default:
                throw new IllegalArgumentException(l[0] + ": unknown record " + l[1]);
        }
    }

    static void need(String[] l, int n) {
        // Requires exactly n values after the record type.
        check(l.length - 2 == n, l[0] + ": " + l[1] + " takes " + n + " fields");
    }

    static int u(int v, int max, String[] l) {
        check(v >= 0 && v <= max, l[0] + ": " + v + " is outside 0.." + max);
        return v;
    }

    /** A base image id; variants (126-140) are named by image and variant (spritev). */
    static int img(int v, String[] l) {
        return u(v, IMAGES - 1, l);
    }

    // ---- fsm.res: screen records (Assets.loadRawBlock, parseRecords, readRecord) ----------------------

    static byte[] screens() throws IOException {
        byte[][] records = new byte[SCREENS][];
        for (String[] l : lines("fsm.txt")) {
            int id = num(l[1], 0, SCREENS - 1, l);
            check(records[id] == null, l[0] + ": screen " + id + " defined twice");
            int flags = 0, parent = -1;
            String[] anims = {}, images = {};
            for (int i = 2; i < l.length; i++) {
                String[] kv = l[i].split("=", 2);
                // A field with no = or with an empty value gives no items.
                String[] items = kv.length > 1 && !kv[1].isEmpty() ? kv[1].split(",") : new String[0];
                switch (kv[0]) {
                    // Bits 0x01 and 0x02 are set from the anims and images lists, and 0x80 from
                    // parent, so the user flags must leave the two low bits clear.
                    case "flags": flags = num(kv[1], 0, 0x7F, l); check((flags & 3) == 0, l[0] + ": flags 1 and 2 come from anims/images"); break;
                    case "parent": parent = num(kv[1], 0, SCREENS - 1, l); break;
                    case "anims": anims = items; break;
                    case "images": images = items; break;
                    default: throw new IllegalArgumentException(l[0] + ": unknown field " + kv[0]);
                }
            }
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            // A record is this flag byte, then a u16 big-endian parent if 0x80 is set, then a
            // count byte and one byte per animation id if 0x01 is set, then a u16 count and per
            // image a u16 id and a variant byte if 0x02 is set.
            r.write(flags | (parent >= 0 ? 0x80 : 0) | (anims.length > 0 ? 0x01 : 0) | (images.length > 0 ? 0x02 : 0));
            if (parent >= 0) {
                u16be(r, parent);
            }
            if (anims.length > 0) {
                // Routing the count through num applies the 1..127 range check to the list length.
                r.write(num(String.valueOf(anims.length), 1, 127, l));
                for (String a : anims) {
                    r.write(num(a, 0, ANIMS - 1, l));
                }
            }
            if (images.length > 0) {
                u16be(r, images.length);
                for (String s : images) {
                    String[] iv = s.split("/");
                    u16be(r, num(iv[0], 0, IMAGES - 1, l));
                    // "33/2" writes image 33 with variant 2. Without a slash, the variant byte is
                    // 0.
                    r.write(iv.length > 1 ? num(iv[1], 1, 15, l) : 0);
                }
            }
            records[id] = r.toByteArray();
        }
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        u16be(block, SCREENS);
        for (byte[] r : records) {
            // An undefined screen id is written as a lone zero flag byte, which announces no
            // further fields.
            block.writeBytes(r == null ? new byte[]{0} : r);
        }
        // The block is a u16 big-endian screen count followed by the records. The whole resource
        // is a u16 little-endian block length followed by the block.
        check(block.size() <= 32767, "fsm block over 32767 bytes");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(block.size());
        o.write(block.size() >> 8);
        o.writeBytes(block.toByteArray());
        return o.toByteArray();
    }

    // ---- map.res: maze levels (Assets.loadMapOffsets/loadMapLevel, ItemIcon.loadLevel) ----------------

    static byte[] maps() throws IOException {
        List<byte[]> levels = new ArrayList<>(), subs = new ArrayList<>();
        ByteArrayOutputStream sub = null, defs = null;
        int defCount = 0, tileSize = 0, rowsLeft = 0, levelCols = 0;
        ByteArrayOutputStream level = null;
        List<String[]> src = lines("map.txt");
        src.add(new String[]{"end", "end"});
        for (String[] l : src) {
            // While a level is open, each line is taken as one row of cells whatever its first
            // token, so a row must be a single token.
            if (rowsLeft > 0) {
                check(l.length == 2 && l[1].length() == levelCols, l[0] + ": a level row has " + levelCols + " cells");
                for (char c : l[1].toCharArray()) {
                    // '.' is stored as -1, which is written as byte 0xFF. Digits and letters are
                    // read in base 36, so '7' is 7 and 'a' or 'A' is 10.
                    int cell = c == '.' ? -1 : Character.digit(c, 36);
                    check(cell >= -1 && cell < 36, l[0] + ": bad cell " + c);
                    level.write(cell);
                }
                // The level block is stored only after its last row has been read.
                if (--rowsLeft == 0) {
                    levels.add(level.toByteArray());
                }
                continue;
            }
            // Any line other than tile closes an open sub-block: tile size, tile count, then the
            // collected definitions. The sentinel end line closes the last one.
            if (sub != null && !l[1].equals("tile")) {
                sub.write(tileSize);
                sub.write(defCount);
                sub.writeBytes(defs.toByteArray());
                subs.add(sub.toByteArray());
                sub = null;
            }
            switch (l[1]) {
                case "sub": // sub <tile size>
                    sub = new ByteArrayOutputStream();
                    defs = new ByteArrayOutputStream();
                    tileSize = num(l[2], 1, 127, l);
                    defCount = 0;
                    break;
                case "tile": // tile <type> [<cols> <rows>] then per component: <kind> <x> <y> <ref>
                    check(sub != null, l[0] + ": tile before sub");
                    int type = num(l[2], 0, 127, l), i = 3;
                    defs.write(type);
                    // An odd tile type carries two extra bytes, columns and rows, before its
                    // components.
                    if ((type & 1) != 0) {
                        defs.write(num(l[3], 1, 63, l));
                        defs.write(num(l[4], 1, 63, l));
                        i = 5;
                    }
                    check((l.length - i) % 4 == 0, l[0] + ": components take kind x y ref");
                    defs.write((l.length - i) / 4);
                    for (; i < l.length; i += 4) {
                        int kind = num(l[i], 0, 1, l);
                        // x goes in bits 0-9 and y in bits 10-19, both as 10-bit two's complement,
                        // with the kind in bit 20. For example, x = -1, y = 2 and kind 1 give
                        // 0x100BFF.
                        int word = (num(l[i + 1], -512, 511, l) & 1023) | (num(l[i + 2], -512, 511, l) & 1023) << 10 | kind << 20;
                        String[] ref = l[i + 3].split(":");
                        // Kind 0 refers to an image id and kind 1 to an animation id. "5:3" gives
                        // code 5 | 4 << 16.
                        int code = num(ref[0], 0, kind == 0 ? IMAGES - 1 : ANIMS - 1, l);
                        if (ref.length > 1) {
                            code |= (num(ref[1], 0, 254, l) + 1) << 16; // Assets.packSprite: frame + 1 in bits 16-23
                        }
                        u32be(defs, word);
                        u32be(defs, code);
                    }
                    check(++defCount <= 127, l[0] + ": more than 127 tiles");
                    break;
                case "level": // level <sub> <cols> <rows>, then <rows> lines of cells: . empty, 0-9 a-z tile
                    level = new ByteArrayOutputStream();
                    // A level block is the sub-block index byte, u16 big-endian columns and rows,
                    // then one byte per cell row by row.
                    level.write(num(l[2], 0, 127, l));
                    int cols = levelCols = num(l[3], 1, 127, l), rows = num(l[4], 1, 127, l);
                    u16be(level, cols);
                    u16be(level, rows);
                    rowsLeft = rows;
                    break;
                case "end":
                    break;
                default:
                    throw new IllegalArgumentException(l[0] + ": unknown line " + l[1]);
            }
        }
        check(rowsLeft == 0, "map.txt: level rows missing");
        // The build needs at least three levels and one sub-block, and fewer than 127 blocks in
        // total.
        check(levels.size() >= 3 && !subs.isEmpty() && levels.size() + subs.size() < 127, "map.txt needs 3 levels and a sub-block");
        // u8 main count, u8 sub count, (M + S + 1) x u32 BE offsets after the table, mains then subs
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(levels.size());
        o.write(subs.size());
        // Levels come first and sub-blocks after them, so sub-block i is block number
        // levels.size() + i.
        List<byte[]> blocks = new ArrayList<>(levels);
        blocks.addAll(subs);
        int off = 0;
        for (byte[] b : blocks) {
            u32be(o, off);
            off += b.length;
        }
        // The final offset is the total data size, so each block's length is the next offset minus
        // its own.
        u32be(o, off);
        for (byte[] b : blocks) {
            o.writeBytes(b);
        }
        return o.toByteArray();
    }
}
