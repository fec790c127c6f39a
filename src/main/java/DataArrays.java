/*
 * Reads count-prefixed arrays and tables from a DataInputStream and holds shared static data
 * arrays. Each reader takes its element count, and each row length, from one unsigned byte via
 * read(), so no array or row exceeds 255 entries. It then reads the elements in order with the
 * stream's big-endian primitives, so callers must read sections in the order they were written.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class DataArrays {

    /**
     * Shared tables filled outside this class; the screen code reads byteBlockNine as glyph widths
     * and stringArray as sprite names.
     */
    public static byte[] byteBlockOne;
    public static byte[] byteBlockTwo;
    public static byte[] byteBlockThree;
    public static byte[] byteBlockFour;
    public static byte[] byteBlockFive;
    public static int[] intArrayOne;
    public static int[] intArrayTwo;
    public static short[] shortArrayOne;
    public static short[][] shortTableOne;
    public static byte[] byteBlockSix;
    public static byte[] byteBlockSeven;
    public static short[][] shortTableTwo;
    public static byte[] byteBlockEight;
    public static String[] stringArray;
    public static short[] shortArrayTwo;
    public static short[][] shortTableThree;
    public static short[] shortArrayThree;
    public static byte[] byteBlockNine;

    public static byte[] readByteArray(DataInputStream input) throws IOException {
        // At end of stream read() returns -1, and allocating the array then throws
        // NegativeArraySizeException rather than EOFException.
        final byte[] data = new byte[input.read()];
        input.readFully(data);
        return data;
    }

    public static short[] readShortArray(DataInputStream input) throws IOException {
        final short[] data = new short[input.read()];
        for (int i = 0; i < data.length; ++i) {
            // Each element is two bytes, high byte first, read as a signed short.
            data[i] = input.readShort();
        }
        return data;
    }

    public static int[] readIntArray(DataInputStream input) throws IOException {
        int[] data = new int[input.read()];
        for (int i = 0; i < data.length; ++i) {
            data[i] = input.readInt();
        }
        return data;
    }

    public static String[] readStringArray(DataInputStream input) throws IOException {
        String[] data = new String[input.read()];
        for (int i = 0; i < data.length; ++i) {
            // readUTF consumes a two-byte length and then that many bytes of modified UTF-8 for
            // each string.
            data[i] = input.readUTF();
        }
        return data;
    }

    public static short[][] readShortTable(DataInputStream input) throws IOException {
        final short[][] table = new short[input.read()][];
        for (int i = 0; i < table.length; ++i) {
            int len;
            // A zero-length row is left null rather than an empty array, so callers must
            // null-check rows; readByteTable and readByteValuedShortTable store empty arrays
            // instead.
            if ((len = input.read()) > 0) {
                final short[] subArray = new short[len];
                for (int j = 0; j < len; ++j) {
                    subArray[j] = input.readShort();
                }
                table[i] = subArray;
            }
        }
        return table;
    }

    public static byte[][] readByteTable(DataInputStream input) throws IOException {
        final byte[][] table = new byte[input.read()][];
        for (int i = 0; i < table.length; ++i) {
            final int len = input.read();
            final byte[] subArray = new byte[len];
            for (int j = 0; j < len; ++j) {
                subArray[j] = input.readByte();
            }
            table[i] = subArray;
        }
        return table;
    }

    public static short[][] readByteValuedShortTable(DataInputStream input) throws IOException {
        final short[][] table = new short[input.read()][];
        for (int i = 0; i < table.length; ++i) {
            final int len = input.read();
            final short[] subArray = new short[len];
            for (int j = 0; j < len; ++j) {
                // Each value is one unsigned byte, so entries range from 0 to 255 despite the
                // short type.
                subArray[j] = (short) input.read();
            }
            table[i] = subArray;
        }
        return table;
    }

    public static boolean[] readBooleanArray(DataInputStream input) throws IOException {
        final boolean[] data = new boolean[input.read()];
        for (int i = 0; i < data.length; ++i) {
            data[i] = input.readBoolean();
        }
        return data;
    }
}
