import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Support layer through the first commit's code: ResourceLoader packs, Sprite .sg sheets and
 * BitmapFontCache glyph fonts (the shipped font 0). Writes its own 9.pak into the test class path.
 */
public class SupportTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // MicroEmulator device with only a display (image decoding) and fonts, no window.
        final org.microemu.device.j2se.J2SEFontManager fonts = new org.microemu.device.j2se.J2SEFontManager();
        final org.microemu.device.j2se.J2SEDeviceDisplay display = new org.microemu.device.j2se.J2SEDeviceDisplay(null);
        display.setIsColor(true);
        display.setNumColors(65536);
        display.setNumAlphaLevels(256);
        display.setBackgroundColor(new org.microemu.device.impl.Color(0xFFFFFF));
        display.setForegroundColor(new org.microemu.device.impl.Color(0));
        org.microemu.device.DeviceFactory.setDevice((org.microemu.device.Device) Proxy.newProxyInstance(
                SupportTest.class.getClassLoader(), new Class[] {org.microemu.device.Device.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        return m.getName().equals("getDeviceDisplay") ? display : m.getName().equals("getFontManager") ? fonts : null;
                    }
                }));
        // The loaders open "/N.pak" through GameView.midlet's class; the MIDlet is not started.
        java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        GameView.midlet = (GameMIDletVHUSTLER) ((sun.misc.Unsafe) f.get(null)).allocateInstance(GameMIDletVHUSTLER.class);

        // 9.pak (a pack number the game does not use): 0 unused, 1 spr.sg, 2 spr.png, 3 extra, 4 plain.png
        // (a decodable .png with no .sg)
        // .sg: type 1, small coords, 2 sheet cells (2x2 at 0,0 and 2,0), 2 parts (cell 0 plain, cell 1
        // mirrored), 2 frames of one part each, no pivots, one sequence: frame 0 100 ms, frame 1 200 ms
        byte[] sg = bytes(1, 0, 0, 2, 0, 0, 0, 2, 2, 2, 0, 2, 2, 0, 2, 0, 0, 1, 2, 2, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0,
                0, 1, 2, 0, 0, 100, 1, 0, -56);
        writePack(new File(SupportTest.class.getResource("/SupportTest.class").toURI()).getParentFile(),
                new String[] {"unused", "spr.sg", "spr.png", "extra", "plain.png"},
                new byte[][] {new byte[0], sg, rawPng(4, 2, bytes(1, 1, 0, 0, 1, 1, 0, 0)), new byte[] {9, 8, 7},
                    PngSpriteBuilder.buildPng(rawPng(4, 2, bytes(1, 1, 0, 0, 1, 1, 0, 0)), 0, 0, 4, 2, 0, null, 0, 11, false)});
        ResourceLoader.openPak(9);
    }

    @Test
    public void loaderReturnsEntriesByIdAndName() {
        assertArrayEquals(new byte[] {9, 8, 7}, ResourceLoader.getResource(0x90003));
        assertArrayEquals(new byte[] {9, 8, 7}, ResourceLoader.getResourceByName("extra"));
        assertEquals(0x90003, ResourceLoader.findResourceId("extra".hashCode()));
        assertNull(ResourceLoader.getResourceByName("missing"));
    }

    @Test
    public void spriteParsesSheetAndAdvancesByElapsedTime() {
        Sprite sprite = new Sprite("spr");
        assertEquals(2, sprite.frames.length);
        assertEquals(2, sprite.frames[0].width);
        assertEquals(2, sprite.frames[1].height);
        sprite.setSequence(0, 1);
        sprite.advance(50);
        assertEquals(0, sprite.currentFrame);
        sprite.advance(60);
        assertEquals(1, sprite.currentFrame);
        assertFalse(sprite.finished);
        sprite.advance(250);
        assertTrue(sprite.finished);
        assertEquals(1, sprite.currentFrame);
        sprite.paint(Image.createImage(10, 10).getGraphics(), 2, 2);
        // a sprite with a .png and no .sg is one frame that plays on
        Sprite plain = new Sprite("plain");
        assertEquals(4, plain.frames[0].width);
        plain.advance(250);
        assertEquals(0, plain.currentFrame);
    }

    @Test
    public void bitmapFontMeasuresAndDrawsString() {
        GameScreen.bitmapFontsOn = true;
        BitmapFontCache.loadGlyphs(0); // the shipped font 0 from pack 1
        ResourceLoader.openPak(9);     // the other tests read this class's pack by name
        // A 5 + spacing 1, B 5 + 1, space half of the 'W' width 8, A 5 + 1, less the last spacing
        assertEquals(21, BitmapFontCache.computeStringWidth(0, "AB A"));
        assertEquals(13, BitmapFontCache.lineHeights[0]);
        Image image = Image.createImage(20, 13);
        BitmapFontCache.drawString(0, image.getGraphics(), "AB", 0, 0, 20);
        int[] rgb = new int[3];
        image.getRGB(rgb, 0, 3, 0, 3, 3, 1); // A's top row: clear, clear, ink
        assertEquals(0xFFFFFF, rgb[0] & 0xFFFFFF);
        assertEquals(0x3B3B3B, rgb[2] & 0xFFFFFF);
        image.getRGB(rgb, 0, 1, 12, 3, 1, 1);
        assertEquals(0xFFFFFF, rgb[0] & 0xFFFFFF);
        GameScreen.bitmapFontsOn = false;
    }

    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    /** The raw sheet form PngSpriteBuilder cuts from: 8-bit palette PNG whose IDAT holds plain pixel bytes. */
    static byte[] rawPng(int w, int h, byte[] pixels) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        out.write(bytes(0x89, 'P', 'N', 'G', 13, 10, 26, 10));
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        new DataOutputStream(ihdr).writeInt(w);
        new DataOutputStream(ihdr).writeInt(h);
        ihdr.write(bytes(8, 3, 0, 0, 0));
        PngSpriteBuilderTest.chunk(out, "IHDR", ihdr.toByteArray());
        PngSpriteBuilderTest.chunk(out, "PLTE", bytes(0xFF, 0, 0, 0, 0, 0xFF));
        PngSpriteBuilderTest.chunk(out, "IDAT", pixels);
        PngSpriteBuilderTest.chunk(out, "IEND", new byte[0]);
        return bo.toByteArray();
    }

    /** "/9.pak": short count, count x (int name hash, int offset, int length), then the blobs in order. */
    static void writePack(File dir, String[] names, byte[][] blobs) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "9.pak")));
        out.writeShort(names.length);
        for (int i = 0, offset = 0; i < names.length; offset += blobs[i].length, i++) {
            out.writeInt(names[i].hashCode());
            out.writeInt(offset);
            out.writeInt(blobs[i].length);
        }
        for (int i = 0; i < blobs.length; i++) out.write(blobs[i]);
        out.close();
    }
}
