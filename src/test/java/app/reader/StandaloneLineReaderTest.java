/*
 * Checks LineReader over in-memory ASCII text. Lines ending in LF or CR LF come back without their
 * ending, and a line may span several buffer fills. A final line with no ending is not returned;
 * reading it ends with EOFException instead. The tests also pin three more rules: isEof stays
 * false when the stream ended cleanly after a terminated line and becomes true after an
 * unterminated tail, a closed reader refuses to read, and the constructor refuses any charset
 * other than Constants.CHARSET.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** LineReader. */
public class StandaloneLineReaderTest {

    /**
     * Uses the constructor that takes an explicit buffer capacity, so tests can force lines across
     * buffer boundaries.
     */
    private static LineReader reader(String text, int capacity) {
        return new LineReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)),
                capacity, Constants.CHARSET);
    }

    /**
     * Passes only when the next readLine throws EOFException; any other IOException escapes and
     * fails the test.
     */
    private static void assertEof(LineReader reader) throws IOException {
        try {
            reader.readLine();
            fail();
        } catch (EOFException expected) {
        }
    }

    @Test
    public void linesWithBothEndingsReadBackThenEof() throws IOException {
        LineReader reader = new LineReader(new ByteArrayInputStream(
                "one\ntwo\r\n\r\nthree\n".getBytes(StandardCharsets.US_ASCII)), Constants.CHARSET);
        assertEquals("one", reader.readLine());
        assertEquals("two", reader.readLine());
        assertEquals("", reader.readLine());
        assertEquals("three", reader.readLine());
        assertEof(reader);
        assertFalse(reader.isEof());
    }

    @Test
    public void linesLongerThanTheBuffer() throws IOException {
        // the CR of "abcdefg\r\n" ends one buffer of 4 and the LF starts the next
        LineReader reader = reader("abcdefg\r\nhijklmnopq\nr\n", 4);
        assertEquals("abcdefg", reader.readLine());
        assertEquals("hijklmnopq", reader.readLine());
        assertEquals("r", reader.readLine());
        assertEof(reader);
    }

    @Test
    public void unterminatedLastLineIsEof() throws IOException {
        LineReader reader = reader("done\nhalf", 3);
        assertEquals("done", reader.readLine());
        assertFalse(reader.isEof());
        assertEof(reader);
        assertTrue(reader.isEof());
        reader.close();
        try {
            reader.readLine();
            fail();
        } catch (IOException e) {
            assertEquals("LineReader is closed", e.getMessage());
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void onlyItsOwnCharsetIsTaken() {
        new LineReader(new ByteArrayInputStream(new byte[0]), StandardCharsets.UTF_8);
    }
}
