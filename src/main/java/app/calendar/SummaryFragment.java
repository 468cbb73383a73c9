/*
 * Shows the last step of a log entry as a read-only summary of what the hosting AngerLogController
 * holds: date, trigger, anger level, warning signs, coping tools and the level after coping, plus
 * a line comparing the two levels. onCreate casts the host activity to the controller.
 * onCreateView reads all the values from it, builds the comparison through updateSummary and then
 * calls onSummaryShown. While the fragment is resumed, an ACTION_NEXT broadcast runs saveLog,
 * which stores an AngerLog in AnswerStore, records the trigger as used, logs analytics and
 * finishes the activity with RESULT_OK.
 */
package app.calendar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.model.Badge;
import app.model.AngerLog;
import app.model.Track;

import gov.va.mobilehealth.ncptsd.aims.CC.AnalyticsEvents;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import base.BaseFragment;
import controller.AngerLogController;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;

public class SummaryFragment extends BaseFragment {
    private TextView resultText;
    private TextView dateText;
    private TextView whyText;
    private TextView howAngryText;
    private TextView warningText;
    private TextView copingText;
    private TextView afterCopingText;
    /**
     * A new receiver is built on each onResume and unregistered in onPause.
     */
    private BroadcastReceiver receiver;

    private AngerLogController controller;

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(receiver);
                
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        IntentFilter intentFilter = new IntentFilter(Constants.ACTION_NEXT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Constants.ACTION_NEXT)) {
                    // In this step, next saves the whole entry rather than handing off to the
                    // controller.
                    saveLog();
                }
            }
        };
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireContext().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                requireContext().registerReceiver(receiver, intentFilter);
            }
        } catch (IllegalArgumentException ex) {
            // Registration failure is ignored
        }
    }

    /**
     * Subtracts the coping level from the anger level: 7 then 3 gives 4 and the down text with 4
     * between its two strings, 3 then 5 gives -2 and the up text, and equal levels give 0 and the
     * stationary text.
     */
    public void updateSummary() {
        // Set the result text
        int difference = controller.getLevel() - controller.getCopingLevel();
        if (difference < 0) {
            resultText.setText(R.string.cal_summary_up);
        } else if (difference < 1) {
            resultText.setText(R.string.cal_summary_stationary);
        } else {
            StringBuilder resultBuilder = new StringBuilder(getString(R.string.cal_summary_down1)).append(" ").append(Integer.toString(difference)).append(" ").append(getString(R.string.cal_summary_down2));
            resultText.setText(resultBuilder);
        }
    }

    /**
     * Uses getActivity for the store, the toast and finish, so it must run while the fragment is
     * attached.
     */
    public void saveLog() {
        AnswerStore db = new AnswerStore(getActivity());

        // Collect the labels of the used coping tools
        ArrayList<String> usedCoping = new ArrayList<>();
        // Only tool labels go into the stored entry; the Badge objects themselves go to analytics
        // below.
        ArrayList<Badge> coping = controller.getSelectedTools();
        for (int i = 0; i < coping.size(); i++) {
            usedCoping.add(coping.get(i).getLabel());
        }

        AngerLog entry = new AngerLog(controller.getDateMillis(),
                controller.getTrigger().getName(),
                controller.getLevel(),
                controller.getWarningSigns(),
                usedCoping,
                controller.getCopingLevel());

        // Track that we logged this trigger
        if (!db.hasUsedTrigger(controller.getTrigger().getPriority())){
            // A trigger's priority is added only if hasUsedTrigger is false, so repeat logs of one
            // trigger do not add it twice.
            db.addUsedTrigger(controller.getTrigger().getPriority());
        }

        // Stash the object in the database and inform the user
        db.saveAngerLog(entry);
        Toast.makeText(getActivity(),R.string.anger_log_saved_succesfully,Toast.LENGTH_LONG).show();

        // Send analytics log
        AnalyticsEvents.logAngerLogEntry(getActivity(), controller.getDateMillis(), controller.getTrigger(), controller.getLevel(), controller.getWarningSigns(), controller.getSelectedTools(), controller.getCopingLevel());

        // RESULT_OK tells the caller the entry was saved, and finish ends the log flow; these come
        // last so that the save and the analytics run first.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }


    // Fragment implementation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host activity must implement AngerLogController or the cast below fails;
        // onCreateView and saveLog both read from it.
        super.onCreate(savedInstanceState);

        //locate outer Fragment Activity
        controller = (AngerLogController) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.frag_cal_summary, container, false);

        // Get the UI elements
        resultText = rootView.findViewById(R.id.cal_summary_result);
        dateText = rootView.findViewById(R.id.cal_summary_txt_date);
        whyText = rootView.findViewById(R.id.cal_summary_txt_why);
        howAngryText = rootView.findViewById(R.id.cal_summary_txt_how_angry_get);
        warningText = rootView.findViewById(R.id.cal_summary_txt_warning_signs);
        copingText = rootView.findViewById(R.id.cal_summary_txt_coping_tools);
        afterCopingText = rootView.findViewById(R.id.cal_summary_txt_anger_after_coping);

        // Format the date by the locale
        DateFormat df = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(controller.getDateMillis());
        // Unlike the meter steps, the summary date is not capitalized.
        dateText.setText(df.format(date.getTime()));

        // Get the other text elements
        whyText.setText(controller.getTrigger().getName());
        howAngryText.setText(Integer.toString(controller.getLevel()));
        
        StringBuilder warningSigns = new StringBuilder();
        ArrayList<Track> warnings = controller.getWarningSigns();
        for (int i = 0; i < warnings.size(); i++) {
            // Each title is followed by a newline, so the text ends with one; with no warning
            // signs it stays empty.
            warningSigns.append(warnings.get(i).getTitle() + "\n");
        }
        warningText.setText(warningSigns);
        
        StringBuilder usedTools = new StringBuilder();
        ArrayList<Badge> coping = controller.getSelectedTools();
        for (int i = 0; i < coping.size(); i++) {
            // Tool labels are joined the same way, one per line with a trailing newline.
            usedTools.append(coping.get(i).getLabel() + "\n");
        }
        
        copingText.setText(usedTools);
        afterCopingText.setText(Integer.toString(controller.getCopingLevel()));

        // Set the result text
        updateSummary();
                
        // Reset the state of the other items
        controller.onSummaryShown();

        // onSummaryShown has run only after every value above was read from the controller.
        return rootView;
    }
}
