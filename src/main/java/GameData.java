/*
 * Loads the game's static tables from the arrays.bin resource into public static arrays.
 * loadTables fetches the resource through ResourceLoader, then calls the read helpers in one fixed
 * order that must match the file's layout. Each helper consumes its own count prefix, so a single
 * misplaced call shifts every later field. Each helper reads a one-byte unsigned count, so an
 * array or matrix holds at most 255 elements or rows. Any failure is caught and stored with
 * ErrorLog.recordError; fields already assigned keep their new values and the rest stay unchanged.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class GameData {
    /**
     * All fields are null until loadTables reads arrays.bin, and they are assigned in the same
     * order they are declared here.
     */
    public static byte[] tileMap;
    public static byte[] tileAttrs;
    public static byte[] tileFlags;
    public static byte[] spriteData;
    public static byte[] spriteFrames;
    public static byte[] paletteData;
    public static byte[] levelData;
    public static byte[] objectData;
    public static byte[] scriptData;
    public static int[] offsets;
    public static byte[] soundData;
    public static byte[][] imageChunks;
    public static int[] soundOffsets;
    public static byte[] textData;
    public static short[] shortTable;
    public static short[][] shortGrid;
    public static byte[] mapRows;
    public static byte[] mapCells;
    public static short[][] animTable;
    public static byte[] animData;
    public static byte[][] frameChunks;
    public static byte[] eventData;
    public static byte[][] eventChunks;
    public static byte[] dialogData;
    public static byte[][] dialogChunks;
    public static byte[] menuData;
    public static byte[] menuText;
    public static String[] labels;
    public static String[] hints;
    public static String[] names;
    public static byte[] pathData;
    public static byte[] pathIndex;
    public static short[] pathWeights;
    public static int[] pathLengths;
    public static byte[][] pathChunks;
    public static int[] spawnTable;
    public static short[] spawnX;
    public static short[] spawnY;
    public static byte[][] spawnChunks;
    public static byte[] statsData;
    public static byte[] statsIndex;
    public static short[][] statsGrid;
    public static short[] statsWeights;
    public static byte[] tailData;

    public static void loadTables(final String name) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getResourceByName(name)));
            // The name is compared by reference, so only a String identical to this literal, such
            // as the same compile-time constant, loads the tables; any other name loads nothing.
            if (name == "arrays.bin") {
                GameData.tileMap = readByteArray(dataInputStream);
                GameData.tileAttrs = readByteArray(dataInputStream);
                GameData.tileFlags = readByteArray(dataInputStream);
                GameData.spriteData = readByteArray(dataInputStream);
                GameData.spriteFrames = readByteArray(dataInputStream);
                GameData.paletteData = readByteArray(dataInputStream);
                GameData.levelData = readByteArray(dataInputStream);
                GameData.objectData = readByteArray(dataInputStream);
                GameData.scriptData = readByteArray(dataInputStream);
                // offsets, soundOffsets, pathLengths and spawnTable use one four-byte int per
                // element.
                GameData.offsets = readIntArray(dataInputStream);
                GameData.soundData = readByteArray(dataInputStream);
                GameData.imageChunks = readByteMatrix(dataInputStream);
                GameData.soundOffsets = readIntArray(dataInputStream);
                GameData.textData = readByteArray(dataInputStream);
                GameData.shortTable = readShortArray(dataInputStream);
                // shortGrid and animTable use the one-byte-per-element reader, while statsGrid
                // below stores two-byte shorts.
                GameData.shortGrid = readShortMatrixRaw(dataInputStream);
                GameData.mapRows = readByteArray(dataInputStream);
                GameData.mapCells = readByteArray(dataInputStream);
                GameData.animTable = readShortMatrixRaw(dataInputStream);
                GameData.animData = readByteArray(dataInputStream);
                GameData.frameChunks = readByteMatrix(dataInputStream);
                GameData.eventData = readByteArray(dataInputStream);
                GameData.eventChunks = readByteMatrix(dataInputStream);
                GameData.dialogData = readByteArray(dataInputStream);
                GameData.dialogChunks = readByteMatrix(dataInputStream);
                GameData.menuData = readByteArray(dataInputStream);
                GameData.menuText = readByteArray(dataInputStream);
                // labels, hints and names are string arrays, each entry read with readUTF.
                GameData.labels = readStringArray(dataInputStream);
                GameData.hints = readStringArray(dataInputStream);
                GameData.names = readStringArray(dataInputStream);
                GameData.pathData = readByteArray(dataInputStream);
                GameData.pathIndex = readByteArray(dataInputStream);
                GameData.pathWeights = readShortArray(dataInputStream);
                GameData.pathLengths = readIntArray(dataInputStream);
                GameData.pathChunks = readByteMatrix(dataInputStream);
                GameData.spawnTable = readIntArray(dataInputStream);
                GameData.spawnX = readShortArray(dataInputStream);
                GameData.spawnY = readShortArray(dataInputStream);
                GameData.spawnChunks = readByteMatrix(dataInputStream);
                GameData.statsData = readByteArray(dataInputStream);
                GameData.statsIndex = readByteArray(dataInputStream);
                GameData.statsGrid = readShortMatrix(dataInputStream);
                GameData.statsWeights = readShortArray(dataInputStream);
                GameData.tailData = readByteArray(dataInputStream);
            }
            dataInputStream.close();
        } catch (final Exception ex) {
            ErrorLog.recordError(ex);
        }
    }

    public static byte[] readByteArray(final DataInputStream dis) throws IOException {
        // At end of stream read() returns -1, and the allocation throws
        // NegativeArraySizeException, which loadTables catches. readFully throws EOFException when
        // fewer than count bytes remain.
        final int count = dis.read();
        final byte[] b = new byte[count];
        dis.readFully(b);
        return b;
    }
    public static short[] readShortArray(final DataInputStream dis) throws IOException {
        // Each element is a big-endian two-byte value; the bytes 02 00 05 FF FE give count 2 and
        // the array {5, -2}.
        final int count = dis.read();
        final short[] s = new short[count];
        for (int i = 0; i < s.length; ++i) {
            s[i] = dis.readShort();
        }
        return s;
    }
    public static int[] readIntArray(final DataInputStream dis) throws IOException {
        final int count = dis.read();
        final int[] r = new int[count];
        for (int i = 0; i < r.length; ++i) {
            r[i] = dis.readInt();
        }
        return r;
    }
    public static String[] readStringArray(final DataInputStream dis) throws IOException {
        final int count = dis.read();
        final String[] r = new String[count];
        for (int i = 0; i < r.length; ++i) {
            // readUTF reads a two-byte length followed by modified UTF-8 text.
            r[i] = dis.readUTF();
        }
        return r;
    }
    public static int[][] readIntMatrix(final DataInputStream dis) throws IOException {
        // Layout: a count byte, then for each row a length byte and that many four-byte ints.
        final int count = dis.read();
        final int[][] r = new int[count][];
        for (int i = 0; i < r.length; i++) {
            final int rowLength = dis.read();
            // A zero-length row stays null rather than becoming an empty array; readShortMatrix
            // behaves the same way.
            if (rowLength > 0) {
                r[i] = new int[rowLength];
                for (int j = 0; j < rowLength; j++) {
                    r[i][j] = dis.readInt();
                }
            }
        }
        return r;
    }
    public static short[][] readShortMatrix(final DataInputStream dis) throws IOException {
        final int count = dis.read();
        final short[][] r = new short[count][];
        for (int i = 0; i < r.length; i++) {
            final int rowLength = dis.read();
            if (rowLength > 0) {
                r[i] = new short[rowLength];
                for (int j = 0; j < rowLength; j++) {
                    r[i][j] = dis.readShort();
                }
            }
        }
        return r;
    }
    public static byte[][] readByteMatrix(final DataInputStream dis) throws IOException {
        // Layout: a count byte, then for each row a length byte followed by that many single
        // bytes.
        final int count = dis.read();
        final byte[][] r = new byte[count][];
        for (int i = 0; i < r.length; ++i) {
            final int rowLength = dis.read();
            r[i] = new byte[rowLength];
            for (int j = 0; j < rowLength; ++j) {
                // Unlike readShortMatrixRaw, these bytes are signed, so 0xFF becomes -1; a
                // zero-length row is an empty array, never null.
                r[i][j] = dis.readByte();
            }
        }
        return r;
    }
    // each element is stored as a single unsigned byte
    public static short[][] readShortMatrixRaw(final DataInputStream dis) throws IOException {
        final int count = dis.read();
        final short[][] r = new short[count][];
        for (int i = 0; i < r.length; ++i) {
            final int rowLength = dis.read();
            r[i] = new short[rowLength];
            for (int j = 0; j < rowLength; ++j) {
                // Values range from 0 to 255. If the stream ends mid-row, read() yields -1 and
                // that -1 is stored instead of throwing.
                r[i][j] = (short)dis.read();
            }
        }
        return r;
    }
    public static boolean[] readBooleanArray(final DataInputStream dis) throws IOException {
        final int count = dis.read();
        final boolean[] r = new boolean[count];
        for (int i = 0; i < r.length; ++i) {
            // Any nonzero byte reads as true.
            r[i] = dis.readBoolean();
        }
        return r;
    }
    public static int[] readInts(final DataInputStream dis) throws IOException {
        // Alias of readIntArray; readBytes, readShorts and readBooleans likewise delegate
        // unchanged.
        return readIntArray(dis);
    }
    public static byte[] readBytes(final DataInputStream dis) throws IOException {
        return readByteArray(dis);
    }
    public static short[] readShorts(final DataInputStream dis) throws IOException {
        return readShortArray(dis);
    }
    public static boolean[] readBooleans(final DataInputStream dis) throws IOException {
        return readBooleanArray(dis);
    }
}
