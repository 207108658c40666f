import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Build tool, run by Maven as "java Pack.java <data folder> <output folder>": packs the folders
 * db and da1 into the archives that Character.loadResource reads, and font.png with font.txt into
 * the font file that the font constructor reads.
 */
public class Pack
{
    /**
     * Run with the data folder first and the output folder second; the output folder is created if
     * it is missing.
     */
    public static void main ( String[] args ) throws IOException
    {
        File out = new File(args[1]);
        out.mkdirs();

        for (String archive : new String[] {"db", "da1"})
        {
            File[] files = new File(args[0], archive).listFiles();
            // listFiles gives no set order, so the files are sorted by path to put the entries in
            // the same order on every build.
            Arrays.sort(files);

            // 22-byte index entries: the name in 16 bytes, the size in 2 and the offset after the
            // index in 4, all little-endian.
            ByteArrayOutputStream index = new ByteArrayOutputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (File f : files)
            {
                byte[] bytes = Files.readAllBytes(f.toPath());
                // The name is cut or zero-padded to exactly 16 bytes, so names longer than 16
                // bytes are stored cut short.
                index.write(Arrays.copyOf(f.getName().getBytes("ISO-8859-1"), 16));
                // Only the low 16 bits of the length are kept, so each entry must be under 65536
                // bytes.
                writeLittleEndian(index, bytes.length, 2);
                // The offset counts from the first byte after the index, not from the start of the
                // file.
                writeLittleEndian(index, data.size(), 4);
                data.write(bytes);
            }

            FileOutputStream fos = new FileOutputStream(new File(out, archive));
            // The header is 8 bytes: four zero bytes, then the index's length. With 3 files the
            // index is 66 bytes and the data starts at byte 74.
            fos.write(new byte[4]);
            writeLittleEndian(fos, index.size(), 4);
            index.writeTo(fos);
            data.writeTo(fos);
            fos.close();
        }

        // One byte, the PNG's length and the PNG, the glyph count less one, then 7 bytes a glyph.
        byte[] png = Files.readAllBytes(new File(args[0], "font.png").toPath());
        List<String> glyphs = Files.readAllLines(new File(args[0], "font.txt").toPath());
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(out, "font.fnt")));
        dos.writeByte(0);
        // DataOutputStream writes this length big-endian, unlike the archives' little-endian
        // fields.
        dos.writeInt(png.length);
        dos.write(png);
        // A single byte holds the glyph count less one, so the font holds at most 256 glyphs.
        dos.writeByte(glyphs.size() - 1);
        for (String line : glyphs)
            for (String value : line.split(" "))
                dos.writeByte(Integer.parseInt(value));
        dos.close();
    }

    static void writeLittleEndian ( OutputStream os, int value, int count ) throws IOException
    {
        for (int idx = 0; idx < count; idx++)
            os.write(value >> (idx * 8));
    }
}
