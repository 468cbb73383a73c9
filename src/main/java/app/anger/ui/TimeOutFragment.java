/*
 * Runs a minute-based countdown for a time-out tool: the user picks a duration from 1 to 60
 * minutes, then plays, pauses, stops and can flag the tool as a favorite, and Done hands the anger
 * points on to the next step of the flow. onCreate reads the tool and points from the arguments,
 * onCreateView binds the views and draws the idle state, and one onClick handler sends each tap to
 * the right action. The shared fields running, remainingMillis and minutes tie the click handler,
 * the picker callback and the CountDownTimer callbacks together. The running flag alone decides
 * whether timer callbacks change anything, so pausing or stopping only clears that flag rather
 * than cancelling the timer.
 */
package app.anger.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import analytics.Analytics2;
import app.model.Record;
import base.BaseFragment;
import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tool_flow;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.NumberPickerDialog;
import gov.va.mobilehealth.ncptsd.aims.CC.ToolFlowRouter;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;

import java.util.concurrent.TimeUnit;

/**
 * One click listener serves all five interactive views; onClick tells them apart by comparing the
 * tapped view's id with each bound view's id.
 */
public class TimeOutFragment extends BaseFragment implements View.OnClickListener {

    private Act_tool_flow flow;
    private Record tool;
    /**
     * Gate read by onTick and onFinish; while false, callbacks from a timer that is still counting
     * change nothing on screen.
     */
    private boolean running = false;
    private int minutes = 5;
    /**
     * Starts at the default five minutes, 300000 ms, and is kept between ticks so a paused
     * countdown resumes from where it stopped.
     */
    private long remainingMillis = TimeUnit.MINUTES.toMillis(minutes);
    /**
     * Set and cleared by the accessibility delegate, so spoken countdown updates happen only while
     * the timer layout holds accessibility focus.
     */
    private boolean announcing = false;
    /**
     * Null until the first play; startTimer replaces it each time, cancelling the previous one
     * first.
     */
    private CountDownTimer countDownTimer;

    private int angerPoints;

    private TextView timerText;
    private LinearLayout timerLayout;
    private ImageView playPauseImage;
    private ImageView stopImage;
    private ImageView favoriteImage;
    private Button doneButton;

    /**
     * The tool and points go into the argument bundle, which Android keeps when it recreates the
     * fragment; onCreate reads them back under the same keys.
     */
    public static TimeOutFragment newInstance(Record tool, int angerPoints) {
        TimeOutFragment timeOutFragment = new TimeOutFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("tool", tool);
        bundle.putInt("anger_points", angerPoints);
        timeOutFragment.setArguments(bundle);

        return timeOutFragment;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == timerLayout.getId()) {
            Analytics2.trackEvent(getActivity(), "3492");
            showTimePicker();
        }
        if (v.getId() == playPauseImage.getId()) {
            // Pausing leaves the timer object counting; with running false its ticks are ignored
            // and remainingMillis keeps the last tick's value for the next play.
            if (running) {
                playPauseImage.setImageResource(R.drawable.play);
                playPauseImage.setContentDescription(getString(R.string.play_timer));
                playPauseImage.announceForAccessibility(getString(R.string.play_timer));
                running = false;
                Analytics2.trackEvent(getActivity(), "3560");
            } else {
                playPauseImage.setImageResource(R.drawable.pause);
                playPauseImage.setContentDescription(getString(R.string.pause_timer));
                playPauseImage.announceForAccessibility(getString(R.string.pause_timer));
                running = true;
                // Starting also switches the stop button to its enabled look and description,
                // which stop and onFinish later undo.
                stopImage.setImageResource(R.drawable.stop_white);
                AppUtils.setBackgroundKeepPadding(stopImage, R.drawable.btn_blue_white_stroke);
                stopImage.setContentDescription(getString(R.string.stop_timer));
                startTimer();
                Analytics2.trackEvent(getActivity(), "3541");
            }
        }
        if (v.getId() == stopImage.getId()) {
            playPauseImage.setImageResource(R.drawable.play);
            playPauseImage.setContentDescription(getString(R.string.play_timer));
            stopImage.announceForAccessibility(getString(R.string.stopped_timer));
            stopImage.setImageResource(R.drawable.stop_gray);
            AppUtils.setBackgroundKeepPadding(stopImage, R.drawable.btn_blue_white_stroke_disabled);
            stopImage.setContentDescription(getString(R.string.stop_timer_disabled));
            running = false;
            // Stopping restores the full chosen duration instead of the paused remainder, so the
            // next play starts over.
            remainingMillis = TimeUnit.MINUTES.toMillis(minutes);
            // toMinutes truncates, so the text shows whole minutes only; for example 299000 ms
            // left displays as 4.
            timerText.setText("" + String.format("%01d", TimeUnit.MILLISECONDS.toMinutes(remainingMillis)));
            timerLayout.setContentDescription(PlanCatalog.formatRemainingTime(getActivity(), remainingMillis));
            Analytics2.trackEvent(getActivity(), "3592");
        }
        if (v.getId() == doneButton.getId()) {
            // The flow's use-it-now state goes along with the tool and points so the router can
            // choose the next screen.
            ToolFlowRouter.showAngerMeterTool(flow, tool, angerPoints, flow.isUseItNow());
        }
        if (v.getId() == favoriteImage.getId()) {
            // Taps do nothing once the tool is already flagged; otherwise a dialog lets the user
            // decide, and the result is read back from the catalog when it closes.
            if (!PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId())) {
                DialogInterface.OnDismissListener dialogListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The dialog's outcome is not passed in, so the flag is checked again
                        // after dismissal to pick the on or off icon and the matching analytics
                        // value.
                        if (PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId())) {
                            Analytics2.trackToggle(getString(R.string.favorite), true, false);
                            favoriteImage.setImageResource(R.drawable.img_favorite_on);
                            favoriteImage.setContentDescription(getString(R.string.tool_favorite));
                            favoriteImage.announceForAccessibility(getString(R.string.tool_favorite));
                        } else {
                            Analytics2.trackToggle(getString(R.string.favorite), false, false);
                            favoriteImage.setImageResource(R.drawable.img_favorite_off);
                            favoriteImage.setContentDescription(getString(R.string.tool_not_favorite));
                            favoriteImage.announceForAccessibility(getString(R.string.tool_not_favorite));
                        }
                    }
                };
                PlanCatalog.showReplaceFavoriteDialog(getActivity(), tool.getName(), tool.getId(), dialogListener);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hosting activity must be an Act_tool_flow, or this cast throws a ClassCastException.
        flow = (Act_tool_flow)getActivity();

        // The fragment must be built through newInstance; without arguments tool stays null, and
        // onCreateView dereferences it.
        if (getArguments() != null) {
            tool = (Record)getArguments().getSerializable("tool");
            angerPoints = getArguments().getInt("anger_points");
        }
    }

    public void showTimePicker() {
        final NumberPickerDialog dialog = new NumberPickerDialog(getActivity());
        // The picker opens on the current duration and limits choices to 1 through 60 minutes.
        dialog.showRangePicker(minutes, 1, 60, new NumberPickerDialog.OnValueSelectedListener() {
            @Override
            public void onValueSelected(int value) {
                // Choosing a value cancels any countdown and resets to the new full duration, so
                // the timer is left idle and the user must press play again.
                minutes = value;
                running = false;
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                remainingMillis = TimeUnit.MINUTES.toMillis(minutes);
                timerText.setText("" + String.format("%01d", TimeUnit.MILLISECONDS.toMinutes(remainingMillis)));
                playPauseImage.setImageResource(R.drawable.play);
                playPauseImage.setContentDescription(getString(R.string.play_timer));
                timerLayout.setContentDescription(PlanCatalog.formatRemainingTime(getActivity(), remainingMillis));
            }
        });
        
        // Both closing paths move focus back to the timer layout, so screen-reader users land on
        // the control they just used.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                PlanCatalog.focusViewDelayed(timerLayout);
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        PlanCatalog.focusViewDelayed(timerLayout);
                    }
                });

        dialog.show();
    }

    /**
     * Restarts counting from remainingMillis, which is the full duration after a stop or reset and
     * the leftover time after a pause.
     */
    public void startTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        running = true;

        // Ticks every 1000 ms; each tick updates the visible minutes and the spoken description
        // from the time left.
        countDownTimer = new CountDownTimer(remainingMillis, 1000) {
            public void onTick(long millisUntilFinished) {
                if (running) {
                    // Saving each tick's value is what lets pause and play resume; without it play
                    // would restart from the last saved figure.
                    remainingMillis = millisUntilFinished;
                    timerText.setText("" + String.format("%01d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                    String text = PlanCatalog.formatRemainingTime(getActivity(), remainingMillis);
                    timerLayout.setContentDescription(text);

                    //announce while the timer layout has accessibility focus
                    if (announcing && PlanCatalog.isWholeTenSeconds(remainingMillis)) {
                        timerLayout.announceForAccessibility(text);
                    }
                }
            }
            public void onFinish() {
                // Runs only if the countdown was not paused or stopped. It rings, then stops and
                // resets to the full duration so the next play starts over.
                if (running) {
                    // Only a countdown that reached zero while running plays the sound; a paused
                    // or stopped timer's finish is ignored by the running check.
                    PlanCatalog.playSoundAsset(getActivity());
                    running = false;
                    stopImage.setImageResource(R.drawable.stop_gray);
                    AppUtils.setBackgroundKeepPadding(stopImage, R.drawable.btn_blue_white_stroke_disabled);
                    stopImage.setContentDescription(getString(R.string.stop_timer_disabled));
                    remainingMillis = TimeUnit.MINUTES.toMillis(minutes);
                    playPauseImage.setImageResource(R.drawable.play);
                    playPauseImage.setContentDescription(getString(R.string.play_timer));
                    timerText.setText("" + String.format("%01d", TimeUnit.MILLISECONDS.toMinutes(remainingMillis)));
                    String text = PlanCatalog.formatRemainingTime(getActivity(), remainingMillis);
                    timerLayout.setContentDescription(text);
                }
            }
        }.start();
        // The play button shows pause once counting starts, matching the state set in the click
        // handler.
        playPauseImage.setImageResource(R.drawable.pause);
        playPauseImage.setContentDescription(getString(R.string.pause_timer));
        playPauseImage.announceForAccessibility(getString(R.string.pause_timer));
        running = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound here and used by every callback, so the timers and dialogs must not
        // touch them after onDestroyView.
        View view = inflater.inflate(R.layout.frag_tool_time_out, container, false);

        timerLayout = view.findViewById(R.id.time_out_timer_layout);
        timerText = view.findViewById(R.id.time_out_timer_txt_time);
        playPauseImage = view.findViewById(R.id.time_out_img_play_pause);
        stopImage = view.findViewById(R.id.time_out_img_stop);
        favoriteImage = view.findViewById(R.id.time_out_img_fav);
        doneButton = view.findViewById(R.id.time_out_btn_done);
        timerLayout.setOnClickListener(this);
        playPauseImage.setOnClickListener(this);
        stopImage.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        favoriteImage.setOnClickListener(this);

        // The delegate watches accessibility focus on the timer layout to switch the periodic
        // spoken updates on and off.
        timerLayout.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Reports the view's real enabled state to accessibility services.
                info.setEnabled(host.isEnabled());
            }
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                switch (eventType){
                    case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
                        announcing = true;
                        break;
                    case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED:
                        announcing = false;
                        break;
                }
                // The default send still runs after the flag update, so focus events reach
                // accessibility services as usual.
                super.sendAccessibilityEvent(host, eventType);
            }
        });

        //configure the time text
        timerText.setText("" + String.format("%01d", TimeUnit.MILLISECONDS.toMinutes(remainingMillis)));
        // Built from the current field values, so a recreated view shows whatever duration or
        // remainder the fragment still holds.
        String text = PlanCatalog.formatRemainingTime(getActivity(), remainingMillis);
        timerLayout.setContentDescription(text);
        // The stop button starts in its disabled look since nothing is counting yet.
        stopImage.setContentDescription(getString(R.string.stop_timer_disabled));
        AppUtils.setBackgroundKeepPadding(stopImage, R.drawable.btn_blue_white_stroke_disabled);

        // When the tool is already flagged the favorite control is hidden and Done is moved from
        // the right edge to the center.
        if (PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId())) {
            favoriteImage.setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams) doneButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ((RelativeLayout.LayoutParams) doneButton.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        else {
            favoriteImage.setImageResource(R.drawable.img_favorite_off);
            favoriteImage.setContentDescription(getString(R.string.favorite_tool));
        }

        return view;
    }

    @Override
    public void onDestroyView(){
        // Cancelling here keeps an active countdown from calling back into views that are being
        // torn down.
        if (countDownTimer != null){
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

}
