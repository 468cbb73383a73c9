package app.report;

/**
 * A note attached to a report; the report only keeps it.
 */
public class Annotation {
}
