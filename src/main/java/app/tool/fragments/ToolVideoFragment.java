/*
 * Plays a user-recorded video tool, whose file location is stored in the local answer database,
 * inside a SurfaceView sized to the video's aspect ratio. onCreateView loads the tool details and
 * registers the fragment as the surface callback. Each time the surface is created, preparePlayer
 * builds a MediaPlayer. Its prepared callback fits the surface, restores the saved position and
 * starts a one-second loop that mirrors playback in the seek bar and the time label. onPause saves
 * the position, releases the player and hides the surface, and onResume shows the surface again so
 * that a new player is built. The shared fields mediaPlayer, videoReady and resumePosition carry
 * this state across those callbacks.
 */
package app.tool.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.model.Note;
import app.model.Record;

import base.BaseFragment;

import analytics.Analytics2;

import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tool_flow;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.ToolFlowRouter;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.io.IOException;

/**
 * Acts as its own listener for the surface, the play and fullscreen buttons and the seek bar. Like
 * the textual variant, it must be hosted by Act_tool_flow and built through newInstance.
 */
public class ToolVideoFragment extends BaseFragment implements SurfaceHolder.Callback, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private Act_tool_flow toolActivity;
    private ImageView toolImage;
    private TextView titleText;
    private ImageView favoriteIcon;
    private Button doneButton;
    private int angerPoints;
    private Record tool;
    private Note toolDetails;
    private SurfaceView videoSurface;
    private RelativeLayout videoLayout;
    private LinearLayout controlsLayout;
    private SurfaceHolder surfaceHolder;

    /**
     * Null before the first surface exists, after onPause and after a failed data source, so the
     * handlers check it before use.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Playback position in milliseconds. It is saved when onPause releases the player and reapplied
     * when the next player is prepared.
     */
    private int resumePosition = 0;
    /**
     * True only from onPrepared until the next onPause; the progress loop reads the player only
     * while this is set.
     */
    private boolean videoReady = false;

    private FloatingActionButton playPauseButton;
    private SeekBar seekBar;
    private TextView timeText;
    private ImageView fullscreenIcon;
    /**
     * Handler and runnable of the current progress loop, kept so the loop can be removed before a
     * new one starts and in onDestroy.
     */
    private Handler progressHandler;
    private Runnable progressRunnable;

    public static ToolVideoFragment newInstance(Record tool, int anger_points) {
        ToolVideoFragment myFragment = new ToolVideoFragment();
        Bundle args = new Bundle();
        args.putSerializable("tool", tool);
        args.putInt("anger_points", anger_points);
        myFragment.setArguments(args);
        return myFragment;
    }

    private void populateViews() {

        PlanCatalog.loadToolIcon(getActivity(), toolDetails.getAttachment(), toolImage);
        // Unlike the textual variant, no body text is shown, because the details' title holds the
        // video location instead.
        titleText.setText(tool.getKind());
        // onPrepared sizes the video from this layout's width and height.
        videoLayout.setVisibility(View.VISIBLE);

        //favorites
        if (PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId())) {
            favoriteIcon.setImageResource(R.drawable.img_favorite_on);
            favoriteIcon.setContentDescription(getString(R.string.tool_favorite));
        } else {
            favoriteIcon.setImageResource(R.drawable.img_favorite_off);
            favoriteIcon.setContentDescription(getString(R.string.tool_not_favorite));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolActivity = (Act_tool_flow) getActivity();

        if (getArguments() != null) {
            tool = (Record) getArguments().getSerializable("tool");
            angerPoints = getArguments().getInt("anger_points");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_tool_c_t_video, container, false);

        AnswerStore userDb = new AnswerStore(getActivity());

        toolImage = rootView.findViewById(R.id.c_t_video_img_logo);
        titleText = rootView.findViewById(R.id.c_t_video_img_title);
        favoriteIcon = rootView.findViewById(R.id.c_t_video_img_fav);
        doneButton = rootView.findViewById(R.id.c_t_video_btn_done);
        videoSurface = rootView.findViewById(R.id.c_t_video_surface);
        controlsLayout = rootView.findViewById(R.id.c_t_video_layout_controls);
        playPauseButton = rootView.findViewById(R.id.c_t_video_play_pause);
        seekBar = rootView.findViewById(R.id.c_t_video_seekbar);
        timeText = rootView.findViewById(R.id.c_t_video_txt_time);
        fullscreenIcon = rootView.findViewById(R.id.c_t_video_img_fullscreen);
        videoLayout = rootView.findViewById(R.id.c_t_video_layout);

        // The fragment's own onClick tells these views apart by id; the favourite icon gets a
        // separate anonymous listener below.
        playPauseButton.setOnClickListener(this);
        fullscreenIcon.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToolFlowRouter.showAngerMeterTool(toolActivity, tool, angerPoints, toolActivity.isUseItNow());
            }
        });

        // This record's title holds the video URI used by preparePlayer, onResume and fullscreen.
        toolDetails = userDb.getCustomTool(tool.getId());

        toolImage.getLayoutParams().width = AppUtils.getRealScreenWidth(getActivity()) / 5;
        toolImage.getLayoutParams().height = AppUtils.getRealScreenWidth(getActivity()) / 5;
        toolImage.setBackgroundResource(R.drawable.bg_round_inside);

        favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the add path is handled, so tapping an icon that is already a favourite
                // does nothing. After the dialog closes, the flag is read again and only the image
                // is swapped.
                if (!PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId())) {

                    DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            if (PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId())) {
                                favoriteIcon.setImageResource(R.drawable.img_favorite_on);
                            } else {
                                favoriteIcon.setImageResource(R.drawable.img_favorite_off);
                            }

                        }
                    };

                    // Here the dialog is labelled with the record's name, while setTitle uses the
                    // custom tool label.
                    PlanCatalog.showReplaceFavoriteDialog(getActivity(), tool.getName(), tool.getId(), listener);
                }
            }
        });

        // Registered after toolDetails is loaded above, so surfaceCreated, and with it
        // preparePlayer, always finds the video location in place.
        surfaceHolder = videoSurface.getHolder();
        surfaceHolder.addCallback(this);

        populateViews();

        setTitle(getString(R.string.custom_tool) + " " + PlanCatalog.getCustomToolName(tool.getId()));

        return rootView;
    }

    @Override
    public void onPause() {
        if (mediaPlayer != null) {
            // Store the position and release the MediaPlayer
            resumePosition = mediaPlayer.getCurrentPosition();
            // stop is called only while playing, and release follows in both cases, so the field
            // is cleared to mark that no player exists.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            // Clearing the flag keeps any pending progress tick from reading a player. The button
            // goes back to play because the next player is prepared without being started.
            videoReady = false;
            playPauseButton.setImageResource(R.drawable.play);
            playPauseButton.setContentDescription(getString(R.string.play_video));
            playPauseButton.announceForAccessibility(getString(R.string.play_video));
            // Hiding the surface lets onResume make it visible again later, so a fresh surface is
            // created and surfaceCreated builds a new player.
            videoSurface.setVisibility(View.GONE);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // The surface is shown only when a video location is stored. Becoming visible again
        // recreates the surface, whose callback prepares a new player that seeks to
        // resumePosition.
        if (toolDetails.getTitle() != null) {
            videoSurface.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Play and pause work only once a player exists. Each direction swaps the icon, announces
        // the matching description and logs its own event code.
        if (v.getId() == playPauseButton.getId()) {
            // playing video
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playPauseButton.setImageResource(R.drawable.play);
                    playPauseButton.setContentDescription(getString(R.string.play_video));
                    playPauseButton.announceForAccessibility(getString(R.string.play_video));
                    Analytics2.logEvent(getActivity(), "3708");
                } else {
                    mediaPlayer.start();
                    playPauseButton.setImageResource(R.drawable.pause);
                    playPauseButton.setContentDescription(getString(R.string.pause_video));
                    playPauseButton.announceForAccessibility(getString(R.string.pause_video));
                    Analytics2.logEvent(getActivity(), "3707");
                }
            }
        }

        //full screen
        if (v.getId() == fullscreenIcon.getId()) {
            Intent allAppsIntent = new Intent(Intent.ACTION_VIEW);
            // Hands the stored location to any installed app that accepts video types. Starting
            // that activity pauses this fragment, so onPause saves the position and releases the
            // player.
            allAppsIntent.setDataAndType(Uri.parse(toolDetails.getTitle()), "video/*");
            startActivity(allAppsIntent);
        }

        //favorites
        if (v.getId() == favoriteIcon.getId()) {
            if (!PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId())) {

                DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        if (PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId())) {
                            Analytics2.logToggle(getString(R.string.favorite), true, false);
                            favoriteIcon.setImageResource(R.drawable.img_favorite_on);
                            favoriteIcon.setContentDescription(getString(R.string.tool_favorite));
                            favoriteIcon.announceForAccessibility(getString(R.string.tool_favorite));
                        } else {
                            Analytics2.logToggle(getString(R.string.favorite), false, false);
                            favoriteIcon.setImageResource(R.drawable.img_favorite_off);
                            favoriteIcon.setContentDescription(getString(R.string.tool_not_favorite));
                            favoriteIcon.announceForAccessibility(getString(R.string.tool_not_favorite));
                        }

                    }
                };

                PlanCatalog.showReplaceFavoriteDialog(getActivity(), getString(R.string.custom_tool) + " " + PlanCatalog.getCustomToolName(tool.getId()), tool.getId(), listener);
            }
        }
    }

    /**
     * ON PROGRESS CHANGE
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek the player. The loop's own setProgress calls arrive with
        // fromUser false, so they don't move playback on every tick. For example, progress 75
        // seeks to 75000 ms.
        if (mediaPlayer != null && fromUser) {
            // Convert progress (in seconds) to milliseconds
            mediaPlayer.seekTo(progress * 1000);
        }
    }

    /**
     * Seeking happens continuously in onProgressChanged, so the start and end of a drag need no
     * handling.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * UPDATE PROGRESS
     */
    public void startProgressUpdates() {
        // The bar counts whole seconds, so a 95500 ms video gets a maximum of 95.
        seekBar.setMax(mediaPlayer.getDuration() / 1000);  // Set max value in seconds
        // Each preparation starts a new loop; the one of the previous player is removed first.
        if (progressHandler != null && progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }
        // A new Handler bound to the calling thread's looper. It is reached from onPrepared on the
        // main thread, so the runnable updates the views there.
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && videoReady) {
                    try {
                        // The label, bar and spoken description are refreshed from the player on
                        // each tick; any failure while reading it is swallowed, so the loop keeps
                        // going.
                        timeText.setText(PlanCatalog.formatElapsedTime(mediaPlayer.getCurrentPosition()));
                        int progress = mediaPlayer.getCurrentPosition() / 1000;
                        seekBar.setProgress(progress);
                        timeText.setContentDescription(PlanCatalog.formatDuration(getActivity(), mediaPlayer.getCurrentPosition()));
                    } catch (Exception e) {
                    }
                }
                // The runnable reposts every 1000 ms whether or not the player is ready, until the
                // next preparation or onDestroy removes the callbacks.
                progressHandler.postDelayed(this, 1000); // Update every second
            }
        };

        // Run the progress runnable after the video is prepared
        getActivity().runOnUiThread(progressRunnable);
    }

    /**
     * PREPARATION OF MEDIA PLAYER
     */
    public void preparePlayer() {
        // A fresh player is built on each call and stored in the shared field, replacing any
        // reference held there.
        Uri video_uri = Uri.parse(toolDetails.getTitle());
        if (video_uri != null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    // Get the width and height of the video
                    int videoWidth = mediaPlayer.getVideoWidth();
                    int videoHeight = mediaPlayer.getVideoHeight();

                    // Calculate the aspect ratio
                    float videoProportion = (float) videoWidth / (float) videoHeight;

                    // Get the width and height of the video container
                    int surfaceWidth = videoLayout.getWidth();
                    int surfaceHeight = videoLayout.getHeight();

                    float surfaceProportion = (float) surfaceWidth / (float) surfaceHeight;
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();

                    if (videoProportion > surfaceProportion) {
                        // The video is wider than the view
                        lp.width = surfaceWidth;
                        // For a 1920 by 1080 video in a 1000 by 1000 layout, 1.78 exceeds 1.0, so
                        // the surface becomes 1000 wide and 562 high and is centred vertically.
                        lp.height = (int) (surfaceWidth / videoProportion);  // Maintain aspect ratio
                        lp.addRule(RelativeLayout.CENTER_VERTICAL);  // Center vertically
                    } else {
                        // The video is taller than the view
                        lp.width = (int) (videoProportion * surfaceHeight);  // Maintain aspect ratio
                        // For a 720 by 1280 video in a 1000 by 500 layout, 0.5625 is below 2.0, so
                        // the surface becomes 281 wide and 500 high and is centred horizontally.
                        lp.height = surfaceHeight;
                        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);  // Center horizontally
                    }

                    // Update the layout parameters of the video surface
                    videoSurface.setLayoutParams(lp);
                    // Restores the position saved by onPause, or 0 on the first preparation.
                    // Playback is not started, so the user resumes with the play button.
                    mediaPlayer.seekTo(resumePosition);
                    videoReady = true;
                    // The loop starts only once the player is prepared, since it reads the
                    // duration to set the bar's maximum.
                    startProgressUpdates();
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Resets the button to play; the next tap calls start, which replays from the
                    // beginning after completion. The bar is pinned to its maximum because the
                    // last tick may have stopped short of it.
                    playPauseButton.setImageResource(R.drawable.play);
                    playPauseButton.setContentDescription(getString(R.string.play_video));
                    playPauseButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
                    seekBar.setProgress(seekBar.getMax());  // Ensure seekbar is at the end
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    // Returning false leaves the error unhandled, which makes MediaPlayer also
                    // call the completion listener, so the controls return to the play state.
                    videoSurface.announceForAccessibility(getString(R.string.this_file_cant_be_played));
                    Toast.makeText(getActivity(), getString(R.string.this_file_cant_be_played), Toast.LENGTH_LONG).show();

                    return false;
                }
            });

            // Keeps the screen awake only during playback and draws onto the holder kept from
            // onCreateView, whose surface has just been created.
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setDisplay(surfaceHolder);

            try {
                mediaPlayer.setDataSource(getActivity(), video_uri);
            } catch (IOException e) {
                e.printStackTrace();
                // The file is gone or unreadable: the user is told, and no player is left to prepare.
                videoSurface.announceForAccessibility(getString(R.string.this_file_cant_be_played));
                Toast.makeText(getActivity(), getString(R.string.this_file_cant_be_played), Toast.LENGTH_LONG).show();
                mediaPlayer.release();
                mediaPlayer = null;
                return;
            }

            // Preparation runs in the background and ends in onPrepared; the controls are shown at
            // once, before it finishes.
            mediaPlayer.prepareAsync();
            controlsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SURFACE HOLDER
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new player is built each time a surface is created, for example after onResume shows a
        // hidden surface again.
        preparePlayer();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Stops the player and the progress updates.
     */
    @Override
    public void onDestroy() {
        // Runs after onPause, which in the normal lifecycle has already released the player and
        // cleared the field.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            videoSurface.destroyDrawingCache();
        }
        // Removing the callbacks ends the one-second loop, which would otherwise keep reposting
        // itself on the main thread.
        if (progressHandler != null && progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }

        super.onDestroy();
    }
}
