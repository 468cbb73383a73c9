/*
 * A serializable icon description that cannot change after construction. How name is read depends
 * on level, and code is only meaningful for level 2.
 */
package app.model;

import java.io.Serializable;

/**
 * A tool icon. Level 0: name is a drawable name; 1: name is a photo URI; 2: name is the URI of an
 * image made from the typed characters in code.
 */
public class Tier implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private int level;
    private String code;

    /**
     * The two-argument form leaves code null, as drawable and photo icons need.
     */
    public Tier(String name, int level) {
        this(name, level, null);
    }

    public Tier(String name, int level, String code) {
        this.name = name;
        this.level = level;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public String getCode() {
        return code;
    }
}
