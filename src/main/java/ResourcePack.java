/*
 * Resolves resource ids to byte arrays. The high 16 bits of an id name a pack and the low 16 bits
 * an index within it. Pack 0 is read as a standalone file named after the index, with its first 4
 * bytes skipped. Any other pack is read whole from "<pack>.pak" into memory, and only one pack is
 * held at a time. Name lookups compare String.hashCode values against the loaded pack's id table.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourcePack {

    private static int currentPack = -1;
    private static int[] resourceIds;
    private static byte[][] resourceData;
    private static DataInputStream stream;

    public static byte[] getResource(int resourceID) {
        byte[] resourceByte = null;

        // -1 means no resource and gives null before any file is touched.
        if (resourceID == -1) {
            // No resource
            return null;
        }

        // Resource identifier
        int index = resourceID & 0xFFFF;

        // Pack ID
        int packId = (resourceID >> 16) & 0xFFFF;

        try {
            // For example, id 0x00000007 reads "7.res", and 0x00010003 gives entry 3 of "1.pak".
            if (packId == 0) {
                // Load raw resources
                return readFile(index + ".res", true);
            }
            // Loading a different pack drops the previous one, so alternating between two packs
            // reads the whole file each time.
            if (currentPack != packId) {
                loadPack(packId);
            }
            // An index past the pack's entry count throws; the exception is caught and null is
            // returned.
            return resourceData[index];

        } catch (Exception ex) {
        }
        return resourceByte;
    }

    public static byte[] getResourceByName(String resourceName) {
        // Get resourceID
        int resourceID = findResourceIndex(resourceName.hashCode());
        if (resourceID != -1) {
            return getResource(resourceID);
        }
        return null;
    }

    /**
     * Searches only the pack currently loaded and gives -1 when none is loaded. A match is
     * returned as a full id, pack << 16 | index.
     */
    public static int findResourceIndex(int nameHash) {
        if (currentPack == -1) {
            return -1;
        }
        for (int i = 0; i < resourceIds.length; i++) {
            if (resourceIds[i] == nameHash) {
                // Return resource ID
                return currentPack << 16 | i;
            }
        }
        return -1;
    }

    public static byte[] readResourceFile(String fileName) {
        return readFile(fileName, false);
    }

    private static byte[] readFile(String fileName, boolean ignoreBytes) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // A missing file makes the stream null; the resulting exception is caught and null is
            // returned.
            InputStream inputStream = GameView.midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(fileName).toString());
            if (ignoreBytes) {
                inputStream.skip(4L);
            }

            int c;
            // Copies byte by byte until end of stream.
            while ((c = inputStream.read()) != -1) {
                byteArrayOutputStream.write(c);
            }
            inputStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch (Exception ex) {
        }
        return null;
    }

    public static void unload() {
        currentPack = -1;
        resourceIds = null;
        resourceData = null;
        try {
            if (stream != null) {
                stream.close();
                stream = null;
            }
        } catch (Exception ex) {
        }
    }

    public static void loadPack(int packId) {
        if (currentPack != -1) {
            unload();
        }
        currentPack = packId;
        stream = new DataInputStream(GameView.midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(packId).append(".pak").toString()));
        try {
            // The pack starts with a short entry count, then an id, offset and length for each
            // entry. The entry data follows and is read in table order, so the entries must be
            // stored back to back in that order.
            short count = stream.readShort();
            int[] offsets = new int[count];
            int[] lengths = new int[count];
            resourceIds = new int[count];
            for (int i = 0; i < count; i++) {
                resourceIds[i] = stream.readInt();
                offsets[i] = stream.readInt();
                lengths[i] = stream.readInt();
            }
            resourceData = new byte[count][];
            for (int i = 0; i < count; i++) {
                resourceData[i] = new byte[lengths[i]];
                // A single read() may fill less than the whole array, so the entry is read fully.
                stream.readFully(resourceData[i]);
            }
            stream.close();
        } catch (Exception ex) {
        }
    }
}
