import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The world's jobs with the shipped data, driven with key codes from a new game: level 1 (walls,
 * the tables' doors, a person who walks to row 5 col 8 and talks, an exit in the right wall at
 * row 3) and level 0 (open edges, the drunk guy, the clerk, the random quest person and area, a
 * walker, the exit back at row 9 col 0, the episode goal at rows 0-1 cols 18-19).
 */
public class WorldTest {
    static GameWorld w;

    @BeforeClass
    public static void start() throws Exception {
        // a record store of this class's own: the exits save into slot 1
        System.setProperty("user.home", Files.createTempDirectory("world").toString());
        Phone.start();
        Phone.newGame();
    }

    /** A new game for each test (what the menu's New Game does), idle in the world. */
    static void newGame() throws Exception {
        GameWorld old = GameWorld.instance;
        GameScreen.slideDirection = 1;
        GameScreen.screenState = 50;
        Phone.waitFor("a new game", () -> GameWorld.instance != null && GameWorld.instance != old
                && GameScreen.screenState == 100 && GameWorld.instance.player != null && GameWorld.instance.levelId != -1);
        w = GameWorld.instance;
        idle();
    }

    static void idle() throws Exception {
        Phone.waitFor("the world idle", () -> w.mode == 0 && w.suppressTimer == 0 && !w.isBusy() && w.popup == null);
    }

    static int x() { return w.player.posX >> 8; }
    static int y() { return w.player.posY >> 8; }

    static void walkTo(int row, int col) throws Exception {
        Phone.walkTo(w, row, col);
    }

    /** Presses the key every frame or two (Phone.pressUntil's pace, faster) until the condition holds. */
    static void until(int key, String what, Phone.Condition c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            GameView.instance.keyPressed(key);
            Thread.sleep(60);
            GameView.instance.keyReleased(key);
            Thread.sleep(60);
        }
    }

    /** Turns with a short press, then fire; returns the first line said. */
    static String talk(int direction) throws Exception {
        Phone.hold(direction, 80);
        Phone.waitFor("a person faced", () -> w.facingActor != null || w.facingTile != null);
        until(Phone.FIRE, "a dialogue", () -> w.activeEvent != null);
        return String.join(" ", w.activeEvent.texts[0]);
    }

    /** Fire through every line and box until the script lets the player go. */
    static void finishTalk() throws Exception {
        until(Phone.FIRE, "the end of the talk", () -> w.activeEvent == null && w.sideEvent == null
                && w.popup == null && !w.isBusy() && GameScreen.transitionState == 0);
        idle();
    }

    static void travel(int destination) throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the in-game menu", () -> w.mode == 2 && w.menuState == 1);
        while (w.menuPage != 2 || w.popup != null) {
            Phone.press(w.popup != null ? Phone.FIRE : Phone.RIGHT);
        }
        for (int i = 0; i < destination; i++) {
            Phone.press(Phone.DOWN);
        }
        until(Phone.FIRE, "the travel", () -> w.mode == 0);
        idle();
    }

    @Test
    public void walkingIsBlockedByWallsAndMapEdgesTheCameraFollowsAndExitsLeadToOtherLevels() throws Exception {
        newGame();
        assertEquals(1, w.levelId);
        assertEquals(3, w.player.rowAt(0));
        assertEquals(6, w.player.getColumn());
        Phone.hold(Phone.UP, 1000);                // the blackjack door (row 1) is a wall
        assertEquals(2, w.player.rowAt(0));
        int cameraX = w.cameraPos[0];
        Phone.hold(Phone.RIGHT, 2500);             // the wall at column 11
        assertEquals(10, w.player.getColumn());
        assertTrue("the camera follows to the right", w.cameraPos[0] > cameraX);
        walkTo(3, 10);
        Phone.hold(Phone.RIGHT, 1000);             // through the opening into the map edge: the exit
        Phone.waitFor("level 0", () -> w.levelId == 0);
        assertEquals(9, w.player.rowAt(0));
        assertEquals(1, w.player.getColumn());
        walkTo(8, 1);
        Phone.hold(Phone.LEFT, 800);               // level 0 has no walls: its left edge blocks
        assertEquals(0, w.player.getColumn());
        assertTrue(x() >= 8);
        assertEquals(0, w.levelId);
        walkTo(9, 0);
        Phone.hold(Phone.LEFT, 500);               // the exit back at row 9
        Phone.waitFor("level 1", () -> w.levelId == 1);
        assertEquals(3, w.player.rowAt(0));
        assertEquals(10, w.player.getColumn());
        // a background tile (-2) has no floor sprite: it blocks like a wall
        w.setTile(3, 9, -2);
        assertFalse(w.isWalkable(3, 9));
        Phone.hold(Phone.LEFT, 800);
        assertEquals(10, w.player.getColumn());
    }

    @Test
    public void aPersonWalksTheirRouteThenFacedAndFiredAtTheirDialogueShowsAndCloses() throws Exception {
        newGame();
        Character person = w.getActor("npc".hashCode());
        Phone.waitFor("the person's walk to row 5 col 8", () -> person.paths[0] == null);
        assertEquals(5, person.rowAt(0));
        assertEquals(8, person.getColumn());
        walkTo(5, 7);
        assertEquals("Hi! The tables are up north. Good luck!", talk(Phone.RIGHT));
        assertSame(person, w.interactTarget);
        until(Phone.FIRE, "the box closed", () -> w.activeEvent == null && w.interactTarget == null);
        idle();
        assertEquals("Hi! The tables are up north. Good luck!", talk(Phone.RIGHT));   // again (a loop)
        finishTalk();
    }

    @Test
    public void theMenuOpensAndClosesShowsEachHintOnceAndTravelMovesThePlayer() throws Exception {
        newGame();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the in-game menu", () -> w.mode == 2 && w.menuState == 1 && w.popup != null);
        assertTrue(w.messageShown[5]);
        until(Phone.FIRE, "the hint closed", () -> w.popup == null);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the menu closed", () -> w.mode == 0);
        idle();
        travel(1);                                 // Main Street: level 0, row 12, col 12
        assertEquals(0, w.levelId);
        assertEquals(12, w.player.rowAt(0));
        assertEquals(12, w.player.getColumn());
        Phone.press(Phone.RIGHT_SOFT);             // every hint was shown once already
        Phone.waitFor("the in-game menu", () -> w.mode == 2 && w.menuState == 1);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertNull(w.popup);
        assertEquals(2, w.menuPage);
        until(Phone.FIRE, "the travel", () -> w.mode == 0);   // Casino Floor
        assertEquals(1, w.levelId);
        assertEquals(3, w.player.rowAt(0));
        assertEquals(6, w.player.getColumn());
    }

    @Test
    public void theDrunkGuyAndTheClerkTalkOnLevelZeroAndAWalkerWalksItsRoute() throws Exception {
        newGame();
        travel(1);
        Character walker = actor(c -> c.type == 1 && c.state[8] == 22);
        int walkerX = walker.posX;
        walkTo(15, 10);                            // the clerk stands at row 16 col 10
        talk(Phone.DOWN);                          // the player asks first
        assertEquals(GameWorld.playerHash, w.activeEvent.values[9]);
        until(Phone.FIRE, "the clerk's answer", () -> w.activeEvent != null
                && w.activeEvent.values[9] == GameWorld.informationClerkHash);
        assertEquals("Nothing to tell right now.", String.join(" ", w.activeEvent.texts[0]));
        finishTalk();
        assertTrue("the walker moved", walker.posX != walkerX);
        walkTo(8, 17);                             // the drunk guy stands at row 8 col 18
        assertEquals("Hey... you!", talk(Phone.RIGHT));
        finishTalk();
        assertTrue(w.unlockedFlags[3]);
        Character drunk = w.getActor(GameWorld.drunkGuyHash);
        assertEquals(8, drunk.rowAt(0));           // back again, with new words
        assertNotNull(drunk.routes[0]);
    }

    /** The first actor in the world that matches. */
    static Character actor(java.util.function.Predicate<Character> match) {
        for (Object c : w.sprites.toArray()) {
            if (match.test((Character) c)) {
                return (Character) c;
            }
        }
        return null;
    }

    @Test
    public void figuresStandBesideTheTableDoorsAndPassersByCrossTheLevel() throws Exception {
        // each load of level 1 may stand a figure at each door's upper corners, in the wall row
        newGame();
        for (int loads = 1; actor(c -> c.type == 0 && c.spriteId == 2 && c.rowAt(0) == 0) == null; loads++) {
            assertTrue("a figure beside a door in 10 loads of level 1", loads < 10);
            newGame();
        }
        // level 1 has passers-by: one walks in from the right along the bottom row and out at the left
        assertNotEquals(-1, w.nextSpawnTimer);
        long end = System.currentTimeMillis() + 25000;
        Character passer;
        while ((passer = actor(c -> c.type == 1 && c.state[8] == 27)) == null) {
            assertTrue("a passer-by within 300 frames", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        assertEquals(7, passer.rowAt(0));
        Character p = passer;
        int x = p.posX;
        Phone.waitFor("the passer-by walking left", () -> p.posX < x - 24 * 256);
        Phone.waitFor("the passer-by gone past the left edge", () -> !w.sprites.contains(p));
    }

    @Test
    public void theRandomQuestPersonGivesAQuestItsAreaSolvesItAndTheRewardIsPaid() throws Exception {
        newGame();
        travel(1);
        Character giver = w.getActor(GameWorld.randomQuestCharacterHash);
        assertEquals(0, giver.state[0]);
        int side = giver.rowAt(0) > 12 ? -1 : 1;   // row 14 or row 10 of column 12
        walkTo(giver.rowAt(0) + side, 12);
        talk(side < 0 ? Phone.DOWN : Phone.UP);
        finishTalk();
        assertEquals(267, w.questHintId);
        int[] area = (int[]) w.triggerZones.get(GameWorld.randomQuestAreaHash);
        assertNotNull("the quest area", area);
        int toward = area[2] < 12 ? -1 : 1;        // column 9 or 15 of row 12
        walkTo(12, 12);
        walkTo(12, area[2] - toward);
        Phone.hold(toward < 0 ? Phone.LEFT : Phone.RIGHT, 80);
        until(Phone.FIRE, "the area found", () -> w.statCounts[14] == 1);
        idle();
        assertNull(w.triggerZones.get(GameWorld.randomQuestAreaHash));
        walkTo(12, 12);
        walkTo(giver.rowAt(0) + side, 12);
        int money = w.money;
        talk(side < 0 ? Phone.DOWN : Phone.UP);
        finishTalk();
        assertTrue("the reward", w.money > money);
        assertEquals(0, w.statCounts[14]);
        assertEquals(0, w.questEntries.size());
        assertTrue(w.unlockedFlags[4] || w.unlockedFlags[5]);
        assertNotSame("a new quest person", giver, w.getActor(GameWorld.randomQuestCharacterHash));
    }

    @Test
    public void theGoalZoneTriggersTheCutsceneAndTheEpisodeChangeSaves() throws Exception {
        newGame();
        travel(1);
        walkTo(16, 13);
        GameWorld episode1 = w;
        Phone.hold(Phone.RIGHT, 1500);             // into the zone at rows 16-17, cols 16-17
        Phone.waitFor("the cutscene", () -> episode1.mode == 3 || GameWorld.instance != episode1);
        assertEquals("Episode 1 complete", episode1.cutsceneTitles[0]);
        assertEquals("Episode 2 begins", episode1.cutsceneLines[1][0]);
        until(Phone.FIRE, "episode 2", () -> GameWorld.instance != episode1
                && GameWorld.instance != null && GameWorld.instance.levelId == 1);
        w = GameWorld.instance;
        assertEquals(2, w.episodeNumber);
        assertEquals(1000, w.money);
        assertEquals(3, w.player.rowAt(0));
        GameScreen.loadRecord(2);                  // slot 2: episode 1 ended on level 0
        assertEquals(1, GameWorld.savedState[0]);
        assertEquals(0, GameWorld.savedState[1]);
        GameWorld.savedState = null;
    }

    @Test
    public void theHudShowsMoneyAndHealthAndTheTotalsAndAchievementsAreCheckedAfterATable() throws Exception {
        newGame();
        assertEquals(1000, w.displayMoney);
        w.changeMoney(-5000, false);               // money stays at 0..1,000,000
        assertEquals(0, w.money);
        Phone.waitFor("the HUD's money", () -> w.displayMoney == 0);
        w.changeMoney(2000000, true);
        assertEquals(1000000, w.displayMoney);
        assertTrue("achievement 13 (a million)", w.unlockedFlags[13]);
        w.changeHealth(150);                       // health stays at 0..100, its face shows it
        assertEquals(100, w.health);
        assertEquals(4, w.ambientSprite.currentSequence);
        w.changeHealth(-70);
        assertEquals(1, w.ambientSprite.currentSequence);
        w.addExperience(1000);                     // a table's winnings: rank and achievement 8
        assertEquals("Gambler", w.getRankName());
        assertTrue(w.unlockedFlags[8]);
        assertTrue(w.messageQueue.contains("New rank: Gambler"));
        w.cumulativeEarnings = 10000;
        w.winLossTotals[2] = 100;
        w.checkAchievements();                     // as a table does after each round
        assertTrue(w.unlockedFlags[9]);
        w.showMenuPage(4);                         // the stats page lists the totals (lines wrapped)
        assertTrue(String.join(" ", w.currentMenu.items).contains("Blackjack won: $100"));
    }
}
