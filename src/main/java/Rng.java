/**
 * A static 48-bit linear congruential generator. reseed must run before any draw, because while
 * mask is still zero every step yields zero. nextInt and nextBoolean both draw from nextSeed's
 * upper bits.
 */
public final class Rng {
    public static void reseed() {
        seed = System.currentTimeMillis();
        mask = 281474976710655L;
    }

    // branch-free absolute value
    public static int abs(int x) {
        int mag = x >> 31 & 1;
        int flip = -mag;
        int val = x ^ flip;
        return val + (x >> 31 & 1);
    }

    public static int nextInt(int bound) {
        return (nextSeed() & Integer.MAX_VALUE) % bound;
    }

    public static boolean nextBoolean() {
        return (nextSeed() & 1) == 0;
    }

    // 48-bit linear congruential step
    private static int nextSeed() {
        seed = 25214903917L * seed + 11L & mask;
        return (int) (seed >>> 16);
    }

    public static long seed;
    public static long mask;
}
