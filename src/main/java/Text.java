/**
 * Handles text as byte arrays of single-byte characters. It provides decimal formatting and
 * parsing, comparison, slicing, concatenation, search-and-replace, and ASCII case and letter
 * tests. The case helpers change only A-Z and a-z. The class keeps no state, and array results are
 * either fresh arrays or null, except that replaceSequence can hand back its input.
 */
public final class Text {
    /**
     * Uses the platform default charset, as fromBytes does.
     */
    public static byte[] toBytes(String s) {
        return s.getBytes();
    }

    public static String fromBytes(byte[] bytes) {
        return new String(bytes);
    }

    /**
     * Maps a signed byte to a char from 0 to 255, so -1 becomes char 255.
     */
    public static char byteToChar(byte b) {
        int i = b;
        if (b < 0) {
            i += 256;
        }
        return (char) i;
    }

    public static byte[] formatInt(int value) {
        return formatIntPadded(value, 0);
    }

    /**
     * Digits are built right to left in a 33-byte buffer, then zero-padded to minDigits and given
     * a leading minus sign. So formatIntPadded(-42, 4) gives the bytes of "-0042".
     */
    public static byte[] formatIntPadded(int value, int minDigits) {
        int idx = 33;
        byte[] buf = new byte[33];
        boolean negative = false;
        if (value < 0) {
            negative = true;
            value = -value;
        }
        // The test on idx makes the loop run once for zero, which yields "0".
        while (value > 0 || idx == 33) {
            int last = value % 10;
            value /= 10;
            idx--;
            buf[idx] = (byte) (48 + last);
        }
        while (33 - idx < minDigits) {
            idx--;
            buf[idx] = 48;
        }
        if (negative) {
            idx--;
            buf[idx] = 45;
        }
        byte[] result = new byte[33 - idx];
        System.arraycopy(buf, idx, result, 0, result.length);
        return result;
    }

    /**
     * Adds each byte minus '0', scaled by the power of ten for its distance from the right end. So
     * "305" gives 5 + 0*10 + 3*100 = 305. There is no sign handling, and an empty array gives 0.
     */
    public static int parseDecimal(byte[] str) {
        int sum = 0;
        for (int i = 0; i < str.length; i++) {
            int digit = str[(str.length - i) - 1] - 48;
            for (int p = 0; p < i; p++) {
                digit *= 10;
            }
            sum += digit;
        }
        return sum;
    }

    public static byte[] charToBytes(char c) {
        byte[] ret = {(byte) c};
        return ret;
    }

    /**
     * Lengths are compared first, then bytes from the end. A null argument throws
     * NullPointerException.
     */
    public static boolean contentEquals(byte[] a, byte[] b) {
        int i = a.length;
        if (i - b.length == 0) {
            while (--i >= 0) {
                if (a[i] != b[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * end is exclusive. An empty or out-of-range slice gives null rather than an empty array.
     */
    public static byte[] copyRange(byte[] src, int beg, int end) {
        if (beg >= src.length || end > src.length || beg >= end) {
            return null;
        }
        byte[] ret = new byte[end - beg];
        System.arraycopy(src, beg, ret, 0, end - beg);
        return ret;
    }

    /**
     * A null argument counts as empty. The result is a new array, except that two nulls give null.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        if (a == null && b == null) {
            return null;
        }
        if (a == null) {
            byte[] ret = new byte[b.length];
            System.arraycopy(b, 0, ret, 0, b.length);
            return ret;
        } else if (b == null) {
            byte[] ret = new byte[a.length];
            System.arraycopy(a, 0, ret, 0, a.length);
            return ret;
        } else {
            byte[] ret = new byte[a.length + b.length];
            System.arraycopy(a, 0, ret, 0, a.length);
            System.arraycopy(b, 0, ret, a.length, b.length);
            return ret;
        }
    }

    /**
     * Replaces non-overlapping matches while scanning left to right. With no match, a null
     * argument or an empty find, the source array itself is returned.
     */
    public static byte[] replaceSequence(byte[] source, byte[] find, byte[] replace) {
        if (source == null || find == null || replace == null || find.length == 0) {
            return source;
        }
        byte[] ret = source;
        // At most source.length / find.length matches fit, plus one slot that later holds
        // ret.length as an end marker.
        int[] matchPositions = new int[(source.length / find.length) + 1];
        int matches = 0;
        int index = 0;
        for (int i = 0; i < source.length; i++) {
            if (source[i] == find[index]) {
                index++;
            } else {
                // The search starts again one byte after the start of the partial match.
                i -= index;
                index = 0;
            }
            if (index == find.length) {
                // start of this match in the output array
                matchPositions[matches] = ((i - index) + 1) - (matches * (find.length - replace.length));
                index = 0;
                matches++;
            }
        }
        if (matches > 0) {
            // Example: source "abcab", find "ab" and replace "X" give output match starts 0 and 2
            // in a 3-byte result, which the loop fills with "XcX".
            ret = new byte[source.length - (matches * (find.length - replace.length))];
            matchPositions[matches] = ret.length;
            int match = 0;
            for (int c = 0; c < ret.length; c++) {
                // Moves on past every match whose replacement ends at c; an empty replacement of
                // back-to-back matches ends several at once.
                while (c - matchPositions[match] == replace.length) {
                    match++;
                }
                if (c - matchPositions[match] < replace.length && c - matchPositions[match] >= 0) {
                    ret[c] = replace[c - matchPositions[match]];
                } else {
                    // Bytes outside matches come from source, shifted by the size change of the
                    // matches already passed. In the example above, c = 1 reads source[2].
                    ret[c] = source[c + (match * (find.length - replace.length))];
                }
            }
        }
        return ret;
    }

    private static boolean isUpperAscii(char c) {
        return c >= 'A' && c <= 'Z';
    }

    public static boolean isLowerAscii(char c) {
        return c >= 'a' && c <= 'z';
    }

    /**
     * Subtracting 32 turns a-z into A-Z, and toLowerAscii adds 32 to A-Z. Any other byte comes
     * back unchanged.
     */
    private static byte toUpperAscii(byte ib) {
        char c = (char) (ib & 0xff);
        return isLowerAscii(c) ? (byte) (c - ' ') : ib;
    }

    public static byte toLowerAscii(byte ib) {
        char c = (char) (ib & 0xff);
        return isUpperAscii(c) ? (byte) (c + ' ') : ib;
    }

    /**
     * Tests case-insensitively for a, e, i, o or u by their ASCII codes.
     */
    public static boolean isVowel(byte ib) {
        byte lower = toLowerAscii(ib);
        return lower == 97 || lower == 101 || lower == 105 || lower == 111 || lower == 117;
    }

    public static boolean isLetter(byte ib) {
        return (ib >= 97 && ib <= 122) || (ib >= 65 && ib <= 90);
    }

    public static byte[] toUpperArray(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        byte[] newArr = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            newArr[i] = toUpperAscii(bytes[i]);
        }
        return newArr;
    }
}
