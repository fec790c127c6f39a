import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

/**
 * Starts GameMIDletVHUSTLER in MicroEmulator's Headless host inside the test JVM (each test class
 * runs in a JVM of its own, see pom.xml) and drives it with key codes and touches as a user would.
 */
public class Phone {
    // MicroEmulator's default device: soft keys -6/-7, arrows -1..-4, fire -5, '0'..'9' 48..57
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet with game.jad's settings plus the given "Key: value" lines. */
    static void start(String... settings) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write(new String(java.nio.file.Files.readAllBytes(new File("game.jad").toPath()), "UTF-8"));
        for (String s : settings) {
            out.write(s + "\n");
        }
        out.close();
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GameMIDletVHUSTLER",
            "--propertiesjad", jad.getPath()});
        waitFor("the canvas", () -> GameView.instance != null && GameScreen.screenState != -1 && GameScreen.screenState != 0);
    }

    /** From start: language, sound prompt (no sound on this machine: "no"), splash, title, new game. */
    static GameWorld newGame() throws Exception {
        waitFor("language menu", () -> GameScreen.screenState == 10);
        Menu language = GameScreen.currentMenu;
        pressUntil(FIRE, "sound prompt", () -> GameScreen.screenState == 10 && GameScreen.currentMenu != language);
        pressUntil(FIRE, "title", () -> GameScreen.screenState == 2 && GameScreen.viewState == 0);
        pressUntil(FIRE, "the world", () -> GameScreen.screenState == 100 && GameWorld.instance != null);
        return GameWorld.instance;
    }

    static void press(int code) throws Exception {
        GameView.instance.keyPressed(code);
        Thread.sleep(150);
        GameView.instance.keyReleased(code);
        Thread.sleep(150);
    }

    /** Presses the key again while an animation ignores it, until the condition holds. */
    static void pressUntil(int code, String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            assertTrue("timed out waiting for " + what + " (screenState " + GameScreen.screenState + ")",
                System.currentTimeMillis() < end);
            press(code);
        }
    }

    static void hold(int code, int ms) throws Exception {
        GameView.instance.keyPressed(code);
        Thread.sleep(ms);
        GameView.instance.keyReleased(code);
        Thread.sleep(150);
    }

    static void touch(int x, int y) throws Exception {
        GameView.instance.pointerPressed(x, y);
        Thread.sleep(150);
        GameView.instance.pointerReleased(x, y);
        Thread.sleep(150);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            assertTrue("timed out waiting for " + what + " (screenState " + GameScreen.screenState + ")",
                System.currentTimeMillis() < end);
            Thread.sleep(30);
        }
    }
}
