/*
 * Shows the anger-level step of a log entry: a date and trigger header, a level readout, and a
 * SeekBar with minus and plus buttons that all write the level into the hosting activity through
 * AngerLogController. onCreate casts the host activity to that controller, which holds all the
 * state this fragment shares. onCreateView reads the date, trigger and any saved level from it,
 * and later level changes go through setLevel and then updateMeter to refresh the readout and the
 * accessibility text. While the fragment is resumed, an ACTION_NEXT broadcast tells the controller
 * the level is saved. The info button opens Act_content with the meter help file.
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

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_content;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import analytics.Analytics2;
import base.BaseFragment;
import controller.AngerLogController;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;

public class AngerMeterFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private TextView dateText;
    private TextView triggerText;
    private TextView levelText;

    private ImageView minusButton;
    private ImageView plusButton;
    private ImageView infoButton;

    private SeekBar seekBar;

    /**
     * The hosting activity, set in onCreate; it holds the date, trigger and level that this
     * fragment reads and writes.
     */
    private AngerLogController controller;

    /**
     * A new receiver is built on each onResume and unregistered in onPause, so ACTION_NEXT is only
     * handled while the fragment is resumed.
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
                    // Hands control to the host to record that the level step is done; the
                    // fragment stores nothing itself here.
                    controller.onLevelSaved();
                }
            }
        };

        try {
            // From Tiramisu on, the flag overload is used. RECEIVER_NOT_EXPORTED keeps other apps
            // from delivering ACTION_NEXT here.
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
     * Refreshes the readout from the controller's level rather than from the SeekBar, so the unset
     * value -1 can be shown too.
     */
    public void updateMeter() {
        // Levels above 8, for example 9, are drawn bold; 8 and below use the default face.
        if (controller.getLevel() > 8) {
            levelText.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            levelText.setTypeface(Typeface.DEFAULT);
        }

        String levelDesc = getString(R.string.anger_meter_level) + " " + Integer.toString(controller.getLevel());
        // -1 means no level has been chosen yet, so the label shows a blank placeholder and the
        // spoken "no meter yet" text instead of a number.
        if (controller.getLevel() == -1) {
            levelText.setText("_ _");
            levelText.setContentDescription(getString(R.string.no_meter_yet));
        } else {
            levelText.setText(Integer.toString(controller.getLevel()));
            levelText.setContentDescription(levelDesc);
        }

        // The description is set on the SeekBar and also announced, so screen reader users hear
        // each change from a drag or a button.
        seekBar.setContentDescription(levelDesc);
        seekBar.announceForAccessibility(levelDesc);

        // Every call marks a selection as made, including the restore call in onCreateView.
        controller.setHasSelection(true);
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == minusButton.getId()) {
            // SeekBar clamps progress to its range, so reading it back gives the stored value. For
            // example, minus at 0 stays 0. When the value does change, setProgress calls
            // onProgressChanged, which sets, logs and updates the level, so only a kept value is
            // set, logged and updated here.
            int before = seekBar.getProgress();
            seekBar.setProgress(before - 1);
            seekBar.invalidate();
            if (seekBar.getProgress() != before) {
                return;
            }
            controller.setLevel(seekBar.getProgress());

            Analytics2.logEvent(getString(R.string.anger_meter), Integer.toString(seekBar.getProgress()));
            updateMeter();
        }
        // Same clamping as minus: at the top of the SeekBar's range the progress stays put, so the
        // kept value is set, logged and shown here; otherwise onProgressChanged does it.
        if (view.getId() == plusButton.getId()) {
            int before = seekBar.getProgress();
            seekBar.setProgress(before + 1);
            seekBar.invalidate();
            if (seekBar.getProgress() != before) {
                return;
            }
            controller.setLevel(seekBar.getProgress());

            Analytics2.logEvent(getString(R.string.anger_meter), Integer.toString(seekBar.getProgress()));
            updateMeter();
        }
        // Opens the meter help content, passing the title and content file as extras.
        if (view.getId() == infoButton.getId()) {
            Intent i = new Intent(getActivity(), Act_content.class);
            i.putExtra("title", getString(R.string.anger_meter));
            i.putExtra("file", Constants.HOW_ANGRY_CONTENT_FILE);
            startActivity(i);
        }
    }

    /**
     * Runs for drags and for the buttons' setProgress calls alike, since fromUser is not checked;
     * each call logs the new value, stores it in the controller and refreshes the readout.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Analytics2.logEvent(getString(R.string.anger_meter), Integer.toString(progress));
        controller.setLevel(progress);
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
        // The host activity must implement AngerLogController or the cast below fails; onCreate
        // runs before onCreateView, which needs the controller.
        super.onCreate(savedInstanceState);

        //locate outer Fragment Activity
        controller = (AngerLogController) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.frag_cal_how_angry, container, false);

        // Get the UI elements
        dateText = rootView.findViewById(R.id.cal_how_angry_txt_date);
        triggerText = rootView.findViewById(R.id.cal_how_angry_txt_trigger);
        levelText = rootView.findViewById(R.id.cal_how_angry_txt_label);

        minusButton = rootView.findViewById(R.id.cal_how_angry_btn_minus);
        plusButton = rootView.findViewById(R.id.cal_how_angry_btn_plus);
        infoButton = rootView.findViewById(R.id.cal_how_angry_img_info);
        seekBar = rootView.findViewById(R.id.cal_how_angry_seekbar);

        // Set the content on the text items
        DateFormat df = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
        Calendar date = Calendar.getInstance();
        // The entry date comes from the controller as epoch milliseconds and is shown in the
        // device locale's full date style, capitalized.
        date.setTimeInMillis(controller.getDateMillis());

        dateText.setText(AppUtils.capitalize(df.format(date.getTime())));
        triggerText.setText(controller.getTrigger().getName());

        // -1 indicates no anger level 
        if (controller.getLevel() != -1) {
            // The level is restored before the listener is attached below, so this setProgress
            // does not reach onProgressChanged and does not log or store the level again.
            seekBar.setProgress(controller.getLevel());
            updateMeter();

            controller.setHasSelection(true);
        } else {
            // With no level yet, no selection is marked and the SeekBar keeps its layout default.
            controller.setHasSelection(false);
        }

        // Attach event listener(s)
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        // Listeners are attached last so that the restore above stays silent.
        seekBar.setOnSeekBarChangeListener(this);

        return rootView;
    }
}
