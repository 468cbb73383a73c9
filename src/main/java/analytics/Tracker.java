/*
 * A one-name event is forwarded to Analytics2.logEvent(String), which sends it without a Context.
 */
package analytics;

/**
 * Event logging under another name: hands the event on to Analytics2.
 */
public class Tracker {

    public static void trackEvent(String name) {
        Analytics2.logEvent(name);
    }
}
