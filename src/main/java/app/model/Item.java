/*
 * Set once in the constructor: an id, a title and a JSON body string, with getters only.
 */
package app.model;

import java.io.Serializable;

/**
 * One section of a learn article. Travels in extras under "content".
 */
public class Item implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    /** Title. */
    private String name;
    /** Body: a JSON array of content blocks, as text. */
    private String description;

    /**
     * description is stored as raw text; nothing here parses or checks the JSON.
     */
    public Item(long id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
