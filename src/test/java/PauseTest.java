/*
 * Plays a new game with sound switched on and checks that losing the screen pauses it in two ways.
 * The first way is hideNotify, which stops the music and shows screen state 4; showNotify alone
 * leaves the game there, and a touch brings back the same world. The second way freezes the game
 * thread past the idle threshold, and a key press resumes. music() and playing() read
 * SoundManager's private player by reflection.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest {

    /** The music player SoundManager has started (null when none). */
    static Player music() throws Exception {
        java.lang.reflect.Field f = SoundManager.class.getDeclaredField("currentPlayer");
        f.setAccessible(true);
        return (Player) f.get(null);
    }

    static boolean playing(int track) throws Exception {
        return GameScreen.requestedTrack == track && music() != null && music().getState() == Player.STARTED;
    }

    @Test
    public void hidingOrAStalledFrameStopsTheMusicAndAKeyOrTouchResumesTheGame() throws Exception {
        // The 400 threshold is what the later 600 ms freeze exceeds and the 500 ms of ordinary
        // frames does not.
        Phone.start("Glu-Idle-Threshold: 400");
        // language, then "yes" to sound
        Phone.waitFor("language menu", () -> GameScreen.screenState == 10);
        Menu language = GameScreen.currentMenu;
        Phone.pressUntil(Phone.FIRE, "sound prompt", () -> GameScreen.currentMenu != language);
        Menu sound = GameScreen.currentMenu;
        Phone.pressUntil(Phone.UP, "yes", () -> sound.selected == 0);
        Phone.pressUntil(Phone.FIRE, "the world", () -> GameScreen.screenState == 100 && GameWorld.instance != null);
        GameWorld world = GameWorld.instance;
        Phone.waitFor("the world's music", () -> playing(1));
        // The row is taken now so that the check after resuming can show the player was not reset.
        int row = world.player.rowAt(0);

        // the phone hides the game (a call comes in) and shows it again
        GameView.instance.hideNotify();
        Phone.waitFor("press a key", () -> GameScreen.screenState == 4);
        assertNull("music stopped", music());
        GameView.instance.showNotify();
        // The wait shows that showNotify by itself does not leave the pause screen; only the touch
        // below does.
        Thread.sleep(300);
        assertEquals(4, GameScreen.screenState);
        assertNull(music());
        Phone.touch(88, 110);
        Phone.waitFor("back in the world", () -> GameScreen.screenState == 100);
        assertSame(world, GameWorld.instance);
        assertEquals(row, world.player.rowAt(0));
        Phone.waitFor("the music again", () -> playing(1));

        // the VM stops the game thread for longer than the idle threshold (no notify calls)
        Thread game = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                // On newer JVMs a stack frame prints with an app// loader prefix, so both forms
                // are matched to find the thread inside GameView.run.
                if (e.toString().startsWith("app//GameView.run") || e.toString().startsWith("GameView.run")) {
                    game = t;
                }
            }
        }
        assertNotNull(game);
        Thread.sleep(500);
        assertEquals("normal frames are not idle", 100, GameScreen.screenState);
        // Freezing the thread sends no notify call, so only the 600 ms gap between frames can
        // bring state 4.
        game.suspend();
        Thread.sleep(600);
        game.resume();
        Phone.waitFor("press a key", () -> GameScreen.screenState == 4);
        assertNull(music());
        Phone.press(Phone.FIRE);
        Phone.waitFor("back in the world", () -> GameScreen.screenState == 100);
        Phone.waitFor("the music again", () -> playing(1));
    }
}
