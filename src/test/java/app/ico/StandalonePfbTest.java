/*
 * Builds small PFB images in memory and checks that RecordReader, which reads them in its
 * constructor, either returns the clear-text and binary segments or rejects a bad file with an
 * IOException whose class or message the tests compare. Each image is three records written by
 * record and put together by pfb.
 */
package app.ico;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** RecordReader reads the segments of a PFB file. */
public class StandalonePfbTest {

    /**
     * Writes the marker, the type, then the size as four bytes with the least significant first,
     * then the data. write keeps only the low eight bits, so 300 gives 2C 01 00 00. The size is
     * not checked against data.length, so a test can declare a wrong one.
     */
    private static void record(ByteArrayOutputStream out, int marker, int type, int size, byte[] data) {
        out.write(marker);
        out.write(type);
        out.write(size);
        out.write(size >> 8);
        out.write(size >> 16);
        out.write(size >> 24);
        out.write(data, 0, data.length);
    }

    private static final byte[] CLEAR = "%!PS-AdobeFont-1.0: Test".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] TRAILER = "cleartomark".getBytes(StandardCharsets.US_ASCII);

    private static byte[] pfb(int firstMarker, int binarySize, byte[] binary) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        record(out, firstMarker, 1, CLEAR.length, CLEAR);
        record(out, 0x80, 2, binarySize, binary);
        record(out, 0x80, 1, TRAILER.length, TRAILER);
        return out.toByteArray();
    }

    @Test
    public void smallPfbGivesBackItsTwoSegments() throws IOException {
        byte[] binary = new byte[300]; // size 300 = 2C 01 00 00, little-endian
        for (int i = 0; i < binary.length; i++) {
            binary[i] = (byte) (i * 7);
        }
        RecordReader reader = new RecordReader(new ByteArrayInputStream(pfb(0x80, 300, binary)));
        assertArrayEquals(CLEAR, reader.getFirstRecord());
        assertArrayEquals(binary, reader.getSecondRecord());
    }

    @Test
    public void badFilesAreRejected() {
        byte[] binary = new byte[4];
        assertRejected(pfb(0x81, 4, binary), "Start marker missing");
        // The binary record claims 1000 bytes, but only its 4 bytes and the trailer record follow.
        assertRejected(pfb(0x80, 1000, binary), "Invalid record size");
        try {
            new RecordReader(new ByteArrayInputStream(new byte[17]));
            fail();
        } catch (IOException e) {
            assertEquals(EOFException.class, e.getClass());
        }
    }

    private static void assertRejected(byte[] file, String message) {
        try {
            new RecordReader(new ByteArrayInputStream(file));
            fail(message);
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
