import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite loaded from a Sprite Group (.sg) file. Owns the decoded image cells and exposes
 * loader + animation + paint helpers.
 * <p>
 * Sprite formats supported:
 * <ul>
 *   <li><b>SG type 1</b> — frames are cut from a sibling .png sheet or taken from images by id.</li>
 *   <li><b>Other types</b> — every frame is an image loaded by id.</li>
 * </ul>
 * Without an .sg file the sibling .png is used as a single frame.
 */
public class Sprite {
    /**
     * Maps sprite name to the first loaded Sprite; later Sprites with the same name share its
     * arrays through copyFrom.
     */
    public static Hashtable spriteCache = new Hashtable();
    public static Hashtable imageCache = new Hashtable();
    /**
     * Each entry lists the Sprites that hold a cached image; the image is dropped once the list
     * becomes empty.
     */
    public static Hashtable imageUsers = new Hashtable();   // imageKey -> Sprite[] reference list
    public static Hashtable fallbackCache = new Hashtable();

    /** Sprite resource name without extension (used for caching). */
    public String name;

    /** Ids of the images this sprite registered in the image cache. */
    public int[] imageKeys;

    /** Decoded image cells (indices referenced by {@link #partFrameIndex}). */
    public ImageRegion[] frames;

    /** Per-frame part lists that compose the frame's draw operation. */
    public short[][] partFrameIndex;
    public short[][] partX;
    public short[][] partY;

    /** Animation: {@link #frameSequences}[seq][i] is the i-th frame to display. */
    public byte[][] frameSequences;
    /** Per-frame durations indexed identically. */
    public short[][] frameDurations;
    /** Currently active sequence. */
    public int currentSequence = 0;
    /** Cached currently-playing frame list (mirrors {@link #frameSequences}[currentSequence]). */
    public byte[] currentSequenceFrames;
    /** Current index within {@link #sequenceData} (for chained sequences). */
    public int sequenceStep;
    /** Chained play mode (0 = sequential once, 1 = sequential loop, other = random). */
    public int playMode;
    /** Active sequence-of-sequences. */
    public byte[] sequenceData;

    /** Index into the current sequence's frames. */
    public int currentFrame;
    /** Position. */
    public int offsetX;
    public int offsetY;
    /** Repeat counter (number of times to play the current sequence). */
    public int repeatCount = 1;
    /** Whether the animation has reached its last frame. */
    public boolean finished;
    /** Elapsed time within the current frame. */
    public int elapsed;

    /** [x, y, w, h]; scaled by {@link GameWorld#scaleToWorld} when loaded scaled. */
    public short[] bounds;
    /** Same bounds but in unscaled pixels. */
    public short[] unscaledBounds;

    /** Per-pivot-point offsets parsed from the SG. */
    public short[] pivotX;
    public short[] pivotY;

    public boolean visible = true;

    public String tag = null;

    /** SG type whose frames are cut from a .png sheet. */
    private static final int SG_TYPE_IMAGE = 1;

    // ================================================================== load

    /**
     * Load a sprite into the supplied {@link Sprite}.
     * Pass <code>sprite == null</code> to just decode the frame list.
     */
    public static ImageRegion[] loadSprite(String name, Sprite sprite, boolean scaled) {
        try {
            InputStream sgIn = null;
            DataInputStream sgData = null;

            // 1. Try the .sg file.
            try {
                byte[] sgBytes = ResourceLoader.getResourceByName(name + ".sg");
                sgIn = new ByteArrayInputStream(sgBytes);
                sgData = new DataInputStream(sgIn);
            } catch (Exception e) {
                // missing .sg: fall back to the plain .png below
            }

            // Without an .sg file the .png is one frame with one part at 0,0 and one one-frame
            // sequence.
            if (sgIn == null) {
                // 2. Fall back to <name>.png as a single frame.
                ImageRegion src = new ImageRegion(name + ".png");
                ImageRegion[] frames = new ImageRegion[1];
                frames[0] = src;
                if (sprite != null) {
                    sprite.frames = frames;
                    sprite.partFrameIndex = new short[][]{{0}};
                    sprite.partX = new short[][]{{0}};
                    sprite.partY = new short[][]{{0}};
                    sprite.frameSequences = new byte[][]{{0}};
                    sprite.currentSequenceFrames = sprite.frameSequences[0];
                    sprite.frames = frames;
                    // 100 ms, as in an .sg without a sequence table
                    sprite.frameDurations = new short[][]{{100}};
                    // bounds are unscaled here even when scaled is true, and unscaledBounds stays
                    // unset.
                    sprite.bounds = new short[]{0, 0, src.width, src.height};
                }
                return frames;
            }

            // 3. Parse the .sg file.
            int sgType = sgData.read();
            // Chooses 16-bit signed coordinates for part offsets and pivots; otherwise they are
            // signed bytes.
            boolean largeCoords = sgData.readBoolean();
            short frameCount = sgData.readShort();
            ImageRegion[] frames = new ImageRegion[frameCount];

            if (sgType == SG_TYPE_IMAGE) {
                if (frameCount > 0) {
                    // The sheet must exist whenever a type-1 file has frames, even if every frame
                    // comes from a nested image.
                    byte[] sheet = ResourceLoader.getResourceByName(name + ".png");
                    ImageRegion[] nested = null;
                    int nestedCount = sgData.read();
                    if (nestedCount > 0) {
                        nested = new ImageRegion[nestedCount];
                        if (sprite != null) {
                            sprite.imageKeys = new int[nestedCount];
                        }
                        for (int i = 0; i < nestedCount; i++) {
                            int key = sgData.readInt();
                            if (sprite != null) {
                                sprite.imageKeys[i] = key;
                            }
                            // With sprite null, images are decoded but neither cached nor counted
                            // as used.
                            nested[i] = getImage(key, sprite);
                        }
                    }
                    for (int i = 0; i < frameCount; i++) {
                        // A value of -1 means the frame is cut from the sheet; no per-frame byte
                        // is read when there are no nested images.
                        byte useNested = -1;
                        if (nestedCount > 0) {
                            useNested = sgData.readByte();
                        }

                        if (useNested == -1) {
                            int sheetWidth = ByteCodec.readInt32(sheet, 16);
                            int sheetHeight = ByteCodec.readInt32(sheet, 20);
                            int cellX, cellY, cellW, cellH;
                            // Read sheet-cell rect from .sg using 8-bit or 16-bit fields depending on sheet size.
                            if (sheetWidth < 256 && sheetHeight < 256) {
                                cellX = sgData.read();
                                cellY = sgData.read();
                                cellW = sgData.read();
                                cellH = sgData.read();
                            } else {
                                cellX = sgData.readShort();
                                cellY = sgData.readShort();
                                cellW = sgData.readShort();
                                cellH = sgData.readShort();
                            }
                            frames[i] = new ImageRegion(sheet, cellX, cellY, cellW, cellH);
                        } else {
                            // Any other value indexes the nested images, so it must be below
                            // nestedCount.
                            frames[i] = nested[useNested];
                        }
                    }
                }
            } else {
                if (sprite != null) {
                    sprite.imageKeys = new int[frameCount];
                }
                for (int i = 0; i < frameCount; i++) {
                    int key = sgData.readInt();
                    if (sprite != null) {
                        sprite.imageKeys[i] = key;
                    }
                    frames[i] = getImage(key, sprite);
                }
            }

            // 4. Decode the parts (transformed images built from the frames).
            short partCount = sgData.readShort();
            ImageRegion[] parts = new ImageRegion[partCount];
            for (int i = 0; i < partCount; i++) {
                int frameIndex = sgData.read();
                int xform = sgData.read();
                // Each part is a transformed decode of a frame, so every frame used here must hold
                // raw PNG data.
                parts[i] = new ImageRegion(frames[frameIndex], xform);
            }

            // Called after all parts are built, so shared build buffers stay available across the
            // loop.
            PngSpriteBuilder.releaseBuffers();

            // 5. Parse the rest of the .sg structure (per-frame parts, pivots, frame sequences).
            if (sprite != null) {
                // From here on frames holds the decoded parts, not the raw frames; partFrameIndex
                // values index these parts.
                sprite.frames = parts;

                // sgIn and sgData read from the same stream; the unbuffered DataInputStream keeps
                // both in order.
                int numFrames = sgIn.read();
                sprite.partFrameIndex = new short[numFrames][];
                sprite.partX = new short[numFrames][];
                sprite.partY = new short[numFrames][];
                sprite.bounds = new short[4];

                int minX = Integer.MAX_VALUE;
                int maxX = Integer.MIN_VALUE;
                int minY = Integer.MAX_VALUE;
                int maxY = Integer.MIN_VALUE;
                for (int i = 0; i < numFrames; i++) {
                    int partsInFrame = sgIn.read();
                    int frameId = i;
                    sprite.partFrameIndex[frameId] = new short[partsInFrame];
                    sprite.partX[frameId] = new short[partsInFrame];
                    sprite.partY[frameId] = new short[partsInFrame];
                    for (int j = 0; j < partsInFrame; j++) {
                        int partIdx = sgIn.read();
                        int dx = largeCoords ? sgData.readShort() : sgData.readByte();
                        int dy = largeCoords ? sgData.readShort() : sgData.readByte();
                        sprite.partFrameIndex[frameId][j] = (short) partIdx;
                        sprite.partX[frameId][j] = (short) dx;
                        sprite.partY[frameId][j] = (short) dy;
                        if (dx < minX) minX = dx;
                        // Right and bottom edges use part sizes, so bounds cover the union of
                        // every part in every frame.
                        int right = dx + sprite.frames[partIdx].width;
                        if (right > maxX) maxX = right;
                        if (dy < minY) minY = dy;
                        int bottom = dy + sprite.frames[partIdx].height;
                        if (bottom > maxY) maxY = bottom;
                    }
                    // per-frame flag, not used
                    sgData.readBoolean();
                }

                // Overall bounds of all frames.
                sprite.bounds[0] = (short) minX;
                sprite.bounds[1] = (short) minY;
                sprite.bounds[2] = (short) (maxX - minX);
                sprite.bounds[3] = (short) (maxY - minY);

                // unscaledBounds keeps the pixel values before bounds are changed to world units;
                // unscaled sprites share one array for both.
                if (scaled) {
                    sprite.unscaledBounds = new short[4];
                    for (int i = 0; i < 4; i++) {
                        sprite.unscaledBounds[i] = sprite.bounds[i];
                    }
                    sprite.bounds[0] = (short) GameWorld.scaleToWorld(sprite.bounds[0]);
                    sprite.bounds[1] = (short) GameWorld.scaleToWorld(sprite.bounds[1]);
                    sprite.bounds[2] = (short) GameWorld.scaleToWorld(sprite.bounds[2]);
                    sprite.bounds[3] = (short) GameWorld.scaleToWorld(sprite.bounds[3]);
                } else {
                    sprite.unscaledBounds = sprite.bounds;
                }

                // Pivots.
                int numPivots = sgData.read();
                sprite.pivotX = new short[numPivots];
                sprite.pivotY = new short[numPivots];
                for (int i = 0; i < numPivots; i++) {
                    if (largeCoords) {
                        sprite.pivotX[i] = sgData.readShort();
                        sprite.pivotY[i] = sgData.readShort();
                    } else {
                        sprite.pivotX[i] = sgData.readByte();
                        sprite.pivotY[i] = sgData.readByte();
                    }
                    if (scaled) {
                        sprite.pivotX[i] = (short) GameWorld.scaleToWorld(sprite.pivotX[i]);
                        sprite.pivotY[i] = (short) GameWorld.scaleToWorld(sprite.pivotY[i]);
                    }
                }

                // Frame sequences. numSeqs == 0 means "single implicit sequence".
                int numSeqs = sgData.read();
                // With no sequences, one sequence plays each frame in order at 100 time units per
                // frame.
                if (numSeqs == 0) {
                    sprite.frameSequences = new byte[1][numFrames];
                    sprite.frameDurations = new short[1][numFrames];
                    for (int i = 0; i < numFrames; i++) {
                        sprite.frameSequences[0][i] = (byte) i;
                        sprite.frameDurations[0][i] = 100;
                    }
                } else {
                    sprite.frameSequences = new byte[numSeqs][];
                    sprite.frameDurations = new short[numSeqs][];
                    for (int i = 0; i < numSeqs; i++) {
                        int seqLen = sgData.read();
                        sprite.frameSequences[i] = new byte[seqLen];
                        sprite.frameDurations[i] = new short[seqLen];
                        for (int j = 0; j < seqLen; j++) {
                            byte fr = sgData.readByte();
                            short dur = sgData.readShort();
                            sprite.frameSequences[i][j] = fr;
                            sprite.frameDurations[i][j] = dur;
                        }
                    }
                }
                // Every sprite starts on sequence 0, so the file must hold at least one frame.
                sprite.currentSequenceFrames = sprite.frameSequences[0];
            }
            sgIn.close();
            return parts;
        } catch (Exception e) {
            ErrorLog.recordError(e);
            return null;
        }
    }

    /** Look up an image in the cache by id, or decode and register it. */
    private static ImageRegion getImage(int id, Sprite owner) {
        String key = String.valueOf(id);
        ImageRegion img = (ImageRegion) imageCache.get(key);
        if (img != null) {
            if (owner != null) {
                // Assumes every cached key has a user list, which holds because both maps are
                // filled together.
                Sprite[] users = (Sprite[]) imageUsers.get(key);
                Sprite[] grown = new Sprite[users.length + 1];
                System.arraycopy(users, 0, grown, 0, users.length);
                grown[users.length] = owner;
                imageUsers.put(key, grown);
            }
        } else {
            byte[] bytes = ResourceLoader.getResource(ResourceLoader.findResourceId(id));
            img = new ImageRegion(bytes, 0);
            // Images loaded without an owner are never cached, so each such call decodes again.
            if (owner != null) {
                imageCache.put(key, img);
                imageUsers.put(key, new Sprite[]{owner});
            }
        }
        return img;
    }

    // ================================================================== ctor + state

    /** Construct from a sprite name (uses cache). */
    public Sprite(String name, boolean scaled) {
        Sprite cached = (Sprite) spriteCache.get(name);
        if (cached != null) {
            // Shares the cached arrays; imageKeys is not copied, so release on a copy leaves user
            // lists unchanged.
            copyFrom(cached);
        } else {
            this.name = name;
            // The first instance that loads becomes the cache entry, so its own later state is
            // seen by nothing but this reference; one that failed is not kept.
            if (Sprite.loadSprite(name, this, scaled) != null) {
                spriteCache.put(name, this);
            }
        }
    }

    /** Shortcut for {@link #Sprite(String, boolean)} with <code>scaled = false</code>. */
    public Sprite(String name) {
        this(name, false);
    }

    /** Clone constructor. */
    public Sprite(Sprite other) {
        copyFrom(other);
    }

    public void copyFrom(Sprite other) {
        frames = other.frames;
        partFrameIndex = other.partFrameIndex;
        partX = other.partX;
        partY = other.partY;
        frameSequences = other.frameSequences;
        frameDurations = other.frameDurations;
        currentSequenceFrames = other.currentSequenceFrames;
        currentSequence = other.currentSequence;
        bounds = other.bounds;
        unscaledBounds = other.unscaledBounds;
        currentFrame = other.currentFrame;
        offsetX = other.offsetX;
        offsetY = other.offsetY;
        repeatCount = other.repeatCount;
        pivotX = other.pivotX;
        pivotY = other.pivotY;
        name = other.name;
    }

    // ================================================================== positional helpers

    public int getX() {
        return offsetX + bounds[0];
    }

    public int getY() {
        return offsetY + bounds[1];
    }

    public int getRight() {
        return offsetX + bounds[0] + bounds[2];
    }

    public int getBottom() {
        return offsetY + bounds[1] + bounds[3];
    }

    public int getWidth() {
        // Width of the first part only, not of the full bounds.
        return frames[0].width;
    }

    public int getBoundsHeight() {
        return bounds[3];
    }

    public int getSequenceDuration(int seqIndex) {
        int total = 0;
        for (int i = 0; i < frameSequences[seqIndex].length; i++) {
            total += frameDurations[seqIndex][i];
        }
        return total;
    }

    // ================================================================== animation control

    public void setFrameIndex(int index) {
        if (index < currentSequenceFrames.length) {
            // Only the upper limit is checked; the cast to byte wraps values above 127.
            currentFrame = (byte) index;
        }
    }

    public void playSequence(byte[] sequences, int mode) {
        sequenceData = sequences;
        sequenceStep = 0;
        playMode = mode;
        // Starts the first listed sequence once; advance moves on to later ones as each one ends.
        setSequence(sequenceData[sequenceStep], 1);
    }

    public void playRandom() {
        if (sequenceData != null) {
            setSequence(sequenceData[GameScreen.randomBelow(sequenceData.length)], 1);
        }
        // Jumps forward a random time within the sequence so that several sprites do not animate
        // in step.
        advance(GameScreen.randomBelow(getSequenceDuration(currentSequence)));
    }

    public void setSequence(int seqIndex, int repeats) {
        currentFrame = 0;
        elapsed = 0;
        currentSequence = seqIndex;
        currentSequenceFrames = frameSequences[currentSequence];
        repeatCount = repeats;
        finished = false;
    }

    public void reset() {
        currentFrame = 0;
        elapsed = 0;
        // Keeps the current sequence and repeat count and restarts from its first frame.
        currentSequenceFrames = frameSequences[currentSequence];
        finished = false;
    }

    public void advance(int dt) {
        if (finished) return;
        elapsed += dt;
        short frameDuration;
        // Read again for each frame, after a move to a new frame or sequence; a zero duration
        // holds its frame.
        while (!finished && (frameDuration = frameDurations[currentSequence][currentFrame]) > 0 && elapsed >= frameDuration) {
            // Leftover time carries into the next frame, e.g. elapsed 250 with 100 per frame moves
            // two frames and keeps 50; a new sequence starts from none.
            elapsed -= frameDuration;
            currentFrame++;
            if (currentFrame >= currentSequenceFrames.length) {
                if (sequenceData != null) {
                    // Sequential or random sequencing.
                    if (playMode == 0 || playMode == 1) {
                        sequenceStep++;
                    } else {
                        int previous = sequenceStep;
                        // Random mode never repeats the previous step, unless the list has only
                        // one.
                        do {
                            sequenceStep = GameScreen.randomBelow(sequenceData.length);
                        } while (sequenceStep == previous && sequenceData.length > 1);
                    }
                    if (sequenceStep >= sequenceData.length) {
                        // Mode 0 ends on the last frame of the last sequence; other modes restart
                        // the list from step 0.
                        if (playMode == 0) {
                            sequenceData = null;
                            currentFrame = currentSequenceFrames.length - 1;
                            finished = true;
                        } else {
                            sequenceStep = 0;
                            setSequence(sequenceData[sequenceStep], 1);
                        }
                    } else {
                        setSequence(sequenceData[sequenceStep], 1);
                    }
                } else if (repeatCount > 1) {
                    currentFrame = 0;
                    repeatCount--;
                } else if (repeatCount > 0) {
                    currentFrame = currentSequenceFrames.length - 1;
                    finished = true;
                } else {
                    currentFrame = 0;
                }
            }
        }
    }

    public void play(int seqIndex, int repeats) {
        setSequence(seqIndex, repeats);
    }

    public void play(byte[] sequences, int mode) {
        playSequence(sequences, mode);
    }

    public void update(int dt) {
        advance(dt);
    }

    public int getSequenceInfo(int seqIndex) {
        return getSequenceDuration(seqIndex);
    }

    public int getHeight() {
        return getBoundsHeight();
    }

    // ================================================================== paint

    public void render(Graphics g, int x, int y) {
        paint(g, x, y);
    }

    public void draw(Graphics g, int x, int y) {
        paint(g, x, y);
    }

    public void paint(Graphics g, int x, int y) {
        paintFrame(g, currentSequenceFrames[currentFrame], x, y, false);
    }

    public void paintFrame(Graphics g, int frame, int x, int y, boolean world) {
        if (!visible) return;
        // In world mode the offsets are converted to screen units, while x and y stay in screen
        // units.
        int sx = world ? GameWorld.scaleToScreen(offsetX) : offsetX;
        int sy = world ? GameWorld.scaleToScreen(offsetY) : offsetY;
        x += sx;
        y += sy;
        short[] partIdx = partFrameIndex[frame];
        short[] dxs = partX[frame];
        short[] dys = partY[frame];
        // Parts are drawn last to first, so the first part in the list ends up on top.
        for (int i = partIdx.length - 1; i >= 0; i--) {
            try {
                int px = x + dxs[i];
                int py = y + dys[i];
                ImageRegion part = frames[partIdx[i]];
                part.drawAt(g, px, py);
            } catch (Exception ignored) {
                // a part that fails to draw is skipped
            }
        }
    }

    // ================================================================== release

    /** Releases the cache references for this sprite. */
    public void release() {
        // Only the instance that loaded the sprite has a name set without copying; copies carry
        // the name as well and would also remove the cache entry.
        if (name == null) return;
        if (imageKeys != null) {
            for (int i = 0; i < imageKeys.length; i++) {
                String key = String.valueOf(imageKeys[i]);
                Sprite[] users = (Sprite[]) imageUsers.get(key);
                if (users != null) {
                    int foundIdx = -1;
                    for (int j = 0; j < users.length; j++) {
                        if (users[j] == this) {
                            foundIdx = j;
                            break;
                        }
                    }
                    // When this sprite is not listed, the list stays as it is and an empty list is
                    // never reached here.
                    if (foundIdx >= 0) {
                        Sprite[] trimmed = new Sprite[users.length - 1];
                        System.arraycopy(users, 0, trimmed, 0, foundIdx);
                        System.arraycopy(users, foundIdx + 1, trimmed, foundIdx, trimmed.length - foundIdx);
                        users = trimmed;
                    }
                    if (users.length == 0) {
                        imageCache.remove(key);
                        imageUsers.remove(key);
                    } else {
                        imageUsers.put(key, users);
                    }
                }
            }
        }
        spriteCache.remove(name);
    }
}
