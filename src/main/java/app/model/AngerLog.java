/*
 * A serializable record of one anger log: when it happened, its trigger, the anger levels before
 * and after coping, and the warning signs and coping tools chosen. Equality covers every field,
 * including the row id and the contents of both lists. The copy constructor gives a copy whose
 * lists can be edited on their own.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * One anger-log entry. Travels in extras under "anger_log".
 */
public class AngerLog implements Serializable {
    /**
     * Kept fixed so an entry serialized into extras reads back as long as the fields stay the
     * same.
     */
    private static final long serialVersionUID = 1L;

    /** Row _id. */
    private int rowId;
    /** Date of the entry in milliseconds. */
    private long id;
    /** Trigger name. */
    private String title;
    private int angerLevel;
    private ArrayList<Track> warningSigns;
    /** Labels of the coping tools used. */
    private ArrayList<String> copingTools;
    /** Anger level after coping. */
    private int angerLevelAfter;

    /**
     * Leaves rowId and both levels at 0 and the lists null until they are set.
     */
    public AngerLog() {
    }

    /**
     * rowId is not set here and stays 0. The lists are stored by reference, so later changes the
     * caller makes to them show in this entry.
     */
    public AngerLog(long id, String title, int angerLevel, ArrayList<Track> warningSigns, ArrayList<String> copingTools, int angerLevelAfter) {
        this.id = id;
        this.title = title;
        this.angerLevel = angerLevel;
        this.warningSigns = warningSigns;
        this.copingTools = copingTools;
        this.angerLevelAfter = angerLevelAfter;
    }

    /** Copy with its own lists, so edits to the copy leave the original as it was. */
    public AngerLog(AngerLog other) {
        this.rowId = other.rowId;
        this.id = other.id;
        this.title = other.title;
        this.angerLevel = other.angerLevel;
        // Only the lists are new. The Track objects in them are shared, so changing a sign's
        // fields through the copy also changes the original's sign.
        this.warningSigns = other.warningSigns == null ? null : new ArrayList<>(other.warningSigns);
        this.copingTools = other.copingTools == null ? null : new ArrayList<>(other.copingTools);
        this.angerLevelAfter = other.angerLevelAfter;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getAngerLevel() {
        return angerLevel;
    }

    public void setAngerLevel(int angerLevel) {
        this.angerLevel = angerLevel;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Track> getWarningSigns() {
        return warningSigns;
    }

    public void setWarningSigns(ArrayList<Track> warningSigns) {
        this.warningSigns = warningSigns;
    }

    public ArrayList<String> getCopingTools() {
        return copingTools;
    }

    public void setCopingTools(ArrayList<String> copingTools) {
        this.copingTools = copingTools;
    }

    public int getAngerLevelAfter() {
        return angerLevelAfter;
    }

    public void setAngerLevelAfter(int angerLevelAfter) {
        this.angerLevelAfter = angerLevelAfter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AngerLog)) {
            return false;
        }
        AngerLog other = (AngerLog) o;
        // Lists are compared in order, element by element, with Track.equals for the signs.
        // Because rowId counts, an unsaved entry (rowId 0) never equals the same entry once a row
        // id is set.
        return rowId == other.rowId
                && id == other.id
                && angerLevel == other.angerLevel
                && angerLevelAfter == other.angerLevelAfter
                && Objects.equals(title, other.title)
                && Objects.equals(warningSigns, other.warningSigns)
                && Objects.equals(copingTools, other.copingTools);
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal logs hash alike. Every field has a
        // setter, so changing one while the log is a HashMap key or a HashSet member leaves it in
        // the wrong bucket.
        return Objects.hash(rowId, id, title, angerLevel, warningSigns, copingTools, angerLevelAfter);
    }
}
