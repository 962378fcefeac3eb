/**
 * Collects the screen areas that need painting until the canvas paints them.
 */
public final class RepaintManager {
    public static boolean fullRepaint = true;
    private static ClipRect[] regions = new ClipRect[32];
    private static int count;

    /**
     * More areas than fit are painted as one full repaint.
     */
    public static synchronized void addDirtyRegion(ClipRect area, byte slot, byte priority) {
        // A full repaint covers this area, so dropping it loses nothing.
        if (count == regions.length) {
            fullRepaint = true;
            return;
        }
        regions[count++] = new ClipRect(area);
    }

    public static synchronized ClipRect next() {
        if (count == 0) {
            return null;
        }
        // Areas come out in reverse order of adding.
        ClipRect area = regions[--count];
        regions[count] = null;
        return area;
    }

    public static synchronized void clear() {
        while (count > 0) {
            regions[--count] = null;
        }
    }
}
