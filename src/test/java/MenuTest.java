/*
 * Drives the MIDlet through the Phone helper as a user would, checking state with the game's
 * static fields and with records(), which reads the record slots. test1 checks the start-up
 * defaults, the loaded data tables, the first-run slots and the language, sound, splash and title
 * screens. test2 goes through the in-game menu, options, help, confirmations, a table's quit
 * prompt, save, load, new game and exit. test3 starts main twice in child JVMs that share one
 * temporary home, so a game saved by the first run must load in the second. NAME_ASCENDING
 * ordering lets test1's world be reused through world().
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start, menus, settings and saves as a user runs them. The restart test runs the MIDlet twice in
 * child JVMs (main below) with MicroEmulator's file record store in a temporary user.home.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * This field is set when test1 reaches the world, or by world() on first use. Later tests in
     * the same JVM work on that running game.
     */
    static GameWorld world;

    /** One run in this JVM: start with no JAD settings, language, sound prompt, splash, title. */
    static GameWorld world() throws Exception {
        // Starts the emulator only when no earlier test left a world behind.
        if (world == null) {
            Phone.start();
            world = Phone.newGame();
        }
        return world;
    }

    @Test
    public void test1StartReadsDefaultsLoadsDataAndRecordsThenLanguageSoundSplashAndTitle() throws Exception {
        // No JAD lines are passed, so every setting checked below must hold its default.
        Phone.start();
        Phone.waitFor("language menu", () -> GameScreen.screenState == 10);
        // JAD settings absent: their defaults stand
        assertFalse(GameScreen.debugMode);
        assertFalse(GameScreen.softkeysReversed);
        assertEquals(0, GameScreen.idleThreshold);
        assertEquals(Phone.LEFT_SOFT, GameScreen.leftSoftKey);
        assertEquals(Phone.RIGHT_SOFT, GameScreen.rightSoftKey);
        // arrays.bin filled ResourceReader in slot order (slots 10, 14, 17, 28, 34 and the last, 44)
        assertArrayEquals(new int[] {1, 5, 10, 25, 100, 500, 1000}, ResourceReader.chipValues);
        assertArrayEquals(new byte[] {40, 41, 42, 43, 44, 45, 46, 47}, ResourceReader.doorTiles);
        assertEquals(37, ResourceReader.wheelOrder.length);
        assertArrayEquals(new String[] {"Tiles"}, ResourceReader.tilesetNames);
        assertArrayEquals(new int[] {1000, 5000, 20000, 100000, 500000, 1000000}, ResourceReader.rankThresholds);
        assertEquals(12, ResourceReader.tailData.length);
        // first run: three slots, slot 0 holds the default flags (sound, vibration), 1 and 2 no save
        assertArrayEquals(new byte[][] {{1, 1}, {0, 0}, {0, 0}}, records());
        // the language menu lists multi.dat's names; the choice loads its text table
        assertArrayEquals(new String[] {"English"}, GameScreen.currentMenu.items);
        assertNull(GameScreen.textTable);
        Menu language = GameScreen.currentMenu;
        // The language menu object is replaced once a choice is taken, so pressing fire repeats
        // until a different menu is current.
        Phone.pressUntil(Phone.FIRE, "sound prompt", () -> GameScreen.currentMenu != language);
        assertEquals("Enable sound?", GameScreen.currentMenu.title);
        // The sound prompt opens on item 1, so UP has to be pressed to reach "Yes" at item 0.
        assertEquals(1, GameScreen.currentMenu.selected);
        Phone.pressUntil(Phone.UP, "yes", () -> GameScreen.currentMenu.selected == 0);
        Phone.pressUntil(Phone.FIRE, "the brand splash", () -> GameScreen.screenState == 5);
        assertTrue("sound on", GameScreen.soundOn);
        assertFalse("sound on turns vibration off", GameScreen.vibrate);
        Phone.pressUntil(Phone.FIRE, "title", () -> GameScreen.screenState == 2 && GameScreen.viewState == 0);
        Phone.pressUntil(Phone.FIRE, "the world", () -> GameScreen.screenState == 100 && GameWorld.instance != null);
        // slideDirection also records how the world started: 1 for a new game here, and -1 in
        // secondRun when slot 1 holds a save.
        assertEquals("no save in slot 1: a new game", 1, GameScreen.slideDirection);
        world = GameWorld.instance;
    }

    @Test
    public void test2MainMenuEntriesBackKeysAndTheQuitPromptAtATable() throws Exception {
        // This may be test1's world. A fresh start also goes through Phone.newGame.
        GameWorld w = world();
        openMenu(w);
        assertSame(GameScreen.mainMenu, w.currentMenu);
        assertArrayEquals(new String[] {"Save Game", "Load Last Save", "New Game", "Casino Games", "Options", "Help",
            "About", "Exit"}, w.currentMenu.items);
        // options: sound and vibration exclude each other; the other line changes in place
        choose(w, "Options");
        // Sound can be either on or off, depending on which tests ran before. Forcing it on first
        // means both toggles start from a known pair of labels.
        if (!GameScreen.soundOn) {
            choose(w, "Sound: Off");
        }
        assertArrayEquals(new String[] {"Sound: On", "Vibration: Off"}, w.currentMenu.items);
        // Turning vibration on switches sound off, so both labels change in place within the same
        // menu.
        choose(w, "Vibration: Off");
        assertArrayEquals(new String[] {"Sound: Off", "Vibration: On"}, w.currentMenu.items);
        assertFalse(GameScreen.soundOn);
        assertTrue(GameScreen.vibrate);
        back(w, GameScreen.mainMenu);
        assertArrayEquals("leaving options saves slot 0", new byte[] {0, 1}, records()[0]);
        // help topics and their texts, a table's rules, back through each level
        choose(w, "Help");
        choose(w, "How to Play");
        assertTrue(String.join(" ", w.currentMenu.items).startsWith("Walk the town, talk to"));
        back(w, GameScreen.helpMenu);
        choose(w, "Table Rules");
        choose(w, "Roulette");
        // Each level needs its own back press. A table's rules leads back to controlsMenu, then
        // helpMenu, then mainMenu.
        assertEquals(2, w.currentMenu.mode);
        back(w, GameScreen.controlsMenu);
        back(w, GameScreen.helpMenu);
        back(w, GameScreen.mainMenu);
        choose(w, "About");
        assertArrayEquals(new String[] {"Casino Town", "Version 1.0.0"}, w.currentMenu.items);
        back(w, GameScreen.mainMenu);
        // confirmations ask about their own entry, "No" goes back
        choose(w, "Exit");
        assertEquals("Exit: are you sure?", w.currentMenu.title);
        choose(w, "No");
        assertSame(GameScreen.mainMenu, w.currentMenu);
        // the back key closes the in-game menu
        Phone.pressUntil(Phone.RIGHT_SOFT, "the world", () -> w.mode == 0);
        // the quit prompt at a table: walk up to the blackjack door and act
        Phone.hold(Phone.UP, 700);
        Phone.pressUntil(Phone.FIRE, "the table", () -> w.mode == 1 && w.activeScreen != null);
        Encounter table = w.activeScreen;
        Phone.waitFor("the table's hint", () -> w.popup != null);
        Phone.pressUntil(Phone.FIRE, "the table's hint to close", () -> w.popup == null);
        int money = w.money;
        // The quit prompt runs at screen level (screenState 10, as the language menu did), and
        // leaving it returns to 100.
        Phone.pressUntil(Phone.RIGHT_SOFT, "the quit prompt", () -> GameScreen.screenState == 10);
        assertSame(GameView.quitPrompt, GameScreen.currentMenu);
        assertEquals("Leave the table?", GameScreen.currentMenu.title);
        // Fire on the prompt's opening selection keeps the table: the same Encounter stays active
        // and no money moves.
        Phone.pressUntil(Phone.FIRE, "No: back at the table", () -> GameScreen.screenState == 100);
        assertSame(table, w.activeScreen);
        assertEquals(money, w.money);
        Phone.pressUntil(Phone.RIGHT_SOFT, "the quit prompt", () -> GameScreen.screenState == 10);
        // The back key closes the prompt the same way "No" does.
        Phone.pressUntil(Phone.RIGHT_SOFT, "back key: back at the table", () -> GameScreen.screenState == 100);
        assertEquals(money, w.money);
        Phone.pressUntil(Phone.RIGHT_SOFT, "the quit prompt", () -> GameScreen.screenState == 10);
        Phone.pressUntil(Phone.UP, "yes", () -> GameScreen.currentMenu.selected == 0);
        Phone.pressUntil(Phone.FIRE, "Yes: back in the town", () -> w.mode == 0 && GameScreen.screenState == 100);
        assertNull(w.activeScreen);
        assertTrue(table.closed);
        // 1000 is a new game's starting money.
        assertEquals("the bets come back", 1000, w.money);
        // save, walk on, "Load Last Save" goes back to the save; "New Game" clears it and starts over
        openMenu(w);
        choose(w, "Save Game");
        assertEquals("Save Game: are you sure?", w.currentMenu.title);
        choose(w, "Yes");
        // Only the x position is compared. Holding RIGHT for 500 ms changes it, so the load can be
        // seen to restore it.
        int savedX = w.player.posX;
        Phone.pressUntil(Phone.RIGHT_SOFT, "the world", () -> w.mode == 0);
        Phone.hold(Phone.RIGHT, 500);
        assertNotEquals(savedX, w.player.posX);
        openMenu(w);
        choose(w, "Load Last Save");
        assertEquals("Load Last Save: are you sure?", w.currentMenu.title);
        // The confirmation builds a new GameWorld and w is no longer current, so later steps go
        // through restarted and then fresh.
        GameWorld restarted = confirmRestart(w);
        assertEquals(savedX, restarted.player.posX);
        openMenu(restarted);
        choose(restarted, "New Game");
        assertEquals("New Game: are you sure?", restarted.currentMenu.title);
        GameWorld fresh = confirmRestart(restarted);
        assertEquals(1, GameScreen.slideDirection);
        // After New Game, slot 1 is back to the two zero bytes of a run with no save.
        assertArrayEquals(new byte[] {0, 0}, records()[1]);
        // exit with its confirmation ends the MIDlet
        openMenu(fresh);
        choose(fresh, "Exit");
        choose(fresh, "Yes");
        // The exit is detected when the emulator's current MIDlet stops being the game's instance.
        Phone.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != GameMIDletVHUSTLER.instance);
    }

    /** Answers "Yes" to a confirmation that builds a new world; returns it once it runs. */
    static GameWorld confirmRestart(GameWorld w) throws Exception {
        // A confirmation may open on another item, so UP repeats until "Yes" (item 0) is selected.
        Phone.pressUntil(Phone.UP, "yes", () -> w.currentMenu.selected == 0);
        // A new instance appears first. The caller gets it only once screenState is 100 and
        // viewState 0, meaning it runs in the world.
        Phone.pressUntil(Phone.FIRE, "a new world", () -> GameWorld.instance != w && GameWorld.instance != null);
        Phone.waitFor("the new world", () -> GameScreen.screenState == 100 && GameScreen.viewState == 0);
        return GameWorld.instance;
    }

    @Test
    public void test3SoundVibrationAndASavedGameSurviveARestart() throws Exception {
        // Both child runs use this directory as user.home, so the file record store written by the
        // first run is read by the second.
        File home = java.nio.file.Files.createTempDirectory("menutest").toFile();
        String saved = child(home, "first");
        // The text after the last "SAVED " holds money, level, x, y and episode. These five go to
        // the second run as args 1 to 5, after "second".
        String[] at = saved.substring(saved.lastIndexOf("SAVED ") + 6).split("\n")[0].trim().split(" ");
        child(home, "second", at[0], at[1], at[2], at[3], at[4]);
    }

    /** Runs main in a new JVM with the file record store under home; returns its output. */
    static String child(File home, String... args) throws Exception {
        // This runs the same java binary headless with user.home set, on surefire's test classpath
        // when that property exists, otherwise this JVM's classpath.
        String[] cmd = {new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
            "-Duser.home=" + home, "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "MenuTest"};
        cmd = Arrays.copyOf(cmd, cmd.length + args.length);
        System.arraycopy(args, 0, cmd, cmd.length - args.length, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so the child never blocks on a full output
        // pipe.
        String out = new String(readAll(p.getInputStream()), "UTF-8");
        // A non-zero exit fails with the last 3000 characters of output, where main prints the
        // stack trace.
        assertEquals(args[0] + " run:\n" + out.substring(Math.max(0, out.length() - 3000)), 0, p.waitFor());
        return out;
    }

    /**
     * This is the entry point of each child JVM. The exit status reports the result: 0 on success,
     * or 1 after any Throwable with its trace printed to stdout for child() to show.
     */
    public static void main(String[] args) {
        try {
            if (args[0].equals("first")) {
                firstRun();
            } else {
                secondRun(args);
            }
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            System.exit(1);
        }
    }

    /** Turns vibration off (sound stays off), earns money, walks, saves from the menu, exits. */
    static void firstRun() throws Exception {
        // Selects the file-backed record store under user.home. It has to be set before the MIDlet
        // starts.
        Phone.records = "file";
        Phone.start("Glu-Cheats-Enable: true");
        GameWorld w = Phone.newGame();
        Phone.waitFor("a frame of the world", () -> w.player != null);
        for (int key : new int[] {Phone.UP, 55, 51, 51, Phone.LEFT, Phone.DOWN, 55}) {
            Phone.press(key); // cheat 0: +20000
        }
        // 21000 is the 1000 starting money plus the 20000 cheat, reached even with the arrow keys
        // pressed between the digits.
        Phone.waitFor("the money", () -> w.money == 21000);
        openMenu(w);
        choose(w, "Options");
        choose(w, "Vibration: On");
        back(w, GameScreen.mainMenu);
        choose(w, "Save Game");
        choose(w, "Yes");
        // The save is done once slot 1 is longer than the two bytes of an empty slot.
        Phone.waitFor("the save", () -> GameScreen.viewState == 0 && records()[1].length > 2);
        // This line is printed for the parent, which picks these values out of the output after
        // "SAVED ".
        System.out.println("SAVED " + w.money + " " + w.levelId + " " + w.player.posX + " " + w.player.posY + " " + w.episodeNumber);
        choose(w, "Exit");
        choose(w, "Yes");
        Phone.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != GameMIDletVHUSTLER.instance);
    }

    static void secondRun(String[] saved) throws Exception {
        Phone.records = "file";
        Phone.start();
        Phone.waitFor("language menu", () -> GameScreen.screenState == 10);
        // Three slots already exist, so this start does not create a first-run store.
        assertEquals(3, records().length);
        assertFalse("sound off from slot 0", GameScreen.soundOn);
        assertFalse("vibration off from slot 0", GameScreen.vibrate);
        GameWorld w = Phone.newGame();
        Phone.waitFor("a frame of the world", () -> w.player != null);
        assertEquals("slot 1 holds a save: continue", -1, GameScreen.slideDirection);
        assertEquals(saved[1] + " " + saved[2] + " " + saved[3] + " " + saved[4] + " " + saved[5],
            w.money + " " + w.levelId + " " + w.player.posX + " " + w.player.posY + " " + w.episodeNumber);
    }

    /**
     * Copies the stream in 8 KB chunks until read reports the end with -1.
     */
    static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static byte[][] records() throws Exception {
        // The store is opened with creation allowed. Records are numbered from 1, so slot i is
        // record i + 1. The store is closed again on each call.
        RecordStore store = RecordStore.openRecordStore("vegas_hustler", true);
        byte[][] slots = new byte[store.getNumRecords()][];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = store.getRecord(i + 1);
        }
        store.closeRecordStore();
        return slots;
    }

    /** Opens the in-game menu from the world, closing hint popups and waiting out messages. */
    static void openMenu(GameWorld w) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // The menu counts as open only after two passes in a row (300 ms apart) with mode 2,
        // menuState 1 and no popup. Any other pass resets the count, because a page hint can pop
        // up just after the menu first settles.
        for (int settled = 0; settled < 2; settled = w.mode == 2 && w.menuState == 1 && w.popup == null ? settled + 1 : 0) {
            assertTrue("timed out opening the menu", System.currentTimeMillis() < end);
            // Because && binds tighter than ||, a key is pressed when a popup shows, or when
            // outside the menu with no message up. While a message shows, the loop only waits.
            if (w.popup != null || w.mode != 2 && w.currentMessage == null) { // messages scroll away first
                Phone.press(w.popup != null ? Phone.FIRE : Phone.RIGHT_SOFT);
            }
            Thread.sleep(300); // the page hint pops up just after the menu settles
        }
    }

    /** Moves the in-game menu's selection to the item and chooses it. */
    static void choose(GameWorld w, String item) throws Exception {
        Menu menu = w.currentMenu;
        // Items are found by their exact current label, so a toggled option has to be named as it
        // reads right now.
        int index = Arrays.asList(menu.items).indexOf(item);
        assertTrue(item + " in " + Arrays.toString(menu.items), index >= 0);
        // The direction is chosen once from the starting selection, and the key repeats until the
        // selection lands on the item.
        Phone.pressUntil(menu.selected < index ? Phone.DOWN : Phone.UP, item, () -> menu.selected == index);
        // This snapshot lets the wait below notice labels that change in place, as the option
        // toggles do.
        String before = Arrays.toString(menu.items);
        // Choosing counts as done on any of four results: a different menu, changed labels, a view
        // transition, or the MIDlet ending after Exit.
        Phone.pressUntil(Phone.FIRE, "choosing " + item,
            () -> w.currentMenu != menu || !before.equals(Arrays.toString(menu.items)) || GameScreen.viewState != 0
                || org.microemu.MIDletBridge.getCurrentMIDlet() != GameMIDletVHUSTLER.instance);
    }

    static void back(GameWorld w, Menu to) throws Exception {
        // RIGHT_SOFT is pressed again and again until the given menu is current.
        Phone.pressUntil(Phone.RIGHT_SOFT, "back", () -> w.currentMenu == to);
    }
}
