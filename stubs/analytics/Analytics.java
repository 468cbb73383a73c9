// Stand-in of the analytics service SDK: it records the logged events in memory, while analytics
// is enabled and initialized or started, and sends nothing (no network). Tests read the events
// with getRecordedEvents().
package analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Analytics {
    private static final List<Event> recordedEvents = new ArrayList<>();
    private static boolean enabled;
    private static boolean initialized;
    private static boolean started;

    private Analytics() {
    }

    /** Sets the service up; only {@code enabled} matters here, the other settings are for the service. */
    public static synchronized void initialize(String appId, int level, boolean enabled,
            String dashboardUrl, String collectorHost, boolean option, String text1, String text2) {
        Analytics.enabled = enabled;
        initialized = true;
    }

    public static synchronized void setEnabled(boolean enabled) {
        Analytics.enabled = enabled;
    }

    public static synchronized void start(Activity activity) {
        started = true;
    }

    public static synchronized void stop(Activity activity) {
        started = false;
    }

    /** Records the event with a copy of its properties ({@code null} gives none). */
    public static synchronized void logEvent(Context context, String name,
            Map<String, Object> properties) {
        if (enabled && (initialized || started)) {
            recordedEvents.add(new Event(name, properties == null
                    ? new HashMap<String, Object>() : new HashMap<>(properties)));
        }
    }

    /** The events recorded so far, oldest first. */
    public static synchronized List<Event> getRecordedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(recordedEvents));
    }

    public static synchronized void clearRecordedEvents() {
        recordedEvents.clear();
    }

    /** One recorded event: its name and properties. */
    public static final class Event {
        private final String name;
        private final Map<String, Object> properties;

        Event(String name, Map<String, Object> properties) {
            this.name = name;
            this.properties = Collections.unmodifiableMap(properties);
        }

        public String getName() {
            return name;
        }

        public Map<String, Object> getProperties() {
            return properties;
        }

        @Override
        public String toString() {
            return name + properties;
        }
    }
}
