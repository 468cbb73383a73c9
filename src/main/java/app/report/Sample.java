/*
 * Holds one sample's index and its mean, variance, minimum and maximum, all written through
 * setters; `Report.addSample` collects these objects.
 */
package app.report;

public class Sample {

    private int index;
    private float variance;
    private float mean;
    private float minimum;
    private float maximum;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMaximum(float value) {
        maximum = value;
    }

    public void setMinimum(float value) {
        minimum = value;
    }

    public void setMean(float value) {
        mean = value;
    }

    public void setVariance(float value) {
        variance = value;
    }
}
