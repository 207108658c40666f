/*
 * Checks the resource archives and the text helpers. The archive test holds the canvas's lock, so
 * frames and paints cannot touch Character's shared resourceBytes meanwhile. It loads entries,
 * opens one as a stream, and decodes images from both archives. The other tests feed Utils small
 * fixed inputs.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class DataTest
{
    @Test
    public void archivesServeTheirEntriesAndImages () throws Exception
    {
        MainCanvas c = Game.canvas();
        synchronized (c)
        {
            assertEquals(1, Character.loadResource("/db", "sizelup.txt"));
            assertEquals("7 22 6 22 8 8 8 26 7 26 9 9 6 6\n", new String(Character.resourceBytes, "ISO-8859-1"));
            // A name one character short returns 0 and leaves resourceBytes null.
            assertEquals(0, Character.loadResource("/db", "sizelup.tx"));
            assertNull(Character.resourceBytes);

            DataInputStream dis = Character.openEntry("/da1", "bg_2.txt");
            assertEquals("/bg2.png", Utils.readLine(dis));
            // Closing the stream also clears resourceBytes.
            Character.closeStream(dis);
            assertNull(Character.resourceBytes);

            assertEquals(10, MainCanvas.loadImage("/db", "/icon.png").getHeight());
            assertEquals(120, MainCanvas.loadImage("/da1", "/bg4.png").getHeight());
        }
    }

    @Test
    public void readIntsTakesNegativesAcrossLinesAndEndsOnTheLine ()
    {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream("12 -3\n-45\n/next\n".getBytes()));
        assertArrayEquals(new int[] {12, -3, -45}, Utils.readInts(dis, 3));
        // readInts consumed the line end after -45, so readLine starts at "/next"; at end of
        // stream it answers "".
        assertEquals("/next", Utils.readLine(dis));
        assertEquals("", Utils.readLine(dis));
    }

    @Test
    public void pointInRectCountsItsEdges ()
    {
        assertTrue(Utils.pointInRect(-5, 10, -5, 0, 5, 10));
        assertTrue(Utils.pointInRect(5, 0, -5, 0, 5, 10));
        // Both points lie one unit outside an edge.
        assertFalse(Utils.pointInRect(6, 5, -5, 0, 5, 10));
        assertFalse(Utils.pointInRect(0, -1, -5, 0, 5, 10));
    }
}
