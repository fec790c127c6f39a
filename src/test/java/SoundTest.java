import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

/** Default settings: sound off at the prompt, no cheats, no trial. */
public class SoundTest {

    @Test
    public void soundOffSilencesTheMusicCheatsAndTrialAreOffAndTheMidiFilesParse() throws Exception {
        Vector<String> log = new Vector<String>();
        org.microemu.log.Logger.addAppender(event -> log.add(event.getMessage()));
        Phone.start();
        GameWorld world = Phone.newGame();
        Phone.waitFor("the player", () -> world.player != null);
        Thread.sleep(500);

        // the world asks for its track, but with sound off nothing plays
        assertFalse(GameScreen.soundOn);
        assertEquals(1, GameScreen.requestedTrack);
        java.lang.reflect.Field current = SoundManager.class.getDeclaredField("currentPlayer");
        current.setAccessible(true);
        assertNull(current.get(null));
        java.lang.reflect.Field players = SoundManager.class.getDeclaredField("midiPlayers");
        players.setAccessible(true);
        assertEquals("MicroEmulator's player took track 1", Player.PREFETCHED, ((Player[]) players.get(null))[1].getState());
        // the shipped MIDI files parse as standard MIDI files
        for (int id = 0x10006; id <= 0x10009; id++) {
            javax.sound.midi.Sequence song = javax.sound.midi.MidiSystem.getSequence(new java.io.ByteArrayInputStream(ResourceLoader.getResource(id)));
            assertTrue(song.getTracks()[0].size() > 1);
        }

        // cheats off: the shop-flag sequence does nothing
        for (int key : new int[] {55, 51, 56, 51, 50}) {
            Phone.press(key);
        }
        assertFalse(world.showTargets);

        // no trial: Exit, Yes leaves at once, without the end-of-trial screen
        Phone.pressUntil(Phone.RIGHT_SOFT, "the menu", () -> world.currentMenu == GameScreen.mainMenu);
        while (world.currentMenu.selected != world.currentMenu.items.length - 1) {
            Phone.press(world.popup != null ? Phone.FIRE : Phone.UP);
        }
        Phone.pressUntil(Phone.FIRE, "exit prompt", () -> world.currentMenu == GameScreen.exitMenu);
        Phone.pressUntil(Phone.UP, "Yes", () -> world.currentMenu.selected == 0);
        Phone.pressUntil(Phone.FIRE, "the exit", () -> log.contains("notifyDestroyed"));
        assertNotEquals(30, GameScreen.screenState);
    }
}
