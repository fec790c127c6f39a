/*
 * Reads length-prefixed arrays and matrices from a DataInputStream into the static tables declared
 * here. Each count is a single unsigned byte read with read(), so no array or row holds more than
 * 255 entries. At end of stream read() returns -1, and the negative size makes the allocation
 * throw. The layouts match the write helpers in GameScreen: writeInts pairs with readIntArray,
 * writeShorts with readShortArray, writeIntMatrix with readIntMatrix, writeBooleans with
 * readBooleanArray and writeBytes with readByteArray.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceReader {

    // The arrays below are declared in arrays.bin slot order; GameView's start-up reads them in
    // this order (the slot list with contents is the comment above that load block).
    public static byte[] headerBytes;
    public static byte[] mapBytes;
    public static byte[] tileBytes;
    public static byte[] spriteBytes;
    public static byte[] paletteBytes;
    public static byte[] levelBytes;
    public static byte[] characterSpots;
    public static byte[] questSpots;
    public static byte[] scriptData;
    public static int[] chipValues;
    public static byte[] demoLockedTiles;
    public static byte[][] frames;
    public static int[] backgroundColors;
    public static byte[] doorTiles;
    public static short[] tableLimits;
    public static short[][] rouletteCells;
    public static byte[] wheelOrder;
    public static byte[] wheelPocketAngles;
    public static short[][] crapsCells;
    public static byte[] fieldNumbers;
    public static byte[][] directionSides;
    public static byte[] encounterLevels;
    public static byte[][] colorGroups;
    public static byte[] floorTiles;
    public static byte[][] crapsAliases;
    public static byte[] rouletteAliases;
    public static byte[] interactiveTiles;
    public static String[] tilesetNames;
    public static String[] hints;
    public static String[] labels;
    public static byte[] levelScreens;
    public static byte[] skyTiles;
    public static short[] pathWeights;
    public static int[] rankThresholds;
    public static byte[][] effectGroups;
    public static int[] episodeRewards;
    public static short[] travelDestinations;
    public static short[] heights;
    public static byte[][] riggedValues;
    public static byte[] statsData;
    public static byte[] spawnTable;
    public static short[][] chipStackLayout;
    public static short[] fieldLabelOffsets;
    public static byte[] tailData;

    public static byte[] readByteArray(DataInputStream in) throws IOException {
        // readFully waits for every byte, or throws EOFException if the stream ends early.
        byte[] values = new byte[in.read()];
        in.readFully(values);
        return values;
    }

    public static short[] readShortArray(DataInputStream in) throws IOException {
        // Each value is two big-endian bytes.
        short[] values = new short[in.read()];
        for (int i = 0; i < values.length; ++i) {
            values[i] = in.readShort();
        }
        return values;
    }

    public static int[] readIntArray(DataInputStream in) throws IOException {
        int[] values = new int[in.read()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    public static String[] readStringArray(DataInputStream in) throws IOException {
        // Each string uses the DataInput modified UTF-8 form, with its own two-byte length.
        String[] strings = new String[in.read()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    public static int[][] readIntMatrix(DataInputStream in) throws IOException {
        int[][] values = new int[in.read()][];
        for (int i = 0; i < values.length; i++) {
            int length = in.read();
            // A row with count 0 is left null rather than empty, so callers must check rows for
            // null.
            if (length > 0) {
                values[i] = new int[length];
                for (int j = 0; j < length; j++) {
                    values[i][j] = in.readInt();
                }
            }
        }
        return values;
    }

    public static short[][] readShortMatrix(DataInputStream in) throws IOException {
        short[][] values = new short[in.read()][];
        for (int i = 0; i < values.length; i++) {
            int length = in.read();
            // As in readIntMatrix, rows with count 0 stay null.
            if (length > 0) {
                values[i] = new short[length];
                for (int j = 0; j < length; j++) {
                    values[i][j] = in.readShort();
                }
            }
        }
        return values;
    }

    public static byte[][] readByteMatrix(DataInputStream in) throws IOException {
        byte[][] values = new byte[in.read()][];
        for (int i = 0; i < values.length; i++) {
            int length = in.read();
            // Unlike the int and short matrices, a row with count 0 becomes an empty array, never
            // null.
            values[i] = new byte[length];
            for (int j = 0; j < length; j++) {
                values[i][j] = in.readByte();
            }
        }
        return values;
    }

    public static short[][] readSmallShortMatrix(DataInputStream in) throws IOException {
        short[][] values = new short[in.read()][];
        for (int i = 0; i < values.length; i++) {
            int length = in.read();
            values[i] = new short[length];
            for (int j = 0; j < length; j++) {
                // Each value is one unsigned byte widened to short, e.g. the byte 0xC8 reads as
                // 200, not -56.
                values[i][j] = (short) in.read();
            }
        }
        return values;
    }

    public static boolean[] readBooleanArray(DataInputStream in) throws IOException {
        boolean[] values = new boolean[in.read()];
        for (int i = 0; i < values.length; ++i) {
            // Each value takes one byte, and any nonzero byte reads as true.
            values[i] = in.readBoolean();
        }
        return values;
    }
}
