package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas: builds a level, runs the frames on its own thread and takes the keys.
 * Frames and paints hold the canvas's lock, so one never runs beside the other.
 */
public final class MainCanvas extends Canvas implements Runnable
{
    public static MainCanvas instance;

    /**
     * Key bits: 1 up, 2 down, 4 left, 8 right, 32 FIRE, and 64 shifted by the index in actionKeys.
     * keyPressed holds the keys down; a key released is cleared at the end of the frame, so a short
     * press is still seen by one frame. lastKeys holds those still down after the last frame.
     */
    public static int keyPressed;

    /**
     * Keys let go since the last frame; updateFrame takes them out of keyPressed and then empties
     * this.
     */
    public static int keyReleased;

    // flick, rewind, move script, expression, hand pose, stage part, back off, next character
    public static int[] actionKeys = {KEY_NUM1, KEY_NUM3, KEY_NUM7, KEY_NUM9, KEY_NUM0, KEY_STAR, KEY_POUND, -6};

    public int lastKeys;

    /**
     * 65536 / 20 = 3276, a twentieth in 16.16 fixed point.
     */
    public int frameTime;

    public int frameCount;

    public int level;

    public Character stage;

    public Character player;

    public Character font;

    public Character ballImage;

    // The move script being played, -1 for none, and the one the next press plays.
    public int script = -1;

    public int nextScript;

    public MainCanvas ()
    {
        // Set before the level is built. GameMIDlet builds a canvas only while this is null, and
        // Utils.resetClip reads the screen size through it.
        instance = this;
        setFullScreenMode(true);

        // 20 frames a second.
        frameTime = 65536 / 20;

        font = new Character("/font.fnt");
        ballImage = new Character("/db", "/yoyo.png");
        buildLevel(1);

        // The thread starts last, so its first frame finds the stage and player already built.
        new Thread(this).start();
    }

    /**
     * The PNG stored in the archive under name less its leading "/".
     */
    public static Image loadImage ( String archive, String name )
    {
        // The result lands in Character.resourceBytes; "/icon.png" is looked up as "icon.png".
        Character.loadResource(archive, name.substring(1));
        return Image.createImage(Character.resourceBytes, 0, Character.resourceBytes.length);
    }

    public static boolean isKeyPressed ( int mask )
    {
        return (keyPressed & mask) != 0;
    }

    public void buildLevel ( int n )
    {
        level = n;
        stage = new Character(n);
        player = new Character(n, 0, 0, stage, loadImage("/db", "/icon.png"), 0);
        player.target = newBall();
    }

    /**
     * A yo-yo hanging from a point above the shoulder, where serve state 2 can reach it.
     */
    public Character newBall ()
    {
        // 13107 and -19660 are 0.2 and -0.3 in 16.16.
        Character ball = new Character(13107, -19660, 0);
        // paint draws the yo-yo where its updates project it, so it is projected once before the first.
        ball.owner.projectJoints();
        ball.velX = ball.body.maxX;
        ball.velY = ball.body.maxY;
        return ball;
    }

    public void run ()
    {
        while (true)
        {
            long start = System.currentTimeMillis();

            updateFrame();
            repaint();
            serviceRepaints();

            // Each frame has a 50 ms budget. A frame that ran over still sleeps 1 ms, so the key
            // handlers waiting on the lock get a turn.
            long wait = start + 50 - System.currentTimeMillis();
            try
            {
                Thread.sleep(wait > 0 ? wait : 1);
            }
            catch (InterruptedException e) { }
        }
    }

    public synchronized void updateFrame ()
    {
        Character yoyo = player.target;

        stage.updateBackground();
        player.updateState();
        yoyo.updateGame();

        // A throw that lands moving forward walks along the floor until the string lets go.
        if (yoyo.grounded && !yoyo.scored)
            yoyo.finished = true;

        // Bits down now that were not down after the last frame: only new presses.
        int hit = keyPressed & ~lastKeys;

        // FIRE serves only in serve state 0.
        if ((hit & 32) != 0 && player.state == 0)
        {
            // A yo-yo that was let go is replaced before the next serve.
            if (yoyo.scored)
                player.target = yoyo = newBall();

            player.settled = true;
        }

        int dx = 0;
        int dy = 0;
        // 1966 is 0.03 in 16.16. Down is checked after up and right after left, so when both keys
        // of a pair are held, down and right win.
        if (isKeyPressed(1))
            dy = -1966;
        if (isKeyPressed(2))
            dy = 1966;
        if (isKeyPressed(4))
            dx = -1966;
        if (isKeyPressed(8))
            dx = 1966;
        if (dx != 0 || dy != 0)
            player.applyInput(0, dx, dy, true);

        // Flick, on a new press only.
        if ((hit & 64) != 0)
            yoyo.shiftBy(12000000, -6000000);

        // Rewind acts on every frame the key is held, 1310 (0.02) at a time; six frames take 7860
        // off the string.
        if (isKeyPressed(128))
            yoyo.pushBall(1310);

        if ((hit & 256) != 0)
        {
            // stepMove keeps its step index after a script ends; a new script starts at its first step.
            player.parts[0].velX = 0;
            script = nextScript;
            // Each press plays the next of scripts 0, 1 and 2 in turn.
            nextScript = (nextScript + 1) % 3;
        }

        // stepPart answers false once the script has ended.
        if (script >= 0 && !player.stepPart(script))
            script = -1;

        if ((hit & 512) != 0)
            player.setScale((player.scale + 1) % 3);

        if ((hit & 1024) != 0)
            player.setPartTarget(0, (player.parts[0].speed + 1) % 3);

        // The stage part cycles modulo the stackTop of the third child from the end.
        if ((hit & 2048) != 0)
            stage.setStagePart((stage.mass + 1) % stage.children[stage.children.length - 3].stackTop);

        if ((hit & 4096) != 0)
            player.requestExit();

        if ((hit & 8192) != 0)
        {
            // The old characters are released before the next level is built; afterwards
            // player.parts and stage.children are null.
            player.releaseParts();
            stage.releaseBackground();
            // Levels go 1, 2, 3, 4, then back to 1.
            buildLevel(level % 4 + 1);
        }

        frameCount++;

        // Released keys are cleared only here, so a press and release inside one frame is still
        // seen by that frame.
        keyPressed &= ~keyReleased;
        keyReleased = 0;
        lastKeys = keyPressed;
    }

    public synchronized void paint ( Graphics g )
    {
        stage.drawBackground(g);
        player.render(g);
        ballImage.drawImageAt(g, player.target.velX, player.target.velY);
        font.drawText(g, Character.characterNames[level], getWidth() / 2, 10, 17);
    }

    public int keyBit ( int keyCode )
    {
        // Action keys are checked first, so a code that is also a game action counts as the action
        // key.
        for (int idx = 0; idx < actionKeys.length; idx++)
            if (actionKeys[idx] == keyCode)
                return 64 << idx;

        switch (getGameAction(keyCode))
        {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 32;
            default:
                return 0;
        }
    }

    // Keys wait for a running frame to end, so each press is seen by the next one.
    protected synchronized void keyPressed ( int keyCode )
    {
        int bit = keyBit(keyCode);
        // A key let go and pressed again since the last frame is a new press, and is still down.
        lastKeys &= ~(keyReleased & bit);
        keyReleased &= ~bit;
        keyPressed |= bit;
    }

    protected synchronized void keyReleased ( int keyCode )
    {
        keyReleased |= keyBit(keyCode);
    }
}
