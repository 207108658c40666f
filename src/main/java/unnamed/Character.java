/*
 * One class carries several unrelated roles, each chosen by the constructor that builds it and
 * each using its own subset of the shared fields, often under names that do not match that use.
 * Point masses are stepped by position Verlet integration in 16.16 fixed point, pulled together by
 * length links and kept inside boxes; a container object owns a joint Vector and a link array,
 * runs fixed 327-unit steps in simulate and projects joints to screen pixels. A three-joint arm
 * drawn with quad segments, a figure that drives two arms through a byte state stack, a
 * multi-joint chain, a bitmap font, an archive-backed sprite layout and a layered scrolling
 * background are built on that machinery. Quads are drawn as two flat-filled triangles after their
 * corners are scaled and rotated with a 512-step sine table in 20.12 fixed point. Static helpers
 * copy named entries of a packed archive into one shared byte buffer that openEntry wraps and
 * closeStream releases, so one entry is buffered at a time.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Character
{
    public int mass;

    /**
     * 2^32 divided by mass, which is the inverse mass in 16.16: a mass of 32768 (0.5) gives 131072
     * (2.0); relax splits each correction between the two ends by this value.
     */
    public long inverseMass;

    public int x;

    public int y;

    /**
     * In the point role this is the position of the previous step; integrate derives velocity as x
     * minus prevX, so writing both x and prevX moves a point without giving it speed.
     */
    public int prevX;

    public int prevY;

    /**
     * A figure keeps the frame time it hands to both arms' applyForces here; in a point integrate
     * overwrites it with the squared-step factor.
     */
    public int lastStep;

    public int maxX;

    public int maxY;

    /**
     * In a point this is the last step's displacement; containers reuse velY as the joint count,
     * and boxes reuse velX and velY as their y limits.
     */
    public int velX;

    public int velY;

    public long forceX;

    public long forceY;

    /**
     * Force summed during the current step; simulate clears it before relax and the per-step push
     * add to it.
     */
    public long accumX;

    public long accumY;

    /**
     * Impulse queued by addDelta; integrate folds it into the accumulator at the start of the next
     * step and then clears it.
     */
    public long deltaX;

    public long deltaY;

    /**
     * Boxes this point is clamped into, four slots filled from index 0 by addBone, with the number
     * in use in boneCount.
     */
    public Character[] bones;

    public byte boneCount;

    public boolean facingRight;

    public byte stance;

    public byte[] frameData;

    public Image sprite;

    public Vector joints;

    public Character[] limbs;

    public short[] glyphIndex;

    public static int[][] lengthTable;

    public static int[] angleTable;

    public static String[] characterNames;

    public static int[] scoreTable;

    public Random random;

    public Character body;

    public Character owner;

    public Character[] parts;

    public Character target;

    public byte[] partOffsets;

    public byte phase;

    public byte tick;

    public byte frameIndex;

    public byte animIndex;

    public byte[] frameTimes;

    public byte level;

    public byte pose;

    public byte state;

    public byte stateTimer;

    public boolean settled;

    public int size;

    public int offsetX;

    /**
     * In a figure, the pending states that updateState pops; in a sprite layout, one type byte per
     * entry, 0 for a plain image and otherwise a wrapped image.
     */
    public byte[] stateStack;

    public byte stackTop;

    public boolean active;

    public boolean visible;

    public int scale;

    public int speed;

    public Image[] rows;

    public Character[] children;

    public int[] positions;

    public int[] restPositions;

    public int[] points;

    public static byte[] resourceBytes;

    public static int loadedBytes;

    public static int loadCount;

    public static boolean loading;

    public static int[] skyPalette;

    public short width;

    public short height;

    public short radius;

    public Random rng;

    public Character ball;

    public Character goal;

    public boolean finished;

    public boolean scored;

    public boolean grounded;

    public boolean reset;

    public static int[][] startPositions;

    public Character[] segments;

    public int[][] moves;

    public int[] vertices;

    public short size2;

    public int x2;

    public int y2;

    public int x3;

    public int y3;

    // sine over 512 steps per turn, 4096 = 1.0
    public static int[] sineTable = {0, 50, 100, 150, 200, 251, 301, 351, 401, 451, 501, 551, 601, 650, 700, 749, 799, 848,
            897, 946, 995, 1043, 1092, 1140, 1189, 1237, 1284, 1332, 1379, 1427, 1474, 1520, 1567, 1613, 1659, 1705,
            1751, 1796, 1841, 1886, 1930, 1975, 2018, 2062, 2105, 2148, 2191, 2233, 2275, 2317, 2358, 2399, 2439, 2480,
            2519, 2559, 2598, 2637, 2675, 2713, 2750, 2787, 2824, 2860, 2896, 2931, 2966, 3000, 3034, 3068, 3101, 3134,
            3166, 3197, 3229, 3259, 3289, 3319, 3348, 3377, 3405, 3433, 3460, 3487, 3513, 3538, 3563, 3588, 3612, 3635,
            3658, 3680, 3702, 3723, 3744, 3764, 3784, 3803, 3821, 3839, 3856, 3873, 3889, 3904, 3919, 3933, 3947, 3960,
            3973, 3985, 3996, 4007, 4017, 4026, 4035, 4043, 4051, 4058, 4065, 4071, 4076, 4080, 4084, 4088, 4091, 4093,
            4094, 4095, 4096, 4095, 4094, 4093, 4091, 4088, 4084, 4080, 4076, 4071, 4065, 4058, 4051, 4043, 4035, 4026,
            4017, 4007, 3996, 3985, 3973, 3960, 3947, 3933, 3919, 3904, 3889, 3873, 3856, 3839, 3821, 3803, 3784, 3764,
            3744, 3723, 3702, 3680, 3658, 3635, 3612, 3588, 3563, 3538, 3513, 3487, 3460, 3433, 3405, 3377, 3348, 3319,
            3289, 3259, 3229, 3197, 3166, 3134, 3101, 3068, 3034, 3000, 2966, 2931, 2896, 2860, 2824, 2787, 2750, 2713,
            2675, 2637, 2598, 2559, 2519, 2480, 2439, 2399, 2358, 2317, 2275, 2233, 2191, 2148, 2105, 2062, 2018, 1975,
            1930, 1886, 1841, 1796, 1751, 1705, 1659, 1613, 1567, 1520, 1474, 1427, 1379, 1332, 1284, 1237, 1189, 1140,
            1092, 1043, 995, 946, 897, 848, 799, 749, 700, 650, 601, 551, 501, 451, 401, 351, 301, 251, 200, 150, 100,
            50, 0, -50, -100, -150, -200, -251, -301, -351, -401, -451, -501, -551, -601, -650, -700, -749, -799, -848,
            -897, -946, -995, -1043, -1092, -1140, -1189, -1237, -1284, -1332, -1379, -1427, -1474, -1520, -1567, -1613,
            -1659, -1705, -1751, -1796, -1841, -1886, -1930, -1975, -2018, -2062, -2105, -2148, -2191, -2233, -2275,
            -2317, -2358, -2399, -2439, -2480, -2519, -2559, -2598, -2637, -2675, -2713, -2750, -2787, -2824, -2860,
            -2896, -2931, -2966, -3000, -3034, -3068, -3101, -3134, -3166, -3197, -3229, -3259, -3289, -3319, -3348,
            -3377, -3405, -3433, -3460, -3487, -3513, -3538, -3563, -3588, -3612, -3635, -3658, -3680, -3702, -3723,
            -3744, -3764, -3784, -3803, -3821, -3839, -3856, -3873, -3889, -3904, -3919, -3933, -3947, -3960, -3973,
            -3985, -3996, -4007, -4017, -4026, -4035, -4043, -4051, -4058, -4065, -4071, -4076, -4080, -4084, -4088,
            -4091, -4093, -4094, -4095, -4096, -4095, -4094, -4093, -4091, -4088, -4084, -4080, -4076, -4071, -4065,
            -4058, -4051, -4043, -4035, -4026, -4017, -4007, -3996, -3985, -3973, -3960, -3947, -3933, -3919, -3904,
            -3889, -3873, -3856, -3839, -3821, -3803, -3784, -3764, -3744, -3723, -3702, -3680, -3658, -3635, -3612,
            -3588, -3563, -3538, -3513, -3487, -3460, -3433, -3405, -3377, -3348, -3319, -3289, -3259, -3229, -3197,
            -3166, -3134, -3101, -3068, -3034, -3000, -2966, -2931, -2896, -2860, -2824, -2787, -2750, -2713, -2675,
            -2637, -2598, -2559, -2519, -2480, -2439, -2399, -2358, -2317, -2275, -2233, -2191, -2148, -2105, -2062,
            -2018, -1975, -1930, -1886, -1841, -1796, -1751, -1705, -1659, -1613, -1567, -1520, -1474, -1427, -1379,
            -1332, -1284, -1237, -1189, -1140, -1092, -1043, -995, -946, -897, -848, -799, -749, -700, -650, -601, -551,
            -501, -451, -401, -351, -301, -251, -200, -150, -100, -50};

    static
    {
        // Each row holds three joints as x,y pairs in 16.16; resetLimbs takes row 0 for levels up
        // to 2 and row 1 above.
        startPositions = new int[][] { {0, 0, -1966, 15400, 0, 30146}, {0, 0, -2300, 18019, 0, 35271} };
        // Pairs of (band height in pixels, RGB color); drawSky walks the pairs forward and then
        // backward, so the bands mirror around the middle.
        skyPalette = new int[] {32, 16397575, 5, 16744731, 3, 16759835, 9, 16744731, 15, 16759835, 9, 16645989, 2,
                16762823, 12, 16777215};
        // One row per figure level; the figure constructor copies the first value into maxY and
        // the second into velY, and applyInput subtracts velY from velX.
        lengthTable = new int[][] { {20, 61}, {36, 102}, {20, 163}, {45, 98}, {40, 61} };
        // Pairs of hand targets for moveToward; updateState adds 6 above level 2, so states 0 and
        // 1 read the second half there, while state 3 reads entries 2 and 3 at every level.
        angleTable = new int[] {13107, 19660, 26214, 0, 26214, 26214, 19660, 19660, 26214, 0, 36044, 32768};
        characterNames = new String[] {"", "Mei-Mei", "Spark", "Matt", "Pedro"};
        scoreTable = new int[] {10000, 20000};
    }

    /**
     * Builds a point mass; id is ignored. mass must be nonzero, because the long division that
     * fills inverseMass throws ArithmeticException on zero.
     */
    public Character ( int m, int id )
    {
        mass = m;
        frameData = new byte[32];

        inverseMass = 65536;
        // The shift is done on the long field: 65536 << 16 as an int expression would overflow to
        // 0 instead of giving 2^32.
        inverseMass <<= 16;
        inverseMass /= mass;
        bones = new Character[4];
    }

    public final void resetAccum ()
    {
        accumX = 0;
        accumY = 0;
    }

    public final void addAccum (long dx, long dy)
    {
        accumX += dx;
        accumY += dy;
    }

    public final void addDelta (long dx, long dy)
    {
        deltaX += dx;
        deltaY += dy;
    }

    /**
     * Keeps the point inside each unsettled bone: x between the bone's size and maxX, y between
     * its velX and velY, as the five-argument constructor lays them out. Where boxes overlap the
     * later one wins; settled boxes are skipped.
     */
    public final void clampBones ()
    {
        for (int idx = 0; idx < boneCount; idx++)
        {
            if (bones[idx].settled)
                continue;

            if (x < bones[idx].size)
                x = bones[idx].size;

            if (x > bones[idx].maxX)
                x = bones[idx].maxX;

            if (y < bones[idx].velX)
                y = bones[idx].velX;

            if (y > bones[idx].velY)
                y = bones[idx].velY;
        }
    }

    /**
     * Position Verlet step. Acceleration is accum << 16 / mass in 16.16, scaled by dt*dt >> 16:
     * with dt 327, 327*327 = 106929 and >> 16 gives 1, so an acceleration of 642252 adds 642252 >>
     * 16 = 9 units to this step's displacement. A dt of 0 returns at once, leaving queued deltas
     * for a later call.
     */
    public final void integrate ( int dt )
    {
        if (dt == 0)
            return;

        if (lastStep == 0)
            lastStep = dt;

        accumX += deltaX;
        accumY += deltaY;
        deltaY = 0;
        deltaX = 0;

        forceX = (int) ((accumX << 16) / mass);
        forceY = (int) ((accumY << 16) / mass);

        int damp = dt * dt >> 16;

        // The old x is saved before moving so it can become prevX; updating prevX first would make
        // the next step see no velocity.
        int savedX = x;
        velX = (int) (x - prevX + (forceX * damp >> 16));
        x += velX;
        prevX = savedX;

        int savedY = y;
        velY = (int) (y - prevY + (forceY * damp >> 16));
        y += velY;
        prevY = savedY;

        lastStep = damp;
    }

    /**
     * Wraps one image read from the archive; prevY holds its height.
     */
    public Character ( String archive, String name )
    {
        sprite = MainCanvas.loadImage(archive, name);

        prevY = sprite.getHeight();
    }

    public void releaseImage ()
    {
        sprite = null;
        System.gc();
    }

    public void drawImageAt ( Graphics g, int x, int y )
    {
        // Anchor 3 is HCENTER | VCENTER, so the image is centered on (x, y).
        g.drawImage(sprite, x, y, 3);
    }

    /**
     * Builds a joint container: j is the capacity of both the joint list and the link slots, len
     * the pixel scale projectJoints multiplies by, bodyFlag picks a constant +y acceleration
     * (true) or velocity damping (false) in simulate, and y = 65536 is a 1.0 scale. velY counts
     * joints and prevX counts links.
     */
    public Character ( int j, int len, boolean bodyFlag )
    {
        maxY = j;
        joints = new Vector();
        limbs = new Character[maxY];
        maxX = len;
        facingRight = bodyFlag;
        y = 1 << 16;
    }

    /**
     * Returns false without adding when the joint count in velY has reached the capacity kept in
     * maxY.
     */
    public boolean addJoint ( Character p )
    {
        if (velY == maxY)
            return false;

        velY++;
        joints.addElement(p);

        return true;
    }

    public void clearLinks ()
    {
        // Detaches both endpoints of the first prevX link slots and empties those slots before the
        // link count is reset.
        for (int idx = 0; idx < prevX; idx++)
        {
            limbs[idx].owner = null;
            limbs[idx].target = null;
            limbs[idx] = null;
        }

        prevX = 0;
    }

    public void clearJoints ()
    {
        for (int idx = 0; idx < velY; idx++)
            ((Character) joints.elementAt(idx)).bones = null;

        joints.removeAllElements();
        velY = 0;
    }

    /**
     * Stores a new link in the first empty slot and counts it; when every slot is full nothing is
     * stored and no error is raised.
     */
    public void linkBodies ( Character from, Character to, int length )
    {
        for (int idx = 0; idx < limbs.length; idx++)
        {
            if (limbs[idx] == null)
            {
                limbs[idx] = new Character(from, to, length);
                prevX++;
                break;
            }
        }
    }

    /**
     * Appends a box to owner's bones; the arguments land as size = mass, maxX = size, velX =
     * radius, velY = maxPull, which clampBones reads as min x, max x, min y, max y. A fifth box
     * throws ArrayIndexOutOfBoundsException on the four-slot array.
     */
    public static void addBone ( Character owner, int mass, int size, int radius, int maxPull, boolean settled )
    {
        owner.bones[owner.boneCount] = new Character(mass, size, radius, maxPull, settled);
        owner.boneCount++;
    }

    public static Character getBone ( Character owner, int index )
    {
        return owner.bones[index];
    }

    public Character jointAt ( int index )
    {
        return (Character) joints.elementAt(index);
    }

    /**
     * Runs fixed steps of 327 time units, banking leftover time in forceY between calls: 1000
     * units give three steps and leave 19. Each step clears joint accumulators, makes four passes
     * of link relaxation followed by box clamping, adds the per-step push, and integrates every
     * joint.
     */
    public void simulate ( long time )
    {
        forceY += time;

        while (forceY >= 327L)
        {
            forceY -= 327L;

            // Cleared first because relax can add forces to joints during the passes below, and
            // those must survive into this step's integrate.
            for (int idx = 0; idx < velY; idx++)
                ((Character) joints.elementAt(idx)).resetAccum();

            for (int solveIter = 0; solveIter < 4; solveIter++)
            {
                for (int idx = 0; idx < prevX; idx++)
                    limbs[idx].relax();

                for (int idx = 0; idx < velY; idx++)
                {
                    Character p = (Character) joints.elementAt(idx);
                    p.clampBones();
                }
            }

            for (int idx = 0; idx < velY; idx++)
            {
                Character p = (Character) joints.elementAt(idx);

                if (facingRight)
                {
                    // 642252 * mass >> 16, divided back by mass in integrate, gives every joint
                    // the same acceleration of about 642252 whatever its mass.
                    p.addAccum(0, 642252L * p.mass >> 16);
                }
                else
                {
                    // Pushes against the last displacement, 2000 times each component.
                    p.addAccum(-p.velX * 2000, -p.velY * 2000);
                }
            }

            for (int idx = 0; idx < velY; idx++)
                ((Character) joints.elementAt(idx)).integrate(327);
        }
    }

    /**
     * Maps each joint's 16.16 position to pixels: times the scale in y (65536 = 1.0), times maxX
     * pixels per unit, plus prevY for x and velX for y; results go into the joint's maxX and maxY.
     * At scale 1.0 with maxX 120, a joint at x 32768 lands 60 pixels right of prevY.
     */
    public void projectJoints ()
    {
        for (int idx = 0; idx < velY; idx++)
        {
            Character p = (Character) joints.elementAt(idx);
            p.maxX = (int) (((long) p.x * y >> 16) * maxX >> 16);
            p.maxX += prevY;

            p.maxY = (int) (((long) p.y * y >> 16) * maxX >> 16);
            p.maxY += velX;
        }
    }

    /**
     * Dot product of two 16.16 vectors plus an offset z; with a unit normal and z = -n·p it gives
     * the signed distance of (dx, dy) from the line through p.
     */
    public static int dotScaled ( int x, int y, int z, int dx, int dy )
    {
        return dotProduct(x, y, dx, dy) + z;
    }

    public static int dotProduct ( int x, int y, int dx, int dy )
    {
        // Each product is formed in long and shifted back to 16.16 before the two are summed.
        return (int) (((long) x * dx >> 16) + ((long) y * dy >> 16));
    }

    public void drawLinks ( Graphics g, int color )
    {
        g.setColor(color);

        for (int idx = 0; idx < prevX; idx++)
        {
            g.setColor(color);
            g.drawLine(limbs[idx].owner.maxX, limbs[idx].owner.maxY, limbs[idx].target.maxX, limbs[idx].target.maxY);
        }
    }

    /**
     * Octagonal distance estimate without a square root: (1007*big + 441*small)/1024, less 40*big
     * when big < 16*small, rounded. For (3, 4): 4028 + 1323 - 160 = 5191, +512 >> 10 gives 5. An
     * axis-aligned 65536 comes out as 64448, about 1.7% short, and big*1007 overflows int once big
     * passes 2132549.
     */
    public static int approxLength ( int dx, int dy )
    {
        if (dx < 0)
            dx = -dx;

        if (dy < 0)
            dy = -dy;

        int small;
        int big;

        if (dx < dy)
        {
            small = dx;
            big = dy;
        }
        else
        {
            small = dy;
            big = dx;
        }

        int result = big * 1007 + small * 441;

        if (big < (small << 4))
            result -= big * 40;

        return result + 512 >> 10;
    }

    /**
     * Loads a bitmap font entry: a skipped byte, an int image length, the image bytes, a glyph
     * count minus one, then per glyph its character code and six bytes. glyphIndex maps a code to
     * its glyph's offset in frameData, and prevX ends as the tallest glyph height, used as the
     * line height. Any exception leaves the font partly built without reporting it.
     */
    public Character ( String fileName )
    {
        try
        {
            DataInputStream dis = new DataInputStream(getClass()
                    .getResourceAsStream(fileName));

            dis.readByte();

            int size;
            byte buf[] = new byte[size = dis.readInt()];
            readFully(dis, buf, 0, size);
            sprite = Image.createImage(buf, 0, size);

            // The stored count is one less than the glyph count, so 0 means one glyph and 255
            // means 256.
            int count = (dis.readByte() & 255) + 1;
            frameData = new byte[count * 6];
            glyphIndex = new short[256];

            prevX = 0;

            for (int idx = 0; idx < count; idx++)
            {
                int off = idx * 6;
                int chr = dis.readByte() & 255;

                frameData[off + 0] = dis.readByte(); //x
                frameData[off + 1] = dis.readByte(); //y
                frameData[off + 2] = dis.readByte(); //w
                frameData[off + 3] = dis.readByte(); //h
                frameData[off + 4] = dis.readByte(); //yoff
                frameData[off + 5] = dis.readByte(); //adv
                glyphIndex[chr] = (short) off;

                if (frameData[off + 3] > prevX)
                    prevX = frameData[off + 3];
            }

            dis.close();

            // Offsets of the accent glyphs for codes 180, 168, 96, 94 and 126; stringWidth skips
            // glyphs with these offsets and drawText places them over the following letter.
            maxX = glyphIndex[180];
            prevY = glyphIndex[168];
            velX = glyphIndex[96];
            velY = glyphIndex[94];
            maxY = glyphIndex[126];
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Only the low byte of the character indexes glyphIndex.
     */
    public int charAdvance ( char c )
    {
        return frameData[glyphIndex[c & 255] + 5];
    }

    public int charWidth ( char c )
    {
        return frameData[glyphIndex[c & 255] + 2];
    }

    public int getLineHeight ()
    {
        return prevX;
    }

    /**
     * Adds each glyph's advance but the width of the last one, so trailing spacing is not counted;
     * accent glyphs add nothing since drawText overlays them. For "ab" the result is advance(a) +
     * width(b).
     */
    public int stringWidth ( String s )
    {
        int w = 0;
        int idx = 0;

        for (int len = s.length(); len != 0; len--)
        {
            short off;
            if ((off = glyphIndex[s.charAt(idx) & 255]) != maxX &&
                    off != prevY && off != velX && off != velY && off != maxY)
                w += (len > 1 ? frameData[off + 5]
                        : frameData[off + 2]);

            idx++;

        }
        return w;
    }

    /**
     * The low anchor nibble shifts x left by half the advance per unit (1 centers, 2
     * right-aligns); the high nibble does the same vertically with the line height. The clip is
     * narrowed to the glyph box and the whole font image is drawn offset so the glyph's cell lands
     * there, then the caller's clip is restored.
     */
    public void drawChar ( Graphics g, char c, int x, int y, int anchor )
    {
        if ((anchor & 15) != 0)
            x -= (charAdvance(c) >> 1) * (anchor & 15);

        if ((anchor & 240) != 0)
            y -= (prevX >> 1) * (anchor >> 4 & 15);

        // Here the full char indexes the 256-entry table, so c must be below 256.
        short off = glyphIndex[c];

        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        g.clipRect(x, y + frameData[off + 4], frameData[off + 2],
                frameData[off + 3]);
        g.drawImage(sprite, x - (frameData[off + 0] & 255),
                y + frameData[off + 4] - (frameData[off + 1] & 255), 0);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Accent characters draw nothing themselves; they mark the next glyph, and the accent is then
     * drawn so its advance ends where that glyph's advance ends: ax = x + adv(glyph) -
     * adv(accent).
     */
    public void drawText ( Graphics g, String s, int x, int y, int anchor )
    {
        int accentOverride = 0;

        if ((anchor & 15) != 0)
            x -= (stringWidth(s) >> 1) * (anchor & 15);

        if ((anchor & 240) != 0)
            y -= (prevX >> 1) * (anchor >> 4 & 15);

        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        int idx = 0;
        for (int len = s.length(); len != 0; len--)
        {
            char c;
            switch (c = s.charAt(idx))
            {
                case 180: //'´'
                    accentOverride = maxX;
                    break;

                case 168: //'¨'
                    accentOverride = prevY;
                    break;

                case 126: //'~'
                    accentOverride = maxY;
                    break;

                case 96: //'`'
                    accentOverride = velX;
                    break;

                case 94: //'^'
                    accentOverride = velY;
                    break;

                default:
                    short off = glyphIndex[c];

                    // clipRect only intersects with the current clip, so the saved clip is
                    // restored before each glyph; without it each glyph would be cut to the
                    // previous one's box.
                    g.setClip(cx, cy, cw, ch);
                    g.clipRect(x, y + frameData[off + 4], frameData[off + 2],
                            frameData[off + 3]);
                    g.drawImage(sprite, x - (frameData[off + 0] & 255),
                            y + frameData[off + 4] - (frameData[off + 1] & 255),
                            0);

                    if (accentOverride != 0)
                    {
                        int ax = x + frameData[off + 5] - frameData[accentOverride + 5];
                        int ay = y + frameData[accentOverride + 4];
                        g.setClip(cx, cy, cw, ch);
                        g.clipRect(ax, ay, frameData[accentOverride + 2],
                                frameData[accentOverride + 3]);
                        g.drawImage(sprite, ax - (frameData[accentOverride + 0] & 255),
                                ay - (frameData[accentOverride + 1] & 255), 0);
                        accentOverride = 0;
                    }

                    x += frameData[off + 5];
                    break;
            }

            idx++;
        }

        g.setClip(cx, cy, cw, ch);
    }

    /**
     * InputStream.read may return fewer bytes than asked, so this loops, advancing offset, until
     * size bytes have arrived.
     */
    public static void readFully ( InputStream in, byte buf[], int offset, int size )
            throws IOException
    {
        int bytesRead;
        for ( ; size > 0; size -= bytesRead)
        {
            bytesRead = in.read(buf, offset, size);
            offset += bytesRead;
        }
    }

    /**
     * Builds a figure for a level: its body layout from body_<level>.tfs, a front arm carrying
     * iconImg with the isPlayer flag and a back arm without, per-pose arm offsets from armofs.txt,
     * a sprite image and the lengthTable pair; initPose then loads the state stack. level must be
     * a row of lengthTable and name an existing body file.
     */
    public Character ( int level, int bodyColor, int hairColor, Character owner, Image iconImg, int arg )
    {
        this.level = (byte) level;
        maxX = bodyColor;
        prevY = hairColor;
        this.owner = owner;

        System.out.println("/body_" + level + ".tfs");
        body = new Character("/db", "/body_" + level + ".tfs", 0);

parts = new Character[2];
parts[0] = new Character(this.level, bodyColor, hairColor, owner, iconImg, true, 0);
parts[0].settled = true;
parts[1] = new Character(this.level, bodyColor, hairColor, owner, null, false, 0);
frameData = new byte[18];
partOffsets = new byte[3];
DataInputStream dis = openEntry("/db", "armofs.txt");

// skip the two lines of every earlier level
int skipCount = 1;
while (skipCount++ < this.level)
{
Utils.readLine(dis);
Utils.readLine(dis);
}
// 18 values: an x,y shoulder offset for each of the 9 poses indexed by boneCount*3 + stance in
// render; then 3 extra x offsets for the back arm, one per stance.
int frameValues[] = Utils.readInts(dis, frameData.length);
for (int idx = 0; idx < frameValues.length; idx++)
frameData[idx] = (byte) frameValues[idx];

frameValues = Utils.readInts(dis, 3);
for (int idx = 0; idx < 3; idx++)
partOffsets[idx] = (byte) frameValues[idx];

closeStream(dis);
sprite = MainCanvas.loadImage("/db", "/sombra.png");

initPose();

frameTimes = new byte[9];
// frameTimes[i] is the x distance of layout entry 12+i from entry 12, since positions holds x,y
// pairs; render shifts the state overlay by it for the current pose, and entry 0 stays 0.
for (int idx = 1; idx < 9; idx++)
frameTimes[idx] = (byte) (body.positions[24 + idx * 2] - body.positions[24]);

lastStep = MainCanvas.instance.frameTime;
maxY = lengthTable[this.level][0];
velY = lengthTable[this.level][1];
random = new Random();

closeStream(dis);
}

/**
 * Drops the figure's target and owner, frees the body images and both arms' chains and segments;
 * the figure cannot be drawn or updated afterwards.
 */
public void releaseParts ()
{
target = null;
owner = null;
body.releaseRows();
body = null;

parts[0].dispose();
parts[1].dispose();
parts = null;
}

/**
 * The stack is allocated on the first push with 127 slots; a push beyond that throws.
 */
public void pushState ( int v )
{
if (stateStack == null)
stateStack = new byte[127];

stateStack[stackTop++] = (byte) v;
}

public byte popState ()
{
// Setting active marks the state as just entered; state 2 uses it to compute its target once, and
// states 0 and 1 clear it.
active = true;
return stateStack[--stackTop];
}

/**
 * Runs one frame of the current state, then lets both arms simulate. initPose and state 5 push 5,
 * 4, 3, 2, 1, 0, so pops yield 0 first and 5 last, and each state pops the next when its motion
 * ends.
 */
public void updateState ()
{
parts[0].visible = facingRight;
parts[1].visible = facingRight;

int offset = 0;
if (level > 2)
offset = 6;

switch (state)
{
case 0:
{
// State 0 moves arm 1 toward its rest target and stays until settled is true; moveToward's result
// is ignored here.
active = false;
visible = false;

if (settled)
{
settled = false;
state = popState();
}

offset += 4;
moveToward(1, angleTable[offset], angleTable[offset + 1], 6);
break;
}

case 1:
{
active = false;

target.active = false;
if (!moveToward(0, angleTable[offset], angleTable[offset + 1],
4))
state = popState();

// The head of the target's chain is pinned to arm 0's hand joint every frame, and keepBallNear
// moves the target's box with it.
Character p = getPart(0, 2);

Character q;
(q = target.owner.jointAt(0)).x = p.x;
q.y = p.y;

target.keepBallNear(q.x, q.y);
break;
}

case 2:
if (active)
{
active = false;

Character p = target.owner.jointAt(0);

// Computed on entry only: the point a quarter of the way (16384/65536) from the chain head to the
// target's end joint, kept in x and mass.
Character tb = target.body;

x = (p.x + ((tb.x - p.x) * 16384 >> 16));
mass = (p.y + ((tb.y - p.y) * 16384 >> 16));
}

if (!moveToward(1, x, mass, 4))
{
state = popState();
// stateTimer records which arm now holds the target; render, applyInput and the later states read
// it.
stateTimer = 1;
parts[1].settled = true;
}
break;

case 3:
{
boolean reached = moveToward(1, angleTable[2], angleTable[3], 5);

Character p = getPart(1, 2);

Character q;
(q = target.owner.jointAt(0)).x = p.x;
q.y = p.y;

target.keepBallNear(q.x, q.y);

if (reached)
{
// Once arm 1 arrives, the target's first link is cut to half its length, or to 29491/65536 of it
// above level 2.
if (level <= 2)
target.scaleBody(0, 0x8000);
else
target.scaleBody(0, 29491);

target.active = true;
state = popState();
}
else
{
target.facingRight = true;
}

break;
}

case 4:
visible = false;

if (MainCanvas.isKeyPressed(32))
state = popState();

break;

case 5:
{
// State 5 moves the two hands toward each other and stays while both still move (moveToward true).
// Once either stops, arm 0 becomes the holder, the target is flagged for reset, owner flips
// direction, and the whole sequence from state 0 is pushed again.
Character p = getPart(0, 2);

boolean reached = moveToward(1, p.x, p.y, 6);

Character q = getPart(1, 2);

boolean reachedQ = moveToward(0, q.x, q.y, 6);

if (reached && reachedQ)
break;

stateTimer = 0;
target.reset = true;

owner.toggleDirection();

pushState(5);
pushState(4);
pushState(3);
pushState(2);
pushState(1);
pushState(0);

parts[1].settled = false;

state = popState();
break;
}

default:
break;
}

// Both arms run their physics every frame whatever the state, with the figure's frame time.
parts[0].applyForces(lastStep);
parts[1].applyForces(lastStep);
}

public void requestExit ()
{
state = 5;
}

/**
 * Moves the hand of the chosen arm 1/2^speed of the way to the target. Returns false once both
 * step components are within 65 units (about 0.001 in 16.16), meaning the target is reached, or
 * once the hand came no more than 65 nearer to the target or farther from it since the arm's last
 * call: an arm that cannot reach the target holds the hand as near as it gets. The arm keeps the
 * hand's distance to its target in prevX.
 */
public boolean moveToward ( int part, int targetX, int targetY, int speed )
{
Character p = getPart(part, 2);

int opDist = parts[part].prevX;
parts[part].prevX = approxLength(targetX - p.x, targetY - p.y);

// The step is kept in this figure's prevX and y; with speed 4 a hand 32768 away moves 2048.
prevX = targetX - p.x >> speed;
y = targetY - p.y >> speed;

applyInput(part, prevX, y, false);

int diff;
if ((diff = opDist - parts[part].prevX) <= 65 && diff >= -65)
return false;

if (prevX <= 65 && prevX >= -65)
{
if (y <= 65 && y >= -65)
return false;
else
return true;
}
else
{
return true;
}
}

public Character getPart ( int i, int idx )
{
return parts[i].getJoint(idx);
}

/**
 * Refills the state stack so state 0 is current, releases the target and returns both arms to
 * their start positions.
 */
public void initPose ()
{
stackTop = 0;

pushState(5);
pushState(4);
pushState(3);
pushState(2);
pushState(1);
pushState(0);

state = popState();

target = null;
facingRight = true;
parts[0].resetLimbs();
parts[1].resetLimbs();
}

public boolean stepPart ( int script )
{
return parts[0].stepMove(script);
}

public void setPartTarget ( int part, int value )
{
parts[part].setTarget(value);
}

/**
 * Moves arm part by (dx, dy); when that arm is the one recorded in stateTimer, velX drops by velY
 * and is floored at 0. With set, consecutive frames of horizontal input step boneCount through
 * 0..2 every 4 frames and vertical input steps stance through 0..2 every 2 frames, which render
 * combines as pose = boneCount*3 + stance, 0 to 8.
 */
public void applyInput ( int part, int dx, int dy, boolean set )
{
if (part == stateTimer)
velX -= velY;

if (velX < 0)
velX = 0;

parts[part].movePoint(dx, dy);

if (set)
{
if (dx != 0)
animIndex++;
else
animIndex = 0;

if (dy != 0)
frameIndex++;
else
frameIndex = 0;

if (animIndex >= 4)
{
animIndex = 0;

if (dx < 0 && boneCount > 0)
boneCount--;

if (dx > 0 && boneCount < 2)
boneCount++;
}

if (frameIndex >= 2)
{
frameIndex = 0;

if (dy > 0 && stance > 0)
stance--;

if (dy < 0 && stance < 2)
stance = (byte) (stance + 1);
}
}
}

public void setScale ( int s )
{
scale = s;
}


/**
 * Draws the figure at the owner's height and velY. At a scale other than 4096 pose 8 and phase 0
 * are forced. Arm 1 goes first so the body covers it, then the body base, the pose sprite, one of
 * two alternating overlays (12+pose or 21+pose), the state overlay at full scale, the lines to the
 * target, and arm 0 last on top.
 */
public void render ( Graphics g )
{
maxX = owner.height;
prevY = owner.velY;

if (owner.speed != 1 << 12)
{
boneCount = 2;
stance = 2;
phase = 0;
}

// Anchor 17 is HCENTER | TOP, so the sprite is centered with its top edge 30 pixels below the
// anchor.
g.drawImage(sprite, maxX, prevY + 30, 17);

pose = (byte) (boneCount * 3 + stance);
int pi = pose << 1;

// The pose's shoulder offsets, scaled by owner.speed/4096, become the arm containers' screen
// origins; arm 1 is also shifted by the stance offset.
parts[0].owner.prevY = ((frameData[pi] * owner.speed >> 12) + maxX);

parts[0].owner.velX = ((frameData[pi + 1] * owner.speed >> 12)
+ prevY);

parts[1].owner.prevY = (((frameData[pi]
+ partOffsets[stance]) * owner.speed >> 12) + maxX);

parts[1].owner.velX = ((frameData[pi + 1] * owner.speed >> 12)
+ prevY);

if (target != null)
{
target.owner.prevY = getTargetX();
target.owner.velX = getTargetY();
// speed << 4 turns the 4096-based scale into the 65536-based scale projectJoints expects.
target.owner.y = owner.speed << 4;
}

body.setFrame(owner.speed);

parts[1].drawAll(g);

int bodyIdx = boneCount;
body.drawSprite(g, bodyIdx, maxX, prevY, true);
body.drawSprite(g, 3 + pose, maxX, prevY, true);

body.drawSprite(g, 12 + pose + phase * 9, maxX, prevY, true);

if (owner.speed == 4096)
renderState(g, maxX + frameTimes[pose], prevY, scale);

if (target != null)
{
if (target.settled && target.visible)
{
Character p = getPart(stateTimer, 2);

int bx;
int by;

// When arm 1 holds, the line starts at the point drawHand stored in that arm's x and mass; for arm
// 0 it starts at its hand joint's screen position.
if (stateTimer != 0)
{
bx = parts[stateTimer].x;
by = parts[stateTimer].mass;
}
else
{
bx = p.maxX;
by = p.maxY;
}

Character tb = target.body;

g.setColor(0xffffff);
g.drawLine(bx, by, tb.maxX, tb.maxY);

if (state >= 3)
{
Character p3 = getPart((stateTimer + 1) & 1, 2);

g.drawLine(bx, by, p3.maxX, p3.maxY);
}
}
else
{
target.owner.drawLinks(g, 0xffffff);
}
}

parts[0].drawAll(g);

tick++;

// phase flips every 4 frames, switching between the two overlay sets.
if (tick == 4)
{
phase = phase != 0 ? (byte) 0 : (byte) 1 ;
tick = 0;
}
}

/**
 * At full scale the target attaches at arm 0's origin, otherwise at arm 1's.
 */
public int getTargetX ()
{
if (owner.speed == 4096)
return parts[0].owner.prevY;
else
return parts[1].owner.prevY;
}

public int getTargetY ()
{
if (owner.speed == 4096)
return parts[0].owner.velX;
else
return parts[1].owner.velX;
}

/**
 * Mode 1 shows part 35 (every frame at level 1, else only in phase 0); mode 2 shows parts 31/32
 * and 33/34 by phase. Every mode but 2 also blinks part 30 with speed as a counter: it shows while
 * speed is positive for 3*periodScale frames, then speed resets to -39..-10, hiding it for 10 to
 * 39 frames; level 1 in mode 1 makes the shown time ten times longer.
 */
public void renderState ( Graphics g, int x, int y, int state )
{
int flicker = 1;
int periodScale = 1;

switch (state)
{
case 1:
if (level == 1 || phase == 0)
body.drawPart(g, 35, x, y);

if (level == 1)
periodScale = 10;

break;

case 2:
flicker = 0;
body.drawPart(g, 31 + phase, x, y);

body.drawPart(g, 33 + phase, x, y);

break;

default:
break;
}

if (flicker != 0)
{
if (speed > 0)
body.drawPart(g, 30, x, y);

if (speed >= 3 * periodScale)
{
// nextInt() % 30 lies in -29..29; negating positives and subtracting 10 gives -39..-10.
speed = random.nextInt() % 30;

if (speed > 0)
speed = -speed;

speed -= 10;
}
}

speed++;
}

/**
 * Loads a sprite layout: a count line, then per entry a name line, a type line (0 = image kept in
 * rows, otherwise an image wrapped in a Character in children) and seven ints: x and y offset, a
 * flag, and a source rectangle x, y, w, h. Entries with the same name and type share one loaded
 * image. Then come the animation count, parts per frame, and per animation those part indices and
 * a hold count; mode is ignored.
 */
public Character ( String resourcePath, String extFilename, int mode )
{
loadResource(resourcePath, extFilename.substring(1));

DataInputStream dis = openEntry(resourcePath, extFilename.substring(1));

stackTop = (byte) Integer.parseInt(Utils.readLine(dis));
rows = new Image[stackTop];
children = new Character[stackTop];

String nameArr[] = new String[stackTop];

positions = new int[stackTop * 2];
restPositions = new int[stackTop * 2];
partOffsets = new byte[stackTop];

points = new int[stackTop * 4];
int idx2 = 0;

stateStack = new byte[stackTop];

for (int idx = 0; idx < stackTop; idx++)
{
boolean found = false;

String name = Utils.readLine(dis);
stateStack[idx] = (byte) Integer.parseInt(Utils.readLine(dis));

for (int idx4 = 0; idx4 < stackTop; idx4++)
{
if (nameArr[idx4] != null && name.compareTo(nameArr[idx4]) == 0 && stateStack[idx] == stateStack[idx4])
{
found = true;
if (stateStack[idx] == 0)
rows[idx] = rows[idx4];
else
children[idx] = children[idx4];
break;
}
}

if (!found)
{
if (stateStack[idx] == 0)
rows[idx] = MainCanvas.loadImage(resourcePath, name);
else
try
{
children[idx] = new Character(resourcePath, name);
}
catch (Exception e)
{
e.printStackTrace();
}
nameArr[idx] = name;
}

int frame[] = Utils.readInts(dis, 7);

positions[idx2 + 0] = frame[0];
positions[idx2 + 1] = frame[1];

partOffsets[idx] = (byte) frame[2];

points[idx * 4 + 0] = frame[3];
points[idx * 4 + 1] = frame[4];
points[idx * 4 + 2] = frame[5];
points[idx * 4 + 3] = frame[6];

idx2 += 2;

size = 4096;
}

// restPositions keeps the unscaled offsets so setFrame can rescale from them each time without
// compounding.
System.arraycopy(positions, 0, restPositions, 0, positions.length);
int frames[] = Utils.readInts(dis, 2);

boneCount = (byte) frames[0];
frameIndex = (byte) frames[1];

if (boneCount > 0)
{
frameTimes = new byte[boneCount * (frameIndex + 1)];
int values[] = Utils.readInts(dis, frameTimes.length);
for (int idx = 0; idx < frameTimes.length; idx++)
frameTimes[idx] = (byte) values[idx];
}

closeStream(dis);
}

public void releaseRows ()
{
rows = null;
if (children != null)
{
for (int idx = 0; idx < children.length; idx++)
if (children[idx] != null)
{
children[idx].releaseImage();
children[idx] = null;
}

}
children = null;
}

/**
 * Rescales every entry offset from the rest copy by scale/4096: 2048 halves them and 4096 restores
 * them.
 */
public void setFrame ( int scale )
{
System.arraycopy(restPositions, 0, positions, 0, positions.length);

for (int idx = 0; idx < (stackTop << 1); idx++)
positions[idx] = positions[idx] * scale >> 12;

size = scale;
}

/**
 * Animation animId occupies frameIndex+1 bytes of frameTimes: frameIndex part indices, then the
 * hold count advanceFrame reads.
 */
public void drawFrames ( Graphics g, int animId, int x, int y )
{
int base = animId * (frameIndex + 1);

for (int idx = 0; idx < frameIndex; idx++)
{
drawPart(g, frameTimes[base + idx], x, y);
}
}

public void drawFrame ( Graphics g, int x, int y, boolean doSpecial )
{
drawFrames(g, animIndex, x, y);
if (doSpecial)
advanceFrame();
}

/**
 * Counts calls in stateTimer; once it passes the hold count the next animation starts, wrapping
 * after boneCount animations, so a hold of 2 shows each animation for 3 calls.
 */
public void advanceFrame ()
{
byte limit = frameTimes[animIndex * (frameIndex + 1) + frameIndex];

stateTimer++;

if (stateTimer > limit)
{
stateTimer = 0;
animIndex++;

if (animIndex == boneCount)
animIndex = 0;
}
}

public void drawPart ( Graphics g, int i, int x, int y )
{
drawSprite(g, i, x, y, false);
}

/**
 * Draws entry i at its offset from (x, y); fullScreen centers image entries on the point. A
 * nonzero source width clips to a w×h box at the offset and shifts the image back by the source
 * x,y so only that rectangle shows, then restores the caller's clip. Image entries with a nonzero
 * flag only set maxX to the image width; wrapped entries draw centered.
 */
public void drawSprite ( Graphics g, int i, int x, int y, boolean fullScreen )
{
int cx = 0;
int cy = 0;
int cw = 0;
int ch = 0;

int j = i << 1;
int k4 = i << 2;

if (fullScreen && stateStack[i] == 0)
{
x -= rows[i].getWidth() >> 1;
y -= rows[i].getHeight() >> 1;
}

if (points[k4 + 2] != 0)
{
cx = g.getClipX();
cy = g.getClipY();
cw = g.getClipWidth();
ch = g.getClipHeight();

g.clipRect(x + positions[j], y + positions[j + 1],
points[k4 + 2], points[k4 + 3]);

maxX = points[k4 + 2];

x -= points[k4];
y -= points[k4 + 1];
}

if (stateStack[i] == 0)
{
if (partOffsets[i] != 0)
{
maxX = rows[i].getWidth();
}
else
{
g.drawImage(rows[i], x + positions[j], y + positions[j + 1], 0);
}
}
else
children[i].drawImageAt(g, x + positions[j],
y + positions[j + 1]);

if (cw != 0)
g.setClip(cx, cy, cw, ch);
}

public Character ()
{
}

/**
 * Finds name in a packed archive, copies its bytes into resourceBytes and returns 1, or returns 0
 * when it is absent or reading fails, leaving resourceBytes null. Layout: 4 skipped bytes, a
 * little-endian directory length, then 22-byte entries of a zero-padded 16-byte name, a 2-byte
 * length and a 4-byte offset counted from the end of the directory.
 */
public static int loadResource(String archive, String name )
{
loading = true;

// The previous buffer is dropped and a collection requested first so two entries are not held at
// once.
resourceBytes = null;
System.gc();
InputStream is = "".getClass().getResourceAsStream(archive);
DataInputStream dis = new DataInputStream(is);
char nameBuf[] = new char[16];

try
{
dis.skipBytes(4);
int size = dis.readUnsignedByte() | dis.readUnsignedByte() << 8 | dis.readUnsignedByte() << 16 | dis.readUnsignedByte() << 24;

for (int idx = 0; idx < size; idx += 22)
{
int nameLen = 0;
for (int idx2 = 0; idx2 < 16; idx2++)
{
nameBuf[idx2] = (char) dis.readByte();
if (nameBuf[idx2] != 0)
nameLen++;
}

boolean match = true;
if (nameLen == name.length())
{
for (int idx2 = 0; idx2 < nameLen; idx2++)
{
if (nameBuf[idx2] != name.charAt(idx2))
{
match = false;
break;
}
}

} else
{
match = false;
}
if (match)
{
int entrySize = dis.readUnsignedByte() | dis.readUnsignedByte() << 8;
int entryOffset = dis.readUnsignedByte() | dis.readUnsignedByte() << 8 | dis.readUnsignedByte() << 16 | dis.readUnsignedByte() << 24;
resourceBytes = new byte[entrySize];
// Skipping the rest of the directory puts the stream at the start of the data area, which
// entryOffset is measured from.
for (; idx < size - 22; idx += 22)
{
dis.skipBytes(22);
}

dis.skipBytes(entryOffset);
for (int idx2 = 0; idx2 < entrySize; idx2++)
resourceBytes[idx2] = dis.readByte();

dis.close();
dis = null;
System.gc();

loadedBytes += entrySize;
loadCount++;

loading = false;
return 1;
}

// A non-matching entry still has its 6 length and offset bytes unread, so they are skipped to
// reach the next name.
dis.skipBytes(6);
}

} catch (IOException e)
{
try
{
dis.close();
}
catch (IOException e2) { }

System.gc();
}

loading = false;
return 0;
}

/**
 * Loads the entry and returns a stream over the shared buffer; the caller passes it to
 * closeStream, which also drops the buffer.
 */
public static DataInputStream openEntry(String archive, String name)
{
loadResource(archive, name);
ByteArrayInputStream bais = new ByteArrayInputStream(resourceBytes);
return new DataInputStream(bais);
}

/**
 * The shared buffer is cleared even when is is null or closing fails.
 */
public static void closeStream(InputStream is)
{
try
{
if (is != null)
is.close();
}
catch (Exception e)
{
}
resourceBytes = null;
}

/**
 * Builds background id from bg_<id>.txt: a gradient image whose height sets the row count, a
 * mirror flag, a foreground image, and a list of sprite layouts drawn at points. Each gradient row
 * becomes a 1-pixel-high image twice the source width: the source row followed by its mirror, or
 * by itself when the flag is 0. The last three children get fixed pairs, so at least three are
 * required.
 */
public Character(int id)
{
animIndex = (byte) id;

String fileName = "/bg_" + animIndex + ".txt";

random = new Random();

DataInputStream dis = openEntry("/da1", fileName.substring(1));

Image img1 = MainCanvas.loadImage("/da1", Utils.readLine(dis));
boneCount = (byte) img1.getHeight();
rows = new Image[boneCount];

int mirrored = Integer.parseInt(Utils.readLine(dis));

Image img2 = null;
if (mirrored == 0)
{
img2 = img1;
}
else
{
// mirrored copy, one column at a time
Graphics img2Graphics;
img2 = Image.createImage(img1.getWidth(), img1.getHeight());
img2Graphics = img2.getGraphics();

for (int idx = 0; idx < img2.getWidth(); idx++)
{
img2Graphics.setClip(idx, 0, 1, img2.getHeight());
// With the clip on column idx, drawing at 1 - W + 2*idx puts source column W-1-idx there, flipping
// the image left to right.
img2Graphics.drawImage(img1, 1 - img2.getWidth() + idx * 2, 0, 0);
}
}

for (int idx = 0; idx < boneCount; idx++)
{
rows[idx] = Image.createImage(img1.getWidth() * 2, 1);

Graphics rowGraphics;
(rowGraphics = rows[idx].getGraphics())
.drawImage(img1, 0, -idx, 0);
rowGraphics.drawImage(img2, img2.getWidth(), -idx, 0);
}

resourceBytes = null;

sprite = MainCanvas.loadImage("/da1", Utils.readLine(dis));

int childCount = Integer.parseInt(Utils.readLine(dis));

children = new Character[childCount];

points = new int[children.length * 2];
restPositions = new int[children.length * 2];

for (int idx = 0; idx < children.length; idx++)
children[idx] = new Character("/da1", Utils.readLine(dis), 0);

int sz2 = childCount * 2;

switch (animIndex)
{
case 1:
restPositions[0] = -1;
restPositions[1] = 4;
restPositions[2] = 1;
restPositions[3] = 4;

break;

case 2:
restPositions[0] = 0;
restPositions[1] = 4;

restPositions[2] = -1;
restPositions[3] = 4;

restPositions[4] = 1;
restPositions[5] = 4;

restPositions[6] = 1;
restPositions[7] = 6;

break;

case 3:
restPositions[0] = 0;
restPositions[1] = 4;

// Only id 3 moves child 0; updateBackground slides points[0] leftward from this right-edge start.
points[0] = MainCanvas.instance.getWidth();

rng = new Random();
break;

case 4:
restPositions[0] = -1;
restPositions[1] = 4;
restPositions[2] = 1;
restPositions[3] = 4;

break;

default:
break;
}

restPositions[sz2 - 6] = -6;
restPositions[sz2 - 5] = 5;
restPositions[sz2 - 4] = -6;
restPositions[sz2 - 3] = 5;

restPositions[sz2 - 2] = 6;
restPositions[sz2 - 1] = 5;

// Height in pixels the gradient rows are stretched over, the screen below the foreground image,
// with x still 0 here.
maxX = MainCanvas.instance.getHeight()
- sprite.getHeight() - x;

height = 55;
velY = size + sprite.getHeight()
+ boneCount - 40;

speed = 4096;
visible = false;

closeStream(dis);

// Six streaks for drawSky, each stored as x, y and leftward speed.
positions = new int[18];
}

public void releaseBackground()
{
rows = null;
for (int idx = 0; idx < children.length; idx++)
{
children[idx].releaseRows();
children[idx] = null;
}

children = null;
}

/**
 * Flips frameIndex between 0 and 1; updateBackground counts stateTimer toward 6 or toward 0
 * according to it.
 */
public int toggleDirection()
{
frameIndex = frameIndex != 0 ? (byte) 0 : (byte) 1;

return frameIndex;
}

/**
 * Counts stateTimer up to 6 when frameIndex is 1 and down to 0 when it is 0, setting settled on
 * frames that changed it; counting down also turns the sky off. For id 3, every 50 to 149 frames
 * child 0 slides left 16 pixels a frame from the right edge until it is a screen width past the
 * left edge; the first call starts it at once, since width and radius both begin at 0.
 */
public void updateBackground()
{
settled = false;
if (frameIndex == 1 && stateTimer < 6)
{
settled = true;
stateTimer++;
}
if (frameIndex == 0 && stateTimer > 0)
{
settled = true;
if (stateTimer > 6)
stateTimer = 6;

visible = false;
stateTimer--;
}
if (animIndex == 3 && !active)
{
if (width == radius)
{
// % 100 gives -99..99; taking the absolute value and adding 50 gives a wait of 50 to 149 frames.
radius = (short) (rng.nextInt() % 100);
if (radius < 0)
radius = (short) -radius;

radius += 50;
active = true;
width = 0;
}
width++;
}
if (active)
{
points[0] -= 16;
if (points[0] < -MainCanvas.instance.getWidth())
{
active = false;
points[0] = MainCanvas.instance.getWidth();
}
}
}

/**
 * Draws the bands from y = stackTop + 20; stackTop grows from -10 to 10 one step every 4 frames,
 * so the bands slide down 20 pixels after the sky appears, with the gap above filled in the first
 * color. After the first frame each band edge wiggles by -1..1 pixel. Six 73-pixel streaks then
 * move left and respawn right of the screen on a new row with speed 24 to 47.
 */
public void drawSky(Graphics g)
{
int w = MainCanvas.instance.getWidth();
int h = MainCanvas.instance.getHeight();
int y = stackTop + 20;
int jitter = 0;
if (y > 20)
{
g.setColor(skyPalette[1]);
g.fillRect(0, 20, w, y - 20);
}
for (int idx = 0; idx < skyPalette.length; idx += 2)
{
if (stackTop != -10)
jitter = random.nextInt() % 2;

g.setColor(skyPalette[idx + 1]);
g.fillRect(0, y - jitter, w, skyPalette[idx] + jitter);
y += skyPalette[idx];
}

for (int idx = skyPalette.length - 1; idx >= 0; idx -= 2)
{
if (stackTop != -10)
jitter = random.nextInt() % 2;

g.setColor(skyPalette[idx]);
g.fillRect(0, y - jitter, w, skyPalette[idx - 1] + jitter);
y += skyPalette[idx - 1];
}

int overflow;
if ((overflow = y - (h - x - 20)) > 0)
{
g.fillRect(0, y, w, overflow);
}

if (stackTop < 10)
if ((MainCanvas.instance.frameCount & 3) == 0)
stackTop++;

g.setColor(16759835);
for (int idx = 0; idx < 18; idx += 3)
{
g.fillRect(positions[idx], positions[idx + 1], 73, 1);
positions[idx] -= positions[idx + 2];

if (positions[idx] < -73)
{
// Respawn x is w + w/4 plus a remainder in -(w/4-1)..w/4-1: for w = 176, between 177 and 263.
positions[idx] = w + (w >> 2) + random.nextInt() % (w >> 2);

int diff = h - 20 - x;
positions[idx + 1] = 22;

int rowOffset;
// diff must be positive; nextInt() % diff then lies in -(diff-1)..diff-1 and is made non-negative.
if ((rowOffset = random.nextInt() % diff) < 0)
rowOffset = -rowOffset;

positions[idx + 1] += rowOffset;

int vertical = random.nextInt() % 24;
if (vertical < 0)
vertical = -vertical;

positions[idx + 2] = 24 + vertical;
}
}
}

/**
 * Before the sky is on, draws the foreground image at y = size, stretches the gradient rows over
 * maxX pixels below it up to the screen height minus x, and draws each child at its point: the
 * third child from the end through drawSegment, layouts without animations part by part, animated
 * ones frame by frame.
 */
public void drawBackground(Graphics g)
{
if (visible)
{
drawSky(g);
}
else
{
g.drawImage(sprite, 0, size, 0);

int offset = 0;

// Row step in 20.12: 32 gradient rows over 128 pixels give 32 << 12 / 128 = 1024, so each source
// row covers 4 screen lines.
int interval = (boneCount << 12) / maxX;

int start = size + sprite.getHeight();
int end = start + maxX;
if (end >= MainCanvas.instance.getHeight() - x)
end = MainCanvas.instance.getHeight() - x;

for (int idx = size + sprite.getHeight(); idx < end; idx++)
{
g.drawImage(rows[offset >> 12], 0, idx, 0);
offset += interval;
}

if (children != null)
{
for (int idx = 0; idx < children.length; idx++)
{
if (idx != children.length - 3)
{
if (children[idx].boneCount == 0)
{
for (int idx2 = 0; idx2 < children[idx].stackTop; idx2++)
children[idx]
.drawPart(g, idx2, points[idx << 1],
points[(idx << 1) + 1]);
}
else
{
children[idx].drawFrame(g, points[idx << 1],
points[(idx << 1) + 1], true);
}
}
else
{
drawSegment(g, children[idx], points[idx << 1],
points[(idx << 1) + 1]);
}
}
}

// After the transition finishes, the sky is set up once and later frames draw drawSky.
if (stateTimer >= 6)
{
visible = true;
stackTop = -10;
int gap = MainCanvas.instance.getHeight()
- x - 20 - 15;
int interval2 = gap / 6;
for (int idx = 0; idx < 18; idx += 3)
{
positions[idx] = MainCanvas.instance
.getWidth()
+ (MainCanvas.instance.getWidth() >> 2)
+ random
.nextInt()
% (MainCanvas.instance.getWidth() >> 2);
positions[idx + 1] = 25 + idx * interval2;

int vertical = random.nextInt() % 24;
if (vertical < 0)
vertical = -vertical;
positions[idx + 2] = 24 + vertical;
}

}
}
}

/**
 * Draws part 0 of c and the part chosen by setStagePart; a stage part of 0 draws nothing.
 */
public void drawSegment(Graphics g, Character c, int x, int y)
{
if (mass != 0)
{
c.drawPart(g, 0, x, y);
c.drawPart(g, mass, x, y);
}
}

public void setStagePart(int v)
{
mass = v;
}

/**
 * Builds a chain object: a container of 32 joints with the constant +y push, scaled to half the
 * screen width, two joints both at (x, y) joined by a 52428 (0.8) link, a box around the head kept
 * as ball, the frame time as simulation step, and a fixed goal box whose size, velX, maxX and velY
 * are min x, min y, max x and max y; z is ignored.
 */
public Character ( int x, int y, int z )
{
owner = new Character(32,
MainCanvas.instance.getWidth() / 2, true);

buildChain(x, y, x, y, 2, true);

owner.jointAt(0).frameData[0] = 1;
owner.jointAt(1).frameData[0] = 1;
owner.limbs[0].partOffsets[0] = 1;

size = MainCanvas.instance.frameTime;

settled = true;
active = true;

goal = new Character(-39321, 91751, 67502, 83230,
false);
}

/**
 * Queues a push on the chain's end joint, applied by its next integrate, and clears visible.
 */
public void shiftBy(int dx, int dy)
{
visible = false;
body.addDelta(dx, dy);
}

/**
 * Adds linkCount joints evenly spaced from (x, y) to (nx, ny), each linked to the previous one
 * with length 52428/(linkCount-1), so the links total about 52428 whatever the count; 16 joints
 * give 15 links of 3495. Inner joints weigh 655 and the last 9830. linkCount must be at least 2
 * and the container needs room, since jointAt reads each new joint back.
 */
public void buildChain(int x, int y, int nx, int ny, int linkCount,
boolean isPlayer)
{
System.gc();

int cx = (nx - x) / (linkCount - 1);
int cy = (ny - y) / (linkCount - 1);
Character p = null;

for (int idx = 0; idx < linkCount; idx++)
{
int mass;
if (idx != linkCount - 1)
mass = 655;
else
mass = 9830;

owner.addJoint(new Character(mass, idx));
p = owner.jointAt(idx);

p.prevX = x;
p.x = x;
p.prevY = y;
p.y = y;

if (idx > 0)
{
Character p2 = owner.jointAt(idx - 1);
owner.linkBodies(p2, p, 52428 / (linkCount - 1));
}

x += cx;
y += cy;
}

// The last joint becomes body, the chain's end.
body = p;

Character head = owner.jointAt(0);
if (isPlayer)
{
// A box of ±10 units around the head, which clampBones holds it inside, so the head barely moves.
addBone(head, head.x - 10, head.x + 10,
head.y - 10, head.y + 10, false);
ball = getBone(head, 0);
}
}

/**
 * One frame of the chain. With finished set updateServe runs instead; otherwise stackTop records
 * the end's last horizontal direction (1 for positive, -1 otherwise), facingRight zeroes every
 * joint's velocity, grounded reports the end moving at least 655 in x with joint 1 inside the goal
 * box, and when active the container simulates one frame of time.
 */
public void updateGame()
{
if (finished)
{
updateServe();
return;
}

stackTop = -1;

if (body.x - body.prevX > 0)
stackTop = 1;

if (facingRight)
{
for (int idx = 0; idx < owner.velY; idx++)
{
Character part = owner.jointAt(idx);
part.prevX = part.x;
part.prevY = part.y;
}
}

if (scored)
{
facingRight = false;

// While scored, joints stay frozen only when head and end project to the same screen row.
if (owner.jointAt(0).maxY == body.maxY)
facingRight = true;
}

Character p = owner.jointAt(1);

grounded = false;

if (body.velX >= 655 && Utils.pointInRect(p.x, p.y,
goal.size, goal.velX,
goal.maxX, goal.velY))
{
grounded = true;
}

if (active)
{
if (reset)
{
reset = false;
// reset restores the first link to its built length 52428 after scaleBody shortened it.
owner.limbs[0].size = 52428;
}

owner.simulate(size);
}

owner.projectJoints();

velX = body.maxX;
velY = body.maxY;
// visible mirrors whether the first link has ever been pulled taut.
visible = owner.limbs[0].grounded;
}

/**
 * Sets the first link's target exactly 52428 from its owner along their current direction, zeroes
 * both ends' velocities, clears the end's forces and nudges it 819 units in the last direction.
 */
public void launchBall()
{
finished = false;

Character limb = owner.limbs[0];
Character from = limb.owner;
Character to = limb.target;
int dx = to.x - from.x;
int dy = to.y - from.y;
int len = approxLength(dx, dy);
// The direction divided by len, a unit vector in 16.16; len must not be zero.
dx = (int) (((long) dx << 16) / len);
dy = (int) (((long) dy << 16) / len);
to.x = (from.x + (int) ((long) dx * 52428 >> 16));
to.y = (from.y + (int) ((long) dy * 52428 >> 16));
from.prevX = from.x;
from.prevY = from.y;
to.prevX = to.x;
to.prevY = to.y;

body.resetAccum();
body.x += 819 * stackTop;
}

/**
 * Serving step: slides the end 3276 units a frame in the last direction along the goal box's
 * bottom edge, counting frames in x. Once the end is more than 78642 (1.2 in 16.16) from the head,
 * the head loses its box, the chain is rebuilt with 16 joints and each joint is boxed to x
 * 0..196608 and y 0..the goal's bottom.
 */
public void updateServe()
{
body.x += 3276 * stackTop;
body.y = goal.velY;

owner.projectJoints();
velX = body.maxX;
velY = body.maxY;
x++;

Character p = owner.jointAt(0);
int dist = approxLength(body.x - p.x,
body.y - p.y);

if (dist > 78642)
{
scored = true;
facingRight = true;
launchBall();
ball = null;
p.boneCount = 0;
resetPoint(false);

for (int idx = 0; idx < owner.velY; idx++)
{
p = owner.jointAt(idx);

addBone(p, 0, 196608, 0, goal.velY, false);

}

}
}

/**
 * Rebuilds the chain as 16 joints on the straight line from head to end, then spreads the previous
 * positions linearly from the head's old previous position toward the end's, so each new joint
 * starts with a velocity between theirs. Integer division by 15 can leave the last joint up to 14
 * units short of the end's previous position.
 */
public void resetPoint(boolean isPlayer)
{
settled = false;
Character head = owner.jointAt(0);
int x = head.x;
int y = head.y;
int nx = body.x;
int ny = body.y;

int cx = head.prevX;
int cy = head.prevY;
int ncx = body.prevX;
int ncy = body.prevY;

owner.clearLinks();
owner.clearJoints();
buildChain(x, y, nx, ny, 16, isPlayer);
head.prevX = cx;
head.prevY = cy;

int steps = 15;
int cxStep = (ncx - cx) / steps;
int cyStep = (ncy - cy) / steps;

for (int idx = 0; idx < steps + 1; idx++)
{
Character p = owner.jointAt(idx);
p.prevX = cx;
p.prevY = cy;
cx += cxStep;
cy += cyStep;
}

}

/**
 * Multiplies a link's length by scale/65536; 32768 halves it.
 */
public void scaleBody(int child, int scale)
{
Character limb = owner.limbs[child];
limb.size = limb.size * scale >> 16;

}

/**
 * Moves the ball box to ±10 around (x, y). On chains longer than one link, each boxed joint other
 * than the ball's owner has the link ending at it shortened by the amount its current span falls
 * below the first link's length, and the following link lengthened by the same, keeping their sum;
 * that link must not be the last one.
 */
public void keepBallNear(int x, int y)
{
if (ball == null)
return;

ball.size = x - 10;
ball.maxX = x + 10;
ball.velX = y - 10;
ball.velY = y + 10;

if (owner.prevX == 1)
return;

for (int idx = 0; idx < owner.velY; idx++)
{
Character p;
if ((p = owner.jointAt(idx)).boneCount <= 0
|| p.bones[0] == ball)
continue;

for (int idx2 = 0; idx2 < owner.prevX; idx2++)
{
if (p != owner.limbs[idx2].target)
continue;

Character from = owner.limbs[idx2].owner;
Character to = owner.limbs[idx2].target;

int curDist = approxLength(from.x - to.x, from.y - to.y);

int diff = owner.limbs[0].size - curDist;
owner.limbs[idx2].size -= diff;
owner.limbs[idx2 + 1].size += diff;
break;
}
}

}

/**
 * While the first link is at least force long, queues a push on its target of 2000 times the
 * owner-to-target direction (divided by the rest length, so a unit vector only at rest length) and
 * shortens the link by force; returns true once it cannot shorten further.
 */
public boolean pushBall(int force)
{
boolean done = false;
if (owner.limbs[0].size - force >= 0)
{
long dxFull = owner.limbs[0].owner.x
- owner.limbs[0].target.x;
long dyFull = owner.limbs[0].owner.y
- owner.limbs[0].target.y;
long dxStep = (dxFull << 16) / owner.limbs[0].size;
long dyStep = (dyFull << 16) / owner.limbs[0].size;
owner.limbs[0].target.addDelta(-dxStep * 2000, -dyStep * 2000);
owner.limbs[0].size -= force;
}
else
{
done = true;
}

return done;
}

/**
 * Builds a length link from owner to target with rest length length; grounded false marks it
 * slack, and relax never clears it once set.
 */
public Character ( Character owner, Character target, int length )
{
this.owner = owner;
this.target = target;
size = length;
grounded = false;
partOffsets = new byte[32];
}

/**
 * While never taut and shorter than rest, only adds a force to the target: the negated unit
 * direction times the target's displacement. Otherwise it is marked taut and both ends move along
 * the link, split by inverse mass, to restore the rest length: at distance 65536, rest 52428 and
 * inverse masses 131072, ratio is (13108 << 16)/262144 = 3277 and each end moves 6554, closing the
 * 13108 gap.
 */
public void relax()
{
int dx = target.x - owner.x;
int dy = target.y - owner.y;
int dist = approxLength(dx, dy);

int ux, uy;

if (dist < size && !grounded)
{
if (dist != 0)
{
ux = (int) (((long) dx << 16) / dist);
uy = (int) (((long) dy << 16) / dist);
}
else
{
// Coincident ends give no direction, so no force is added.
ux = uy = 0;
}

int fx = -ux * target.velX >> 16;
int fy = -uy * target.velY >> 16;
target.addAccum(fx, fy);
}
else
{
grounded = true;

long ratio = 32768;
if (dist != 0)
{
ratio = ((long) (dist - size) << 16)
/ ((dist * (owner.inverseMass + target.inverseMass))
>> 16);
}

owner.x += ((owner.inverseMass * dx >> 16) * ratio) >> 16;
target.x -= ((target.inverseMass * dx >> 16) * ratio) >> 16;
owner.y += ((owner.inverseMass * dy >> 16) * ratio) >> 16;
target.y -= ((target.inverseMass * dy >> 16) * ratio) >> 16;
}
}

/**
 * The offset is divided by the rest length, not the current span, so this is a unit vector only
 * when the link sits at its rest length.
 */
public int getDirX()
{
return (int) (((long) (target.x - owner.x) << 16) / size);
}

public int getDirY()
{
return (int) (((long) (target.y - owner.y) << 16) / size);
}

/**
 * Builds an arm for a figure: target is the figure, whose speed scales drawing, and grounded
 * (isPlayer) gives three hand segments instead of one. Quads come from sizelup.txt, 3 entries
 * further on above level 2, and each gets a fill color in x chosen by isPlayer and whether level
 * is 3. moves.txt holds three scripts, each a count line then that many dx, dy, frames triples;
 * limit, count and unused are ignored.
 */
public Character ( int level, int limit, int count, Character owner, Image iconImg, boolean isPlayer, int unused )
{
stackTop = (byte) level;
target = owner;
sprite = iconImg;
grounded = isPlayer;
segments = new Character[5];
int baseIdx = 0;

if (level > 2)
baseIdx += 3;

segments[0] = new Character("/db", "sizelup.txt", baseIdx, 1);
segments[1] = new Character("/db", "sizelup.txt", baseIdx + 1, 1);

if (grounded)
{
for (int idx = 0; idx < 3; idx++)
segments[2 + idx] =
new Character("/db", "sizelup.txt", baseIdx + 2, 1);

}
else
{
segments[2] =
new Character("/db", "sizelup.txt", baseIdx + 2, 1);
}

for (int idx = 0; idx < segments.length; idx++)
{
if (segments[idx] != null)
if (level != 3)
segments[idx].x = isPlayer ? 15968890 : 14454620;
else
segments[idx].x = isPlayer ? 8146432 : 3679232;
}

moves = new int[3][];

DataInputStream dis = openEntry("/db", "moves.txt");
int count2 = Integer.parseInt(Utils.readLine(dis)) * 3;
moves[0] = Utils.readInts(dis, count2);

count2 = Integer.parseInt(Utils.readLine(dis)) * 3;
moves[1] = Utils.readInts(dis, count2);

count2 = Integer.parseInt(Utils.readLine(dis)) * 3;
moves[2] = Utils.readInts(dis, count2);

closeStream(dis);
vertices = new int[8];
}



/**
 * Frees the arm's container, segment buffers and scripts; the arm cannot be drawn or updated
 * afterwards.
 */
public void dispose ()
{
owner.clearLinks();
owner.clearJoints();

owner = null;

if (segments != null)
for (int idx = 0; idx < segments.length; idx++)
if (segments[idx] != null)
segments[idx].freeBuffers();

segments = null;

for (int idx = 0; idx < moves.length; idx++)
moves[idx] = null;

moves = null;
sprite = null;
}

/**
 * While settled and visible, the elbow is mirrored across the shoulder-hand line when computeAngle
 * is negative, a hand nearer than 9830 to the shoulder is pushed outward, and the hand's x is
 * pulled a quarter of the way toward a floor beside the shoulder. Then the container origin is
 * moved by the figure's height and velY, its scale set from the figure's speed, and it simulates
 * when visible.
 */
public void applyForces ( int time )
{
if (settled && visible)
{
Character p1 =
owner.limbs[0].owner;

Character p2 =
owner.limbs[1].target;

int dx1 = p1.x - p2.x;
int dy1 = p1.y - p2.y;

int dx2 = 0;

if (computeAngle() < 0)
{
// mirror the elbow across the shoulder-hand line
int length = approxLength(dx1, dy1);

// n is the unit normal of the shoulder-hand line and dot = -n·shoulder, so dot2 is the elbow's
// signed distance from that line; subtracting 2*dot2*n reflects the elbow.
int nx = (int) (-((long) dy1 << 16) / length);
int ny = (int) (((long) dx1 << 16) / length);

int dot = -dotProduct(nx, ny, p1.x, p1.y);

Character target =
owner.limbs[0].target;

int dot2 = dotScaled(nx, ny, dot, target.x,
target.y);

target.x -= nx * (dot2 << 1) >> 16;
target.y -= ny * (dot2 << 1) >> 16;
// The previous position is set to match so the jump adds no velocity.
target.prevX = target.x;
target.prevY = target.y;
}

Character shoulder = owner.jointAt(0);
Character hand = owner.jointAt(2);

int dxHand = hand.x - shoulder.x;
int dyHand = hand.y - shoulder.y;

int reach;
if ((reach = approxLength(dxHand, dyHand)) < 9830)
{
// Grows the hand's offset by (9830 - reach)/9830 of itself: a reach of 4915 gives 32768 (0.5), so
// the offset grows by half to about 7372.
int correction = (int) (((long) (9830 - reach) << 16) / 9830L);

hand.x += dxHand * correction >> 16;
hand.y += dyHand * correction >> 16;
hand.prevX = hand.x;
hand.prevY = hand.y;
}

int minX;

// Floor for the hand's x: 13107 left of the shoulder when grounded, otherwise 7864 right of it, or
// 6553 above level 2.
if (stackTop <= 2)
{
if (grounded)
minX = shoulder.x - 13107;
else
minX = shoulder.x + 7864;
}
else if (grounded)
minX = shoulder.x - 13107;
else
minX = shoulder.x + 6553;

if (hand.x < minX)
{
dx2 = minX - hand.x;
// Closes a quarter of the gap per call rather than snapping to the floor.
dx2 >>= 2;

hand.x += dx2;
}
}

owner.prevY += target.height;
owner.velX += target.velY;
owner.y = target.speed << 4;

if (visible)
owner.simulate(time);
}

/**
 * Dots the upper link's perpendicular (-dy, dx), divided by its rest length, with the vector from
 * hand to shoulder; the sign tells which side of the upper link the hand lies on.
 */
public int computeAngle()
{
Character p1 =
owner.limbs[0].owner;

Character p2 =
owner.limbs[0].target;

int dx1, dy1;

dx1 = (int) (((long) -(p2.y - p1.y) << 16) / owner.limbs[0].size);
dy1 = (int) (((long) (p2.x - p1.x) << 16) / owner.limbs[0].size);

Character p3 =
owner.limbs[1].target;

int dx2 = p1.x - p3.x;
int dy2 = p1.y - p3.y;

return dotProduct(dx1, dy1, dx2, dy2);
}

/**
 * Chooses the hand segment drawHand uses, segments[2 + speed]; arms without the isPlayer flag are
 * held at 0 because only segments[2] exists for them.
 */
public void setTarget(int value)
{
if (!grounded)
value = 0;

speed = value;
}

/**
 * Places the three joints at the level's start positions, shifted by 14417, -3932 (28835, 1310
 * above level 2) for arms without the flag. The first call also creates a damping container of 6
 * scaled to half the screen width, joints of mass 32768, links at their current lengths marked
 * taut, and a ±10 box that pins the shoulder; later calls move the joints and the box. velX and
 * velY reset the script cursor.
 */
public void resetLimbs()
{
boolean addJoints = false;

if (owner == null)
{
owner = new Character(6, MainCanvas.instance.getWidth() / 2,
false);

addJoints = true;
}

int xDelta = 0;
int yDelta = 0;
if (!grounded)
{
xDelta = stackTop <= 2 ? 14417 : 28835;
yDelta = stackTop <= 2 ? -3932 : 1310;
}

int stanceIdx = stackTop <= 2 ? 0 : 1;

for (int idx = 0; idx < startPositions[0].length; idx += 2)
{
Character p;

if (addJoints)
{
p = new Character(32768, idx / 2);

owner.addJoint(p);

}
else
{
p = owner.jointAt(idx / 2);
}

p.x = (p.prevX = startPositions[stanceIdx][idx] + xDelta);

p.y = (p.prevY = startPositions[stanceIdx][idx + 1] + yDelta);

if (idx > 0)
{
if (addJoints)
{
Character prevP = owner.jointAt(idx / 2 - 1);

int len = approxLength(prevP.x - p.x,
prevP.y - p.y);

owner.linkBodies(prevP, p, len);

owner.limbs[idx / 2 - 1].grounded = true;
}
}
}

Character head = owner.jointAt(0);

if (addJoints)
{
addBone(head, head.x - 10, head.x + 10,
head.y - 10, head.y + 10, false);

}
else
{
head.bones[0].size = head.x - 10;

head.bones[0].maxX = head.x + 10;
head.bones[0].velX = head.y - 10;
head.bones[0].velY = head.y + 10;
}

velX = 0;
velY = 0;

if (grounded)
{
// Rotates the second hand segment by 60 of the 512 steps in a turn.
segments[3].setLength(60);
setTarget(1);
}
else
{
setTarget(0);
}
visible = true;
}

/**
 * Plays script mode: velX indexes the current triple and velY counts its frames. Each triple
 * applies (dx, dy) count times and the next call advances, so (100, 0, 3) moves 3 frames and idles
 * one. After the last triple it returns false and resets the hand segment; the cursor stays on
 * that triple, so a further call replays it.
 */
public boolean stepMove(int mode)
{
int count = moves[mode][velX + 2];
if (velY++ < count)
{
movePoint(moves[mode][velX], moves[mode][velX + 1]);

setTarget(1);
}
else
{
velY = 0;
if (velX >= moves[mode].length - 3)
{
setTarget(0);
return false;
}
velX += 3;
}

return true;
}

/**
 * Edits joint positions without touching previous positions, so integrate turns the change into
 * velocity. Positive dx moves the hand's x, and also adds dx to its y while the hand is left of
 * the shoulder. Negative dx adds -dx to the elbow's y when all three joints lie within 655 of one
 * y, else moves the elbow's x if the hand's y exceeds the shoulder's, else the hand's x. dy always
 * moves the hand; hidden arms ignore input.
 */
public void movePoint(int dx, int dy)
{
if (!visible)
return;

Character p0 = owner.jointAt(0);
Character p1 = owner.jointAt(1);
Character p2 = owner.jointAt(2);

if (dx >= 0)
{
p2.x += dx;
if (p2.x < p0.x)
p2.y += dx;

}
else
{
boolean correctAngle = true;

int diff;
if ((diff = p1.y - p2.y) < 0)
diff = -diff;

if (diff < 655)
{
if ((diff = p0.y - p1.y) < 0)
diff = -diff;

if (diff < 655)
{
p1.y -= dx;
correctAngle = false;
}
}

if (correctAngle)
{
if (p2.y > p0.y)
p1.x += dx;
else
p2.x += dx;
}
}
p2.y += dy;
}

public Character getJoint(int idx)
{
return owner.jointAt(idx);
}

/**
 * Builds quad corners around the origin for a w×h rectangle, scaled by the figure's speed/4096,
 * whose h side runs along parent's direction: corner 0 is -h/2 along and +w/2 across, 1 is -h/2
 * and -w/2, 2 is +h/2 and -w/2, 3 is +h/2 and +w/2. Pixels times a 16.16 direction >> 16 stay in
 * pixels.
 */
public void placeOn(Character parent, int w, int h)
{
w = (w * target.speed) >> 12;
h = (h * target.speed) >> 12;

int halfH = h >> 1;

int dirX = parent.getDirX();
int dirY = parent.getDirY();

vertices[0] = -(halfH * dirX >> 16);
vertices[1] = -(halfH * dirY >> 16);
vertices[6] = (halfH * dirX >> 16);
vertices[7] = (halfH * dirY >> 16);

int perpX = -dirY;
int perpY = dirX;

int halfW = w >> 1;

vertices[0] += (halfW * perpX >> 16);
vertices[1] += (halfW * perpY >> 16);
vertices[6] += (halfW * perpX >> 16);
vertices[7] += (halfW * perpY >> 16);

perpX = -perpX;
perpY = -perpY;

vertices[2] = vertices[0] + (w * perpX >> 16);
vertices[3] = vertices[1] + (w * perpY >> 16);
vertices[4] = vertices[6] + (w * perpX >> 16);
vertices[5] = vertices[7] + (w * perpY >> 16);
}

/**
 * Projects the joints, then draws the upper segment centered 1884/4096 of the way along the upper
 * link, the hand, and the lower segment centered 1761/4096 along the lower link, so the lower
 * segment covers the hand's base.
 */
public void drawAll(Graphics g)
{
owner.projectJoints();

placeOn(owner.limbs[0],
segments[0].width, segments[0].height);

Character p1 = owner.limbs[0].owner;
Character p2 = owner.limbs[0].target;

int centerX = p1.maxX
+ ((p2.maxX - p1.maxX) * 1884 >> 12);
int centerY = p1.maxY
+ ((p2.maxY - p1.maxY) * 1884 >> 12);

drawSegmentParts(g, centerX, centerY, 0);

drawHand(g);

placeOn(owner.limbs[1],
segments[1].width, segments[1].height);

p1 = owner.limbs[1].owner;
p2 = owner.limbs[1].target;

centerX = p1.maxX
+ ((p2.maxX - p1.maxX) * 1761 >> 12);
centerY = p1.maxY
+ ((p2.maxY - p1.maxY) * 1761 >> 12);

drawSegmentParts(g, centerX, centerY, 1);

}

/**
 * Draws the hand quad chosen by speed, centered 4710/4096 along the lower link, past its end
 * joint, and 2 pixels to the side along (dirY, -dirX); speed 1 also draws the 10×10 icon 5 pixels
 * further out. The point a quarter of the way from corner 2 to corner 3 is kept in x and mass for
 * the figure's lines.
 */
public void drawHand(Graphics g)
{
Character p1 = owner.limbs[1].owner;
Character p2 = owner.limbs[1].target;

placeOn(owner.limbs[1],
segments[2 + speed].width, segments[2 + speed].height);

int centerX = p1.maxX
+ ((p2.maxX - p1.maxX) * 4710 >> 12);
int centerY = p1.maxY
+ ((p2.maxY - p1.maxY) * 4710 >> 12);

int hx1 = owner.limbs[1].getDirY();
int hy1 = -owner.limbs[1].getDirX();

centerX = centerX + (hx1 * 2 >> 16);
centerY = centerY + (hy1 * 2 >> 16);

if (speed == 1 && sprite != null)
{
int iconX = centerX - 5;
int iconY = centerY - 5;

iconX += (hx1 * 5 >> 16);
iconY += (hy1 * 5 >> 16);

g.setClip(iconX, iconY, 10, 10);
g.drawImage(sprite, iconX, iconY, 0);
Utils.resetClip(g);
}

drawSegmentParts(g, centerX, centerY, 2 + speed);

x = centerX + vertices[4]
+ ((vertices[6] - vertices[4]) >> 2);

mass = centerY + vertices[5]
+ ((vertices[7] - vertices[5]) >> 2);

}

/**
 * Turns the placed corners into offsets from segment i's own corners, whose 20.12 values >> 12
 * give pixels, and stores them back in 20.12, so rotatePoints reproduces the placed quad at scale
 * 4096 and angle 0; the quad is then drawn centered on (x, y).
 */
public void drawSegmentParts(Graphics g, int x, int y, int i)
{
int[] pt = segments[i].getPoint(0);
int dx = vertices[0] - (pt[0] >> 12);
int dy = vertices[1] - (pt[1] >> 12);

segments[i].setPointOffset(0, dx, dy, true);

pt = segments[i].getPoint(1);
dx = vertices[2] - (pt[0] >> 12);
dy = vertices[3] - (pt[1] >> 12);
segments[i].setPointOffset(1, dx, dy, true);

pt = segments[i].getPoint(2);
dx = vertices[4] - (pt[0] >> 12);
dy = vertices[5] - (pt[1] >> 12);
segments[i].setPointOffset(2, dx, dy, true);

pt = segments[i].getPoint(3);
dx = vertices[6] - (pt[0] >> 12);
dy = vertices[7] - (pt[1] >> 12);
segments[i].setPointOffset(3, dx, dy, true);

segments[i].drawRotated(g, x, y);
}

/**
 * Box or plain record: the four ints go into size, maxX, velX and velY, which clampBones reads as
 * min x, max x, min y and max y.
 */
public Character ( int mass, int radius, int maxPull, int maxPush, boolean settled )
{
size = mass;
maxX = radius;
velX = maxPull;
velY = maxPush;
this.settled = settled;
}

/**
 * Builds a quad from entry spriteIdx of 7 width,height pairs in an atlas file. Scales below 10 are
 * whole multipliers turned into 20.12 (2 becomes 8192); larger values are taken as 20.12 already.
 * Corners 0-3 go into vertices[0..7] in 20.12 around the center, texture pairs into
 * vertices[8..15] from 0 to 4096, and radius and size2 both hold the longer side scaled.
 */
public Character(String baseName, String atlasName[], int spriteIdx, int scale)
{
if (scale < 10)
scale <<= 12;

DataInputStream dis = openEntry(baseName, atlasName[0]);

int rects[] = Utils.readInts(dis, 14);
width = (short) rects[spriteIdx * 2];
height = (short) rects[spriteIdx * 2 + 1];

System.out.println("index:" + (spriteIdx * 2));
System.out.println("w:" + width);
System.out.println("h:" + height);

closeStream(dis);

short longSide = width > height ? width : height;

radius = ((short) ((longSide * scale) >> 12));
size2 = ((short) ((longSide * scale) >> 12));

vertices = new int[16];
points = new int[16];

vertices[0x00] = (-(width / 2) << 12);
vertices[0x01] = (-(height / 2) << 12);
vertices[0x08] = 0;
vertices[0x09] = 0;

vertices[0x02] = ((width / 2) << 12);
vertices[0x03] = (-(height / 2) << 12);
vertices[0x0a] = (64 * 64);
vertices[0x0b] = 0;

vertices[0x04] = ((width / 2) << 12);
vertices[0x05] = ((height / 2) << 12);
vertices[0x0c] = (64 * 64);
vertices[0x0d] = (64 * 64);

vertices[0x06] = (-(width / 2) << 12);
vertices[0x07] = ((height / 2) << 12);
vertices[0x0e] = 0;
vertices[0x0f] = (64 * 64);

System.arraycopy(vertices, 0, points, 0, 16);

restPositions = new int[8];
speed = 4096;
}

public Character ( String baseName, String atlasName, int idx, int scale )
{
this(baseName, new String[] { atlasName }, idx, scale);
}

public void freeBuffers()
{
vertices = null;
points = null;
restPositions = null;
}

// fills the triangle of points v0, v1, v2, sorted top to bottom
public void fillTriangle ( Graphics g, int v0, int v1, int v2 )
{
// Copies each corner's position and texture pair into scratch fields: v0 into mass, prevY,
// offsetX, scale; v1 into y, prevX, maxY, lastStep; v2 into x2, y2, x3, y3. The three
// compare-swaps below sort them so prevY ≤ prevX ≤ y2.
int i3 = v0 << 1;
mass = points[i3];
prevY = points[i3 + 1];
offsetX = points[i3 + 8];
scale = points[i3 + 9];

int i4 = v1 << 1;
y = points[i4];
prevX = points[i4 + 1];
maxY = points[i4 + 8];
lastStep = points[i4 + 9];

int i5 = v2 << 1;
x2 = points[i5];
y2 = points[i5 + 1];
x3 = points[i5 + 8];
y3 = points[i5 + 9];

// Corners are centered on the origin, so half the box (radius, size2) in 20.12 is added to move
// them into the translated drawing space.
int w = radius >> 1 << 12;
int ht = size2 >> 1 << 12;

mass += w;
y += w;
x2 += w;

prevY += ht;
prevX += ht;
y2 += ht;

int tmp;
if (prevX < prevY)
{
tmp = prevX;
prevX = prevY;
prevY = tmp;

tmp = y;
y = mass;
mass = tmp;

tmp = maxY;
maxY = offsetX;
offsetX = tmp;

tmp = lastStep;
lastStep = scale;
scale = tmp;
}

if (y2 < prevY)
{
tmp = y2;
y2 = prevY;
prevY = tmp;

tmp = x2;
x2 = mass;
mass = tmp;

tmp = x3;
x3 = offsetX;
offsetX = tmp;

tmp = y3;
y3 = scale;
scale = tmp;
}

if (y2 < prevX)
{
tmp = y2;
y2 = prevX;
prevX = tmp;

tmp = x2;
x2 = y;
y = tmp;

tmp = x3;
x3 = maxY;
maxY = tmp;

tmp = y3;
y3 = lastStep;
lastStep = tmp;
}

// velX, velY and maxX gather the top, bottom and left extents across calls.
if (prevY < velX)
velX = prevY;
if (y2 > velY)
velY = y2;

if (velX < 0)
velX = 0;

if (mass < maxX)
maxX = mass;
if (y < maxX)
maxX = y;
if (x2 < maxX)
maxX = x2;

int slope1 = 0;
int slope2 = 0;

int slope3;

if ((slope3 = prevX - prevY) != 0)
{
// The per-row x step in 20.12 is dx*4096/dy, formed as dx*(2^24/dy) >> 12: a 10-pixel shift over
// 20 rows gives 16777216/81920 = 204 and 40960*204 >> 12 = 2040, about half a pixel a row.
int slope1div = 16777216 / slope3;
slope1 = ((y - mass) * slope1div) >> 12;
}

int slope2div;
if ((slope3 = y2 - prevY) != 0)
{
slope2div = 16777216 / slope3;
slope2 = ((x2 - mass) * slope2div) >> 12;
}

int row = prevY >> 12;

int midRow = prevX >> 12;

// Both edges start at the top corner; x1 follows the top-to-middle edge and xr the top-to-bottom
// edge, and each row is filled from whichever is smaller.
int x1 = mass;
int xr = mass;

// The fill is one flat color, the quad's x.
g.setColor(x);

for (; row < midRow; row++)
{
if (x1 <= xr)
{
g.fillRect(x1 >> 12, row, (xr - x1 >> 12) + 1, 1);
}
else
{
g.fillRect(xr >> 12, row, (x1 - xr >> 12) + 1, 1);
}
x1 += slope1;
xr += slope2;
}

int slope3div;
// Lower half: the middle-to-bottom edge replaces the short edge while xr continues down the long
// edge.
if ((slope3 = prevX - y2) != 0)
{
slope3div = 16777216 / slope3;
slope1 = ((y - x2) * slope3div)
>> 12;
}

int xEdge = y;
int endRow = y2 >> 12;

g.setColor(x);

for (; row < endRow; row++)
{
if (xEdge <= xr)
g.fillRect(xEdge >> 12, row, (xr - xEdge >> 12) + 1, 1);
else
g.fillRect(xr >> 12, row, (xEdge - xr >> 12) + 1, 1);

xEdge += slope1;
xr += slope2;
}
}

/**
 * Returns a new array holding corner i's unscaled position in 20.12.
 */
public int[] getPoint(int i)
{
int i1 = i << 1;
return new int[] { vertices[i1], vertices[i1 + 1] };
}

/**
 * fix true converts a pixel offset to 20.12; false stores the values as given.
 */
public void setPointOffset(int i, int dx, int dy, boolean fix)
{
int i3 = i << 1;
if (fix)
{
restPositions[i3] = dx << 12;
restPositions[i3 + 1] = dy << 12;
}
else
{
restPositions[i3] = dx;
restPositions[i3 + 1] = dy;
}
}

/**
 * size is the rotation angle rotatePoints uses, in 512 steps per turn.
 */
public void setLength(int s)
{
if (s == size)
return;

size = s;
}

/**
 * Scales the base corners by speed/4096, adds the stored offsets, then rotates by -size steps with
 * 4096 = 1.0: size 128 gives cos 0 and sin -4096, mapping (x, y) to (y, -x).
 */
public void rotatePoints()
{
System.arraycopy(vertices, 0, points, 0, 8);

for (int idx = 0; idx < 8; idx++)
points[idx] = (points[idx] * speed >> 12);

for (int idx = 0; idx < 8; idx++)
points[idx] += restPositions[idx];

long cosAngle = cosLookup(-size);
long sinAngle = sinLookup(-size);

for (int idx = 0; idx < 8; idx += 2)
{
int x = (int) ((cosAngle * points[idx] >> 12)
- (sinAngle * points[idx + 1] >> 12));

int y = (int) ((sinAngle * points[idx] >> 12)
+ (cosAngle * points[idx + 1] >> 12));

points[idx] = x;
points[idx + 1] = y;
}
}

/**
 * Translates so the radius×size2 box is centered on (x, y); the triangles 0-1-2 and 0-2-3 together
 * cover the quad.
 */
public void drawRotated(Graphics g, int x, int y)
{
rotatePoints();

int offX = x - (radius >> 1);
int offY = y - (size2 >> 1);

g.translate(offX, offY);

fillTriangle(g, 0, 1, 2);
fillTriangle(g, 0, 2, 3);

g.translate(-offX, -offY);
}

/**
 * & 511 wraps any int into the table, negatives included: -1 reads entry 511.
 */
public static int sinLookup(int angle)
{
return sineTable[angle & 511];
}

/**
 * A quarter turn is 128 steps, so cos a = sin(128 - a); cos 0 reads entry 128, which is 4096.
 */
public static int cosLookup(int angle)
{
return sinLookup(128 - angle);
}
}
