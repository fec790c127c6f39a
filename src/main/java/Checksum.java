/*
 * Computes CRC-32 and Adler-32 checksums over a byte range, and holds a clock-seeded Random shared
 * by callers.
 */
import java.util.Random;

public class Checksum {
    public static int crc32(final byte[] b, int off, int length, int crc) {
        // A null buffer discards the lookup table and returns 0; the next call rebuilds it.
        if (b == null) {
            Checksum.crcTable = null;
            return crc = 0;
        }
        // The table is built lazily on first use and shared by every later call.
        if (Checksum.crcTable == null) {
            Checksum.crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int entry = n;
                int j = 8;
                while (--j >= 0) {
                    if ((entry & 0x1) != 0x0) {
                        entry = -306674912 ^ entry >>> 1;
                    } else {
                        entry >>>= 1;
                    }
                }
                Checksum.crcTable[n] = entry;
            }
        }
        // The crc argument lets calls chain, since passing the previous result continues it; an
        // empty range returns crc unchanged.
        int value = ~crc;
        while (--length >= 0) {
            value = Checksum.crcTable[(value ^ b[off++]) & 0xFF] ^ value >>> 8;
        }
        return ~value;
    }

    public static int adler32(final byte[] buf, int offset, int length) {
        // Example: the single byte 97 gives low 98 and high 98, so the result is 98<<16|98; an
        // empty range returns 1.
        int low = 1;
        int high = 0;
        while (length > 0) {
            low += buf[offset] & 0xFF;
            ++offset;
            high += low;
            --length;
            low %= 65521;
            high %= 65521;
        }
        return high << 16 | low;
    }

    private static int[] crcTable;

    public static Random random = new Random(System.currentTimeMillis());
}
