/*
 * Persists the music setting and three PuzzleSession save slots as a single fixed-size byte array
 * in record 1 of a record store. openStore creates that record from the current state when the
 * store is empty, and otherwise calls readRecord, which unpacks the bytes into PuzzleSession's
 * static arrays and MidiPlayer.musicState. setMusicAndSave and writeRecord rebuild the whole array
 * with fillRecord and overwrite record 1. readRecord and fillRecord walk the same fields in the
 * same order and with the same widths. Every field has a fixed width, so an empty slot or field is
 * skipped by jumping over its width. Exceptions are swallowed, which leaves the in-memory state as
 * it was.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStorage {
    private static void resetMusicSetting() {
        musicSetting = 1;
    }

    public static void openStore() {
        try {
            // Passing true creates the store if it does not exist yet. A new store has no records,
            // which leads to the first-time branch below.
            store = RecordStore.openRecordStore("AMANumPow", true);
            if (store.getNumRecords() < 1) {
                // One music-setting byte plus three 515-byte slots = 1546 bytes; reader and writer
                // share these offsets.
                int size = 1 + 515 * 3;
                byte[] data = new byte[size];
                resetMusicSetting();
                fillRecord(data);
                // addRecord on an empty store yields record 1, which readRecord and writeRecord
                // address directly.
                store.addRecord(data, 0, size);
            } else readRecord();
        } catch (Exception e) {
        }
    }

    public static void setMusicAndSave(int state) {
        musicSetting = (byte) state;
        writeRecord();
    }

    // one music-setting byte followed by three slots of 515 bytes each
    private static void readRecord() {
        try {
            byte[] data = store.getRecord(1);
            int index = 0;
            // The setting is pushed straight to the player, so the music state matches the saved
            // value without another call.
            musicSetting = data[index++];
            MidiPlayer.musicState = musicSetting;
            for (int i = 0; i < 3; i++) {
                // A zero first byte marks an inactive slot, as fillRecord writes for slots where
                // isSlotActive is false. The whole 515 bytes are skipped. Slot layout: 10 name, 34
                // saved block, 2 score, 16 best scores, 1 counter, 56 cells, 260 walls, 130
                // entries, 4 mask and 2 flags, totalling 515.
                if (data[index] == 0) index += 515;
                else {
                    byte[] temp = new byte[10];
                    int n = 0;
                    while (n < temp.length && data[index] != 0) temp[n++] = data[index++];
                    PuzzleSession.slotBytes[i] = new byte[n];
                    System.arraycopy(temp, 0, PuzzleSession.slotBytes[i], 0, n);
                    // Jumps past the padding so index lands on the next field whatever the name's
                    // length.
                    index += temp.length - n;
                    // The 34-byte saved block is 30 text bytes, two single bytes and a 2-byte
                    // field. A zero first byte means savedBytes was null when written.
                    if (data[index] == 0) index += 34;
                    else {
                        temp = new byte[30];
                        int t = 0;
                        while (t < temp.length && data[index] != 0) temp[t++] = data[index++];
                        PuzzleSession.savedBytes[i] = new byte[t];
                        System.arraycopy(temp, 0, PuzzleSession.savedBytes[i], 0, t);
                        index += temp.length - t;
                        int[] values = new int[3];
                        // Single bytes are sign-extended into ints, so only values from -128 to
                        // 127 come back as they were written.
                        values[0] = data[index++];
                        values[1] = data[index++];
                        // The top bit of this 2-byte field holds savedFlags, so values[2] keeps
                        // only 15 bits, with the first byte read as the high byte. For example,
                        // 300 with the flag set is stored as 0x81 0x2C and reads back as 300 and
                        // true.
                        values[2] = (data[index] & Byte.MAX_VALUE) << 8 | data[index + 1] & 255;
                        PuzzleSession.savedInts[i] = values;
                        PuzzleSession.savedFlags[i] = (data[index] >> 7 & 1) != 0;
                        index += 2;
                        // Slot hashes are rebuilt only when a saved block exists.
                        PuzzleSession.computeSlotHashes(i);
                    }
                    PuzzleSession.slotScores[i] = ByteReader.readShort(data, index);
                    index += 2;
                    PuzzleSession.slotBestScores[i] = new int[8];
                    for (int t = 0; t < 8; t++) {
                        PuzzleSession.slotBestScores[i][t] = ByteReader.readShort(data, index);
                        index += 2;
                    }
                    PuzzleSession.slotCounter[i] = data[index++];
                    // Each of the 4 cells takes 14 bytes: short, byte, two 4-byte ints and three
                    // bytes, giving 56 in all.
                    PuzzleSession.slotCells[i] = new int[4][7];
                    for (int t = 0; t < PuzzleSession.slotCells[i].length; t++) {
                        PuzzleSession.slotCells[i][t][0] = ByteReader.readShort(data, index);
                        index += 2;
                        PuzzleSession.slotCells[i][t][1] = data[index++];
                        PuzzleSession.slotCells[i][t][2] = ByteReader.readIntAt(data, index, true);
                        index += 4;
                        PuzzleSession.slotCells[i][t][3] = ByteReader.readIntAt(data, index, true);
                        index += 4;
                        PuzzleSession.slotCells[i][t][4] = data[index++];
                        PuzzleSession.slotCells[i][t][5] = data[index++];
                        PuzzleSession.slotCells[i][t][6] = data[index++];
                    }
                    for (int t = 0; t < 2; t++) {
                        short l = ByteReader.readShort(data, index);
                        // Each wall field is 130 bytes: a 2-byte bit count and 128 bytes holding
                        // up to 1024 bits. A count of zero stands for a null array.
                        if (l == 0) index += 130;
                        else {
                            boolean[] bits = new boolean[l];
                            // start is a bit offset, namely the first bit after the 2-byte count.
                            int start = (index + 2) * 8;
                            for (int g = 0; g < bits.length; g++) bits[g] = ByteReader.readBits(1, data, start + g) != 0;
                            PuzzleSession.slotWalls[i][t] = bits;
                            index += 130;
                        }
                    }
                    PuzzleSession.slotDataA[i] = new byte[10][];
                    PuzzleSession.slotDataB[i] = new byte[10][];
                    for (int t = 0; t < 10; t++) {
                        // Each of the 10 entries is 13 bytes: a zero-padded 10-byte name and 3 raw
                        // bytes. A zero first byte leaves both arrays null.
                        if (data[index] == 0) index += 13;
                        else {
                            byte[] chars = new byte[10];
                            int count = 0;
                            while (count < chars.length && data[index] != 0) chars[count++] = data[index++];
                            PuzzleSession.slotDataA[i][t] = new byte[count];
                            System.arraycopy(chars, 0, PuzzleSession.slotDataA[i][t], 0, count);
                            index += chars.length - count;
                            PuzzleSession.slotDataB[i][t] = new byte[3];
                            System.arraycopy(data, index, PuzzleSession.slotDataB[i][t], 0, 3);
                            index += PuzzleSession.slotDataB[i][t].length;
                        }
                    }
                    PuzzleSession.slotMasks[i] = ByteReader.readIntAt(data, index, true);
                    index += 4;
                    PuzzleSession.slotFlags[i] = ByteReader.readShort(data, index);
                    index += 2;
                }
            }
        } catch (Exception e) {
        }
    }

    public static void writeRecord() {
        try {
            // Same total as openStore, so the record keeps one fixed size.
            int size = 1 + 515 * 3;
            byte[] data = new byte[size];
            fillRecord(data);
            store.setRecord(1, data, 0, size);
        } catch (Exception e) {
        }
    }

    /**
     * Assumes data is freshly zeroed: skipped fields and padding rely on those zeros, and
     * writeBits below only sets bits.
     */
    private static void fillRecord(byte[] data) {
        int index = 0;
        byte[] temp;
        int g;
        data[index++] = musicSetting;
        for (int j = 0; j < 3; j++) {
            // Inactive slots write only the zero marker, and the rest of their 515 bytes stay
            // zero.
            if (!PuzzleSession.isSlotActive(j)) {
                data[index] = 0;
                index += 515;
            } else {
                System.arraycopy(PuzzleSession.slotBytes[j], 0, data, index, PuzzleSession.slotBytes[j].length);
                index += PuzzleSession.slotBytes[j].length;
                // Pads the name to 10 bytes; a longer name would shift every later field.
                for (int t = PuzzleSession.slotBytes[j].length; t < 10; t++) data[index++] = 0;
                if (PuzzleSession.savedBytes[j] == null) {
                    data[index] = 0;
                    index += 34;
                } else {
                    System.arraycopy(PuzzleSession.savedBytes[j], 0, data, index, PuzzleSession.savedBytes[j].length);
                    index += PuzzleSession.savedBytes[j].length;
                    for (int t = PuzzleSession.savedBytes[j].length; t < 30; t++) data[index++] = 0;
                    int[] values = PuzzleSession.savedInts[j];
                    data[index++] = (byte) values[0];
                    data[index++] = (byte) values[1];
                    temp = ByteReader.shortToBytes((short) values[2]);
                    System.arraycopy(temp, 0, data, index, 2);
                    // The flag is ORed into the high bit after the 2-byte value is copied in,
                    // matching the mask-and-shift in readRecord.
                    data[index] = (byte) (data[index] | (PuzzleSession.savedFlags[j] ? 1 : 0) << 7);
                    index += 2;
                }
                temp = ByteReader.shortToBytes((short) PuzzleSession.slotScores[j]);
                System.arraycopy(temp, 0, data, index, 2);
                index += 2;
                for (int t = 0; t < 8; t++) {
                    temp = ByteReader.shortToBytes((short) PuzzleSession.slotBestScores[j][t]);
                    System.arraycopy(temp, 0, data, index, 2);
                    index += 2;
                }
                data[index++] = (byte) PuzzleSession.slotCounter[j];
                for (int t = 0; t < PuzzleSession.slotCells[j].length; t++) {
                    temp = ByteReader.shortToBytes((short) PuzzleSession.slotCells[j][t][0]);
                    System.arraycopy(temp, 0, data, index, 2);
                    index += 2;
                    data[index++] = (byte) PuzzleSession.slotCells[j][t][1];
                    temp = ByteReader.intToBytes(PuzzleSession.slotCells[j][t][2]);
                    System.arraycopy(temp, 0, data, index, 4);
                    index += 4;
                    temp = ByteReader.intToBytes(PuzzleSession.slotCells[j][t][3]);
                    System.arraycopy(temp, 0, data, index, 4);
                    index += 4;
                    data[index++] = (byte) PuzzleSession.slotCells[j][t][4];
                    data[index++] = (byte) PuzzleSession.slotCells[j][t][5];
                    data[index++] = (byte) PuzzleSession.slotCells[j][t][6];
                }
                for (int t = 0; t < 2; t++) {
                    // A null wall array writes a zero count, which readRecord treats as absent.
                    if (PuzzleSession.slotWalls[j][t] == null) {
                        data[index] = 0;
                        data[index + 1] = 0;
                        index += 130;
                    } else {
                        temp = ByteReader.shortToBytes((short) PuzzleSession.slotWalls[j][t].length);
                        System.arraycopy(temp, 0, data, index, 2);
                        int start = (index + 2) * 8;
                        for (g = 0; g < PuzzleSession.slotWalls[j][t].length; g++)
                            if (PuzzleSession.slotWalls[j][t][g]) ByteReader.writeBits(1, 1, data, start + g);
                        index += 130;
                    }
                }
                for (int t = 0; t < 10; t++) {
                    // Presence is decided by slotDataB, and slotDataA is copied as the name part
                    // of the entry whenever slotDataB is set.
                    if (PuzzleSession.slotDataB[j][t] == null) {
                        data[index] = 0;
                        index += 13;
                    } else {
                        System.arraycopy(PuzzleSession.slotDataA[j][t], 0, data, index, PuzzleSession.slotDataA[j][t].length);
                        index += PuzzleSession.slotDataA[j][t].length;
                        for (int z = PuzzleSession.slotDataA[j][t].length; z < 10; z++) data[index++] = 0;
                        System.arraycopy(PuzzleSession.slotDataB[j][t], 0, data, index, 3);
                        index += 3;
                    }
                }
                temp = ByteReader.intToBytes(PuzzleSession.slotMasks[j]);
                System.arraycopy(temp, 0, data, index, 4);
                index += 4;
                temp = ByteReader.shortToBytes((short) PuzzleSession.slotFlags[j]);
                System.arraycopy(temp, 0, data, index, 2);
                index += 2;
            }
        }
    }

    public static void closeStore() {
        // Close errors are ignored, and store stays assigned afterwards.
        if (store != null) try {
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        }
    }

    public static RecordStore store;
    public static byte musicSetting;
}
