/*
 * Plays a user-chosen audio file for a custom tool, with play, pause, stop, seek and a live
 * elapsed and remaining time display. onCreate reads the tool and score from the arguments;
 * onCreateView binds and sizes the views, loads the tool's Note and calls loadTrack. loadTrack
 * fills the header, may read title, artist and album art, and builds a new MediaPlayer that
 * prepares asynchronously. onPrepared sets the seek bar range in seconds, starts a one-second
 * Handler loop and sets isPrepared, which play, stop and seeking wait for. Stop resets and calls
 * loadTrack again; Done pauses and routes onward; onDestroy releases the player and ends the loop.
 */
package app.tool.fragments;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;

import app.model.Note;
import app.model.Record;

import base.BaseFragment;

import analytics.Analytics2;

import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tool_flow;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.ToolFlowRouter;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;

import java.io.IOException;

/**
 * The fragment itself is the click listener for play/pause, stop and favorite, and onClick tells
 * them apart by view id.
 */
public class MusicToolFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    //UI
    private ImageView logoView;
    private TextView toolTitleView;
    private ImageView favoriteView;
    private Button doneButton;
    private ImageView musicImageView;
    private ImageView playPauseView;
    private ImageView stopView;
    private RelativeLayout seekBarLayout;
    private TextView passedTimeView;
    private TextView remainedTimeView;
    private AppCompatSeekBar seekBar;
    private TextView titleView;
    private TextView artistView;

    // Logic
    private Act_tool_flow activity;
    private Record tool;
    private Note toolMedia;
    /**
     * Replaced on every loadTrack call, with the old instance released first.
     */
    private MediaPlayer player;
    /**
     * Gates play, pause, stop, seeking and progress drawing. Set true only in onPrepared, and set
     * false on error or Stop.
     */
    private boolean isPrepared = false;
    private int angerPoints;

    /**
     * The Handler and Runnable are kept as fields so the loop can be removed when a new player is
     * prepared and in onDestroy.
     */
    private Handler progressHandler;
    private Runnable progressRunnable;

    public static MusicToolFragment newInstance(Record tool, int anger_points) {
        MusicToolFragment fragment = new MusicToolFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("tool", tool);
        bundle.putInt("anger_points", anger_points);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Runs from onCreateView and again after Stop, and needs toolMedia, tool and every view set.
     * It also refreshes the favorite icon each time, so a Stop redraws the header as well.
     */
    public void loadTrack() {
        try {
            PlanCatalog.loadToolIcon(getActivity(), toolMedia.getAttachment(), logoView);
            toolTitleView.setText(tool.getName());
            if (PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId())) {
                favoriteView.setImageResource(R.drawable.img_favorite_on);
                favoriteView.setContentDescription(getString(R.string.tool_favorite));
            } else {
                favoriteView.setImageResource(R.drawable.img_favorite_off);
                favoriteView.setContentDescription(getString(R.string.tool_not_favorite));
            }
            // The Note's title holds the audio URI, used both for metadata and for playback.
            Uri uri = Uri.parse(toolMedia.getTitle());
            String title = "";
            String artist = "";
            Bitmap bitmap =null;

            // Title, artist and art are read only when the Note's order value is 3; for any other
            // value those three views are hidden.
            if (toolMedia.getOrder() == 3) {
                MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
                try {
                    metaRetriver.setDataSource(getActivity(), uri);
                } catch (IllegalArgumentException e) {
                    // A file that can't be opened has no metadata; the player below tells the user.
                    e.printStackTrace();
                }
                // Looked up before the metadata so it can stand in for a missing title.
                String sourceName = PlanCatalog.getFileDisplayName(getActivity(), uri);

                // If no metadata, use filename as the title
                title = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                artist = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                // The retriever is released once both fields are read; album art comes from a
                // separate PlanCatalog call.
                metaRetriver.release();
                bitmap = PlanCatalog.loadAlbumArt(getActivity(), uri);
                // Title falls back from the metadata tag to the file's display name and then to
                // the no_title string, so a file without a title tag shows its display name.
                if (title == null) {
                    if(sourceName!=null)
                        title = sourceName;
                    else
                        title = getString(R.string.no_title);
                }

                if(artist==null)
                    artist = getString(R.string.no_artist);

                titleView.setText(title);
                artistView.setText(artist);

                // With no art the image view is hidden rather than left empty.
                if (bitmap != null) {
                    musicImageView.setImageBitmap(bitmap);
                }else{
                    musicImageView.setVisibility(View.GONE);
                }
            } else {
                musicImageView.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                artistView.setVisibility(View.GONE);
            }

            // Stop starts with its disabled look and description; onClick switches it on once
            // playback starts.
            AppUtils.setButtonDescription(getActivity(),stopView, getString(R.string.stop_disabled));
            AppUtils.setBackgroundKeepPadding(stopView, R.drawable.btn_blue_white_stroke_disabled);

            // Free the previous player before replacing it
            if (player != null)
                player.release();
            player = new MediaPlayer();
            // STREAM_MUSIC makes the media volume control apply to this playback.
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    // Clearing isPrepared makes play, stop, seeking and the progress loop ignore
                    // the broken player. Returning false makes MediaPlayer also call the
                    // completion listener, which resets the play icon.
                    Toast.makeText(getActivity(), R.string.this_file_cant_be_played, Toast.LENGTH_LONG).show();

                    isPrepared = false;
                    return false;
                }
            });
            // Only the play/pause button is reset at the end; the stop button keeps its enabled
            // look.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    playPauseView.setImageResource(R.drawable.play);
                    AppUtils.setButtonDescription(getActivity(), playPauseView, getString(R.string.play_audio));
                    playPauseView.announceForAccessibility(getString(R.string.play_audio));
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The range is in whole seconds: a 185,400 ms file gives a maximum of 185, the
                    // unit the progress loop and onProgressChanged also use.
                    seekBar.setMax(player.getDuration() / 1000);
                    startProgressUpdates();
                    isPrepared = true;
                }
            });
            if (player.isPlaying())
                player.stop();
            player.setDataSource(getActivity(), uri);
            // prepareAsync returns at once, so isPrepared stays false until onPrepared fires.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.this_file_cant_be_played, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Pause or play is chosen from the player's live isPlaying state, not from the icon.
        if (v.getId() == playPauseView.getId() && isPrepared) {      // Play/Pause
            if (player.isPlaying()) {
                player.pause();
                playPauseView.setImageResource(R.drawable.play);
                playPauseView.setContentDescription(getString(R.string.play_audio));
                playPauseView.announceForAccessibility(getString(R.string.play_audio));
                Analytics2.trackEvent(getActivity(), "3708"); // Pause
            } else {
                player.start();
                playPauseView.setImageResource(R.drawable.pause);
                playPauseView.setContentDescription(getString(R.string.pause_audio));
                playPauseView.announceForAccessibility(getString(R.string.pause_audio));

                // Starting playback gives Stop its enabled look and description.
                stopView.setImageResource(R.drawable.stop_white);
                AppUtils.setBackgroundKeepPadding(stopView, R.drawable.btn_blue_white_stroke);
                stopView.setContentDescription(getString(R.string.stop));

                Analytics2.trackEvent(getActivity(), "3707"); // Play
            }
        }
        // A stopped MediaPlayer must be prepared again before it can start, so Stop clears
        // isPrepared, resets the bar and calls loadTrack, which releases this player and prepares
        // a new one.
        if (v.getId() == stopView.getId() && isPrepared) {       // Stop
            player.stop();
            stopView.setImageResource(R.drawable.stop_gray);
            AppUtils.setBackgroundKeepPadding(stopView, R.drawable.btn_blue_white_stroke_disabled);
            stopView.setContentDescription(getString(R.string.stop_disabled));

            isPrepared = false;
            seekBar.setProgress(0);
            loadTrack();        // Re-prepare the track

            playPauseView.setImageResource(R.drawable.play);
            AppUtils.setButtonDescription(getActivity(), playPauseView, getString(R.string.play_audio));
            playPauseView.announceForAccessibility(getString(R.string.play_audio));
        }
        // Same favorite flow as the image tool: ignored when already flagged, otherwise a dialog
        // whose dismiss re-reads the flag.
        if (v.getId() == favoriteView.getId()) {       // Fav
            if (PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId()))
                return;

            DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId())) {
                        Analytics2.trackToggle(getString(R.string.favorite), true, false);
                        favoriteView.setImageResource(R.drawable.img_favorite_on);
                        favoriteView.setContentDescription(getString(R.string.tool_favorite));
                        favoriteView.announceForAccessibility(getString(R.string.tool_favorite));
                    } else {
                        Analytics2.trackToggle(getString(R.string.favorite), false, false);
                        favoriteView.setImageResource(R.drawable.img_favorite_off);
                        favoriteView.setContentDescription(getString(R.string.tool_not_favorite));
                        favoriteView.announceForAccessibility(getString(R.string.tool_not_favorite));
                    }
                }
            };

            PlanCatalog.showReplaceFavoriteDialog(getActivity(), getString(R.string.custom_tool) + " " + PlanCatalog.getCustomToolName(tool.getId()), tool.getId(), listener);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser keeps the loop's own setProgress calls from seeking; without it, at 12,700 ms
        // the loop's setProgress(12) would jump playback back to 12,000 ms every second.
        if (player != null && isPrepared && fromUser)
        {
            // Progress is in seconds, so it is scaled to milliseconds for seekTo.
            player.seekTo(progress * 1000);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar arg0) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar arg0) {
    }

    /**
     * Called from onPrepared, so each newly prepared player gets one loop.
     */
    public void startProgressUpdates(){
        // Stop the updates of a previously prepared player
        if ((progressHandler != null) && (progressRunnable != null)) {
            // Removing the old Runnable keeps two loops from updating the same views.
            progressHandler.removeCallbacks(progressRunnable);
        }
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // While not prepared the tick skips its updates but still reposts, so the loop
                // keeps going until its callbacks are removed.
                if (player != null&& isPrepared) {
                    try {
                        remainedTimeView.setText(PlanCatalog.formatCountdown(player.getDuration(), player.getCurrentPosition()));
                        remainedTimeView.setContentDescription(PlanCatalog.formatRemainingTimeSince(getActivity(), player.getDuration(), player.getCurrentPosition()));
                        passedTimeView.setText(PlanCatalog.formatElapsedTime(player.getCurrentPosition()));
                        passedTimeView.setContentDescription(PlanCatalog.formatDuration(getActivity(), player.getCurrentPosition()));
                        seekBar.setContentDescription(getString(R.string.time_seekbar) + " " + getString(R.string.position) + " " +  PlanCatalog.formatDuration(getActivity(), player.getCurrentPosition()));

                        // Integer division drops the fraction: 12,700 ms becomes 12.
                        int currentPosition = player.getCurrentPosition() / 1000; // In seconds
                        seekBar.setProgress(currentPosition);
                    } catch (Exception e) {

                    }
                }

                // Reposts itself one second later.
                progressHandler.postDelayed(this, 1 * 1000);
            }
        };

        // Run once now; the Runnable then reposts itself every second
        getActivity().runOnUiThread(progressRunnable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be an Act_tool_flow, or this cast throws ClassCastException.
        activity = (Act_tool_flow) getActivity();
        if (getArguments() != null){
            tool = (Record) getArguments().getSerializable("tool");
            angerPoints = getArguments().getInt("anger_points");
        }


    }

    /**
     * Used by Done. It acts only while playing and, unlike the pause in onClick, sends no
     * analytics event or spoken announcement.
     */
    public void pausePlayback() {
        if (player != null && player.isPlaying()) {
            player.pause();
            playPauseView.setImageResource(R.drawable.play);
            AppUtils.setButtonDescription(getActivity(), playPauseView, getString(R.string.play_audio));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_tool_c_t_music_record, container, false);

        logoView = view.findViewById(R.id.c_t_music_record_img_logo);
        toolTitleView = view.findViewById(R.id.c_t_music_record_img_title);
        favoriteView = view.findViewById(R.id.c_t_music_record_img_fav);
        doneButton = view.findViewById(R.id.c_t_music_record_btn_done);
        musicImageView = view.findViewById(R.id.c_t_music_record_img_music);
        seekBar = view.findViewById(R.id.c_t_music_record_seekbar);
        playPauseView = view.findViewById(R.id.c_t_music_record_img_play_pause);
        stopView = view.findViewById(R.id.c_t_music_record_img_stop);
        passedTimeView = view.findViewById(R.id.c_t_music_record_txt_passed);
        remainedTimeView = view.findViewById(R.id.c_t_music_record_txt_remained);
        titleView = view.findViewById(R.id.c_t_music_record_txt_title);
        artistView = view.findViewById(R.id.c_t_music_record_txt_artist);
        seekBarLayout = view.findViewById(R.id.c_t_music_record_seekbar_layout);

        // Seek bar changes come back to this fragment through onProgressChanged.
        playPauseView.setOnClickListener(this);
        stopView.setOnClickListener(this);
        favoriteView.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        // Logo is a fifth of the screen width
        logoView.getLayoutParams().width = AppUtils.getDisplayWidth(getActivity()) / 5;
        logoView.getLayoutParams().height = AppUtils.getDisplayWidth(getActivity()) / 5;
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pausePlayback();
                ToolFlowRouter.showAngerMeterTool(activity, tool, angerPoints,
                        activity.isUseItNow());
            }
        });

        // Must be set before loadTrack, which reads the URI, order and icon from it.
        toolMedia = new AnswerStore(getActivity()).getCustomTool(tool.getId());

        // The seek bar row and the square art view are each an eighth of the real screen height,
        // for example 240 px on a 1920 px tall screen.
        seekBarLayout.getLayoutParams().height = AppUtils.getRealScreenHeight(getActivity()) / 8;
        musicImageView.getLayoutParams().width = AppUtils.getRealScreenHeight(getActivity()) / 8;
        musicImageView.getLayoutParams().height = AppUtils.getRealScreenHeight(getActivity()) / 8;
        loadTrack();

        setTitle(getString(R.string.custom_tool) + " " + PlanCatalog.getCustomToolName(tool.getId()));

        return view;
    }

    /**
     * Stops and releases the player and removes the pending tick, so the loop no longer calls into
     * a released player or this fragment's views.
     */
    @Override
    public void onDestroy() {
        if (player != null) {
            if (player.isPlaying())
                player.stop();

            player.release();
        }

        if ((progressHandler != null) && (progressRunnable != null)) {
            progressHandler.removeCallbacks(progressRunnable);
        }

        super.onDestroy();
    }
}
