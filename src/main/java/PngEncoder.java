/**
 * Builds a new PNG from a rectangle of an existing one, optionally flipped or transposed, writing
 * the pixels uncompressed so no deflate step is needed. The first call for a given byte array
 * parses chunk offsets and copies the pixel bytes into static fields; later calls with the same
 * array reuse them until release() clears them or another array arrives. The source is read as
 * signature, IHDR, PLTE, an optional tRNS, then IDAT, each at the next offset, with one byte per
 * pixel. The header chunks are copied into the output, width and height patched and checksums
 * recomputed.
 */
public final class PngEncoder {
    private static final byte[] tagIdat = {73, 68, 65, 84}, tagTrns = {116, 82, 78, 83},
                                 zlibHeader = {120, -38, 1}, pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10},
                                 iendChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    /**
     * Parse results for sourceData, shared by all calls; outWidth and outHeight are rewritten by
     * every call.
     */
    private static int idatOffset, ihdrOffset, plteOffset, trnsOffset,
                        ihdrLength, plteChunkSize, trnsChunkSize, imageWidth,
                        imageHeight, outWidth, outHeight;

    /**
     * The last parsed array, compared by reference, and its pixel bytes.
     */
    private static byte[] sourceData, pixels;

    public static final void release() {sourceData = null; pixels = null;}

    /**
     * Reverses len bytes in place from offset; with an odd len the middle byte stays put.
     */
    private static final void reverseBytes(byte[] buf, int offset, int len) {
        int start = offset, end = offset + len - 1, half = len >> 1;

        for (int i = 0; i < half; i++) {
            byte t = buf[start];
            buf[start++] = buf[end];
            buf[end--] = t;
        }
    }

    // Builds a new PNG with an uncompressed (stored) IDAT holding the requested region;
    // modes 1-3 flip it, modes 4-7 transpose it.
    public static final byte[] encodeRegion(byte[] data, int x, int y, int w, int h,
                                              int flipMode, byte[] palette, int pc, int stride, boolean transparent) {
        if (sourceData != data) {
            sourceData = data;

            // IHDR follows the 8-byte signature and spans 25 bytes: length, tag, 13 data bytes and
            // CRC; PLTE must come right after it.
            ihdrOffset = pngSignature.length;
            ihdrLength = 25;
            plteOffset = ihdrOffset + ihdrLength;

            // A chunk takes its data length plus 12 bytes of length, tag and CRC.
            plteChunkSize = IntBytes.readInt(sourceData, plteOffset) + 12;
            trnsOffset = plteOffset + plteChunkSize;

            // tRNS is optional: the tag bytes after PLTE decide whether it is counted; otherwise
            // IDAT starts there.
            if (sourceData[trnsOffset + 4] == tagTrns[0] && sourceData[trnsOffset + 5] == tagTrns[1]
                && sourceData[trnsOffset + 6] == tagTrns[2] && sourceData[trnsOffset + 7] == tagTrns[3]) {
                trnsChunkSize = IntBytes.readInt(sourceData, trnsOffset) + 12;
            } else {
                trnsChunkSize = 0;
            }

            idatOffset = trnsOffset + trnsChunkSize;
            outWidth = imageWidth = IntBytes.readInt(sourceData, ihdrOffset + 8);
            outHeight = imageHeight = IntBytes.readInt(sourceData, ihdrOffset + 12);

            // Indexed below as rows of imageWidth single bytes.
            pixels = new byte[imageHeight * imageWidth];
            System.arraycopy(sourceData, idatOffset + 8, pixels, 0, pixels.length);
        }

        // Only the far edges are checked; the region must lie inside the source.
        if (x + w > imageWidth || y + h > imageHeight) throw new IllegalArgumentException();

        outWidth = flipMode >= 4 ? h : w;
        outHeight = flipMode >= 4 ? w : h;

        // Each output row has a leading filter byte, which stays 0 (None). For example, a 16x16
        // region gives 17*16 = 272 bytes; only the stored-block LEN keeps its low 16 bits.
        int pixelCount = (outWidth + 1) * outHeight;
        // The extra 23 bytes hold the IDAT length and tag, three header bytes, LEN and its
        // complement, the Adler-32 value and the chunk CRC.
        byte[] result = new byte[pngSignature.length + ihdrLength + plteChunkSize + trnsChunkSize
                                  + iendChunk.length + pixelCount + 23];

        System.arraycopy(data, 0, result, 0, pngSignature.length + ihdrLength + plteChunkSize + trnsChunkSize);

        IntBytes.writeInt(result, ihdrOffset + 8, outWidth);
        IntBytes.writeInt(result, ihdrOffset + 12, outHeight);
        System.arraycopy(iendChunk, 0, result, result.length - iendChunk.length, iendChunk.length);
        // The IDAT data is the 3 header bytes, the 4 LEN bytes, the row bytes and the 4 Adler-32
        // bytes, hence pixelCount + 11.
        IntBytes.writeInt(result, idatOffset, pixelCount + 11);
        System.arraycopy(tagIdat, 0, result, idatOffset + 4, tagIdat.length);
        System.arraycopy(zlibHeader, 0, result, idatOffset + 8, zlibHeader.length);

        byte[] lenBytes = new byte[2];
        lenBytes[0] = (byte)(pixelCount >> 8);
        lenBytes[1] = (byte)pixelCount;

        // LEN goes low byte first, then its ones' complement: for 272 bytes that is 16, 1, 239,
        // 254.
        result[idatOffset + 11] = lenBytes[1];
        result[idatOffset + 12] = lenBytes[0];
        result[idatOffset + 13] = (byte)(lenBytes[1] ^ 255);
        result[idatOffset + 14] = (byte)(lenBytes[0] ^ 255);

        // Data starts at idatOffset + 15 with row 0's filter byte, so pixels start at + 16 and
        // rows lie outWidth + 1 bytes apart.
        int writePos = idatOffset + 16;
        // revPos is the first pixel byte of the last output row, just before the Adler-32 and CRC;
        // mode 1 writes source row 0 there to flip vertically.
        int revPos = result.length - iendChunk.length - 8 - outWidth;
        int rowStride = outWidth + 1;

        switch (flipMode) {
            case 0:
                for (int row = outHeight - 1; row >= 0; row--) {
                    System.arraycopy(pixels, x + (y + row) * imageWidth, result,
                                       writePos + row * rowStride, outWidth);
                }
                break;
            case 1:
                for (int row = outHeight - 1; row >= 0; row--) {
                    System.arraycopy(pixels, x + (y + row) * imageWidth, result,
                                       revPos - row * rowStride, outWidth);
                }
                break;
            // Mirrors each row left to right after copying it.
            case 2:
                for (int row = outHeight - 1; row >= 0; row--) {
                    System.arraycopy(pixels, x + (y + row) * imageWidth, result,
                                       writePos + row * rowStride, outWidth);
                    reverseBytes(result, writePos + row * rowStride, outWidth);
                }
                break;
            // Both flips together, a half turn.
            case 3:
                for (int row = outHeight - 1; row >= 0; row--) {
                    System.arraycopy(pixels, x + (y + row) * imageWidth, result,
                                       revPos - row * rowStride, outWidth);
                    reverseBytes(result, revPos - row * rowStride, outWidth);
                }
                break;
            // Transposes: source column col becomes output row col, read top to bottom, and
            // writePos++ skips the next row's filter byte. Mode 5 reads each column bottom to top,
            // mode 6 takes columns right to left, mode 7 does both.
            case 4:
                for (int col = 0; col < w; col++) {
                    for (int row = 0; row < h; row++) {
                        result[writePos++] = pixels[(row + y) * imageWidth + x + col];
                    }
                    writePos++;
                }
                break;
            case 6:
                for (int col = w - 1; col >= 0; col--) {
                    for (int row = 0; row < h; row++) {
                        result[writePos++] = pixels[(row + y) * imageWidth + x + col];
                    }
                    writePos++;
                }
                break;
            case 5:
                for (int col = 0; col < w; col++) {
                    for (int row = h - 1; row >= 0; row--) {
                        result[writePos++] = pixels[(row + y) * imageWidth + x + col];
                    }
                    writePos++;
                }
                break;
            case 7:
                for (int col = w - 1; col >= 0; col--) {
                    for (int row = h - 1; row >= 0; row--) {
                        result[writePos++] = pixels[(row + y) * imageWidth + x + col];
                    }
                    writePos++;
                }
                break;
        }

        // The IHDR CRC covers its tag and 13 data bytes and is redone because width and height
        // changed.
        IntBytes.writeInt(result, ihdrOffset + ihdrLength - 4,
              Checksum.crc32(result, ihdrOffset + 4, ihdrLength - 8, 0));

        // Adler-32 over the filter and pixel bytes, written right after them.
        IntBytes.writeInt(result, idatOffset + 15 + pixelCount,
              Checksum.adler32(result, idatOffset + 15, pixelCount));

        // The IDAT CRC spans tag, header bytes, LEN fields, row data and Adler-32: pixelCount + 15
        // bytes.
        IntBytes.writeInt(result, idatOffset + 19 + pixelCount,
              Checksum.crc32(result, idatOffset + 4, pixelCount + 15, 0));

        return result;
    }
}
