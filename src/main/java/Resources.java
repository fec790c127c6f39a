/*
 * Runs one table session of blackjack (tableType 0), roulette (1) or craps (2), holding all round,
 * bet, chip and animation state on a single object that other code reaches through the static
 * instance field. The constructor loads shared art, calls the matching init method and then
 * beginRound; after that the host calls update once per frame and paint to draw, and both dispatch
 * on tableType. The state field drives play: 100 is betting, 101 moves chips between layout slots
 * one denomination at a time (scheduleAction, handleInput, collectChip), 102 waits after a round,
 * 103 runs the reel bonus panel, and small values are each table's own play phases. Stakes sit in
 * handBets, and a round's winnings and losses in betAmounts and lostAmounts. settle books those
 * totals and credits payoutDue, and dispose releases the art and clears the static handles.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Resources {
    /**
     * Static handle to the live table; createBet and collectChip's callers reach the layout
     * through it, so the constructor sets it before any init method runs and dispose sets it back
     * to null.
     */
    public static Resources instance;
    /**
     * The surrounding world that holds the balance, health, HUD offset and win and loss totals; it is
     * null after dispose, which is why update and paint return early once isDisposed is set.
     */
    public static GameWorld game;

    /**
     * Chooses every per-table branch: 0 for the card table, 1 for the wheel, 2 for the dice; the
     * value never changes after construction.
     */
    public int tableType;
    /**
     * 100 is betting, 101 is a chip transfer started by scheduleAction, 102 is the end of a round
     * waiting for a key, and 103 is the reel panel; 0 to 3 are play phases whose meaning depends
     * on tableType.
     */
    public int state;
    /**
     * State to resume after a chip transfer; -1 means none. afterBlackjackPayout acts on 0 and 3,
     * and endTurn and endCrapsTurn copy it into state when the transfer did not start at slot 0.
     */
    public int nextState;
    /**
     * State saved by openInsurance and restored by updateReelPanel when the panel has slid away;
     * -1 whenever no panel is open.
     */
    public int savedState = -1;
    public int tableIndex;
    public boolean isReplay;
    /**
     * Camera position in table pixels as {x, y}; paint shifts the whole table by its negation, and
     * computeOffset derives slideOffset from the x part.
     */
    public int[] viewOffset = new int[2];
    public int tableWidth;
    public int viewHeight;
    /**
     * Amount a chip transfer still has to emit; handleInput peels one chip off it per timer expiry
     * and marks roundOver when it reaches 0.
     */
    public int remainingBet;
    /**
     * Layout slot the current transfer's chips start from; 0 is the player's pile and 1 is where
     * lost chips go and paid chips come from.
     */
    public int pendingAction;
    /**
     * Layout slot the current transfer's chips fly to.
     */
    public int pendingTarget;
    /**
     * Stake per position: per hand in blackjack (2 entries, 3 after a split), per shortGrid tile
     * in roulette and per animTable tile in craps, so the same index doubles as tile number on
     * those tables.
     */
    public int[] handBets;
    /**
     * Largest stake allowed on one position, read from GameData.shortTable for this tableIndex.
     */
    public int maxBet;
    /**
     * Lowest denomination index into GameData.offsets; the chip size resets to it whenever the add
     * and remove keys are released.
     */
    public int minBetIndex;
    /**
     * Highest denomination index that repeated add or remove steps may climb to.
     */
    public int maxBetIndex;
    /**
     * Master list of actors to update and draw; code adds and removes here, and paint only sees a
     * change after refreshSprites copies the list into spriteArray.
     */
    public Vector sprites;
    /**
     * Array snapshot of sprites used for drawing, rebuilt by refreshSprites at the end of each
     * update.
     */
    public Actor[] spriteArray;
    /**
     * One chip actor per GameData.statsGrid row, together forming the player's pile; its displayed
     * amounts are recomputed from a total by distributeChips.
     */
    public Actor[] chipSprites;
    public static ImageRegion leftBorder;
    public static ImageRegion[] chipFrames;
    public static ImageRegion[][] iconGrid;
    public static ImageRegion[] markerFrames;
    public Sprite stateLabel;
    public Sprite cursor;
    public Sprite messageLabel;
    public Sprite flashLabel;
    public Sprite hitLabel;
    public Sprite splitLabel;
    public Sprite doubleLabel;
    public Sprite standLabel;
    public Sprite betLabel;
    public Sprite betFlash;
    public Sprite textLabel;
    public Sprite coinLabel;
    public Sprite resultLabel;
    public int cellWidth;
    public int cellHeight;
    /**
     * Flat x,y pairs indexed by slot number, so slot s sits at layout[2*s] and layout[2*s+1];
     * positionChip and createBet resolve every slot through it, and its size and meaning depend on
     * tableType.
     */
    public int[] layout;
    /**
     * x,y pairs where the constructor places one decorative actor each, when sprite 27 exists.
     */
    public int[] buttonRects;
    /**
     * Triples of (marker frame pair, x, y) read by paintMarkers; x and y are in table coordinates.
     */
    public int[] markerPositions;
    /**
     * Grid unit size in pixels; roulette positions use half units and craps positions use whole
     * units.
     */
    public int unitWidth;
    public int unitHeight;
    /**
     * Denomination index into GameData.offsets for the next chip added or removed; placeBet and
     * removeBet step it down until the chip fits.
     */
    public int selectedIndex;
    /**
     * Top-left corner of the betting grid in table pixels.
     */
    public int originX;
    public int originY;
    /**
     * Size of the betting grid in pixels, computed by each table's init.
     */
    public int boardWidth;
    public int boardHeight;
    /**
     * 0 to 2; indexes frameIds, colorPalette and accentPalette, and picks a pair of
     * GameData.soundOffsets entries.
     */
    public int paletteIndex;
    /**
     * Recolouring data handed to GameScreen.recolor while the table art loads; the constructor
     * sets it back to null once the init method has run.
     */
    public byte[] fontData;
    /**
     * Per palette resource id of the recolouring data; -1 means palette 0 loads the art unchanged.
     */
    public static final int[] frameIds = {-1, 103, 104};
    public static final int[] colorPalette = {9948857, 8956602, 12224648};
    public static final int[] accentPalette = {5155421, 5144749, 10832735};
    /**
     * Countdown read through tick; set by almost every phase change to delay the next step.
     */
    public int timer;
    /**
     * Label near the bottom of the screen that shows the current stake or, in blackjack play, the
     * chosen option.
     */
    public Actor statusText;
    /**
     * Cycles 0 to 4 once per frame while statusText exists; paintBlackjack nudges the arrow icons
     * one pixel out during phases 3 and 4.
     */
    public int blinkPhase;
    public Actor messageSprite;
    public Actor topMessage;
    public Actor leftMessage;
    public Actor rightMessage;
    /**
     * Horizontal shift applied to messageLabel on the wheel and dice tables, set by computeOffset.
     */
    public int slideOffset;
    /**
     * Counts repeated add or remove steps; each time it runs out the denomination index climbs by
     * one and it restarts at 10, so holding the key grows the chip size.
     */
    public int rollTimer;
    /**
     * Which blackjack bet key was last repeating: 0 for adding, 4 for removing, -1 for neither;
     * switching keys restarts at minBetIndex.
     */
    public int lastCommand;
    /**
     * Winnings per position for the current round, excluding the returned stake; settle adds their
     * sum to the totals.
     */
    public int[] betAmounts;
    /**
     * Stake lost per position for the current round; settle adds their sum to the totals.
     */
    public int[] lostAmounts;
    /**
     * Actor the camera follows in updateView while it is non-null; craps sets it to a stack moving
     * between fields.
     */
    public Actor focusChip;
    /**
     * True once a transfer has emitted all its chips but some are still in flight; collectChip
     * clears it when the last one arrives, and only then does handleInput continue.
     */
    public boolean roundOver;
    /**
     * Number of chips of the current transfer still in flight; handleInput raises it per chip and
     * collectChip lowers it.
     */
    public int pendingActions;
    /**
     * Money to credit at the end of a payout, winnings plus returned stake; afterBlackjackPayout
     * credits it per hand and settle credits it for the other tables.
     */
    public int payoutDue;
    /**
     * Balance when the session began, used for the 25 percent warning in beginRound.
     */
    public int startingBalance;
    /**
     * Makes the low-balance warning in beginRound fire at most once per session.
     */
    public boolean hasWarned;
    public boolean isDisposed;
    public boolean isQuitting;
    /**
     * Skips exactly one camera update in update after beginRound opens the game-over menu.
     */
    public boolean skipUpdate;
    /**
     * Set to 10 whenever a hand or round wins 1000 or more.
     */
    public int bonusCounter;
    public int lastIndex = -1;
    public int lastKey = -1;
    public boolean isPaused = false;
    /**
     * Option chosen during a player turn, also an index into betLabels: 0 ends the hand, 1 deals a
     * card, 2 doubles the stake and 3 splits the pair.
     */
    public int selectedBet;
    /**
     * Display strings for the four options, loaded from string ids 166 to 169.
     */
    public String[] betLabels;
    /**
     * Next index into deck; reaching deck.length reshuffles in drawCard.
     */
    public int shuffleIndex;
    /**
     * Shuffled two-deck shoe of card codes 0 to 51, built by shuffleDeck.
     */
    public byte[] deck;
    /**
     * Stake of the last dealt hand, rebet automatically by startHand, capped at the balance.
     */
    public int lastBet;
    /**
     * Chip stack showing hand 0's stake; its values[4] is kept in step with the chips that fly in
     * and out.
     */
    public Actor hand0Sprite;
    /**
     * Chip stack for the second player hand, at slot 5; it stays empty unless a hand is split.
     */
    public Actor hand1Sprite;
    /**
     * Layout slot of each hand's chip stack, used as the source or target of that hand's
     * transfers; -1 marks the dealer.
     */
    public int[] handIconIds;
    /**
     * Index of the dealer hand: 1 normally and 2 after a split, so it is always the last entry.
     */
    public int activeHand;
    /**
     * Hand being dealt, played or settled; it walks upward and reaching activeHand ends each pass.
     */
    public int currentHand;
    /**
     * Layout slot where each hand's cards are laid out, indexed by hand.
     */
    public int[] handSlots;
    /**
     * Running x offset from the hand's slot where its next card goes; dealCard grows it by half a
     * card width or less.
     */
    public int[] handOffsetsX;
    /**
     * x offset where paintTotal draws the hand total, copied from handOffsetsX by scoreHand so the
     * label sits past the last card.
     */
    public int[] handOffsetsY;
    /**
     * 2 hands (player and dealer), or 3 after a split.
     */
    public int handCount;
    /**
     * Best total per hand as computed by computeTotal, with aces demoted from 11 to 1 as needed.
     */
    public byte[] handTotals;
    /**
     * Total of each hand before its latest computeTotal call, since computeTotal copies handTotals
     * here first; nextHand also copies in the final total when a hand ends.
     */
    public byte[] handSoftTotals;
    /**
     * Card actors per hand in deal order; their states[1] holds the card code.
     */
    public Vector[] handCards;
    /**
     * The dealer's second card, kept face down until nextHand calls reveal; paintTotal hides the
     * dealer total until it reports flags[3].
     */
    public Actor lastCard;
    public ImageRegion[] dealerFaces;
    public ImageRegion dealerBadge;
    public Sprite dealerBubble;
    public static final int[] chipColors = {12416113, 7254660, 8888020, 12815722, 11633094};
    /**
     * True during the opening round-robin deal started by startDeal; case 2 of updateBlackjack
     * clears it once hand 0 holds two cards.
     */
    public boolean isSplitting;
    /**
     * Set by the split branch so that case 2 deals hand 0's second card first.
     */
    public boolean isDoubling;
    /**
     * Set by the double branch so that afterBlackjackPayout deals one card and promptPlayer then
     * ends the hand.
     */
    public boolean isInsured;
    /**
     * Options that cannot be chosen this turn; only entries 2 and 3 are ever set, so the option
     * cycle always has somewhere to stop.
     */
    public boolean[] disabledOptions;
    /**
     * Set when settlement begins; it makes the second leg of a winning payout return to state 3.
     */
    public boolean isAllIn;
    /**
     * Card width in pixels; half of it is the normal overlap step between cards.
     */
    public int cardWidth = 22;
    /**
     * Widest a hand may fan out before dealCard squeezes its cards.
     */
    public int tableLimit = (CowCanvas.screenWidth / 3);
    /**
     * Next index into presetCards.
     */
    public int dealIndex;
    /**
     * Card ranks chosen on the reel panel, consumed by drawCard in deal order; -1 entries draw
     * normally, and the array is dropped after its last entry.
     */
    public int[] presetCards;
    public static ImageRegion[] rouletteCells;
    public static ImageRegion[] redBlackChips;
    public static ImageRegion[] dozenOverlays;
    public static ImageRegion sideButton;
    public static ImageRegion rouletteBadge;
    public static ImageRegion[] ballMarkers;
    public static ImageRegion[] crapsLeftFrames;
    public static ImageRegion[] crapsRightFrames;
    public static ImageRegion[] numberBarEnds;
    public static ImageRegion numberBarBody;
    public static ImageRegion[] pipFont;
    /**
     * Per wheel number 0 to 36: 0 for no bet, 1 for a covering bet, 2 when a covering bet would
     * pay at least 100; paintWheel marks the matching pockets.
     */
    public byte[] numberHighlights;
    /**
     * Board tile under the cursor, an index into GameData.shortGrid for roulette or
     * GameData.animTable for craps.
     */
    public int selectedTile;
    /**
     * Wheel angle on the previous frame, in 8.8 fixed-point degrees, so the landing test can check
     * the span swept in one frame.
     */
    public int prevAngle;
    /**
     * Wheel rotation in 8.8 fixed-point degrees, kept in [0, 92160).
     */
    public int wheelAngle;
    /**
     * Wheel degrees per frame in 8.8; openBetting sets 1024, which is 4 degrees a frame.
     */
    public int wheelSpeed;
    /**
     * Ball angle in 8.8 fixed-point degrees.
     */
    public int ballAngle;
    /**
     * Ball angle on the previous frame, for the landing test.
     */
    public int prevBallAngle;
    /**
     * Ball degrees per frame in 8.8; negative values run against the wheel.
     */
    public int ballSpeed;
    /**
     * Current ball distance from the wheel centre in 8.8 pixels; it shrinks from ballRadiusStart
     * to ballRadiusMax while the wheel spins.
     */
    public int ballRadius;
    /**
     * 3/8 of the wheel size in 8.8, where the ball circles during betting.
     */
    public int ballRadiusStart;
    /**
     * A third of the wheel size in 8.8; inside it the ball starts bouncing and the pocket markers
     * appear.
     */
    public int ballRadiusLimit;
    /**
     * 17/80 of the wheel size in 8.8, the innermost radius where the ball settles into a pocket.
     */
    public int ballRadiusMax;
    public Actor ballSprite;
    /**
     * Number the current spin lands on, 0 to 36.
     */
    public int winningNumber;
    /**
     * Last eight winning numbers, newest first; -1 marks an empty entry.
     */
    public byte[] recentNumbers;
    /**
     * Same array as handBets at the moment of the spin; an assignment, not a copy.
     */
    public int[] savedBets;
    /**
     * Degrees from the wheel's start angle to the start of the winning number's segment, summed
     * over GameData.wheelSegments.
     */
    public int wheelOffset;
    public Sprite wheelCenter;
    public Sprite wheelPin;
    public Sprite wheelHub;
    public Actor winSprite;
    /**
     * Maps Integer tile index to the chip stack actor showing that tile's stake; each tile has at
     * most one entry.
     */
    public Hashtable betSprites;
    public int wheelSize;
    public int wheelMargin;
    public int wheelX;
    public int wheelY;
    /**
     * Row and column of the roulette payout scan, compared with shortGrid columns 0 and 1
     * respectively.
     */
    public int cursorCol;
    public int cursorRow;
    /**
     * Tile whose payout or move is in progress; roulette and craps transfers use 2 + cursorIndex
     * as the tile's layout slot.
     */
    public int cursorIndex;
    /**
     * Single-number tile of the last winning number, used to aim the camera in state 102.
     */
    public int columnIndex;
    /**
     * Current drop of the history bar in screen pixels; -1 means hidden, and board input is only
     * read while it is -1.
     */
    public int numberBarY = -1;
    /**
     * Drop the history bar eases toward; -1 makes it slide back up until it is hidden again.
     */
    public int numberBarTarget = -1;
    /**
     * Full height of the history bar art, so drawing at numberBarY minus it starts off screen.
     */
    public int numberBarOffset;
    public int resetY;
    /**
     * False only on the frame the wheel was spun, so one press of key 64 cannot start two spins.
     */
    boolean canSpinAgain = false;
    public Actor die0Sprite;
    public Actor die1Sprite;
    public static ImageRegion chipStack;
    public static ImageRegion[] pushFrames;
    public static ImageRegion[] pointNumbers;
    public static ImageRegion buttonMark;
    public static ImageRegion vigBadge;
    public static ImageRegion[] crapsCornerMarks;
    public static ImageRegion crapsCross;
    public static ImageRegion[] crapsEdgeFrames;
    /**
     * Face values 1 to 6 of the current roll; their sum drives every craps rule.
     */
    public int die0Value;
    public int die1Value;
    /**
     * Outcome of the line bet on this roll, set in case 1 of updateCraps and cleared by
     * startCrapsBetting.
     */
    public boolean passWon;
    public boolean dontPassWon;
    /**
     * Established point total, or -1 during a come-out roll.
     */
    public int pointNumber = -1;
    /**
     * Stakes that stay on the table after the current roll; resolved positions are zeroed here and
     * applyRemainingBets makes it the new handBets.
     */
    public int[] pendingBetsCopy;
    public Actor pointMarker;
    /**
     * Screen centre of the selected craps tile, captured while paintCrapsTable runs, so the cursor
     * relies on the table being drawn first.
     */
    public int betX;
    public int betY;
    /**
     * Sine lookup parameters; buildSineTable derives them from fullCircle = 360, and sin and cos
     * cannot be used until it has run.
     */
    public static int sinMask = 0;
    public static int fullCircle = 360;
    public static int halfCircle = 0;
    public static int quarterCircle = 0;
    public static int eighthCircle = 0;
    public static int[] sineTable = null;
    /**
     * Reel panel phase: 0 sliding in, 1 spinning and accepting stops, 2 sliding out.
     */
    public int phase;
    /**
     * Panel's bottom edge in screen pixels, eased toward panelTargetY each frame.
     */
    public int panelY;
    public int panelTargetY;
    /**
     * Frames left after the third reel stops before the panel closes by itself.
     */
    public int delayTicks;
    /**
     * Symbol strip per reel: two table reels and a bonus reel.
     */
    public byte[][] reelStrips;
    /**
     * Scroll position per reel in pixels along its strip, in [0, length * reelStep).
     */
    public short[] reelPositions;
    /**
     * Pixel position each stopped reel creeps to; -1 while the reel still spins.
     */
    public short[] reelLocks;
    /**
     * Number of reels stopped so far, 0 to 3; it is also the index of the next reel to stop.
     */
    public int reelsStopped;
    /**
     * Base pixels per frame the reels scroll, from 5 to 25, computed in openInsurance.
     */
    public int spinSpeed;
    /**
     * Outcome chosen on the reel panel: an index into GameData.presetValues for craps, or colour
     * and number for roulette; -1 means roll or spin normally.
     */
    public int presetDie0 = -1;
    public int presetDie1 = -1;
    /**
     * Bonus reel result 0 to 2, mapped to a health gain of 10, 35 or 60.
     */
    public int bonusType = -1;
    /**
     * Cursor sequence in use before the panel opened, restored by closeReels.
     */
    public int savedPointer;
    /**
     * Reel window size in pixels; reelStep, half the height (39 with a height of 79), is the
     * spacing between symbols.
     */
    public int reelWidth = 42;
    public int reelHeight = 79;
    public int reelTop;
    public int reelStep;

    /**
     * Builds the session for one table. It loads shared and table-specific art inside one resource
     * pack, sets the message actors, lets the init method create layout, then builds the chip pile
     * and decorations that depend on that layout. It ends by starting the first round and fixing
     * the camera. A replay session always starts from a balance of 3000.
     */
    public Resources(GameWorld world, int tableType, int tableIndex, boolean replay) {
        this.reelStep = this.reelHeight / 2;
        // Published before any init method runs, because createBet and positionChip reach the
        // layout through Resources.instance.
        Resources.instance = this;
        Resources.game = world;
        this.tableType = tableType;
        this.tableIndex = tableIndex;
        this.isReplay = replay;
        // Replay sessions reset the balance to 3000 so the 25 percent warning in beginRound
        // compares against that figure.
        if (this.isReplay) {
            Resources.game.money = 3000;
        }
        this.startingBalance = Resources.game.money;
        // GameData.shortTable holds three values per table index: maximum stake, lowest and
        // highest denomination index. For tableIndex 2 the entries read are 6, 7 and 8.
        this.maxBet = GameData.shortTable[3 * tableIndex];
        this.minBetIndex = GameData.shortTable[3 * tableIndex + 1];
        this.maxBetIndex = GameData.shortTable[3 * tableIndex + 2];
        // Pack 2 stays open until closePak below, so every getResource and Sprite load in the init
        // methods must happen between the two calls.
        ResourceLoader.openPak(2);
        GameWorld.baseSprites[23] = new Sprite(GameData.names[23]);
        // Sprite 27 is optional; an empty name leaves it null, and the decorative actors further
        // down are then skipped.
        if (GameData.names[27].compareTo("") != 0) {
            GameWorld.baseSprites[27] = new Sprite(GameData.names[27]);
        } else {
            GameWorld.baseSprites[27] = null;
        }
        // Each label is its own Sprite over base sprite 23, so every one keeps its own sequence
        // and frame position.
        this.cursor = new Sprite(GameWorld.baseSprites[23]);
        this.cursor.setSequence(4, 0);
        this.messageLabel = new Sprite(GameWorld.baseSprites[23]);
        this.messageLabel.setSequence(0, 1);
        this.flashLabel = new Sprite(GameWorld.baseSprites[23]);
        this.flashLabel.setSequence(2, 1);
        this.hitLabel = new Sprite(GameWorld.baseSprites[23]);
        this.hitLabel.setSequence(6, 0);
        this.splitLabel = new Sprite(GameWorld.baseSprites[23]);
        this.splitLabel.playSequence(new byte[]{8, 9, 7}, 2);
        this.doubleLabel = new Sprite(GameWorld.baseSprites[23]);
        this.doubleLabel.playSequence(new byte[]{10, 11}, 2);
        this.standLabel = new Sprite(GameWorld.baseSprites[23]);
        this.standLabel.setSequence(13, 0);
        this.betLabel = new Sprite(GameWorld.baseSprites[23]);
        this.betLabel.setSequence(12, 0);
        this.betFlash = new Sprite(GameWorld.baseSprites[23]);
        this.betFlash.setSequence(12, 1);
        this.coinLabel = new Sprite(GameWorld.baseSprites[23]);
        this.resultLabel = new Sprite(GameWorld.baseSprites[23]);
        this.resultLabel.setSequence(17, 0);
        Resources.leftBorder = new ImageRegion(67);
        Resources.chipFrames = new ImageRegion(66, 0).splitColumns(7);
        // The four marker frames are taken from the base image in the order 0, 2, 1, 3;
        // paintMarkers reads them in pairs, 2*idx and 2*idx + 1.
        Resources.markerFrames = new ImageRegion[4];
        ImageRegion base = new ImageRegion(ResourceLoader.getResource(102), 0);
        Resources.markerFrames[0] = new ImageRegion(base, 0);
        Resources.markerFrames[1] = new ImageRegion(base, 2);
        Resources.markerFrames[2] = new ImageRegion(base, 1);
        Resources.markerFrames[3] = new ImageRegion(base, 3);
        // A replay picks one of the three palettes at random; otherwise the world's spawnY selects
        // it.
        if (this.isReplay) {
            this.paletteIndex = GameScreen.randomBelow(3);
        } else {
            this.paletteIndex = Resources.game.spawnY;
        }
        // Two values per palette from GameData.soundOffsets; paintBackground passes them to
        // GameScreen.blendColor for each pixel row.
        this.cellWidth = GameData.soundOffsets[2 * this.paletteIndex];
        this.cellHeight = GameData.soundOffsets[2 * this.paletteIndex + 1];
        // Recolouring data exists only while the table art loads; it is cleared once the init
        // method returns.
        this.fontData = (Resources.frameIds[this.paletteIndex] == -1) ? null : ResourceLoader.getResource(Resources.frameIds[this.paletteIndex]);
        (this.topMessage = GameWorld.createActor("", CowCanvas.screenWidth / 2 << 8, ((tableType == 0) ? 55 : 60) << 8, CowCanvas.screenWidth / 2 << 8, 0, 1, 3, 0, -1)).flags[1] = false;
        (this.messageSprite = GameWorld.createActor("", CowCanvas.screenWidth / 2 << 8, CowCanvas.screenHeight - 60 << 8, CowCanvas.screenWidth / 2 << 8, CowCanvas.screenHeight << 8, 1, 3, 0, -1)).flags[1] = false;
        (this.leftMessage = GameWorld.createActor("", 2 * CowCanvas.screenWidth / 5 << 8, CowCanvas.screenHeight / 2 << 8, 0, CowCanvas.screenHeight / 2 << 8, 1, 3, 0, -1)).flags[1] = false;
        (this.rightMessage = GameWorld.createActor("", 3 * CowCanvas.screenWidth / 5 << 8, CowCanvas.screenHeight / 2 << 8, CowCanvas.screenWidth << 8, CowCanvas.screenHeight / 2 << 8, 1, 3, 0, -1)).flags[1] = false;
        // Must exist before the init method runs, since each init adds its actors to it.
        this.sprites = new Vector();
        switch (tableType) {
            case 0: {
                this.initBlackjack();
                Resources.game.showHint(6);
                break;
            }
            case 1: {
                this.initRoulette();
                Resources.game.showHint(7);
                break;
            }
            case 2: {
                this.initCraps();
                Resources.game.showHint(8);
                break;
            }
        }
        // Recolouring is finished at this point, so the data is released.
        this.fontData = null;
        // Built after the init method because createBet positions chips through layout slot 0,
        // which each init defines. One chip actor per statsGrid row makes up the player's pile.
        this.chipSprites = new Actor[GameData.statsGrid.length];
        for (int i = 0; i < this.chipSprites.length; ++i) {
            this.chipSprites[i] = this.createBet(-1, GameData.statsGrid[i][0], 0, -1);
            this.sprites.addElement(this.chipSprites[i]);
        }
        // One decorative actor per x,y pair in buttonRects, each starting on sequence 0 or 1 at
        // random.
        if (GameData.names[27].compareTo("") != 0 && this.buttonRects != null) {
            for (int i = 0; i < this.buttonRects.length; i += 2) {
                Actor a = new Actor();
                a.setSprite(27);
                a.sprite.setSequence(GameScreen.randomBelow(2), 0);
                a.setX(this.buttonRects[i] << 8);
                a.setY(this.buttonRects[i + 1] << 8);
                this.sprites.addElement(a);
            }
        }
        // All table art is loaded by now, so the pack can close.
        ResourceLoader.closePak();
        // Roulette and craps snap the camera at once by passing true; blackjack never moves it.
        this.beginRound();
        if (this.tableType != 0) {
            this.updateView(true);
        }
        this.refreshSprites();
        this.computeOffset();
    }

    /**
     * Makes a chip actor of denomination index kind that starts at layout slot slot and, if
     * position is not -1, flies to layout slot position. For slot 0 (the player's pile) the chip's
     * statsGrid offsets for its kind are added, so each denomination has its own spot in the pile.
     * A slot of -1 starts at the origin. fill, if not -1, sets the amount the chip carries.
     */
    public Actor createBet(int fill, int kind, int slot, int position) {
        int[] offsets = new int[4];
        int[] args = {slot, position};
        // args[0] is the start slot and args[1] the target; either one that is 0 gets the
        // per-denomination pile offset from the statsGrid row whose first column matches kind.
        for (int k = 0; k < args.length; ++k) {
            if (args[k] == 0) {
                int index = -1;
                for (int i = 0; i < GameData.statsGrid.length; ++i) {
                    if (GameData.statsGrid[i][0] == kind) {
                        index = i;
                        break;
                    }
                }
                offsets[2 * k] = GameData.statsGrid[index][1];
                offsets[2 * k + 1] = GameData.statsGrid[index][2];
            }
        }
        // Start point is the slot's layout x,y plus any pile offset, or the bare offset when slot
        // is -1.
        Actor bet = Actor.create(3, ((slot == -1) ? 0 : Resources.instance.layout[2 * slot]) + offsets[0], ((slot == -1) ? 0 : Resources.instance.layout[2 * slot + 1]) + offsets[1]);
        // states[2] keeps the denomination index and values[2] the start slot; collectChip reads
        // values[2] as the chip's origin.
        bet.states[2] = (byte)kind;
        bet.values[2] = slot;
        // A chip with no target keeps -1 in values[0], values[1] and values[3], which is what
        // clearPayouts skips.
        if (position == -1) {
            bet.values[0] = -1;
            bet.values[1] = -1;
            bet.values[3] = -1;
        } else {
            Resources.instance.positionChip(bet, position, offsets[2], offsets[3], true);
        }
        if (fill != -1) {
            bet.setChipAmount(fill);
        }
        return bet;
    }

    /**
     * Aims an actor at layout slot index, plus an offset, writing the point as 8.8 fixed point
     * into values[0] and values[1]. Only chip actors (kind 3) record the slot in values[3], which
     * collectChip and clearPayouts use to tell where a chip is heading. The last argument sets
     * visibility.
     */
    public void positionChip(Actor chip, int index, int offsetX, int offsetY, boolean visible) {
        chip.values[0] = this.layout[2 * index] + offsetX << 8;
        chip.values[1] = this.layout[2 * index + 1] + offsetY << 8;
        if (chip.kind == 3) {
            chip.values[3] = index;
        }
        chip.flags[1] = visible;
    }

    /**
     * Updates an actor only while its visibility flag is set, so hidden message labels stay
     * frozen.
     */
    public void animateChip(Actor chip) {
        if (chip.flags[1]) {
            chip.update();
        }
    }

    /**
     * Per-frame step. It animates the labels, handles the shared states 100, 101, 102 and 103, and
     * then runs the table's own update. Finally it moves every actor, updates the camera and
     * rebuilds the paint snapshot. The table update can lead to dispose through beginRound, so the
     * second isDisposed check guards everything after it.
     */
    public void update() {
        if (this.isDisposed) {
            return;
        }
        if (this.statusText != null) {
            this.statusText.update();
            ++this.blinkPhase;
            // Keeps blinkPhase cycling 0, 1, 2, 3, 4, 0 for the arrow bounce in paintBlackjack.
            if (this.blinkPhase > 4) {
                this.blinkPhase = 0;
            }
        }
        if (this.messageSprite != null) {
            this.messageSprite.update();
        }
        this.animateChip(this.topMessage);
        this.animateChip(this.leftMessage);
        this.animateChip(this.rightMessage);
        if (this.flashLabel != null) {
            this.flashLabel.advance(50);
            this.messageLabel.advance(50);
            this.cursor.advance(50);
        }
        // Below 80 health the result label animates; openInsurance refuses to open the panel at 80
        // or more, so the two checks use the same limit.
        if (Resources.game.health < 80) {
            this.resultLabel.advance(50);
        }
        // Any action key dismisses the bottom message early.
        if (this.messageSprite != null && this.messageSprite.flags[1] && GameScreen.isAnyActionPressed()) {
            this.messageSprite.flags[1] = false;
        }
        if (this.state == 103) {
            this.updateReelPanel();
        } else if (this.state == 101) {
            this.handleInput();
        } else if (this.state == 100) {
            // Key code 128 during betting opens the game-over menu and switches the canvas to
            // state 1; returning at once keeps the table from running another step.
            if (GameScreen.isKeyPressed(128)) {
                GameScreen.buildGameOverMenu();
                GameScreen.setMenu(GameScreen.gameOverMenu, 1);
                this.isQuitting = true;
                CowCanvas.setGameState(1);
                return;
            }
            // Key code 16384 opens the reel panel, but only while some stake is on the table.
            if (GameScreen.isKeyPressed(16384) && sumArray(this.handBets) > 0) {
                this.openInsurance();
            }
        } else if (this.state == 102) {
            // In state 102 any action key starts the next round, after clearing input so the same
            // press does not also place a bet.
            if (GameScreen.isAnyActionPressed()) {
                GameScreen.clearInput();
                this.hideMessage();
                this.beginRound();
                // Out of money: beginRound disposed the table, so the table update must not run.
                if (this.isDisposed) {
                    return;
                }
            } else if (GameScreen.isKeyPressed(128)) {
                GameScreen.buildGameOverMenu();
                GameScreen.setMenu(GameScreen.gameOverMenu, 1);
                this.isQuitting = true;
                CowCanvas.setGameState(1);
                return;
            }
        }
        switch (this.tableType) {
            case 0: {
                this.updateBlackjack();
                break;
            }
            case 1: {
                this.updateRoulette();
                break;
            }
            case 2: {
                this.updateCraps();
                break;
            }
        }
        if (this.isDisposed) {
            return;
        }
        // size is re-read each pass because actor updates can add or remove entries from sprites.
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.size(); ++i) {
                ((Actor)this.sprites.elementAt(i)).update();
            }
        }
        this.computeOffset();
        // Blackjack has a fixed view; the other tables move the camera unless beginRound asked for
        // one frame to be skipped.
        if (this.tableType != 0) {
            if (this.skipUpdate) {
                this.skipUpdate = false;
            } else {
                this.updateView(false);
            }
        }
        this.refreshSprites();
        // Sets bit 0x1 of GameWorld.hudFlags in the betting and end-of-round states.
        if (this.state == 100 || this.state == 102) {
            GameWorld.hudFlags |= 0x1;
        }
    }

    /**
     * Maps the camera's horizontal position to a slide of up to a third of the screen width. The
     * view centre's distance from the table centre is taken as a percentage of half the table
     * width, negated and scaled. With a 240 pixel screen, a 600 pixel table and viewOffset x of 0,
     * the centre is 180 pixels left of the table's middle, which gives 60 percent and a
     * slideOffset of 48. A centred view gives 0.
     */
    public void computeOffset() {
        if (this.tableType == 1 || this.tableType == 2) {
            this.slideOffset = -100 * (this.viewOffset[0] + CowCanvas.screenWidth / 2 - this.tableWidth / 2) / (this.tableWidth / 2) * (CowCanvas.screenWidth / 3) / 100;
        }
    }

    /**
     * Starts a new round on the current table and then checks the balance. With no money and no
     * stake left on the table the session ends: a replay opens the game-over menu, otherwise a
     * message is shown and dispose runs. When the balance first falls to a quarter of the starting
     * balance, a warning shows once.
     */
    public void beginRound() {
        GameScreen.clearInput();
        if (this.isDisposed) {
            return;
        }
        switch (this.tableType) {
            case 0: {
                this.startHand();
                break;
            }
            case 1: {
                this.openBetting();
                break;
            }
            case 2: {
                this.startCrapsBetting();
                break;
            }
        }
        // Stakes can survive into a new round (blackjack rebets, craps bets stay), so a zero
        // balance alone does not end the session.
        if (Resources.game.money == 0 && sumArray(this.handBets) == 0) {
            if (this.isReplay) {
                GameScreen.buildGameOverMenu();
                GameScreen.setMenu(GameScreen.gameOverMenu, 1);
                this.isQuitting = false;
                this.skipUpdate = true;
            } else {
                Resources.game.showMessage(GameScreen.getString(285));
                this.dispose();
            }
        } else if (!this.hasWarned && Resources.game.lowBankWarnings < 3 && 100 * Resources.game.money / this.startingBalance <= 25) {
            this.showMessage(GameScreen.getString(276), 60);
            ++Resources.game.lowBankWarnings;
            this.hasWarned = true;
        }
        // dispose above may have run, so the pile is only rebuilt while the table still exists.
        if (!this.isDisposed) {
            this.distributeChips(this.chipSprites, Resources.game.money);
        }
    }

    /**
     * Gives stakes back to the balance for the current table; blackjack and roulette refund only
     * during betting, while craps refunds every standing bet.
     */
    public void restoreBets() {
        switch (this.tableType) {
            case 0: {
                this.restoreBlackjackBets();
                break;
            }
            case 1: {
                this.restoreRouletteBets();
                break;
            }
            case 2: {
                this.restoreCrapsBets();
                break;
            }
        }
    }

    /**
     * Books the round. Outside replays it adds the round's winnings and losses to
     * GameWorld.winLossTotals: entries 0 and 1 over all tables, then a pair per table (2 and 3, 4
     * and 5, 6 and 7). After that it calls spendMoney with twice the winnings and rechecks
     * unlocks. The wheel and dice tables credit payoutDue here; blackjack credits it per hand in
     * afterBlackjackPayout, so it is skipped for table 0.
     */
    public void settle() {
        if (!this.isReplay) {
            int wins = sumArray(this.betAmounts);
            int losses = sumArray(this.lostAmounts);
            Resources.game.winLossTotals[0] += wins;
            Resources.game.winLossTotals[1] += losses;
            switch (this.tableType) {
                case 0: {
                    Resources.game.winLossTotals[2] += wins;
                    Resources.game.winLossTotals[3] += losses;
                    break;
                }
                case 1: {
                    Resources.game.winLossTotals[4] += wins;
                    Resources.game.winLossTotals[5] += losses;
                    break;
                }
                case 2: {
                    Resources.game.winLossTotals[6] += wins;
                    Resources.game.winLossTotals[7] += losses;
                    break;
                }
            }
            Resources.game.spendMoney(2 * sumArray(this.betAmounts));
            Resources.game.checkAllUnlocks();
        }
        if (this.tableType != 0) {
            Resources.game.addMoney(this.payoutDue);
            this.payoutDue = 0;
        }
    }

    /**
     * Routes an achievement id to the current table's checker: ids 14 to 21 belong to blackjack,
     * 22 to 28 to roulette and 29 to 37 to craps; any other id returns false.
     */
    public boolean checkAchievement(int value) {
        boolean wrapped = false;
        switch (this.tableType) {
            case 0: {
                wrapped = this.checkHandAchievement(value);
                break;
            }
            case 1: {
                wrapped = this.checkRouletteAchievement(value);
                break;
            }
            case 2: {
                wrapped = this.checkCrapsAchievement(value);
                break;
            }
        }
        return wrapped;
    }

    /**
     * Counts timer down once per call and answers true once it reaches zero, clamping at 0 so
     * every later call also returns true until the timer is set again. With timer 2 the calls
     * return false, true, true and so on.
     */
    public boolean tick() {
        --this.timer;
        if (this.timer <= 0) {
            this.timer = 0;
            return true;
        }
        return false;
    }

    /**
     * Picks the point the camera should centre on and passes it, with viewOffset and the table
     * size, to GameScreen.clampPopupPosition. A chip being tracked wins. Otherwise a board cell is
     * chosen from the state: the selected tile, the tile being paid, the winning number or the
     * history bar. Some phases centre on the wheel or between the dice instead. initial is true
     * only from the constructor.
     */
    public void updateView(boolean initial) {
        if (this.focusChip != null) {
            int focusX = (this.focusChip.posX >> 8) - CowCanvas.screenWidth / 2;
            int focusY = (this.focusChip.posY >> 8) - GameWorld.viewportHeight / 2;
            GameScreen.clampPopupPosition(this.viewOffset, CowCanvas.screenWidth, GameWorld.viewportHeight, 0, 0, focusX, focusY, this.tableWidth, this.viewHeight, false, false, false, -1);
        } else {
            int paddingX = 0;
            int paddingY = 0;
            boolean wrapX = this.viewHeight <= GameWorld.viewportHeight;
            int highlight = -1;
            int cellRow;
            int cellCol;
            // Roulette cells come from shortGrid in half units, which is why the anchor below
            // halves unitWidth and unitHeight.
            if (this.tableType == 1) {
                cellRow = GameData.shortGrid[this.selectedTile][0];
                cellCol = GameData.shortGrid[this.selectedTile][1];
                // While the history bar is open the camera aims at a fixed cell above the board,
                // with the padding lifted by three rows.
                if (this.numberBarTarget != -1) {
                    cellRow = -3;
                    cellCol = 13;
                    paddingY = -3 * this.unitHeight;
                    wrapX = false;
                } else if (this.state == 102) {
                    cellRow = GameData.shortGrid[this.columnIndex][0];
                    cellCol = GameData.shortGrid[this.columnIndex][1];
                } else if (this.state == 3 || this.state == 101) {
                    cellRow = 4;
                    cellCol = this.cursorRow;
                }
            } else if (this.state != 2 && this.state != 101) {
                cellRow = GameData.animTable[this.selectedTile][0];
                cellCol = GameData.animTable[this.selectedTile][1];
            } else {
                cellRow = GameData.animTable[this.cursorIndex][0];
                cellCol = GameData.animTable[this.cursorIndex][1];
            }
            int anchorX;
            int anchorY;
            if (this.tableType == 2) {
                // Craps states 0, 1 and 102 frame the dice; every other state frames the chosen
                // cell.
                if (this.state != 0 && this.state != 1 && this.state != 102) {
                    anchorX = cellCol * this.unitWidth + this.unitWidth / 2 - CowCanvas.screenWidth / 2;
                    anchorY = cellRow * this.unitHeight + this.unitHeight / 2 - GameWorld.viewportHeight / 2 + Resources.game.hudOffsetY;
                } else {
                    // centre between the two dice
                    anchorX = (Math.min(this.die0Sprite.posX, this.die1Sprite.posX) + (Math.max(this.die0Sprite.posX, this.die1Sprite.posX) - Math.min(this.die0Sprite.posX, this.die1Sprite.posX)) / 2 >> 8) - CowCanvas.screenWidth / 2;
                    anchorY = (this.viewHeight - GameWorld.viewportHeight) / 2;
                }
            } else if (this.state != 103 && this.state != 100 && this.state != 3 && this.state != 101 && this.state != 102) {
                anchorX = this.wheelX + this.wheelSize / 2 - CowCanvas.screenWidth / 2;
                anchorY = this.wheelY + this.wheelSize / 2 - GameWorld.viewportHeight / 2;
            } else {
                anchorX = this.originX + cellCol * this.unitWidth / 2 + this.unitWidth / 2 - CowCanvas.screenWidth / 2;
                anchorY = this.originY + cellRow * this.unitHeight / 2 + this.unitHeight / 2 - GameWorld.viewportHeight / 2;
            }
            GameScreen.clampPopupPosition(this.viewOffset, CowCanvas.screenWidth, GameWorld.viewportHeight, paddingX, paddingY, anchorX, anchorY, this.tableWidth, this.viewHeight, initial, false, wrapX, highlight);
        }
    }

    /**
     * Rebuilds the player's pile to show amount. It empties every chip actor, then goes from
     * denomination index 6 down to 0 and gives the actor of that kind up to 20 chips' worth. With
     * a 100 denomination and 2550 left, take is min(25, 20) * 100 = 2000, leaving 550 for smaller
     * kinds. Anything left below the smallest denomination, or beyond 20 chips of each, is simply
     * not shown.
     */
    public void distributeChips(Actor[] chips, int amount) {
        for (int i = 0; i < chips.length; ++i) {
            chips[i].setChipAmount(0);
        }
        for (int idx = 6; idx >= 0; --idx) {
            // Only the first actor of each kind is filled; a denomination with no actor is
            // skipped.
            for (int j = 0; j < chips.length; ++j) {
                if (chips[j].states[2] == idx) {
                    int take = Math.min(amount / GameData.offsets[idx], 20) * GameData.offsets[idx];
                    chips[j].setChipAmount(take);
                    amount -= take;
                    break;
                }
            }
        }
    }

    /**
     * Adds up the amount each actor carries in values[4]; for the pile this is the displayed
     * total, not the balance.
     */
    public int sumChipValues(Actor[] chips) {
        int total = 0;
        for (int i = 0; i < chips.length; ++i) {
            total += chips[i].values[4];
        }
        return total;
    }

    /**
     * Redraws a pile as its current displayed total plus delta, so a pile showing 300 with delta
     * -50 is rebuilt for 250.
     */
    public void adjustChips(Actor[] chips, int delta) {
        this.distributeChips(chips, this.sumChipValues(chips) + delta);
    }

    /**
     * Releases the shared and per-table art, leaves the scene or, for a replay, sets the
     * GameScreen fields that lead back to screen state 50, and clears the static handles.
     * isDisposed stops update and paint from touching the released fields afterwards.
     */
    public void dispose() {
        GameScreen.releaseAll();
        GameWorld.baseSprites[23].release();
        GameWorld.baseSprites[23] = null;
        if (GameWorld.baseSprites[27] != null) {
            GameWorld.baseSprites[27].release();
            GameWorld.baseSprites[27] = null;
        }
        Resources.leftBorder = null;
        Resources.iconGrid = null;
        Resources.chipFrames = null;
        Resources.markerFrames = null;
        Resources.iconGrid = null;
        switch (this.tableType) {
            case 0: {
                this.releaseBlackjackAssets();
                break;
            }
            case 1: {
                this.disposeRoulette();
                break;
            }
            case 2: {
                this.disposeCraps();
                break;
            }
        }
        if (!this.isReplay) {
            Resources.game.exitScene();
        }
        Resources.instance = null;
        Resources.game = null;
        this.isDisposed = true;
        if (this.isReplay) {
            GameScreen.pendingScreen = -1;
            GameScreen.resumeState = -1;
            GameScreen.previousScreenState = this.tableType;
            GameScreen.mainMenuSelection = GameScreen.startMenu.selectedIndex;
            GameScreen.screenState = 50;
        }
    }

    /**
     * Adds one chip to the selected roulette or craps tile and returns its value, or 0 when the
     * tile is at maxBet or the pile is empty. The chip size grows with held repeats and then steps
     * down until it fits both the room left under maxBet and the displayed pile. The balance and
     * handBets change at once, while a chip actor flies from slot 0 to the tile's slot, 2 + tile.
     */
    public int placeBet() {
        int bet = 0;
        int chipTotal = this.sumChipValues(this.chipSprites);
        // Measured against the displayed pile rather than the balance; the two match because every
        // change to one is mirrored on the other.
        if (this.handBets[this.selectedTile] >= this.maxBet || chipTotal <= 0) {
            return bet;
        }
        // Every 10 repeated placements the denomination climbs one step, capped at maxBetIndex.
        if (--this.rollTimer <= 0) {
            this.selectedIndex = Math.min(this.selectedIndex + 1, this.maxBetIndex);
            this.rollTimer = 10;
        }
        // Steps down until the chip fits: with 30 of room under maxBet and a 50 chip selected, the
        // index drops until the denomination is 30 or less.
        while (GameData.offsets[this.selectedIndex] > this.maxBet - this.handBets[this.selectedTile] || GameData.offsets[this.selectedIndex] > chipTotal) {
            --this.selectedIndex;
        }
        int amount = GameData.offsets[this.selectedIndex];
        bet = amount;
        Resources.game.addMoney(-amount);
        this.handBets[this.selectedTile] += amount;
        this.adjustChips(this.chipSprites, -amount);
        // The tile's stack actor is created on its first chip and keyed by Integer tile, so later
        // chips reuse it; roulette places it at the tile's half-unit grid point and craps at its
        // whole-unit point.
        if (this.betSprites.get(new Integer(this.selectedTile)) == null) {
            int x;
            int y;
            if (this.tableType == 1) {
                short row = GameData.shortGrid[this.selectedTile][0];
                x = (GameData.shortGrid[this.selectedTile][1] + 1) * this.unitWidth / 2;
                y = (row + 1) * this.unitHeight / 2;
            } else {
                short row = GameData.animTable[this.selectedTile][0];
                x = GameData.animTable[this.selectedTile][1] * this.unitWidth;
                y = row * this.unitHeight;
            }
            Actor stack = this.createBet(-1, -1, -1, -1);
            stack.setX(this.originX + x << 8);
            stack.setY(this.originY + y << 8);
            this.betSprites.put(new Integer(this.selectedTile), stack);
            this.sprites.addElement(stack);
        }
        // Target slot 2 + tile matches how the init methods number layout entries, one per tile
        // after the first two slots.
        this.sprites.addElement(this.createBet(amount, this.selectedIndex, 0, 2 + this.selectedTile));
        this.statusText.setDialogue("$" + GameScreen.formatWithCommas(this.handBets[this.selectedTile]), 2);
        return bet;
    }

    /**
     * Takes one chip off the selected tile and returns its value, or 0 when the tile has no stack.
     * It uses the same growing chip size as placeBet, stepped down until it is no larger than the
     * stake. The money comes back at once, the chip flies from the tile's slot to slot 0, and a
     * tile emptied to 0 loses its stack actor and hides the label.
     */
    public int removeBet() {
        int bet = 0;
        Actor stack = (Actor)this.betSprites.get(new Integer(this.selectedTile));
        if (stack == null || stack.values[4] <= 0) {
            return bet;
        }
        if (--this.rollTimer <= 0) {
            this.selectedIndex = Math.min(this.selectedIndex + 1, this.maxBetIndex);
            this.rollTimer = 10;
        }
        // Steps down until the chip is no larger than the stake, so a stake of 15 with a 25 chip
        // selected drops to a denomination of 15 or less.
        while (GameData.offsets[this.selectedIndex] > this.handBets[this.selectedTile]) {
            --this.selectedIndex;
        }
        int amount = GameData.offsets[this.selectedIndex];
        bet = amount;
        Resources.game.addMoney(amount);
        this.handBets[this.selectedTile] -= amount;
        if (this.handBets[this.selectedTile] == 0) {
            this.betSprites.remove(new Integer(this.selectedTile));
            this.sprites.removeElement(stack);
        } else {
            stack.setChipAmount(this.handBets[this.selectedTile]);
        }
        this.sprites.addElement(this.createBet(GameData.offsets[this.selectedIndex], this.selectedIndex, 2 + this.selectedTile, 0));
        if (this.handBets[this.selectedTile] == 0) {
            this.statusText.flags[1] = false;
        } else {
            this.statusText.setDialogue("$" + GameScreen.formatWithCommas(this.handBets[this.selectedTile]), 2);
        }
        return bet;
    }

    /**
     * Must run after any change to sprites before paint can show it; update calls it every frame.
     */
    public void refreshSprites() {
        this.spriteArray = GameWorld.toActorArray(this.sprites);
    }

    /**
     * Draws the table shifted by the camera, with y moved down by the HUD height. The table's own
     * layer goes first, then the reel panel in state 103, and then the four message labels when
     * the game screen is active and no overlay event is showing. The status bar is always drawn
     * last.
     */
    public void paint(Graphics graphics) {
        if (this.isDisposed) {
            return;
        }
        int x = -this.viewOffset[0];
        int y = -this.viewOffset[1] + Resources.game.hudOffsetY;
        this.paintLayer(graphics, x, y);
        switch (this.tableType) {
            case 0: {
                this.paintBlackjack(graphics, x, y);
                break;
            }
            case 1: {
                this.paintRoulette(graphics, x, y);
                this.paintOverlay(graphics);
                break;
            }
            case 2: {
                this.paintCraps(graphics, x, y);
                this.paintOverlay(graphics);
                break;
            }
        }
        if (this.state == 103) {
            this.paintReels(graphics);
        }
        if (GameScreen.screenState == 100 && Resources.game.overlayEvent == null) {
            this.topMessage.render(graphics, 0, 0);
            this.messageSprite.render(graphics, 0, 0);
            this.leftMessage.render(graphics, 0, 0);
            this.rightMessage.render(graphics, 0, 0);
        }
        Resources.game.paintStatusBar(graphics);
    }

    /**
     * Draws the result label at the bottom centre while betting with a stake on the table, the
     * game screen active and no overlay event showing.
     */
    public void paintOverlay(Graphics graphics) {
        if (GameScreen.screenState == 100 && this.state == 100 && sumArray(this.handBets) > 0 && Resources.game.overlayEvent == null) {
            this.resultLabel.paint(graphics, CowCanvas.screenWidth / 2, CowCanvas.screenHeight);
        }
    }

    public void paintLayer(Graphics graphics, int x, int y) {
        this.paintBackground(graphics);
        this.paintMarkers(graphics, x, y);
    }

    /**
     * Fills every pixel row below the HUD with a colour from GameScreen.blendColor, given the
     * palette's two values and the row's distance from the HUD against the viewport height.
     */
    public void paintBackground(Graphics graphics) {
        for (int i = Resources.game.hudOffsetY; i < CowCanvas.screenHeight; ++i) {
            graphics.setColor(GameScreen.blendColor(this.cellWidth, this.cellHeight, i - Resources.game.hudOffsetY, GameWorld.viewportHeight));
            graphics.drawLine(0, i, CowCanvas.screenWidth, i);
        }
    }

    public void paintSprites(Graphics graphics, int offsetX, int offsetY) {
        for (int i = 0; i < this.spriteArray.length; ++i) {
            this.spriteArray[i].render(graphics, offsetX, offsetY);
        }
    }

    /**
     * Each triple in markerPositions picks a pair of marker frames and a point; the two halves are
     * drawn on either side of the point, the second one pixel to the left.
     */
    public void paintMarkers(Graphics graphics, int offsetX, int offsetY) {
        if (this.markerPositions != null) {
            for (int i = 0; i < this.markerPositions.length; i += 3) {
                int x = this.markerPositions[i + 1] + offsetX;
                int y = this.markerPositions[i + 2] + offsetY;
                int idx = this.markerPositions[i];
                Resources.markerFrames[2 * idx].drawTransformed(graphics, x, y, 10);
                Resources.markerFrames[2 * idx + 1].drawTransformed(graphics, x - 1, y, 6);
            }
        }
    }

    /**
     * Shows text on the upper label; states[4] keeps the duration, and the cast to byte limits it
     * to 127.
     */
    public void showStatus(String text, int duration) {
        this.topMessage.setDialogue(text, 1);
        this.topMessage.flags[1] = true;
        this.topMessage.states[4] = (byte)duration;
    }

    public void hideMessage() {
        this.topMessage.flags[1] = false;
    }

    public void showMessage(String text, int duration) {
        this.messageSprite.setDialogue(text, 1);
        this.messageSprite.flags[1] = true;
        this.messageSprite.states[4] = (byte)duration;
    }

    /**
     * Shows text on the left or the right label at random, with a random value 0 to 19 in
     * states[5] and a duration of 30. null text is ignored, so a pickMessage roll that chose
     * nothing shows nothing.
     */
    public void showResult(String text) {
        if (text == null) {
            return;
        }
        Actor label = (GameScreen.randomBelow(2) == 0) ? this.leftMessage : this.rightMessage;
        label.setDialogue(text, 1);
        label.flags[1] = true;
        label.states[5] = (byte)GameScreen.randomBelow(20);
        label.states[4] = 30;
    }

    /**
     * Picks a comment tier by amount: below 50, below 1000, or 1000 and up. Each tier rolls three
     * strings at weight 20, so by pickMessage's rules about 39 percent of calls show nothing.
     */
    public void showComment(int amount) {
        if (amount < 50) {
            int[] codes = {223, 224, 225};
            int[] weights = {20, 20, 20};
            this.showResult(this.pickMessage(codes, weights));
        } else if (amount < 1000) {
            int[] codes = {226, 227, 228};
            int[] weights = {20, 20, 20};
            this.showResult(this.pickMessage(codes, weights));
        } else {
            int[] codes = {229, 230, 231};
            int[] weights = {20, 20, 20};
            this.showResult(this.pickMessage(codes, weights));
        }
    }

    /**
     * Drives state 101, the chip transfer set up by scheduleAction. An action key skips the whole
     * animation through the table's finish method. Otherwise, each time the timer expires, one
     * chip of the largest denomination not above remainingBet flies from pendingAction to
     * pendingTarget, two frames apart. Once all chips have landed, a payout from slot 1 chains a
     * second transfer that sweeps the position's whole stack to slot 0; any other transfer ends
     * with the table's continuation.
     */
    public void handleInput() {
        boolean advance = false;
        if (GameScreen.isAnyActionPressed()) {
            if (this.tableType == 0) {
                advance = this.stand();
            } else if (this.tableType == 1) {
                advance = this.skipRoulettePayout();
            } else {
                advance = this.finishCrapsRoll();
            }
        } else if (this.tick()) {
            if (this.remainingBet > 0) {
                // With 350 left and denominations of 250 and 100 available, the first chip is 250
                // and the next, two frames later, is 100.
                int chipIndex = 0;
                for (int i = 6; i >= 0; --i) {
                    if (GameData.offsets[i] <= this.remainingBet) {
                        chipIndex = i;
                        break;
                    }
                }
                int chipValue = GameData.offsets[chipIndex];
                this.remainingBet -= chipValue;
                Actor chip = this.createBet(chipValue, chipIndex, this.pendingAction, this.pendingTarget);
                this.sprites.addElement(chip);
                ++this.pendingActions;
                // The last chip is out, but the next step waits until collectChip counts every
                // chip as landed and clears roundOver.
                if (this.remainingBet == 0) {
                    this.roundOver = true;
                } else {
                    this.timer = 2;
                }
                // Chips leaving slot 0 come out of the pile display immediately.
                if (this.pendingAction == 0) {
                    this.adjustChips(this.chipSprites, -chipValue);
                }
                if (this.tableType == 0) {
                    // Chips leaving a stake position shrink that position's stack as they go; in
                    // blackjack slot 5 is the second hand's stack.
                    if (this.isBetSlot(this.pendingAction)) {
                        if (this.pendingAction == 5) {
                            this.hand1Sprite.setChipAmount(this.hand1Sprite.values[4] - chipValue);
                        } else {
                            this.hand0Sprite.setChipAmount(this.hand0Sprite.values[4] - chipValue);
                        }
                    }
                } else if (this.isBetSlot(this.pendingAction)) {
                    Actor other = (Actor)this.betSprites.get(new Integer(this.cursorIndex));
                    other.setChipAmount(other.values[4] - chipValue);
                }
            } else if (!this.roundOver) {
                // House chips have reached the position, so its whole stack, stake plus winnings,
                // now moves to slot 0. The next state is 3 once settlement has begun (isAllIn) and
                // 0 before that; roulette uses 3 and craps 2.
                if (this.pendingAction == 1) {
                    if (this.tableType == 0) {
                        this.scheduleAction(this.handIconIds[this.currentHand], 0, this.sumChipValues(new Actor[]{(this.currentHand == 0) ? this.hand0Sprite : this.hand1Sprite}), 0, this.isAllIn ? 3 : 0);
                    } else {
                        this.scheduleAction(2 + this.cursorIndex, 0, this.getBetStack(this.cursorIndex).values[4], 0, (this.tableType == 1) ? 3 : 2);
                    }
                } else {
                    advance = true;
                }
            }
        }
        if (advance) {
            if (this.tableType == 0) {
                this.afterBlackjackPayout();
            } else if (this.tableType == 1) {
                this.endTurn();
            } else {
                this.endCrapsTurn();
            }
        }
    }

    /**
     * Removes every card actor (kind 2); the loop steps back after each removal so the element
     * that slid into place is still checked.
     */
    public void clearTransients() {
        for (int i = 0; i < this.sprites.size(); ++i) {
            if (((Actor)this.sprites.elementAt(i)).kind == 2) {
                this.sprites.removeElementAt(i);
                --i;
            }
        }
    }

    /**
     * Ends every chip still flying to a slot: collect applies its arrival at once through
     * collectChip, otherwise it is simply removed. Both branches remove the element, so the index
     * steps back in both.
     */
    public void clearPayouts(boolean collect) {
        for (int i = 0; i < this.sprites.size(); ++i) {
            Actor chip = (Actor)this.sprites.elementAt(i);
            if (chip.kind == 3 && chip.values[3] != -1) {
                if (collect) {
                    this.collectChip(chip);
                } else {
                    this.sprites.removeElementAt(i);
                }
                --i;
            }
        }
    }

    /**
     * Largest single payout the current stakes could bring, used to speed up the reels in
     * openInsurance. Blackjack uses 1.5 times hand 0's stake (200 gives 300). Roulette uses stake
     * times payoutMultiplier. Craps uses (ratio numerator + 1) * stake / denominator at the last
     * roll's total.
     */
    public int cashOutTotal() {
        if (this.tableType == 0) {
            return 3 * this.handBets[0] / 2;
        }
        int max = 0;
        for (int i = 0; i < this.handBets.length; ++i) {
            if (this.handBets[i] > 0) {
                int payout;
                if (this.tableType == 1) {
                    payout = this.handBets[i] * this.payoutMultiplier(i);
                } else {
                    int[] ratio = this.getPayRatio(i, this.die0Value + this.die1Value);
                    payout = (ratio[0] + 1) * this.handBets[i] / ratio[1];
                }
                if (payout > max) {
                    max = payout;
                }
            }
        }
        return max;
    }

    /**
     * Rolls 0 to 99 and returns the first string whose running weight total reaches the roll, or
     * null if none does. With weights 50 and 50 every roll matches. With 20, 20 and 20, rolls 0 to
     * 20 pick the first, 21 to 40 the second, 41 to 60 the third, and 61 to 99 return null. Some
     * ids are then filled with live figures through GameScreen.formatString.
     */
    public String pickMessage(int[] codes, int[] weights) {
        int chosen = -1;
        int roll = GameScreen.randomBelow(100);
        int cumulative = 0;
        for (int i = 0; i < weights.length; ++i) {
            cumulative += weights[i];
            if (roll <= cumulative) {
                chosen = codes[i];
                break;
            }
        }
        if (chosen == -1) {
            return null;
        }
        String[] args = null;
        // Ids 191 and 195 take one figure, and id 201 takes two copies of the current hand's value
        // from handSoftTotals.
        if (chosen != 191 && chosen != 195) {
            if (chosen == 201) {
                args = new String[]{this.handSoftTotals[this.currentHand] + "", this.handSoftTotals[this.currentHand] + ""};
            } else if (chosen == 170 || chosen == 171 || chosen == 174 || chosen == 175) {
                args = new String[]{GameScreen.formatWithCommas(this.betAmounts[this.currentHand])};
            } else if (chosen == 182) {
                args = new String[]{this.die0Value + this.die1Value + ""};
            } else if (chosen == 172 || chosen == 173 || chosen == 176 || chosen == 177) {
                args = new String[]{GameScreen.formatWithCommas(this.handBets[this.currentHand])};
            } else if (chosen == 187) {
                args = new String[]{GameScreen.formatWithCommas(sumArray(this.betAmounts))};
            } else if (chosen == 185 || chosen == 186) {
                args = new String[]{GameScreen.formatWithCommas(sumArray(this.lostAmounts))};
            }
        } else {
            args = new String[]{this.handSoftTotals[this.currentHand] + ""};
        }
        return (args == null) ? GameScreen.getString(chosen) : GameScreen.formatString(chosen, args);
    }

    /**
     * Prepares the card table: dealer art over base sprite 24, the option labels, a fresh shoe and
     * the layout of ten slots. Slot 0 is the player's pile near the bottom left, slot 1 is
     * off-screen above, 2 is the player hand, 3 to 7 are split positions and stacks, 8 is the
     * dealer and 9, at the top right corner, is where dealt cards start.
     */
    public void initBlackjack() {
        this.lastBet = GameData.offsets[this.minBetIndex];
        GameWorld.baseSprites[24] = new Sprite(GameData.names[24]);
        this.stateLabel = new Sprite(GameWorld.baseSprites[24]);
        this.stateLabel.setSequence(59, 1);
        this.dealerBubble = new Sprite(GameWorld.baseSprites[24]);
        this.dealerBubble.setSequence(61, 1);
        this.textLabel = new Sprite(GameData.names[24]);
        this.dealerFaces = new ImageRegion[3];
        ImageRegion base = new ImageRegion(64, 0);
        this.dealerFaces[2] = new ImageRegion(base, 0);
        this.dealerFaces[1] = new ImageRegion(63);
        this.dealerFaces[0] = new ImageRegion(base, 2);
        this.dealerBadge = new ImageRegion(62);
        this.betLabels = new String[]{GameScreen.getString(166), GameScreen.getString(167), GameScreen.getString(168), GameScreen.getString(169)};
        this.shuffleDeck();
        int dealerY = 3 * GameWorld.viewportHeight / 10 + 5;
        int playerY = 3 * GameWorld.viewportHeight / 4;
        int splitY = playerY - 20;
        int chipY = CowCanvas.screenHeight - 40;
        this.layout = new int[]{20, chipY, 0, -30, CowCanvas.screenWidth / 2, playerY, CowCanvas.screenWidth / 2 - 30, playerY - 30,
                CowCanvas.screenWidth / 2 - 45, splitY, CowCanvas.screenWidth / 2 - 65, splitY - 20, CowCanvas.screenWidth / 2 + 40, splitY,
                CowCanvas.screenWidth / 2 + 20, splitY - 20, CowCanvas.screenWidth / 2, dealerY, CowCanvas.screenWidth, 0};
        // On screens 128 pixels tall or less, the pile slot moves below the screen at the left
        // edge.
        if (CowCanvas.screenHeight <= 128) {
            this.layout[0] = 0;
            this.layout[1] = CowCanvas.screenHeight + 30;
        }
        this.buttonRects = new int[]{CowCanvas.screenWidth / 3, 19 * GameWorld.viewportHeight / 20};
        this.markerPositions = new int[]{0, CowCanvas.screenWidth / 2, 2 * Resources.markerFrames[0].height / 3};
    }

    /**
     * Per-frame blackjack logic. State 0 is either the dealer drawing (hit below 17 or on a soft
     * 17) or the player choosing an option. State 2 handles the opening deal, instant blackjack
     * payouts, busts and the next prompt. State 3 settles the player hands one by one against the
     * dealer. State 100 is betting. Transfers in between run through scheduleAction and return via
     * afterBlackjackPayout.
     */
    public void updateBlackjack() {
        this.stateLabel.advance(50);
        this.dealerBubble.advance(50);
        switch (this.state) {
            case 0: {
                // The dealer draws one card per timer expiry while dealerShouldHit holds; when it
                // stops, nextHand moves on to settlement.
                if (this.currentHand == this.activeHand) {
                    if (this.tick()) {
                        if (this.dealerShouldHit()) {
                            this.dealCard(this.currentHand);
                            this.state = 1;
                            this.timer = 10;
                            break;
                        }
                        this.nextHand();
                    }
                    break;
                }
                // Key codes 4 and 8 step backward and forward through the options, wrapping and
                // skipping disabled ones; the do-while always moves at least once.
                if (GameScreen.isKeyRepeated(4)) {
                    do {
                        this.selectedBet = GameScreen.wrapIndex(this.selectedBet, -1, this.betLabels.length);
                    } while (this.disabledOptions[this.selectedBet]);
                    this.statusText.setDialogue(this.betLabels[this.selectedBet], 2);
                } else if (GameScreen.isKeyRepeated(8)) {
                    do {
                        this.selectedBet = GameScreen.wrapIndex(this.selectedBet, 1, this.betLabels.length);
                    } while (this.disabledOptions[this.selectedBet]);
                    this.statusText.setDialogue(this.betLabels[this.selectedBet], 2);
                }
                if (GameScreen.isAnyActionPressed()) {
                    // Option 0 ends the hand and 1 deals one more card.
                    if (this.selectedBet == 0) {
                        this.nextHand();
                    } else if (this.selectedBet == 1) {
                        this.dealCard(this.currentHand);
                    } else if (this.selectedBet == 2) {
                        this.scheduleAction(0, this.handIconIds[this.currentHand], this.handBets[this.currentHand], 0, -1);
                        this.isInsured = true;
                        Resources.game.addMoney(-this.handBets[this.currentHand]);
                        this.handBets[this.currentHand] *= 2;
                    } else if (this.selectedBet == 3) {
                        // split the two cards of the first hand into two hands
                        this.handSlots = new int[]{6, 4, 8};
                        // Hand 0 is now at slot 6 with its stack at slot 7, hand 1 at slot 4 with
                        // its stack at slot 5, and the dealer keeps slot 8 as the new hand 2.
                        this.handIconIds = new int[]{7, 5, -1};
                        this.handOffsetsX = new int[]{this.cardWidth / 2, this.cardWidth / 2, this.handOffsetsX[1]};
                        this.handOffsetsY = new int[]{this.cardWidth / 2, this.cardWidth / 2, this.handOffsetsY[1]};
                        Vector[] hands = new Vector[3];
                        hands[2] = this.handCards[this.activeHand];
                        // The original second card starts hand 0 and the first card starts hand 1;
                        // each hand gets its second card later.
                        Actor secondCard = (Actor)this.handCards[0].elementAt(1);
                        hands[0] = new Vector();
                        hands[0].addElement(secondCard);
                        this.positionChip(secondCard, 6, 0, 0, false);
                        this.positionChip(this.hand0Sprite, this.handIconIds[0], 0, 0, false);
                        this.hand0Sprite.values[3] = -1;
                        Actor firstCard = (Actor)this.handCards[0].elementAt(0);
                        hands[1] = new Vector();
                        hands[1].addElement(firstCard);
                        this.positionChip(firstCard, 4, 0, 0, false);
                        // The new hand's stake flies from the pile to slot 5, and handBets becomes
                        // {stake, stake, -1} with -1 for the dealer.
                        this.scheduleAction(0, this.handIconIds[1], this.handBets[this.currentHand], 0, -1);
                        this.handCards = hands;
                        this.handBets = new int[]{this.handBets[0], this.handBets[0], -1};
                        this.handTotals = new byte[3];
                        this.handSoftTotals = new byte[3];
                        for (int i = 0; i < 3; ++i) {
                            this.computeTotal(i);
                        }
                        Resources.game.addMoney(-this.handBets[this.currentHand]);
                        this.handCount = 3;
                        // Play resumes on hand 1; isDoubling makes case 2 go back and deal hand
                        // 0's second card first.
                        this.currentHand = 1;
                        this.activeHand = 2;
                        this.isDoubling = true;
                    }
                    this.flashLabel.setSequence(3, 1);
                    this.messageLabel.setSequence(1, 1);
                    this.hideMessage();
                }
                break;
            }
            case 2: {
                if (this.tick()) {
                    // Opening deal, one card per expiry in hand order: player, dealer, player,
                    // dealer. After four cards currentHand has wrapped to 0 with two cards, which
                    // ends the deal.
                    if (this.isSplitting) {
                        if (this.handCards[this.currentHand].size() == 2) {
                            this.isSplitting = false;
                            this.currentHand = 0;
                        } else {
                            this.dealCard(this.currentHand);
                            this.currentHand = (this.currentHand + 1) % this.handCount;
                        }
                    } else if (this.handCards[this.currentHand].size() == 2) {
                        // A two-card 21 pays at once unless the dealer's up card is a ten or an
                        // ace; in that case it waits for settlement in case the dealer also has
                        // 21.
                        if (this.isPlayerHand(this.currentHand) && this.isBlackjack(this.currentHand)) {
                            if (this.showsTenOrAce(this.activeHand)) {
                                this.timer = 10;
                                this.nextHand();
                            } else {
                                // Pays 3:2. A 100 stake wins 150 and payoutDue is 250, the stake
                                // plus winnings, credited when the transfer ends; the next state 0
                                // then moves to the next hand.
                                this.betAmounts[this.currentHand] = 3 * this.handBets[this.currentHand] / 2;
                                this.showStatus(this.pickMessage(new int[]{170, 171}, new int[]{50, 50}), 30);
                                if (GameScreen.randomBelow(2) == 0) {
                                    this.showResult(this.pickMessage(new int[]{220, 221, 222}, new int[]{20, 20, 20}));
                                } else {
                                    this.showComment(this.betAmounts[this.currentHand]);
                                }
                                if (this.betAmounts[this.currentHand] >= 1000) {
                                    this.bonusCounter = 10;
                                }
                                this.scheduleAction(1, this.handIconIds[this.currentHand], this.betAmounts[this.currentHand], 15, 0);
                                this.payoutDue = 5 * this.handBets[this.currentHand] / 2;
                                this.handBets[this.currentHand] = 0;
                            }
                        } else {
                            this.promptPlayer();
                        }
                    } else if (this.isDoubling) {
                        this.isDoubling = false;
                        this.currentHand = 0;
                        this.dealCard(this.currentHand);
                    } else if (this.handTotals[this.currentHand] > 21) {
                        if (this.isInsured) {
                            this.isInsured = false;
                        }
                        if (this.currentHand != this.activeHand) {
                            this.showStatus(this.pickMessage(new int[]{172, 173}, new int[]{50, 50}), 30);
                            if (this.handSoftTotals[this.currentHand] >= 17) {
                                this.showResult(this.pickMessage(new int[]{193, 194, 195}, new int[]{20, 20, 20}));
                            }
                            this.scheduleAction(this.handIconIds[this.currentHand], 1, this.handBets[this.currentHand], 15, 0);
                            this.lostAmounts[this.currentHand] = this.handBets[this.currentHand];
                            this.handBets[this.currentHand] = 0;
                        } else {
                            this.nextHand();
                        }
                    } else {
                        this.promptPlayer();
                    }
                    if (!this.isReplay) {
                        Resources.game.checkAllUnlocks();
                    }
                }
                break;
            }
            case 3: {
                // Settles hands 0, 1 and so on against the dealer, one per timer expiry, until
                // currentHand reaches the dealer and settle ends the round. Busted hands and
                // blackjacks already paid have a total above 21 or were handled, so the first test
                // skips them.
                if (this.tick()) {
                    if (this.currentHand == this.activeHand) {
                        GameScreen.clearInput();
                        this.settle();
                        this.state = 102;
                        break;
                    }
                    if (this.handTotals[this.currentHand] <= 21 && (!this.isBlackjack(this.currentHand) || this.showsTenOrAce(this.activeHand))) {
                        // The player does not beat the dealer: equal totals with matching
                        // blackjack status push, and anything else loses.
                        if (this.handTotals[this.currentHand] <= this.handTotals[this.activeHand] && this.handTotals[this.activeHand] <= 21
                                && (!this.isBlackjack(this.currentHand) || this.isBlackjack(this.activeHand))) {
                            if (this.handTotals[this.currentHand] == this.handTotals[this.activeHand]
                                    && (!this.isBlackjack(this.activeHand) || this.isBlackjack(this.currentHand) && this.isBlackjack(this.activeHand))) {
                                this.showStatus(this.pickMessage(new int[]{178, 179}, new int[]{50, 50}), 30);
                                // A push moves the stake back to slot 0 and credits just the
                                // stake.
                                this.scheduleAction(this.handIconIds[this.currentHand], 0, this.handBets[this.currentHand], 15, 3);
                                this.payoutDue = this.handBets[this.currentHand];
                            } else {
                                this.showStatus(this.pickMessage(new int[]{176, 177}, new int[]{50, 50}), 30);
                                if (this.currentHand != this.activeHand) {
                                    if (this.handSoftTotals[this.currentHand] <= 14 && this.handSoftTotals[this.currentHand] == this.handTotals[this.currentHand]) {
                                        this.showResult(this.pickMessage(new int[]{199, 200, 201}, new int[]{20, 20, 20}));
                                    } else {
                                        this.showResult(this.pickMessage(new int[]{202, 203, 204}, new int[]{20, 20, 20}));
                                    }
                                }
                                this.lostAmounts[this.currentHand] = this.handBets[this.currentHand];
                                this.scheduleAction(this.handIconIds[this.currentHand], 1, this.handBets[this.currentHand], 15, 3);
                            }
                        } else {
                            // A win pays 1 to 1, or 3:2 for an unpaid blackjack; 100 wins 100 with
                            // payoutDue 200, or 150 with payoutDue 250. The house chips (the win)
                            // fly in first and handleInput then sweeps the stack to the pile.
                            int won = this.isBlackjack(this.currentHand) ? 3 * this.handBets[this.currentHand] / 2 : this.handBets[this.currentHand];
                            this.betAmounts[this.currentHand] = won;
                            if (this.isBlackjack(this.currentHand)) {
                                this.showStatus(this.pickMessage(new int[]{170, 171}, new int[]{50, 50}), 30);
                            } else {
                                this.showStatus(this.pickMessage(new int[]{174, 175}, new int[]{50, 50}), 30);
                            }
                            if (this.currentHand != this.activeHand) {
                                if (GameScreen.randomBelow(2) == 0) {
                                    if (this.handSoftTotals[this.currentHand] >= 17 && this.handSoftTotals[this.currentHand] != this.handTotals[this.currentHand]) {
                                        this.showResult(this.pickMessage(new int[]{190, 191, 192}, new int[]{20, 20, 20}));
                                    } else if (this.handSoftTotals[this.currentHand] <= 14 && this.handTotals[this.currentHand] == this.handSoftTotals[this.currentHand]) {
                                        this.showResult(this.pickMessage(new int[]{196, 197, 198}, new int[]{20, 20, 20}));
                                    } else {
                                        this.showResult(this.pickMessage(new int[]{220, 221, 222}, new int[]{20, 20, 20}));
                                    }
                                } else {
                                    this.showComment(2 * this.handBets[this.currentHand]);
                                }
                            }
                            if (this.betAmounts[this.currentHand] >= 1000) {
                                this.bonusCounter = 10;
                            }
                            this.scheduleAction(1, this.handIconIds[this.currentHand], won, 15, 3);
                            this.payoutDue = this.handBets[this.currentHand] + won;
                        }
                        // currentHand is not advanced here; afterBlackjackPayout does it when next
                        // state 3 comes back.
                        this.handBets[this.currentHand] = 0;
                        break;
                    }
                    ++this.currentHand;
                    this.timer = 10;
                }
                break;
            }
            case 100: {
                // Key code 1 adds a chip. The first repeat after switching keys restarts at
                // minBetIndex, and each later group of 10 repeats raises the denomination.
                if (GameScreen.isKeyRepeated(1)) {
                    if (this.lastCommand != 0) {
                        this.selectedIndex = this.minBetIndex;
                        this.lastCommand = 0;
                    } else if (--this.rollTimer <= 0) {
                        this.selectedIndex = Math.min(this.selectedIndex + 1, this.maxBetIndex);
                        this.rollTimer = 10;
                    }
                    if (Resources.game.money > 0 && this.handBets[this.currentHand] < this.maxBet) {
                        // A chip can be no larger than the balance or the room under maxBet; with
                        // 30 left and a 50 chip selected, the index drops until the chip is 30 or
                        // less.
                        int limit = Math.min(Math.min(GameData.offsets[this.selectedIndex], Resources.game.money), this.maxBet - this.handBets[this.currentHand]);
                        while (limit < GameData.offsets[this.selectedIndex]) {
                            --this.selectedIndex;
                        }
                        int amount = GameData.offsets[this.selectedIndex];
                        Resources.game.transferMoney(-amount, true);
                        this.handBets[this.currentHand] += amount;
                        this.sprites.addElement(this.createBet(amount, this.selectedIndex, 0, 2));
                        this.adjustChips(this.chipSprites, -amount);
                        this.statusText.setDialogue(GameScreen.getString(165) + " $" + GameScreen.formatWithCommas(this.handBets[this.currentHand]), 2);
                    }
                } else if (GameScreen.isKeyRepeated(2)) {
                    if (this.lastCommand != 4) {
                        this.selectedIndex = this.minBetIndex;
                        this.lastCommand = 4;
                    } else if (--this.rollTimer <= 0) {
                        this.selectedIndex = Math.min(this.selectedIndex + 1, this.maxBetIndex);
                        this.rollTimer = 10;
                    }
                    if (this.hand0Sprite.values[4] > 0) {
                        int limit = Math.min(GameData.offsets[this.selectedIndex], this.handBets[this.currentHand]);
                        while (limit < GameData.offsets[this.selectedIndex]) {
                            --this.selectedIndex;
                        }
                        int amount = GameData.offsets[this.selectedIndex];
                        Resources.game.transferMoney(amount, true);
                        this.handBets[this.currentHand] -= amount;
                        this.sprites.addElement(this.createBet(GameData.offsets[this.selectedIndex], this.selectedIndex, 2, 0));
                        this.hand0Sprite.setChipAmount(this.hand0Sprite.values[4] - amount);
                        this.statusText.setDialogue(GameScreen.getString(165) + " $" + GameScreen.formatWithCommas(this.handBets[this.currentHand]), 2);
                    }
                }
                // With both keys released the next press starts again at the smallest chip.
                if (!GameScreen.isKeyHeld(1) && !GameScreen.isKeyHeld(2)) {
                    this.rollTimer = 10;
                    this.lastCommand = -1;
                }
                // Key code 8 puts as much of the balance as fits under maxBet on the hand; chips
                // still flying are dropped so the pile and stack are redrawn in one step from the
                // balance and the stake.
                if (GameScreen.isKeyPressed(8)) {
                    if (Resources.game.money > 0) {
                        this.clearPayouts(false);
                        int room = this.maxBet - this.handBets[this.currentHand];
                        int amount = Math.min(Resources.game.money, room);
                        Resources.game.transferMoney(-amount, true);
                        this.handBets[this.currentHand] += amount;
                        this.distributeChips(this.chipSprites, Resources.game.money);
                        this.hand0Sprite.setChipAmount(this.handBets[this.currentHand]);
                        this.statusText.setDialogue(GameScreen.getString(165) + " $" + GameScreen.formatWithCommas(this.handBets[this.currentHand]), 2);
                    }
                    break;
                }
                // Key code 4 returns the whole stake to the balance.
                if (GameScreen.isKeyPressed(4)) {
                    if (this.handBets[this.currentHand] > 0) {
                        this.clearPayouts(false);
                        Resources.game.transferMoney(this.handBets[this.currentHand], true);
                        this.handBets[this.currentHand] = 0;
                        this.distributeChips(this.chipSprites, Resources.game.money);
                        this.hand0Sprite.setChipAmount(0);
                        this.statusText.setDialogue(GameScreen.getString(165) + " $" + GameScreen.formatWithCommas(this.handBets[this.currentHand]), 2);
                    }
                    break;
                }
                if (GameScreen.isAnyActionPressed() && this.handBets[this.currentHand] > 0) {
                    this.startDeal();
                }
                break;
            }
        }
        // Sets bit 0x2 of GameWorld.hudFlags while betting with a stake, during a player's turn,
        // and in state 102.
        if (this.state == 100 && this.handBets[this.currentHand] > 0 || this.state == 0 && this.currentHand != this.activeHand || this.state == 102) {
            GameWorld.hudFlags |= 0x2;
        }
    }

    /**
     * Hand 0 is always a player hand; hand 1 is one only after a split, when the dealer has moved
     * to index 2.
     */
    public boolean isPlayerHand(int hand) {
        return hand == 0 || this.handCount == 3 && hand == 1;
    }

    /**
     * Starts the deal. The stake is remembered for the next rebet, health drops by 5 unless the
     * reels chose the cards, and chips still in flight are landed. The bet stack moves from slot 2
     * to slot 3, the first card goes to hand 0 and the round-robin deal continues from hand 1.
     */
    public void startDeal() {
        this.lastBet = this.handBets[this.currentHand];
        if (this.presetCards == null) {
            Resources.game.adjustHealth(-5);
        }
        this.clearPayouts(true);
        this.handIconIds[this.currentHand]++;
        this.positionChip(this.hand0Sprite, this.handIconIds[this.currentHand], 0, 0, false);
        this.hand0Sprite.values[3] = -1;
        this.stateLabel.setSequence(55, 1);
        this.flashLabel.setSequence(3, 1);
        this.messageLabel.setSequence(1, 1);
        this.hideMessage();
        this.dealCard(0);
        this.currentHand = 1;
        this.isSplitting = true;
    }

    /**
     * Finishes a transfer at once when an action key is pressed: landing chips, redrawing the pile
     * from the balance and the stacks from the stakes. It returns false, doing nothing, between a
     * split and hand 0's second card, so the split's setup transfer cannot be skipped.
     */
    public boolean stand() {
        if (!this.isDoubling) {
            this.timer = 0;
            this.clearPayouts(true);
            this.distributeChips(this.chipSprites, Resources.game.money);
            this.hand0Sprite.setChipAmount(this.handBets[0]);
            if (this.handCount > 2) {
                this.hand1Sprite.setChipAmount(this.handBets[1]);
            }
            return true;
        }
        return false;
    }

    /**
     * Continuation after each blackjack transfer. It credits payoutDue, then: next state 3 settles
     * the following hand, next state 0 moves to the next hand, a double deals its one card, and
     * any transfer that did not start at slot 0 ends the round. A transfer that did start there,
     * such as a split or double stake, is scored instead.
     */
    public void afterBlackjackPayout() {
        Resources.game.addMoney(this.payoutDue);
        this.payoutDue = 0;
        if (!this.isReplay) {
            Resources.game.checkAllUnlocks();
        }
        if (this.nextState == 3) {
            this.nextState = -1;
            ++this.currentHand;
            this.state = 3;
        } else if (this.nextState == 0) {
            this.nextState = -1;
            this.hideMessage();
            this.nextHand();
        } else if (this.isInsured) {
            this.dealCard(this.currentHand);
        } else if (this.pendingAction != 0) {
            GameScreen.clearInput();
            this.settle();
            this.state = 102;
        } else {
            this.scoreHand(this.currentHand);
        }
    }

    /**
     * Dealer hits below 17 and on a soft 17, meaning an ace still counted as 11: ace plus 6 is 17
     * with one soft ace, so the dealer draws.
     */
    public boolean dealerShouldHit() {
        int softAces = this.computeTotal(this.activeHand);
        return this.handTotals[this.activeHand] < 17 || this.handTotals[this.activeHand] == 17 && softAces > 0;
    }

    /**
     * In blackjack slots 2 to 7 hold hand stacks; on the other tables every slot above 1 is a
     * tile, slot 2 + tile.
     */
    public boolean isBetSlot(int slot) {
        if (this.tableType == 0) {
            return slot >= 2 && slot <= 7;
        }
        return slot > 1;
    }

    /**
     * True only for exactly two cards worth 21, which needs an ace (11) and a ten-valued card.
     */
    public boolean isBlackjack(int hand) {
        if (this.handCards[hand].size() == 2) {
            byte first = ((Actor)this.handCards[hand].elementAt(0)).states[1];
            byte second = ((Actor)this.handCards[hand].elementAt(1)).states[1];
            if (this.cardValue(first) + this.cardValue(second) == 21) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks at the hand's first card, which for the dealer is the face-up one.
     */
    public boolean showsTenOrAce(int hand) {
        int value = this.cardValue(((Actor)this.handCards[hand].elementAt(0)).states[1]);
        return value == 10 || value == 11;
    }

    /**
     * Checks one blackjack achievement against the hand being settled or the running totals. 14 is
     * a player blackjack, and 15 is a blackjack on both halves of a split. 16 is a hand that was
     * at 18 and ended between 19 and 21. 17 is a dealer bust while a player hand held 12. 18 to 21
     * are blackjack winnings of 100, 1000, 10000 and 100000.
     */
    public boolean checkHandAchievement(int id) {
        switch (id) {
            case 14:
                return this.currentHand != this.activeHand && this.isBlackjack(this.currentHand);
            case 15:
                return this.handCount == 3 && this.isBlackjack(0) && this.isBlackjack(1);
            case 16:
                return this.currentHand != this.activeHand && this.handSoftTotals[this.currentHand] == 18 && this.handTotals[this.currentHand] > 18 && this.handTotals[this.currentHand] <= 21;
            case 17:
                if (this.handTotals[this.activeHand] > 21) {
                    if (this.handTotals[0] == 12) {
                        return true;
                    }
                    if (this.handCount > 2) {
                        return this.handTotals[1] == 12;
                    }
                }
                break;
            case 18:
                return Resources.game.winLossTotals[2] >= 100;
            case 19:
                return Resources.game.winLossTotals[2] >= 1000;
            case 20:
                return Resources.game.winLossTotals[2] >= 10000;
            case 21:
                return Resources.game.winLossTotals[2] >= 100000;
            default:
                break;
        }
        return false;
    }

    /**
     * Resets the table for a new hand: two empty hands, player and dealer, with arrays sized to
     * match. The last stake is rebet at once, capped by the balance, and taken from it. The stack
     * actors and the label are recreated, and betting starts in state 100.
     */
    public void startHand() {
        this.clearTransients();
        this.handCount = 2;
        this.handTotals = new byte[this.handCount];
        this.handSoftTotals = new byte[this.handCount];
        this.betAmounts = new int[this.handCount];
        this.lostAmounts = new int[this.handCount];
        this.handCards = new Vector[this.handCount];
        for (int i = 0; i < this.handCount; ++i) {
            this.handCards[i] = new Vector();
        }
        this.lastCard = null;
        this.handBets = new int[]{Math.min(Resources.game.money, this.lastBet), 0};
        Resources.game.addMoney(-this.handBets[0]);
        this.selectedIndex = 0;
        this.rollTimer = 10;
        this.lastCommand = -1;
        this.handIconIds = new int[]{2, -1};
        this.showStatus(this.pickMessage(new int[]{183, 184}, new int[]{50, 50}), 30);
        this.handSlots = new int[]{2, 8};
        this.handOffsetsX = new int[]{0, 0};
        this.handOffsetsY = new int[]{0, 0};
        this.activeHand = 1;
        this.currentHand = 0;
        this.nextState = -1;
        this.isInsured = false;
        this.isDoubling = false;
        this.isAllIn = false;
        this.disabledOptions = new boolean[4];
        // Wide screens centre the label 64 pixels from the right edge; narrow ones anchor it near
        // the corner, above one font line.
        if (CowCanvas.screenWidth > 128) {
            this.statusText = GameWorld.createActor(GameScreen.getString(165) + " $" + GameScreen.formatWithCommas(this.handBets[this.currentHand]),
                    CowCanvas.screenWidth - 64 << 8, CowCanvas.screenHeight - 30 << 8, CowCanvas.screenWidth / 2 << 8, CowCanvas.screenHeight << 8, 1, 3, 0, -1);
        } else {
            this.statusText = GameWorld.createActor(GameScreen.getString(165) + " $" + GameScreen.formatWithCommas(this.handBets[this.currentHand]),
                    CowCanvas.screenWidth - 6 << 8, CowCanvas.screenHeight - GameScreen.fontFrames[0].height - 2 << 8, CowCanvas.screenWidth / 2 << 8, CowCanvas.screenHeight << 8, 1, 40, 0, -1);
        }
        // Old stacks are removed before new ones are made; hand 0's stack starts at slot 2 with
        // the stake, and hand 1's empty stack sits at slot 5.
        this.sprites.removeElement(this.hand0Sprite);
        this.sprites.removeElement(this.hand1Sprite);
        this.hand0Sprite = this.createBet(this.handBets[0], -1, 2, -1);
        this.hand1Sprite = this.createBet(0, -1, 5, -1);
        this.sprites.addElement(this.hand0Sprite);
        this.sprites.addElement(this.hand1Sprite);
        this.state = 100;
    }

    /**
     * During betting the stake has already left the balance, so it is returned; after the deal
     * nothing is refunded.
     */
    public void restoreBlackjackBets() {
        if (this.state == 100) {
            Resources.game.addMoney(this.handBets[0]);
        }
    }

    /**
     * Ends the current hand. When the dealer's turn ends, settlement starts from hand 0 in state
     * 3. When a player hand ends, its final total is kept and play moves to the next hand.
     * Reaching the dealer reveals the face-down card and starts the dealer loop; a split hand gets
     * its second card first.
     */
    public void nextHand() {
        if (this.currentHand == this.activeHand) {
            this.currentHand = 0;
            this.isAllIn = true;
            this.state = 3;
        } else {
            this.handSoftTotals[this.currentHand] = this.handTotals[this.currentHand];
            ++this.currentHand;
            if (this.currentHand == this.activeHand) {
                this.lastCard.reveal();
                this.timer = 10;
                this.promptPlayer();
            } else {
                this.dealCard(this.currentHand);
            }
        }
    }

    /**
     * Starts a chip transfer of amount from slot action to slot target after delay frames, and
     * enters state 101; handleInput emits the chips, and when it finishes it resumes through next.
     * Input is cleared so the key that caused the transfer does not skip it.
     */
    public void scheduleAction(int action, int target, int amount, int delay, int next) {
        GameScreen.clearInput();
        this.pendingAction = action;
        this.pendingTarget = target;
        this.remainingBet = amount;
        this.timer = delay;
        this.nextState = next;
        this.state = 101;
        this.pendingActions = 0;
    }

    /**
     * Sets up the next decision. After a double the hand ends here. For a player hand the default
     * option is 0 at 17 or more and 1 below, and double and split are enabled only when allowed.
     * The dealer simply enters state 0.
     */
    public void promptPlayer() {
        GameScreen.clearInput();
        if (this.isInsured) {
            this.isInsured = false;
            this.nextHand();
        } else {
            if (this.currentHand != this.activeHand) {
                if (this.handTotals[this.currentHand] >= 17) {
                    this.selectedBet = 0;
                } else {
                    this.selectedBet = 1;
                }
                this.disabledOptions[2] = !this.canDouble();
                this.disabledOptions[3] = !this.canSplit();
                this.statusText.setDialogue(this.betLabels[this.selectedBet], 1);
                this.showStatus(this.pickMessage(new int[]{180, 181}, new int[]{50, 50}), 30);
            }
            this.state = 0;
        }
    }

    /**
     * Doubling needs no split this round, exactly two cards, and a balance at least equal to the
     * stake.
     */
    public boolean canDouble() {
        return this.handCount == 2 && this.handCards[this.currentHand].size() == 2 && Resources.game.money >= this.handBets[this.currentHand];
    }

    /**
     * Splitting needs everything doubling does plus two cards of equal value, so a ten and a king
     * can be split.
     */
    public boolean canSplit() {
        if (!this.canDouble()) {
            return false;
        }
        return this.cardValue(((Actor)this.handCards[this.currentHand].elementAt(0)).states[1]) == this.cardValue(((Actor)this.handCards[this.currentHand].elementAt(1)).states[1]);
    }

    /**
     * Draws a card and launches its actor from slot 9 toward the hand's slot at the hand's running
     * offset, then enters state 1 with a 5-frame timer. The dealer's second card stays face down
     * as lastCard; every other card gets flags[2].
     */
    public void dealCard(int hand) {
        int card = this.drawCard();
        int slot = this.handSlots[hand];
        Actor cardSprite = Actor.create(2, this.layout[18], this.layout[19]);
        cardSprite.setSprite(24);
        cardSprite.initialize();
        cardSprite.sprite.setSequence(52, 1);
        cardSprite.states[1] = (byte)card;
        cardSprite.states[2] = (byte)hand;
        if (hand == this.activeHand && this.handCards[hand].size() == 1) {
            this.lastCard = cardSprite;
        } else {
            cardSprite.flags[2] = true;
        }
        this.sprites.addElement(cardSprite);
        this.handCards[hand].addElement(cardSprite);
        int step = this.cardWidth / 2;
        // squeeze the cards together when the hand gets too wide
        if ((this.handCards[hand].size() + 1) * step > this.tableLimit) {
            // With a 176 pixel screen the limit is 58; a fifth card needs 6 * 11 = 66, so the step
            // shrinks to 9 and the existing cards are re-laid at 0, 9, 18, 27 and 36, where the
            // new card then goes.
            step = this.tableLimit / (this.handCards[hand].size() + 1);
            this.handOffsetsX[hand] = 0;
            for (int i = 0; i < this.handCards[hand].size(); ++i) {
                ((Actor)this.handCards[hand].elementAt(i)).setX(this.layout[2 * this.handSlots[hand]] + this.handOffsetsX[hand] << 8);
                if (i < this.handCards[hand].size() - 1) {
                    this.handOffsetsX[hand] += step;
                }
            }
        }
        this.positionChip(cardSprite, slot, this.handOffsetsX[hand], 0, true);
        this.handOffsetsX[hand] += step;
        if (hand == this.activeHand) {
            this.stateLabel.playSequence(new byte[]{57, 58}, 0);
        } else {
            this.stateLabel.playSequence(new byte[]{56, 58}, 0);
        }
        this.dealerBubble.setSequence(60, 1);
        this.state = 1;
        this.timer = 5;
    }

    /**
     * Builds a 104-card shoe holding each code 0 to 51 twice, drawing from a pool without
     * replacement so every card appears exactly twice.
     */
    public void shuffleDeck() {
        int size = 104;
        Vector pool = new Vector();
        for (int i = 0; i < size; ++i) {
            pool.addElement(new Integer(i % 52));
        }
        this.deck = new byte[size];
        for (int i = 0; i < size; ++i) {
            int pick = GameScreen.randomBelow(pool.size());
            int card = ((Integer)pool.elementAt(pick)).intValue();
            pool.removeElementAt(pick);
            this.deck[i] = (byte)card;
        }
    }

    /**
     * Returns the next card code. Reel presets come first: a non -1 entry picks a rank through
     * GameData.presetValues plus a random multiple of 13, which keeps the rank under cardValue.
     * After the last preset the array is dropped. Otherwise the shoe is dealt, reshuffled when it
     * runs out.
     */
    public int drawCard() {
        if (this.presetCards != null) {
            int preset = this.presetCards[this.dealIndex];
            ++this.dealIndex;
            if (this.dealIndex >= this.presetCards.length) {
                this.dealIndex = 0;
                this.presetCards = null;
            }
            if (preset != -1) {
                return GameData.presetValues[this.tableType][preset] + GameScreen.randomBelow(4) * 13;
            }
        }
        if (this.shuffleIndex >= this.deck.length) {
            this.shuffleDeck();
            this.shuffleIndex = 0;
        }
        return this.deck[this.shuffleIndex++];
    }

    public void releaseBlackjackAssets() {
        GameWorld.baseSprites[24].release();
        GameWorld.baseSprites[24] = null;
        this.dealerFaces = null;
        this.dealerBadge = null;
        this.dealerBubble = null;
        this.stateLabel = null;
        this.textLabel = null;
    }

    /**
     * Recomputes the hand, fixes where its total label goes, and enters state 2 so updateBlackjack
     * decides the next step once the timer expires.
     */
    public void scoreHand(int hand) {
        this.computeTotal(hand);
        this.handOffsetsY[hand] = this.handOffsetsX[hand];
        this.state = 2;
        CowCanvas.playSound(20);
    }

    /**
     * Applies a chip's arrival and removes it. Chips reaching slot 0 grow the pile display, capped
     * at 1000000. A blackjack stake slot grows that hand's stack. On the other tables a moved
     * stack takes over its new field, and a chip reaching a tile grows that tile's stack. In state
     * 101 it counts arrivals so handleInput can continue.
     */
    public void collectChip(Actor chip) {
        if (chip.values[2] == 0 || chip.values[3] == 0) {
            CowCanvas.playSound(20);
        }
        if (chip.values[3] == 0) {
            // With a pile showing 999900 and a 500 chip, 999900 is not below 999500, so the pile
            // is redrawn at exactly 1000000.
            if (this.sumChipValues(this.chipSprites) < 1000000 - chip.values[4]) {
                this.adjustChips(this.chipSprites, chip.values[4]);
            } else {
                this.distributeChips(this.chipSprites, 1000000);
            }
        } else if (this.tableType == 0 && this.isBetSlot(chip.values[3])) {
            if (chip.values[3] == 5) {
                this.hand1Sprite.setChipAmount(this.hand1Sprite.values[4] + chip.values[4]);
            } else {
                this.hand0Sprite.setChipAmount(this.hand0Sprite.values[4] + chip.values[4]);
            }
        } else if (this.tableType == 1 || this.tableType == 2) {
            // A stack flagged by updateCraps moves its stake from the old field to the new one,
            // takes the new key in betSprites, and returns the table to state 2 after 10 frames.
            if (chip.flags[2]) {
                // a stack moved from one bet field to another
                chip.flags[2] = false;
                int from = chip.values[2] - 2;
                int to = chip.values[3] - 2;
                this.handBets[to] = this.handBets[from];
                this.handBets[from] = 0;
                chip.setChipAmount(chip.values[4]);
                this.betSprites.put(new Integer(to), chip);
                this.timer = 10;
                this.state = 2;
            } else if (chip.values[3] != 1 && this.betSprites.get(new Integer(chip.values[3] - 2)) != null) {
                // A stack emptied while the chip flew is gone; the chip's money is already back.
                int slot = chip.values[3] - 2;
                Actor stack = (Actor)this.betSprites.get(new Integer(slot));
                int total = stack.values[4] + chip.values[4];
                if (this.state == 100 && this.handBets[slot] < total) {
                    total = this.handBets[slot];
                }
                stack.setChipAmount(total);
            }
        }
        if (this.state == 101) {
            --this.pendingActions;
            if (this.roundOver && this.pendingActions == 0) {
                this.roundOver = false;
            }
        }
        // Clearing values[3] keeps clearPayouts from handling the same chip again.
        chip.values[3] = -1;
        this.sprites.removeElement(chip);
    }

    /**
     * Sums card values, demoting aces from 11 to 1 while the total is past 21, and returns
     * how many aces still count 11. Ace, 6, ace goes 11, 17, 28, then 18 with one soft ace, so it
     * returns 1. The previous total is first copied into handSoftTotals.
     */
    public int computeTotal(int hand) {
        this.handSoftTotals[hand] = this.handTotals[hand];
        int total = 0;
        int aces = 0;
        for (int i = 0; i < this.handCards[hand].size(); ++i) {
            int value = this.cardValue(((Actor)this.handCards[hand].elementAt(i)).states[1]);
            if (value == 11) {
                ++aces;
            }
            total += value;
            while (total > 21 && aces > 0) {
                total -= 10;
                --aces;
            }
        }
        this.handTotals[hand] = (byte)total;
        return aces;
    }

    /**
     * Maps a card code to its value through rank = card % 13: rank 12 is 11, ranks 8 to 11 are 10,
     * and others are rank + 2. Code 25 has rank 12 and is worth 11; code 21 has rank 8 and is
     * worth 10; code 3 is worth 5.
     */
    public int cardValue(int card) {
        int rank = card % 13;
        int value;
        if (rank == 12) {
            value = 11;
        } else if (rank >= 8) {
            value = 10;
        } else {
            value = rank % 13 + 2;
        }
        return value;
    }

    /**
     * Draws the card table in camera space: dealer art, the badge, the speech bubble, the left
     * border and all actors. On a split it adds a cursor under the hand in play, then the
     * overlays, the option or bet label with its arrow icons, each hand total and the state label.
     */
    public void paintBlackjack(Graphics graphics, int x, int y) {
        this.dealerFaces[1].drawTransformed(graphics, this.layout[16] + x, this.layout[17] + y, 3);
        this.dealerFaces[1].drawTransformed(graphics, this.layout[4] + x, this.layout[5] + y, 3);
        int rowY = this.layout[17] - this.dealerFaces[1].height / 2 + this.dealerBadge.height + y;
        this.dealerFaces[0].drawTransformed(graphics, -this.dealerFaces[0].width / 4 + x, rowY, 6);
        this.dealerFaces[2].drawTransformed(graphics, CowCanvas.screenWidth + this.dealerFaces[2].width / 4 + x, rowY, 10);
        this.dealerBadge.drawTransformed(graphics, CowCanvas.screenWidth / 2 + x, rowY - 5, 33);
        if (this.dealerBubble != null) {
            int top = 0;
            if (GameWorld.headerImage != null) {
                top += GameWorld.headerImage.height;
            }
            this.dealerBubble.paint(graphics, CowCanvas.screenWidth + x, Resources.game.hudOffsetY + (CowCanvas.screenHeight > 128 ? top : 0));
        }
        Resources.leftBorder.draw(graphics, -Resources.leftBorder.width / 6 + x, Resources.game.hudOffsetY);
        this.paintSprites(graphics, x, y);
        if (this.handCount > 2 && this.currentHand != this.activeHand && this.state == 0) {
            this.cursor.paint(graphics, this.layout[2 * this.handSlots[this.currentHand]] + x, this.layout[2 * this.handSlots[this.currentHand] + 1] + 12 + y);
        }
        this.flashLabel.paint(graphics, CowCanvas.screenWidth / 2, CowCanvas.screenHeight);
        this.messageLabel.paint(graphics, CowCanvas.screenWidth / 2, CowCanvas.screenHeight + 10);
        this.paintOverlay(graphics);
        if (GameScreen.screenState == 100 && !this.messageSprite.flags[1] && Resources.game.overlayEvent == null
                && (this.state == 100 || this.state == 0 && this.currentHand != this.activeHand)) {
            this.statusText.render(graphics, 0, 0);
            int boxW = this.statusText.values[0];
            int boxH = this.statusText.values[1];
            int boxX;
            int boxY;
            if (CowCanvas.screenWidth > 128) {
                boxX = (this.statusText.posX >> 8) - boxW / 2;
                boxY = (this.statusText.posY >> 8) - boxH / 2;
            } else {
                boxX = (this.statusText.posX >> 8) - boxW;
                boxY = (this.statusText.posY >> 8) - boxH;
            }
            // Arrows move one pixel out during blinkPhase 3 and 4, giving a bounce every five
            // frames.
            int bounce = this.blinkPhase <= 2 ? 0 : 1;
            // Left and right arrows always show during play; while betting they show only when a
            // chip can be removed or added.
            if (this.state != 100 || this.handBets[this.currentHand] > 0) {
                GameWorld.arrowIcons[2].drawTransformed(graphics, boxX - 2 - bounce, boxY + boxH / 2, 10);
            }
            if (this.state != 100 || this.handBets[this.currentHand] < this.maxBet && Resources.game.money > 0) {
                GameWorld.arrowIcons[3].drawTransformed(graphics, boxX + boxW + 2 + bounce, boxY + boxH / 2, 6);
            }
            if (this.state == 100) {
                if (this.handBets[this.currentHand] < this.maxBet && Resources.game.money > 0) {
                    GameWorld.arrowIcons[0].drawTransformed(graphics, boxX + boxW / 2, boxY - 2 - bounce, 33);
                }
                if (this.handBets[this.currentHand] > 0) {
                    GameWorld.arrowIcons[1].drawTransformed(graphics, boxX + boxW / 2, boxY + boxH + 2 + bounce, 17);
                }
            }
        }
        for (int i = 0; i < this.handCount; ++i) {
            this.paintTotal(graphics, i, x, y);
        }
        this.stateLabel.paint(graphics, CowCanvas.screenWidth, Resources.game.hudOffsetY);
    }

    /**
     * Draws a hand's total beside its cards. The dealer's stays hidden until the face-down card
     * reports flags[3], and a player hand with a total of 0 has not been scored yet. Wide screens
     * place it at the x offset saved by scoreHand; narrow ones to the left of the slot.
     */
    public void paintTotal(Graphics graphics, int hand, int offsetX, int offsetY) {
        if (hand == this.activeHand && (this.lastCard == null || !this.lastCard.flags[3])) {
            return;
        }
        if (hand != this.activeHand && this.handTotals[hand] == 0) {
            return;
        }
        int x;
        int y;
        if (CowCanvas.screenWidth > 128) {
            int slot = this.handSlots[hand];
            x = this.layout[2 * slot] + this.handOffsetsY[hand];
            y = this.layout[2 * slot + 1];
        } else {
            int slot = this.handSlots[hand];
            x = this.layout[2 * slot] - (this.cardWidth - 3);
            y = this.layout[2 * slot + 1];
        }
        GameWorld.drawTextBox(graphics, x + offsetX, y + offsetY, -1, -1, new String[]{this.handTotals[hand] + ""}, 1, 0, 3, -1, -1, true, -1);
    }

    /**
     * Prepares the wheel table. It builds the sine table, loads art, and sizes the board at 14
     * units by 5.5 units to the right of the wheel with 20 pixel margins. The layout gets 318
     * entries: two fixed slots, then one centred x,y pair for each of 157 tiles from shortGrid's
     * half-unit row and column. The ball starts at a random wheel angle and the history is empty.
     */
    public void initRoulette() {
        buildSineTable();
        TextRenderer.load(1);
        GameWorld.baseSprites[25] = new Sprite(GameData.names[25]);
        this.wheelCenter = new Sprite(GameWorld.baseSprites[25]);
        this.wheelCenter.setSequence(3, 1);
        this.wheelPin = new Sprite(GameWorld.baseSprites[25]);
        this.wheelPin.setSequence(0, 1);
        this.wheelHub = new Sprite(GameWorld.baseSprites[25]);
        this.wheelHub.setSequence(1, 0);
        this.textLabel = new Sprite(GameData.names[25]);
        Resources.rouletteCells = new ImageRegion(90, 0).splitColumns(10);
        Resources.redBlackChips = new ImageRegion(87, 0).splitColumns(2);
        Resources.dozenOverlays = new ImageRegion(GameScreen.recolor(ResourceLoader.getResource(88), this.fontData), 0).splitColumns(2);
        Resources.sideButton = new ImageRegion(89);
        Resources.rouletteBadge = new ImageRegion(86);
        Resources.ballMarkers = new ImageRegion[2];
        Resources.ballMarkers[0] = new ImageRegion(96);
        Resources.ballMarkers[1] = new ImageRegion(97);
        Resources.numberBarEnds = new ImageRegion[2];
        ImageRegion base = new ImageRegion(ResourceLoader.getResource(95), 0);
        Resources.numberBarEnds[0] = new ImageRegion(base, 0);
        Resources.numberBarEnds[1] = new ImageRegion(base, 1);
        Resources.numberBarBody = new ImageRegion(92);
        Resources.crapsRightFrames = new ImageRegion(94, 0).splitColumns(10);
        Resources.crapsLeftFrames = new ImageRegion(93, 0).splitColumns(10);
        Resources.pipFont = new ImageRegion(91, 0).splitColumns(10);
        if (CowCanvas.screenWidth > 128) {
            this.unitWidth = 40;
            this.unitHeight = 28;
        } else {
            this.unitWidth = 30;
            this.unitHeight = 17;
        }
        this.wheelSize = this.wheelCenter.getWidth();
        this.boardWidth = 28 * this.unitWidth / 2;
        this.boardHeight = 11 * this.unitHeight / 2;
        this.wheelMargin = 20;
        this.wheelX = this.wheelMargin;
        this.originX = this.wheelX + this.wheelSize + this.wheelMargin;
        this.originY = 0;
        this.wheelY = this.originY + (this.boardHeight - this.wheelSize) / 2;
        this.tableWidth = this.wheelSize + this.boardWidth + 3 * this.wheelMargin;
        this.viewHeight = this.boardHeight;
        // Angles are kept in 8.8 fixed point, so a random whole degree is shifted left by 8.
        this.wheelAngle = GameScreen.randomBelow(360) << 8;
        this.ballRadiusStart = 3 * this.wheelSize / 8 << 8;
        this.ballRadiusLimit = this.wheelSize / 3 << 8;
        this.ballRadiusMax = 17 * this.wheelSize / 80 << 8;
        this.ballSprite = new Actor(5);
        this.ballSprite.setSprite(25);
        this.ballSprite.sprite.setSequence(2, 0);
        this.ballSprite.setX(this.wheelX + this.wheelSize / 2 << 8);
        this.ballSprite.setY(this.wheelY << 8);
        this.sprites.addElement(this.ballSprite);
        this.winSprite = new Actor(7);
        this.winSprite.setSprite(25);
        this.winSprite.sprite.setSequence(10, 0);
        this.recentNumbers = new byte[8];
        for (int i = 0; i < this.recentNumbers.length; ++i) {
            this.recentNumbers[i] = -1;
        }
        this.betSprites = new Hashtable();
        this.layout = new int[318];
        // Slot 0 is the wheel's lower right corner and slot 1 sits half a wheel from the table's
        // left edge, at the top.
        this.layout[0] = this.wheelX + this.wheelSize;
        this.layout[1] = this.wheelY + this.wheelSize;
        this.layout[2] = this.wheelSize / 2;
        this.layout[3] = 0;
        for (int i = 4; i < this.layout.length; i += 2) {
            this.layout[i] = this.originX + GameData.shortGrid[(i - 4) / 2][1] * (this.unitWidth / 2) + this.unitWidth / 2;
            this.layout[i + 1] = this.originY + GameData.shortGrid[(i - 4) / 2][0] * (this.unitHeight / 2) + this.unitHeight / 2;
        }
        this.numberBarOffset = 2 * Resources.numberBarEnds[0].height + 8 * Resources.numberBarBody.height;
        this.buttonRects = new int[]{this.originX + 28 * this.unitWidth / 2, this.originY + 11 * this.unitHeight / 2};
        this.markerPositions = new int[]{0, this.originX + 8 * this.unitWidth / 2, this.originY - 8, 0, this.originX + 18 * this.unitWidth / 2, this.originY - 8};
        this.resetY = this.viewOffset[1];
    }

    /**
     * Per-frame roulette logic. State 100 is betting, 0 is the spin, 1 shows the winning number, 2
     * computes results and 3 scans the board, paying or collecting one tile at a time through
     * transfers. After the switch the wheel turns every frame, and during the spin the ball
     * spirals in, bounces and drops into the winning pocket once it passes under the ball.
     */
    public void updateRoulette() {
        boolean spun = false;
        switch (this.state) {
            case 1: {
                // Waits out the 45-frame timer from showWinningNumber, or an action key.
                if (!this.tick() && !GameScreen.isAnyActionPressed()) {
                    break;
                }
                this.hideMessage();
                this.state = 2;
                break;
            }
            case 2: {
                int wonStake = 0;
                // Each tile covering the winning number earns multiplier times stake, and its
                // stake joins wonStake to be returned; every other tile's stake goes to
                // lostAmounts. A 10 stake on a winning single number at 35 earns 350, and
                // payoutDue adds the 10 for 360.
                for (int i = 0; i < this.handBets.length; ++i) {
                    boolean won = false;
                    for (int j = 6; j < GameData.shortGrid[i].length; ++j) {
                        if (this.handBets[i] > 0 && GameData.shortGrid[i][j] == this.winningNumber) {
                            this.betAmounts[i] = this.payoutMultiplier(i) * this.handBets[i];
                            wonStake += this.handBets[i];
                            won = true;
                        }
                        // Tiles with exactly one number are single-number tiles; the one for the
                        // winning number is kept for the camera.
                        if (GameData.shortGrid[i].length == 7 && GameData.shortGrid[i][j] == this.winningNumber) {
                            this.columnIndex = i;
                        }
                    }
                    if (!won) {
                        this.lostAmounts[i] += this.handBets[i];
                    }
                }
                this.cursorCol = 0;
                this.cursorRow = 0;
                this.payoutDue = sumArray(this.betAmounts) + wonStake;
                this.state = 3;
                break;
            }
            case 3: {
                // Key code 16 skips the remaining payout animation.
                if (GameScreen.isKeyPressed(16)) {
                    this.skipRoulettePayout();
                    this.state = this.nextState;
                    break;
                }
                // Scans positions row 0 to 9 within each column 0 to 27 and schedules one transfer
                // for the first tile with a stake: house chips to a winner, the stake to slot 1
                // for a loser. It then advances one cell, so the scan resumes after that tile when
                // the transfer returns to state 3. Past the last column the round is announced,
                // settled and cleared.
                boolean searching = true;
                while (searching) {
                    int i = 0;
                    while (i < GameData.shortGrid.length) {
                        if (GameData.shortGrid[i][0] != this.cursorCol || GameData.shortGrid[i][1] != this.cursorRow || this.handBets[i] <= 0) {
                            ++i;
                            continue;
                        }
                        if (this.isWinningBet(i)) {
                            this.scheduleAction(1, 2 + i, this.payoutMultiplier(i) * this.handBets[i], 10, 3);
                        } else {
                            this.scheduleAction(2 + i, 1, this.handBets[i], 10, 3);
                        }
                        this.cursorIndex = i;
                        searching = false;
                        break;
                    }
                    ++this.cursorCol;
                    if (this.cursorCol > 9) {
                        this.cursorCol = 0;
                        ++this.cursorRow;
                        if (this.cursorRow > 27) {
                            GameScreen.clearInput();
                            this.announceResult();
                            this.settle();
                            this.clearBetStacks();
                            this.state = 102;
                            break;
                        }
                    }
                }
                break;
            }
            case 100: {
                // The board takes input only while the history bar is hidden.
                if (this.numberBarY == -1) {
                    boolean upPressed = false;
                    int previous = this.selectedTile;
                    // Key codes 1, 8, 2 and 4 move to the neighbour stored in shortGrid columns 2
                    // to 5; clearing key 16 keeps a held place key from betting on the tile just
                    // entered.
                    if (GameScreen.isKeyRepeated(1)) {
                        GameScreen.clearKey(16);
                        upPressed = true;
                        this.selectedTile = GameData.shortGrid[this.selectedTile][2];
                    } else if (GameScreen.isKeyRepeated(8)) {
                        GameScreen.clearKey(16);
                        this.selectedTile = GameData.shortGrid[this.selectedTile][3];
                    } else if (GameScreen.isKeyRepeated(2)) {
                        GameScreen.clearKey(16);
                        this.selectedTile = GameData.shortGrid[this.selectedTile][4];
                    } else if (GameScreen.isKeyRepeated(4)) {
                        GameScreen.clearKey(16);
                        this.selectedTile = GameData.shortGrid[this.selectedTile][5];
                    }
                    if (this.selectedTile != previous) {
                        if (this.handBets[this.selectedTile] == 0) {
                            this.statusText.flags[1] = false;
                        } else {
                            this.statusText.setDialogue("$" + this.handBets[this.selectedTile], 2);
                        }
                    } else if (upPressed) {
                        GameScreen.clearInput();
                        this.numberBarY = 0;
                        this.numberBarTarget = GameWorld.panelImage.height + this.numberBarOffset + 6;
                    }
                    // Releasing both place and remove keys resets the chip size.
                    if (!GameScreen.isKeyHeld(16) && !GameScreen.isKeyHeld(8192)) {
                        this.selectedIndex = this.minBetIndex;
                        this.rollTimer = 10;
                    }
                    if (GameScreen.isKeyRepeated(16)) {
                        this.placeBet();
                    } else if (GameScreen.isKeyPressed(64)) {
                        // Key code 64 spins only with a stake down and when the previous frame did
                        // not spin.
                        if (sumArray(this.handBets) > 0 && this.canSpinAgain) {
                            this.canSpinAgain = false;
                            spun = true;
                            this.spinWheel();
                        }
                    } else if (GameScreen.isKeyRepeated(8192)) {
                        this.removeBet();
                    }
                } else if (GameScreen.isKeyPressed(2)) {
                    this.numberBarTarget = -1;
                }
                if (!spun) {
                    this.canSpinAgain = true;
                }
                // The bar eases half the remaining distance each frame and snaps within 2 pixels:
                // toward 100 from 0 it goes 50, 75, 87, 93, 96, 98 and then 100. Sliding to -1
                // ends at the hidden marker, which re-enables board input.
                if (this.numberBarY != -1 && this.numberBarY != this.numberBarTarget) {
                    this.numberBarY += (this.numberBarTarget - this.numberBarY) / 2;
                    if (Math.abs(this.numberBarTarget - this.numberBarY) <= 2) {
                        this.numberBarY = this.numberBarTarget;
                    }
                }
                break;
            }
        }
        // angles are degrees in 8.8 fixed point; 92160 = 360 << 8
        this.prevAngle = this.wheelAngle;
        this.wheelAngle += this.wheelSpeed;
        // A single subtraction is enough because wheelSpeed is far below a full turn per frame.
        if (this.wheelAngle >= 92160) {
            this.wheelAngle -= 92160;
        }
        if (this.state == 0) {
            // An action key during the spin puts the ball straight into the winning pocket.
            if (GameScreen.isAnyActionPressed()) {
                this.ballAngle = this.wrapAngle(this.wheelAngle + (this.wheelOffset << 8));
                this.ballRadius = this.ballRadiusMax;
                this.ballSpeed = this.wheelSpeed;
                this.leftMessage.flags[1] = false;
                this.rightMessage.flags[1] = false;
                this.showWinningNumber();
            } else if (this.tick()) {
                this.ballRadius -= 85;
                this.ballSpeed = Math.min(-512, this.ballSpeed + 25);
                // Inside the inner limit the ball bounces: values[0] is its height, values[1] its
                // vertical speed and values[2] gravity; each landing relaunches it with a random
                // speed and plays sound 25.
                if (this.ballRadius <= this.ballRadiusLimit) {
                    this.ballSprite.values[2] = -384;
                    if (this.ballSprite.values[0] <= 0) {
                        this.ballSprite.values[0] = 0;
                        this.ballSprite.values[1] = 512 + GameScreen.randomBelow(1536);
                        CowCanvas.playSound(25);
                    }
                    this.ballSprite.values[0] += this.ballSprite.values[1];
                    this.ballSprite.values[1] += this.ballSprite.values[2];
                }
                // At the innermost radius the ball waits for its pocket. 360 is added to every
                // angle so the test compares positive values; a pocket passing the ball's previous
                // or current angle since the last frame stops it there.
                if (this.ballRadius <= this.ballRadiusMax) {
                    this.ballRadius = this.ballRadiusMax;
                    int prevBall = (this.prevBallAngle >> 8) + 360;
                    int ball = (this.ballAngle >> 8) + 360;
                    int from = this.wrapDegrees((this.prevAngle >> 8) + this.wheelOffset) + 360;
                    int to = this.wrapDegrees((this.wheelAngle >> 8) + this.wheelOffset) + 360;
                    // the ball drops once the winning pocket passes under it
                    if (from <= prevBall && to >= prevBall || from <= ball && to >= ball) {
                        this.ballSpeed = this.wheelSpeed;
                        this.ballAngle = this.wrapDegrees(to) << 8;
                        this.showWinningNumber();
                        CowCanvas.playSound(25);
                    }
                }
            }
        }
        // Every frame the ball moves by ballSpeed and is wrapped into one turn, then placed on its
        // circle with the fixed-point sine table; y uses the negated sine because screen y grows
        // downward.
        this.prevBallAngle = this.ballAngle;
        this.ballAngle += this.ballSpeed;
        if (this.ballAngle < 0) {
            this.ballAngle += 92160;
        } else if (this.ballAngle > 92160) {
            this.ballAngle -= 92160;
        }
        this.ballSprite.setX((this.wheelX + this.wheelSize / 2 << 8) + fixedMultiply(this.ballRadius, cos(this.ballAngle >> 8)));
        this.ballSprite.setY((this.wheelY + this.wheelSize / 2 << 8) + fixedMultiply(this.ballRadius, -sin(this.ballAngle >> 8)));
        this.wheelHub.advance(50);
        // Sets bit 0x2 of GameWorld.hudFlags while betting with a stake, during the spin and
        // result display, and in state 102.
        if (this.state == 100 && sumArray(this.handBets) > 0 || this.state == 1 || this.state == 0 || this.state == 102) {
            GameWorld.hudFlags |= 0x2;
        }
    }

    /**
     * Posts the round summary from the win and loss totals, comments half the time when money was
     * won, and sets bonusCounter for wins of 1000 or more.
     */
    public void announceResult() {
        int won = sumArray(this.betAmounts);
        int lost = sumArray(this.lostAmounts);
        if (won > 0) {
            this.showStatus(this.pickMessage(new int[]{187}, new int[]{100}), 30);
        } else if (lost > 0) {
            this.showStatus(this.pickMessage(new int[]{185, 186}, new int[]{50, 50}), 30);
        }
        if (won > 0) {
            if (GameScreen.randomBelow(2) == 0) {
                this.showResult(this.pickMessage(new int[]{220, 221, 222}, new int[]{20, 20, 20}));
            } else {
                this.showComment(won);
            }
        }
        if (won >= 1000) {
            this.bonusCounter = 10;
        }
    }

    /**
     * Ends the payout scan at once: chips in flight are dropped, every stack removed, the pile
     * redrawn from the balance, and the round settled. It returns true with next state 102 so
     * handleInput calls endTurn afterwards.
     */
    public boolean skipRoulettePayout() {
        this.timer = 0;
        this.announceResult();
        this.clearPayouts(false);
        this.clearBetStacks();
        this.distributeChips(this.chipSprites, Resources.game.money);
        this.settle();
        this.nextState = 102;
        return true;
    }

    public void clearBetStacks() {
        Enumeration stacks = this.betSprites.elements();
        while (stacks.hasMoreElements()) {
            Actor stack = (Actor)stacks.nextElement();
            this.sprites.removeElement(stack);
        }
        this.betSprites.clear();
    }

    /**
     * After a transfer that did not start at slot 0 the scan resumes in nextState; state 3 does
     * not read the timer, but 40 is still set.
     */
    public void endTurn() {
        if (this.pendingAction != 0) {
            this.timer = 40;
            this.state = this.nextState;
        }
    }

    /**
     * Checks one roulette achievement: 22 is a win on tile 129 or 130 holding the whole stake, 23
     * a win on tile 0, 24 a win on any single-number tile, and 25 to 28 roulette winnings of 100,
     * 1000, 10000 and 100000.
     */
    public boolean checkRouletteAchievement(int id) {
        switch (id) {
            case 22:
                return this.betAmounts[129] > 0 && this.handBets[129] == sumArray(this.handBets) || this.betAmounts[130] > 0 && this.handBets[130] == sumArray(this.handBets);
            case 23:
                return this.betAmounts[0] > 0;
            case 24:
                for (int i = 0; i < 157; ++i) {
                    if (this.betAmounts[i] > 0 && GameData.shortGrid[i].length == 7) {
                        return true;
                    }
                }
                break;
            case 25:
                return Resources.game.winLossTotals[4] >= 100;
            case 26:
                return Resources.game.winLossTotals[4] >= 1000;
            case 27:
                return Resources.game.winLossTotals[4] >= 10000;
            case 28:
                return Resources.game.winLossTotals[4] >= 100000;
            default:
                break;
        }
        return false;
    }

    /**
     * A tile wins when any number it covers, listed from shortGrid column 6 onward, equals the
     * winning number.
     */
    public boolean isWinningBet(int tile) {
        for (int i = 6; i < GameData.shortGrid[tile].length; ++i) {
            if (GameData.shortGrid[tile][i] == this.winningNumber) {
                return true;
            }
        }
        return false;
    }

    /**
     * null counts as 0, so the checks can run before a table has created its arrays.
     */
    public int sumArray(int[] values) {
        if (values == null) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < values.length; ++i) {
            total += values[i];
        }
        return total;
    }

    /**
     * Shows the winning number and ends the spin. It stops the ball's bounce, puts the win marker
     * on the single-number tile for that number (tile 0 if none is found), and enters state 1 for
     * 45 frames; the earlier timer of 300 is overwritten.
     */
    public void showWinningNumber() {
        GameScreen.clearInput();
        int color = this.numberColor(this.winningNumber);
        this.showStatus((color == 1 ? "red " : color == 0 ? "black " : "") + this.winningNumber, 30);
        this.timer = 300;
        this.ballSprite.values[0] = 0;
        this.ballSprite.values[1] = 0;
        this.ballSprite.values[2] = 0;
        int tile = 0;
        for (int i = 0; i < GameData.shortGrid.length; ++i) {
            if (GameData.shortGrid[i].length == 7 && GameData.shortGrid[i][6] == this.winningNumber) {
                tile = i;
                break;
            }
        }
        this.winSprite.setX(this.originX + (GameData.shortGrid[tile][1] + 1) * this.unitWidth / 2 << 8);
        this.winSprite.setY(this.originY - 1 + (GameData.shortGrid[tile][0] + 1) * this.unitHeight / 2 - 1 << 8);
        this.sprites.addElement(this.winSprite);
        this.timer = 45;
        this.state = 1;
    }

    // 2 for zero, 1 for red, 0 for black
    public int numberColor(int number) {
        if (number == 0) {
            return 2;
        }
        // The numbers listed by tile 129 count as red; any other non-zero number is black.
        for (int i = 6; i < GameData.shortGrid[129].length; ++i) {
            if (GameData.shortGrid[129][i] == number) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Stake multiplier for winnings by tile. Tiles 123 to 126, 74 and 25 pay 2, and 127 to 132 pay
     * 1. Tiles 134 to 156 pay 11 at even offsets from 134 and 5 at odd ones, so 136 pays 11 and
     * 137 pays 5. Tiles 75 and 26 pay 11. Two-number tiles pay 17, tiles with four numbers and
     * tile 133 pay 8, and the rest pay 35.
     */
    public int payoutMultiplier(int tile) {
        if (tile >= 124 && tile <= 126 || tile == 123 || tile == 74 || tile == 25) {
            return 2;
        }
        if (tile >= 134 && tile <= 156) {
            if ((tile - 134) % 2 == 0) {
                return 11;
            }
            return 5;
        }
        if (tile != 75 && tile != 26) {
            if (tile >= 127 && tile <= 132) {
                return 1;
            }
            if (GameData.shortGrid[tile].length == 8) {
                return 17;
            }
            if (GameData.shortGrid[tile].length != 10 && tile != 133) {
                return 35;
            }
            return 8;
        }
        return 11;
    }

    /**
     * Starts a spin. It lands chips still in flight, picks the winning number (from the reels if
     * preset, otherwise at random for 5 health) and finds its place on the wheel. It then records
     * it in the history, marks the pockets that carry bets, and waits 40 frames before the ball
     * slows.
     */
    public void spinWheel() {
        GameScreen.clearInput();
        this.clearPayouts(true);
        this.savedBets = this.handBets;
        if (this.presetDie0 != -1) {
            this.winningNumber = this.presetDie1;
            this.presetDie0 = -1;
            this.presetDie1 = -1;
        } else {
            this.winningNumber = GameScreen.randomBelow(37);
            Resources.game.adjustHealth(-5);
        }
        this.wheelOffset = 0;
        // Sums segment spans up to the winning number; if it is third in GameData.wheelNumbers,
        // the offset is the first two spans added.
        for (int i = 0; i < 37 && GameData.wheelNumbers[i] != this.winningNumber; ++i) {
            this.wheelOffset += GameData.wheelSegments[i];
        }
        // History shifts one place, dropping the oldest of eight, and the newest number goes
        // first.
        for (int i = 7; i > 0; --i) {
            this.recentNumbers[i] = this.recentNumbers[i - 1];
        }
        this.recentNumbers[0] = (byte)this.winningNumber;
        this.numberHighlights = new byte[37];
        for (int i = 0; i < this.handBets.length; ++i) {
            if (this.handBets[i] > 0) {
                for (int j = 6; j < GameData.shortGrid[i].length; ++j) {
                    // A pocket is marked 2 when this tile would pay 100 or more on it; a later,
                    // smaller bet on the same number writes 1 over it.
                    if (this.payoutMultiplier(i) * this.handBets[i] >= 100) {
                        this.numberHighlights[GameData.shortGrid[i][j]] = 2;
                    } else {
                        this.numberHighlights[GameData.shortGrid[i][j]] = 1;
                    }
                }
            }
        }
        this.timer = 40;
        this.state = 0;
    }

    /**
     * Opens betting for a new spin: fresh stakes and result arrays, no stacks, the label hidden
     * while the tile has no stake, and the ball back on its outer circle. The wheel turns 4
     * degrees a frame and the ball 8 degrees a frame the other way.
     */
    public void openBetting() {
        this.handBets = new int[GameData.shortGrid.length];
        this.clearBetStacks();
        this.betAmounts = new int[157];
        this.lostAmounts = new int[157];
        this.statusText = GameWorld.createActor("$" + this.handBets[this.selectedTile], CowCanvas.screenWidth - 36 << 8, CowCanvas.screenHeight - 30 << 8,
                CowCanvas.screenWidth / 2 << 8, CowCanvas.screenHeight << 8, 1, 3, 0, -1);
        if (this.handBets[this.selectedTile] == 0) {
            this.statusText.flags[1] = false;
        }
        this.showStatus(this.pickMessage(new int[]{183, 184}, new int[]{50, 50}), 30);
        this.sprites.removeElement(this.winSprite);
        this.selectedIndex = 0;
        this.wheelSpeed = 1024;
        this.ballAngle = GameScreen.randomBelow(360) << 8;
        this.ballSpeed = -2048;
        this.ballRadius = this.ballRadiusStart;
        this.state = 100;
    }

    /**
     * Refunds the stakes only during betting, since after a spin they have been settled.
     */
    public void restoreRouletteBets() {
        if (this.state == 100) {
            Resources.game.addMoney(sumArray(this.handBets));
        }
    }

    public void disposeRoulette() {
        TextRenderer.unload(1);
        GameWorld.baseSprites[25].release();
        GameWorld.baseSprites[25] = null;
        Resources.rouletteCells = null;
        Resources.redBlackChips = null;
        Resources.dozenOverlays = null;
        Resources.numberBarEnds = null;
        Resources.numberBarBody = null;
        Resources.crapsRightFrames = null;
        Resources.crapsLeftFrames = null;
        Resources.sideButton = null;
        Resources.rouletteBadge = null;
        Resources.ballMarkers = null;
        Resources.pipFont = null;
        this.winSprite = null;
        this.wheelPin = null;
        this.wheelHub = null;
        this.wheelCenter = null;
        this.ballSprite.sprite.release();
        this.ballSprite = null;
    }

    /**
     * Draws the board, then the wheel, the border, every actor and the slide label. While betting
     * it adds the stake label and the cursor on the selected tile's grid point, and draws the
     * history bar whenever it is out.
     */
    public void paintRoulette(Graphics graphics, int x, int y) {
        this.paintRouletteTable(graphics, x, y);
        this.paintWheel(graphics, x, y);
        int top = Resources.game.hudOffsetY / 2;
        Resources.leftBorder.drawTransformed(graphics, this.wheelX + this.wheelSize + x, top, 17);
        this.paintSprites(graphics, x, y);
        this.messageLabel.paint(graphics, CowCanvas.screenWidth / 2 + this.slideOffset, CowCanvas.screenHeight + 10);
        if (this.state == 100 && this.numberBarTarget == -1) {
            if (!this.messageSprite.flags[1] && Resources.game.overlayEvent == null) {
                this.statusText.render(graphics, 0, 0);
            }
            this.cursor.paint(graphics, this.originX + (GameData.shortGrid[this.selectedTile][1] + 1) * this.unitWidth / 2 + x,
                    this.originY + (GameData.shortGrid[this.selectedTile][0] + 1) * this.unitHeight / 2 + y);
        }
        if (this.numberBarY != -1) {
            this.paintHistory(graphics);
        }
    }

    /**
     * Draws the single-number tiles and the outside tiles up to 132 as double-framed cells from
     * shortGrid's half-unit positions. The zero cell is three units tall, tiles 124 to 126 span
     * four units and 127 to 132 span two. While betting, every number cell covered by the selected
     * tile, or the selected outside tile itself, is filled with the accent colour first.
     */
    public void paintRouletteTable(Graphics graphics, int x, int y) {
        for (int i = 0; i < GameData.shortGrid.length; ++i) {
            if ((GameData.shortGrid[i].length == 7 || GameData.shortGrid[i].length > 10) && i <= 132) {
                short row = GameData.shortGrid[i][0];
                short col = GameData.shortGrid[i][1];
                int cellX = this.originX + col * this.unitWidth / 2 + x;
                int cellY = this.originY + row * this.unitHeight / 2 + y;
                int cellW = this.unitWidth;
                int cellH = this.unitHeight;
                if (i == 0) {
                    cellY -= this.unitHeight;
                    cellH *= 3;
                } else if (i >= 124 && i <= 126) {
                    cellX -= 2 * this.unitWidth - this.unitWidth / 2;
                    cellW *= 4;
                } else if (i >= 127 && i <= 132) {
                    cellX -= this.unitWidth - this.unitWidth / 2;
                    cellW *= 2;
                }
                boolean highlighted = false;
                if (this.state == 100) {
                    if (GameData.shortGrid[i].length == 7) {
                        for (int j = 6; j < GameData.shortGrid[this.selectedTile].length; ++j) {
                            if (GameData.shortGrid[i][6] == GameData.shortGrid[this.selectedTile][j]) {
                                highlighted = true;
                                break;
                            }
                        }
                    } else if (this.selectedTile == i) {
                        highlighted = true;
                    }
                    if (highlighted) {
                        graphics.setColor(Resources.accentPalette[this.paletteIndex]);
                        graphics.fillRect(cellX, cellY, cellW, cellH);
                    }
                }
                graphics.setColor(Resources.colorPalette[this.paletteIndex]);
                this.drawDoubleRect(graphics, cellX, cellY, cellW, cellH);
                String label = null;
                boolean numeric = false;
                if (i == 0) {
                    label = "0";
                    numeric = true;
                } else if (GameData.shortGrid[i].length == 7) {
                    label = "" + GameData.shortGrid[i][6];
                    numeric = true;
                    boolean red = false;
                    for (int j = 6; j < GameData.shortGrid[129].length; ++j) {
                        if (GameData.shortGrid[129][j] == GameData.shortGrid[i][6]) {
                            red = true;
                            break;
                        }
                    }
                    Resources.redBlackChips[red ? 0 : 1].drawTransformed(graphics, cellX + cellW / 2, cellY + cellH / 2, 3);
                } else if (i != 129 && i != 130) {
                    if (i != 123 && i != 74 && i != 25) {
                        if (i == 128) {
                            label = "EVEN";
                        } else if (i == 131) {
                            label = "ODD";
                        } else if (i == 127) {
                            label = "1 to 18";
                        } else if (i == 132) {
                            label = "19 to 36";
                        } else if (i == 124) {
                            label = "1st 12";
                        } else if (i == 125) {
                            label = "2nd 12";
                        } else if (i == 126) {
                            label = "3rd 12";
                        }
                    } else {
                        label = "2to1";
                    }
                } else {
                    Resources.dozenOverlays[i == 129 ? 0 : 1].drawTransformed(graphics, cellX + cellW / 2, cellY + cellH / 2, 3);
                }
                if (label != null) {
                    if (numeric) {
                        GameWorld.drawNumber(graphics, Resources.rouletteCells, true, 0, label, cellX + cellW / 2, cellY + cellH / 2, 3);
                    } else {
                        TextRenderer.drawString(1, graphics, label, cellX + cellW / 2, cellY + cellH / 2, 3);
                    }
                }
            }
        }
    }

    /**
     * Draws the wheel unless the camera is past its right edge. After a full disc, the first
     * segment and every even-indexed one are painted over it, so odd segments keep the disc
     * colour. Sprites go on top, and while the ball is inside the inner limit a marker sits at the
     * mid-angle of every pocket with a bet.
     */
    public void paintWheel(Graphics graphics, int x, int y) {
        if (this.viewOffset[0] > this.wheelX + this.wheelSize) {
            return;
        }
        int rimColor = 657930;
        int redColor = 13174815;
        int greenColor = 759556;
        int discX = this.wheelX + this.wheelSize / 6;
        int discY = this.wheelY + this.wheelSize / 6;
        graphics.setColor(rimColor);
        graphics.fillArc(discX + x, discY + y, 2 * this.wheelSize / 3, 2 * this.wheelSize / 3, 0, 360);
        int hitSegment = -1;
        int angle = this.wheelAngle >> 8;
        for (int i = 0; i < 37; ++i) {
            if (i == 0) {
                graphics.setColor(greenColor);
            } else if (i % 2 == 0) {
                graphics.setColor(redColor);
            }
            byte span = GameData.wheelSegments[i];
            if (i == 0 || i % 2 == 0) {
                graphics.fillArc(discX + x, discY + y, 2 * this.wheelSize / 3, 2 * this.wheelSize / 3, angle, span);
            }
            if (hitSegment == -1 && this.ballAngle >> 8 >= angle && this.ballAngle >> 8 < angle + span) {
                hitSegment = i;
            }
            angle = this.wrapDegrees(angle + span);
        }
        this.wheelCenter.paint(graphics, this.wheelX + this.wheelSize / 2 + x, this.wheelY + this.wheelSize / 2 + y);
        this.wheelPin.paint(graphics, this.wheelX + this.wheelSize / 2 + x, this.wheelY + this.wheelSize / 2 + y);
        this.wheelHub.paint(graphics, this.wheelX + this.wheelSize / 2 + x, this.wheelY + this.wheelSize / 2 + y);
        if ((this.state == 1 || this.state == 0) && this.ballRadius <= this.ballRadiusLimit) {
            int markerAngle = this.wheelAngle >> 8;
            for (int i = 0; i < 37; ++i) {
                if (this.numberHighlights != null && this.numberHighlights[GameData.wheelNumbers[i]] > 0) {
                    boolean big = this.numberHighlights[GameData.wheelNumbers[i]] == 2;
                    int markX = this.wheelX + this.wheelSize / 2 + (fixedMultiply(this.wheelSize / 2 << 8, cos(markerAngle + GameData.wheelSegments[i] / 2)) >> 8);
                    int markY = this.wheelY + this.wheelSize / 2 + (fixedMultiply(this.wheelSize / 2 << 8, -sin(markerAngle + GameData.wheelSegments[i] / 2)) >> 8);
                    if (big) {
                        Resources.ballMarkers[0].drawTransformed(graphics, markX + x, markY + y, 3);
                    } else {
                        Resources.ballMarkers[1].drawTransformed(graphics, markX + x, markY + y, 3);
                    }
                }
                markerAngle += GameData.wheelSegments[i];
            }
        }
    }

    /**
     * Draws the history bar centred, top cap first, then one body row per recent number and the
     * bottom cap. Because the top is numberBarY minus the bar's full height, a numberBarY of 0
     * leaves the bar just above the screen.
     */
    public void paintHistory(Graphics graphics) {
        int centerX = CowCanvas.screenWidth / 2;
        int top = this.numberBarY - this.numberBarOffset;
        Resources.numberBarEnds[0].drawTransformed(graphics, centerX, top, 17);
        int rowY = top + Resources.numberBarEnds[0].height;
        for (int i = 0; i < 8; ++i) {
            Resources.numberBarBody.drawTransformed(graphics, centerX, rowY, 17);
            byte number = this.recentNumbers[i];
            if (number != -1) {
                boolean red = this.numberColor(number) == 1;
                GameWorld.drawNumber(graphics, red ? Resources.crapsLeftFrames : Resources.crapsRightFrames, false, 0, number + "", centerX,
                        rowY + 1, red ? 20 : 24);
            }
            rowY += Resources.numberBarBody.height;
        }
        Resources.numberBarEnds[1].drawTransformed(graphics, centerX, rowY, 17);
    }

    /**
     * Prepares the dice table. It loads dice and board art recoloured for the palette and sizes a
     * board of 22 by 17 units at origin (10, 40). The layout gets 86 entries: two fixed slots and
     * one pair for each of 41 tiles from animTable's whole-unit row and column, with tiles 6 to 11
     * and 12 to 17 nudged by part of a unit. The point marker starts off the numbers.
     */
    public void initCraps() {
        TextRenderer.load(1);
        GameWorld.baseSprites[26] = new Sprite(GameData.names[26]);
        this.die0Sprite = new Actor(6);
        this.die0Sprite.setSprite(26);
        this.die1Sprite = new Actor(6);
        this.die1Sprite.setSprite(26);
        this.textLabel = new Sprite(GameData.names[26]);
        Resources.chipStack = new ImageRegion(74);
        Resources.pushFrames = new ImageRegion(GameScreen.recolor(ResourceLoader.getResource(73), this.fontData), 0).splitColumns(6);
        Resources.pointNumbers = new ImageRegion(GameScreen.recolor(ResourceLoader.getResource(70), this.fontData), 0).splitColumns(4);
        Resources.buttonMark = new ImageRegion(GameScreen.recolor(ResourceLoader.getResource(77), this.fontData));
        Resources.vigBadge = new ImageRegion(GameScreen.recolor(ResourceLoader.getResource(69), this.fontData));
        Resources.crapsCornerMarks = new ImageRegion[2];
        Resources.crapsCornerMarks[0] = new ImageRegion(GameScreen.recolor(ResourceLoader.getResource(71), this.fontData));
        Resources.crapsCornerMarks[1] = new ImageRegion(GameScreen.recolor(ResourceLoader.getResource(72), this.fontData));
        Resources.crapsCross = new ImageRegion(GameScreen.recolor(ResourceLoader.getResource(68), this.fontData));
        Resources.crapsEdgeFrames = new ImageRegion[2];
        Resources.crapsEdgeFrames[0] = new ImageRegion(GameScreen.recolor(ResourceLoader.getResource(75), this.fontData));
        Resources.crapsEdgeFrames[1] = new ImageRegion(GameScreen.recolor(ResourceLoader.getResource(76), this.fontData));
        this.originX = 10;
        this.originY = 40;
        if (CowCanvas.screenWidth > 128) {
            this.unitWidth = 20;
            this.unitHeight = 14;
        } else {
            this.unitWidth = 15;
            this.unitHeight = 11;
        }
        this.boardWidth = 22 * this.unitWidth;
        this.boardHeight = 17 * this.unitHeight;
        this.tableWidth = this.originX + this.boardWidth + 2 * Resources.crapsEdgeFrames[1].width;
        this.viewHeight = 2 * this.originY + this.boardHeight;
        this.layout = new int[86];
        // Slot 0 (the pile) sits in tile 24's column just below tile 38's row; slot 1 is in the
        // same column one unit above the table.
        this.layout[0] = this.originX + GameData.animTable[24][1] * this.unitWidth;
        this.layout[1] = this.originY + (GameData.animTable[38][0] + 1) * this.unitHeight + this.unitHeight / 2;
        this.layout[2] = this.originX + GameData.animTable[24][1] * this.unitWidth;
        this.layout[3] = -this.unitHeight;
        for (int i = 4; i < this.layout.length; i += 2) {
            int tile = (i - 4) / 2;
            this.layout[i] = this.originX + GameData.animTable[tile][1] * this.unitWidth;
            this.layout[i + 1] = this.originY + GameData.animTable[tile][0] * this.unitHeight;
            if (tile >= 6 && tile <= 11) {
                this.layout[i] -= this.unitWidth / 2;
                this.layout[i + 1] -= this.unitWidth / 2;
            } else if (tile >= 12 && tile <= 17) {
                this.layout[i] += this.unitWidth / 3;
                this.layout[i + 1] += this.unitWidth / 3;
            }
        }
        this.selectedIndex = 0;
        this.pointMarker = new Actor(8);
        this.pointMarker.setSprite(26);
        this.pointMarker.sprite.setSequence(32, 1);
        this.pointMarker.setX(this.originX + 18 * this.unitWidth << 8);
        this.pointMarker.setY(this.originY + -1 * this.unitHeight << 8);
        this.sprites.addElement(this.pointMarker);
        this.handBets = new int[GameData.animTable.length];
        this.betSprites = new Hashtable();
        this.showStatus(this.pickMessage(new int[]{183, 184}, new int[]{50, 50}), 30);
        this.buttonRects = new int[]{this.originX + 5 * this.unitWidth, this.originY + 18 * this.unitHeight};
        this.markerPositions = new int[]{0, GameData.animTable[15][1] * this.unitWidth, this.unitHeight, 1, GameData.animTable[15][1] * this.unitWidth,
                (GameData.animTable[38][0] + 6) * this.unitHeight};
    }

    /**
     * Opens betting for the next roll: line results cleared, cursor updated, fresh result arrays
     * for 41 tiles and the label shown if the tile holds a stake. handBets is kept, since craps
     * stakes stay on the table between rolls.
     */
    public void startCrapsBetting() {
        this.passWon = false;
        this.dontPassWon = false;
        this.updateCursor(false);
        this.betAmounts = new int[41];
        this.lostAmounts = new int[41];
        this.statusText = GameWorld.createActor("$" + this.handBets[this.selectedTile], CowCanvas.screenWidth - 36 << 8, CowCanvas.screenHeight - 30 << 8,
                CowCanvas.screenWidth / 2 << 8, CowCanvas.screenHeight << 8, 1, 3, 0, -1);
        if (this.handBets[this.selectedTile] == 0) {
            this.statusText.flags[1] = false;
        }
        this.selectedIndex = 0;
        this.state = 100;
    }

    /**
     * Refunds every standing stake in any state.
     */
    public void restoreCrapsBets() {
        Resources.game.addMoney(sumArray(this.handBets));
    }

    public void disposeCraps() {
        TextRenderer.unload(1);
        GameWorld.baseSprites[26].release();
        GameWorld.baseSprites[26] = null;
        Resources.chipStack = null;
        Resources.pushFrames = null;
        Resources.pointNumbers = null;
        Resources.buttonMark = null;
        Resources.vigBadge = null;
        Resources.crapsCornerMarks = null;
        Resources.crapsCross = null;
        Resources.crapsEdgeFrames = null;
        this.die0Sprite = null;
        this.die1Sprite = null;
        this.pointMarker = null;
    }

    /**
     * Per-frame craps logic. State 0 tumbles and bounces the dice until both settle, 1 resolves
     * the roll, 2 pays, collects or moves bets one tile at a time, and 100 is betting. State 3, a
     * moving bet, returns to 2 when the stack lands.
     */
    public void updateCraps() {
        switch (this.state) {
            case 0: {
                Actor[] dice = {this.die0Sprite, this.die1Sprite};
                for (int i = 0; i < dice.length; ++i) {
                    // Settled dice slow by a tenth per frame, dice in the air by a hundredth.
                    if (dice[i].flags[1]) {
                        dice[i].speedX = 9 * dice[i].speedX / 10;
                        dice[i].speedY = 9 * dice[i].speedY / 10;
                    } else {
                        dice[i].speedX = 99 * dice[i].speedX / 100;
                        dice[i].speedY = 99 * dice[i].speedY / 100;
                    }
                    // A settled die counts states[1] down from 6 and calls land at zero; the roll
                    // is finished when both counters reach 0.
                    if (dice[i].flags[1]) {
                        if (dice[i].states[1] > 0) {
                            dice[i].states[1]--;
                            if (dice[i].states[1] == 0) {
                                dice[i].land();
                            }
                        }
                    } else {
                        // An airborne die changes its tumbling frame every frame and never takes
                        // the paired frame (face + 1 for an even face, face - 1 for an odd one).
                        dice[i].states[0]--;
                        if (dice[i].states[0] == 0) {
                            int face = dice[i].sprite.sequence;
                            int next;
                            // pick a tumbling frame that is not the pair of the current one
                            do {
                                next = GameScreen.randomBelow(12);
                            } while (face % 2 == 0 ? next == face + 1 : next == face - 1);
                            dice[i].sprite.setSequence(0 + next, 1);
                            dice[i].states[0] = 1;
                        }
                        // values[0] is height and values[1] vertical speed. On landing the speed
                        // reverses at a third: coming down at -1200 it leaves at 400, and the next
                        // landing near -400 gives 133. That is below 170, so the die settles on
                        // one of three resting frame sets for its value.
                        if (dice[i].values[0] <= 0) {
                            dice[i].values[0] = 0;
                            dice[i].values[1] = -dice[i].values[1] / 3;
                            if (Math.abs(dice[i].values[1]) < 170) {
                                dice[i].values[0] = 0;
                                dice[i].values[1] = 0;
                                dice[i].values[2] = 0;
                                int pose = GameScreen.randomBelow(3);
                                if (pose == 0) {
                                    dice[i].sprite.setSequence(18 + ((i == 0 ? this.die0Value : this.die1Value) - 1), 1);
                                } else if (pose == 1) {
                                    dice[i].sprite.setSequence(24 + ((i == 0 ? this.die0Value : this.die1Value) - 1), 1);
                                } else {
                                    dice[i].sprite.setSequence(12 + ((i == 0 ? this.die0Value : this.die1Value) - 1), 1);
                                }
                                dice[i].flags[1] = true;
                                continue;
                            }
                            CowCanvas.playSound(20);
                        }
                        dice[i].values[0] += dice[i].values[1];
                        dice[i].values[2] = -85;
                        dice[i].values[1] += dice[i].values[2];
                        // The right edge and the top bounce a die back at half speed, with a knock
                        // sound.
                        if (dice[i].posX > this.tableWidth - 20 << 8) {
                            dice[i].setX(this.tableWidth - 21 << 8);
                            dice[i].speedX = -dice[i].speedX / 2;
                            CowCanvas.playSound(20);
                        }
                        if (dice[i].posY < this.originX + 10 << 8) {
                            dice[i].setY(this.originX + 11 << 8);
                            dice[i].speedY = -dice[i].speedY / 2;
                            CowCanvas.playSound(20);
                        }
                    }
                }
                if (dice[0].states[1] == 0 && dice[1].states[1] == 0) {
                    GameScreen.clearInput();
                    if (this.pointNumber == -1 && this.isNatural()) {
                        this.showResult(this.pickMessage(new int[]{205, 206, 207}, new int[]{20, 20, 20}));
                    } else if (this.die0Value + this.die1Value == this.pointNumber) {
                        this.showResult(this.pickMessage(new int[]{217, 218, 219}, new int[]{20, 20, 20}));
                    } else if (this.pointNumber == -1 && this.isCraps()) {
                        this.showResult(this.pickMessage(new int[]{208, 209, 210}, new int[]{20, 20, 20}));
                    } else if (this.pointNumber != -1 && this.die0Value + this.die1Value == 7) {
                        this.showResult(this.pickMessage(new int[]{214, 215, 216}, new int[]{20, 20, 20}));
                    }
                    this.timer = 50;
                    this.state = 1;
                }
                break;
            }
            case 1: {
                if (!this.tick() && !GameScreen.isAnyActionPressed()) {
                    break;
                }
                this.timer = 0;
                this.hideMessage();
                int previousPoint = this.pointNumber;
                boolean comeOut = this.pointNumber == -1;
                int total = this.die0Value + this.die1Value;
                // On the come-out roll 7 or 11 wins the line, 2, 3 or 12 wins the opposite line,
                // and anything else becomes the point. Once a point is set, rolling it wins the
                // line and a 7 wins the opposite line, and either clears the point.
                if (comeOut) {
                    if (this.isNatural()) {
                        this.passWon = true;
                    } else if (this.isCraps()) {
                        this.dontPassWon = true;
                    } else {
                        this.pointNumber = total;
                    }
                } else if (total == this.pointNumber) {
                    this.pointNumber = -1;
                    this.passWon = true;
                } else if (total == 7) {
                    this.pointNumber = -1;
                    this.dontPassWon = true;
                }
                if (this.pointNumber != previousPoint) {
                    if (this.pointNumber != -1) {
                        this.showStatus(GameScreen.formatString(919, new String[]{this.pointNumber + ""}), 30);
                    }
                    if (this.pointNumber == -1) {
                        this.pointMarker.setX(this.originX + 18 * this.unitWidth << 8);
                        this.pointMarker.sprite.setSequence(31, 1);
                    } else {
                        // The marker moves two units per number: 4 goes to 6 units, 5 to 8 and 6
                        // to 10; 8 goes to 12, 9 to 14 and 10 to 16.
                        if (this.pointNumber <= 6) {
                            this.pointMarker.setX(this.originX + 6 * this.unitWidth + (this.pointNumber - 4) * 2 * this.unitWidth << 8);
                        } else {
                            this.pointMarker.setX(this.originX + 12 * this.unitWidth + (this.pointNumber - 8) * 2 * this.unitWidth << 8);
                        }
                        this.pointMarker.sprite.setSequence(30, 1);
                    }
                }
                // Starts from every stake and zeroes the ones this roll settles;
                // applyRemainingBets later makes it handBets.
                this.pendingBetsCopy = new int[41];
                for (int i = 0; i < 41; ++i) {
                    this.pendingBetsCopy[i] = this.handBets[i];
                }
                int wonStake = 0;
                // Wins are tested before losses, so a tile for which both rules match resolves as
                // a win. A ratio of {9, 1} on a stake of 10 earns 90 and payoutDue adds the 10.
                for (int i = 0; i < 41; ++i) {
                    if (this.handBets[i] > 0) {
                        if (this.isCrapsWin(i)) {
                            int[] ratio = this.getPayRatio(i, total);
                            this.betAmounts[i] = ratio[0] * this.handBets[i] / ratio[1];
                            wonStake += this.handBets[i];
                            if (this.isHardwayBet(i)) {
                                this.showResult(this.pickMessage(new int[]{211, 212, 213}, new int[]{20, 20, 20}));
                            }
                            this.pendingBetsCopy[i] = 0;
                        } else if (this.isCrapsLoss(i)) {
                            this.lostAmounts[i] += this.handBets[i];
                            this.pendingBetsCopy[i] = 0;
                        }
                    }
                }
                this.payoutDue = sumArray(this.betAmounts) + wonStake;
                this.sprites.removeElement(this.die0Sprite);
                this.sprites.removeElement(this.die1Sprite);
                this.cursorIndex = 0;
                this.state = 2;
                break;
            }
            case 2: {
                // An action key settles the rest of the roll at once.
                if (GameScreen.isAnyActionPressed()) {
                    this.finishCrapsRoll();
                    break;
                }
                // Each timer expiry scans from cursorIndex for the next tile with a stake: a
                // winner takes house chips, a loser sends its stake to slot 1, and a come or don't
                // come stake on a point total travels. After each transfer endCrapsTurn advances
                // cursorIndex and returns here; with nothing left the round ends and betting
                // reopens.
                if (this.tick()) {
                    this.focusChip = null;
                    boolean scheduled = false;
                    int total = this.die0Value + this.die1Value;
                    while (this.cursorIndex < 41) {
                        if (this.handBets[this.cursorIndex] > 0) {
                            if (this.isCrapsWin(this.cursorIndex)) {
                                this.scheduleAction(1, 2 + this.cursorIndex, this.betAmounts[this.cursorIndex], 10, 2);
                                scheduled = true;
                                break;
                            }
                            if (this.isCrapsLoss(this.cursorIndex)) {
                                this.scheduleAction(2 + this.cursorIndex, 1, this.handBets[this.cursorIndex], 10, 2);
                                this.handBets[this.cursorIndex] = 0;
                                scheduled = true;
                                break;
                            }
                            if (this.isPointNumber(total) && (this.cursorIndex == 35 || this.cursorIndex == 34)) {
                                // come / don't come bets travel to the rolled number
                                int target;
                                // Tile 35's stake moves to tile 12 to 14 for totals 4 to 6 or 15
                                // to 17 for 8 to 10, and tile 34's to 6 to 8 or 9 to 11; a come
                                // bet on a 9 moves to tile 16, which wins on 9.
                                if (this.cursorIndex == 35) {
                                    if (total <= 6) {
                                        target = 12 + (total - 4);
                                    } else {
                                        target = 15 + (total - 8);
                                    }
                                } else if (total <= 6) {
                                    target = 6 + (total - 4);
                                } else {
                                    target = 9 + (total - 8);
                                }
                                // The stack leaves betSprites and is flagged so collectChip
                                // re-files it under the new tile when it lands; the camera follows
                                // it meanwhile.
                                Actor stack = (Actor)this.betSprites.get(new Integer(this.cursorIndex));
                                this.betSprites.remove(new Integer(this.cursorIndex));
                                stack.flags[2] = true;
                                stack.values[2] = 2 + this.cursorIndex;
                                this.positionChip(stack, 2 + target, 0, 0, true);
                                this.sprites.addElement(stack);
                                this.focusChip = stack;
                                this.pendingBetsCopy[target] = this.pendingBetsCopy[this.cursorIndex];
                                this.pendingBetsCopy[this.cursorIndex] = 0;
                                scheduled = true;
                                this.state = 3;
                                break;
                            }
                        }
                        ++this.cursorIndex;
                    }
                    if (!scheduled) {
                        this.announceResult();
                        this.applyRemainingBets();
                        this.settle();
                        this.beginRound();
                    }
                }
                break;
            }
            case 100: {
                int previous = this.selectedTile;
                // Key codes 1, 8, 2 and 4 move to the neighbour stored in animTable columns 4 to
                // 7, and the cursor changes when the new tile cannot take a bet right now.
                if (GameScreen.isKeyRepeated(1)) {
                    this.selectedTile = GameData.animTable[this.selectedTile][4];
                } else if (GameScreen.isKeyRepeated(8)) {
                    this.selectedTile = GameData.animTable[this.selectedTile][5];
                } else if (GameScreen.isKeyRepeated(2)) {
                    this.selectedTile = GameData.animTable[this.selectedTile][6];
                } else if (GameScreen.isKeyRepeated(4)) {
                    this.selectedTile = GameData.animTable[this.selectedTile][7];
                }
                if (this.selectedTile != previous) {
                    this.updateCursor(false);
                    this.updateBetLabel();
                }
                if (!GameScreen.isKeyHeld(16) && !GameScreen.isKeyHeld(8192)) {
                    this.selectedIndex = this.minBetIndex;
                    this.rollTimer = 10;
                }
                // Placing is refused on tiles closed at this stage of the roll, but removing is
                // always allowed.
                if (GameScreen.isKeyRepeated(16) && this.isBetAllowed(this.selectedTile)) {
                    this.placeBet();
                    break;
                }
                if (GameScreen.isKeyRepeated(8192)) {
                    this.removeBet();
                    break;
                }
                // Key code 64 rolls even with no stake on the table.
                if (GameScreen.isKeyPressed(64)) {
                    this.rollDice();
                }
                break;
            }
        }
        if (this.state == 100 || this.state == 1) {
            GameWorld.hudFlags |= 0x2;
        }
    }

    /**
     * Checks one craps achievement by which tile won this roll: 29 is tile 38, 30 tile 35, 31 tile
     * 36, 32 any of tiles 25 to 30, and 33 tile 29. 34 to 37 are craps winnings of 100, 1000,
     * 10000 and 100000.
     */
    public boolean checkCrapsAchievement(int id) {
        switch (id) {
            case 29:
                return this.betAmounts[38] > 0;
            case 30:
                return this.betAmounts[35] > 0;
            case 31:
                return this.betAmounts[36] > 0;
            case 32:
                return this.betAmounts[29] > 0 || this.betAmounts[27] > 0 || this.betAmounts[25] > 0 || this.betAmounts[26] > 0 || this.betAmounts[28] > 0 || this.betAmounts[30] > 0;
            case 33:
                return this.betAmounts[29] > 0;
            case 34:
                return Resources.game.winLossTotals[6] >= 100;
            case 35:
                return Resources.game.winLossTotals[6] >= 1000;
            case 36:
                return Resources.game.winLossTotals[6] >= 10000;
            case 37:
                return Resources.game.winLossTotals[6] >= 100000;
            default:
                return false;
        }
    }

    public Actor getBetStack(int slot) {
        return (Actor)this.betSprites.get(new Integer(slot));
    }

    /**
     * Settles the rest of the roll at once: chips in flight dropped, settled stakes cleared, the
     * pile redrawn, the round booked and betting reopened. It returns false so handleInput does
     * not also call endCrapsTurn.
     */
    public boolean finishCrapsRoll() {
        this.timer = 0;
        this.announceResult();
        this.clearPayouts(false);
        int total = this.die0Value + this.die1Value;
        // A come or don't come bet that the scan has not moved yet goes to the tile of the number.
        for (int slot = 34; slot <= 35; ++slot) {
            if (this.pendingBetsCopy[slot] > 0 && this.isPointNumber(total)) {
                int target = (slot == 35 ? 12 : 6) + total - (total <= 6 ? 4 : 5);
                Actor stack = (Actor)this.betSprites.remove(new Integer(slot));
                stack.setX(this.layout[2 * (target + 2)] << 8);
                stack.setY(this.layout[2 * (target + 2) + 1] << 8);
                this.betSprites.put(new Integer(target), stack);
                this.pendingBetsCopy[target] = this.pendingBetsCopy[slot];
                this.pendingBetsCopy[slot] = 0;
            }
        }
        this.applyRemainingBets();
        this.distributeChips(this.chipSprites, Resources.game.money);
        this.settle();
        this.beginRound();
        return false;
    }

    /**
     * cursorIndex always moves on, so a tile is never scheduled twice in one roll.
     */
    public void endCrapsTurn() {
        if (this.pendingAction != 0) {
            this.state = this.nextState;
        }
        ++this.cursorIndex;
    }

    /**
     * Removes the stacks of every tile settled this roll, then keeps the surviving stakes by
     * making the copy the live array; it relies on pendingBetsCopy from state 1.
     */
    public void applyRemainingBets() {
        for (int i = 0; i < 41; ++i) {
            if (this.pendingBetsCopy[i] == 0) {
                Integer key = new Integer(i);
                Actor stack = (Actor)this.betSprites.get(key);
                if (stack != null) {
                    this.sprites.removeElement(stack);
                    this.betSprites.remove(key);
                }
            }
        }
        this.handBets = this.pendingBetsCopy;
    }

    /**
     * Shows cursor sequence 5 over a tile that cannot take a bet and 4 otherwise; true forces 4
     * while the reel panel is open.
     */
    public void updateCursor(boolean forceAllowed) {
        if (!forceAllowed && !this.isBetAllowed(this.selectedTile)) {
            if (this.cursor.sequence != 5) {
                this.cursor.setSequence(5, 0);
            }
        } else if (this.cursor.sequence != 4) {
            this.cursor.setSequence(4, 0);
        }
    }

    public void updateBetLabel() {
        if (this.handBets[this.selectedTile] == 0) {
            this.statusText.flags[1] = false;
        } else {
            this.statusText.setDialogue("$" + GameScreen.formatWithCommas(this.handBets[this.selectedTile]), 2);
        }
    }

    /**
     * Whether a tile wins on this roll. Tiles 38 and 37 follow the line results. Tile 24 wins on
     * 7, 25 to 30 on a specific pair of doubles, 31 on 3, 32 on 11 and 33 on 2, 3 or 12. Tiles 0
     * to 11 win on 7, 12 to 17 and 18 to 23 on 4, 5, 6, 8, 9 and 10 in order, and 36 on 2, 3, 4,
     * 9, 10, 11 or 12. Tile 35 wins on 7 or 11, 34 on 2, 3 or 12, and 39 and 40 on 6 and 8.
     */
    public boolean isCrapsWin(int slot) {
        int total = this.die0Value + this.die1Value;
        if (slot == 38) {
            return this.passWon;
        }
        if (slot == 37) {
            return this.dontPassWon;
        }
        if (slot == 24) {
            return total == 7;
        }
        if (slot == 27) {
            return this.isHardway(2);
        }
        if (slot == 28) {
            return this.isHardway(5);
        }
        if (slot == 25) {
            return this.isHardway(3);
        }
        if (slot == 26) {
            return this.isHardway(4);
        }
        if (slot == 29) {
            return this.isHardway(1);
        }
        if (slot == 30) {
            return this.isHardway(6);
        }
        if (slot == 31) {
            return total == 3;
        }
        if (slot == 32) {
            return total == 11;
        }
        if (slot == 33) {
            return this.isCraps();
        }
        if (slot >= 0 && slot <= 11) {
            return total == 7;
        }
        if (slot == 12 || slot == 18) {
            return total == 4;
        }
        if (slot == 13 || slot == 19) {
            return total == 5;
        }
        if (slot == 14 || slot == 20) {
            return total == 6;
        }
        if (slot == 15 || slot == 21) {
            return total == 8;
        }
        if (slot == 16 || slot == 22) {
            return total == 9;
        }
        if (slot == 17 || slot == 23) {
            return total == 10;
        }
        if (slot == 36) {
            return total == 2 || total == 3 || total == 4 || total == 9 || total == 10 || total == 11 || total == 12;
        }
        if (slot == 35) {
            return this.isNatural();
        }
        if (slot == 34) {
            return this.isCraps();
        }
        if (slot == 39) {
            return total == 6;
        }
        if (slot == 40) {
            return total == 8;
        }
        return false;
    }

    /**
     * Whether a tile loses on this roll; only called when isCrapsWin is false. One-roll tiles lose
     * on any roll they do not win. Doubles tiles 25 to 28 lose on 7 or the same total made without
     * the pair. Tiles 0 to 11 lose on 7 or their paired number, 12 to 23, 39 and 40 on 7, and 35
     * and 34 on the opposite outcome.
     */
    public boolean isCrapsLoss(int slot) {
        int total = this.die0Value + this.die1Value;
        if (this.isOneRollBet(slot)) {
            return true;
        }
        if (slot == 38) {
            return this.dontPassWon;
        }
        if (slot == 37) {
            return this.passWon;
        }
        if (slot == 27) {
            return total == 7 || total == 4 && !this.isHardway(2);
        }
        if (slot == 25) {
            return total == 7 || total == 6 && !this.isHardway(3);
        }
        if (slot == 26) {
            return total == 7 || total == 8 && !this.isHardway(4);
        }
        if (slot == 28) {
            return total == 7 || total == 10 && !this.isHardway(5);
        }
        if (slot == 0 || slot == 6) {
            return total == 7 || total == 4;
        }
        if (slot == 1 || slot == 7) {
            return total == 7 || total == 5;
        }
        if (slot == 2 || slot == 8) {
            return total == 7 || total == 6;
        }
        if (slot == 3 || slot == 9) {
            return total == 7 || total == 8;
        }
        if (slot == 4 || slot == 10) {
            return total == 7 || total == 9;
        }
        if (slot == 5 || slot == 11) {
            return total == 7 || total == 10;
        }
        if (slot >= 12 && slot <= 23 || slot == 39 || slot == 40) {
            return total == 7;
        }
        if (slot == 35) {
            return this.isCraps();
        }
        if (slot == 34) {
            return this.isNatural();
        }
        return false;
    }

    /**
     * Returns {numerator, denominator} from animTable columns 9 and 10; tile 36 on a 2 or 12 uses
     * columns 11 and 12 instead.
     */
    public int[] getPayRatio(int slot, int total) {
        if (slot == 36 && (total == 2 || total == 12)) {
            return new int[]{GameData.animTable[slot][11], GameData.animTable[slot][12]};
        }
        return new int[]{GameData.animTable[slot][9], GameData.animTable[slot][10]};
    }

    public boolean isHardway(int face) {
        return this.die0Value == face && this.die1Value == face;
    }

    public boolean isNatural() {
        int total = this.die0Value + this.die1Value;
        return total == 7 || total == 11;
    }

    public boolean isCraps() {
        int total = this.die0Value + this.die1Value;
        return total == 2 || total == 3 || total == 12;
    }

    public boolean isHardwayBet(int slot) {
        return slot >= 25 && slot <= 30;
    }

    public boolean isPointNumber(int total) {
        return total == 4 || total == 5 || total == 6 || total == 8 || total == 9 || total == 10;
    }

    /**
     * Roulette tiles are always open. On the come-out roll only the line, tile 36, tiles 24 to 33,
     * 0 to 5 and 18 to 23 are open; once a point is set everything except the two line tiles is
     * open.
     */
    public boolean isBetAllowed(int slot) {
        if (this.tableType == 1) {
            return true;
        }
        if (this.pointNumber == -1) {
            return slot == 38 || slot == 37 || slot == 36 || slot >= 24 && slot <= 33 || slot >= 0 && slot <= 5
                    || slot >= 18 && slot <= 23;
        }
        return slot != 38 && slot != 37;
    }

    public boolean isOneRollBet(int slot) {
        return slot == 29 || slot == 30 || slot == 31 || slot == 32 || slot == 36 || slot == 24 || slot == 33;
    }

    /**
     * Starts a roll. It lands chips in flight and takes the values from the reels if preset;
     * otherwise it picks them at random and costs 5 health when stakes are down. Both dice launch
     * from the left edge at mid height, moving right at 16 to 19 pixels a frame with opposite
     * accelerations and vertical drifts, rising at 4 to 5 pixels a frame from a random height.
     */
    public void rollDice() {
        GameScreen.clearInput();
        this.clearPayouts(true);
        if (this.presetDie0 != -1) {
            this.die0Value = GameData.presetValues[this.tableType][this.presetDie0];
            this.die1Value = GameData.presetValues[this.tableType][this.presetDie1];
            this.presetDie0 = -1;
            this.presetDie1 = -1;
        } else {
            this.die0Value = 1 + GameScreen.randomBelow(6);
            this.die1Value = 1 + GameScreen.randomBelow(6);
            if (sumArray(this.handBets) > 0) {
                Resources.game.adjustHealth(-5);
            }
        }
        Actor[] dice = {this.die0Sprite, this.die1Sprite};
        for (int i = 0; i < dice.length; ++i) {
            dice[i].setX(0);
            dice[i].setY(this.viewHeight / 2 << 8);
            dice[i].speedX = 4096 + GameScreen.randomBelow(768);
            if (i == 0) {
                dice[i].setAccelX(-1280);
                dice[i].speedY = -(85 + GameScreen.randomBelow(256));
            } else {
                dice[i].setAccelX(1280);
                dice[i].speedY = 85 + GameScreen.randomBelow(256);
            }
            dice[i].values[0] = 768 + GameScreen.randomBelow(256);
            dice[i].values[1] = 1024 + GameScreen.randomBelow(256);
            dice[i].flags[1] = false;
            dice[i].states[1] = 6;
            dice[i].states[0] = 1;
            dice[i].sprite.setSequence(0 + GameScreen.randomBelow(12), 1);
        }
        this.sprites.addElement(this.die0Sprite);
        this.sprites.addElement(this.die1Sprite);
        this.state = 0;
    }

    /**
     * Draws the board, the right-hand edge strip repeated down to the screen bottom, the border,
     * every actor and the slide label, then the cursor at the point paintCrapsTable just recorded
     * and the stake label during betting.
     */
    public void paintCraps(Graphics graphics, int x, int y) {
        this.paintCrapsTable(graphics, x, y);
        Resources.crapsEdgeFrames[0].drawTransformed(graphics, this.tableWidth + x, y, 24);
        for (int rowY = Resources.crapsEdgeFrames[0].height - 3; rowY + y < CowCanvas.screenHeight; rowY += Resources.crapsEdgeFrames[1].height) {
            Resources.crapsEdgeFrames[1].drawTransformed(graphics, this.tableWidth + x, rowY + y, 24);
        }
        Resources.leftBorder.drawTransformed(graphics, this.originX + GameData.animTable[24][1] * this.unitWidth + x, y, 17);
        this.paintSprites(graphics, x, y);
        this.messageLabel.paint(graphics, CowCanvas.screenWidth / 2 + this.slideOffset, CowCanvas.screenHeight + 10);
        if (GameScreen.screenState == 100 && this.state == 100) {
            this.cursor.paint(graphics, this.betX, this.betY);
        }
        if (!this.messageSprite.flags[1] && Resources.game.overlayEvent == null && this.state == 100) {
            this.statusText.render(graphics, 0, 0);
        }
    }

    /**
     * Draws every animTable tile from its centre, width and height in units, labels it by the kind
     * in column 8, and records the selected tile's centre for the cursor. Then it draws the fixed
     * two-pixel grid lines, the corner marks and the badge. Narrow screens shift the last marks by
     * a pixel or two.
     */
    public void paintCrapsTable(Graphics graphics, int x, int y) {
        for (int i = 0; i < GameData.animTable.length; ++i) {
            short kind = GameData.animTable[i][8];
            int cellW = GameData.animTable[i][3] * this.unitWidth;
            int cellH = GameData.animTable[i][2] * this.unitHeight;
            short row = GameData.animTable[i][0];
            short col = GameData.animTable[i][1];
            int cellX = this.originX + col * this.unitWidth - cellW / 2 + x;
            int cellY = this.originY + row * this.unitHeight - cellH / 2 + y;
            if (kind == 35) {
                cellY -= 7;
            } else if (kind == 34) {
                cellY -= 7;
            }
            int centerX = cellX + cellW / 2;
            int centerY = cellY + cellH / 2;
            if (cellW > 0) {
                graphics.setColor(Resources.colorPalette[this.paletteIndex]);
                this.drawDoubleRect(graphics, cellX, cellY, cellW, cellH);
            }
            if (kind >= 12 && kind <= 14) {
                TextRenderer.drawString(1, graphics, "" + (kind - 12 + 4), centerX, centerY, 3);
            } else if (kind >= 15 && kind <= 17) {
                TextRenderer.drawString(1, graphics, "" + (kind - 15 + 8), centerX, centerY, 3);
            } else if (kind == 24) {
                TextRenderer.drawString(1, graphics, "SEVEN", centerX, cellY + 2, 17);
                TextRenderer.drawString(1, graphics, "4-1", centerX, cellY + cellH - 2, 65);
            } else if (kind == 33) {
                TextRenderer.drawString(1, graphics, "Any Craps", centerX, cellY + 2, 17);
                TextRenderer.drawString(1, graphics, "4-1", centerX, cellY + cellH - 2, 65);
            } else if (kind == 37) {
                TextRenderer.drawString(1, graphics, "Don't Pass Bar", centerX - 30, centerY, 3);
                this.drawDicePair(graphics, centerX + 40, centerY - Resources.pushFrames[0].height / 2 - 2, 6, 6);
            } else if (kind == 38) {
                TextRenderer.drawString(1, graphics, "PASS LINE", centerX, centerY, 3);
            } else if (kind == 25) {
                this.drawDicePair(graphics, centerX, cellY + 2, 3, 3);
                TextRenderer.drawString(1, graphics, "9-1", centerX, cellY + cellH - 2, 65);
            } else if (kind == 26) {
                this.drawDicePair(graphics, centerX, cellY + 2, 4, 4);
                TextRenderer.drawString(1, graphics, "9-1", centerX, cellY + cellH - 2, 65);
            } else if (kind == 27) {
                this.drawDicePair(graphics, centerX, cellY + 2, 2, 2);
                TextRenderer.drawString(1, graphics, "7-1", centerX, cellY + cellH - 2, 65);
            } else if (kind == 28) {
                this.drawDicePair(graphics, centerX, cellY + 2, 5, 5);
                TextRenderer.drawString(1, graphics, "7-1", centerX, cellY + cellH - 2, 65);
            } else if (kind == 29) {
                this.drawDicePair(graphics, centerX, cellY + 2, 1, 1);
                TextRenderer.drawString(1, graphics, "30-1", centerX, cellY + cellH - 2, 65);
            } else if (kind == 30) {
                this.drawDicePair(graphics, centerX, cellY + 2, 6, 6);
                TextRenderer.drawString(1, graphics, "30-1", centerX, cellY + cellH - 2, 65);
            } else if (kind == 31) {
                this.drawDicePair(graphics, centerX, cellY + 2, 1, 2);
                TextRenderer.drawString(1, graphics, "15-1", centerX, cellY + cellH - 2, 65);
            } else if (kind == 32) {
                this.drawDicePair(graphics, centerX, cellY + 2, 6, 5);
                TextRenderer.drawString(1, graphics, "15-1", centerX, cellY + cellH - 2, 65);
            } else if (kind == 35) {
                int markX = centerX - 2 * (Resources.pointNumbers[0].width + 2);
                for (int j = 0; j < Resources.pointNumbers.length; ++j) {
                    Resources.pointNumbers[j].drawTransformed(graphics, markX, centerY, 6);
                    markX += Resources.pointNumbers[0].width + 2;
                }
            } else if (kind == 36) {
                Resources.buttonMark.drawTransformed(graphics, centerX - 30, centerY, 3);
                for (int j = 0; j < GameData.hornOffsets.length / 2; ++j) {
                    int textX = centerX - 30 + GameData.hornOffsets[2 * j];
                    int textY = centerY + GameData.hornOffsets[2 * j + 1];
                    TextRenderer.drawString(1, graphics, "" + GameData.hornNumbers[j], textX, textY, 3);
                    if (j == 0 || j == GameData.hornOffsets.length / 2 - 1) {
                        if (CowCanvas.screenWidth > 128) {
                            Resources.crapsCross.drawTransformed(graphics, textX, textY - 5, 3);
                        } else {
                            Resources.crapsCross.drawTransformed(graphics, textX, textY - 2, 3);
                        }
                    }
                }
            } else if (kind == 34) {
                TextRenderer.drawString(1, graphics, "Don't", centerX, centerY - 10, 65);
                TextRenderer.drawString(1, graphics, "come", centerX, centerY - 5, 3);
                TextRenderer.drawString(1, graphics, "bar", centerX, centerY, 17);
                this.drawDicePair(graphics, centerX, centerY + 15, 6, 6);
            } else if (kind >= 18 && kind <= 23) {
                TextRenderer.drawString(1, graphics, "Win", centerX, centerY, 3);
            } else if (kind >= 0 && kind <= 5) {
                TextRenderer.drawString(1, graphics, "Lose", centerX, centerY, 3);
            }
            if (this.state == 100 && i == this.selectedTile) {
                this.betX = centerX;
                this.betY = centerY;
            }
        }
        graphics.setColor(Resources.colorPalette[this.paletteIndex]);
        this.drawGridLine(graphics, 9, 5, 16, 5, x, y);
        this.drawGridLine(graphics, 12, 5, 12, 15, x, y);
        this.drawGridLine(graphics, 14, 5, 14, 17, x, y);
        this.drawGridLine(graphics, 16, 5, 16, 19, x, y);
        this.drawGridLine(graphics, 9, 17, 10, 17, x, y);
        this.drawGridLine(graphics, 9, 19, 12, 19, x, y);
        this.drawGridLine(graphics, 12, 15, 14, 15, x, y);
        this.drawGridLine(graphics, 2, 19, 2, 21, x, y);
        this.drawGridLine(graphics, 2, 21, 14, 21, x, y);
        Resources.crapsCornerMarks[0].drawTransformed(graphics, this.originX + 15 * this.unitWidth + x, this.originY + 12 * this.unitHeight + 1 + y, 36);
        Resources.crapsCornerMarks[0].drawTransformed(graphics, this.originX + 17 * this.unitWidth + x, this.originY + 14 * this.unitHeight + 1 + y, 36);
        Resources.crapsCornerMarks[0].drawTransformed(graphics, this.originX + 19 * this.unitWidth + x, this.originY + 16 * this.unitHeight + 1 + y, 36);
        if (CowCanvas.screenWidth <= 128) {
            ++x;
        }
        Resources.crapsCornerMarks[1].drawTransformed(graphics, this.originX + 17 * this.unitWidth + x, this.originY + 10 * this.unitHeight + y, 24);
        Resources.crapsCornerMarks[1].drawTransformed(graphics, this.originX + 19 * this.unitWidth + x, this.originY + 12 * this.unitHeight + y, 24);
        Resources.crapsCornerMarks[1].drawTransformed(graphics, this.originX + 21 * this.unitWidth + x, this.originY + 14 * this.unitHeight + y, 24);
        if (CowCanvas.screenWidth <= 128) {
            x += 2;
            y += 3;
        }
        Resources.vigBadge.draw(graphics, this.originX + 16 * this.unitWidth - 1 + x, this.originY + 10 * this.unitHeight + 4 + y);
    }

    // draws a two pixel wide table line between two grid points
    public void drawGridLine(Graphics graphics, int rowA, int colA, int rowB, int colB, int offsetX, int offsetY) {
        // Equal rows give a horizontal line and anything else a vertical one, each drawn twice one
        // pixel apart; drawGridLine(9, 5, 16, 5) runs down column 5 from row 9 to row 16.
        if (rowA == rowB) {
            graphics.drawLine(this.originX + colA * this.unitWidth + offsetX, this.originY + rowA * this.unitHeight - 1 + offsetY,
                    this.originX + colB * this.unitWidth + offsetX, this.originY + rowB * this.unitHeight - 1 + offsetY);
            graphics.drawLine(this.originX + colA * this.unitWidth + offsetX, this.originY + rowA * this.unitHeight + offsetY,
                    this.originX + colB * this.unitWidth + offsetX, this.originY + rowB * this.unitHeight + offsetY);
        } else {
            graphics.drawLine(this.originX + colA * this.unitWidth - 1 + offsetX, this.originY + rowA * this.unitHeight + offsetY,
                    this.originX + colB * this.unitWidth - 1 + offsetX, this.originY + rowB * this.unitHeight + offsetY);
            graphics.drawLine(this.originX + colA * this.unitWidth + offsetX, this.originY + rowA * this.unitHeight + offsetY,
                    this.originX + colB * this.unitWidth + offsetX, this.originY + rowB * this.unitHeight + offsetY);
        }
    }

    /**
     * The inner rectangle covers exactly width by height and the outer one is one pixel larger on
     * every side, giving a two-pixel border.
     */
    public void drawDoubleRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
    }

    /**
     * Draws two die faces numbered 1 to 6 side by side, one pixel apart, the pair starting one
     * face width left of x.
     */
    public void drawDicePair(Graphics graphics, int x, int y, int first, int second) {
        int left = x - Resources.pushFrames[0].width;
        Resources.pushFrames[first - 1].draw(graphics, left, y);
        Resources.pushFrames[second - 1].draw(graphics, left + Resources.pushFrames[0].width + 1, y);
    }

    // fills a sine table scaled by 256 by stepping a rotation incrementally
    public static void buildSineTable() {
        // radius is 360 * 10000 / 2 / 31415 = 57, and the cosine accumulator starts at 256 * 57.
        // Step 0 stores 0 and raises the sine accumulator by 256, so step 1 stores 256 / 57 = 4,
        // and so on up to about 256 at 90.
        int scale = 256;
        halfCircle = fullCircle >> 1;
        quarterCircle = halfCircle >> 1;
        eighthCircle = quarterCircle >> 1;
        sinMask = fullCircle - 1;
        sineTable = new int[fullCircle];
        int radius = fullCircle * 10000 / 2 / 31415;
        int cosAcc = scale * radius;
        int sinAcc = 0;
        for (int i = 0; i <= quarterCircle; ++i) {
            int value = sinAcc / radius;
            sineTable[i] = value;
            cosAcc -= value;
            sinAcc += cosAcc / radius;
        }
        // Degrees 91 to 180 mirror 89 down to 0, and 181 to 359 are the negatives of 1 to 179.
        for (int i = 1; i <= quarterCircle; ++i) {
            sineTable[i + quarterCircle] = sineTable[quarterCircle - i];
        }
        for (int i = 1; i < halfCircle; ++i) {
            sineTable[i + halfCircle] = -sineTable[i];
        }
    }

    /**
     * Takes whole degrees, negative or above 360, and returns the sine scaled by 256; the table
     * must already be built.
     */
    public static int sin(int degrees) {
        while (degrees < 0) {
            degrees += 360;
        }
        int index = degrees % 360;
        return sineTable[index];
    }

    /**
     * Reads the table 90 degrees ahead, so cos(0) returns the sine value stored for 90, about 256.
     */
    public static int cos(int degrees) {
        while (degrees < 0) {
            degrees += 360;
        }
        int index = (degrees + quarterCircle) % 360;
        return sineTable[index];
    }

    // multiplies two 24.8 fixed point values
    public static int fixedMultiply(int a, int b) {
        // Splits each magnitude into whole (above bit 8) and fraction (low 8 bits) and sums the
        // four partial products, so the full product never has to fit before the shift. 1.5 times
        // 2.0 is 384 times 512: 512 + 256 + 0 + 0 = 768, which is 3.0. The sign is applied
        // afterwards, and a zero factor returns 0 at once.
        if (a != 0 && b != 0) {
            boolean negA = false;
            boolean negB = false;
            if (a < 0) {
                negA = true;
                a = -a;
            }
            if (b < 0) {
                negB = true;
                b = -b;
            }
            int result = ((a >> 8) * (b >> 8) << 8) + (a & 0xff) * (b >> 8) + (a >> 8) * (b & 0xff)
                    + ((a & 0xff) * (b & 0xff) >> 8);
            if (negA ^ negB) {
                result = -result;
            }
            return result;
        }
        return 0;
    }

    /**
     * Wraps an 8.8 angle into [0, 92160), one full turn.
     */
    public int wrapAngle(int angle) {
        if (angle < 0) {
            while (angle < 0) {
                angle += 92160;
            }
            return angle;
        }
        if (angle >= 92160) {
            return angle % 92160;
        }
        return angle;
    }

    /**
     * wrapDegrees(370) shifts to 94720, wraps to 2560 and returns 10.
     */
    public int wrapDegrees(int degrees) {
        return this.wrapAngle(degrees << 8) >> 8;
    }

    /**
     * Opens the reel panel from betting when health is below 80; at 80 or more only a message
     * shows. Reel speed is 5 plus a fifth of min(health / 2 + 100 * cashOutTotal / 3000, 100):
     * health 40 with a possible 600 payout gives 20 + 20 = 40, which is 8 on top of 5, so 13. A
     * quarter of the time a message also appears.
     */
    public void openInsurance() {
        if (Resources.game.health >= 80) {
            GameWorld.instance.showMessage(GameScreen.getString(189));
        } else {
            this.panelY = CowCanvas.screenHeight + 150;
            this.panelTargetY = CowCanvas.screenHeight - 24;
            this.savedPointer = this.cursor.sequence;
            this.setupReels();
            this.spinSpeed = 5 + Math.min(Resources.game.health / 2 + 100 * this.cashOutTotal() / 3000, 100) * 20 / 100;
            if (GameScreen.randomBelow(100) < 25) {
                this.showMessage(GameScreen.getString(188), 30);
            }
            this.updateCursor(true);
            this.phase = 0;
            this.savedState = this.state;
            this.state = 103;
        }
    }

    /**
     * Sends the panel back down; updateReelPanel restores the saved state once it is out of sight.
     */
    public void closeReels() {
        this.panelTargetY = CowCanvas.screenHeight + 150;
        this.cursor.setSequence(this.savedPointer, 0);
        this.phase = 2;
        this.updateCursor(false);
    }

    /**
     * Fills three reels with shuffled strips. The card table gets ten ranks per reel and the dice
     * table the faces 0 to 5 twice. The wheel table gets a colour reel of ten 0s, ten 1s and one
     * 2, and a reel of all 37 numbers. The third reel is always 0, 0, 0, 1, 1, 2 for the bonus,
     * and every reel starts at a random pixel position.
     */
    public void setupReels() {
        this.reelStrips = new byte[3][];
        this.reelPositions = new short[3];
        this.reelLocks = new short[]{-1, -1, -1};
        this.reelsStopped = 0;
        this.reelWidth = 42;
        this.reelHeight = 79;
        this.reelTop = 92;
        this.reelStep = this.reelHeight / 2;
        if (this.tableType == 2) {
            for (int i = 0; i < 2; ++i) {
                this.reelStrips[i] = this.shuffleBytes(new byte[]{0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5});
            }
        } else if (this.tableType == 0) {
            for (int i = 0; i < 2; ++i) {
                this.reelStrips[i] = this.shuffleBytes(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
            }
        } else if (this.tableType == 1) {
            this.reelStrips[0] = this.shuffleBytes(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2});
            this.reelStrips[1] = this.shuffleBytes(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
                    24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36});
        }
        this.reelStrips[2] = this.shuffleBytes(new byte[]{0, 0, 0, 1, 1, 2});
        for (int i = 0; i < 3; ++i) {
            this.reelPositions[i] = (short)GameScreen.randomBelow(this.reelStrips[i].length * this.reelStep);
        }
    }

    /**
     * Returns a random permutation of values, drawing each element once from a shrinking pool; the
     * input array is left unchanged.
     */
    public byte[] shuffleBytes(byte[] values) {
        Vector pool = new Vector();
        for (int i = 0; i < values.length; ++i) {
            pool.addElement(new Byte(values[i]));
        }
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; ++i) {
            int pick = GameScreen.randomBelow(pool.size());
            byte value = ((Byte)pool.elementAt(pick)).byteValue();
            pool.removeElementAt(pick);
            result[i] = value;
        }
        return result;
    }

    /**
     * Per-frame reel panel logic. The panel eases toward its target; arriving in phase 0 starts
     * phase 1, and arriving in phase 2 restores the saved state and, if any reel was stopped,
     * deals, spins or rolls with the chosen results. In phase 1 free reels scroll, stopped ones
     * creep into place, and each action key stops the next reel. After the third, the results are
     * stored and the panel closes 20 frames later.
     */
    public void updateReelPanel() {
        if (this.panelY != this.panelTargetY) {
            this.panelY += (this.panelTargetY - this.panelY) / 2;
            if (Math.abs(this.panelY - this.panelTargetY) <= 2) {
                this.panelY = this.panelTargetY;
                if (this.phase == 2) {
                    this.state = this.savedState;
                    this.savedState = -1;
                    if (this.reelsStopped > 0) {
                        if (this.tableType == 0) {
                            this.startDeal();
                        } else if (this.tableType == 1) {
                            this.spinWheel();
                        } else if (this.tableType == 2) {
                            this.rollDice();
                        }
                    }
                } else if (this.phase == 0) {
                    GameScreen.clearInput();
                    this.phase = 1;
                    if (this.tableType == 0) {
                        Resources.game.showHint(9);
                    } else if (this.tableType == 1) {
                        Resources.game.showHint(10);
                    } else {
                        Resources.game.showHint(11);
                    }
                }
            }
        }
        // Key code 128 backs out, but only before the first reel has stopped.
        if (this.phase == 1 && this.reelsStopped == 0 && GameScreen.isKeyPressed(128)) {
            this.closeReels();
        }
        if (this.phase == 1) {
            for (int i = 0; i < this.reelPositions.length; ++i) {
                if (this.reelLocks[i] != -1) {
                    // A locked reel moves one pixel a frame until it sits exactly on its symbol's
                    // centre.
                    if (this.reelPositions[i] != this.reelLocks[i]) {
                        this.reelPositions[i]++;
                    }
                } else {
                    this.reelPositions[i] -= GameScreen.randomAround(this.spinSpeed);
                }
                // Positions run from 0 to length * reelStep and wrap from below.
                if (this.reelPositions[i] < 0) {
                    this.reelPositions[i] += (short)(this.reelStrips[i].length * this.reelStep);
                }
            }
            if (this.delayTicks > 0) {
                --this.delayTicks;
                if (this.delayTicks == 0) {
                    this.closeReels();
                }
            } else if (GameScreen.isAnyActionPressed()) {
                // With reelStep 39, position 100 is symbol 2, locked at 2 * 39 + 19 = 97 and set
                // to 92, so it creeps 5 frames into place. 92 / 39 is still 2, so the symbol read
                // later is the same.
                int symbol = this.reelPositions[this.reelsStopped] / this.reelStep;
                this.reelLocks[this.reelsStopped] = (short)(symbol * this.reelStep + this.reelStep / 2);
                this.reelPositions[this.reelsStopped] = (short)(this.reelLocks[this.reelsStopped] - 5);
                ++this.reelsStopped;
                if (this.reelsStopped == 3) {
                    // Card table: the two reel ranks become the player's two cards, since the deal
                    // order is player, dealer, player, dealer and the -1 entries leave the dealer
                    // random.
                    if (this.tableType == 0) {
                        byte first = this.reelStrips[0][this.reelPositions[0] / this.reelStep];
                        byte second = this.reelStrips[1][this.reelPositions[1] / this.reelStep];
                        this.presetCards = new int[]{first, -1, second, -1};
                    } else if (this.tableType == 1) {
                        this.presetDie0 = this.reelStrips[0][this.reelPositions[0] / this.reelStep];
                        this.presetDie1 = this.reelStrips[1][this.reelPositions[1] / this.reelStep];
                    } else if (this.tableType == 2) {
                        this.presetDie0 = this.reelStrips[0][this.reelPositions[0] / this.reelStep];
                        this.presetDie1 = this.reelStrips[1][this.reelPositions[1] / this.reelStep];
                    }
                    // The bonus reel adds 10, 35 or 60 health for symbols 0, 1 and 2.
                    this.bonusType = this.reelStrips[2][this.reelPositions[2] / this.reelStep] % 3;
                    if (this.bonusType == 0) {
                        Resources.game.adjustHealth(10);
                    } else if (this.bonusType == 1) {
                        Resources.game.adjustHealth(35);
                    } else {
                        Resources.game.adjustHealth(60);
                    }
                    this.delayTicks = 20;
                } else if (this.tableType == 1 && this.reelsStopped == 1) {
                    // second roulette reel only offers numbers of the chosen colour
                    byte color = this.reelStrips[0][this.reelPositions[0] / this.reelStep];
                    Vector matches = new Vector();
                    for (int i = 0; i < 37; ++i) {
                        if (this.numberColor(i) == color) {
                            matches.addElement(new Byte((byte)i));
                        }
                    }
                    this.reelStrips[1] = this.shuffleBytes(GameScreen.toByteArray(matches));
                    this.reelPositions[1] = (short)GameScreen.randomBelow(this.reelStrips[1].length * this.reelStep);
                }
            }
        }
        this.splitLabel.advance(50);
        this.hitLabel.advance(50);
        this.doubleLabel.advance(50);
        this.betLabel.advance(50);
        // Sets bit 0x1 of GameWorld.hudFlags while no reel has stopped, and bit 0x2 while stops
        // are still being taken.
        if (this.phase == 1 && this.reelsStopped == 0 && this.delayTicks == 0) {
            GameWorld.hudFlags |= 0x1;
        }
        if (this.phase == 1 && this.delayTicks == 0) {
            GameWorld.hudFlags |= 0x2;
        }
    }

    /**
     * Returns the sprite for one symbol: the bonus reel uses coinLabel from sequence 14, and the
     * table reels use textLabel from sequence 62, 4 or 33 depending on the table.
     */
    public Sprite reelSymbol(int reel, int symbol) {
        if (reel == 2) {
            this.coinLabel.setSequence(14 + symbol, 1);
            return this.coinLabel;
        }
        if (this.tableType == 0) {
            this.textLabel.setSequence(62 + symbol, 1);
        } else if (this.tableType == 1) {
            this.textLabel.setSequence(4 + symbol, 1);
        } else {
            this.textLabel.setSequence(33 + symbol, 1);
        }
        return this.textLabel;
    }

    /**
     * Draws three reel windows side by side around the screen centre, one pixel apart, over a
     * black backing. The four labels go on top, and during phase 1 the cursor sits over the next
     * reel to stop.
     */
    public void paintReels(Graphics graphics) {
        int[] columns = {CowCanvas.screenWidth / 2 - 3 * this.reelWidth / 2 - 1, CowCanvas.screenWidth / 2 - this.reelWidth / 2, CowCanvas.screenWidth / 2 + this.reelWidth / 2 + 1};
        graphics.setColor(0);
        graphics.fillRect(columns[0] - 1, this.panelY - this.reelTop, 3 * (this.reelWidth + 1), this.reelTop - 1);
        for (int i = 0; i < 3; ++i) {
            this.paintReel(graphics, columns[i], i);
        }
        this.splitLabel.paint(graphics, CowCanvas.screenWidth / 2, this.panelY);
        this.doubleLabel.paint(graphics, CowCanvas.screenWidth / 2, this.panelY);
        this.hitLabel.paint(graphics, CowCanvas.screenWidth / 2, this.panelY);
        this.standLabel.paint(graphics, CowCanvas.screenWidth / 2, this.panelY);
        if (this.phase == 1 && this.reelsStopped < 3) {
            this.cursor.paint(graphics, columns[this.reelsStopped] + this.reelWidth / 2, this.panelY - 10);
        }
    }

    /**
     * Draws five symbols of one reel inside its clipped window, starting two symbols above the one
     * at the reel's position. The strip point at position lands on the window's middle row: at
     * position 97 with step 39 and height 79, symbol 2 is drawn at top + 39, the centre. A stopped
     * reel gets the flashing label.
     */
    public void paintReel(Graphics graphics, int x, int reel) {
        int top = this.panelY - this.reelTop;
        byte[] strip = this.reelStrips[reel];
        short position = this.reelPositions[reel];
        GameScreen.setClip(graphics, x, top, this.reelWidth, this.reelHeight);
        if (this.reelsStopped > reel) {
            this.betFlash.paint(graphics, x + this.reelWidth / 2, this.panelY);
        } else {
            this.betLabel.paint(graphics, x + this.reelWidth / 2, this.panelY);
        }
        int index = position / this.reelStep - 2;
        int symbolY = top + index * this.reelStep + this.reelStep / 2 - (position - this.reelHeight / 2);
        // Symbols before the strip's start wrap to its end.
        while (index < 0) {
            index += strip.length;
        }
        for (int i = 0; i < 5; ++i) {
            int symbolX = x + this.reelWidth / 2;
            byte symbol = strip[index];
            // The wheel table's number reel draws a colour backing from numberColor with the
            // number on top.
            if (this.tableType == 1 && reel == 1) {
                this.textLabel.setSequence(7 + this.numberColor(symbol), 1);
                this.textLabel.paint(graphics, symbolX, symbolY);
                GameWorld.drawNumber(graphics, Resources.pipFont, false, 0, symbol + "", symbolX, symbolY, 3);
            } else {
                this.reelSymbol(reel, symbol).paint(graphics, symbolX, symbolY);
            }
            symbolY += this.reelStep;
            ++index;
            if (index > strip.length - 1) {
                index = 0;
            }
        }
        GameScreen.resetClip(graphics);
    }
}
