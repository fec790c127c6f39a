import java.util.Random;

public class Checksum {
    /**
     * Reflected CRC-32 with polynomial 0xEDB88320 (-306674912), table built on first use. Pass the
     * previous result as crc to continue a running checksum; a null buffer frees the table and
     * returns 0.
     */
    public static int crc32(final byte[] b, int off, int length, int crc) {
        if (b == null) {
            Checksum.crcTable = null;
            return crc = 0;
        }
        if (Checksum.crcTable == null) {
            Checksum.crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int i = n;
                int j = 8;
                while (--j >= 0) {
                    if ((i & 0x1) != 0x0) {
                        i = -306674912 ^ i >>> 1;
                    } else {
                        i >>>= 1;
                    }
                }
                Checksum.crcTable[n] = i;
            }
        }
        int n = ~crc;
        while (--length >= 0) {
            // The & 0xFF masks the sign-extended byte before indexing.
            n = Checksum.crcTable[(n ^ b[off++]) & 0xFF] ^ n >>> 8;
        }
        return ~n;
    }

    /**
     * Adler-32 reducing modulo 65521 each byte; an empty range returns 1.
     */
    public static int adler32(final byte[] buf, int offset, int length) {
        int count = 1;
        int n = 0;
        while (length > 0) {
            count += (int)(buf[offset] & 0xFF);
            ++offset;
            n += count;
            --length;
            count %= 65521;
            n %= 65521;
        }
        return n << 16 | count;
    }

    private static int[] crcTable;

    public static Random random = new Random(System.currentTimeMillis());
}
