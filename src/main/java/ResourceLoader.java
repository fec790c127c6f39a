import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class ResourceLoader {
    // the low 16 bits select the entry, the high 16 bits the pak file (0 = loose .res file)
    public static byte[] getResource(int id) {
        if (id == -1) {
            return null;
        }
        // Example: 0x00030005 is entry 5 of 3.pak; 0x00000005 reads 5.res.
        final int n2 = id & 0xFFFF;
        final int n3 = id >> 16 & 0xFFFF;
        byte[] array = null;
        try {
            if (n3 == 0) {
                array = readResourceStream(new StringBuffer().append(n2).append(".res").toString(), true);
            } else {
                // Only one pak stays loaded; switching to another pak replaces its entries.
                if (ResourceLoader.currentPak != n3) {
                    openPak(n3);
                }
                array = ResourceLoader.pakEntries[n2];
            }
        } catch (Exception ex) {}
        return array;
    }

    public static byte[] getResourceByName(final String s) {
        // Names are matched by String.hashCode, so two names with equal hash collide.
        final int resourceId = findResourceId(s.hashCode());
        return (resourceId != -1) ? getResource(resourceId) : null;
    }

    public static int findResourceId(final int n) {
        final int n2 = lookupRef(n);
        if (n2 != -1) {
            return n2;
        }
        // Unknown names are only searched in the pak currently loaded.
        if (ResourceLoader.currentPak == -1) {
            return -1;
        }
        for (int i = 0; i < ResourceLoader.resourceIds.length; ++i) {
            if (ResourceLoader.resourceIds[i] == n) {
                return ResourceLoader.currentPak << 16 | i;
            }
        }
        return -1;
    }

    public static int lookupRef(final int n) {
        // ref.bin holds a count then (hash, id) pairs; a failed load is retried on the next call.
        if (!ResourceLoader.refTableLoaded) {
            try {
                final DataInputStream dataInputStream = new DataInputStream(GameView.midlet.getClass().getResourceAsStream("/ref.bin"));
                ResourceLoader.refTable = new int[dataInputStream.readInt() << 1];
                for (int i = 0; i < ResourceLoader.refTable.length >> 1; ++i) {
                    ResourceLoader.refTable[i << 1] = dataInputStream.readInt();
                    ResourceLoader.refTable[(i << 1) + 1] = dataInputStream.readInt();
                }
                dataInputStream.close();
                ResourceLoader.refTableLoaded = true;
            } catch (Exception ex) {
                return -1;
            }
        }
        for (int j = 0; j < ResourceLoader.refTable.length; j += 2) {
            if (n == ResourceLoader.refTable[j]) {
                return ResourceLoader.refTable[j + 1];
            }
        }
        return -1;
    }

    public static byte[] loadResource(String s) {
        return readResourceStream(s, false);
    }

    public static byte[] readResourceStream(final String s, final boolean b) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final InputStream resourceAsStream = GameView.midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(s).toString());
            if (b) {
                // Loose .res files begin with a 4-byte header that is skipped.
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

    public static void openPak(final int n) {
        // currentPak is set before reading, so a failed read still counts the pak as open.
        if (ResourceLoader.currentPak != -1) {
            closePak();
        }
        ResourceLoader.currentPak = n;
        ResourceLoader.pakStream = new DataInputStream(GameView.midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(n).append(".pak").toString()));
        try {
            // Header: entry count, then per entry a name hash, an offset and a size; data follows
            // in order, so the offsets are not used.
            final short short1 = ResourceLoader.pakStream.readShort();
            final int[] array = new int[short1];
            final int[] array2 = new int[short1];
            ResourceLoader.resourceIds = new int[short1];
            for (int i = 0; i < short1; ++i) {
                ResourceLoader.resourceIds[i] = ResourceLoader.pakStream.readInt();
                array[i] = ResourceLoader.pakStream.readInt();
                array2[i] = ResourceLoader.pakStream.readInt();
            }
            ResourceLoader.pakEntries = new byte[short1][];
            for (int j = 0; j < short1; ++j) {
                ResourceLoader.pakEntries[j] = new byte[array2[j]];
                // A single read may return fewer bytes than requested, so the entry is read fully.
                ResourceLoader.pakStream.readFully(ResourceLoader.pakEntries[j]);
            }
            ResourceLoader.pakStream.close();
        } catch (Exception ex2) {}
    }

    private static DataInputStream pakStream;

    private static int[] resourceIds;

    private static byte[][] pakEntries;

    private static int currentPak = -1;

    private static int[] refTable;

    private static boolean refTableLoaded = false;

    public static String lastPath = null;
}
