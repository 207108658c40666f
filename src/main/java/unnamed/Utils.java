package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Helpers for the game's text data files and drawing.
 */
public final class Utils
{
    /**
     * The next line without its "\n"; the last line may end at the end of the stream instead.
     */
    public static String readLine ( DataInputStream dis )
    {
        StringBuffer sb = new StringBuffer();

        try
        {
            int c;
            // Each byte becomes one char as it stands; a "\r" before the "\n" stays in the line.
            // At the end of the stream this answers "".
            while ((c = dis.read()) != -1 && c != '\n')
                sb.append((char) c);
        }
        catch (IOException e) { }

        return sb.toString();
    }

    /**
     * The next n integers, separated by spaces or line ends. The character that ends the last one
     * is consumed, so a readLine right after starts on the next line.
     */
    public static int[] readInts ( DataInputStream dis, int n )
    {
        int values[] = new int[n];

        try
        {
            for (int idx = 0; idx < n; idx++)
            {
                int c = dis.read();
                // Only spaces and "\n" are skipped. Any other non-digit ends the value and is
                // consumed, and the value reads as 0.
                while (c == ' ' || c == '\n')
                    c = dis.read();

                boolean negative = c == '-';
                if (negative)
                    c = dis.read();

                while (c >= '0' && c <= '9')
                {
                    // "-45" builds 4, then 45, and the sign is applied after the digits. Values
                    // beyond the int range wrap.
                    values[idx] = values[idx] * 10 + c - '0';
                    c = dis.read();
                }

                if (negative)
                    values[idx] = -values[idx];
            }
        }
        catch (IOException e) { }

        return values;
    }

    /**
     * Edges count as inside.
     */
    public static boolean pointInRect ( int x, int y, int minX, int minY, int maxX, int maxY )
    {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    public static void resetClip ( Graphics g )
    {
        // Needs MainCanvas.instance to be set.
        g.setClip(0, 0, MainCanvas.instance.getWidth(), MainCanvas.instance.getHeight());
    }
}
