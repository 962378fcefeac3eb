/*
 * Holds a mutable integer rectangle used to read, combine and apply Graphics clip areas. A caller
 * can capture the current clip (constructor or setFromClip), narrow it with intersectWith, widen
 * it with union, and write it back with applyClip or clipTo. Most methods change this instance in
 * place, so a caller that needs the old bounds takes a copy first.
 */
import javax.microedition.lcdui.Graphics;

public final class ClipRect {
    public int x;
    public int y;
    public int width;
    public int height;

    public ClipRect(int x, int y, int width, int height) {
        this.y = y;
        this.x = x;
        this.width = width;
        this.height = height;
    }

    public ClipRect(ClipRect other) {
        this.y = other.y;
        this.x = other.x;
        this.width = other.width;
        this.height = other.height;
    }

    public ClipRect(Graphics graphics) {
        this.x = graphics.getClipX();
        this.y = graphics.getClipY();
        this.width = graphics.getClipWidth();
        this.height = graphics.getClipHeight();
    }

    public final ClipRect copy() {
        return new ClipRect(this);
    }

    public final void translate(int dx, int dy) {
        if (dx != 0) {
            this.x += dx;
        }
        if (dy != 0) {
            this.y += dy;
        }
    }

    public final void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Adds to the size with no check, so width or height can become negative, unlike with setSize.
     */
    public final void grow(int dw, int dh) {
        this.width += dw;
        this.height += dh;
    }

    /**
     * A negative argument leaves that dimension unchanged: setSize(-1, 20) changes only the
     * height.
     */
    public final void setSize(int width, int height) {
        if (width >= 0) {
            this.width = width;
        }
        if (height >= 0) {
            this.height = height;
        }
    }

    public final int getMaxX() {
        return this.x + this.width;
    }

    /**
     * A right edge left of x is ignored, so width never turns negative here.
     */
    private void setRight(int right) {
        if (right < this.x) {
            return;
        }
        this.width = right - this.x;
    }

    public final int getMaxY() {
        return this.y + this.height;
    }

    private void setBottom(int bottom) {
        if (bottom < this.y) {
            return;
        }
        this.height = bottom - this.y;
    }

    /**
     * Shrinks to the overlap with other and clamps a negative size to 0. Returns true only for a
     * non-empty area; null returns false and leaves the rectangle as it was. For example,
     * (0,0,10,10) with (5,5,10,10) becomes (5,5,5,5) and returns true, while (0,0,4,4) with
     * (10,0,4,4) ends with width 0 and returns false.
     */
    public final boolean intersectWith(ClipRect other) {
        if (other == null) {
            return false;
        }
        if (this.y < other.y) {
            this.height -= other.y - this.y;
            this.y = other.y;
        }
        if (this.x < other.x) {
            this.width -= other.x - this.x;
            this.x = other.x;
        }
        if (this.y + this.height > other.y + other.height) {
            this.height = other.y + other.height - this.y;
        }
        if (this.x + this.width > other.x + other.width) {
            this.width = other.x + other.width - this.x;
        }
        if (this.height < 0) {
            this.height = 0;
        }
        if (this.width < 0) {
            this.width = 0;
        }
        if (this.width * this.height != 0) {
            return true;
        }
        return false;
    }

    public final void setFrom(ClipRect other) {
        this.x = other.x;
        this.y = other.y;
        this.width = other.width;
        this.height = other.height;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The comparisons are strict, so rectangles that only share an edge do not count: (0,0,5,5)
     * and (5,0,5,5) give false.
     */
    public final boolean intersects(ClipRect other) {
        if (this.y + this.height > other.y && this.y < other.y + other.height && this.x + this.width > other.x && this.x < other.x + other.width) {
            return true;
        }
        return false;
    }

    public final boolean intersectsBounds(int x, int y, int w, int h) {
        if (this.y + this.height > y && this.y < y + h && this.x + this.width > x && this.x < x + w) {
            return true;
        }
        return false;
    }

    /**
     * Grows to the bounding box. It moves the top-left corner first, then setBottom and setRight
     * stretch from the new origin to other's far edges.
     */
    public final void union(ClipRect other) {
        if (this.y > other.y) {
            this.height += this.y - other.y;
            this.y = other.y;
        }
        if (this.x > other.x) {
            this.width += this.x - other.x;
            this.x = other.x;
        }
        if (this.getMaxY() < other.getMaxY()) {
            this.setBottom(other.getMaxY());
        }
        if (this.getMaxX() < other.getMaxX()) {
            this.setRight(other.getMaxX());
        }
    }

    public final void setFromClip(Graphics graphics) {
        this.x = graphics.getClipX();
        this.width = graphics.getClipWidth();
        this.y = graphics.getClipY();
        this.height = graphics.getClipHeight();
    }

    public final void applyClip(Graphics graphics) {
        graphics.setClip(this.x, this.y, this.width, this.height);
    }

    /**
     * Intersects the Graphics clip with this rectangle instead of replacing it as applyClip does.
     * Returns whether any clip area remains; the Graphics clip is changed even when it returns
     * false.
     */
    public final boolean clipTo(Graphics graphics) {
        graphics.clipRect(this.x, this.y, this.width, this.height);
        if (graphics.getClipWidth() * graphics.getClipHeight() != 0) {
            return true;
        }
        return false;
    }

    private void centerHorizontal(ClipRect outer, boolean ignoreOrigin) {
        // With ignoreOrigin set, the offset is measured from 0 rather than outer.x: outer width
        // 100 and width 30 give x = 35.
        this.x = (ignoreOrigin ? 0 : outer.x) + (outer.width - this.width) / 2;
    }

    private void centerVertical(ClipRect outer, boolean ignoreOrigin) {
        this.y = (ignoreOrigin ? 0 : outer.y) + (outer.height - this.height) / 2;
    }

    public final void center(ClipRect outer, boolean ignoreOrigin) {
        this.centerHorizontal(outer, ignoreOrigin);
        this.centerVertical(outer, ignoreOrigin);
    }

    public final boolean sameAs(ClipRect other) {
        if (this.x == other.x && this.y == other.y && this.width == other.width && this.height == other.height) {
            return true;
        }
        return false;
    }
}
