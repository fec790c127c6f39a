/*
 * Loads a sprite animation by resource name and plays it. loadSheet reads an index resource into
 * source frames, which are either rectangles of one PNG or whole PNGs looked up by id. It turns
 * them into drawable frames through PNG transforms, then reads composite frames made of positioned
 * parts, anchor points and timed sequences; with no index it falls back to one still image.
 * Instances are registered by name, so a later construction for the same name shares the first
 * one's arrays, and whole PNGs loaded by id are shared through frameCache and counted per user in
 * frameUsers until dispose() releases them. setSequence or playSequence picks what to play,
 * update() steps the clock, and paint() draws the current composite.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Animation {
    /**
     * Maps a resource name to the instance that loaded it; the private constructor looks names up
     * here to share arrays instead of reloading.
     */
    private static Hashtable instances = new Hashtable();
    /**
     * Whole-PNG descriptors keyed by the decimal string of their resource id; a key is present
     * here exactly while frameUsers holds it too.
     */
    private static Hashtable frameCache = new Hashtable();
    /**
     * For each frameCache key, the instances using it, one entry per reference, so one instance
     * may appear more than once.
     */
    private static Hashtable frameUsers = new Hashtable();
    private String name;
    /**
     * The first three are indexed by composite frame, then by part: the drawable frame used and
     * its offset from x, y. frameDurations is indexed by sequence and step instead, parallel to
     * sequences.
     */
    private short[][] frameIndexes, offsetX, offsetY, frameDurations;
    public int currentSequence = 0;
    /**
     * Alias of sequences[currentSequence]; each entry is a composite frame index.
     */
    private byte[] currentSeq;
    private byte[][] sequences;
    private AnimationFrames[] frames;
    /**
     * bounds is {left, top, width, height} of the union of every composite's parts, relative to x,
     * y.
     */
    private short[] bounds, boundsRef, anchorX, anchorY;
    /**
     * frameIndex is the step within currentSeq, elapsed the time gathered on that step, seqPos the
     * position within playlist.
     */
    private int frameIndex, repeatCount = 1, elapsed, seqPos;
    private boolean finished, visible = true;
    /**
     * Sequence ids to play once each in order; null when no playlist runs.
     */
    private byte[] playlist;
    public int x, y;
    /**
     * Resource ids passed to loadFrame for this instance, in load order; dispose() walks them.
     */
    private int[] frameIds;

    /**
     * Returns the drawable frames and, when owner is non-null, fills owner's frame, composite,
     * anchor and sequence data; any exception is logged and null returned, with owner filled up to
     * that point.
     */
    private static AnimationFrames[] loadSheet(String resName, Animation owner, boolean flag) {
        try {
            DataInputStream dis = null;
            InputStream is = null;

            try {
                // Any failure to find or read the index leaves is null and selects the
                // single-image fallback.
                byte[] idx = ResourceLoader.getResourceByName(resName + ".sg");
                if (idx != null) {
                    is = new ByteArrayInputStream(idx);
                    dis = new DataInputStream(is);
                }
            } catch (Exception e) {}

            if (is == null) {
                // The whole image becomes one drawable frame, one composite with one part at 0, 0
                // and a one-step sequence; no frame ids are recorded, so dispose() releases
                // nothing from frameCache.
                AnimationFrames[] single = {new AnimationFrames(resName + ".png")};
                if (owner != null) {
                    owner.frames = single;
                    owner.frameIndexes = new short[][] {{0}};
                    owner.offsetX = new short[][] {{0}};
                    owner.offsetY = new short[][] {{0}};
                    owner.sequences = new byte[][] {{0}};
                    // 100 ms, as in an index without a sequence table
                    owner.frameDurations = new short[][] {{100}};
                    owner.currentSeq = owner.sequences[0];
                    owner.frames = single;
                    owner.bounds = new short[] {0, 0, single[0].width, single[0].height};
                }

                return single;
            }

            // Header: a format byte, whether offsets and anchors are shorts rather than signed
            // bytes, and the number of source frames.
            int fmt = dis.read();
            boolean wide = dis.readBoolean();
            AnimationFrames[] result = new AnimationFrames[dis.readShort()];
            int ePng, pc, ci, i;
            byte[] png;
            AnimationFrames[] palette;

            // Format 1: each source frame is either a rectangle of resName.png or an entry of a
            // palette of whole PNGs loaded by resource id.
            if (fmt == 1) {
                if (result.length > 0) {
                    png = ResourceLoader.getResourceByName(resName + ".png");
                    palette = null;

                    // The palette size is one unsigned byte; with 0, no per-frame palette byte
                    // follows and every frame is a rectangle.
                    if ((pc = dis.read()) > 0) {
                        palette = new AnimationFrames[pc];
                        if (owner != null) owner.frameIds = new int[pc];

                        for (int j = 0; j < pc; j++) {
                            ePng = dis.readInt();
                            if (owner != null) owner.frameIds[j] = ePng;
                            palette[j] = loadFrame(ePng, owner);
                        }
                    }

                    for (i = 0; i < result.length; i++) {
                        ci = -1;
                        // A signed byte: -1 selects a rectangle of the sheet, any other value
                        // indexes the palette.
                        if (pc > 0) ci = dis.readByte();

                        if (ci == -1) {
                            // Bytes 16 and 20 of a PNG hold the IHDR width and height; when both
                            // are below 256 each rectangle field is one unsigned byte, otherwise a
                            // short, so a 300x120 sheet uses shorts.
                            int pw = IntBytes.readInt(png, 16);
                            int ph = IntBytes.readInt(png, 20);
                            int fx, fy, fw, fh;
                            
                            if (pw < 256 && ph < 256) {
                                fx = dis.read(); fy = dis.read();
                                fw = dis.read(); fh = dis.read();
                            } else {
                                fx = dis.readShort(); fy = dis.readShort();
                                fw = dis.readShort(); fh = dis.readShort();
                            }

                            // Only a descriptor over the shared PNG bytes; nothing is decoded
                            // until the transform step below.
                            result[i] = new AnimationFrames(png, fx, fy, fw, fh);
                        } else {
                            result[i] = palette[ci];
                        }
                    }
                }
            } else {
                // Any other format: every source frame is a whole PNG given by a four-byte
                // resource id.
                if (owner != null) owner.frameIds = new int[result.length];

                for (i = 0; i < result.length; i++) {
                    ePng = dis.readInt();
                    if (owner != null) owner.frameIds[i] = ePng;
                    result[i] = loadFrame(ePng, owner);
                }
            }

            // Each drawable frame pairs a source frame, addressed by one unsigned byte and so only
            // among the first 256, with a PngEncoder mode that may flip or transpose it into a
            // decoded image.
            AnimationFrames[] transformed = new AnimationFrames[dis.readShort()];
            for (i = 0; i < transformed.length; i++) {
                int baseIndex = dis.read();
                int mode = dis.read();
                transformed[i] = new AnimationFrames(result[baseIndex], mode);
            }

            // Frees the pixel copy PngEncoder kept for the last source PNG, once every transform
            // is done.
            PngEncoder.release();

            if (owner != null) {
                owner.frames = transformed;

                // Reading through is keeps the same position as dis, since DataInputStream reads
                // straight from the stream it wraps without buffering.
                int frameCount = is.read();
                owner.frameIndexes = new short[frameCount][];
                owner.offsetX = new short[frameCount][];
                owner.offsetY = new short[frameCount][];
                owner.bounds = new short[4];

                int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
                int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;

                // Each composite: a part count, then per part a drawable-frame index as an
                // unsigned byte and an x, y offset, shorts or signed bytes by the wide flag.
                for (ci = 0; ci < frameCount; ci++) {
                    i = is.read();
                    owner.frameIndexes[ci] = new short[i];
                    owner.offsetX[ci] = new short[i];
                    owner.offsetY[ci] = new short[i];

                    for (int f = 0; f < i; f++) {
                        pc = is.read();
                        short sx, sy;
                        if (wide) {
                            sx = dis.readShort(); sy = dis.readShort();
                        } else {
                            sx = dis.readByte(); sy = dis.readByte();
                        }

                        owner.frameIndexes[ci][f] = (short) pc;
                        owner.offsetX[ci][f] = sx;
                        owner.offsetY[ci][f] = sy;

                        if (sx < minX) minX = sx;
                        // One box grows around every part of every composite; a part at -4, -10
                        // with a 16x20 frame gives minX -4, maxX 12, minY -10, maxY 10.
                        if (sx + owner.frames[pc].width > maxX) maxX = sx + owner.frames[pc].width;
                        if (sy < minY) minY = sy;
                        if (sy + owner.frames[pc].height > maxY) maxY = sy + owner.frames[pc].height;
                    }

                    // A per-composite flag read only to move past it.
                    dis.readBoolean();
                }

                // Continuing the example, bounds becomes {-4, -10, 16, 20}.
                owner.bounds[0] = (short) minX;
                owner.bounds[1] = (short) minY;
                owner.bounds[2] = (short) (maxX - minX);
                owner.bounds[3] = (short) (maxY - minY);
                owner.boundsRef = owner.bounds;

                // Anchor points: an unsigned-byte count, then x, y pairs stored in the same width
                // as the offsets.
                ci = dis.read();
                owner.anchorX = new short[ci];
                owner.anchorY = new short[ci];

                for (i = 0; i < ci; i++) {
                    if (wide) {
                        owner.anchorX[i] = dis.readShort();
                        owner.anchorY[i] = dis.readShort();
                    } else {
                        owner.anchorX[i] = dis.readByte();
                        owner.anchorY[i] = dis.readByte();
                    }
                }

                ePng = dis.read();
                if (ePng == 0) {
                    // No sequence table: one default sequence over all frames, 100 ms each
                    owner.sequences = new byte[1][frameCount];
                    owner.frameDurations = new short[1][frameCount];

                    for (i = 0; i < frameCount; i++) {
                        owner.sequences[0][i] = (byte) i;
                        owner.frameDurations[0][i] = 100;
                    }
                } else {
                    // Each sequence: an unsigned-byte length, then per step a signed composite
                    // index and a short duration in the units update() counts.
                    owner.sequences = new byte[ePng][];
                    owner.frameDurations = new short[ePng][];

                    for (int s = 0; s < ePng; s++) {
                        pc = dis.read();
                        owner.sequences[s] = new byte[pc];
                        owner.frameDurations[s] = new short[pc];

                        for (int e = 0; e < pc; e++) {
                            byte f = dis.readByte();
                            short d = dis.readShort();
                            owner.sequences[s][e] = f;
                            owner.frameDurations[s][e] = d;
                        }
                    }
                }

                owner.currentSeq = owner.sequences[0];
            }

            is.close();
            return transformed;
        } catch (Exception e) {
            ExceptionLogger.logException(e);
            return null;
        }
    }

    /**
     * Returns the descriptor of a whole PNG by resource id, reusing frameCache. With an owner, a
     * new descriptor is cached and the owner is appended to the key's users once per call, so an
     * id listed twice adds the owner twice, matching one removal per frameIds entry in dispose().
     * Without an owner the descriptor is built but not cached.
     */
    private static AnimationFrames loadFrame(int resId, Animation owner) {
        String key = String.valueOf(resId);
        AnimationFrames existing = (AnimationFrames) frameCache.get(key);

        if (existing != null) {
            if (owner != null) {
                Animation[] users = (Animation[]) frameUsers.get(key);
                // The users list grows through a fresh array one longer, with the owner at the
                // end.
                Animation[] expanded = new Animation[users.length + 1];
                System.arraycopy(users, 0, expanded, 0, users.length);
                expanded[users.length] = owner;
                frameUsers.put(key, expanded);
            }
        } else {
            AnimationFrames created = new AnimationFrames(ResourceLoader.getResource(ResourceLoader.findResourceId(resId)), 0);
            if (owner != null) {
                frameCache.put(key, created);
                frameUsers.put(key, new Animation[] {owner});
            }
            existing = created;
        }

        return existing;
    }

    public Animation(String resName) {
        this(resName, false);
    }

    /**
     * A registered name shares the first instance's arrays through copyFrom; otherwise this
     * instance loads the sheet and is registered after loadSheet returns, whatever it returned.
     */
    private Animation(String resName, boolean flag) {
        Animation existing = (Animation) instances.get(resName);
        if (existing != null) {
            copyFrom(existing);
        } else {
            loadSheet(resName, this, false);
            name = resName;
            instances.put(resName, this);
        }
    }

    public Animation(Animation source) {
        copyFrom(source);
    }

    /**
     * Shares array references instead of copying them, so changes inside one instance's arrays
     * show in all. Playback position is taken over; frameIds, playlist and the visible and
     * finished flags are not, so dispose() on a copy releases no frame ids.
     */
    private void copyFrom(Animation source) {
        frames = source.frames;
        frameIndexes = source.frameIndexes;
        offsetX = source.offsetX;
        offsetY = source.offsetY;
        sequences = source.sequences;
        frameDurations = source.frameDurations;
        currentSeq = source.currentSeq;
        currentSequence = source.currentSequence;
        bounds = source.bounds;
        boundsRef = source.boundsRef;
        frameIndex = source.frameIndex;
        x = source.x;
        y = source.y;
        repeatCount = source.repeatCount;
        anchorX = source.anchorX;
        anchorY = source.anchorY;
        name = source.name;
    }

    /**
     * Screen box from the position plus bounds; x 100 with bounds {-4, -10, 16, 20} gives left 96
     * and right 112.
     */
    public final int getLeft() {return x + bounds[0];}
    public final int getTop() {return y + bounds[1];}
    public final int getRight() {return x + bounds[0] + bounds[2];}
    public final int getBottom() {return y + bounds[1] + bounds[3];}
    public final int getBoundsHeight() {return bounds[3];}

    /**
     * Plays each sequence id of pl once in order, then stops on the last step of the last one; pl
     * needs at least one entry.
     */
    public final void playSequence(byte[] pl) {
        playlist = pl; seqPos = 0;
        setSequence(playlist[0], 1);
    }

    /**
     * repeats above 1 loops that many times, 1 plays once and stops on the last step, 0 or less
     * loops until changed. playlist is left as it is, so while one runs its next entry still
     * follows this sequence, whatever repeats says.
     */
    public final void setSequence(int seq, int repeats) {
        frameIndex = 0; elapsed = 0;
        currentSequence = seq;
        currentSeq = sequences[currentSequence];
        repeatCount = repeats;
        finished = false;
    }

    /**
     * Each call advances a fixed 50 and ignores time. The loop steps over several frames when
     * their durations are shorter than 50; each frame is timed with its own duration, and one of
     * 0 holds its frame.
     */
    public final void update(int time) {
        if (finished) return;

        // With step durations 30 and 30 and elapsed at 0, one call makes 50, passes step 0 and
        // leaves 20 on step 1; the next makes 70, passes step 1 and reaches the end handling with
        // 40 left.
        elapsed += 50;
        short dur;
        while (!finished && (dur = frameDurations[currentSequence][frameIndex]) > 0 && elapsed >= dur) {
            // The leftover time is carried into the next frame so that the timing does not drift;
            // a new sequence of the playlist starts from none.
            elapsed -= dur;
            frameIndex++;

            // At the end of a sequence the playlist takes precedence over repeatCount.
            if (frameIndex >= currentSeq.length) {
                if (playlist != null) {
                    seqPos++;
                    if (seqPos >= playlist.length) {
                        playlist = null;
                        // Stops on the last step of the final sequence and clears playlist.
                        frameIndex = currentSeq.length - 1;
                        finished = true;
                    } else {
                        setSequence(playlist[seqPos], 1);
                    }
                } else if (repeatCount > 1) {
                    frameIndex = 0;
                    repeatCount--;
                } else if (repeatCount > 0) {
                    frameIndex = currentSeq.length - 1;
                    finished = true;
                } else {
                    // repeatCount of 0 or below loops without end.
                    frameIndex = 0;
                }
            }
        }
    }

    /**
     * Draws the current composite at its position shifted by ox, oy; nothing is drawn when hidden.
     */
    public final void paint(Graphics g, int ox, int oy) {
        byte f = currentSeq[frameIndex];
        int dx, dy;
        if (!visible) return;

        dx = ox + x;
        dy = oy + y;
        short[] fi = frameIndexes[f];
        short[] fx = offsetX[f];
        short[] fy = offsetY[f];

        // Parts are drawn last to first, so part 0 ends on top; each is placed by its top-left
        // corner at dx, dy plus its offset.
        for (int i = fi.length - 1; i >= 0; i--) {
            AnimationFrames fr = frames[fi[i]];
            fr.drawAt(g, dx + fx[i], dy + fy[i]);
        }
    }

    /**
     * Removes this instance once from the user list of each frame id. A cache entry is dropped
     * when its last user leaves. The name is unregistered by the registered instance only.
     */
    public final void dispose() {
        if (name != null) {
            if (frameIds != null) {
                for (int i = 0; i < frameIds.length; i++) {
                    String key = String.valueOf(frameIds[i]);
                    Animation[] users = (Animation[]) frameUsers.get(key);

                    if (users != null) {
                        // Only the first match is removed; another reference by this instance goes
                        // with its own frameIds entry.
                        int remove = -1;
                        for (int j = 0; j < users.length; j++) {
                            if (users[j] == this) {remove = j; break;}
                        }
                        if (remove >= 0) {
                            Animation[] trimmed = new Animation[users.length - 1];
                            System.arraycopy(users, 0, trimmed, 0, remove);
                            System.arraycopy(users, remove + 1, trimmed, remove, trimmed.length - remove);
                            users = trimmed;
                        }
                        // The cache entry and its user list are dropped together, so frameCache
                        // and frameUsers keep the same keys.
                        if (users.length == 0) {
                            frameCache.remove(key);
                            frameUsers.remove(key);
                        } else {
                            frameUsers.put(key, users);
                        }
                    }
                }
            }
            if (instances.get(name) == this) instances.remove(name);
        }
    }
}
