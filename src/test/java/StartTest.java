import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsToTheTitleAndAKeyStartsANewGameInTheWorld() throws Exception {
        Phone.start();
        GameWorld world = Phone.newGame();
        Phone.waitFor("a frame of the world", () -> world.player != null);
        assertEquals(1, world.episodeNumber);
    }
}
