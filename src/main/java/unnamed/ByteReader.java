/*
 * Loads numbered jar resources whole and reads them in order from pos as unsigned bytes and
 * big-endian shorts and ints. Reading past the end throws EOFException.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Resource chunks of the jar, by number, and a big-endian reader over one chunk.
 */
final class ByteReader {
    private final byte[] data;
    private int pos;

    ByteReader(byte[] data) {
        this.data = data;
    }

    // The whole chunk, or null when the jar has none of that number.
    static byte[] readChunk(int id) {
        InputStream in = ByteReader.class.getResourceAsStream("/chunks/" + id);
        if (in == null) return null;
        try {
            byte[] buf = new byte[1024];
            int len = 0;
            // Reading ends when read returns 0 or -1. A full buffer is doubled first, because a
            // read with no room left would return 0 and end the copy early.
            for (int n; (n = in.read(buf, len, buf.length - len)) > 0; ) {
                len += n;
                if (len == buf.length) {
                    byte[] bigger = new byte[len * 2];
                    System.arraycopy(buf, 0, bigger, 0, len);
                    buf = bigger;
                }
            }
            in.close();
            // Trims the buffer to the bytes actually read.
            byte[] chunk = new byte[len];
            System.arraycopy(buf, 0, chunk, 0, len);
            return chunk;
        } catch (IOException e) {
            return null;
        }
    }

    int read() throws IOException {
        if (pos >= data.length) throw new EOFException();
        return data[pos++] & 0xff;
    }

    short readShort() throws IOException {
        return (short) (read() << 8 | read());
    }

    int readInt() throws IOException {
        // The mask stops the low half's sign spreading: 0x0001 and 0xFFFF give 0x0001FFFF, not -1.
        return readShort() << 16 | readShort() & 0xffff;
    }
}
