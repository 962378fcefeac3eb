/*
 * Widget that draws one image: either a caller-supplied Image, or a sprite from Assets chosen by a
 * packed sprite code, drawn whole or as one frame. Assets.spriteIndex, spriteSub and spriteExtra
 * split the code into sprite id, frame and variant, and a positive variant remaps the id through
 * Assets.indexMap. The bounds are then sized to the frame or the whole image. paintShape draws the
 * whole image when there is no frame, and otherwise draws the frame data through PngDecoder.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteItem extends Widget
{
    public short spriteId;
    public short frameIndex;
    public Image image;
    /**
     * drawMode 0 hides the item in paintShape. setSpriteInternal resets it to -1 whenever the
     * sprite changes.
     */
    public byte drawMode;
    public byte variant;
    
    /**
     * Bounds start as a zero-size rectangle at (x, y); setSprite then sizes them from the sprite.
     */
    public SpriteItem(final int x, final int y, final int spriteCode) {
        super(new ClipRect(x, y, 0, 0));
        this.spriteId = -1;
        this.drawMode = -1;
        this.variant = 0;
        super.kind = 3;
        this.setSprite(x, y, spriteCode, (byte)(-1));
    }
    
    public SpriteItem(final int x, final int y, final int spriteCode, final byte drawMode) {
        super(new ClipRect(x, y, 0, 0));
        this.spriteId = -1;
        this.drawMode = -1;
        this.variant = 0;
        super.kind = 3;
        this.setSprite(x, y, spriteCode, drawMode);
    }
    
    /**
     * Bounds take the image's size, and frameIndex is -1, so paintShape draws the whole image.
     * Passing -1 as drawMode leaves setDrawMode with nothing to do.
     */
    public SpriteItem(final int x, final int y, final Image image, final byte drawMode) {
        super(new ClipRect(x, y, image.getWidth(), image.getHeight()));
        this.spriteId = -1;
        this.drawMode = -1;
        this.frameIndex = -1;
        this.variant = 0;
        this.image = image;
        this.setDrawMode(drawMode);
        super.layer = 0;
        super.kind = 3;
    }
    
    /**
     * Returns whether the position, sprite, frame, draw mode or variant changed, and does not
     * repaint itself. A code of -1 empties the item to size 0 by 0.
     */
    public final boolean setSprite(final int x, final int y, final int spriteCode, final byte drawMode) {
        boolean changed = false;
        short spriteId;
        short frameIndex;
        byte variant;
        if (spriteCode == -1) {
            spriteId = -1;
            frameIndex = -1;
            variant = 0;
        }
        else {
            spriteId = (short)Assets.spriteIndex(spriteCode);
            frameIndex = (short)Assets.spriteSub(spriteCode);
            if ((variant = (byte)Assets.spriteExtra(spriteCode)) > 0) {
                spriteId = (short)Assets.indexMap[spriteId][variant];
            }
        }
        if (super.bounds.x != x || super.bounds.y != y) {
            super.bounds.x = x;
            super.bounds.y = y;
            changed = true;
        }
        if (spriteId != this.spriteId || frameIndex != this.frameIndex || this.drawMode != drawMode || this.variant != variant) {
            changed = true;
            this.clearImage();
            // Size is recomputed only when the sprite or frame changes. A change of draw mode
            // alone keeps the bounds but still fetches the image again.
            if (spriteId != this.spriteId || frameIndex != this.frameIndex) {
                this.spriteId = spriteId;
                this.frameIndex = frameIndex;
                if (this.frameIndex == -1) {
                    super.bounds.width = ((this.spriteId != -1) ? Assets.getImageWidth(this.spriteId) : 0);
                    super.bounds.height = ((this.spriteId != -1) ? Assets.getImageHeight(this.spriteId) : 0);
                }
                else {
                    super.bounds.width = Assets.tileWidth(this.spriteId, this.frameIndex);
                    super.bounds.height = Assets.tileHeight(this.spriteId, this.frameIndex);
                }
            }
            this.image = Assets.getImage(this.spriteId);
            this.drawMode = drawMode;
            this.variant = variant;
        }
        // Any change discards the stored clip, so it isn't reused for the new position or size.
        if (changed) {
            super.hasClip = false;
            super.clip = null;
        }
        return changed;
    }
    
    /**
     * Setting the current mode again does nothing, so no repaint is requested.
     */
    private void setDrawMode(final byte drawMode) {
        if (this.drawMode == drawMode) {
            return;
        }
        this.drawMode = drawMode;
        super.dirty = true;
        this.repaint((byte)50);
    }
    
    public final void handleEvent(final byte b) {
        super.dirty = true;
    }
    
    /**
     * Unlike setSprite, this remaps the variant only for ids below 126, and it resets the draw
     * mode to -1.
     */
    private void setSpriteInternal(final int spriteId, final int frameIndex, final int variant, final boolean recenter) {
        int mappedId = spriteId;
        if (variant > 0 && mappedId < 126) {
            mappedId = Assets.indexMap[mappedId][variant];
        }
        // Returns early, with no repaint, when id, frame and variant are all unchanged.
        if (this.spriteId == mappedId && this.frameIndex == frameIndex && this.variant == variant) {
            return;
        }
        this.clearImage();
        // The copy is taken before resizing, so recenter can place the resized bounds relative to
        // the old rectangle through ClipRect.center.
        final ClipRect oldBounds = new ClipRect(super.bounds);
        this.spriteId = (short)mappedId;
        this.frameIndex = (short)frameIndex;
        this.variant = (byte)variant;
        this.drawMode = -1;
        super.dirty = true;
        // The repaint is requested while the bounds still have their old size.
        this.repaint((byte)50);
        if (this.frameIndex >= 0) {
            super.bounds.setSize(Assets.tileWidth(this.spriteId, this.frameIndex), Assets.tileHeight(this.spriteId, this.frameIndex));
        }
        else {
            super.bounds.setSize(Assets.getImageWidth(this.spriteId), Assets.getImageHeight(this.spriteId));
        }
        if (recenter) {
            super.bounds.center(oldBounds, false);
        }
    }
    
    public final void setSpriteCode(final int spriteCode, final boolean recenter) {
        this.setSpriteInternal(Assets.spriteIndex(spriteCode), Assets.spriteSub(spriteCode), Assets.spriteExtra(spriteCode), recenter);
    }
    
    /**
     * Nothing is drawn for mode 0 or an empty clip area. Any exception while fetching or drawing
     * is swallowed, so a failed sprite leaves a gap instead of stopping the paint pass.
     */
    public final void paintShape(final Graphics graphics) {
        if (this.drawMode == 0) {
            return;
        }
        if (graphics.getClipWidth() == 0 || graphics.getClipHeight() == 0) {
            return;
        }
        try {
            final Image image = (this.image != null) ? this.image : Assets.getImage(this.spriteId);
            // A frame of -1 or a negative id draws the whole image at the top-left corner of the
            // bounds.
            if (this.frameIndex == -1 || this.spriteId < 0) {
                graphics.drawImage(image, super.bounds.x, super.bounds.y, Graphics.TOP | Graphics.LEFT);
            }
            else {
                PngDecoder.drawFrames(graphics, image, Assets.imageData[this.spriteId][this.frameIndex], super.bounds.x, super.bounds.y);
            }
        }
        catch (Exception ex) {}
    }
    
    private void clearImage() {
        this.image = null;
    }
    
    public final void release() {
        this.clearImage();
    }
}
