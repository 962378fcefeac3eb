import javax.microedition.lcdui.Graphics;

// Base class of all GUI widgets
public abstract class Widget {
    public ClipRect bounds;
    
    // The widget is visible (e.g. do not paint on screen when not set)
    public boolean visible;
    // The widget needs to be repainted
    public boolean dirty;
    // The layer used as repaint priority
    public byte layer = 0;
    
    public byte slot;
    public byte slotIndex;
    // The type of the widget
    public byte     kind;
    
    
    // Determines if the widget is clipped to a ClipRect
    public boolean hasClip;
    // Clip rect of the widget
    public ClipRect clip;
    public boolean enabled;
    
    public abstract void handleEvent(final byte code);
    
    
    public abstract void release();
    
    
    // Construct a new widget with the given bounds
    // If given bounds are NULL the widget bounds will be set to NULL
    public Widget(final ClipRect targetRect) {
        // The bounds are copied so later moves never change the caller's rectangle.
        if (targetRect != null){
           this.bounds = new ClipRect(targetRect);
        } else {
            this.bounds = null;
        }
        visible = true;
        dirty = true;
        enabled = true;
    }
    
    public final void moveBy(final int dx, final int dy) {
        // Invalidate area
        repaint((byte) 50);
        // Change the bounds
        bounds.translate(dx, dy);
        // Set the widget dirty
        dirty = true;
        // Paint the new area
        repaint((byte) 50);
    }
    
    public final void setLocation(final int x, final int y) {
        // Invalidate the old area
        repaint((byte) 50);
        bounds.setLocation(x, y);
        // Set the widget dirty
        dirty = true;
        repaint((byte) 50);
    }
    
    public final void resize(final int width, final int height) {
        // Invalidate the old area
        repaint((byte) 50);
        bounds.setSize(width, height);
        // Set the widget dirty
        dirty = true;
        // Paint the new area
        repaint(layer);
    }
        
    public void setVisible(final boolean visible) {
        if (visible) {
            if (!this.visible) {
                this.dirty = true;
                // Becoming visible forces a full repaint instead of queueing just this area.
                RepaintManager.fullRepaint = true;
                this.visible = true;
            }
        } else if (this.visible) {
            // The area is queued before hiding, while the widget still counts as visible.
            repaint((byte) 50);
            this.visible = false;
        }
    }
    
    // Set a clip rect and optionally repaint the widget
    public final void setClip(final ClipRect clipRect, final boolean repaintImmediately) {
        this.clip = clipRect;
        this.hasClip = clip != null;
        
        if (repaintImmediately) {
            repaint(this.layer);
        }
    }
    
    // Repaint the widget by passing its area to the repaint manager
    public final void repaint(final byte priority) {
        // A copy is used because intersectWith narrows the rectangle it is called on.
        ClipRect tmpClip = new ClipRect(bounds);
        
        // Only the part inside the widget's clip is repainted
        if (!hasClip || tmpClip.intersectWith(clip)) {
            // Only areas on screen are repainted
            if (tmpClip.intersectsBounds(0, 0, 208, 208)) {
                // Add the clip region to the repaint manager for painting
                dirty = true;
                RepaintManager.addDirtyRegion(tmpClip, slot, priority);
                
            }
        }
    }
    
    // Repaint the part of the given region that lies inside the widget
    public final void repaintRegion(final ClipRect clipRect) {
        ClipRect clippedRect = new ClipRect(clipRect);

        // Clip the area passed in with the given bounds because no other area needs to be repainted
        if (!clippedRect.intersectWith(bounds)) {
            return;
        }
        
        // If the widget has a clip the region is also clipped to it
        if (hasClip && !clippedRect.intersectWith(clip)) {
            return;
        }
        
        // Repaint the clipRect
        RepaintManager.addDirtyRegion(clippedRect, slot, layer);
    }
    
    public final void setOffset(final int slotIndex, final int slot) {
        this.slotIndex = (byte)slotIndex;
        this.slot = (byte)slot;
        repaint(layer);
    }
    
    // Register the widget as a listener for the given event code
    public final void register(final byte code) {
        // Check for a full listener list
        if (ViewStack.listenerCounts[code] == 20) {
            return;
        }
        
        // Check if the list for this code has been built
        if (ViewStack.listeners[code] == null) {
            ViewStack.listeners[code] = new Widget[20];
            ViewStack.listenerCounts[code] = 0;
        }
        
        // Check if widget is not element of array
        for (int i = 0; i < ViewStack.listenerCounts[code]; i++) {
            if (ViewStack.listeners[code][i] == this) {
                return;
            }
        }
        
        ViewStack.listeners[code][ViewStack.listenerCounts[code]] = this;
        ViewStack.listenerCounts[code]++;
    }
    
    // Remove the widget from the listeners of the given event code
    public final void unregister(final byte code) {
        // -1 is no code
        if (code == -1) {
            return;
        }
        
        // Search for the widget
        int index = -1;
        
        // After the match, every later entry shifts down by one to keep the list packed. The last
        // array slot becomes null.
        for (int i = 0; i < ViewStack.listenerCounts[code]; i++) {
            if (index == -1) {
                if (ViewStack.listeners[code][i] == this) {
                    // Save position of deletion
                    index = i;
                    
                    if (i < ViewStack.listeners[code].length - 1) {
                        ViewStack.listeners[code][i] = ViewStack.listeners[code][i + 1];
                    } else {
                        ViewStack.listeners[code][i] = null;
                    }
                }
            } else {
                if (i < ViewStack.listeners[code].length - 1) {
                    ViewStack.listeners[code][i] = ViewStack.listeners[code][i + 1];
                } else {
                    ViewStack.listeners[code][i] = null;
                }                
            }
        }
        
        // Unregistering a widget that is not present leaves the count unchanged.
        if (index != -1 ) {
            ViewStack.listenerCounts[code]--;
        }
    }
    
    // The method to draw the widget on screen
    public abstract void paintShape(final Graphics graphics);
    
    // If null is given as region the whole widget is painted
    public final void paint(final Graphics graphics, final ClipRect region) {
        // Return if the widget is set to invisible
        if (!visible) {
            return;
        }
        if (region == null) {
            // Set the clip to the widget bounds
            bounds.applyClip(graphics);
        } else {
            // Clip repaint region with the widget bounds
            if (!region.intersectWith(bounds)) {
                return;
            }
            // Apply the intersection as the graphics clip
            region.applyClip(graphics);
        }
        // Check if the clip is set and application of the clip region fails, do not paint the widget
        if (hasClip && !clip.clipTo(graphics)) {
            return;
        }
        // Render the widget to graphics context
        paintShape(graphics);
    }
}
