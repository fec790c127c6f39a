/*
 * Shows a demo-limit popup in two steps. showDemoLimit(1) reads application settings to choose
 * demoMode and a promotion URL. showDemoLimit(3 or 4) builds a centred text box and switches
 * GameScreen to screen state 30. While that state runs, updateDemo reacts to keys once the box has
 * settled and renderDemo draws it with softkey labels; both need the popup created by the 3 or 4
 * call.
 */
import javax.microedition.lcdui.Graphics;

public class DemoScreen {
    private static int state;

    private static String demoUrl;

    private static int demoMode;

    private static Character popup;

    public static void showDemoLimit(final int d) {
        DemoScreen.state = d;
        if (DemoScreen.state == 1) {
            final String readProperty = GameScreen.getAppSetting("Glu-Demo-Enabled");
            final String readProperty2 = GameScreen.getAppSetting("Glu-Wap-Type");
            // demoMode becomes 2 only when the WAP-type setting parses to 2 and the demo-enabled
            // setting trims to "true". A non-numeric WAP-type setting throws NumberFormatException
            // out of this method.
            if (readProperty2 != null && Integer.valueOf(readProperty2).intValue() == 2 && readProperty != null && readProperty.trim().equals("true")) {
                demoMode = 2;
            } else {
                demoMode = 0;
            }
            DemoScreen.demoUrl = GameScreen.getAppSetting("Glu-Demo-URL");
        } else if (DemoScreen.state == 3 || DemoScreen.state == 4) {
            GameScreen.currentMenu = null;
            if (demoMode == 2) {
            }
            // The text is string 902, a blank line, then 903 in mode 2 or 911 otherwise. The
            // centre is shifted left by 8, so a 176-pixel-wide screen gives x = 88<<8 = 22528.
            popup = GameWorld.createTextBox(new StringBuffer().append(GameScreen.getString(902)).append("\n\n").append(GameScreen.getString((demoMode == 2) ? 903 : 911)).toString(), (GameScreen.screenWidth / 2) << 8, (GameScreen.screenHeight / 2) << 8, -1, -1, 1, 3, 2, -1);
            GameScreen.screenState = 30;
        }
    }

    public static boolean isDemoEnabled() {
        return demoMode != 0;
    }

    public static Object getItem(final int n) {
        switch (n) {
            case 0: {
                // Only item 0 has a label; every other index returns null.
                return GameScreen.getString(904);
            }
            default: {
                return null;
            }
        }
    }

    public static void setItem(final int n, final String s) {
        switch (n) {
            case 0: {
                if (demoMode == 1) {
                    GameWorld.instance.showTextPage(GameScreen.getString(901), GameScreen.getString((demoMode == 2) ? 903 : 911));
                    break;
                }
                if (demoMode == 2) {
                    GameScreen.openPromo(DemoScreen.demoUrl);
                    break;
                }
                break;
            }
            case 1: {
                // Compared by reference, so only the same String object that getString returns
                // matches, not an equal copy.
                if (s == GameScreen.getString(14)) {
                    GameScreen.openPromo(DemoScreen.demoUrl);
                    break;
                }
                if (s == GameScreen.getString(15)) {
                }
                break;
            }
        }
    }

    public static void updateDemo() {
        // Keys are ignored until the popup reaches its target. The action key opens the URL only
        // in mode 2, and key bit 128 (the right softkey) exits.
        if (popup.isAtTarget()) {
            if (GameScreen.wasActionPressed()) {
                if (demoMode == 2) {
                    GameScreen.openPromo(DemoScreen.demoUrl);
                }
            } else if (GameScreen.isKeyPressed(128)) {
                GameScreen.exitGame();
            }
        }
        popup.update();
    }

    public static void renderDemo(final Graphics graphics) {
        GameScreen.fillClip(graphics, 6262644);
        popup.render(graphics, 0, 0);
        if (demoMode == 2) {
            BitmapFontCache.drawString(2, graphics, GameScreen.getString(908), GameScreen.softkeysReversed ? (GameScreen.screenWidth - 1) : 1, GameScreen.screenHeight - 1, GameScreen.softkeysReversed ? 72 : 68);
        }
        BitmapFontCache.drawString(2, graphics, GameScreen.getString(909), GameScreen.softkeysReversed ? 1 : (GameScreen.screenWidth - 1), GameScreen.screenHeight - 1, GameScreen.softkeysReversed ? 68 : 72);
    }
}
