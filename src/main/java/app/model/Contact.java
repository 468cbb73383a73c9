/*
 * A serializable pair of strings for one personal goal, with plain getters and setters and no
 * checks.
 */
package app.model;

import java.io.Serializable;

/**
 * A personal goal: its text and the URI of its image. Saved to a file with ObjectOutputStream,
 * so the class keeps a fixed serialVersionUID.
 */
public class Contact implements Serializable {
    /**
     * Changing this number makes goals saved earlier fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String alias;

    public Contact(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
