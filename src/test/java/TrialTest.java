/*
 * Runs the game as a trial build and checks three trial rules in order from one new game: the
 * blackjack door shows a locked message instead of opening a table, the key-code cheat leaves the
 * screen state, world and episode unchanged, and Exit then Yes leads to the end-of-trial screen.
 * That screen's action should send the demo URL out and end the MIDlet, both seen as text.
 * Emulator dialogs and log events feed one shared list for this.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class TrialTest {

    @Test
    public void theTrialLocksTheBlackjackDoorEndsWithItsScreenOffersTheLinkAndExitsAndCheatsCannotPassIt() throws Exception {
        // Vector's synchronized methods let the emulator's listener threads add while the test
        // thread reads.
        Vector<String> messages = new Vector<String>();
        org.microemu.app.ui.Message.addListener((level, title, text, throwable) -> messages.add(text));
        org.microemu.log.Logger.addAppender(event -> messages.add(event.getMessage()));
        // These lines act as the application's descriptor properties, switching on the demo and
        // the cheats.
        Phone.start("Glu-Wap-Type: 2", "Glu-Demo-Enabled: true", "Glu-Demo-URL: http://example.com/buy",
            "Glu-Cheats-Enable: true");
        GameWorld world = Phone.newGame();
        assertTrue(DemoScreen.isDemoEnabled());
        Phone.waitFor("the player", () -> world.player != null);
        int episode = world.episodeNumber;

        // the blackjack door is locked in the trial: a message, no table
        Phone.pressUntil(Phone.FIRE, "no message", () -> world.popup == null);
        // UP stays held until tile 43 or 44 is faced, so the player stops at the door.
        GameView.instance.keyPressed(Phone.UP);
        Phone.waitFor("the blackjack door", () -> world.facingTile != null && (world.facingTile[2] == 43 || world.facingTile[2] == 44));
        GameView.instance.keyReleased(Phone.UP);
        Phone.pressUntil(Phone.FIRE, "a message", () -> world.popup != null);
        assertEquals("Blackjack is locked in the demo.", String.join(" ", world.popup.texts[0]));
        assertNull(world.activeScreen);
        Phone.pressUntil(Phone.FIRE, "no message", () -> world.popup == null);
        assertNull(world.activeScreen);

        // the next-episode cheat (7 3 3 6 3 3 2 2 2) is off in the trial
        for (int key : new int[] {51, 54, 54, 56, 54, 54, 50, 50, 50}) {
            Phone.press(key);
        }
        // Gives any cheat time to act before the state is checked.
        Thread.sleep(500);
        assertEquals(100, GameScreen.screenState);
        assertSame(world, GameWorld.instance);
        assertEquals(episode, world.episodeNumber);

        // menu, Exit (the last item), Yes: the end-of-trial screen
        Phone.pressUntil(Phone.RIGHT_SOFT, "the menu", () -> world.currentMenu == GameScreen.mainMenu);
        while (world.currentMenu.selected != world.currentMenu.items.length - 1) {
            // (action closes the menu's hint popups)
            Phone.press(world.popup != null ? Phone.FIRE : Phone.UP);
        }
        Phone.pressUntil(Phone.FIRE, "exit prompt", () -> world.currentMenu == GameScreen.exitMenu);
        Phone.pressUntil(Phone.UP, "Yes", () -> world.currentMenu.selected == 0);
        Phone.pressUntil(Phone.FIRE, "end of trial", () -> GameScreen.screenState == 30);
        // Cleared so the link check only sees output from this screen on.
        messages.clear();

        // action: the link goes to the platform and the game exits
        Phone.pressUntil(Phone.FIRE, "the link", () -> messages.toString().contains("http://example.com/buy"));
        Phone.waitFor("the exit", () -> messages.contains("notifyDestroyed"));
    }
}
