/*
 * Models one on-screen game object whose behaviour depends on its numeric type: a walking figure
 * that can follow tile paths, cards and chip stacks that glide to a target, speech bubbles that
 * grow and scroll, and table props. Positions are fixed point with 256 units per pixel, and tiles
 * are 24 pixels square. Each frame update() applies the step, resolves collisions for the player,
 * then runs the type's logic, and render() draws the result. The static game reference must be set
 * before any instance moves or draws. serialize() and read() write and read the same field order
 * for save data.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class Character
{
    /**
     * Shared world that every instance reads for the player, sprites list, tiles, camera and mode;
     * set once from outside before updates.
     */
    public static GameWorld game;
    public int type;
    /**
     * Per-type scratch arrays sized from ResourceReader tables in the constructor; a slot's
     * meaning depends on type, e.g. for type 1 state[8] is the colour group and state[5] the
     * waypoint index.
     */
    public byte[] state;
    public int[] values;
    public int[][] paths;
    public int[][][] routes;
    public boolean[] flags;
    public String[][] texts;
    /**
     * Centre position in fixed point; 3072 is 12 pixels.
     */
    public int posX;
    public int posY;
    /**
     * Displacement added to the position at the start of each update, in the same fixed-point
     * units.
     */
    public int stepX;
    public int stepY;
    public int spriteId;
    public Sprite sprite;
    /**
     * Offset from the centre to the top-left of the hit box, kept at minus half the size by
     * setSize.
     */
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    /**
     * Read only by resolveCollision, which skips actors whose flag is false.
     */
    public boolean active;
    private boolean usesPixels;
    
    /**
     * x and y are taken as already-shifted fixed-point values.
     */
    public static Character create(final int type, final int x, final int y) {
        return new Character(type, x, y);
    }
    
    public static Character createPixels(final int type, final int x, final int y) {
        return new Character(type, x << 8, y << 8);
    }
    
    /**
     * Places the object at the centre of a tile: row 2, column 3 gives pixel (84, 60).
     */
    public static Character createTile(final int type, final int row, final int column) {
        return createPixels(type, column * 24 + 12, row * 24 + 12);
    }
    
    public Character() {
    }
    
    /**
     * Every array stays null when its table entry for the type is zero, so later code must only
     * touch the arrays that the type allocates.
     */
    public Character(final int type) {
        this.type = type;
        // These types keep sprite coordinates as raw pixels. Every other type passes them through
        // GameWorld.scaleToScreen.
        switch (this.type) {
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
                this.usesPixels = true;
                break;
            default:
                this.usesPixels = false;
                break;
        }
        // Default 12 by 12 pixel box, centred on the position.
        this.setSize(12, 12);
        if (ResourceReader.headerBytes[this.type] > 0) {
            this.state = new byte[ResourceReader.headerBytes[this.type]];
        }
        if (ResourceReader.mapBytes[this.type] > 0) {
            this.values = new int[ResourceReader.mapBytes[this.type]];
        }
        if (ResourceReader.tileBytes[this.type] > 0) {
            this.paths = new int[ResourceReader.tileBytes[this.type]][];
        }
        if (ResourceReader.spriteBytes[this.type] > 0) {
            this.routes = new int[ResourceReader.spriteBytes[this.type]][][];
        }
        if (ResourceReader.paletteBytes[this.type] > 0) {
            this.flags = new boolean[ResourceReader.paletteBytes[this.type]];
        }
        if (ResourceReader.levelBytes[this.type] > 0) {
            this.texts = new String[ResourceReader.levelBytes[this.type]][];
        }
    }
    
    /**
     * Positions are set after this(type), so the sprite is still null here and only the fields
     * change.
     */
    private Character(final int type, final int x, final int y) {
        this(type);
        this.setPosX(x);
        this.setPosY(y);
    }
    
    /**
     * state[8] selects a group in ResourceReader.colorGroups; byte 1 of the group picks the play
     * mode and any mode other than 0, 1, 3 or 4 leaves the sprite as it is. Requires state and
     * sprite to be set.
     */
    public final void updateSprite() {
        final int group = this.state[8];
        if (ResourceReader.colorGroups[group].length == 1) {
            this.sprite.play(0, 0);
            return;
        }
        switch (ResourceReader.colorGroups[group][1]) {
            // Mode 0 starts from the entry at index 10, which the idle timer in update also plays
            // for group 0.
            case 0: {
                this.sprite.play(ResourceReader.colorGroups[group][10], 0);
                break;
            }
            case 1: {
                this.sprite.play(ResourceReader.colorGroups[group][2], 0);
                break;
            }
            case 3: {
                // Mode 3 copies every entry after the first two into a sequence and lets the
                // sprite choose among it.
                final byte[] sequence = new byte[ResourceReader.colorGroups[group].length - 2];
                for (int i = 2; i < ResourceReader.colorGroups[group].length; ++i) {
                    sequence[i - 2] = ResourceReader.colorGroups[group][i];
                }
                this.sprite.playSequence(sequence, 2);
                this.sprite.playRandom();
                break;
            }
            case 4: {
                // Mode 4 picks one entry at random: with five entries there are three choices,
                // indices 2 to 4.
                final int count = ResourceReader.colorGroups[group].length - 2;
                final int pick = GameScreen.randomBelow(count);
                this.sprite.play(ResourceReader.colorGroups[group][2 + pick], 0);
                break;
            }
        }
    }
    
    /**
     * Reads the fields in the exact order serialize writes them; any read error, short stream or
     * failure inside createNpc returns null instead of a partial object.
     */
    public static final Character read(final DataInputStream dataInputStream, final boolean restoreRoute) {
        try {
            final byte group = dataInputStream.readByte();
            final int x = dataInputStream.readInt();
            final int y = dataInputStream.readInt();
            // The second byte is the value serialize wrote from state[0]; the creation position is
            // zero and is replaced just below.
            final Character actor = GameWorld.createNpc(group, dataInputStream.readByte(), 0, 0);
            actor.setPosX(x);
            actor.setPosY(y);
            // Sizes are stored in whole pixels, and setSize shifts them back to fixed point.
            actor.setSize(dataInputStream.readInt(), dataInputStream.readInt());
            if (dataInputStream.readBoolean()) {
                actor.state = ResourceReader.readByteArray(dataInputStream);
            }
            if (dataInputStream.readBoolean()) {
                actor.values = ResourceReader.readIntArray(dataInputStream);
            }
            if (dataInputStream.readBoolean()) {
                actor.paths = ResourceReader.readIntMatrix(dataInputStream);
            }
            final int[] route;
            // A route is restored when the caller asks for it or its first id is negative. The
            // looked-up script's first row is replaced by the saved array.
            if ((route = ResourceReader.readIntArray(dataInputStream)).length > 0 && (restoreRoute || route[0] < 0)) {
                actor.routes = new int[1][][];
                actor.routes[0] = Character.game.findScript(route[0]);
                actor.routes[0][0] = route;
            }
            if (dataInputStream.readBoolean()) {
                actor.flags = ResourceReader.readBooleanArray(dataInputStream);
            }
            // The stream is closed here, so the caller cannot read more data from it afterwards.
            dataInputStream.close();
            actor.updateSprite();
            return actor;
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Writes group byte, x, y, state[0], pixel width and height, then each array behind a presence
     * boolean. The route is written through writeInts without that boolean, matching read. Any
     * exception, such as a null state or routes, yields null.
     */
    public final byte[] serialize() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(this.state[8]);
            dataOutputStream.writeInt(this.posX);
            dataOutputStream.writeInt(this.posY);
            dataOutputStream.writeByte(this.state[0]);
            dataOutputStream.writeInt(this.width >> 8);
            dataOutputStream.writeInt(this.height >> 8);
            if (this.state != null) {
                dataOutputStream.writeBoolean(true);
                GameScreen.writeBytes(this.state, dataOutputStream);
            }
            else {
                dataOutputStream.writeBoolean(false);
            }
            if (this.values != null) {
                dataOutputStream.writeBoolean(true);
                GameScreen.writeInts(this.values, dataOutputStream);
            }
            else {
                dataOutputStream.writeBoolean(false);
            }
            if (this.paths != null) {
                dataOutputStream.writeBoolean(true);
                GameView.writeIntMatrix(this.paths, dataOutputStream);
            }
            else {
                dataOutputStream.writeBoolean(false);
            }
            GameScreen.writeInts((this.routes[0] == null) ? null : this.routes[0][0], dataOutputStream);
            if (this.flags != null) {
                dataOutputStream.writeBoolean(true);
                GameScreen.writeBooleans(this.flags, dataOutputStream);
            }
            else {
                dataOutputStream.writeBoolean(false);
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            return byteArray;
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Replaces the sprite with a new one built from the base sprite; callers should call
     * refreshPosition afterwards, since the new sprite's offsets are not set here.
     */
    public final void setSpriteId(final int spriteId) {
        this.spriteId = spriteId;
        this.sprite = new Sprite(GameWorld.baseSprites[spriteId]);
    }
    
    /**
     * The sprite follows in whole pixels: posX 3072 gives offset 12, then scaleToScreen unless the
     * type draws in raw pixels.
     */
    public final void setPosX(final int posX) {
        this.posX = posX;
        if (this.sprite != null) {
            this.sprite.offsetX = posX >> 8;
            if (!this.usesPixels) {
                this.sprite.offsetX = GameWorld.scaleToScreen(this.sprite.offsetX);
            }
        }
    }
    
    public final void setPosY(final int posY) {
        this.posY = posY;
        if (this.sprite != null) {
            this.sprite.offsetY = posY >> 8;
            if (!this.usesPixels) {
                this.sprite.offsetY = GameWorld.scaleToScreen(this.sprite.offsetY);
            }
        }
    }
    
    public final void setRow(final int row) {
        // Addition binds tighter than shift, so this is (row*24+12)<<8: row 2 gives 60 pixels,
        // 15360.
        this.setPosY(row * 24 + 12 << 8);
    }
    
    public final void setColumn(final int column) {
        this.setPosX(column * 24 + 12 << 8);
    }
    
    /**
     * x is the row and sets Y; y is the column and sets X, matching rowAt and getColumn.
     */
    public void setTilePosition(int x, int y) {
    	setRow(x);
    	setColumn(y);
    }
    
    /**
     * Re-pushes the current position into the sprite, for example after a new sprite was attached.
     */
    public final void refreshPosition() {
        this.setPosX(this.posX);
        this.setPosY(this.posY);
    }
    
    public final void translateX(final int delta) {
        this.setPosX(this.posX + delta);
    }
    
    public final void translateY(final int delta) {
        this.setPosY(this.posY + delta);
    }
    
    /**
     * Shifts after adding dy, then divides by 24: posY 15360 with dy 0 gives pixel 60 and row 2.
     */
    public final int rowAt(final int dy) {
        return (this.posY + dy >> 8) / 24;
    }
    
    public final int getColumn() {
        return (this.posX >> 8) / 24;
    }
    
    /**
     * Left edge of the hit box, since offsetX is negative.
     */
    public int getBoxX() {
      return posX + offsetX;
    }
    
    public int getBoxY() {
      return posY + offsetY;
    }
    
    /**
     * Movement is applied first, so a step chosen later in this call takes effect on the next
     * update.
     */
    public final void update() {
        if (this.sprite != null) {
            this.sprite.advance(60);
        }
        // A type 6 object with flags[1] set and state[1] zero stays frozen apart from its
        // animation.
        if (this.type == 6 && this.flags[1] && this.state[1] == 0) {
            return;
        }
        if (this.type == 1) {
            // Keeps the position from before this frame's step in values[2] and values[3].
            this.values[2] = this.posX;
            this.values[3] = this.posY;
        }
        if (this.stepX != 0) {
            this.translateX(this.stepX);
            // Only the player, while not following a path and in mode 0, is pushed out of tiles
            // and then out of other actors; X and Y are handled separately so the player can slide
            // along walls.
            if (this == Character.game.player && this.paths[0] == null && Character.game.mode == 0) {
                this.resolveCollision(0, 0);
                this.resolveCollision(0, 1);
            }
        }
        if (this.stepY != 0) {
            this.translateY(this.stepY);
            if (this == Character.game.player && this.paths[0] == null && Character.game.mode == 0) {
                this.resolveCollision(1, 0);
                this.resolveCollision(1, 1);
            }
        }
        if (this.type == 1) {
            // state[3] keeps last frame's eight-way direction; state[2] gets the new one from the
            // signs of the steps.
            this.state[3] = this.state[2];
            if (this.stepX < 0) {
                if (this.stepY < 0) {
                    // Negative Y is up (lower rows), so 0 is up, then clockwise to 7 up-left, and
                    // -1 means no movement.
                    this.state[2] = 7;
                }
                else if (this.stepY > 0) {
                    this.state[2] = 5;
                }
                else {
                    this.state[2] = 6;
                }
            }
            else if (this.stepX > 0) {
                if (this.stepY < 0) {
                    this.state[2] = 1;
                }
                else if (this.stepY > 0) {
                    this.state[2] = 3;
                }
                else {
                    this.state[2] = 2;
                }
            }
            else if (this.stepY < 0) {
                this.state[2] = 0;
            }
            else if (this.stepY > 0) {
                this.state[2] = 4;
            }
            else {
                this.state[2] = -1;
            }
            // state[1] is the cardinal facing and state[4] the quadrant group. If both old and new
            // directions belong to the current group in effectGroups, the facing and frame stay
            // unchanged, which stops a turn between neighbouring diagonals from swapping the
            // animation.
            if (this.state[3] != this.state[2]) {
                boolean refreshFrame = true;
                if (this.state[2] == -1) {
                    this.state[4] = -1;
                }
                else if (this.state[3] == -1) {
                    this.state[1] = (byte)GameWorld.toCardinal(this.state[2]);
                    this.state[4] = (byte)GameWorld.toQuadrant(this.state[2]);
                }
                else if (GameView.indexOfByte(ResourceReader.effectGroups[this.state[4]], this.state[3]) != -1) {
                    if (GameView.indexOfByte(ResourceReader.effectGroups[this.state[4]], this.state[2]) != -1) {
                        refreshFrame = false;
                    }
                    else {
                        this.state[4] = (byte)GameWorld.toQuadrant(this.state[2]);
                        this.state[1] = (byte)GameWorld.toCardinal(this.state[2]);
                    }
                }
                else {
                    this.state[4] = (byte)GameWorld.toQuadrant(this.state[2]);
                    this.state[1] = (byte)GameWorld.toCardinal(this.state[2]);
                }
                if (refreshFrame) {
                    this.updateFrame();
                }
            }
            // Idle timer for the player: stopping resets values[5] to 300; each later idle frame
            // counts down, and at zero the group 0 idle animation plays and the count restarts.
            if (this == Character.game.player && !Character.game.isBusy() && !Character.game.isBusy() && Character.game.activeEvent == null) {
                if (this.state[2] == -1) {
                    if (this.state[3] != -1) {
                        this.values[5] = 300;
                    }
                    else if (--this.values[5] <= 0) {
                        this.sprite.play(ResourceReader.colorGroups[0][10], 0);
                        this.values[5] = 300;
                    }
                }
            }
            // Path following: paths[0] holds row, column pairs; state[5] is the current pair
            // index; state[6] counts pause frames; values[0] and values[1] hold the target in
            // fixed point.
            if (this.paths[0] != null) {
                if (this.state[6] > 0) {
                    --this.state[6];
                    return;
                }
                this.stepAlongPath();
                // Arrival needs an exact match, which the clamped step below reaches by taking the
                // remaining distance once it is under the speed.
                if (this.posX == this.values[0] && this.posY == this.values[1]) {
                    ++this.state[5];
                    // Past the last pair, flags[1] loops back to the start; otherwise the path
                    // ends, group 27 objects are queued for removal, and both speed flags are
                    // cleared.
                    if (this.state[5] >= this.paths[0].length / 2) {
                        if (this.flags[1]) {
                            this.state[5] = 0;
                        }
                        else {
                            this.state[5] = -1;
                            if (this.state[8] == 27) {
                                Character.game.markForRemoval(this, true);
                            }
                            this.flags[4] = false;
                            this.flags[5] = false;
                        }
                        if (this.paths[2] != null) {
                            // A linked entry in paths[2] gets its slot 5 set to -1 and is unlinked
                            // when the path ends or loops.
                            this.paths[2][5] = -1;
                            this.paths[2] = null;
                        }
                    }
                    if (this.state[5] == -1) {
                        this.stop();
                        this.paths[0] = null;
                    }
                    else {
                        if (this.paths[1] != null) {
                            // Optional per-waypoint pause lengths, indexed like the pairs; a
                            // positive pause stops the object until state[6] counts down.
                            this.state[6] = (byte)this.paths[1][this.state[5]];
                        }
                        if (this.state[6] > 0) {
                            this.stop();
                        }
                        else {
                            this.stepAlongPath();
                        }
                    }
                }
                if (this.state[5] != -1) {
                    int speed;
                    // Speed in fixed point per update: 512 is 2 pixels; flags[4] gives 4, group 22
                    // gives 1, group 27 gives 6, and flags[5] doubles any of these.
                    if (this.flags[4]) {
                        speed = 1024;
                    }
                    else if (this.state[8] == 22) {
                        speed = 256;
                    }
                    else if (this.state[8] == 27) {
                        speed = 1536;
                    }
                    else {
                        speed = 512;
                    }
                    if (this.flags[5]) {
                        speed <<= 1;
                    }
                    this.stepX = GameView.clampMagnitude(this.values[0] - this.posX, speed);
                    this.stepY = GameView.clampMagnitude(this.values[1] - this.posY, speed);
                }
            }
        }
        else if (this.type == 2 || this.type == 3) {
            // Cards and tokens glide to values[0], values[1]; values[0] of -1 means no target.
            if (this.values[0] != -1) {
                if (this.posX == this.values[0] && this.posY == this.values[1]) {
                    if (this.type == 2) {
                        if (this.flags[2]) {
                            this.flags[2] = false;
                            // flags[2] plays the gesture once on arrival, and flags[1] asks the
                            // active screen to be told of the arrival.
                            this.playGesture();
                        }
                        if (this.flags[1]) {
                            Character.game.activeScreen.cardArrived(this.state[2]);
                        }
                    }
                    else if (this.flags[1]) {
                        Character.game.activeScreen.tokenArrived(this);
                    }
                    this.values[0] = -1;
                }
                else {
                    final int dx = this.values[0] - this.posX;
                    final int dy = this.values[1] - this.posY;
                    // Each step covers half the remaining distance, so movement eases out.
                    this.stepX = dx / 2;
                    this.stepY = dy / 2;
                    if (this.type == 3 && (this.values[3] == 0 || this.values[3] == 1)) {
                        // For type 3 with values[3] 0 or 1, a step longer than 5120 (20 pixels) on
                        // its larger axis is scaled down: stepX 10240 gives max 200 and a new
                        // stepX of 5120, and stepY shrinks in the same ratio.
                        final int max = Math.max(100 * Math.abs(this.stepX) / 5120, 100 * Math.abs(this.stepY) / 5120);
                        if (max > 100) {
                            this.stepX = 100 * this.stepX / max;
                            this.stepY = 100 * this.stepY / max;
                        }
                    }
                    // Within 2 pixels on both axes the object snaps to the target and its steps
                    // are zeroed, so the next update hits the arrival branch.
                    if (Math.abs(dy) <= 512 && Math.abs(dx) <= 512) {
                        this.setPosX(this.values[0]);
                        this.setPosY(this.values[1]);
                        this.stop();
                    }
                }
            }
        }
        else if (this.type == 4) {
            // Speech bubble: values[0..1] are the current width and height, values[2..3] the
            // target size.
            this.updateFacing();
            // state[5] is an opening delay; while positive the bubble neither grows nor scrolls,
            // and it becomes -1 when spent.
            if (this.state[5] > 0) {
                --this.state[5];
                if (this.state[5] == 0) {
                    this.state[5] = -1;
                }
            }
            else {
                // Taken before resizing so the code below can tell when the bubble has just
                // reached full size.
                final boolean atTarget = this.isAtTarget();
                if (this.values[0] != this.values[2]) {
                    // Halves the gap each frame and snaps within 6: growing 0 to 100 goes 50, 75,
                    // 87, 93, 96, 100.
                    if (Math.abs(this.values[0] - this.values[2]) <= 6) {
                        this.values[0] = this.values[2];
                    }
                    else {
                        this.values[0] += (this.values[2] - this.values[0]) / 2;
                    }
                }
                if (this.values[1] != this.values[3]) {
                    if (Math.abs(this.values[1] - this.values[3]) <= 6) {
                        this.values[1] = this.values[3];
                    }
                    else {
                        this.values[1] += (this.values[3] - this.values[1]) / 2;
                    }
                }
                if (this.isAtTarget()) {
                    // openMode 1 grows from zero; reaching full size clears pending input once.
                    if (this.state[0] == 1 && !atTarget) {
                        GameScreen.clearInput();
                    }
                    // state[4] counts down frames once fully open and hides the bubble by clearing
                    // flags[1] at zero.
                    if (this.state[4] > 0) {
                        --this.state[4];
                        if (this.state[4] == 0) {
                            this.flags[1] = false;
                            this.state[4] = -1;
                        }
                    }
                    // Style 2 scrolls: state[2] is the first visible line, kept between 0 and the
                    // line count minus the visible lines in state[3].
                    if (this.state[6] == 2) {
                        if (GameScreen.isKeyRepeated(1)) {
                            if (this.state[2] > 0) {
                                --this.state[2];
                            }
                        }
                        else if (GameScreen.isKeyRepeated(2) && this.state[2] < this.texts[0].length - this.state[3]) {
                            ++this.state[2];
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Turns the current pair into the centre of that tile: pair (3, 5) gives values[0] of 33792
     * and values[1] of 21504.
     */
    private void stepAlongPath() {
        final int row = this.paths[0][2 * this.state[5]];
        final int column = this.paths[0][2 * this.state[5] + 1];
        this.values[0] = column * 24 + 12 << 8;
        this.values[1] = row * 24 + 12 << 8;
    }
    
    /* Compute all the waypoints to reach a Tile*/
    public void pathTo(int x, int y) {
    	// Passes the current row then column. state[5] restarts at the first waypoint.
    	paths[0] = game.findPath(rowAt(0), getColumn(), x, y);
        state[5] = 0;
    }
    
    public final void playGesture() {
        // The animation id depends only on whether state[1] is at most 25; state[1] itself is
        // passed as the second byte of the sequence.
        final int animId = (this.state[1] <= 25) ? 54 : 53;
        this.sprite.play(new byte[] { (byte)animId, this.state[1] }, 0);
        // Set here; update for type 2 does not read it.
        this.flags[3] = true;
    }
    
    public final boolean isAtTarget() {
        return this.values[0] == this.values[2] && this.values[1] == this.values[3];
    }
    
    public final void showMessage(final String text, final int openMode) {
        // flags[2] keeps the current size and only refreshes the text.
        if (!this.flags[2]) {
            // state[6] is the bubble style: 1 fills the screen width, 2 leaves 10 pixels, and
            // others start at three quarters of the width.
            if (this.state[6] == 1) {
                this.values[2] = GameScreen.screenWidth;
            }
            else if (this.state[6] == 2) {
                this.values[2] = GameScreen.screenWidth - 10;
            }
            else {
                this.values[2] = 3 * GameScreen.screenWidth / 4;
            }
        }
        if (text != null) {
            // Leaves 10 pixels of padding, then room for a portrait in style 1 when the speaker
            // has one, or for the first HUD sprite otherwise.
            int wrapWidth = this.values[2] - 10;
            if (this.state[6] == 1 && portraitOf(this.values[9]) != -1) {
                int portraitWidth;
                if (GameWorld.selectorImages != null) {
                    portraitWidth = GameWorld.selectorImages[0].width;
                }
                else {
                    portraitWidth = 0;
                }
                wrapWidth -= (portraitWidth + 5);
            }
            else if (!this.flags[2]) {
                wrapWidth -= (GameView.hudSprites[0].width + 5);
            }
            // A null text keeps the previously wrapped lines.
            this.texts[0] = GameView.wrapText(text, wrapWidth, 0);
        }
        if (!this.flags[2]) {
            if (this.state[6] != 1) {
                int maxWidth = 0;
                for (int i = 0; i < this.texts[0].length; ++i) {
                    final int stringWidth = BitmapFontCache.computeStringWidth(0, this.texts[0][i]);
                    if (stringWidth > maxWidth) {
                        maxWidth = stringWidth;
                    }
                }
                this.values[2] = maxWidth + 10;
            }
            int visibleLines;
            if (this.state[6] == 1) {
                visibleLines = 4;
            }
            else if (this.state[6] == 2 || this.state[6] == 3) {
                // Styles 2 and 3 fit as many lines as the screen holds after four arrow heights,
                // less two lines, and never more lines than exist.
                visibleLines = Math.min((GameScreen.screenHeight - ((GameWorld.arrowImages == null) ? 0 : (4 * GameWorld.arrowImages[0].height))) / BitmapFontCache.lineHeights[0] - 2, this.texts[0].length);
            }
            else {
                visibleLines = Math.min(4, this.texts[0].length);
            }
            this.state[3] = (byte)visibleLines;
            // Target height is lines times line height plus 10 pixels of padding.
            this.values[3] = visibleLines * BitmapFontCache.lineHeights[0] + 10;
            // Starting size decides the animation: 1 grows from zero, 2 starts 2 pixels larger and
            // shrinks, and any other mode appears at full size.
            if (openMode == 1) {
                this.values[0] = 0;
                this.values[1] = 0;
            }
            else if (openMode == 2) {
                this.values[0] = this.values[2] + 2;
                this.values[1] = this.values[3] + 2;
            }
            else {
                this.values[0] = this.values[2];
                this.values[1] = this.values[3];
            }
            this.state[0] = (byte)openMode;
        }
        // Marks the bubble visible; render draws it only while this is set.
        this.flags[1] = true;
    }
    
    /**
     * Points the bubble tail at values[7], values[8], a fixed-point spot; -1 in values[7] removes
     * the tail.
     */
    public final void updateFacing() {
        final int targetX = this.values[7];
        final int targetY = this.values[8];
        if (targetX == -1) {
            this.values[4] = -1;
            this.values[5] = -1;
            this.state[1] = -1;
            return;
        }
        int x = this.posX;
        int y = this.posY;
        // Style 1 works in screen space, so the camera offset, in pixels, is shifted to fixed
        // point and removed.
        if (this.state[6] == 1) {
            x -= (Character.game.getOffsetX() << 8);
            y -= (Character.game.getOffsetY() << 8);
        }
        // A vertical difference wins over a horizontal one; if the target equals the position the
        // previous facing stays.
        if (targetY < y) {
            this.state[1] = 0;
        }
        else if (targetY > y) {
            this.state[1] = 4;
        }
        else if (targetX < x) {
            this.state[1] = 6;
        }
        else if (targetX > x) {
            this.state[1] = 2;
        }
        this.values[4] = targetX >> 8;
        this.values[5] = targetY >> 8;
    }
    
    /**
     * Splits the amount into counts using the values in ResourceReader.offsets. With state[2] set to -1,
     * the split is greedy from index 6 down. Otherwise only index state[2] is used. Any remainder
     * is dropped. The 20-slot buffers mean counts above 20 would overflow.
     */
    public final void setChipAmount(final int amount) {
        this.values[4] = amount;
        int remaining = amount;
        // Requires paths to be allocated. The first call fills the chip kinds with -1 and gives
        // each slot after 0 a small random horizontal offset, while slot 0 keeps 0.
        if (this.paths[0] == null) {
            final int[] chips = new int[20];
            final int[] offsets = new int[20];
            for (int i = 0; i < chips.length; ++i) {
                chips[i] = -1;
                if (i > 0) {
                    offsets[i] = GameScreen.randomSpread(2);
                }
            }
            this.paths[0] = chips;
            this.paths[1] = offsets;
        }
        int count = 0;
        if (this.state[2] == -1) {
            for (int j = 6; j >= 0; --j) {
                for (int chipCount = remaining / ResourceReader.chipValues[j], k = 0; k < chipCount; ++k) {
                    // paths[0] gets one kind per chip and state[1] ends with the chip count that
                    // renderChipStack reads.
                    this.paths[0][count] = j;
                    remaining -= ResourceReader.chipValues[j];
                    ++count;
                }
            }
        }
        else {
            for (int chipCount = remaining / ResourceReader.chipValues[this.state[2]], l = 0; l < chipCount; ++l) {
                this.paths[0][count] = this.state[2];
                ++count;
            }
        }
        this.state[1] = (byte)count;
    }
    
    /**
     * Zeroes both steps; for type 1 it also drops the path, and the frame update runs while
     * state[2] still holds the last direction so the standing frame matches the facing.
     */
    public final void stop() {
        this.stepY = 0;
        this.stepX = 0;
        if (this.type == 1) {
            this.paths[0] = null;
            this.state[3] = -1;
            this.updateFrame();
            this.state[2] = -1;
        }
        // Resets the world's last row and column to -1.
        if (this == Character.game.player) {
            Character.game.lastCol = -1;
            Character.game.lastRow = -1;
        }
    }
    
    /**
     * Looks one tile past the cardinal facing in state[1]; other values of state[1] give the
     * current tile. Returns row, column and tile id, or null when only interactive tiles are
     * wanted and this one is not.
     */
    public final int[] getFacingTile(final boolean interactiveOnly) {
        int row = this.rowAt(0);
        int column = this.getColumn();
        switch (this.state[1]) {
            case 0: {
                --row;
                break;
            }
            case 4: {
                ++row;
                break;
            }
            case 6: {
                --column;
                break;
            }
            case 2: {
                ++column;
                break;
            }
        }
        final int tile = Character.game.getTile(row, column);
        if (interactiveOnly && !Character.game.isInteractiveTile(tile)) {
            return null;
        }
        return new int[] { row, column, tile };
    }
    
    public final int[] getTileAbove(final boolean interactiveOnly) {
        final int row = this.rowAt(0) - 1;
        final int column = this.getColumn();
        final int tile = Character.game.getTile(row, column);
        if (interactiveOnly && !Character.game.isInteractiveTile(tile)) {
            return null;
        }
        return new int[] { row, column, tile };
    }
    
    /**
     * Converts pixels to fixed point and centres the box: 12 by 12 gives width 3072 and offset
     * -1536.
     */
    public final void setSize(final int pixelWidth, final int pixelHeight) {
        this.width = pixelWidth << 8;
        this.height = pixelHeight << 8;
        this.offsetX = -this.width / 2;
        this.offsetY = -this.height / 2;
    }
    
    // One group per corner of this box: hit flag, box x, box y, box width, box height.
    private int[] getCollisionBoxes(final Character other) {
        final int[] boxes;
        if (other != null) {
            final boolean topLeftHit = GameView.pointInRect(this.posX + this.offsetX, this.posY + this.offsetY, other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height);
            final boolean topRightHit = GameView.pointInRect(this.posX + this.offsetX + this.width, this.posY + this.offsetY, other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height);
            final boolean bottomLeftHit = GameView.pointInRect(this.posX + this.offsetX, this.posY + this.offsetY + this.height, other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height);
            final boolean bottomRightHit = GameView.pointInRect(this.posX + this.offsetX + this.width, this.posY + this.offsetY + this.height, other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height);
            boxes = new int[] {
                topLeftHit ? 1 : 0, other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height,
                topRightHit ? 1 : 0, other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height,
                bottomLeftHit ? 1 : 0, other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height,
                bottomRightHit ? 1 : 0, other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height
            };
        }
        else {
            // Without an actor, each corner is tested against the tile under it, and the group
            // holds that tile's rectangle; 6144 is 24 pixels in fixed point.
            final boolean topLeftHit = !Character.game.isWalkable(Character.game.toTile(this.posY + this.offsetY, true), Character.game.toTile(this.posX + this.offsetX, true));
            final boolean topRightHit = !Character.game.isWalkable(Character.game.toTile(this.posY + this.offsetY, true), Character.game.toTile(this.posX + this.offsetX + this.width, true));
            final boolean bottomLeftHit = !Character.game.isWalkable(Character.game.toTile(this.posY + this.offsetY + this.height, true), Character.game.toTile(this.posX + this.offsetX, true));
            final boolean bottomRightHit = !Character.game.isWalkable(Character.game.toTile(this.posY + this.offsetY + this.height, true), Character.game.toTile(this.posX + this.offsetX + this.width, true));
            boxes = new int[] {
                topLeftHit ? 1 : 0, Character.game.toTile(this.posX + this.offsetX, true) * 24 << 8, Character.game.toTile(this.posY + this.offsetY, true) * 24 << 8, 6144, 6144,
                topRightHit ? 1 : 0, Character.game.toTile(this.posX + this.offsetX + this.width, true) * 24 << 8, Character.game.toTile(this.posY + this.offsetY, true) * 24 << 8, 6144, 6144,
                bottomLeftHit ? 1 : 0, Character.game.toTile(this.posX + this.offsetX, true) * 24 << 8, Character.game.toTile(this.posY + this.offsetY + this.height, true) * 24 << 8, 6144, 6144,
                bottomRightHit ? 1 : 0, Character.game.toTile(this.posX + this.offsetX + this.width, true) * 24 << 8, Character.game.toTile(this.posY + this.offsetY + this.height, true) * 24 << 8, 6144, 6144
            };
        }
        return boxes;
    }
    
    /**
     * Tiles are checked first; among actors only the first one whose box overlaps decides the
     * answer.
     */
    private boolean collidesAny() {
        final int[] tileBoxes = this.getCollisionBoxes(null);
        boolean blocked = tileBoxes[0] == 1 || tileBoxes[5] == 1 || tileBoxes[10] == 1 || tileBoxes[15] == 1;
        if (blocked) {
            return true;
        }
        for (int i = 0; i < Character.game.sprites.size(); ++i) {
            final Character other = (Character)Character.game.sprites.elementAt(i);
            if (other != this && this.overlaps(other)) {
                final int[] actorBoxes = this.getCollisionBoxes(other);
                blocked = actorBoxes[0] == 1 || actorBoxes[5] == 1 || actorBoxes[10] == 1 || actorBoxes[15] == 1;
                break;
            }
        }
        return blocked;
    }
    
    /**
     * axis 0 handles X, 1 handles Y and 2 both; target 0 tests tiles and any other value the first
     * active overlapping actor. Returns early when no actor overlaps.
     */
    private void resolveCollision(final int axis, final int target) {
        int[] boxes;
        Character other = null;
        if (target != 0) {
            int[] actorBoxes = null;
            for (int i = 0; i < Character.game.sprites.size(); ++i) {
                other = (Character)Character.game.sprites.elementAt(i);
                if (other != this && other.active && this.overlaps(other)) {
                    actorBoxes = this.getCollisionBoxes(other);
                    break;
                }
            }
            if (actorBoxes == null) {
                return;
            }
            boxes = actorBoxes;
        }
        else {
            boxes = this.getCollisionBoxes(null);
        }
        final boolean blocked = false | (boxes[0] == 1 || boxes[5] == 1 || boxes[10] == 1 || boxes[15] == 1);
        final boolean[] corners = { boxes[0] == 1, boxes[5] == 1, boxes[10] == 1, boxes[15] == 1 };
        if (blocked) {
            // On a tile hit with no pending trigger, the first zone in ResourceReader.frames for
            // this level that holds the player and meets none of the level's triggerZones becomes
            // the pending trigger.
            if (target == 0 && Character.game.pendingTrigger == -1) {
                for (int j = 0; j < ResourceReader.frames.length; ++j) {
                    final byte level = ResourceReader.frames[j][0];
                    if (level != Character.game.levelId) {
                        continue;
                    }
                    final byte left = ResourceReader.frames[j][1];
                    final byte top = ResourceReader.frames[j][2];
                    final byte right = ResourceReader.frames[j][3];
                    final byte bottom = ResourceReader.frames[j][4];
                    if (!Character.game.playerInZone(top, left, bottom, right)) {
                        continue;
                    }
                    boolean free = true;
                    final Enumeration enumeration = Character.game.triggerZones.elements();
                    while (enumeration.hasMoreElements()) {
                        final int[] zone = (int[])enumeration.nextElement();
                        if (zone[0] == level && GameScreen.rectsIntersect(zone[2], zone[1], zone[4] - zone[2], zone[3] - zone[1], left, top, right - left, bottom - top)) {
                            free = false;
                            break;
                        }
                    }
                    if (free) {
                        Character.game.pendingTrigger = j;
                        break;
                    }
                }
            }
            if (axis == 2 || axis == 0) {
                // Moving left with a left corner blocked puts the left edge 1 pixel (256) past the
                // blocker's right edge.
                if (this.stepX < 0 && (corners[0] || corners[2])) {
                    this.setPosX(boxes[1] + boxes[3] - this.offsetX + 256);
                    // When moving straight and only one leading corner is blocked, the object is
                    // nudged 2 pixels away from that corner to slip round it, and the nudge is
                    // undone if it still collides.
                    if (this.stepY == 0) {
                        if (corners[0] && !corners[2]) {
                            final int oldY = this.posY;
                            this.translateY(512);
                            if (this.collidesAny()) {
                                this.setPosY(oldY);
                            }
                        }
                        else if (corners[2] && !corners[0]) {
                            final int oldY = this.posY;
                            this.translateY(-512);
                            if (this.collidesAny()) {
                                this.setPosY(oldY);
                            }
                        }
                    }
                }
                else if (this.stepX > 0 && (corners[1] || corners[3])) {
                    // boxes[6] is the blocker's left edge in the top-right group; the right edge
                    // ends 1 pixel before it.
                    this.setPosX(boxes[6] + this.offsetX - 256);
                    if (this.stepY == 0) {
                        if (corners[1] && !corners[3]) {
                            final int oldY = this.posY;
                            this.translateY(512);
                            if (this.collidesAny()) {
                                this.setPosY(oldY);
                            }
                        }
                        else if (corners[3] && !corners[1]) {
                            final int oldY = this.posY;
                            this.translateY(-512);
                            if (this.collidesAny()) {
                                this.setPosY(oldY);
                            }
                        }
                    }
                }
            }
            if (axis == 2 || axis == 1) {
                if (this.stepY < 0 && (corners[0] || corners[1])) {
                    // The Y cases mirror X: moving up lands the top edge 1 pixel below the
                    // blocker, and boxes[12] gives the blocker's top edge for moving down.
                    this.setPosY(boxes[2] + boxes[4] - this.offsetY + 256);
                    if (this.stepX == 0) {
                        if (corners[0] && !corners[1]) {
                            final int oldX = this.posX;
                            this.translateX(512);
                            if (this.collidesAny()) {
                                this.setPosX(oldX);
                            }
                        }
                        else if (corners[1] && !corners[0]) {
                            final int oldX = this.posX;
                            this.translateX(-512);
                            if (this.collidesAny()) {
                                this.setPosX(oldX);
                            }
                        }
                    }
                }
                else if (this.stepY > 0 && (corners[2] || corners[3])) {
                    this.setPosY(boxes[12] + this.offsetY - 256);
                    if (this.stepX == 0) {
                        if (corners[2] && !corners[3]) {
                            final int oldX = this.posX;
                            this.translateX(512);
                            if (this.collidesAny()) {
                                this.setPosX(oldX);
                            }
                        }
                        else if (corners[3] && !corners[2]) {
                            final int oldX = this.posX;
                            this.translateX(-512);
                            if (this.collidesAny()) {
                                this.setPosX(oldX);
                            }
                        }
                    }
                }
            }
        }
        else if (other != null) {
            if (axis == 2 || axis == 0) {
                if (this.stepX < 0) {
                    this.setPosX(other.posX - other.offsetX - this.offsetX + 256);
                }
                else if (this.stepX > 0) {
                    this.setPosX(other.posX + other.offsetX + this.offsetX - 256);
                }
            }
            if (axis == 2 || axis == 1) {
                if (this.stepY < 0) {
                    this.setPosY(other.posY - other.offsetY - this.offsetY + 256);
                }
                else if (this.stepY > 0) {
                    this.setPosY(other.posY + other.offsetY + this.offsetY - 256);
                }
            }
        }
    }
    
    /**
     * An actor with zero width or height never overlaps.
     */
    private boolean overlaps(final Character other) {
        return other.width != 0 && other.height != 0 && GameScreen.rectsIntersect(this.posX + this.offsetX, this.posY + this.offsetY, this.width, this.height, other.posX + other.offsetX, other.posY + other.offsetY, other.width, other.height);
    }
    
    public final boolean isMoving() {
        return this.stepX != 0 || this.stepY != 0;
    }
    
    /**
     * Turns to a cardinal facing and clears direction history so the next movement starts fresh.
     */
    public final void setDirection(final int direction) {
        this.state[1] = (byte)direction;
        this.state[3] = -1;
        this.state[4] = -1;
        this.state[2] = -1;
        this.updateFrame();
    }
    
    /**
     * Only groups with mode 0 have directional frames: indices 6 to 9 walk and 2 to 5 stand, for
     * up, right, down and left. A facing other than those four keeps the current sequence.
     */
    public final void updateFrame() {
        int animId = this.sprite.currentSequence;
        boolean walking = false;
        final byte[] group = ResourceReader.colorGroups[this.state[8]];
        if (group[1] != 0) {
            return;
        }
        if (this.isMoving()) {
            switch (this.state[1]) {
                case 0: {
                    animId = group[6];
                    break;
                }
                case 2: {
                    animId = group[7];
                    break;
                }
                case 4: {
                    animId = group[8];
                    break;
                }
                case 6: {
                    animId = group[9];
                    break;
                }
            }
            walking = true;
        }
        else {
            switch (this.state[1]) {
                case 0: {
                    animId = group[2];
                    break;
                }
                case 2: {
                    animId = group[3];
                    break;
                }
                case 4: {
                    animId = group[4];
                    break;
                }
                case 6: {
                    animId = group[5];
                    break;
                }
            }
        }
        // Replaying only on change keeps a running animation from restarting each frame.
        if (animId != this.sprite.currentSequence) {
            this.sprite.play(animId, walking ? 0 : 1);
        }
    }
    
    /**
     * Orders by Y, then X, so objects lower on screen come later: this at y 100 against another at
     * y 80 returns 1.
     */
    public final int compareDepth(final Character other) {
        if (this.posY == other.posY) {
            if (other.posX < this.posX) {
                return 1;
            }
            if (other.posX > this.posX) {
                return -1;
            }
            return 0;
        }
        else {
            if (other.posY < this.posY) {
                return 1;
            }
            return -1;
        }
    }
    
    public boolean isOnScreen() {
      if (isSpecial()) {
    	// Chip stacks count as visible only while values[4], the amount set by setChipAmount, is
    	// positive.
    	if (type == 3) return values[4] > 0;
        return true;
      }
      else if (sprite == null) return false;
	    
      // In mode 1, the table's camera gives the offsets, as the table paints them.
      int cameraX = (game.mode == 1) ? -game.activeScreen.camera[0] : game.getOffsetX();
      int cameraY = (game.mode == 1) ? -game.activeScreen.camera[1] + game.hudOffsetY : game.getOffsetY();
	    
      /* Apply the player's vertical offset */
      if (type == 1) cameraY = cameraY + state[7];
	    
      // Compares the sprite's edges plus camera against the screen, so an object touching the
      // border still counts as visible.
      return sprite.getX() + cameraX <= GameScreen.screenWidth && sprite.getRight() + cameraX >= 0 && sprite.getY() + cameraY <= GameScreen.screenHeight && sprite.getBottom() + cameraY >= 0;
    }
    
    /**
     * Cards, chips, table props and sprite 27 skip the camera test in isOnScreen.
     */
    public boolean isSpecial() {
      return spriteId == 27 || type == 3 || type == 2 ||
    		 type == 6 || type == 8 ||
    		 type == 5 || type == 7;
    }
    
    public final void render(final Graphics graphics, final int x, final int y) {
        int drawY = y;
        if (this.type == 5) {
            // Types 5 and 6 draw a fixed image centred on their position (anchor 3 is horizontal
            // and vertical centre), then raise the sprite by values[0] in pixels, halved for type
            // 5.
            final int px = this.usesPixels ? this.posX : GameWorld.scaleToScreen(this.posX);
            final int py = this.usesPixels ? this.posY : GameWorld.scaleToScreen(this.posY);
            Encounter.rouletteSprite.render(graphics, (px >> 8) + x, (py >> 8) + y, 3);
            drawY = y - (this.values[0] >> 8) / 2;
        }
        else if (this.type == 6) {
            final int px = this.usesPixels ? this.posX : GameWorld.scaleToScreen(this.posX);
            final int py = this.usesPixels ? this.posY : GameWorld.scaleToScreen(this.posY);
            Encounter.crapsLogo.render(graphics, (px >> 8) + x, (py >> 8) + y, 3);
            drawY = y - (this.values[0] >> 8);
        }
        else if (this.type == 1) {
            // In cinematic mode the object whose values[4] equals the player hash is hidden.
            if (Character.game.cinematicMode && this.values[4] == GameWorld.playerHash) {
                return;
            }
            // state[7] is an extra vertical draw offset, also used by isOnScreen.
            drawY += this.state[7];
        }
        if (this.sprite != null) {
            this.sprite.render(graphics, x, drawY);
        }
        if (this.type == 4 && this.flags[1]) {
            this.renderBubble(graphics, x, drawY);
        }
        else if (this.type == 3) {
            this.renderChipStack(graphics, x, drawY);
        }
    }
    
    private void renderBubble(final Graphics graphics, final int x, final int y) {
        final int boxX = this.posX >> 8;
        final int boxY = this.posY >> 8;
        int tailPos = -1;
        // The tail takes the horizontal offset when facing up or down and the vertical one when
        // facing sideways; -1 draws no tail.
        if ((this.state[1] == 0 || this.state[1] == 4) && this.values[4] != -1) {
            tailPos = x + this.values[4];
        }
        else if ((this.state[1] == 6 || this.state[1] == 2) && this.values[5] != -1) {
            tailPos = y + this.values[5];
        }
        // Text is shown as complete once the bubble reaches full size or was opened in mode 2; a
        // portrait index is passed only for style 1.
        GameWorld.drawTextBox(graphics, boxX, boxY, this.values[0], this.values[1], this.texts[0], this.state[3], this.state[2], this.values[6], tailPos, this.state[1], this.state[0] == 2 || (this.values[0] == this.values[2] && this.values[1] == this.values[3]), (this.state[6] == 1) ? portraitOf(this.values[9]) : -1);
    }
    
    /**
     * Matches the speaker's hash against known speakers; -1 means no portrait, which also keeps
     * the text width unreduced.
     */
    private static int portraitOf(final int speakerId) {
        if (speakerId == GameWorld.playerHash || speakerId == "player_sitting".hashCode()) {
            return 0;
        }
        if (speakerId == "charlie".hashCode()) {
            return 1;
        }
        if (speakerId == "woman".hashCode()) {
            return 2;
        }
        if (speakerId == "boss".hashCode()) {
            return 3;
        }
        if (speakerId == "barman".hashCode()) {
            return 4;
        }
        return -1;
    }
    
    private void renderChipStack(final Graphics graphics, final int x, final int y) {
        int stackX = this.usesPixels ? (this.posX >> 8) : GameWorld.scaleToScreen(this.posX >> 8);
        int stackY = this.usesPixels ? (this.posY >> 8) : GameWorld.scaleToScreen(this.posY >> 8);
        // A chip stack of a single kind, given by state[2], is drawn at the first offset.
        if (this.state[2] != -1) {
            this.renderStack(graphics, this.state[2], this.state[1], x + stackX + this.paths[1][0], y + stackY + Encounter.chipSprites[0].height / 2);
            return;
        }
        // Otherwise chips are tallied by kind and drawn from the highest kind down; each call
        // returns a negative rise, so the next pile sits on top.
        final int[] counts = new int[Encounter.chipSprites.length];
        for (int i = 0; i < this.state[1]; ++i) {
            ++counts[this.paths[0][i]];
        }
        for (int j = counts.length; --j >= 0; ) {
            if (counts[j] > 0) {
                stackY += this.renderStack(graphics, j, counts[j], x + stackX + this.paths[1][j], y + stackY + Encounter.chipSprites[0].height / 2);
            }
        }
    }
    
    /**
     * Anchor 33 is horizontal centre and bottom. One chip uses its single image, two to five use
     * pile images 0 to 3, and more than five draw a five-chip pile and recurse for the rest.
     */
    private int renderStack(final Graphics graphics, final int kind, final int count, int x, int y) {
        ImageRegion picture;
        if (count == 1) {
            picture = Encounter.chipSprites[kind];
        }
        else {
            picture = Encounter.chipPiles[kind][(count > 5) ? 3 : (count - 2)];
        }
        picture.render(graphics, x, y, 33);
        // Each chip lifts by a quarter of a chip's height: seven chips of height 16 rise 20 then
        // 8, returning -28.
        int rise = 0 - ((count > 5) ? 5 : count) * (Encounter.chipSprites[0].height / 4);
        if (count > 5) {
            rise += this.renderStack(graphics, kind, count - 5, x, y + rise);
        }
        return rise;
    }
}
