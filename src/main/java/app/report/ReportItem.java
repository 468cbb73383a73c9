package app.report;

/**
 * One keyed value of a report.
 */
public class ReportItem {
    private final String key;
    private final float value;

    public ReportItem(String key, float value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public float getValue() {
        return value;
    }
}
