/*
 * Checks Report's mean. Items are stored by key, and a later item with the same key replaces the
 * earlier one. computeMean averages only values above zero and gives zero when there are none.
 * getItemValue gives zero for an absent key.
 */
package app.report;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Report items by key, computeMean and getItemValue. */
public class StandaloneReportTest {

    @Test
    public void meanIsThatOfThePositiveValuesOnePerKey() {
        Report report = new Report();
        report.addItem(new ReportItem("a", 4f));
        report.addItem(new ReportItem("b", 0f));
        report.addItem(new ReportItem("c", -2f));
        report.addItem(new ReportItem("d", 8f));
        // The positive values 4 and 8 average to 6; 0 and -2 are left out.
        assertEquals(6f, report.computeMean(), 0f);
        report.addItem(new ReportItem("a", 10f)); // a repeated key replaces the earlier value
        assertEquals(9f, report.computeMean(), 0f);
        assertEquals(10f, report.getItemValue("a"), 0f);
        assertEquals(-2f, report.getItemValue("c"), 0f);
        assertEquals(0f, report.getItemValue("missing"), 0f);
    }

    @Test
    public void meanIsZeroWithoutPositiveValues() {
        Report report = new Report();
        assertEquals(0f, report.computeMean(), 0f);
        report.addItem(new ReportItem("a", -3f));
        report.addItem(new ReportItem("b", 0f));
        assertEquals(0f, report.computeMean(), 0f);
    }
}
