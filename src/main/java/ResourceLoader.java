/*
 * Loads binary resources from the application JAR by numeric id or by name. An id's high 16 bits
 * choose a pak file and its low 16 bits an entry. Pak 0 means the loose file <entry>.res, read
 * with its first four bytes skipped. Any other pak is read whole into memory, and only the most
 * recently opened pak is kept. Names are resolved through their String hash, first via the ref.bin
 * table loaded once, then by scanning the open pak's hash list. Failures come back as null or -1.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class ResourceLoader {
    // the low 16 bits select the entry, the high 16 bits the pak file (0 = loose .res file)
    public static byte[] getResource(int id) {
        if (id == -1) {
            // An id of -1 returns null without reading anything.
            return null;
        }
        final int entry = id & 0xFFFF;
        // Example: 0x00020005 gives pak 2, entry 5, read from /2.pak, while id 8 gives pak 0 and
        // the file 8.res.
        final int pak = id >> 16 & 0xFFFF;
        byte[] data = null;
        try {
            if (pak == 0) {
                data = readResourceStream(new StringBuffer().append(entry).append(".res").toString(), true);
            } else {
                // Switching to another pak replaces the previously loaded pak's entries.
                if (ResourceLoader.currentPak != pak) {
                    openPak(pak);
                }
                data = ResourceLoader.pakEntries[entry];
            }
        } catch (Exception ex) {}
        return data;
    }

    public static byte[] getResourceByName(final String name) {
        final int resourceId = findResourceId(name.hashCode());
        return (resourceId != -1) ? getResource(resourceId) : null;
    }

    public static int findResourceId(final int nameHash) {
        final int id = lookupRef(nameHash);
        if (id != -1) {
            return id;
        }
        if (ResourceLoader.currentPak == -1) {
            return -1;
        }
        for (int i = 0; i < ResourceLoader.resourceIds.length; ++i) {
            if (ResourceLoader.resourceIds[i] == nameHash) {
                // Only the currently loaded pak is searched, and a match is returned as a full id
                // built from that pak and the entry's index.
                return ResourceLoader.currentPak << 16 | i;
            }
        }
        return -1;
    }

    public static int lookupRef(final int nameHash) {
        if (!ResourceLoader.refTableLoaded) {
            try {
                final DataInputStream dataInputStream = new DataInputStream(GameView.midlet.getClass().getResourceAsStream("/ref.bin"));
                // ref.bin starts with a pair count followed by that many (name hash, id) int pairs
                // stored flat, so the table is twice the count long.
                ResourceLoader.refTable = new int[dataInputStream.readInt() << 1];
                for (int i = 0; i < ResourceLoader.refTable.length >> 1; ++i) {
                    ResourceLoader.refTable[i << 1] = dataInputStream.readInt();
                    ResourceLoader.refTable[(i << 1) + 1] = dataInputStream.readInt();
                }
                dataInputStream.close();
                ResourceLoader.refTableLoaded = true;
            } catch (Exception ex) {
                // refTableLoaded stays false on failure, so the next lookup tries to load ref.bin
                // again.
                return -1;
            }
        }
        for (int j = 0; j < ResourceLoader.refTable.length; j += 2) {
            if (nameHash == ResourceLoader.refTable[j]) {
                return ResourceLoader.refTable[j + 1];
            }
        }
        return -1;
    }

    public static byte[] loadResource(String path) {
        return readResourceStream(path, false);
    }

    public static byte[] readResourceStream(final String path, final boolean skipHeader) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // A missing resource makes getResourceAsStream return null; the resulting exception is
            // caught and null is returned.
            final InputStream resourceAsStream = GameView.midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(path).toString());
            if (skipHeader) {
                resourceAsStream.skip(4L);
            }
            int read = 0;
            while ((read = resourceAsStream.read()) != -1) {
                byteArrayOutputStream.write(read);
            }
            resourceAsStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    public static void closePak() {
        try {
            if (ResourceLoader.pakStream != null) {
                ResourceLoader.pakStream.close();
                ResourceLoader.pakStream = null;
            }
        } catch (Exception ex) {}
    }

    public static void openPak(final int pak) {
        if (ResourceLoader.currentPak != -1) {
            closePak();
        }
        ResourceLoader.currentPak = pak;
        ResourceLoader.pakStream = new DataInputStream(GameView.midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(pak).append(".pak").toString()));
        try {
            // Pak layout: a two-byte entry count, then for each entry a name hash, an offset and a
            // size as four-byte ints. The entry bodies follow back to back in table order.
            final short entryCount = ResourceLoader.pakStream.readShort();
            final int[] offsets = new int[entryCount];
            final int[] sizes = new int[entryCount];
            ResourceLoader.resourceIds = new int[entryCount];
            for (int i = 0; i < entryCount; ++i) {
                ResourceLoader.resourceIds[i] = ResourceLoader.pakStream.readInt();
                offsets[i] = ResourceLoader.pakStream.readInt();
                sizes[i] = ResourceLoader.pakStream.readInt();
            }
            ResourceLoader.pakEntries = new byte[entryCount][];
            for (int j = 0; j < entryCount; ++j) {
                ResourceLoader.pakEntries[j] = new byte[sizes[j]];
                // A single read may return fewer bytes than requested, so the entry is read fully.
                ResourceLoader.pakStream.readFully(ResourceLoader.pakEntries[j]);
            }
            ResourceLoader.pakStream.close();
        } catch (Exception ex) {}
    }

    private static DataInputStream pakStream;

    private static int[] resourceIds;

    private static byte[][] pakEntries;

    private static int currentPak = -1;

    private static int[] refTable;

    private static boolean refTableLoaded = false;

    public static String lastPath = null;
}
