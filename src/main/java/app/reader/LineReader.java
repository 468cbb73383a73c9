package app.reader;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Reads lines from a byte stream through an internal buffer. All reading and closing lock on the
 * stream's monitor, and a null buf marks the reader as closed.
 */
class LineReader implements Closeable {
    private final Charset charset;
    private byte[] buf;
    private int end;
    private final InputStream stream;
    private int pos;

    /** Reads from {@code in} with a default capacity of 8192 bytes and the {@code charset}. */
    public LineReader(final InputStream in, final Charset charset) {
        this(in, 8192, charset);
    }

    /**
     * Always refills from index 0. At end of stream it throws EOFException and leaves pos and end
     * as they were.
     */
    private void fillBuf() throws IOException {
        int result = stream.read(buf, 0, buf.length);
        if (result == -1) {
            throw new EOFException();
        }
        pos = 0;
        end = result;
    }

    /** Closes this reader. This implementation closes the underlying source. */
    @Override
    public void close() throws IOException {
        // Clearing buf first means a second close neither closes the stream again nor throws.
        synchronized (stream) {
            if (buf != null) {
                buf = null;
                stream.close();
            }
        }
    }

    /**
     * Returns true if there are no more bytes in the stream. The only way this method returns true is
     * if reading has encountered EOF. The converse is not true, reading may encounter EOF without
     * this method returning true.
     *
     * @return True if there are no more bytes in the stream.
     */
    public boolean isEof() {
        return this.end == -1;
    }

    /**
     * Reads the next line. A line ends with {@code "\n"} or {@code "\r\n"}, this end of line marker
     * is not included in the result.
     *
     * @return the next line from the input.
     * @throws IOException for underlying {@code InputStream} errors.
     */
    public String readLine() throws IOException {
        synchronized (stream) {
            if (buf == null) {
                throw new IOException("LineReader is closed");
            }

            // This is true once the buffer is used up. After an unterminated final line, end is
            // -1, so every later call tries the stream again and gets EOFException.
            if (pos >= end) {
                fillBuf();
            }

            for (int i = pos; i != end; ++i) {
                byte c = buf[i];
                if (c == '\n') {
                    int lineEnd = i;
                    // The i != pos check keeps the look-back inside the current line. For example,
                    // "ab\r\n" gives "ab" and "\r\n" alone gives "".
                    if (i != pos && buf[i - 1] == '\r') {
                        lineEnd = i - 1;
                    }
                    String res = new String(buf, pos, lineEnd - pos, charset.name());
                    pos = i + 1;
                    return res;
                }
            }

            // Slow path; line spans a buffer boundary (buffer is copied multiple times)
            ByteArrayOutputStream out = new ByteArrayOutputStream(end - pos + 80) {
                @Override
                public String toString() {
                    // A '\r' just before the '\n' may have come from an earlier buffer. If one
                    // buffer ends with '\r' and the next starts with '\n', nothing is written for
                    // the second part and the '\r' is dropped here.
                    int length = (count > 0 && buf[count - 1] == '\r') ? count - 1 : count;
                    try {
                        return new String(buf, 0, length, charset.name());
                    } catch (UnsupportedEncodingException e) {
                        throw new AssertionError(e); // Since we control the charset no exception is possible.
                    }
                }
            };

            while (true) {
                out.write(buf, pos, end - pos);
                // Mark unterminated line in case fillBuf throws EOFException or IOException.
                end = -1;
                fillBuf();
                for (int i = pos; i != end; ++i) {
                    if (buf[i] == '\n') {
                        if (i != pos) {
                            out.write(buf, pos, i - pos);
                        }
                        pos = i + 1;
                        return out.toString();
                    }
                }
            }
        }
    }

    public LineReader(final InputStream in, final int capacity, final Charset charset) {
        if ((in == null) || (charset == null)) {
            throw new NullPointerException();
        }

        if (capacity < 0) {
            throw new IllegalArgumentException("capacity <= 0");
        }

        // Only Constants.CHARSET is accepted, so charset.name() is always a supported encoding.
        if (!(charset.equals(Constants.CHARSET))) {
            throw new IllegalArgumentException("Unsupported encoding");
        }

        this.stream = in;
        this.charset = charset;
        this.buf = new byte[capacity];
    }
}
