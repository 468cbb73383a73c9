/*
 * A serializable description of one coping tool that cannot change after construction. Both
 * built-in topics and custom tools use it, so they can share the same lists.
 */
package app.model;

import java.io.Serializable;

/**
 * A coping tool: a built-in topic from the topics asset, or a custom tool wrapped for the lists.
 * Travels in extras and fragment arguments under "tool".
 */
public class Record implements Serializable {
    /**
     * Kept fixed so a tool passed in extras or arguments reads back with the same fields.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    /** Display name, shown as the title. */
    private String kind;
    private Tier tier;
    /** Content file of the tool, under the tools asset folder; null for custom tools. */
    private String note;

    /**
     * Every field is set only here. note is null for custom tools, so callers must check it before
     * opening a file in the tools asset folder.
     */
    public Record(int id, String name, String kind, Tier tier, String note) {
        this.id = id;
        this.name = name;
        this.kind = kind;
        this.tier = tier;
        this.note = note;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public Tier getTier() {
        return tier;
    }

    public String getNote() {
        return note;
    }
}
