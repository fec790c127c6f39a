import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image or region of an image, with optional transform.
 * Either wraps a decoded {@link Image}, a region of another ImageRegion's image,
 * or raw PNG data from which transformed images are built.
 */
public class ImageRegion {
    /** Decoded image (null for regions that only hold raw PNG data). */
    public Image image;

    /** Transform passed to drawRegion; values of 4 and above swap width and height. */
    private int transform = 0;

    // Source region within the PNG data or the shared image
    private int regionX;
    private int regionY;
    public short width;
    public short height;

    /** True when this region covers only part of the shared image. */
    public boolean trimmed;

    // Not referenced anywhere
    private static int count = 0;

    public byte[] data;

    // ----------------------------------------------------------------- construction

    public ImageRegion() {
    }

    public ImageRegion(int resId) {
        loadImage(ResourceLoader.getResource(resId));
    }

    public ImageRegion(String name) {
        loadImage(ResourceLoader.getResourceByName(name));
    }

    public ImageRegion(byte[] pngData) {
        loadImage(pngData);
    }

    /** Build a region over raw PNG data; size is read from the PNG header (no decoding yet). */
    public ImageRegion(byte[] pngData, int offset) {
        data = pngData;
        regionY = 0;
        regionX = 0;
        // Bytes 16 and 20 are the PNG IHDR width and height, read without decoding; the offset
        // argument is not used.
        width = (short) ByteCodec.readInt32(pngData, 16);
        height = (short) ByteCodec.readInt32(pngData, 20);
    }

    public ImageRegion(int resId, int offset) {
        data = ResourceLoader.getResource(resId);
        regionY = 0;
        regionX = 0;
        // Same header read as the byte[] constructor, so the resource must be a PNG whose IHDR
        // chunk comes first.
        width = (short) ByteCodec.readInt32(data, 16);
        height = (short) ByteCodec.readInt32(data, 20);
    }

    private void loadImage(byte[] pngData) {
        try {
            // If decoding throws, image stays null and width and height stay 0.
            image = Image.createImage(pngData, 0, pngData.length);
            width = (short) image.getWidth();
            height = (short) image.getHeight();
        } catch (Exception e) {
            // decoding failure leaves the image unset
        }
    }

    /**
     * Build a sub-region sharing the source's decoded image.
     */
    public ImageRegion(ImageRegion source, int x, int y, int w, int h) {
        width = (short) w;
        height = (short) h;
        image = source.image;
        regionX = x;
        regionY = y;
        // Only a region that differs from the full source image is marked trimmed, so an exact copy
        // still draws with plain drawImage.
        if (regionX != 0 || regionY != 0 || width != source.width || height != source.height) {
            trimmed = true;
        }
    }

    /** Build a region over raw PNG data at (x,y) with the given size. */
    public ImageRegion(byte[] pngData, int x, int y, int w, int h) {
        data = pngData;
        width = (short) w;
        height = (short) h;
        regionX = x;
        regionY = y;
    }

    /** Decode a transformed copy of another region. */
    public ImageRegion(ImageRegion source, int transformIndex) {
        // A source that only wraps a decoded image shares it and is drawn with drawRegion.
        if (source.data == null) {
            image = source.image;
            regionX = source.regionX;
            regionY = source.regionY;
            transform = transformIndex;
            trimmed = source.trimmed;
            width = transformIndex >= 4 ? source.height : source.width;
            height = transformIndex >= 4 ? source.width : source.height;
            return;
        }
        // Builds a fresh PNG from the source's raw data, so the source must have been built over
        // PNG bytes; a region that only wraps a decoded image has null data here.
        byte[] png = PngSpriteBuilder.buildPng(
                source.data, source.regionX, source.regionY,
                source.width, source.height, transformIndex,
                null, 0, 11, false);
        image = Image.createImage(png, 0, png.length);
        // Size is taken from the decoded result, so a transform that swaps axes reports the
        // swapped size.
        width = (short) image.getWidth();
        height = (short) image.getHeight();
    }

    /** Build a region from another region at (x,y) with size + transform. */
    public ImageRegion(ImageRegion source, int x, int y, int w, int h, int transformIndex) {
        byte[] png = PngSpriteBuilder.buildPng(
                source.data, x, y, w, h, transformIndex,
                null, 0, 11, false);
        image = Image.createImage(png, 0, png.length);
        width = (short) image.getWidth();
        height = (short) image.getHeight();
    }

    // ----------------------------------------------------------------- grid splitting

    /** Split this image horizontally into <code>columns</code> equal cells. */
    public ImageRegion[] splitColumns(int columns) {
        // Integer division drops any leftover columns, e.g. width 100 split into 3 gives cells 33
        // wide and one unused pixel strip.
        return splitGrid(width / columns, height);
    }

    /** Split this image into a (cellWidth × cellHeight) grid. */
    public ImageRegion[] splitGrid(int cellWidth, int cellHeight) {
        // Partial cells at the right and bottom edges are dropped; a cell size larger than the
        // image yields an empty array.
        int columns = width / cellWidth;
        int rows = height / cellHeight;
        ImageRegion[] cells = new ImageRegion[columns * rows];
        int idx = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                // Regions with raw PNG data get decoded cells; regions over a decoded image get
                // shared sub-regions.
                // Cells lie inside this region, so they start at its offset.
                if (data != null) {
                    cells[idx++] = new ImageRegion(this, regionX + c * cellWidth, regionY + r * cellHeight, cellWidth, cellHeight, 0);
                } else {
                    cells[idx++] = new ImageRegion(this, regionX + c * cellWidth, regionY + r * cellHeight, cellWidth, cellHeight);
                }
            }
        }
        // Runs once after the whole grid, so buffers shared by the decoded cells stay available
        // for the loop.
        PngSpriteBuilder.releaseBuffers();
        return cells;
    }

    // ----------------------------------------------------------------- drawing helpers

    /** Draw with the given anchor, using drawRegion for sub-regions or transforms. */
    public void drawTransformed(Graphics g, int x, int y, int anchor) {
        if (trimmed || transform != 0) {
            // Transforms 4 and above rotate by 90 degrees, so the source rectangle is passed with
            // width and height exchanged.
            if (transform >= 4) {
                g.drawRegion(image, regionX, regionY, height, width, transform, x, y, anchor);
            } else {
                g.drawRegion(image, regionX, regionY, width, height, transform, x, y, anchor);
            }
        } else {
            g.drawImage(image, x, y, anchor);
        }
    }

    public static ImageRegion fromImage(Image img) {
        ImageRegion region = new ImageRegion();
        region.image = img;
        region.width = (short) img.getWidth();
        region.height = (short) img.getHeight();
        return region;
    }

    public void draw(Graphics g, int x, int y) {
        drawTransformed(g, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        drawTransformed(g, x, y, anchor);
    }

    public void render(Graphics g, int x, int y, int anchor) {
        drawTransformed(g, x, y, anchor);
    }

    public void drawAnchored(Graphics g, int x, int y, int anchor) {
        drawTransformed(g, x, y, anchor);
    }

    /** Sprite.paint helper: draw at top-left anchor. */
    public void drawAt(Graphics g, int x, int y) {
        // Sub-regions and transforms are drawn with drawRegion, as drawTransformed does.
        if (trimmed || transform != 0) {
            if (transform >= 4) {
                g.drawRegion(image, regionX, regionY, height, width, transform, x, y, 0);
            } else {
                g.drawRegion(image, regionX, regionY, width, height, transform, x, y, 0);
            }
        } else {
            g.drawImage(image, x, y, 0);
        }
    }
}
