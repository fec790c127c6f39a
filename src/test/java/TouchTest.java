import static org.junit.Assert.*;

import org.junit.Test;

public class TouchTest {

    /** Touches the middle of item i's touch area on the menu screen. */
    static void touchItem(Menu menu, int i) throws Exception {
        TouchArea area = (TouchArea) menu.itemAreas.elementAt(i);
        Phone.touch(area.x + area.width / 2, area.y + area.height / 2);
    }

    static int field(Encounter table, String name) throws Exception {
        return (Integer) Phone.get(table, name);
    }

    @Test
    public void touchesChooseMenuItemsStartTheGameAndPlaceChipsOnTheRouletteBoard() throws Exception {
        Phone.start();
        Phone.waitFor("language menu", () -> GameScreen.screenState == 10);
        Menu language = GameScreen.currentMenu;
        // (touches during start-up's loading frames are dropped, as keys are: touch again)
        for (int i = 0; i < 20 && GameScreen.currentMenu == language; i++) {
            touchItem(language, 0);
        }
        Menu sound = GameScreen.currentMenu;
        assertEquals(1, sound.selected);
        // a first touch on another item highlights it, a touch on the highlighted item chooses it
        touchItem(sound, 0);
        assertEquals(0, sound.selected);
        assertTrue(GameScreen.soundOn);
        touchItem(sound, 1);
        assertEquals(1, sound.selected);
        touchItem(sound, 1);
        assertFalse("sound off chosen", GameScreen.soundOn);
        Phone.waitFor("title", () -> GameScreen.screenState == 2 && GameScreen.viewState == 0);
        Phone.touch(88, 110);
        Phone.waitFor("the world", () -> GameWorld.instance != null && GameWorld.instance.player != null);
        GameWorld world = GameWorld.instance;

        // to the roulette door on row 1 (col 8) and in
        Thread.sleep(500);
        Phone.walkTo(world, 2, 8);
        Phone.hold(Phone.UP, 80);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the table", () -> world.activeScreen != null && world.activeScreen.state == 100);
        Encounter table = world.activeScreen;
        assertEquals(1, table.mode);
        Phone.pressUntil(Phone.FIRE, "the hint closed", () -> world.popup == null);

        // the cursor cell's pile point, on screen
        int x = field(table, "boardX") + (ResourceReader.rouletteCells[table.cursor][1] + 1) * field(table, "cellWidth") / 2 - table.camera[0];
        int y = field(table, "boardY") + (ResourceReader.rouletteCells[table.cursor][0] + 1) * field(table, "cellHeight") / 2 - table.camera[1] + world.hudOffsetY;
        int money = world.money;
        Phone.touch(x, y);
        assertTrue("a chip placed", world.money < money);
        money = world.money;
        // held, the touch keeps placing chips; released, it stops
        GameView.instance.pointerPressed(x, y);
        Thread.sleep(1000);
        GameView.instance.pointerReleased(x, y);
        Thread.sleep(200);
        assertTrue("more chips while held", world.money < money - 2 * ResourceReader.chipValues[0]);
        money = world.money;
        Thread.sleep(300);
        assertEquals(money, world.money);

        // the bet button (bottom centre) brings up the reels; a touch on them stops one
        Phone.touch(88, 210);
        Phone.waitFor("spinning reels", () -> table.state == 103 && field(table, "reelPhase") == 1);
        Phone.waitFor("the reels hint", () -> world.popup != null);
        for (int i = 0; i < 20 && world.popup != null; i++) {
            Phone.touch(88, 140);
        }
        assertNull("a touch closed the hint", world.popup);
        // (a first touch may close the reels' "stop now" message)
        for (int i = 0; i < 3 && field(table, "stoppedReels") == 0; i++) {
            Phone.touch(88, 140);
        }
        assertEquals(1, field(table, "stoppedReels"));
    }
}
