package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The game's jobs, played through MainCanvas as the MIDlet starts it.
 */
public class GameTest
{
    @Test
    public void startShowsLevelOne () throws Exception
    {
        MainCanvas c = Game.canvas();
        // All tests share one canvas; holding its lock stops the game's thread from running frames
        // between the test's steps.
        synchronized (c)
        {
            assertTrue(Game.shown());
            assertEquals(176, c.getWidth());
            assertEquals(220, c.getHeight());
            assertEquals(1, c.level);
            assertSame(c.stage, c.player.owner);
            assertEquals(2, c.player.target.owner.velY);

            int[] screen = Game.paint(c);
            assertTrue(Game.count(screen, 0xE05090) > 0); // the body
            assertTrue(Game.count(screen, 0xF3AA7A) > 0); // the arms
            assertTrue(Game.count(screen, 0xE02020) > 0); // the yo-yo
            assertTrue(Game.count(screen, 0x202020) > 0); // the name's glyphs
        }
    }

    @Test
    public void stagePartAndFadeToTheSky () throws Exception
    {
        MainCanvas c = Game.canvas();
        synchronized (c)
        {
            // The level is rebuilt because earlier tests may have left the shared canvas on
            // another level or state.
            c.buildLevel(1);
            Game.frames(c, 1);
            assertEquals(0, Game.count(Game.paint(c), 0xFF0000));

            Game.tap(c, Canvas.KEY_STAR);
            assertEquals(64, Game.count(Game.paint(c), 0xFF0000)); // the sign's first mark

            Game.tap(c, Canvas.KEY_POUND); // back off: serve state 5 turns the stage
            // Stops after 100 frames. It paints after each frame, as the run loop does.
            for (int idx = 0; idx < 100 && !c.stage.visible; idx++)
            {
                c.updateFrame();
                Game.paint(c);
            }
            assertTrue(c.stage.visible);

            int[] sky = Game.paint(c);
            assertEquals(0, Game.count(sky, 0x9AD0F0)); // the top image
            assertTrue(Game.count(sky, 0xFFFFFF) > 176 * 10); // the sky's white band
        }
    }

    @Test
    public void expressionAndHandPoseChangeTheDrawing () throws Exception
    {
        MainCanvas c = Game.canvas();
        synchronized (c)
        {
            c.buildLevel(1);
            Game.frames(c, 1);
            int[] screen = Game.paint(c);
            assertEquals(0, Game.count(screen, 0xC02020));
            assertTrue(Game.count(screen, 0xF0E020) > 0); // hand pose 1 holds the icon

            Game.tap(c, Canvas.KEY_NUM9);
            assertEquals(16, Game.count(Game.paint(c), 0xC02020)); // expression 1: the mouth

            Game.tap(c, Canvas.KEY_NUM9);
            screen = Game.paint(c);
            assertEquals(0, Game.count(screen, 0xC02020));
            assertEquals(30, Game.count(screen, 0x60A0FF)); // expression 2: two tears

            Game.tap(c, Canvas.KEY_NUM0);
            // Hand pose starts at 1, so one press moves it to 2.
            assertEquals(2, c.player.parts[0].speed);
            assertEquals(0, Game.count(Game.paint(c), 0xF0E020));
        }
    }

    @Test
    public void fireRunsTheServeAgainOnLevelsOneAndThree () throws Exception
    {
        MainCanvas c = Game.canvas();
        synchronized (c)
        {
            // Only levels 1 and 3: level goes up by 2.
            for (int level = 1; level <= 3; level += 2)
            {
                c.buildLevel(level);
                // The second serve takes up the yo-yo that hangs from the first throw; on level 1
                // the second hand cannot reach a quarter of its string.
                for (int round = 1; round <= 2; round++)
                {
                    assertEquals("1234", Game.serve(c));
                    // wound up to half the string, on level 3 to 0.45 of it
                    assertEquals(level == 1 ? 26214 : 23592, c.player.target.owner.limbs[0].size);

                    Game.frames(c, 10);
                    assertEquals(4, c.player.state);

                    Game.tap(c, c.getKeyCode(Canvas.FIRE));
                    assertEquals(5, c.player.state);
                    for (int idx = 0; idx < 100 && c.player.state != 0; idx++)
                        c.updateFrame();
                    assertEquals(0, c.player.state);
                    // The stage's frame index alternates: 1 after the first round, 0 after the
                    // second.
                    assertEquals(round & 1, c.stage.frameIndex);
                    Game.frames(c, 40);
                }
            }
        }
    }

    @Test
    public void directionMovesTheHandAndHoldingChangesThePose () throws Exception
    {
        MainCanvas c = Game.canvas();
        synchronized (c)
        {
            c.buildLevel(1);
            Character hand = c.player.getPart(0, 2);
            int x = hand.x;
            int right = c.getKeyCode(Canvas.RIGHT);

            c.keyPressed(right);
            // Three frames of holding move the hand without changing boneCount; the pose changes
            // on the fourth.
            Game.frames(c, 3);
            assertTrue(hand.x > x);
            assertEquals(0, c.player.boneCount);
            Game.frames(c, 1);
            assertEquals(1, c.player.boneCount);
            c.keyReleased(right);
            // A frame after the release clears the key, so later steps start with no keys down.
            c.updateFrame();

            int up = c.getKeyCode(Canvas.UP);
            c.keyPressed(up);
            Game.frames(c, 2);
            assertEquals(1, c.player.stance);
            c.keyReleased(up);
            c.updateFrame();
        }
    }

    @Test
    public void scriptKeyPlaysEachScriptToItsEnd () throws Exception
    {
        MainCanvas c = Game.canvas();
        synchronized (c)
        {
            c.buildLevel(1);
            for (int n = 0; n < 3; n++)
            {
                // stepMove runs a step's repeats, then one call more to go on or to end.
                int[] steps = c.player.parts[0].moves[n];
                int expected = 0;
                for (int idx = 2; idx < steps.length; idx += 3)
                    expected += steps[idx] + 1;

                Game.tap(c, Canvas.KEY_NUM7);
                // The tap's own frame is the first one counted.
                int frames = 1;
                assertEquals(1, c.player.parts[0].speed);
                for (; c.script >= 0; frames++)
                    c.updateFrame();

                assertEquals(expected, frames);
                assertEquals(0, c.player.parts[0].speed);
            }
        }
    }

    @Test
    public void yoyoSwingsRewindsLandsAndIsReplaced () throws Exception
    {
        MainCanvas c = Game.canvas();
        synchronized (c)
        {
            c.buildLevel(3);
            Character yoyo = c.player.target;
            Game.frames(c, 60);
            Character ball = yoyo.body;
            int x = ball.x;
            Game.tap(c, Canvas.KEY_NUM1);
            Game.frames(c, 2);
            // 6553 is 0.1 in 16.16.
            assertTrue(ball.x - x > 6553);

            int length = yoyo.owner.limbs[0].size;
            // Five frames held plus the tap's frame make six rewinds of 1310.
            c.keyPressed(Canvas.KEY_NUM3);
            Game.frames(c, 5);
            Game.tap(c, Canvas.KEY_NUM3);
            assertEquals(length - 6 * 1310, yoyo.owner.limbs[0].size);

            // Served, thrown and flicked, then rewound until the string is used up: the ball comes
            // back to the string's head.
            assertEquals("1234", Game.serve(c));
            Game.tap(c, c.getKeyCode(Canvas.FIRE));
            Game.frames(c, 40);
            Game.tap(c, Canvas.KEY_NUM1);
            c.keyPressed(Canvas.KEY_NUM3);
            Game.frames(c, 60);
            Game.tap(c, Canvas.KEY_NUM3);
            Game.frames(c, 20);
            Character head = yoyo.owner.jointAt(0);
            assertTrue(yoyo.owner.limbs[0].size < 1310);
            assertEquals(0, Character.approxLength(ball.x - head.x, ball.y - head.y), 1310);

            // landing in the floor band while moving forward starts the walk
            ball.x = ball.prevX = 32768;
            ball.y = ball.prevY = 72089;
            ball.velX = 1000;
            c.updateFrame();
            assertTrue(yoyo.finished);
            for (int idx = 0; idx < 100 && !yoyo.scored; idx++)
                c.updateFrame();
            assertTrue(yoyo.scored);
            assertEquals(16, yoyo.owner.velY);

            Game.frames(c, 120);
            for (int idx = 0; idx < 16; idx++)
                assertEquals(yoyo.goal.velY, yoyo.owner.jointAt(idx).y, 64); // lies on the floor

            // FIRE replaces the yo-yo that was let go and serves the new one at once.
            assertEquals("1234", Game.serve(c));
            assertNotSame(yoyo, c.player.target);
            assertFalse(c.player.target.scored);
        }
    }

    @Test
    public void nextCharacterKeyGoesThroughTheFourLevels () throws Exception
    {
        MainCanvas c = Game.canvas();
        synchronized (c)
        {
            c.buildLevel(1);
            for (int n = 2; n <= 5; n++)
            {
                Character stage = c.stage;
                Character player = c.player;
                Game.tap(c, -6); // the left soft key
                assertNull(player.parts);
                assertNull(stage.children);

                // After level 4 it wraps back to level 1.
                int level = n > 4 ? 1 : n;
                assertEquals(level, c.level);
                assertEquals(level, c.player.level);
                assertEquals(level, c.stage.animIndex);
                int[] screen = Game.paint(c);
                assertTrue(Game.count(screen, 0x202020) > 0);
                assertNotEquals(0xE02020, screen[0]); // the new yo-yo is not at the corner
            }

            // let go and pressed again before the next frame: a second press
            c.keyPressed(-6);
            c.updateFrame();
            c.keyReleased(-6);
            Game.tap(c, -6);
            assertEquals(3, c.level);
        }
    }
}
