public abstract class Panel extends Widget {
    public abstract void refresh();

    public static void addToRoundScore(int val) {
        // Every change to the round score also calls ViewStack.markPressed(76).
        PuzzleSession.roundScore += val;
        ViewStack.markPressed(76);
    }

    public Panel(ClipRect rec) {
        super(rec);
    }

    public abstract ClipRect step();

    public final void stepAndRepaint() {
        ClipRect rect;
        // A null area means there is nothing to repaint.
        if ((rect = step()) != null) {
            repaintRegion(rect);
        }
    }
}
