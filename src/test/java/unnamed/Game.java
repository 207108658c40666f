package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet once in MicroEmulator, headless, in the test's own class loader. Tests
 * hold the canvas's lock while they drive frames, so the game's thread waits meanwhile.
 */
final class Game
{
    static MainCanvas canvas () throws InterruptedException
    {
        // The emulator is started only once; later calls reuse the canvas that is already running.
        if (MainCanvas.instance == null)
            Headless.main(new String[] {"--appclassloader", "system", "unnamed.GameMIDlet"});

        // startApp builds the canvas, then makes it current.
        for (int idx = 0; idx < 1000 && !shown(); idx++)
            Thread.sleep(10);

        return MainCanvas.instance;
    }

    static boolean shown ()
    {
        // The MIDlet can be current before its canvas is, so both are checked.
        return MIDletBridge.getCurrentMIDlet() != null && MainCanvas.instance != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == MainCanvas.instance;
    }

    static void frames ( MainCanvas c, int n )
    {
        // Frames run on the caller's thread; callers hold the canvas's lock meanwhile.
        for (int idx = 0; idx < n; idx++)
            c.updateFrame();
    }

    /** A short press: down and up before the frame that sees it. */
    static void tap ( MainCanvas c, int keyCode )
    {
        c.keyPressed(keyCode);
        c.keyReleased(keyCode);
        // This one frame sees the press and clears it, so the key is up again afterwards.
        c.updateFrame();
    }

    /** FIRE in serve state 0, then frames until state 4: the states it went through. */
    static String serve ( MainCanvas c )
    {
        tap(c, c.getKeyCode(Canvas.FIRE));
        String states = "";
        // Gives up after 300 frames, and the answer then shows where the serve stopped.
        for (int idx = 0; idx < 300 && c.player.state != 4; idx++)
        {
            c.updateFrame();
            // A state repeated over several frames is recorded once, so a clean serve reads
            // "1234".
            if (!states.endsWith("" + c.player.state))
                states += c.player.state;
        }
        return states;
    }

    /** The screen as the canvas paints it, 0xRRGGBB a pixel. */
    static int[] paint ( MainCanvas c )
    {
        // 176 × 220 is the canvas size that startShowsLevelOne asserts.
        Image img = Image.createImage(176, 220);
        c.paint(img.getGraphics());
        int rgb[] = new int[176 * 220];
        img.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        for (int idx = 0; idx < rgb.length; idx++)
            rgb[idx] &= 0xffffff;
        return rgb;
    }

    static int count ( int[] rgb, int color )
    {
        int n = 0;
        for (int idx = 0; idx < rgb.length; idx++)
            if (rgb[idx] == color)
                n++;
        return n;
    }
}
