/*
 * A sequential cursor over a byte array; callers check hasRemaining or catch EOFException at the
 * end.
 */
package app.font;

import java.io.EOFException;

/**
 * Reads a byte array from the start, one unsigned byte at a time.
 */
public class ByteReader {
    private final byte[] bytes;
    private int position = 0;

    public ByteReader(byte[] bytes) {
        this.bytes = bytes;
    }

    public boolean hasRemaining() {
        return position < bytes.length;
    }

    /** Returns the next byte as 0 to 255, or throws EOFException when none is left. */
    public int readByte() throws EOFException {
        if (!hasRemaining()) {
            throw new EOFException();
        }
        // Masking with 0xFF turns signed bytes into 0 to 255, so (byte) -1 reads as 255. position
        // advances only after the bounds check.
        return bytes[position++] & 0xFF;
    }
}
