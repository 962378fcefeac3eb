/*
 * Draws a bar widget: a background, either a centered image when an image id was given or a black
 * fill, and up to two upper-cased asset texts in the bitmap font, one left and one right-aligned.
 * setValues replaces the six shown values and repaints at layer 50, while pushState and popState
 * save and restore them on a stack of at most three entries. While GameState.loadingShown is set,
 * a fixed loading text replaces everything else.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bar cell showing up to two asset-id texts: leftTextId on the left, rightTextId right-aligned.
 */
public final class Cell extends Widget
{
    /**
     * When false, paintShape still draws the background but skips both texts.
     */
    public boolean labelsVisible = true;
    public int leftTextId;
    public int rightTextId;
    public int index;
    public byte kind2;
    public byte flag;
    public byte extra;
    private Image image = null;
    private int imageId = -1;
    // up to three saved value sets
    private int[][] history;
    private int historySize;
    public byte font;
    
    /**
     * A negative imageId leaves imageId at -1, so paintShape fills the bounds black instead of
     * drawing an image.
     */
    public Cell(short x, short y, short width, short height, byte font, int imageId)
    {
        super(new ClipRect(x, y, width, height));
        this.font= font;
        kind = 0;
        if (imageId >= 0)
        {
            this.imageId = imageId;
            image = Assets.getImage(this.imageId);
        }
    }

    public final void setValues(int leftTextId, byte kind2, int index, byte extra, int rightTextId, byte flag)
    {
        this.leftTextId = leftTextId;
        this.kind2 = kind2;
        this.index = index;
        this.extra = extra;
        this.rightTextId = rightTextId;
        this.flag = flag;
        repaint((byte) 50);
    }

    public final void release()
    {
    }

    /**
     * history is allocated on the first push. A fourth push while three are saved is dropped, so
     * the next pop restores the third snapshot. Byte fields are widened to ints here and narrowed
     * back in popState without loss.
     */
    public final void pushState()
    {
        if (history == null)
        {
            history = new int[3][];
            historySize = 0;
        }
        if (historySize >= 3)
            return;
        history[historySize] = new int[6];
        history[historySize][0] = leftTextId;
        history[historySize][1] = kind2;
        history[historySize][2] = index;
        history[historySize][3] = extra;
        history[historySize][4] = rightTextId;
        history[historySize][5] = flag;
        historySize++;
    }

    public final void popState()
    {
        // Popping an empty or never-used stack changes nothing and skips the repaint.
        if (history == null || historySize - 1 < 0)
            return;
        historySize--;
        leftTextId = history[historySize][0];
        kind2 = (byte) history[historySize][1];
        index = history[historySize][2];
        extra = (byte) history[historySize][3];
        rightTextId = history[historySize][4];
        flag = (byte) history[historySize][5];
        history[historySize] = null;
        repaint((byte) 50);
    }

    public final void handleEvent(byte code)
    {
        repaint((byte) 50);
    }

    public final void paintShape(Graphics g)
    {
        byte[] text = null;
        // While loading, a fixed text from asset 4 replaces all normal content, ignoring visible and
        // labelsVisible.
        if (GameState.loadingShown)
        {
            g.setColor(0x000000);
            text = Assets.getBytes(4); 
            text = Text.toUpperArray(text);
            // On screen 3 the text uses the small system font on the bottom line of the bounds, at
            // x equal to half of getMaxX minus the text width, after the clip is widened to 208 by
            // 208. Example: getMaxX 208 and width 60 give x 74.
            if (CMIDlet.gameLoop.currentScreen == 3)
            {
                String textString = Text.fromBytes(text);
                Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                g.setFont(f);
                g.setClip(0, 0, 208, 208);
                g.drawString(textString, (bounds.getMaxX() - f.stringWidth(textString)) >> 1, bounds.getMaxY() - f.getHeight(), 0);
            }
            else
            {
                g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                BitmapFont.drawText(text, (bounds.getMaxX() - BitmapFont.textWidth(text,font)) >> 1, bounds.y - 1,g,font);
            }
            return;
        }
        if (!visible)
            return;
        if (imageId >= 0)
        {
            if (image == null)
                image = Assets.getImage(imageId);
            // The clip limits drawing to the strip from y 195 to 207, and the image is centered on
            // point (104, 201), the middle of that strip.
            g.setClip(0, 195, 208, 13);
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, 104, 201, Graphics.HCENTER | Graphics.VCENTER);
        }
        else
        {
            g.setColor(0x000000);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
        // GameState.messageClosed hides the texts just as a false labelsVisible does.
        if (!labelsVisible || GameState.messageClosed)
            return;
        // A negative leftTextId or rightTextId means that side is left blank.
        if (leftTextId >= 0)
        {
            text = Assets.getBytes(leftTextId); 
            text = Text.toUpperArray(text);
            BitmapFont.drawText(text, bounds.x + 4, bounds.y - 1, g,font);
        }
        if (rightTextId >= 0)
        {
            text = Assets.getBytes(rightTextId); 
            text = Text.toUpperArray(text);
            // The right text ends 4 pixels left of getMaxX, mirroring the 4-pixel left inset.
            BitmapFont.drawText(text, bounds.getMaxX() - 4 - BitmapFont.textWidth(text,font), bounds.y - 1, g,font);
        }
    }

    public final void setLabelsVisible(boolean labelsVisible)
    {
        this.labelsVisible = labelsVisible;
        repaint((byte) 50);
    }
}
