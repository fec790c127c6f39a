import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsToTheTitleAndAKeyStartsANewGameInTheWorldWithTextAndMoneyShown() throws Exception {
        Phone.start();
        Phone.soundPrompt();
        Phone.waitFor("the prompt's text in the fonts' ink", () -> colours(0, 0, GameScreen.screenWidth, GameScreen.screenHeight).contains(0x3B3B3B));
        Phone.pressUntil(Phone.FIRE, "title", () -> GameScreen.screenState == 2 && GameScreen.viewState == 0);
        // "Press any key" blinks in a box that stands on the screen's bottom edge
        Phone.waitFor("the title's prompt", () -> colours(0, GameScreen.screenHeight / 2, GameScreen.screenWidth, GameScreen.screenHeight / 2).contains(0x3B3B3B));
        Phone.pressUntil(Phone.FIRE, "the world", () -> GameScreen.screenState == 100 && GameWorld.instance != null);
        GameWorld world = GameWorld.instance;
        Phone.waitFor("a frame of the world", () -> world.player != null && world.displayMoney == 1000);
        assertEquals(1, world.episodeNumber);
        // "$1,000" from the HUD's digit strip: its first 20 columns hold digits and the gaps between them
        Phone.waitFor("the money's digits", () -> colours(GameScreen.screenWidth / 6, 0, 20, 10).size() > 1);
    }

    /** The colours of a rectangle of the screen as the game paints it. */
    static Set<Integer> colours(int x, int y, int w, int h) {
        Image screen = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        GameView.instance.paint(screen.getGraphics());
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, x, y, w, h);
        Set<Integer> colours = new HashSet<Integer>();
        for (int c : rgb) {
            colours.add(c & 0xFFFFFF);
        }
        return colours;
    }
}
