/*
 * Turns user actions into small key/value maps and sends them to one of two analytics back ends: a
 * named event through Analytics.logEvent, or properties, messages and tracker calls through
 * Analytics2. Every method is static and builds a fresh map on each call, so no state is shared
 * between calls. Plan items whose id is at or above Constants.ID_OFFSET are reported as a
 * localized prefix plus PlanCatalog.getCustomToolName(id) instead of their own title. In the anger
 * log entry and nowhere else, built-in triggers and warning signs whose text was changed are
 * reported as a prefix plus their numeric id, found through AnswerStore.
 */
package gov.va.mobilehealth.ncptsd.aims.CC;

import android.app.Application;
import android.content.Context;

import analytics.Analytics;
import analytics.Analytics2;

import app.model.Badge;
import app.model.Task;
import app.model.Track;

import gov.va.mobilehealth.ncptsd.aims.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class AnalyticsEvents {
    public static void logControlPlanExported(final Context context) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        // The map is empty, so this event carries only its name.
        Analytics.logEvent(context, "exported_anger_control_plan", event);
    }

    public static void logAngerLogsExported(final Context context) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        Analytics.logEvent(context, "exported_anger_logs", event);
    }

    public static void logFavoriteToolReplaced(final Context context, final String oldTool, final String newTool) {
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("Old Tool", oldTool);
        event.put("New Tool", newTool);
        // Both names go in as given, with no custom-id lookup, so null or empty names are sent
        // unchanged.
        Analytics.logEvent(context, "replaced_favorite_tool", event);
    }

    public static void logAngerLogEntry(final Context context,
                                        final long todaysDate, final Task trigger, final int triggerAnger, ArrayList<Track> selectedWarningSigns, ArrayList<Badge> selectedCopingTools, final int afterToolAnger
    ) {
        // The pattern has a two-digit month, a two-digit day and a four-digit year joined by
        // slashes, in the device time zone. format() takes todaysDate as epoch milliseconds, so
        // the time of day is dropped.
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
        // Built on each call and consulted only for items below the custom-id threshold, to see
        // whether their text was edited.
        AnswerStore aStore = new AnswerStore(context);

        Map<String, Object> event = new HashMap<String, Object>();
        event.put("Date", df.format(todaysDate));
        // Ids of 100 and above belong to user-created items
        if (trigger.getPriority() >= Constants.ID_OFFSET) {
            // The custom-id check runs first, so a user-created trigger is never reported as
            // edited. An edited built-in trigger is reported by id, so the edited wording never
            // enters the event.
            event.put("Trigger", context.getString(R.string.custom_trigger) + " " + PlanCatalog.getCustomToolName(trigger.getPriority()));
        } else if (aStore.hasTriggerCustomName(trigger.getPriority())) {
            event.put("Trigger", context.getString(R.string.text_edited_trigger) + " " + Integer.toString(trigger.getPriority()));
        } else {
            event.put("Trigger", trigger.getName());
        }
        // Old Anger is the level tied to the trigger and Current Anger the level after the tools.
        // Both are logged as given, with no range check.
        event.put("Old Anger", triggerAnger);

        // A JSONArray lets the whole list go as one property value and keeps selection order. An
        // empty selection gives an empty array, not a missing key.
        JSONArray ws_list = new JSONArray();
        for (int ws_idx = 0; ws_idx < selectedWarningSigns.size(); ++ws_idx) {
            Track warningSign = selectedWarningSigns.get(ws_idx);
            if (warningSign.getId() >= Constants.ID_OFFSET) {
                ws_list.put(context.getString(R.string.custom_warning_sign) + " " + PlanCatalog.getCustomToolName(warningSign.getId()));
            } else if (aStore.hasWarningSignCustomName(warningSign.getId())) {
                ws_list.put(context.getString(R.string.text_edited_ws) + " " + Integer.toString(warningSign.getId()));
            } else {
                ws_list.put(warningSign.getTitle());
            }
        }

        event.put("Warning Signs", ws_list);

        JSONArray ct_list = new JSONArray();
        for (int ct_idx = 0; ct_idx < selectedCopingTools.size(); ++ct_idx) {
            Badge coping_tool = selectedCopingTools.get(ct_idx);
            // Coping tools use getCount() as their id here and have no edited-name check. A
            // built-in tool is always logged by its label.
            if (coping_tool.getCount() >= Constants.ID_OFFSET) {
                ct_list.put(context.getString(R.string.custom_coping_tool) + " " + PlanCatalog.getCustomToolName(coping_tool.getCount()));
            } else {
                ct_list.put(coping_tool.getLabel());
            }
        }

        event.put("Coping Tools", ct_list);

        event.put("Current Anger", afterToolAnger);
        // Unlike the named events, this goes out as properties through Analytics2 and carries no
        // event name.
        Analytics2.logProperties(event);
    }

    public static void logWarningSignCreated() {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("Created new Warning Sign", true);
        Analytics2.logProperties(event);
    }

    public static void logCopingToolCreated() {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("Created new Coping Tool", true);
        Analytics2.logProperties(event);
    }

    public static void logTriggerCreated() {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("Created new Trigger", true);
        Analytics2.logProperties(event);
    }

    public static void logToolUsed(final Context context,
                                   final Application application, final int toolId, final String toolTitle, final int toolAnger, final int afterToolAnger
    ) {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("Tool", toolTitle);
        event.put("Old Anger", toolAnger);
        event.put("Current Anger", afterToolAnger);

        // Favorite Tool records whether PlanCatalog flags toolId for this application at logging
        // time.
        event.put("Favorite Tool", PlanCatalog.hasToolFlag(application, toolId));
        Analytics.logEvent(context, "tool_used", event);
        // The same use is reported twice: once as the named event with anger levels, and once to
        // Analytics2 by title only.
        Analytics2.trackToolUsed(context, toolTitle);
    }

    public static void logQuizCompleted(final Context context,
                                        final int numCorrect
    ) {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("points", numCorrect);
        Analytics.logEvent(context, "done_anger_quiz", event);
    }

    public static void logTypeRecorded(final String recordName) {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("Type", recordName);
        Analytics2.logProperties(event);

    }

    public static void logReadStatus(final boolean isRead) {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("Is Read", isRead);
        Analytics2.logProperties(event);
    }

    public static void logCategoryRead(final boolean isRead, String category) {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("Read Category", category);
        event.put("Is Read", isRead);
        Analytics2.logProperties(event);
    }

    public static void logCategoryReadTopic(final Context context, final boolean isRead, String category) {
        Map<String, Object> event = new HashMap<String, Object>();
        // The top category is always the managing_anger_effectively string, whatever category is
        // passed.
        event.put("Top Category Read", context.getString(R.string.managing_anger_effectively));
        event.put("Read Category", category);
        event.put("Is Read", isRead);
        Analytics2.logProperties(event);
    }

    /**
     * Sends the same single Text Edited property as logTextEdited.
     */
    public static void logTextEditedFlag() {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("Text Edited", true);
        Analytics2.logProperties(event);
    }

    public static void logTextEdited() {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("Text Edited", true);
        Analytics2.logProperties(event);
    }

    public static void logWarningSignsSelected(final Context context,
                                               ArrayList<Track> selectedWarningSigns
    ) {
        Map<String, Object> event = new HashMap<String, Object>();
        // Unlike logAngerLogEntry, this uses a plain ArrayList and has no edited-name check. An
        // edited built-in sign is logged by its current title.
        ArrayList<String> warningSignsLog = new ArrayList<String>();
        for (Track warningSign : selectedWarningSigns) {
            if (warningSign.getId() >= Constants.ID_OFFSET) {
                warningSignsLog.add(context.getString(R.string.custom_warning_sign) + " " + PlanCatalog.getCustomToolName(warningSign.getId()));
            } else {
                warningSignsLog.add(warningSign.getTitle());
            }
        }

        event.put("Warning Signs Selected", warningSignsLog);
        Analytics2.logProperties(event);
    }

    public static void logGoalWritten(final Context context, int id) {
        // The id is appended to the message text, so id 3 gives "Wrote On Goal 3". Written goals
        // and image goals share trackGoalCreated.
        Analytics2.logMessage("Wrote On Goal " + Integer.toString(id));
        Analytics2.trackGoalCreated(context);
    }

    public static void logGoalDeleted(int id) {
        // Deletion only writes a message and makes no tracker call.
        Analytics2.logMessage("Deleted Goal " + Integer.toString(id));
    }

    public static void logImageGoalAdded(final Context context, int id) {
        Analytics2.logMessage("Added Image Goal " + Integer.toString(id));
        Analytics2.trackGoalCreated(context);
    }

    public static void logImageGoalEdited(final Context context, int id) {
        Analytics2.logMessage("Edited Image Goal " + Integer.toString(id));
        // Edits to image goals and to text goals go to separate trackers.
        Analytics2.trackImageGoalEdited(context);
    }

    public static void logTextGoalEdited(final Context context, int id) {
        Analytics2.logMessage("Edited Text On Goal " + Integer.toString(id));
        Analytics2.trackTextGoalEdited(context);
    }
}
