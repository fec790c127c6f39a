/*
 * Starts the game with the cheats setting switched on in the JAD attributes, begins a new game and
 * types each cheat's digit key sequence (codes 50 to 56). After each sequence it checks one effect
 * on the world: money raised by 20000, the targets flag set, health dropped to 0, and a jump to
 * the next episode.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CheatTest {

    static void type(int... keys) throws Exception {
        for (int key : keys) {
            Phone.press(key);
        }
        // The pause gives the game time to act on the last key before the caller asserts on the
        // world.
        Thread.sleep(200);
    }

    @Test
    public void withCheatsOnEachKeySequenceDoesItsCheat() throws Exception {
        Phone.start("Glu-Cheats-Enable: true");
        GameWorld world = Phone.newGame();
        Phone.waitFor("the player", () -> world.player != null);
        // This wait lets the world finish settling, so the first digit pressed counts as the start
        // of a sequence.
        Thread.sleep(500);

        int money = world.money;
        int earnings = world.cumulativeEarnings;
        type(50, 55, 51, 51, 52, 56, 55);
        assertEquals(money + 20000, world.money);
        assertTrue(world.cumulativeEarnings > earnings);

        assertFalse(world.showTargets);
        type(55, 51, 56, 51, 50);
        assertTrue("the shop flag", world.showTargets);

        world.health = 30;
        type(52, 56, 55, 56, 51);
        assertEquals(0, world.health);

        int episode = world.episodeNumber;
        type(51, 54, 54, 56, 54, 54, 50, 50, 50);
        // This cheat sets slideDirection to the target episode number, and a new GameWorld
        // replaces the old one.
        assertEquals(episode + 1, GameScreen.slideDirection);
        Phone.waitFor("the next episode's world", () -> GameWorld.instance != world && GameWorld.instance != null);
    }
}
