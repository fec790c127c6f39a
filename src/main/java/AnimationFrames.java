/*
 * Wraps one drawable frame: either a decoded lcdui Image, possibly drawn as a region of a shared
 * image, or raw PNG bytes with a source rectangle kept for re-encoding. Descriptor constructors
 * only record pngData and the rectangle; the transform constructors pass that data through
 * PngEncoder and decode the result into an Image. split cuts a frame into equal columns, and draw
 * and drawAt paint it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationFrames {
    private Image image;
    private int srcX, srcY;
    /**
     * The source rectangle's size for descriptors, the image size for decoded frames.
     */
    public short width, height;
    /**
     * Raw PNG bytes; set only by descriptor constructors and needed by the PngEncoder paths.
     */
    private byte[] pngData;
    private boolean trimmed;

    public AnimationFrames() {}
    public AnimationFrames(byte[] pngData) {
        loadImage(pngData);
    }
    public AnimationFrames(int resId) {
        loadImage(ResourceLoader.getResource(resId));
    }
    public AnimationFrames(String resName) {
        loadImage(ResourceLoader.getResourceByName(resName));
    }
    /**
     * Modes 4 to 7 swap the sides, so a 16x24 rectangle becomes a 24x16 frame; the result keeps no
     * pngData.
     */
    public AnimationFrames(AnimationFrames source, int mode) {
        byte[] encoded = PngEncoder.encodeRegion(source.pngData, source.srcX, source.srcY,
                                                   source.width, source.height, mode, null, 0, 11, false);
        image = Image.createImage(encoded, 0, encoded.length);
        width = (short) image.getWidth();
        height = (short) image.getHeight();
    }
    /**
     * Cuts the absolute rectangle x, y, w, h of source's PNG into a new decoded image with mode 0.
     */
    public AnimationFrames(AnimationFrames source, int x, int y, int w, int h, int mode) {
        byte[] encoded = PngEncoder.encodeRegion(source.pngData, x, y, w, h, 0, null, 0, 11, false);
        image = Image.createImage(encoded, 0, encoded.length);
        width = (short) image.getWidth();
        height = (short) image.getHeight();
    }
    public AnimationFrames(byte[] data, int offsetX, int offsetY, int w, int h) {
        this.pngData = data;
        width = (short) w;
        height = (short) h;
        this.srcX = offsetX;
        this.srcY = offsetY;
    }

    /**
     * The size comes from the IHDR width and height at bytes 16 and 20; no image is decoded.
     */
    public AnimationFrames(int resId, int flag) {
        pngData = ResourceLoader.getResource(resId);
        srcX = 0;
        srcY = 0;
        width = (short) IntBytes.readInt(pngData, 16);
        height = (short) IntBytes.readInt(pngData, 20);
    }
    public AnimationFrames(byte[] data, int flag) {
        pngData = data;
        srcX = 0;
        srcY = 0;
        width = (short) IntBytes.readInt(pngData, 16);
        height = (short) IntBytes.readInt(pngData, 20);
    }
    /**
     * Shares source's image; trimmed stays false when the region covers the whole source.
     */
    private AnimationFrames(AnimationFrames source, int x, int y, int w, int h) {
        width = (short) w;
        height = (short) h;
        image = source.image;
        srcX = x;
        srcY = y;
        if (srcX != 0 || srcY != 0 || width != source.width || height != source.height) {
            trimmed = true;
        }
    }

    /**
     * A decode failure is swallowed, leaving image null and the size 0.
     */
    private void loadImage(byte[] data) {
        try {
            image = Image.createImage(data, 0, data.length);
            width = (short) image.getWidth();
            height = (short) image.getHeight();
        } catch (Exception e) {}
    }

    /**
     * There is only one row, as height / height is 1. frameWidth rounds down and cols is
     * recomputed from it, so width 10 split 4 gives frameWidth 2 and 5 frames, while width 100
     * split 3 gives 3 frames of 33 with one column unused; cols of 0 or above width divides by
     * zero.
     */
    public final AnimationFrames[] split(int cols) {
        int frameWidth = width / cols;
        int frameHeight = height;
        cols = width / frameWidth;
        int rows = height / frameHeight;
        AnimationFrames[] frames = new AnimationFrames[cols * rows];

        for (int i = 0, y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // Frames with PNG bytes become separate images; decoded ones share this image as
                // regions.
                frames[i++] = pngData != null
                    ? new AnimationFrames(this, srcX + frameWidth * x, srcY + frameHeight * y, frameWidth, frameHeight, 0)
                    : new AnimationFrames(this, srcX + frameWidth * x, srcY + frameHeight * y, frameWidth, frameHeight);
            }
        }

        PngEncoder.release();
        return frames;
    }

    // A trimmed frame draws only its rectangle of the shared image.
    public final void draw(Graphics g, int x, int y, int anchor) {
        if (trimmed) {g.drawRegion(image, srcX, srcY, width, height, 0, x, y, anchor); return;}
        g.drawImage(image, x, y, anchor);
    }

    /**
     * Anchor 0 places the frame by its top-left corner in lcdui.
     */
    public final void drawAt(Graphics g, int x, int y) {
        if (trimmed) {g.drawRegion(image, srcX, srcY, width, height, 0, x, y, 0);}
        else {g.drawImage(image, x, y, 0);}
    }
}
