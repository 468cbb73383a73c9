/*
 * Chooses which fragment Act_tool_flow shows for a tool Record, then adds it to the activity with
 * the tool's title. showAngerMeterTool always uses AngerMeterFragment and adds a second title only
 * for custom tools. showTool routes by id: the built-in ranges cover ids 1 to 26, and ids at or
 * above Constants.ID_OFFSET are custom tools read from AnswerStore. Custom tools are chosen by
 * their stored type, and their media must exist on disk. Any id matching neither
 * ThoughtStoppingFragment.
 */
package gov.va.mobilehealth.ncptsd.aims.CC;

import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tool_flow;
import gov.va.mobilehealth.ncptsd.aims.R;

import app.model.Note;
import app.model.Record;
import app.anger.ui.AmbientSoundFragment;
import app.anger.ui.AngerMeterFragment;
import app.anger.ui.GuidedToolFragment;
import app.anger.ui.MindfulnessFragment;
import app.anger.ui.PositiveImageryFragment;
import app.anger.ui.TextualToolFragment;
import app.anger.ui.ThoughtStoppingFragment;
import app.anger.ui.TimeOutFragment;
import app.tool.fragments.ImageToolFragment;
import app.tool.fragments.MusicToolFragment;
import app.tool.fragments.ToolTextualFragment;
import app.tool.fragments.ToolVideoFragment;

public class ToolFlowRouter {

    public static void showAngerMeterTool(Act_tool_flow activity, Record tool, int angerLevel, boolean useItNow) {
        // Custom tools get a second title made from the custom tool label and PlanCatalog's name
        // for the id.
        if (tool.getId() >= Constants.ID_OFFSET) {
            activity.addFragmentWithTitle(AngerMeterFragment.newInstance(tool, angerLevel, useItNow),
                    activity.getString(R.string.anger_meter),
                    activity.getString(R.string.custom_tool) + " " + PlanCatalog.getCustomToolName(tool.getId()));
        } else {
            activity.addFragment(AngerMeterFragment.newInstance(tool, angerLevel, useItNow),
                    activity.getString(R.string.anger_meter));
        }
    }

    public static void showTool(Act_tool_flow activity, Record tool, int angerLevel) {
        // Ranges are tested in order, so id 18 fails the first two and gets MindfulnessFragment.
        // An id matching no range and below Constants.ID_OFFSET, such as 0 or 27, reaches the
        // final else.
        if (tool.getId() >= 1 && tool.getId() <= 10) {
            activity.addFragment(AmbientSoundFragment.newInstance(tool, angerLevel), tool.getKind());
        } else if (tool.getId() >= 11 && tool.getId() <= 16) {
            activity.addFragment(TextualToolFragment.newInstance(tool, angerLevel), tool.getKind());
        } else if (tool.getId() >= 17 && tool.getId() <= 20) {
            activity.addFragment(MindfulnessFragment.newInstance(tool, angerLevel), tool.getKind());
        } else if (tool.getId() >= 21 && tool.getId() <= 23) {
            activity.addFragment(PositiveImageryFragment.newInstance(tool, angerLevel), tool.getKind());
        } else if (tool.getId() == 24 || tool.getId() == 25) {
            activity.addFragment(GuidedToolFragment.newInstance(tool, angerLevel), tool.getKind());
        } else if (tool.getId() == 26) {
            activity.addFragment(TimeOutFragment.newInstance(tool, angerLevel), tool.getKind());
        } else if (tool.getId() >= Constants.ID_OFFSET) {
            // Custom tools: type 0 is text only, other types need their media file to exist
            AnswerStore userDataDatabase = new AnswerStore(activity);
            // The stored custom tool's order value selects its media type, and its title holds the
            // media URI checked below.
            Note customTool = userDataDatabase.getCustomTool(tool.getId());
            // Type 0 is text only and needs no file, so it skips the existence check.
            if (customTool.getOrder() == 0) {
                activity.addFragment(ToolTextualFragment.newInstance(tool, angerLevel), tool.getKind());
            } else if (AppUtils.uriFileExists(activity, customTool.getTitle())) {
                // Types 2 and 3 both open MusicToolFragment; any type outside 0 to 4 adds no
                // fragment at all.
                switch (customTool.getOrder()) {
                    case 1:
                        activity.addFragment(ImageToolFragment.newInstance(tool, angerLevel), tool.getKind());
                        break;
                    case 2:
                        activity.addFragment(MusicToolFragment.newInstance(tool, angerLevel), tool.getKind());
                        break;
                    case 3:
                        activity.addFragment(MusicToolFragment.newInstance(tool, angerLevel), tool.getKind());
                        break;
                    case 4:
                        activity.addFragment(ToolVideoFragment.newInstance(tool, angerLevel), tool.getKind());
                        break;
                }
            } else {
                // Missing media ends the flow: the dialog finishes the activity when the user taps
                // OK.
                AppUtils.showErrorDialogAndFinish(activity, activity.getString(R.string.content_for_this_tool_dont_exist));
            }
        } else {
            activity.addFragment(ThoughtStoppingFragment.newInstance(tool, angerLevel), tool.getKind());
        }
    }
}
