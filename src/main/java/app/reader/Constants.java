package app.reader;

import java.nio.charset.Charset;

public final class Constants {
    /** The only charset LineReader accepts. */
    public static final Charset CHARSET = Charset.forName("US-ASCII");

    private Constants() {
    }
}
