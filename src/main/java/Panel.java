public abstract class Panel extends Widget {
    public abstract void refresh();

    public static void addToCounter(int val) {
        // Every change to the counter also calls ViewStack.markPressed(76).
        PuzzleSession.elapsedTicks += val;
        ViewStack.markPressed(76);
    }

    public Panel(ClipRect rec) {
        super(rec);
    }

    public abstract ClipRect getState();

    public final void applyState() {
        ClipRect rect;
        // A null state means there is nothing to repaint.
        if ((rect = getState()) != null) {
            repaintRegion(rect);
        }
    }
}
