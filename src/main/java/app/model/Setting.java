/*
 * One quiz statement whose text is fixed and whose ticked state can change.
 */
package app.model;

/**
 * A statement of the anger quiz and whether the user ticked it.
 */
public class Setting {
    private String name;
    private boolean enabled;

    public Setting(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Only the ticked state has a setter; the statement text is fixed at construction.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
