/*
 * Loads, caches and releases the data of six packed resource files (ani, snd, gfx, txt, fsm, map),
 * each read through a PagedResourceStream and split into entries by an offset table. Start-up runs
 * loadStep once or more per kind, counting steps against limits; images live in slots by id, and
 * an id packs a sub-index in bits 16-23 and a variant in bits 24-31 that indexMap turns into an
 * extra slot. Screen records from fsm.res decide which images stay: refreshFlags sets marks and
 * releases unneeded images, pruneMarks keeps just the marks still to load, and loadNextImage loads
 * them one per call. Animation frames from ani.res are decoded into field arrays by decodeEntry,
 * and map.res main blocks share reference-counted sub-blocks. All state is static, and
 * initImageTables must run before loadStep(0), whose markFlag calls write into flagged.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Assets {
    /**
     * The position of each name is the kind number every method here takes: 0 ani, 1 snd, 2 gfx, 3
     * txt, 4 fsm, 5 map.
     */
    private static final String[] resourceNames = {"/ani.res", "/snd.res", "/gfx.res", "/txt.res", "/fsm.res", "/map.res"};
    /**
     * These three tables, indexed by kind, are passed unchanged to the PagedResourceStream
     * constructor in openResource.
     */
    private static final int[] segmentCounts = {1, 1, 5, 1, 1, 1};
    private static final long[] segmentSizes = {0, 11875, 33337, 36821, 0, 0};
    private static final long[] lastSegmentSizes = {0, 11875, 33335, 36821, 0, 0};
    /**
     * Byte offset where each stream is taken to stand; loadEntries compares it with an entry's
     * start to decide whether to reopen, so every read here moves it to the end of what was read.
     */
    private static int[] positions = new int[resourceNames.length];
    /**
     * Entry bytes per kind and index, filled by loadEntries; a null slot means not yet read or
     * dropped again.
     */
    private static byte[][][] cache = new byte[resourceNames.length][][];
    /**
     * Absolute entry offsets per kind from loadOffsets; the last value is where the last entry
     * ends, so n offsets describe n - 1 entries.
     */
    private static int[][] offsetTables = new int[resourceNames.length][];
    public static PagedResourceStream[] streams = new PagedResourceStream[resourceNames.length];
    /**
     * Start-up step count per kind; hasRemaining compares it with limits.
     */
    public static int[] counters = new int[resourceNames.length];
    public static int[] limits = {47, 1, 126, 367, 1, 3};
    /**
     * Entries read per loadStep call: up to 5 images for kind 2 and up to 10 texts for kind 3.
     */
    public static int[] counts = {47, 2, 5, 10, 1, 1};
    /**
     * Bit set over image slot ids, 32 to an int: id k is bit k & 31 of marks[k >> 5].
     */
    private static int[] marks;
    /**
     * scanPos is the next id loadNextImage checks; loadedCount and pendingCount, set by
     * pruneMarks, tell it when every marked image is in.
     */
    public static short scanPos;
    public static short loadedCount;
    public static short pendingCount;
    // Start-up steps of loadStep(1) (counted in tickCounter), taken one a frame once the images
    // are in.
    public static int totalItems;
    public static int imageCount;
    /**
     * Image per slot id: 0-125 are gfx.res entries, higher slots hold variants handed out by
     * buildIndexMap.
     */
    private static Image[] images;
    /**
     * Frame table per slot, read from a PNG that carries one; tileWidth, tileHeight and drawSprite
     * index it by [slot][sub-index].
     */
    public static byte[][][] imageData;
    /**
     * indexMap[base][variant] is the slot id of that variant; column 0 is never used and rows
     * without variants stay null.
     */
    public static int[][] indexMap;
    /**
     * frameData[anim][frame] holds the frame's 3 header values and then its packets, each either 3
     * values referring into flatData or typeSizes[type] values inline.
     */
    public static short[][][] frameData;
    /**
     * All shared records of ani.res laid end to end; a reference packet names one by its number.
     */
    public static short[] flatData;
    /**
     * Record length in bytes for each 4-bit type, read from ani.res.
     */
    public static short[] typeSizes;
    /**
     * flagged[image][sub + 1] is set for each image and sub-index named by a type 1 record; slot 0
     * stands for no sub-index.
     */
    public static boolean[][] flagged;
    public static short tickCounter;
    public static short spareCount;
    /**
     * Whole screen table of fsm.res, kept only until parseRecords splits it into records.
     */
    private static byte[] rawData;
    public static byte[][] records;
    /**
     * subOffsets are the absolute sub-block offsets of map.res with an end marker last; subRefs
     * counts how many cached main blocks use each sub-block.
     */
    private static int[] subOffsets;
    public static byte[][] subData;
    private static byte[] subRefs;

    /**
     * Opens a kind's stream and resets its position to 0; a failure to open is printed and leaves
     * streams[kind] as it was, while the position is reset anyway.
     */
    public static void openResource(int kind) {
        try {
            streams[kind] = new PagedResourceStream(resourceNames[kind], segmentSizes[kind], lastSegmentSizes[kind], segmentCounts[kind]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        positions[kind] = 0;
    }

    /**
     * The slot is nulled after closing, so a second call does nothing; errors from close are
     * ignored.
     */
    public static void closeResource(int kind) {
        try {
            if (streams[kind] != null) {
                streams[kind].close();
                streams[kind] = null;
            }
        } catch (Exception e) {
        }
    }

    public static void closeAll() {
        try {
            for (int kind = 0; kind < resourceNames.length; kind++) {
                if (streams[kind] != null) {
                    streams[kind].close();
                    streams[kind] = null;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Cached bytes are returned at once; otherwise the stream is opened just for this read and
     * closed again, the offset table is built on first use, and only this entry is read, which
     * then stays cached.
     */
    public static byte[] getEntry(byte kind, int index) {
        if (cache[kind] != null && cache[kind][index] != null) {
            return cache[kind][index];
        }
        int close_res = 0;
        if (streams[kind] == null) {
            openResource(kind);
            close_res = 1;
        }
        if (offsetTables[kind] == null) {
            loadOffsets(kind);
        }
        loadEntries(kind, index);
        if (close_res != 0) {
            closeResource(kind);
        }
        return cache[kind][index];
    }

    /**
     * Runs one start-up step for a kind and returns its new step count, so a caller can repeat it
     * until the count reaches limits[kind]. Kinds 2 and 3 read through loadEntries, which uses the
     * open stream directly.
     */
    public static int loadStep(byte kind) {
        int i;
        switch (kind) {
            case 0:
                try {
                    // Kind 0 reads all of ani.res in one step: a type count, the packed record
                    // sizes, the shared records, then every animation's frames.
                    int type_sizes_count = streams[0].readByte();
                    int next_value = type_sizes_count;
                    typeSizes = new short[type_sizes_count];
                    // Sizes are packed two to a byte, high nibble first: a byte 0x35 gives
                    // typeSizes[0] = 3 and typeSizes[1] = 5.
                    for (i = 0; i < type_sizes_count; i++) {
                        if ((i & 1) == 0) {
                            next_value = streams[0].readByte();
                        }
                        typeSizes[i] = (short) (((i & 1) == 0 ? next_value >> 4 : next_value) & 15);
                    }
                    // Scratch buffer for one frame's packets, reused by every frame; each frame is
                    // copied out before the next overwrites it.
                    short[] bitBuff = new short[6000];
                    // Count of shared records, low byte first.
                    int flat_len = ((streams[0].readByte() & 255) | ((streams[0].readByte() & 255) << 8));
                    if (flat_len > 0) {
                        int[] cur_flat_pos = new int[]{0};
                        int[] flat_pos = new int[]{flat_len};
                        short[][] flatRecords = new short[flat_pos[0]][];
                        for (i = 0; i < flat_pos[0]; i++) {
                            // The high nibble of a record's first byte is its type, which fixes
                            // how many bytes the record has.
                            short header_byte = (short) streams[0].readByte();
                            int type = (header_byte >> 4) & 15;
                            flatRecords[i] = new short[typeSizes[type]];
                            cur_flat_pos[0] += flatRecords[i].length;
                            flatRecords[i][0] = header_byte;
                            for (int j = 1; j < flatRecords[i].length; j++) {
                                flatRecords[i][j] = (short) streams[0].readByte();
                            }
                            // A type 1 record carries an image id (10 bits at bit 24) and a
                            // sub-index (8 bits at bit 34), the fields decodeFields returns as
                            // values 3 and 4; a sub-index above 128 is passed to markFlag as -1,
                            // none.
                            switch (type) {
                                case 1:
                                    short starting_sprite_index = (short) ByteReader.readBitsShort(10, flatRecords[i], 24);
                                    short index_0_sprite = (short) ByteReader.readBitsShort(8, flatRecords[i], 34);
                                    if (index_0_sprite > 128) {
                                        index_0_sprite = -1;
                                    }
                                    markFlag(starting_sprite_index, index_0_sprite);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The records are joined into one array so decodeEntry can walk them by
                        // their type sizes.
                        flatData = new short[cur_flat_pos[0]];
                        int record_i = 0;
                        int k = 0;
                        while (record_i < flat_pos[0]) {
                            System.arraycopy(flatRecords[record_i], 0, flatData, k, flatRecords[record_i].length);
                            k += flatRecords[record_i].length;
                            record_i++;
                        }
                    }
                    // One count byte of animations, then per animation one count byte of frames.
                    frameData = new short[streams[0].readByte()][][];
                    for (int anim = 0; anim < frameData.length; anim++) {
                        int frame_count = streams[0].readByte();
                        frameData[anim] = new short[frame_count][];
                        frameData[anim][0] = flatData;
                        for (int frame = 0; frame < frame_count; frame++) {
                            short[] header = new short[3];
                            for (int k = 0; k < header.length; k++) {
                                header[k] = (short) streams[0].readByte();
                            }
                            // The third header value is the frame's packet count; frameSize
                            // returns it later.
                            short packet_total = header[header.length - 1];
                            int bit_pos = 0;
                            for (int z = 0; z < packet_total; z++) {
                                bitBuff[bit_pos++] = (short) streams[0].readByte();
                                // A first byte with bit 7 set starts a 3-byte reference packet;
                                // otherwise the packet is an inline record of typeSizes[type]
                                // bytes.
                                if ((bitBuff[bit_pos - 1] & 128) != 0) {
                                    bit_pos++;
                                    bitBuff[bit_pos - 1] = (short) streams[0].readByte();
                                    bit_pos++;
                                    bitBuff[bit_pos - 1] = (short) streams[0].readByte();
                                } else {
                                    int starting_bit_pos = bit_pos - 1;
                                    int type = (bitBuff[bit_pos - 1] >> 4) & 15;
                                    int bytesRead = 0;
                                    while (bytesRead < typeSizes[type] - 1) {
                                        bit_pos++;
                                        bitBuff[bit_pos - 1] = (short) streams[0].readByte();
                                        bytesRead++;
                                    }
                                    switch (type) {
                                        case 1:
                                            // Bit offsets count from this packet's start in
                                            // bitBuff, one byte per slot.
                                            short starting_sprite_index = (short) ByteReader.readBitsShort(10, bitBuff, (starting_bit_pos * 8) + 24);
                                            short index_0_sprite = (short) ByteReader.readBitsShort(8, bitBuff, (starting_bit_pos * 8) + 34);
                                            if (index_0_sprite > 128) {
                                                index_0_sprite = -1;
                                            }
                                            markFlag(starting_sprite_index, index_0_sprite);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // The frame keeps the header plus only the bit_pos slots of bitBuff
                            // that this frame filled.
                            frameData[anim][frame] = new short[(header.length + bit_pos)];
                            System.arraycopy(header, 0, frameData[anim][frame], 0, header.length);
                            System.arraycopy(bitBuff, 0, frameData[anim][frame], header.length, bit_pos);
                        }
                    }
                    // Setting the count to the limit and adding one below returns 48, above
                    // limits[0], so kind 0 is done after one call.
                    counters[0] = limits[0];
                    break;
                } catch (IOException e) {
                    break;
                }
            case 1:
                tickCounter = (short) (tickCounter + 1);
                break;
            case 2:
                if (offsetTables[2] == null) {
                    loadOffsets(2);
                }
                // Each call loads up to counts[2] images in id order from counters[2], dropping
                // the PNG bytes once the Image exists.
                for (i = 0; i < counts[2]; i++) {
                    if (hasRemaining(2)) {
                        loadEntries((byte) 2, counters[2]);
                        // loadImage finds the entry that loadEntries just cached, so getEntry does
                        // not read it again.
                        loadImage(counters[2]);
                        cache[2][counters[2]] = null;
                        counters[2] = counters[2] + 1;
                    }
                }
                // Taking one off cancels the shared increment below, so the returned count is the
                // number of images loaded; at 5 a call the 26th call loads id 125 and returns 126.
                counters[2] = counters[2] - 1;
                break;
            case 3:
                if (offsetTables[3] == null) {
                    loadOffsets(3);
                }
                // Texts load 10 a call and stay cached for getString; 367 entries take 37 calls.
                for (i = 0; i < counts[3]; i++) {
                    if (hasRemaining(3)) {
                        loadEntries((byte) 3, counters[3]);
                        counters[3] = counters[3] + 1;
                    }
                }
                counters[3] = counters[3] - 1;
                break;
            case 4:
                // fsm.res is read only once; later calls just count the step.
                if (rawData == null) {
                    loadRawBlock();
                    break;
                }
                break;
            case 5:
                loadMapOffsets();
                break;
        }
        counters[kind] = counters[kind] + 1;
        return counters[kind];
    }

    private static boolean hasRemaining(int kind) {
        if (counters[kind] < limits[kind]) {
            return true;
        }
        return false;
    }

    /**
     * Loads snd.res entries 0 through 4 into the cache before the player is built; clearSoundCache
     * later drops them with the offset table.
     */
    public static void initSound() {
        if (offsetTables[1] == null) {
            loadOffsets(1);
        }
        for (int i = 0; i < 5; i++) {
            loadEntries((byte) 1, i);
        }
        new MidiPlayer();
        MidiPlayer.initDurations();
        tickCounter = 0;
    }

    /**
     * Reads the screen table of fsm.res and splits it into records, which readRecord needs before
     * the first screen change.
     */
    public static void initResources() {
        loadStep((byte) 4);
        parseRecords();
    }

    /**
     * Starts a start-up load over: every kind's step count goes back to 0, and limits[1] item
     * steps are left to take.
     */
    public static void reset() {
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
        tickCounter = 0;
        totalItems = limits[1];
    }

    /**
     * The item steps are over; the count goes back to none until reset starts a new one.
     */
    public static void finishItems() {
        tickCounter = 0;
        totalItems = 0;
    }

    /**
     * Start-up loading is over: the streams still open (gfx.res, opened for the images) are
     * closed and the heap is collected.
     */
    public static void finishLoading() {
        closeAll();
        System.gc();
    }

    public static void clearSoundCache() {
        cache[1] = null;
        offsetTables[1] = null;
    }

    /**
     * Must run before loadStep(0) and any image load, as markFlag, loadImage and the mark bits all
     * use the arrays sized here.
     */
    public static void initImageTables() {
        imageCount = 126;
        imageCount += buildIndexMap();
        // One int holds 32 mark bits. Example: 142 images need (142 >> 5) + 1 = 5 ints.
        marks = new int[(imageCount >> 5) + 1];
        images = new Image[imageCount];
        imageData = new byte[imageCount][][];
        flagged = new boolean[imageCount][];
    }

    /**
     * Hands out variant slots after the 126 base ids: 31 gets 126, 32 gets 127, 33 gets 128 to
     * 135, 73 gets 136, 6 gets 137, 9 gets 138 and 8 gets 139 and 140.
     */
    private static int buildIndexMap() {
        int count = 0;
        indexMap = new int[126][];
        indexMap[31] = new int[2];
        int[] iArr = indexMap[31];
        count++;
        iArr[1] = 126;
        indexMap[32] = new int[2];
        iArr = indexMap[32];
        count++;
        iArr[1] = 127;
        // Row 33 holds 8 variants, in columns 1 to 8.
        indexMap[33] = new int[9];
        for (int i = 1; i < indexMap[33].length; i++) {
            indexMap[33][i] = count + 126;
            count++;
        }
        indexMap[73] = new int[2];
        indexMap[73][1] = count + 126;
        count++;
        indexMap[6] = new int[2];
        indexMap[6][1] = count + 126;
        count++;
        indexMap[9] = new int[2];
        indexMap[9][1] = count + 126;
        count++;
        indexMap[8] = new int[3];
        indexMap[8][1] = count + 126;
        count++;
        indexMap[8][2] = count + 126;
        // count is 15 at this point, after ids 126 through 140, and one more is added, so
        // imageCount becomes 126 + 16 = 142.
        return count + 1;
    }

    /**
     * Turns a slot id of 126 or more back into the packed form loadImage takes, base id in the low
     * bits and column in bits 24-31; ids below 126 come back unchanged and unknown ids give -1.
     * Example: 129 is indexMap[33][2], so the result is 33 | (2 << 24). A column index of 0 or
     * more is tried first in each row; -1 skips that test and scans all columns.
     */
    private static int findMapped(int id, int index) {
        if (id < 126) {
            return id;
        }
        for (int i = 0; i < 126; i++) {
            if (indexMap[i] != null && index < indexMap[i].length) {
                if (index >= 0 && id == indexMap[i][index]) {
                    return i | (index << 24);
                }
                for (int j = 1; j < indexMap[i].length; j++) {
                    if (indexMap[i][j] == id) {
                        return i | (j << 24);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Decodes a gfx.res image into its slot. A sub-index in bits 16-23 is dropped, since all
     * frames of an image share one Image; a variant in bits 24-31 stores the base entry's image in
     * the variant's slot, and a slot id of 126 or more is first turned back into that packed form.
     */
    public static void loadImage(int id) {
        int originalID = id;
        int sub_image_index = 0;
        if ((16711680 & id) != 0) {
            id &= -16711681;
        }
        // Bits 24-31 select an alternate slot through indexMap; after extraction id keeps only the
        // low 24 bits, so it names the base entry in gfx.res.
        if ((-16777216 & id) != 0) {
            sub_image_index = (-16777216 & id) >> 24;
            id &= 16777215;
        }
        if (id >= 126) {
            loadImage(findMapped(id, -1));
            return;
        }
        // The PNG bytes are needed only while decoding, so the cached copy is dropped at once.
        byte[] png_data = getEntry((byte) 2, id);
        cache[2][id] = null;
        // A frame table read once for the base id is shared with each variant slot below.
        if (PngDecoder.hasFrameTable(png_data)) {
            if (imageData[id] == null) {
                imageData[id] = PngDecoder.readFrameTable(png_data, 0, png_data.length);
            }
        }
        if (sub_image_index > 0) {
            int baseId = id;
            // The variant's own slot id from indexMap replaces id, so the Image is stored under the
            // mapped id while png_data still comes from the base entry.
            id = indexMap[baseId][sub_image_index];
            if (imageData[baseId] != null) {
                imageData[id] = imageData[baseId];
            }
        }
        if (anyFlag(id)) {
            images[id] = PngDecoder.loadImage(png_data, 0, png_data.length, sub_image_index);
        } else {
            images[id] = PngDecoder.loadImage(png_data, 0, png_data.length, sub_image_index);
        }
        // font becomes the position of originalID, flag bits included, in BitmapFont.fontImageIds.
        if (PngDecoder.hasFontTable(png_data)) {
            int font = 0;
            while (font < BitmapFont.fontImageIds.length && originalID != BitmapFont.fontImageIds[font]) {
                font++;
            }
            BitmapFont.loadTable(PngDecoder.readFontTable(png_data, 0, png_data.length), font, 0);
        }
    }

    /**
     * Loads the image of font fontIndex (BitmapFont.fontImageIds) now, with its glyph table, so
     * texts can be measured and drawn before loadNextImage comes to it.
     */
    public static void loadImagePack(int fontIndex) {
        if (!hasImage(BitmapFont.fontImageIds[fontIndex])) {
            loadImage(BitmapFont.fontImageIds[fontIndex]);
        }
    }

    /**
     * Frees a slot's Image and frame table, decoding the id as getImage does; a variant's slot
     * shares the base frame table, so the base slot keeps its own.
     */
    public static void releaseImage(int id) {
        if ((16711680 & id) != 0) {
            id &= -16711681;
        }
        if ((-16777216 & id) != 0) {
            id = indexMap[id & 16777215][(-16777216 & id) >> 24];
        }
        images[id] = null;
        imageData[id] = null;
    }

    /**
     * Strips the sub-index and follows a variant to its slot: packSprite(33, -1, 2) = 33 | (2 <<
     * 24) reads images[129]. A slot not loaded gives null.
     */
    public static Image getImage(int id) {
        if ((16711680 & id) != 0) {
            id &= -16711681;
        }
        if ((-16777216 & id) != 0) {
            id = indexMap[id & 16777215][(-16777216 & id) >> 24];
        }
        return images[id];
    }

    private static boolean hasImage(int id) {
        if ((16711680 & id) != 0) {
            id &= -16711681;
        }
        if ((-16777216 & id) != 0) {
            id = indexMap[id & 16777215][(-16777216 & id) >> 24];
        }
        if (images[id] != null) {
            return true;
        }
        return false;
    }

    /**
     * A sprite with a sub-index is measured by that frame of its frame table; otherwise by the
     * loaded Image, or, with none loaded, by PngDecoder.readWidth on the gfx.res bytes, which
     * getEntry then leaves cached.
     */
    public static int getImageWidth(int id) {
        if ((16711680 & id) != 0) {
            return tileWidth(spriteIndex(id), spriteSub(id));
        }
        if ((-16777216 & id) != 0) {
            id = indexMap[id & 16777215][(-16777216 & id) >> 24];
        }
        if (images[id] != null) {
            return images[id].getWidth();
        }
        return PngDecoder.readWidth(getEntry((byte) 2, id), 0);
    }

    /**
     * Same order of sources as getImageWidth, for heights.
     */
    public static int getImageHeight(int id) {
        if ((16711680 & id) != 0) {
            return tileHeight(spriteIndex(id), spriteSub(id));
        }
        if ((-16777216 & id) != 0) {
            id = indexMap[id & 16777215][(-16777216 & id) >> 24];
        }
        if (images[id] != null) {
            return images[id].getHeight();
        }
        return PngDecoder.readHeight(getEntry((byte) 2, id), 0);
    }

    /**
     * imageData[sprite] must be loaded, which loadImage does for a PNG that has a frame table.
     */
    public static int tileWidth(int sprite, int sub) {
        return PngDecoder.getTileWidth(imageData[sprite][sub]);
    }

    public static int tileHeight(int sprite, int sub) {
        return PngDecoder.getTileHeight(imageData[sprite][sub]);
    }

    public static int spriteIndex(int id) {
        return 65535 & id;
    }

    /**
     * Bits 16-23 hold sub-index + 1, so 0 there gives -1, meaning none.
     */
    public static int spriteSub(int id) {
        return ((16711680 & id) >> 16) - 1;
    }

    /**
     * The shift keeps the sign, so a top byte of 128 or more comes out negative.
     */
    public static int spriteExtra(int id) {
        return (-16777216 & id) >> 24;
    }

    /**
     * Example: packSprite(5, 2, 1) = 5 | (3 << 16) | (1 << 24) = 16973829, and spriteIndex,
     * spriteSub and spriteExtra give back 5, 2 and 1. baseId is not masked, so it must stay below
     * 65536 to keep clear of the sub-index byte.
     */
    public static int packSprite(int baseId, int subIndex, int variant) {
        return baseId | (((subIndex + 1) << 16) & 16711680) | ((variant << 24) & -16777216);
    }

    /**
     * Records that an image is used with a sub-index (-1 for none); a new row is sized 1 for none,
     * 16 for an index below 16, otherwise twice the index.
     */
    private static void markFlag(int startImage, int subIndex) {
        if (flagged[startImage] == null) {
            if (subIndex < 0) {
                flagged[startImage] = new boolean[1];
            } else if (subIndex < 16) {
                flagged[startImage] = new boolean[16];
            } else {
                flagged[startImage] = new boolean[(subIndex * 2)];
            }
        }
        // The array is grown to twice the needed size when index + 1 would reach its end, so slot
        // subIndex + 1 always fits; slot 0 stands for no index.
        if (subIndex + 1 >= flagged[startImage].length) {
            // Example: a row made for -1 has length 1; marking 3 next gives 4 >= 1, so it grows to
            // 8 with slot 0 copied over.
            boolean[] old_index_arr = flagged[startImage];
            flagged[startImage] = new boolean[((subIndex + 1) * 2)];
            System.arraycopy(old_index_arr, 0, flagged[startImage], 0, old_index_arr.length);
        }
        // Indexes below -1 are clamped so they also land in slot 0.
        if (subIndex < -1) {
            subIndex = -1;
        }
        flagged[startImage][subIndex + 1] = true;
    }

    /**
     * True once markFlag has set any slot of this image's row.
     */
    private static boolean anyFlag(int startImage) {
        if (flagged[startImage] == null) {
            return false;
        }
        for (int j = 0; j < flagged[startImage].length; j++) {
            if (flagged[startImage][j]) {
                return true;
            }
        }
        return false;
    }

    /**
     * With a sub-index, drawFrames draws that frame of the shared Image; otherwise the whole image
     * is drawn with anchor 20, Graphics.TOP | Graphics.LEFT.
     */
    public static void drawSprite(Graphics g, int id, int drawX, int drawY) {
        if ((16711680 & id) != 0) {
            PngDecoder.drawFrames(g, getImage(id), imageData[spriteIndex(id)][spriteSub(id)], drawX, drawY);
            return;
        }
        g.drawImage(getImage(id), drawX, drawY, 20);
    }

    /**
     * Reads txt.res entries, loading one through getEntry if start-up has not cached it.
     */
    public static String getString(int index) {
        return Text.fromBytes(getEntry((byte) 3, index));
    }

    public static byte[] getBytes(int index) {
        return getEntry((byte) 3, index);
    }

    public static int frameCount(int anim) {
        return frameData[anim].length;
    }

    /**
     * Returns the frame's third header value, which loadStep(0) read as its packet count; a null
     * frame gives 0.
     */
    public static int frameSize(int spriteID, int frameIdx) {
        if (frameData[spriteID][frameIdx] == null) {
            return 0;
        }
        return frameData[spriteID][frameIdx][2];
    }

    public static Widget buildWidget(int[] values) {
        return buildOrUpdateWidget(null, values);
    }

    public static boolean applyWidget(Widget widget, int[] values) {
        if (buildOrUpdateWidget(widget, values) != null) {
            return true;
        }
        return false;
    }

    /**
     * widgetData holds type, x and y first and the layer last, with type-specific values between.
     * With widget null a new one is built; otherwise the given one, which must be of the class its
     * type builds, is updated, and a refused update makes the result null. The layer is set even
     * when the update is refused.
     */
    private static Widget buildOrUpdateWidget(Widget widget, int[] widgetData) {
        Widget result = widget;
        byte widgetType = (byte) widgetData[0];
        short x = (short) widgetData[1];
        short y = (short) widgetData[2];
        byte layer = (byte) widgetData[widgetData.length - 1];
        boolean done = true;
        switch (widgetType) {
            case 0:
            case 1:
            case 7: {
                // Types 0, 1 and 7 are sprites: value 3 is the image id, value 4 the sub-index
                // (negative for none), value 5 the draw mode for types 1 and 7, and value 6 the
                // variant for type 7.
                int spriteCode = widgetData[3];
                byte subIndex = (byte) widgetData[4];
                if (subIndex >= 0) {
                    // The sub-index is packed as subIndex + 1 in bits 16-23, the same as
                    // packSprite; a negative subIndex leaves a plain image id.
                    spriteCode |= ((subIndex + 1) << 16) & 16711680;
                }
                byte drawMode = -1;
                if (widgetType != 0) {
                    drawMode = (byte) widgetData[5];
                }
                if (widgetType == 7) {
                    // The variant goes to bits 24-31 as in packSprite. Example: values {7, x, y,
                    // 33, -1, m, 2, layer} give code 33 | (2 << 24), drawn from slot 129.
                    spriteCode |= (widgetData[6] << 24) & -16777216;
                }
                if (result == null) {
                    result = new SpriteItem(x, y, spriteCode, drawMode);
                    break;
                } else if (!((SpriteItem) result).setSprite(x, y, spriteCode, drawMode)) {
                    done = false;
                    break;
                } else {
                    break;
                }
            }
            case 2: {
                short w = (short) widgetData[3];
                short h = (short) widgetData[4];
                if (result == null) {
                    result = new FillWidget(x, y, w, h, 16711935);
                    break;
                } else if (!((FillWidget) result).setGeometry(x, y, w, h, 16711935)) {
                    done = false;
                    break;
                } else {
                    break;
                }
            }
            // Type 3 takes width and height as values 3 and 4, as type 2 does, and adds font and
            // alignment as values 5 and 6.
            case 3: {
                short w = (short) widgetData[3];
                short h = (short) widgetData[4];
                byte font = (byte) widgetData[5];
                byte align = (byte) widgetData[6];
                if (result == null) {
                    result = new ScrollText(x, y, w, h, -1, font, align);
                    break;
                } else if (!((ScrollText) result).setLayout(x, y, w, h, -1, font, align)) {
                    done = false;
                    break;
                } else {
                    break;
                }
            }
            default:
                break;
        }
        result.layer = layer;
        if (done) {
            return result;
        }
        return null;
    }

    /**
     * Groups types as buildOrUpdateWidget does: 0, 1 and 7 together, then 2, then 3; any other
     * type gives -1.
     */
    public static int widgetKindFor(int type) {
        switch (type) {
            case 0:
            case 1:
            case 7:
                return 3;
            case 2:
                return 4;
            case 3:
                return 5;
            default:
                return -1;
        }
    }

    /**
     * Decodes one packet of a frame into its field values. Packets have no index, so the walk
     * starts after the 3 header values and skips earlier packets by size, then decodes either the
     * inline record or the flatData record a reference names.
     */
    public static int[] decodeEntry(int anim, int frame, int packet) {
        short key_event = -1;
        int bit_pos = 3;
        for (int skipped = 0; skipped < packet; skipped++) {
            // Steps past the packets before this one: a reference packet is always 3 bytes, and
            // an inline one is typeSizes of its type.
            if ((frameData[anim][frame][bit_pos] & 128) != 0) {
                bit_pos += 3;
            } else {
                bit_pos += typeSizes[frameData[anim][frame][bit_pos] >> 4];
            }
        }
        int type;
        short[] field_values;
        // Reference packet: the low 7 bits of its first byte and its second byte form a record
        // number, and its third byte replaces the last field. Example: bytes 0x81, 0x02, 0x05 name
        // record (1 << 8) | 2 = 258, with 5 as the last value.
        if ((frameData[anim][frame][bit_pos] & 128) != 0) {
            int high_bits = frameData[anim][frame][bit_pos] & -129;
            bit_pos++;
            int flat_pos = 0;
            int recordNumber = (high_bits << 8) | ((frameData[anim][frame][bit_pos]) & 255);
            int i = 0;
            // flatData has no index either, so earlier records are skipped by their type sizes,
            // one step per record.
            while (i < recordNumber) {
                flat_pos += typeSizes[flatData[flat_pos] >> 4];
                i++;
            }
            type = flatData[flat_pos] >> 4;
            field_values = new short[typeSizes[type]];
            System.arraycopy(flatData, flat_pos, field_values, 0, field_values.length);
            bit_pos++;
            key_event = frameData[anim][frame][bit_pos];
        } else {
            type = frameData[anim][frame][bit_pos] >> 4;
            field_values = new short[typeSizes[type]];
            System.arraycopy(frameData[anim][frame], bit_pos, field_values, 0, field_values.length);
        }
        // Only types 0, 1, 2, 3 and 7 are decoded; decodeFields gives null for any other type.
        int[] result = decodeFields(field_values, type);
        if (key_event != -1) {
            result[result.length - 1] = key_event;
        }
        return result;
    }

    /**
     * Moves a stream with a zero-length read only when it is not already at offset; on failure
     * positions keeps its old value.
     */
    private static void seekStream(byte kind, int offset) {
        if (positions[kind] != offset) {
            try {
                streams[kind].readAt(offset, new byte[0]);
                positions[kind] = offset;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads a resource's entry table: a 2-byte count, low byte first, then that many 4-byte
     * offsets relative to the data after the table. Nothing is read when the table is already
     * loaded.
     */
    public static void loadOffsets(int kind) {
        if (offsetTables[kind] == null) {
            int close_res = 0;
            try {
                if (streams[kind] == null) {
                    close_res = 1;
                    openResource(kind);
                }
                int record_count = ((streams[kind].readByte() & 255) + ((streams[kind].readByte() & 255) << 8));
                offsetTables[kind] = new int[record_count];
                byte[] offsetTable = new byte[(4 * record_count)];
                streams[kind].readAt(-1, offsetTable);
                int entry;
                // Data starts after the 2 count bytes and the table. Example: 6 entries give 2 +
                // 24 = 26, so a table value of 100 becomes offset 126.
                int dataStart = entry = 2 + (4 * record_count);
                for (entry = 0; entry < record_count; entry++) {
                    offsetTables[kind][entry] = dataStart + ByteReader.readIntAt(offsetTable, entry * 4, false);
                }
                // The stream now stands at the end of the table, which is where the data starts.
                positions[kind] = dataStart;
            } catch (Exception e) {
            }
            if (close_res != 0) {
                closeResource(kind);
            }
        }
    }

    /**
     * Reads one entry into the cache, or with index -1 every entry in order, after which the
     * offset table is dropped so a later call rebuilds it. The offset table must be loaded, and
     * the stream open unless it has to be reopened to go back.
     */
    public static void loadEntries(byte kind, int index) {
        if (cache[kind] == null) {
            cache[kind] = new byte[offsetTables[kind].length - 1][];
        }
        boolean load_all = false;
        if (index == -1) {
            load_all = true;
            index = 0;
        }
        if (index < cache[kind].length) {
            do {
                // An entry's size is the gap to the next offset; a failed read leaves this
                // zero-filled array cached.
                cache[kind][index] = new byte[(offsetTables[kind][index + 1] - offsetTables[kind][index])];
                // An entry before the current position is reached by reopening the stream, which
                // openResource pairs with position 0.
                if (positions[kind] > offsetTables[kind][index]) {
                    closeResource(kind);
                    openResource(kind);
                }
                try {
                    streams[kind].readAt(offsetTables[kind][index], cache[kind][index]);
                } catch (IOException e) {
                }
                positions[kind] = offsetTables[kind][index + 1];
                index++;
                if (index >= cache[kind].length) {
                    break;
                }
            } while (load_all);
        }
        if (load_all) {
            offsetTables[kind] = null;
        }
    }

    /**
     * Splits a record into fields of fixed bit widths per type, the 4-bit type first and a 6-bit
     * field last; the widths add up to 48 bits for types 0 and 2 and 56 bits for types 1, 3 and 7,
     * so those records span 6 or 7 bytes.
     */
    private static int[] decodeFields(short[] fields, int type) {
        int[] field_values = null;
        switch (type) {
            case 0:
                field_values = new int[6];
                field_values[0] = ByteReader.readBitsShort(4, fields, 0);
                field_values[1] = ByteReader.readBitsShort(10, fields, 4);
                field_values[2] = ByteReader.readBitsShort(10, fields, 14);
                field_values[3] = ByteReader.readBitsShort(10, fields, 24);
                field_values[4] = ByteReader.readBitsShort(8, fields, 34);
                field_values[5] = ByteReader.readBitsShort(6, fields, 42);
                break;
            case 1:
                field_values = new int[7];
                field_values[0] = ByteReader.readBitsShort(4, fields, 0);
                field_values[1] = ByteReader.readBitsShort(10, fields, 4);
                field_values[2] = ByteReader.readBitsShort(10, fields, 14);
                field_values[3] = ByteReader.readBitsShort(10, fields, 24);
                field_values[4] = ByteReader.readBitsShort(8, fields, 34);
                field_values[5] = ByteReader.readBitsShort(8, fields, 42);
                field_values[6] = ByteReader.readBitsShort(6, fields, 50);
                break;
            case 2:
                field_values = new int[6];
                field_values[0] = ByteReader.readBitsShort(4, fields, 0);
                field_values[1] = ByteReader.readBitsShort(10, fields, 4);
                field_values[2] = ByteReader.readBitsShort(10, fields, 14);
                field_values[3] = ByteReader.readBitsShort(9, fields, 24);
                field_values[4] = ByteReader.readBitsShort(9, fields, 33);
                field_values[5] = ByteReader.readBitsShort(6, fields, 42);
                break;
            case 3:
                field_values = new int[8];
                field_values[0] = ByteReader.readBitsShort(4, fields, 0);
                field_values[1] = ByteReader.readBitsShort(10, fields, 4);
                field_values[2] = ByteReader.readBitsShort(10, fields, 14);
                field_values[3] = ByteReader.readBitsShort(9, fields, 24);
                field_values[4] = ByteReader.readBitsShort(9, fields, 33);
                field_values[5] = ByteReader.readBitsShort(5, fields, 42);
                field_values[6] = ByteReader.readBitsShort(3, fields, 47);
                field_values[7] = ByteReader.readBitsShort(6, fields, 50);
                break;
            case 7:
                field_values = new int[8];
                field_values[0] = ByteReader.readBitsShort(4, fields, 0);
                field_values[1] = ByteReader.readBitsShort(9, fields, 4);
                field_values[2] = ByteReader.readBitsShort(9, fields, 13);
                field_values[3] = ByteReader.readBitsShort(9, fields, 22);
                field_values[4] = ByteReader.readBitsShort(7, fields, 31);
                field_values[5] = ByteReader.readBitsShort(8, fields, 38);
                field_values[6] = ByteReader.readBitsShort(4, fields, 46);
                field_values[7] = ByteReader.readBitsShort(6, fields, 50);
                break;
        }
        return field_values;
    }

    /**
     * Reads fsm.res as one block: 2 length bytes, low byte first, then that many bytes into
     * rawData, closing the stream afterwards.
     */
    public static void loadRawBlock() {
        openResource(4);
        try {
            rawData = new byte[(((short) streams[4].readByte()) | ((short) (streams[4].readByte() << 8)))];
            streams[4].readAt(-1, rawData);
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeResource(4);
    }

    /**
     * Cuts rawData into records by their flags: bit 7 adds a 2-byte parent record number, bit 0 a
     * count byte and that many bytes, bit 1 a 2-byte count and 3 bytes per item. Example: flags
     * 0x83 with 2 bytes and 1 item give 1 + 2 + 1 + 2 + 2 + 3 = 11 bytes.
     */
    public static void parseRecords() {
        int pos = 0;
        short recordCount = ByteReader.readShort(rawData, 0);
        pos += 2;
        records = new byte[recordCount][];
        for (int j = 0; j < recordCount; j++) {
            int start = pos;
            byte flags = rawData[pos++];
            if ((flags & 128) != 0) {
                pos += 2;
            }
            if ((flags & 1) != 0) {
                byte byteCount = rawData[pos++];
                pos += byteCount;
            }
            if ((flags & 2) != 0) {
                short itemCount = ByteReader.readShort(rawData, pos);
                pos += 2;
                pos += itemCount * 3;
            }
            int length = pos - start;
            records[j] = new byte[length];
            System.arraycopy(rawData, start, records[j], 0, length);
        }
        // rawData is freed, so parseRecords runs once per loadRawBlock.
        rawData = null;
    }

    /**
     * Reads one part of a record by mode: 2 gives the flags, 3 the parent record number, 0 the
     * byte list and 1 the image ids. A part the flags leave out gives an empty array, which for
     * mode 3 ends refreshFlags' walk up the parents.
     */
    public static short[] readRecord(int recordIndex, int mode) {
        short flags = (short) records[recordIndex][0];
        if (mode == 2) {
            return new short[]{flags};
        }
        int pos = 1;
        if ((flags & 128) != 0) {
            if (mode == 3) {
                short[] parent = new short[1];
                parent[0] = ByteReader.readShort(records[recordIndex], 1);
                return parent;
            }
            pos += 2;
        }
        if ((flags & 1) != 0) {
            int index_count = records[recordIndex][pos];
            pos++;
            if (mode == 0) {
                short[] bytes = new short[index_count];
                for (int j = 0; j < index_count; j++) {
                    bytes[j] = (short) records[recordIndex][pos + j];
                }
                return bytes;
            }
            pos += index_count;
        }
        if ((flags & 2) != 0) {
            int j;
            short trigger_count = ByteReader.readShort(records[recordIndex], pos);
            pos += 2;
            if (mode == 1) {
                short[] ids = new short[trigger_count];
                for (j = 0; j < trigger_count; j++) {
                    ids[j] = ByteReader.readShort(records[recordIndex], (pos + (3 * j)));
                    // A variant above 0 swaps the base id for its indexMap slot, so marks and
                    // hasImage work on slot ids.
                    byte variant = records[recordIndex][(pos + (3 * j)) + 2];
                    if (variant > 0) {
                        ids[j] = (short) indexMap[ids[j]][variant];
                    }
                }
                return ids;
            }
        }
        return new short[0];
    }

    /**
     * Marks the images a screen needs, those of record 0, of root and of each parent up its chain,
     * then releases each loaded image left unmarked unless root's flag bit 2 keeps all. Returns
     * true when some marked image is not loaded yet.
     */
    public static boolean refreshFlags(short root) {
        int key_j;
        boolean ret = false;
        boolean keep_all = false;
        if ((readRecord(root, 2)[0] & 4) != 0) {
            keep_all = true;
        }
        for (key_j = 0; key_j < marks.length; key_j++) {
            marks[key_j] = 0;
        }
        short[] ids = readRecord(0, 1);
        for (key_j = 0; key_j < ids.length; key_j++) {
            marks[ids[key_j] >> 5] = marks[ids[key_j] >> 5] | (1 << (ids[key_j] & 31));
        }
        ids = readRecord(root, 1);
        for (key_j = 0; key_j < ids.length; key_j++) {
            marks[ids[key_j] >> 5] = marks[ids[key_j] >> 5] | (1 << (ids[key_j] & 31));
        }
        for (short[] parent = readRecord(root, 3); parent.length > 0; parent = readRecord(parent[0], 3)) {
            ids = readRecord(parent[0], 1);
            for (key_j = 0; key_j < ids.length; key_j++) {
                marks[ids[key_j] >> 5] = marks[ids[key_j] >> 5] | (1 << (ids[key_j] & 31));
            }
        }
        // Only a loaded, unmarked image with keep_all off is released; every other id takes the
        // first branch, where ret is checked.
        for (key_j = 0; key_j < imageCount; key_j++) {
            if (keep_all || !hasImage(key_j) || (marks[key_j >> 5] & (1 << (key_j & 31))) != 0) {
                if (!ret && !hasImage(key_j) && (marks[key_j >> 5] & (1 << (key_j & 31))) != 0) {
                    ret = true;
                }
            } else {
                releaseImage(key_j);
            }
        }
        return ret;
    }

    /**
     * Clears the marks of images already loaded, so the marks left are exactly those loadNextImage
     * must load, and counts them in pendingCount.
     */
    public static void pruneMarks() {
        scanPos = 0;
        pendingCount = 0;
        loadedCount = 0;
        for (int key_j = 0; key_j < imageCount; key_j++) {
            if ((marks[key_j >> 5] & (1 << (key_j & 31))) != 0) {
                if (!hasImage(key_j)) {
                    pendingCount = (short) (pendingCount + 1);
                } else {
                    marks[key_j >> 5] = marks[key_j >> 5] & (~(1 << (key_j & 31)));
                }
            }
        }
    }

    /**
     * Loads the next marked image from scanPos, one per call, and returns false once pendingCount
     * images have been taken, so a caller can spread loading over frames. pruneMarks must run
     * first; the scan stays in range because pendingCount matches the marks left.
     */
    public static boolean loadNextImage() {
        if (loadedCount == pendingCount) {
            return false;
        }
        while ((marks[scanPos >> 5] & (1 << (scanPos & 31))) == 0) {
            scanPos = (short) (scanPos + 1);
        }
        if (!hasImage(scanPos)) {
            loadImage(scanPos);
        }
        scanPos = (short) (scanPos + 1);
        loadedCount = (short) (loadedCount + 1);
        return true;
    }

    /**
     * Reads the map.res header: a count of main blocks, a byte one less than the number of
     * sub-block offsets, then both offset tables. Example: bytes 3 and 4 give 3 main blocks and 5
     * offsets for 4 sub-blocks, a 32-byte table and data from 34.
     */
    private static void loadMapOffsets() {
        try {
            boolean close_resource = false;
            if (streams[5] == null) {
                close_resource = true;
                openResource(5);
            }
            byte count = (byte) streams[5].readByte();
            byte count_2nd = (byte) (streams[5].readByte() + 1);
            byte[] tmp_off_tab = new byte[((count + count_2nd) * 4)];
            streams[5].readAt(-1, tmp_off_tab);
            int off = (2 + ((count + count_2nd) * 4));
            offsetTables[5] = new int[count + 1];
            for (int j = 0; j < count; j++) {
                offsetTables[5][j] = off + ByteReader.readIntAt(tmp_off_tab, j * 4, true);
            }
            subOffsets = new int[count_2nd];
            for (int j = 0; j < count_2nd; j++) {
                subOffsets[j] = off + ByteReader.readIntAt(tmp_off_tab, (j * 4) + (count * 4), true);
            }
            // Main blocks come before the sub-blocks, so the last main block ends where the first
            // sub-block starts.
            offsetTables[5][count] = subOffsets[0];
            positions[5] = off;
            if (close_resource) {
                closeResource(5);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads main block index with the sub-block its first byte names, or with -1 the first three
     * main blocks and every sub-block. A block already cached is left alone, so its sub-block's
     * count is not raised twice.
     */
    public static void loadMapLevel(int index) {
        if (index < 0 || cache[5] == null || cache[5][index] == null) {
            try {
                boolean close_resource = false;
                if (streams[5] == null) {
                    openResource(5);
                    close_resource = true;
                }
                if (offsetTables[5] == null) {
                    loadMapOffsets();
                }
                if (cache[5] == null) {
                    cache[5] = new byte[(offsetTables[5].length - 1)][];
                    // The last sub offset is an end marker, so there is one sub-block fewer than
                    // offsets.
                    subData = new byte[(subOffsets.length - 1)][];
                    subRefs = new byte[subData.length];
                }
                int j;
                if (index != -1) {
                    loadEntries((byte) 5, index);
                    j = cache[5][index][0];
                    loadSub(j);
                    // Each main block holds one reference to the sub-block named by its first
                    // byte, and releaseMapLevel drops it again; a sub-block is freed only when
                    // its count reaches zero.
                    subRefs[j] = (byte) (subRefs[j] + 1);
                } else {
                    for (j = 0; j < 3; j++) {
                        if (cache[5][j] == null) {
                            loadEntries((byte) 5, j);
                        }
                    }
                    for (j = 0; j < subData.length; j++) {
                        loadSub(j);
                        subRefs[j] = (byte) (subRefs[j] + 1);
                    }
                }
                if (close_resource) {
                    closeResource(5);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads a sub-block once, seeking to its offset and reading up to the next one.
     */
    private static void loadSub(int index) {
        if (subData[index] == null) {
            try {
                seekStream((byte) 5, subOffsets[index]);
                subData[index] = new byte[(subOffsets[index + 1] - subOffsets[index])];
                streams[5].readAt(-1, subData[index]);
                positions[5] = subOffsets[index + 1];
            } catch (Exception e) {
            }
        }
    }

    /**
     * Undoes loadMapLevel: one block gives back its sub-block reference, while -1 drops the first
     * three main blocks and every sub-block with all counts zeroed. Nothing happens before the
     * first load.
     */
    public static void releaseMapLevel(int index) {
        if (cache[5] == null) {
            return;
        }
        if (index >= 0 && cache[5][index] == null) {
            return;
        }
        int j;
        if (index != -1) {
            releaseSub(cache[5][index][0]);
            cache[5][index] = null;
            return;
        }
        for (j = 0; j < 3; j++) {
            if (cache[5][j] != null) {
                cache[5][j] = null;
            }
        }
        for (j = 0; j < subData.length; j++) {
            subRefs[j] = 0;
            if (subData[j] != null) {
                subData[j] = null;
            }
        }
    }

    /**
     * Only a loaded sub-block is counted down, and it is freed when no cached block uses it.
     */
    private static void releaseSub(int index) {
        if (subData[index] != null) {
            subRefs[index] = (byte) (subRefs[index] - 1);
            if (subRefs[index] == 0) {
                subData[index] = null;
            }
        }
    }

    /**
     * Returns a main block only while loadMapLevel has it cached, else null.
     */
    public static byte[] getMapLevel(int index) {
        if (cache[5] != null && cache[5][index] != null) {
            return cache[5][index];
        }
        return null;
    }

    public static byte[] getSub(int index) {
        return subData[index];
    }
}
