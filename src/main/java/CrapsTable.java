/*
 * Runs one casino-style table screen in mode 0, 1 or 2, keeping the chips itself and handing each
 * mode's rules and most drawing to BlackjackTable, RouletteScreen or LayoutTable. The player's
 * bank is the betSpots chip stacks, rebuilt greedily by distributeChips whenever the score
 * changes. Wagers per betting position sit in the static chipBank, with one stack actor per
 * position in chipStacks. Chips moving between spots are type-3 actors held in bets, beside the
 * other actors. Each frame update() runs the message boxes, deals pending chips in state 101, runs
 * the mode's update, moves every actor, recentres the view and rebuilds the visible list that
 * paint() and paintBets() draw. The constructor must set the static instance and sub-tables before
 * createBet or pickMessage run, and dispose() clears them and sets disposed so later update, paint
 * and resetRound calls return at once.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CrapsTable {

    /**
     * Set by the constructor and cleared by dispose(); the static createBet reads spotOffsets
     * through it.
     */
    public static CrapsTable instance;
    /**
     * Created in every mode, because the chip delivery in update() and pickMessage read its hands
     * and totals even outside mode 0.
     */
    public static BlackjackTable classicTable;
    private static LayoutTable layoutTable;
    private static RouletteScreen wheelTable;
    public static GameScreen2 host;
    /**
     * Selects the sub-table: 0 uses classicTable alone, 1 adds wheelTable, 2 adds layoutTable.
     */
    public int mode;
    /**
     * From this file, 100 is betting (spinner shown, sound menu key), 101 delivers pendingChips
     * one chip at a time, and 102 waits for any key and then calls resetRound(); pendingState is
     * what mode 2 switches to once delivery ends.
     */
    public int state, pendingState;
    /**
     * Camera offset (x, y) in pixels, written by GameScreen3.layoutPosition and subtracted from
     * every drawn position in paint().
     */
    public int[] offset = new int[2];
    public int cursorY;
    public int viewHeight;
    /**
     * Amount still to be dealt as flying chips while state is 101; update() takes one chip from it
     * per ready frame.
     */
    public int pendingChips;
    /**
     * Spot the chips of a delivery fly from; 0 is the player's bank, so chips then also come off
     * betSpots.
     */
    public int betType;
    public int betTarget;
    /**
     * Amount wagered per betting position, indexed by currentIndex; chipStacks holds the matching
     * stack actor while an entry is above zero.
     */
    public static int[] chipBank;
    public int bankLimit;
    public int maxBet;
    public int maxIndex;
    /**
     * Every actor that update() moves each frame: bank spots, wager stacks and flying chips.
     */
    public Vector bets;
    /**
     * Depth-sorted subset of bets that is on screen, rebuilt by rebuildVisibleBets() each frame
     * and drawn by paintBets().
     */
    private Actor[] visibleBets;
    /**
     * The player's bank stacks, one per row of DataArrays.shortTableThree, each fixed to one chip
     * index in stats[2].
     */
    public Actor[] betSpots;
    /**
     * Maps an Integer betting-position index to the stack actor showing chipBank for that
     * position.
     */
    public Hashtable chipStacks;
    public static AnimationFrames[] sprites;
    public Animation spinner;
    private int backColor;
    /**
     * Flat x,y pairs per spot: entries for spot s are at 2s and 2s+1; spot 0 is the bank and spot
     * 2 + i is betting position i.
     */
    public int[] spotOffsets;
    public int cellWidth;
    public int cellHeight;
    public int chipIndex;
    /**
     * Pixel origin of the betting grid; grid cells are cellWidth by cellHeight from here.
     */
    public int originX, originY;
    public int gridOffset;
    public int scrollOffset;
    public int seedIndex;
    public static final int[] chipColors = new int[]{9948857, 8956602, 12224648};
    public static final int[] chipShadows = new int[]{5155421, 5144749, 10832735};
    /**
     * Frames left before the next chip of a delivery; isRollReady() counts it down.
     */
    public int rollDelay;
    public Actor messageBox;
    public int messageFrame;
    public static Actor passMessage;
    private static Actor mainMessage;
    public static Actor leftBetBox, rightBetBox;
    /**
     * Counts down calls while chips are added or removed; each time it runs out, the chip size
     * steps up, so holding the key speeds up betting.
     */
    public int tickCounter;
    public int pendingWin;
    public static int[] betWagers, betWagersB;
    public Actor focusSprite;
    public boolean rollFinished;
    public int rollCount;
    /**
     * Winnings waiting to be credited; collectPayout() moves them to the score in modes 1 and 2
     * only.
     */
    public int payoutPending;
    /**
     * Score when the table opened, the base for the 25% low-funds check in resetRound().
     */
    private int startChips;
    private boolean hintShown;
    private boolean disposed;
    /**
     * Set when the new-game menu opens, so the next update() skips one call to centerView().
     */
    private boolean skipRedraw;
    public int currentIndex;
    /**
     * Degree counts for the lookup table built by buildSineTables(); halfCircle and quarterCircle
     * stay 0 and sineTable null until it runs.
     */
    private static int fullCircle = 360, halfCircle = 0, quarterCircle = 0, sineTable[] = null;

    /**
     * Builds the table for tableMode, loads its graphics, creates the four hidden message boxes
     * and the bank spots, then starts the first round.
     */
    public CrapsTable(GameScreen2 host, int tableMode) {
        // Must come first: createBet, called below, reaches spotOffsets through the static
        // instance.
        instance = this;
        this.host = host;
        mode = tableMode;
        // Kept for the one-time hint in resetRound(), which compares the current score to this
        // figure.
        startChips = this.host.score;
        bankLimit = DataArrays.shortArrayOne[6];
        maxBet = DataArrays.shortArrayOne[7];
        maxIndex = DataArrays.shortArrayOne[8];
        ResourceLoader.loadPack(1);
        GameScreen2.sprites[23] = new Animation(DataArrays.stringArray[23]);
        spinner = new Animation(GameScreen2.sprites[23]);
        spinner.setSequence(0, 0);
        sprites = new AnimationFrames(12, 0).split(7);
        // One of three random themes picks the background colour read at index 2 * seedIndex.
        seedIndex = GameScreen3.randomInt(3);
        backColor = DataArrays.intArrayTwo[2 * seedIndex];
        // Text boxes take 24.8 fixed-point positions, hence every coordinate is shifted left by 8;
        // all four start hidden through flags[1].
        mainMessage = GameScreen2.createTextBox("", GameScreen.screenWidth / 2 << 8, (mode == 0 ? 55 : 60) << 8, GameScreen.screenWidth / 2 << 8, 0, 1, 3, 0);
        mainMessage.flags[1] = false;
        passMessage = GameScreen2.createTextBox("", GameScreen.screenWidth / 2 << 8, GameScreen.screenHeight - 60 << 8, GameScreen.screenWidth / 2 << 8, GameScreen.screenHeight << 8, 1, 3, 0);
        passMessage.flags[1] = false;
        leftBetBox = GameScreen2.createTextBox("", 2 * GameScreen.screenWidth / 5 << 8, GameScreen.screenHeight / 2 << 8, 0, GameScreen.screenHeight / 2 << 8, 1, 3, 0);
        leftBetBox.flags[1] = false;
        rightBetBox = GameScreen2.createTextBox("", 3 * GameScreen.screenWidth / 5 << 8, GameScreen.screenHeight / 2 << 8, GameScreen.screenWidth << 8, GameScreen.screenHeight / 2 << 8, 1, 3, 0);
        rightBetBox.flags[1] = false;
        bets = new Vector();
        switch (mode) {
            case 0:
                classicTable = new BlackjackTable(this);
                classicTable.setupTable();
                this.host.showDialog(6);
                break;
            case 1:
                classicTable = new BlackjackTable(this);
                wheelTable = new RouletteScreen(this);
                RouletteScreen.initialize();
                this.host.showDialog(7);
                break;
            case 2:
                layoutTable = new LayoutTable(this);
                classicTable = new BlackjackTable(this);
                layoutTable.build();
                this.host.showDialog(8);
                break;
        }
        chipStacks = new Hashtable();
        // Spots are made after the mode setup, since createBet reads spotOffsets entries for spot
        // 0, which must be filled by then.
        betSpots = new Actor[DataArrays.shortTableThree.length];
        for (int i = 0; i < betSpots.length; i++) {
            // Each spot starts empty (amount -1) at the bank position plus its chip type's offset,
            // with no destination.
            betSpots[i] = createBet(-1, DataArrays.shortTableThree[i][0], 0, -1);
            bets.addElement(betSpots[i]);
        }
        ResourceLoader.closePack();
        // resetRound() also stacks the current score onto the new bank spots through
        // distributeChips.
        resetRound();
        // Mode 0 never recentres the view here or in update(); the other modes jump straight to
        // their target.
        if (mode != 0)
            centerView(true);
        // Fills visibleBets so paintBets() has an array before the first update().
        rebuildVisibleBets();
    }

    /**
     * Makes a chip actor at spot fromSpot that will travel to toSpot; -1 for either means none,
     * and amount -1 leaves it empty. For an end that is spot 0, the chip type's row in
     * shortTableThree adds that chip's own offset.
     */
    public static Actor createBet(int amount, int chipType, int fromSpot, int toSpot) {
        int slot;
        int chipOffsets[] = new int[4];
        int[] targets = new int[2];
        targets[0] = fromSpot;
        targets[1] = toSpot;
        // Slot 0 holds the start offset and slot 1 the end offset; when either spot is 0, chipType
        // must match column 0 of some row, or the row index stays -1 and the lookup fails.
        for (slot = 0; slot < targets.length; slot++)
            if (targets[slot] == 0) {
                int found = -1;
                for (int row = 0; row < DataArrays.shortTableThree.length; row++)
                    if (DataArrays.shortTableThree[row][0] == chipType) {
                        found = row;
                        break;
                    }

                chipOffsets[slot << 1] = DataArrays.shortTableThree[found][1];
                chipOffsets[(slot << 1) + 1] = DataArrays.shortTableThree[found][2];
            }

        // Start position is spotOffsets for fromSpot plus the chip offset, or only the offset when
        // there is no start spot.
        Actor bet = Actor.create(3, (fromSpot == -1 ? 0 : instance.spotOffsets[fromSpot << 1]) + chipOffsets[0],
                (fromSpot == -1 ? 0 : instance.spotOffsets[(fromSpot << 1) + 1]) + chipOffsets[1]);
        // stats[2] records the chip index, which distributeChips uses to match bank spots to chip
        // values.
        bet.stats[2] = (byte) chipType;
        bet.values[2] = fromSpot;
        // A chip with no destination has values[0], [1] and [3] at -1; removeFinishedBets treats
        // values[3] != -1 as a chip still on its way.
        if (toSpot == -1) {
            bet.values[0] = -1;
            bet.values[1] = -1;
            bet.values[3] = -1;
        } else {
            instance.setSpotPosition(bet, toSpot, chipOffsets[2], chipOffsets[3], true);
        }
        if (amount != -1)
            bet.distributeSlots(amount);
        return bet;
    }

    /**
     * Sets the actor's target to the spot position plus (dx, dy) in 24.8 fixed point. Because +
     * binds tighter than <<, a spot at x 40 with dx 3 gives 43 << 8 = 11008.
     */
    public final void setSpotPosition(Actor bet, int spot, int dx, int dy, boolean enabled) {
        bet.values[0] = spotOffsets[spot << 1] + dx << 8;
        bet.values[1] = spotOffsets[(spot << 1) + 1] + dy << 8;
        if (bet.type == 3)
            bet.values[3] = spot;
        bet.flags[1] = enabled;
    }

    /**
     * Runs a visible message box for one frame; a press of key 16 or 64 hides it instead.
     */
    private static void updateBet(Actor bet) {
        if (bet.flags[1]) {
            if (GameScreen3.consumePress(16) || GameScreen3.consumePress(64))
                bet.flags[1] = false;
            else
                bet.update();
        }
    }

    /**
     * Per-frame step; the order matters, as chip delivery may queue moves that the mode update
     * then runs, and the view and visible list are rebuilt only after all actors have moved.
     */
    public final void update() {
        if (disposed)
            return;

        if (messageBox != null) {

            messageBox.update();


            // messageFrame cycles through 0 to 4: reaching 5 resets it to 0.
            if (++messageFrame > 4) {
                messageFrame = 0;
            }
        }
        if (passMessage != null)
            passMessage.update();
        updateBet(mainMessage);
        updateBet(leftBetBox);
        updateBet(rightBetBox);
        spinner.update(50);
        // Any key hides the pass message, so it stays up only while the player is idle.
        if (passMessage != null && passMessage.flags[1] && GameScreen3.anyPressed())
            passMessage.flags[1] = false;
        if (state == 101) {
            CrapsTable self = this;

            boolean advance = false;
            // A chip is dealt only when no key is held and rollDelay has run down, so a delivery
            // pauses while the player presses keys.
            if (!GameScreen3.anyPressed() && self.isRollReady()) {

                if (self.pendingChips > 0) {
                    // largest chip value that still fits into the pending amount
                    int index = 0;
                    for (int i = 6; i >= 0; i--) {
                        if (DataArrays.intArrayOne[i] <= self.pendingChips) {
                            index = i;
                            break;
                        }
                    }
                    // Example: with 120 pending and a largest fitting chip worth 100, a 100 chip
                    // flies now and 20 stays pending.
                    int amount = DataArrays.intArrayOne[index];
                    self.pendingChips -= amount;
                    // The new chip flies from betType to betTarget and stays in bets until
                    // something removes it.
                    Actor bet = createBet(amount, index, self.betType, self.betTarget);
                    self.bets.addElement(bet);
                    self.rollCount++;
                    // With chips still pending, rollDelay 2 makes isRollReady() fail once and pass
                    // on the next frame, so one chip goes every second frame.
                    if (self.pendingChips == 0) {
                        self.rollFinished = true;
                    } else {
                        self.rollDelay = 2;
                    }
                    // Chips taken from the bank also reduce the bank stacks, which are rebuilt
                    // from the new total.
                    if (self.betType == 0) {
                        addBets(self.betSpots, -amount);
                    }
                    // Hand counters in mode 0, or the stack at RouletteScreen.lastHitIndex in
                    // other modes, lose the same amount, so the source display matches the chips
                    // in flight.
                    if (self.mode == 0) {
                        if (BlackjackTable.isCounterTarget(self.betType)) {
                            if (self.betType == 5) {
                                BlackjackTable.dealerCounter.distributeSlots(BlackjackTable.dealerCounter.values[4] - amount);
                            } else {
                                BlackjackTable.playerCounter.distributeSlots(BlackjackTable.playerCounter.values[4] - amount);
                            }
                        }
                    } else if (BlackjackTable.isCounterTarget(self.betType)) {
                        Actor stack = (Actor) self.chipStacks.get(new Integer(RouletteScreen.lastHitIndex));
                        stack.distributeSlots(stack.values[4] - amount);
                    }
                } else if (!self.rollFinished) {
                    if (self.betType == 1) {
                        if (self.mode == 0) {
                            // The amount is the total on the active hand's counter (hand 0 is the
                            // player counter), and the last argument is 3 once the round is over.
                            classicTable.scheduleMove(classicTable.slotIds[classicTable.activeHand], 0,
                                    totalBets(new Actor[]{(classicTable.activeHand == 0 ? BlackjackTable.playerCounter : BlackjackTable.dealerCounter)}), 0, (classicTable.roundOver ? 3 : 0));
                        } else if (self.mode == 1) {
                            classicTable.scheduleMove(2 + RouletteScreen.lastHitIndex, 0, RouletteScreen.getMarker(RouletteScreen.lastHitIndex).values[4], 0, (self.mode == 1 ? 3 : 2));
                        } else if (self.mode == 2) {
                            classicTable.scheduleMove(2 + RouletteScreen.lastHitIndex, 0, ((Actor) layoutTable.table.chipStacks.get(new Integer(RouletteScreen.lastHitIndex))).values[4], 0, (self.mode == 1 ? 3 : 2));
                        }
                    } else {
                        advance = true;
                    }
                }
            }
            // Ends the delivery in a mode-specific way; in mode 2 the next hit index is taken up,
            // and the state switches only when the layout's betType is not 0.
            if (advance) {
                if (self.mode == 0) {
                    classicTable.resolveAction();
                } else if (self.mode == 1) {
                    RouletteScreen.advanceState();
                } else {
                    LayoutTable layout;
                    if ((layout = layoutTable).table.betType != 0) {
                        layout.table.state = layout.table.pendingState;
                    }
                    RouletteScreen.lastHitIndex++;
                }
            }
        } else {
            // In betting, key 128 opens the sound menu and returns before the sub-table and actors
            // update for this frame.
            if (state == 100) {
                if (GameScreen3.consumePress(128)) {
                    GameScreen3.createSoundMenu();
                    GameScreen3.showMenu(GameScreen3.soundMenu, 0);
                    return;
                }
                if (GameScreen3.consumePress(0x4000) && RouletteScreen.sum(chipBank) > 0) {
                }
            }
            else if (state == 102) {
                // After a round, any key starts the next round and clears the input so the press
                // does not carry over.
                if (GameScreen3.anyPressed()) {
                    GameScreen3.clearInput();
                    hideMainMessage();
                    resetRound();
                }
                else if (GameScreen3.consumePress(128)) {
                    GameScreen3.createSoundMenu();
                    GameScreen3.showMenu(GameScreen3.soundMenu, 0);
                    return;
                }
            }
        }
        switch (mode) {
            case 0:
                classicTable.update();
                break;
            case 1:
                wheelTable.update();
                break;
            case 2:
                layoutTable.update();
                break;
        }
        // Checked again because dispose(), if reached during the mode update, nulls bets and the
        // sub-tables that the rest of this method uses.
        if (disposed)
            return;
        if (bets != null) {

            for (int i = 0; i < bets.size(); i++) {
                ((Actor) bets.elementAt(i)).update();

            }
        }
        // skipRedraw holds the camera still for exactly one frame after resetRound() opens the
        // new-game menu.
        if (mode != 0)
            if (skipRedraw)
                skipRedraw = false;
            else
                centerView(false);
        rebuildVisibleBets();
        // In states 100 and 102 bit 0 of GameScreen2.offsetY is set every frame.
        if (state == 100 || state == 102)
            GameScreen2.offsetY |= 1;
    }

    /**
     * Starts a new round in the current mode, then checks the player's funds and restacks the bank
     * from the score; the input is cleared first so a key from the last round is not read again.
     */
    public final void resetRound() {

        GameScreen3.clearInput();
        if (disposed)
            return;
        switch (mode) {
            default:
                break;

            case 0:
                classicTable.startRound();
                break;

            case 1:
                RouletteScreen.beginBetting();
                break;

            case 2: {

                LayoutTable layout;
                (layout = layoutTable).finished = false;
                layout.dirty = false;
                layout.resetLayout();
                // Both wager arrays get 41 entries, the per-position slots that pickMessage sums
                // for messages 185 to 187.
                betWagers = new int[41];
                betWagersB = new int[41];
                // The box shows the amount already on the current position and is hidden when that
                // is zero.
                layout.table.messageBox = GameScreen2.createTextBox("$" + chipBank[layout.table.currentIndex],
                        GameScreen.screenWidth - 36 << 8, GameScreen.screenHeight - 30 << 8, GameScreen.screenWidth / 2 << 8, GameScreen.screenHeight << 8, 1, 3, 0);
                if (chipBank[layout.table.currentIndex] == 0)
                    layout.table.messageBox.flags[1] = false;
                layout.table.chipIndex = 0;
                // Mode 2 opens straight into betting, with chipIndex reset so the first chip added
                // is small again.
                layout.table.state = 100;
                break;
            }
        }
        // Out of money in both the score and every wager: the new-game menu opens instead of a
        // hint.
        if (host.score == 0 && RouletteScreen.sum(chipBank) == 0) {
            GameScreen3.createNewGameMenu();
            GameScreen3.showMenu(GameScreen3.newGameMenu, 1);
            skipRedraw = true;
        }
        else if (!hintShown && host.lives < 3 && 100 * host.score / startChips <= 25) {
            passMessage.layoutLabels(GameScreen3.getString(276), 1);
            passMessage.flags[1] = true;
            // stats[4] is set to 60 here, twice the 30 used by showMainMessage and
            // showPassMessage.
            passMessage.stats[4] = 60;
            host.lives++;
            hintShown = true;
        }
        // A round start with nothing wagered shows the whole score as bank stacks.
        if (!disposed)
            distributeChips(betSpots, host.score);
    }

    /**
     * Gives back wagers: modes 0 and 1 delegate, mode 2 adds the sum of chipBank to the score.
     */
    public final void returnBets() {
        switch (mode) {
            case 0:
                classicTable.returnBets();
                return;
            case 1:
                RouletteScreen.returnBets();
                return;
            case 2:
                host.addScore(RouletteScreen.sum(chipBank), false);
                break;
            default:
                break;
        }
    }

    /**
     * Credits pending winnings in modes 1 and 2 and zeroes them so they are paid once; in mode 0
     * payoutPending is left untouched.
     */
    public final void collectPayout() {
        if (mode != 0) {
            host.addScore(payoutPending, false);
            payoutPending = 0;
        }
    }

    /**
     * Tears down the table: frees graphics for the mode, nulls shared statics and arrays, hands
     * control back to the host and sets disposed so any later call returns at once.
     */
    public final void dispose() {
        GameScreen3.showLoading();
        GameScreen2.sprites[23].dispose();
        GameScreen2.sprites[23] = null;
        sprites = null;
        switch (mode) {
            case 0:
                classicTable.releaseSprites();
                break;
            case 1:
                RouletteScreen.release();
                break;
            case 2:
                BitmapFont.release();
                GameScreen2.sprites[26].dispose();
                GameScreen2.sprites[26] = null;
                LayoutTable.chipFrames = null;
                LayoutTable.chipValueFrames = null;
                LayoutTable.cornerFrame = null;
                LayoutTable.dealerFrame = null;
                LayoutTable.markerFrames = null;
                LayoutTable.hintFrame = null;
                break;
        }
        classicTable = null;
        wheelTable = null;
        layoutTable = null;
        // Arrays are nulled slot by slot before the reference is dropped, so no actor stays
        // reachable through them.
        bets.removeAllElements();
        bets = null;
        int length = visibleBets.length;
        for (int i = 0; i < length; i++) {
            visibleBets[i] = null;
        }
        visibleBets = null;
        int spotCount = betSpots.length;
        for (int j = 0; j < spotCount; j++) {
            betSpots[j] = null;
        }
        betSpots = null;
        messageBox = null;
        passMessage = null;
        mainMessage = null;
        leftBetBox = null;
        rightBetBox = null;
        spinner = null;
        // host is cached in a local, because the static is cleared below while the host's hud and
        // mode are set after the commands.
        GameScreen2 gameHost = host;
        GameScreen.sendCommand(1);
        ResourceLoader.loadPack(1);
        ResourceLoader.closePack();
        gameHost.hud = null;
        gameHost.mode = 0;
        GameScreen3.endTransition();
        GameScreen.handleCommand(3, new int[] {
                1
        });
        instance = null;
        host = null;
        disposed = true;
        GameScreen3.menuCommand = -1;
        // The mode that just closed is stored in GameScreen3.pendingAction before
        // GameScreen3.state is set to 50.
        GameScreen3.pendingAction = mode;
        GameScreen3.state = 50;
    }

    /**
     * Moves one chip from the player's bank onto the bet at currentIndex and returns its value, or
     * 0 when the position is at bankLimit or the bank is empty.
     */
    public final int addToChipStack() {
        int added = 0;
        Actor stack;
        int total = totalBets(betSpots);
        // total is the whole bank, read from the spots rather than from the score.
        if (chipBank[currentIndex] >= bankLimit || total <= 0) {
            return added;
        }
        // Every 10 calls the chip grows by one step, up to maxIndex; with tickCounter at 0 the
        // first call steps up at once.
        if (--tickCounter <= 0) {
            chipIndex = Math.min(chipIndex + 1, maxIndex);
            tickCounter = 10;
        }
        // The chip then shrinks until it fits both the space left under bankLimit and the bank;
        // with bankLimit 500 and 480 already wagered, only a chip worth 20 or less is kept.
        while (DataArrays.intArrayOne[chipIndex] > bankLimit - chipBank[currentIndex]
                || DataArrays.intArrayOne[chipIndex] > total) {
            chipIndex--;
        }
        int amount = DataArrays.intArrayOne[chipIndex];
        added = amount;

        // The score, the wager and the bank stacks change by the same amount, so the three stay in
        // step.
        host.addScore(-amount, false);
        chipBank[currentIndex] += amount;
        addBets(betSpots, -amount);
        // A position's first chip creates an empty stack actor at its grid cell; mode 1 uses
        // half-cell steps, so column 3 with cellWidth 20 gives x = 4 * 20 / 2 = 40.
        if (chipStacks.get(new Integer(currentIndex)) == null) {
            int x;
            int y;
            if (mode == 1) {
                short row = DataArrays.shortTableOne[currentIndex][0];
                x = (DataArrays.shortTableOne[currentIndex][1] + 1) * cellWidth / 2;
                y = (row + 1) * cellHeight / 2;
            } else {
                short row = DataArrays.shortTableTwo[currentIndex][0];
                x = DataArrays.shortTableTwo[currentIndex][1] * cellWidth;
                y = row * cellHeight;
            }

            (stack = createBet(-1, -1, -1, -1)).setX(originX + x << 8);
            stack.setY(originY + y << 8);
            chipStacks.put(new Integer(currentIndex), stack);
            bets.addElement(stack);
        }
        // The visible chip flies from the bank (spot 0) to the position's spot, 2 + currentIndex.
        bets.addElement(createBet(amount, chipIndex, 0, 2 + currentIndex));
        messageBox.layoutLabels("$" + GameScreen3.formatNumber(chipBank[currentIndex]), 2);
        return added;
    }

    /**
     * Takes one chip back from the bet at currentIndex into the score and returns its value, or 0
     * when there is no stack or it is empty.
     */
    public final int removeFromChipStack() {
        int removed = 0;
        Actor stack;
        if ((stack = (Actor) chipStacks.get(new Integer(currentIndex))) == null
                || stack.values[4] <= 0) {
            return removed;
        }
        // Same acceleration as addToChipStack; here the chip only has to fit within the amount on
        // the position.
        if (--tickCounter <= 0) {
            chipIndex = Math.min(chipIndex + 1, maxIndex);
            tickCounter = 10;
        }
        while (DataArrays.intArrayOne[chipIndex] > chipBank[currentIndex]) {
            chipIndex--;
        }
        int amount = DataArrays.intArrayOne[chipIndex];
        removed = amount;

        host.addScore(amount, false);
        chipBank[currentIndex] -= amount;
        // A cleared position loses its stack actor from both chipStacks and bets, so the next
        // addToChipStack makes a new one.
        if (chipBank[currentIndex] == 0) {
            chipStacks.remove(new Integer(currentIndex));
            bets.removeElement(stack);
        } else {
            stack.distributeSlots(chipBank[currentIndex]);
        }
        // This chip flies the other way, from the position's spot back to spot 0.
        bets.addElement(createBet(DataArrays.intArrayOne[chipIndex], chipIndex, 2 + currentIndex, 0));
        if (chipBank[currentIndex] == 0) {
            messageBox.flags[1] = false;
        } else {
            messageBox.layoutLabels("$" + GameScreen3.formatNumber(chipBank[currentIndex]), 2);
        }
        return removed;
    }

    // Collects the actors that are on screen and sorts them for drawing.
    private void rebuildVisibleBets() {
        Vector list = bets;
        Actor[] visible = new Actor[list.size()];
        int count = 0;
        for (int i = 0; i < list.size(); i++) {
            Actor bet = (Actor) list.elementAt(i);
            if (bet == null)
                continue;
            // These actor types are drawn regardless of the view position
            boolean alwaysVisible = bet.type == 3 || bet.type == 2
                    || bet.type == 6 || bet.type == 8
                    || bet.type == 5 || bet.type == 7;
            boolean visibleNow;
            if (alwaysVisible) {
                // Chips are drawn only while they hold a value
                visibleNow = bet.type == 3 ? bet.values[4] > 0 : true;
            } else {
                // The camera comes from the host: the hud offset in host mode 1, otherwise the
                // host's stats[0] and stats[1].
                int offX = (Actor.game.mode == 1) ? -Actor.game.hud.offset[0] : -Actor.game.stats[0];
                int offY = (Actor.game.mode == 1) ? -Actor.game.hud.offset[1]
                        : -(Actor.game.stats[1]);
                // Type-1 actors are tested with their stats[7] added to the vertical offset.
                if (bet.type == 1)
                    offY += bet.stats[7];
                visibleNow = (bet.sprite.getLeft() + offX <= GameScreen.screenWidth)
                        && (bet.sprite.getRight() + offX >= 0)
                        && (bet.sprite.getTop() + offY <= GameScreen.screenHeight)
                        && (bet.sprite.getBottom() + offY >= 0);
            }
            bet.visible = visibleNow;
            if (bet.visible)
                visible[count++] = bet;
        }
        // Only actors that passed the test are copied and depth-sorted, so paintBets draws back to
        // front.
        Actor[] sorted = new Actor[count];
        if (count > 0) {
            System.arraycopy(visible, 0, sorted, 0, count);
            GameScreen2.sortByDepth(sorted, 0, sorted.length - 1);
        }
        visibleBets = sorted;
    }

    /**
     * Draws the background, the mode's table, the overlays and the HUD, in that order; mode 2
     * draws its betting grid here from shortTableTwo.
     */
    public final void paint(Graphics graphics) {
        if (disposed)
            return;
        // The camera offset is negated once and passed to every layer, so moving the camera moves
        // the whole table together.
        int offX = -offset[0];
        int offY = -offset[1];
        graphics.setColor(backColor);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        switch (mode) {
            case 0:
                classicTable.paint(graphics, offX, offY);
                break;
            case 1:
                RouletteScreen.paintTable(graphics, offX, offY);
                break;
            case 2: {

                LayoutTable layout = layoutTable;
                int layoutOffY = offY;
                int layoutOffX = offX;
                // Each row of shortTableTwo is one area: [0] row, [1] column, [2] height in cells,
                // [3] width in cells and [8] the code that picks its label.
                for (int index = 0; index < DataArrays.shortTableTwo.length; index++) {

                    short code = DataArrays.shortTableTwo[index][8];
                    int width = DataArrays.shortTableTwo[index][3] * layout.table.cellWidth;
                    int height = DataArrays.shortTableTwo[index][2] * layout.table.cellHeight;
                    short row = DataArrays.shortTableTwo[index][0];
                    short col = DataArrays.shortTableTwo[index][1];
                    // Areas are centred on their grid point: column 5, cellWidth 10 and 3 cells
                    // wide gives width 30 and x0 = originX + 50 - 15 + offX.
                    int x0 = layout.table.originX + col * layout.table.cellWidth - width / 2 + layoutOffX;
                    int y0 = layout.table.originY + row * layout.table.cellHeight - height / 2 + layoutOffY;
                    // Codes 34 and 35 are drawn 7 pixels higher than their grid point.
                    if (code == 35)
                        y0 -= 7;
                    else if (code == 34)
                        y0 -= 7;
                    int cx = x0 + width / 2;
                    int cy = y0 + height / 2;
                    if (width > 0) {

                        graphics.setColor(9948857);
                        LayoutTable.fillBox(graphics, x0, y0, width, height);
                    }
                    // height shrinks by 4 after the box is filled, so labels placed at y0 + height
                    // + 2 end 2 pixels above the box's bottom edge.
                    height -= 4;
                    // Codes 12 to 14 show 4 to 6 and codes 15 to 17 show 8 to 10; code 13, for
                    // example, prints "5".
                    if (code >= 12 && code <= 14) {
                        BitmapFont.drawString(1, graphics,
                                "" + (code - 12 + 4), cx, cy, 3);
                    } else if (code >= 15 && code <= 17) {
                        BitmapFont.drawString(1, graphics,
                                "" + (code - 15 + 8), cx, cy, 3);
                    } else if (code == 24) {
                        BitmapFont.drawString(1, graphics, "SEVEN", cx, y0 + 2, 17);
                        BitmapFont.drawString(1, graphics, "4-1", cx, y0 + height + 2, 65);
                    } else if (code == 33) {
                        BitmapFont.drawString(1, graphics, "Any Craps", cx, y0 + 2, 17);
                        BitmapFont.drawString(1, graphics, "4-1", cx, y0 + height + 2, 65);
                    } else if (code == 37) {
                        BitmapFont.drawString(1, graphics, "Don't Pass Bar", cx - 30, cy, 3);
                        LayoutTable.drawMarker(graphics, cx + 40, cy - LayoutTable.chipFrames[0].height / 2 - 2, 6, 6);
                    } else if (code == 38) {
                        BitmapFont.drawString(1, graphics, "PASS LINE", cx, cy, 3);
                    } else if (code == 25) {
                        LayoutTable.drawMarker(graphics, cx, y0 + 2, 3, 3);
                        BitmapFont.drawString(1, graphics, "9-1", cx, y0 + height + 2, 65);
                    } else if (code == 26) {
                        LayoutTable.drawMarker(graphics, cx, y0 + 2, 4, 4);
                        BitmapFont.drawString(1, graphics, "9-1", cx, y0 + height + 2, 65);
                    } else if (code == 27) {
                        LayoutTable.drawMarker(graphics, cx, y0 + 2, 2, 2);
                        BitmapFont.drawString(1, graphics, "7-1", cx, y0 + height + 2, 65);
                    } else if (code == 28) {
                        LayoutTable.drawMarker(graphics, cx, y0 + 2, 5, 5);
                        BitmapFont.drawString(1, graphics, "7-1", cx, y0 + height + 2, 65);
                    } else if (code == 29) {
                        LayoutTable.drawMarker(graphics, cx, y0 + 2, 1, 1);
                        BitmapFont.drawString(1, graphics, "30-1", cx, y0 + height + 2, 65);
                    } else if (code == 30) {
                        LayoutTable.drawMarker(graphics, cx, y0 + 2, 6, 6);
                        BitmapFont.drawString(1, graphics, "30-1", cx, y0 + height + 2, 65);
                    } else if (code == 31) {
                        LayoutTable.drawMarker(graphics, cx, y0 + 2, 1, 2);
                        BitmapFont.drawString(1, graphics, "15-1", cx, y0 + height + 2, 65);
                    } else if (code == 32) {
                        LayoutTable.drawMarker(graphics, cx, y0 + 2, 6, 5);
                        BitmapFont.drawString(1, graphics, "15-1", cx, y0 + height + 2, 65);
                    } else if (code == 35) {
                        int startX = cx - 2 * (LayoutTable.chipValueFrames[0].width + 2);
                        for (int idx = 0; idx < LayoutTable.chipValueFrames.length; idx++) {
                            LayoutTable.chipValueFrames[idx].draw(graphics, startX, cy, 6);
                            startX += LayoutTable.chipValueFrames[0].width + 2;
                        }
                    } else if (code == 36) {
                        LayoutTable.cornerFrame.draw(graphics, cx - 30, cy, 3);
                        for (int fx = 0; fx < DataArrays.shortArrayThree.length / 2; fx++) {
                            int textX = cx - 30 + DataArrays.shortArrayThree[fx << 1];
                            int textY = cy + DataArrays.shortArrayThree[(fx << 1) + 1];
                            BitmapFont.drawString(1, graphics, "" + DataArrays.byteBlockEight[fx], textX, textY, 3);
                            if (fx == 0 || fx == DataArrays.shortArrayThree.length / 2 - 1) {
                                if (GameScreen.screenWidth > 128) {
                                    LayoutTable.hintFrame.draw(graphics, textX, textY - 5, 3);
                                } else {
                                    LayoutTable.hintFrame.draw(graphics, textX, textY - 2, 3);
                                }

                            }
                        }
                    } else if (code == 34) {
                        BitmapFont.drawString(1, graphics, "Don't", cx, cy - 10, 65);
                        BitmapFont.drawString(1, graphics, "come", cx, cy - 5, 3);
                        BitmapFont.drawString(1, graphics, "bar", cx, cy, 17);
                        LayoutTable.drawMarker(graphics, cx, cy + 15, 6, 6);
                    } else if (code >= 18 && code <= 23) {
                        BitmapFont.drawString(1, graphics, "Win", cx, cy, 3);
                    } else if (code >= 0 && code <= 5) {
                        BitmapFont.drawString(1, graphics, "Lose", cx, cy, 3);
                    }
                    // The centre of the area being chosen is kept so the spinner can be drawn on
                    // it once the whole grid is done.
                    if (layout.table.state == 100
                            && index == layout.table.currentIndex) {
                        layout.markerX = cx;
                        layout.markerY = cy;
                    }

                }
                graphics.setColor(9948857);
                // Extra grid lines between cell coordinates, which layout.drawLine turns into
                // pixels with the offsets.
                layout.drawLine(graphics, 9, 5, 16, 5, layoutOffX, layoutOffY);
                layout.drawLine(graphics, 12, 5, 12, 15, layoutOffX, layoutOffY);
                layout.drawLine(graphics, 14, 5, 14, 17, layoutOffX, layoutOffY);
                layout.drawLine(graphics, 16, 5, 16, 19, layoutOffX, layoutOffY);
                layout.drawLine(graphics, 9, 17, 10, 17, layoutOffX, layoutOffY);
                layout.drawLine(graphics, 9, 19, 12, 19, layoutOffX, layoutOffY);
                layout.drawLine(graphics, 12, 15, 14, 15, layoutOffX, layoutOffY);
                layout.drawLine(graphics, 2, 19, 2, 21, layoutOffX, layoutOffY);
                layout.drawLine(graphics, 2, 21, 14, 21, layoutOffX, layoutOffY);
                LayoutTable.markerFrames[0].draw(graphics, layout.table.originX + 15 * layout.table.cellWidth + layoutOffX,
                        layout.table.originY + 12 * layout.table.cellHeight + 1 + layoutOffY, 36);
                LayoutTable.markerFrames[0].draw(graphics, layout.table.originX + 17 * layout.table.cellWidth + layoutOffX,
                        layout.table.originY + 14 * layout.table.cellHeight + 1 + layoutOffY, 36);
                LayoutTable.markerFrames[0].draw(graphics, layout.table.originX + 19 * layout.table.cellWidth + layoutOffX,
                        layout.table.originY + 16 * layout.table.cellHeight + 1 + layoutOffY, 36);
                // Screens 128 pixels wide or less get 1 pixel, and later 2 across and 3 down, of
                // nudging for the markers and dealer frame.
                if (GameScreen.screenWidth <= 128) {
                    layoutOffX++;
                }
                LayoutTable.markerFrames[1].draw(graphics, layout.table.originX + 17 * layout.table.cellWidth + layoutOffX,
                        layout.table.originY + 10 * layout.table.cellHeight + layoutOffY, 24);
                LayoutTable.markerFrames[1].draw(graphics, layout.table.originX + 19 * layout.table.cellWidth + layoutOffX,
                        layout.table.originY + 12 * layout.table.cellHeight + layoutOffY, 24);
                LayoutTable.markerFrames[1].draw(graphics, layout.table.originX + 21 * layout.table.cellWidth + layoutOffX,
                        layout.table.originY + 14 * layout.table.cellHeight + layoutOffY, 24);
                if (GameScreen.screenWidth <= 128) {
                    layoutOffX += 2;
                    layoutOffY += 3;
                }
                LayoutTable.dealerFrame.drawAt(graphics, layout.table.originX + 16 * layout.table.cellWidth - 1 + layoutOffX,
                        layout.table.originY + 10 * layout.table.cellHeight + 4 + layoutOffY);
                layout.table.paint(graphics, offX, offY);
                // The selection spinner shows only while both the global state and the table's
                // state are 100.
                if (GameScreen3.state == 100 && layout.table.state == 100) {
                    layout.table.spinner.paint(graphics, layout.markerX, layout.markerY);
                }

                // The wager box yields to the pass message and to any host message.
                if (!passMessage.flags[1] && host.message == null && layout.table.state == 100) {
                    layout.table.messageBox.paint(graphics, 0, 0);
                }
                break;
            }
        }
        // The shared message boxes are drawn only in global state 100 with no host message, after
        // the table so they sit on top.
        if (GameScreen3.state == 100 && host.message == null) {
            mainMessage.paint(graphics, 0, 0);
            passMessage.paint(graphics, 0, 0);
            leftBetBox.paint(graphics, 0, 0);
            rightBetBox.paint(graphics, 0, 0);
        }
        host.drawHud(graphics);
    }

    /**
     * Draws the list built by rebuildVisibleBets(), so it must not run before the constructor has
     * finished.
     */
    public final void paintBets(Graphics g, int offX, int offY) {
        for (int i = 0; i < visibleBets.length; i++)
            visibleBets[i].paint(g, offX, offY);
    }

    /**
     * Shows text in the central box with stats[4] set to 30; updateBet lets a key press hide it
     * early.
     */
    public static void showMainMessage(String text) {
        mainMessage.layoutLabels(text, 1);
        mainMessage.flags[1] = true;
        mainMessage.stats[4] = 30;
    }

    public static void hideMainMessage() {
        mainMessage.flags[1] = false;
    }

    /**
     * A null message, which pickMessage returns on a miss, shows nothing.
     */
    public static void showPassMessage(String msg) {
        if (msg == null)
            return;
        // Left or right box is chosen at random, and stats[5] gets a random value as well.
        Actor box = (GameScreen3.randomInt(2) == 0) ? leftBetBox : rightBetBox;
        box.layoutLabels(msg, 1);
        box.flags[1] = true;
        box.stats[5] = (byte) GameScreen3.randomInt(20);
        box.stats[4] = 30;
    }

    /**
     * Picks a remark by payout size: under 50, under 1000, or larger, each with three equally
     * weighted choices.
     */
    public static void showPayout(int amount) {
        if (amount < 50) {
            showPassMessage(pickMessage(new int[] {
                    223, 224, 225
            }, new int[] {
                    20, 20, 20
            }));
        } else if (amount < 1000) {
            showPassMessage(pickMessage(new int[] {
                    226, 227, 228
            }, new int[] {
                    20, 20, 20
            }));
        } else {
            showPassMessage(pickMessage(new int[] {
                    229, 230, 231
            }, new int[] {
                    20, 20, 20
            }));
        }
    }

    /**
     * Drops every type-2 actor from bets; i-- after each removal keeps the loop on the element
     * that moved down into the gap.
     */
    public final void removeBets() {
        for (int i = 0; i < bets.size(); i++) {
            if (((Actor) bets.elementAt(i)).type == 2) {
                bets.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * Handles every chip with a destination (values[3] != -1): transfers it when intact, otherwise
     * removes it. The i-- relies on each such chip leaving bets in either branch, or the same
     * element would be visited again.
     */
    public final void removeFinishedBets(boolean intact) {
        for (int i = 0; i < bets.size(); i++) {
            Actor bet;
            if ((bet = (Actor) bets.elementAt(i)).type == 3
                    && bet.values[3] != -1) {
                if (intact) {
                    BlackjackTable.transferChips(bet);
                } else
                    bets.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * Picks a message id by weighted roll and fills in its figures. Weights add up along the array
     * and the first running total at or above the roll wins: with weights 20, 20, 20 a roll of 35
     * picks the second id, and any roll above 60 yields null.
     */
    public static String pickMessage(int[] pool, int[] weights) {
        int id = -1;
        int roll = GameScreen3.randomInt(100);
        int cumulative = 0;
        for (int i = 0; i < weights.length; i++) {
            if (roll <= (cumulative += weights[i])) {
                id = pool[i];
                break;
            }
        }

        if (id == -1)
            return null;
        String[] args = null;

        // Some ids take arguments from the active hand, the wagers or the layout payout; all
        // others are returned as plain strings.
        if (id == 191 || id == 195) {
            args = new String[] {
                    "" + classicTable.previousTotals[classicTable.activeHand]
            };
        } else if (id == 201) {
            args = new String[] {
                    "" + classicTable.previousTotals[classicTable.activeHand],
                    "" + classicTable.previousTotals[classicTable.activeHand]
            };
        } else if (id == 170 || id == 171 || id == 174 || id == 175) {
            args = new String[] {
                    GameScreen3.formatNumber(betWagers[classicTable.activeHand])
            };
        } else if (id == 182) {
            args = new String[] {
                    "" + (layoutTable.totalPayout + layoutTable.bonusPayout)

            };
        } else if (id == 172 || id == 173 || id == 176 || id == 177) {
            args = new String[] {
                    GameScreen3.formatNumber(chipBank[classicTable.activeHand])
            };
        } else if (id == 187) {
            args = new String[] {
                    GameScreen3.formatNumber(RouletteScreen.sum(betWagers))
            };
        } else if (id == 185 || id == 186) {
            args = new String[] {
                    GameScreen3.formatNumber(RouletteScreen.sum(betWagersB))
            };
        }
        if (args == null)
            return GameScreen3.getString(id);
        return GameScreen3.formatString(id, args);
    }

    // Builds a fixed-point sine table with one entry per degree.
    public static void buildSineTables() {
        // Must run before sin() or cos(), which read sineTable; with fullCircle 360 this sets
        // halfCircle 180 and quarterCircle 90.
        quarterCircle = (halfCircle = fullCircle >> 1) >> 1;
        sineTable = new int[fullCircle];
        // 360 * 10000 / 2 / 31415 is 57 in integer division, the step divisor for the loop below.
        int sineAngle = fullCircle * 10000 / 2 / 31415;
        int counterA = sineAngle << 8;
        int counterB = 0;
        // Builds 0 to 90 degrees by a step recurrence with 8 fractional bits: counterB rises by
        // counterA / 57 while counterA falls by each new value. First steps: entry 0 is 0,
        // counterB becomes 14592 / 57 = 256, so entry 1 is 256 / 57 = 4.
        for (int index = 0; index <= quarterCircle; index++) {

            sineTable[index] = counterB / sineAngle;
            counterA -= sineTable[index];
            counterB += counterA / sineAngle;
        }
        // Entries 91 to 180 mirror entries 89 down to 0, so entry 180 ends as 0.
        for (int index = 1; index <= quarterCircle; index++)
            sineTable[index + quarterCircle] = sineTable[quarterCircle - index];
        // Entries 181 to 359 are the negated entries 1 to 179, completing all 360.
        for (int index = 1; index < halfCircle; ++index) {
            sineTable[index + halfCircle] = -sineTable[index];
        }
    }

    /**
     * Whole degrees; negative angles are raised by 360 until non-negative, so -30 reads entry 330.
     */
    public static int sin(int angle) {
        while (angle < 0)
            angle += fullCircle;
        return sineTable[angle % fullCircle];
    }

    /**
     * Reads the sine table 90 degrees ahead: cos(-30) becomes 330, then (330 + 90) % 360 = 60, the
     * entry for sin 60.
     */
    public static int cos(int angle) {
        while (angle < 0)
            angle += fullCircle;
        return sineTable[(angle + quarterCircle) % fullCircle];
    }

    // Multiplies two 24.8 fixed-point values.
    public static int fixedMultiply(int x, int y) {
        // Works on the magnitudes and splits each into integer and fractional bytes, so no full
        // 32-bit product is formed. Example: 1.5 (384) times 2.0 (512) gives (1 * 2 << 8) + 128 *
        // 2 = 768, which is 3.0.
        if (x != 0 && y != 0) {
            boolean xNeg = false;
            boolean yNeg = false;
            if (x < 0) {
                xNeg = true;
                x = -x;
            }
            if (y < 0) {
                yNeg = true;
                y = -y;
            }

            // The four partial products are integer times integer, both cross terms, and fraction
            // times fraction shifted down 8.
            int result = ((x >> 8) * (y >> 8) << 8) + (x & 0xFF) * (y >> 8) + (x >> 8) * (y & 0xFF)
                    + ((x & 0xFF) * (y & 0xFF) >> 8);
            if ((xNeg ^ yNeg)) {
                result = -result;
            }
            return result;
        }

        return 0;
    }

    /**
     * Wraps a 24.8 fixed-point angle into the range 0 to (360 << 8) - 1, adding full turns to a
     * negative angle and taking the remainder of a large one.
     */
    public static int wrapFixed(int angle) {
        int FULL_ANGLE_FIXED = 360 << 8;
        if (angle < 0) {
            while (angle < 0)
                angle += FULL_ANGLE_FIXED;
            return angle;
        } else if (angle >= FULL_ANGLE_FIXED)
            return angle %= FULL_ANGLE_FIXED;
        else
            return angle;
    }

    /**
     * Whole-degree form of wrapFixed: -90 becomes -23040, then 69120, then 270.
     */
    public static int wrapUnit(int angle) {
        return wrapFixed(angle << 8) >> 8;
    }

    /**
     * Counts rollDelay down by one per call and reports ready when it reaches 0, clamping it there
     * so later calls pass at once.
     */
    public final boolean isRollReady() {
        if (--rollDelay <= 0) {
            rollDelay = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves the camera toward a target chosen from the state; instant jumps there at once.
     * focusSprite, when set, overrides everything.
     */
    private void centerView(boolean instant) {
        if (focusSprite != null) {
            int focusX = (focusSprite.x >> 8) - GameScreen.screenWidth / 2;
            int focusY = (focusSprite.y >> 8) - GameScreen2.screenHeight / 2;
            GameScreen3.layoutPosition(offset, GameScreen.screenWidth, GameScreen2.screenHeight, 0, 0, focusX, focusY, cursorY,
                    viewHeight, false, false);
            return;
        }
        int viewOffsetX = 0;
        int defaultViewOffset = 0;
        // The viewport may expand only when the table view is no taller than the screen, except
        // during target selection in mode 1.
        boolean expandViewport = viewHeight <= GameScreen2.screenHeight;
        int lowerCol = 0;
        int upperCol = 0;
        short rowIndex;
        int colIndex;
        // Mode 1 works in half cells from shortTableOne; the chosen cell comes from the wheel
        // target, the winning bet, the scan column or the current position, in that order of
        // priority.
        if (mode == 1) {
            rowIndex = DataArrays.shortTableOne[currentIndex][0];
            colIndex = DataArrays.shortTableOne[currentIndex][1];

            // During target selection the camera goes to a fixed cell above the grid, three rows
            // up, with a matching default offset.
            if (RouletteScreen.targetSelection != -1) {
                rowIndex = -3;
                colIndex = 13;
                defaultViewOffset = -3 * cellHeight;
                expandViewport = false;
            } else if (state == 102) {
                rowIndex = DataArrays.shortTableOne[RouletteScreen.winningBetIndex][0];
                colIndex = DataArrays.shortTableOne[RouletteScreen.winningBetIndex][1];
            } else if (state == 3 || state == 101) {
                rowIndex = 4;
                colIndex = RouletteScreen.scanCol;
            }
        } else if (state == 2 || state == 101) {
            rowIndex = DataArrays.shortTableTwo[RouletteScreen.lastHitIndex][0];
            colIndex = DataArrays.shortTableTwo[RouletteScreen.lastHitIndex][1];
        } else {
            rowIndex = DataArrays.shortTableTwo[currentIndex][0];
            colIndex = DataArrays.shortTableTwo[currentIndex][1];
        }
        int targetX;
        int targetY;
        // Mode 2 in states 0, 1 and 102 centres horizontally midway between startBet and endBet
        // and centres the table vertically; otherwise it centres on the chosen cell.
        if (mode == 2) {
            if (state == 0 || state == 1 || state == 102) {

                targetX = (Math.min(layoutTable.startBet.x, layoutTable.endBet.x)
                        + (Math.max(layoutTable.startBet.x, layoutTable.endBet.x) - Math.min(layoutTable.startBet.x, layoutTable.endBet.x)) / 2 >> 8)
                        - GameScreen.screenWidth / 2;
                targetY = (viewHeight - GameScreen2.screenHeight) / 2;
            } else {
                targetX = colIndex * cellWidth + cellWidth / 2 - GameScreen.screenWidth / 2;
                targetY = rowIndex * cellHeight + cellHeight / 2 - GameScreen2.screenHeight / 2;

            }
        } else if (state == 100 || state == 3 || state == 101 || state == 102) {
            // Modes other than 2 centre on the half-cell position during betting, delivery and
            // results.
            targetX = originX + colIndex * cellWidth / 2 + cellWidth / 2 - GameScreen.screenWidth / 2;
            targetY = originY + rowIndex * cellHeight / 2 + cellHeight / 2 - GameScreen2.screenHeight / 2;
        } else {
            // In any other state the camera centres on the wheel.
            targetX = RouletteScreen.wheelX + RouletteScreen.wheelDiameter / 2 - GameScreen.screenWidth / 2;
            targetY = RouletteScreen.wheelY + RouletteScreen.wheelDiameter / 2 - GameScreen2.screenHeight / 2;


        }
        // GameScreen3.layoutPosition writes the result into offset; viewOffsetX is always 0 here.
        GameScreen3.layoutPosition(offset, GameScreen.screenWidth, GameScreen2.screenHeight, viewOffsetX, defaultViewOffset,
                targetX, targetY, cursorY, viewHeight, instant, expandViewport);
    }

    /**
     * Rebuilds the spots so they show amount with the fewest chips: every spot is emptied, then
     * from chip index 6 down to 0 the first spot of that index gets as many chips as fit, at most
     * 20.
     */
    public static void distributeChips(Actor[] spots, int amount) {
        int i;
        for (i = 0; i < spots.length; i++) {
            spots[i].distributeSlots(0);
        }
        // Example: if chip 6 is worth V and amount is 25V, that stack gets 20 chips (20V) and 5V
        // passes on to the smaller chips; any remainder the smallest chip cannot hold is not
        // shown.
        for (i = 6; i >= 0; i--) {
            int index = 0;
            while (index < spots.length) {

                if (spots[index].stats[2] != i) {
                    index++;
                } else {
                    int maxStack = Math.min(amount / DataArrays.intArrayOne[i], 20);
                    int value = maxStack * DataArrays.intArrayOne[i];
                    spots[index].distributeSlots(value);
                    amount -= value;
                    break;
                }
            }
        }
    }

    /**
     * Adds up values[4], which this class reads as the amount an actor currently holds.
     */
    public static int totalBets(Actor[] spots) {
        int total = 0;
        for (int i = 0; i < spots.length; i++) {
            total += spots[i].values[4];
        }
        return total;
    }

    /**
     * Changes the spots' total by delta and restacks them, so a negative delta takes chips from
     * the bank.
     */
    public static void addBets(Actor[] spots, int delta) {
        distributeChips(spots, totalBets(spots) + delta);
    }
}
