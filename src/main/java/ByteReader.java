/**
 * Packs and unpacks integers in byte arrays. Bit fields are written and read most significant bit
 * first, where bit 0 is the top bit of byte 0. Fields wider than 9 bits hold sign-magnitude
 * values, and narrower ones read back unsigned. The remaining methods convert 16- and 32-bit
 * values in big- or little-endian byte order.
 */
public final class ByteReader {
    public static void writeBits(int val, int len, byte[] arr, int index) {
        if (len > 9 && val < 0) {
            // wide fields store negatives as magnitude with the top bit set
            val = -val | (1 << (len - 1));
        }
        // Bit index+k gets bit len-1-k of val, so writeBits(5, 3, arr, 0) sets the top three bits
        // of arr[0] to 101 and leaves the other bits as they were.
        for (int bit = index; bit < index + len; bit++) {
            if ((val & (1 << ((len - 1) - (bit - index)))) != 0) {
                arr[bit >> 3] = (byte) (arr[bit >> 3] | (1 << (7 - (bit & 7))));
            } else {
                arr[bit >> 3] = (byte) (arr[bit >> 3] & ~(1 << (7 - (bit & 7))));
            }
        }
    }

    public static int readBits(int len, byte[] arr, int index) {
        int value = 0;
        for (int bit = index; bit < index + len; bit++) {
            if ((arr[bit >> 3] & (1 << (7 - (bit & 7)))) != 0) {
                value |= 1 << ((len - 1) - (bit - index));
            }
        }
        // Example with len 10: bits 1000000011 have the top bit set, so the result is -3. With len
        // 9, bits 100000011 just give 259.
        return len <= 9 ? value : (value & (1 << (len - 1))) != 0 ? -(value & ~(1 << (len - 1))) : value;
    }

    public static int readBitsShort(int len, short[] arr, int index) {
        int value = 0;
        for (int bit = index; bit < index + len; bit++) {
            // This still addresses 8 bits per element, so only bits 0 to 7 of each short are
            // tested.
            if ((arr[bit >> 3] & (1 << (7 - (bit & 7)))) != 0) {
                value |= 1 << ((len - 1) - (bit - index));
            }
        }
        return len <= 9 ? value : (value & (1 << (len - 1))) != 0 ? -(value & ~(1 << (len - 1))) : value;
    }

    public static int readIntAt(byte[] arr, int index, boolean msb) {
        int value = 0;
        for (int byt = index; byt < index + 4; byt++) {
            // Bytes 01 02 03 04 give 0x01020304 when msb is true and 0x04030201 when false.
            // Masking with 255 stops each byte from sign-extending.
            value += (arr[byt] & 255) << ((msb ? (3 + index) - byt : byt - index) * 8);
        }
        return value;
    }

    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        for (int i = 3; i >= 0; i--) {
            // Big-endian: bytes[0] ends up with the most significant byte.
            bytes[i] = (byte) (255 & value);
            value >>= 8;
        }
        return bytes;
    }

    public static byte[] shortToBytes(short value) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) ((value >> 8) & 255);
        bytes[1] = (byte) (value & 255);
        return bytes;
    }

    public static short readShort(byte[] arr, int index) {
        return (short) (((arr[index] & 255) << 8) | (arr[index + 1] & 255));
    }

    public static short readShortLittleEndian(byte[] arr, int index) {
        short low = (short) (255 & arr[index]);
        return (short) (low | (arr[index + 1] << 8));
    }
}
