// Builds a standalone PNG sprite from a region of a larger PNG atlas.
// Supports 8 transform modes (flips and transposes of the extracted region).
public class PngSpriteBuilder {

    // PNG chunk type signatures
    private static final byte[] idatType = { 73, 68, 65, 84 };  // "IDAT"
    private static final byte[] ihdrType = { 73, 72, 68, 82 };  // "IHDR"
    private static final byte[] plteType = { 80, 76, 84, 69 };  // "PLTE"
    private static final byte[] trnsType = { 116, 82, 78, 83 }; // "tRNS"
    /**
     * The zlib header's two bytes are followed by one stored-deflate block header byte with
     * BFINAL=1 and BTYPE=00. buildPng relies on these 3 bytes ending at dataOffset+11.
     */
    private static final byte[] zlibHeader = { 120, -38, 1 };

    /**
     * Offsets and lengths of the source atlas, set by readHeader. The output PNG reuses the same
     * offsets, because the bytes before IDAT are copied unchanged.
     */
    private static int dataOffset;
    private static int ihdrOffset;
    private static int chunkStart;
    private static int trnsOffset;
    private static int idatLength;
    private static int headerLength;
    private static int plteLength;
    private static int trnsLength;
    private static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };

    // IEND chunk (fixed — size and CRC are always the same)
    private static final byte[] iendChunk = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

    // Source image info (read from IHDR)
    private static int width;
    private static int height;
    private static int bitDepth;
    private static int colorType;

    // Cached decoded pixel data (reused when same source image is passed repeatedly)
    private static byte[] sourceBytes;
    /**
     * pixels holds one byte per pixel in row-major order, width*height long. transposedPixels
     * holds the same data column-major, so pixel (x, y) is at x*height + y.
     */
    private static byte[] pixels;
    private static byte[] transposedPixels;

    private static int tileWidth;
    private static int tileHeight;

    // Frees decoded pixel buffers between sprite builds to save memory
    public static final void releaseBuffers() {
        sourceBytes = null;
        pixels = null;
        transposedPixels = null;
    }

    // Reverses bytes at offset..offset+length in-place — used for sprite flipping
    private static final void reverseRange(byte[] data, int offset, int length) {
        int start = offset;
        int end = start + length - 1;
        int mid = length >> 1;

        for (int i = 0; i < mid; i++) {
            byte tmp = data[start];
            data[start++] = data[end];
            data[end--] = tmp;
        }
    }

    // Builds a standalone PNG from a sub-rectangle (clipX, clipY, clipW, clipH) of the source
    // atlas, applying the given transform.
    //
    //   buffer        — source atlas PNG bytes
    //   clipX..H      — source atlas rect to extract
    //   transform     — 0=none, 1=vertical flip, 2=horizontal flip, 3=both flips,
    //                   4=transpose, 5=transpose+horizontal flip, 6=transpose+vertical flip,
    //                   7=transpose+both flips
    //   crcSource     — pre-computed CRC/adler data for the output PNG (or null to compute)
    //   crcOff        — offset into crcSource where header CRC starts
    //   pixelLayout   — source pixel layout: 11 = one raw byte per pixel, otherwise bit-packed
    //                   scanlines (10 and other values use different data offsets)
    //   buildTransposed — when the source changes, also build a transposed copy of the pixels,
    //                   used to copy whole rows for transforms 4–7
    public static final byte[] buildPng(byte[] buffer, int clipX, int clipY, int clipW, int clipH,
            int transform, byte[] crcSource, int crcOff, int pixelLayout, boolean buildTransposed) {
        // Decode the source image only when it changes
        if (sourceBytes != buffer) {
            transposedPixels = null; // invalidate old transposed buffer
            sourceBytes = buffer;
            readHeader(); // parse chunk offsets and dimensions

            if (pixelLayout == 11) {
                // One byte per pixel — pixels start directly at dataOffset+8
                pixels = new byte[height * width];
                System.arraycopy(sourceBytes, dataOffset + 8, pixels, 0, pixels.length);
            } else {
                // Bit-packed scanlines: unpack to a flat pixel array
                byte[] packed = new byte[idatLength - (pixelLayout == 10 ? 12 : 23)];
                System.arraycopy(sourceBytes, dataOffset + (pixelLayout == 10 ? 8 : 15),
                        packed, 0, packed.length);
                unpackPixels(packed);
            }

            // Pre-compute a transposed buffer (rows ↔ columns) for transforms 4–7.
            // This avoids per-pixel column-major reads during those modes.
            if (buildTransposed) {
                transposedPixels = new byte[height * width];
                int idx = 0;
                for (int col = 0; col < width; col++) {
                    for (int row = 0; row < height; row++) {
                        transposedPixels[idx++] = pixels[row * width + col];
                    }
                }
            }
        }

        // Bounds check
        if (clipX + clipW > width || clipY + clipH > height) {
            throw new IllegalArgumentException();
        }

        // Transforms 4–7 swap the axes, so a clip of W×H becomes an output image of H×W.
        tileWidth = (transform >= 4) ? clipH : clipW;
        tileHeight = (transform >= 4) ? clipW : clipH;

        // Build output PNG
        // Output: signature + IHDR + PLTE + tRNS + IDAT + IEND chunk data
        int rowBytes = 1 + tileWidth;                         // filter byte + pixels per row
        int scanlineLen = tileHeight * rowBytes;
        // The stored-block length field is 16 bits (up to 65535), so only the LEN write narrows
        // it. Example: a 3×2 tile gives 4-byte rows and 8 payload bytes.
        int deflatePayload = scanlineLen;                     // stored-block size field

        // The 23 extra bytes are the IDAT length and type (8), the zlib and block headers (3), LEN
        // and NLEN (4), Adler-32 (4) and the IDAT CRC (4).
        byte[] png = new byte[pngSignature.length + headerLength + plteLength + trnsLength
                + iendChunk.length + deflatePayload + 23];

        // Copy sig + IHDR + PLTE + tRNS verbatim from source
        System.arraycopy(sourceBytes, 0, png, 0, pngSignature.length + headerLength + plteLength + trnsLength);

        // Patch width and height in the output IHDR (first 8 bytes of the IHDR chunk data)
        ByteCodec.writeInt32(png, ihdrOffset + 8, tileWidth);
        ByteCodec.writeInt32(png, ihdrOffset + 12, tileHeight);
        // Rows hold one byte per pixel, also when a bit-packed source was unpacked.
        png[ihdrOffset + 16] = 8;

        // Copy IEND chunk (last 12 bytes: length=0, type IEND, CRC)
        System.arraycopy(iendChunk, 0, png, png.length - iendChunk.length, iendChunk.length);

        // IDAT chunk header: uncompressed payload = scanline data + 11 bytes of zlib framing
        ByteCodec.writeInt32(png, dataOffset, deflatePayload + 11);
        System.arraycopy(idatType, 0, png, dataOffset + 4, idatType.length);
        System.arraycopy(zlibHeader, 0, png, dataOffset + 8, zlibHeader.length);

        // Stored deflate block header (BFINAL=1, BTYPE=00): 3 header bytes + len + ~len
        byte[] tmp = new byte[2]; // scratch for the 16-bit write
        // LEN and NLEN are little-endian in deflate. The two bytes of the 16-bit write are swapped
        // into that order, and NLEN is the one's complement of LEN.
        ByteCodec.writeInt16(tmp, 0, (short) deflatePayload);
        png[dataOffset + 11] = tmp[1]; png[dataOffset + 12] = tmp[0];       // len
        png[dataOffset + 13] = (byte) (tmp[1] ^ 0xFF);                        // ~len
        png[dataOffset + 14] = (byte) (tmp[0] ^ 0xFF);                        // ~len

        // dataOffset+15 holds the first row's filter byte. Filter bytes are never written, so they
        // stay 0, which means filter type None.
        int dataStart = dataOffset + 16;  // first scanline byte
        // This is the pixel start of the last output row. Writing source row y at dataEnd - y*rb
        // reverses the row order. With a 3×2 tile it equals dataOffset+20, the second row.
        int dataEnd = png.length - iendChunk.length - 8 - tileWidth; // start of last row (for V-flip copy)
        int rb = tileWidth + 1;  // row stride including the filter byte

        // Write scanline data, applying the requested transform
        if (transform == 0) {
            // Normal: copy rows verbatim
            for (int y = tileHeight - 1; y >= 0; y--) {
                System.arraycopy(pixels, clipX + (clipY + y) * width, png, dataStart + y * rb, tileWidth);
            }
        } else if (transform == 1) {
            // Vertical flip: write rows bottom-to-top
            for (int y = tileHeight - 1; y >= 0; y--) {
                System.arraycopy(pixels, clipX + (clipY + y) * width, png, dataEnd - y * rb, tileWidth);
            }
        } else if (transform == 2) {
            // Horizontal flip: copy then reverse each row
            for (int y = tileHeight - 1; y >= 0; y--) {
                System.arraycopy(pixels, clipX + (clipY + y) * width, png, dataStart + y * rb, tileWidth);
                reverseRange(png, dataStart + y * rb, tileWidth);
            }
        } else if (transform == 3) {
            // 180° flip: reverse rows AND columns
            for (int y = tileHeight - 1; y >= 0; y--) {
                System.arraycopy(pixels, clipX + (clipY + y) * width, png, dataEnd - y * rb, tileWidth);
                reverseRange(png, dataEnd - y * rb, tileWidth);
            }
        } else if (transposedPixels == null) {
            // Transforms 4–7 without a transposed copy: read columns of source directly
            int idx = dataStart;
            if (transform == 4) {
                // Transpose — source columns become output rows
                for (int col = 0; col < clipW; col++) {
                    for (int row = 0; row < clipH; row++) {
                        png[idx++] = pixels[(row + clipY) * width + clipX + col];
                    }
                    idx++; // advance past filter byte
                }
            } else if (transform == 6) {
                // Transpose + vertical flip — source columns reversed
                for (int col = clipW - 1; col >= 0; col--) {
                    for (int row = 0; row < clipH; row++) {
                        png[idx++] = pixels[(row + clipY) * width + clipX + col];
                    }
                    idx++;
                }
            } else if (transform == 5) {
                // Transpose + horizontal flip
                for (int col = 0; col < clipW; col++) {
                    for (int row = clipH - 1; row >= 0; row--) {
                        png[idx++] = pixels[(row + clipY) * width + clipX + col];
                    }
                    idx++;
                }
            } else if (transform == 7) {
                // Transpose + both flips
                for (int col = clipW - 1; col >= 0; col--) {
                    for (int row = clipH - 1; row >= 0; row--) {
                        png[idx++] = pixels[(row + clipY) * width + clipX + col];
                    }
                    idx++;
                }
            }
        } else {
            // Transposed buffer available — copy whole rows from it
            if (transform == 4) {
                // Transpose: write rows forward
                for (int y = tileHeight - 1; y >= 0; y--) {
                    // In the transposed buffer, source column x starts at x*height. Adding clipY
                    // selects the clipped run of that column.
                    System.arraycopy(transposedPixels, clipY + (clipX + y) * height, png, dataStart + y * rb, tileWidth);
                }
            } else if (transform == 6) {
                // Transpose + vertical flip — write rows backward
                for (int y = tileHeight - 1; y >= 0; y--) {
                    System.arraycopy(transposedPixels, clipY + (clipX + y) * height, png, dataEnd - y * rb, tileWidth);
                }
            } else if (transform == 5) {
                // Transpose + horizontal flip
                for (int y = tileHeight - 1; y >= 0; y--) {
                    System.arraycopy(transposedPixels, clipY + (clipX + y) * height, png, dataStart + y * rb, tileWidth);
                    reverseRange(png, dataStart + y * rb, tileWidth);
                }
            } else if (transform == 7) {
                // Transpose + both flips
                for (int y = tileHeight - 1; y >= 0; y--) {
                    System.arraycopy(transposedPixels, clipY + (clipX + y) * height, png, dataEnd - y * rb, tileWidth);
                    reverseRange(png, dataEnd - y * rb, tileWidth);
                }
            }
        }

        // Compute or apply checksums
        if (crcSource == null) {
            // CRC for IHDR
            ByteCodec.writeInt32(png, ihdrOffset + 17 + 4, Checksum.crc32(png, ihdrOffset + 4, 17, 0));
            // Adler-32 zlib trailer
            ByteCodec.writeInt32(png, dataOffset + 11 + 4 + deflatePayload, Checksum.adler32(png, dataOffset + 11 + 4, deflatePayload));
            // CRC for IDAT
            ByteCodec.writeInt32(png, dataOffset + 11 + 8 + deflatePayload, Checksum.crc32(png, dataOffset + 4, deflatePayload + 15, 0));
        } else {
            // Copy pre-computed checksums from crcSource
            System.arraycopy(crcSource, crcOff + 0, png, ihdrOffset + 17 + 4, 4);
            System.arraycopy(crcSource, crcOff + 4, png, dataOffset + 11 + 4 + deflatePayload, 4);
            System.arraycopy(crcSource, crcOff + 8, png, dataOffset + 11 + 8 + deflatePayload, 4);
        }

        return png;
    }

    // Unpacks bit-packed scanlines into a flat 1-byte-per-pixel array.
    // Skips per-row filter bytes (assumes filter type 0 / none for all rows).
    private static void unpackPixels(byte[] packed) {
        // Each row must use filter type 0. Non-zero filter bytes are ignored, not undone. The most
        // significant bits hold the leftmost pixel.
        pixels = new byte[height * width];

        // Example: width 5 at bit depth 2 gives 10 bits, rounded up to 2 bytes, plus the filter
        // byte, so 3 bytes per row.
        int bytesPerRow = 1 + (width * bitDepth + 7 >>> 3); // +1 for filter byte; round up to byte boundary
        int pixelsPerByte = 8 / bitDepth;                    // pixels packed into one byte
        int mask = 0xFF >>> 8 - bitDepth;                    // mask to extract one pixel value

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int srcByte = y * bytesPerRow + 1 + (x * bitDepth >>> 3); // skip filter byte
                // Example at bit depth 2: x=5 is in byte 1, at shift 8-2-(1*2)=4, and is masked
                // with 3.
                int shift = 8 - bitDepth - x % pixelsPerByte * bitDepth;
                pixels[y * width + x] = (byte) (packed[srcByte] >> shift & mask);
            }
        }
    }

    // Parses PNG chunk offsets from the source atlas header.
    // Chunk order is fixed: signature | IHDR (25 bytes) | PLTE | [tRNS] | IDAT | ...
    private static void readHeader() {
        int offset = pngSignature.length; // 8

        ihdrOffset = offset;
        headerLength = 25; // length field + "IHDR" + 13 data bytes + CRC
        chunkStart = ihdrOffset + headerLength;

        plteLength = ByteCodec.readInt32(sourceBytes, chunkStart) + 12;
        trnsOffset = chunkStart + plteLength;

        // tRNS is optional — check for "tRNS" chunk type bytes
        if (sourceBytes[trnsOffset + 4] == trnsType[0]
                && sourceBytes[trnsOffset + 5] == trnsType[1]
                && sourceBytes[trnsOffset + 6] == trnsType[2]
                && sourceBytes[trnsOffset + 7] == trnsType[3]) {
            trnsLength = ByteCodec.readInt32(sourceBytes, trnsOffset) + 12;
        } else {
            trnsLength = 0;
        }

        dataOffset = trnsOffset + trnsLength;
        idatLength = ByteCodec.readInt32(sourceBytes, dataOffset) + 12;

        // IHDR data starts at ihdrOffset + 8; width/height are the first 8 bytes of IHDR data
        width = ByteCodec.readInt32(sourceBytes, ihdrOffset + 8);
        height = ByteCodec.readInt32(sourceBytes, ihdrOffset + 12);
        // The tile size is reset to the full image here. buildPng then overwrites it before it is
        // used.
        tileWidth = width;
        tileHeight = height;
        bitDepth = sourceBytes[ihdrOffset + 8 + 8];  // bit depth is byte 8 of IHDR data
        colorType = sourceBytes[ihdrOffset + 8 + 9]; // color type is byte 9 of IHDR data
    }
}
