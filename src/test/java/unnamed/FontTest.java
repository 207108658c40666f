package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FontTest
{
    /** Draws on white; answers the first and last columns and the top row that the glyphs fill. */
    static int[] extent ( Character font, String s, int x, int anchor, boolean oneChar )
    {
        Image img = Image.createImage(80, 30);
        Graphics g = img.getGraphics();
        if (oneChar)
            font.drawChar(g, s.charAt(0), x, 15, anchor);
        else
            font.drawText(g, s, x, 15, anchor);

        int rgb[] = new int[80 * 30];
        img.getRGB(rgb, 0, 80, 0, 0, 80, 30);
        // The box starts empty, as column 80, column -1 and row 30; a blank drawing answers it
        // unchanged.
        int[] box = {80, -1, 30};
        for (int idx = 0; idx < rgb.length; idx++)
        {
            // Alpha is masked off; only pixels that are not white count.
            if ((rgb[idx] & 0xffffff) == 0xffffff)
                continue;
            box[0] = Math.min(box[0], idx % 80);
            box[1] = Math.max(box[1], idx % 80);
            box[2] = Math.min(box[2], idx / 80);
        }
        return box;
    }

    @Test
    public void textIsDrawnAtItsWidthsWithAccentsOverTheNextGlyph () throws Exception
    {
        // The emulator must be running before an Image is made or the font is read.
        Game.canvas();
        Character font = new Character("/font.fnt");

        // M, a and t advance 8, 6 and 5; the last t counts by its drawn width, 4.
        assertEquals(23, font.stringWidth("Matt"));
        int[] plain = extent(font, "Matt", 10, 0, false);
        assertEquals(10, plain[0]);
        // Width 23 drawn from column 10 fills columns 10 to 32.
        assertEquals(10 + 23 - 1, plain[1]);

        // The accent adds no width and is drawn above the a, at its right edge.
        assertEquals(23, font.stringWidth("M\u00b4att"));
        int[] accented = extent(font, "M\u00b4att", 10, 0, false);
        assertEquals(plain[1], accented[1]);
        // The accent's top row is 3 above y = 15, at row 12.
        assertEquals(15 - 3, accented[2]);

        // Anchor 1 centres on x: by half the string's width, or for drawChar half the advance.
        assertEquals(40 - 23 / 2, extent(font, "Matt", 40, 1, false)[0]);
        assertEquals(40 - 8 / 2, extent(font, "M", 40, 1, true)[0]);
    }
}
