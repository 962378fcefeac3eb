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
    
    public byte offsetY;
    public byte offsetX;
    // The type of the widget
    public byte     kind;
    
    
    // Determines if the widget is clipped to a ClipRect
    public boolean hasClip;
    // Clip rect of the widget
    public ClipRect clip;
    public boolean enabled;
    
    public abstract void handleEvent(final byte digit);
    
    
    public abstract void onReset();
    
    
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
    
    public final void moveTo(final int x, final int y) {
        // Invalidate area
        repaint((byte) 50);
        // Change the bounds
        bounds.translate(x, y);
        // Set the widget dirty
        dirty = true;
        // Paint the new area
        repaint((byte) 50);
    }
    
    public final void setSize(final int newWidth, final int newHeight) {
        // Invalidate the old area
        repaint((byte) 50);
        // The parameter names suggest a size, but this call sets the location.
        bounds.setLocation(newWidth, newHeight);
        // Set the widget dirty
        dirty = true;
        repaint((byte) 50);
    }
    
    public final void offsetBy(final int newPositionWidth, final int newPositionHeight) {
        // Invalidate the old area
        repaint((byte) 50);
        bounds.setSize(newPositionWidth, newPositionHeight);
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
                RepaintManager.addDirtyRegion(tmpClip, offsetY, priority);
                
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
        RepaintManager.addDirtyRegion(clippedRect, offsetY, layer);
    }
    
    public final void setOffset(final int x, final int y) {
        offsetX = (byte)x;
        offsetY = (byte)y;
        repaint(layer);
    }
    
    // Register the widget in the layer array with the given layer
    public final void register(final byte layer) {
        // Check for full layer array
        if (ViewStack.screenCounts[layer] == 20) {
            return;
        }
        
        // Check if array for current layer has been built
        if (ViewStack.screens[layer] == null) {
            ViewStack.screens[layer] = new Widget[20];
            ViewStack.screenCounts[layer] = 0;
        }
        
        // Check if widget is not element of array
        for (int i = 0; i < ViewStack.screenCounts[layer]; i++) {
            if (ViewStack.screens[layer][i] == this) {
                return;
            }
        }
        
        ViewStack.screens[layer][ViewStack.screenCounts[layer]] = this;
        ViewStack.screenCounts[layer]++;
    }
    
    // Remove the widget from the layer registration
    public final void unregister(final byte priority) {
        // -1 is no layer
        if (priority == -1) {
            return;
        }
        
        // Search for the widget
        int index = -1;
        
        // After the match, every later entry shifts down by one to keep the list packed. The last
        // array slot becomes null.
        for (int i = 0; i < ViewStack.screenCounts[priority]; i++) {
            if (index == -1) {
                if (ViewStack.screens[priority][i] == this) {
                    // Save position of deletion
                    index = i;
                    
                    if (i < ViewStack.screens[priority].length - 1) {
                        ViewStack.screens[priority][i] = ViewStack.screens[priority][i + 1];
                    } else {
                        ViewStack.screens[priority][i] = null;
                    }
                }
            } else {
                if (i < ViewStack.screens[priority].length - 1) {
                    ViewStack.screens[priority][i] = ViewStack.screens[priority][i + 1];
                } else {
                    ViewStack.screens[priority][i] = null;
                }                
            }
        }
        
        // Unregistering a widget that is not present leaves the count unchanged.
        if (index != -1 ) {
            ViewStack.screenCounts[priority]--;
        }
    }
    
    // The method to draw the widget on screen
    public abstract void paintShape(final Graphics graphics);
    
    // If null is given as region the whole widget is painted
    public final void paint(final Graphics graphics, final ClipRect region) {
        ClipRect currentRegion = region;
        
        // Return if the widget is set to invisible
        if (!visible) {
            return;
        }
        if (currentRegion == null) {
            // Set the clip to the widget bounds
            bounds.applyClip(graphics);
        } else {
            // Clip repaint region with the widget bounds
            if (!currentRegion.intersectWith(bounds)) {
                return;
            }
            // Apply the intersection as the graphics clip
            currentRegion.applyClip(graphics);
        }
        // Check if the clip is set and application of the clip region fails, do not paint the widget
        if (hasClip && !clip.clipTo(graphics)) {
            return;
        }
        // Render the widget to graphics context
        paintShape(graphics);
    }
}
