import static org.junit.Assert.*;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The craps table opened from the world's craps door (level1 row 1), played with keys; the bonus
 * reels; and the win/lose rule and odds of each bet kind through Encounter's own methods.
 */
public class CrapsTest {
    static GameWorld world;
    static Encounter table;

    /** New game, walk from row 3 col 6 to row 2 col 2 under the craps door, face it, press fire. */
    @BeforeClass
    public static void openTheCrapsTable() throws Exception {
        Phone.start();
        world = Phone.newGame();
        Phone.waitFor("the player", () -> world.player != null);
        assertEquals("the episode script's starting money", 1000, world.money);
        table = Phone.openTable(world, 2);
        assertEquals("dice table", 2, table.mode);
    }

    static Object get(String name) throws Exception {
        return Phone.get(table, name);
    }

    static void set(String name, Object value) throws Exception {
        Phone.set(table, name, value);
    }

    static Object call(String name, Object... args) throws Exception {
        return Phone.call(table, name, args);
    }

    static int[] bets() throws Exception {
        return (int[]) get("bets");
    }
    /** For each cell, the first arrow (0 up, 1 right, 2 down, 3 left along crapsCells' neighbours) on a
     * shortest way from the given cell; -1 for the cell itself, -2 where no way leads. */
    static int[] firstSteps(int from) {
        short[][] cells = ResourceReader.crapsCells;
        int[] first = new int[cells.length];
        java.util.Arrays.fill(first, -2);
        first[from] = -1;
        java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
        queue.add(from);
        while (!queue.isEmpty()) {
            int at = queue.poll();
            for (int d = 0; d < 4; d++) {
                int next = cells[at][4 + d];
                if (first[next] == -2) {
                    first[next] = first[at] == -1 ? d : first[at];
                    queue.add(next);
                }
            }
        }
        return first;
    }

    static void moveTo(int cell) throws Exception {
        int[] keys = {Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.LEFT};
        for (int steps = 0; table.cursor != cell; steps++) {
            int step = firstSteps(table.cursor)[cell];
            assertTrue("cell " + cell + " reachable by keys", step >= 0 && steps < 20);
            Phone.press(keys[step]);
        }
    }

    static void bet(int cell, int dollars) throws Exception {
        moveTo(cell);
        int target = bets()[cell] + dollars;
        Phone.pressUntil(Phone.FIRE, "$" + target + " on cell " + cell, () -> bets()[cell] >= target);
        assertEquals(target, bets()[cell]);
    }

    /** Sets the next roll through the reels' fields (faces riggedValues[2][i] = i + 1), rolls with the left soft key. */
    static void roll(int first, int second) throws Exception {
        set("riggedFirst", first - 1);
        set("riggedSecond", second - 1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the dice rolling", () -> table.state < 100);
        waitLong("the roll settled", () -> table.state == 100);
    }

    static void waitLong(String what, Phone.Condition c) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (!c.holds()) {
            assertTrue("timed out waiting for " + what + " (table state " + table.state + ")", System.currentTimeMillis() < end);
            Thread.sleep(30);
        }
    }

    @Test
    public void passAndFieldBetsSettleThroughTheRollsAndTheTotals() throws Exception {
        int money = world.money;
        int[] totals = world.winLossTotals.clone();
        bet(38, 1);
        bet(36, 1);
        assertEquals(money - 2, world.money);
        roll(4, 4);   // come-out 8: the point is 8, the field loses, the pass line stays
        assertEquals(8, get("point"));
        assertEquals("puck on", 30, ((Character) get("puck")).sprite.currentSequence);
        assertEquals(money - 2, world.money);
        assertEquals(1, bets()[38]);
        assertEquals(0, bets()[36]);
        assertEquals(totals[1] + 1, world.winLossTotals[1]);
        assertEquals(totals[7] + 1, world.winLossTotals[7]);
        roll(6, 2);   // 8 again: the point is made, the pass line pays 1:1
        assertEquals(-1, get("point"));
        assertEquals("puck off", 31, ((Character) get("puck")).sprite.currentSequence);
        assertEquals(money, world.money);
        assertEquals(0, bets()[38]);
        assertEquals(totals[0] + 1, world.winLossTotals[0]);
        assertEquals(totals[6] + 1, world.winLossTotals[6]);

        // point 4, then a 5 with come and place 5 down: fire skips the payout, the come bet still
        // goes to its box
        bet(38, 1);
        roll(2, 2);
        bet(35, 1);
        bet(19, 1);
        set("riggedFirst", 1);
        set("riggedSecond", 2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the dice rolling", () -> table.state < 100);
        Phone.pressUntil(Phone.FIRE, "the payout skipped", () -> table.state == 100);
        assertEquals(0, bets()[35]);
        assertEquals(1, bets()[13]);
        // the result message takes the first soft key; then a seven-out ends the point
        set("riggedFirst", 2);
        set("riggedSecond", 3);
        Phone.pressUntil(Phone.LEFT_SOFT, "the dice rolling", () -> table.state < 100);
        waitLong("the roll settled", () -> table.state == 100);
        assertEquals(-1, get("point"));
    }

    @Test
    public void theBonusReelsOpenWithZeroSpinStopAndRollTheirDice() throws Exception {
        bet(38, 1);
        int money = world.money;
        int health = world.health;
        Phone.press(48);
        assertEquals("reels open", 103, table.state);
        Phone.waitFor("reels up", () -> (int) get("reelPhase") == 1);
        Phone.pressUntil(Phone.FIRE, "three reels stopped", () -> (int) get("stoppedReels") == 3);
        byte[][] strips = (byte[][]) get("reelStrips");
        short[] offsets = (short[]) get("reelOffsets");
        int symbol = (int) get("symbolHeight");
        int first = ResourceReader.riggedValues[2][strips[0][offsets[0] / symbol]];
        int second = ResourceReader.riggedValues[2][strips[1][offsets[1] / symbol]];
        int level = (int) get("bonusLevel");
        assertEquals(new int[] {10, 35, 60}[level], world.health - health);
        Phone.waitFor("the reels gone and the dice rolling", () -> table.state < 100);
        waitLong("the roll settled", () -> table.state == 100);
        assertEquals(first, get("firstDie"));
        assertEquals(second, get("secondDie"));
        int total = first + second;
        boolean natural = total == 7 || total == 11, craps = total == 2 || total == 3 || total == 12;
        assertEquals("pays 1:1 on a natural", natural ? money + 2 : money, world.money);
        assertEquals(natural || craps ? 0 : 1, bets()[38]);
        if (bets()[38] > 0) {
            roll(3, 4);   // seven-out leaves the table on the come-out again
        }
    }

    @Test
    public void theArrowKeysReachEveryBoxOnTheBoard() throws Exception {
        int[] first = firstSteps(0);
        for (int cell = 0; cell < first.length; cell++) {
            assertTrue("box " + cell + " reachable", first[cell] != -2 || ResourceReader.crapsCells[cell][3] == 0);
        }
    }

    /** "win", "lose" or "stay" for a bet on the cell when the dice show a and b. */
    static String outcome(int cell, int a, int b) throws Exception {
        set("firstDie", a);
        set("secondDie", b);
        if ((boolean) call("crapsWins", cell)) {
            return "win";
        }
        return (boolean) call("crapsLoses", cell) ? "lose" : "stay";
    }

    static void check(int cell, String expected, int... dice) throws Exception {
        for (int i = 0; i < dice.length; i += 2) {
            assertEquals("cell " + cell + " on " + dice[i] + "+" + dice[i + 1], expected, outcome(cell, dice[i], dice[i + 1]));
        }
    }

    static void odds(int cell, int total, int a, int b) throws Exception {
        assertArrayEquals("odds of cell " + cell, new int[] {a, b}, (int[]) call("crapsOdds", cell, total));
    }

    @Test
    public void eachBetKindWinsLosesOrStaysOnTheDiceAtItsOdds() throws Exception {
        Object[] saved = {get("firstDie"), get("secondDie"), get("point")};
        try {
            // one-roll bets: any seven, aces, twelve, three, eleven, any craps, field
            for (int[][] c : new int[][][] {{{24}, {3, 4, 1, 6}, {4, 4, 1, 1}}, {{29}, {1, 1}, {2, 2, 5, 6}},
                    {{30}, {6, 6}, {1, 1}}, {{31}, {1, 2}, {3, 4}}, {{32}, {5, 6}, {6, 6}}, {{33}, {1, 1, 1, 2, 6, 6}, {3, 4, 5, 6}},
                    {{36}, {1, 1, 1, 2, 2, 2, 4, 5, 5, 5, 5, 6, 6, 6}, {1, 4, 3, 3, 3, 4, 4, 4}}}) {
                check(c[0][0], "win", c[1]);
                check(c[0][0], "lose", c[2]);
            }
            // {cell, total, numerator, denominator}
            for (int[] o : new int[][] {{24, 7, 4, 1}, {29, 2, 30, 1}, {30, 12, 30, 1}, {31, 3, 15, 1}, {32, 11, 15, 1},
                    {33, 3, 7, 1}, {36, 9, 1, 1}, {36, 2, 2, 1}, {36, 12, 2, 1}, {39, 6, 1, 1}, {38, 7, 1, 1}, {37, 2, 1, 1}}) {
                odds(o[0], o[1], o[2], o[3]);
            }
            // big 6 and big 8 win on their total, lose on 7 and stay otherwise
            check(39, "win", 2, 4);
            check(40, "win", 3, 5);
            for (int cell : new int[] {39, 40}) {
                check(cell, "lose", 3, 4);
                check(cell, "stay", 1, 1, 5, 6);
            }
            // hardways 6, 8, 4, 10: the pair wins, the easy way or a 7 loses, anything else stays
            int[][] hard = {{25, 3}, {26, 4}, {27, 2}, {28, 5}};
            for (int[] h : hard) {
                int face = h[1];
                check(h[0], "win", face, face);
                check(h[0], "lose", face - 1, face + 1, 3, 4);
                check(h[0], "stay", face == 2 ? 3 : 1, face == 2 ? 3 : 2);
                odds(h[0], 2 * face, face == 3 || face == 4 ? 9 : 7, 1);
            }
            // numbers 4, 5, 6, 8, 9, 10: place (18-23) and come points (12-17) win on the number and
            // lose on 7; lay (0-5) and don't-come points (6-11) the other way round
            int[][] numbers = {{1, 3}, {1, 4}, {2, 4}, {3, 5}, {4, 5}, {4, 6}};
            int[][] placeOdds = {{9, 5}, {7, 5}, {7, 6}, {7, 6}, {7, 5}, {9, 5}};
            int[][] layOdds = {{1, 2}, {2, 3}, {5, 6}, {5, 6}, {2, 3}, {1, 2}};
            for (int k = 0; k < 6; k++) {
                int a = numbers[k][0], b = numbers[k][1];
                for (int cell : new int[] {18 + k, 12 + k}) {
                    check(cell, "win", a, b);
                    check(cell, "lose", 3, 4);
                    check(cell, "stay", 6, 6, 5, 6);
                }
                for (int cell : new int[] {k, 6 + k}) {
                    check(cell, "win", 3, 4);
                    check(cell, "lose", a, b);
                    check(cell, "stay", 1, 1, 5, 6);
                }
                odds(18 + k, a + b, placeOdds[k][0], placeOdds[k][1]);
                odds(k, 7, layOdds[k][0], layOdds[k][1]);
                odds(12 + k, a + b, 1, 1);
                odds(6 + k, 7, 1, 1);
            }
            // come and don't come: naturals and craps settle them, a box number moves them
            check(35, "win", 3, 4, 5, 6);
            check(35, "lose", 1, 1, 1, 2, 6, 6);
            check(35, "stay", 2, 2, 4, 6);
            check(34, "win", 1, 1, 1, 2, 6, 6);
            check(34, "lose", 3, 4, 5, 6);
            check(34, "stay", 2, 2, 4, 6);
            // the come-out takes line, field, one-roll, lay and place bets; a point opens the rest
            set("point", -1);
            for (int cell : new int[] {38, 37, 36, 24, 29, 33, 0, 5, 18, 23}) {
                assertTrue("come-out bet on " + cell, (boolean) call("canBet", cell));
            }
            for (int cell : new int[] {35, 34, 12, 6, 39, 40}) {
                assertFalse("no come-out bet on " + cell, (boolean) call("canBet", cell));
            }
            set("point", 6);
            for (int cell : new int[] {35, 34, 39, 40, 18, 36}) {
                assertTrue("bet on " + cell + " with a point", (boolean) call("canBet", cell));
            }
            assertFalse((boolean) call("canBet", 38));
            assertFalse((boolean) call("canBet", 37));
        } finally {
            set("firstDie", saved[0]);
            set("secondDie", saved[1]);
            set("point", saved[2]);
        }
    }
}
