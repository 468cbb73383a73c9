/*
 * A mutable, serializable trigger with its id, name, two flags and two sort keys: how many logs
 * name it and when it was last named. Its natural order sorts by name alone, ignoring case, so
 * sorting by use count or by date needs a separate comparator.
 */
package app.model;

import java.io.Serializable;

/**
 * A trigger. Travels in extras under "trigger". Natural order: by name, ignoring case.
 */
public class Task implements Serializable, Comparable<Task> {
    private static final long serialVersionUID = 1L;

    /** The trigger's id. */
    private int priority;
    private String name;
    /** Used in a log. */
    private boolean visible;
    /** In the user's own triggers. */
    private boolean enabled;
    /** Number of logs that name this trigger, for sorting. */
    private int retries;
    /** Date of the last log that names this trigger, for sorting. */
    private long timeout;

    /**
     * The numbers start at 0, the flags at false and the name at null.
     */
    public Task() {
    }

    public Task(String name) {
        this.name = name;
    }

    /**
     * The parameters run id, visible, enabled, then name, unlike the field order. retries and
     * timeout stay 0.
     */
    public Task(int priority, boolean visible, boolean enabled, String name) {
        this.priority = priority;
        this.visible = visible;
        this.enabled = enabled;
        this.name = name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public int compareTo(Task other) {
        // Both names must be non-null, or this throws NullPointerException. Case is ignored, so
        // "anger" sorts before "Boss" even though 'B' has a smaller code than 'a'.
        return name.compareToIgnoreCase(other.name);
    }
}
