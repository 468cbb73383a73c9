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
import gov.va.mobilehealth.ncptsd.aims.CC.ToolHelper;
import gov.va.mobilehealth.ncptsd.aims.CC.VerticalSeekBar;
import gov.va.mobilehealth.ncptsd.aims.R;

/**
 * A level or oldDistress of -1 means no rating has been given. An oldDistress of -1 marks a first
 * rating, not a re-rating.
 */
public class AngerMeterFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private VerticalSeekBar meterSeekBar;
    private TextView messageText, levelText;
    private ImageView bottomImage, plusButton, minusButton;
    private Button continueButton;
    /**
     * While level is -1 the continue button stays disabled and greyed.
     */
    private int level = -1;
    private Record tool;
    private int oldDistress;
    private boolean useItNow;
    private Act_tool_flow toolFlowActivity;

    public static AngerMeterFragment newInstance(Record tool, int oldDistress, boolean useItNow) {
        AngerMeterFragment angerMeterFragment = new AngerMeterFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("tool", tool);
        bundle.putInt("old_distress", oldDistress);
        bundle.putBoolean("use_it_now", useItNow);
        angerMeterFragment.D1(bundle);
        return angerMeterFragment;
    }

    @Override
    public void M0() {
        // Any exception here, including one from a messageText that is not bound yet, is printed
        // and ignored, so super.M0() still runs.
        try {
            if (oldDistress == -1) {
                messageText.setText(R.string.how_angry_new);
            } else {
                messageText.setText(R.string.how_angry_with_old);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.M0();
    }

    public void updateMeter() {

        // Levels 9 and above are shown in bold.
        if (level > 8) {
            levelText.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            levelText.setTypeface(Typeface.DEFAULT);
        }
        String levelDesc = S(R.string.anger_meter_level) + " " + Integer.toString(level);

        if (level == -1) {
            levelText.setText("_ _");
            levelText.setContentDescription(S(R.string.no_meter_yet));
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


            // A tap before any level is chosen only shows a toast.
            if (level != -1) {

                // A first rating goes straight to the tool chosen by score. A re-rating opens the
                // change screen, passing the old value and the new one.
                if (oldDistress == -1) {
                    ToolFlowRouter.showToolByScore(toolFlowActivity, tool, level);
                } else {
                    toolFlowActivity.addFragment(AngerChangedFragment.newInstance(ToolHelper.buildAngerChangeMessage(j(), level, oldDistress, tool.getName()), oldDistress, level, tool, useItNow), ToolHelper.getAngerChangeLabel(q(), level, oldDistress));
                }
            } else {
                Toast.makeText(j(), R.string.set_your_anger_with_the_anger_meter, Toast.LENGTH_LONG).show();

            }
        }

        if (v.getId() == minusButton.getId()) {
            // SeekBar.setProgress clamps to the bar's range, so level is read back from
            // getProgress rather than computed. Pressing minus at 0 leaves it at 0.
            meterSeekBar.setProgress(meterSeekBar.getProgress() - 1);
            meterSeekBar.invalidate();
            level = meterSeekBar.getProgress();
            Analytics2.logLabelValue(S(R.string.anger_meter), Integer.toString(level));
            updateMeter();
        }

        if (v.getId() == plusButton.getId()) {
            meterSeekBar.setProgress(meterSeekBar.getProgress() + 1);
            meterSeekBar.invalidate();
            level = meterSeekBar.getProgress();
            Analytics2.logLabelValue(S(R.string.anger_meter), Integer.toString(level));
            updateMeter();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Analytics2.logLabelValue(S(R.string.anger_meter), Integer.toString(progress));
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
    public void r0(Bundle savedInstanceState) {
        super.r0(savedInstanceState);
        toolFlowActivity = (Act_tool_flow) j();

        if (o() != null) {
            tool = (Record) o().getSerializable("tool");
            oldDistress = o().getInt("old_distress");
            useItNow = o().getBoolean("use_it_now");
            // A previous rating becomes the starting level, so continue is enabled as soon as the
            // view is built.
            if (oldDistress != -1) {
                level = oldDistress;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.r0(savedInstanceState);
        View contentView = inflater.inflate(R.layout.frag_anger_meter, null);
        messageText = contentView.findViewById(R.id.anger_meter_txt);
        meterSeekBar = contentView.findViewById(R.id.anger_meter_seekbar);
        bottomImage = contentView.findViewById(R.id.anger_meter_img_bottom);
        continueButton = contentView.findViewById(R.id.anger_meter_btn_continue);
        plusButton = contentView.findViewById(R.id.anger_meter_btn_plus);
        minusButton = contentView.findViewById(R.id.anger_meter_btn_minus);
        levelText = contentView.findViewById(R.id.anger_meter_txt_label);

        // The meter gets half the screen height minus the toolbar. For example, 1920 / 2 - 168 =
        // 792 px.
        int meterHeight = AppUtils.getScreenHeight(j()) / 2 - AppUtils.getToolbarHeight(j());
        int markerOffset;
        // Tablets and landscape lift the bottom image by one small padding. Otherwise the lift is
        // the sum of three paddings.
        if (AppUtils.isTablet(j()) || AppUtils.isLandscape(j())) {
            markerOffset = M().getDimensionPixelOffset(R.dimen.padding_small);
        } else {
            markerOffset = M().getDimensionPixelOffset(R.dimen.padding_large) + M().getDimensionPixelOffset(R.dimen.padding_x_small) + M().getDimensionPixelOffset(R.dimen.padding_xx_small);
        }
        meterSeekBar.setMinimumHeight(meterHeight);
        meterSeekBar.getLayoutParams().height = meterHeight;
        bottomImage.setY(-markerOffset);
        continueButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);

        if (level == -1) {
            meterSeekBar.setProgress(5);
            continueButton.setEnabled(false);
        } else {
            meterSeekBar.setProgress(level);
            updateMeter();
            continueButton.setEnabled(true);
        }

        meterSeekBar.setOnSeekBarChangeListener(this);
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
