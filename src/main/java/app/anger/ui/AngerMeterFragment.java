/*
 * Asks the user to rate their anger on a vertical seek bar, which they can drag or step with the
 * plus and minus buttons. The field level holds the rating, and -1 means none has been chosen yet.
 * While level is -1, Continue is disabled and the label shows a placeholder. oldDistress marks
 * which pass this is: -1 means this is the first rating, so Continue opens the tool at that level.
 * Any other value means a re-rating, so Continue pushes AngerChangedFragment with a message and
 * label built from the old and new levels. Every level change is logged to Analytics2 and
 * announced for accessibility through updateMeter.
 */
package app.anger.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import analytics.Analytics2;
import app.model.Record;
import base.BaseFragment;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tool_flow;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.ToolFlowRouter;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.CC.VerticalSeekBar;
import gov.va.mobilehealth.ncptsd.aims.R;

public class AngerMeterFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private VerticalSeekBar meterSeekBar;
    private TextView messageText, levelText;
    private ImageView bottomImage, plusButton, minusButton;
    private Button continueButton;
    /**
     * -1 means no rating yet. It changes only through onCreate, the plus and minus buttons, and
     * onProgressChanged.
     */
    private int level = -1;
    private Record tool;
    /**
     * -1 means there is no earlier rating, and that choice decides both the prompt text and where
     * Continue leads.
     */
    private int oldDistress;
    private boolean useItNow;
    private Act_tool_flow toolFlowActivity;

    public static AngerMeterFragment newInstance(Record tool, int oldDistress, boolean useItNow) {
        AngerMeterFragment angerMeterFragment = new AngerMeterFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("tool", tool);
        bundle.putInt("old_distress", oldDistress);
        bundle.putBoolean("use_it_now", useItNow);
        angerMeterFragment.setArguments(bundle);
        return angerMeterFragment;
    }

    @Override
    public void onResume() {
        // Any exception here, including one from a messageText that is not bound yet, is printed
        // and ignored, so super.onResume() still runs.
        try {
            // The same prompt is also set in onCreateView; here it is set again on every resume.
            if (oldDistress == -1) {
                messageText.setText(R.string.how_angry_new);
            } else {
                messageText.setText(R.string.how_angry_with_old);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    public void updateMeter() {

        // Levels of 9 and above are shown bold: 8 is normal, 9 is bold.
        if (level > 8) {
            levelText.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            levelText.setTypeface(Typeface.DEFAULT);
        }
        // Built before the -1 check and used in both branches for the seek bar's description and
        // announcement.
        String levelDesc = getString(R.string.anger_meter_level) + " " + Integer.toString(level);

        if (level == -1) {
            levelText.setText("_ _");
            levelText.setContentDescription(getString(R.string.no_meter_yet));
            // Greyed and disabled until a level is chosen, so Continue cannot be used before a
            // rating exists.
            continueButton.setEnabled(false);
            continueButton.setTextColor(Color.GRAY);
        } else {
            levelText.setText(Integer.toString(level));
            levelText.setContentDescription(levelDesc);
            continueButton.setTextColor(Color.WHITE);
            continueButton.setEnabled(true);
        }
        meterSeekBar.setContentDescription(levelDesc);
        meterSeekBar.announceForAccessibility(levelDesc);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == continueButton.getId()) {


            // Continue is already disabled while level is -1, but this check still shows a toast
            // if the click arrives anyway.
            if (level != -1) {

                // On a first rating the flow goes into the tool. On a re-rating it shows the
                // result screen instead of the tool.
                if (oldDistress == -1) {
                    ToolFlowRouter.showTool(toolFlowActivity, tool, level);
                } else {
                    // The catalog builds the message and label from the new level first, then the
                    // old one. The new fragment receives oldDistress as the old level and level as
                    // the current one.
                    toolFlowActivity.addFragment(AngerChangedFragment.newInstance(PlanCatalog.buildAngerChangeMessage(getActivity(), level, oldDistress, tool.getName()), oldDistress, level, tool, useItNow), PlanCatalog.getAngerChangeLabel(getContext(), level, oldDistress));
                }
            } else {
                Toast.makeText(getActivity(), R.string.set_your_anger_with_the_anger_meter, Toast.LENGTH_LONG).show();

            }
        }

        if (v.getId() == minusButton.getId()) {
            // The level is read back from the bar rather than computed as progress minus 1, so it
            // always matches what the bar accepted.
            meterSeekBar.setProgress(meterSeekBar.getProgress() - 1);
            meterSeekBar.invalidate();
            level = meterSeekBar.getProgress();
            Analytics2.logLabelValue(getString(R.string.anger_meter), Integer.toString(level));
            updateMeter();
        }

        if (v.getId() == plusButton.getId()) {
            meterSeekBar.setProgress(meterSeekBar.getProgress() + 1);
            meterSeekBar.invalidate();
            level = meterSeekBar.getProgress();
            Analytics2.logLabelValue(getString(R.string.anger_meter), Integer.toString(level));
            updateMeter();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so programmatic changes set the level and are logged just like
        // drags.
        Analytics2.logLabelValue(getString(R.string.anger_meter), Integer.toString(progress));
        level = progress;
        seekBar.invalidate();
        updateMeter();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    // reads the arguments passed to newInstance
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cast here, so the fragment works only inside Act_tool_flow.
        toolFlowActivity = (Act_tool_flow) getActivity();

        if (getArguments() != null) {
            tool = (Record) getArguments().getSerializable("tool");
            oldDistress = getArguments().getInt("old_distress");
            useItNow = getArguments().getBoolean("use_it_now");
            // On a re-rating the meter starts at the previous value, so Continue is enabled
            // immediately.
            if (oldDistress != -1) {
                level = oldDistress;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.frag_anger_meter, null);
        messageText = contentView.findViewById(R.id.anger_meter_txt);
        meterSeekBar = contentView.findViewById(R.id.anger_meter_seekbar);
        bottomImage = contentView.findViewById(R.id.anger_meter_img_bottom);
        continueButton = contentView.findViewById(R.id.anger_meter_btn_continue);
        plusButton = contentView.findViewById(R.id.anger_meter_btn_plus);
        minusButton = contentView.findViewById(R.id.anger_meter_btn_minus);
        levelText = contentView.findViewById(R.id.anger_meter_txt_label);

        // The meter takes half the real screen height minus the toolbar: for a 1920 px screen and
        // a 168 px toolbar, that is 960 − 168 = 792 px.
        int meterHeight = AppUtils.getRealScreenHeight(getActivity()) / 2 - AppUtils.getToolbarHeight(getActivity());
        int markerOffset;
        // On tablets or in landscape the bottom image is raised by the small padding; otherwise by
        // the sum of three paddings. setY with the negative offset moves it up.
        if (AppUtils.isTablet(getActivity()) || AppUtils.isLandscape(getActivity())) {
            markerOffset = getResources().getDimensionPixelOffset(R.dimen.padding_small);
        } else {
            markerOffset = getResources().getDimensionPixelOffset(R.dimen.padding_large) + getResources().getDimensionPixelOffset(R.dimen.padding_x_small) + getResources().getDimensionPixelOffset(R.dimen.padding_xx_small);
        }
        meterSeekBar.setMinimumHeight(meterHeight);
        meterSeekBar.getLayoutParams().height = meterHeight;
        bottomImage.setY(-markerOffset);
        continueButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);

        if (level == -1) {
            // The listener is not attached until after this, so the starting position of 5 does
            // not set level. level stays -1 and Continue stays disabled even though the bar shows
            // 5.
            meterSeekBar.setProgress(5);
            continueButton.setEnabled(false);
        } else {
            meterSeekBar.setProgress(level);
            updateMeter();
            continueButton.setEnabled(true);
        }

        meterSeekBar.setOnSeekBarChangeListener(this);
        // Runs for both branches; when unrated it shows the "_ _" placeholder and the disabled
        // Continue state.
        updateMeter();
        try {
            if (oldDistress == -1) {
                messageText.setText(R.string.how_angry_new);
            } else {
                messageText.setText(R.string.how_angry_with_old);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contentView;
    }
}
