/*
 * Runs the overworld of the game. It builds the world from resource packs and save records, steps
 * the actors and running scripts on every update call, and paints the tile map, depth-sorted
 * sprites, HUD, pause menu, cutscenes and text boxes. Scripts are int[][] tables whose row 0 is a
 * mutable header holding the step position, a wait counter and a done flag; runActiveScripts and
 * executeStep advance them. Waits end when header[5] is set to -1 by updateScriptStep, a closed
 * dialogue, camera arrival, finishFlagScript, endCutscene or the menu closing. update and paint
 * both branch on mode: 0 is the map, 1 an Encounter table, 2 the pause menu and 3 a cutscene.
 * saveGame and loadGame write and read the state in one fixed field order, so the two must change
 * together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameWorld {
    /**
     * Points at the most recently built world; the constructor sets it before any resource or
     * actor is created.
     */
    public static GameWorld instance;
    /**
     * Actor ids are String.hashCode values of fixed names. They are keys in spriteById and are
     * stored in an actor's values[4]. The area hash is a triggerZones key, and the find and return
     * hashes are quest ids in questEntries.
     */
    public static final int playerHash = "player".hashCode();
    public static final int randomQuestCharacterHash = "random_quest_character".hashCode();
    public static final int randomQuestAreaHash = "random_quest_area".hashCode();
    public static final int randomQuestFindHash = "random_quest_id1".hashCode();
    public static final int randomQuestReturnHash = "random_quest_id2".hashCode();
    public static final int drunkGuyHash = "drunk_guy".hashCode();
    public static final int informationClerkHash = "information_clerk".hashCode();

    /**
     * 0 is the walkable map, 1 a table run by activeScreen, 2 the pause menu and 3 a cutscene;
     * update and paint branch on it.
     */
    public int mode;
    /**
     * Height of backgroundImage, or 0 without it. The map is drawn below this band, and getOffsetY
     * adds it.
     */
    public int hudOffsetY;
    /**
     * Screen height left for the map below the HUD band; the camera and the visible-row range use
     * it.
     */
    public static int viewportHeight;
    /**
     * Top-left corner of the view in screen pixels, moved toward the camera target by
     * GameScreen.scrollCamera.
     */
    public int[] cameraPos = new int[2];
    /**
     * Set by loadLevel when the whole map fits on screen in that axis; the flags go to
     * scrollCamera.
     */
    public boolean fitsWidth;
    public boolean fitsHeight;
    /**
     * Set to 1, 3 or 5 by script opcode 1 and passed to scrollCamera; centerCamera resets it to -1
     * once the camera has arrived and no script is waiting.
     */
    public int pendingDirection = -1;
    public int episodeNumber;
    /**
     * Level currently loaded, or -1 before any level. Actors whose state[0] equals it live in
     * sprites.
     */
    public int levelId = -1;
    public int tilesetId;
    public int overlayId;
    /**
     * Row-major map, indexed row * mapWidth + col. A value / 40 picks the sheet in tileSprites and
     * value % 40 the frame; negative values draw no tile.
     */
    public byte[] tileData;
    public int mapHeight;
    public int mapWidth;
    public int pixelWidth;
    public int pixelHeight;
    /**
     * Set by loadLevel when any tile is -2, or is a sky tile in tileset 5. paintMap then draws the
     * sky and clouds and fills empty cells black.
     */
    public boolean animatedBackground;

    public Character player;

    /**
     * Actors of the loaded level that are updated and drawn. Additions wait in pendingSprites and
     * removals in removedSprites, until flushPendingSprites and removeMarkedSprites apply them in
     * batches.
     */
    public Vector sprites;
    public Vector pendingSprites;
    public Vector removedSprites;
    /**
     * On-screen subset of sprites, ordered by compareDepth. It is rebuilt every map frame so
     * paintMap can draw it row by row.
     */
    public Character[] visibleSprites;
    public Character cameraTarget;
    /**
     * Actor whose routes[0] script startInteraction put into activeScripts; endInteraction clears
     * it.
     */
    public Character interactTarget;
    public Vector nearbySprites;
    /**
     * Scripted actor on the side the player faces. It is picked each idle frame by
     * handlePlayerInput and shown as the action icon.
     */
    public Character facingActor;
    /**
     * Result of player.getFacingTile; entries 0 and 1 are used as row and column, and entry 2 is
     * compared with tile values.
     */
    public int[] facingTile;
    /**
     * Zone that useTile matched for the faced tile. Opcode 7 type 2 conditions compare it by
     * identity against triggerZones entries.
     */
    public int[] activeZone;
    public Hashtable spriteById;
    /**
     * Level number mapped to a Vector of short[]{row, col, tile} changes. loadLevel reapplies them
     * and saveGame stores them, so script tile edits persist.
     */
    public Hashtable spawnEvents;
    /**
     * Zone id mapped to int[]{level, row1, col1, row2, col2}, with inclusive tile bounds. The
     * zones are created and removed by opcode 11.
     */
    public Hashtable triggerZones;
    /**
     * Scripts stepped by runActiveScripts each frame. The same int[][] object is shared with
     * actors' routes[0] and with scripts, so header edits are seen everywhere.
     */
    public Vector activeScripts;
    public int[][][] scripts;
    /**
     * Level number mapped to the actors that live there, kept whether or not that level is loaded;
     * loadLevel copies the current level's list into sprites.
     */
    public Hashtable spritesByLayer;
    /**
     * Quest rows int[]{questId, textId, done}. Null entries are blank separators placed around the
     * random quest pair.
     */
    public Vector questEntries;

    /**
     * Strings waiting for the bottom ticker; updateMessageScroll takes them one at a time.
     */
    public Vector messageQueue;
    public String currentMessage;
    public int messageY;
    public int messageTargetY;
    /**
     * Horizontal text offset in 1/256 pixel units; paintMessage shifts it right by 8.
     */
    public int messageX;
    public int messageTargetX;
    public int messageTimer;
    // 0=idle, 1=sliding in, 2=waiting, 3=scrolling text, 4=waiting, 5=sliding out
    public int messageState;

    /**
     * Set to 24 by the constructor, which makes scaleToScreen and scaleToWorld return their input
     * unchanged.
     */
    public static int tileSize;

    /**
     * Index 0 holds one Sprite per sequence of the tileset sheet, 1 the overlay sheet for tiles 40
     * to 79, and 2 the Shared sheet.
     */
    public static Sprite[][] tileSprites;
    public static Sprite tileSheet;
    public static Sprite overlaySheet;
    public static Sprite sharedSheet;

    /**
     * Stays null until the first constructor run, and that null is what makes the constructor call
     * loadImages.
     */
    public static ImageRegion backgroundImage = null;
    public static ImageRegion foregroundImage = null;
    public static ImageRegion[] hudDigits;
    public static ImageRegion[] arrowImages;
    public static ImageRegion[] scrollArrows;
    public static ImageRegion[] fontImages;
    public static ImageRegion[] panelImages;
    public static ImageRegion[] coinDigits;
    public static ImageRegion skyImage;
    public static ImageRegion[] cloudImages;
    public static ImageRegion[] selectorImages;
    public static ImageRegion nextArrowImage;

    public ImageRegion[] cutsceneImages;
    public String[] cutsceneTitles;
    public String[][] cutsceneLines;

    /**
     * Up to 29 shared sprite templates. Slots 0 to 22 come from ResourceReader.labels, and slot 28
     * is loaded and released by opcode 15 subcases 14 and 15.
     */
    public static Sprite[] baseSprites;
    public Sprite heroSprite;
    public Sprite menuPanel;
    public Sprite dialogBubble;
    public Sprite actionIcon;
    public Sprite ambientSprite;

    /**
     * Header of a script waiting for the camera (opcode 1 with step[4] == 1); centerCamera sets
     * its wait to -1 on arrival.
     */
    public int[] activeScriptStep;
    /**
     * Header released by endCutscene; flagScript is released by finishFlagScript, stepScript when
     * the popup closes, and menuScript when the tutorial menu closes.
     */
    public int[] cutsceneScript;
    public int[] flagScript;
    public int[] stepScript;
    public int[] menuScript;
    /**
     * Trigger id mapped to script id, filled by loadEpisode for scripts with a trigger; opcode 16
     * uses it to cancel by trigger.
     */
    public Hashtable scriptIndex;
    public boolean autoWalkP1TalkWarning;
    /**
     * Bits rebuilt every update and handed to GameScreen.drawSoftkeys; 1 and 2 are set separately
     * and together.
     */
    public static int hudFlags;
    /**
     * Clamped to 0 to 1,000,000 by changeMoney. displayMoney trails it by a third of the gap per
     * frame for the HUD count.
     */
    public int money;
    public int displayMoney;
    /**
     * Item counts indexed by item id. Conditions and opcodes 8 and 9 treat ids 100 and 101 as
     * money and earnings instead of indexes.
     */
    public byte[] statCounts = new byte[15];
    /**
     * Capped at the last rank threshold by addExperience; it decides the rank and achievements 8
     * to 12.
     */
    public int cumulativeEarnings;
    /**
     * Kept in 0 to 100 by changeHealth; each 20-point band selects an ambientSprite sequence.
     */
    public int health;
    public int[] winLossTotals = new int[8];
    /**
     * One flag per achievement (38). Ids 14 and up are judged by the open table; lower ids by
     * isAchievementMet.
     */
    public boolean[] unlockedFlags = new boolean[38];
    public int lowBankWarnings;
    /**
     * Scene started by update when pendingTimer counts down to 0; useTile sets both.
     */
    public int pendingScene;
    public int pendingTimer;
    // Look of the next table (background colours and palette, 0..2); nothing in the world sets it.
    public int tableStyle;
    public Encounter activeScreen;
    /**
     * Frames left in the well animation, and whether it pays out; handlePlayerInput finishes it.
     */
    public int rareEventTimer;
    public boolean isRareEvent;
    /**
     * Set when a dialogue step or sayText ran this frame, so runActiveScripts does not also call
     * updateDialogue with a null script.
     */
    public boolean triggerFired;
    /**
     * Speech box shown by sayText; eventSource is the actor it points at.
     */
    public Character activeEvent;
    public Character eventSource;
    /**
     * One flag per hint id from 0 to 12; showHint shows each hint once while its flag is false,
     * and the flags are saved.
     */
    public boolean[] messageShown = new boolean[13];

    /**
     * Random quest scripts from spawnRandomQuests with ids -1 to -5, found by findScript at index
     * -id - 1. shopScripts use -10 and -11, offerScripts -20.
     */
    public int[][][] dynamicScripts;
    public int[] questParams;
    public int[][][] shopScripts;
    public int[][][] offerScripts;
    /**
     * Random spot rows last picked; spawnRandomQuests rerolls until it gets a different one, and
     * the values are saved.
     */
    public int lastLevelIndex = -1;
    public int lastSpawnIndex = -1;

    /**
     * inputLocked, interactActive and scriptBusy together make isBusy, which blocks walking and
     * the action key.
     */
    public boolean inputLocked;
    public boolean interactActive;
    public boolean scriptBusy;
    public boolean cinematicMode;
    /**
     * Current A* cell, shared between findPath and buildPath; both leave it null when done.
     */
    public Cell pathFinder;
    /**
     * Centred text box opened by opcode 14; its script waits until it is at target and the action
     * key is pressed.
     */
    public Character sideEvent;
    /**
     * When not -1, using a door tile says this text instead of entering.
     */
    public int blockedTextId = -1;
    /**
     * Box opened by showMessage. While it exists, update steps only the box until it is dismissed.
     */
    public Character popup;
    public Calendar clock;
    /**
     * Decorations spawned per group during one loadLevel call; canSpawn allows two per group, and
     * the table is dropped afterwards.
     */
    public Hashtable visitCounts;
    /**
     * Byte buffer exchanged with GameScreen.saveRecord and loadRecord; it is cleared after each
     * use.
     */
    public static byte[] savedState;
    public boolean tutorialActive;
    public int skyScroll;
    /**
     * Frames until the next walker crosses the map, or -1 when the level allows none.
     */
    public int nextSpawnTimer;
    /**
     * Set to 40 while a box or event runs and counted down each update; the menu key and hero
     * prompt need it at 0.
     */
    public int suppressTimer;
    /**
     * String id quoted by the information clerk. It is set when a quest step has step[4] != -1 and
     * cleared when a non-random quest finishes.
     */
    public int questHintId = -1;
    public boolean travelLocked;
    public boolean noEncounters;
    public boolean extraFlag;
    public boolean overlayActive;
    /**
     * Y positions of the two overlay scan lines. A scrolls down one pixel per frame and wraps;
     * subcases 16 and 17 re-randomise both.
     */
    public int bannerLineA;
    public int bannerLineB;
    public boolean noiseActive;
    /**
     * Noise images built by createNoiseFrames; paint cycles them one per call while noiseActive.
     */
    public Image[] flashFrames;
    public int flashIndex;
    /**
     * When not -1, update reads the warp row with this index from ResourceReader.frames, moves the
     * player and resets it.
     */
    public int pendingTrigger = -1;
    public boolean showTargets;
    public boolean showingHint;
    /**
     * lastCol and lastRow start at -1 and are not read by the code shown here.
     */
    public int lastCol = -1;
    public int lastRow = -1;
    // Touch-drag position kept for GameView; -1 when no drag is under way.
    public int dragX = -1;
    public int dragY = -1;
    /**
     * 0 while the panel slides in, 1 while it is open, 2 while it slides out; menuPage picks one
     * of the six tabs.
     */
    public int menuState;
    public int menuPage;
    public Vector menuItems;
    public int menuY;
    public int menuTargetY;
    public Menu currentMenu;
    public Menu travelMenu;
    /**
     * Frame counter for blinking the highlighted upsell entry in paintMenu.
     */
    private int scrollTick = 0;

    // Cutscene state
    public int cutsceneIndex;
    public int cutsceneTimer;
    public int cutsceneLine;
    public int cutsceneLineMax;

    /**
     * The flags are read before any state changes. Both slideDirection and lastMenuIndex at -1
     * means resume from record 1; slideDirection 1 starts with a fresh player; a set lastMenuIndex
     * jumps straight into a table.
     */
    public GameWorld() {
        GameScreen.resetChoices();
        boolean isFirstLevelLoad = GameScreen.slideDirection == -1 && GameScreen.lastMenuIndex == -1;
        boolean needImages = backgroundImage == null;
        boolean quickLoad = GameScreen.slideDirection == 1;
        boolean hasLastMenu = GameScreen.lastMenuIndex != -1;
        // Opens pack 2 for every resource read below; it is closed again before the scripts first
        // run.
        ResourceLoader.openPak(2);
        instance = this;
        Character.game = this;
        // Must be set before loadImages and updateViewport, since tile coordinates throughout the
        // class are computed from it.
        tileSize = 24;
        if (needImages) {
            loadImages();
        }
        updateViewport();
        // Reloads templates if slot 1 is empty, because initPlayerSprites copies from
        // baseSprites[1].
        if (baseSprites == null || baseSprites[1] == null) {
            loadSprites();
        }
        loadOptionalImages();
        // When returning into a table chosen from the mode menu, the player sprites and world
        // collections are not rebuilt here.
        if (!hasLastMenu) {
            initPlayerSprites();
        }
        ambientSprite = new Sprite(baseSprites[0]);
        ambientSprite.setSequence(0, 0);
        if (!hasLastMenu) {
            sprites = new Vector();
            pendingSprites = new Vector();
            removedSprites = new Vector();
            nearbySprites = new Vector();
            spritesByLayer = new Hashtable();
            spriteById = new Hashtable();
            triggerZones = new Hashtable();
            spawnEvents = new Hashtable();
            questEntries = new Vector();
            activeScripts = new Vector();
            messageQueue = new Vector();
            clock = Calendar.getInstance();
        }
        // A fresh start builds a player at pixel 0,0 with id playerHash; its level marker state[0]
        // is -1 until it is first placed.
        if (quickLoad) {
            player = Character.create(1, 0, 0);
            player.setSpriteId(2);
            player.updateFrame();
            player.state[0] = -1;
            player.setSize(16, 12);
            registerSprite(player, playerHash);
        }
        // Loads the episode scripts named by slideDirection; loadEpisode also queues repeatable
        // scripts because slideDirection is not -1 here.
        if (!isFirstLevelLoad && GameScreen.lastMenuIndex == -1) {
            loadEpisode(GameScreen.slideDirection);
        }
        // On resume, loadGame(0) restores the full record and loads its episode. A slideDirection
        // above 1 reads record 2 as slot 2, which keeps the fixed actors and progress across
        // episodes.
        if (isFirstLevelLoad) {
            if (GameScreen.resumeState == -1) {
                GameScreen.setState(5);
            }
            loadGame(0);
        } else if (GameScreen.slideDirection > 1) {
            loadGame(2);
        }
        ResourceLoader.closePak();
        // A fresh start places the three recurring characters; slideDirection 7 removes the clerk
        // instead.
        if (quickLoad) {
            spawnRandomQuests();
            spawnDrunkGuy();
            spawnInformationClerk();
        } else if (GameScreen.slideDirection == 7) {
            removeActor(informationClerkHash);
        }
        // A table chosen from the mode menu opens at once; otherwise the scripts get their first
        // step so auto-started ones act before the first frame.
        if (GameScreen.lastMenuIndex != -1) {
            startScene(GameScreen.lastMenuIndex, true);
        } else {
            runActiveScripts();
        }
        if (!hasLastMenu) {
            rebuildVisibleSprites();
        }
        // resumeState asks to reopen the pause menu on the mode submenu, with the main menu
        // selection restored.
        if (GameScreen.resumeState != -1) {
            openMenu(true);
            GameScreen.mainMenu.selected = GameScreen.mainMenuSelection;
            setMenu(GameScreen.modeMenu, true, GameScreen.resumeState);
            GameScreen.resumeState = -1;
        } else if (!hasLastMenu) {
            GameScreen.runCommandWithArgs(3, new int[] { 1 });
        }
        GameScreen.resetScreen();
    }

    private void initPlayerSprites() {
        // All four HUD sprites copy template 1 and differ only by sequence; actionIcon gets its
        // sequence later from handlePlayerInput.
        heroSprite = new Sprite(baseSprites[1]);
        heroSprite.setSequence(7, 1);
        actionIcon = new Sprite(baseSprites[1]);
        menuPanel = new Sprite(baseSprites[1]);
        menuPanel.setSequence(5, 1);
        dialogBubble = new Sprite(baseSprites[1]);
        dialogBubble.setSequence(6, 1);
    }

    /**
     * Recomputes the map area below the HUD band and the number of menu rows that fit in the
     * 152-pixel panel.
     */
    public void updateViewport() {
        if (backgroundImage != null) {
            hudOffsetY = backgroundImage.height;
        } else {
            hudOffsetY = 0;
        }
        viewportHeight = GameScreen.screenHeight - hudOffsetY;
        // The panel height minus the tab strip, the title and item rows and 2 pixels, divided by
        // the row height. With a 16 px tab strip and 10 px rows that is (152 - 16 - 20 - 2) / 10 =
        // 11 rows.
        Menu.visibleCount = (152 - (fontImages[0].height + 2 * BitmapFontCache.lineHeights[2] + 2))
                / BitmapFontCache.lineHeights[2];
    }

    /**
     * Builds the static HUD and menu images once. They are statics, so later constructors skip
     * this while backgroundImage is set.
     */
    public void loadImages() {
        backgroundImage = new ImageRegion(79);
        foregroundImage = new ImageRegion(80);
        // Glyph widths come from ResourceReader.tailData, one byte per glyph, cut left to right
        // across the sheet.
        hudDigits = sliceImages(new ImageRegion(ResourceLoader.getResource(81), 0), ResourceReader.tailData);
        loadOptionalImages();
        ImageRegion digitSheet = new ImageRegion(101, 0);
        arrowImages = new ImageRegion[4];
        // Text-box tails use sheet frames 0, 1, 5 and 6, and scroll arrows 0, 1, 6 and 5;
        // drawTextBox relies on this order.
        arrowImages[0] = new ImageRegion(digitSheet, 0);
        arrowImages[1] = new ImageRegion(digitSheet, 1);
        arrowImages[2] = new ImageRegion(digitSheet, 5);
        arrowImages[3] = new ImageRegion(digitSheet, 6);
        ImageRegion scrollSheet = new ImageRegion(65, 0);
        scrollArrows = new ImageRegion[4];
        scrollArrows[0] = new ImageRegion(scrollSheet, 0);
        scrollArrows[1] = new ImageRegion(scrollSheet, 1);
        scrollArrows[2] = new ImageRegion(scrollSheet, 6);
        scrollArrows[3] = new ImageRegion(scrollSheet, 5);
        // The tab strip sheet is cut into 12 equal columns; paintMenu uses the first six for the
        // selected tab and the next six otherwise.
        fontImages = new ImageRegion(84, 0).splitColumns(12);
        byte[] panelBytes = ResourceLoader.getResource(82);
        ImageRegion panelSheet = new ImageRegion(panelBytes, 0);
        panelImages = new ImageRegion[4];
        // The panel sheet is split into left and right halves. Width is the int at byte 16 of the
        // resource, halved; height is the int at byte 20. Each half is made twice, with different
        // last arguments.
        panelImages[0] = new ImageRegion(panelSheet, 0, 0, ByteCodec.readInt32(panelBytes, 16) >> 1,
                ByteCodec.readInt32(panelBytes, 20), 0);
        panelImages[1] = new ImageRegion(panelSheet, 0, 0, ByteCodec.readInt32(panelBytes, 16) >> 1,
                ByteCodec.readInt32(panelBytes, 20), 1);
        panelImages[2] = new ImageRegion(panelSheet, ByteCodec.readInt32(panelBytes, 16) >> 1, 0,
                ByteCodec.readInt32(panelBytes, 16) >> 1, ByteCodec.readInt32(panelBytes, 20), 0);
        panelImages[3] = new ImageRegion(panelSheet, ByteCodec.readInt32(panelBytes, 16) >> 1, 0,
                ByteCodec.readInt32(panelBytes, 16) >> 1, ByteCodec.readInt32(panelBytes, 20), 2);
        coinDigits = new ImageRegion(83, 0).splitColumns(4);
        nextArrowImage = new ImageRegion(78);
    }

    /**
     * Loads the selector column images and sky images only while they are still null, so calling
     * it again costs nothing.
     */
    public void loadOptionalImages() {
        if (selectorImages == null) {
            selectorImages = new ImageRegion(85, 0).splitColumns(5);
        }
        if (skyImage == null) {
            skyImage = new ImageRegion(98);
            cloudImages = new ImageRegion[2];
            cloudImages[0] = new ImageRegion(99);
            cloudImages[1] = new ImageRegion(100);
        }
    }

    /**
     * Cuts a horizontal strip into consecutive regions of the given widths. Widths {5, 7, 6} give
     * x offsets 0, 5 and 12, each as tall as the sheet.
     */
    public ImageRegion[] sliceImages(ImageRegion sheet, byte[] widths) {
        int count = widths.length;
        ImageRegion[] regions = new ImageRegion[count];
        int offset = 0;
        for (int index = 0; index < count; index++) {
            regions[index] = new ImageRegion(sheet, offset, 0, widths[index], sheet.height, 0);
            offset += widths[index];
        }
        return regions;
    }

    /**
     * Fills template slots 0 to 22 that are still empty, skipping labels that are empty strings;
     * slots 23 to 28 are not loaded here.
     */
    public void loadSprites() {
        if (baseSprites == null) {
            baseSprites = new Sprite[29];
        }
        for (int index = 0; index < 23; index++) {
            if (baseSprites[index] == null) {
                if (ResourceReader.labels[index].compareTo("") != 0) {
                    baseSprites[index] = new Sprite(ResourceReader.labels[index]);
                } else {
                    baseSprites[index] = null;
                }
            }
        }
    }

    public void loadLevelSprites() {
        // The overlay sheet is requested only when the map uses a tile from 40 to 79; otherwise
        // null unloads it.
        loadSpriteSheets(ResourceReader.tilesetNames[tilesetId], hasSpecialTile() ? ResourceReader.hints[overlayId] : null);
    }

    /**
     * Swaps a sheet only when its name changed, releasing the old one first so two sheets of one
     * kind are never held at once. The Shared sheet loads once and is kept.
     */
    public void loadSpriteSheets(String sheetName, String overlayName) {
        if (tileSprites == null) {
            tileSprites = new Sprite[3][];
        }
        if (tileSheet == null || !tileSheet.name.equals(sheetName)) {
            if (tileSheet != null) {
                tileSprites[0] = null;
                tileSheet.release();
                tileSheet = null;
            }
            tileSheet = new Sprite(sheetName);
            int frameTotal = tileSheet.frameSequences.length;
            tileSprites[0] = new Sprite[frameTotal];
            for (int index = 0; index < frameTotal; index++) {
                tileSprites[0][index] = new Sprite(tileSheet);
                tileSprites[0][index].setSequence(index, 0);
            }
        }
        // A null overlayName makes equals return false, so a held overlay is released and
        // tileSprites[1] stays null.
        if (overlaySheet == null || !overlaySheet.name.equals(overlayName)) {
            if (overlaySheet != null) {
                tileSprites[1] = null;
                overlaySheet.release();
                overlaySheet = null;
            }
            if (overlayName != null) {
                overlaySheet = new Sprite(overlayName);
                int frameTotal = overlaySheet.frameSequences.length;
                tileSprites[1] = new Sprite[frameTotal];
                for (int index = 0; index < frameTotal; index++) {
                    tileSprites[1][index] = new Sprite(overlaySheet);
                    tileSprites[1][index].setSequence(index, 0);
                }
            }
        }
        if (sharedSheet == null) {
            sharedSheet = new Sprite("Shared");
            int frameTotal = sharedSheet.frameSequences.length;
            tileSprites[2] = new Sprite[frameTotal];
            for (int index = 0; index < frameTotal; index++) {
                tileSprites[2][index] = new Sprite(sharedSheet);
                tileSprites[2][index].setSequence(index, 0);
            }
        }
    }

    /**
     * Reads episode_N.script into scripts. Each script becomes a header row followed by one row
     * per step. Any read error is swallowed, leaving whatever was read so far.
     */
    public void loadEpisode(int episode) {
        scriptIndex = null;
        scripts = (int[][][]) null;
        try {
            scriptIndex = new Hashtable();
            this.episodeNumber = episode;
            String scriptName = new StringBuffer().append("episode_").append(episode).append(".script").toString();
            DataInputStream stream = new DataInputStream(
                    new ByteArrayInputStream(ResourceLoader.getResourceByName(scriptName)));
            // Per script the stream holds: short id, int trigger, boolean repeat flag, int owner,
            // boolean loop flag, byte extra, then an argument count with shorts, then a step count
            // with steps.
            byte scriptCount = stream.readByte();
            scripts = new int[scriptCount][][];
            for (int index = 0; index < scriptCount; index++) {
                short scriptId = stream.readShort();
                int triggerId = stream.readInt();
                boolean repeatable = stream.readBoolean();
                int linkId = stream.readInt();
                boolean oneShot = stream.readBoolean();
                byte extra = stream.readByte();
                if (triggerId != -1) {
                    scriptIndex.put(new Integer(triggerId), new Integer(scriptId));
                }
                Vector header = new Vector();
                header.addElement(new Integer(scriptId));
                header.addElement(new Integer(repeatable ? 1 : 0));
                header.addElement(new Integer(linkId));
                header.addElement(new Integer(oneShot ? 1 : 0));
                // Slots 4 to 6 start as step 0, no wait (-1) and not yet executed; the argument
                // shorts after slot 7 are the follow-up script ids.
                header.addElement(new Integer(0));
                header.addElement(new Integer(-1));
                header.addElement(new Integer(0));
                header.addElement(new Integer(extra));
                byte argCount = stream.readByte();
                for (int argIndex = 0; argIndex < argCount; argIndex++) {
                    header.addElement(new Integer(stream.readShort()));
                }
                byte stepCount = stream.readByte();
                // Row 0 is the header, so a script with n steps has n + 1 rows.
                int[][] steps = new int[stepCount + 1][];
                steps[0] = GameScreen.toIntArray(header);
                for (int stepIndex = 0; stepIndex < stepCount; stepIndex++) {
                    steps[stepIndex + 1] = readScriptEntry(stream);
                }
                scripts[index] = steps;
                // Repeat-flagged scripts start at once, except while slideDirection is -1.
                if (repeatable && GameScreen.slideDirection != -1) {
                    activeScripts.addElement(steps);
                }
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads one step row: opcode byte, then as many ints as ResourceReader.scriptData lists for
     * that opcode. With a listed count of 3 the row has length 4, opcode first.
     */
    public static int[] readScriptEntry(DataInputStream stream) throws IOException {
        byte opcode = stream.readByte();
        int[] entry = new int[ResourceReader.scriptData[opcode] + 1];
        entry[0] = opcode;
        for (int index = 1; index < entry.length; index++) {
            entry[index] = stream.readInt();
        }
        return entry;
    }

    public boolean isDaytime() {
        // Calendar field 11 is HOUR_OF_DAY, so hours 6 through 18 inclusive count as day.
        int hour = clock.get(11);
        return hour >= 6 && hour <= 18;
    }

    public String getHintText(int hintId) {
        switch (hintId) {
            case 0: return GameScreen.getString(272);
            case 1: return GameScreen.getString(271);
            case 2: return GameScreen.getString(270);
            case 3: return GameScreen.getString(269);
            case 4: return GameScreen.getString(273);
            case 5: return GameScreen.formatString(266, new String[] { GameScreen.getString(267) });
            // Hints 6 to 8 share one format and differ only in the two-string prefix, separated by
            // blank lines.
            case 6:
            case 7:
            case 8: {
                String prefix;
                if (hintId == 6) {
                    prefix = new StringBuffer().append(GameScreen.getString(40)).append("\n\n").append(GameScreen.getString(350)).append("\n\n").toString();
                } else if (hintId == 8) {
                    prefix = new StringBuffer().append(GameScreen.getString(42)).append("\n\n").append(GameScreen.getString(349)).append("\n\n").toString();
                } else {
                    prefix = new StringBuffer().append(GameScreen.getString(41)).append("\n\n").append(GameScreen.getString(348)).append("\n\n").toString();
                }
                String text = GameScreen.formatString(324, new String[] { "*", "0" });
                return new StringBuffer().append(prefix).append(text).toString();
            }
            case 9:
            case 10:
            case 11:
                return GameScreen.formatString(327, new String[] { GameScreen.formatString(38, new String[] { "*" }) });
            case 12:
                return GameScreen.getString(863);
            default:
                return null;
        }
    }

    /**
     * Shows each hint id once; messageShown is saved, so a hint seen in an earlier session stays
     * hidden.
     */
    public void showHint(int hintId) {
        if (!messageShown[hintId]) {
            messageShown[hintId] = true;
            showMessage(getHintText(hintId));
        }
    }

    /**
     * Text for the context-help key: table controls or meeting prompts in mode 1, or the hint for
     * the open menu tab. It returns null elsewhere, and showMessage ignores null.
     */
    public String getCurrentPrompt() {
        if (mode == 1) {
            // Table state 103 shows controls, with text picked by the table's mode (0, 1 or other)
            // and a last line built from the version and left soft labels.
            if (activeScreen.state == 103) {
                String location = GameScreen.formatString(357, new String[] { new StringBuffer().append(GameScreen.getVersionLabel()).append("/").append(GameScreen.getLeftSoftLabel()).toString() });
                if (activeScreen.mode == 0) {
                    return new StringBuffer().append(GameScreen.getString(355)).append("\n").append(GameScreen.getString(356)).append("\n").append(location).toString();
                }
                if (activeScreen.mode == 1) {
                    return new StringBuffer().append(GameScreen.getString(351)).append("\n").append(GameScreen.getString(352)).append("\n").append(location).toString();
                }
                return new StringBuffer().append(GameScreen.getString(353)).append("\n").append(GameScreen.getString(354)).append("\n").append(location).toString();
            }
            return getMeetingPrompt();
        }
        if (mode == 2 && menuState == 1) {
            if (menuPage == 3) {
                return getHintText(0);
            }
            if (menuPage == 1) {
                return getHintText(1);
            }
            if (menuPage == 4) {
                return getHintText(2);
            }
            if (menuPage == 5) {
                return getHintText(3);
            }
            if (menuPage == 2) {
                return getHintText(4);
            }
            if (menuPage == 0) {
                return getHintText(5);
            }
        }
        return null;
    }

    /**
     * Returns prompts only in table state 100, or in state 0 of mode 0. Mode 1 describes a bet
     * cell through getShopPrompt, and other modes describe an item through getItemPrompt.
     */
    public String getMeetingPrompt() {
        int phase = activeScreen.mode;
        int sceneId = activeScreen.state;
        if (phase == 0) {
            if (sceneId == 100) {
                return GameScreen.getString(232);
            }
            if (sceneId == 0) {
                return GameScreen.getString(233);
            }
            return null;
        }
        if (sceneId != 100) {
            return null;
        }
        int itemId = activeScreen.cursor;
        if (phase == 1) {
            return getShopPrompt(itemId);
        }
        return getItemPrompt(itemId);
    }

    public String getShopPrompt(int itemId) {
        // While the table's historyY is not -1, one fixed string replaces the cell description.
        if (activeScreen.historyY != -1) {
            return GameScreen.getString(237);
        }
        StringBuffer buffer = new StringBuffer();
        if (itemId == 129) {
            buffer.append(GameScreen.getString(234));
        } else if (itemId == 130) {
            buffer.append(GameScreen.getString(235));
        } else {
            // Ordinary cells list rouletteCells entries from column 6 on, comma separated. A row
            // of length 9 gives columns 6, 7 and 8 as "a, b, c".
            for (int column = 6; column < ResourceReader.rouletteCells[itemId].length; column++) {
                buffer.append(ResourceReader.rouletteCells[itemId][column]);
                if (column < ResourceReader.rouletteCells[itemId].length - 1) {
                    buffer.append(", ");
                }
            }
        }
        buffer.append("\n");
        // The payout line is Encounter.payoutFactor written as "N:1".
        buffer.append(GameScreen.formatString(236, new String[] { new StringBuffer().append(Encounter.payoutFactor(itemId)).append(":1").toString() }));
        return buffer.toString();
    }

    public String getItemPrompt(int itemId) {
        if (itemId == 39) {
            return GameScreen.formatString(240, new String[] { "6" });
        }
        if (itemId == 40) {
            return GameScreen.formatString(240, new String[] { "8" });
        }
        // pathWeights holds a string id per item, or -1 for no prompt.
        if (ResourceReader.pathWeights[itemId] != -1) {
            return GameScreen.getString(ResourceReader.pathWeights[itemId]);
        }
        return null;
    }

    /**
     * One frame of the world. An open popup takes the frame alone; otherwise boxes, money display,
     * ticker and clock run, then the frame is handed to the table, menu or cutscene, or runs the
     * map logic below.
     */
    public void update() {
        hudFlags = 0;
        if (suppressTimer > 0) {
            suppressTimer--;
        }
        // The ambient sprite animates in every mode before any early return, so the HUD icon keeps
        // moving.
        ambientSprite.advance(50);
        if (popup == null) {
            // Key bit 4096 asks for context help; showingHint makes the popup close with 128 or
            // 4096 instead of the action key.
            if (GameScreen.isKeyPressed(4096)) {
                showingHint = true;
                showMessage(getCurrentPrompt());
            }
            if (activeEvent != null) {
                activeEvent.update();
                // Holding suppressTimer at 40 while a box runs keeps the menu closed for 40 frames
                // after the box goes.
                suppressTimer = 40;
            }
            if (sideEvent != null) {
                sideEvent.update();
                suppressTimer = 40;
                if (sideEvent.isAtTarget()) {
                    hudFlags |= 2;
                }
            }
            // The display moves a third of the gap per frame. From 0 toward 100 it goes 33, 55, 70
            // and so on; once the gap is under 3 the step truncates to 0 and the value snaps to
            // money.
            int moneyStep = (money - displayMoney) / 3;
            if (money != displayMoney && moneyStep == 0) {
                displayMoney = money;
            } else {
                displayMoney += moneyStep;
            }
            updateMessageScroll();
            if (clock != null) {
                clock.setTime(new Date(System.currentTimeMillis()));
            }
            if (mode == 1 && activeScreen != null) {
                activeScreen.update();
                return;
            }
            if (mode == 2) {
                updateMenu();
                return;
            }
            if (mode == 3) {
                updateCutscene();
                return;
            }
            // A scene timer from useTile starts the table when it reaches 0; pressing action in
            // handlePlayerInput drops it to 1.
            if (pendingTimer > 0 && --pendingTimer <= 0) {
                startScene(pendingScene, false);
                return;
            }
            // Key bit 128 opens the menu only without a ticker message, after suppressTimer ran
            // out, and when not busy or in the tutorial.
            if (GameScreen.isKeyPressed(128) && currentMessage == null && suppressTimer == 0 && (tutorialActive || !isBusy())) {
                boolean allowMenu = true;
                if (activeScripts != null) {
                    Enumeration scriptEnum = activeScripts.elements();
                    if (scriptEnum.hasMoreElements()) {
                        int[][] firstScript = (int[][]) scriptEnum.nextElement();
                        // Blocks the menu while the first active script's current step is opcode
                        // 2, which moves an actor.
                        if (firstScript[firstScript[0][4] + 1][0] == 2) {
                            allowMenu = false;
                        }
                    }
                }
                if (allowMenu) {
                    if (player.isMoving()) {
                        player.stop();
                    }
                    openMenu(false);
                    return;
                }
            }
            // Order matters: findFacingActor in handlePlayerInput reads nearbySprites, and the
            // actor updates must finish before removals, additions and the depth sort are applied.
            updateNearbySprites();
            handlePlayerInput();
            for (int index = 0; index < sprites.size(); index++) {
                ((Character) sprites.elementAt(index)).update();
            }
            removeMarkedSprites();
            flushPendingSprites();
            rebuildVisibleSprites();
            // Tile animations only advance when a level is loaded, since tileSprites is empty
            // before that.
            if (levelId != -1) {
                for (int row = 0; row < tileSprites.length; row++) {
                    if (tileSprites[row] != null) {
                        for (int col = 0; col < tileSprites[row].length; col++) {
                            tileSprites[row][col].advance(50);
                        }
                    }
                }
            }
            heroSprite.advance(50);
            actionIcon.advance(50);
            if (overlayActive) {
                baseSprites[28].advance(50);
                bannerLineA++;
                if (bannerLineA >= GameScreen.screenHeight) {
                    bannerLineA = 0;
                }
            }
            runActiveScripts();
            // Spawns a passer-by as type 27 at the bottom row, four columns past the right edge,
            // with a single path point five columns past the left. The next one follows after 100
            // + randomBelow(200) frames.
            if (!noEncounters && nextSpawnTimer != -1 && --nextSpawnTimer <= 0) {
                Character spawned = createNpc(27, levelId, mapHeight - 1, mapWidth + 4);
                int[] spawnStep = { mapHeight - 1, -5 };
                spawned.paths[0] = spawnStep;
                addPendingSprite(spawned, true);
                nextSpawnTimer = 100 + GameScreen.randomBelow(200);
            }
            centerCamera(false);
            if (pendingTrigger != -1) {
                // A frames row holds left column, top row, right column, bottom row, target level,
                // target column, target row, direction and a stop flag at indexes 1 to 9. The
                // rectangle is passed to placeSpriteAt as row1, col1, row2, col2.
                byte left = ResourceReader.frames[pendingTrigger][1];
                byte top = ResourceReader.frames[pendingTrigger][2];
                byte right = ResourceReader.frames[pendingTrigger][3];
                byte bottom = ResourceReader.frames[pendingTrigger][4];
                byte t5 = ResourceReader.frames[pendingTrigger][5];
                byte toCol = ResourceReader.frames[pendingTrigger][6];
                byte toRow = ResourceReader.frames[pendingTrigger][7];
                byte direction = ResourceReader.frames[pendingTrigger][8];
                boolean flagged = ResourceReader.frames[pendingTrigger][9] == 1;
                // In the demo, targets whose level is not listed in statsData show a notice
                // instead.
                if (DemoScreen.isDemoEnabled() && GameScreen.indexOfByte(ResourceReader.statsData, t5) == -1) {
                    showMessage(GameScreen.getString(905));
                } else {
                    GameScreen.resetChoices();
                    placeSpriteAt(top, left, bottom, right, t5, toRow, toCol, direction, flagged);
                    // A warp autosaves to record 1 through slot 1, which keeps running script
                    // headers and all zones.
                    saveGame(1);
                    GameScreen.finishTransition(false);
                }
                pendingTrigger = -1;
            }
            return;
        }
        popup.update();
        suppressTimer = 40;
        // The popup waits until it finishes opening; then the fitting key closes it, or the
        // matching softkey bit is lit.
        if (popup.isAtTarget()) {
            if (showingHint && (GameScreen.isKeyPressed(128) || GameScreen.isKeyPressed(4096)) || !showingHint && GameScreen.wasActionPressed()) {
                GameScreen.clearInput();
                // During the tutorial inputLocked stays set when the popup closes; updateMenu
                // clears it when the tutorial menu is left.
                if (!tutorialActive) {
                    inputLocked = false;
                }
                popup = null;
                showingHint = false;
                // A give step that showed a message was waiting on the popup; closing it releases
                // that script's wait.
                if (stepScript != null) {
                    stepScript[5] = -1;
                    stepScript = null;
                }
            } else if (showingHint) {
                hudFlags |= 1;
            } else {
                hudFlags |= 2;
            }
        }
    }

    // The world itself has no touch handling: a touch goes to the open table.
    public void handleTouch(int x, int y, boolean held) {
        if (mode == 1 && activeScreen != null) {
            activeScreen.pointerEvent(x, y, held);
        }
    }

    /**
     * Ticker state machine: slide up from 40 px below the screen, wait, scroll long text left,
     * wait, slide back down, then take the next queued string.
     */
    public void updateMessageScroll() {
        if (messageQueue == null) {
            return;
        }
        switch (messageState) {
            case 0:
                if (messageQueue.size() > 0) {
                    currentMessage = (String) messageQueue.elementAt(0);
                    messageY = GameScreen.screenHeight + 40;
                    messageTargetY = GameScreen.screenHeight;
                    messageX = 0;
                    // Text up to 128 px wide needs no scrolling and waits 60 frames. Wider text
                    // scrolls to its hidden width plus 4 px. At 200 px the target is -(76 << 8) =
                    // -19456, reached in about 51 frames at 384 units (1.5 px) per frame.
                    if (BitmapFontCache.stringWidth(2, currentMessage) <= 128) {
                        messageTargetX = messageX;
                        messageTimer = 60;
                    } else {
                        messageTargetX = -(BitmapFontCache.stringWidth(2, currentMessage) - 128 + 4) << 8;
                        messageTimer = 20;
                    }
                    messageQueue.removeElementAt(0);
                    messageState = 1;
                }
                break;
            case 1:
            case 5:
                if (messageY != messageTargetY) {
                    // Each frame halves the distance; within 2 px it snaps. State 1 then waits,
                    // and state 5 clears the message so state 0 can take the next.
                    messageY += (messageTargetY - messageY) / 2;
                    if (Math.abs(messageY - messageTargetY) < 2) {
                        messageY = messageTargetY;
                        if (messageState == 1) {
                            messageState = 2;
                            break;
                        }
                        currentMessage = null;
                        messageState = 0;
                    }
                }
                break;
            case 2:
            case 4:
                messageTimer--;
                if (messageTimer <= 0) {
                    if (messageState == 2) {
                        messageState = 3;
                        break;
                    }
                    messageTargetY = GameScreen.screenHeight + 40;
                    messageState = 5;
                }
                break;
            case 3:
                // For text that fits, messageTargetX is 0, so the first scroll step already passes
                // it and snaps back: short text shows 60 + 20 frames.
                messageX -= 384;
                if (messageX <= messageTargetX) {
                    messageX = messageTargetX;
                    messageTimer = 20;
                    messageState = 4;
                }
                break;
            default:
                break;
        }
        if (messageState == 2 || messageState == 3 || messageState == 4) {
            // Key 16 or 64 skips the rest and starts the slide-out; the keys are released so they
            // do not also act elsewhere.
            if (GameScreen.isKeyDown(64) || GameScreen.isKeyDown(16)) {
                GameScreen.releaseKey(16);
                GameScreen.releaseKey(64);
                messageTargetY = GameScreen.screenHeight + 40;
                messageState = 5;
            }
            hudFlags |= 2;
        }
    }

    /**
     * Steps every active script. A waiting script is handed to updateScriptStep. Otherwise its
     * steps run one after another until one sets a wait or the script ends, and the end handles
     * ownership, looping and follow-ups.
     */
    public void runActiveScripts() {
        triggerFired = false;
        Enumeration scriptEnum = activeScripts.elements();
        while (scriptEnum.hasMoreElements()) {
            int[][] script = (int[][]) scriptEnum.nextElement();
            int[] header = script[0];
            // header[4] is the index of the current step counting from 0, so step rows are offset
            // by one: current is script[header[4] + 1].
            int[] previous = header[4] > 0 ? script[header[4]] : null;
            int[] current = script[header[4] + 1];
            int[] next = header[4] + 2 < script.length ? script[header[4] + 2] : null;
            if (header[5] != -1) {
                updateScriptStep(script, previous, current, next);
                continue;
            }
            // header[6] == 1 means the current step already ran, so the script moves on;
            // executeStep can set header[5] to 0 and end this loop until the wait is released.
            while (header[5] == -1) {
                if (header[6] == 1) {
                    previous = current;
                    current = next;
                    header[4]++;
                    next = header[4] + 2 < script.length ? script[header[4] + 2] : null;
                    header[6] = 0;
                }
                if (current != null) {
                    if (header[6] == 0) {
                        executeStep(script, current);
                        header[6] = 1;
                    }
                    continue;
                }
                // At the end, an owned script whose owner is the interaction partner, or is gone,
                // ends the interaction.
                if (header[2] != -1 && (spriteById.get(new Integer(header[2])) == interactTarget || spriteById.get(new Integer(header[2])) == null)) {
                    endInteraction();
                }
                // A script that ended on a dialogue step had the camera on the speaker, so it goes
                // back to the player.
                if (previous[0] == 6 || previous[0] == 20) {
                    cameraTarget = player;
                }
                if (activeScripts.contains(script) && header[3] != 1) {
                    activeScripts.removeElement(script);
                }
                // A loop-flagged script rewinds to step 0 and stays active. Its done flag is
                // already 0 from the last advance, so step 0 runs again next frame.
                if (header[3] == 1) {
                    header[4] = 0;
                    header[5] = -1;
                    break;
                }
                // The finished script is taken from its owner, so the owner stops offering it.
                if (header[2] != -1) {
                    Character owner = (Character) spriteById.get(new Integer(header[2]));
                    if (owner != null) {
                        owner.routes[0] = (int[][]) null;
                    }
                }
                // header entries from index 8 on name the scripts that follow this one
                if (header.length - 7 > 0) {
                    for (int index = 8; index < header.length; index++) {
                        // A follow-up with an owner becomes that actor's routes[0] and starts only
                        // when the player talks to it; an unowned one starts at once. Example:
                        // ending -1 gives -2 to activeScripts and -5 to the quest character.
                        int[][] followUp = findScript(header[index]);
                        if (followUp[0][2] != -1) {
                            ((Character) spriteById.get(new Integer(followUp[0][2]))).routes[0] = followUp;
                        } else {
                            activeScripts.addElement(followUp);
                        }
                    }
                }
                break;
            }
        }
        // A box opened outside a dialogue step, such as a condition's fail text, still advances
        // and closes here with no script to release.
        if (activeEvent != null && !triggerFired) {
            updateDialogue((int[][]) null);
        }
    }

    /**
     * Advances a waiting script by one frame. A positive wait counts down and turns into -1 at
     * zero, so a wait of 0 lasts until some event releases it.
     */
    public void updateScriptStep(int[][] script, int[] previous, int[] current, int[] next) {
        int[] header = script[0];
        if (header[5] > 0) {
            header[5]--;
            if (header[5] == 0) {
                header[5] = -1;
            }
        }
        switch (current[0]) {
            case 3:
                // Opcode 3 with mode 0 ends only by the countdown; modes 1 and 2 also end as soon
                // as the action key is pressed.
                if (current[1] != 1 && current[1] != 2) {
                    if (current[1] == 0 && header[5] == -1) {}
                    break;
                }
                if (header[5] != -1 && !GameScreen.wasActionPressed()) {
                    break;
                }
                header[5] = -1;
                break;
            case 6:
            case 20:
                updateDialogue(script);
                triggerFired = true;
                break;
            case 7:
                // Condition steps are evaluated again every frame until they all pass.
                checkConditions(script);
                break;
            case 14:
                // A side box ends on action once it is fully open; that also unlocks input and
                // releases the script.
                if (sideEvent.isAtTarget() && GameScreen.wasActionPressed()) {
                    GameScreen.clearInput();
                    sideEvent = null;
                    inputLocked = false;
                    script[0][5] = -1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Evaluates the run of consecutive opcode 7 steps that starts at the current step and stops at
     * the first other opcode. If all pass, the script moves to the last condition; if one fails,
     * it keeps waiting and may speak that step's fail text.
     */
    public void checkConditions(int[][] script) {
        boolean allPassed = true;
        int[] header = script[0];
        int lastPassed = -1;
        int stepIndex = header[4];
        while (stepIndex < script.length - 1) {
            int[] step = script[stepIndex + 1];
            if (step[0] != 7) {
                break;
            }
            int failText = step[5];
            if (evaluateCondition(step)) {
                // A passing value condition (type 0) clears the owner's flags[2]. A passing type-1
                // zone with step[3] == 1 undoes the player's last step and stops him, so the zone
                // acts as a wall.
                if (step[1] != 1 && step[1] != 2) {
                    Character owner = getActor(header[2]);
                    if (owner != null) {
                        owner.flags[2] = false;
                    }
                } else if (step[1] == 1 && step[3] == 1) {
                    GameScreen.clearInput();
                    player.translateX(-player.stepX);
                    player.translateY(-player.stepY);
                    player.stop();
                }
                lastPassed = stepIndex;
                stepIndex++;
                continue;
            }
            // A failed condition ends any current interaction with the owner.
            if (header[2] != -1 && interactTarget != null) {
                endInteraction();
            }
            if (activeEvent == null && failText != -1) {
                if (header[2] != -1) {
                    Character owner = getActor(header[2]);
                    // An owned step speaks only if flags[2] is already set or step[6] == 1, then
                    // sets the flag; otherwise the first failure is silent and later ones speak.
                    // step[7] names a speaker other than the owner.
                    if ((owner.flags[2] || step[6] == 1) && failText != -1) {
                        say(failText, step[7] == -1 ? header[2] : step[7], true);
                    }
                    if (!owner.flags[2]) {
                        owner.flags[2] = true;
                    }
                } else {
                    say(failText, step[7] == -1 ? playerHash : step[7], true);
                }
            }
            allPassed = false;
            break;
        }
        if (allPassed) {
            // The step index lands on the last passed condition. Its done flag is still 1, so
            // runActiveScripts moves past the whole run next frame.
            header[4] = lastPassed;
            header[5] = -1;
        } else {
            header[5] = 0;
        }
    }

    /**
     * Type 0 compares a value with condition[3]: money for id 100, cumulativeEarnings for 101,
     * otherwise the item count. condition[4] == 1 tests below, else at least. Type 1 tests the
     * player's next position in a zone, type 2 the zone picked by useTile; other types pass.
     */
    public boolean evaluateCondition(int[] condition) {
        if (condition[1] == 0) {
            int required = condition[3];
            boolean below = condition[4] == 1;
            int value;
            if (condition[2] == 100) {
                value = money;
            } else if (condition[2] == 101) {
                value = cumulativeEarnings;
            } else {
                value = statCounts[condition[2]];
            }
            if (below) {
                return value < required;
            }
            return value >= required;
        }
        if (condition[1] == 1) {
            int[] zone = (int[]) triggerZones.get(new Integer(condition[2]));
            if (zone == null) {
                return false;
            }
            if (levelId == zone[0]) {
                int savedX = player.posX;
                int savedY = player.posY;
                // Tests where the player will be after this frame's step, then restores the
                // position, so a blocking zone can stop him before he enters.
                player.posX += player.stepX;
                player.posY += player.stepY;
                boolean inside = playerInZone(zone[1], zone[2], zone[3], zone[4]);
                player.posX = savedX;
                player.posY = savedY;
                return inside;
            }
            return false;
        }
        if (condition[1] == 2) {
            int[] zone = (int[]) triggerZones.get(new Integer(condition[2]));
            if (zone == null) {
                return false;
            }
            if (levelId == zone[0]) {
                return activeZone == zone;
            }
            return false;
        }
        return true;
    }

    /**
     * True while any of the three locks is set; it blocks walking, the action key and the menu
     * key.
     */
    public boolean isBusy() {
        return inputLocked || interactActive || scriptBusy;
    }

    /**
     * Turns inclusive tile bounds into a rectangle in 1/256 pixel units, shrunk by one unit on
     * each side. Rows 2 to 3 at column 1 give left 6144, top 12288, width 6142 and height 12286,
     * tested against the player's box.
     */
    public boolean playerInZone(int row1, int col1, int row2, int col2) {
        int left = col1 * 24 << 8;
        int top = row1 * 24 << 8;
        return GameScreen.rectsIntersect(player.getBoxX(), player.getBoxY(), player.width, player.height, left + 1, top + 1,
                ((col2 + 1) * 24 << 8) - left - 2, ((row2 + 1) * 24 << 8) - top - 2);
    }

    public boolean facingInZone(int row1, int col1, int row2, int col2) {
        // Bounds are inclusive tile coordinates, compared with the tile the player faces.
        int[] tile = player.getFacingTile(false);
        return tile[0] >= row1 && tile[0] <= row2 && tile[1] >= col1 && tile[1] <= col2;
    }

    /**
     * Once the speech box is fully open, action either shows the next page or closes the box.
     * Closing releases the script and returns the camera, unless the script is owned or another
     * speech step follows.
     */
    public void updateDialogue(int[][] script) {
        if (activeEvent.isAtTarget()) {
            if (GameScreen.wasActionPressed()) {
                GameScreen.clearInput();
                // state[2] is the first line shown and grows by state[3] per press while lines
                // remain in texts[0].
                if (activeEvent.state[2] + activeEvent.state[3] < activeEvent.texts[0].length) {
                    activeEvent.state[2] += activeEvent.state[3];
                } else {
                    closeDialogue();
                    if (script != null) {
                        script[0][5] = -1;
                    }
                    // An unowned script keeps the camera on the speaker when the next step is also
                    // speech, so a conversation does not jump back and forth.
                    if (script == null || script[0][2] == -1 && !nextStepIsDialogue(script)) {
                        cameraTarget = player;
                    }
                }
            } else {
                hudFlags |= 2;
            }
        }
    }

    public boolean nextStepIsDialogue(int[][] script) {
        // next is the index of the step after the current one; its row is script[next + 1], and a
        // next index at or beyond the last row means there is none.
        int next = script[0][4] + 1;
        if (next >= script.length - 1) {
            return false;
        }
        return isDialogueStep(script[1 + next]);
    }

    public boolean isDialogueStep(int[] step) {
        return step[0] == 6 || step[0] == 20;
    }

    /**
     * Negative ids name generated scripts: -20 and below are offerScripts[-id - 20], -10 to -19
     * shopScripts[-id - 10], and -1 to -9 dynamicScripts[-id - 1] when those exist. Example: -12
     * gives shopScripts[2]. Other ids are looked up in the episode scripts; no match returns null.
     */
    public int[][] findScript(int id) {
        if (id < 0) {
            if (id <= -20) {
                return offerScripts[-id - 20];
            }
            if (id <= -10) {
                return shopScripts[-id - 10];
            }
            if (dynamicScripts != null) {
                return dynamicScripts[-id - 1];
            }
        }
        for (int index = 0; index < scripts.length; index++) {
            if (scripts[index] != null && scripts[index][0][0] == id) {
                return scripts[index];
            }
        }
        return (int[][]) null;
    }

    /**
     * Runs one step row, step[0] being the opcode. Steps that must wait set header[5] to 0 or a
     * frame count; the waits are released by updateScriptStep or by the event named for that
     * opcode.
     */
    public void executeStep(int[][] script, int[] step) {
        int[] header = script[0];
        switch (step[0]) {
            case 0:
                // Opcode 0 loads a level, wrapped in the same choice reset, pack access and screen
                // reset as other loads.
                GameScreen.resetChoices();
                ResourceLoader.openPak(2);
                loadLevel(step[1]);
                ResourceLoader.closePak();
                GameScreen.resetScreen();
                break;
            case 1: {
                suppressTimer = 40;
                Character target;
                // Opcode 1 moves the camera. With step[2] == -1, step[3] is an actor id; otherwise
                // it is the actor at row step[2], column step[3]. An empty tile gets a placeholder
                // actor to aim at.
                if (step[2] == -1) {
                    target = getActor(step[3]);
                } else {
                    target = findActorAt(step[2], step[3]);
                }
                if (target != null) {
                    cameraTarget = target;
                } else {
                    cameraTarget = Character.createTile(0, step[2], step[3]);
                }
                // step[4] == 1 waits until centerCamera sees the camera at the target.
                if (step[4] == 1) {
                    activeScriptStep = header;
                    activeScriptStep[5] = 0;
                }
                // step[5] values 1, 2 and 3 become pendingDirection 1, 3 and 5 for scrollCamera.
                if (step[5] == 1) {
                    pendingDirection = 1;
                } else if (step[5] == 2) {
                    pendingDirection = 3;
                } else if (step[5] == 3) {
                    pendingDirection = 5;
                }
                if (step[1] == 1) {
                    centerCamera(true);
                }
                break;
            }
            case 2: {
                suppressTimer = 40;
                // Opcode 2 moves actor step[2] to level step[3], or the current level when -1.
                // Mode 1 places it on tile step[4], step[5] unless step[4] is -1; otherwise it
                // walks there.
                Character actor = getActor(step[2]);
                int level = step[3];
                if (level == -1) {
                    level = levelId;
                }
                moveToLevel(actor, level);
                if (step[1] == 1) {
                    if (step[4] != -1) {
                        actor.setTilePosition(step[4], step[5]);
                    }
                } else {
                    // step[7] == 1 plans a path with pathTo; otherwise the single target point is
                    // given and path state[5] reset. step[8] sets flags[5].
                    if (step[7] == 1) {
                        actor.pathTo(step[4], step[5]);
                    } else {
                        actor.paths[0] = new int[] { step[4], step[5] };
                        actor.state[5] = 0;
                    }
                    if (step[8] == 1) {
                        actor.flags[5] = true;
                    }
                    // With step[6] == 1 the actor is given this header in paths[2], and the script
                    // waits (header[5] = 0) instead of going on.
                    if (step[6] == 1) {
                        actor.paths[2] = header;
                    }
                }
                header[5] = step[6] == 1 ? 0 : -1;
                break;
            }
            case 3:
                if (step[1] != 0 && step[1] != 2) {
                    header[5] = 0;
                    break;
                }
                // Opcode 3 in modes 0 and 2 waits step[2] / 50 frames, so {3, 0, 500} waits 10
                // update calls. Mode 1 waits until the action key.
                header[5] = step[2] / 50;
                break;
            case 4: {
                // Opcode 4 spawns an NPC of type step[2] with id step[1] at tile step[4], step[5].
                // On the loaded level it first removes other actors without flags[0] within
                // Manhattan distance 2 of that tile.
                int level = step[3] == -1 ? levelId : step[3];
                if (levelId == level) {
                    for (int index = 0; index < sprites.size(); index++) {
                        Character actor = (Character) sprites.elementAt(index);
                        if (actor != player && !actor.flags[0] && manhattan(step[4], step[5], actor.rowAt(-3072), actor.getColumn()) <= 2) {
                            markForRemoval(actor, false);
                        }
                    }
                    removeMarkedSprites();
                }
                Character npc = createNpc(step[2], level, step[4], step[5]);
                // flags[0] marks script and level actors, protecting them from that clearing.
                npc.flags[0] = true;
                // Type 21 gets a wide 140 by 24 box raised by 10 px; types 7, 12, 14 and 26 are
                // shifted 13 px down.
                if (step[2] == 21) {
                    npc.setSize(140, 24);
                    npc.offsetY -= 2560;
                } else if (step[2] == 7 || step[2] == 12 || step[2] == 14 || step[2] == 26) {
                    npc.translateY(3328);
                }
                registerSprite(npc, step[1]);
                addToLevel(npc, level);
                break;
            }
            case 5:
                removeActor(step[1]);
                break;
            case 6:
                // Opcode 6 says string step[1] as actor step[2], pointing the tail when step[3] ==
                // 1, and waits until the box closes.
                say(step[1], step[2], step[3] == 1);
                header[5] = 0;
                break;
            case 7:
                // Opcode 7 only waits; checkConditions then evaluates it and any conditions after
                // it.
                header[5] = 0;
                break;
            case 8:
                // Opcode 8 gives step[2] of id step[1]. For money, -1 means the reward for the
                // current episode, read from episodeRewards at episodeNumber - 1.
                if (step[1] == 100) {
                    if (step[2] == -1) {
                        addMoney(ResourceReader.episodeRewards[episodeNumber - 1]);
                        break;
                    }
                    addMoney(step[2]);
                    break;
                }
                if (step[1] == 101) {
                    addExperience(step[2]);
                    break;
                }
                // The compound assignment narrows to byte, so counts above 127 wrap. With a
                // message id in step[3] the script waits until the popup is dismissed.
                statCounts[step[1]] += step[2];
                if (step[3] != -1) {
                    header[5] = 0;
                    showMessage(GameScreen.formatString(step[3], new String[] { getItemName(step[1]) }));
                    stepScript = header;
                }
                break;
            case 9:
                if (step[1] == 100) {
                    addMoney(-step[2]);
                    break;
                }
                if (step[1] == 101) {
                    addExperience(-step[2]);
                    break;
                }
                // Opcode 9 takes, clamping item counts at 0; money and earnings are clamped by
                // their own methods.
                statCounts[step[1]] = (byte) Math.max(0, statCounts[step[1]] - step[2]);
                break;
            case 10:
                getActor(step[1]).setDirection(step[2]);
                break;
            case 11: {
                // Opcode 11 with step[1] == 0 adds zone step[2] as {level, row1, col1, row2, col2}
                // from step[3..7]; any other mode removes it.
                if (step[1] == 0) {
                    int[] zone = { step[3], step[4], step[5], step[6], step[7] };
                    triggerZones.put(new Integer(step[2]), zone);
                    break;
                }
                triggerZones.remove(new Integer(step[2]));
                break;
            }
            case 12:
                // Opcode 12 turns letterbox (mode 2) or locked controls (mode 1) on or off by
                // step[2]. Turning on continues at once; turning off waits until finishFlagScript
                // releases the header.
                if (step[1] == 2) {
                    GameScreen.setLetterbox(step[2] == 1);
                    GameScreen.cinematicBars = true;
                } else if (step[1] == 1) {
                    GameScreen.lockControls(step[2] == 1);
                }
                header[5] = step[2] == 1 ? -1 : 0;
                flagScript = header;
                break;
            case 13: {
                int[] quest;
                int textId;
                // Opcode 13 mode 0 adds quest {id step[2], text step[3], not done}; modes 1 and 2
                // act on an existing quest and end quietly if it is missing.
                if (step[1] == 0) {
                    quest = new int[] { step[2], step[3], 0 };
                    textId = step[3];
                } else {
                    quest = findQuest(step[2]);
                    if (quest == null) {
                        return;
                    }
                    textId = quest[1];
                }
                String text;
                // Text ids -1 and -2 are the random quest's find and return lines, built around
                // the generated item name.
                if (textId == -1) {
                    text = GameScreen.formatString(858, new String[] { getItemName(14) });
                } else if (textId == -2) {
                    text = GameScreen.formatString(859, new String[] { getItemName(14) });
                } else {
                    text = GameScreen.getString(textId);
                }
                if (step[1] == 0) {
                    int position = 0;
                    // The random pair is kept at the end of the list behind a null separator. From
                    // [A], adding find gives [A, null, F]; adding return at size - 1 gives [A,
                    // null, R, F].
                    if (step[2] == randomQuestFindHash || step[2] == randomQuestReturnHash) {
                        if (step[2] == randomQuestFindHash) {
                            questEntries.insertElementAt(null, questEntries.size());
                            position = questEntries.size();
                        } else if (step[2] == randomQuestReturnHash) {
                            position = questEntries.size() - 1;
                        } else {
                            position = questEntries.size();
                        }
                    }
                    questEntries.insertElementAt(quest, position);
                    queueMessage(new StringBuffer().append(GameScreen.getString(163)).append(": ").append(text).toString());
                    if (step[4] != -1) {
                        questHintId = step[4];
                    }
                    break;
                }
                // Mode 1 marks the quest done and announces it; mode 2 removes it silently.
                if (step[1] == 1) {
                    quest[2] = 1;
                    queueMessage(new StringBuffer().append(GameScreen.getString(164)).append(": ").append(text).toString());
                } else {
                    questEntries.removeElement(quest);
                    // Removing return also drops the last entry. With find removed first, [A,
                    // null, R] becomes [A, null] after R goes and then [A] after the separator
                    // goes.
                    if (step[2] == randomQuestReturnHash) {
                        questEntries.removeElementAt(questEntries.size() - 1);
                    }
                }
                if (step[2] != randomQuestFindHash && step[2] != randomQuestReturnHash) {
                    questHintId = -1;
                }
                break;
            }
            case 14:
                GameScreen.clearInput();
                player.stop();
                inputLocked = true;
                // Opcode 14 locks input and opens a centred box; updateScriptStep releases the
                // wait once it is open and action is pressed.
                sideEvent = createTextBox(GameScreen.getString(step[1]), GameScreen.screenWidth / 2 << 8,
                        GameScreen.screenHeight / 2 << 8, -1, -1, 1, 3, 2, -1);
                header[5] = 0;
                break;
            case 15:
                // Opcode 15 switches world flags and special effects by subcase.
                switch (step[1]) {
                    case 0:
                        blockedTextId = step[2];
                        break;
                    case 1:
                        blockedTextId = -1;
                        break;
                    case 2:
                        if (!DemoScreen.isDemoEnabled()) {
                            spawnRandomQuests();
                        }
                        break;
                    case 3:
                        // Tutorial start locks input, changes the hero prompt and waits until the
                        // menu opened by that prompt is closed again in updateMenu.
                        tutorialActive = true;
                        inputLocked = true;
                        heroSprite.setSequence(8, 0);
                        showMessage(GameScreen.formatString(317, new String[] { GameScreen.formatString(38,
                                new String[] { GameScreen.softkeysReversed ? GameScreen.getString(51) : GameScreen.getString(52) }) }));
                        menuScript = header;
                        header[5] = 0;
                        break;
                    case 4:
                        cinematicMode = true;
                        break;
                    case 5:
                        cinematicMode = false;
                        break;
                    case 6:
                        spawnDrunkGuy();
                        break;
                    case 7:
                        travelLocked = true;
                        break;
                    case 8:
                        travelLocked = false;
                        break;
                    case 9:
                        noEncounters = true;
                        break;
                    case 10:
                        noEncounters = false;
                        break;
                    case 11:
                        extraFlag = true;
                        break;
                    case 12:
                        extraFlag = false;
                        break;
                    case 13:
                        GameScreen.showMenu(GameScreen.extrasMenu, 0);
                        break;
                    case 14:
                        // The overlay template is loaded on demand into slot 28 and released by
                        // subcase 15, so it uses memory only while shown.
                        ResourceLoader.openPak(2);
                        baseSprites[28] = new Sprite(ResourceReader.labels[28]);
                        ResourceLoader.closePak();
                        baseSprites[28].setSequence(0, 0);
                        overlayActive = true;
                        break;
                    case 15:
                        baseSprites[28].release();
                        baseSprites[28] = null;
                        overlayActive = false;
                        break;
                    case 16:
                        noiseActive = true;
                        // Noise on and off both move the two scan lines to random heights.
                        bannerLineA = GameScreen.randomBelow(GameScreen.screenHeight);
                        bannerLineB = GameScreen.randomBelow(GameScreen.screenHeight);
                        break;
                    case 17:
                        noiseActive = false;
                        bannerLineA = GameScreen.randomBelow(GameScreen.screenHeight);
                        bannerLineB = GameScreen.randomBelow(GameScreen.screenHeight);
                        break;
                    case 18:
                        createNoiseFrames();
                        break;
                    case 19:
                        flashFrames = null;
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                // Opcode 16 cancels by trigger id, looked up through scriptIndex to a script id,
                // in activeScripts and in actors' routes.
                cancelScript((Integer) scriptIndex.get(new Integer(step[1])));
                break;
            case 17:
                GameScreen.resetChoices();
                ResourceLoader.openPak(2);
                // Opcode 17 shows two stacked images with optional captions wrapped to the screen
                // width minus 10, enters mode 3 and waits until endCutscene.
                cutsceneImages = new ImageRegion[] {
                        new ImageRegion(new StringBuffer().append("cutscene_").append(step[1]).append(".png").toString()),
                        new ImageRegion(new StringBuffer().append("cutscene_").append(step[2]).append(".png").toString()) };
                ResourceLoader.closePak();
                cutsceneTitles = new String[] { step[3] == -1 ? null : GameScreen.getString(step[3]),
                        step[4] == -1 ? null : GameScreen.getString(step[4]) };
                cutsceneLines = new String[2][];
                cutsceneLines[0] = GameScreen.wrapText(cutsceneTitles[0], GameScreen.screenWidth - 10, 0);
                if (cutsceneTitles.length == 2) {
                    cutsceneLines[1] = GameScreen.wrapText(cutsceneTitles[1], GameScreen.screenWidth - 10, 0);
                }
                startCutscene();
                cutsceneScript = header;
                header[5] = 0;
                GameScreen.resetScreen();
                break;
            case 18:
                // Opcode 18 moves to another episode: slideDirection carries the episode number to
                // the next constructor. Slot 2 saves progress and the fixed actors first; the demo
                // stops here.
                if (DemoScreen.isDemoEnabled()) {
                    DemoScreen.showDemoLimit(3);
                    break;
                }
                GameScreen.slideDirection = step[1];
                GameScreen.screenState = 50;
                saveGame(2);
                break;
            case 19: {
                // Opcode 19 records a tile change under its level, so loadLevel and saves reapply
                // it, and draws it now if that level is loaded.
                Vector changes = (Vector) spawnEvents.get(new Integer(step[1]));
                if (changes == null) {
                    changes = new Vector();
                    spawnEvents.put(new Integer(step[1]), changes);
                }
                changes.addElement(new short[] { (short) step[2], (short) step[3], (short) step[4] });
                if (step[1] == levelId) {
                    setTile(step[2], step[3], step[4]);
                }
                break;
            }
            case 20:
                // Opcode 20 formats speech for actor step[1]. String 277 picks 277 or 278 at
                // random. String 280 quotes the quest hint through one of 280 to 282, or says 279
                // without a hint.
                if (step[2] == 277) {
                    say(step[2] + GameScreen.randomBelow(2), step[1], true);
                } else if (step[2] == 280) {
                    if (questHintId == -1) {
                        sayText(GameScreen.getString(279), step[1], true);
                    } else {
                        String hint = GameScreen.getString(questHintId);
                        sayText(GameScreen.formatString(step[2] + GameScreen.randomBelow(3), new String[] { hint, hint, hint }), step[1], true);
                    }
                } else if (step[2] == 896) {
                    // 896 and 897 fill two and five words, 860 three joined words plus one more,
                    // and other strings three joined words.
                    sayText(GameScreen.formatString(step[2], new String[] { GameScreen.getString(step[3]), GameScreen.getString(step[4]) }), step[1], true);
                } else if (step[2] == 897) {
                    sayText(GameScreen.formatString(step[2],
                            new String[] { GameScreen.getString(step[3]), GameScreen.getString(step[4]), GameScreen.getString(step[5]),
                                    GameScreen.getString(step[6]), GameScreen.getString(step[7]) }),
                            step[1], true);
                } else if (step[2] == 860) {
                    sayText(GameScreen.formatString(step[2],
                            new String[] { new StringBuffer().append(GameScreen.getString(step[3])).append(" ").append(GameScreen.getString(step[4]))
                                    .append(" ").append(GameScreen.getString(step[5])).toString(), GameScreen.getString(step[6]) }),
                            step[1], true);
                } else {
                    sayText(GameScreen.formatString(step[2],
                            new String[] { new StringBuffer().append(GameScreen.getString(step[3])).append(" ").append(GameScreen.getString(step[4]))
                                    .append(" ").append(GameScreen.getString(step[5])).toString() }),
                            step[1], true);
                }
                header[5] = 0;
                break;
            case 21:
                // Opcode 21 sets scriptBusy when step[1] == 0 and clears it otherwise, dropping
                // any pending input.
                scriptBusy = step[1] == 0;
                GameScreen.clearInput();
                break;
            case 22:
                unlockAchievement(step[1]);
                break;
            case 23:
                showHint(step[1]);
                break;
            default:
                break;
        }
    }

    /**
     * Removes the script with this id from activeScripts and from every registered actor holding
     * it as routes[0].
     */
    public void cancelScript(int scriptId) {
        Enumeration scriptEnum = activeScripts.elements();
        while (scriptEnum.hasMoreElements()) {
            int[][] script = (int[][]) scriptEnum.nextElement();
            if (script[0][0] == scriptId) {
                activeScripts.removeElement(script);
            }
        }
        Enumeration actorEnum = spriteById.elements();
        while (actorEnum.hasMoreElements()) {
            Character actor = (Character) actorEnum.nextElement();
            int[][] script = actor.routes[0];
            if (script != null && script[0][0] == scriptId) {
                actor.routes[0] = (int[][]) null;
            }
        }
    }

    /**
     * Returns the first quest row with this id, skipping null separators, or null.
     */
    public int[] findQuest(int questId) {
        Enumeration questEnum = questEntries.elements();
        while (questEnum.hasMoreElements()) {
            int[] quest = (int[]) questEnum.nextElement();
            if (quest != null && quest[0] == questId) {
                return quest;
            }
        }
        return null;
    }

    /**
     * Records the actor under its level and stores the level in state[0]. Only an actor of the
     * loaded level is also entered into sprites at once.
     */
    public void addToLevel(Character actor, int level) {
        if (levelId == level) {
            addPendingSprite(actor, true);
        }
        Vector list;
        if (spritesByLayer.containsKey(new Integer(level))) {
            list = (Vector) spritesByLayer.get(new Integer(level));
        } else {
            list = new Vector();
            spritesByLayer.put(new Integer(level), list);
        }
        list.addElement(actor);
        actor.state[0] = (byte) level;
    }

    /**
     * Unregisters the actor, removes it from sprites when on the loaded level, drops it from the
     * first layer list that holds it, and returns the camera if it was the target.
     */
    public void removeActor(int id) {
        Character actor = getActor(id);
        unregisterSprite(id);
        if (levelId != -1 && actor.state[0] == levelId) {
            markForRemoval(actor, true);
        }
        Enumeration layerEnum = spritesByLayer.elements();
        while (layerEnum.hasMoreElements()) {
            Vector list = (Vector) layerEnum.nextElement();
            if (list.contains(actor)) {
                list.removeElement(actor);
                break;
            }
        }
        if (actor == cameraTarget) {
            cameraTarget = player;
        }
    }

    public void moveToLevel(Character actor, int level) {
        // Same level is a no-op. Leaving the loaded level removes the actor from sprites, entering
        // it adds the actor; a move between two other levels changes only the layer lists.
        if (actor.state[0] != level) {
            if (actor.state[0] == levelId) {
                markForRemoval(actor, true);
            } else if (level == levelId) {
                addPendingSprite(actor, true);
            }
            Vector oldList = (Vector) spritesByLayer.get(new Integer(actor.state[0]));
            if (oldList != null) {
                oldList.removeElement(actor);
            }
            Vector newList = (Vector) spritesByLayer.get(new Integer(level));
            if (newList == null) {
                newList = new Vector();
                spritesByLayer.put(new Integer(level), newList);
            }
            newList.addElement(actor);
            actor.state[0] = (byte) level;
        }
    }

    /**
     * Loads the target level and moves the player there. Four -1 bounds mean a plain tile
     * placement. Otherwise the player keeps his offset inside the source rectangle and lands in a
     * target rectangle of the same size.
     */
    public void placeSpriteAt(int row1, int col1, int row2, int col2, int level, int row, int col, int direction, boolean stop) {
        ResourceLoader.openPak(2);
        loadLevel(level);
        ResourceLoader.closePak();
        moveToLevel(player, level);
        if (row1 == -1 && col1 == -1 && row2 == -1 && col2 == -1) {
            player.setRow(row);
            player.setColumn(col);
        } else {
            int oldX = player.posX;
            int oldY = player.posY;
            player.setPosX(col * 24 << 8);
            player.setPosY(row * 24 << 8);
            // For directions other than 0 and 4 the vertical offset from row1 is kept and the
            // player is moved 12 px (3072) right; for 0 and 4 the horizontal offset from col1 is
            // kept and he is moved 12 px down.
            if (direction != 0 && direction != 4) {
                player.translateY(oldY - (row1 * 24 << 8));
                player.translateX(3072);
            } else {
                player.translateX(oldX - (col1 * 24 << 8));
                player.translateY(3072);
            }
            // The clamp box spans the target rectangle's width in tiles. A source of columns 5 to
            // 6 placed at column 10 gives maxX = (12 * 24 << 8) + offsetX - 256 = 73728 + offsetX
            // - 256.
            int minX = (col * 24 << 8) - player.offsetX + 256;
            int maxX = ((col + col2 - col1 + 1) * 24 << 8) + player.offsetX - 256;
            int minY = (row * 24 << 8) - player.offsetY + 256;
            int maxY = ((row + row2 - row1 + 1) * 24 << 8) + player.offsetY - 256;
            player.setPosX(Math.max(player.posX, minX));
            player.setPosX(Math.min(player.posX, maxX));
            player.setPosY(Math.max(player.posY, minY));
            player.setPosY(Math.min(player.posY, maxY));
        }
        // A stopping warp faces the given direction and unlocks controls after clearing input;
        // otherwise the walking frame continues.
        if (stop) {
            player.stop();
            player.setDirection(direction);
        } else {
            player.updateFrame();
        }
        centerCamera(true);
        rebuildVisibleSprites();
        if (stop) {
            GameScreen.clearInput();
            GameScreen.lockControls(false);
        }
    }

    /**
     * Releases a script waiting after opcode 12 turned an effect off; kind 1 also hides the
     * cinematic bars.
     */
    public void finishFlagScript(int kind) {
        if (flagScript != null) {
            flagScript[5] = -1;
            flagScript = null;
            if (kind == 1) {
                GameScreen.cinematicBars = false;
            }
        }
    }

    /**
     * Places the random quest character and builds the five scripts of its quest. Spots are read
     * from triples in characterSpots and questSpots, and each pick differs from the last one.
     */
    public void spawnRandomQuests() {
        int spot;
        do {
            spot = GameScreen.randomBelow(ResourceReader.characterSpots.length / 3);
        } while (spot == lastLevelIndex);
        lastLevelIndex = spot;
        // Character spots are {level, column, row}; createNpc takes row before column.
        byte characterLevel = ResourceReader.characterSpots[3 * lastLevelIndex];
        byte characterCol = ResourceReader.characterSpots[3 * lastLevelIndex + 1];
        Character character = createNpc(23, characterLevel, ResourceReader.characterSpots[3 * lastLevelIndex + 2], characterCol);
        character.flags[0] = true;
        registerSprite(character, randomQuestCharacterHash);
        addToLevel(character, characterLevel);
        int questSpot;
        do {
            questSpot = GameScreen.randomBelow(ResourceReader.questSpots.length / 3);
        } while (questSpot == lastSpawnIndex || DemoScreen.isDemoEnabled() && GameScreen.indexOfByte(ResourceReader.statsData, ResourceReader.questSpots[3 * questSpot]) == -1);
        lastSpawnIndex = questSpot;
        byte questLevel = ResourceReader.questSpots[3 * lastSpawnIndex];
        byte questCol = ResourceReader.questSpots[3 * lastSpawnIndex + 1];
        byte questRow = ResourceReader.questSpots[3 * lastSpawnIndex + 2];
        questParams = new int[3];
        // Three random word string ids (adjective, person, outfit) make up the item name returned
        // by getItemName(14).
        questParams[0] = 727 + GameScreen.randomBelow(34);
        questParams[1] = 761 + GameScreen.randomBelow(25);
        questParams[2] = 786 + GameScreen.randomBelow(23);
        int itemText;
        // While achievement 5 is locked, item text 827 is used when randomBelow(100) returns 10 or
        // less; that item later unlocks achievement 5 instead of 4.
        if (!unlockedFlags[5] && GameScreen.randomBelow(100) <= 10) {
            itemText = 827;
        } else {
            itemText = 809 + GameScreen.randomBelow(48);
        }
        boolean special = itemText == 827;
        int roll = GameScreen.randomBelow(100);
        int reward;
        // randomBelow(100) of 0 pays 50000, 1 to 6 pay 10000, 7 to 16 pay 5000, and higher rolls
        // pay 100 times 1 to 10.
        if (roll <= 0) {
            reward = 50000;
        } else if (roll <= 6) {
            reward = 10000;
        } else if (roll <= 16) {
            reward = 5000;
        } else {
            reward = 100 * (1 + GameScreen.randomBelow(10));
        }
        // row 0 of each script is its header: id (negative ids: see findScript), autoStart, owner,
        // loop, step, wait, done, extra, then the ids of the scripts that follow it
        dynamicScripts = new int[5][][];
        // Script -1 (owned by the character) describes the item, shows a box, adds the find quest
        // and shows hint 12. Its follow-ups are -2 (unowned, starts at once) and -5 (given to the
        // character).
        dynamicScripts[0] = new int[5][];
        dynamicScripts[0][0] = new int[] { -1, 0, randomQuestCharacterHash, 0, 0, -1, 0, 0, -2, -5 };
        dynamicScripts[0][1] = new int[] { 20, randomQuestCharacterHash, 860, questParams[0], questParams[1], questParams[2], itemText };
        dynamicScripts[0][2] = new int[] { 14, 861 };
        dynamicScripts[0][3] = new int[] { 13, 0, randomQuestFindHash, -1, 267 };
        dynamicScripts[0][4] = new int[] { 23, 12 };
        character.routes[0] = dynamicScripts[0];
        // Script -5 loops, so the character repeats the description whenever talked to until -3
        // replaces it.
        dynamicScripts[4] = new int[2][];
        dynamicScripts[4][0] = new int[] { -5, 0, randomQuestCharacterHash, 1, 0, -1, 0, 0 };
        dynamicScripts[4][1] = new int[] { 20, randomQuestCharacterHash, 860, questParams[0], questParams[1], questParams[2], itemText };
        // Script -2 adds a zone on the quest tile and waits until the player uses that tile. It
        // then gives item 14, removes the zone, completes find, adds return and hands -3 to the
        // character.
        dynamicScripts[1] = new int[7][];
        dynamicScripts[1][0] = new int[] { -2, 0, -1, 0, 0, -1, 0, 0, -3 };
        dynamicScripts[1][1] = new int[] { 11, 0, randomQuestAreaHash, questLevel, questRow, questCol, questRow, questCol };
        dynamicScripts[1][2] = new int[] { 7, 2, randomQuestAreaHash, 0, 0, -1, 0, -1 };
        dynamicScripts[1][3] = new int[] { 8, 14, 1, -1 };
        dynamicScripts[1][4] = new int[] { 11, 1, randomQuestAreaHash, 0, 0, 0, 0, 0 };
        dynamicScripts[1][5] = new int[] { 13, 1, randomQuestFindHash };
        dynamicScripts[1][6] = new int[] { 13, 0, randomQuestReturnHash, -2, -1 };
        // Script -3 takes the item, thanks the player, completes return, removes both quests and
        // pays. It waits 10 calls, unlocks an achievement and starts -4.
        dynamicScripts[2] = new int[9][];
        dynamicScripts[2][0] = new int[] { -3, 0, randomQuestCharacterHash, 0, 0, -1, 0, 0, -4 };
        dynamicScripts[2][1] = new int[] { 9, 14, 1 };
        dynamicScripts[2][2] = new int[] { 20, randomQuestCharacterHash, 862, questParams[0], questParams[1], questParams[2] };
        dynamicScripts[2][3] = new int[] { 13, 1, randomQuestReturnHash };
        dynamicScripts[2][4] = new int[] { 13, 2, randomQuestFindHash };
        dynamicScripts[2][5] = new int[] { 13, 2, randomQuestReturnHash };
        dynamicScripts[2][6] = new int[] { 8, 100, reward, -1 };
        dynamicScripts[2][7] = new int[] { 3, 0, 500 };
        if (special) {
            dynamicScripts[2][8] = new int[] { 22, 5 };
        } else {
            dynamicScripts[2][8] = new int[] { 22, 4 };
        }
        // Script -4 runs opcode 12 modes 2 and 1 with off values around removing the character and
        // spawning a fresh random quest through opcode 15 subcase 2.
        dynamicScripts[3] = new int[5][];
        dynamicScripts[3][0] = new int[] { -4, 0, -1, 0, 0, -1, 0, 0 };
        dynamicScripts[3][1] = new int[] { 12, 2, 0 };
        dynamicScripts[3][2] = new int[] { 5, randomQuestCharacterHash };
        dynamicScripts[3][3] = new int[] { 15, 2 };
        dynamicScripts[3][4] = new int[] { 12, 1, 0 };
    }

    /**
     * Ensures the drunk guy stands on level 0 at row 8, column 18, and gives him a new story. Each
     * call rerolls the story words and rebuilds his two scripts.
     */
    public void spawnDrunkGuy() {
        Character drunkGuy = getActor(drunkGuyHash);
        if (drunkGuy == null) {
            drunkGuy = createNpc(17, 0, 8, 18);
            drunkGuy.flags[0] = true;
            registerSprite(drunkGuy, drunkGuyHash);
            addToLevel(drunkGuy, 0);
        }
        int firstLost = 864 + GameScreen.randomBelow(15);
        int firstSaw = 879 + GameScreen.randomBelow(15);
        int adjective = 727 + GameScreen.randomBelow(34);
        int person = 761 + GameScreen.randomBelow(25);
        int outfit = 786 + GameScreen.randomBelow(23);
        int secondLost = 864 + GameScreen.randomBelow(15);
        int secondSaw = 879 + GameScreen.randomBelow(15);
        // Script -10 is a scene with speech, pauses and letterbox toggles. It removes him, shows a
        // box and unlocks achievement 3; its follow-up -11 calls spawnDrunkGuy again, which
        // recreates him because he was removed.
        shopScripts = new int[2][][];
        shopScripts[0] = new int[13][];
        shopScripts[0][0] = new int[] { -10, 0, drunkGuyHash, 0, 0, -1, 0, 0, -11 };
        shopScripts[0][1] = new int[] { 6, 894, drunkGuyHash, 1 };
        shopScripts[0][2] = new int[] { 3, 0, 500 };
        shopScripts[0][3] = new int[] { 6, 895, playerHash, 1 };
        shopScripts[0][4] = new int[] { 20, drunkGuyHash, 896, firstLost, firstSaw };
        shopScripts[0][5] = new int[] { 12, 2, 0 };
        shopScripts[0][6] = new int[] { 3, 0, 1000 };
        shopScripts[0][7] = new int[] { 12, 1, 0 };
        shopScripts[0][8] = new int[] { 20, drunkGuyHash, 897, adjective, person, outfit, secondLost, secondSaw };
        shopScripts[0][9] = new int[] { 6, 898, drunkGuyHash, 1 };
        shopScripts[0][10] = new int[] { 5, drunkGuyHash };
        shopScripts[0][11] = new int[] { 14, 899 };
        shopScripts[0][12] = new int[] { 22, 3 };
        shopScripts[1] = new int[2][];
        shopScripts[1][0] = new int[] { -11, 0, -1, 0, 0, -1, 0, 0 };
        shopScripts[1][1] = new int[] { 15, 6 };
        drunkGuy.routes[0] = shopScripts[0];
    }

    /**
     * Ensures the clerk stands on level 0 at row 16, column 10, with a loop-flagged script, so
     * every talk replays the player's line and the clerk's hint.
     */
    public void spawnInformationClerk() {
        Character clerk = getActor(informationClerkHash);
        if (clerk == null) {
            clerk = createNpc(9, 0, 16, 10);
            clerk.flags[0] = true;
            registerSprite(clerk, informationClerkHash);
            addToLevel(clerk, 0);
        }
        offerScripts = new int[1][][];
        offerScripts[0] = new int[3][];
        offerScripts[0][0] = new int[] { -20, 0, informationClerkHash, 1, 0, -1, 0, 0 };
        offerScripts[0][1] = new int[] { 20, playerHash, 277 };
        offerScripts[0][2] = new int[] { 20, informationClerkHash, 280 };
        clerk.routes[0] = offerScripts[0];
    }

    /**
     * Starts talking to an actor: a type-1 NPC whose colorGroups row has 0 in column 1 turns to
     * face the player, and its script joins activeScripts once.
     */
    public void startInteraction(Character target) {
        this.interactTarget = target;
        // turn the character to face the player
        if (target.type == 1 && ResourceReader.colorGroups[target.state[8]][1] == 0) {
            // Diagonals collapse to left or right, and directions 0, 2, 4 and 6 pick sequence
            // columns 2 to 5 of the NPC's colorGroups row.
            switch (toCardinal(directionBetween(target.rowAt(0), target.getColumn(), player.rowAt(0), player.getColumn()))) {
                case 0:
                    target.sprite.setSequence(ResourceReader.colorGroups[target.state[8]][2], 1);
                    break;
                case 2:
                    target.sprite.setSequence(ResourceReader.colorGroups[target.state[8]][3], 1);
                    break;
                case 4:
                    target.sprite.setSequence(ResourceReader.colorGroups[target.state[8]][4], 1);
                    break;
                case 6:
                    target.sprite.setSequence(ResourceReader.colorGroups[target.state[8]][5], 1);
                    break;
                default:
                    break;
            }
        }
        if (!activeScripts.contains(this.interactTarget.routes[0])) {
            activeScripts.addElement(this.interactTarget.routes[0]);
        }
        interactActive = true;
    }

    /**
     * Undoes startInteraction: the NPC returns to its column-10 sequence, its script leaves
     * activeScripts, and camera and flags are reset.
     */
    public void endInteraction() {
        if (interactTarget != null) {
            if (interactTarget.type == 1 && ResourceReader.colorGroups[interactTarget.state[8]][1] == 0) {
                interactTarget.sprite.setSequence(ResourceReader.colorGroups[interactTarget.state[8]][10], 0);
            }
            activeScripts.removeElement(interactTarget.routes[0]);
        }
        interactTarget = null;
        cameraTarget = player;
        interactActive = false;
    }

    /**
     * Opens a centred popup and locks input; update keeps only the popup running until it is
     * dismissed. A null text does nothing.
     */
    public void showMessage(String text) {
        if (text == null) {
            return;
        }
        GameScreen.clearInput();
        if (player != null) {
            player.stop();
        }
        inputLocked = true;
        popup = createTextBox(text, GameScreen.screenWidth / 2 << 8, GameScreen.screenHeight / 2 << 8, -1, -1, 1, 3, 2, -1);
    }

    public void say(int textId, int speakerId, boolean pointAtSpeaker) {
        sayText(GameScreen.getString(textId), speakerId, pointAtSpeaker);
    }

    /**
     * Opens a speech box at the bottom centre for the registered actor. With pointing on, its tail
     * aims at the speaker and the camera follows the speaker.
     */
    public void sayText(String text, int speakerId, boolean pointAtSpeaker) {
        GameScreen.clearInput();
        player.stop();
        eventSource = (Character) spriteById.get(new Integer(speakerId));
        activeEvent = createTextBox(text, GameScreen.screenWidth / 2 << 8, GameScreen.screenHeight << 8,
                pointAtSpeaker ? eventSource.posX : -1, pointAtSpeaker ? eventSource.posY : -1, 1, 33, 1, speakerId);
        triggerFired = true;
        if (pointAtSpeaker) {
            cameraTarget = eventSource;
        }
    }

    public void closeDialogue() {
        activeEvent = null;
        eventSource = null;
    }

    public void addMoney(int amount) {
        changeMoney(amount, false);
    }

    /**
     * Clamps to 0 to 1,000,000; instant skips the counting animation. Each change checks the
     * achievement 13 rule.
     */
    public void changeMoney(int amount, boolean instant) {
        money = Math.min(1000000, money + amount);
        money = Math.max(0, money);
        if (instant) {
            displayMoney = money;
        }
        checkAchievement(13);
    }

    /**
     * Caps earnings at the last threshold. A new rank name queues a ticker message; a capped gain
     * that stays in the rank queues none.
     */
    public void addExperience(int amount) {
        String oldRank = getRankName();
        cumulativeEarnings = Math.min(cumulativeEarnings + amount, maxExperience());
        checkAchievements();
        String newRank = getRankName();
        if (!newRank.equals(oldRank)) {
            queueMessage(GameScreen.formatString(122, new String[] { newRank }));
        }
    }

    public int maxExperience() {
        return ResourceReader.rankThresholds[ResourceReader.rankThresholds.length - 1];
    }

    /**
     * Health bands are 20 points wide, and the band picks ambient sequences 0 to 4 (100 is band 5,
     * shown as 4). 39 + 2 = 41 moves from band 1 to 2; amount 0 forces a refresh after loading.
     */
    public void changeHealth(int amount) {
        int oldLevel = health / 20;
        health = Math.max(0, Math.min(100, health + amount));
        int newLevel = health / 20;
        if (amount == 0 || newLevel != oldLevel) {
            ambientSprite.setSequence(Math.min(4, newLevel), 0);
        }
        // At 80 health or more, an open table's bet button switches to sequence 17.
        if (health >= 80 && activeScreen != null) {
            activeScreen.betButtonAnim.setSequence(17, 1);
        }
    }

    /**
     * Checks every locked achievement id from 0 to 37.
     */
    public void checkAchievements() {
        for (int index = 0; index < 38; index++) {
            if (!unlockedFlags[index]) {
                checkAchievement(index);
            }
        }
    }

    /**
     * Ids 14 and up need an open table to judge them; no checks run while that table is closed.
     */
    public void checkAchievement(int achievementId) {
        if (activeScreen != null && activeScreen.closed) {
            return;
        }
        boolean met = false;
        if (achievementId >= 14) {
            if (activeScreen != null) {
                met = activeScreen.isAchievementMet(achievementId);
            }
        } else {
            met = isAchievementMet(achievementId);
        }
        if (met) {
            unlockAchievement(achievementId);
        }
    }

    /**
     * Unlocks once and queues the achievement name on the ticker; repeats are ignored.
     */
    public void unlockAchievement(int achievementId) {
        if (unlockedFlags[achievementId]) {
            return;
        }
        unlockedFlags[achievementId] = true;
        queueMessage(GameScreen.formatString(54, new String[] { getAchievementName(achievementId) }));
    }

    /**
     * Only ids 8 to 13 have world rules here: earnings milestones, the earnings cap and the money
     * cap. Other ids return false.
     */
    public boolean isAchievementMet(int achievementId) {
        switch (achievementId) {
            case 8:
                return cumulativeEarnings >= 1000;
            case 9:
                return cumulativeEarnings >= 10000;
            case 10:
                return cumulativeEarnings >= 100000;
            case 11:
                return cumulativeEarnings >= 1000000;
            case 12:
                return cumulativeEarnings >= maxExperience();
            case 13:
                return money >= 1000000;
            default:
                return false;
        }
    }

    /**
     * Map input when nothing scripted holds the player. It picks an actor or tile to act on, sets
     * the player's step from the keys, and handles the action key, scene timer and well timer.
     */
    public void handlePlayerInput() {
        if (activeEvent == null && sideEvent == null && player.paths[0] == null && activeScriptStep == null) {
            if (isBusy()) {
                facingActor = null;
                activeZone = null;
            } else {
                // The action icon sequence restarts only when a target appears after none, so its
                // animation is not reset every frame.
                boolean hadNoTile = facingTile == null;
                boolean hadNoActor = facingActor == null;
                facingActor = findFacingActor();
                facingTile = null;
                activeZone = null;
                if (facingActor == null) {
                    facingTile = player.getFacingTile(true);
                    // Without an interactive tile ahead, the faced tile can still be used when an
                    // active script waits on a zone condition whose zone covers it.
                    if (facingTile == null) {
                        Enumeration scriptEnum = activeScripts.elements();
                        while (scriptEnum.hasMoreElements()) {
                            int[][] script = (int[][]) scriptEnum.nextElement();
                            int[] step = currentStep(script);
                            int[] following = nextStep(script);
                            boolean zoneStep = step[0] == 7 && step[1] == 2;
                            // A zone condition counts when it is current, or next after a current
                            // condition that already passes.
                            boolean zoneNext = step[0] == 7 && following != null && following[0] == 7 && following[1] == 2 && evaluateCondition(step);
                            if (!zoneStep && !zoneNext) {
                                continue;
                            }
                            int[] zoneCondition = zoneStep ? step : following;
                            int[] zone = (int[]) triggerZones.get(new Integer(zoneCondition[2]));
                            if (zone[0] == levelId && facingInZone(zone[1], zone[2], zone[3], zone[4])) {
                                facingTile = player.getFacingTile(false);
                                break;
                            }
                        }
                    } else if (GameScreen.indexOfByte(ResourceReader.interactiveTiles, facingTile[2]) != -1 && player.state[1] != 0) {
                        facingTile = null;
                    }
                    if (hadNoTile && facingTile != null) {
                        if (facingTile[2] != 43 && facingTile[2] != 44) {
                            if (facingTile[2] != 40 && facingTile[2] != 42 && facingTile[2] != 41) {
                                if (facingTile[2] != 45 && facingTile[2] != 46 && facingTile[2] != 47) {
                                    actionIcon.setSequence(3, 1);
                                } else {
                                    actionIcon.setSequence(1, 1);
                                }
                            } else {
                                actionIcon.setSequence(4, 1);
                            }
                        } else {
                            actionIcon.setSequence(0, 1);
                        }
                    }
                } else if (hadNoActor) {
                    actionIcon.setSequence(2, 1);
                }
            }
            if (!isBusy() && (facingTile != null || facingActor != null)) {
                hudFlags |= 2;
            }
            // Steps are cleared each frame, so the player moves only while a key is held.
            player.stepX = 0;
            player.stepY = 0;
            if (isBusy()) {
                // While busy, action hurries a scene timer to fire next update. The well timer
                // ends the animation, using facingTile, which is not touched while busy.
                if (pendingTimer > 0) {
                    if (GameScreen.wasActionPressed()) {
                        pendingTimer = 1;
                    }
                } else if (rareEventTimer > 0 && --rareEventTimer <= 0) {
                    GameScreen.releaseKey(16);
                    GameScreen.releaseKey(64);
                    inputLocked = false;
                    // A rare well result shows tile 94, vibrates for 1000 and pays 100; a normal
                    // one restores tile 80.
                    if (isRareEvent) {
                        setTile(facingTile[0], facingTile[1], 94);
                        GameScreen.vibrateFor(1000, false);
                    } else {
                        setTile(facingTile[0], facingTile[1], 80);
                    }
                    if (isRareEvent) {
                        addMoney(100);
                    }
                }
            } else {
                // Steps are 1024 units (4 px) per frame. Keys 256, 512, 1024 and 2048 each add one
                // horizontal and one vertical direction, so they move diagonally.
                if (GameScreen.isKeyDown(4) || GameScreen.isKeyDown(256) || GameScreen.isKeyDown(1024)) {
                    player.stepX = -1024;
                }
                if (GameScreen.isKeyDown(8) || GameScreen.isKeyDown(512) || GameScreen.isKeyDown(2048)) {
                    player.stepX = 1024;
                }
                int speed = 1024;
                int tile = getTile(player.rowAt(0), player.getColumn());
                // slow terrain halves vertical speed; -1 and -2 (background) have no sprite
                if (tile >= 0 && getTileSprite(tile).getSequenceInfo(tile % 40) == 30) {
                    speed /= 2;
                }
                if (GameScreen.isKeyDown(1) || GameScreen.isKeyDown(256) || GameScreen.isKeyDown(512)) {
                    player.stepY = -speed;
                }
                if (GameScreen.isKeyDown(2) || GameScreen.isKeyDown(1024) || GameScreen.isKeyDown(2048)) {
                    player.stepY = speed;
                }
                if (activeEvent == null && GameScreen.wasActionPressed()) {
                    // An actor with a script is preferred over a tile; action does nothing while a
                    // speech box is open.
                    if (facingActor != null && facingActor.routes[0] != null) {
                        player.stop();
                        interactWith(facingActor);
                    } else if (facingTile != null) {
                        player.stop();
                        useTile(facingTile);
                    }
                }
            }
            return;
        }
        facingActor = null;
        activeZone = null;
    }

    /**
     * Directions run clockwise from 0 (smaller row) through 2 (larger column), 4 and 6, with odd
     * values for diagonals. From (5,5): (3,3) gives 7, (3,8) gives 1, (7,8) gives 3 and (7,2)
     * gives 5. The same cell gives 6.
     */
    public int directionBetween(int fromRow, int fromCol, int toRow, int toCol) {
        if (fromRow == toRow) {
            if (fromCol < toCol) {
                return 2;
            }
            return 6;
        }
        if (fromCol == toCol) {
            if (fromRow < toRow) {
                return 4;
            }
            return 0;
        }
        if (toRow < fromRow) {
            if (toCol < fromCol) {
                return 7;
            }
            return 1;
        }
        if (toCol < fromCol) {
            return 5;
        }
        return 3;
    }

    /**
     * Diagonals become the horizontal direction on their side (1 and 3 to 2, 5 and 7 to 6); other
     * values pass through.
     */
    public static int toCardinal(int direction) {
        switch (direction) {
            case 1:
            case 3:
                return 2;
            case 5:
            case 7:
                return 6;
            default:
                return direction;
        }
    }

    /**
     * Maps the eight directions to four sides 0 to 3; values outside 0 to 7 give -1.
     */
    public static int toQuadrant(int direction) {
        switch (direction) {
            case 0:
                return 0;
            case 1:
            case 2:
            case 3:
                return 1;
            case 4:
                return 2;
            case 5:
            case 6:
            case 7:
                return 3;
            default:
                return -1;
        }
    }

    public int manhattan(int row1, int col1, int row2, int col2) {
        return Math.abs(row1 - row2) + Math.abs(col1 - col2);
    }

    /**
     * Item 14 is the random quest item, named from questParams with its first word capitalised, so
     * questParams must exist first. Other items read string 133 + itemId.
     */
    public String getItemName(int itemId) {
        if (itemId == 14) {
            String first = GameScreen.getString(questParams[0]);
            String capitalized = new StringBuffer().append(first.substring(0, 1).toUpperCase()).append(first.substring(1)).toString();
            return new StringBuffer().append(capitalized).append(" ").append(GameScreen.getString(questParams[1])).append(" ")
                    .append(GameScreen.getString(questParams[2])).toString();
        }
        return GameScreen.getString(132 + itemId + 1);
    }

    public String getTotalName(int index) {
        return GameScreen.getString(123 + index + 1);
    }

    public String getAchievementName(int achievementId) {
        return GameScreen.getString(68 + achievementId + 1);
    }

    /**
     * Collects actors whose box touches a 60 by 60 px square (15360 units) centred on the player;
     * findFacingActor searches only these.
     */
    public void updateNearbySprites() {
        int left = player.posX - 7680;
        int top = player.posY - 7680;
        int size = 15360;
        nearbySprites.removeAllElements();
        for (int index = 0; index < sprites.size(); index++) {
            Character actor = (Character) sprites.elementAt(index);
            if (actor != player && GameScreen.rectsIntersect(left, top, size, size, actor.posX + actor.offsetX, actor.posY + actor.offsetY, actor.width, actor.height)) {
                nearbySprites.addElement(actor);
            }
        }
    }

    /**
     * Returns the first nearby scripted type-1 actor on the side the player faces (0 smaller y, 2
     * larger x, 4 larger y, 6 smaller x). List order breaks ties, and distance along the other
     * axis is not checked.
     */
    public Character findFacingActor() {
        player.rowAt(0);
        player.getColumn();
        for (int index = 0; index < nearbySprites.size(); index++) {
            Character actor = (Character) nearbySprites.elementAt(index);
            if (actor.type == 1 && actor.routes[0] != null) {
                switch (player.state[1]) {
                    case 0:
                        if (actor.posY < player.posY) {
                            return actor;
                        }
                        break;
                    case 2:
                        if (actor.posX > player.posX) {
                            return actor;
                        }
                        break;
                    case 4:
                        if (actor.posY > player.posY) {
                            return actor;
                        }
                        break;
                    case 6:
                        if (actor.posX < player.posX) {
                            return actor;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return null;
    }

    public void rebuildVisibleSprites() {
        visibleSprites = sortVisible(sprites);
    }

    /**
     * Marks each actor's active flag from isOnScreen and returns the on-screen ones sorted by
     * compareDepth, so later entries draw on top.
     */
    public static Character[] sortVisible(Vector list) {
        Character[] buffer = new Character[list.size()];
        int count = 0;
        for (int index = 0; index < list.size(); index++) {
            Character actor = (Character) list.elementAt(index);
            if (actor != null) {
                actor.active = actor.isOnScreen();
                if (actor.active) {
                    buffer[count++] = actor;
                }
            }
        }
        Character[] result = new Character[count];
        if (count > 0) {
            System.arraycopy(buffer, 0, result, 0, count);
            quickSort(result, 0, result.length - 1);
        }
        return result;
    }

    /**
     * Recursive partition sort on compareDepth, with the first element of each range as pivot;
     * left and right scan toward each other and swap elements on the wrong side.
     */
    public static void quickSort(Character[] actors, int low, int high) {
        int left = low;
        int right = high + 1;
        Character pivot = actors[low];
        while (true) {
            left++;
            if (left < actors.length && actors[left].compareDepth(pivot) < 0) {
                continue;
            }
            do {
                right--;
            } while (actors[right].compareDepth(pivot) > 0);
            if (left < right) {
                Character swap = actors[left];
                actors[left] = actors[right];
                actors[right] = swap;
            }
            if (left > right) {
                Character swap = actors[low];
                actors[low] = actors[right];
                actors[right] = swap;
                if (low < right) {
                    quickSort(actors, low, right);
                }
                if (left < high) {
                    quickSort(actors, left, high);
                }
                return;
            }
        }
    }

    /**
     * Aims the camera so the target is at screen centre. Arrival is checked before the scroll
     * call, so a waiting script is released on the first call that finds the camera already there.
     */
    public void centerCamera(boolean instant) {
        if (cameraTarget != null) {
            int targetX = scaleToScreen(cameraTarget.posX >> 8) - GameScreen.screenWidth / 2;
            int targetY = scaleToScreen(cameraTarget.posY >> 8) - GameScreen.screenHeight / 2;
            if (cameraPos[0] == targetX && cameraPos[1] == targetY) {
                if (activeScriptStep != null) {
                    activeScriptStep[5] = -1;
                    activeScriptStep = null;
                } else {
                    pendingDirection = -1;
                }
            }
            GameScreen.scrollCamera(cameraPos, GameScreen.screenWidth, viewportHeight, 0, 0, targetX, targetY, pixelWidth, pixelHeight,
                    instant, fitsWidth, fitsHeight, pendingDirection);
        }
    }

    public void addPendingSprite(Character actor, boolean flush) {
        pendingSprites.addElement(actor);
        if (flush) {
            flushPendingSprites();
        }
    }

    /**
     * refreshPosition runs as each actor enters sprites, so its derived position is current before
     * it is first updated or drawn.
     */
    public void flushPendingSprites() {
        for (int index = 0; index < pendingSprites.size(); index++) {
            Character actor = (Character) pendingSprites.elementAt(index);
            actor.refreshPosition();
            sprites.addElement(actor);
        }
        pendingSprites.removeAllElements();
    }

    public void markForRemoval(Character actor, boolean flush) {
        removedSprites.addElement(actor);
        if (flush) {
            removeMarkedSprites();
        }
    }

    public void removeMarkedSprites() {
        removeAll(removedSprites);
    }

    /**
     * Removes each listed actor from sprites, then empties the list so it can be reused.
     */
    public void removeAll(Vector list) {
        for (int index = 0; index < list.size(); index++) {
            sprites.removeElement(list.elementAt(index));
        }
        list.removeAllElements();
    }

    public Character findActorAt(int row, int col) {
        for (int index = 0; index < sprites.size(); index++) {
            Character actor = (Character) sprites.elementAt(index);
            if (actor.rowAt(0) == row && actor.getColumn() == col) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Converts pixels, or 1/256 pixel units when fixedPoint, to a tile index; negative values move
     * one tile further down, so -10 px gives 0 - 1 = -1.
     */
    public int toTile(int coordinate, boolean fixedPoint) {
        if (fixedPoint) {
            coordinate >>= 8;
        }
        return coordinate / 24 - (coordinate < 0 ? 1 : 0);
    }

    /**
     * Replaces the loaded level. It reads map and objects, reapplies saved tile changes and level
     * actors, builds walkers and decorations, and positions the camera. Any read error ends the
     * load where it stopped, without a message.
     */
    public void loadLevel(int level) {
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getResourceByName(new StringBuffer().append("level")
                    .append(level).append("").toString())));
            this.levelId = level;
            // Fresh lists stop actors of the old level from being updated or drawn on the new one.
            sprites.removeAllElements();
            pendingSprites.removeAllElements();
            removedSprites.removeAllElements();
            nearbySprites.removeAllElements();
            sprites = null;
            pendingSprites = null;
            removedSprites = null;
            nearbySprites = null;
            sprites = new Vector();
            pendingSprites = new Vector();
            removedSprites = new Vector();
            nearbySprites = new Vector();
            // Header bytes give tileset, overlay, height and width, followed by height * width
            // tile bytes.
            tilesetId = stream.readByte();
            overlayId = stream.readByte();
            mapHeight = stream.readByte();
            mapWidth = stream.readByte();
            pixelWidth = mapWidth * tileSize;
            pixelHeight = mapHeight * tileSize;
            fitsWidth = pixelWidth <= GameScreen.screenWidth;
            this.fitsHeight = pixelHeight <= viewportHeight;
            tileData = new byte[mapHeight * mapWidth];
            stream.readFully(tileData);
            loadLevelSprites();
            byte objectCount = stream.readByte();
            for (int index = 0; index < objectCount; index++) {
                byte objectType = stream.readByte();
                // Objects are placed by pixel coordinates and marked with flags[0] so opcode 4
                // clearing leaves them alone. Types 0 to 10 select sprite templates, skipping
                // templates with empty labels.
                Character object = Character.createPixels(0, stream.readShort(), stream.readShort());
                object.flags[0] = true;
                if (objectType == 0) {
                    if (ResourceReader.labels[3].compareTo("") != 0) {
                        object.setSpriteId(3);
                        object.sprite.setFrameIndex(0);
                    }
                } else if (objectType == 1) {
                    object.setSize(24, 24);
                    object.setSpriteId(9);
                    object.sprite.setSequence(0, 0);
                } else if (objectType == 2) {
                    object.setSize(4, 4);
                    object.setSpriteId(10);
                    int sequence;
                    // On level 18 type 2 objects use sequence 0; elsewhere 15 of 100 rolls give 1,
                    // 15 give 2 and the rest 0.
                    if (level == 18) {
                        sequence = 0;
                    } else {
                        int roll = GameScreen.randomBelow(100);
                        if (roll < 15) {
                            sequence = 1;
                        } else if (roll < 30) {
                            sequence = 2;
                        } else {
                            sequence = 0;
                        }
                    }
                    object.sprite.setSequence(sequence, 0);
                    object.sprite.playRandom();
                } else if (objectType == 3) {
                    if (ResourceReader.labels[15].compareTo("") != 0) {
                        object.setSize(4, 4);
                        object.setSpriteId(15);
                        object.sprite.setSequence(GameScreen.randomBelow(2), 0);
                        object.sprite.playRandom();
                    }
                } else if (objectType == 4) {
                    object.setSpriteId(16);
                    object.sprite.setSequence(0, 0);
                } else if (objectType == 5) {
                    object.setSpriteId(17);
                    object.sprite.setSequence(0, 0);
                } else if (objectType == 6) {
                    object.setSpriteId(18);
                    object.sprite.setSequence(0, 0);
                } else if (objectType == 7) {
                    object.setSpriteId(20);
                    object.sprite.setSequence(0, 0);
                } else if (objectType == 8) {
                    object.setSpriteId(21);
                    object.sprite.setSequence(0, 0);
                } else if (objectType == 9) {
                    object.setSpriteId(19);
                    object.sprite.setSequence(0, 0);
                } else {
                    // Unknown object types are not added to the level.
                    if (objectType != 10) {
                        continue;
                    }
                    object.setSpriteId(11);
                    object.sprite.setSequence(GameScreen.randomBelow(3), 0);
                    object.sprite.playRandom();
                }
                addPendingSprite(object, false);
            }
            // Script tile changes are reapplied before walkers and decorations read the map.
            Vector changes = (Vector) spawnEvents.get(new Integer(level));
            if (changes != null) {
                for (int index = 0; index < changes.size(); index++) {
                    short[] change = (short[]) changes.elementAt(index);
                    setTile(change[0], change[1], change[2]);
                }
            }
            if (spritesByLayer.containsKey(new Integer(level))) {
                Vector levelActors = (Vector) spritesByLayer.get(new Integer(level));
                for (int index = 0; index < levelActors.size(); index++) {
                    addPendingSprite((Character) levelActors.elementAt(index), false);
                }
            }
            visitCounts = new Hashtable();
            byte groupCount = stream.readByte();
            for (int group = 0; group < groupCount; group++) {
                byte groupType = stream.readByte();
                // A walker visits its waypoints in a loop: paths between them come from findPath,
                // closed back to the first point. paths[0] holds the row and column pairs end to
                // end, and paths[1] has 50 at each segment's first point.
                if (groupType == 0) {
                    // a walker looping through its waypoints
                    Character walker = null;
                    Vector segments = new Vector();
                    int pointCount = 0;
                    byte waypointCount = stream.readByte();
                    byte firstRow = 0;
                    byte firstCol = 0;
                    byte prevRow = 0;
                    byte prevCol = 0;
                    for (int waypoint = 0; waypoint < waypointCount; waypoint++) {
                        byte row = stream.readByte();
                        byte col = stream.readByte();
                        if (waypoint == 0) {
                            walker = createNpc(22, level, row, col);
                            walker.setSize(0, 0);
                            addPendingSprite(walker, false);
                            firstRow = row;
                            firstCol = col;
                        } else {
                            int[] path = findPath(prevRow, prevCol, row, col);
                            segments.addElement(path);
                            pointCount += path.length / 2;
                        }
                        prevRow = row;
                        prevCol = col;
                    }
                    // With waypoints A, B and C the segments are A to B, B to C and C to A. A path
                    // of 3 points starting at point index 4 puts 50 at paths[1][4].
                    if (waypointCount > 0) {
                        int[] path = findPath(prevRow, prevCol, firstRow, firstCol);
                        segments.addElement(path);
                        int totalPoints = pointCount + path.length / 2;
                        walker.paths[0] = new int[2 * totalPoints];
                        walker.paths[1] = new int[totalPoints];
                        int position = 0;
                        for (int segmentIndex = 0; segmentIndex < segments.size(); segmentIndex++) {
                            int[] segment = (int[]) segments.elementAt(segmentIndex);
                            for (int index = 0; index < segment.length; index += 2) {
                                if (index == 0) {
                                    walker.paths[1][position / 2] = 50;
                                }
                                walker.paths[0][position++] = segment[index];
                                walker.paths[0][position++] = segment[index + 1];
                            }
                        }
                        walker.flags[1] = true;
                    }
                } else if (groupType == 1) {
                    // Decorations fill the 3 by 3 block around each spot except the centre row and
                    // the player's tile. Each cell has a 45 of 100 roll and faces the centre.
                    int playerRow = player.rowAt(0);
                    int playerCol = player.getColumn();
                    byte spotCount = stream.readByte();
                    for (int spot = 0; spot < spotCount; spot++) {
                        byte centerRow = stream.readByte();
                        byte centerCol = stream.readByte();
                        for (int row = centerRow - 1; row <= centerRow + 1; row++) {
                            for (int col = centerCol - 1; col <= centerCol + 1; col++) {
                                if ((row != playerRow || col != playerCol) && row != centerRow && GameScreen.randomBelow(100) < 45) {
                                    spawnDecoration(row, col, directionBetween(row, col, centerRow, centerCol), new byte[] { 1 });
                                }
                            }
                        }
                    }
                }
            }
            // Must run while visitCounts exists, since decoration limits are counted per level
            // load.
            spawnLevelObjects();
            visitCounts = null;
            animatedBackground = false;
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    int tile = getTile(row, col);
                    // Every well tile is randomised to 80 or 94; a -2 tile, or a sky tile in
                    // tileset 5, turns on the animated background.
                    if (tile == 80) {
                        setTile(row, col, randomWellTile());
                    } else if (tile == -2 || tilesetId == 5 && GameScreen.indexOfByte(ResourceReader.skyTiles, tile) != -1) {
                        animatedBackground = true;
                    }
                }
            }
            // Only levels listed in encounterLevels get passing walkers, starting within
            // randomBelow(300) frames.
            if (GameScreen.indexOfByte(ResourceReader.encounterLevels, level) != -1) {
                nextSpawnTimer = GameScreen.randomBelow(300);
            } else {
                nextSpawnTimer = -1;
            }
            flushPendingSprites();
            centerCamera(true);
            rebuildVisibleSprites();
            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Tiles 40 to 79 come from the overlay sheet (index 1), so only such maps load it.
     */
    public boolean hasSpecialTile() {
        for (int index = 0; index < tileData.length; index++) {
            if (tileData[index] >= 40 && tileData[index] < 80) {
                return true;
            }
        }
        return false;
    }

    public void incrementVisits(int group) {
        Integer count = (Integer) visitCounts.get(new Integer(group));
        if (count == null) {
            count = new Integer(0);
        }
        visitCounts.put(new Integer(group), new Integer(count.intValue() + 1));
    }

    /**
     * A decoration group may appear twice per level load.
     */
    public boolean canSpawn(int group) {
        Integer count = (Integer) visitCounts.get(new Integer(group));
        if (count == null) {
            return true;
        }
        return count.intValue() < 2;
    }

    /**
     * Picks a random spawnTable row (5 bytes: sprite, sequence, side, kind, group) whose kind is
     * in kinds, whose side suits the direction in directionSides and whose group is under its
     * limit. It places that decoration and offsets it by kind.
     */
    public void spawnDecoration(int row, int col, int direction, byte[] kinds) {
        boolean scattered = kinds.length == 1 && kinds[0] == 1;
        Vector candidates = new Vector();
        for (int index = 0; index < ResourceReader.spawnTable.length; index += 5) {
            if (GameScreen.indexOfByte(kinds, ResourceReader.spawnTable[index + 3]) != -1) {
                byte side = ResourceReader.spawnTable[index + 2];
                if (GameScreen.indexOfByte(ResourceReader.directionSides[direction], side) != -1) {
                    byte group = ResourceReader.spawnTable[index + 4];
                    if (canSpawn(group)) {
                        byte spriteId = ResourceReader.spawnTable[index];
                        byte sequence = ResourceReader.spawnTable[index + 1];
                        candidates.addElement(new byte[] { spriteId, sequence, group });
                    }
                }
            }
        }
        if (candidates.size() > 0) {
            byte[] choice = (byte[]) candidates.elementAt(GameScreen.randomBelow(candidates.size()));
            Character decoration = Character.createTile(0, row, col);
            decoration.setSpriteId(choice[0]);
            decoration.sprite.setSequence(choice[1], 0);
            addPendingSprite(decoration, true);
            // Kind 1 spot decorations lean toward the spot centre: 6 px sideways for diagonals, 12
            // px vertically by row side, plus a random vertical spread.
            if (scattered) {
                if (direction != 3 && direction != 7) {
                    if (direction == 5 || direction == 1) {
                        decoration.translateX(1536);
                    }
                } else {
                    decoration.translateX(-1536);
                }
                if (direction != 3 && direction != 5) {
                    if (direction == 1 || direction == 0 || direction == 7) {
                        decoration.translateY(-3072);
                    }
                } else {
                    decoration.translateY(3072);
                }
                decoration.translateY(GameScreen.randomSpread(1536));
                decoration.sprite.playRandom();
            } else if (GameScreen.indexOfByte(kinds, 3) == -1) {
                if (direction != 3 && direction != 5) {
                    decoration.translateY(-2048);
                } else {
                    if (direction == 3) {
                        decoration.translateX(-1536);
                    } else {
                        decoration.translateX(1536);
                    }
                    decoration.translateY(1024);
                }
            } else {
                decoration.translateY(-3072);
                decoration.sprite.playRandom();
            }
            incrementVisits(choice[2]);
        }
    }

    /**
     * True when no listed tile lies within Manhattan distance 2.
     */
    public boolean isFarFrom(int row, int col, Vector positions) {
        for (int index = 0; index < positions.size(); index++) {
            int[] position = (int[]) positions.elementAt(index);
            if (manhattan(row, col, position[0], position[1]) <= 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans the map in row-major order to make door actors and scatter decorations. Start tile 43
     * opens a 2-cell door, 45 and 40 open 3-cell doors; the door's cells are then collected until
     * end tile 44, 47 or 41 stores them.
     */
    public void spawnLevelObjects() {
        Character door = null;
        Vector doorCells = null;
        Vector blocked = new Vector();
        Vector levelActors = (Vector) spritesByLayer.get(new Integer(levelId));
        if (levelActors != null) {
            Enumeration actorEnum = levelActors.elements();
            while (actorEnum.hasMoreElements()) {
                Character actor = (Character) actorEnum.nextElement();
                // Tiles near actors whose type is 4 get no tileset-5 ground decorations.
                if (actor.type == 4) {
                    blocked.addElement(new int[] { actor.rowAt(0), actor.getColumn() });
                }
            }
        }
        int playerRow = player.rowAt(0);
        int playerCol = player.getColumn();
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                int tile = getTile(row, col);
                if (tile != -1) {
                    if (tile == 43 || tile == 45 || tile == 40) {
                        // The row-major scan must reach a door's start tile before its other
                        // cells, since collecting needs door and doorCells set.
                        door = createNpc(tile == 43 ? 1 : 2, levelId, row - 1, col);
                        door.flags[3] = true;
                        if (tile == 43) {
                            door.translateX(3072);
                            door.paths[3] = new int[] { row, col, row, col + 1 };
                        } else {
                            door.translateX(6144);
                            door.paths[3] = new int[] { row, col, row, col + 1, row, col + 2 };
                        }
                        door.setSize(0, 0);
                        addPendingSprite(door, false);
                        doorCells = new Vector();
                    }
                    if (GameScreen.indexOfByte(ResourceReader.doorTiles, tile) != -1) {
                        doorCells.addElement(new Integer(row));
                        doorCells.addElement(new Integer(col));
                    }
                    if (tile == 44 || tile == 47 || tile == 41) {
                        door.paths[3] = GameScreen.toIntArray(doorCells);
                        door = null;
                        doorCells = null;
                    }
                    // Each map tile rolls 65 of 100 for something below it: door decorations, or
                    // for wells a half chance of a type-4 NPC with the tile changed to 95. The
                    // player's tile is skipped.
                    if ((row + 1 != playerRow || col != playerCol) && GameScreen.randomBelow(100) < 65) {
                        if (tile != 43 && tile != 45 && tile != 40) {
                            if (tile != 46 && tile != 42) {
                                if (tile != 44 && tile != 47 && tile != 41) {
                                    if (tile == 80 && GameScreen.randomBelow(2) == 0) {
                                        addPendingSprite(createNpc(4, levelId, row, col), false);
                                        setTile(row, col, 95);
                                    }
                                } else {
                                    spawnDecoration(row + 1, col, 7, new byte[] { 0 });
                                }
                            } else {
                                spawnDecoration(row + 1, col, 0, new byte[] { 0 });
                            }
                        } else {
                            spawnDecoration(row + 1, col, 1, new byte[] { 0 });
                        }
                    }
                    // Door starts and ends roll 40 of 100 for a decoration above.
                    if ((row - 1 != playerRow || col != playerCol) && GameScreen.randomBelow(100) < 40) {
                        if (tile != 43 && tile != 45 && tile != 40) {
                            if (tile == 44 || tile == 47 || tile == 41) {
                                spawnDecoration(row - 1, col, 5, new byte[] { 0 });
                            }
                        } else {
                            spawnDecoration(row - 1, col, 3, new byte[] { 0 });
                        }
                    }
                    // Tile 18 in tileset 5 has a roll of 20 or less of 100 for an ornament below
                    // and to the left, raised 8 px.
                    if ((row + 1 != playerRow || col != playerCol) && tilesetId == 5 && tile == 18 && GameScreen.randomBelow(100) <= 20) {
                        Character ornament = Character.createTile(0, row + 1, col - 1);
                        ornament.setSpriteId(13);
                        ornament.refreshPosition();
                        ornament.translateY(-2048);
                        ornament.sprite.setSequence(GameScreen.randomBelow(2), 1);
                        addPendingSprite(ornament, false);
                    }
                    // Tileset 5 edge tiles, with 50 of 100 and away from type-4 actors, get kind-3
                    // decorations facing from the tile's side.
                    if (tilesetId == 5 && GameScreen.randomBelow(100) < 50 && isFarFrom(row + 1, col, blocked)) {
                        if (tile != 32 && tile != 15) {
                            if (tile != 34 && tile != 17) {
                                if (tile == 31) {
                                    spawnDecoration(row + 1, col, 5, new byte[] { 3 });
                                } else if (tile == 33) {
                                    spawnDecoration(row + 1, col, 7, new byte[] { 3 });
                                } else if (tile == 14) {
                                    spawnDecoration(row + 1, col, 3, new byte[] { 3 });
                                } else if (tile == 16) {
                                    spawnDecoration(row + 1, col, 1, new byte[] { 3 });
                                }
                            } else {
                                spawnDecoration(row + 1, col, 0, new byte[] { 3 });
                            }
                        } else {
                            spawnDecoration(row + 1, col, 4, new byte[] { 3 });
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the door actor (type 1, flags[3]) whose paths[3] row and column pairs include the
     * tile, or null.
     */
    public Character findDoorAt(int row, int col) {
        for (int index = 0; index < sprites.size(); index++) {
            Character actor = (Character) sprites.elementAt(index);
            if (actor.type == 1 && actor.flags[3]) {
                int[] cells = actor.paths[3];
                for (int cell = 0; cell < cells.length; cell += 2) {
                    if (cells[cell] == row && cells[cell + 1] == col) {
                        return actor;
                    }
                }
            }
        }
        return null;
    }

    public boolean inBounds(int row, int col) {
        if (row >= 0 && row <= mapHeight - 1 && col >= 0 && col <= mapWidth - 1) {
            return true;
        }
        return false;
    }

    /**
     * Out-of-range cells read as -1, the same as empty tiles.
     */
    public int getTile(int row, int col) {
        if (!inBounds(row, col)) {
            return -1;
        }
        return tileData[row * mapWidth + col];
    }

    /**
     * Has no bounds check; callers pass cells inside the map.
     */
    public void setTile(int row, int col, int tile) {
        tileData[row * mapWidth + col] = (byte) tile;
    }

    /**
     * Tile 45 maps to sheet 1, frame 5.
     */
    public Sprite getTileSprite(int tile) {
        return tileSprites[tile / 40][tile % 40];
    }

    /**
     * Sequence info 10 or 30 is walkable, and 30 is also the slow terrain in handlePlayerInput;
     * out-of-range and negative tiles are blocked.
     */
    public boolean isWalkable(int row, int col) {
        if (!inBounds(row, col)) {
            return false;
        }
        byte tile = tileData[row * mapWidth + col];
        if (tile >= 0) {
            int info = getTileSprite(tile).getSequenceInfo(tile % 40);
            return info == 10 || info == 30;
        }
        return false;
    }

    public boolean isInteractiveTile(int tile) {
        for (int index = 0; index < ResourceReader.interactiveTiles.length; index++) {
            if (tile == ResourceReader.interactiveTiles[index]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rolls below 20 of 100 give well tile 94, others 80.
     */
    public int randomWellTile() {
        if (GameScreen.randomBelow(100) < 20) {
            return 94;
        }
        return 80;
    }

    public static int scaleToScreen(int value) {
        if (tileSize == 24) {
            return value;
        }
        return value * tileSize / 24;
    }

    public static int scaleToWorld(int value) {
        if (tileSize == 24) {
            return value;
        }
        return value * 24 / tileSize;
    }

    public void onPause() {}

    public void interactWith(Character actor) {
        startInteraction(actor);
    }

    /**
     * Runs the action on a faced tile. In order: demo locks, a door blocked by text, a door with
     * no money, then by tile value: doors start a scene after the player's animation, wells cost 1
     * for a draw, and other tiles may match a zone.
     */
    public void useTile(int[] tile) {
        if (DemoScreen.isDemoEnabled() && GameScreen.indexOfByte(ResourceReader.demoLockedTiles, tile[2]) != -1) {
            String place;
            if (tile[2] != 43 && tile[2] != 44) {
                place = GameScreen.getString(42);
            } else {
                place = GameScreen.getString(40);
            }
            showMessage(GameScreen.formatString(906, new String[] { place }));
        } else if (blockedTextId != -1 && GameScreen.indexOfByte(ResourceReader.doorTiles, tile[2]) != -1) {
            say(blockedTextId, playerHash, true);
        } else if (money == 0 && GameScreen.indexOfByte(ResourceReader.doorTiles, tile[2]) != -1) {
            say(285, playerHash, true);
        } else if (tile[2] != 43 && tile[2] != 44) {
            if (tile[2] != 40 && tile[2] != 42 && tile[2] != 41) {
                if (tile[2] != 45 && tile[2] != 46 && tile[2] != 47) {
                    if (tile[2] != 80 && tile[2] != 94) {
                        Enumeration scriptEnum = activeScripts.elements();
                        while (scriptEnum.hasMoreElements()) {
                            int[][] script = (int[][]) scriptEnum.nextElement();
                            int[] step = currentStep(script);
                            int[] following = nextStep(script);
                            boolean zoneStep = step[0] == 7 && step[1] == 2;
                            boolean zoneNext = step[0] == 7 && following != null && following[0] == 7 && following[1] == 2 && evaluateCondition(step);
                            if (!zoneStep && !zoneNext) {
                                continue;
                            }
                            int[] zoneCondition = zoneStep ? step : following;
                            int[] zone = (int[]) triggerZones.get(new Integer(zoneCondition[2]));
                            // Only the first matching zone is used; the waiting condition script
                            // sees it through activeZone next frame.
                            if (zone[0] == levelId && tile[0] >= zone[1] && tile[0] <= zone[3] && tile[1] >= zone[2] && tile[1] <= zone[4]) {
                                activeZone = zone;
                                return;
                            }
                        }
                        return;
                    }
                    // The well draw costs 1. Tile 81 (rare) or 82 plays, and the timer is the
                    // sequence length / 50 - 1 frames; handlePlayerInput then pays and resets the
                    // tile.
                    if (money >= 1) {
                        GameScreen.clearInput();
                        player.stop();
                        player.sprite.playSequence(new byte[] {}, 0);
                        isRareEvent = GameScreen.randomBelow(100) <= 10;
                        int wellTile = isRareEvent ? 81 : 82;
                        setTile(tile[0], tile[1], wellTile);
                        Sprite wellSprite = getTileSprite(wellTile);
                        wellSprite.reset();
                        inputLocked = true;
                        rareEventTimer = wellSprite.getSequenceInfo(wellTile % 40) / 50 - 1;
                        addMoney(-1);
                    } else {
                        say(275, playerHash, true);
                    }
                } else {
                    GameScreen.clearInput();
                    player.stop();
                    int sequence = 9;
                    player.sprite.setSequence(sequence, 1);
                    pendingScene = 1;
                    // Tiles 45 to 47 start scene 1, 40 to 42 scene 2, and 43 to 44 scene 0 with
                    // the door opening. The timer is the animation length / 50 + 5, so 1000 gives
                    // 25 frames.
                    pendingTimer = player.sprite.getSequenceInfo(sequence % 40) / 50 + 5;
                    inputLocked = true;
                }
            } else {
                GameScreen.clearInput();
                player.stop();
                int sequence = 8;
                player.sprite.setSequence(sequence, 1);
                pendingScene = 2;
                pendingTimer = player.sprite.getSequenceInfo(sequence % 40) / 50 + 5;
                inputLocked = true;
            }
        } else {
            GameScreen.clearInput();
            player.stop();
            int sequence = 9;
            player.sprite.setSequence(sequence, 1);
            findDoorAt(tile[0], tile[1]).sprite.setSequence(14, 1);
            pendingScene = 0;
            pendingTimer = player.sprite.getSequenceInfo(sequence % 40) / 50 + 5;
            inputLocked = true;
        }
    }

    /**
     * The current step row; the header counts steps from 0, so rows are offset by one.
     */
    public static int[] currentStep(int[][] script) {
        return script[script[0][4] + 1];
    }

    /**
     * The step row after the current one, or null when the current step is the last.
     */
    public static int[] nextStep(int[][] script) {
        if (script[0][4] + 2 > script.length - 1) {
            return null;
        }
        return script[script[0][4] + 2];
    }

    /**
     * Opens a table as mode 1. A table from the menu gets screen type 2; otherwise the level's
     * type comes from levelScreens.
     */
    public void startScene(int scene, boolean fromMenu) {
        GameScreen.resetChoices();
        GameScreen.runCommand(1);
        int screenType;
        if (fromMenu) {
            screenType = 2;
        } else {
            screenType = GameScreen.lookup(ResourceReader.levelScreens, levelId);
        }
        activeScreen = new Encounter(this, scene, screenType, fromMenu);
        GameScreen.lockControls(false);
        mode = 1;
        System.gc();
        GameScreen.runCommandWithArgs(3, new int[] { 2 });
        GameScreen.resetScreen();
    }

    /**
     * Returns from the table to the map, resetting the player's sequence and refreshing the door
     * sprite above the player.
     */
    public void endScene() {
        GameScreen.runCommand(1);
        int phase = activeScreen.mode;
        activeScreen = null;
        player.sprite.setSequence(0, 1);
        int[] tile = player.getTileAbove(false);
        findDoorAt(tile[0], tile[1]).updateSprite();
        inputLocked = false;
        GameScreen.lockControls(false);
        mode = 0;
        GameScreen.resetScreen();
        GameScreen.runCommandWithArgs(3, new int[] { 1 });
    }

    // A* search over walkable tiles, limited to 100 expansions
    public int[] findPath(int startRow, int startCol, int endRow, int endCol) {
        if (startRow == endRow && startCol == endCol) {
            return new int[] { startRow, startCol };
        }
        try {
            int originRow = startRow;
            int originCol = startCol;
            pathFinder = new Cell(null, startRow, startCol, 0, 0, 0, 1);
            Hashtable visited = new Hashtable();
            visited.put(new Short((short) (startRow * mapWidth + startCol)), pathFinder);
            Vector open = new Vector();
            for (int iteration = 0; iteration < 100; iteration++) {
                if (pathFinder == null) {
                    return null;
                }
                pathFinder.state = 2;
                for (int rowStep = -1; rowStep <= 1; rowStep++) {
                    for (int colStep = -1; colStep <= 1; colStep++) {
                        if (Math.abs(rowStep) + Math.abs(colStep) != 2) {
                            int row = pathFinder.row + rowStep;
                            int col = pathFinder.col + colStep;
                            // From (0,0) to (0,2): expanding (0,0) opens (0,1), and expanding
                            // (0,1) sees the target, giving the path {0,1, 0,2}.
                            if (row == endRow && col == endCol) {
                                return buildPath(originRow, originCol, row, col);
                            }
                            if (row >= 0 && row < mapHeight && col >= 0 && col < mapWidth) {
                                Cell known = (Cell) visited.get(new Short((short) (row * mapWidth + col)));
                                // Closed cells (state 2) are skipped. An open cell (state 1)
                                // reached more cheaply gets the new parent and cost but stays
                                // where it is in the open list.
                                if (known == null || known.state != 2) {
                                    if (isWalkable(row, col)) {
                                        int cost;
                                        if (Math.abs(colStep) + Math.abs(rowStep) == 2) {
                                            cost = pathFinder.cost + 361;
                                        } else {
                                            cost = pathFinder.cost + 256;
                                        }
                                        int estimate = Math.abs(row - endRow) + Math.abs(col - endCol) << 8;
                                        int total = cost + estimate;
                                        if (known == null || known.state != 1) {
                                            Cell cell = new Cell(pathFinder, row, col, cost, estimate, total, 1);
                                            visited.put(new Short((short) (row * mapWidth + col)), cell);
                                            boolean inserted = false;
                                            for (int index = 0; index < open.size(); index++) {
                                                Cell other = (Cell) open.elementAt(index);
                                                if (cell.total < other.total) {
                                                    open.insertElementAt(cell, index);
                                                    inserted = true;
                                                    break;
                                                }
                                            }
                                            if (!inserted) {
                                                open.addElement(cell);
                                            }
                                            continue;
                                        }
                                        if (cost < known.cost) {
                                            known.parent = pathFinder;
                                            known.cost = cost;
                                            known.total = total;
                                        }
                                    } else if (row == endRow && col == endCol) {
                                        return buildPath(originRow, originCol, row, col);
                                    }
                                }
                            }
                        }
                    }
                }
                if (open.size() == 0) {
                    pathFinder = null;
                } else {
                    pathFinder = (Cell) open.elementAt(0);
                    open.removeElementAt(0);
                }
            }
        } catch (Exception ex) {
        }
        // Reaching the expansion limit, running out of open cells or any exception gives null.
        pathFinder = null;
        return null;
    }

    /**
     * Walks parent links back from the cell next to the target and returns row and column pairs
     * from start to target, leaving out the start cell.
     */
    public int[] buildPath(int startRow, int startCol, int endRow, int endCol) {
        Vector points = new Vector();
        points.addElement(new int[] { endRow, endCol });
        while (pathFinder != null && (pathFinder.row != startRow || pathFinder.col != startCol)) {
            points.addElement(new int[] { pathFinder.row, pathFinder.col });
            pathFinder = pathFinder.parent;
        }
        pathFinder = null;
        int[] path = new int[points.size() << 1];
        int source = points.size() - 1;
        int target = 0;
        while (source >= 0) {
            int[] point = (int[]) points.elementAt(source);
            path[target] = (short) point[0];
            path[target + 1] = (short) point[1];
            source--;
            target += 2;
        }
        return path;
    }

    /**
     * Builds a type-4 actor holding a text box: anchor in values[6], style in state[6], speaker in
     * values[9] and tail point in values[7] and [8] (-1 for none).
     */
    public static Character createTextBox(String text, int x, int y, int tailX, int tailY, int textMode, int anchor, int style, int speakerId) {
        Character box = Character.create(4, x, y);
        box.values[6] = anchor;
        box.state[6] = (byte) style;
        box.values[9] = speakerId;
        box.showMessage(text, textMode);
        box.values[7] = tailX;
        box.values[8] = tailY;
        box.updateFacing();
        box.flags[1] = true;
        return box;
    }

    /**
     * Makes a type-1 actor on a tile with the colorGroups sprite for the NPC type. For sprite 4,
     * types 1, 2, 9, 10 and 19 are shifted down 24 or 48 px with a matching state[7] of -tileSize
     * / 2 or -3 * tileSize / 2.
     */
    public static Character createNpc(int type, int level, int row, int col) {
        byte spriteId = ResourceReader.colorGroups[type][0];
        Character npc = Character.createTile(1, row, col);
        npc.state[8] = (byte) type;
        npc.state[2] = -1;
        npc.state[3] = -1;
        npc.state[4] = -1;
        npc.state[0] = (byte) level;
        npc.setSpriteId(spriteId);
        if (spriteId == 4) {
            if (type == 19) {
                npc.translateY(12288);
                npc.state[7] = (byte) -(3 * tileSize / 2);
            } else if (type != 1 && type != 2) {
                if (type == 9) {
                    npc.translateY(6144);
                    npc.state[7] = (byte) -(tileSize / 2);
                } else if (type == 10) {
                    npc.translateY(12288);
                    npc.state[7] = (byte) -(3 * tileSize / 2);
                }
            } else {
                npc.translateY(6144);
                npc.state[7] = (byte) -(3 * tileSize / 2);
            }
        }
        npc.updateSprite();
        return npc;
    }

    /**
     * Slot 0 is the menu save with status messages and a pause, and slot 1 the autosave, both to
     * record 1. Slot 2 writes episode-transfer data and slot 3 a reduced record, both to record 2.
     * Demo builds write only slots 2 and 3.
     */
    public void saveGame(int slot) {
        if (DemoScreen.isDemoEnabled() && slot != 2 && slot != 3) {
            return;
        }
        if (slot == 0) {
            GameScreen.setState(3);
        }
        boolean saved = false;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // loadGame reads these fields back in exactly this order. A levelId of -1 is written
            // as a byte and read back as -1.
            out.writeByte(episodeNumber);
            out.writeByte(levelId);
            out.writeInt(money);
            out.writeInt(cumulativeEarnings);
            out.writeByte(health);
            GameScreen.writeBytes(statCounts, out);
            GameScreen.writeInts(winLossTotals, out);
            GameScreen.writeBooleans(unlockedFlags, out);
            GameScreen.writeBooleans(messageShown, out);
            out.writeByte(lastLevelIndex);
            out.writeByte(lastSpawnIndex);
            out.writeInt(blockedTextId);
            out.writeInt(questHintId);
            out.writeBoolean(travelLocked);
            out.writeByte(lowBankWarnings);
            // Slot 2 keeps only the random quest zone; slots 0, 1 and 3 write every zone with its
            // key.
            if (slot != 0 && slot != 1 && slot != 3) {
                int[] zone = (int[]) triggerZones.get(new Integer(randomQuestAreaHash));
                if (zone != null) {
                    out.writeBoolean(true);
                    GameScreen.writeInts(zone, out);
                } else {
                    out.writeBoolean(false);
                }
            } else {
                out.writeByte(triggerZones.size());
                Enumeration zoneKeys = triggerZones.keys();
                while (zoneKeys.hasMoreElements()) {
                    Integer key = (Integer) zoneKeys.nextElement();
                    int[] zone = (int[]) triggerZones.get(key);
                    out.writeInt(key);
                    GameScreen.writeInts(zone, out);
                }
            }
            out.writeByte(spawnEvents.size());
            Enumeration changeKeys = spawnEvents.keys();
            while (changeKeys.hasMoreElements()) {
                Integer key = (Integer) changeKeys.nextElement();
                Vector changes = (Vector) spawnEvents.get(key);
                out.writeByte(key);
                out.writeByte(changes.size());
                for (int index = 0; index < changes.size(); index++) {
                    GameScreen.writeShorts((short[]) changes.elementAt(index), out);
                }
            }
            Character questCharacter = getActor(randomQuestCharacterHash);
            // Slot 3 leaves out quests and random quest scripts, and its reader skips them too.
            if (slot != 3) {
                out.writeByte(questEntries.size());
                Enumeration questEnum = questEntries.elements();
                while (questEnum.hasMoreElements()) {
                    GameScreen.writeInts((int[]) questEnum.nextElement(), out);
                }
                GameScreen.writeInts(questParams, out);
                out.writeByte(dynamicScripts.length);
                for (int index = 0; index < dynamicScripts.length; index++) {
                    GameScreen.writeIntMatrix(dynamicScripts[index], out);
                    // Each random quest script stores whether it was running, so loadGame can
                    // reactivate it.
                    out.writeBoolean(activeScripts.contains(dynamicScripts[index]));
                }
            }
            out.writeShort(questCharacter.sprite.currentSequence);
            out.writeByte(shopScripts.length);
            for (int index = 0; index < shopScripts.length; index++) {
                GameScreen.writeIntMatrix(shopScripts[index], out);
            }
            out.writeByte(offerScripts.length);
            for (int index = 0; index < offerScripts.length; index++) {
                GameScreen.writeIntMatrix(offerScripts[index], out);
            }
            // Only slots 0 and 1 save running episode script headers (ids 0 and up); generated
            // scripts are restored from their own tables above.
            if (slot == 0 || slot == 1) {
                Vector running = new Vector();
                Enumeration scriptEnum = activeScripts.elements();
                while (scriptEnum.hasMoreElements()) {
                    int[][] script = (int[][]) scriptEnum.nextElement();
                    if (script[0][0] >= 0) {
                        running.addElement(script);
                    }
                }
                out.writeByte(running.size());
                Enumeration runningEnum = running.elements();
                while (runningEnum.hasMoreElements()) {
                    GameScreen.writeInts(((int[][]) runningEnum.nextElement())[0], out);
                }
            }
            Enumeration actors;
            // Slot 2 carries only the player and the three recurring characters into the next
            // episode.
            if (slot != 0 && slot != 1 && slot != 3) {
                Vector kept = new Vector();
                Enumeration allActors = spriteById.elements();
                while (allActors.hasMoreElements()) {
                    Character actor = (Character) allActors.nextElement();
                    if (actor.values[4] != playerHash && actor.values[4] != randomQuestCharacterHash && actor.values[4] != drunkGuyHash && actor.values[4] != informationClerkHash) {
                        continue;
                    }
                    kept.addElement(actor);
                }
                actors = kept.elements();
                out.writeByte(kept.size());
            } else {
                actors = spriteById.elements();
                out.writeByte(spriteById.size());
            }
            while (actors.hasMoreElements()) {
                out.write(((Character) actors.nextElement()).serialize());
            }
            savedState = buffer.toByteArray();
            saved = GameScreen.saveRecord(slot != 2 && slot != 3 ? 1 : 2);
            savedState = null;
            buffer.close();
        } catch (Exception ex) {
        }
        // The saved message appears only if the record was written; the screen stays up for 1.5
        // seconds either way.
        if (slot == 0) {
            // "Game saved." only when the record was written
            if (saved) {
                GameScreen.setState(4);
            }
            try {
                Thread.sleep(1500L);
            } catch (Exception ex) {
            }
            GameScreen.resetScreen();
        }
    }

    /**
     * Reads a record written by saveGame with the same slot, in the same field order. Any failure
     * sends the game to a fresh start through slideDirection 1 and screenState 50.
     */
    public void loadGame(int slot) {
        GameScreen.loadRecord(slot != 2 && slot != 3 ? 1 : 2);
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(savedState));
            byte savedEpisode = stream.readByte();
            byte savedLevel = stream.readByte();
            // Only slots 0 and 1 take the saved episode; slot 2 keeps the episode the constructor
            // loaded.
            if (slot == 0 || slot == 1) {
                episodeNumber = savedEpisode;
            }
            if (slot != 3) {
                money = stream.readInt();
                displayMoney = money;
                cumulativeEarnings = stream.readInt();
                health = stream.readByte();
                // changeHealth(0) refreshes the health icon for the loaded value.
                changeHealth(0);
                statCounts = GameData.readBytes(stream);
                winLossTotals = GameData.readInts(stream);
                unlockedFlags = GameData.readBooleans(stream);
                messageShown = GameData.readBooleans(stream);
            } else {
                stream.readInt();
                stream.readInt();
                stream.readByte();
                GameData.readBytes(stream);
                GameData.readInts(stream);
                GameData.readBooleans(stream);
                GameData.readBooleans(stream);
            }
            lastLevelIndex = stream.readByte();
            lastSpawnIndex = stream.readByte();
            blockedTextId = stream.readInt();
            questHintId = stream.readInt();
            travelLocked = stream.readBoolean();
            lowBankWarnings = stream.readByte();
            if (slot != 0 && slot != 1 && slot != 3) {
                if (stream.readBoolean()) {
                    triggerZones.put(new Integer(randomQuestAreaHash), GameData.readInts(stream));
                }
            } else {
                byte zoneCount = stream.readByte();
                for (int index = 0; index < zoneCount; index++) {
                    int key = stream.readInt();
                    int[] zone = GameData.readInts(stream);
                    triggerZones.put(new Integer(key), zone);
                }
            }
            byte changeLevelCount = stream.readByte();
            for (int index = 0; index < changeLevelCount; index++) {
                byte changeLevel = stream.readByte();
                byte changeCount = stream.readByte();
                Vector changes = new Vector();
                for (int change = 0; change < changeCount; change++) {
                    short[] tileChange = GameData.readShorts(stream);
                    changes.addElement(tileChange);
                    // A change for the loaded level is applied now; loadLevel reapplies all
                    // changes when a level loads.
                    if (changeLevel == levelId) {
                        setTile(tileChange[0], tileChange[1], tileChange[2]);
                    }
                }
                spawnEvents.put(new Integer(changeLevel), changes);
            }
            if (slot != 3) {
                byte questCount = stream.readByte();
                for (int index = 0; index < questCount; index++) {
                    int[] quest = GameData.readInts(stream);
                    // Zero-length rows become null separators again.
                    questEntries.addElement(quest.length == 0 ? null : quest);
                }
                questParams = GameData.readInts(stream);
                byte dynamicCount = stream.readByte();
                dynamicScripts = new int[dynamicCount][][];
                for (int index = 0; index < dynamicCount; index++) {
                    dynamicScripts[index] = GameData.readIntMatrix(stream);
                    if (stream.readBoolean()) {
                        activeScripts.addElement(dynamicScripts[index]);
                    }
                }
            }
            short questSequence = stream.readShort();
            byte shopCount = stream.readByte();
            shopScripts = new int[shopCount][][];
            for (int index = 0; index < shopCount; index++) {
                shopScripts[index] = GameData.readIntMatrix(stream);
            }
            byte offerCount = stream.readByte();
            offerScripts = new int[offerCount][][];
            for (int index = 0; index < offerCount; index++) {
                offerScripts[index] = GameData.readIntMatrix(stream);
            }
            // Episode scripts must be loaded before running headers, since findScript looks them
            // up.
            if (slot == 0 || slot == 1) {
                loadEpisode(episodeNumber);
            }
            if (slot == 0 || slot == 1) {
                byte runningCount = stream.readByte();
                for (int index = 0; index < runningCount; index++) {
                    int[] header = GameData.readInts(stream);
                    int[][] script = findScript(header[0]);
                    // The saved header replaces the fresh one, which restores the step position,
                    // wait and done flag.
                    script[0] = header;
                    activeScripts.addElement(script);
                }
            }
            byte actorCount = stream.readByte();
            for (int index = 0; index < actorCount; index++) {
                // Each actor is registered under its saved id and its level; the one with
                // playerHash becomes the player.
                Character actor = Character.read(stream, slot == 0 || slot == 1 || slot == 3);
                registerSprite(actor, actor.values[4]);
                addToLevel(actor, actor.state[0]);
                if (actor.values[4] == playerHash) {
                    player = actor;
                    player.values[5] = 300;
                    player.updateFrame();
                }
            }
            getActor(randomQuestCharacterHash).sprite.setSequence(questSequence, 1);
            // Slot 2 does not load the saved level.
            if (slot == 0 || slot == 1 || slot == 3) {
                loadLevel(savedLevel);
            }
            stream.close();
            savedState = null;
        } catch (Exception ex) {
            GameScreen.slideDirection = 1;
            GameScreen.screenState = 50;
        }
        cameraTarget = player;
        centerCamera(true);
    }

    /**
     * Only type-1 actors remember their id in values[4], which saveGame filtering and loadGame
     * re-registration read.
     */
    public void registerSprite(Character actor, int id) {
        spriteById.put(new Integer(id), actor);
        if (actor.type == 1) {
            actor.values[4] = id;
        }
    }

    public void unregisterSprite(int id) {
        Character actor = getActor(id);
        spriteById.remove(new Integer(id));
        if (actor.type == 1) {
            actor.values[4] = -1;
        }
    }

    public Character getActor(int id) {
        return (Character) spriteById.get(new Integer(id));
    }

    /**
     * Map drawing offsets: camera position negated, with the HUD band added vertically.
     */
    public int getOffsetX() {
        return -cameraPos[0];
    }

    public int getOffsetY() {
        return -cameraPos[1] + hudOffsetY;
    }

    /**
     * Paints the mode's main layer, with the HUD over map and table, then effects, hero prompt,
     * menu, boxes and softkeys in a fixed order so later layers cover earlier ones.
     */
    public void paint(Graphics graphics) {
        boolean drawHud = false;
        if (mode == 1) {
            activeScreen.paint(graphics);
            drawHud = true;
        } else if (mode == 3) {
            paintCutscene(graphics);
        } else if (mode != 2 || menuState != 1) {
            paintMap(graphics);
            drawHud = true;
        }
        if (drawHud) {
            paintHud(graphics);
        }
        if (noiseActive) {
            // Noise tiles the screen with half-size frames in a 2 by 3 grid, using left and right
            // anchors, and moves to the next frame on each paint.
            graphics.drawImage(flashFrames[flashIndex], 0, 0, 20);
            graphics.drawImage(flashFrames[flashIndex], GameScreen.screenWidth, 0, 24);
            graphics.drawImage(flashFrames[flashIndex], 0, flashFrames[flashIndex].getHeight(), 20);
            graphics.drawImage(flashFrames[flashIndex], GameScreen.screenWidth, flashFrames[flashIndex].getHeight(), 24);
            graphics.drawImage(flashFrames[flashIndex], 0, 2 * flashFrames[flashIndex].getHeight(), 20);
            graphics.drawImage(flashFrames[flashIndex], GameScreen.screenWidth, 2 * flashFrames[flashIndex].getHeight(), 24);
            flashIndex = (flashIndex + 1) % flashFrames.length;
        }
        if (overlayActive) {
            if (backgroundImage != null && foregroundImage != null) {
                baseSprites[28].draw(graphics, 0, hudOffsetY + (GameScreen.screenHeight > 128 ? foregroundImage.height : (short) 0));
            } else {
                baseSprites[28].draw(graphics, 0, 0);
            }
            graphics.setColor(14211288);
            graphics.drawLine(0, bannerLineA, GameScreen.screenWidth, bannerLineA);
            graphics.setColor(12500670);
            graphics.drawLine(0, bannerLineB, GameScreen.screenWidth, bannerLineB);
            // corner brackets of the viewfinder
            int thickness = 3;
            int length = 12;
            int left = 3;
            int top;
            if (foregroundImage != null) {
                top = hudOffsetY + (GameScreen.screenHeight > 128 ? foregroundImage.height : (short) 0) + 3;
            } else {
                top = hudOffsetY + (GameScreen.screenHeight > 128 ? 0 : 0) + 3;
            }
            int right = GameScreen.screenWidth - 3;
            int bottom = GameScreen.screenHeight - GameScreen.hudSprites[0].height - 3;
            graphics.setColor(16777215);
            graphics.fillRect(left, top, length, thickness);
            graphics.fillRect(left, top, thickness, length);
            graphics.fillRect(right - length, top, length, thickness);
            graphics.fillRect(right - thickness, top, thickness, length);
            graphics.fillRect(left, bottom - length, thickness, length);
            graphics.fillRect(left, bottom - thickness, length, thickness);
            graphics.fillRect(right - length, bottom - thickness, length, thickness);
            graphics.fillRect(right - thickness, bottom - length, thickness, length);
        }
        // The hero prompt shows under the same conditions that let update open the menu.
        if (mode == 0 && currentMessage == null && suppressTimer == 0 && (tutorialActive || !isBusy())) {
            heroSprite.draw(graphics, GameScreen.softkeysReversed ? 4 + heroSprite.getWidth() : GameScreen.screenWidth - 1, GameScreen.screenHeight - 1);
        }
        if (mode == 2) {
            paintMenu(graphics);
        }
        if (activeEvent != null) {
            graphics.translate(0, 0);
            activeEvent.render(graphics, getOffsetX(), getOffsetY());
            graphics.translate(0, 0);
        }
        if (GameScreen.cinematicBars) {
            GameScreen.drawCinematicBars(graphics);
        }
        if (sideEvent != null) {
            sideEvent.render(graphics, 0, 0);
        }
        if (popup != null) {
            popup.render(graphics, 0, 0);
        }
        paintSoftkeys(graphics);
    }

    /**
     * Draws sky, tiles and sprites. After each tile row, sprites whose rowAt(1536) is at most that
     * row are drawn, so nearer rows cover farther actors; the rest are drawn at the end.
     */
    public void paintMap(Graphics graphics) {
        if (noiseActive) {
            return;
        }
        int offsetX = getOffsetX();
        int offsetY = getOffsetY();
        int spriteIndex = 0;
        GameScreen.fillClip(graphics, 0);
        if (animatedBackground) {
            if (fitsHeight) {
                graphics.clipRect(0, offsetY, GameScreen.screenWidth, GameScreen.screenHeight);
            }
            // Clouds and sky scroll at a third of the camera's x and an eighth of its y; level 10
            // also drifts half a pixel per frame and wraps.
            int scroll = cameraPos[0] / 3 % skyImage.width;
            if (levelId == 10) {
                skyScroll += 128;
                if (skyScroll > skyImage.width << 8) {
                    skyScroll = 0;
                }
                scroll += skyScroll >> 8;
            }
            int parallaxY = cameraPos[1] / 8;
            GameScreen.drawTiled(graphics, cloudImages[isDaytime() ? 0 : 1], -scroll, hudOffsetY - parallaxY, GameScreen.screenWidth);
            GameScreen.drawTiled(graphics, skyImage, -scroll, hudOffsetY + cloudImages[0].height - parallaxY, GameScreen.screenWidth);
            if (fitsHeight) {
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }
        }
        int markRow = -1;
        int markCol = -1;
        if (GameScreen.debugMode && showTargets) {
            int[] zone = (int[]) this.triggerZones.get(new Integer(randomQuestAreaHash));
            if (zone != null && zone[0] == levelId) {
                markRow = zone[1];
                markCol = zone[2];
            }
        }
        // Draws from the first visible tile to one past the last, clamped to the map.
        int firstRow = Math.max(0, cameraPos[1] / tileSize);
        int firstCol = Math.max(0, cameraPos[0] / tileSize);
        int lastVisibleRow = Math.min(mapHeight - 1, (cameraPos[1] + viewportHeight) / tileSize + 1);
        int lastVisibleCol = Math.min(mapWidth - 1, (cameraPos[0] + GameScreen.screenWidth) / tileSize + 1);
        for (int row = firstRow; row <= lastVisibleRow; row++) {
            for (int col = firstCol; col <= lastVisibleCol; col++) {
                byte tile = tileData[row * mapWidth + col];
                if (tile >= 0) {
                    int sheet = tile / 40;
                    int frame = tile % 40;
                    if (frame < tileSprites[sheet].length) {
                        // Tiles whose sequence info is a multiple of 20 draw the tileset's floor
                        // tile under them first. Tiles are anchored at the bottom centre of their
                        // cell.
                        if (getTileSprite(tile).getSequenceInfo(frame % 40) % 20 == 0) {
                            tileSprites[0][ResourceReader.floorTiles[tilesetId]].draw(graphics, col * tileSize + tileSize / 2 + offsetX, row * tileSize + tileSize + offsetY);
                        }
                        tileSprites[sheet][frame].draw(graphics, col * tileSize + tileSize / 2 + offsetX, row * tileSize + tileSize + offsetY);
                    }
                } else if (animatedBackground) {
                    graphics.setColor(0);
                    graphics.fillRect(col * tileSize + offsetX, row * tileSize + offsetY, tileSize, tileSize);
                }
                if (GameScreen.debugMode && showTargets && row == markRow && col == markCol) {
                    graphics.setColor(16711680);
                    graphics.fillRect(col * tileSize + offsetX, row * tileSize + offsetY, tileSize, tileSize);
                }
            }
            // sprites are depth sorted, so draw those standing on this row
            for (; spriteIndex < visibleSprites.length; spriteIndex++) {
                Character actor = visibleSprites[spriteIndex];
                if (actor.rowAt(1536) > row) {
                    break;
                }
                actor.render(graphics, offsetX, offsetY);
            }
        }
        for (; spriteIndex < visibleSprites.length; spriteIndex++) {
            visibleSprites[spriteIndex].render(graphics, offsetX, offsetY);
        }
    }

    public void paintSoftkeys(Graphics graphics) {
        GameScreen.drawSoftkeys(graphics, hudFlags);
    }

    /**
     * Draws the 20 px ticker bar above messageY in a 128 px centred band, with the text clipped
     * and offset by messageX.
     */
    public void paintMessage(Graphics graphics) {
        int left = (GameScreen.screenWidth - 128) / 2;
        int top = messageY - 20;
        graphics.setColor(6262644);
        graphics.fillRect(left, top, 128, 20);
        graphics.setColor(2829099);
        graphics.fillRect(0, messageY - 20, left, messageY - 20);
        graphics.fillRect(GameScreen.screenWidth - left, messageY - 20, left, messageY - 20);
        GameScreen.clipTo(graphics, left, top, 128, 152);
        BitmapFontCache.drawString(2, graphics, currentMessage, left + (messageX >> 8) + 2, top + 10, 6);
        GameScreen.resetClip(graphics);
        dialogBubble.draw(graphics, GameScreen.screenWidth / 2, messageY);
    }

    /**
     * Draws a bordered box sized from its lines when width or height is -1, anchored by MIDP
     * anchor bits and clamped 3 px inside the screen. It has an optional tail, left portrait image
     * and scroll arrows.
     */
    public static void drawTextBox(Graphics graphics, int x, int y, int width, int height, String[] lines, int maxLines, int firstLine, int anchor, int tailPos,
            int tailSide, boolean drawContent, int portrait) {
        // The widest line is picked by character count, not pixels, then measured for the width.
        int longest = lines[0].length();
        int longestIndex = 0;
        for (int index = 0; index < lines.length; index++) {
            if (lines[index].length() > longest) {
                longest = lines[index].length();
                longestIndex = index;
            }
        }
        if (width == -1) {
            width = BitmapFontCache.stringWidth(0, lines[longestIndex]) + 10;
        }
        if (height == -1) {
            height = Math.min(lines.length, maxLines) * BitmapFontCache.lineHeights[0] + 10;
        }
        // Bit 8 right-aligns and 1 centres horizontally; bits 0x60 place the box above y and 2
        // centres it vertically.
        if ((anchor & 8) > 0) {
            x -= width;
        } else if ((anchor & 1) > 0) {
            x -= width / 2;
        }
        if ((anchor & 0x60) > 0) {
            y -= height;
        } else if ((anchor & 2) > 0) {
            y -= height / 2;
        }
        if (x < 0) {
            x = 3;
        } else if (x + width > GameScreen.screenWidth) {
            x = GameScreen.screenWidth - 3 - width;
        }
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(15132390);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        if (drawContent && tailPos != -1) {
            // The tail stays at least margin px from the box ends. With x 10, width 100 and margin
            // 8, a tail at 5 moves to 18.
            int margin = Math.min(height / 2, arrowImages[0].height / 2 + 2);
            if (tailSide == 4) {
                tailPos = Math.min(x + width - margin, Math.max(x + margin, tailPos));
                arrowImages[0].drawAnchored(graphics, tailPos, y + height - 2, 17);
            } else if (tailSide == 0) {
                tailPos = Math.min(x + width - margin, Math.max(x + margin, tailPos));
                arrowImages[1].drawAnchored(graphics, tailPos, y + 2, 33);
            } else if (tailSide == 6) {
                tailPos = Math.min(y + height - margin, Math.max(y + margin, tailPos));
                arrowImages[2].drawAnchored(graphics, x + 2, tailPos, 10);
            } else if (tailSide == 2) {
                tailPos = Math.min(y + height - margin, Math.max(y + margin, tailPos));
                arrowImages[3].drawAnchored(graphics, x + width - 2, tailPos, 6);
            }
        }
        if (drawContent) {
            if (portrait != -1 && selectorImages != null) {
                selectorImages[portrait].drawAnchored(graphics, 2, GameScreen.screenHeight - 2, 36);
            }
            int lineY = y + 5;
            int drawn = 0;
            // Shows up to maxLines lines from firstLine, centred without a portrait or
            // left-aligned after it.
            for (int index = firstLine; drawn < maxLines && index < lines.length; index++, drawn++) {
                short portraitWidth;
                if (selectorImages != null) {
                    portraitWidth = selectorImages[0].width;
                } else {
                    portraitWidth = 0;
                }
                BitmapFontCache.drawString(0, graphics, lines[index], x + (portrait == -1 ? width / 2 : portraitWidth + 5), lineY, portrait == -1 ? 17 : 20);
                lineY += BitmapFontCache.lineHeights[0];
            }
        }
        // Scroll arrows appear only on boxes without a tail, and only on the ends that have hidden
        // lines.
        if (drawContent && tailPos == -1 && maxLines < lines.length) {
            if (firstLine > 0) {
                scrollArrows[0].drawAnchored(graphics, GameScreen.screenWidth / 2, y - 2, 33);
            }
            if (firstLine + maxLines < lines.length) {
                scrollArrows[1].drawAnchored(graphics, GameScreen.screenWidth / 2, y + height + 2, 17);
            }
        }
    }

    /**
     * Draws the top band, the money count, the ambient icon, and the action icon while a target is
     * faced or the table arrow, then the ticker if a message is active.
     */
    public void paintHud(Graphics graphics) {
        if (backgroundImage != null) {
            backgroundImage.draw(graphics, 0, 0);
        } else {
            graphics.setColor(24109);
            graphics.fillRect(0, 0, GameScreen.screenWidth, 0);
        }
        if (GameScreen.screenHeight > 128 && foregroundImage != null) {
            foregroundImage.drawAnchored(graphics, GameScreen.screenWidth, hudOffsetY, 24);
        }
        drawNumber(graphics, hudDigits, false, -2, new StringBuffer().append("$").append(GameScreen.formatThousands(displayMoney)).toString(), GameScreen.screenWidth / 6, 0, 20);
        ambientSprite.draw(graphics, 0, 0);
        if (activeScreen == null) {
            if (facingTile != null && facingTile[2] != -1 || facingActor != null && facingActor.type == 1 && facingActor.routes[0] != null) {
                actionIcon.draw(graphics, GameScreen.screenWidth, 0);
            }
        } else {
            nextArrowImage.drawAnchored(graphics, GameScreen.screenWidth - 3, 3, 24);
        }
        if (currentMessage != null) {
            paintMessage(graphics);
        }
    }

    /**
     * Draws digits 0 to 9 from glyphs 0 to 9, a comma from glyph 11 and any other character from
     * glyph 10. Each advance is the glyph width plus spacing, with '1' at half width when
     * narrowOne.
     */
    public static void drawNumber(Graphics graphics, ImageRegion[] digits, boolean narrowOne, int spacing, String text, int x, int y, int anchor) {
        if ((anchor & 1) > 0) {
            x -= numberWidth(digits, text, narrowOne) / 2;
        } else if ((anchor & 8) > 0) {
            x -= numberWidth(digits, text, narrowOne);
        }
        if ((anchor & 2) > 0) {
            y -= digits[0].height / 2;
        }
        int drawX = x;
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            int glyph;
            if (ch >= '0' && ch <= '9') {
                glyph = ch - 48;
            } else if (ch == ',') {
                glyph = 11;
            } else {
                glyph = 10;
            }
            digits[glyph].draw(graphics, drawX, y);
            int advance;
            if (glyph == 1 && narrowOne) {
                advance = drawX + digits[glyph].width / 2;
            } else {
                advance = drawX + digits[glyph].width;
            }
            drawX = advance + spacing;
        }
    }

    /**
     * Adds glyph widths for digit strings; drawNumber uses it to centre or right-align text.
     */
    public static int numberWidth(ImageRegion[] digits, String text, boolean narrowOne) {
        int width = 0;
        for (int index = 0; index < text.length(); index++) {
            int digit = text.charAt(index) - 48;
            width += digit == 1 && narrowOne ? digits[digit].width / 2 : digits[digit].width;
        }
        return width;
    }

    public void queueMessage(String text) {
        messageQueue.addElement(text);
    }

    /**
     * Counts thresholds already reached. With thresholds {100, 1000}, earnings 500 give rank 1 and
     * 1000 give 2; the rank picks string 107 + rank.
     */
    public int getRank() {
        int rank = 0;
        for (int index = 0; index < ResourceReader.rankThresholds.length && cumulativeEarnings >= ResourceReader.rankThresholds[index]; index++) {
            rank++;
        }
        return rank;
    }

    public String getRankName() {
        return GameScreen.getString(107 + getRank());
    }

    /**
     * Returns -1 at the top rank, else the earnings still needed for the next threshold.
     */
    public int experienceToNextRank() {
        int rank = getRank();
        if (rank == ResourceReader.rankThresholds.length) {
            return -1;
        }
        return ResourceReader.rankThresholds[rank] - cumulativeEarnings;
    }

    /**
     * Opens the pause menu on tab 0, centred on the 152 px panel. It slides up from the bottom
     * unless instant, in which case it opens at once.
     */
    public void openMenu(boolean instant) {
        menuTargetY = (GameScreen.screenHeight - 152) / 2;
        if (instant) {
            menuY = menuTargetY;
        } else {
            menuY = GameScreen.screenHeight - menuPanel.getHeight();
        }
        buildTravelMenu();
        showMenuPage(0);
        GameScreen.runCommand(1);
        GameScreen.pendingKey = -1;
        if (instant) {
            menuState = 1;
        } else {
            menuState = 0;
        }
        mode = 2;
    }

    /**
     * Lists travel rows of 4 bytes {level, row, col, label}, skipping demo-locked levels. itemIds
     * keeps the row index so the filtered menu still maps back to its row.
     */
    public void buildTravelMenu() {
        Vector labels = new Vector();
        Vector indices = new Vector();
        for (int index = 0; index < ResourceReader.travelDestinations.length; index += 4) {
            int destination = ResourceReader.travelDestinations[index];
            if (!DemoScreen.isDemoEnabled() || GameScreen.indexOfByte(ResourceReader.statsData, destination) != -1) {
                int labelId = ResourceReader.travelDestinations[index + 3];
                // From episode 7 on, label 156 shows as 157.
                if (labelId == 156 && episodeNumber >= 7) {
                    labelId = 157;
                }
                labels.addElement(GameScreen.getString(labelId));
                indices.addElement(new Integer(index / 4));
            }
        }
        travelMenu = new Menu(GameScreen.getString(59), GameScreen.toStringArray(labels), 0, false);
        travelMenu.itemIds = GameScreen.toIntArray(indices);
    }

    /**
     * Leaves the menu for the map and drops the per-open menus, so openMenu rebuilds them next
     * time.
     */
    public void closeMenu() {
        GameScreen.clearInput();
        menuItems = null;
        currentMenu = null;
        travelMenu = null;
        centerCamera(true);
        GameScreen.runCommandWithArgs(3, new int[] { 1 });
        mode = 0;
    }

    /**
     * Fills a tab: 0 main menu, 1 quests, 2 travel, 3 items, 4 earnings and totals, 5
     * achievements. Its hint appears if the panel is already open.
     */
    public void showMenuPage(int page) {
        currentMenu = null;
        menuPage = page;
        switch (menuPage) {
            case 0:
                setMenu(GameScreen.mainMenu, false, 0);
                break;
            case 1: {
                Vector lines = new Vector();
                if (questEntries.size() == 0) {
                    lines.addElement(GameScreen.getString(62));
                } else {
                    Enumeration questEnum = questEntries.elements();
                    while (questEnum.hasMoreElements()) {
                        int[] quest = (int[]) questEnum.nextElement();
                        if (quest == null) {
                            addWrapped(lines, "");
                            continue;
                        }
                        // The first character marks quests by their done flag quest[2].
                        String marker = quest[2] == 0 ? "}" : "[";
                        String line;
                        if (quest[1] == -1) {
                            line = new StringBuffer().append(marker).append(" ").append(GameScreen.formatString(858, new String[] { getItemName(14) })).toString();
                        } else if (quest[1] == -2) {
                            line = new StringBuffer().append(marker).append(" ").append(GameScreen.formatString(859, new String[] { getItemName(14) })).toString();
                        } else {
                            line = new StringBuffer().append(marker).append(" ").append(GameScreen.getString(quest[1])).toString();
                        }
                        addWrapped(lines, line);
                    }
                }
                showTextMenu(GameScreen.getString(57), GameScreen.toStringArray(lines));
                break;
            }
            case 2:
                if (travelLocked) {
                    showTextMenu(GameScreen.getString(59), new String[] { GameScreen.getString(66) });
                    break;
                }
                setMenu(travelMenu, false, 0);
                break;
            case 3: {
                Vector lines = new Vector();
                boolean hasItems = false;
                for (int index = 0; index < statCounts.length; index++) {
                    if (statCounts[index] > 0) {
                        hasItems = true;
                        addWrapped(lines, new StringBuffer().append("{ ").append(getItemName(index)).toString());
                    }
                }
                if (!hasItems) {
                    addWrapped(lines, GameScreen.getString(60));
                }
                showTextMenu(GameScreen.getString(55), GameScreen.toStringArray(lines));
                break;
            }
            case 4: {
                Vector lines = new Vector();
                addWrapped(lines, new StringBuffer().append(GameScreen.getString(61)).append(": ").append(GameScreen.formatThousands(cumulativeEarnings)).toString());
                addWrapped(lines, new StringBuffer().append(GameScreen.getString(63)).append(": ").append(getRankName()).toString());
                int remaining = experienceToNextRank();
                addWrapped(lines,
                        new StringBuffer().append(GameScreen.getString(64)).append(": ")
                                .append(remaining == -1 ? GameScreen.getString(65) : GameScreen.formatThousands(remaining)).toString());
                for (int index = 0; index < 8; index++) {
                    addWrapped(lines, new StringBuffer().append(getTotalName(index)).append(": $").append(GameScreen.formatThousands(winLossTotals[index])).toString());
                }
                showTextMenu(GameScreen.getString(56), GameScreen.toStringArray(lines));
                break;
            }
            case 5: {
                Vector lines = new Vector();
                addWrapped(lines, GameScreen.getString(67));
                // Achievements are listed in id order, with a blank line and a heading before ids
                // 14, 22 and 29.
                for (int index = 0; index < 38; index++) {
                    if (index == 14) {
                        addWrapped(lines, "");
                        addWrapped(lines, GameScreen.getString(40).toUpperCase());
                    } else if (index == 22) {
                        addWrapped(lines, "");
                        addWrapped(lines, GameScreen.getString(41).toUpperCase());
                    } else if (index == 29) {
                        addWrapped(lines, "");
                        addWrapped(lines, GameScreen.getString(42).toUpperCase());
                    }
                    addWrapped(lines,
                            new StringBuffer().append(unlockedFlags[index] ? "[" : "}").append(" ").append(getAchievementName(index)).toString());
                }
                showTextMenu(GameScreen.getString(58), GameScreen.toStringArray(lines));
                break;
            }
            default:
                break;
        }
        if (menuState == 1) {
            showPageHint();
        }
    }

    public void showTextPage(String title, String text) {
        Vector lines = new Vector();
        addWrapped(lines, text);
        showTextMenu(title, GameScreen.toStringArray(lines));
    }

    public void showTextMenu(String title, String[] lines) {
        setMenu(GameScreen.createMenu(title, lines), true, 0);
    }

    /**
     * keepParent links the new menu back to the current one for menuBack; selection -1 leaves the
     * selection as it is.
     */
    public void setMenu(Menu menu, boolean keepParent, int selection) {
        if (keepParent) {
            menu.parent = this.currentMenu;
        }
        this.currentMenu = menu;
        if (selection != -1) {
            this.currentMenu.setSelected(selection);
        }
    }

    public void addWrapped(Vector lines, String text) {
        // Wraps to the panel width of 156 px minus the scrollbar image width.
        String[] wrapped = GameScreen.wrapText(text, 156 - panelImages[0].width, 2);
        for (int index = 0; index < wrapped.length; index++) {
            lines.addElement(wrapped[index]);
        }
    }

    public void showPageHint() {
        switch (menuPage) {
            case 0:
                showHint(5);
                break;
            case 1:
                showHint(1);
                break;
            case 2:
                showHint(4);
                break;
            case 3:
                showHint(0);
                break;
            case 4:
                showHint(2);
                break;
            case 5:
                showHint(3);
                break;
            default:
                break;
        }
    }

    /**
     * While the panel is open, key 128 goes back or starts closing, keys 4 and 8 cycle tabs 0 to
     * 5, and action selects. While it slides, the gap halves each frame and snaps within 6 px.
     */
    public void updateMenu() {
        if (menuState != 0 && menuState != 2) {
            if (GameScreen.isKeyPressed(128)) {
                // On tab 0, back inside a submenu (mode not 0) returns one level; otherwise the
                // panel slides out.
                if (menuPage == 0 && currentMenu.mode != 0) {
                    menuBack();
                } else {
                    menuTargetY = GameScreen.screenHeight - menuPanel.getHeight();
                    centerCamera(true);
                    menuState = 2;
                    // Closing the menu ends the tutorial and releases its waiting script.
                    if (tutorialActive) {
                        tutorialActive = false;
                        inputLocked = false;
                        heroSprite.setSequence(7, 1);
                        menuScript[5] = -1;
                        menuScript = null;
                    }
                }
            } else if (GameScreen.isKeyRepeated(4)) {
                int page = menuPage - 1;
                if (page < 0) {
                    page = 5;
                }
                showMenuPage(page);
            } else if (GameScreen.isKeyRepeated(8)) {
                int page = menuPage + 1;
                if (page > 5) {
                    page = 0;
                }
                showMenuPage(page);
            } else if (GameScreen.wasActionPressed()) {
                selectMenuItem();
            }
            if (currentMenu != null) {
                currentMenu.update();
                // Softkey bits are 1 for read-only menus (mode 2), except for the upsell page,
                // which gets 3.
                if (currentMenu.mode == 2 && (GameScreen.upsellMode == 0 || !GameScreen.getString(916).equals(currentMenu.title) || GameScreen.upsellMode != 2 || GameScreen.promoLink == null)) {
                    hudFlags |= 1;
                } else {
                    hudFlags |= 3;
                }
            }
        } else {
            menuY += (menuTargetY - menuY) / 2;
            if (Math.abs(menuY - menuTargetY) < 6) {
                menuY = menuTargetY;
                if (menuState == 0) {
                    GameScreen.clearInput();
                    menuState = 1;
                    showPageHint();
                } else {
                    closeMenu();
                }
            }
        }
    }

    /**
     * HH:MM from Calendar fields 11 (HOUR_OF_DAY) and 12 (MINUTE), each padded to two characters.
     */
    public String getClockText() {
        return new StringBuffer().append(GameScreen.padLeft(new StringBuffer().append("").append(clock.get(11)).toString(), 2))
                .append(":").append(GameScreen.padLeft(new StringBuffer().append("").append(clock.get(12)).toString(), 2)).toString();
    }

    /**
     * Acts on the selected entry, matched by its localized label or by which menu is open. Save,
     * quit, new game and mode choices are refused with a message while the tutorial runs.
     */
    public void selectMenuItem() {
        if (currentMenu == null) {
            return;
        }
        String selected = currentMenu.items[currentMenu.selected];
        if (DemoScreen.isDemoEnabled() && selected.equals((String) DemoScreen.getItem(0))) {
            DemoScreen.setItem(0, null);
        }
        if (GameScreen.upsellMode != 0) {
            if (currentMenu == GameScreen.promoMenu) {
                if (selected.equals(GameScreen.getString(14))) {
                    GameScreen.openPromo(GameScreen.promoLink);
                } else {
                    menuBack();
                }
            } else if (selected.equals(GameScreen.getString(916))) {
                showTextPage(GameScreen.getString(916), GameScreen.getString(917));
            } else if (GameScreen.getString(916).equals(currentMenu.title) && GameScreen.upsellMode == 2 && GameScreen.promoLink != null) {
                setMenu(GameScreen.promoMenu, true, 1);
            }
        }
        if (currentMenu == GameScreen.mainMenu) {
            if (GameScreen.getString(9).equals(selected)) {
                setMenu(GameScreen.exitMenu, true, 1);
            } else if (GameScreen.getString(8).equals(selected)) {
                showTextPage(GameScreen.getString(8), GameScreen.formatString(24, new String[] { GameScreen.getString(1), GameScreen.getAppSetting("MIDlet-Version") }));
            } else if (GameScreen.getString(7).equals(selected)) {
                setMenu(GameScreen.helpMenu, true, 0);
            } else if (GameScreen.getString(6).equals(selected)) {
                GameScreen.refreshOptions();
                setMenu(GameScreen.optionsMenu, true, 0);
            } else if (GameScreen.getString(4).equals(selected)) {
                if (tutorialActive) {
                    showMessage(GameScreen.getString(21));
                } else {
                    setMenu(GameScreen.saveMenu, true, 1);
                }
            } else if (GameScreen.getString(5).equals(selected)) {
                if (tutorialActive) {
                    showMessage(GameScreen.getString(21));
                } else {
                    setMenu(GameScreen.quitMenu, true, 1);
                }
            } else if (GameScreen.getString(3).equals(selected)) {
                if (tutorialActive) {
                    showMessage(GameScreen.getString(21));
                } else {
                    setMenu(GameScreen.newGameMenu, true, 1);
                }
            } else if (GameScreen.getString(10).equals(selected)) {
                if (tutorialActive) {
                    showMessage(GameScreen.getString(21));
                } else {
                    setMenu(GameScreen.modeMenu, true, 0);
                }
            }
        } else if (currentMenu == GameScreen.optionsMenu) {
            if (GameScreen.getString(43).equals(selected)) {
                // Sound and vibration exclude each other: turning one on turns the other off and
                // relabels it. This expects the vibration entry directly below the sound entry.
                currentMenu.replaceSelected(GameScreen.getString(44));
                GameScreen.soundOn = false;
            } else if (GameScreen.getString(44).equals(selected)) {
                currentMenu.replaceSelected(GameScreen.getString(43));
                GameScreen.soundOn = true;
                GameScreen.runCommandWithArgs(3, new int[] { 8 });
                if (GameScreen.vibrate) {
                    currentMenu.setItem(GameScreen.getString(46), currentMenu.selected + 1);
                    GameScreen.vibrate = false;
                }
            } else if (GameScreen.getString(45).equals(selected)) {
                currentMenu.replaceSelected(GameScreen.getString(46));
                GameScreen.vibrate = false;
            } else if (GameScreen.getString(46).equals(selected)) {
                if (GameScreen.soundOn) {
                    GameScreen.runCommand(1);
                    currentMenu.setItem(GameScreen.getString(44), currentMenu.selected - 1);
                    GameScreen.soundOn = false;
                }
                currentMenu.replaceSelected(GameScreen.getString(45));
                GameScreen.vibrate = true;
                GameScreen.vibrateFor(200, false);
            }
        } else if (currentMenu == GameScreen.exitMenu) {
            if (GameScreen.getString(14).equals(selected)) {
                if (DemoScreen.isDemoEnabled()) {
                    DemoScreen.showDemoLimit(4);
                } else {
                    GameScreen.exitGame();
                }
            } else {
                menuBack();
            }
        } else if (currentMenu == GameScreen.saveMenu) {
            if (GameScreen.getString(14).equals(selected)) {
                saveGame(0);
            }
            menuBack();
        } else if (currentMenu == GameScreen.quitMenu) {
            if (GameScreen.getString(14).equals(selected)) {
                GameScreen.slideDirection = -1;
                GameScreen.screenState = 50;
            } else {
                menuBack();
            }
        } else if (currentMenu == GameScreen.newGameMenu) {
            if (GameScreen.getString(14).equals(selected)) {
                GameView.clearRecords();
                GameScreen.slideDirection = 1;
                GameScreen.screenState = 50;
            } else {
                menuBack();
            }
        } else if (currentMenu == GameScreen.helpMenu) {
            String title = null;
            Vector lines = new Vector();
            if (GameScreen.getString(25).equals(selected)) {
                title = selected;
                addWrapped(lines, GameScreen.getString(26));
            } else if (GameScreen.getString(27).equals(selected)) {
                title = selected;
                addWrapped(lines,
                        GameScreen.formatString(28,
                                new String[] { GameScreen.getString(39), new StringBuffer().append(GameScreen.getVersionLabel()).append("/").append(GameScreen.getLeftSoftLabel()).toString(),
                                        GameScreen.getRightSoftLabel(), "0", "*" }));
            } else if (GameScreen.getString(29).equals(selected)) {
                title = selected;
                addWrapped(lines, GameScreen.formatString(30, new String[] { "*", "0" }));
            } else if (GameScreen.getString(31).equals(selected)) {
                setMenu(GameScreen.controlsMenu, true, 0);
            }
            if (title != null) {
                showTextMenu(title, GameScreen.toStringArray(lines));
            }
        } else if (currentMenu == GameScreen.controlsMenu) {
            Vector lines = new Vector();
            if (currentMenu.selected == 0) {
                addWrapped(lines, GameScreen.getString(340));
                addWrapped(lines, "\n");
                addWrapped(lines, GameScreen.getString(341));
                addWrapped(lines, "\n");
                addWrapped(lines,
                        GameScreen.formatString(342,
                                new String[] { GameScreen.getString(50), GameScreen.getString(49), GameScreen.getString(48), GameScreen.getString(47),
                                        new StringBuffer().append(GameScreen.getVersionLabel()).append("/").append(GameScreen.getLeftSoftLabel()).toString() }));
                addWrapped(lines, "\n");
                addWrapped(lines, GameScreen.getString(355));
                addWrapped(lines, "\n");
                addWrapped(lines, GameScreen.getString(356));
                addWrapped(lines, "\n");
                addWrapped(lines, GameScreen.formatString(357, new String[] { new StringBuffer().append(GameScreen.getVersionLabel()).append("/").append(GameScreen.getLeftSoftLabel()).toString() }));
            } else if (currentMenu.selected == 1) {
                addWrapped(lines, GameScreen.getString(328));
                addWrapped(lines, "\n");
                addWrapped(lines, GameScreen.getString(329));
                addWrapped(lines, "\n");
                addWrapped(lines, GameScreen.getString(330));
                addWrapped(lines, "\n");
                addWrapped(lines, GameScreen.formatString(331, new String[] { GameScreen.getVersionLabel(), "#", GameScreen.getLeftSoftLabel() }));
                addWrapped(lines, "\n");
                addWrapped(lines, GameScreen.formatString(332, new String[] { GameScreen.getString(49) }));
                addWrapped(lines, "\n");
                addWrapped(lines, GameScreen.getString(351));
                addWrapped(lines, "\n");
                addWrapped(lines, GameScreen.getString(352));
                addWrapped(lines, "\n");
                addWrapped(lines, GameScreen.formatString(357, new String[] { new StringBuffer().append(GameScreen.getVersionLabel()).append("/").append(GameScreen.getLeftSoftLabel()).toString() }));
            } else {
                addWrapped(lines, GameScreen.getString(336));
                addWrapped(lines, "\n");
                addWrapped(lines, GameScreen.getString(337));
                addWrapped(lines, "\n");
                addWrapped(lines, GameScreen.getString(338));
                addWrapped(lines, "\n");
                addWrapped(lines, GameScreen.formatString(339, new String[] { GameScreen.getVersionLabel(), "#", GameScreen.getLeftSoftLabel() }));
                addWrapped(lines, "\n");
                addWrapped(lines, GameScreen.getString(353));
                addWrapped(lines, "\n");
                addWrapped(lines, GameScreen.getString(354));
                addWrapped(lines, "\n");
                addWrapped(lines, GameScreen.formatString(357, new String[] { new StringBuffer().append(GameScreen.getVersionLabel()).append("/").append(GameScreen.getLeftSoftLabel()).toString() }));
            }
            showTextMenu(selected, GameScreen.toStringArray(lines));
        } else if (currentMenu == travelMenu) {
            // Travel warps the player to the destination tile facing direction 4, then closes the
            // menu.
            int destinationIndex = currentMenu.itemIds[currentMenu.selected];
            int level = ResourceReader.travelDestinations[4 * destinationIndex];
            int row = ResourceReader.travelDestinations[4 * destinationIndex + 1];
            int col = ResourceReader.travelDestinations[4 * destinationIndex + 2];
            GameScreen.resetChoices();
            placeSpriteAt(-1, -1, -1, -1, level, row, col, 4, true);
            closeMenu();
            GameScreen.finishTransition(false);
        } else if (currentMenu == GameScreen.modeMenu) {
            if (DemoScreen.isDemoEnabled()) {
                showMessage(GameScreen.getString(907));
            } else {
                GameScreen.resetChoices();
                // Autosaves, then records the chosen table in lastMenuIndex so the next
                // constructor opens it directly.
                saveGame(1);
                GameScreen.slideDirection = -1;
                GameScreen.lastMenuIndex = currentMenu.selected;
                GameScreen.screenState = 50;
                GameScreen.resetScreen();
            }
        }
    }

    /**
     * Leaving options saves them to record 0; a top-level menu without a parent stays put.
     */
    public void menuBack() {
        if (currentMenu == GameScreen.optionsMenu) {
            GameScreen.saveRecord(0);
        }
        if (currentMenu.parent != null) {
            setMenu(currentMenu.parent, false, -1);
        }
    }

    /**
     * Draws the menu panel: a header with clock and status icons, six tabs, a title, visible items
     * with highlight, and a scrollbar when items overflow.
     */
    public void paintMenu(Graphics graphics) {
        int left = (GameScreen.screenWidth - 164) / 2;
        int rowHeight = BitmapFontCache.lineHeights[2] + 0;
        graphics.setColor(2829099);
        int shadeTop = menuY - 82;
        graphics.fillRect(0, shadeTop, GameScreen.screenWidth, GameScreen.screenHeight - shadeTop);
        graphics.setColor(6262644);
        graphics.fillRect(left, menuY, 164, 152);
        graphics.setColor(3881787);
        graphics.fillRect(left, menuY, 164, rowHeight);
        BitmapFontCache.drawString(3, graphics, getClockText(), left + 7, menuY + rowHeight / 2 - 1, 6);
        int iconX = left + 164 - GameScreen.scaled(7) - 3 * coinDigits[0].width;
        int iconY = menuY + rowHeight / 2;
        // Sound on skips icon 2 after drawing 1, sound off skips icon 1 after drawing 0; of the
        // four icons, three are drawn.
        for (int index = 0; index < coinDigits.length; index++) {
            coinDigits[index].drawAnchored(graphics, iconX, iconY, 6);
            if (GameScreen.soundOn && index == 1 || !GameScreen.soundOn && index == 0) {
                index++;
            }
            iconX += coinDigits[0].width;
        }
        int tabX = left + 4 + panelImages[0].width;
        int tabY = menuY + rowHeight;
        panelImages[2].drawAnchored(graphics, left + 2, tabY + fontImages[0].height / 2, 6);
        for (int tab = 0; tab < 6; tab++) {
            // The selected tab uses glyph column tab, the others tab + 6.
            fontImages[tab == menuPage ? tab : tab + 6].draw(graphics, tabX, tabY);
            tabX += fontImages[0].width;
        }
        panelImages[3].drawAnchored(graphics, tabX + 2, tabY + fontImages[0].height / 2, 6);
        int textX = left + 3;
        int titleY = tabY + fontImages[0].height;
        graphics.drawLine(left, titleY, left + 164, titleY);
        graphics.drawLine(left, titleY + rowHeight, left + 164, titleY + rowHeight);
        BitmapFontCache.drawString(2, graphics, currentMenu.title, textX, titleY, 20);
        int lineY = titleY + rowHeight;
        int itemIndex = currentMenu.scrollOffset;
        int drawn = 0;
        for (; itemIndex < currentMenu.getItemCount() && drawn < Menu.visibleCount; itemIndex++, drawn++) {
            String item = currentMenu.items[itemIndex];
            if (currentMenu.mode != 2 && itemIndex == currentMenu.selected) {
                if (GameScreen.upsellMode != 0 && item.equals(GameScreen.getString(916))) {
                    graphics.setColor(1973790);
                } else {
                    graphics.setColor(3881787);
                }
                if (currentMenu.getItemCount() > Menu.visibleCount) {
                    graphics.fillRect(left, lineY + 1, 162 - panelImages[0].width, rowHeight);
                } else {
                    graphics.fillRect(left, lineY + 1, 164, rowHeight);
                }
                BitmapFontCache.drawString(3, graphics, currentMenu.items[itemIndex], textX, lineY, 20);
            } else if (GameScreen.upsellMode != 0 && item.equals(GameScreen.getString(916))) {
                // blinking entry
                if (scrollTick++ > 5) {
                    BitmapFontCache.drawString(2, graphics, item, textX, lineY, 20);
                }
                if (scrollTick > 10) {
                    scrollTick = 0;
                }
            } else {
                BitmapFontCache.drawString(2, graphics, item, textX, lineY, 20);
            }
            lineY += rowHeight;
        }
        if (currentMenu.getItemCount() > Menu.visibleCount) {
            int barTop = menuY + fontImages[0].height + 2 * rowHeight + 2;
            panelImages[0].drawAnchored(graphics, left + 164 - 1, barTop, 24);
            panelImages[1].drawAnchored(graphics, left + 164 - 1, menuY + 152 - 2, 40);
            graphics.setColor(3881787);
            int trackTop = barTop + (panelImages[0].height + 2);
            int trackBottom = menuY + 152 - 2 - panelImages[1].height - 2;
            int trackX = left + 164 - 1 - panelImages[0].width;
            int trackLength = trackBottom - trackTop;
            // With a 90 px track, 20 items and 11 visible, the thumb is 90 / 10 = 9 px. A scroll
            // offset of 3 gives 33 percent, placing it 29 px down; the last offset puts it at the
            // bottom.
            int thumbLength = (trackBottom - trackTop) / (currentMenu.getItemCount() - Menu.visibleCount + 1);
            int percent = 100 * currentMenu.scrollOffset / (currentMenu.getItemCount() - Menu.visibleCount);
            int thumbY;
            if (currentMenu.scrollOffset == currentMenu.getItemCount() - Menu.visibleCount) {
                thumbY = trackBottom - thumbLength;
            } else {
                thumbY = trackTop + percent * trackLength / 100;
            }
            graphics.fillRect(trackX, thumbY, panelImages[0].width, thumbLength == 0 ? 1 : thumbLength);
        }
        menuPanel.draw(graphics, GameScreen.screenWidth / 2, menuY);
        if (menuState == 1) {
            nextArrowImage.drawAnchored(graphics, GameScreen.screenWidth - 3, 3, 24);
        }
    }

    /**
     * Builds four half-screen noise images in 2 by 2 px cells: for each cell a random pick of 0 to
     * 2 chooses one of two grey fills or leaves it black.
     */
    public void createNoiseFrames() {
        int frameWidth = GameScreen.screenWidth / 2;
        int frameHeight = GameScreen.screenHeight / 2;
        flashFrames = new Image[4];
        for (int frame = 0; frame < flashFrames.length; frame++) {
            Image image = Image.createImage(frameWidth, frameHeight);
            Graphics graphics = image.getGraphics();
            GameScreen.fillClip(graphics, 0);
            for (int y = 0; y < image.getHeight(); y += 2) {
                for (int x = 0; x < image.getWidth(); x += 2) {
                    int shade = GameScreen.randomBelow(3);
                    if (shade == 0) {
                        graphics.setColor(10131865);
                        graphics.fillRect(x, y, 2, 2);
                    } else if (shade == 1) {
                        graphics.setColor(14540253);
                        graphics.fillRect(x, y, 2, 2);
                    }
                }
            }
            flashFrames[frame] = image;
        }
    }

    /**
     * cutsceneLineMax is the fade length in frames for each new panel.
     */
    public void startCutscene() {
        cutsceneIndex = 0;
        cutsceneLine = 0;
        cutsceneTimer = 0;
        cutsceneLineMax = 15;
        mode = 3;
    }

    public void endCutscene() {
        cutsceneImages = null;
        cutsceneTitles = null;
        cutsceneLines = (String[][]) null;
        cutsceneScript[5] = -1;
        cutsceneScript = null;
        GameScreen.lockControls(false);
        mode = 0;
    }

    public void updateCutscene() {
        // Action or the timer first finishes the current fade, then reveals the next panel with a
        // 100-frame timer. One more step after the last panel ends the cutscene.
        if (GameScreen.wasActionPressed() || --cutsceneTimer <= 0) {
            if (cutsceneLine < cutsceneLineMax) {
                cutsceneLine = cutsceneLineMax;
            } else {
                cutsceneIndex++;
                if (cutsceneIndex <= cutsceneImages.length) {
                    cutsceneLine = 0;
                    cutsceneTimer = 100;
                } else {
                    endCutscene();
                }
            }
        }
        if (cutsceneLine < cutsceneLineMax) {
            cutsceneLine++;
        }
        hudFlags |= 2;
    }

    /**
     * Stacks the revealed panels from the top with their captions; the newest is covered by a
     * rectangle whose alpha blendColor derives from cutsceneLine over cutsceneLineMax.
     */
    public void paintCutscene(Graphics graphics) {
        GameScreen.fillClip(graphics, 0);
        int imageY = 0;
        for (int index = 0; index < cutsceneIndex; index++) {
            cutsceneImages[index].draw(graphics, 0, imageY);
            if (cutsceneTitles[index] != null) {
                drawTextBox(graphics, 0, imageY, -1, -1, cutsceneLines[index], cutsceneLines.length, 0, 20, -1, -1, true, -1);
            }
            if (index == cutsceneIndex - 1) {
                GameScreen.fillAlphaRect(graphics, GameScreen.blendColor(255, 0, cutsceneLine, cutsceneLineMax) << 24, 0, imageY, GameScreen.screenWidth,
                        cutsceneImages[index].height);
            }
            imageY += cutsceneImages[index].height;
        }
    }
}
