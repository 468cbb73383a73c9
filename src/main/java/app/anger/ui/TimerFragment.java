package app.anger.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import analytics.Analytics2;
import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.NumberPickerDialog;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;

import java.util.concurrent.TimeUnit;

/**
 * Countdown screen for a whole number of minutes picked by the user. Pause and stop only clear the
 * running flag. The CountDownTimer keeps firing, but its callbacks do nothing until startTimer
 * cancels it and builds a new one from remainingMillis.
 */
public class TimerFragment extends Fragment implements View.OnClickListener{

	private int typeId;
	private String introText;

	private RelativeLayout rootLayout;
	private LinearLayout timerLayout;
	private TextView timeText;
	private ImageView playPauseImage;
	private ImageView stopImage;
	private ImageView backgroundImage;

	private boolean running = false;
	private int minutes = 5;
	/**
	 * Starts at the default 5 minutes, which is 300000 ms. It is reset to the full length after a
	 * stop, a finish or a new pick.
	 */
	private long remainingMillis = TimeUnit.MINUTES.toMillis(minutes);
	private CountDownTimer countDownTimer;
	private boolean announcing = false;

    /**
     * Utilize this factory method, instead of a public constructor, as it correctly sets up the
     * arguments bundle.
     *
     * @param typeId Identifier of the tool, used to pick the background image.
     * @param txtIntro Introductory text of the self guided tool.
     * @return A new {@link app.anger.ui.TimerFragment}.
     */
    public static TimerFragment newInstance(int typeId, String txtIntro)
    {
        // Create a new fragment instance.
        TimerFragment f = new TimerFragment();

        // Configure any arguments.
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreate.
        args.putString("txt_intro", txtIntro);
        args.putInt("id", typeId);
        f.setArguments(args);

        return f;
    }

	@Override
	public void onResume()
	{
		super.onResume();
	}

	public void showMinutePicker(){

		NumberPickerDialog npd = new NumberPickerDialog(getActivity());
		// Offers 1 to 60 minutes, so remainingMillis stays between 60000 and 3600000 ms.
		npd.showRangePicker(minutes, 1, 60, new NumberPickerDialog.OnValueSelectedListener() {
			
			@Override
			public void onValueSelected(int value) {
				minutes = value;
				// Picking a value abandons any run in progress and resets to the full length. The
				// stale timer is cancelled rather than left to tick.
				running = false;
				if(countDownTimer != null)
					countDownTimer.cancel();
				
				remainingMillis = TimeUnit.MINUTES.toMillis(minutes);
				//Initialize the stop watch display
				timeText.setText(""+String.format("%01d",TimeUnit.MILLISECONDS.toMinutes(remainingMillis)));
				playPauseImage.setImageResource(R.drawable.play);
				AppUtils.setButtonDescription(getActivity(), playPauseImage, getString(R.string.play_timer));
			}
		});
		
		npd.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Move focus back to the timer.
				PlanCatalog.focusViewDelayed(timerLayout);
			}
		});
		
		npd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Move focus back to the timer.
				PlanCatalog.focusViewDelayed(timerLayout);
			}
		});
		
		npd.show();
	}

	/**
	 * Initiates the countdown timer.
	 */
	public void startTimer() {

		// Cancelling first keeps only one timer alive, so a resume never runs two countdowns that
		// both write remainingMillis.
		if(countDownTimer != null)
			countDownTimer.cancel();

		running = true;
		// Counts down from what is left, not from the full length, which is how pause and resume
		// continue. A tick is requested once per second.
		countDownTimer = new CountDownTimer(remainingMillis, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				
				// Ticks after a pause or stop are ignored. Without this check the old timer would
				// overwrite remainingMillis and the display.
				if(running)
				{    
					// Saving each tick is what lets a later resume continue from this point.
					remainingMillis = millisUntilFinished;
					// toMinutes truncates, so 299000 ms left shows "4" and the whole last minute
					// shows "0".
					timeText.setText(""+String.format("%01d",TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

					String contentDescription = PlanCatalog.formatRemainingTime(getActivity(), remainingMillis);
					timerLayout.setContentDescription(contentDescription);

					// Announce the remaining time while the timer has accessibility focus.
					if(announcing && PlanCatalog.isWholeTenSeconds(remainingMillis)) {
						timerLayout.announceForAccessibility(contentDescription);
					}
				}               
			}

			@Override
			public void onFinish() {
				// A finish after a pause or stop is ignored, so no sound plays for an abandoned
				// run.
				if(running)
				{
					PlanCatalog.playSoundAsset(getActivity());
					// Stops and resets to the full length so the next play starts over.
					running = false;
					stopImage.setImageResource(R.drawable.stop_gray);
					AppUtils.setBackgroundKeepPadding(stopImage, R.drawable.btn_blue_white_stroke_disabled);
					AppUtils.setButtonDescription(getActivity(), stopImage, getString(R.string.stop_disabled));
					remainingMillis = TimeUnit.MINUTES.toMillis(minutes);
					playPauseImage.setImageResource(R.drawable.play);
					AppUtils.setButtonDescription(getActivity(), playPauseImage, getString(R.string.play_timer));
					timeText.setText(""+String.format("%01d",TimeUnit.MILLISECONDS.toMinutes(remainingMillis)));

					String contentDescription = PlanCatalog.formatRemainingTime(getActivity(), remainingMillis);
					timerLayout.setContentDescription(contentDescription);
				}

			}

		}.start();
		playPauseImage.setImageResource(R.drawable.pause);
		AppUtils.setButtonDescription(getActivity(), playPauseImage, getString(R.string.pause_timer));
		playPauseImage.announceForAccessibility(getString(R.string.pause_timer));
		running = true;
	}

	@Override
	public void onClick(View view) {

		if(view.getId() == timerLayout.getId())
		{
			// Log Analytics timer edit event.
			Analytics2.logEvent(getActivity(), "3412");

			showMinutePicker();
		}

		if(view.getId() == playPauseImage.getId())
		{
			if(running)
			{
				playPauseImage.setImageResource(R.drawable.play);
				AppUtils.setButtonDescription(getActivity(), playPauseImage, getString(R.string.play_timer));
				playPauseImage.announceForAccessibility(getString(R.string.play_timer));
				running = false;
				// Log Analytics Pause event.
				Analytics2.logEvent(getActivity(), "3449");
			}
			else
			{
				playPauseImage.setImageResource(R.drawable.pause);
				AppUtils.setButtonDescription(getActivity(), playPauseImage, getString(R.string.pause_timer));
				playPauseImage.announceForAccessibility(getString(R.string.pause_timer));
				running = true;

				stopImage.setImageResource(R.drawable.stop_white);
				AppUtils.setBackgroundKeepPadding(stopImage, R.drawable.btn_blue_white_stroke);
				AppUtils.setButtonDescription(getActivity(), stopImage, getString(R.string.stop));
				
				// startTimer resumes from remainingMillis, which holds the full length after a
				// stop, a pick or a finish.
				startTimer();
				
				// Log Analytics timer play event.
				Analytics2.logEvent(getActivity(), "3418");
			}
		}

		if(view.getId() == stopImage.getId())
		{
			// Stop acts only while running. While paused, a click on it changes nothing.
			if(running)
			{
				playPauseImage.setImageResource(R.drawable.play);
				AppUtils.setButtonDescription(getActivity(), playPauseImage, getString(R.string.play_timer));
				stopImage.announceForAccessibility(getString(R.string.stopped_timer));

				stopImage.setImageResource(R.drawable.stop_gray);
				AppUtils.setBackgroundKeepPadding(stopImage, R.drawable.btn_blue_white_stroke_disabled);
				AppUtils.setButtonDescription(getActivity(), stopImage, getString(R.string.stop_disabled));
				
				running = false;
				// Back to the full length. The old timer keeps ticking, but its callbacks are
				// ignored because running is now false.
				remainingMillis = TimeUnit.MINUTES.toMillis(minutes);
				timeText.setText(""+String.format("%01d",TimeUnit.MILLISECONDS.toMinutes(remainingMillis)));

				// Log Analytics timer stop event.
				Analytics2.logEvent(getActivity(), "3484");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Obtain any passed arguments.
		if(getArguments() != null) {

			introText = getArguments().getString("txt_intro");
			// Without arguments typeId stays 0, and the non-breathing background is used.
			typeId = getArguments().getInt("id");
		}
	}

	@Override
	public View onCreateView(
		LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState)
	{
		// Inflate the view for display (used to find any desired UI objects within it).
		View rootView = inflater.inflate(R.layout.frag_self_guided_db_mr, container, false);

		// Find views by id that are to be bound to data.
		rootLayout = rootView.findViewById(R.id.self_guided_layout);
		timerLayout = rootView.findViewById(R.id.self_guided_timer_layout);
		timeText = rootView.findViewById(R.id.self_guided_timer_txt_time);
		playPauseImage = rootView.findViewById(R.id.self_guided_img_play_pause);
		stopImage = rootView.findViewById(R.id.self_guided_img_stop);
		backgroundImage = rootView.findViewById(R.id.self_guided_img_bg);
		
		timerLayout.setOnClickListener(this);
		playPauseImage.setOnClickListener(this);
		stopImage.setOnClickListener(this);
		// Tracks accessibility focus on the timer so that remaining-time announcements are made
		// only while it is focused.
		timerLayout.setAccessibilityDelegate(new View.AccessibilityDelegate() {
			@Override
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {

				// Report whether or not the backing view is enabled.
				super.onInitializeAccessibilityNodeInfo(host, info);
				info.setEnabled(host.isEnabled());
			}

			@Override
			public void sendAccessibilityEvent(View host, int eventType) {

				switch(eventType) {
					// Set feature flag; start announcing the remaining time.
					case android.view.accessibility.AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED: {
						announcing = true;
						break;
					}
					// Unset feature flag.
					case android.view.accessibility.AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED: {
						announcing = false;
					}
				}
				super.sendAccessibilityEvent(host, eventType);
			}
		});

		//Initialize the stop watch display
		timeText.setText(""+String.format("%01d",TimeUnit.MILLISECONDS.toMinutes(remainingMillis)));
		// Sets the spoken description before the first tick, so a screen reader reads the starting
		// time.
		timerLayout.setContentDescription(PlanCatalog.formatRemainingTime(getActivity(), remainingMillis));
		
		// Tool 24 uses the breathing background.
		if(typeId==24)
			backgroundImage.setImageResource(R.drawable.bg_d_breath);
		else
			backgroundImage.setImageResource(R.drawable.bg_m_resc);

		// The stop button is disabled until the timer is playing.
		AppUtils.setButtonDescription(getActivity(), stopImage, getString(R.string.stop_disabled));

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		// Ensure that the timer does not keep running.
		if(countDownTimer != null)
			countDownTimer.cancel();

		super.onDestroy();
	}
}
