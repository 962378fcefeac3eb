import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Widget that draws either a whole image or one frame of a sprite, with optional variant sprites.
 */
public final class SpriteItem extends Widget
{
    public short spriteId;
    public short frameIndex;
    public Image image;
    public byte drawMode;
    public byte variant;
    
    public SpriteItem(final int n, final int n2, final int n3) {
        super(new ClipRect(n, n2, 0, 0));
        this.spriteId = -1;
        this.drawMode = -1;
        this.variant = 0;
        super.kind = 3;
        this.setSprite(n, n2, n3, (byte)(-1));
    }
    
    public SpriteItem(final int n, final int n2, final int n3, final byte b) {
        super(new ClipRect(n, n2, 0, 0));
        this.spriteId = -1;
        this.drawMode = -1;
        this.variant = 0;
        super.kind = 3;
        this.setSprite(n, n2, n3, b);
    }
    
    public SpriteItem(final int n, final int n2, final Image image, final byte b) {
        super(new ClipRect(n, n2, image.getWidth(), image.getHeight()));
        this.spriteId = -1;
        this.drawMode = -1;
        this.frameIndex = -1;
        this.variant = 0;
        this.image = image;
        this.setDrawMode(b);
        super.layer = 0;
        super.kind = 3;
    }
    
    public final boolean setSprite(final int n, final int n2, final int n3, final byte drawMode) {
        boolean b = false;
        short spriteId;
        short frameIndex;
        byte variant;
        // Code -1 clears the sprite; otherwise sprite, frame and variant are all decoded from the
        // code.
        if (n3 == -1) {
            spriteId = -1;
            frameIndex = -1;
            variant = 0;
        }
        else {
            spriteId = (short)Assets.spriteIndex(n3);
            frameIndex = (short)Assets.spriteSub(n3);
            if ((variant = (byte)Assets.spriteExtra(n3)) > 0) {
                spriteId = (short)Assets.indexMap[spriteId][variant];
            }
        }
        // Returns true when position or appearance changed; a change also drops the cached clip.
        if (super.bounds.x != n || super.bounds.y != n2) {
            super.bounds.x = n;
            super.bounds.y = n2;
            b = true;
        }
        if (spriteId != this.spriteId || frameIndex != this.frameIndex || this.drawMode != drawMode || this.variant != variant) {
            b = true;
            this.clearImage();
            if (spriteId != this.spriteId || frameIndex != this.frameIndex) {
                this.spriteId = spriteId;
                this.frameIndex = frameIndex;
                // Frame -1 means the whole image sizes the bounds; no sprite gives zero size.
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
        if (b) {
            super.hasClip = false;
            super.clip = null;
        }
        return b;
    }
    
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
    
    private void setSpriteInternal(final int n, final int frameIndex, final int variant, final boolean b) {
        int n2 = n;
        // Variant remapping applies only to sprite ids below 126.
        if (variant > 0 && n2 < 126) {
            n2 = Assets.indexMap[n2][variant];
        }
        if (this.spriteId == n2 && this.frameIndex == frameIndex && this.variant == variant) {
            return;
        }
        this.clearImage();
        // Copy of the old bounds so the resized widget can be recentred on its previous area.
        final ClipRect clipRect = new ClipRect(super.bounds);
        this.spriteId = (short)n2;
        this.frameIndex = (short)frameIndex;
        this.variant = (byte)variant;
        this.drawMode = -1;
        super.dirty = true;
        this.repaint((byte)50);
        if (this.frameIndex >= 0) {
            super.bounds.setSize(Assets.tileWidth(this.spriteId, this.frameIndex), Assets.tileHeight(this.spriteId, this.frameIndex));
        }
        else {
            super.bounds.setSize(Assets.getImageWidth(this.spriteId), Assets.getImageHeight(this.spriteId));
        }
        if (b) {
            super.bounds.center(clipRect, false);
        }
    }
    
    public final void setSpriteCode(final int n, final boolean b) {
        this.setSpriteInternal(Assets.spriteIndex(n), Assets.spriteSub(n), Assets.spriteExtra(n), b);
    }
    
    public final void paintShape(final Graphics graphics) {
        // Draw mode 0 hides the widget.
        if (this.drawMode == 0) {
            return;
        }
        // Nothing to draw when the clip area is empty.
        if (graphics.getClipWidth() == 0 || graphics.getClipHeight() == 0) {
            return;
        }
        try {
            final Image image = (this.image != null) ? this.image : Assets.getImage(this.spriteId);
            if (this.frameIndex == -1 || this.spriteId < 0) {
                // Anchor 20 is TOP|LEFT.
                graphics.drawImage(image, super.bounds.x, super.bounds.y, 20);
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
    
    public final void onReset() {
        this.clearImage();
    }
}
