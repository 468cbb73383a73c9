/*
 * Collects one report's fields, numeric summaries, labels, annotations, samples, three tiers of
 * metrics and keyed items, filled in through setters and add methods. Only items feed any
 * computation: `addItem` records each item both in an ordered list and in a map by its key, and
 * `computeMean` and `getItemValue` read from that map. Stored summaries such as `total`, `average`
 * and `peak` are returned exactly as set and are never derived from the items.
 */
package app.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import owner.Owner;

public class Report {

    private String reportId;
    private Owner owner;
    private String label;
    private String summary;
    private String category;
    private String note;
    private String source;
    private String format;
    private String unit;
    private float total;
    private float average;
    private float peak;
    private float minValue;
    private float maxValue;
    private float threshold;
    private float scale;
    private float offset;
    private float weight;
    private float[] values;
    private float[] sampleValues;
    private int count;
    private int rowCount;
    private int rank;
    private int cursor = 0;
    private boolean enabled;
    private boolean visible;
    private boolean active;

    private final List<String> labels = new ArrayList<>();
    /**
     * Items in insertion order; two items with the same key both stay in this list.
     */
    private List<ReportItem> items = new ArrayList<>();
    /**
     * Lookup by `ReportItem.getKey()`. A later item with the same key replaces the earlier one
     * here, so lookups and the mean see only the latest.
     */
    private final Map<String, ReportItem> itemsByKey = new HashMap<>();
    private List<Sample> samples = new ArrayList<>();
    private List<Annotation> annotations = new ArrayList<>();
    private List<Metric> primaryMetrics = new ArrayList<>();
    private List<Metric> secondaryMetrics = new ArrayList<>();
    private List<Metric> tertiaryMetrics = new ArrayList<>();
    private float score;

    public void setReportId(String value) {
        reportId = value;
    }
    public void setRowCount(int value) {
        rowCount = value;
    }
    public void setCategory(String value) {
        category = value;
    }
    public void setEnabled(boolean value) {
        enabled = value;
    }
    public void setOwner(Owner value) {
        owner = value;
    }
    public void setUnit(String value) {
        unit = value;
    }
    public void setNote(String value) {
        note = value;
    }
    public void setLabel(String value) {
        label = value;
    }
    public void setVisible(boolean value) {
        visible = value;
    }
    public void setActive(boolean value) {
        active = value;
    }
    public void setThreshold(float value) {
        threshold = value;
    }
    public void setCount(int value) {
        count = value;
    }
    public void setSource(String value) {
        source = value;
    }
    public void setMinValue(float value) {
        minValue = value;
    }
    public void setMaxValue(float value) {
        maxValue = value;
    }
    public void setWeight(float value) {
        weight = value;
    }
    public void setOffset(float value) {
        offset = value;
    }
    public void setValues(float[] value) {
        values = value;
    }
    public void setFormat(String value) {
        format = value;
    }
    public void setScore(float value) {
        score = value;
    }
    /**
     * Each item goes into both collections, so a duplicate key leaves the list longer than the
     * map.
     */
    public void addItem(ReportItem item) {
        items.add(item);
        itemsByKey.put(item.getKey(), item);
    }

    public void addLabel(String label) {
        labels.add(label);
    }

    public void addAnnotation(Annotation annotation) {
        annotations.add(annotation);
    }

    public void addPrimaryMetric(Metric metric) {
        primaryMetrics.add(metric);
    }

    public void addSecondaryMetric(Metric metric) {
        secondaryMetrics.add(metric);
    }

    public void addTertiaryMetric(Metric metric) {
        tertiaryMetrics.add(metric);
    }

    public void addSample(Sample sample) {
        samples.add(sample);
    }

    public float getTotal() {
        return total;
    }

    /**
     * Averages only strictly positive item values from the keyed map, skipping zero and negative
     * ones. For example, values 2, 0, -1 and 4 give a sum of 6 over a count of 2, for a mean of 3.
     */
    public float computeMean() {
        float mean = 0;
        float sum = 0f;
        // This local float `count` shadows the `count` field, so the field is neither read nor
        // changed here and the division stays in floating point.
        float count = 0f;
        for (ReportItem item : itemsByKey.values()) {
            if (item.getValue() > 0) {
                sum += item.getValue();
                count += 1;
            }
        }
        // When no positive value exists, `sum` stays 0 and the mean stays 0, which also avoids
        // dividing by a zero count.
        if (sum > 0) mean = sum / count;
        return mean;
    }

    public float getAverage() {
        return average;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * An unknown key yields 0, so a missing item cannot be told apart from one whose value is 0.
     */
    public float getItemValue(String key) {
        ReportItem item = itemsByKey.get(key);
        return item == null ? 0 : item.getValue();
    }

    public float getPeak() {
        return peak;
    }

    public String getReportId() {
        return reportId;
    }

    public String getCategory() {
        return category;
    }

    public Owner getOwner() {
        return owner;
    }

    public String getUnit() {
        return unit;
    }

    public float getThreshold() {
        return threshold;
    }

    public float getScore() {
        return score;
    }

    public void setScale(float value) {
        scale = value;
    }

    public void setTotal(float value) {
        total = value;
    }

    public void setAverage(float value) {
        average = value;
    }

    public void setSampleValues(float[] value) {
        sampleValues = value;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setRank(int value) {
        rank = value;
    }

    public void setPeak(float value) {
        peak = value;
    }
}
