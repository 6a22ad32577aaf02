/*
 * Checks ByteReader's big-endian reads from an array, the EOFException past its end, and loading
 * chunks by number, where an unknown number gives null.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class ByteReaderTest {
    @Test
    public void readsBigEndianSignedValuesInOrder() throws IOException {
        // 0xff reads unsigned as 255, ff fe as the short -2, and 00 01 00 00 as 65536.
        ByteReader reader = new ByteReader(new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xfe, 0, 1, 0, 0, 7});
        assertEquals(255, reader.read());
        assertEquals((short) -2, reader.readShort());
        assertEquals(65536, reader.readInt());
        assertEquals(7, reader.read());
        try {
            reader.read();
            fail();
        } catch (EOFException expected) {
        }
    }

    @Test
    public void chunksComeFromTheJarAndAMissingOneIsNull() {
        assertEquals(0xe0, ByteReader.readChunk(400)[0] & 0xff);
        assertNull(ByteReader.readChunk(-1));
    }
}
