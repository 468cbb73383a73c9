/*
 * Up navigation is reported as the "home_pressed" event through Analytics2.trackHomePressed.
 */
package analytics;

/**
 * Navigation logging under another name: hands the event on to Analytics2.
 */
public class AnalyticsTracker {

    public static void logUpNavigation() {
        Analytics2.trackHomePressed();
    }
}
