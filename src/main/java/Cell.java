import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bar cell showing up to two texts: value on the left, count right-aligned, both as asset ids.
 */
public final class Cell extends Widget
{
    public boolean visible2 = true;
    public int value;
    public int count;
    public int index;
    public byte kind2;
    public byte flag;
    public byte extra;
    private Image image = null;
    private int imageId = -1;
    // up to three saved value sets
    private int[][] history;
    private int historySize;
    public byte level;
    
    public Cell(short x, short y, short width, short height, byte level, int imageId)
    {
        super(new ClipRect(x, y, width, height));
        this.level= level;
        kind = 0;
        if (imageId >= 0)
        {
            this.imageId = imageId;
            image = Assets.getImage(this.imageId);
        }
    }

    public final void setValues(int value, byte kind2, int index, byte extra, int count, byte flag)
    {
        this.value = value;
        this.kind2 = kind2;
        this.index = index;
        this.extra = extra;
        this.count = count;
        this.flag = flag;
        repaint((byte) 50);
    }

    public final void onReset()
    {
    }

    /**
     * Pushes beyond three are silently dropped, so a matching pop restores an older set than
     * expected.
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
        history[historySize][0] = value;
        history[historySize][1] = kind2;
        history[historySize][2] = index;
        history[historySize][3] = extra;
        history[historySize][4] = count;
        history[historySize][5] = flag;
        historySize++;
    }

    public final void popState()
    {
        // Popping with nothing saved is a no-op and does not repaint.
        if (history == null || historySize - 1 < 0)
            return;
        historySize--;
        value = history[historySize][0];
        kind2 = (byte) history[historySize][1];
        index = history[historySize][2];
        extra = (byte) history[historySize][3];
        count = history[historySize][4];
        flag = (byte) history[historySize][5];
        // The slot is cleared so the next push allocates a fresh array.
        history[historySize] = null;
        repaint((byte) 50);
    }

    public final void handleEvent(byte code)
    {
        repaint((byte) 50);
    }

    public final void paintShape(Graphics g)
    {
        byte[] txtM = null;
        // When muted, a fixed text from asset 4 replaces all normal content, ignoring visible and
        // visible2.
        if (GameState.soundMuted)
        {
            g.setColor(0x000000);
            txtM = Assets.getBytes(4); 
            txtM = Text.toUpperArray(txtM);
            // In state 3 a system font is used and the text sits at the bottom, centred; otherwise
            // the bitmap font draws at the cell's top.
            if (CMIDlet.gameLoop.currentScreen == 3)
            {
                String txtR = Text.fromBytes(txtM);
                Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                g.setFont(f);
                g.setClip(0, 0, 208, 208);
                g.drawString(txtR, (bounds.getMaxX() - f.stringWidth(txtR)) >> 1, bounds.getMaxY() - f.getHeight(), 0);
            }
            else
            {
                g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                BitmapFont.drawText(txtM, (bounds.getMaxX() - BitmapFont.textWidth(txtM,level)) >> 1, bounds.y - 1,g,level);
            }
            return;
        }
        if (!visible)
            return;
        if (imageId >= 0)
        {
            // The image is reloaded lazily if it was not available at construction.
            if (image == null)
                image = Assets.getImage(imageId);
            g.setClip(0, 195, 208, 13);
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, 104, 201, Graphics.HCENTER | Graphics.VCENTER);
        }
        else
        {
            g.setColor(0x000000);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
        if (!visible2 || GameState.messageClosed)
            return;
        // A negative value or count means that side is left blank.
        if (value >= 0)
        {
            txtM = Assets.getBytes(value); 
            txtM = Text.toUpperArray(txtM);
            BitmapFont.drawText(txtM, bounds.x + 4, bounds.y - 1, g,level);
        }
        if (count >= 0)
        {
            txtM = Assets.getBytes(count); 
            txtM = Text.toUpperArray(txtM);
            BitmapFont.drawText(txtM, bounds.getMaxX() - 4 - BitmapFont.textWidth(txtM,level), bounds.y - 1, g,level);
        }
    }

    public final void setVisible2(boolean visible2)
    {
        this.visible2 = visible2;
        repaint((byte) 50);
    }
}
