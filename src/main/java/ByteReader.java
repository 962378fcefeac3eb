public final class ByteReader {
    /**
     * Writes the low len bits of val, most significant first, at bit position index. Bit 0 is the
     * top bit of arr[0]. Bits outside the field are left unchanged.
     */
    public static void writeBits(int val, int len, byte[] arr, int index) {
        // Fields up to 9 bits keep plain two's-complement low bits. Wider fields use sign and
        // magnitude, so -5 in 12 bits becomes 0x805.
        if (len > 9 && val < 0) {
            // wide fields store negatives as magnitude with the top bit set
            val = -val | (1 << (len - 1));
        }
        for (int dec = index; dec < index + len; dec++) {
            if ((val & (1 << ((len - 1) - (dec - index)))) != 0) {
                arr[dec >> 3] = (byte) (arr[dec >> 3] | (1 << (7 - (dec & 7))));
            } else {
                arr[dec >> 3] = (byte) (arr[dec >> 3] & ~(1 << (7 - (dec & 7))));
            }
        }
    }

    public static int readBits(int len, byte[] arr, int index) {
        int dec = 0;
        for (int c = index; c < index + len; c++) {
            if ((arr[c >> 3] & (1 << (7 - (c & 7)))) != 0) {
                dec |= 1 << ((len - 1) - (c - index));
            }
        }
        // Mirrors writeBits: 0x805 read as 12 bits gives -5, while a 9-bit field is never
        // sign-adjusted.
        int s = len <= 9 ? dec : (dec & (1 << (len - 1))) != 0 ? -(dec & ~(1 << (len - 1))) : dec;
        return s;
    }

    /**
     * Same layout as readBits, with each short treated as holding 8 bits.
     */
    public static int readBitsShort(int len, short[] arr, int index) {
        int dec = 0;
        for (int c = index; c < index + len; c++) {
            if ((arr[c >> 3] & (1 << (7 - (c & 7)))) != 0) {
                dec |= 1 << ((len - 1) - (c - index));
            }
        }
        int s = len <= 9 ? dec : (dec & (1 << (len - 1))) != 0 ? -(dec & ~(1 << (len - 1))) : dec;
        return s;
    }

    public static int readIntAt(byte[] arr, int index, boolean msb) {
        int c = 0;
        for (int byt = index; byt < index + 4; byt++) {
            // msb true reads big-endian. False reads little-endian.
            c += (arr[byt] & 255) << ((msb ? (3 + index) - byt : byt - index) * 8);
        }
        return c;
    }

    public static byte[] intToBytes(int a) {
        byte[] array = new byte[4];
        for (int i = 3; i >= 0; i--) {
            // Big-endian: array[0] ends up with the most significant byte.
            array[i] = (byte) (255 & a);
            a >>= 8;
        }
        return array;
    }

    public static byte[] shortToBytes(short a) {
        byte[] array = new byte[2];
        array[0] = (byte) ((a >> 8) & 255);
        array[1] = (byte) (a & 255);
        return array;
    }

    public static short readShort(byte[] arr, int index) {
        return (short) ((((short) (arr[index] & 255)) << 8) | ((short) (arr[index + 1] & 255)));
    }

    public static short readShortLittleEndian(byte[] arr, int index) {
        short s = (short) (255 & arr[index]);
        return (short) (s | (arr[index + 1] << 8));
    }
}
