/*
 * Every public method funnels into the private send method, which turns its trailing arguments
 * into a numbered property map and passes it to Analytics.logEvent with the event name and an
 * optional Context. The methods differ only in their parameters: a bare name, a Context and a
 * name, a name and a string value, or a name and two or three booleans. The session, goal, tool
 * and navigation methods fix the event name themselves. No state is kept between calls, so the
 * methods may be called in any order.
 */
package analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's analytics calls. The several names for one kind of call all hand the event on to the
 * analytics service SDK (Analytics.logEvent); a call without a Context passes null. Extra
 * arguments go along as the properties "value", "value2", ...
 */
public class Analytics2 {

    /**
     * Builds a fresh map on each call. With no trailing values the map is empty rather than null,
     * so every event reaches Analytics.logEvent with some property map.
     */
    private static void send(Context context, String name, Object... values) {
        Map<String, Object> properties = new HashMap<String, Object>();
        for (int i = 0; i < values.length; i++) {
            // The first value is keyed "value" and later ones by their 1-based position, so
            // send(ctx, "x", true, false, 5L) gives value=true, value2=false and value3=5.
            // Primitives arrive boxed, and a null value is stored under its key.
            properties.put(i == 0 ? "value" : "value" + (i + 1), values[i]);
        }
        Analytics.logEvent(context, name, properties);
    }

    // An event with only a name

    public static void logEvent(String name) {
        send(null, name);
    }

    public static void logAction(String name) {
        send(null, name);
    }

    public static void logAnnouncement(String name) {
        send(null, name);
    }

    public static void logButtonClick(String name) {
        send(null, name);
    }

    public static void logButtonTap(String name) {
        send(null, name);
    }

    public static void logLearnItem(String name) {
        send(null, name);
    }

    public static void logMenuAction(String name) {
        send(null, name);
    }

    public static void trackMenuItem(String name) {
        send(null, name);
    }

    public static void logMessage(String name) {
        send(null, name);
    }

    public static void logNotesWritten(String name) {
        send(null, name);
    }

    public static void logScreenView(String name) {
        send(null, name);
    }

    public static void logSelection(String name) {
        send(null, name);
    }

    // An event id or name with a Context

    public static void logEvent(Context context, String name) {
        send(context, name);
    }

    public static void trackEvent(Context context, String name) {
        send(context, name);
    }

    public static void logView(Context context, String name) {
        send(context, name);
    }

    public static void trackContentView(Context context, String name) {
        send(context, name);
    }

    /**
     * The event name is the third parameter, not the second, so logEvent(ctx, "a", "b", 3) sends
     * event "b" with value="a" and value2=3.
     */
    public static void logEvent(Context context, String value, String name, Object extra) {
        send(context, name, value, extra);
    }

    // A label and its value

    public static void logEvent(String name, String value) {
        send(null, name, value);
    }

    public static void logLabelValue(String name, String value) {
        send(null, name, value);
    }

    // A label with its on/off state and a flag

    public static void logEvent(String name, boolean state, boolean flag) {
        // state goes under "value" and flag under "value2". Every method below with these
        // parameters builds an identical property map.
        send(null, name, state, flag);
    }

    public static void logToggle(String name, boolean state, boolean flag) {
        send(null, name, state, flag);
    }

    public static void trackToggle(String name, boolean state, boolean flag) {
        send(null, name, state, flag);
    }

    public static void trackButton(String name, boolean state, boolean flag) {
        send(null, name, state, flag);
    }

    public static void logSelection(String name, boolean state, boolean flag) {
        send(null, name, state, flag);
    }

    public static void logCheckEvent(String name, boolean state, boolean flag) {
        send(null, name, state, flag);
    }

    public static void logQuizAnswer(String name, boolean state, boolean flag) {
        send(null, name, state, flag);
    }

    public static void logTriggerSelection(String name, boolean state, boolean flag) {
        send(null, name, state, flag);
    }

    /**
     * The four-argument forms add flag2 as "value3".
     */
    public static void logCustomSelection(String name, boolean state, boolean flag1, boolean flag2) {
        send(null, name, state, flag1, flag2);
    }

    public static void logCheckEventWithOptions(String name, boolean state, boolean flag1, boolean flag2) {
        send(null, name, state, flag1, flag2);
    }

    // Properties without an event of their own

    public static void logProperties(Map<String, Object> properties) {
        // Skips send and passes the caller's map under the fixed event name "properties", so the
        // keys are whatever the caller chose.
        Analytics.logEvent(null, "properties", properties);
    }

    // Sessions, goals, tools and navigation

    public static void logSessionStart(Context context) {
        send(context, "session_start");
    }

    public static void logFirstSessionStart(Context context) {
        send(context, "first_session_start");
    }

    public static void logSessionEnd(Context context, boolean flag, long durationSeconds) {
        // durationSeconds is boxed as a Long under "value2", after flag under "value".
        send(context, "session_end", flag, durationSeconds);
    }

    public static void trackGoalCreated(Context context) {
        send(context, "goal_created");
    }

    public static void trackImageGoalEdited(Context context) {
        send(context, "image_goal_edited");
    }

    public static void trackTextGoalEdited(Context context) {
        send(context, "text_goal_edited");
    }

    public static void trackToolUsed(Context context, String toolTitle) {
        // The tool title becomes the single property "value".
        send(context, "tool_use", toolTitle);
    }

    public static void trackHomePressed() {
        send(null, "home_pressed");
    }

    /**
     * Sends the same "home_pressed" event as trackHomePressed, so the reported data cannot tell
     * the two calls apart.
     */
    public static void logNavigateBack() {
        send(null, "home_pressed");
    }
}
