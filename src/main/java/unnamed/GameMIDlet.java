package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the game's canvas.
 */
public final class GameMIDlet extends MIDlet
{
    protected void startApp ()
    {
        // startApp runs again after every pause, so the canvas and its thread are built only on
        // the first call.
        if (MainCanvas.instance == null)
            new MainCanvas();

        Display.getDisplay(this).setCurrent(MainCanvas.instance);
    }

    protected void pauseApp ()
    {
    }

    protected void destroyApp ( boolean unconditional )
    {
    }
}
