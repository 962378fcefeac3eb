/*
 * MIDlet entry point that owns the shared canvas and loader, starting the loader on its own thread
 * when built and showing the canvas full screen on start. appState follows the lifecycle: -1
 * built, 0 running, 1 paused, 2 destroying. On destroy it stops music, releases the current
 * screen's widget and closes storage before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet 
{
    public static Loader gameLoop;
    public static GameCanvas canvas;
    public static CMIDlet instance;
    public static int appState;
    
    public CMIDlet()
    {
        appState = -1;
        instance = this;
        
        canvas = GameCanvas.create();
        gameLoop = Loader.getInstance();
        new Thread(gameLoop).start();
    }

    public void startApp()
    {
        appState = 0;
        Display.getDisplay(this).setCurrent(canvas);
        canvas.setFullScreenMode(true);
    }

    public void pauseApp()
    {
        appState = 1;
    }

    public void destroyApp(boolean unconditional)
    {
        appState = 2;
        MidiPlayer.stop();
        Loader.release(gameLoop.getScreenWidget(gameLoop.currentScreen));
        RecordStorage.closeStore();
        try
        {
            String platformUrl = null;
            if (SlotSelectScreen.hasSavedSlots())
                platformUrl = SlotSelectScreen.selectedName;
            else if (OptionsScreen.ensureInitialized())
                platformUrl = OptionsScreen.pendingText;
            // A URL is requested only when one was found and it is not empty; any exception is
            // printed so notifyDestroyed still runs.
            if (platformUrl != null && platformUrl.compareTo("") != 0)
                instance.platformRequest(platformUrl);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        notifyDestroyed();
    }

}
