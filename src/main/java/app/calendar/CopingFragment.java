/*
 * Shows the after-coping step of a log entry by reusing the anger meter layout: the same date,
 * trigger, level readout, SeekBar and minus and plus buttons, but the value is read and written as
 * the coping level on the hosting AngerLogController. onCreate casts the host activity to that
 * controller. onCreateView fills the header, restores any saved coping level and relabels the
 * layout as step 6; later changes go through setCopingLevel and then updateMeter. While resumed,
 * an ACTION_NEXT broadcast makes the controller record the coping level as saved. The info view
 * opens Act_content with the same help file as the anger meter.
 */
package app.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_content;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import vainstrum.Components.ImageViewTracking;

import analytics.Analytics2;
import base.BaseFragment;
import controller.AngerLogController;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;

public class CopingFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    /**
     * Step indicator in the shared layout, set to step 6 in onCreateView.
     */
    private RoundCornerProgressBar progressBar;

    private TextView dateText;
    private TextView triggerText;
    private TextView labelText;
    /**
     * Heading in the shared layout whose text onCreateView replaces with the coping question.
     */
    private TextView didGetText;

    private ImageView minusButton;
    private ImageView plusButton;
    /**
     * The help button, an ImageView subclass that also takes a tracking id.
     */
    private ImageViewTracking infoView;

    private SeekBar seekBar;

    private AngerLogController controller;

    /**
     * A new receiver is built on each onResume and unregistered in onPause, so ACTION_NEXT is only
     * handled while resumed.
     */
    private BroadcastReceiver receiver;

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
                    // Tells the host that the coping level step is done.
                    controller.onCopingLevelSaved();
                }
            }
        };

        try {
            // From Tiramisu on, RECEIVER_NOT_EXPORTED keeps other apps from delivering
            // ACTION_NEXT.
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
     * Reads the coping level from the controller rather than from the SeekBar; levels of 9 and
     * above are bold, and -1 shows a blank placeholder with the "no meter yet" text.
     */
    public void updateMeter() {

        if (controller.getCopingLevel() > 8) {
            labelText.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            labelText.setTypeface(Typeface.DEFAULT);
        }

        String levelDesc = getString(R.string.anger_meter_level) + " " + Integer.toString(controller.getCopingLevel());
        if (controller.getCopingLevel() == -1) {
            labelText.setText("_ _");
            labelText.setContentDescription(getString(R.string.no_meter_yet));
        } else {
            labelText.setText(Integer.toString(controller.getCopingLevel()));
            labelText.setContentDescription(levelDesc);
        }

        // The description reuses the anger meter level wording and is announced on each change.
        seekBar.setContentDescription(levelDesc);
        seekBar.announceForAccessibility(levelDesc);
        
        // Every call marks a selection as made, including the restore call in onCreateView.
        controller.setHasSelection(true);
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == minusButton.getId()) {
            // SeekBar clamps progress to its range, so minus at 0 stays 0. A real change calls
            // onProgressChanged, which sets, logs and updates the coping level, so only a kept
            // value is set, logged and updated here.
            int before = seekBar.getProgress();
            seekBar.setProgress(before - 1);
            seekBar.invalidate();
            if (seekBar.getProgress() != before) {
                return;
            }
            controller.setCopingLevel(seekBar.getProgress());

            Analytics2.logEvent(getString(R.string.anger_meter), Integer.toString(seekBar.getProgress()));
            updateMeter();
        }
        // Same clamping as minus: at the top of the range the progress stays, so the kept value is
        // set, logged and shown here; otherwise onProgressChanged does it.
        if (view.getId() == plusButton.getId()) {
            int before = seekBar.getProgress();
            seekBar.setProgress(before + 1);
            seekBar.invalidate();
            if (seekBar.getProgress() != before) {
                return;
            }
            controller.setCopingLevel(seekBar.getProgress());

            Analytics2.logEvent(getString(R.string.anger_meter), Integer.toString(seekBar.getProgress()));
            updateMeter();
        }
        // Opens the same help content as the anger meter, passing the title and file as extras.
        if (view.getId() == infoView.getId()) {
            Intent i = new Intent(getActivity(), Act_content.class);
            i.putExtra("title", getString(R.string.anger_meter));
            i.putExtra("file", Constants.HOW_ANGRY_CONTENT_FILE);
            startActivity(i);
        }
    }

    /**
     * Handles drags and the buttons' setProgress calls alike; it logs under the anger meter event
     * name, stores the coping level and refreshes the readout.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Analytics2.logEvent(getString(R.string.anger_meter), Integer.toString(progress));
        controller.setCopingLevel(progress);
        seekBar.invalidate();
        updateMeter();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }


    // Fragment implementation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host activity must implement AngerLogController or the cast below fails;
        // onCreateView relies on the controller set here.
        super.onCreate(savedInstanceState);

        //locate outer Fragment Activity
        controller = (AngerLogController) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.frag_cal_how_angry, container, false);

        // Get the UI elements
        progressBar = rootView.findViewById(R.id.cal_how_angry_pbar);
        dateText = rootView.findViewById(R.id.cal_how_angry_txt_date);
        triggerText = rootView.findViewById(R.id.cal_how_angry_txt_trigger);
        labelText = rootView.findViewById(R.id.cal_how_angry_txt_label);
        // Only this step looks up the heading, so it can swap in the coping question.
        didGetText = rootView.findViewById(R.id.cal_how_angry_txt_ho_angry_did_get);

        minusButton = rootView.findViewById(R.id.cal_how_angry_btn_minus);
        plusButton = rootView.findViewById(R.id.cal_how_angry_btn_plus);
        infoView = rootView.findViewById(R.id.cal_how_angry_img_info);
        seekBar = rootView.findViewById(R.id.cal_how_angry_seekbar);

        // Set the content on the text items
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
        Calendar date = Calendar.getInstance();
        // The entry date comes from the controller in epoch milliseconds and is shown in the
        // locale's full style, capitalized.
        date.setTimeInMillis(controller.getDateMillis());
        dateText.setText(AppUtils.capitalize(dateFormat.format(date.getTime())));
        triggerText.setText(controller.getTrigger().getName());

        // -1 indicates no anger level 
        if (controller.getCopingLevel() != -1) {
            // The coping level is restored before the listener is attached, so this setProgress
            // does not log or store it again.
            seekBar.setProgress(controller.getCopingLevel());
            updateMeter();
            // The tracking id is set only when a coping level already exists.
            infoView.setTrackingId("2422");
            controller.setHasSelection(true);
        } else {
            // With no coping level yet, no selection is marked and the SeekBar keeps its layout
            // default.
            controller.setHasSelection(false);
        }

        // Reuse the layout for the coping step
        progressBar.setProgress(6.0F);
        // The step bar gets the step 6 value and description, so the reused layout reads as the
        // coping step.
        progressBar.setContentDescription(getString(R.string.create_log_step_6));
        // Replaces the anger question in the shared layout with the coping question.
        didGetText.setText(R.string.how_did_coping_work);

        // Attach event listener(s)
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        infoView.setOnClickListener(this);
        // Listeners are attached last so that the restore above stays silent.
        seekBar.setOnSeekBarChangeListener(this);

        return rootView;
    }
}
