public class ByteCodec {
    /**
     * Reads a 32-bit integer from a byte array at the specified offset.
     * Reconstructs the integer using big-endian byte order.
     *
     * @param src   The source byte array
     * @param index The starting index in the array
     * @return The reconstructed integer
     */
    public static int readInt32(final byte[] src, int index) {
        // Mask each shifted byte to ensure only its 8 bits contribute
        return (src[index++] << 24 & 0xFF000000) |
                (src[index++] << 16 & 0x00FF0000) |
                (src[index++] << 8 & 0x0000FF00) |
                (src[index++] & 0x000000FF);
    }

    /**
     * Writes the 32-bit integer 'val' into the byte array starting at 'index'.
     * Extracts bytes in big-endian order.
     *
     * @param dest  The destination byte array
     * @param index The starting index in the array
     * @param val   The integer to write
     * @return The original integer value
     */
    public static int writeInt32(final byte[] dest, int index, final int val) {
        // Example: 0x12345678 writes 12 34 56 78.
        dest[index++] = (byte) (val >> 24 & 0xFF);
        dest[index++] = (byte) (val >> 16 & 0xFF);
        dest[index++] = (byte) (val >> 8 & 0xFF);
        dest[index++] = (byte) (val & 0xFF);
        // Four bytes are always written, so dest needs index+4 length.
        return val;
    }

    /**
     * Writes the 16-bit short 'val' into the byte array starting at 'index'.
     * Extracts bytes in big-endian order.
     *
     * @param dest  The destination byte array
     * @param index The starting index in the array
     * @param val   The short to write
     * @return The original short value
     */
    public static short writeInt16(final byte[] dest, int index, final short val) {
        // Example: 0x1234 writes 12 34.
        dest[index++] = (byte) (val >> 8 & 0xFF);
        dest[index++] = (byte) (val & 0xFF);
        return val;
    }
}
