/*
 * Holds one metric's name, description, value and deviation, written only through setters;
 * `Report` keeps metrics in primary, secondary and tertiary lists.
 */
package app.report;

public class Metric {
    private String name;
    private String description;
    private float value;
    private float deviation;

    public void setName(String value) {
        name = value;
    }
    public void setDescription(String value) {
        description = value;
    }
    public void setValue(float value) {
        this.value = value;
    }
    public void setDeviation(float value) {
        deviation = value;
    }
}
