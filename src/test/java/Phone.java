import static org.junit.Assert.assertEquals;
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

    /** MicroEmulator's record store: "memory" (Headless's own), or "file" (kept under user.home). */
    static String records = "memory";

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
            "--propertiesjad", jad.getPath(), "--rms", records});
        waitFor("the canvas", () -> GameView.instance != null && GameScreen.screenState != -1 && GameScreen.screenState != 0);
    }

    /** From start: language, then the sound prompt. */
    static void soundPrompt() throws Exception {
        waitFor("language menu", () -> GameScreen.screenState == 10);
        Menu language = GameScreen.currentMenu;
        pressUntil(FIRE, "sound prompt", () -> GameScreen.screenState == 10 && GameScreen.currentMenu != language);
    }

    /** From start: language, sound prompt (no sound on this machine: "no"), splash, title, new game. */
    static GameWorld newGame() throws Exception {
        soundPrompt();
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

    /** Holds the direction keys until the player stands near the middle of the tile. */
    static void walkTo(GameWorld w, int row, int col) throws Exception {
        int[] target = {col * 24 + 12, row * 24 + 12};
        for (int axis = 0; axis < 2; axis++) {
            for (int tries = 0; tries < 6; tries++) {
                int d = (axis == 0 ? w.player.posX : w.player.posY) / 256 - target[axis];
                if (Math.abs(d) <= 4) {
                    break;
                }
                int key = axis == 0 ? (d < 0 ? RIGHT : LEFT) : (d < 0 ? DOWN : UP);
                GameView.instance.keyPressed(key);
                long end = System.currentTimeMillis() + 6000;
                int now;
                do {
                    Thread.sleep(5);
                    now = (axis == 0 ? w.player.posX : w.player.posY) / 256 - target[axis];
                } while (System.currentTimeMillis() < end && Math.abs(now) > 4 && Integer.signum(now) == Integer.signum(d));
                GameView.instance.keyReleased(key);
                Thread.sleep(200);
            }
        }
        assertEquals("row", row, w.player.rowAt(0));
        assertEquals("column", col, w.player.getColumn());
    }

    /** From the start of a new game: up to row 2 below the door at the column, face it, use it, close the hint. */
    static Encounter openTable(GameWorld w, int col) throws Exception {
        walkTo(w, 2, col);
        hold(UP, 80);
        pressUntil(FIRE, "the table", () -> w.activeScreen != null);
        Encounter table = w.activeScreen;
        waitFor("betting", () -> table.state == 100);
        pressUntil(FIRE, "the hint closed", () -> w.popup == null);
        Thread.sleep(500);
        return table;
    }

    /** A field of the program's own object, private ones included. */
    static Object get(Object target, String name) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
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
