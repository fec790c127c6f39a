/*
 * Runs one craps table: init loads the dice, chip and board images, then computes the cell grid
 * and the screen spot of each of the 41 bets into the shared CrapsTable scene, and update drives a
 * state machine over scene.state. Betting in state 100 moves a cursor between spots and can place
 * a bet, exit to the menu, or call rollDice, which picks both faces at once and starts state 0, a
 * bounce animation that ends in state 1. State 1 applies the roll to the point and pays or
 * collects each staked bet into a working copy. State 2 then shows or skips the results before
 * clearBets installs that copy as CrapsTable.placedBets and a new round starts. The point, the two
 * dice and the naturalWon and crapsRolled flags are the state that isBetWon, isBetLost and
 * canSelect read.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class LayoutTable
{
    /**
     * Current point total, or -1 when none is set; only update's state 1 changes it, and
     * canSelect, the popups and the marker position all read it.
     */
    private int point = -1;
    /**
     * Working copy of CrapsTable.placedBets built when a roll is resolved; settled entries are
     * zeroed here and moved bets shifted, and clearBets then installs this array as the new
     * placedBets.
     */
    private int[] betAmounts;
    public int dieOne;
    public int dieTwo;
    /**
     * Set on a come-out 7 or 11 or when the point is made; bets 37 and 38 are settled from this
     * pair of flags rather than from the dice.
     */
    public boolean naturalWon;
    public boolean crapsRolled;
    /**
     * Six die-face images cut from one resource in init and indexed by face minus one in
     * drawDicePair.
     */
    public static AnimationFrames[] dieFaces;
    private Actor pointMarker;
    public static AnimationFrames[] chipStacks;
    public static AnimationFrames diceFace;
    public static AnimationFrames diceFaceAlt;
    public static AnimationFrames[] numberMarkers;
    public static AnimationFrames boardImage;
    /**
     * Rolling dice actors; values[0] is bounce height, values[1] vertical speed, values[2] the
     * gravity step, and flags[1] marks a die that has landed.
     */
    public Actor dieOneSprite;
    public Actor dieTwoSprite;
    public CrapsTable scene;
    public int boardWidth;
    public int cursorIndex;
    
    public LayoutTable(final CrapsTable scene) {
        this.scene = scene;
    }
    
    /**
     * Must run before update or any drawing, since it loads the images, fixes the cell grid and
     * creates placedBets and betSprites.
     */
    public final void init() {
        BitmapFont.loadFont(1);
        GameScreen2.sprites[26] = new Animation(DataArrays.stringArray[26]);
        (this.dieOneSprite = new Actor(6)).setSprite(26);
        (this.dieTwoSprite = new Actor(6)).setSprite(26);
        LayoutTable.dieFaces = new AnimationFrames(ResourceLoader.getResource(18), 0).split(6);
        LayoutTable.chipStacks = new AnimationFrames(ResourceLoader.getResource(15), 0).split(4);
        LayoutTable.diceFace = new AnimationFrames(ResourceLoader.getResource(19));
        LayoutTable.diceFaceAlt = new AnimationFrames(ResourceLoader.getResource(14));
        (LayoutTable.numberMarkers = new AnimationFrames[2])[0] = new AnimationFrames(ResourceLoader.getResource(16));
        LayoutTable.numberMarkers[1] = new AnimationFrames(ResourceLoader.getResource(17));
        LayoutTable.boardImage = new AnimationFrames(ResourceLoader.getResource(13));
        this.scene.margin = 10;
        this.scene.topMargin = 40;
        // Wide screens use 20 by 14 cells, so the table spans 22 * 20 = 440 pixels across and 17 *
        // 14 = 238 down, giving tableRight 450 and tableBottom 80 + 238 = 318.
        if (GameScreen.screenWidth > 128) {
            this.scene.cellWidth = 20;
            this.scene.cellHeight = 14;
        }
        else {
            this.scene.cellWidth = 15;
            this.scene.cellHeight = 12;
        }
        this.scene.tableWidth = 22 * this.scene.cellWidth;
        this.scene.tableHeight = 17 * this.scene.cellHeight;
        this.scene.tableRight = this.scene.margin + this.scene.tableWidth;
        this.scene.tableBottom = 2 * this.scene.topMargin + this.scene.tableHeight;
        // Holds 43 x, y pairs: pairs 0 and 1 are fixed points, and pair b + 2 holds bet spot b for
        // b from 0 to 40, which is why later code indexes 2 * (target + 2).
        this.scene.spotPositions = new int[86];
        this.scene.spotPositions[0] = this.scene.margin + DataArrays.shortTableTwo[24][1] * this.scene.cellWidth;
        // Pair 0 sits half a row below the row after table entry 38, in the column of entry 24.
        this.scene.spotPositions[1] = this.scene.topMargin + (DataArrays.shortTableTwo[38][0] + 1) * this.scene.cellHeight + this.scene.cellHeight / 2;
        this.scene.spotPositions[2] = this.scene.margin + DataArrays.shortTableTwo[24][1] * this.scene.cellWidth;
        // Pair 1 lies one row height above y = 0.
        this.scene.spotPositions[3] = -this.scene.cellHeight;
        // Screen positions (x, y pairs) of each betting spot, starting after the two fixed entries
        for (int i = 4; i < this.scene.spotPositions.length; i += 2) {
            final int spot = (i - 4) / 2;
            this.scene.spotPositions[i] = this.scene.margin + DataArrays.shortTableTwo[spot][1] * this.scene.cellWidth;
            this.scene.spotPositions[i + 1] = this.scene.topMargin + DataArrays.shortTableTwo[spot][0] * this.scene.cellHeight;
            // Spots 6 to 11 move up and left by half a cell width and spots 12 to 17 move down and
            // right by a third; both axes use cellWidth, so 20-pixel cells give -10 and +6.
            if (spot >= 6 && spot <= 11) {
                this.scene.spotPositions[i] -= this.scene.cellWidth / 2;
                this.scene.spotPositions[i + 1] -= this.scene.cellWidth / 2;
            }
            else if (spot >= 12 && spot <= 17) {
                this.scene.spotPositions[i] += this.scene.cellWidth / 3;
                this.scene.spotPositions[i + 1] += this.scene.cellWidth / 3;
            }
        }
        this.scene.scrollX = 0;
        (this.pointMarker = new Actor(8)).setSprite(26);
        this.pointMarker.sprite.setSequence(20, 1);
        // Positions are fixed point with 8 fractional bits, so pixel values are shifted left by 8;
        // the marker starts at column 18, one row above the grid.
        this.pointMarker.setX(this.scene.margin + 18 * this.scene.cellWidth << 8);
        this.pointMarker.setY(this.scene.topMargin + -1 * this.scene.cellHeight << 8);
        this.scene.actors.addElement(this.pointMarker);
        // One stake per table entry; update reads and copies the first 41, so the table needs at
        // least that many rows.
        CrapsTable.placedBets = new int[DataArrays.shortTableTwo.length];
        // Maps a bet index, boxed as Integer, to the chip-stack actor drawn on that spot.
        this.scene.betSprites = new Hashtable<>();
        CrapsTable.showHint(CrapsTable.buildMessage(new int[] { 183, 184 }, new int[] { 50, 50 }));
    }
    
    /**
     * One frame of the state machine: 0 animates the dice, 1 resolves the roll, 2 steps through
     * the settled bets and 100 is betting; state 3 is set here but has no case, so update does
     * nothing in it.
     */
    public final void update() {
        switch (this.scene.state) {
            case 0: {
                final Actor[] dice = { this.dieOneSprite, this.dieTwoSprite };
                for (int i = 0; i < dice.length; ++i) {
                    // Landed dice lose 10 percent of their sideways motion per frame and airborne
                    // ones 1 percent, so they slide briefly after touching down; integer division
                    // rounds toward zero.
                    if (dice[i].flags[1]) {
                        dice[i].pendingMove = 9 * dice[i].pendingMove / 10;
                        dice[i].pendingShift = 9 * dice[i].pendingShift / 10;
                    }
                    else {
                        dice[i].pendingMove = 99 * dice[i].pendingMove / 100;
                        dice[i].pendingShift = 99 * dice[i].pendingShift / 100;
                    }
                    if (dice[i].flags[1]) {
                        // stats[1] counts frames after landing; rollDice sets it to 6, and when it
                        // reaches 0 the die's pending motion is cleared.
                        if (dice[i].stats[1] > 0) {
                            --dice[i].stats[1];
                            if (dice[i].stats[1] == 0) {
                                dice[i].resetPending();
                            }
                        }
                    }
                    else {
                        // Hitting the floor reverses vertical speed and keeps a third: -600
                        // becomes 200 and the die flies on, while -450 becomes 150, under 170, so
                        // the die stops.
                        if (dice[i].values[0] <= 0) {
                            dice[i].values[0] = 0;
                            dice[i].values[1] = -dice[i].values[1] / 3;
                            // Bounce too weak: the die comes to rest showing its face
                            if (Math.abs(dice[i].values[1]) < 170) {
                                dice[i].values[0] = 0;
                                dice[i].values[1] = 0;
                                dice[i].values[2] = 0;
                                final int choice;
                                // The resting sequence is the offset face - 1 within one of three
                                // groups of six, starting at 0, 6 and 12, and the group is chosen
                                // at random.
                                if ((choice = GameScreen3.randomInt(3)) == 0) {
                                    dice[i].sprite.setSequence(6 + (i == 0 ? (this.dieOne - 1) : (this.dieTwo - 1)), 1);
                                }
                                else if (choice == 1) {
                                    dice[i].sprite.setSequence(12 + (i == 0 ? (this.dieOne - 1) : (this.dieTwo - 1)), 1);
                                }
                                else {
                                    dice[i].sprite.setSequence(0 + (i == 0 ? (this.dieOne - 1) : (this.dieTwo - 1)), 1);
                                }
                                dice[i].flags[1] = true;
                                // Skips the flight step below for a die that has just come to
                                // rest.
                                continue;
                            }
                        }
                        // Height advances by the current speed before gravity of -85 per frame is
                        // applied, so the first frame uses the launch speed unchanged.
                        dice[i].values[0] += dice[i].values[1];
                        dice[i].values[2] = -85;
                        dice[i].values[1] += dice[i].values[2];
                        // Right-edge bounce: the die is held one pixel inside tableRight - 20 and
                        // its sideways motion is reversed at half strength.
                        if (dice[i].x > this.scene.tableRight - 20 << 8) {
                            dice[i].setX(this.scene.tableRight - 21 << 8);
                            dice[i].pendingMove = -dice[i].pendingMove / 2;
                        }
                    }
                }
                // Both dice must finish their settle countdown; until then the state stays 0.
                if (dice[0].stats[1] == 0 && dice[1].stats[1] == 0) {
                    GameScreen3.clearInput();
                    // A point is never 7 and a total is never -1, so at most one popup fits: the
                    // second test can only match while a point is on.
                    if (this.point == -1 && this.isNatural()) {
                        CrapsTable.showPopup(CrapsTable.buildMessage(new int[] { 205, 206, 207 }, new int[] { 20, 20, 20 }));
                    }
                    else if (this.dieOne + this.dieTwo == this.point) {
                        CrapsTable.showPopup(CrapsTable.buildMessage(new int[] { 217, 218, 219 }, new int[] { 20, 20, 20 }));
                    }
                    else if (this.point == -1 && this.isCraps()) {
                        CrapsTable.showPopup(CrapsTable.buildMessage(new int[] { 208, 209, 210 }, new int[] { 20, 20, 20 }));
                    }
                    else if (this.point != -1 && this.dieOne + this.dieTwo == 7) {
                        CrapsTable.showPopup(CrapsTable.buildMessage(new int[] { 214, 215, 216 }, new int[] { 20, 20, 20 }));
                    }
                    this.scene.pauseTimer = 50;
                    this.scene.state = 1;
                    break;
                }
                break;
            }
            case 1: {
                // Waits for a key before settling, so nothing is paid until the player
                // acknowledges the roll.
                if (!this.scene.isActionPressed() && !GameScreen3.anyPressed()) {
                    break;
                }
                this.scene.pauseTimer = 0;
                CrapsTable.clearTurn();
                final int previousPoint = this.point;
                final boolean noPoint = this.point == -1;
                final int total = this.dieOne + this.dieTwo;
                // Come-out roll: 7 or 11 sets naturalWon, 2, 3 or 12 sets crapsRolled, and any
                // other total (4, 5, 6, 8, 9 or 10) becomes the point.
                if (noPoint) {
                    if (this.isNatural()) {
                        this.naturalWon = true;
                    }
                    else if (this.isCraps()) {
                        this.crapsRolled = true;
                    }
                    else {
                        this.point = total;
                    }
                }
                else if (total == this.point) {
                    this.point = -1;
                    this.naturalWon = true;
                }
                else if (total == 7) {
                    this.point = -1;
                    this.crapsRolled = true;
                }
                // For point p the marker column is 6 + 2(p - 4) up to 6 and 12 + 2(p - 8) above
                // it, so 4, 5, 6 map to columns 6, 8, 10 and 8, 9, 10 to 12, 14, 16; with no point
                // it returns to column 18 with sequence 19.
                if (this.point != previousPoint) {
                    if (this.point != -1) {
                        CrapsTable.showHint(GameScreen3.formatString(919, new String[] { this.point + "" }));
                    }
                    if (this.point == -1) {
                        this.pointMarker.setX(this.scene.margin + 18 * this.scene.cellWidth << 8);
                        this.pointMarker.sprite.setSequence(19, 1);
                    }
                    else {
                        if (this.point <= 6) {
                            this.pointMarker.setX(this.scene.margin + 6 * this.scene.cellWidth + (this.point - 4 << 1) * this.scene.cellWidth << 8);
                        }
                        else {
                            this.pointMarker.setX(this.scene.margin + 12 * this.scene.cellWidth + (this.point - 8 << 1) * this.scene.cellWidth << 8);
                        }
                        this.pointMarker.sprite.setSequence(18, 1);
                    }
                }
                // Unsettled bets keep their stake in this copy; won and lost ones are zeroed so
                // that clearBets later removes their chips.
                this.betAmounts = new int[41];
                for (int k = 0; k < 41; ++k) {
                    this.betAmounts[k] = CrapsTable.placedBets[k];
                }
                int payoutSum = 0;
                for (int index = 0; index < 41; ++index) {
                    if (CrapsTable.placedBets[index] > 0) {
                        if (this.isBetWon(index)) {
                            // Bet 36 uses the odds in columns 11 and 12 on a 2 or 12 and columns 9
                            // and 10 otherwise; the payout is odds[0] * stake / odds[1],
                            // truncated, so 3 to 2 on a stake of 5 pays 7.
                            final int[] odds = (index == 36 && (total == 2 || total == 12)) ? new int[] { DataArrays.shortTableTwo[index][11], DataArrays.shortTableTwo[index][12] } : new int[] { DataArrays.shortTableTwo[index][9], DataArrays.shortTableTwo[index][10] };
                            CrapsTable.payouts[index] = odds[0] * CrapsTable.placedBets[index] / odds[1];
                            // payoutSum gathers the winning stakes themselves, which totalPayout
                            // adds to the winnings.
                            payoutSum += CrapsTable.placedBets[index];
                            if (index >= 25 && index <= 30) {
                                CrapsTable.showPopup(CrapsTable.buildMessage(new int[] { 211, 212, 213 }, new int[] { 20, 20, 20 }));
                            }
                            this.betAmounts[index] = 0;
                        }
                        else if (this.isBetLost(index)) {
                            // Lost stakes are added to lostBets rather than replacing the earlier
                            // value.
                            CrapsTable.lostBets[index] += CrapsTable.placedBets[index];
                            this.betAmounts[index] = 0;
                        }
                    }
                }
                this.scene.totalPayout = RouletteScreen.sum(CrapsTable.payouts) + payoutSum;
                this.scene.actors.removeElement(this.dieOneSprite);
                this.scene.actors.removeElement(this.dieTwoSprite);
                // lastHitIndex is the scan position that state 2 moves through the 41 bets.
                RouletteScreen.lastHitIndex = 0;
                this.scene.state = 2;
                break;
            }
            case 2: {
                // Any key skips the step-by-step display and settles everything at once.
                if (GameScreen3.anyPressed()) {
                    this.scene.pauseTimer = 0;
                    RouletteScreen.payOut();
                    this.scene.setBetsLocked(false);
                    final int rolled = this.dieOne + this.dieTwo;
                    // A come or don't come bet not moved yet still goes to the spot of the number.
                    for (int bet = 34; bet <= 35; ++bet) {
                        if (this.betAmounts[bet] > 0 && (rolled == 4 || rolled == 5 || rolled == 6 || rolled == 8 || rolled == 9 || rolled == 10)) {
                            // Totals 4, 5, 6, 8, 9 and 10 map to offsets 0 to 5, so bet 34 lands
                            // on spots 6 to 11 and bet 35 on 12 to 17; for example, 35 on a 9 goes
                            // to 12 + 9 - 5 = 16.
                            final int target = (bet == 35 ? 12 : 6) + rolled - (rolled <= 6 ? 4 : 5);
                            final Actor stack = this.scene.betSprites.remove(new Integer(bet));
                            stack.setX(this.scene.spotPositions[2 * (target + 2)] << 8);
                            stack.setY(this.scene.spotPositions[2 * (target + 2) + 1] << 8);
                            this.scene.betSprites.put(new Integer(target), stack);
                            this.betAmounts[target] = this.betAmounts[bet];
                            this.betAmounts[bet] = 0;
                        }
                    }
                    // The source key was already removed from betSprites, so clearBets, seeing a
                    // zero amount there, finds no sprite to drop and the moved chips stay on the
                    // table.
                    this.clearBets();
                    CrapsTable.showHint(this.scene.lastMessage, CrapsTable.messages.messageIndex);
                    this.scene.resetRound();
                    this.scene.startRound();
                    break;
                }
                if (!this.scene.isActionPressed()) {
                    break;
                }
                this.scene.selectedActor = null;
                boolean handled = false;
                final int total = this.dieOne + this.dieTwo;
                // Resolve the next settled bet, one per key press
                while (RouletteScreen.lastHitIndex < 41) {
                    // Bets with no stake are skipped; a won bet passes 1 then 2 + index to
                    // betFeedback.show, a lost one the reverse order, with spot numbers offset by
                    // 2 as in spotPositions.
                    if (CrapsTable.placedBets[RouletteScreen.lastHitIndex] > 0) {
                        if (this.isBetWon(RouletteScreen.lastHitIndex)) {
                            CrapsTable.betFeedback.show(1, 2 + RouletteScreen.lastHitIndex, CrapsTable.payouts[RouletteScreen.lastHitIndex], 10, 2);
                            handled = true;
                            break;
                        }
                        if (this.isBetLost(RouletteScreen.lastHitIndex)) {
                            CrapsTable.betFeedback.show(2 + RouletteScreen.lastHitIndex, 1, CrapsTable.placedBets[RouletteScreen.lastHitIndex], 10, 2);
                            // Zeroing the lost stake lets the next press scan past this bet.
                            CrapsTable.placedBets[RouletteScreen.lastHitIndex] = 0;
                            handled = true;
                            break;
                        }
                        final boolean valid = total == 4 || total == 5 || total == 6 || total == 8 || total == 9 || total == 10;
                        // Same targets as the skip path: bet 34 goes to 6 + offset and bet 35 to
                        // 12 + offset, so 34 on an 8 gives 9 + (8 - 8) = 9.
                        if (valid && (RouletteScreen.lastHitIndex == 35 || RouletteScreen.lastHitIndex == 34)) {
                            int target;
                            if (RouletteScreen.lastHitIndex == 35) {
                                if (total <= 6) {
                                    target = 12 + (total - 4);
                                }
                                else {
                                    target = 15 + (total - 8);
                                }
                            }
                            else if (total <= 6) {
                                target = 6 + (total - 4);
                            }
                            else {
                                target = 9 + (total - 8);
                            }
                            final Actor stack = this.scene.betSprites.get(new Integer(RouletteScreen.lastHitIndex));
                            this.scene.betSprites.remove(new Integer(RouletteScreen.lastHitIndex));
                            // flags[2] and values[2] = 2 + index tag the stack with its original
                            // spot pair before placeActor moves it to pair target + 2, and the
                            // state becomes 3.
                            stack.flags[2] = true;
                            stack.values[2] = 2 + RouletteScreen.lastHitIndex;
                            this.scene.placeActor(stack, target + 2, 0, 0, true);
                            this.scene.actors.addElement(stack);
                            this.scene.selectedActor = stack;
                            this.betAmounts[target] = this.betAmounts[RouletteScreen.lastHitIndex];
                            this.betAmounts[RouletteScreen.lastHitIndex] = 0;
                            handled = true;
                            this.scene.state = 3;
                            break;
                        }
                    }
                    ++RouletteScreen.lastHitIndex;
                }
                // Nothing is left to show, so this settles and starts the next round as the skip
                // path does, but without the bet moves.
                if (!handled) {
                    RouletteScreen.payOut();
                    this.clearBets();
                    this.scene.resetRound();
                    this.scene.startRound();
                    break;
                }
                break;
            }
            case 100: {
                final int previousIndex = this.scene.currentIndex;
                // Columns 4 to 7 of the current table entry give the neighbouring entry for each
                // of the four keys, so the layout data alone defines cursor moves.
                if (GameScreen3.tryKeyPress(1)) {
                    this.scene.currentIndex = DataArrays.shortTableTwo[this.scene.currentIndex][4];
                }
                else if (GameScreen3.tryKeyPress(8)) {
                    this.scene.currentIndex = DataArrays.shortTableTwo[this.scene.currentIndex][5];
                }
                else if (GameScreen3.tryKeyPress(2)) {
                    this.scene.currentIndex = DataArrays.shortTableTwo[this.scene.currentIndex][6];
                }
                else if (GameScreen3.tryKeyPress(4)) {
                    this.scene.currentIndex = DataArrays.shortTableTwo[this.scene.currentIndex][7];
                }
                if (this.scene.currentIndex != previousIndex) {
                    this.updateCursor();
                    // The message box hides on an empty spot and otherwise shows the stake after a
                    // dollar sign.
                    if (CrapsTable.placedBets[this.scene.currentIndex] == 0) {
                        this.scene.messageBox.flags[1] = false;
                    }
                    else {
                        this.scene.messageBox.showText("$" + GameScreen3.formatNumber(CrapsTable.placedBets[this.scene.currentIndex]), 2);
                    }
                }
                // While neither key 16 nor key 8192 is held, scrolling snaps to scrollTarget and
                // scrollTimer restarts at 10.
                if (!GameScreen3.isHeld(16) && !GameScreen3.isHeld(8192)) {
                    this.scene.scrollX = this.scene.scrollTarget;
                    this.scene.scrollTimer = 10;
                }
                // Placing needs canSelect, so spots closed in the current phase ignore the key;
                // the tests run in this order and at most one action runs per frame.
                if (GameScreen3.tryKeyPress(16) && this.canSelect(this.scene.currentIndex)) {
                    this.scene.placeBet();
                    break;
                }
                if (GameScreen3.tryKeyPress(8192)) {
                    this.scene.exitToMenu();
                    break;
                }
                if (GameScreen3.consumePress(64)) {
                    this.rollDice();
                    break;
                }
                break;
            }
        }
        // Betting and the wait after a roll request a repaint every frame by setting bit 2.
        if (this.scene.state == 100 || this.scene.state == 1) {
            GameScreen2.repaintFlags |= 2;
        }
    }
    
    /**
     * Drops chip sprites for every index whose working amount is zero, then makes betAmounts the
     * live placedBets array, so state 1 must have built betAmounts beforehand.
     */
    private void clearBets() {
        for (int i = 0; i < 41; ++i) {
            if (this.betAmounts[i] == 0) {
                final Integer key = new Integer(i);
                Actor bet;
                if ((bet = this.scene.betSprites.get(key)) != null) {
                    this.scene.actors.removeElement(bet);
                    this.scene.betSprites.remove(key);
                }
            }
        }
        CrapsTable.placedBets = this.betAmounts;
    }
    
    /**
     * Shows board frame 0 over a spot that can take a bet and frame 1 otherwise, setting the frame
     * only when it differs.
     */
    public final void updateCursor() {
        if (this.canSelect(this.scene.currentIndex)) {
            if (this.scene.boardSprite.frame != 0) {
                this.scene.boardSprite.setFrame(0, 0);
            }
        }
        else if (this.scene.boardSprite.frame != 1) {
            this.scene.boardSprite.setFrame(1, 0);
        }
    }
    
    /**
     * Decides a win from the current dice and the two round flags; most indices map to a single
     * total, and any index above 40 returns false.
     */
    private boolean isBetWon(final int bet) {
        final int total = this.dieOne + this.dieTwo;
        if (bet == 38) {
            return this.naturalWon;
        }
        if (bet == 37) {
            return this.crapsRolled;
        }
        if (bet == 24) {
            return total == 7;
        }
        if (bet == 27) {
            return this.isHardWay(2);
        }
        if (bet == 28) {
            return this.isHardWay(5);
        }
        if (bet == 25) {
            return this.isHardWay(3);
        }
        if (bet == 26) {
            return this.isHardWay(4);
        }
        if (bet == 29) {
            return this.isHardWay(1);
        }
        if (bet == 30) {
            return this.isHardWay(6);
        }
        if (bet == 31) {
            return total == 3;
        }
        if (bet == 32) {
            return total == 11;
        }
        if (bet == 33) {
            return this.isCraps();
        }
        // Bets 0 to 11 win on a 7, while 12 to 17 and 18 to 23 pair up on totals 4, 5, 6, 8, 9 and
        // 10 in order.
        if (bet == 0 || bet == 1 || bet == 2 || bet == 3 || bet == 4 || bet == 5 || bet == 6 || bet == 7 || bet == 8 || bet == 9 || bet == 10 || bet == 11) {
            return total == 7;
        }
        if (bet == 12 || bet == 18) {
            return total == 4;
        }
        if (bet == 13 || bet == 19) {
            return total == 5;
        }
        if (bet == 14 || bet == 20) {
            return total == 6;
        }
        if (bet == 15 || bet == 21) {
            return total == 8;
        }
        if (bet == 16 || bet == 22) {
            return total == 9;
        }
        if (bet == 17 || bet == 23) {
            return total == 10;
        }
        // Bet 36 wins on 2, 3, 4, 9, 10, 11 or 12 and loses on 5, 6, 7 or 8 through the one-roll
        // rule in isBetLost.
        if (bet == 36) {
            return total == 2 || total == 3 || total == 4 || total == 9 || total == 10 || total == 11 || total == 12;
        }
        if (bet == 35) {
            return this.isNatural();
        }
        if (bet == 34) {
            return this.isCraps();
        }
        if (bet == 39) {
            return total == 6;
        }
        return bet == 40 && total == 8;
    }
    
    /**
     * Callers must test isBetWon first. Bets 24, 29 to 33 and 36 settle on every roll, so
     * anything they did not win is reported as lost here.
     */
    private boolean isBetLost(final int bet) {
        final int total = this.dieOne + this.dieTwo;
        final boolean oneRollBet = (bet == 29 || bet == 30 || bet == 31 || bet == 32 || bet == 36 || bet == 24 || bet == 33);
        if (oneRollBet) {
            return true;
        }
        if (bet == 38) {
            return this.crapsRolled;
        }
        if (bet == 37) {
            return this.naturalWon;
        }
        // Hard-way bets lose on a 7 or on their total made any other way: bet 27 wins only on 2
        // and 2, loses on 7 or on 1 and 3, and otherwise stays up.
        if (bet == 27) {
            return total == 7 || (total == 4 && !this.isHardWay(2));
        }
        if (bet == 25) {
            return total == 7 || (total == 6 && !this.isHardWay(3));
        }
        if (bet == 26) {
            return total == 7 || (total == 8 && !this.isHardWay(4));
        }
        if (bet == 28) {
            return total == 7 || (total == 10 && !this.isHardWay(5));
        }
        // Bets 0 to 5 and 6 to 11 lose on their own number, 4, 5, 6, 8, 9 or 10 in order; their 7
        // test never fires here because isBetWon already counts a 7 as their win.
        if (bet == 0 || bet == 6) {
            return total == 7 || total == 4;
        }
        if (bet == 1 || bet == 7) {
            return total == 7 || total == 5;
        }
        if (bet == 2 || bet == 8) {
            return total == 7 || total == 6;
        }
        if (bet == 3 || bet == 9) {
            return total == 7 || total == 8;
        }
        if (bet == 4 || bet == 10) {
            return total == 7 || total == 9;
        }
        if (bet == 5 || bet == 11) {
            return total == 7 || total == 10;
        }
        // Bets 12 to 23, 39 and 40 lose only on a 7.
        if ((bet >= 12 && bet <= 23) || bet == 39 || bet == 40) {
            return total == 7;
        }
        if (bet == 35) {
            return this.isCraps();
        }
        // Any index not covered, including 41 and above, is neither won nor lost and so stays on
        // the table.
        return bet == 34 && this.isNatural();
    }
    
    private boolean isHardWay(final int number) {
        // True only when both dice show number; for example, isHardWay(3) means a 3 and 3 making
        // 6.
        return this.dieOne == number && this.dieTwo == number;
    }
    
    private boolean isNatural() {
        final int sum;
        return (sum = this.dieOne + this.dieTwo) == 7 || sum == 11;
    }
    
    private boolean isCraps() {
        final int sum;
        return (sum = this.dieOne + this.dieTwo) == 2 || sum == 3 || sum == 12;
    }
    
    /**
     * Mode 1 opens every spot; otherwise, with no point, only 36 to 38, 24 to 33, 0 to 5 and 18 to
     * 23 are open, and once a point is on every spot except 37 and 38 is open.
     */
    private boolean canSelect(final int bet) {
        if (this.scene.mode == 1) {
            return true;
        }
        if (this.point == -1) {
            return bet == 38 || bet == 37 || bet == 36 || (bet >= 24 && bet <= 33) || (bet >= 0 && bet <= 5) || (bet >= 18 && bet <= 23);
        }
        return bet != 38 && bet != 37;
    }
    
    private void rollDice() {
        GameScreen3.clearInput();
        this.scene.setBetsLocked(true);
        // Faces are picked here, before any animation, and are later used as face - 1 indices, so
        // they must fall in 1 to 6.
        this.dieOne = 1 + GameScreen3.randomInt(6);
        this.dieTwo = 1 + GameScreen3.randomInt(6);
        final Actor[] dice = { this.dieOneSprite, this.dieTwoSprite };
        for (int i = 0; i < dice.length; ++i) {
            dice[i].setX(0);
            dice[i].setY(this.scene.tableBottom / 2 << 8);
            dice[i].pendingMove = 4096 + GameScreen3.randomInt(768);
            // The dice start 80 << 4 apart in opposite vertical directions and get opposite-signed
            // pendingShift, so they spread apart as they travel across.
            if (i == 0) {
                dice[i].moveDown(-80 << 4);
                dice[i].pendingShift = -(85 + GameScreen3.randomInt(256));
            }
            else {
                dice[i].moveDown(80 << 4);
                dice[i].pendingShift = 85 + GameScreen3.randomInt(256);
            }
            // Launch height and upward speed use the same units as the state-0 bounce; stats[1] =
            // 6 is the number of frames a die lingers after landing.
            dice[i].values[0] = 768 + GameScreen3.randomInt(256);
            dice[i].values[1] = 1024 + GameScreen3.randomInt(256);
            dice[i].flags[1] = false;
            dice[i].stats[1] = 6;
            dice[i].stats[0] = 1;
        }
        this.scene.actors.addElement(this.dieOneSprite);
        this.scene.actors.addElement(this.dieTwoSprite);
        this.scene.state = 0;
    }
    
    /**
     * Draws a two-pixel line between grid points (row, column); a horizontal one is doubled one
     * pixel above and any other one pixel to the left, so row 2 with 14-pixel cells and offset 0
     * gives y values of 67 and 68.
     */
    public final void drawBetLine(final Graphics graphics, final int startRow, final int startCol, final int endRow, final int endCol, final int offsetX, final int offsetY) {
        if (startRow == endRow) {
            drawLineSafe(graphics, this.scene.margin + startCol * this.scene.cellWidth + offsetX, this.scene.topMargin + startRow * this.scene.cellHeight - 1 + offsetY, this.scene.margin + endCol * this.scene.cellWidth + offsetX, this.scene.topMargin + endRow * this.scene.cellHeight - 1 + offsetY);
            drawLineSafe(graphics, this.scene.margin + startCol * this.scene.cellWidth + offsetX, this.scene.topMargin + startRow * this.scene.cellHeight + offsetY, this.scene.margin + endCol * this.scene.cellWidth + offsetX, this.scene.topMargin + endRow * this.scene.cellHeight + offsetY);
        }
        else {
            drawLineSafe(graphics, this.scene.margin + startCol * this.scene.cellWidth - 1 + offsetX, this.scene.topMargin + startRow * this.scene.cellHeight + offsetY, this.scene.margin + endCol * this.scene.cellWidth - 1 + offsetX, this.scene.topMargin + endRow * this.scene.cellHeight + offsetY);
            drawLineSafe(graphics, this.scene.margin + startCol * this.scene.cellWidth + offsetX, this.scene.topMargin + startRow * this.scene.cellHeight + offsetY, this.scene.margin + endCol * this.scene.cellWidth + offsetX, this.scene.topMargin + endRow * this.scene.cellHeight + offsetY);
        }
    }
    
    /**
     * Skips the line only when its start point lies right of or below the screen; the end point is
     * not tested.
     */
    private static void drawLineSafe(final Graphics graphics, final int x1, final int y1, final int x2, final int y2) {
        if (x1 <= GameScreen.screenWidth && y1 <= GameScreen.screenHeight) {
            graphics.drawLine(x1, y1, x2, y2);
        }
    }
    
    /**
     * Two nested outlines form a two-pixel border: drawRect with width - 1 covers exactly width
     * pixels, and the outer outline is one pixel larger on every side; nothing is drawn when the
     * box lies wholly off screen.
     */
    public static void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height) {
        if (x > GameScreen.screenWidth || y > GameScreen.screenHeight || x + width < 0) {
            return;
        }
        if (y + height < 0) {
            return;
        }
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
    }
    
    /**
     * Faces must be 1 to 6 to index the six die-face frames. The first die ends at x and the
     * second starts at x + 1.
     */
    public static void drawDicePair(final Graphics graphics, final int x, final int y, final int faceA, final int faceB) {
        final int left = x - LayoutTable.dieFaces[0].width;
        LayoutTable.dieFaces[faceA - 1].drawAt(graphics, left, y);
        LayoutTable.dieFaces[faceB - 1].drawAt(graphics, left + LayoutTable.dieFaces[0].width + 1, y);
    }
}
