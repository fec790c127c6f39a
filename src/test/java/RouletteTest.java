/*
 * Plays roulette on one table that is opened once for the whole class, so the tests share its
 * state and the world's money. Keys move the cursor, found by a breadth-first search over the
 * neighbour links in rouletteCells, and fire places chips. Private fields such as the rigged
 * numbers and winningNumber are read and written by reflection. Pure rules, such as payoutFactor,
 * isWinningCell, numberColor and the wheel tables, are checked directly.
 */
import static org.junit.Assert.*;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The roulette table opened from the world's roulette door (level1 row 1), played with keys; the
 * payout factor of each cell kind, the cells that win for a number and the wheel data through
 * Encounter's own methods.
 */
public class RouletteTest {
    static GameWorld world;
    static Encounter table;

    /** New game, walk from row 3 col 6 to row 2 col 9 under the roulette door, face it, press fire. */
    @BeforeClass
    public static void openTheRouletteTable() throws Exception {
        Phone.start();
        world = Phone.newGame();
        Phone.waitFor("the player", () -> world.player != null);
        assertEquals("the episode script's starting money", 1000, world.money);
        table = Phone.openTable(world, 9);
        assertEquals("roulette", 1, table.mode);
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

    /** The cell whose number list is exactly the given numbers. */
    static int cell(int... numbers) {
        for (int c = 0; c < ResourceReader.rouletteCells.length; c++) {
            short[] row = ResourceReader.rouletteCells[c];
            // A row of rouletteCells holds its numbers from index 6 on, so a match needs exactly 6
            // plus the count of numbers, in the same order. For example, cell(0, 3) only matches a
            // row of length 8 whose entries 6 and 7 are 0 and 3.
            boolean same = row.length == 6 + numbers.length;
            for (int k = 0; same && k < numbers.length; k++) {
                same = row[6 + k] == numbers[k];
            }
            if (same) {
                return c;
            }
        }
        throw new AssertionError("no cell for " + java.util.Arrays.toString(numbers));
    }

    /** Moves the cursor with the arrow keys along rouletteCells' neighbours (up, right, down, left). */
    static void moveTo(int cell) throws Exception {
        int[] keys = {Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.LEFT};
        short[][] cells = ResourceReader.rouletteCells;
        // The search is rerun after every key press because a press can be ignored while the
        // cursor animates. Only the first direction of a shortest path is used each time, and the
        // loop gives up after 30 presses.
        for (int steps = 0; table.cursor != cell; steps++) {
            assertTrue("cell " + cell + " reachable by keys", steps < 30);
            int[] first = new int[cells.length];
            java.util.Arrays.fill(first, -2);
            // In first, -2 marks a cell not yet reached, -1 marks the start, and 0 to 3 is the
            // index into keys of the first step from the cursor.
            first[table.cursor] = -1;
            java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
            queue.add(table.cursor);
            while (!queue.isEmpty() && first[cell] == -2) {
                int at = queue.poll();
                for (int d = 0; d < 4; d++) {
                    int next = cells[at][2 + d];
                    if (first[next] == -2) {
                        // A cell reached from the start records its own direction, and later cells
                        // inherit their parent's first step.
                        first[next] = first[at] == -1 ? d : first[at];
                        queue.add(next);
                    }
                }
            }
            assertTrue("cell " + cell + " reachable by keys", first[cell] >= 0);
            Phone.press(keys[first[cell]]);
        }
    }

    static void bet(int cell, int dollars) throws Exception {
        moveTo(cell);
        int target = bets()[cell] + dollars;
        Phone.pressUntil(Phone.FIRE, "$" + target + " on cell " + cell, () -> bets()[cell] >= target);
        // Exact equality checks that the repeated presses did not put more than the asked amount
        // on the cell.
        assertEquals(target, bets()[cell]);
    }

    static void waitLong(String what, Phone.Condition c) throws Exception {
        // Sixty seconds, rather than Phone's ten, allows for the spin and payout animations.
        long end = System.currentTimeMillis() + 60000;
        while (!c.holds()) {
            assertTrue("timed out waiting for " + what + " (table state " + table.state + ")", System.currentTimeMillis() < end);
            Thread.sleep(30);
        }
    }

    @Test
    public void aSpinPaysTheCellsHoldingTheNumberAndCollectsTheRest() throws Exception {
        int money = world.money;
        int[] totals = world.winLossTotals.clone();
        bet(0, 1);                         // zero: loses
        bet(cell(0, 3), 1);                // split 0-3: 17 to 1
        bet(25, 1);                        // column 3, 6 .. 36: 2 to 1
        bet(129, 2);                       // red: 1 to 1
        bet(130, 2);                       // black: loses after one chip is taken back
        // The stakes are 1+1+1+2+2 = 7. One chip comes back from black, so 6 is out of the world's
        // money.
        Phone.pressUntil(35, "a chip back from black", () -> bets()[130] == 1);
        assertEquals(money - 6, world.money);

        // the number the reels would pick (spinWheel takes riggedSecond), spun with the left soft key
        set("riggedFirst", 1);
        set("riggedSecond", 3);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the spin", () -> table.state == 0);
        Phone.pressUntil(Phone.FIRE, "the ball in its pocket", () -> table.state != 0);
        // The angles are fixed point with 8 fraction bits. The offset is brought into 0..359 even
        // when the ball is behind the wheel: ball 10 against wheel 350 gives (-340 % 360 + 360) %
        // 360 = 20.
        int ball = (Integer) get("ballAngle") >> 8, wheel = (Integer) get("wheelAngle") >> 8;
        int offset = ((ball - wheel) % 360 + 360) % 360, pocket = 0;
        // The pocket widths are added up until the next width would pass the offset, which leaves
        // pocket as the slot whose span contains it.
        for (int start = 0; start + ResourceReader.wheelPocketAngles[pocket] <= offset; pocket++) {
            start += ResourceReader.wheelPocketAngles[pocket];
        }
        assertEquals("the pocket under the ball", 3, ResourceReader.wheelOrder[pocket]);

        waitLong("the chips paid and collected", () -> table.state == 102);
        assertEquals(3, ((byte[]) get("history"))[0]);
        assertEquals(-1, ((byte[]) get("history"))[1]);
        // With 3 drawn, the winners are split 0-3 paying 17, the column paying 2, and red paying 1
        // on a stake of 2. Their stakes of 1+1+2 = 4 come back, while zero and the remaining chip
        // on black lose 2.
        int won = 17 + 2 + 2, lost = 1 + 1;
        assertEquals("stakes back plus winnings", money - 6 + 4 + won, world.money);
        assertEquals(totals[0] + won, world.winLossTotals[0]);
        assertEquals(totals[1] + lost, world.winLossTotals[1]);
        assertEquals(totals[4] + won, world.winLossTotals[4]);
        assertEquals(totals[5] + lost, world.winLossTotals[5]);

        // next round; up from the top row slides the history panel down inside the screen
        Phone.press(Phone.FIRE);
        Phone.waitFor("betting again", () -> table.state == 100 && GameScreen.screenState == 100);
        // Every bet is cleared when the next round begins.
        assertEquals(0, java.util.stream.IntStream.of(bets()).sum());
        Phone.pressUntil(Phone.UP, "the history panel", () -> table.historyY != -1);
        Phone.waitFor("the panel down", () -> table.historyY == (Integer) get("historyTarget"));
        assertTrue("panel bottom " + table.historyY + " on screen", table.historyY <= GameScreen.screenHeight);
        Phone.press(Phone.DOWN);
        Phone.waitFor("the panel closed", () -> table.historyY == -1);

        // a chip still flying to a pile that was taken back lands on nothing
        int at = table.cursor, before = world.money;
        java.util.Vector actors = (java.util.Vector) get("actors");
        java.util.Hashtable piles = (java.util.Hashtable) get("betTokens");
        call("placeChip");
        // The first chip is waited on until its pile's values[4] is above zero. The second chip is
        // taken while it is still the last actor, before it lands.
        Phone.waitFor("the chip on its pile", () -> piles.get(at) != null && ((Character) piles.get(at)).values[4] > 0);
        call("placeChip");
        Object flying = actors.lastElement();
        while (bets()[at] > 0) {
            call("removeChip");
        }
        Phone.waitFor("the flying chip landed", () -> !actors.contains(flying));
        // Placing and then taking back every chip leaves the money as it was, and the late landing
        // must not add a chip back.
        assertEquals(before, world.money);
    }

    @Test
    public void eachCellKindPaysItsFactor() {
        // Each expected factor is 36 divided by the count of numbers in the cell, minus 1. For
        // example, 36/1-1 = 35 for a single number, 36/4-1 = 8 for a corner and 36/12-1 = 2 for
        // twelve numbers.
        assertEquals(35, Encounter.payoutFactor(cell(17)));
        assertEquals(35, Encounter.payoutFactor(0));
        assertEquals(17, Encounter.payoutFactor(cell(17, 20)));
        assertEquals(17, Encounter.payoutFactor(cell(16, 17)));
        assertEquals(17, Encounter.payoutFactor(cell(0, 1)));
        assertEquals(11, Encounter.payoutFactor(cell(16, 17, 18)));
        assertEquals(11, Encounter.payoutFactor(cell(0, 2, 3)));
        assertEquals(8, Encounter.payoutFactor(cell(13, 14, 16, 17)));
        assertEquals(8, Encounter.payoutFactor(cell(0, 1, 2, 3)));
        assertEquals(5, Encounter.payoutFactor(cell(13, 14, 15, 16, 17, 18)));
        assertEquals(2, Encounter.payoutFactor(cell(13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24)));
        assertEquals(2, Encounter.payoutFactor(cell(2, 5, 8, 11, 14, 17, 20, 23, 26, 29, 32, 35)));
        for (int c = 127; c <= 132; c++) {
            assertEquals("even chance " + c, 1, Encounter.payoutFactor(c));
        }
    }

    @Test
    public void theCellsHoldingTheNumberWinAndTheWheelMatchesTheColours() throws Exception {
        // The table is shared with the spin test, so the finally block restores the number it had.
        int saved = (Integer) get("winningNumber");
        try {
            int[] expected17 = {cell(17), cell(14, 17), cell(16, 17), cell(17, 18), cell(17, 20), cell(16, 17, 18),
                cell(13, 14, 16, 17), cell(14, 15, 17, 18), cell(16, 17, 19, 20), cell(17, 18, 20, 21),
                cell(13, 14, 15, 16, 17, 18), cell(16, 17, 18, 19, 20, 21), 125, 74, 127, 130, 131};
            // None of the cells from 127 to 132 is listed for 0.
            int[] expected0 = {0, cell(0, 1), cell(0, 2), cell(0, 3), cell(0, 1, 2), cell(0, 2, 3), cell(0, 1, 2, 3)};
            int[][] expected = {expected17, expected0};
            int[] numbers = {17, 0};
            for (int n = 0; n < numbers.length; n++) {
                set("winningNumber", numbers[n]);
                java.util.Set<Integer> winners = new java.util.TreeSet<>();
                for (int c = 0; c < ResourceReader.rouletteCells.length; c++) {
                    if ((Boolean) call("isWinningCell", c)) {
                        winners.add(c);
                    }
                }
                java.util.Set<Integer> want = new java.util.TreeSet<>();
                for (int c : expected[n]) {
                    want.add(c);
                }
                assertEquals("cells winning on " + numbers[n], want, winners);
            }
        } finally {
            set("winningNumber", saved);
        }

        // the wheel holds each number once; drawWheel paints pocket 0 green and even pockets red
        java.util.Set<Integer> seen = new java.util.TreeSet<>();
        int turn = 0;
        for (int p = 0; p < 37; p++) {
            int number = ResourceReader.wheelOrder[p];
            seen.add(number);
            turn += ResourceReader.wheelPocketAngles[p];
            // Pocket 0 expects colour 2, even pockets expect 1 and odd pockets expect 0. The
            // widths must also add up to a full 360-degree turn.
            assertEquals("colour of pocket " + p + " (" + number + ")", p == 0 ? 2 : p % 2 == 0 ? 1 : 0,
                    call("numberColor", number));
        }
        assertEquals(37, seen.size());
        assertEquals(360, turn);
    }
}
