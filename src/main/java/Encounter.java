/*
 * Runs one casino table session: a card game played to 21 in mode 0, a roulette wheel in mode 1
 * and two-dice betting in mode 2. The constructor loads sprites, lets the mode's init lay out
 * anchors and board geometry, builds the chip stacks and opens the first round. After that,
 * update() runs each frame, paint() draws and pointerEvent() feeds touches. update() handles the
 * shared states (100 betting, 103 bonus reels, 101 chip transfer, 102 round over) before it calls
 * the mode's own state machine. Stakes leave game.money as soon as they are bet, chip tokens only
 * animate between anchors, and winnings are credited through pendingReturn. close() releases
 * everything and sets closed.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every Character position (posX, posY, and the move targets in values[0] and values[1]) is 24.8
 * fixed point, so pixels are shifted left by 8. Anchors, board and wheel coordinates are plain
 * world pixels. Drawing turns world into screen by subtracting camera and adding game.hudOffsetY.
 */
public final class Encounter
{
    /**
     * The live instance, set in the constructor and cleared by close(). The static createToken
     * reads its anchors and calls its moveTo, so tokens can only be made while an encounter is
     * open.
     */
    private static Encounter theEncounter;
    private static GameWorld game;
    /**
     * 0 runs the card game dealt from a two-deck shoe, 1 the roulette wheel and 2 the dice table.
     * Every per-mode switch in this class keys on it.
     */
    public int mode;
    /**
     * Values 100 (betting), 101 (chip transfer), 102 (round finished, waiting for action) and 103
     * (bonus reels) are shared by all modes. Smaller values are phases of each mode's own state
     * machine.
     */
    public int state;
    /**
     * State to resume once a transfer finishes. In the card game -1 means none, and 0 or 3 pick
     * the follow-up in updatePayout.
     */
    private int nextState;
    /**
     * State that was active when the bonus reels opened. update() restores it when the reels have
     * slid away and then sets this back to -1.
     */
    private int savedState = -1;
    /**
     * When set, the bank is reset to 3000 in the constructor and the table style is random.
     * Statistics, achievements and saving are skipped, and running out of money returns to the
     * menu instead of closing.
     */
    public boolean autoPlay;
    /**
     * World pixel at the top-left of the view, x then y. GameView.updateCamera writes it in
     * followCamera and paint subtracts it.
     */
    public int[] camera = new int[2];
    /**
     * World size in pixels, set only by initRoulette and initCraps. followCamera clamps the camera
     * to it and updateCameraShift measures against its centre.
     */
    private int worldWidth;
    private int worldHeight;
    /**
     * Money still to be sent in the current transfer. updatePayout peels one chip value off per
     * token until it reaches zero.
     */
    private int transferAmount;
    /**
     * Anchor the transfer's tokens start from. Anchor 0 is the player's chip bank and 1 the house.
     * updatePayout uses it to decide whether a second leg back to the bank follows.
     */
    private int transferFrom;
    private int transferTo;
    /**
     * Stake per betting spot. In the card game it holds one entry per hand (after a split, -1
     * fills the dealer's slot); in roulette and dice it holds one entry per board cell.
     */
    private int[] bets;
    /**
     * Highest stake one spot may hold; placeChip and the card game's add key never push a bet past
     * it.
     */
    private int maxBet;
    /**
     * Index into ResourceReader.chipValues of the smallest chip for this table. chipIndex is reset
     * here whenever the bet keys and touches are released.
     */
    private int minChip;
    /**
     * Index of the largest chip that the growing chipIndex may reach while a bet key is held.
     */
    private int maxChip;
    /**
     * Everything updated and drawn on the table: chip stacks, bet piles, flying tokens, cards,
     * dice, ball, puck and decorations.
     */
    private Vector actors;
    /**
     * Depth-sorted copy of actors, rebuilt by sortActors at the end of each update. paint draws
     * from it, so an actor added during a frame appears only after the next sort.
     */
    private Character[] sortedActors;
    /**
     * Shows the player's money as one token per entry of ResourceReader.chipStackLayout, each
     * bound to one chip value in state[2]. setChipStacks refills them and sumStacks reads their
     * total back.
     */
    public Character[] chipStacks;
    private static ImageRegion topDecoration;
    public static ImageRegion[] chipSprites;
    /**
     * Pre-rendered chip piles indexed [chip colour][n], where pile n shows n + 2 chips.
     */
    public static ImageRegion[][] chipPiles;
    private static ImageRegion[] arrowSprites;
    private Sprite dealerAnim;
    private Sprite cursorAnim;
    private Sprite actionLabelAnim;
    private Sprite actionBarAnim;
    private Sprite reelFrameAnim;
    private Sprite reelLightsAnim;
    private Sprite reelSparkAnim;
    private Sprite reelTopAnim;
    private Sprite reelButtonAnim;
    private Sprite reelButtonPressedAnim;
    private Sprite reelSymbolAnim;
    private Sprite bonusSymbolAnim;
    public Sprite betButtonAnim;
    /**
     * Top and bottom colours of the vertical background gradient, chosen by styleIndex.
     */
    private int bgTopColor;
    private int bgBottomColor;
    /**
     * Flat x, y world positions: anchor n sits at [2n] and [2n + 1]. Tokens fly between anchors; 0
     * is always the chip bank and 1 the house. In roulette and dice, anchor 2 + c is betting cell
     * c.
     */
    private int[] anchors;
    /**
     * x, y pairs where decoration actors from animation bank 27 are placed.
     */
    private int[] ambientPositions;
    /**
     * Triples of (pair, x, y). pair selects arrowSprites[2 * pair] and [2 * pair + 1], which are
     * drawn back to back at x, y in world pixels.
     */
    private int[] arrowPlacements;
    /**
     * Board cell size. The roulette grid works in half cells, the dice grid in whole cells.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * Index into ResourceReader.chipValues of the next chip to place or remove. It grows every 10
     * repeats while a key is held and is stepped down until the chip fits the room left.
     */
    private int chipIndex;
    private int boardX;
    private int boardY;
    private int boardWidth;
    private int boardHeight;
    /**
     * 0 to 2; picks background colours, palette, line and highlight colours. It is random in
     * autoplay, otherwise taken from game.tableStyle.
     */
    private int styleIndex;
    /**
     * Palette applied to the roulette and dice sprites while the mode's init builds them. The
     * constructor drops it once those sprites exist.
     */
    private byte[] palette;
    /**
     * Palette resource per style; -1 means the style draws with the sprites' own colours.
     */
    private static int[] paletteResources = {-1, 65639, 65640};
    /**
     * Board line colours and, on the next line, cursor highlight colours, both indexed by
     * styleIndex.
     */
    private static int[] lineColors = {9948857, 8956602, 12224648};
    private static int[] highlightColors = {5155421, 5144749, 10832735};
    /**
     * Frame countdown consumed by tickDelay. The state machines set it before a pause and advance
     * when it runs out.
     */
    private int delay;
    /**
     * Label near the bottom right. It shows the stake under the cursor, or in the card game the
     * selected action.
     */
    private Character betLabel;
    /**
     * Cycles 0 to 4 while betLabel exists. paint nudges the bet arrows by one pixel when it is
     * above 2, that is two frames out of five.
     */
    private int blinkCounter;
    private Character bottomMessage;
    private Character topMessage;
    private Character leftBubble;
    private Character rightBubble;
    /**
     * Horizontal offset for the action label in roulette and dice. It follows how far the camera
     * sits from the world's centre.
     */
    private int cameraShift;
    /**
     * Key repeats left before chipIndex steps up to the next larger chip.
     */
    private int repeatCounter;
    /**
     * Which card-game bet key is being held: 0 while adding, 4 while removing, -1 for none. A
     * change of direction resets chipIndex to minChip.
     */
    private int holdDirection;
    /**
     * Amount won (and, in losses, lost) per hand or per cell this round. recordResults sums them
     * and messages quote them.
     */
    private int[] winnings;
    private int[] losses;
    /**
     * Token the camera tracks while a dice bet pile moves to its new box; followCamera prefers it
     * over the cursor.
     */
    private Character followedToken;
    /**
     * Set when the last token of a transfer has been sent. tokenArrived clears it once no token is
     * left in flight, which lets updatePayout finish the transfer.
     */
    private boolean payoutDone;
    /**
     * Tokens of the current transfer still travelling; tokenArrived decrements it.
     */
    private int tokensInFlight;
    /**
     * Money credited to game.money when a payout settles: stake plus winnings, or the stake alone
     * on a push.
     */
    private int pendingReturn;
    /**
     * Bank at the start of the encounter; the low-bank warning compares against it.
     */
    private int startMoney;
    private boolean lowBankShown;
    /**
     * Set by close(). update, paint and startRound return early once it is set.
     */
    public boolean closed;
    /**
     * Set true when the exit key leaves for the main menu, false when an autoplay session ends for
     * lack of money.
     */
    public boolean returnToMenu;
    /**
     * Makes the next update skip followCamera once; startRound sets it when autoplay has just
     * left.
     */
    private boolean skipCameraUpdate;
    /**
     * Touch regions passed to GameView.handleTouch. Each region carries the key code it stands
     * for.
     */
    private Vector touchAreas;
    /**
     * Lower-half region present only while the reels spin. It is added when the reels arrive and
     * removed by hideReels.
     */
    private TouchArea reelTouchArea;
    /**
     * Frames until the next automatic placeChip while a touch is held on the cursor cell; -1 when
     * idle.
     */
    private int addRepeat = -1;
    /**
     * Frames until the next automatic removeChip while a touch outside the board is held; -1 when
     * idle.
     */
    private int removeRepeat = -1;
    private boolean touchHeld = false;
    /**
     * Selected entry of menuLabels in the card game's action menu; disabled entries are skipped.
     */
    private int menuIndex;
    private String[] menuLabels;
    /**
     * Next card to draw from deck. dealCard reshuffles when it runs off the end.
     */
    private int deckPos;
    /**
     * Shoe of 104 card codes, each 0 to 51, filled by shuffleDeck.
     */
    private byte[] deck;
    /**
     * Card-game stake used as the default for the next round, capped by the bank.
     */
    private int lastBet;
    /**
     * Pile showing hand 0's stake. splitPot does the same for the split hand.
     */
    private Character playerPot;
    private Character splitPot;
    /**
     * Anchor of each hand's pot, -1 for the dealer. The deal moves the first pot from 2 to 3; a
     * split uses 7 and 5.
     */
    private int[] potAnchors;
    /**
     * Index of the dealer's hand: 1 normally, 2 after a split.
     */
    private int dealerHand;
    private int currentHand;
    /**
     * Anchor each hand's cards are laid at: {2, 8} normally, {6, 4, 8} after a split.
     */
    private int[] handAnchors;
    /**
     * x offset for the next card of each hand, advanced by the card step in dealCard.
     */
    private int[] cardOffsets;
    /**
     * x offset of each hand's total label, copied from cardOffsets when a card lands.
     */
    private int[] valueOffsets;
    private int handCount;
    /**
     * Current total of each hand. previousTotals holds the value before the latest card and is
     * used by messages and achievements.
     */
    private byte[] handTotals;
    private byte[] previousTotals;
    private Vector[] hands;
    /**
     * Dealer's second card, left without flags[2] until nextHand reveals it. paint hides the
     * dealer's total until its flags[3] is set.
     */
    private Character dealerHoleCard;
    private ImageRegion[] tableSprites;
    private ImageRegion titleSprite;
    private Sprite shoeAnim;
    /**
     * True while the opening cards are going round. updateBlackjack clears it when hand 0 holds
     * two cards.
     */
    private boolean dealing;
    /**
     * True between choosing split and the first card dealt to the split hands.
     */
    private boolean splitting;
    /**
     * True after doubling: the hand gets exactly one more card and then stands.
     */
    private boolean doubled;
    /**
     * One flag per entry of menuLabels. Entries 2 (double) and 3 (split) are set by offerOptions.
     */
    private boolean[] disabledOptions;
    /**
     * Set once the dealer has finished drawing, so wins paid afterwards lead to settlement state 3
     * instead of state 0.
     */
    private boolean dealerPlayed;
    private int cardWidth = 22;
    /**
     * Widest a hand may spread; dealCard squeezes the card spacing beyond it.
     */
    private int handSpread = GameScreen.screenWidth / 3;
    /**
     * Card choices from the bonus reels, consumed in order by dealCard. -1 entries draw from the
     * shoe, and riggedPos walks the list.
     */
    private int riggedPos;
    private int[] riggedCards;
    private static ImageRegion[] numberFont;
    private static ImageRegion[] colorMarkers;
    private static ImageRegion[] redBlackSprites;
    public static ImageRegion rouletteSprite;
    private static ImageRegion[] betMarkers;
    private static ImageRegion[] redDigitFont;
    private static ImageRegion[] blackDigitFont;
    private static ImageRegion[] historyFrame;
    private static ImageRegion historySlot;
    private static ImageRegion[] reelNumberFont;
    /**
     * One entry per number 0 to 36: 0 no bet, 1 a bet, 2 a bet that could pay 100 or more.
     * drawWheel marks pockets with it.
     */
    private byte[] betMarks;
    /**
     * Selected betting cell, an index into rouletteCells or crapsCells.
     */
    public int cursor;
    /**
     * Wheel and ball angles are degrees in 24.8 fixed point, so a full turn is 92160 (360 << 8).
     * The speeds are added every frame.
     */
    private int previousWheelAngle;
    private int wheelAngle;
    private int wheelSpeed;
    private int ballAngle;
    private int previousBallAngle;
    private int ballSpeed;
    /**
     * Ball distance from the wheel centre in 24.8 pixels. It shrinks from outerRadius, past
     * rimRadius, down to pocketRadius.
     */
    private int ballRadius;
    private int outerRadius;
    private int rimRadius;
    private int pocketRadius;
    private Character ball;
    /**
     * Number the ball will land on, decided when the spin starts.
     */
    private int winningNumber;
    /**
     * Last eight winning numbers, newest first, with -1 for an empty slot.
     */
    private byte[] history;
    /**
     * Degrees from the wheel's zero angle to the start of the winning pocket: the sum of the
     * pocket arcs before it in wheelOrder.
     */
    private int winningOffset;
    private Sprite wheelAnim;
    private Sprite wheelHubAnim;
    private Sprite wheelTurretAnim;
    private Character winMarker;
    /**
     * Bet pile per cell, keyed by the Integer cell index.
     */
    private Hashtable betTokens;
    private int wheelSize;
    private int wheelMargin;
    private int wheelX;
    private int wheelY;
    /**
     * Position of the payout scan over the roulette grid: scanRow runs 0 to 9 inside each scanCol
     * from 0 to 27.
     */
    private int scanRow;
    private int scanCol;
    /**
     * Cell whose bet is being settled; in dice it is the next cell to check.
     */
    private int scanIndex;
    /**
     * Single-number cell of the winning number, used to point the camera after the spin.
     */
    private int winningCell;
    /**
     * Bottom edge of the roulette history panel on screen, -1 when closed. It slides halfway to
     * historyTarget each frame.
     */
    public int historyY = -1;
    private int historyTarget = -1;
    private int historyHeight;
    /**
     * Set on every betting frame that did not start a spin, so a spin can't start on two frames in
     * a row.
     */
    private boolean spinReleased = false;
    private Character dice1;
    private Character dice2;
    public static ImageRegion crapsLogo;
    private static ImageRegion[] diceFaces;
    private static ImageRegion[] fieldIcons;
    private static ImageRegion fieldSprite;
    private static ImageRegion comeSprite;
    private static ImageRegion[] lineSprites;
    private static ImageRegion circleSprite;
    private static ImageRegion[] railSprites;
    private int firstDie;
    private int secondDie;
    /**
     * Which line bet the last roll decided; both are set only when the roll resolves.
     */
    private boolean passWins;
    private boolean dontPassWins;
    /**
     * The point number, or -1 on a come-out roll.
     */
    private int point = -1;
    /**
     * Stakes that stay on the table after the roll. keepRemainingBets makes it the new bets.
     */
    private int[] remainingBets;
    private Character puck;
    /**
     * Screen position of the cursor cell, recorded while drawCrapsTable walks the cells.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Degrees in a full circle. halfAngle, quarterAngle and sineTable are filled by initRoulette.
     */
    private static int angleCount;
    private static int halfAngle;
    private static int quarterAngle;
    private static int[] sineTable;
    /**
     * 0 while sliding in, 1 while spinning, 2 while sliding out.
     */
    private int reelPhase;
    /**
     * Screen y of the reels' bottom edge, easing toward reelTargetY.
     */
    private int reelY;
    private int reelTargetY;
    /**
     * Frames left after the third reel stops before the reels slide away.
     */
    private int reelDelay;
    /**
     * Symbols on each of the three reels.
     */
    private byte[][] reelStrips;
    /**
     * Scroll position of each reel in pixels along its strip. reelStops holds the stop position
     * once chosen, -1 while the reel still spins.
     */
    private short[] reelOffsets;
    private short[] reelStops;
    /**
     * How many reels the player has stopped, 0 to 3; the next stop goes to this reel.
     */
    private int stoppedReels;
    private int reelSpeed;
    /**
     * Values from the first two reels for roulette or dice, -1 when none. The next spin or roll
     * uses them instead of random results.
     */
    private int riggedFirst = -1;
    private int riggedSecond = -1;
    /**
     * Bonus level from the third reel, 0 to 2, or -1 before any.
     */
    private int bonusLevel = -1;
    /**
     * Cursor animation shown before the reels opened; hideReels restores it.
     */
    private int savedCursorAnim;
    private int reelWidth = 42;
    private int reelHeight = 79;
    private int reelWindowHeight;
    private int symbolHeight = reelHeight / 2;

    /**
     * Only the circle size is fixed at load time. The derived angles and the sine table stay empty
     * until initRoulette builds them.
     */
    static
    {
        int[] unusedColors = {12416113, 7254660, 8888020, 12815722, 11633094};
        angleCount = 360;
        halfAngle = 0;
        quarterAngle = 0;
        sineTable = null;
    }

    /**
     * Builds a session for the given mode and table. Order matters: the mode's setup must create
     * anchors before the chip stacks, because createToken reads anchor 0. startRound then needs
     * the stacks, the messages and actors in place.
     */
    public Encounter(GameWorld screen, int mode, int tableIndex, boolean autoPlay)
    {
        theEncounter = this;
        game = screen;
        this.mode = mode;
        this.autoPlay = autoPlay;

        // Autoplay always starts with the same bank.
        if (autoPlay)
        {
            game.money = 3000;
        }

        startMoney = game.money;
        // tableLimits holds three values per table: the maximum bet, then the smallest and the
        // largest chip index.
        maxBet = ResourceReader.tableLimits[tableIndex * 3];
        minChip = ResourceReader.tableLimits[tableIndex * 3 + 1];
        maxChip = ResourceReader.tableLimits[tableIndex * 3 + 2];
        // The resources below come from pack 1, which is closed again just before the first round.
        ResourceLoader.openPak(1);
        GameWorld.baseSprites[23] = new Sprite(ResourceReader.labels[23]);

        // Bank 27 holds the decorations and is optional. An empty label leaves it null, and
        // close() checks for that.
        if (ResourceReader.labels[27].compareTo("") != 0)
        {
            GameWorld.baseSprites[27] = new Sprite(ResourceReader.labels[27]);
        }
        else
        {
            GameWorld.baseSprites[27] = null;
        }

        // Each Animation here shares bank 23 and plays its own animation index; the byte arrays
        // are frame sequences.
        cursorAnim = new Sprite(GameWorld.baseSprites[23]);
        cursorAnim.play(4, 0);
        actionLabelAnim = new Sprite(GameWorld.baseSprites[23]);
        actionLabelAnim.play(0, 1);
        actionBarAnim = new Sprite(GameWorld.baseSprites[23]);
        actionBarAnim.play(2, 1);
        reelFrameAnim = new Sprite(GameWorld.baseSprites[23]);
        reelFrameAnim.play(6, 0);
        reelLightsAnim = new Sprite(GameWorld.baseSprites[23]);
        reelLightsAnim.play(new byte[]
                            {
                                8, 9, 7
                            }, 2);
        reelSparkAnim = new Sprite(GameWorld.baseSprites[23]);
        reelSparkAnim.play(new byte[]
                           {
                               10, 11
                           }, 2);
        reelTopAnim = new Sprite(GameWorld.baseSprites[23]);
        reelTopAnim.play(13, 0);
        reelButtonAnim = new Sprite(GameWorld.baseSprites[23]);
        reelButtonAnim.play(12, 0);
        reelButtonPressedAnim = new Sprite(GameWorld.baseSprites[23]);
        reelButtonPressedAnim.play(12, 1);
        bonusSymbolAnim = new Sprite(GameWorld.baseSprites[23]);
        betButtonAnim = new Sprite(GameWorld.baseSprites[23]);
        betButtonAnim.play(17, 0);
        touchAreas = new Vector();
        // Lower half of the screen above the HUD, reporting key code 16 while the reels spin.
        reelTouchArea = new TouchArea(0, GameScreen.screenHeight / 2, GameScreen.screenWidth, GameScreen.screenHeight / 2 - GameView.hudSprites[0].height, 16);
        topDecoration = new ImageRegion(65603);
        // Splits the chip sheet into the seven chip colours used for tokens and stacks.
        short chipWidth = (chipSprites = new ImageRegion(65602).splitColumns(7))[0].width;
        short chipHeight = chipSprites[0].height;
        chipPiles = new ImageRegion[7][4];

        // pre-render chip piles of 2 to 5 chips for every chip colour
        for (int color = 0; color < chipPiles.length; color++)
        {
            for (int size = 0; size < chipPiles[color].length; size++)
            {
                // Each extra chip sits a quarter chip higher. Example: chipHeight 12 and size 0
                // give 12 + 3 = 15 pixels for two chips; size 3 gives 24 pixels for five.
                int imageHeight = chipHeight + (size + 1) * (chipHeight / 4);
                Image image;
                Graphics imageGraphics;
                (imageGraphics = (image = Image.createImage(chipWidth, imageHeight)).getGraphics()).setColor(16711935);
                // Fills the whole image with one solid colour before chips are drawn on it.
                imageGraphics.fillRect(0, 0, chipWidth, imageHeight);

                for (int chip = 0; chip < size + 2; chip++)
                {
                    // Chips are drawn bottom to top, each a quarter of a chip above the last.
                    chipSprites[color].draw(imageGraphics, 0, imageHeight - chipHeight - chip * (chipHeight / 4));
                }

                chipPiles[color][size] = ImageRegion.fromImage(image);
            }
        }

        (arrowSprites = new ImageRegion[4])[0] = new ImageRegion(65638);
        // Arrow sprites 1 to 3 are transformed copies of the first.
        arrowSprites[1] = new ImageRegion(arrowSprites[0], 2);
        arrowSprites[2] = new ImageRegion(arrowSprites[0], 1);
        arrowSprites[3] = new ImageRegion(arrowSprites[0], 3);

        if (autoPlay)
        {
            styleIndex = GameView.randomBelow(3);
        }
        else
        {
            styleIndex = game.tableStyle;
        }

        bgTopColor = ResourceReader.backgroundColors[2 * styleIndex];
        bgBottomColor = ResourceReader.backgroundColors[2 * styleIndex + 1];
        // No palette for style 0. The mode's init reads this while building its sprites.
        palette = paletteResources[styleIndex] == -1 ? null : ResourceLoader.getResource(paletteResources[styleIndex]);
        // Four message actors positioned in 24.8 fixed point. Each starts hidden by clearing
        // flags[1], the visibility flag tested by updateIfVisible and set by the show methods.
        topMessage = GameWorld.createTextBox("", GameScreen.screenWidth / 2 << 8, (this.mode == 0 ? 55 : 60) << 8, GameScreen.screenWidth / 2 << 8, 0, 1, 3, 0, -1);
        topMessage.flags[1] = false;
        bottomMessage = GameWorld.createTextBox("", GameScreen.screenWidth / 2 << 8, GameScreen.screenHeight - 60 << 8, GameScreen.screenWidth / 2 << 8, GameScreen.screenHeight << 8, 1, 3, 0, -1);
        bottomMessage.flags[1] = false;
        leftBubble = GameWorld.createTextBox("", 2 * GameScreen.screenWidth / 5 << 8, GameScreen.screenHeight / 2 << 8, 0, GameScreen.screenHeight / 2 << 8, 1, 3, 0, -1);
        leftBubble.flags[1] = false;
        rightBubble = GameWorld.createTextBox("", 3 * GameScreen.screenWidth / 5 << 8, GameScreen.screenHeight / 2 << 8, GameScreen.screenWidth << 8, GameScreen.screenHeight / 2 << 8, 1, 3, 0, -1);
        rightBubble.flags[1] = false;
        actors = new Vector();

        switch (this.mode)
        {
            case 0:
                {
                    // The first default stake is one chip of the smallest allowed kind.
                    lastBet = ResourceReader.chipValues[minChip];
                    GameWorld.baseSprites[24] = new Sprite(ResourceReader.labels[24]);
                    dealerAnim = new Sprite(GameWorld.baseSprites[24]);
                    dealerAnim.play(59, 1);
                    shoeAnim = new Sprite(GameWorld.baseSprites[24]);
                    shoeAnim.play(61, 1);
                    reelSymbolAnim = new Sprite(ResourceReader.labels[24]);
                    tableSprites = new ImageRegion[3];
                    tableSprites[2] = new ImageRegion(65600);
                    tableSprites[1] = new ImageRegion(65599);
                    tableSprites[0] = new ImageRegion(tableSprites[2], 2);
                    titleSprite = new ImageRegion(65598);
                    menuLabels = new String[]
                    {
                        GameView.getString(166), GameView.getString(167), GameView.getString(168), GameView.getString(169)
                    };
                    // Shoe first; the anchors below then place the bank, pots, hands and the
                    // dealer's area.
                    shuffleDeck();
                    int shoeY = 3 * GameWorld.viewportHeight / 10 + 5;
                    int playerY;
                    int splitY = (playerY = 3 * GameWorld.viewportHeight / 4) - 20;
                    int bankY = GameScreen.screenHeight - 40;
                    // Anchors: 0 bank, 1 house above the screen, 2 and 3 the player hand and its
                    // pot, 4 to 7 the split hands and pots, 8 the dealer's hand, 9 the card source
                    // at the top-right corner.
                    anchors = new int[]
                    {
                        20, bankY, 0, -30, GameScreen.screenWidth / 2, playerY, GameScreen.screenWidth / 2 - 30, playerY - 30, GameScreen.screenWidth / 2 - 45, splitY,
                        GameScreen.screenWidth / 2 - 65, splitY - 20, GameScreen.screenWidth / 2 + 40, splitY, GameScreen.screenWidth / 2 + 20, splitY - 20, GameScreen.screenWidth / 2, shoeY,
                        GameScreen.screenWidth, 0
                    };

                    // On screens 128 pixels high or less, the bank moves below the bottom edge.
                    if (GameScreen.screenHeight <= 128)
                    {
                        anchors[0] = 0;
                        anchors[1] = GameScreen.screenHeight + 30;
                    }

                    ambientPositions = new int[]
                    {
                        GameScreen.screenWidth / 3, 19 * GameWorld.viewportHeight / 20
                    };
                    arrowPlacements = new int[]
                    {
                        0, GameScreen.screenWidth / 2, 2 * arrowSprites[0].height / 3
                    };
                    // Touch regions around the bet label report key codes 4, 8, 1 and 2, the same
                    // codes state 100 of updateBlackjack reads.
                    touchAreas.addElement(new TouchArea(GameScreen.screenWidth - 44 - 45, GameScreen.screenHeight - 22 - 10, 30, 20, 4));
                    touchAreas.addElement(new TouchArea(GameScreen.screenWidth - 44 + 15, GameScreen.screenHeight - 22 - 10, 30, 20, 8));
                    touchAreas.addElement(new TouchArea(GameScreen.screenWidth - 54, GameScreen.screenHeight - 22 - 25, 20, 20, 1));
                    touchAreas.addElement(new TouchArea(GameScreen.screenWidth - 54, GameScreen.screenHeight - 22 + 5, 20, 20, 2));
                    game.showHint(6);
                    break;
                }
            case 1:
                initRoulette();
                game.showHint(7);
                break;
            case 2:
                initCraps();
                game.showHint(8);
                break;
            default:
                break;
        }

        // The palette is only needed while the init builds sprites.
        palette = null;
        // Chip stacks come after the mode's init because createToken needs anchor 0 from it.
        chipStacks = new Character[ResourceReader.chipStackLayout.length];

        for (int i = 0; i < chipStacks.length; i++)
        {
            // amount -1 leaves the stack's amount unset and toAnchor -1 keeps it still; startRound
            // fills it through setChipStacks.
            chipStacks[i] = createToken(-1, ResourceReader.chipStackLayout[i][0], 0, -1);
            actors.addElement(chipStacks[i]);
        }

        // Decorations are made only when bank 27 exists; each plays one of two animations at
        // random.
        if (ResourceReader.labels[27].compareTo("") != 0 && ambientPositions != null)
        {
            for (int i = 0; i < ambientPositions.length; i += 2)
            {
                Character decoration;
                (decoration = new Character()).setSpriteId(27);
                decoration.sprite.play(GameView.randomBelow(2), 0);
                decoration.setPosX(ambientPositions[i] << 8);
                decoration.setPosY(ambientPositions[i + 1] << 8);
                actors.addElement(decoration);
            }
        }

        ResourceLoader.closePak();
        // startRound needs actors, stacks and messages in place. It can close the encounter at
        // once if the bank is empty.
        startRound();

        // Roulette and dice snap the camera to the cursor; the card table never moves the camera.
        if (this.mode != 0)
        {
            followCamera(true);
        }

        sortActors();
        updateCameraShift();
        // Bottom-centre region for key code 16384, which in betting state opens the bonus reels.
        touchAreas.addElement(new TouchArea((GameScreen.screenWidth - 31) / 2, GameScreen.screenHeight - 29, 31, 29, 16384));
        touchAreas.addElement(GameView.rightArea);
    }

    /**
     * Makes a chip token (Character type 3) of the given chip index at fromAnchor, sent toward
     * toAnchor. Ends at anchor 0, the bank, are shifted onto the stack that holds that chip, so a
     * token leaves from or lands on the right pile. A start of -1 places it at the origin. A
     * target of -1 leaves it still, with values[0], [1] and [3] at -1, which collectFlyingTokens
     * reads as not flying. values[2] keeps the start anchor for tokenArrived.
     */
    private static Character createToken(int amount, int chip, int fromAnchor, int toAnchor)
    {
        int[] offsets = new int[4];
        int[] ends = {fromAnchor, toAnchor};

        for (int i = 0; i < ends.length; i++)
        {
            if (ends[i] == 0)
            {
                int stack = -1;

                // Finds the stack bound to this chip value; chipStackLayout rows are {chip, dx,
                // dy}.
                for (int k = 0; k < ResourceReader.chipStackLayout.length; k++)
                {
                    if (ResourceReader.chipStackLayout[k][0] == chip)
                    {
                        stack = k;
                        break;
                    }
                }

                offsets[i << 1] = ResourceReader.chipStackLayout[stack][1];
                offsets[(i << 1) + 1] = ResourceReader.chipStackLayout[stack][2];
            }
        }

        Character token;
        (token = Character.createPixels(3, (fromAnchor == -1 ? 0 : theEncounter.anchors[fromAnchor << 1]) + offsets[0], (fromAnchor == -1 ? 0 : theEncounter.anchors[(fromAnchor << 1) + 1]) + offsets[1])).state[2] = (byte) chip;
        token.values[2] = fromAnchor;

        if (toAnchor == -1)
        {
            token.values[0] = -1;
            token.values[1] = -1;
            token.values[3] = -1;
        }
        else
        {
            theEncounter.moveTo(token, toAnchor, offsets[2], offsets[3], true);
        }

        if (amount != -1)
        {
            token.setChipAmount(amount);
        }

        return token;
    }

    /**
     * Sets a Character's target to an anchor plus an offset. The shift binds after the addition,
     * so anchor x + dx is converted to 24.8 as a whole. For chip tokens the anchor is kept in
     * values[3], which marks the token as in flight and tells tokenArrived where it landed.
     * visible goes to flags[1].
     */
    private void moveTo(Character token, int anchor, int dx, int dy, boolean visible)
    {
        token.values[0] = anchors[anchor << 1] + dx << 8;
        token.values[1] = anchors[(anchor << 1) + 1] + dy << 8;

        if (token.type == 3)
        {
            token.values[3] = anchor;
        }

        token.flags[1] = visible;
    }

    /**
     * Skips the update of a message that is hidden.
     */
    private static void updateIfVisible(Character token)
    {
        if (token.flags[1])
        {
            token.update();
        }
    }

    /**
     * Per-frame step: messages and shared animations, then the shared states, the mode's state
     * machine, the actors, the camera and the depth sort. Any section may change state or close
     * the encounter, so later sections run against the new state in the same frame.
     */
    public final void update()
    {
        if (closed)
        {
            return;
        }

        // blinkCounter wraps within 0 to 4 to drive the bet arrows' nudge.
        if (betLabel != null)
        {
            betLabel.update();
            blinkCounter++;

            if (blinkCounter > 4)
            {
                blinkCounter = 0;
            }
        }

        if (bottomMessage != null)
        {
            bottomMessage.update();
        }

        updateIfVisible(topMessage);
        updateIfVisible(leftBubble);
        updateIfVisible(rightBubble);

        if (actionBarAnim != null)
        {
            actionBarAnim.update(60);
            actionLabelAnim.update(60);
            cursorAnim.update(60);
        }

        // The bet button only animates while riskLevel is under 80, the level at which the reels
        // are refused.
        if (game.health < 80)
        {
            betButtonAnim.update(60);
        }

        // Action dismisses a visible bottom message.
        if (bottomMessage != null && bottomMessage.flags[1] && GameView.wasActionPressed())
        {
            bottomMessage.flags[1] = false;
        }

        if (this.state == 103)
        {
            // bonus reels slide in, spin and slide out again
            if (reelY != reelTargetY)
            {
                // Eases halfway each frame and snaps when within 2. Example: from 174 pixels away
                // the gap goes 87, 44, 22, 11, 6, 3, 2 and then snaps.
                reelY += (reelTargetY - reelY) / 2;

                if (Math.abs(reelY - reelTargetY) <= 2)
                {
                    reelY = reelTargetY;

                    // The reels are gone: restore the saved state and, if at least one reel was
                    // stopped, start the round with the reel results. With none stopped, the
                    // player backed out and keeps betting.
                    if (reelPhase == 2)
                    {
                        state = savedState;
                        savedState = -1;

                        if (stoppedReels > 0)
                        {
                            if (mode == 0)
                            {
                                dealBlackjack();
                            }
                            else if (mode == 1)
                            {
                                spinWheel();
                            }
                            else if (mode == 2)
                            {
                                rollDice();
                            }
                        }
                    }
                    else if (reelPhase == 0)
                    {
                        // The reels are in place: start spinning and add the reel hint and touch
                        // region.
                        GameView.clearKeyRepeat();
                        reelPhase = 1;

                        if (mode == 0)
                        {
                            game.showHint(9);
                        }
                        else if (mode == 1)
                        {
                            game.showHint(10);
                        }
                        else
                        {
                            game.showHint(11);
                        }

                        touchAreas.addElement(reelTouchArea);
                    }
                }
            }

            // Key 128 closes the reels, but only before the first reel is stopped.
            if (reelPhase == 1 && stoppedReels == 0 && GameView.isKeyPressed(128))
            {
                hideReels();
            }

            if (reelPhase == 1)
            {
                // Stopped reels creep one pixel per frame up to their stop; spinning reels move
                // back by GameView.scaled(reelSpeed). Negative offsets wrap by one strip length, which is
                // strip length times symbolHeight.
                for (int i = 0; i < reelOffsets.length; i++)
                {
                    if (reelStops[i] != -1)
                    {
                        // A stopped reel restarts 5 pixels short of its stop, so it settles in
                        // five frames.
                        if (reelOffsets[i] != reelStops[i])
                        {
                            reelOffsets[i]++;
                        }
                    }
                    else
                    {
                        reelOffsets[i] -= GameView.scaled(reelSpeed);
                    }

                    if (reelOffsets[i] < 0)
                    {
                        reelOffsets[i] += reelStrips[i].length * symbolHeight;
                    }
                }

                // After the third stop the result stays in view for reelDelay frames, then the
                // reels slide away.
                if (reelDelay > 0)
                {
                    reelDelay--;

                    if (reelDelay == 0)
                    {
                        hideReels();
                    }
                }
                else if (GameView.wasActionPressed())
                {
                    // Stops the next reel on the centre of the symbol now under the window.
                    // Example: symbolHeight 53 and offset 140 give symbol 2 and stop 2 * 53 + 26 =
                    // 132, so the reel restarts at 127.
                    int symbol = reelOffsets[stoppedReels] / symbolHeight;
                    reelStops[stoppedReels] = (short) (symbol * symbolHeight + symbolHeight / 2);
                    reelOffsets[stoppedReels] = (short) (reelStops[stoppedReels] - 5);
                    stoppedReels++;

                    if (stoppedReels == 3)
                    {
                        // Card game: the first two reel symbols become the player's two cards, and
                        // the -1 entries let the dealer's cards come from the shoe.
                        if (mode == 0)
                        {
                            byte first = reelStrips[0][reelOffsets[0] / symbolHeight];
                            byte second = reelStrips[1][reelOffsets[1] / symbolHeight];
                            riggedCards = new int[]{first, -1, second, -1};
                        }
                        else if (mode == 1)
                        {
                            // Roulette: the first reel gives the colour and the second the number
                            // that will win.
                            riggedFirst = reelStrips[0][reelOffsets[0] / symbolHeight];
                            riggedSecond = reelStrips[1][reelOffsets[1] / symbolHeight];
                        }
                        else if (mode == 2)
                        {
                            // Dice: one value per die, mapped through riggedValues in rollDice.
                            riggedFirst = reelStrips[0][reelOffsets[0] / symbolHeight];
                            riggedSecond = reelStrips[1][reelOffsets[1] / symbolHeight];
                        }

                        // The third reel holds 0, 0, 0, 1, 1, 2, so level 0 comes up half the
                        // time, 1 a third of the time and 2 a sixth. Higher levels raise the mood
                        // more.
                        bonusLevel = reelStrips[2][reelOffsets[2] / symbolHeight] % 3;

                        if (bonusLevel == 0)
                        {
                            game.changeHealth(10);
                        }
                        else if (bonusLevel == 1)
                        {
                            game.changeHealth(35);
                        }
                        else
                        {
                            game.changeHealth(60);
                        }

                        // Keep the result in view for 20 frames.
                        reelDelay = 20;
                    }
                    else if (mode == 1 && stoppedReels == 1)
                    {
                        // the second roulette reel only offers numbers of the chosen colour
                        byte color = reelStrips[0][reelOffsets[0] / symbolHeight];
                        // Collects the numbers whose numberColor matches the first reel's value.
                        // Value 2 matches only zero, so that strip then holds a single symbol.
                        Vector numbers = new Vector();

                        for (int number = 0; number < 37; number++)
                        {
                            if (numberColor(number) == color)
                            {
                                numbers.addElement(new Byte((byte) number));
                            }
                        }

                        reelStrips[1] = shuffle(GameView.toByteArray(numbers));
                        // New random scroll position on the rebuilt strip.
                        reelOffsets[1] = (short) GameView.randomBelow(reelStrips[1].length * symbolHeight);
                    }
                }
            }

            reelLightsAnim.update(60);
            reelFrameAnim.update(60);
            reelSparkAnim.update(60);
            reelButtonAnim.update(60);

            // Soft key bit 1 while backing out is still allowed; bit 2 while a reel can still be
            // stopped.
            if (reelPhase == 1 && stoppedReels == 0 && reelDelay == 0)
            {
                GameWorld.hudFlags |= 1;
            }

            if (reelPhase == 1 && reelDelay == 0)
            {
                GameWorld.hudFlags |= 2;
            }
        }
        else if (this.state == 101)
        {
            updatePayout();
        }
        else if (this.state == 100)
        {
            // Key 128 leaves for the main menu.
            if (GameView.isKeyPressed(128))
            {
                GameView.buildQuitPrompt();
                GameView.showMenu(GameView.quitPrompt, 1);
                returnToMenu = true;
                return;
            }

            // Key 16384 opens the bonus reels once something is bet, unless riskLevel has reached
            // 80.
            if (GameView.isKeyPressed(16384) && sum(this.bets) > 0)
            {
                if (game.health >= 80)
                {
                    GameWorld.instance.showMessage(GameView.getString(189));
                }
                else
                {
                    // The reels start 150 pixels below the screen and rise until their bottom is
                    // 24 pixels above the screen's bottom.
                    reelY = GameScreen.screenHeight + 150;
                    reelTargetY = GameScreen.screenHeight - 24;
                    savedCursorAnim = cursorAnim.currentSequence;
                    setupReels();
                    // Reel speed runs from 5 to 25. It takes riskLevel/2 plus the best possible
                    // win as a share of 3000, caps the sum at 100 and scales it to 20. Example:
                    // riskLevel 40 and a best win of 600 give 20 + 20 = 40, so the speed is 5 + 8
                    // = 13.
                    reelSpeed = 5 + Math.min(game.health / 2 + 100 * maxPotentialWin() / 3000, 100) * 20 / 100;

                    if (GameView.randomBelow(100) < 25)
                    {
                        showBottomMessage(GameView.getString(188), 30);
                    }

                    // Forces the normal cursor animation for the reel pointer; hideReels puts back
                    // savedCursorAnim.
                    updateCursorAnim(true);
                    reelPhase = 0;
                    savedState = state;
                    state = 103;
                }
            }

            // A held touch repeats: after the first chip, addRepeat waits 6 frames, then places a
            // chip every 2 frames. removeRepeat does the same for removal.
            if (touchHeld)
            {
                if (addRepeat > 0)
                {
                    if (--addRepeat <= 0)
                    {
                        addRepeat = 2;
                        placeChip();
                    }
                }
                else if (removeRepeat > 0 && --removeRepeat <= 0)
                {
                    removeRepeat = 2;
                    removeChip();
                }
            }
        }
        else if (this.state == 102)
        {
            // Round over: action starts the next round, key 128 leaves.
            if (GameView.wasActionPressed())
            {
                GameView.clearKeyRepeat();
                hideTopMessage();
                startRound();

                // Out of money: startRound closed the table, so the mode update must not run.
                if (closed)
                {
                    return;
                }
            }
            else if (GameView.isKeyPressed(128))
            {
                GameView.buildQuitPrompt();
                GameView.showMenu(GameView.quitPrompt, 1);
                returnToMenu = true;
                return;
            }
        }

        switch (this.mode)
        {
            case 0:
                updateBlackjack();
                break;
            case 1:
                updateRoulette();
                break;
            case 2:
                updateCraps();
                break;
            default:
                break;
        }

        // The mode update may have reached close() through startRound.
        if (closed)
        {
            return;
        }

        if (actors != null)
        {
            for (int i = 0; i < actors.size(); i++)
            {
                ((Character) actors.elementAt(i)).update();
            }
        }

        updateCameraShift();

        // The card table keeps a fixed camera. Other modes follow every frame unless startRound
        // asked to skip once.
        if (this.mode != 0)
        {
            if (skipCameraUpdate)
            {
                skipCameraUpdate = false;
            }
            else
            {
                followCamera(false);
            }
        }

        sortActors();

        // Soft key bit 1 offers leaving while betting or after a round.
        if (this.state == 100 || this.state == 102)
        {
            GameWorld.hudFlags |= 1;
        }
    }

    /**
     * Maps the camera centre's distance from the world's centre to at most a third of the screen,
     * with the opposite sign. Example: worldWidth 800, screen 240, camera x 0. The centre 120 is
     * 280 left of 400, so -100 * -280 / 400 = 70 and 70 * 80 / 100 = 56 pixels to the right.
     */
    private void updateCameraShift()
    {
        if (mode == 1 || mode == 2)
        {
            cameraShift = -100 * (camera[0] + GameScreen.screenWidth / 2 - worldWidth / 2) / (worldWidth / 2) * (GameScreen.screenWidth / 3) / 100;
        }
    }

    /**
     * Resets the per-round data for the mode and returns to betting in state 100. The card game
     * takes last round's stake, capped by the bank, out of game.money at once. Roulette clears all
     * bets, while dice keep whatever bets stayed on the table. It then checks for bankruptcy and
     * the low-bank warning and refills the chip stacks from game.money.
     */
    private void startRound()
    {
        GameView.clearKeyRepeat();

        if (closed)
        {
            return;
        }

        switch (mode)
        {
            case 0:
                {
                    // Removes the cards (type 2) of the last round; i steps back after each
                    // removal so no element is skipped.
                    for (int i = 0; i < actors.size(); i++)
                    {
                        if (((Character) actors.elementAt(i)).type == 2)
                        {
                            actors.removeElementAt(i);
                            i--;
                        }
                    }

                    // Two hands: 0 the player and 1 the dealer, until a split makes three.
                    handCount = 2;
                    handTotals = new byte[handCount];
                    previousTotals = new byte[handCount];
                    winnings = new int[handCount];
                    losses = new int[handCount];
                    hands = new Vector[handCount];

                    for (int i = 0; i < handCount; i++)
                    {
                        hands[i] = new Vector();
                    }

                    dealerHoleCard = null;
                    // The default stake is last round's, or all that is left if less. The money
                    // leaves the bank now and comes back through returnBets, a push or a win.
                    bets = new int[]{Math.min(game.money, lastBet), 0};
                    game.addMoney(-bets[0]);
                    chipIndex = 0;
                    repeatCounter = 10;
                    holdDirection = -1;
                    // The player pot starts at anchor 2 on the hand's spot; dealBlackjack moves it
                    // to 3 when play starts.
                    potAnchors = new int[]{2, -1};
                    showTopMessage(pickLine(new int[]{183, 184}, new int[]{50, 50}));
                    handAnchors = new int[]{2, 8};
                    cardOffsets = new int[]{0, 0};
                    valueOffsets = new int[]{0, 0};
                    dealerHand = 1;
                    currentHand = 0;
                    nextState = -1;
                    doubled = false;
                    splitting = false;
                    dealerPlayed = false;
                    disabledOptions = new boolean[4];

                    // Wide screens centre the label near the bottom; small screens anchor it near
                    // the right edge above the HUD.
                    if (GameScreen.screenWidth > 128)
                    {
                        betLabel = GameWorld.createTextBox(new StringBuffer().append(GameView.getString(165)).append(" $").append(GameView.formatThousands(bets[currentHand]))
                                .toString(), GameScreen.screenWidth - 64 << 8, GameScreen.screenHeight - 30 << 8, GameScreen.screenWidth / 2 << 8, GameScreen.screenHeight << 8, 1, 3, 0, -1);
                    }
                    else
                    {
                        betLabel = GameWorld.createTextBox(new StringBuffer().append(GameView.getString(165)).append(" $").append(GameView.formatThousands(bets[currentHand]))
                                .toString(), GameScreen.screenWidth - 6 << 8, GameScreen.screenHeight - GameView.hudSprites[0].height - 2 << 8, GameScreen.screenWidth / 2 << 8,
                                GameScreen.screenHeight << 8, 1, 40, 0, -1);
                    }

                    // Replaces last round's pots; the split pot starts empty at anchor 5.
                    actors.removeElement(playerPot);
                    actors.removeElement(splitPot);
                    playerPot = createToken(bets[0], -1, 2, -1);
                    splitPot = createToken(0, -1, 5, -1);
                    actors.addElement(playerPot);
                    actors.addElement(splitPot);
                    state = 100;
                    break;
                }
            case 1:
                {
                    // One stake per roulette cell; winnings and losses cover 157 cells.
                    bets = new int[ResourceReader.rouletteCells.length];
                    clearBetTokens();
                    winnings = new int[157];
                    losses = new int[157];
                    betLabel = GameWorld.createTextBox(new StringBuffer().append("$").append(bets[cursor]).toString(), GameScreen.screenWidth - 36 << 8,
                            GameScreen.screenHeight - 30 << 8, GameScreen.screenWidth / 2 << 8, GameScreen.screenHeight << 8, 1, 3, 0, -1);

                    if (bets[cursor] == 0)
                    {
                        betLabel.flags[1] = false;
                    }

                    showTopMessage(pickLine(new int[]{183, 184}, new int[]{50, 50}));
                    actors.removeElement(winMarker);
                    chipIndex = 0;
                    // The wheel turns at 4 degrees a frame (1024 in 24.8). The ball starts at a
                    // random angle on the outer radius, running the other way at 8 degrees a
                    // frame.
                    wheelSpeed = 1024;
                    ballAngle = GameView.randomBelow(360) << 8;
                    ballSpeed = -2048;
                    ballRadius = outerRadius;
                    // The screen-bottom touch region is only present while a spin or roll is
                    // running.
                    touchAreas.removeElement(GameView.bottomBarArea);
                    state = 100;
                    break;
                }
            case 2:
                {
                    // Dice bets are not reset here, because keepRemainingBets already left the
                    // unresolved stakes in bets.
                    passWins = false;
                    dontPassWins = false;
                    updateCursorAnim(false);
                    winnings = new int[41];
                    losses = new int[41];
                    betLabel = GameWorld.createTextBox(new StringBuffer().append("$").append(bets[cursor]).toString(), GameScreen.screenWidth - 36 << 8,
                            GameScreen.screenHeight - 30 << 8, GameScreen.screenWidth / 2 << 8, GameScreen.screenHeight << 8, 1, 3, 0, -1);

                    if (bets[cursor] == 0)
                    {
                        betLabel.flags[1] = false;
                    }

                    chipIndex = 0;
                    touchAreas.removeElement(GameView.bottomBarArea);
                    state = 100;
                    break;
                }
            default:
                break;
        }

        // With no money and nothing on the table, autoplay goes back to the menu; a player gets a
        // message and the encounter closes.
        if (game.money == 0 && sum(bets) == 0)
        {
            if (autoPlay)
            {
                GameView.buildQuitPrompt();
                GameView.showMenu(GameView.quitPrompt, 1);
                returnToMenu = false;
                skipCameraUpdate = true;
            }
            else
            {
                game.showMessage(GameView.getString(285));
                close();
            }
        }
        else if (!lowBankShown && game.lowBankWarnings < 3 && 100 * game.money / startMoney <= 25)
        {
            // Warns at most once per encounter and three times per save, when the bank is at or
            // below a quarter of the starting amount. Example: starting with 3000, the warning
            // comes at 750 or less.
            showBottomMessage(GameView.getString(276), 60);
            game.lowBankWarnings++;
            lowBankShown = true;
        }

        if (!closed)
        {
            // game is null after close(), so the refill must be skipped then.
            setChipStacks(chipStacks, game.money);
        }
    }

    /**
     * Gives back stakes still on the table. The card game and roulette only do so in betting
     * state, where stakes have been taken but not settled. Dice bets can stay through several
     * rolls, so their sum is always returned.
     */
    public final void returnBets()
    {
        switch (mode)
        {
            case 0:
                {
                    if (state == 100)
                    {
                        game.addMoney(bets[0]);
                    }

                    return;
                }
            case 1:
                {
                    if (state == 100)
                    {
                        game.addMoney(sum(bets));
                    }

                    return;
                }
            case 2:
                game.addMoney(sum(bets));
                break;
            default:
                break;
        }
    }

    /**
     * Adds the round's winnings and losses to the overall totals (stats 0 and 1) and to the mode's
     * pair (2/3, 4/5 or 6/7). It also gives experience of twice the winnings and checks
     * achievements, none of which happens in autoplay. Roulette and dice then credit
     * pendingReturn; the card game credits it per hand in updatePayout.
     */
    private void recordResults()
    {
        if (!autoPlay)
        {
            int won = sum(winnings);
            int lost = sum(losses);
            game.winLossTotals[0] += won;
            game.winLossTotals[1] += lost;

            switch (mode)
            {
                case 0:
                    game.winLossTotals[2] += won;
                    game.winLossTotals[3] += lost;
                    break;
                case 1:
                    game.winLossTotals[4] += won;
                    game.winLossTotals[5] += lost;
                    break;
                case 2:
                    game.winLossTotals[6] += won;
                    game.winLossTotals[7] += lost;
                    break;
                default:
                    break;
            }

            game.addExperience(2 * sum(winnings));
            game.checkAchievements();
        }

        if (mode != 0)
        {
            game.addMoney(pendingReturn);
            pendingReturn = 0;
        }
    }

    /**
     * Answers whether the round just played meets an achievement id for the current mode. Ids
     * belonging to other modes return false.
     */
    public final boolean isAchievementMet(int achievement)
    {
        boolean met = false;

        switch (mode)
        {
            case 0:
                {
                    boolean result;

                    switch (achievement)
                    {
                        case 14:
                            // The hand just finished was a two-card 21.
                            result = currentHand != dealerHand && isBlackjack(currentHand);
                            break;
                        case 15:
                            // Both split hands got a two-card 21.
                            result = handCount == 3 && isBlackjack(0) && isBlackjack(1);
                            break;
                        case 16:
                            // The hand hit on 18 and still stayed at 21 or under.
                            result = currentHand != dealerHand && previousTotals[currentHand] == 18 && handTotals[currentHand] > 18 && handTotals[currentHand] <= 21;
                            break;
                        case 17:
                            // The dealer bust while hand 0, or after a split hand 1, stood at 12.
                            // Otherwise the case falls through to false.
                            if (handTotals[dealerHand] > 21)
                            {
                                if (handTotals[0] == 12)
                                {
                                    result = true;
                                    break;
                                }

                                if (handCount > 2)
                                {
                                    result = handTotals[1] == 12;
                                    break;
                                }
                            }
                            // falls through
                        default:
                            result = false;
                            break;
                        case 18:
                            result = game.winLossTotals[2] >= 100;
                            break;
                        case 19:
                            result = game.winLossTotals[2] >= 1000;
                            break;
                        case 20:
                            result = game.winLossTotals[2] >= 10000;
                            break;
                        case 21:
                            result = game.winLossTotals[2] >= 100000;
                            break;
                    }

                    met = result;
                    break;
                }
            case 1:
                {
                    boolean result;

                    switch (achievement)
                    {
                        case 22:
                            // Won with the whole stake on cell 129 or on cell 130.
                            result = winnings[129] > 0 && bets[129] == sum(bets)
                                    || winnings[130] > 0 && bets[130] == sum(bets);
                            break;
                        case 23:
                            // Won on cell 0, the zero.
                            result = winnings[0] > 0;
                            break;
                        case 24:
                            result = false;

                            for (int cell = 0; cell < 157; cell++)
                            {
                                // Won on any single-number cell, which holds six header entries
                                // plus one number.
                                if (winnings[cell] > 0 && ResourceReader.rouletteCells[cell].length == 7)
                                {
                                    result = true;
                                    break;
                                }
                            }

                            break;
                        case 25:
                            result = game.winLossTotals[4] >= 100;
                            break;
                        case 26:
                            result = game.winLossTotals[4] >= 1000;
                            break;
                        case 27:
                            result = game.winLossTotals[4] >= 10000;
                            break;
                        case 28:
                            result = game.winLossTotals[4] >= 100000;
                            break;
                        default:
                            result = false;
                            break;
                    }

                    met = result;
                    break;
                }
            case 2:
                {
                    boolean result;

                    switch (achievement)
                    {
                        case 29:
                            result = winnings[38] > 0;
                            break;
                        case 30:
                            result = winnings[35] > 0;
                            break;
                        case 31:
                            result = winnings[36] > 0;
                            break;
                        case 32:
                            // Any of the six bets in cells 25 to 30 won.
                            result = winnings[29] > 0 || winnings[27] > 0 || winnings[25] > 0 || winnings[26] > 0 || winnings[28] > 0
                                    || winnings[30] > 0;
                            break;
                        case 33:
                            result = winnings[29] > 0;
                            break;
                        case 34:
                            result = game.winLossTotals[6] >= 100;
                            break;
                        case 35:
                            result = game.winLossTotals[6] >= 1000;
                            break;
                        case 36:
                            result = game.winLossTotals[6] >= 10000;
                            break;
                        case 37:
                            result = game.winLossTotals[6] >= 100000;
                            break;
                        default:
                            result = false;
                            break;
                    }

                    met = result;
                    break;
                }
            default:
                break;
        }

        return met;
    }

    /**
     * Counts delay down and reports true once it reaches zero. It stays clamped at zero, so it
     * keeps returning true every frame until a new delay is set.
     */
    private boolean tickDelay()
    {
        delay--;

        if (delay <= 0)
        {
            delay = 0;
            return true;
        }

        return false;
    }

    /**
     * Aims the camera in roulette and dice. A followed token comes first. Otherwise the target is
     * a board cell chosen by state, the wheel during a spin, or the dice while they roll. instant
     * is passed through to GameView.updateCamera.
     */
    private void followCamera(boolean instant)
    {
        if (followedToken != null)
        {
            int targetX = (followedToken.posX >> 8) - GameScreen.screenWidth / 2;
            int targetY = (followedToken.posY >> 8) - GameWorld.viewportHeight / 2;
            GameView.scrollCamera(camera, GameScreen.screenWidth, GameWorld.viewportHeight, 0, 0, targetX, targetY, worldWidth, worldHeight, false, false, false, -1);
            return;
        }

        int offsetY = 0;
        // Centre vertically when the whole world fits in the view.
        boolean centerY = worldHeight <= GameWorld.viewportHeight;
        short row;
        int col;

        if (mode == 1)
        {
            row = ResourceReader.rouletteCells[cursor][0];
            col = ResourceReader.rouletteCells[cursor][1];

            // History panel open: look above the board.
            if (historyTarget != -1)
            {
                row = -3;
                col = 13;
                offsetY = -3 * cellHeight;
                centerY = false;
            }
            else if (state == 102)
            {
                // Round over: show the winning number's cell.
                row = ResourceReader.rouletteCells[winningCell][0];
                col = ResourceReader.rouletteCells[winningCell][1];
            }
            else if (state == 3 || state == 101)
            {
                // Payout scan: follow the column being settled, on row 4.
                row = 4;
                col = scanCol;
            }
        }
        else if (state != 2 && state != 101)
        {
            // Dice: the cursor cell while betting, otherwise the cell being settled.
            row = ResourceReader.crapsCells[cursor][0];
            col = ResourceReader.crapsCells[cursor][1];
        }
        else
        {
            row = ResourceReader.crapsCells[scanIndex][0];
            col = ResourceReader.crapsCells[scanIndex][1];
        }

        int targetX;
        int targetY;

        if (mode == 2)
        {
            // Except while the dice roll (states 0, 1, 102), centre on the cell in whole cells,
            // plus the game's top offset.
            if (state != 0 && state != 1 && state != 102)
            {
                targetX = col * cellWidth + cellWidth / 2 - GameScreen.screenWidth / 2;
                targetY = row * cellHeight + cellHeight / 2 - GameWorld.viewportHeight / 2 + game.hudOffsetY;
            }
            else
            {
                // Centre on the midpoint between the two dice.
                targetX = (Math.min(dice1.posX, dice2.posX) + (Math.max(dice1.posX, dice2.posX) - Math.min(dice1.posX, dice2.posX)) / 2 >> 8) - GameScreen.screenWidth / 2;
                targetY = (worldHeight - GameWorld.viewportHeight) / 2;
            }
        }
        else if (state != 103 && state != 100 && state != 3 && state != 101 && state != 102)
        {
            // Roulette outside the betting, reel, payout and result states, that is during the
            // spin, centres on the wheel.
            targetX = wheelX + wheelSize / 2 - GameScreen.screenWidth / 2;
            targetY = wheelY + wheelSize / 2 - GameWorld.viewportHeight / 2;
        }
        else
        {
            // Roulette cells are placed in half cells.
            targetX = boardX + col * cellWidth / 2 + cellWidth / 2 - GameScreen.screenWidth / 2;
            targetY = boardY + row * cellHeight / 2 + cellHeight / 2 - GameWorld.viewportHeight / 2;
        }

        GameView.scrollCamera(camera, GameScreen.screenWidth, GameWorld.viewportHeight, 0, offsetY, targetX, targetY, worldWidth, worldHeight, instant, false, centerY, -1);
    }

    /**
     * Rebuilds the bank display for an amount. It works greedily from the most valuable chip
     * (index 6) down, with at most 20 chips per stack. Example, if the chip values were only 500
     * and 100: 11700 shows 20 × 500 = 10000, then 17 × 100. Any amount the stacks can't show, over
     * the cap or below the smallest chip, is simply not shown.
     */
    public static void setChipStacks(Character[] stacks, int amount)
    {
        for (int i = 0; i < stacks.length; i++)
        {
            stacks[i].setChipAmount(0);
        }

        // fill from the most valuable chip down, at most 20 chips per stack
        for (int chip = 6; chip >= 0; chip--)
        {
            int i = 0;

            while (i < stacks.length)
            {
                // Finds the stack bound to this chip.
                if (stacks[i].state[2] != chip)
                {
                    i++;
                    continue;
                }

                int count = Math.min(amount / ResourceReader.chipValues[chip], 20);
                int value = count * ResourceReader.chipValues[chip];
                stacks[i].setChipAmount(value);
                amount -= value;
                break;
            }
        }
    }

    /**
     * Total the stacks show, from each token's amount in values[4].
     */
    private static int sumStacks(Character[] stacks)
    {
        int total = 0;

        for (int i = 0; i < stacks.length; i++)
        {
            total += stacks[i].values[4];
        }

        return total;
    }

    /**
     * Shifts the display by delta and regroups the chips, so change is made without extra steps.
     */
    private static void addToStacks(Character[] stacks, int delta)
    {
        setChipStacks(stacks, sumStacks(stacks) + delta);
    }

    /**
     * Releases this mode's animation banks, fonts and sprites, saves unless in autoplay, and
     * clears the static references. Autoplay then hands the menu back the last mode and selection.
     * After this, update, paint and startRound do nothing.
     */
    public final void close()
    {
        GameView.resetChoices();
        GameWorld.baseSprites[23].release();
        GameWorld.baseSprites[23] = null;

        if (GameWorld.baseSprites[27] != null)
        {
            GameWorld.baseSprites[27].release();
            GameWorld.baseSprites[27] = null;
        }

        // Static sprites are dropped so they can be freed.
        topDecoration = null;
        chipPiles = null;
        chipSprites = null;
        arrowSprites = null;
        chipPiles = null;

        switch (mode)
        {
            case 0:
                {
                    GameWorld.baseSprites[24].release();
                    GameWorld.baseSprites[24] = null;
                    tableSprites = null;
                    titleSprite = null;
                    shoeAnim = null;
                    dealerAnim = null;
                    reelSymbolAnim = null;
                    break;
                }
            case 1:
                {
                    BitmapFontCache.unloadGlyphs(1);
                    GameWorld.baseSprites[25].release();
                    GameWorld.baseSprites[25] = null;
                    numberFont = null;
                    colorMarkers = null;
                    redBlackSprites = null;
                    historyFrame = null;
                    historySlot = null;
                    blackDigitFont = null;
                    redDigitFont = null;
                    rouletteSprite = null;
                    betMarkers = null;
                    reelNumberFont = null;
                    winMarker = null;
                    wheelHubAnim = null;
                    wheelTurretAnim = null;
                    wheelAnim = null;
                    ball.sprite.release();
                    ball = null;
                    break;
                }
            case 2:
                {
                    BitmapFontCache.unloadGlyphs(1);
                    GameWorld.baseSprites[26].release();
                    GameWorld.baseSprites[26] = null;
                    crapsLogo = null;
                    diceFaces = null;
                    fieldIcons = null;
                    fieldSprite = null;
                    comeSprite = null;
                    lineSprites = null;
                    circleSprite = null;
                    railSprites = null;
                    dice1 = null;
                    dice2 = null;
                    puck = null;
                    break;
                }
            default:
                break;
        }

        if (!autoPlay)
        {
            game.endScene();
        }

        theEncounter = null;
        game = null;
        closed = true;

        if (autoPlay)
        {
            GameView.lastMenuIndex = -1;
            GameView.slideDirection = -1;
            GameView.resumeState = mode;
            GameView.mainMenuSelection = GameView.mainMenu.selected;
            GameView.screenState = 50;
        }
    }

    /**
     * Moves one chip from the bank to the cursor cell in roulette or dice. The chip grows every 10
     * calls while held, then shrinks until it fits both the room under maxBet and the bank shown
     * by the stacks. The money leaves game.money at once. A pile is made the first time a cell is
     * used, and a token carries the chip to anchor 2 + cursor, where tokenArrived adds it. Returns
     * the chip's value, or 0 when nothing could be placed.
     */
    private int placeChip()
    {
        int placed = 0;
        int bank = sumStacks(chipStacks);

        if (bets[cursor] < maxBet && bank > 0)
        {
            if (--repeatCounter <= 0)
            {
                this.chipIndex = Math.min(this.chipIndex + 1, maxChip);
                repeatCounter = 10;
            }

            // Example, if chips were 5, 25 and 100 with the index at 100: a bet of 180 under a
            // maxBet of 200 leaves room 20, so the index falls to the 5 chip.
            while (ResourceReader.chipValues[this.chipIndex] > maxBet - bets[cursor] || ResourceReader.chipValues[this.chipIndex] > bank)
            {
                this.chipIndex--;
            }

            int value;
            placed = value = ResourceReader.chipValues[this.chipIndex];
            game.addMoney(-value);
            bets[cursor] += value;
            addToStacks(chipStacks, -value);
            Character pile = (Character) betTokens.get(new Integer(cursor));

            if (pile == null)
            {
                int pileX;
                int pileY;

                if (mode == 1)
                {
                    short row = ResourceReader.rouletteCells[cursor][0];
                    short col = ResourceReader.rouletteCells[cursor][1];
                    // Roulette piles sit on half-cell grid points, offset one half cell in; dice
                    // piles sit on the cell's grid point.
                    pileX = (col + 1) * cellWidth / 2;
                    pileY = (row + 1) * cellHeight / 2;
                }
                else
                {
                    short row = ResourceReader.crapsCells[cursor][0];
                    short col = ResourceReader.crapsCells[cursor][1];
                    pileX = col * cellWidth;
                    pileY = row * cellHeight;
                }

                Character newPile;
                (newPile = createToken(-1, -1, -1, -1)).setPosX(boardX + pileX << 8);
                newPile.setPosY(boardY + pileY << 8);
                betTokens.put(new Integer(cursor), newPile);
                actors.addElement(newPile);
            }

            actors.addElement(createToken(value, this.chipIndex, 0, 2 + cursor));
            betLabel.showMessage(new StringBuffer().append("$").append(GameView.formatThousands(bets[cursor])).toString(), 2);
            return placed;
        }

        return placed;
    }

    /**
     * Takes one chip back from the cursor cell's pile. The chip grows as in placeChip but shrinks
     * to at most the stake left. The money returns at once and the pile updates right away; the
     * token flies to the bank, where tokenArrived adds it to the stacks. An emptied pile is
     * removed and the label hidden.
     */
    private int removeChip()
    {
        int removed = 0;
        Character pile;

        if ((pile = (Character) betTokens.get(new Integer(cursor))) != null && pile.values[4] > 0)
        {
            if (--repeatCounter <= 0)
            {
                chipIndex = Math.min(chipIndex + 1, maxChip);
                repeatCounter = 10;
            }

            while (ResourceReader.chipValues[chipIndex] > bets[cursor])
            {
                chipIndex--;
            }

            int value;
            removed = value = ResourceReader.chipValues[chipIndex];
            game.addMoney(value);
            bets[cursor] -= value;

            if (bets[cursor] == 0)
            {
                betTokens.remove(new Integer(cursor));
                actors.removeElement(pile);
            }
            else
            {
                pile.setChipAmount(bets[cursor]);
            }

            actors.addElement(createToken(ResourceReader.chipValues[chipIndex], chipIndex, 2 + cursor, 0));

            if (bets[cursor] == 0)
            {
                betLabel.flags[1] = false;
            }
            else
            {
                betLabel.showMessage(new StringBuffer().append("$").append(GameView.formatThousands(bets[cursor])).toString(), 2);
            }
        }

        return removed;
    }

    /**
     * Depth order for drawing; rebuilt after actors change.
     */
    private void sortActors()
    {
        sortedActors = GameWorld.sortVisible(actors);
    }

    /**
     * Draws the background gradient, the guide arrows, the mode's table and actors, and the reels
     * when open. Messages are drawn unless a popup or another screen is up, and the game overlay
     * comes last.
     */
    public final void paint(Graphics graphics)
    {
        if (closed)
        {
            return;
        }

        int offsetX = -camera[0];
        int offsetY = -camera[1] + game.hudOffsetY;

        // One line per row, coloured by blending between the two gradient colours over viewHeight
        // from the top offset.
        for (int line = game.hudOffsetY; line < GameScreen.screenHeight; line++)
        {
            graphics.setColor(GameView.blendColor(bgTopColor, bgBottomColor, line - game.hudOffsetY, GameWorld.viewportHeight));
            graphics.drawLine(0, line, GameScreen.screenWidth, line);
        }

        if (arrowPlacements != null)
        {
            // Each placement is a triple; two arrows are drawn back to back.
            for (int i = 0; i < arrowPlacements.length; i += 3)
            {
                int arrowX = arrowPlacements[i + 1] + offsetX;
                int arrowY = arrowPlacements[i + 2] + offsetY;
                int pair = arrowPlacements[i];
                arrowSprites[pair << 1].draw(graphics, arrowX, arrowY, 10);
                arrowSprites[(pair << 1) + 1].draw(graphics, arrowX - 1, arrowY, 6);
            }
        }

        switch (mode)
        {
            case 0:
                {
                    // Table pieces sit at the dealer anchor (8) and the player anchor (2); the
                    // side pieces and the title hang below the dealer's area.
                    tableSprites[1].draw(graphics, anchors[16] + offsetX, anchors[17] + offsetY, 3);
                    tableSprites[1].draw(graphics, anchors[4] + offsetX, anchors[5] + offsetY, 3);
                    int tableY = anchors[17] - tableSprites[1].height / 2 + titleSprite.height + offsetY;
                    tableSprites[0].draw(graphics, -tableSprites[0].width / 4 + offsetX, tableY, 6);
                    tableSprites[2].draw(graphics, GameScreen.screenWidth + tableSprites[2].width / 4 + offsetX, tableY, 10);
                    titleSprite.draw(graphics, GameScreen.screenWidth / 2 + offsetX, tableY - 5, 33);

                    if (shoeAnim != null)
                    {
                        int barHeight = 0;

                        if (GameWorld.foregroundImage != null)
                        {
                            barHeight = 0 + GameWorld.foregroundImage.height;
                        }

                        // Shoe at the top right, below the top bar on screens taller than 128.
                        shoeAnim.render(graphics, GameScreen.screenWidth + offsetX, game.hudOffsetY + (GameScreen.screenHeight > 128 ? barHeight : 0));
                    }

                    topDecoration.draw(graphics, -topDecoration.width / 6 + offsetX, game.hudOffsetY);
                    drawActors(graphics, offsetX, offsetY);

                    // After a split, a cursor marks the hand whose turn it is.
                    if (handCount > 2 && currentHand != dealerHand && state == 0)
                    {
                        cursorAnim.render(graphics, anchors[2 * handAnchors[currentHand]] + offsetX,
                                anchors[2 * handAnchors[currentHand] + 1] + 12 + offsetY);
                    }

                    actionBarAnim.render(graphics, GameScreen.screenWidth / 2, GameScreen.screenHeight);
                    actionLabelAnim.render(graphics, GameScreen.screenWidth / 2, GameScreen.screenHeight + 10);
                    drawBetButton(graphics);

                    // The bet label and arrows show only while the table screen is up, no message
                    // or popup covers them, and the player is betting or choosing.
                    if (GameView.screenState == 100 && !bottomMessage.flags[1] && game.popup == null
                            && (state == 100 || state == 0 && currentHand != dealerHand))
                    {
                        betLabel.render(graphics, 0, 0);
                        int labelWidth = betLabel.values[0];
                        int labelHeight = betLabel.values[1];
                        int labelX;
                        int labelY;

                        if (GameScreen.screenWidth > 128)
                        {
                            labelX = (betLabel.posX >> 8) - labelWidth / 2;
                            labelY = (betLabel.posY >> 8) - labelHeight / 2;
                        }
                        else
                        {
                            labelX = (betLabel.posX >> 8) - labelWidth;
                            labelY = (betLabel.posY >> 8) - labelHeight;
                        }

                        // The arrows move one pixel outward on two frames out of five.
                        int bounce = blinkCounter <= 2 ? 0 : 1;

                        // While betting, each arrow appears only if its change is possible:
                        // lowering needs a stake, raising needs room under maxBet and money.
                        if (state != 100 || bets[currentHand] > 0)
                        {
                            GameWorld.scrollArrows[2].draw(graphics, labelX - 2 - bounce, labelY + labelHeight / 2, 10);
                        }

                        if (state != 100 || bets[currentHand] < maxBet && game.money > 0)
                        {
                            GameWorld.scrollArrows[3].draw(graphics, labelX + labelWidth + 2 + bounce, labelY + labelHeight / 2, 6);
                        }

                        if (state == 100)
                        {
                            if (bets[currentHand] < maxBet && game.money > 0)
                            {
                                GameWorld.scrollArrows[0].draw(graphics, labelX + labelWidth / 2, labelY - 2 - bounce, 33);
                            }

                            if (bets[currentHand] > 0)
                            {
                                GameWorld.scrollArrows[1].draw(graphics, labelX + labelWidth / 2, labelY + labelHeight + 2 + bounce, 17);
                            }
                        }
                    }

                    for (int hand = 0; hand < handCount; hand++)
                    {
                        // A player hand's total shows once it is non-zero; the dealer's shows only
                        // after the hole card's flags[3] is set.
                        if ((hand != dealerHand || dealerHoleCard != null && dealerHoleCard.flags[3]) && (hand == dealerHand || handTotals[hand] != 0))
                        {
                            int valueX;
                            int valueY;

                            if (GameScreen.screenWidth > 128)
                            {
                                int anchor = handAnchors[hand];
                                valueX = anchors[anchor << 1] + valueOffsets[hand];
                                valueY = anchors[(anchor << 1) + 1];
                            }
                            else
                            {
                                // Narrow screens put the total just left of the first card.
                                int anchor = handAnchors[hand];
                                valueX = anchors[anchor << 1] - (cardWidth - 3);
                                valueY = anchors[(anchor << 1) + 1];
                            }

                            GameWorld.drawTextBox(graphics, valueX + offsetX, valueY + offsetY, -1, -1,
                                    new String[]{new StringBuffer().append("").append(handTotals[hand]).toString()}, 1, 0,
                                    3, -1, -1, true, -1);
                        }
                    }

                    dealerAnim.render(graphics, GameScreen.screenWidth, game.hudOffsetY);
                    break;
                }
            case 1:
                {
                    drawRouletteTable(graphics, offsetX, offsetY);
                    drawWheel(graphics, offsetX, offsetY);
                    topDecoration.draw(graphics, wheelX + wheelSize + offsetX, game.hudOffsetY / 2, 17);
                    drawActors(graphics, offsetX, offsetY);
                    actionLabelAnim.render(graphics, GameScreen.screenWidth / 2 + cameraShift, GameScreen.screenHeight + 10);

                    // Cursor and stake label only while betting with the history panel closed.
                    if (state == 100 && historyTarget == -1)
                    {
                        if (!bottomMessage.flags[1] && game.popup == null)
                        {
                            betLabel.render(graphics, 0, 0);
                        }

                        cursorAnim.render(graphics, boardX + (ResourceReader.rouletteCells[cursor][1] + 1) * cellWidth / 2 + offsetX,
                                boardY + (ResourceReader.rouletteCells[cursor][0] + 1) * cellHeight / 2 + offsetY);
                    }

                    if (historyY != -1)
                    {
                        drawHistory(graphics);
                    }

                    drawBetButton(graphics);
                    break;
                }
            case 2:
                drawCrapsTable(graphics, offsetX, offsetY);
                drawBetButton(graphics);
                break;
            default:
                break;
        }

        // The reels draw over the table.
        if (state == 103)
        {
            drawReels(graphics);
        }

        if (GameView.screenState == 100 && game.popup == null)
        {
            topMessage.render(graphics, 0, 0);
            bottomMessage.render(graphics, 0, 0);
            leftBubble.render(graphics, 0, 0);
            rightBubble.render(graphics, 0, 0);
        }

        game.paintHud(graphics);
    }

    /**
     * Bet button while betting with something staked.
     */
    private void drawBetButton(Graphics graphics)
    {
        if (GameView.screenState == 100 && state == 100 && sum(bets) > 0 && game.popup == null)
        {
            betButtonAnim.render(graphics, GameScreen.screenWidth / 2, GameScreen.screenHeight);
        }
    }

    private void drawActors(Graphics graphics, int offsetX, int offsetY)
    {
        for (int i = 0; i < sortedActors.length; i++)
        {
            sortedActors[i].render(graphics, offsetX, offsetY);
        }
    }

    /**
     * state[4] receives the display duration, as in showBottomMessage, here fixed at 30.
     */
    private void showTopMessage(String text)
    {
        topMessage.showMessage(text, 1);
        topMessage.flags[1] = true;
        topMessage.state[4] = 30;
    }

    private void hideTopMessage()
    {
        topMessage.flags[1] = false;
    }

    private void showBottomMessage(String text, int duration)
    {
        bottomMessage.showMessage(text, 1);
        bottomMessage.flags[1] = true;
        bottomMessage.state[4] = (byte) duration;
    }

    /**
     * Shows a line in a speech bubble on a random side. A null line, which pickLine returns when
     * no entry was drawn, shows nothing. state[5] gets a random value from 0 to 19.
     */
    private void showBubble(String text)
    {
        if (text == null)
        {
            return;
        }

        Character bubble;
        (bubble = GameView.randomBelow(2) == 0 ? leftBubble : rightBubble).showMessage(text, 1);
        bubble.flags[1] = true;
        bubble.state[5] = (byte) GameView.randomBelow(20);
        bubble.state[4] = 30;
    }

    /**
     * Picks a reaction by size of win: under 50, under 1000, or more. Each list holds three lines
     * at 20 % each, so 39 % of calls show nothing.
     */
    private void commentOnWin(int amount)
    {
        if (amount < 50)
        {
            showBubble(pickLine(new int[]{223, 224, 225}, new int[]{20, 20, 20}));
            return;
        }

        if (amount < 1000)
        {
            showBubble(pickLine(new int[]{226, 227, 228}, new int[]{20, 20, 20}));
            return;
        }

        showBubble(pickLine(new int[]{229, 230, 231}, new int[]{20, 20, 20}));
    }

    /**
     * Drives a transfer in state 101. Each time the delay runs out, the largest chip not above the
     * remaining amount is sent as a token from transferFrom to transferTo, two frames apart. When
     * all are sent and landed, a transfer from the house (1) is followed by a second leg carrying
     * the whole pot or pile to the bank. Any other transfer finishes, and the mode decides what
     * follows. Action skips the animation.
     */
    private void updatePayout()
    {
        boolean finished = false;

        if (GameView.wasActionPressed())
        {
            if (mode == 0)
            {
                boolean skipped;

                // Card game: action settles all flying chips at once and redraws the stacks and
                // pots from the totals, except in the middle of a split.
                if (!splitting)
                {
                    delay = 0;
                    collectFlyingTokens(true);
                    setChipStacks(chipStacks, game.money);
                    playerPot.setChipAmount(bets[0]);

                    if (handCount > 2)
                    {
                        splitPot.setChipAmount(bets[1]);
                    }

                    skipped = true;
                }
                else
                {
                    skipped = false;
                }

                finished = skipped;
            }
            else if (mode == 1)
            {
                finished = skipRoulettePayout();
            }
            else
            {
                finished = skipCrapsPayout();
            }
        }
        else if (tickDelay())
        {
            if (transferAmount > 0)
            {
                int chip = 0;

                // Example, if chips were 5, 25, 100 and 500: 180 goes out as 100, 25, 25, 25 and
                // 5.
                for (int candidate = 6; candidate >= 0; candidate--)
                {
                    if (ResourceReader.chipValues[candidate] <= transferAmount)
                    {
                        chip = candidate;
                        break;
                    }
                }

                int value = ResourceReader.chipValues[chip];
                transferAmount -= value;
                actors.addElement(createToken(value, chip, transferFrom, transferTo));
                tokensInFlight++;

                // payoutDone waits for tokenArrived to clear it when the last token lands; until
                // then the finishing branch below stays shut.
                if (transferAmount == 0)
                {
                    payoutDone = true;
                }
                else
                {
                    delay = 2;
                }

                // Tokens leaving the bank come off the stacks at once; tokens leaving a pot or
                // pile reduce it.
                if (transferFrom == 0)
                {
                    addToStacks(chipStacks, -value);
                }

                if (mode == 0)
                {
                    if (isPotAnchor(transferFrom))
                    {
                        if (transferFrom == 5)
                        {
                            splitPot.setChipAmount(splitPot.values[4] - value);
                        }
                        else
                        {
                            playerPot.setChipAmount(playerPot.values[4] - value);
                        }
                    }
                }
                else if (isPotAnchor(transferFrom))
                {
                    // Roulette and dice reduce the pile of the cell being settled.
                    Character pile = (Character) betTokens.get(new Integer(this.scanIndex));
                    pile.setChipAmount(pile.values[4] - value);
                }
            }
            else if (!payoutDone)
            {
                // The house paid into the pot, so now the whole pot or pile goes back to the bank.
                // The card game then goes to settlement state 3 if the dealer has played,
                // otherwise to 0; roulette resumes its scan in 3 and dice in 2.
                if (transferFrom == 1)
                {
                    if (mode == 0)
                    {
                        startTransfer(potAnchors[currentHand], 0, sumStacks(new Character[]{currentHand == 0 ? playerPot : splitPot}), 0, dealerPlayed ? 3 : 0);
                    }
                    else
                    {
                        startTransfer(2 + this.scanIndex, 0, ((Character) betTokens.get(new Integer(this.scanIndex))).values[4], 0, mode == 1 ? 3 : 2);
                    }
                }
                else
                {
                    finished = true;
                }
            }
        }

        if (finished)
        {
            // Card game: credit the hand's stake and winnings now, then continue with the next
            // hand in settlement, the next hand in play, the doubled card, the end of the round,
            // or play after a chip move from the bank.
            if (mode == 0)
            {
                game.addMoney(pendingReturn);
                pendingReturn = 0;

                if (!autoPlay)
                {
                    game.checkAchievements();
                }

                if (nextState == 3)
                {
                    nextState = -1;
                    currentHand++;
                    state = 3;
                    return;
                }

                if (nextState == 0)
                {
                    nextState = -1;
                    hideTopMessage();
                    nextHand();
                    return;
                }

                // After a double, the hand receives its one extra card.
                if (doubled)
                {
                    dealCard(currentHand);
                    return;
                }

                // Any other transfer that did not start at the bank records the round and ends it.
                if (transferFrom != 0)
                {
                    GameView.clearKeyRepeat();
                    recordResults();
                    state = 102;
                    return;
                }

                // The split stake has moved, so play continues in state 2 through cardArrived.
                cardArrived(currentHand);
                return;
            }

            if (mode == 1)
            {
                // Roulette: after the leg back to the bank, pause 40 frames and resume the scan.
                if (transferFrom != 0)
                {
                    delay = 40;
                    state = nextState;
                }

                return;
            }

            if (transferFrom != 0)
            {
                state = nextState;
            }

            // Dice: move on past the settled cell.
            scanIndex++;
        }
    }

    /**
     * Ends every chip token still in flight (type 3 with a target anchor). With deliver, each
     * lands at once through tokenArrived, which removes it. Otherwise they are just dropped, for
     * callers that redraw stacks and pots from the totals. Both paths remove the token, so the
     * index steps back.
     */
    private void collectFlyingTokens(boolean deliver)
    {
        for (int i = 0; i < actors.size(); i++)
        {
            Character token;

            if ((token = (Character) actors.elementAt(i)).type == 3 && token.values[3] != -1)
            {
                if (deliver)
                {
                    tokenArrived(token);
                }
                else
                {
                    actors.removeElementAt(i);
                }

                i--;
            }
        }
    }

    /**
     * Largest single win the current bets could bring, used to speed up the reels. It is 3/2 of
     * the stake in the card game and the best payoutFactor × stake in roulette. For dice it is the
     * best (numerator + 1) × stake / denominator, using the last roll's total.
     */
    private int maxPotentialWin()
    {
        if (mode == 0)
        {
            return 3 * bets[0] / 2;
        }

        int best = 0;

        for (int cell = 0; cell < bets.length; cell++)
        {
            if (bets[cell] > 0)
            {
                int win;

                if (mode == 1)
                {
                    win = bets[cell] * payoutFactor(cell);
                }
                else
                {
                    int[] odds;
                    win = ((odds = crapsOdds(cell, firstDie + secondDie))[0] + 1) * bets[cell] / odds[1];
                }

                if (win > best)
                {
                    best = win;
                }
            }
        }

        return best;
    }

    /**
     * Draws one string id with the given percent chances and fills in its arguments. The roll is 0
     * to 99, and an entry is taken when the roll is at most the running total. Example with {50,
     * 50}: rolls 0 to 50 give the first and 51 to 99 the second; with three 20s, rolls 61 to 99
     * give null. Arguments are hand totals, the dice total, the hand's winnings or stake, or the
     * round's summed winnings or losses, depending on the id.
     */
    private String pickLine(int[] lines, int[] chances)
    {
        int line = -1;
        int roll = GameView.randomBelow(100);
        int total = 0;

        for (int i = 0; i < chances.length; i++)
        {
            total += chances[i];

            if (roll <= total)
            {
                line = lines[i];
                break;
            }
        }

        if (line == -1)
        {
            return null;
        }

        String[] args = null;

        if (line != 191 && line != 195)
        {
            if (line == 201)
            {
                args = new String[]{new StringBuffer().append("").append(previousTotals[currentHand]).toString(),
                        new StringBuffer().append("").append(previousTotals[currentHand]).toString()};
            }
            else if (line != 170 && line != 171 && line != 174 && line != 175)
            {
                if (line == 182)
                {
                    args = new String[]{new StringBuffer().append("").append(firstDie + secondDie).toString()};
                }
                else if (line != 172 && line != 173 && line != 176 && line != 177)
                {
                    if (line == 187)
                    {
                        args = new String[]{GameView.formatThousands(sum(winnings))};
                    }
                    else if (line == 185 || line == 186)
                    {
                        args = new String[]{GameView.formatThousands(sum(losses))};
                    }
                }
                else
                {
                    args = new String[]{GameView.formatThousands(bets[currentHand])};
                }
            }
            else
            {
                args = new String[]{GameView.formatThousands(winnings[currentHand])};
            }
        }
        else
        {
            args = new String[]{new StringBuffer().append("").append(previousTotals[currentHand]).toString()};
        }

        if (args == null)
        {
            return GameView.getString(line);
        }

        return GameView.formatString(line, args);
    }

    /**
     * Touches first go to the touch regions. Otherwise, in roulette or dice while betting, a press
     * on the board picks a cell: pressing the cursor cell places a chip and starts auto-repeat,
     * another cell moves the cursor. A press off the board removes a chip from the cursor cell. A
     * release resets the chip size and repeat state.
     */
    public final void pointerEvent(int x, int y, boolean pressed)
    {
        if (!GameView.hitTestAreas(touchAreas, x, y) && this.mode != 0 && state == 100)
        {
            if (pressed)
            {
                // Screen to world: add the camera and take off the top offset.
                int worldX = x + camera[0];
                int worldY = y + camera[1] - game.hudOffsetY;
                touchHeld = true;

                if (worldX >= boardX && worldX <= boardX + boardWidth && worldY >= boardY && worldY <= boardY + boardHeight)
                {
                    int cell = -1;

                    if (this.mode == 1)
                    {
                        // The roulette grid is in half cells, shifted a quarter cell so a tap
                        // lands on the nearest grid point. Example with cellHeight 28 and a tap 40
                        // pixels below boardY: (40 - 7) / 14 = row 2.
                        int row = (worldY - boardY - cellHeight / 4) / (cellHeight / 2);
                        int col = (worldX - boardX - cellWidth / 4) / (cellWidth / 2);

                        for (int i = 0; i < ResourceReader.rouletteCells.length; i++)
                        {
                            if (ResourceReader.rouletteCells[i][0] == row && ResourceReader.rouletteCells[i][1] == col)
                            {
                                cell = i;
                                break;
                            }
                        }

                        // Grid points without a cell of their own map to a cell through
                        // rouletteAliases, triples of row, column, cell.
                        if (cell == -1)
                        {
                            for (int i = 0; i < ResourceReader.rouletteAliases.length; i += 3)
                            {
                                if (row == ResourceReader.rouletteAliases[i] && col == ResourceReader.rouletteAliases[i + 1])
                                {
                                    cell = ResourceReader.rouletteAliases[i + 2];
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        int row = (worldY - boardY) / cellHeight;
                        int col = (worldX - boardX) / cellWidth;

                        // Dice check the aliases first, then the cells' own grid positions.
                        for (int i = 0; i < ResourceReader.crapsAliases.length; i++)
                        {
                            if (row == ResourceReader.crapsAliases[i][0] && col == ResourceReader.crapsAliases[i][1])
                            {
                                cell = ResourceReader.crapsAliases[i][2];
                                break;
                            }
                        }

                        if (cell == -1)
                        {
                            for (int i = 0; i < ResourceReader.crapsCells.length; i++)
                            {
                                if (ResourceReader.crapsCells[i][0] == row && ResourceReader.crapsCells[i][1] == col)
                                {
                                    cell = i;
                                    break;
                                }
                            }
                        }
                    }

                    if (cell >= 0)
                    {
                        if (cell == cursor)
                        {
                            // Dice cells that can't take a bet right now ignore the tap.
                            if (this.mode == 1 || canBet(cursor))
                            {
                                placeChip();
                                addRepeat = 6;
                                return;
                            }
                        }
                        else
                        {
                            cursor = cell;

                            if (this.mode == 2)
                            {
                                updateCursorAnim(false);
                                updateBetLabel();
                            }
                        }
                    }
                }
                else if (game.money >= 0)
                {
                    removeChip();
                    removeRepeat = 6;
                    return;
                }

                return;
            }

            touchHeld = false;
            chipIndex = minChip;
            repeatCounter = 10;
            addRepeat = -1;
            removeRepeat = -1;
        }
    }

    /**
     * Card game state machine: 0 choosing (or the dealer drawing), 1 card in flight, 2 card
     * landed, 3 settling hands one by one, 100 betting. Transfers run in state 101 inside update
     * and come back here through updatePayout.
     */
    private void updateBlackjack()
    {
        this.dealerAnim.update(60);
        shoeAnim.update(60);

        switch (state)
        {
            case 0:
                // Dealer's turn: after the delay, draw while under 17 or on a soft 17, where
                // computeTotal reports an ace still counted as 11; otherwise stand. Example: ace
                // and 6 make 17 with one soft ace, so the dealer draws, while 10 and 7 stand.
                if (currentHand == dealerHand)
                {
                    if (tickDelay())
                    {
                        int softAces = computeTotal(dealerHand);

                        // dealer hits below 17 and on a soft 17
                        if (handTotals[dealerHand] < 17 || handTotals[dealerHand] == 17 && softAces > 0)
                        {
                            dealCard(currentHand);
                            state = 1;
                            delay = 10;
                            break;
                        }

                        nextHand();
                    }

                    break;
                }

                // Key 4 steps back and key 8 forward through the options, skipping disabled ones;
                // the label shows the choice.
                if (GameView.isKeyRepeated(4))
                {
                    do
                    {
                        menuIndex = GameView.wrapIndex(menuIndex, -1, menuLabels.length);
                    } while (disabledOptions[menuIndex]);

                    betLabel.showMessage(menuLabels[menuIndex], 2);
                }
                else if (GameView.isKeyRepeated(8))
                {
                    do
                    {
                        menuIndex = GameView.wrapIndex(menuIndex, 1, menuLabels.length);
                    } while (disabledOptions[menuIndex]);

                    betLabel.showMessage(menuLabels[menuIndex], 2);
                }

                if (GameView.wasActionPressed())
                {
                    // Option 0 stands, 1 hits, 2 doubles, 3 splits.
                    if (menuIndex == 0)
                    {
                        nextHand();
                    }
                    else if (menuIndex == 1)
                    {
                        dealCard(currentHand);
                    }
                    else if (menuIndex == 2)
                    {
                        // Double: a second stake flies from the bank to the pot, and the card
                        // follows when the transfer finishes.
                        startTransfer(0, potAnchors[currentHand], bets[currentHand], 0, -1);
                        doubled = true;
                        game.addMoney(-bets[currentHand]);
                        bets[currentHand] <<= 1;
                    }
                    else if (menuIndex == 3)
                    {
                        // Split: hand 0 keeps the second card at anchor 6, hand 1 takes the first
                        // at anchor 4, and the dealer becomes hand 2. Each split hand carries the
                        // original stake. When the second stake's transfer ends, cardArrived leads
                        // to state 2, which clears splitting and deals hand 0 its second card
                        // first.
                        handAnchors = new int[]{6, 4, 8};
                        potAnchors = new int[]{7, 5, -1};
                        cardOffsets = new int[]{cardWidth / 2, cardWidth / 2, cardOffsets[1]};
                        valueOffsets = new int[]{cardWidth / 2, cardWidth / 2, valueOffsets[1]};
                        Vector[] newHands;
                        (newHands = new Vector[3])[2] = hands[dealerHand];
                        Character secondCard = (Character) hands[0].elementAt(1);
                        newHands[0] = new Vector();
                        newHands[0].addElement(secondCard);
                        moveTo(secondCard, 6, 0, 0, false);
                        moveTo(playerPot, potAnchors[0], 0, 0, false);
                        playerPot.values[3] = -1;
                        Character firstCard = (Character) hands[0].elementAt(0);
                        newHands[1] = new Vector();
                        newHands[1].addElement(firstCard);
                        moveTo(firstCard, 4, 0, 0, false);
                        startTransfer(0, potAnchors[1], bets[currentHand], 0, -1);
                        hands = newHands;
                        // -1 marks the dealer's slot.
                        bets = new int[]{bets[0], bets[0], -1};
                        handTotals = new byte[3];
                        previousTotals = new byte[3];

                        for (int hand = 0; hand < 3; hand++)
                        {
                            computeTotal(hand);
                        }

                        game.addMoney(-bets[currentHand]);
                        handCount = 3;
                        currentHand = 1;
                        dealerHand = 2;
                        splitting = true;
                    }

                    actionBarAnim.play(3, 1);
                    actionLabelAnim.play(1, 1);
                    hideTopMessage();
                }

                break;
            case 2:
                if (tickDelay())
                {
                    // The opening deal alternates hands, player then dealer twice, and play starts
                    // on hand 0. The dealer's second card becomes the hole card.
                    if (dealing)
                    {
                        if (hands[currentHand].size() == 2)
                        {
                            dealing = false;
                            currentHand = 0;
                        }
                        else
                        {
                            dealCard(currentHand);
                            currentHand = (currentHand + 1) % handCount;
                        }
                    }
                    else if (hands[currentHand].size() == 2)
                    {
                        int hand = currentHand;

                        // A two-card 21 on a player hand is paid 3:2 at once, unless the dealer's
                        // up card is worth 10 or is an ace; then it waits for settlement. Example:
                        // a stake of 20 wins 30, and pendingReturn of 50 returns stake and win.
                        if ((hand == 0 || handCount == 3 && hand == 1) && isBlackjack(currentHand))
                        {
                            if (showsTenOrAce(dealerHand))
                            {
                                delay = 10;
                                nextHand();
                            }
                            else
                            {
                                winnings[currentHand] = 3 * bets[currentHand] / 2;
                                showTopMessage(pickLine(new int[]{170, 171}, new int[]{50, 50}));

                                if (GameView.randomBelow(2) == 0)
                                {
                                    showBubble(pickLine(new int[]{220, 221, 222}, new int[]{20, 20, 20}));
                                }
                                else
                                {
                                    commentOnWin(winnings[currentHand]);
                                }

                                startTransfer(1, potAnchors[currentHand], winnings[currentHand], 15, 0);
                                pendingReturn = 5 * bets[currentHand] / 2;
                                bets[currentHand] = 0;
                            }
                        }
                        else
                        {
                            offerOptions();
                        }
                    }
                    else if (splitting)
                    {
                        // The first card after a split goes to hand 0.
                        splitting = false;
                        currentHand = 0;
                        dealCard(currentHand);
                    }
                    else if (handTotals[currentHand] > 21)
                    {
                        // Bust: a player hand loses its stake to the house, while a busted dealer
                        // goes straight to settlement.
                        if (doubled)
                        {
                            doubled = false;
                        }

                        if (currentHand != dealerHand)
                        {
                            showTopMessage(pickLine(new int[]{172, 173}, new int[]{50, 50}));

                            if (previousTotals[currentHand] >= 17)
                            {
                                showBubble(pickLine(new int[]{193, 194, 195}, new int[]{20, 20, 20}));
                            }

                            startTransfer(potAnchors[currentHand], 1, bets[currentHand], 15, 0);
                            losses[currentHand] = bets[currentHand];
                            bets[currentHand] = 0;
                        }
                        else
                        {
                            nextHand();
                        }
                    }
                    else
                    {
                        offerOptions();
                    }

                    if (!autoPlay)
                    {
                        game.checkAchievements();
                    }
                }

                break;
            case 3:
                if (tickDelay())
                {
                    // Settlement has reached the dealer, so the round is over.
                    if (currentHand == dealerHand)
                    {
                        GameView.clearKeyRepeat();
                        recordResults();
                        state = 102;
                        break;
                    }

                    // Skips busted hands and two-card 21s that were already paid.
                    if (handTotals[currentHand] <= 21 && (!isBlackjack(currentHand) || showsTenOrAce(dealerHand)))
                    {
                        // Loss or push when the dealer stands at or above the hand without
                        // busting, unless the hand is a two-card 21 against a dealer without one.
                        // Example: a two-card 21 against the dealer's three-card 21 wins 3:2,
                        // while a three-card 21 against the dealer's two-card 21 loses.
                        if (handTotals[currentHand] <= handTotals[dealerHand] && handTotals[dealerHand] <= 21 && (!isBlackjack(currentHand) || isBlackjack(dealerHand)))
                        {
                            // Push on equal totals, unless only the dealer has a two-card 21; the
                            // stake goes back to the bank.
                            if (handTotals[currentHand] == handTotals[dealerHand] && (!isBlackjack(dealerHand) || isBlackjack(currentHand) && isBlackjack(dealerHand)))
                            {
                                showTopMessage(pickLine(new int[]{178, 179}, new int[]{50, 50}));
                                startTransfer(potAnchors[currentHand], 0, bets[currentHand], 15, 3);
                                pendingReturn = bets[currentHand];
                            }
                            else
                            {
                                showTopMessage(pickLine(new int[]{176, 177}, new int[]{50, 50}));

                                if (currentHand != dealerHand)
                                {
                                    if (previousTotals[currentHand] <= 14 && previousTotals[currentHand] == handTotals[currentHand])
                                    {
                                        showBubble(pickLine(new int[]{199, 200, 201}, new int[]{20, 20, 20}));
                                    }
                                    else
                                    {
                                        showBubble(pickLine(new int[]{202, 203, 204}, new int[]{20, 20, 20}));
                                    }
                                }

                                losses[currentHand] = bets[currentHand];
                                startTransfer(potAnchors[currentHand], 1, bets[currentHand], 15, 3);
                            }
                        }
                        else
                        {
                            // Win: 3:2 on a two-card 21, otherwise even money. The chips flown
                            // from the house equal the payout, and pendingReturn credits stake plus
                            // payout.
                            int payout = isBlackjack(currentHand) ? 3 * bets[currentHand] / 2 : bets[currentHand];
                            winnings[currentHand] = payout;

                            if (isBlackjack(currentHand))
                            {
                                showTopMessage(pickLine(new int[]{170, 171}, new int[]{50, 50}));
                            }
                            else
                            {
                                showTopMessage(pickLine(new int[]{174, 175}, new int[]{50, 50}));
                            }

                            if (currentHand != dealerHand)
                            {
                                if (GameView.randomBelow(2) == 0)
                                {
                                    if (previousTotals[currentHand] >= 17 && previousTotals[currentHand] != handTotals[currentHand])
                                    {
                                        showBubble(pickLine(new int[]{190, 191, 192}, new int[]{20, 20, 20}));
                                    }
                                    else if (previousTotals[currentHand] <= 14 && handTotals[currentHand] == previousTotals[currentHand])
                                    {
                                        showBubble(pickLine(new int[]{196, 197, 198}, new int[]{20, 20, 20}));
                                    }
                                    else
                                    {
                                        showBubble(pickLine(new int[]{220, 221, 222}, new int[]{20, 20, 20}));
                                    }
                                }
                                else
                                {
                                    commentOnWin(2 * bets[currentHand]);
                                }
                            }

                            startTransfer(1, potAnchors[currentHand], payout, 15, 3);
                            pendingReturn = bets[currentHand] + payout;
                        }

                        bets[currentHand] = 0;
                        break;
                    }

                    // Nothing to settle for this hand: move on after 10 frames.
                    currentHand++;
                    delay = 10;
                }

                break;
            case 100:
                // Key 1 adds chips of growing size; the first repeat after switching direction
                // starts from minChip.
                if (GameView.isKeyRepeated(1))
                {
                    if (holdDirection != 0)
                    {
                        chipIndex = minChip;
                        holdDirection = 0;
                    }
                    else if (--repeatCounter <= 0)
                    {
                        chipIndex = Math.min(chipIndex + 1, maxChip);
                        repeatCounter = 10;
                    }

                    if (game.money > 0 && bets[currentHand] < maxBet)
                    {
                        // The chip shrinks until it fits both the bank and the room left under
                        // maxBet.
                        int affordable = Math.min(ResourceReader.chipValues[chipIndex], game.money);
                        int allowed = Math.min(affordable, maxBet - bets[currentHand]);

                        while (allowed < ResourceReader.chipValues[chipIndex])
                        {
                            chipIndex--;
                        }

                        int value = ResourceReader.chipValues[chipIndex];
                        game.changeMoney(-value, true);
                        bets[currentHand] += value;
                        actors.addElement(createToken(value, chipIndex, 0, 2));
                        addToStacks(chipStacks, -value);
                        betLabel.showMessage(new StringBuffer().append(GameView.getString(165)).append(" $").append(GameView.formatThousands(bets[currentHand])).toString(), 2);
                    }
                }
                else if (GameView.isKeyRepeated(2))
                {
                    if (holdDirection != 4)
                    {
                        chipIndex = minChip;
                        holdDirection = 4;
                    }
                    else if (--repeatCounter <= 0)
                    {
                        chipIndex = Math.min(chipIndex + 1, maxChip);
                        repeatCounter = 10;
                    }

                    // Key 2 takes a chip back from the pot, at most the stake.
                    if (playerPot.values[4] > 0)
                    {
                        int allowed = Math.min(ResourceReader.chipValues[chipIndex], bets[currentHand]);

                        while (allowed < ResourceReader.chipValues[chipIndex])
                        {
                            chipIndex--;
                        }

                        int value = ResourceReader.chipValues[chipIndex];
                        game.changeMoney(value, true);
                        bets[currentHand] -= value;
                        actors.addElement(createToken(ResourceReader.chipValues[chipIndex], chipIndex, 2, 0));
                        playerPot.setChipAmount(playerPot.values[4] - value);
                        betLabel.showMessage(new StringBuffer().append(GameView.getString(165)).append(" $").append(GameView.formatThousands(bets[currentHand])).toString(), 2);
                    }
                }

                // Releasing both keys resets chip growth for the next press.
                if (!GameView.isKeyDown(1) && !GameView.isKeyDown(2))
                {
                    repeatCounter = 10;
                    holdDirection = -1;
                }

                // Key 8 stakes as much as allowed at once. Flying chips are dropped, and the
                // stacks and pot are redrawn from the new totals.
                if (GameView.isKeyPressed(8))
                {
                    if (game.money > 0)
                    {
                        collectFlyingTokens(false);
                        int room = maxBet - bets[currentHand];
                        int amount = Math.min(game.money, room);
                        game.changeMoney(-amount, true);
                        bets[currentHand] += amount;
                        setChipStacks(chipStacks, game.money);
                        playerPot.setChipAmount(bets[currentHand]);
                        betLabel.showMessage(new StringBuffer().append(GameView.getString(165)).append(" $").append(GameView.formatThousands(bets[currentHand])).toString(), 2);
                    }

                    break;
                }

                // Key 4 takes the whole stake back.
                if (GameView.isKeyPressed(4))
                {
                    if (bets[currentHand] > 0)
                    {
                        collectFlyingTokens(false);
                        game.changeMoney(bets[currentHand], true);
                        bets[currentHand] = 0;
                        setChipStacks(chipStacks, game.money);
                        playerPot.setChipAmount(0);
                        betLabel.showMessage(new StringBuffer().append(GameView.getString(165)).append(" $").append(GameView.formatThousands(bets[currentHand])).toString(), 2);
                    }

                    break;
                }

                // Action deals once there is a stake.
                if (GameView.wasActionPressed() && bets[currentHand] > 0)
                {
                    dealBlackjack();
                }

                break;
            default:
                break;
        }

        // Soft key bit 2 while a deal, a choice or the next round is possible.
        if (state == 100 && bets[currentHand] > 0 || state == 0 && currentHand != dealerHand || state == 102)
        {
            GameWorld.hudFlags |= 2;
        }
    }

    /**
     * Starts play. It remembers the stake for next round, settles flying chips so the pot shows
     * the whole stake, moves the pot from anchor 2 to 3 beside the cards, and deals hand 0 its
     * first card. dealing makes state 2 go round the hands. Without reel cards the mood drops by
     * 5.
     */
    private void dealBlackjack()
    {
        lastBet = bets[currentHand];

        if (riggedCards == null)
        {
            game.changeHealth(-5);
        }

        collectFlyingTokens(true);
        potAnchors[currentHand]++;
        moveTo(playerPot, potAnchors[currentHand], 0, 0, false);
        playerPot.values[3] = -1;
        dealerAnim.play(55, 1);
        actionBarAnim.play(3, 1);
        actionLabelAnim.play(1, 1);
        hideTopMessage();
        dealCard(0);
        currentHand = 1;
        dealing = true;
    }

    /**
     * In the card game, anchors 2 to 7 hold pots; in the other modes every anchor above 1 is a
     * betting cell.
     */
    private boolean isPotAnchor(int anchor)
    {
        if (mode == 0)
        {
            if (anchor >= 2 && anchor <= 7)
            {
                return true;
            }

            return false;
        }

        if (anchor > 1)
        {
            return true;
        }

        return false;
    }

    /**
     * Two cards worth 21 by face value, that is an ace and any 10-value card.
     */
    private boolean isBlackjack(int hand)
    {
        if (hands[hand].size() == 2)
        {
            byte first = ((Character) hands[hand].elementAt(0)).state[1];
            byte second = ((Character) hands[hand].elementAt(1)).state[1];

            if (cardValue(first) + cardValue(second) == 21)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks the hand's first card, the dealer's face-up card.
     */
    private boolean showsTenOrAce(int hand)
    {
        int value;

        if ((value = cardValue(((Character) hands[hand].elementAt(0)).state[1])) != 10 && value != 11)
        {
            return false;
        }

        return true;
    }

    /**
     * Moves play on. After the dealer, it starts settlement (state 3) from hand 0. Otherwise it
     * saves the hand's total and advances. Reaching the dealer reveals the hole card and enters
     * state 0 after 10 frames; reaching another hand deals that split hand its second card.
     */
    private void nextHand()
    {
        if (currentHand == dealerHand)
        {
            currentHand = 0;
            dealerPlayed = true;
            state = 3;
            return;
        }

        previousTotals[currentHand] = handTotals[currentHand];
        currentHand++;

        if (currentHand == dealerHand)
        {
            dealerHoleCard.playGesture();
            delay = 10;
            offerOptions();
            return;
        }

        dealCard(currentHand);
    }

    /**
     * Enters state 101 to move amount from one anchor to another as chip tokens once delay frames
     * pass. next is stored in nextState for updatePayout.
     */
    private void startTransfer(int from, int to, int amount, int delay, int next)
    {
        GameView.clearKeyRepeat();
        transferFrom = from;
        this.transferTo = to;
        transferAmount = amount;
        this.delay = delay;
        this.nextState = next;
        state = 101;
        tokensInFlight = 0;
    }

    /**
     * Enters state 0; a doubled hand stands after its card. For a player hand, the default option
     * is stand at 17 or more and hit below. Double needs two hands, two cards and money for a
     * second stake. Split also needs two cards of equal value, so a king and a 10 may be split.
     */
    private void offerOptions()
    {
        GameView.clearKeyRepeat();

        if (doubled)
        {
            doubled = false;
            nextHand();
            return;
        }

        if (currentHand != dealerHand)
        {
            if (handTotals[currentHand] >= 17)
            {
                menuIndex = 0;
            }
            else
            {
                menuIndex = 1;
            }

            this.disabledOptions[2] = !canDouble();
            boolean pair;

            if (canDouble())
            {
                byte first = ((Character) hands[currentHand].elementAt(0)).state[1];
                int firstValue = cardValue(first);
                byte second = ((Character) hands[currentHand].elementAt(1)).state[1];
                pair = firstValue == cardValue(second);
            }
            else
            {
                pair = false;
            }

            this.disabledOptions[3] = !pair;
            betLabel.showMessage(menuLabels[menuIndex], 1);
            showTopMessage(pickLine(new int[]{180, 181}, new int[]{50, 50}));
        }

        this.state = 0;
    }

    /**
     * Not allowed after a split, since handCount is then 3.
     */
    private boolean canDouble()
    {
        if (handCount == 2 && hands[currentHand].size() == 2 && game.money >= bets[currentHand])
        {
            return true;
        }

        return false;
    }

    /**
     * Deals one card to a hand: from the reel list while it has entries, otherwise from the shoe,
     * reshuffling when it is used up. The card starts at anchor 9, flies face down to its slot,
     * and state 1 waits for it.
     */
    private void dealCard(int hand)
    {
        int card;

        pick:
        {
            if (riggedCards != null)
            {
                int rigged = riggedCards[riggedPos];
                riggedPos++;

                if (riggedPos >= riggedCards.length)
                {
                    riggedPos = 0;
                    riggedCards = null;
                }

                if (rigged != -1)
                {
                    // The reel value is mapped by riggedValues, plus a random block of 13 for the
                    // suit.
                    card = ResourceReader.riggedValues[mode][rigged] + GameView.randomBelow(4) * 13;
                    break pick;
                }
            }

            if (deckPos >= deck.length)
            {
                shuffleDeck();
                deckPos = 0;
            }

            card = deck[deckPos++];
        }

        int anchor = handAnchors[hand];
        Character cardToken;
        (cardToken = Character.createPixels(2, anchors[18], anchors[19])).setSpriteId(24);
        cardToken.refreshPosition();
        cardToken.sprite.play(52, 1);
        cardToken.state[1] = (byte) card;
        cardToken.state[2] = (byte) hand;

        // The dealer's second card is the hole card and does not get flags[2].
        if (hand == dealerHand && hands[hand].size() == 1)
        {
            dealerHoleCard = cardToken;
        }
        else
        {
            cardToken.flags[2] = true;
        }

        actors.addElement(cardToken);
        hands[hand].addElement(cardToken);
        // Cards overlap by half a card width. Example with handSpread 80: a seventh card would
        // need 8 × 11 = 88, so the step drops to 80 / 8 = 10 and the earlier cards move onto the
        // new spacing.
        int step = cardWidth / 2;
        int handWidth = (hands[hand].size() + 1) * step;

        // squeeze the hand when it would get wider than allowed
        if (handWidth > handSpread)
        {
            step = handSpread / (hands[hand].size() + 1);
            cardOffsets[hand] = 0;

            for (int i = 0; i < hands[hand].size(); i++)
            {
                ((Character) hands[hand].elementAt(i)).setPosX(anchors[2 * handAnchors[hand]] + cardOffsets[hand] << 8);

                if (i < hands[hand].size() - 1)
                {
                    cardOffsets[hand] += step;
                }
            }
        }

        moveTo(cardToken, anchor, cardOffsets[hand], 0, true);
        cardOffsets[hand] += step;

        if (hand == dealerHand)
        {
            dealerAnim.play(new byte[]{57, 58}, 0);
        }
        else
        {
            dealerAnim.play(new byte[]{56, 58}, 0);
        }

        shoeAnim.play(60, 1);
        state = 1;
        delay = 5;
    }

    /**
     * Fills the shoe with two copies of the 52 card codes in random order, drawing each one from a
     * pool without replacement.
     */
    private void shuffleDeck()
    {
        Vector pool = new Vector();

        for (int i = 0; i < 104; i++)
        {
            pool.addElement(new Integer(i % 52));
        }

        deck = new byte[104];

        for (int i = 0; i < 104; i++)
        {
            int pick = GameView.randomBelow(pool.size());
            int card = ((Integer) pool.elementAt(pick)).intValue();
            pool.removeElementAt(pick);
            deck[i] = (byte) card;
        }
    }

    /**
     * Updates the total, moves the total's label to the end of the hand, and enters state 2.
     * dealCard leaves the card game in state 1, and nothing in updateBlackjack leaves state 1, so
     * play waits until this runs.
     */
    public final void cardArrived(int hand)
    {
        computeTotal(hand);
        valueOffsets[hand] = cardOffsets[hand];
        state = 2;
        GameScreen.vibrateFor(20, false);
    }

    /**
     * Books a chip token's arrival: into the stacks at the bank, into a pot in the card game, or
     * into a cell's pile. In roulette and dice a token with flags[2] is a whole pile moved between
     * cells, so its stake moves with it and the dice scan resumes. During a transfer it counts the
     * token down and, after the last one, opens updatePayout's finishing branch. The token then
     * leaves actors.
     */
    public final void tokenArrived(Character token)
    {
        if (token.values[2] == 0 || token.values[3] == 0)
        {
            GameScreen.vibrateFor(20, false);
        }

        if (token.values[3] == 0)
        {
            // The bank display is capped at 1000000.
            if (sumStacks(chipStacks) < 1000000 - token.values[4])
            {
                addToStacks(chipStacks, token.values[4]);
            }
            else
            {
                setChipStacks(chipStacks, 1000000);
            }
        }
        else if (mode == 0 && isPotAnchor(token.values[3]))
        {
            if (token.values[3] == 5)
            {
                splitPot.setChipAmount(splitPot.values[4] + token.values[4]);
            }
            else
            {
                playerPot.setChipAmount(playerPot.values[4] + token.values[4]);
            }
        }
        else if (mode == 1 || mode == 2)
        {
            if (token.flags[2])
            {
                // a whole bet pile moved to another cell
                token.flags[2] = false;
                int fromCell = token.values[2] - 2;
                int toCell = token.values[3] - 2;
                bets[toCell] = bets[fromCell];
                bets[fromCell] = 0;
                token.setChipAmount(token.values[4]);
                betTokens.put(new Integer(toCell), token);
                delay = 10;
                state = 2;
            }
            // A pile emptied while the chip flew is gone; the chip's money is already back.
            else if (token.values[3] != 1 && betTokens.get(new Integer(token.values[3] - 2)) != null)
            {
                int cell = token.values[3] - 2;
                Character pile;
                int total = (pile = (Character) betTokens.get(new Integer(cell))).values[4] + token.values[4];

                // While betting, the pile never shows more than the stake, which may have dropped
                // while the chip was flying.
                if (state == 100 && bets[cell] < total)
                {
                    total = bets[cell];
                }

                pile.setChipAmount(total);
            }
        }

        if (state == 101)
        {
            tokensInFlight--;

            if (payoutDone && tokensInFlight == 0)
            {
                payoutDone = false;
            }
        }

        token.values[3] = -1;
        actors.removeElement(token);
    }

    /**
     * Saves the previous total, then totals the hand. Aces count 11, and are turned back to 1 one
     * by one while a card takes the total past 21. Returns how many aces still count 11. Example:
     * ace and 6 give 17 with 1; adding a 10 gives 27, reduced to 17 with 0.
     */
    private int computeTotal(int hand)
    {
        previousTotals[hand] = handTotals[hand];
        int total = 0;
        int aces = 0;

        for (int i = 0; i < hands[hand].size(); i++)
        {
            byte card = ((Character) hands[hand].elementAt(i)).state[1];
            int value;

            if ((value = cardValue(card)) == 11)
            {
                aces++;
            }

            total += value;

            while (total > 21 && aces > 0)
            {
                total -= 10;
                aces--;
            }
        }

        handTotals[hand] = (byte) total;
        return aces;
    }

    /**
     * rank = card % 13. Rank 12 is the ace (11), ranks 8 to 11 are worth 10, and lower ranks are
     * worth rank + 2. Example: 25 gives rank 12, so 11; 16 gives rank 3, so 5.
     */
    private static int cardValue(int card)
    {
        int rank;
        int value;

        if ((rank = card % 13) == 12)
        {
            value = 11;
        }
        else if (rank >= 8)
        {
            value = 10;
        }
        else
        {
            value = rank % 13 + 2;
        }

        return value;
    }

    /**
     * Builds the sine table, loads the wheel's sprites, and lays out the wheel on the left with
     * the betting board to its right. It then places the ball, the history slots and one anchor
     * per cell.
     */
    private void initRoulette()
    {
        // integer sine table, built by stepping a discrete oscillator
        quarterAngle = (halfAngle = angleCount >> 1) >> 1;
        sineTable = new int[angleCount];
        int radius;
        // radius = 360 × 10000 / 2 / 31415 = 57. Each degree adds step / radius to value and takes
        // the current sine off step, a discrete oscillator whose peak is about 256, so entries are
        // scaled by 256. Example: table[1] = 256 / 57 = 4.
        int step = (radius = angleCount * 10000 / 2 / 31415) << 8;
        int value = 0;

        for (int angle = 0; angle <= quarterAngle; angle++)
        {
            int sine = value / radius;
            sineTable[angle] = sine;
            step -= sine;
            value += step / radius;
        }

        // The second quarter mirrors the first, and the lower half is the upper half negated.
        // Entry 180 keeps its default of zero.
        for (int angle = 1; angle <= quarterAngle; angle++)
        {
            sineTable[angle + quarterAngle] = sineTable[quarterAngle - angle];
        }

        for (int angle = 1; angle < halfAngle; angle++)
        {
            sineTable[angle + halfAngle] = -sineTable[angle];
        }

        BitmapFontCache.loadGlyphs(1);
        GameWorld.baseSprites[25] = new Sprite(ResourceReader.labels[25]);
        wheelAnim = new Sprite(GameWorld.baseSprites[25]);
        wheelAnim.play(3, 1);
        wheelHubAnim = new Sprite(GameWorld.baseSprites[25]);
        wheelHubAnim.play(0, 1);
        wheelTurretAnim = new Sprite(GameWorld.baseSprites[25]);
        wheelTurretAnim.play(1, 0);
        reelSymbolAnim = new Sprite(ResourceReader.labels[25]);
        numberFont = new ImageRegion(65626).splitColumns(10);
        colorMarkers = new ImageRegion(65623).splitColumns(2);
        redBlackSprites = new ImageRegion(GameView.replaceChunk(ResourceLoader.getResource(65624), palette)).splitColumns(2);
        new ImageRegion(65625);
        rouletteSprite = new ImageRegion(65622);
        (betMarkers = new ImageRegion[2])[0] = new ImageRegion(65632);
        betMarkers[1] = new ImageRegion(65633);
        (historyFrame = new ImageRegion[2])[0] = new ImageRegion(65631);
        historyFrame[1] = new ImageRegion(historyFrame[0], 1);
        historySlot = new ImageRegion(65628);
        blackDigitFont = new ImageRegion(65630).splitColumns(10);
        redDigitFont = new ImageRegion(65629).splitColumns(10);
        reelNumberFont = new ImageRegion(65627).splitColumns(10);

        // Larger cells on screens wider than 128.
        if (GameScreen.screenWidth > 128)
        {
            cellWidth = 40;
            cellHeight = 28;
        }
        else
        {
            cellWidth = 30;
            cellHeight = 17;
        }

        wheelSize = wheelAnim.getWidth();
        // The board is 28 by 11 half cells. Example: 40 × 28 cells give 560 × 154 pixels.
        boardWidth = 28 * cellWidth / 2;
        boardHeight = 11 * cellHeight / 2;
        wheelMargin = 20;
        wheelX = wheelMargin;
        boardX = wheelX + wheelSize + wheelMargin;
        boardY = 0;
        wheelY = boardY + (boardHeight - wheelSize) / 2;
        // The world holds the wheel, the board and three margins.
        worldWidth = wheelSize + boardWidth + 3 * wheelMargin;
        worldHeight = boardHeight;
        wheelAngle = GameView.randomBelow(360) << 8;
        // Ball radii in 24.8: the ball starts at 3/8 of the wheel size, bounces inside 1/3 and
        // rests at 17/80.
        outerRadius = 3 * wheelSize / 8 << 8;
        rimRadius = wheelSize / 3 << 8;
        pocketRadius = 17 * wheelSize / 80 << 8;
        ball = new Character(5);
        ball.setSpriteId(25);
        ball.sprite.play(2, 0);
        ball.setPosX(wheelX + wheelSize / 2 << 8);
        ball.setPosY(wheelY << 8);
        actors.addElement(ball);
        winMarker = new Character(7);
        winMarker.setSpriteId(25);
        winMarker.sprite.play(10, 0);
        history = new byte[8];

        for (int i = 0; i < history.length; i++)
        {
            history[i] = -1;
        }

        betTokens = new Hashtable();
        // 318 values: bank, house and 157 cells, two values each.
        anchors = new int[318];
        // Anchor 0 (bank) sits at the wheel's bottom-right corner, anchor 1 (house) at the top of
        // the wheel.
        anchors[0] = wheelX + wheelSize;
        anchors[1] = wheelY + wheelSize;
        anchors[2] = wheelSize / 2;
        anchors[3] = 0;

        for (int i = 4; i < anchors.length; i += 2)
        {
            // Each cell's anchor is the centre of its half-cell grid position.
            anchors[i] = boardX + ResourceReader.rouletteCells[(i - 4) / 2][1] * (cellWidth / 2) + cellWidth / 2;
            anchors[i + 1] = boardY + ResourceReader.rouletteCells[(i - 4) / 2][0] * (cellHeight / 2) + cellHeight / 2;
        }

        historyHeight = 2 * historyFrame[0].height + 8 * historySlot.height;
        ambientPositions = new int[]{boardX + 28 * cellWidth / 2, boardY + 11 * cellHeight / 2};
        arrowPlacements = new int[]{0, boardX + 8 * cellWidth / 2, boardY - 8, 0, boardX + 18 * cellWidth / 2, boardY - 8};
    }

    /**
     * Roulette state machine: 0 ball spinning, 1 showing the result, 2 working out wins, 3 paying
     * cell by cell, 100 betting. The wheel and ball move every frame, whatever the state.
     */
    private void updateRoulette()
    {
        boolean spun = false;

        switch (state)
        {
            case 1:
                // Wait for the delay or for action.
                if (!tickDelay() && !GameView.wasActionPressed())
                {
                    break;
                }

                hideTopMessage();
                state = 2;
                break;
            case 2:
                {
                    int wonStake = 0;

                    // Every cell whose numbers include the winner wins payoutFactor × stake and
                    // gets its stake back; every other stake is lost. Example: 10 on a single
                    // number wins 350, so 360 comes back.
                    for (int cell = 0; cell < this.bets.length; cell++)
                    {
                        boolean won = false;

                        for (int k = 6; k < ResourceReader.rouletteCells[cell].length; k++)
                        {
                            if (this.bets[cell] > 0 && ResourceReader.rouletteCells[cell][k] == winningNumber)
                            {
                                winnings[cell] = payoutFactor(cell) * this.bets[cell];
                                wonStake += this.bets[cell];
                                won = true;
                            }

                            if (ResourceReader.rouletteCells[cell].length == 7 && ResourceReader.rouletteCells[cell][k] == winningNumber)
                            {
                                winningCell = cell;
                            }
                        }

                        if (!won)
                        {
                            losses[cell] += this.bets[cell];
                        }
                    }

                    scanRow = 0;
                    scanCol = 0;
                    pendingReturn = sum(winnings) + wonStake;
                    state = 3;
                    break;
                }
            case 3:
                {
                    if (GameView.isKeyPressed(16))
                    {
                        skipRoulettePayout();
                        state = nextState;
                        break;
                    }

                    // walk the table column by column and settle the next bet found
                    boolean searching = true;

                    // The scan picks the next cell with a stake in column order. Wins go from the
                    // house to the cell, losses from the cell to the house, and updatePayout's
                    // nextState of 3 brings control back here. Past column 27 the round ends.
                    while (searching)
                    {
                        int cell = 0;

                        while (cell < ResourceReader.rouletteCells.length)
                        {
                            if (ResourceReader.rouletteCells[cell][0] != scanRow || ResourceReader.rouletteCells[cell][1] != scanCol || this.bets[cell] <= 0)
                            {
                                cell++;
                                continue;
                            }

                            if (isWinningCell(cell))
                            {
                                startTransfer(1, cell + 2, payoutFactor(cell) * this.bets[cell], 10, 3);
                            }
                            else
                            {
                                startTransfer(cell + 2, 1, this.bets[cell], 10, 3);
                            }

                            scanIndex = cell;
                            searching = false;
                            break;
                        }

                        scanRow++;

                        if (scanRow > 9)
                        {
                            scanRow = 0;
                            scanCol++;

                            if (scanCol > 27)
                            {
                                GameView.clearKeyRepeat();
                                announceResult();
                                recordResults();
                                clearBetTokens();
                                state = 102;
                                break;
                            }
                        }
                    }

                    break;
                }
            case 100:
                if (historyY == -1)
                {
                    boolean upPressed = false;
                    int previousCursor = this.cursor;

                    // Keys 1, 8, 2 and 4 follow the neighbour cell indices stored at positions 2
                    // to 5 of rouletteCells.
                    if (GameView.isKeyRepeated(1))
                    {
                        GameView.clearKey(16);
                        upPressed = true;
                        this.cursor = ResourceReader.rouletteCells[this.cursor][2];
                    }
                    else if (GameView.isKeyRepeated(8))
                    {
                        GameView.clearKey(16);
                        this.cursor = ResourceReader.rouletteCells[this.cursor][3];
                    }
                    else if (GameView.isKeyRepeated(2))
                    {
                        GameView.clearKey(16);
                        this.cursor = ResourceReader.rouletteCells[this.cursor][4];
                    }
                    else if (GameView.isKeyRepeated(4))
                    {
                        GameView.clearKey(16);
                        this.cursor = ResourceReader.rouletteCells[this.cursor][5];
                    }

                    if (this.cursor != previousCursor)
                    {
                        // The label shows the stake under the new cursor, or hides when there is
                        // none.
                        if (this.bets[this.cursor] == 0)
                        {
                            betLabel.flags[1] = false;
                        }
                        else
                        {
                            betLabel.showMessage(new StringBuffer().append("$").append(this.bets[this.cursor]).toString(), 2);
                        }
                    }
                    else if (upPressed)
                    {
                        // moving up from the top row opens the history panel
                        GameView.clearKeyRepeat();
                        historyY = 0;
                        // The panel slides down until its bottom sits just under the header.
                        historyTarget = GameWorld.backgroundImage.height + historyHeight + 6;
                    }

                    // Chip size resets once no bet key or touch is held.
                    if (!GameView.isKeyDown(16) && !GameView.isKeyDown(8192) && !touchHeld)
                    {
                        chipIndex = minChip;
                        repeatCounter = 10;
                    }

                    if (GameView.isKeyRepeated(16))
                    {
                        placeChip();
                    }
                    else if (GameView.isKeyPressed(64))
                    {
                        // A spin needs a stake and a frame without a spin since the last one.
                        if (sum(this.bets) > 0 && spinReleased)
                        {
                            spinReleased = false;
                            spun = true;
                            spinWheel();
                        }
                    }
                    else if (GameView.isKeyRepeated(8192))
                    {
                        removeChip();
                    }
                }
                else if (GameView.isKeyPressed(2))
                {
                    historyTarget = -1;
                }

                if (!spun)
                {
                    spinReleased = true;
                }

                // Slides halfway each frame and snaps when within 2; a target of -1 closes the
                // panel.
                if (historyY != -1 && historyY != historyTarget)
                {
                    historyY += (historyTarget - historyY) / 2;

                    if (Math.abs(historyTarget - historyY) <= 2)
                    {
                        historyY = historyTarget;
                    }
                }

                break;
            default:
                break;
        }

        previousWheelAngle = wheelAngle;
        // The wheel angle wraps at 92160, one full turn in 24.8.
        wheelAngle += wheelSpeed;

        if (wheelAngle >= 92160)
        {
            wheelAngle -= 92160;
        }

        if (state == 0)
        {
            // Action drops the ball straight into the winning pocket.
            if (GameView.wasActionPressed())
            {
                ballAngle = wrapAngle(wheelAngle + (winningOffset << 8));
                ballRadius = pocketRadius;
                ballSpeed = wheelSpeed;
                leftBubble.flags[1] = false;
                rightBubble.flags[1] = false;
                ballLanded();
            }
            else if (tickDelay())
            {
                // The ball sinks 85/256 of a pixel a frame and slows from -2048 toward -512.
                ballRadius -= 85;
                ballSpeed = Math.min(-512, ballSpeed + 25);

                if (ballRadius <= rimRadius)
                {
                    // the ball bounces on the pocket rim
                    ball.values[2] = -384;

                    // values[0] rises by values[1], which falls by 384 a frame. When values[0]
                    // reaches zero the ball is kicked up again by 512 to 2047.
                    if (ball.values[0] <= 0)
                    {
                        ball.values[0] = 0;
                        ball.values[1] = 512 + GameView.randomBelow(1536);
                        GameScreen.vibrateFor(25, false);
                    }

                    ball.values[0] += ball.values[1];
                    ball.values[1] += ball.values[2];
                }

                // At pocket depth, the ball is caught when the winning pocket's start crossed the
                // ball's angle this frame, before or after its move. Adding 360 keeps all four
                // angles positive. From then on the ball rides with the wheel.
                if (ballRadius <= pocketRadius)
                {
                    ballRadius = pocketRadius;
                    int previousBall = (previousBallAngle >> 8) + 360;
                    int currentBall = (ballAngle >> 8) + 360;
                    int pocketBefore = wrapDegrees((previousWheelAngle >> 8) + winningOffset) + 360;
                    int pocketNow = wrapDegrees((wheelAngle >> 8) + winningOffset) + 360;

                    if (pocketBefore <= previousBall && pocketNow >= previousBall || pocketBefore <= currentBall && pocketNow >= currentBall)
                    {
                        ballSpeed = wheelSpeed;
                        ballAngle = wrapDegrees(pocketNow) << 8;
                        ballLanded();
                        GameScreen.vibrateFor(25, false);
                    }
                }
            }
        }

        previousBallAngle = ballAngle;
        ballAngle += ballSpeed;

        // The ball angle wraps both ways.
        if (ballAngle < 0)
        {
            ballAngle += 92160;
        }
        else if (ballAngle > 92160)
        {
            ballAngle -= 92160;
        }

        // Position from polar coordinates: fixedMul scales the radius by cos and sin, and y is
        // negated for screen axes.
        ball.setPosX((wheelX + wheelSize / 2 << 8) + fixedMul(ballRadius, cos(ballAngle >> 8)));
        ball.setPosY((wheelY + wheelSize / 2 << 8) + fixedMul(ballRadius, -sin(ballAngle >> 8)));
        wheelTurretAnim.update(60);

        // Soft key bit 2 whenever action does something.
        if (state == 100 && sum(this.bets) > 0 || state == 1 || state == 0 || state == 102)
        {
            GameWorld.hudFlags |= 2;
        }
    }

    /**
     * Shows a top message with the sum won, or else the sum lost. A win also gets a bubble: half
     * the time a general one, otherwise one sized by commentOnWin.
     */
    private void announceResult()
    {
        int won = sum(winnings);
        int lost = sum(losses);

        if (won > 0)
        {
            showTopMessage(pickLine(new int[]{187}, new int[]{100}));
        }
        else if (lost > 0)
        {
            showTopMessage(pickLine(new int[]{185, 186}, new int[]{50, 50}));
        }

        if (won > 0)
        {
            if (GameView.randomBelow(2) == 0)
            {
                showBubble(pickLine(new int[]{220, 221, 222}, new int[]{20, 20, 20}));
                return;
            }

            commentOnWin(won);
        }
    }

    /**
     * Ends the payout at once: it announces, drops flying chips and piles, redraws the bank from
     * game.money, credits pendingReturn through recordResults and sets nextState to 102.
     */
    private boolean skipRoulettePayout()
    {
        delay = 0;
        announceResult();
        collectFlyingTokens(false);
        clearBetTokens();
        setChipStacks(chipStacks, game.money);
        recordResults();
        nextState = 102;
        return true;
    }

    private void clearBetTokens()
    {
        Enumeration piles = betTokens.elements();

        while (piles.hasMoreElements())
        {
            actors.removeElement(piles.nextElement());
        }

        betTokens.clear();
    }

    private boolean isWinningCell(int cell)
    {
        for (int k = 6; k < ResourceReader.rouletteCells[cell].length; k++)
        {
            if (ResourceReader.rouletteCells[cell][k] == winningNumber)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Sum of an array; null gives 0.
     */
    private static int sum(int[] values)
    {
        if (values == null)
        {
            return 0;
        }

        int total = 0;

        for (int i = 0; i < values.length; i++)
        {
            total += values[i];
        }

        return total;
    }

    /**
     * Stops the ball's bounce, names the number and its colour, puts the win marker on its
     * single-number cell and waits 45 frames in state 1.
     */
    private void ballLanded()
    {
        GameView.clearKeyRepeat();
        int color = numberColor(winningNumber);
        showTopMessage(new StringBuffer().append(color == 1 ? "red " : color == 0 ? "black " : "").append(winningNumber).toString());
        delay = 300;
        ball.values[0] = 0;
        ball.values[1] = 0;
        ball.values[2] = 0;
        int cell = 0;

        for (int i = 0; i < ResourceReader.rouletteCells.length; i++)
        {
            if (ResourceReader.rouletteCells[i].length == 7 && ResourceReader.rouletteCells[i][6] == winningNumber)
            {
                cell = i;
                break;
            }
        }

        winMarker.setPosX(boardX + (ResourceReader.rouletteCells[cell][1] + 1) * cellWidth / 2 << 8);
        winMarker.setPosY(boardY - 1 + (ResourceReader.rouletteCells[cell][0] + 1) * cellHeight / 2 - 1 << 8);
        actors.addElement(winMarker);
        delay = 45;
        state = 1;
    }

    // 2 for zero, 1 for red, 0 for black
    private static int numberColor(int number)
    {
        if (number == 0)
        {
            return 2;
        }

        // A number is red when cell 129's number list holds it.
        for (int k = 6; k < ResourceReader.rouletteCells[129].length; k++)
        {
            if (ResourceReader.rouletteCells[129][k] == number)
            {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Multiple of the stake paid on a win, chosen by cell index and by how many numbers the cell
     * lists. Cells 25, 74, 123 and 124 to 126 pay 2; 127 to 132 pay 1; 134 to 156 alternate 11 and
     * 5; 26 and 75 pay 11. Two-number cells pay 17, four-number cells and 133 pay 8, and
     * everything else pays 35.
     */
    public static int payoutFactor(int cell)
    {
        if (cell >= 124 && cell <= 126 || cell == 123 || cell == 74 || cell == 25)
        {
            return 2;
        }

        if (cell >= 134 && cell <= 156)
        {
            if ((cell - 134) % 2 == 0)
            {
                return 11;
            }

            return 5;
        }

        if (cell != 75 && cell != 26)
        {
            if (cell >= 127 && cell <= 132)
            {
                return 1;
            }

            if (ResourceReader.rouletteCells[cell].length == 8)
            {
                return 17;
            }

            if (ResourceReader.rouletteCells[cell].length != 10 && cell != 133)
            {
                return 35;
            }

            return 8;
        }

        return 11;
    }

    /**
     * Starts a spin. It settles flying chips, takes the winning number from the reels or at
     * random, finds where its pocket starts on the wheel, pushes it into history and marks the bet
     * numbers for the wheel. State 0 then runs the ball.
     */
    private void spinWheel()
    {
        GameView.clearKeyRepeat();
        collectFlyingTokens(true);

        if (riggedFirst != -1)
        {
            winningNumber = riggedSecond;
            riggedFirst = -1;
            riggedSecond = -1;
        }
        else
        {
            winningNumber = GameView.randomBelow(37);
            game.changeHealth(-5);
        }

        winningOffset = 0;

        // Sum of the pocket arcs before the winner in wheel order.
        for (int i = 0; i < 37 && ResourceReader.wheelOrder[i] != winningNumber; i++)
        {
            winningOffset += ResourceReader.wheelPocketAngles[i];
        }

        for (int i = 7; i > 0; i--)
        {
            history[i] = history[i - 1];
        }

        history[0] = (byte) winningNumber;
        betMarks = new byte[37];

        // A number covered by several bets keeps the mark of the last such cell in index order.
        for (int cell = 0; cell < bets.length; cell++)
        {
            if (bets[cell] > 0)
            {
                for (int k = 6; k < ResourceReader.rouletteCells[cell].length; k++)
                {
                    if (payoutFactor(cell) * bets[cell] >= 100)
                    {
                        betMarks[ResourceReader.rouletteCells[cell][k]] = 2;
                    }
                    else
                    {
                        betMarks[ResourceReader.rouletteCells[cell][k]] = 1;
                    }
                }
            }
        }

        delay = 40;
        touchAreas.insertElementAt(GameView.bottomBarArea, 0);
        state = 0;
    }

    /**
     * Draws the single-number cells and the outside bets (cells up to 132 with more than 10
     * entries) with their lines, highlight and labels. Cells listing two to four numbers are not
     * drawn.
     */
    private void drawRouletteTable(Graphics graphics, int offsetX, int offsetY)
    {
        for (int cell = 0; cell < ResourceReader.rouletteCells.length; cell++)
        {
            if ((ResourceReader.rouletteCells[cell].length == 7 || ResourceReader.rouletteCells[cell].length > 10) && cell <= 132)
            {
                short row = ResourceReader.rouletteCells[cell][0];
                short col = ResourceReader.rouletteCells[cell][1];
                int cellX = boardX + col * this.cellWidth / 2 + offsetX;
                int cellY = boardY + row * this.cellHeight / 2 + offsetY;
                int width = this.cellWidth;
                int height = this.cellHeight;

                // Zero spans three rows, the dozens four cells in width, and cells 127 to 132 two
                // cells.
                if (cell == 0)
                {
                    cellY -= this.cellHeight;
                    height *= 3;
                }
                else if (cell >= 124 && cell <= 126)
                {
                    cellX -= 2 * this.cellWidth - this.cellWidth / 2;
                    width <<= 2;
                }
                else if (cell >= 127 && cell <= 132)
                {
                    cellX -= this.cellWidth - this.cellWidth / 2;
                    width <<= 1;
                }

                boolean highlighted = false;

                if (state == 100)
                {
                    // While betting, a number cell lights up when the cursor's cell covers its
                    // number.
                    if (ResourceReader.rouletteCells[cell].length == 7)
                    {
                        for (int k = 6; k < ResourceReader.rouletteCells[cursor].length; k++)
                        {
                            if (ResourceReader.rouletteCells[cell][6] == ResourceReader.rouletteCells[cursor][k])
                            {
                                highlighted = true;
                                break;
                            }
                        }
                    }
                    else if (cursor == cell)
                    {
                        highlighted = true;
                    }

                    if (highlighted)
                    {
                        graphics.setColor(highlightColors[styleIndex]);
                        graphics.fillRect(cellX, cellY, width, height);
                    }
                }

                graphics.setColor(lineColors[styleIndex]);
                drawCell(graphics, cellX, cellY, width, height);
                String label = null;
                boolean numeric = false;

                if (cell == 0)
                {
                    label = "0";
                    numeric = true;
                }
                else if (ResourceReader.rouletteCells[cell].length == 7)
                {
                    label = new StringBuffer().append("").append(ResourceReader.rouletteCells[cell][6]).toString();
                    numeric = true;
                    boolean red = false;

                    for (int k = 6; k < ResourceReader.rouletteCells[129].length; k++)
                    {
                        if (ResourceReader.rouletteCells[129][k] == ResourceReader.rouletteCells[cell][6])
                        {
                            red = true;
                            break;
                        }
                    }

                    colorMarkers[red ? 0 : 1].draw(graphics, cellX + width / 2, cellY + height / 2, 3);
                }
                else if (cell != 129 && cell != 130)
                {
                    if (cell != 123 && cell != 74 && cell != 25)
                    {
                        if (cell == 128)
                        {
                            label = "EVEN";
                        }
                        else if (cell == 131)
                        {
                            label = "ODD";
                        }
                        else if (cell == 127)
                        {
                            label = "1 to 18";
                        }
                        else if (cell == 132)
                        {
                            label = "19 to 36";
                        }
                        else if (cell == 124)
                        {
                            label = "1st 12";
                        }
                        else if (cell == 125)
                        {
                            label = "2nd 12";
                        }
                        else if (cell == 126)
                        {
                            label = "3rd 12";
                        }
                    }
                    else
                    {
                        label = "2to1";
                    }
                }
                else
                {
                    redBlackSprites[cell == 129 ? 0 : 1].draw(graphics, cellX + width / 2, cellY + height / 2, 3);
                }

                if (label != null)
                {
                    if (numeric)
                    {
                        GameWorld.drawNumber(graphics, numberFont, true, 0, label, cellX + width / 2, cellY + height / 2, 3);
                    }
                    else
                    {
                        BitmapFontCache.drawString(1, graphics, label, cellX + width / 2, cellY + height / 2, 3);
                    }
                }
            }
        }
    }

    /**
     * Skipped once the camera is past the wheel. Fills a disc, then colours pocket 0 and every
     * even-indexed pocket, stepping the start angle by each pocket's arc from the wheel's
     * rotation. It then draws the wheel art and, while the ball is low, a marker at the middle of
     * each bet pocket.
     */
    private void drawWheel(Graphics graphics, int offsetX, int offsetY)
    {
        if (camera[0] > wheelX + wheelSize)
        {
            return;
        }

        int blackColor = 657930;
        int redColor = 13174815;
        int greenColor = 759556;
        int discX = wheelX + wheelSize / 6;
        int discY = wheelY + wheelSize / 6;
        graphics.setColor(blackColor);
        graphics.fillArc(discX + offsetX, discY + offsetY, 2 * wheelSize / 3, 2 * wheelSize / 3, 0, 360);
        int angle = wheelAngle >> 8;

        for (int pocket = 0; pocket < 37; pocket++)
        {
            if (pocket == 0)
            {
                graphics.setColor(greenColor);
            }
            else if (pocket % 2 == 0)
            {
                graphics.setColor(redColor);
            }

            byte arc = ResourceReader.wheelPocketAngles[pocket];

            if (pocket == 0 || pocket % 2 == 0)
            {
                graphics.fillArc(discX + offsetX, discY + offsetY, 2 * wheelSize / 3, 2 * wheelSize / 3, angle, arc);
            }

            angle = wrapDegrees(angle + arc);
        }

        wheelAnim.render(graphics, wheelX + wheelSize / 2 + offsetX, wheelY + wheelSize / 2 + offsetY);
        wheelHubAnim.render(graphics, wheelX + wheelSize / 2 + offsetX, wheelY + wheelSize / 2 + offsetY);
        wheelTurretAnim.render(graphics, wheelX + wheelSize / 2 + offsetX, wheelY + wheelSize / 2 + offsetY);

        if ((this.state == 1 || this.state == 0) && ballRadius <= rimRadius)
        {
            int markerAngle = wheelAngle >> 8;

            for (int pocket = 0; pocket < 37; pocket++)
            {
                if (betMarks != null && betMarks[ResourceReader.wheelOrder[pocket]] > 0)
                {
                    boolean bigBet = betMarks[ResourceReader.wheelOrder[pocket]] == 2;
                    int markerX = wheelX + wheelSize / 2 + (fixedMul(wheelSize / 2 << 8, cos(markerAngle + ResourceReader.wheelPocketAngles[pocket] / 2)) >> 8);
                    int markerY = wheelY + wheelSize / 2 + (fixedMul(wheelSize / 2 << 8, -sin(markerAngle + ResourceReader.wheelPocketAngles[pocket] / 2)) >> 8);

                    if (bigBet)
                    {
                        betMarkers[0].draw(graphics, markerX + offsetX, markerY + offsetY, 3);
                    }
                    else
                    {
                        betMarkers[1].draw(graphics, markerX + offsetX, markerY + offsetY, 3);
                    }
                }

                markerAngle += ResourceReader.wheelPocketAngles[pocket];
            }
        }
    }

    /**
     * The panel hangs from historyY: top frame, eight slots with the newest first, then the bottom
     * frame. Numbers use red or black digits according to numberColor.
     */
    private void drawHistory(Graphics graphics)
    {
        int centerX = GameScreen.screenWidth / 2;
        int top = historyY - historyHeight;
        historyFrame[0].draw(graphics, centerX, top, 17);
        int slotY = top + historyFrame[0].height;

        for (int i = 0; i < 8; i++)
        {
            historySlot.draw(graphics, centerX, slotY, 17);
            byte number;

            if ((number = history[i]) != -1)
            {
                boolean red;
                GameWorld.drawNumber(graphics, (red = numberColor(number) == 1) ? redDigitFont : blackDigitFont, false, 0,
                        new StringBuffer().append("").append(number).toString(), centerX, slotY + 1, red ? 20 : 24);
            }

            slotY += historySlot.height;
        }

        historyFrame[1].draw(graphics, centerX, slotY, 17);
    }

    /**
     * Loads the dice table's sprites through the style palette and lays the board out from boardX
     * and boardY. It then places the bank, the house, one anchor per cell and the point puck.
     */
    private void initCraps()
    {
        BitmapFontCache.loadGlyphs(1);
        GameWorld.baseSprites[26] = new Sprite(ResourceReader.labels[26]);
        dice1 = new Character(6);
        dice1.setSpriteId(26);
        dice2 = new Character(6);
        dice2.setSpriteId(26);
        reelSymbolAnim = new Sprite(ResourceReader.labels[26]);
        crapsLogo = new ImageRegion(65610);
        diceFaces = new ImageRegion(GameView.replaceChunk(ResourceLoader.getResource(65609), palette)).splitColumns(6);
        fieldIcons = new ImageRegion(GameView.replaceChunk(ResourceLoader.getResource(65606), palette)).splitColumns(4);
        fieldSprite = new ImageRegion(GameView.replaceChunk(ResourceLoader.getResource(65613), palette));
        comeSprite = new ImageRegion(GameView.replaceChunk(ResourceLoader.getResource(65605), palette));
        (lineSprites = new ImageRegion[2])[0] = new ImageRegion(GameView.replaceChunk(ResourceLoader.getResource(65607), palette));
        lineSprites[1] = new ImageRegion(GameView.replaceChunk(ResourceLoader.getResource(65608), palette));
        circleSprite = new ImageRegion(GameView.replaceChunk(ResourceLoader.getResource(65604), palette));
        (railSprites = new ImageRegion[2])[0] = new ImageRegion(GameView.replaceChunk(ResourceLoader.getResource(65611), palette));
        railSprites[1] = new ImageRegion(GameView.replaceChunk(ResourceLoader.getResource(65612), palette));
        boardX = 10;
        boardY = 40;

        if (GameScreen.screenWidth > 128)
        {
            cellWidth = 20;
            cellHeight = 14;
        }
        else
        {
            cellWidth = 15;
            cellHeight = 11;
        }

        // The board is 22 × 17 cells. Example: 20 × 14 cells give 440 × 238 pixels.
        boardWidth = 22 * cellWidth;
        boardHeight = 17 * cellHeight;
        worldWidth = boardX + boardWidth + 2 * railSprites[1].width;
        worldHeight = 2 * boardY + boardHeight;
        anchors = new int[86];
        // Bank below cell 38's row in cell 24's column; house one cell above the board in the same
        // column.
        anchors[0] = boardX + ResourceReader.crapsCells[24][1] * cellWidth;
        anchors[1] = boardY + (ResourceReader.crapsCells[38][0] + 1) * cellHeight + cellHeight / 2;
        anchors[2] = boardX + ResourceReader.crapsCells[24][1] * cellWidth;
        anchors[3] = -cellHeight;

        for (int i = 4; i < anchors.length; i += 2)
        {
            int cell = (i - 4) / 2;
            anchors[i] = boardX + ResourceReader.crapsCells[cell][1] * cellWidth;
            anchors[i + 1] = boardY + ResourceReader.crapsCells[cell][0] * cellHeight;

            // Cells 6 to 11 shift up and left by half a cell width, cells 12 to 17 down and right
            // by a third; both use the width for x and y.
            if (cell >= 6 && cell <= 11)
            {
                anchors[i] -= cellWidth / 2;
                anchors[i + 1] -= cellWidth / 2;
            }
            else if (cell >= 12 && cell <= 17)
            {
                anchors[i] += cellWidth / 3;
                anchors[i + 1] += cellWidth / 3;
            }
        }

        chipIndex = 0;
        puck = new Character(8);
        puck.setSpriteId(26);
        puck.sprite.play(32, 1);
        puck.setPosX(boardX + 18 * cellWidth << 8);
        puck.setPosY(boardY + -1 * cellHeight << 8);
        actors.addElement(puck);
        bets = new int[ResourceReader.crapsCells.length];
        betTokens = new Hashtable();
        showTopMessage(pickLine(new int[]{183, 184}, new int[]{50, 50}));
        ambientPositions = new int[]{boardX + 5 * cellWidth, boardY + 18 * cellHeight};
        arrowPlacements = new int[]{0, ResourceReader.crapsCells[15][1] * cellWidth, cellHeight, 1, ResourceReader.crapsCells[15][1] * cellWidth, (ResourceReader.crapsCells[38][0] + 6) * cellHeight};
    }

    /**
     * Dice state machine: 0 dice rolling, 1 showing and then resolving the roll, 2 settling bets
     * cell by cell, 3 a bet pile moving to its box, 100 betting.
     */
    private void updateCraps()
    {
        switch (state)
        {
            case 0:
                {
                    Character[] dice = {dice1, dice2};

                    for (int d = 0; d < dice.length; d++)
                    {
                        if (dice[d].flags[1])
                        {
                            // Landed dice slide with 10 % friction a frame, airborne ones with 1
                            // %.
                            dice[d].stepX = 9 * dice[d].stepX / 10;
                            dice[d].stepY = 9 * dice[d].stepY / 10;
                        }
                        else
                        {
                            dice[d].stepX = 99 * dice[d].stepX / 100;
                            dice[d].stepY = 99 * dice[d].stepY / 100;
                        }

                        if (dice[d].flags[1])
                        {
                            // state[1] counts 6 frames after landing before the die stops.
                            if (dice[d].state[1] > 0)
                            {
                                dice[d].state[1]--;

                                if (dice[d].state[1] == 0)
                                {
                                    dice[d].stop();
                                }
                            }
                        }
                        else
                        {
                            // Tumbling: a new random face every frame, never the partner of the
                            // current one (0 and 1, 2 and 3, and so on).
                            dice[d].state[0]--;

                            if (dice[d].state[0] == 0)
                            {
                                int face = dice[d].sprite.currentSequence;
                                int nextFace;

                                do
                                {
                                    nextFace = GameView.randomBelow(12);
                                } while (face % 2 == 0 ? nextFace == face + 1 : nextFace == face - 1);

                                dice[d].sprite.play(nextFace, 1);
                                dice[d].state[0] = 1;
                            }

                            // values[0] is the bounce height, values[1] its speed and -85 the
                            // gravity. Each bounce keeps a third of the speed, reversed. Below 170
                            // the die settles on one of three poses for its face.
                            if (dice[d].values[0] <= 0)
                            {
                                dice[d].values[0] = 0;
                                dice[d].values[1] = -dice[d].values[1] / 3;

                                if (Math.abs(dice[d].values[1]) < 170)
                                {
                                    // the die has settled: show its final face
                                    dice[d].values[0] = 0;
                                    dice[d].values[1] = 0;
                                    dice[d].values[2] = 0;
                                    int pose;

                                    if ((pose = GameView.randomBelow(3)) == 0)
                                    {
                                        dice[d].sprite.play(18 + ((d == 0 ? firstDie : secondDie) - 1), 1);
                                    }
                                    else if (pose == 1)
                                    {
                                        dice[d].sprite.play(24 + ((d == 0 ? firstDie : secondDie) - 1), 1);
                                    }
                                    else
                                    {
                                        dice[d].sprite.play(12 + ((d == 0 ? firstDie : secondDie) - 1), 1);
                                    }

                                    dice[d].flags[1] = true;
                                    continue;
                                }

                                GameScreen.vibrateFor(20, false);
                            }

                            dice[d].values[0] += dice[d].values[1];
                            dice[d].values[2] = -85;
                            dice[d].values[1] += dice[d].values[2];

                            // The right wall at worldWidth - 20 and the top limit bounce a die
                            // back at half speed.
                            if (dice[d].posX > worldWidth - 20 << 8)
                            {
                                dice[d].setPosX(worldWidth - 21 << 8);
                                dice[d].stepX = -dice[d].stepX / 2;
                                GameScreen.vibrateFor(20, false);
                            }

                            if (dice[d].posY < boardX + 10 << 8)
                            {
                                dice[d].setPosY(boardX + 11 << 8);
                                dice[d].stepY = -dice[d].stepY / 2;
                                GameScreen.vibrateFor(20, false);
                            }
                        }
                    }

                    // Both dice done: react to the roll and show it for 50 frames.
                    if (dice[0].state[1] == 0 && dice[1].state[1] == 0)
                    {
                        GameView.clearKeyRepeat();

                        if (this.point == -1 && isNatural())
                        {
                            showBubble(pickLine(new int[]{205, 206, 207}, new int[]{20, 20, 20}));
                        }
                        else if (firstDie + secondDie == this.point)
                        {
                            showBubble(pickLine(new int[]{217, 218, 219}, new int[]{20, 20, 20}));
                        }
                        else if (this.point == -1 && isCraps())
                        {
                            showBubble(pickLine(new int[]{208, 209, 210}, new int[]{20, 20, 20}));
                        }
                        else if (this.point != -1 && firstDie + secondDie == 7)
                        {
                            showBubble(pickLine(new int[]{214, 215, 216}, new int[]{20, 20, 20}));
                        }

                        delay = 50;
                        state = 1;
                    }

                    break;
                }
            case 1:
                {
                    if (!tickDelay() && !GameView.wasActionPressed())
                    {
                        break;
                    }

                    delay = 0;
                    hideTopMessage();
                    int oldPoint = this.point;
                    // On the come-out, 7 or 11 wins the pass line, 2, 3 or 12 the don't pass, and
                    // anything else becomes the point. With a point, repeating it wins pass and a
                    // 7 wins don't pass; both end the point.
                    boolean comeOut = this.point == -1;
                    int total = firstDie + secondDie;

                    if (comeOut)
                    {
                        if (isNatural())
                        {
                            passWins = true;
                        }
                        else if (isCraps())
                        {
                            dontPassWins = true;
                        }
                        else
                        {
                            this.point = total;
                        }
                    }
                    else if (total == this.point)
                    {
                        this.point = -1;
                        passWins = true;
                    }
                    else if (total == 7)
                    {
                        this.point = -1;
                        dontPassWins = true;
                    }

                    if (this.point != oldPoint)
                    {
                        if (this.point != -1)
                        {
                            showTopMessage(GameView.formatString(919, new String[]{new StringBuffer().append(this.point).append("").toString()}));
                        }

                        if (this.point == -1)
                        {
                            puck.setPosX(boardX + 18 * cellWidth << 8);
                            puck.sprite.play(31, 1);
                        }
                        else
                        {
                            // Puck on the point box: 4 to 6 at columns 6, 8 and 10; 8 to 10 at
                            // columns 12, 14 and 16.
                            if (this.point <= 6)
                            {
                                puck.setPosX(boardX + 6 * cellWidth + (this.point - 4 << 1) * cellWidth << 8);
                            }
                            else
                            {
                                puck.setPosX(boardX + 12 * cellWidth + (this.point - 8 << 1) * cellWidth << 8);
                            }

                            puck.sprite.play(30, 1);
                        }
                    }

                    // Copy of the stakes. Won and lost bets drop out, and the rest stay for the
                    // next roll.
                    remainingBets = new int[41];

                    for (int cell = 0; cell < 41; cell++)
                    {
                        remainingBets[cell] = this.bets[cell];
                    }

                    int wonStake = 0;

                    for (int cell = 0; cell < 41; cell++)
                    {
                        if (this.bets[cell] > 0)
                        {
                            if (crapsWins(cell))
                            {
                                int[] odds = crapsOdds(cell, total);
                                // The win is stake × numerator / denominator from the cell's odds,
                                // and the stake comes back too. Example: 10 at 4 to 1 wins 40 and
                                // returns 50.
                                winnings[cell] = odds[0] * this.bets[cell] / odds[1];
                                wonStake += this.bets[cell];

                                if (cell >= 25 && cell <= 30)
                                {
                                    showBubble(pickLine(new int[]{211, 212, 213}, new int[]{20, 20, 20}));
                                }

                                remainingBets[cell] = 0;
                            }
                            else if (crapsLoses(cell))
                            {
                                losses[cell] += this.bets[cell];
                                remainingBets[cell] = 0;
                            }
                        }
                    }

                    pendingReturn = sum(winnings) + wonStake;
                    actors.removeElement(dice1);
                    actors.removeElement(dice2);
                    scanIndex = 0;
                    state = 2;
                    break;
                }
            case 2:
                if (GameView.wasActionPressed())
                {
                    skipCrapsPayout();
                    break;
                }

                if (tickDelay())
                {
                    // Finds the next cell with a stake. A win or loss starts its transfer, and a
                    // come bet on a box number moves its pile; when nothing is left the round
                    // ends.
                    followedToken = null;
                    boolean busy = false;
                    int total = firstDie + secondDie;

                    while (scanIndex < 41)
                    {
                        if (this.bets[scanIndex] > 0)
                        {
                            if (crapsWins(scanIndex))
                            {
                                startTransfer(1, 2 + scanIndex, winnings[scanIndex], 10, 2);
                                busy = true;
                                break;
                            }

                            if (crapsLoses(scanIndex))
                            {
                                startTransfer(2 + scanIndex, 1, this.bets[scanIndex], 10, 2);
                                this.bets[scanIndex] = 0;
                                busy = true;
                                break;
                            }

                            // come and don't come bets travel to the box of the rolled number
                            if ((total == 4 || total == 5 || total == 6 || total == 8 || total == 9 || total == 10)
                                    && (scanIndex == 35 || scanIndex == 34))
                            {
                                int target;

                                // Cell 35 moves to cells 12 to 17 and cell 34 to cells 6 to 11,
                                // one box per number. Example: a total of 9 sends cell 35 to 16
                                // and cell 34 to 10.
                                if (scanIndex == 35)
                                {
                                    if (total <= 6)
                                    {
                                        target = 12 + (total - 4);
                                    }
                                    else
                                    {
                                        target = 15 + (total - 8);
                                    }
                                }
                                else if (total <= 6)
                                {
                                    target = 6 + (total - 4);
                                }
                                else
                                {
                                    target = 9 + (total - 8);
                                }

                                Character pile = (Character) betTokens.get(new Integer(scanIndex));
                                betTokens.remove(new Integer(scanIndex));
                                // flags[2] tells tokenArrived to move the stake with the pile. The
                                // camera follows it and state 3 waits.
                                pile.flags[2] = true;
                                pile.values[2] = 2 + scanIndex;
                                moveTo(pile, target + 2, 0, 0, true);
                                actors.addElement(pile);
                                followedToken = pile;
                                remainingBets[target] = remainingBets[scanIndex];
                                remainingBets[scanIndex] = 0;
                                busy = true;
                                state = 3;
                                break;
                            }
                        }

                        scanIndex++;
                    }

                    // Nothing left to settle: announce, keep the open bets, credit, and start the
                    // next round.
                    if (!busy)
                    {
                        announceResult();
                        keepRemainingBets();
                        recordResults();
                        startRound();
                    }
                }

                break;
            case 100:
                {
                    int previousCursor = this.cursor;

                    // Keys 1, 8, 2 and 4 follow the neighbours stored at positions 4 to 7 of
                    // crapsCells.
                    if (GameView.isKeyRepeated(1))
                    {
                        this.cursor = ResourceReader.crapsCells[this.cursor][4];
                    }
                    else if (GameView.isKeyRepeated(8))
                    {
                        this.cursor = ResourceReader.crapsCells[this.cursor][5];
                    }
                    else if (GameView.isKeyRepeated(2))
                    {
                        this.cursor = ResourceReader.crapsCells[this.cursor][6];
                    }
                    else if (GameView.isKeyRepeated(4))
                    {
                        this.cursor = ResourceReader.crapsCells[this.cursor][7];
                    }

                    if (this.cursor != previousCursor)
                    {
                        updateCursorAnim(false);
                        updateBetLabel();
                    }

                    if (!GameView.isKeyDown(16) && !GameView.isKeyDown(8192) && !touchHeld)
                    {
                        chipIndex = minChip;
                        repeatCounter = 10;
                    }

                    // Chips go only on cells canBet allows right now.
                    if (GameView.isKeyRepeated(16) && canBet(this.cursor))
                    {
                        placeChip();
                        break;
                    }

                    if (GameView.isKeyRepeated(8192))
                    {
                        removeChip();
                        break;
                    }

                    if (GameView.isKeyPressed(64))
                    {
                        rollDice();
                    }

                    break;
                }
            default:
                break;
        }

        if (state == 100 || state == 1)
        {
            GameWorld.hudFlags |= 2;
        }
    }

    /**
     * Ends the payout at once, like skipRoulettePayout, but keeps the open bets and starts the
     * next round directly. It returns false, so updatePayout does nothing more.
     */
    private boolean skipCrapsPayout()
    {
        delay = 0;
        announceResult();
        collectFlyingTokens(false);
        int total = firstDie + secondDie;

        // A come or don't come bet that the scan has not moved yet goes to the box of the number.
        for (int cell = 34; cell <= 35; cell++)
        {
            if (remainingBets[cell] > 0 && (total == 4 || total == 5 || total == 6 || total == 8 || total == 9 || total == 10))
            {
                int target = (cell == 35 ? 12 : 6) + total - (total <= 6 ? 4 : 5);
                Character pile = (Character) betTokens.remove(new Integer(cell));
                pile.setPosX(anchors[target + 2 << 1] << 8);
                pile.setPosY(anchors[(target + 2 << 1) + 1] << 8);
                betTokens.put(new Integer(target), pile);
                remainingBets[target] = remainingBets[cell];
                remainingBets[cell] = 0;
            }
        }

        keepRemainingBets();
        setChipStacks(chipStacks, game.money);
        recordResults();
        startRound();
        return false;
    }

    /**
     * Removes the piles of cells with nothing left and makes remainingBets the table's bets.
     */
    private void keepRemainingBets()
    {
        for (int cell = 0; cell < 41; cell++)
        {
            if (remainingBets[cell] == 0)
            {
                Integer key = new Integer(cell);
                Character pile;

                if ((pile = (Character) betTokens.get(key)) != null)
                {
                    actors.removeElement(pile);
                    betTokens.remove(key);
                }
            }
        }

        bets = remainingBets;
    }

    /**
     * Cursor animation 5 on a cell that can't be bet now; 4 otherwise or when forced.
     */
    private void updateCursorAnim(boolean force)
    {
        if (!force && !canBet(cursor))
        {
            if (cursorAnim.currentSequence != 5)
            {
                cursorAnim.play(5, 0);
            }
        }
        else if (cursorAnim.currentSequence != 4)
        {
            cursorAnim.play(4, 0);
            return;
        }
    }

    private void updateBetLabel()
    {
        if (bets[cursor] == 0)
        {
            betLabel.flags[1] = false;
            return;
        }

        betLabel.showMessage(new StringBuffer().append("$").append(GameView.formatThousands(bets[cursor])).toString(), 2);
    }

    /**
     * Whether the roll wins the bet in a cell. Line bets follow passWins and dontPassWins, and the
     * hardway cells need both dice showing one face. One-roll cells check the total; cells 0 to 11
     * win on 7, cells 12 to 23 on their own number, and cell 36 on 2, 3, 4, 9, 10, 11 or 12.
     */
    private boolean crapsWins(int cell)
    {
        int total = firstDie + secondDie;

        if (cell == 38)
        {
            return passWins;
        }

        if (cell == 37)
        {
            return dontPassWins;
        }

        if (cell == 24)
        {
            return total == 7;
        }

        if (cell == 27)
        {
            return isHardway(2);
        }

        if (cell == 28)
        {
            return isHardway(5);
        }

        if (cell == 25)
        {
            return isHardway(3);
        }

        if (cell == 26)
        {
            return isHardway(4);
        }

        if (cell == 29)
        {
            return isHardway(1);
        }

        if (cell == 30)
        {
            return isHardway(6);
        }

        if (cell == 31)
        {
            return total == 3;
        }

        if (cell == 32)
        {
            return total == 11;
        }

        if (cell == 33)
        {
            return isCraps();
        }

        if (cell >= 0 && cell <= 11)
        {
            return total == 7;
        }

        if (cell == 12 || cell == 18)
        {
            return total == 4;
        }

        if (cell == 13 || cell == 19)
        {
            return total == 5;
        }

        if (cell == 14 || cell == 20)
        {
            return total == 6;
        }

        if (cell == 15 || cell == 21)
        {
            return total == 8;
        }

        if (cell == 16 || cell == 22)
        {
            return total == 9;
        }

        if (cell == 17 || cell == 23)
        {
            return total == 10;
        }

        if (cell == 36)
        {
            return total == 2 || total == 3 || total == 4 || total == 9 || total == 10 || total == 11 || total == 12;
        }

        if (cell == 35)
        {
            return isNatural();
        }

        if (cell == 34)
        {
            return isCraps();
        }

        if (cell == 39)
        {
            return total == 6;
        }

        if (cell == 40)
        {
            return total == 8;
        }

        return false;
    }

    /**
     * Whether the roll loses the bet; false from both this and crapsWins leaves the bet standing.
     * Callers test crapsWins first, so a case both accept counts as a win. Hardway cells lose on 7
     * or on their number rolled with unequal dice.
     */
    private boolean crapsLoses(int cell)
    {
        int total = firstDie + secondDie;

        // one-roll bets are lost whenever they did not win
        if (cell == 29 || cell == 30 || cell == 31 || cell == 32 || cell == 36 || cell == 24 || cell == 33)
        {
            return true;
        }

        if (cell == 38)
        {
            return dontPassWins;
        }

        if (cell == 37)
        {
            return passWins;
        }

        if (cell == 27)
        {
            return total == 7 || total == 4 && !isHardway(2);
        }

        if (cell == 25)
        {
            return total == 7 || total == 6 && !isHardway(3);
        }

        if (cell == 26)
        {
            return total == 7 || total == 8 && !isHardway(4);
        }

        if (cell == 28)
        {
            return total == 7 || total == 10 && !isHardway(5);
        }

        if (cell == 0 || cell == 6)
        {
            return total == 7 || total == 4;
        }

        if (cell == 1 || cell == 7)
        {
            return total == 7 || total == 5;
        }

        if (cell == 2 || cell == 8)
        {
            return total == 7 || total == 6;
        }

        if (cell == 3 || cell == 9)
        {
            return total == 7 || total == 8;
        }

        if (cell == 4 || cell == 10)
        {
            return total == 7 || total == 9;
        }

        if (cell == 5 || cell == 11)
        {
            return total == 7 || total == 10;
        }

        if (cell >= 12 && cell <= 23 || cell == 39 || cell == 40)
        {
            return total == 7;
        }

        if (cell == 35)
        {
            return isCraps();
        }

        if (cell == 34)
        {
            return isNatural();
        }

        return false;
    }

    /**
     * Odds {numerator, denominator} from crapsCells columns 9 and 10; cell 36 on a 2 or 12 uses
     * columns 11 and 12.
     */
    private static int[] crapsOdds(int cell, int total)
    {
        if (cell == 36 && (total == 2 || total == 12))
        {
            return new int[]{ResourceReader.crapsCells[cell][11], ResourceReader.crapsCells[cell][12]};
        }

        return new int[]{ResourceReader.crapsCells[cell][9], ResourceReader.crapsCells[cell][10]};
    }

    private boolean isHardway(int face)
    {
        if (firstDie == face && secondDie == face)
        {
            return true;
        }

        return false;
    }

    private boolean isNatural()
    {
        int total;

        if ((total = firstDie + secondDie) != 7 && total != 11)
        {
            return false;
        }

        return true;
    }

    private boolean isCraps()
    {
        int total;

        if ((total = firstDie + secondDie) != 2 && total != 3 && total != 12)
        {
            return false;
        }

        return true;
    }

    /**
     * Always true in roulette. In dice on the come-out, only line bets, cell 36, cells 24 to 33, 0
     * to 5 and 18 to 23 qualify. Once a point is set, everything except the line bets 37 and 38
     * does.
     */
    private boolean canBet(int cell)
    {
        if (mode == 1)
        {
            return true;
        }

        if (point == -1)
        {
            if (cell != 38 && cell != 37 && cell != 36 && (cell < 24 || cell > 33) && (cell < 0 || cell > 5) && (cell < 18 || cell > 23))
            {
                return false;
            }

            return true;
        }

        if (cell != 38 && cell != 37)
        {
            return true;
        }

        return false;
    }

    /**
     * Throws the dice from the left edge at mid-height with random speed, spin and bounce, using
     * the reel faces if set. A random roll with stakes lowers the mood by 5. State 0 then animates
     * the dice.
     */
    private void rollDice()
    {
        GameView.clearKeyRepeat();
        collectFlyingTokens(true);

        if (riggedFirst != -1)
        {
            firstDie = ResourceReader.riggedValues[mode][riggedFirst];
            secondDie = ResourceReader.riggedValues[mode][riggedSecond];
            riggedFirst = -1;
            riggedSecond = -1;
        }
        else
        {
            firstDie = 1 + GameView.randomBelow(6);
            secondDie = 1 + GameView.randomBelow(6);

            if (sum(bets) > 0)
            {
                game.changeHealth(-5);
            }
        }

        Character[] dice = {dice1, dice2};

        for (int d = 0; d < dice.length; d++)
        {
            dice[d].setPosX(0);
            dice[d].setPosY(worldHeight / 2 << 8);
            dice[d].stepX = 4096 + GameView.randomBelow(768);

            if (d == 0)
            {
                dice[d].translateY(-1280);
                dice[d].stepY = -(85 + GameView.randomBelow(256));
            }
            else
            {
                dice[d].translateY(1280);
                dice[d].stepY = 85 + GameView.randomBelow(256);
            }

            dice[d].values[0] = 768 + GameView.randomBelow(256);
            dice[d].values[1] = 1024 + GameView.randomBelow(256);
            dice[d].flags[1] = false;
            dice[d].state[1] = 6;
            dice[d].state[0] = 1;
            dice[d].sprite.play(0 + GameView.randomBelow(12), 1);
        }

        actors.addElement(dice1);
        actors.addElement(dice2);
        touchAreas.insertElementAt(GameView.bottomBarArea, 0);
        state = 0;
    }

    /**
     * Draws every cell box with its label or dice pictures according to its kind (column 8). It
     * then draws the grid lines, the come and line pieces, the rail down the right edge, the logo,
     * actors, the action label, the cursor and the stake label. The cursor's screen position is
     * picked up during the cell loop.
     */
    private void drawCrapsTable(Graphics graphics, int offsetX, int offsetY)
    {
        int shiftY = offsetY;
        int shiftX = offsetX;

        for (int cell = 0; cell < ResourceReader.crapsCells.length; cell++)
        {
            short kind = ResourceReader.crapsCells[cell][8];
            int width = ResourceReader.crapsCells[cell][3] * cellWidth;
            int height = ResourceReader.crapsCells[cell][2] * cellHeight;
            short row = ResourceReader.crapsCells[cell][0];
            short col = ResourceReader.crapsCells[cell][1];
            int cellX = boardX + col * cellWidth - width / 2 + shiftX;
            int cellY = boardY + row * cellHeight - height / 2 + shiftY;

            // Kinds 34 and 35 are drawn 7 pixels higher.
            if (kind == 35)
            {
                cellY -= 7;
            }
            else if (kind == 34)
            {
                cellY -= 7;
            }

            int centerX = cellX + width / 2;
            int centerY = cellY + height / 2;

            if (width > 0)
            {
                graphics.setColor(lineColors[styleIndex]);
                drawCell(graphics, cellX, cellY, width, height);
            }

            if (kind >= 12 && kind <= 14)
            {
                BitmapFontCache.drawString(1, graphics, new StringBuffer().append("").append(kind - 12 + 4).toString(), centerX, centerY, 3);
            }
            else if (kind >= 15 && kind <= 17)
            {
                BitmapFontCache.drawString(1, graphics, new StringBuffer().append("").append(kind - 15 + 8).toString(), centerX, centerY, 3);
            }
            else if (kind == 24)
            {
                BitmapFontCache.drawString(1, graphics, "SEVEN", centerX, cellY + 2, 17);
                BitmapFontCache.drawString(1, graphics, "4-1", centerX, cellY + height - 2, 65);
            }
            else if (kind == 33)
            {
                BitmapFontCache.drawString(1, graphics, "Any Craps", centerX, cellY + 2, 17);
                BitmapFontCache.drawString(1, graphics, "4-1", centerX, cellY + height - 2, 65);
            }
            else if (kind == 37)
            {
                BitmapFontCache.drawString(1, graphics, "Don't Pass Bar", centerX - 30, centerY, 3);
                drawDicePair(graphics, centerX + 40, centerY - diceFaces[0].height / 2 - 2, 6, 6);
            }
            else if (kind == 38)
            {
                BitmapFontCache.drawString(1, graphics, "PASS LINE", centerX, centerY, 3);
            }
            else if (kind == 25)
            {
                drawDicePair(graphics, centerX, cellY + 2, 3, 3);
                BitmapFontCache.drawString(1, graphics, "9-1", centerX, cellY + height - 2, 65);
            }
            else if (kind == 26)
            {
                drawDicePair(graphics, centerX, cellY + 2, 4, 4);
                BitmapFontCache.drawString(1, graphics, "9-1", centerX, cellY + height - 2, 65);
            }
            else if (kind == 27)
            {
                drawDicePair(graphics, centerX, cellY + 2, 2, 2);
                BitmapFontCache.drawString(1, graphics, "7-1", centerX, cellY + height - 2, 65);
            }
            else if (kind == 28)
            {
                drawDicePair(graphics, centerX, cellY + 2, 5, 5);
                BitmapFontCache.drawString(1, graphics, "7-1", centerX, cellY + height - 2, 65);
            }
            else if (kind == 29)
            {
                drawDicePair(graphics, centerX, cellY + 2, 1, 1);
                BitmapFontCache.drawString(1, graphics, "30-1", centerX, cellY + height - 2, 65);
            }
            else if (kind == 30)
            {
                drawDicePair(graphics, centerX, cellY + 2, 6, 6);
                BitmapFontCache.drawString(1, graphics, "30-1", centerX, cellY + height - 2, 65);
            }
            else if (kind == 31)
            {
                drawDicePair(graphics, centerX, cellY + 2, 1, 2);
                BitmapFontCache.drawString(1, graphics, "15-1", centerX, cellY + height - 2, 65);
            }
            else if (kind == 32)
            {
                drawDicePair(graphics, centerX, cellY + 2, 6, 5);
                BitmapFontCache.drawString(1, graphics, "15-1", centerX, cellY + height - 2, 65);
            }
            else if (kind == 35)
            {
                int iconX = centerX - 2 * (fieldIcons[0].width + 2);

                for (int i = 0; i < fieldIcons.length; i++)
                {
                    fieldIcons[i].draw(graphics, iconX, centerY, 6);
                    iconX += fieldIcons[0].width + 2;
                }
            }
            else if (kind == 36)
            {
                fieldSprite.draw(graphics, centerX - 30, centerY, 3);

                for (int i = 0; i < ResourceReader.fieldLabelOffsets.length / 2; i++)
                {
                    int labelX = centerX - 30 + ResourceReader.fieldLabelOffsets[i << 1];
                    int labelY = centerY + ResourceReader.fieldLabelOffsets[(i << 1) + 1];
                    BitmapFontCache.drawString(1, graphics, new StringBuffer().append("").append(ResourceReader.fieldNumbers[i]).toString(), labelX, labelY, 3);

                    if (i == 0 || i == ResourceReader.fieldLabelOffsets.length / 2 - 1)
                    {
                        if (GameScreen.screenWidth > 128)
                        {
                            circleSprite.draw(graphics, labelX, labelY - 5, 3);
                        }
                        else
                        {
                            circleSprite.draw(graphics, labelX, labelY - 2, 3);
                        }
                    }
                }
            }
            else if (kind == 34)
            {
                BitmapFontCache.drawString(1, graphics, "Don't", centerX, centerY - 10, 65);
                BitmapFontCache.drawString(1, graphics, "come", centerX, centerY - 5, 3);
                BitmapFontCache.drawString(1, graphics, "bar", centerX, centerY, 17);
                drawDicePair(graphics, centerX, centerY + 15, 6, 6);
            }
            else if (kind >= 18 && kind <= 23)
            {
                BitmapFontCache.drawString(1, graphics, "Win", centerX, centerY, 3);
            }
            else if (kind >= 0 && kind <= 5)
            {
                BitmapFontCache.drawString(1, graphics, "Lose", centerX, centerY, 3);
            }

            if (state == 100 && cell == cursor)
            {
                cursorX = centerX;
                cursorY = centerY;
            }
        }

        graphics.setColor(lineColors[styleIndex]);
        drawGridLine(graphics, 9, 5, 16, 5, shiftX, shiftY);
        drawGridLine(graphics, 12, 5, 12, 15, shiftX, shiftY);
        drawGridLine(graphics, 14, 5, 14, 17, shiftX, shiftY);
        drawGridLine(graphics, 16, 5, 16, 19, shiftX, shiftY);
        drawGridLine(graphics, 9, 17, 10, 17, shiftX, shiftY);
        drawGridLine(graphics, 9, 19, 12, 19, shiftX, shiftY);
        drawGridLine(graphics, 12, 15, 14, 15, shiftX, shiftY);
        drawGridLine(graphics, 2, 19, 2, 21, shiftX, shiftY);
        drawGridLine(graphics, 2, 21, 14, 21, shiftX, shiftY);
        lineSprites[0].draw(graphics, boardX + 15 * cellWidth + shiftX, boardY + 12 * cellHeight + 1 + shiftY, 36);
        lineSprites[0].draw(graphics, boardX + 17 * cellWidth + shiftX, boardY + 14 * cellHeight + 1 + shiftY, 36);
        lineSprites[0].draw(graphics, boardX + 19 * cellWidth + shiftX, boardY + 16 * cellHeight + 1 + shiftY, 36);

        if (GameScreen.screenWidth <= 128)
        {
            shiftX++;
        }

        lineSprites[1].draw(graphics, boardX + 17 * cellWidth + shiftX, boardY + 10 * cellHeight + shiftY, 24);
        lineSprites[1].draw(graphics, boardX + 19 * cellWidth + shiftX, boardY + 12 * cellHeight + shiftY, 24);
        lineSprites[1].draw(graphics, boardX + 21 * cellWidth + shiftX, boardY + 14 * cellHeight + shiftY, 24);

        if (GameScreen.screenWidth <= 128)
        {
            shiftX += 2;
            shiftY += 3;
        }

        comeSprite.draw(graphics, boardX + 16 * cellWidth - 1 + shiftX, boardY + 10 * cellHeight + 4 + shiftY);
        railSprites[0].draw(graphics, worldWidth + offsetX, offsetY, 24);

        // Rail tiles repeat down the right edge until they pass the screen's bottom.
        for (int railY = railSprites[0].height - 3; railY + offsetY < GameScreen.screenHeight; railY += railSprites[1].height)
        {
            railSprites[1].draw(graphics, worldWidth + offsetX, railY + offsetY, 24);
        }

        topDecoration.draw(graphics, boardX + ResourceReader.crapsCells[24][1] * cellWidth + offsetX, offsetY, 17);
        drawActors(graphics, offsetX, offsetY);
        actionLabelAnim.render(graphics, GameScreen.screenWidth / 2 + cameraShift, GameScreen.screenHeight + 10);

        if (GameView.screenState == 100 && state == 100)
        {
            cursorAnim.render(graphics, cursorX, cursorY);
        }

        if (!bottomMessage.flags[1] && game.popup == null && state == 100)
        {
            betLabel.render(graphics, 0, 0);
        }
    }

    // draws a doubled grid line between two cell corners (row, column)
    private void drawGridLine(Graphics graphics, int row1, int col1, int row2, int col2, int offsetX, int offsetY)
    {
        // Equal rows draw a horizontal pair with the extra line one pixel above; otherwise a
        // vertical pair with the extra line one pixel to the left.
        if (row1 == row2)
        {
            graphics.drawLine(boardX + col1 * cellWidth + offsetX, boardY + row1 * cellHeight - 1 + offsetY, boardX + col2 * cellWidth + offsetX, boardY + row2 * cellHeight - 1 + offsetY);
            graphics.drawLine(boardX + col1 * cellWidth + offsetX, boardY + row1 * cellHeight + offsetY, boardX + col2 * cellWidth + offsetX, boardY + row2 * cellHeight + offsetY);
            return;
        }

        graphics.drawLine(boardX + col1 * cellWidth - 1 + offsetX, boardY + row1 * cellHeight + offsetY, boardX + col2 * cellWidth - 1 + offsetX, boardY + row2 * cellHeight + offsetY);
        graphics.drawLine(boardX + col1 * cellWidth + offsetX, boardY + row1 * cellHeight + offsetY, boardX + col2 * cellWidth + offsetX, boardY + row2 * cellHeight + offsetY);
    }

    /**
     * Two rectangles one pixel apart give a two-pixel border around width × height.
     */
    private static void drawCell(Graphics graphics, int x, int y, int width, int height)
    {
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
    }

    /**
     * Two faces side by side around centerX, one pixel apart; the face values run 1 to 6.
     */
    private static void drawDicePair(Graphics graphics, int centerX, int y, int first, int second)
    {
        int left = centerX - diceFaces[0].width;
        diceFaces[first - 1].draw(graphics, left, y);
        diceFaces[second - 1].draw(graphics, left + diceFaces[0].width + 1, y);
    }

    /**
     * Table lookup in whole degrees for any integer; negative values are raised by 360 first. The
     * result is scaled by 256.
     */
    private static int sin(int degrees)
    {
        for (; degrees < 0; degrees += 360) {}

        return sineTable[degrees % 360];
    }

    /**
     * cos d = sin(d + 90), read from the same table.
     */
    private static int cos(int degrees)
    {
        for (; degrees < 0; degrees += 360) {}

        return sineTable[(degrees + quarterAngle) % 360];
    }

    // multiplies two 24.8 fixed-point values
    private static int fixedMul(int a, int b)
    {
        // Multiplies the integer and 8-bit fraction parts separately, so no partial product holds
        // the full product before shifting, then restores the sign. Example: 2.5 (640) × 1.5 (384)
        // = 512 + 128 + 256 + 64 = 960, which is 3.75.
        if (a != 0 && b != 0)
        {
            boolean negativeA = false;
            boolean negativeB = false;

            if (a < 0)
            {
                negativeA = true;
                a = -a;
            }

            if (b < 0)
            {
                negativeB = true;
                b = -b;
            }

            int product = ((a >> 8) * (b >> 8) << 8) + (a & 0xff) * (b >> 8) + (a >> 8) * (b & 0xff)
                    + ((a & 0xff) * (b & 0xff) >> 8);

            if (negativeA != negativeB)
            {
                product = -product;
            }

            return product;
        }

        return 0;
    }

    // wraps a fixed-point angle into 0..360 degrees
    private static int wrapAngle(int angle)
    {
        if (angle < 0)
        {
            for (; angle < 0; angle += 92160) {}

            return angle;
        }

        // Positive values wrap with %, negative values by adding full turns.
        if (angle >= 92160)
        {
            return angle % 92160;
        }

        return angle;
    }

    /**
     * The same wrap for whole degrees, done through 24.8.
     */
    private static int wrapDegrees(int degrees)
    {
        return wrapAngle(degrees << 8) >> 8;
    }

    /**
     * Sends the reels below the screen, restores the cursor and removes the reel touch region.
     * update() resumes play once the reels arrive there.
     */
    private void hideReels()
    {
        reelTargetY = GameScreen.screenHeight + 150;
        cursorAnim.play(savedCursorAnim, 0);
        reelPhase = 2;
        updateCursorAnim(false);
        touchAreas.removeElement(reelTouchArea);
    }

    /**
     * Three reels: two chosen by mode (card values 0 to 9, dice faces twice, or roulette colour
     * and number) plus the bonus reel. Sizes are reset each time, and symbolHeight becomes 107 / 2
     * = 53.
     */
    private void setupReels()
    {
        reelStrips = new byte[3][];
        reelOffsets = new short[3];
        reelStops = new short[]{-1, -1, -1};
        stoppedReels = 0;
        reelWidth = 56;
        reelHeight = 107;
        reelWindowHeight = 121;
        symbolHeight = reelHeight / 2;

        if (mode == 2)
        {
            for (int i = 0; i < 2; i++)
            {
                reelStrips[i] = shuffle(new byte[]{0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5});
            }
        }
        else if (mode == 0)
        {
            for (int i = 0; i < 2; i++)
            {
                reelStrips[i] = shuffle(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
            }
        }
        else if (mode == 1)
        {
            // Colour reel: ten 0s, ten 1s and one 2, matched against numberColor when it stops.
            reelStrips[0] = shuffle(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2});
            reelStrips[1] = shuffle(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
                    24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36});
        }

        reelStrips[2] = shuffle(new byte[]{0, 0, 0, 1, 1, 2});

        for (int i = 0; i < 3; i++)
        {
            reelOffsets[i] = (short) GameView.randomBelow(reelStrips[i].length * symbolHeight);
        }
    }

    /**
     * Random permutation made by drawing from a pool without replacement.
     */
    private static byte[] shuffle(byte[] values)
    {
        Vector pool = new Vector();

        for (int i = 0; i < values.length; i++)
        {
            pool.addElement(new Byte(values[i]));
        }

        byte[] shuffled = new byte[values.length];

        for (int i = 0; i < values.length; i++)
        {
            int pick = GameView.randomBelow(pool.size());
            byte value = ((Byte) pool.elementAt(pick)).byteValue();
            pool.removeElementAt(pick);
            shuffled[i] = value;
        }

        return shuffled;
    }

    /**
     * Draws the three reels over a filled backdrop, each with five symbols around its scroll
     * position and clipped to the reel. It then draws the lights, frame and top, and a cursor on
     * the next reel to stop.
     */
    private void drawReels(Graphics graphics)
    {
        int[] reelX = {GameScreen.screenWidth / 2 - 3 * reelWidth / 2 - 1, GameScreen.screenWidth / 2 - reelWidth / 2, GameScreen.screenWidth / 2 + reelWidth / 2 + 1};
        graphics.setColor(0);
        graphics.fillRect(reelX[0] - 1, reelY - reelWindowHeight, 3 * (reelWidth + 1), reelWindowHeight - 1);

        for (int reel = 0; reel < 3; reel++)
        {
            int left = reelX[reel];
            int top = reelY - reelWindowHeight;
            byte[] strip = reelStrips[reel];
            short offset = reelOffsets[reel];
            GameView.clipTo(graphics, left, top, reelWidth, reelHeight);

            if (stoppedReels > reel)
            {
                reelButtonPressedAnim.render(graphics, left + reelWidth / 2, reelY);
            }
            else
            {
                reelButtonAnim.render(graphics, left + reelWidth / 2, reelY);
            }

            // Starts two symbols above the one under the offset, placed so that symbol lands
            // mid-window. Example: symbolHeight 53, reelHeight 107 and offset 132 (symbol 2's
            // centre) put symbol 0 at top - 53 and symbol 2 at top + 53, the window's middle.
            int symbol = offset / symbolHeight - 2;
            int symbolY = top + symbol * symbolHeight + symbolHeight / 2 - (offset - reelHeight / 2);

            // A negative index wraps to the end of the strip.
            for (; symbol < 0; symbol += strip.length) {}

            for (int i = 0; i < 5; i++)
            {
                int symbolX = left + reelWidth / 2;
                byte value = strip[symbol];

                // Roulette number reel: a colour disc by numberColor plus the number on top.
                if (mode == 1 && reel == 1)
                {
                    reelSymbolAnim.play(7 + numberColor(value), 1);
                    reelSymbolAnim.render(graphics, symbolX, symbolY);
                    GameWorld.drawNumber(graphics, reelNumberFont, false, 0, new StringBuffer().append("").append(value).toString(), symbolX, symbolY, 3);
                }
                else
                {
                    Sprite symbolAnim;

                    if (reel == 2)
                    {
                        bonusSymbolAnim.play(value + 14, 1);
                        symbolAnim = bonusSymbolAnim;
                    }
                    else
                    {
                        if (mode == 0)
                        {
                            reelSymbolAnim.play(value + 62, 1);
                        }
                        else if (mode == 1)
                        {
                            reelSymbolAnim.play(value + 4, 1);
                        }
                        else
                        {
                            reelSymbolAnim.play(value + 33, 1);
                        }

                        symbolAnim = reelSymbolAnim;
                    }

                    symbolAnim.render(graphics, symbolX, symbolY);
                }

                symbolY += symbolHeight;
                symbol++;

                if (symbol > strip.length - 1)
                {
                    symbol = 0;
                }
            }

            GameView.resetClip(graphics);
        }

        reelLightsAnim.render(graphics, GameScreen.screenWidth / 2, reelY);
        reelSparkAnim.render(graphics, GameScreen.screenWidth / 2, reelY);
        reelFrameAnim.render(graphics, GameScreen.screenWidth / 2, reelY);
        reelTopAnim.render(graphics, GameScreen.screenWidth / 2, reelY);

        if (reelPhase == 1 && stoppedReels < 3)
        {
            cursorAnim.render(graphics, reelX[stoppedReels] + reelWidth / 2, reelY - 10);
        }
    }
}
