/*
 * Sets up and draws a game screen around a persistent score record. The constructor loads pack 1,
 * builds the digit and glyph-strip fonts, either restores the saved record or starts at 3000, and
 * installs an option menu as GameScreen3.currentMenu. saveState writes the same fields in the
 * order the constructor reads them, passing the bytes through the static savedData slot. Static
 * helpers draw framed text panels and glyph-strip numbers, scale sizes and depth-sort actors.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class GameScreen2 {

    public static GameScreen2 instance;
    public int mode;
    public static int screenHeight;
    public int[] stats = new int[2];
    /**
     * scaleValue treats 24 as the base; the constructor sets this to 16, giving a two-thirds
     * scale.
     */
    private static int scaleFactor;
    private static AnimationFrames digitFont;
    /**
     * One frame per glyph: indices 0 to 9 for the digits, 10 for any other character and 11 for a
     * comma, as drawText maps them.
     */
    private static AnimationFrames[] menuFonts;
    public static Animation[] sprites;
    public static int offsetY;
    public int score;
    public int displayScore;
    private int playTime;
    private int[] counters = new int[8];
    public int lives;
    public int gold;
    public int timer;
    public CrapsTable hud;
    private boolean[] flags = new boolean[13];
    private int selectedLevel = -1;
    public Actor message;
    /**
     * Byte buffer exchanged with GameScreen3's record storage: saveState fills it before
     * saveRecord and clears it afterwards, and the constructor reads it after loadRecord.
     */
    public static byte[] savedData;
    private int savedLevel = -1;
    public int pendingState = -1;
    public boolean paused;
    public OptionMenu menu;

    public GameScreen2() {
        GameScreen3.showLoading();
        scaleFactor = 16;
        // A menuCommand of -1 means the stored record is read back below; otherwise the score
        // starts at 3000.
        final boolean restoreSave = GameScreen3.menuCommand == -1;
        ResourceLoader.loadPack(1);
        instance = this;
        Actor.game = this;
        digitFont = new AnimationFrames(20);
        menuFonts = buildFontArray(new AnimationFrames(ResourceLoader.getResource(21), 0), DataArrays.byteBlockNine);
        GameScreen2.screenHeight = GameScreen.screenHeight;
        // Rows that fit in 128 pixels after reserving three line heights; for example, a line
        // height of 12 gives (128 - 36) / 12 = 7 rows.
        OptionMenu.visibleRows = (128 - 3 * BitmapFont.lineHeight[2]) / BitmapFont.lineHeight[2];
        // Sprites are static and survive screen rebuilds, so they are loaded only when the array
        // or slot 1 is missing.
        if (GameScreen2.sprites == null || GameScreen2.sprites[1] == null) {
            loadSprites();
        }
        if (restoreSave) {
            if (GameScreen3.pendingAction == -1) {
                GameScreen3.setTransition(5);
            }
            GameScreen3.loadRecord(1);
            try {
                // Fields are read in exactly the order saveState writes them. Any exception is
                // swallowed, which keeps the fields already read and leaves savedData set.
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameScreen2.savedData));
                this.score = in.readInt();
                this.displayScore = this.score;
                this.playTime = in.readInt();
                this.counters = DataArrays.readIntArray(in);
                this.flags = DataArrays.readBooleanArray(in);
                this.selectedLevel = in.readInt();
                this.savedLevel = in.readInt();
                // Lives were written with writeByte, so values above 127 come back negative.
                this.lives = in.readByte();
                in.close();
                GameScreen2.savedData = null;
            } catch (Exception ex) {
            }
        } else {
            this.score = 3000;
        }
        ResourceLoader.closePack();
        if (GameScreen3.pendingAction != -1) {
            GameScreen3.pendingAction = -1;
        }
        GameScreen.handleCommand(3, new int[]{1});
        // Demo limits 1 and 2 cut the menu to the first one or two options plus string 923; limit
        // 3, any other limit and the full game all get three options plus 923.
        if (GameScreen3.demoEnabled && GameScreen3.demoGameLimit != 0) {
            switch (GameScreen3.demoGameLimit) {
                case 1: {
                    this.menu = new OptionMenu(null, new String[]{GameScreen3.getString(40), GameScreen3.getString(923)}, 1);
                    break;
                }
                case 2: {
                    this.menu = new OptionMenu(null, new String[]{GameScreen3.getString(40), GameScreen3.getString(41), GameScreen3.getString(923)}, 1);
                    break;
                }
                case 3: {
                    this.menu = new OptionMenu(null, new String[]{GameScreen3.getString(40), GameScreen3.getString(41), GameScreen3.getString(42), GameScreen3.getString(923)}, 1);
                    break;
                }
                default: {
                    this.menu = new OptionMenu(null, new String[]{GameScreen3.getString(40), GameScreen3.getString(41), GameScreen3.getString(42), GameScreen3.getString(923)}, 1);
                    break;
                }
            }
        } else {
            this.menu = new OptionMenu(null, new String[]{GameScreen3.getString(40), GameScreen3.getString(41), GameScreen3.getString(42), GameScreen3.getString(923)}, 1);
        }
        GameScreen3.currentMenu = this.menu;
        GameScreen3.endTransition();
    }

    private static AnimationFrames[] buildFontArray(final AnimationFrames source, final byte[] widths) {
        // Cuts one horizontal strip into frames of the given widths at a running x offset; widths
        // {5, 3, 6} give frames at x = 0, 5 and 8, each the full strip height.
        final AnimationFrames[] frames = new AnimationFrames[widths.length];
        int offset = 0;
        for (int length = frames.length, i = 0; i < length; ++i) {
            frames[i] = new AnimationFrames(source, offset, 0, widths[i], source.height, 0);
            offset += widths[i];
        }
        return frames;
    }

    private static void loadSprites() {
        // Only the first 23 of the 29 slots are filled here. Existing entries are kept, and a slot
        // whose name in DataArrays.stringArray is empty stays null.
        if (GameScreen2.sprites == null) {
            GameScreen2.sprites = new Animation[29];
        }
        for (int i = 0; i < 23; ++i) {
            if (GameScreen2.sprites[i] == null) {
                if (DataArrays.stringArray[i].compareTo("") != 0) {
                    GameScreen2.sprites[i] = new Animation(DataArrays.stringArray[i]);
                } else {
                    GameScreen2.sprites[i] = null;
                }
            }
        }
    }

    public final void showDialog(final int index) {
        // Each index shows at most once for the saved flags, because the flag is set before the
        // message is built. Indices outside 6 to 11 still set their flag but produce a null
        // message, which showMessage ignores.
        if (!this.flags[index]) {
            this.flags[index] = true;
            String message = null;
            switch (index) {
                case 6: {
                    message = GameScreen3.getString(40) + "\n\n" + GameScreen3.getString(350) + "\n\n" + GameScreen3.formatString(324, new String[]{"*", "0"});
                    break;
                }
                case 7: {
                    message = GameScreen3.getString(41) + "\n\n" + GameScreen3.getString(348) + "\n\n" + GameScreen3.formatString(324, new String[]{"*", "0"});
                    break;
                }
                case 8: {
                    message = GameScreen3.getString(42) + "\n\n" + GameScreen3.getString(349) + "\n\n" + GameScreen3.formatString(324, new String[]{"*", "0"});
                    break;
                }
                case 9:
                case 10:
                case 11: {
                    message = GameScreen3.formatString(327, new String[]{"*"});
                    break;
                }
            }
            this.showMessage(message);
        }
    }

    public final void showMessage(final String text) {
        if (text == null) {
            return;
        }
        GameScreen3.clearInput();
        // The box is centred on the screen with coordinates shifted left 8 bits, the same form
        // OptionMenu uses, and it replaces any earlier message.
        this.message = createTextBox(text, GameScreen.screenWidth / 2 << 8, GameScreen.screenHeight / 2 << 8, -1, -1, 1, 3, 2);
    }

    public final void addScore(final int amount, final boolean updateDisplay) {
        this.score += amount;
        // The score is clamped to 0..1000000; for example, 999500 plus 1000 stores 1000000, and
        // 200 minus 500 stores 0.
        this.score = Math.min(1000000, this.score);
        this.score = Math.max(0, this.score);
        if (updateDisplay) {
            this.displayScore = this.score;
        }
    }

    // Quicksort by depth, using the first element of the range as pivot.
    public static void sortByDepth(final Actor[] actors, final int low, final int high) {
        int left = low;
        int right = high + 1;
        final Actor pivot = actors[low];
        while (true) {
            left++;
            if (left < actors.length && actors[left].compareDepth(pivot) < 0) {
                continue;
            }
            // This downward scan has no bound check, so it relies on compareDepth not ranking the
            // pivot at low as greater than itself.
            do {
                right--;
            } while (actors[right].compareDepth(pivot) > 0);
            if (left < right) {
                final Actor swap = actors[left];
                actors[left] = actors[right];
                actors[right] = swap;
            }
            // Once the scans cross, the pivot is swapped to position right, which splits the range
            // into low..right and left..high for recursion; when the indices are equal, the next
            // pass makes them cross.
            if (left > right) {
                final Actor swap = actors[low];
                actors[low] = actors[right];
                actors[right] = swap;
                if (low < right) {
                    sortByDepth(actors, low, right);
                }
                if (left < high) {
                    sortByDepth(actors, left, high);
                }
                return;
            }
        }
    }

    public static int scaleValue(final int value) {
        // Values are given in a base of 24 and scaled to scaleFactor with truncation; at 16, a
        // value of 36 becomes 24 and 10 becomes 6.
        if (GameScreen2.scaleFactor == 24) {
            return value;
        }
        return value * GameScreen2.scaleFactor / 24;
    }

    public static Actor createTextBox(final String text, final int x, final int y, final int width, final int height, final int kind, final int style, final int variant) {
        final Actor actor = new Actor(4, x, y);
        actor.values[6] = style;
        actor.stats[6] = (byte) variant;
        actor.values[9] = -1;
        actor.layoutLabels(text, 1);
        actor.values[7] = width;
        actor.values[8] = height;
        actor.updateFacing();
        actor.flags[1] = true;
        return actor;
    }

    public final void saveState(final int saveMode) {
        // Mode 0 wraps the save in transitions 3 and 4 with a 1.5-second blocking pause; mode 2
        // saves to record 2, and every other mode saves to record 1.
        if (saveMode == 0) {
            GameScreen3.setTransition(3);
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final DataOutputStream dataOut = new DataOutputStream(out);
            dataOut.writeInt(this.score);
            dataOut.writeInt(this.playTime);
            GameScreen3.writeIntArray(this.counters, dataOut);
            GameScreen3.writeBoolArray(this.flags, dataOut);
            dataOut.writeInt(this.selectedLevel);
            dataOut.writeInt(this.savedLevel);
            dataOut.writeByte(this.lives);
            GameScreen2.savedData = out.toByteArray();
            GameScreen3.saveRecord((saveMode == 2) ? 2 : 1);
            // If saveRecord throws, the catch skips this line and the bytes stay in savedData.
            GameScreen2.savedData = null;
            out.close();
        } catch (Exception ex) {
        }
        if (saveMode == 0) {
            GameScreen3.setTransition(4);
            try {
                Thread.sleep(1500L);
            } catch (Exception ex2) {
            }
            GameScreen3.endTransition();
        }
    }

    public final void paint(final Graphics graphics) {
        // Layers from back to front: the table in mode 1, or a cleared screen with the menu
        // otherwise, then the HUD, any message box and the softkeys at offsetY.
        if (this.mode == 1) {
            this.hud.paint(graphics);
        } else {
            GameScreen3.fillScreen(graphics, 0);
            if (this.menu != null) {
                this.menu.paint(graphics);
            }
        }
        this.drawHud(graphics);
        if (this.message != null) {
            this.message.paint(graphics, 0, 0);
        }
        GameScreen3.drawSoftkeys(graphics, GameScreen2.offsetY);
    }

    public static void drawPanel(final Graphics graphics, int x, int y, int width, int height, final String[] lines, final int maxLines, final int firstLine, final int anchor, final int cursor, final boolean drawLines, final int reserved) {
        // A width or height of -1 sizes the panel to its content: the first line's width plus 10,
        // or the visible line count times the line height plus 10.
        if (width == -1) {
            width = BitmapFont.stringWidth(2, lines[0]) + 10;
        }
        if (height == -1) {
            height = Math.min(lines.length, maxLines) * BitmapFont.lineHeight[2] + 10;
        }
        if (width > GameScreen.screenWidth) {
            width = GameScreen.screenWidth;
        }
        // Anchor bits follow the MIDP Graphics constants: 8 right, 1 horizontal centre, 32 bottom,
        // 2 vertical centre. For example, x 64, width 100 and anchor 1 give x 14.
        if ((anchor & 0x8) > 0) {
            x -= width;
        } else if ((anchor & 0x1) > 0) {
            x -= width / 2;
        }
        if ((anchor & 0x20) > 0) {
            y -= height;
        } else if ((anchor & 0x2) > 0) {
            y -= height / 2;
        }
        // A panel that runs off screen is pulled back with a 3-pixel margin on the side it
        // crossed; only x is clamped.
        if (x < 0) {
            x = 3;
        } else if (x + width > GameScreen.screenWidth) {
            x = GameScreen.screenWidth - 3 - width;
        }
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(15132390);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        if (drawLines) {
            int lineY = y + 5;
            int drawn = 0;
            for (int line = firstLine; drawn < maxLines && line < lines.length; ++line, ++drawn) {
                BitmapFont.drawString(2, graphics, lines[line], x + width / 2, lineY, 17);
                lineY += BitmapFont.lineHeight[2];
            }
        }
        // Scroll arrows appear only when there is no cursor and more lines than maxLines; for
        // example, 10 lines, maxLines 4 and firstLine 0 draw only the lower arrow, centred on the
        // screen rather than the panel.
        if (drawLines && cursor == -1 && maxLines < lines.length) {
            if (firstLine > 0) {
                GameScreen3.buttonSprites[0].draw(graphics, GameScreen.screenWidth / 2, y - 2, 33);
            }
            if (firstLine + maxLines < lines.length) {
                GameScreen3.buttonSprites[1].draw(graphics, GameScreen.screenWidth / 2, y + height + 2, 17);
            }
        }
    }

    public final void drawHud(final Graphics graphics) {
        if (this.mode == 1) {
            GameScreen2.digitFont.draw(graphics, GameScreen.screenWidth - 3, 3, 24);
        }
        // The score is drawn with the glyph-strip fonts and 2 pixels of overlap, anchored left-top
        // a sixth of the way across; the dollar sign maps to glyph 10.
        drawText(graphics, GameScreen2.menuFonts, false, -2, "$" + GameScreen3.formatNumber(this.displayScore), GameScreen.screenWidth / 6, 0, 20);
        if (this.hud != null) {
            GameScreen2.digitFont.draw(graphics, GameScreen.screenWidth - 3, 3, 24);
        }
    }

    public static void drawText(final Graphics graphics, final AnimationFrames[] glyphs, final boolean halfWidthOne, final int spacing, final String text, int x, int y, final int anchor) {
        if ((anchor & 0x1) > 0) {
            x -= measureText(glyphs, text, halfWidthOne) / 2;
        } else if ((anchor & 0x8) > 0) {
            x -= measureText(glyphs, text, halfWidthOne);
        }
        if ((anchor & 0x2) > 0) {
            y -= glyphs[0].height / 2;
        }
        // Characters map to glyph indices the same way as in measureText, so the two must change
        // together; for example, "$1,0" draws glyphs 10, 1, 11 and 0.
        for (int i = 0; i < text.length(); ++i) {
            int glyph;
            final char c;
            if ((c = text.charAt(i)) >= '0' && c <= '9') {
                glyph = c - '0';
            } else if (c == ',') {
                glyph = 11;
            } else {
                glyph = 10;
            }
            glyphs[glyph].drawAt(graphics, x, y);
            // With halfWidthOne set, the digit 1 advances only half its frame width.
            if (glyph == 1 && halfWidthOne) {
                x += glyphs[glyph].width / 2;
            } else {
                x += glyphs[glyph].width;
            }
            x += spacing;
        }
    }

    private static int measureText(final AnimationFrames[] glyphs, final String text, final boolean halfWidthOne) {
        int width = 0;
        // Sums only the glyph advances; the spacing that drawText adds is not included.
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            final int glyph;
            if (c >= '0' && c <= '9') {
                glyph = c - '0';
            } else if (c == ',') {
                glyph = 11;
            } else {
                glyph = 10;
            }
            if (glyph == 1 && halfWidthOne) {
                width += glyphs[glyph].width / 2;
            } else {
                width += glyphs[glyph].width;
            }
        }
        return width;
    }
}
