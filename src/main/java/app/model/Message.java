/*
 * A mutable, serializable pair of a row id and the text to show.
 */
package app.model;

import java.io.Serializable;

/**
 * A thought-stopping text. Travels in a list extra under "texts_demo".
 */
public class Message implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Row id; -1 for texts from the assets. */
    private int count;
    private String text;

    /**
     * count stays 0 until it is set, which differs from the -1 used for texts from the assets.
     */
    public Message() {
    }

    public Message(int count, String text) {
        this.count = count;
        this.text = text;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
