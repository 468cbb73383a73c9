/*
 * Runs the thought-stopping tool screen inside Act_tool_flow: a countdown timer, one randomly
 * drawn thought text, and buttons to add a thought, favorite the tool and finish. onCreate reads
 * the tool record and anger points from the arguments. onCreateView wires the views, shows the
 * starting time, builds the text pool and draws a first text. onResume rebuilds the pool each time
 * the screen returns. Timer state lives in timerRunning, timerMinutes and remainingMillis, which
 * the click handler, the picker callback and the CountDownTimer callbacks all read and write; tick
 * and finish callbacks do nothing unless timerRunning is true.
 */
package app.anger.ui;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model.Message;
import app.model.Record;
import analytics.Analytics2;
import base.BaseFragment;

import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_ts_add_thought;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tool_flow;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.NumberPickerDialog;
import gov.va.mobilehealth.ncptsd.aims.CC.ToolFlowRouter;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThoughtStoppingFragment extends BaseFragment implements View.OnClickListener {

    private Button doneButton;
    private Button addThoughtButton;
    private LinearLayout timerLayout;
    private TextView timerText;
    private TextView randomText;
    private ImageView stopButton;
    private ImageView playPauseButton;
    private ImageView favoriteButton;
    private ImageView randomButton;
    private Record tool;
    /**
     * Not used on this screen except to be handed to the anger meter tool when Done is pressed.
     */
    private int angerPoints;

    private Act_tool_flow flowActivity;

    /**
     * Gate for the CountDownTimer callbacks; pause and stop clear only this flag and leave the
     * timer object running.
     */
    private boolean timerRunning = false;
    /**
     * Chosen duration in minutes, 1 to 60 through the picker, starting at 5.
     */
    private int timerMinutes = 5;
    /**
     * Time left in the current run; starts at 5 minutes, which is 300000 ms, and is restored to
     * the full duration on stop, finish or a new pick.
     */
    private long remainingMillis = TimeUnit.MINUTES.toMillis(timerMinutes);
    private ArrayList<Message> thoughts;
    /**
     * Stored thoughts from AnswerStore plus the asset texts; showRandomText draws from this list.
     */
    private ArrayList<Message> randomPool;
    private CountDownTimer countDownTimer;
    /**
     * True while the timer layout holds accessibility focus; set by the delegate in onCreateView
     * and used to decide spoken countdown updates.
     */
    private boolean accessibilityActive = false;

    /**
     * The keys "tool" and "anger_points" must match the ones read back in onCreate.
     */
    public static ThoughtStoppingFragment newInstance(Record tool, int angerPoints) {
        ThoughtStoppingFragment fragment = new ThoughtStoppingFragment();
        Bundle args = new Bundle();
        // This put only compiles because Record is Serializable; onCreate casts it back from the
        // bundle.
        args.putSerializable("tool", tool);
        args.putInt("anger_points", angerPoints);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the pool so that thoughts stored in AnswerStore since the last load, for
        // example after returning from the add-thought screen, join the random draw.
        loadTexts();
    }

    @Override
    public void onClick(View view) {
        // The checks are separate ifs rather than else-ifs, but each compares against a different
        // view's id, so one branch acts per click.
        if (view.getId() == timerLayout.getId()) {
            Analytics2.logEvent(getActivity(), "3621");
            showTimerPicker();
        }
        if (view.getId() == playPauseButton.getId()) {
            // Pausing does not cancel countDownTimer; the ticks still arrive but are ignored, so
            // remainingMillis stays at its last value and play resumes from there.
            if (timerRunning) {
                playPauseButton.setImageResource(R.drawable.play);
                playPauseButton.setContentDescription(getString(R.string.play_timer));
                playPauseButton.announceForAccessibility(getString(R.string.play_timer));
                timerRunning = false;
                Analytics2.logEvent(getActivity(), "3662");
            }
            else {
                playPauseButton.setImageResource(R.drawable.pause);
                playPauseButton.setContentDescription(getString(R.string.pause_timer));
                playPauseButton.announceForAccessibility(getString(R.string.pause_timer));
                timerRunning = true;
                // Starting a run turns the stop button on; stop and onFinish turn it back off.
                stopButton.setImageResource(R.drawable.stop_white);                                 // enable stop
                AppUtils.setBackgroundKeepPadding(stopButton,R.drawable.btn_blue_white_stroke);
                stopButton.setContentDescription(getString(R.string.stop_timer));
                startTimer();
                Analytics2.logEvent(getActivity(), "3661");
            }
        }
        // Stop also leaves countDownTimer running, but with timerRunning false its remaining ticks
        // and onFinish are no-ops, and remainingMillis goes back to the full duration so the next
        // play starts over.
        if (view.getId() == stopButton.getId()) {
            playPauseButton.setImageResource(R.drawable.play);
            playPauseButton.setContentDescription(getString(R.string.play_timer));
            stopButton.announceForAccessibility(getString(R.string.stopped_timer));
            stopButton.setImageResource(R.drawable.stop_gray);                                      // disable stop
            AppUtils.setBackgroundKeepPadding(stopButton,R.drawable.btn_blue_white_stroke_disabled);
            stopButton.setContentDescription(getString(R.string.stop_timer_disabled));
            timerRunning = false;
            remainingMillis = TimeUnit.MINUTES.toMillis(timerMinutes);
            // Only whole minutes are shown, truncated; 300000 ms shows 5.
            timerText.setText(""+String.format("%01d", TimeUnit.MILLISECONDS.toMinutes(remainingMillis)));
            timerLayout.setContentDescription(PlanCatalog.formatRemainingTime(getActivity(), remainingMillis));
            Analytics2.logEvent(getActivity(), "3673");
        }
        if(view.getId()==doneButton.getId()){
            // Leaves this tool for the anger meter, passing the same tool and anger points
            // received in the arguments.
            ToolFlowRouter.showAngerMeterTool(flowActivity,tool, angerPoints, flowActivity.isUseItNow());
        }
        if(view.getId()==randomButton.getId()){
            Analytics2.logEvent(getActivity(), "3688");
            showRandomText(true);
        }
        if(view.getId()==addThoughtButton.getId()){
            Analytics2.logEvent(getActivity(), "3705");
            Intent addIntent = new Intent(getActivity(), Act_ts_add_thought.class);
            // Only the asset texts are sent; stored thoughts are not part of this extra.
            addIntent.putExtra("texts_demo", thoughts);
            startActivity(addIntent);
        }
        if(view.getId()==favoriteButton.getId()){
            Application app = getActivity().getApplication();
            // Only acts when the tool is not flagged yet; when it already is, onCreateView hides
            // this button.
            if(!PlanCatalog.hasToolFlag(app, tool.getId())){
                // The dialog may or may not end up flagging the tool, so on dismiss the flag is
                // read again and the icon, description and announcement follow the actual result.
                DialogInterface.OnDismissListener handleDismiss = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if(PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId())){
                            Analytics2.logToggle(getString(R.string.favorite), true, false);
                            favoriteButton.setImageResource(R.drawable.img_favorite_on);
                            favoriteButton.setContentDescription(getString(R.string.tool_favorite));
                            favoriteButton.announceForAccessibility(getString(R.string.tool_favorite));
                        }
                        else {
                            Analytics2.logToggle(getString(R.string.favorite), false, false);
                            favoriteButton.setImageResource(R.drawable.img_favorite_off);
                            favoriteButton.setContentDescription(getString(R.string.tool_not_favorite));
                            favoriteButton.announceForAccessibility(getString(R.string.tool_not_favorite));
                        }
                    }
                };
                PlanCatalog.showReplaceFavoriteDialog(getActivity(), tool.getName(), tool.getId(), handleDismiss);
            }
        }
    }

    /**
     * Picks one entry at random, with equal chance for each, from randomPool. The pool must be
     * loaded and non-empty, since Random.nextInt(0) throws.
     */
    public void showRandomText(boolean animate){
        Random random = new Random();
        String text = randomPool.get(random.nextInt(randomPool.size())).getText();
        randomText.setText(text);
        randomText.announceForAccessibility(text);
        if(animate){
            // A full 0 to 360 degree spin of the shuffle button around its own centre over 250 ms;
            // the first text shown from onCreateView is not animated.
            final RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );
            rotateAnimation.setDuration(250);
            rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            randomButton.startAnimation(rotateAnimation);


        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be Act_tool_flow, or this cast throws; Done relies on it for routing and
        // isUseItNow.
        flowActivity = (Act_tool_flow) getActivity();

        // Without arguments tool stays null, and the later tool.getNote() and tool.getId() calls
        // fail, so the fragment has to be built through newInstance.
        if(getArguments()!=null){
            tool = (Record) getArguments().getSerializable("tool");
            angerPoints = getArguments().getInt("anger_points");
        }
    }

    public void loadTexts(){
        try {
            // The asset file name comes from the tool's note under TOOLS_DIR; it must hold a JSON
            // object whose "texts" key is an array of strings.
            JSONObject texts = new JSONObject(AppUtils.readAssetBytes(getActivity(), Constants.TOOLS_DIR + File.separator + tool.getNote()));
            JSONArray textsArray = texts.getJSONArray("texts");
            thoughts = new ArrayList<>();
            for (int i = 0; i < textsArray.length(); i++) {
                // Asset texts get -1 as their id.
                thoughts.add(new Message(-1, textsArray.getString(i)));
            }
            // The pool is recreated on every call, so repeated onResume calls do not pile up
            // duplicates.
            randomPool = new ArrayList<>();

            AnswerStore database = new AnswerStore(getActivity());
            randomPool.addAll(database.getThoughtStoppings());
            randomPool.addAll(thoughts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showTimerPicker() {
        NumberPickerDialog timerPicker = new NumberPickerDialog(getActivity());
        // Opens at the current duration and allows 1 to 60 minutes.
        timerPicker.showRangePicker(timerMinutes, 1, 60, new NumberPickerDialog.OnValueSelectedListener() {
            @Override
            public void onValueSelected(int value) {
                // A new pick stops any run, cancels the timer and resets the display; choosing 12
                // gives remainingMillis 720000 and shows 12.
                timerMinutes = value;
                timerRunning = false;
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                remainingMillis = TimeUnit.MINUTES.toMillis(timerMinutes);
                timerText.setText(""+String.format("%01d", TimeUnit.MILLISECONDS.toMinutes(remainingMillis)));
                playPauseButton.setImageResource(R.drawable.play);
                playPauseButton.setContentDescription(getString(R.string.play_timer));
                timerLayout.setContentDescription(PlanCatalog.formatRemainingTime(getActivity(), remainingMillis));
            }
        });
        timerPicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // After the dialog closes, by choice or by cancel, focus goes back to the timer
                // layout so screen readers resume there.
                PlanCatalog.focusViewDelayed(timerLayout);
            }
        });
        timerPicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                PlanCatalog.focusViewDelayed(timerLayout);
            }
        });
        timerPicker.show();
    }

    public void startTimer() {
        // Cancelling first keeps only one CountDownTimer writing to the display at a time.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        timerRunning = true;
        // Counts down from whatever is left, ticking each second; a run paused at 183000 ms
        // restarts from 183000 ms and shows 3.
        countDownTimer = new CountDownTimer(remainingMillis, 1000) {
            @Override
            public void onTick(long timeLeftInMilliseconds) {
                if (timerRunning) {
                    remainingMillis = timeLeftInMilliseconds;
                    timerText.setText(""+String.format("%01d", TimeUnit.MILLISECONDS.toMinutes(timeLeftInMilliseconds)));

                    String description = PlanCatalog.formatRemainingTime(getActivity(), remainingMillis);
                    timerLayout.setContentDescription(description);
                    // Spoken updates are limited to moments when the timer has accessibility focus
                    // and the remaining time passes PlanCatalog.isWholeTenSeconds, so a screen
                    // reader is not flooded every second.
                    if(accessibilityActive && PlanCatalog.isWholeTenSeconds(remainingMillis)){
                        timerLayout.announceForAccessibility(description);
                    }
                }
            }

            @Override
            public void onFinish() {
                // After finishing, the timer is stopped and the display returns to the full chosen
                // duration so that play starts a fresh run.
                if (timerRunning) {
                    // The finish sound plays only for a run still active at the end, not for one
                    // that was paused or stopped.
                    PlanCatalog.playSoundAsset(getActivity());
                    timerRunning = false;
                    stopButton.setImageResource(R.drawable.stop_gray);                                  // disable stop
                    AppUtils.setBackgroundKeepPadding(stopButton,R.drawable.btn_blue_white_stroke_disabled);
                    stopButton.setContentDescription(getString(R.string.stop_timer_disabled));
                    remainingMillis = TimeUnit.MINUTES.toMillis(timerMinutes);
                    playPauseButton.setImageResource(R.drawable.play);
                    playPauseButton.setContentDescription(getString(R.string.play_timer));
                    timerText.setText(""+String.format("%01d", TimeUnit.MILLISECONDS.toMinutes(remainingMillis)));
                    String description = PlanCatalog.formatRemainingTime(getActivity(), remainingMillis);
                    timerLayout.setContentDescription(description);
                }
            }
        };
        countDownTimer.start();
        // The pause icon and flag are set here as well as in onClick, so startTimer leaves the
        // controls consistent when called on its own.
        playPauseButton.setImageResource(R.drawable.pause);
        playPauseButton.setContentDescription(getString(R.string.pause_timer));
        playPauseButton.announceForAccessibility(getString(R.string.pause_timer));
        timerRunning = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_tool_thought_stopping, container, false);
        timerLayout = view.findViewById(R.id.thought_stopping_timer_layout);
        timerText = view.findViewById(R.id.thought_stopping_timer_txt_time);
        playPauseButton = view.findViewById(R.id.thought_stopping_img_play_pause);
        stopButton = view.findViewById(R.id.thought_stopping_img_stop);
        favoriteButton = view.findViewById(R.id.thought_stopping_img_fav);
        doneButton = view.findViewById(R.id.thought_stopping_btn_done);
        randomText = view.findViewById(R.id.thought_stopping_random_text);
        randomButton = view.findViewById(R.id.thought_stopping_img_btn_random_txt);
        addThoughtButton = view.findViewById(R.id.thought_stopping_btn_add_thought);

        // The fragment itself is the one click listener; onClick tells the views apart by id.
        timerLayout.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        randomButton.setOnClickListener(this);
        addThoughtButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);

        // track whether the timer holds accessibility focus
        timerLayout.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Reports the enabled state of the view to accessibility services.
                info.setEnabled(host.isEnabled());
            }

            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                // Only focus gained and focus cleared change the flag; every event is still passed
                // on to the default handling.
                switch(eventType){
                    case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
                        accessibilityActive = true;
                        break;
                    case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED:
                        accessibilityActive = false;
                        break;
                }
                super.sendAccessibilityEvent(host, eventType);
            }
        });

        timerText.setText(""+String.format("%01d", TimeUnit.MILLISECONDS.toMinutes(remainingMillis)));

        String description = PlanCatalog.formatRemainingTime(getActivity(), remainingMillis);
        timerLayout.setContentDescription(description);
        // The stop button starts in its disabled look until play is pressed.
        stopButton.setContentDescription(getString(R.string.stop_timer_disabled));
        AppUtils.setBackgroundKeepPadding(stopButton,R.drawable.btn_blue_white_stroke_disabled);

        // The pool must be built before showRandomText draws from it; onResume then rebuilds it
        // once more.
        loadTexts();
        showRandomText(false);

        Application application = getActivity().getApplication();
        // An already favorited tool hides the favorite button and moves Done from the right edge
        // to the centre.
        if(PlanCatalog.hasToolFlag(application, tool.getId())){
            favoriteButton.setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams) doneButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ((RelativeLayout.LayoutParams) doneButton.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        else{
            favoriteButton.setImageResource(R.drawable.img_favorite_off);
            favoriteButton.setContentDescription(getString(R.string.favorite_tool));
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Cancelling stops further tick and finish callbacks from reaching this fragment's views
        // after it is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}
