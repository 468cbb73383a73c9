/*
 * Reads a whole stream into memory and splits it into three records. Each record has a 0x80
 * marker, a type byte (1, 2, then 1) and a four-byte size, followed by that many bytes. The record
 * bodies are packed into one array, and the sizes are kept so the getters can cut out the first
 * and second bodies.
 */
package app.ico;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class RecordReader {

    /**
     * Expected type byte for each record in order; its length sets how many records are parsed.
     */
    private static final int[] RECORD_TYPES = {1, 2, 1};
    private int[] recordSizes;
    private byte[] data;

    public RecordReader(InputStream is) throws IOException {
        byte[] src = readAll(is);
        parseRecords(src);
    }

    private void parseRecords(byte[] src) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(src);
        // Three records, each with a 6-byte header (marker, type, 4-byte size).
        if (src.length < 18) throw new EOFException();
        data = new byte[src.length - 18];
        recordSizes = new int[RECORD_TYPES.length];
        int dataPos = 0;
        for (int i = 0; i < RECORD_TYPES.length; i++) {
            if (in.read() != 0x80) throw new IOException("Start marker missing");
            if (in.read() != RECORD_TYPES[i]) throw new IOException("Incorrect record type");
            // Little-endian: bytes 0x10 0x02 0x00 0x00 give 16 + 512 = 528. A top byte of 0x80 or
            // more makes the sum negative, which the next check rejects.
            int size = in.read() + (in.read() << 8) + (in.read() << 16) + (in.read() << 24);
            if (size < 0 || size > data.length - dataPos) throw new IOException("Invalid record size");
            recordSizes[i] = size;
            int readSize = in.read(data, dataPos, size);
            if (readSize < 0) throw new EOFException();
            // Bodies are stored back to back, so each one starts where the previous read stopped.
            dataPos += readSize;
        }

    }

    private byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in chunks of 65535 bytes until the stream reports -1, so the whole input is held
        // in memory.
        byte[] buf = new byte[0xFFFF];
        while (true) {
            int size = is.read(buf);
            if (size == -1) break;
            out.write(buf, 0, size);
        }
        return out.toByteArray();
    }

    public byte[] getFirstRecord() {
        return Arrays.copyOfRange(data, 0, recordSizes[0]);
    }

    public byte[] getSecondRecord() {
        // Starts right after the first body, at offset recordSizes[0].
        return Arrays.copyOfRange(data, recordSizes[0], recordSizes[0] + recordSizes[1]);
    }
}
