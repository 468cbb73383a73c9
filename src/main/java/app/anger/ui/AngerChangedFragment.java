/*
 * Shows the screen reached after a tool when the user has rated their anger a second time: it
 * displays a prepared message and offers four buttons. The arguments stored by newInstance are
 * read in onCreate and used in onCreateView, which depends on them being set. The buttons lead to:
 * the tools list followed by closing the flow, the same tool again at the new level, a new
 * anger-log entry prefilled with both levels, or simply closing the flow. Building the view may
 * also schedule an incident reminder and always logs the tool use with both levels. The host must
 * be an Act_tool_flow, because onCreate casts the activity to that type.
 */
package app.anger.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.model.Record;
import base.BaseFragment;
import gov.va.mobilehealth.ncptsd.aims.Activities_anger_log.Act_anger_log;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tool_flow;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tools_list;
import gov.va.mobilehealth.ncptsd.aims.CC.AnalyticsEvents;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.ReminderScheduler;
import gov.va.mobilehealth.ncptsd.aims.CC.ToolFlowRouter;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.R;

public class AngerChangedFragment extends BaseFragment implements View.OnClickListener {
    private TextView messageText;
    private Button useThisToolButton, anotherToolButton, logThisButton, doneButton;
    private String textToShow;
    /**
     * The rating before the tool and the new rating, passed on unchanged to the anger log and to
     * analytics.
     */
    private int oldAnger, curAnger;
    private Record tool;
    /**
     * When true, the "another tool" button opens the tools list before it closes the flow.
     */
    private boolean useItNow;
    /**
     * Cast from getActivity() in onCreate, so any other host activity throws ClassCastException
     * there.
     */
    private Act_tool_flow toolFlowActivity;

    /**
     * The bundle keys here must match the ones read back in onCreate.
     */
    public static AngerChangedFragment newInstance(String sToShow, int oldAnger, int curAnger, Record tool, boolean useItNow) {
        AngerChangedFragment angerChangedFragment = new AngerChangedFragment();
        Bundle bundle = new Bundle();
        bundle.putString("s_to_show", sToShow);
        bundle.putSerializable("tool", tool);
        bundle.putInt("old_anger", oldAnger);
        bundle.putInt("cur_anger", curAnger);
        bundle.putBoolean("use_it_now", useItNow);
        angerChangedFragment.setArguments(bundle);
        return angerChangedFragment;
    }

    public void promptIfNeeded() {
        // Schedules only when incident reminders are switched on and the catalog flags this tool's
        // id. It needs a non-null tool, which holds only when the arguments carried one. Because
        // onCreateView calls it, every re-creation of the view can schedule again.
        if (ReminderScheduler.isIncidentActivated(getActivity()) && PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId())) {
            ReminderScheduler.scheduleIncidentReminder(getActivity());
        }
    }

    @Override
    public void onClick(View v) {

        // These checks are separate ifs rather than else-ifs, but the four button ids differ, so a
        // click matches at most one branch.
        if (v.getId() == anotherToolButton.getId()) {
            if (useItNow) {
                Intent toolIntent = new Intent(getActivity(), Act_tools_list.class);
                startActivity(toolIntent);
            }

            // RESULT_OK is set and the flow finished whether or not the tools list was opened, so
            // the activity that started the flow sees success either way.
            toolFlowActivity.setResult(Activity.RESULT_OK);
            toolFlowActivity.finish();
        }

        //open this tool
        if (v.getId() == useThisToolButton.getId()) {
            // The tool is reopened with the current rating as its starting level.
            ToolFlowRouter.showTool(toolFlowActivity, tool, curAnger);
        }


        if (v.getId() == logThisButton.getId()) {
            Intent logIntent = new Intent(getActivity(), Act_anger_log.class);
            // The log opens on top of the flow, which stays open. The levels go under the keys
            // oldDistress and newDistress.
            logIntent.putExtra("start_new", true);
            logIntent.putExtra("oldDistress", oldAnger);
            logIntent.putExtra("newDistress", curAnger);
            startActivity(logIntent);

        }

        if (v.getId() == doneButton.getId()) {
            // Finishes without calling setResult, unlike the "another tool" path.
            toolFlowActivity.finish();
        }
    }

    // reads the arguments passed to newInstance
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolFlowActivity = (Act_tool_flow) getActivity();

        if (getArguments() != null) {
            textToShow = getArguments().getString("s_to_show");
            tool = (Record) getArguments().getSerializable("tool");
            oldAnger = getArguments().getInt("old_anger");
            curAnger = getArguments().getInt("cur_anger");
            useItNow = getArguments().getBoolean("use_it_now");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.frag_anger_changed, container, false);

        messageText = contentView.findViewById(R.id.anger_changed_txt);
        anotherToolButton = contentView.findViewById(R.id.anger_changed_btn_another_tool);
        useThisToolButton = contentView.findViewById(R.id.anger_changed_btn_use_this_tool);
        logThisButton = contentView.findViewById(R.id.anger_changed_btn_log_this);
        doneButton = contentView.findViewById(R.id.anger_changed_btn_done);

        anotherToolButton.setOnClickListener(this);
        useThisToolButton.setOnClickListener(this);
        logThisButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        // If there were no arguments, textToShow is null and the text view stays empty.
        messageText.setText(textToShow);
        promptIfNeeded();

        // Ids of 100 and above are logged under the custom-tool label plus the name from
        // PlanCatalog. Lower ids use the record's own name.
        if (tool.getId() >= Constants.ID_OFFSET) {
            // The analytics name is the localized custom-tool label, a space, and the catalog name
            // looked up by id.
            AnalyticsEvents.logToolUsed(getActivity(), getActivity().getApplication(), tool.getId(), getString(R.string.custom_tool) + " " + PlanCatalog.getCustomToolName(tool.getId()), oldAnger, curAnger);
        } else {
            AnalyticsEvents.logToolUsed(getActivity(), getActivity().getApplication(), tool.getId(), tool.getName(), oldAnger, curAnger);
        }
        return contentView;
    }
}
