/*
 * Measures and draws text in five font slots, using either a system Font from GameScreen.fonts or
 * bitmap glyphs cut from an image resource. The static initializer fills the height, baseline and
 * 'W' width for slots whose renderer is 1. loadFont reads a header for renderer-0 slots and builds
 * a character-to-index table plus one AnimationFrames per glyph. stringWidth and drawString pick a
 * path per slot from GameScreen.fontRenderers and GameScreen.bitmapFontsOn, so bitmap text appears
 * only after loadFont has run for that slot.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class BitmapFont {

  /**
   * Glyph frames per slot, in charset order so an index from charIndex selects the frame; null
   * until loadFont finishes.
   */
  private static AnimationFrames[][] glyphs = new AnimationFrames[5][];

  /**
   * Maps each Character of a slot's charset to an Integer position.
   */
  private static Hashtable[] charIndex = new Hashtable[5];

  /**
   * Added after every bitmap glyph; stringWidth removes one copy at the end.
   */
  private static int[] charSpacing = new int[5];

  /**
   * Half of this width is used as the advance for spaces and for characters with no glyph.
   */
  private static int[] charWidth = new int[5];

  public static int[] lineHeight = new int[5];

  private static int[] baseline = new int[5];

  static {
    for (int i = 0; i < 5; i++) {
      // fontSlots holds pairs per slot, the first being a font index, and fontMetrics holds (extra
      // height, y offset) pairs per font; for example height 12, offset 1 and extra 2 give a line
      // height of 15.
      if (GameScreen.fontRenderers[i] == 1) {
        int resource = GameScreen.fontSlots[i << 1];
        int extraHeight = GameScreen.fontMetrics[resource << 1];
        int yOffset = GameScreen.fontMetrics[(resource << 1) + 1];
        lineHeight[i] = GameScreen.fonts[resource].getHeight() + yOffset + extraHeight;
        baseline[i] = GameScreen.fonts[resource].getBaselinePosition() + yOffset;
        charWidth[i] = GameScreen.fonts[resource].charWidth('W');
      }
    }
    char[] accentedChars = { 'č', 'Č', 'ž', 'Ž', 'ů', 'Ů', 'ř', 'Ř', 'é', 'É', 'à', 'À', 'ó', 'Ó', 'ç', 'Ç', 'ã', 'Ã', 'á', 'Á', 'ú', 'Ú', 'í', 'Í', 'ñ', 'Ñ', 'â', 'Â', 'ê', 'Ê', 'î', 'Î', 'ô', 'Ô', 'û', 'Û', 'ö', 'Ö', 'è', 'È', 'ò', 'Ò', 'ü', 'Ü', 'ä', 'Ä', 'õ', 'Õ', 'ù', 'Ù', 'ì', 'Ì' };
  }

  /**
   * Does nothing for slots whose renderer is not 0 or that are already loaded; any exception is
   * swallowed, leaving glyphs null, so drawString then draws nothing for the slot.
   */
  public static void loadFont(int n) {

    if (GameScreen.fontRenderers[n] == 0) {
      if (glyphs[n] != null) {
        return;
      }
      try {
        int resource = GameScreen.fontSlots[n << 1];
        // The resourceIds pair for a font holds the image id first and the header id second.
        int headerId = GameScreen.resourceIds[(resource << 1) + 1];

        // Header: spacing, char width, line height, descent, glyph count, charset, then per-glyph widths and offsets
        byte[] header = ResourceLoader.getResource(headerId);
        DataInputStream ms = new DataInputStream(new ByteArrayInputStream(header));

        charSpacing[n] = ms.readByte();
        charWidth[n] = ms.readByte();
        lineHeight[n] = ms.readByte();
        int descent = ms.readByte();
        // For example a line height of 14 and a descent of 3 give a baseline of 11.
        baseline[n] = lineHeight[n] - descent;
        // read() gives the count unsigned (0 to 255), unlike the signed bytes above.
        int glyphCount = ms.read();
        String charset = ms.readUTF();

        charIndex[n] = new Hashtable();
        char[] chars = charset.toCharArray();
        for (int i = 0; i < chars.length; i++) {
          charIndex[n].put(new java.lang.Character(chars[i]), new Integer(i));
        }
        byte[] glyphWidths = new byte[glyphCount];
        // Offsets are stored as x,y pairs, so glyph i uses entries 2i and 2i+1.
        short[] glyphOffsets = new short[glyphCount << 1];

        for (int i = 0; i < glyphCount; i++) {
          glyphWidths[i] = ms.readByte();
        }

        for (int i = 0; i < glyphCount << 1; i++) {
          glyphOffsets[i] = ms.readShort();
        }
        byte[] imageData = ResourceLoader.getResource(GameScreen.resourceIds[resource << 1]);

        // The image data is only used when the font has no colour set
        byte[] pngImage = null;
        if (GameScreen.fontSlots[(n << 1) + 1] == -1) {
          pngImage = imageData;
        }

        int colour = 0;
        AnimationFrames[] frames = new AnimationFrames[glyphCount];
        for (int i = 0; i < frames.length; i++) {
          byte glyphWidth = glyphWidths[i];
          short glyphX = glyphOffsets[(i << 1)];
          short glyphY = glyphOffsets[(i << 1) + 1];
          // Each glyph covers its own width and the full line height, starting at its offset in
          // the image.
          frames[i] = new AnimationFrames(PngEncoder.encodeRegion(pngImage, glyphX, glyphY, glyphWidth, lineHeight[n], 0, null, 0, 11, false));
        }
        PngEncoder.release();
        glyphs[n] = frames;

        ms.close();
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * Clears only slot 1; since glyphs[1] becomes null, the next loadFont(1) reloads it.
   */
  public static void release() {

    glyphs[1] = null;
    charIndex[1] = null;
  }

  /**
   * Returns -1 when bitmap fonts are off or the character is absent; charIndex[font] must already
   * be built when they are on.
   */
  private static int indexOf(int font, char ch) {

    if (!GameScreen.bitmapFontsOn) {
      return -1;
    }
    Object result;
    result = charIndex[font].get(new java.lang.Character(ch));

    if (result != null) {
      return ((Integer) result).intValue();
    }
    else {
      return -1;
    }
  }

  public static int stringWidth(int font, String string) {

    // fontRenderers selects the renderer: -1 is the platform default font, 0 is the bitmap glyphs, and
    // any other value is a system font from GameScreen.fonts.
    if (GameScreen.fontRenderers[font] == -1) {
      return Font.getDefaultFont().stringWidth(string);
    }

    if ((!GameScreen.bitmapFontsOn) || (GameScreen.fontRenderers[font] != 0)) {
      return GameScreen.fonts[GameScreen.fontSlots[font << 1]].stringWidth(string);
    }

    // Example with spacing 1 and charWidth 8 for "A B", where A is 5 wide and B is 6: 6 + 4 + 7 =
    // 17, minus the final spacing gives 16. An empty string gives minus the spacing.
    char[] chars = string.toCharArray();
    int len = 0;
    int width = 0;

    for (int i = 0; i < chars.length; i++) {
      char character;
      int offset;
      if ((character = chars[i]) != 32) {
        if ((offset = indexOf(font, character)) == -1) {
          // Uppercase is tried second so lowercase text can use uppercase glyphs.
          character = toUpper(character);
          offset = indexOf(font, character);
        }
        if (offset != -1) {
          width += glyphs[font][offset].width + charSpacing[font];
        }
        else {
          width += charWidth[font] >> 1;
        }
      }
      else {
        width += charWidth[font] >> 1;
      }
    }
    return width - charSpacing[font];
  }

  /**
   * The anchor bits follow the MIDP Graphics values (1 HCENTER, 8 RIGHT, 32 BOTTOM, 64 BASELINE, 2
   * VCENTER); x and y are moved to the top-left corner and then drawn with TOP|LEFT (20). BOTTOM
   * and BASELINE both apply if set together.
   */
  public static void drawString(int font, Graphics graphics, String string, int x, int y, int anchor) {

    if (GameScreen.fontRenderers[font] == -1) {
      return;
    }
    if ((!GameScreen.bitmapFontsOn) || (GameScreen.fontRenderers[font] != 0)) {
      int actualFont = GameScreen.fontSlots[font << 1];
      Font systemFont = GameScreen.fonts[actualFont];

      if ((anchor & 0x1) > 0) {
        x -= systemFont.stringWidth(string) >> 1;
      }
      else if ((anchor & 0x8) > 0) {
        x -= systemFont.stringWidth(string);
      }

      if ((anchor & 0x20) > 0) {
        y -= lineHeight[font];
      }
      if ((anchor & 0x40) > 0) {
        y -= baseline[font];
      }
      else if ((anchor & 0x2) > 0) {
        y -= lineHeight[font] >> 1;
      }
      graphics.setFont(systemFont);

      // -2 draws a black shadow under white text, -1 keeps the current colour
      int colour;
      if ((colour = GameScreen.fontSlots[(font << 1) + 1]) == -2) {
        graphics.setColor(0);
        // The shadow sits one pixel right and down, with the same per-font y offset as the main
        // text.
        graphics.drawString(string, x + 1, y + GameScreen.fontMetrics[(actualFont << 1) + 1] + 1, 20);
        graphics.setColor(16777215);
      }
      else if (colour != -1) {
        graphics.setColor(colour);
      }
      graphics.drawString(string, x, y + GameScreen.fontMetrics[(actualFont << 1) + 1], 20);
    }
    else {
      if (glyphs[font] == null) {
        return;
      }

      int length = string.length();
      char[] chars = string.toCharArray();
      char character = 0;
      int i = 0;
      if ((anchor & 0x1) > 0) {
        x -= stringWidth(font, string) >> 1;
      }
      else if ((anchor & 0x8) > 0) {
        x -= stringWidth(font, string);
      }

      if ((anchor & 0x20) > 0) {
        y -= lineHeight[font];
      }
      if ((anchor & 0x40) > 0) {
        y -= baseline[font];
      }
      else if ((anchor & 0x2) > 0) {
        y -= lineHeight[font] >> 1;
      }
      for (i = 0; i < length; i++) {
        if ((character = chars[i]) == 32) {
          x += charWidth[font] >> 1;
        }
        else {
          int offset;
          if ((offset = indexOf(font, character)) == -1) {
            character = toUpper(character);
            offset = indexOf(font, character);
          }
          if (offset == -1) {
            // Characters missing from the bitmap font are drawn with the system font on a white box
            graphics.setColor(16777215);
            // The box is half the character width and inset one pixel, and the character is drawn
            // in black on top of it.
            graphics.fillRect(x + 1, y + 1, (charWidth[font] >> 1) - 1, lineHeight[font] - 1);
            graphics.setColor(0);
            graphics.drawString("" + character, x + 1, y + 1, 20);
            x += charWidth[font] >> 1;
          }
          else {
            AnimationFrames glyph = glyphs[font][offset];
            glyph.drawAt(graphics, x, y);
            x += glyph.width + charSpacing[font];
          }
        }
      }
    }
  }

  /**
   * Keeps the original character when the uppercase form would be '¿'.
   */
  private static char toUpper(char character) {

    char upper;
    if ((upper = java.lang.Character.toUpperCase(character)) != '¿') {
      character = upper;
    }
    return character;
  }
}
