import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Manages font rendering per font slot.
// For slots where fontRenderers==0 (bitmap glyph sheets), decodes individual
// glyph PNGs from an atlas. Otherwise falls back to MIDP fonts.
class BitmapFontCache {

    // Per-slot state (indices 0–4)
    private static ImageRegion[][] glyphs = new ImageRegion[5][];  // decoded glyph ImageRegions per slot
    private static char[][] charMaps = new char[5][];                 // character → index lookup table
    private static int[] spacings = new int[5];                       // horizontal spacing between glyphs
    public static int[] charWidths = new int[5];                       // reference character width (spaces use half)
    public static int[] lineHeights = new int[5];                      // total line height
    public static int[] baselines = new int[5];                        // baseline offset from top of glyph
    private static final char[] accentChars = new char[] {             // accented characters
        269, 268, 382, 381, 367, 366, 345, 344, 233, 201, 224, 192, 243, 211, 231, 199,
        227, 195, 225, 193, 250, 218, 237, 205, 241, 209, 226, 194, 234, 202, 238, 206,
        244, 212, 251, 219, 246, 214, 232, 200, 242, 210, 252, 220, 228, 196, 245, 213,
        249, 217, 236, 204
    };

    static {
        // Pre-compute line metrics for MIDP font slots at startup
        for (int slot = 0; slot < 5; slot++) {
            if (GameScreen.fontRenderers[slot] == 1) {
                int[] dir = GameScreen.fontSlots;
                int dirPairIdx = (slot << 1) + 0;
                int extraHeight = GameScreen.fontMetrics[(dir[dirPairIdx] << 1) + 0];
                int yOffset = GameScreen.fontMetrics[(dir[dirPairIdx] << 1) + 1];
                // The two fontMetrics entries for this font are added to its height, and the second
                // one also shifts the baseline and the y position where text is drawn.
                lineHeights[slot] = GameScreen.fonts[dir[dirPairIdx]].getHeight() + yOffset + extraHeight;
                baselines[slot] = GameScreen.fonts[dir[dirPairIdx]].getBaselinePosition() + yOffset;
                charWidths[slot] = GameScreen.fonts[dir[dirPairIdx]].charWidth('W');
            }
        }
    }

    // Loads bitmap glyph data for the given slot.
    // Does nothing unless the slot uses bitmap glyphs and they aren't loaded yet.
    public static void loadGlyphs(int slot) {
        if (GameScreen.fontRenderers[slot] != 0 || glyphs[slot] != null) return;

        try {
            int[] dir = GameScreen.fontSlots;
            int dirPairIdx = (slot << 1) + 0;
            // Read font metadata stream (glyph map index)
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                ResourceLoader.getResource(GameScreen.resourceIds[(dir[dirPairIdx] << 1) + 1])));
            // The stream holds, in order: spacing, reference width, line height, baseline as a
            // distance from the bottom, glyph count as an unsigned byte (0–255), a UTF character
            // list, widths, and x/y pairs.
            spacings[slot] = in.readByte();
            charWidths[slot] = in.readByte();
            lineHeights[slot] = in.readByte();
            baselines[slot] = in.readByte();
            // Converts the baseline from a distance measured upward from the bottom into an offset
            // measured from the top.
            baselines[slot] = lineHeights[slot] - baselines[slot];
            int numGlyphs = in.read();
            String charList = in.readUTF();
            charMaps[slot] = charList.toCharArray();
            byte[] glyphWidths = new byte[numGlyphs];
            short[] glyphOffsets = new short[numGlyphs * 2];

            int i;
            for (i = 0; i < numGlyphs; i++) {
                glyphWidths[i] = in.readByte();
            }
            for (i = 0; i < numGlyphs * 2; i++) {
                glyphOffsets[i] = in.readShort();
            }

            // Decode and optionally recolor the glyph atlas
            byte[] glyphAtlas = ResourceLoader.getResource(GameScreen.resourceIds[dir[dirPairIdx] << 1]);
            int atlasColorIdx = GameScreen.fontSlots[(slot << 1) + 1];
            byte[] recolored;
            if (atlasColorIdx == -1) {
                recolored = glyphAtlas;       // leave as-is
            } else if (atlasColorIdx == 0) {
                // The recolor value depends on the slot's second fontSlots entry: -1 leaves the
                // atlas unchanged, 0 and other values use different replacement colors.
                recolored = GameView.recolorPixels(glyphAtlas, 3881787, 6262644);
            } else {
                recolored = GameView.recolorPixels(glyphAtlas, 3881787, 1973790);
            }

            // Crop each glyph: width = from glyphWidths, height = lineHeight
            ImageRegion[] glyphImages = new ImageRegion[numGlyphs];
            for (i = 0; i < glyphImages.length; i++) {
                int width = glyphWidths[i];
                int atlasX = glyphOffsets[i << 1];
                int atlasY = glyphOffsets[(i << 1) + 1];
                // Mode 11 requires the atlas IDAT to hold raw pixel bytes. A null crcSource makes
                // each glyph compute its own checksums.
                glyphImages[i] = new ImageRegion(PngSpriteBuilder.buildPng(recolored, atlasX, atlasY, width, lineHeights[slot], 0, null, 0, 11, false));
            }
            // Free the sprite builder's pixel buffers to save heap
            PngSpriteBuilder.releaseBuffers();
            // glyphs is assigned only after every step succeeded. Any exception leaves it null, so
            // drawString draws nothing for this slot.
            glyphs[slot] = glyphImages;
            in.close();
            in = null;
        } catch (Exception e) { }
    }

    // Frees glyph data for the given slot
    public static void unloadGlyphs(int slot) {
        glyphs[slot] = null;
        charMaps[slot] = null;
    }

    // Linear search for 'c' in this slot's character map; returns index or -1
    public static int indexOfChar(int slot, char c) {
        // When bitmapFontsOn is false, every character is treated as unknown.
        if (GameScreen.bitmapFontsOn) {
            for (int i = 0; i < charMaps[slot].length; i++) {
                if (c == charMaps[slot][i]) return i;
            }
        }
        return -1;
    }

    // Measures string width for the given slot (default font, bitmap glyphs or MIDP font)
    public static int computeStringWidth(int slot, String s) {
        if (GameScreen.fontRenderers[slot] == -1) return Font.getDefaultFont().stringWidth(s);
        if (GameScreen.bitmapFontsOn && GameScreen.fontRenderers[slot] == 0) {
            int width = 0;
            char[] chars = s.toCharArray();
            int lastGlyph = 0;
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                if (c == ' ') {
                    width += charWidths[slot] >> 1;   // spaces are half-width
                    lastGlyph = 0;
                    continue;
                }
                int glyphIdx = indexOfChar(slot, c);
                // Characters that are still not found take up half the reference width, the same
                // as a space.
                if (glyphIdx == -1) glyphIdx = indexOfChar(slot, toUpper(c));  // try the upper-case form
                if (glyphIdx != -1) {
                    width += glyphs[slot][glyphIdx].width + spacings[slot];
                    lastGlyph = spacings[slot];
                } else {
                    width += charWidths[slot] >> 1;   // unknown char gets half-width
                    lastGlyph = 0;
                }
            }
            // The last glyph's spacing is not counted; an empty string, or one that ends in a
            // space or an unknown character, has none to take off.
            return width - lastGlyph;  // subtract trailing spacing from the last char
        }
        return GameScreen.fonts[GameScreen.fontSlots[(slot << 1) + 0]].stringWidth(s);
    }

    public static int stringWidth(int slot, String s) {
        return computeStringWidth(slot, s);
    }

    // Draws a string using the given slot's glyph atlas or MIDP font; draws nothing when fontRenderers is -1
    public static void drawString(int slot, Graphics g, String s, int x, int y, int anchor) {
        if (GameScreen.fontRenderers[slot] == -1) return;

        if (GameScreen.bitmapFontsOn && GameScreen.fontRenderers[slot] == 0) {
            if (glyphs[slot] == null) return;
            int length = s.length();
            char[] chars = s.toCharArray();
            int glyphIdx = 0;

            // horizontal anchor
            if ((anchor & 1) > 0) x -= computeStringWidth(slot, s) >> 1;
            else if ((anchor & 8) > 0) x -= computeStringWidth(slot, s);
            // vertical bottom anchor
            if ((anchor & 32) > 0) y -= lineHeights[slot];
            // vertical baseline anchor
            if ((anchor & 64) > 0) y -= baselines[slot];
            // vertical vcenter anchor
            else if ((anchor & 2) > 0) y -= lineHeights[slot] >> 1;

            // iterate each char, draw glyph
            for (int j = 0; j < length; j++) {
                char c = chars[j];
                if (c == ' ') { x += charWidths[slot] >> 1; continue; }
                int index = indexOfChar(slot, c);
                if (index == -1) {
                    c = toUpper(c);
                    index = indexOfChar(slot, c);
                }
                if (index == -1) {
                    // A character with no glyph is drawn as a white half-width box with the
                    // character in black in the current system font.
                    g.setColor(16777215);
                    g.fillRect(x + 1, y + 1, (charWidths[slot] >> 1) - 1, lineHeights[slot] - 1);
                    g.setColor(0);
                    g.drawString(new StringBuffer().append("").append(c).toString(), x + 1, y + 1, 20);
                    x += charWidths[slot] >> 1;
                } else {
                    ImageRegion glyph = glyphs[slot][index];
                    glyph.drawAt(g, x, y);
                    x += glyph.width + spacings[slot];
                }
            }
        } else {
            int[] dir = GameScreen.fontSlots;
            int dirPairIdx = (slot << 1) + 0;
            Font font = GameScreen.fonts[dir[dirPairIdx]];

            // horizontal anchor
            if ((anchor & 1) > 0) x -= font.stringWidth(s) >> 1;
            else if ((anchor & 8) > 0) x -= font.stringWidth(s);
            // vertical bottom anchor
            if ((anchor & 32) > 0) y -= lineHeights[slot];
            // vertical baseline anchor
            if ((anchor & 64) > 0) y -= baselines[slot];
            else if ((anchor & 2) > 0) y -= lineHeights[slot] >> 1;

            g.setFont(font);
            int colorOverride = GameScreen.fontSlots[(slot << 1) + 1];
            // -2 draws a black copy offset by one pixel, then the text in white. Other values
            // besides -1 are used as an RGB color.
            if (colorOverride == -2) {
                g.setColor(0);
                g.drawString(s, x + 1, y + GameScreen.fontMetrics[(dir[dirPairIdx] << 1) + 1] + 1, 20);
                g.setColor(16777215);
            } else if (colorOverride != -1) {
                g.setColor(colorOverride);
            }
            g.drawString(s, x, y + GameScreen.fontMetrics[(dir[dirPairIdx] << 1) + 1], 20);
        }
    }

    // Maps a character to its upper-case form, unless that would be '\u00bf'
    public static char toUpper(char c) {
        int replacement = -1;
        if (replacement != -1) { c = (char) replacement; }
        else {
            char uc = java.lang.Character.toUpperCase(c);
            return (uc == 191) ? c : uc;
        }
        return c;
    }
}
