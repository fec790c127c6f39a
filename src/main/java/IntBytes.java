/**
 * Packs and unpacks a 32-bit int as four big-endian bytes at an offset; readInt masks each byte to
 * undo sign extension, and writeInt returns the value it stored.
 */
public final class IntBytes {

    public static int readInt(final byte[] array, final int offset) {
        return array[offset] << 24 & 0xFF000000 | (array[offset + 1] << 16 & 0xFF0000) | (array[offset + 2] << 8 & 0xFF00) | (array[offset + 3] & 0xFF);
    }

    public static int writeInt(final byte[] array, final int offset, final int value) {
        array[offset] = (byte) (value >> 24);
        array[offset + 1] = (byte) (value >> 16);
        array[offset + 2] = (byte) (value >> 8);
        array[offset + 3] = (byte) value;
        return value;
    }
}
