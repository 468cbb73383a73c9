package app.anger.ui;

import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import analytics.Analytics2;
import app.model.Record;
import base.BaseFragment;
import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tool_flow;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.ToolFlowRouter;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;

import java.io.File;
import java.io.IOException;

/**
 * Plays one tool's asset audio with play and pause. It offers to mark the tool as a favorite and
 * hands off to the anger meter when done.
 */
public class AmbientSoundFragment extends BaseFragment implements View.OnClickListener {

	private Record tool;
	private int angerPoints;
	private Act_tool_flow activity;

	private TextView titleText;
	private ImageView playPauseImage;
	private Button doneButton;
	private ImageView favoriteImage;

	private MediaPlayer mediaPlayer;
	/** Set in onPrepared; until then a tap neither starts nor pauses the player. */
	private boolean playerPrepared = false;

    /**
     * Utilize this factory method, instead of a public constructor, as it correctly sets up the
     * arguments bundle.
     *
     * @param tool The tool whose sound is played.
     * @param angerPoints Anger rating passed on when the tool is done.
     * @return A new {@link app.anger.ui.AmbientSoundFragment}.
     */
    public static AmbientSoundFragment newInstance(Record tool, int angerPoints)
    {
        // Create a new fragment instance.
        AmbientSoundFragment f = new AmbientSoundFragment();

        // Configure any arguments.
        Bundle args = new Bundle();
        args.putSerializable("tool", tool);
        args.putInt("anger_points", angerPoints);
        f.setArguments(args);

        return f;
    }

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Requires startPlayer to have created mediaPlayer. Playback starts later, in onPrepared, once
	 * the asynchronous prepare completes.
	 */
	public void prepareAudio()
	{
		// The descriptor is closed when the try ends, on success or failure; the player keeps its
		// own copy.
		try (AssetFileDescriptor assetDescriptor = PlanCatalog.openAssetFd(
					getActivity(), Constants.AUDIO_FOLDER + File.separator + tool.getNote()))
		{
			if(mediaPlayer.isPlaying()) 
			{
				mediaPlayer.stop();
			}
			// reset returns the player to the idle state, the only state in which setDataSource is
			// accepted.
			mediaPlayer.reset();
			// The offset and length select this asset's bytes within the descriptor.
			mediaPlayer.setDataSource(assetDescriptor.getFileDescriptor(), assetDescriptor.getStartOffset(), assetDescriptor.getLength());
			mediaPlayer.prepareAsync();
		}
		catch (IOException e) 
		{
			// On failure nothing is prepared, so onPrepared never fires.
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new player on every call; onClick calls it only while mediaPlayer is null. The
	 * listeners are attached before prepareAudio so the prepare callback is never missed.
	 */
	public void startPlayer()
	{
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				
				Toast.makeText(getActivity(), R.string.this_file_cant_be_played, Toast.LENGTH_LONG).show();
				// Returning false makes MediaPlayer call the completion listener next, which
				// resets the button to play.
				return false;
			}
		});

		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {

				playPauseImage.setImageResource(R.drawable.play);
				AppUtils.setButtonDescription(getActivity(), playPauseImage, getString(R.string.play_audio));
				playPauseImage.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
			}
		});

		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {

				playPauseImage.setImageResource(R.drawable.pause);
				AppUtils.setButtonDescription(getActivity(), playPauseImage, getString(R.string.pause_audio));
				playPauseImage.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);

				// Playback starts only here, after preparation.
				player.start();
				playerPrepared = true;
			}
		});

		prepareAudio();
	}

	/**
	 * Does nothing when no player exists or it is not playing. The button is reset only when a
	 * pause actually happens.
	 */
	public void pausePlayer() {

		if(mediaPlayer != null && mediaPlayer.isPlaying())
		{
			mediaPlayer.pause();	
			playPauseImage.setImageResource(R.drawable.play);
			playPauseImage.setContentDescription(getString(R.string.play_audio));
		}
	}

	@Override
	public void onClick(View v) {

		if(v.getId() == playPauseImage.getId() && (mediaPlayer == null || playerPrepared))
		{
			if(mediaPlayer != null)
			{
				if(mediaPlayer.isPlaying()){
					mediaPlayer.pause();
					playPauseImage.setImageResource(R.drawable.play);
					AppUtils.setButtonDescription(getActivity(), playPauseImage, getString(R.string.play_audio));
					playPauseImage.announceForAccessibility(getString(R.string.play_audio));
					Analytics2.logAction(getString(R.string.pause_audio));
				}
				else
				{    

					mediaPlayer.start();

					playPauseImage.setImageResource(R.drawable.pause);
					AppUtils.setButtonDescription(getActivity(), playPauseImage, getString(R.string.pause_audio));
					playPauseImage.announceForAccessibility(getString(R.string.pause_audio));
					Analytics2.logAction(getString(R.string.play_audio));
				}   
			}
			else
			{
				startPlayer();

				playPauseImage.setImageResource(R.drawable.pause);
				AppUtils.setButtonDescription(getActivity(), playPauseImage, getString(R.string.pause_audio));
				playPauseImage.announceForAccessibility(getString(R.string.pause_audio));
				Analytics2.logAction(getString(R.string.play_audio));
			}
		}

		if(v.getId() == doneButton.getId())
		{
			// Pauses rather than releases; the player is released in onDestroy.
			pausePlayer();

			ToolFlowRouter.showAngerMeterTool(activity, tool, angerPoints, activity.isUseItNow());
		}
		
		if(v.getId() == favoriteImage.getId()){

			// Only tools without the flag reach the dialog. For flagged tools the button is hidden
			// in onCreateView.
			if(!PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId())){

				DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener(){
					
						@Override
						public void onDismiss(DialogInterface dialog) {

							// The flag is read again on dismiss because the dialog may or may not
							// have set it. The button shows the result either way.
							if(PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId())){
								
								Analytics2.logToggle(getString(R.string.favorite), true, false);
								favoriteImage.setImageResource(R.drawable.img_favorite_on);
								favoriteImage.setContentDescription(getString(R.string.tool_favorite));
								favoriteImage.announceForAccessibility(getString(R.string.tool_favorite));
							}
							else {

								Analytics2.logToggle(getString(R.string.favorite), false, false);
								favoriteImage.setImageResource(R.drawable.img_favorite_off);
								favoriteImage.setContentDescription(getString(R.string.tool_not_favorite));
								favoriteImage.announceForAccessibility(getString(R.string.tool_not_favorite));
							}
						}
					};
				PlanCatalog.showReplaceFavoriteDialog(getActivity(), tool.getName(), tool.getId(), dismissListener);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The cast that follows requires getActivity() to return an Act_tool_flow, or it throws
		// ClassCastException.
		super.onCreate(savedInstanceState);

		// Typecast the Activity backing this fragment.
		activity = (Act_tool_flow)getActivity();

		// Obtain any passed arguments.
		if(getArguments() != null) {

			// tool must be supplied, since onCreateView reads its title and id without a null check.
			// angerPoints falls back to 0 when missing.
			tool = (Record) getArguments().getSerializable("tool");
			angerPoints = getArguments().getInt("anger_points");
		}
	}

	@Override
	public View onCreateView(
		LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState)
	{
		// Inflate the view for display (used to find any desired UI objects within it).
		View rootView = inflater.inflate(R.layout.frag_tool_ambient_sound, container, false);

		// Find views by id that are to be bound to data.
		titleText = rootView.findViewById(R.id.ambient_sound_txt_title);
		playPauseImage = rootView.findViewById(R.id.ambient_sound_img_play_pause);
		favoriteImage = rootView.findViewById(R.id.ambient_sound_img_fav);
		doneButton = rootView.findViewById(R.id.ambient_sound_btn_done);

		playPauseImage.setOnClickListener(this);
		favoriteImage.setOnClickListener(this);
		doneButton.setOnClickListener(this);

		titleText.setText(tool.getName());

		// If the tool is already a favorite, remove the favorite button and center the done button.
		if(PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId())){
			
			favoriteImage.setVisibility(View.GONE);
			((RelativeLayout.LayoutParams) doneButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			((RelativeLayout.LayoutParams) doneButton.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
		}
		else {

			favoriteImage.setImageResource(R.drawable.img_favorite_off);
			favoriteImage.setContentDescription(getString(R.string.favorite_tool));
		}

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		if(mediaPlayer != null)
		{
			if(mediaPlayer.isPlaying())
				mediaPlayer.stop();

			// release frees the player's native resources; the player must not be used afterwards.
			mediaPlayer.release();
		}

		super.onDestroy();
	}
}
