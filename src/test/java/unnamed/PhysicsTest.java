package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules of Character's physics under the yo-yo and the arms (16.16 fixed point).
 */
public class PhysicsTest
{
    @Test
    public void approxLengthEstimatesTheHypotenuse ()
    {
        // A 3-4-5 triangle comes out exact.
        assertEquals(5, Character.approxLength(3, -4));
        // With a zero side the correction is left out: 1000 * 1007 / 1024.
        assertEquals(983, Character.approxLength(0, 1000));
    }

    @Test
    public void integrateTakesAVerletStepAndKeepsThePointForZeroTime ()
    {
        // Mass 1.0 in 16.16.
        Character p = new Character(65536, 0);
        p.x = 100;
        p.prevX = 90;

        // A zero time step leaves both the position and the previous position unchanged.
        p.integrate(0);
        assertEquals(100, p.x);
        assertEquals(90, p.prevX);

        // 327 is one step. The point moves on by its last displacement, 100 + (100 - 90) = 110.
        p.integrate(327);
        assertEquals(110, p.x);
        assertEquals(100, p.prevX);
    }

    @Test
    public void relaxPullsARigidLinkBackSharingByInverseMass ()
    {
        Character light = new Character(65536, 0);
        Character heavy = new Character(3 * 65536, 1);
        heavy.x = 39321;
        // Length 0.5, with the ends 0.6 apart. The extra 6553 is shared 3 to 1, so the light end
        // moves about 4915 and the heavy end about 1638.
        Character link = new Character(light, heavy, 32768);

        link.relax();

        // The light end moves three times as far as the heavy one, and the link is at its length.
        assertEquals(3 * (39321 - heavy.x), light.x, 3);
        assertEquals(32768, Character.approxLength(heavy.x - light.x, 0), 8);
    }

    @Test
    public void clampBonesSkipsSettledBoxes ()
    {
        Character p = new Character(65536, 0);
        // A settled box leaves the point outside it untouched.
        Character.addBone(p, 0, 100, 0, 100, true);
        p.x = 200;
        p.clampBones();
        assertEquals(200, p.x);

        // An unsettled box clamps x down to 50 and y up to 10.
        Character.addBone(p, 0, 50, 10, 100, false);
        p.clampBones();
        assertEquals(50, p.x);
        assertEquals(10, p.y);
    }

    @Test
    public void simulateStepsEvery327AndKeepsTheRest ()
    {
        Character body = new Character(4, 88, false);
        Character p = new Character(65536, 0);
        body.addJoint(p);
        p.prevX = -100;

        // 700 = 2 × 327 + 46, so two steps run and 46 is carried over.
        body.simulate(700);
        assertEquals(46, body.forceY);
        // two steps: 100, then 96 after the drag of the first step's velocity
        assertEquals(196, p.x);

        // 281 + 46 = 327 makes exactly one step and leaves nothing.
        body.simulate(281);
        assertEquals(0, body.forceY);
    }

    @Test
    public void releasedBallStarts08FromTheStringsEnd () throws Exception
    {
        MainCanvas c = Game.canvas();
        synchronized (c)
        {
            c.buildLevel(1);
            Character yoyo = c.player.target;
            Character head = yoyo.owner.jointAt(0);
            // The ball is put straight below the head.
            yoyo.body.x = head.x;
            yoyo.finished = true;

            // On the floor, straight below a head above the shoulder, the string is past 1.2.
            c.updateFrame();
            assertTrue(yoyo.scored);
            Character ball = yoyo.body;
            // 52428 is 0.8, within 64.
            assertEquals(52428, Character.approxLength(ball.x - head.x, ball.y - head.y), 64);
        }
    }

    @Test
    public void keepBallNearMovesTheHeadsBox () throws Exception
    {
        MainCanvas c = Game.canvas();
        synchronized (c)
        {
            c.buildLevel(1);
            Character yoyo = c.player.target;
            // 6553 and 13107 are 0.1 and 0.2.
            yoyo.keepBallNear(6553, 13107);
            c.updateFrame();

            Character head = yoyo.owner.jointAt(0);
            assertEquals(6553, head.x, 10);
            assertEquals(13107, head.y, 10);
        }
    }
}
