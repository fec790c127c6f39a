import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceReader {

    public static byte[] headerBytes;
    public static byte[] mapBytes;
    public static byte[] tileBytes;
    public static byte[] spriteBytes;
    public static byte[] paletteBytes;
    public static byte[] levelBytes;
    public static byte[] soundBytes;
    public static byte[] textBytes;
    public static byte[] animBytes;
    public static int[] offsets;
    public static byte[][] frames;
    public static int[] lengths;
    public static byte[] scriptBytes;
    public static short[] positions;
    public static short[][] positionGroups;
    public static byte[] cellBytes;
    public static byte[] attrBytes;
    public static short[][] cellGroups;
    public static byte[] maskBytes;
    public static byte[][] maskGroups;
    public static byte[] colorBytes;
    public static byte[][] colorGroups;
    public static byte[] extraBytes;
    public static byte[][] extraGroups;
    public static byte[] pageBytes;
    public static byte[] stateBytes;
    public static String[] names;
    public static String[] descriptions;
    public static String[] labels;
    public static byte[] bonusBytes;
    public static byte[] introBytes;
    public static short[] speeds;
    public static int[] ids;
    public static byte[][] effectGroups;
    public static int[] durations;
    public static short[] widths;
    public static short[] heights;
    public static byte[][] pixelGroups;
    public static byte[] endBytes;
    public static byte[] finalBytes;
    public static short[][] routeGroups;
    public static short[] routes;
    public static byte[] tailBytes;

    public static byte[] readByteArray(DataInputStream in) throws IOException {
        // Each read reads a one-byte unsigned count first, so arrays hold at most 255 entries; a
        // count of -1 at end of stream throws NegativeArraySizeException.
        byte[] values = new byte[in.read()];
        in.readFully(values);
        return values;
    }

    public static short[] readShortArray(DataInputStream in) throws IOException {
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
            // Rows with length 0 stay null here, unlike readByteMatrix, which makes empty arrays.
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
                // Each element is one unsigned byte widened to short, range 0 to 255.
                values[i][j] = (short) in.read();
            }
        }
        return values;
    }

    public static boolean[] readBooleanArray(DataInputStream in) throws IOException {
        boolean[] values = new boolean[in.read()];
        for (int i = 0; i < values.length; ++i) {
            values[i] = in.readBoolean();
        }
        return values;
    }
}
