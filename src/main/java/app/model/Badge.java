/*
 * A mutable holder for a coping tool shown with a tick box: its id, its label and whether it is
 * ticked.
 */
package app.model;

/**
 * A coping tool that can be ticked in an anger log.
 */
public class Badge {
    /** The tool's id. */
    private int count;
    private String label;
    /** Ticked. */
    private boolean active;

    /**
     * count starts at 0 and active at false. The label-only constructor also leaves count at 0.
     */
    public Badge() {
    }

    public Badge(String label) {
        this.label = label;
    }

    public Badge(int count, String label) {
        this.count = count;
        this.label = label;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
