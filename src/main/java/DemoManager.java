/*
 * Decides at start-up whether the app runs as a demo, and shows the end-of-demo screen.
 * setPhase(1) reads app properties into demoType and demoUrl. setPhase(3) or setPhase(4) builds
 * demoDialog and sets screenState to 30. After that, updateDemo and drawDemo are used each frame,
 * and both need that dialog to exist.
 */
import javax.microedition.lcdui.Graphics;

public final class DemoManager {

    /**
     * 0 means no demo; setPhase(1) only ever stores 0 or 2.
     */
    private static int demoType;
    private static int demoState;
    private static String demoUrl;
    private static Character demoDialog;

    public static void setPhase(int state) {
        demoState = state;
        if (demoState == 1) {
            // Get demo flag (enabled or not)
            String getCVarState = GameView.getAppSetting("Glu-Demo-Enabled");
            // Obtain WAP type
            String getWAPType = GameView.getAppSetting("Glu-Wap-Type");
            // Demo mode needs a wap type of exactly 2 and an enabled value of "true" after
            // trimming; a wap type that is not a number makes Integer.valueOf throw
            // NumberFormatException out of setPhase.
            if (getWAPType != null && Integer.valueOf(getWAPType).intValue() == 2) {
                // Null-check and compare the trimmed value
                if (getCVarState != null && getCVarState.trim().equals("true")) {
                    // We are in demo mode
                    demoType = 2;
                } else {
                    demoType = 0;
                }
            } else {
                demoType = 0;
            }
            // The URL is read whatever demoType turns out to be, and it is what the promo call
            // receives later; a missing property leaves it null.
            demoUrl = GameView.getAppSetting("Glu-Demo-URL");
        } else if (demoState == 3 || demoState == 4) {
            GameView.currentMenu = null;
            // The centre coordinates are shifted left 8 bits, e.g. a 240-pixel-wide screen gives
            // 120 << 8 = 30720; the second paragraph is string 903 for demo type 2 and string 911
            // otherwise.
            demoDialog = GameWorld.createTextBox(new StringBuffer().append(GameView.getString(902)).append("\n\n").append(GameView.getString(demoType == 2 ? 903 : 911)).toString(),
                    (GameScreen.screenWidth / 2) << 8, (GameScreen.screenHeight / 2) << 8,
                    -1, -1, 1, 3, 2, -1);
            GameView.screenState = 30;
        }
    }

    public static boolean isDemo() {
        if (demoType != 0x00) {
            return true;
        }
        return false;
    }

    public static void showDemoPrompt() {
        if (demoType == 1) {
            GameWorld.instance.showTextPage(GameView.getString(901), GameView.getString(demoType == 2 ? 903 : 911));
        } else if (demoType == 2) {
            GameView.openPromo(demoUrl);
        }
    }

    public static void updateDemo() {
        // Keys are read only once the dialog has reached its target, but the dialog itself is
        // updated every frame.
        if (demoDialog.isAtTarget()) {
            if (GameView.wasActionPressed()) {
                // Only demo type 2 reacts to the action keys; mask 128 exits whatever the type.
                if (demoType == 2) {
                    GameView.openPromo(demoUrl);
                }
            } else if (GameView.isKeyPressed(128)) {
                GameView.exitGame();
            }
        }
        demoDialog.update();
    }

    public static void drawDemo(Graphics g) {
        GameView.fillClip(g, 0x5F8F74);
        demoDialog.render(g, 0, 0);
        // Labels 908 and 909 sit in opposite bottom corners and change sides when softkeysReversed
        // is set, so each stays over the key that mapKeyCode gives mask 64 or 128.
        if (demoType == 2) {
            BitmapFontCache.drawString(2, g, GameView.getString(908), GameView.softkeysReversed ? GameScreen.screenWidth - 1 : 1, GameScreen.screenHeight - 1, GameView.softkeysReversed ? Graphics.RIGHT | Graphics.BASELINE : Graphics.LEFT | Graphics.BASELINE);
        }
        BitmapFontCache.drawString(2, g, GameView.getString(909), GameView.softkeysReversed ? 1 : GameScreen.screenWidth - 1, GameScreen.screenHeight - 1, GameView.softkeysReversed ? Graphics.LEFT | Graphics.BASELINE : Graphics.RIGHT | Graphics.BASELINE);
    }
}
