/*
 * Builds indexed PNG atlases by hand and cuts regions out of them with PngSpriteBuilder.buildPng,
 * decoding each result with ImageIO. indexedPng writes the IHDR, PLTE, IDAT and IEND chunks
 * through chunk(), and stores the pixels uncompressed. Palette entry c is pure red c, so a decoded
 * red channel gives back the pixel's index.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;
import org.junit.Test;

public class PngSpriteBuilderTest {

    /** An 8-bit indexed PNG whose single IDAT is stored (zlib level 0), as the game's art is. */
    static byte[] indexedPng(int w, int h) throws Exception {
        // Each row is one filter byte, left at 0 (no filter), followed by w index bytes. Pixel (x,
        // y) holds y*w+x wrapped to a byte, so a 12 by 8 atlas has a distinct value at every
        // pixel.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                raw[y * (w + 1) + 1 + x] = (byte) (y * w + x);
            }
        }
        return indexedPng(w, h, 8, raw);
    }

    /** The same at the given bit depth, over the given rows (filter bytes included); palette entry c is red c. */
    static byte[] indexedPng(int w, int h, int depth, byte[] raw) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] {-119, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream i = new DataOutputStream(ihdr);
        i.writeInt(w);
        i.writeInt(h);
        // Colour type 3 is a palette image, followed by the standard compression, filter and
        // interlace methods, with no interlacing.
        i.write(new byte[] {(byte) depth, 3, 0, 0, 0});
        chunk(d, "IHDR", ihdr.toByteArray());
        byte[] plte = new byte[(1 << depth) * 3];
        for (int c = 0; c < 1 << depth; c++) {
            plte[c * 3] = (byte) c;
        }
        chunk(d, "PLTE", plte);
        // Level 0 writes stored blocks, so the IDAT holds the raw rows uncompressed. A single
        // deflate call into a buffer 64 bytes larger than the input collects the whole stream.
        Deflater z = new Deflater(0);
        z.setInput(raw);
        z.finish();
        byte[] buf = new byte[raw.length + 64];
        int n = z.deflate(buf);
        byte[] idat = new byte[n];
        System.arraycopy(buf, 0, idat, 0, n);
        chunk(d, "IDAT", idat);
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * Writes the PNG chunk layout: length, type, data, then a CRC-32 taken over the type and data
     * only.
     */
    static void chunk(DataOutputStream d, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ASCII"));
        crc.update(data);
        d.writeInt(data.length);
        d.write(type.getBytes("ASCII"));
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    @Test
    public void cutsADecodableRegionOfTheRegionsSizeInEachTransform() throws Exception {
        byte[] atlas = indexedPng(12, 8);
        for (int t = 0; t < 8; t++) {
            // Each of the eight transforms cuts the 5 by 3 region at (2, 1). Transforms 4 to 7
            // must come out with width and height swapped.
            byte[] png = PngSpriteBuilder.buildPng(atlas, 2, 1, 5, 3, t, null, 0, 11, t % 2 == 0);
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
            assertEquals(t >= 4 ? 3 : 5, img.getWidth());
            assertEquals(t >= 4 ? 5 : 3, img.getHeight());
            PngSpriteBuilder.releaseBuffers();
        }
    }

    @Test
    public void cutsRegionsOfMoreThan32767BytesAndFromBitPackedAtlases() throws Exception {
        // The 200 by 200 atlas has 201*200 = 40200 raw bytes, more than 32767.
        BufferedImage big = ImageIO.read(new ByteArrayInputStream(
            PngSpriteBuilder.buildPng(indexedPng(200, 200), 0, 0, 200, 200, 0, null, 0, 11, false)));
        assertEquals(200, big.getHeight());
        PngSpriteBuilder.releaseBuffers();
        // 2 bits a pixel (0 1 2 3 3 2 1 0), read from the stored deflate block (layout 0)
        byte[] atlas = indexedPng(8, 1, 2, new byte[] {0, 0x1B, (byte) 0xE4});
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(PngSpriteBuilder.buildPng(atlas, 1, 0, 6, 1, 0, null, 0, 0, false)));
        int[] expected = {1, 2, 3, 3, 2, 1};
        for (int x = 0; x < 6; x++) {
            assertEquals("pixel " + x, expected[x], img.getRGB(x, 0) >> 16 & 0xFF);
        }
        PngSpriteBuilder.releaseBuffers();
    }

    @Test
    public void regionOutsideTheImageFails() throws Exception {
        byte[] atlas = indexedPng(12, 8);
        try {
            // Column 10 plus width 3 reaches 13, past the 12-pixel width. Below, row 7 plus height
            // 2 reaches 9, past the 8 rows.
            PngSpriteBuilder.buildPng(atlas, 10, 0, 3, 2, 0, null, 0, 11, false);
            fail("a region past the right edge was cut");
        } catch (IllegalArgumentException expected) {
        }
        try {
            PngSpriteBuilder.buildPng(atlas, 0, 7, 2, 2, 0, null, 0, 11, false);
            fail("a region past the bottom edge was cut");
        } catch (IllegalArgumentException expected) {
        }
    }
}
