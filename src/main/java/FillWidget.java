import javax.microedition.lcdui.Graphics;

public final class FillWidget extends Widget {
    public int  fillColor;
    // -1 means a plain fill in the selected style; otherwise a gradient or progress bar between both colors
    public int  secondColor;
    // for background gradient or progress bar
    public byte        direction      = 1; // 1 = up to down, otherwise left to right
    // for progress widget
    public byte        percent;
    public boolean     isProgress     = false; // progress/filled rectangle, otherwise gradient
    // Fill style:
    //  0 = filled rect
    //  1 = outline
    //  2 = filled round rect
    //  3 = round rect
    //  4 = inclined
    //  5 = pop-up box
    //  6 = bubble tail
    public byte style          = 0;
    // Height of the gradient bands
    public byte stepSize;
    // Corner radius for styles 2, 3 and 5
    public byte cornerRadius = 6;
    
    public FillWidget(final int x, final int y, final int width, final int height, final int fillColor) {
        super(new ClipRect(x, y, width, height));
        
        stepSize = 3;
        style = 0;
        kind  = 4;
        
        // Set initial values for widget parameters
        setGeometry(x, y, width, height, fillColor);
    }
    
    // Sets the bounds and a plain fill color
    public final boolean setGeometry(final int x, final int y, final int width, final int height, final int fillColor) {
        // Passing -1 as the second color switches the widget back to a plain fill in the current
        // style.
        return apply(x, y, width, height, fillColor, -1, (byte)1);
    }
    
    private boolean apply(final int x, final int y, final int width, final int height, final int fillColor, final int secondColor, final byte direction) {
        boolean changed = false;
        
        // Every geometry update resets the widget to layer 0.
        layer = 0;
        
        // Set the geometry of the fill widget
        if (bounds.x != x || bounds.y != y || bounds.width != width || bounds.height != height) {
            bounds.setBounds(x, y, width, height);
            changed = true;
        }
        
        setAppearance(fillColor, secondColor, direction);
        
        // Reports only bound changes. Color changes alone return false.
        return changed;
    }
    
    private void setAppearance(final int primaryColor, final int secondaryColor, final byte direction) {
        this.fillColor     = primaryColor;
        this.secondColor   = secondaryColor;
        this.direction     = direction;
    }
    
    public final void setFillColor(final int color) {
        fillColor    = color;
        // Setting a single color also drops any gradient or progress mode.
        secondColor = -1;
        repaint((byte) 50);
    }
    
    public final void handleEvent(final byte code) {
    }
        
    public final void paintShape(final Graphics graphics) {
        // Paint according to selected style
        if (-1 == secondColor) {
            graphics.setColor(fillColor);
            
            switch (style) {
            case 0:  // Filled rect
                // Graphics.fillRect expects upper left corner of a rect + its dimensions
                graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                break;
            case 1:  // Outline
                // drawRect covers width+1 by height+1 pixels, hence the minus one to stay inside
                // bounds.
                graphics.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
                break;
            case 2:  // Filled round rect
                graphics.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, cornerRadius, cornerRadius);
                break;
            case 3:  // Round rect
                graphics.drawRoundRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, cornerRadius, cornerRadius);
                break;
            case 4:  // Inclined
                // Diagonals start one height to the left so the slanted lines cover the left edge.
                // Every second column is drawn.
                for (int i = bounds.x - bounds.height, end = bounds.getMaxX(); i < end; i += 2) {
                    graphics.drawLine(i, bounds.y, i + bounds.height, bounds.getMaxY());
                }
                break;
            case 5:   // Pop-up box
                // The pop-up box uses fixed colors and ignores fillColor: a fill and three nested
                // outlines, each one pixel further out.
                graphics.setColor(0xFAD481);
                graphics.fillRoundRect(bounds.x + 3, bounds.y + 3, bounds.width - 6, bounds.height - 6, cornerRadius, cornerRadius);
    
                graphics.setColor(0xD1B377);
                graphics.drawRoundRect(bounds.x + 2, bounds.y + 2, bounds.width - 5, bounds.height - 5, cornerRadius, cornerRadius);
    
                graphics.setColor(0x000000);
                graphics.drawRoundRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3, cornerRadius, cornerRadius);
    
                graphics.setColor(0xA17B26);
                graphics.drawRoundRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, cornerRadius, cornerRadius);
                break;
            case 6: // bubble tail: growing lines on both sides, going up from the bottom edge
                final int CENTER_EDGE_DISTANCE = 2;
                final int CENTER_EDGE_LEN      = 20;
                final int EDGE_BETWEEN_LINES   = 6;
                final int LINE_INCREMENT       = 2;
                
                // With a height of 56, the base length is (56-6)/5-6+1 = 5. Line spacing then
                // grows 5, 7, 10, 14... from the bottom up.
                int currentLineLength = (bounds.height - EDGE_BETWEEN_LINES) / 5 - EDGE_BETWEEN_LINES + 1;
                int outerLineDistance = currentLineLength;
                int edgeWidth         = currentLineLength + CENTER_EDGE_LEN;
                int drawHeight        = bounds.y + bounds.height - 1;
                int edgeStep          = LINE_INCREMENT;
                int distanceStep      = LINE_INCREMENT;
                
                graphics.setColor(fillColor);
                
                for (int lineIndex = 0; lineIndex < 6; ++lineIndex) {
                    // The sixth step is a 2-pixel-tall block instead of a line, which caps each
                    // side of the tail.
                    if (lineIndex == 5 ) {
                        graphics.fillRect(bounds.x + edgeWidth - 1, drawHeight, lineIndex + 1, CENTER_EDGE_DISTANCE);
                        // Mirrors the left segment against the right edge, with the same width of
                        // lineIndex+1.
                        graphics.fillRect(bounds.x + bounds.width - (edgeWidth - 1) - (lineIndex + 1), drawHeight, lineIndex + 1, CENTER_EDGE_DISTANCE);
                    } else {
                        graphics.drawLine(bounds.x + edgeWidth, drawHeight, bounds.x + edgeWidth + lineIndex, drawHeight);
                        graphics.drawLine(bounds.x + bounds.width - (edgeWidth + lineIndex) - 1, drawHeight, bounds.x + bounds.width - edgeWidth - 1, drawHeight);
                    }
                    edgeWidth -= edgeStep;
                    ++edgeStep;
                    drawHeight -= outerLineDistance;
                    outerLineDistance += distanceStep;
                    ++distanceStep;
                }
                break;
            }
        }
        else if (isProgress) {
            // Progress: percent determines how much of the box is filled with fillColor
            if (direction == 1) {  // Moving downward, secondColor is below
                // Draw progress bar of specified color
                graphics.setColor(fillColor);
                // Integer math: a 50-pixel height at 33% fills 16 rows, and the remainder draws
                // the other 34 rows.
                graphics.fillRect(bounds.x, bounds.y, bounds.width, (bounds.height * percent) / 100);
                
                // Draw the rest to indicate progress in second color
                graphics.setColor(secondColor);
                graphics.fillRect(bounds.x, bounds.y + (bounds.height * percent) / 100, bounds.width, bounds.height - (bounds.height * percent) / 100);
            } else {    // Moving to the right
                // Draw progress bar of specified color
                graphics.setColor(fillColor);
                graphics.fillRect(bounds.x, bounds.y, (bounds.width * percent) / 100, bounds.height);
                
                // Draw the rest to indicate progress in second color
                graphics.setColor(secondColor);
                graphics.fillRect(bounds.x + (bounds.width * percent) / 100, bounds.y, bounds.width - (bounds.width * percent) / 100, bounds.height);
            }
        } else if (direction == 1) {
            // Compute increments relative to the percent of current pixel relative to the overall gradient
            
            int alphaDiff = (secondColor >> 24) - (fillColor >> 24);
            int redDiff   = ((secondColor >> 16) & 0xFF) - ((fillColor >> 16) & 0xFF);
            int greenDiff = ((secondColor >>  8) & 0xFF) - ((fillColor >>  8) & 0xFF);
            int blueDiff  = (secondColor & 0xFF) - (fillColor & 0xFF);
            
            // Each band is colored by its starting row, so with stepSize 3 the colors change every
            // 3 rows.
            for (int i = 0, end = bounds.getMaxX() - 1; i < bounds.height; i += stepSize) {
                graphics.setColor(
                ((fillColor >> 24) + ((alphaDiff * i) / bounds.height)) << 24 |
                (((fillColor >> 16) & 0xFF) + ((redDiff * i) / bounds.height)) << 16 |
                (((fillColor >>  8) & 0xFF) + ((greenDiff * i) / bounds.height)) << 8 |
                ((fillColor & 0xFF) + ((blueDiff * i) / bounds.height))
                );
                
                // Single-pixel bands are drawn as lines
                if (stepSize == 1) {
                    graphics.drawLine(bounds.x, bounds.y + i, end, bounds.y + i);
                } else {
                    // The last band is cut to the remaining height so it never paints below the
                    // bounds.
                    graphics.fillRect(bounds.x, bounds.y + i, bounds.width, i + stepSize > bounds.height ? bounds.height - i : stepSize);
                }
            }
        }
    }
    
    public final String toString(){
        return new StringBuffer().append("adr: ").append(hashCode()).append("; type: ").append(getClass()).append("; color1: ").append(fillColor)
                .append("; color2: ").append(secondColor).append("; direction: ").append(direction).append("; bounds: ").append(bounds).toString();
    }
    
    public final void release(){};
}
