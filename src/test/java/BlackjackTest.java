import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Blackjack at the town's table: one round played with keys, then the rules the round rests on. */
public class BlackjackTest {
    static GameWorld world;

    @BeforeClass
    public static void startInTheWorld() throws Exception {
        Phone.start();
        world = Phone.newGame();
        Phone.waitFor("the episode's money", () -> world.player != null && world.money > 0);
    }

    @Test
    public void playsARoundAtTheTableFromTheWorldAndLeavesThroughTheQuitPrompt() throws Exception {
        Phone.pressUntil(Phone.FIRE, "no message", () -> world.popup == null);
        // walk up from the start until the player faces the blackjack door (tiles 43/44), then use it
        GameView.instance.keyPressed(Phone.UP);
        Phone.waitFor("the blackjack door", () -> world.facingTile != null && (world.facingTile[2] == 43 || world.facingTile[2] == 44));
        GameView.instance.keyReleased(Phone.UP);
        int money = world.money;
        int[] totals = world.winLossTotals.clone();
        Phone.pressUntil(Phone.FIRE, "the table", () -> world.activeScreen != null);
        Encounter table = world.activeScreen;
        assertEquals(0, table.mode);
        Phone.pressUntil(Phone.FIRE, "the hint closed", () -> world.popup == null);
        // the bank's piles stand where the table puts its bank (pixels), not near the origin
        int[] anchors = (int[]) get(table, "anchors");
        assertEquals(anchors[0] + ResourceReader.chipStackLayout[0][1], table.chipStacks[0].posX >> 8);
        assertEquals(anchors[1] + ResourceReader.chipStackLayout[0][2], table.chipStacks[0].posY >> 8);

        // 4 takes last round's stake back, 6 stakes the table's maximum
        Phone.pressUntil(Phone.LEFT, "no stake", () -> bets(table)[0] == 0);
        assertEquals(money, world.money);
        Phone.pressUntil(Phone.RIGHT, "the maximum stake", () -> bets(table)[0] > 0);
        assertEquals(ResourceReader.tableLimits[0], bets(table)[0]);
        assertEquals(money - 500, world.money);

        // player 10 and 9, dealer 10 and 7: the player stands on 19 and the dealer on 17
        setDeck(table, 8, 9, 7, 5);
        Phone.pressUntil(Phone.FIRE, "the deal", () -> table.state != 100);
        Phone.waitFor("the player's turn", () -> table.state == 0);
        Phone.pressUntil(Phone.FIRE, "the dealer's turn", () -> (Integer) get(table, "currentHand") != 0);
        Phone.waitFor("the round's end", () -> table.state == 102);
        assertEquals(money + 500, world.money);
        assertEquals(totals[0] + 500, world.winLossTotals[0]);
        assertEquals(totals[2] + 500, world.winLossTotals[2]);
        assertEquals(totals[3], world.winLossTotals[3]);

        // two 8s split against 17, each drawing a 10: skipping hand 0's chips still settles hand 1
        Phone.pressUntil(Phone.FIRE, "the next round", () -> table.state == 100);
        setDeck(table, 6, 9, 19, 5, 8, 8);
        Phone.pressUntil(Phone.FIRE, "the deal", () -> table.state != 100);
        Phone.waitFor("the player's turn", () -> table.state == 0);
        Phone.pressUntil(Phone.RIGHT, "split", () -> (Integer) get(table, "menuIndex") == 3);
        Phone.pressUntil(Phone.FIRE, "two hands", () -> (Integer) get(table, "handCount") == 3);
        for (int hand = 0; hand < 2; hand++) {
            int h = hand;
            Phone.waitFor("hand " + h + " on 18", () -> table.state == 0 && (Integer) get(table, "currentHand") == h
                && totals(table)[h] == 18);
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("the house pays hand 0", () -> table.state == 101 && (Integer) get(table, "transferFrom") == 1);
        Phone.pressUntil(Phone.FIRE, "the round's end", () -> table.state == 102);
        assertEquals(money + 1500, world.money);

        // the quit prompt: "No" keeps the table and the money, "Yes" returns to the world
        Phone.pressUntil(Phone.RIGHT_SOFT, "the quit prompt", () -> GameScreen.currentMenu == GameView.quitPrompt);
        Phone.pressUntil(Phone.FIRE, "back at the table", () -> GameScreen.screenState == 100);
        assertSame(table, world.activeScreen);
        assertEquals(money + 1500, world.money);
        Phone.pressUntil(Phone.RIGHT_SOFT, "the quit prompt", () -> GameScreen.currentMenu == GameView.quitPrompt);
        Phone.pressUntil(Phone.UP, "yes", () -> GameView.quitPrompt.selected == 0);
        Phone.pressUntil(Phone.FIRE, "the world", () -> world.activeScreen == null);
        assertTrue(table.closed);
        assertEquals(0, world.mode);
        assertEquals(money + 1500, world.money);
    }

    @Test
    public void handTotalsCountAcesAsOneOrElevenAndTheDealerDrawsToSoft17() throws Exception {
        Encounter table = newTable();
        // card codes: rank = code % 13, 12 the ace, 8..11 worth 10, lower ranks worth rank + 2
        assertEquals(1, hand(table, 0, 12, 4));
        assertEquals(17, totals(table)[0]);
        assertEquals(0, hand(table, 0, 12, 4, 21));
        assertEquals(17, totals(table)[0]);
        assertEquals(1, hand(table, 0, 12, 25, 7));
        assertEquals(21, totals(table)[0]);
        assertEquals(1, hand(table, 0, 12, 25));
        assertEquals(12, totals(table)[0]);
        // the dealer (hand 1) draws on 16 and on a soft 17, stands on a hard 17
        assertTrue(dealerDraws(table, 9, 4));
        assertTrue(dealerDraws(table, 12, 4));
        assertFalse(dealerDraws(table, 9, 5));
        assertFalse(dealerDraws(table, 12, 4, 21));
    }

    @Test
    public void settlementPaysBlackjack3To2AWinEvenMoneyAndAPushTheStake() throws Exception {
        Encounter table = newTable();
        hand(table, 1, 9, 5);                              // dealer 17
        assertEquals(250, settle(table, 12, 11));          // ace and king: 150 won, stake back
        assertEquals(150, ((int[]) get(table, "winnings"))[0]);
        assertEquals(200, settle(table, 8, 7));            // 19 wins even money
        assertEquals(100, settle(table, 9, 5));            // 17 against 17: the stake comes back
        assertEquals(0, settle(table, 8, 4));              // 16 loses the stake to the house
        assertEquals(100, ((int[]) get(table, "losses"))[0]);
        assertEquals(1, get(table, "transferTo"));
        hand(table, 1, 12, 9);                             // dealer blackjack beats a three-card 21
        assertEquals(0, settle(table, 5, 2, 8));
    }

    @Test
    public void doubleNeedsTwoCardsAndMoneyAndSplitAlsoAPair() throws Exception {
        Encounter table = newTable();
        int money = world.money;
        boolean[] offered = options(table, 1000, 6, 19);   // 8 and 8
        assertTrue(offered[2] && offered[3]);
        offered = options(table, 1000, 8, 11);             // 10 and king: same value, a pair
        assertTrue(offered[2] && offered[3]);
        offered = options(table, 1000, 6, 7);
        assertTrue(offered[2] && !offered[3]);
        offered = options(table, 1000, 3, 2, 1);           // three cards
        assertTrue(!offered[2] && !offered[3]);
        offered = options(table, 99, 6, 19);               // less money than the stake
        assertTrue(!offered[2] && !offered[3]);
        world.money = money;
    }

    // ---- the table's own fields and methods

    /** A card table of the town's first limits, made beside the world (not the one it runs). */
    static Encounter newTable() throws Exception {
        Phone.waitFor("the world", () -> world.activeScreen == null);
        return new Encounter(world, 0, 0, false);
    }

    /** Deals the cards from the table's shoe to the hand (emptied first); returns computeTotal's soft aces. */
    static int hand(Encounter table, int hand, int... cards) throws Exception {
        ((Vector[]) get(table, "hands"))[hand] = new Vector();
        set(table, "cardOffsets", new int[2]);
        setDeck(table, cards);
        for (int i = 0; i < cards.length; i++) {
            call(table, "dealCard", hand);
        }
        return (Integer) call(table, "computeTotal", hand);
    }

    static boolean dealerDraws(Encounter table, int... cards) throws Exception {
        hand(table, 1, cards);
        set(table, "currentHand", 1);
        set(table, "delay", 1);
        table.state = 0;
        call(table, "updateBlackjack");
        return table.state == 1 && ((Vector[]) get(table, "hands"))[1].size() == cards.length + 1;
    }

    /** Settles a player hand with a stake of 100 against the dealer's hand; returns what comes back to the bank. */
    static int settle(Encounter table, int... cards) throws Exception {
        hand(table, 0, cards);
        set(table, "bets", new int[] {100, 0});
        set(table, "winnings", new int[2]);
        set(table, "losses", new int[2]);
        set(table, "pendingReturn", 0);
        set(table, "currentHand", 0);
        set(table, "delay", 1);
        table.state = 3;
        call(table, "updateBlackjack");
        assertEquals(101, table.state);
        return (Integer) get(table, "pendingReturn");
    }

    /** Offers the options on a player hand with a stake of 100 and the given money; true = offered. */
    static boolean[] options(Encounter table, int money, int... cards) throws Exception {
        world.money = money;
        hand(table, 0, cards);
        set(table, "bets", new int[] {100, 0});
        set(table, "currentHand", 0);
        call(table, "offerOptions");
        boolean[] disabled = (boolean[]) get(table, "disabledOptions");
        return new boolean[] {!disabled[0], !disabled[1], !disabled[2], !disabled[3]};
    }

    static void setDeck(Encounter table, int... cards) throws Exception {
        byte[] deck = (byte[]) get(table, "deck");
        for (int i = 0; i < cards.length; i++) {
            deck[i] = (byte) cards[i];
        }
        set(table, "deckPos", 0);
    }

    static int[] bets(Encounter table) throws Exception {
        return (int[]) get(table, "bets");
    }

    static byte[] totals(Encounter table) throws Exception {
        return (byte[]) get(table, "handTotals");
    }

    static Object get(Encounter table, String name) throws Exception {
        return Phone.get(table, name);
    }

    static void set(Encounter table, String name, Object value) throws Exception {
        Phone.set(table, name, value);
    }

    static Object call(Encounter table, String name, Object... args) throws Exception {
        return Phone.call(table, name, args);
    }
}
