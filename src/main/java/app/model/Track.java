/*
 * A mutable, serializable warning sign with its id, text, category, a selection flag and two sort
 * keys. Equality and hashing use only id, text and category, so a sign still matches after its
 * selection or its counts change. AngerLog's list comparison uses this equality.
 */
package app.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A warning sign. Travels in extras under "warning_sign" and inside an AngerLog.
 */
public class Track implements Serializable {
    /**
     * Kept fixed so a sign in extras, or inside a serialized AngerLog, reads back.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String title;
    /** Category: 0 other, 1 thoughts, 2 behaviours, 3 emotions, 4 sensations. */
    private int size;
    private boolean selected;
    /** Number of logs that name this sign, for sorting. */
    private int position;
    /** Date of the last log that names this sign, for sorting. */
    private long offset;

    public Track() {
    }

    /**
     * id stays 0 here, so two new signs with the same text and category are equal until their ids
     * are set.
     */
    public Track(String title, int size) {
        this.title = title;
        this.size = size;
    }

    public Track(int id, String title, int size) {
        this.id = id;
        this.title = title;
        this.size = size;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    /** Same sign: same id, text and category (AngerLog compares its list of signs with this). */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Track)) {
            return false;
        }
        Track other = (Track) o;
        // selected, position and offset are left out. A sign with id 5, text "Yelling" and
        // category 2 equals another with those values even if one is selected and used in 3 logs
        // and the other is not. title may be null on both sides.
        return id == other.id && size == other.size && Objects.equals(title, other.title);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal signs hash alike.
        return Objects.hash(id, title, size);
    }
}
