/*
 * A read-only triple for one video on the device, set once in the constructor. Only the title
 * (key) and the file path (value) have getters.
 */
package app.model;

/**
 * A video on the device: its media id, title and file path.
 */
public class Property {
    private long id;
    /** Title. */
    private String key;
    /** File path. */
    private String value;

    public Property(long id, String key, String value) {
        this.id = id;
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
