/*
 * Plays one audio asset with synced subtitles, play/pause and stop buttons, a seek bar counted in
 * seconds, and elapsed and remaining time labels. The flow starts in onCreate, which reads the
 * arguments, and then onCreateView, which calls preparePlayer. preparePlayer builds a new
 * MediaPlayer on the asset's byte range and prepares it asynchronously. onPrepared sets the seek
 * bar range, attaches the subtitles, starts a refresh loop that runs once a second, and sets
 * ready. Stop halts the player and calls preparePlayer again, because a stopped MediaPlayer cannot
 * be restarted without a new prepare. onDestroy stops and releases the player and removes the
 * loop.
 */
package app.anger.ui;

import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;

import analytics.Analytics2;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.SubtitleView;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.io.File;
import java.io.IOException;

public class AudioToolFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private ImageView playPauseButton, stopButton;
    private AppCompatSeekBar seekBar;
    private TextView introText, passedText, remainedText;
    private RelativeLayout controlsLayout;
    private SubtitleView subtitleView;
    private MediaPlayer mediaPlayer;
    /**
     * audioPath is relative to Constants.AUDIO_FOLDER. backgroundColor must be a string
     * Color.parseColor accepts; otherwise it throws IllegalArgumentException, which the
     * IOException handler in preparePlayer does not catch.
     */
    private String audioPath, introTextValue, backgroundColor, subtitlePath;
    private Handler handler;
    private Runnable runnable;
    /**
     * ready is true only from onPrepared until an error or a stop. Play and stop taps and seeks are
     * ignored while it is false.
     */
    private boolean ready = false;

    public static AudioToolFragment newInstance(String audio, String bg, String introtext, String subtitle) {
        AudioToolFragment audioToolFragment = new AudioToolFragment();
        Bundle bundle = new Bundle();
        bundle.putString("audio", audio);
        bundle.putString("bg", bg);
        bundle.putString("introtext", introtext);
        bundle.putString("subtitle", subtitle);
        audioToolFragment.setArguments(bundle);
        return audioToolFragment;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void preparePlayer() {
        int subtitleRes;
        try {
            // The subtitle resource id is resolved from its name on every prepare and captured for
            // onPrepared.
            subtitleRes = AppUtils.getRawResourceId(getActivity(), subtitlePath);
            controlsLayout.setBackgroundColor(Color.parseColor(backgroundColor));
            introText.setText(introTextValue);
            // Stop is described as disabled until playback starts; a tap on play switches it to
            // the active description.
            stopButton.setContentDescription(getString(R.string.stop_disabled));

            // Every call after the first, such as the one made after a stop, frees the old player
            // before replacing it.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Toast.makeText(getActivity(), R.string.this_file_cant_be_played, Toast.LENGTH_LONG).show();
                    ready = false;
                    // Returning false makes MediaPlayer also call the completion listener, so the
                    // play icon and description are reset after an error.
                    return false;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playPauseButton.setImageResource(R.drawable.play);
                    AppUtils.setButtonDescription(getActivity(), playPauseButton, getString(R.string.play_audio));
                    playPauseButton.announceForAccessibility(getString(R.string.play_audio));
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // when the media player is ready
                    seekBar.setMax(mediaPlayer.getDuration() / 1000);
                    subtitleView.setPlayer(mp);
                    subtitleView.setSubtitleSource(subtitleRes, "application/x-subrip");
                    // Subtitles stay hidden until the first play or pause tap turns them on.
                    subtitleView.setUserVisible(false);

                    // Called on every prepare; startProgressUpdates cancels the previous loop
                    // first, so only one loop runs.
                    startProgressUpdates();
                    ready = true;
                }
            });
            AssetFileDescriptor fileDescriptor = PlanCatalog.openAssetFd(getActivity(), Constants.AUDIO_FOLDER + File.separator + audioPath);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // The start offset and length pick the asset's bytes out of the packed file.
            mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            // The player keeps its own copy of the descriptor.
            fileDescriptor.close();
            // Preparation is asynchronous: ready stays false and taps are ignored until onPrepared
            // runs.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startProgressUpdates() {
        if (handler != null && runnable != null) {
            // Removes any earlier loop so that repeated prepares do not stack several loops.
            handler.removeCallbacks(runnable);
        }
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && ready) {
                    try {
                        remainedText.setText(PlanCatalog.formatCountdown(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition()));
                        remainedText.setContentDescription(PlanCatalog.formatRemainingTimeSince(getActivity(), mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition()));
                        passedText.setText(PlanCatalog.formatElapsedTime(mediaPlayer.getCurrentPosition()));
                        passedText.setContentDescription(PlanCatalog.formatDuration(getActivity(), mediaPlayer.getCurrentPosition()));
                        seekBar.setContentDescription(getString(R.string.time_seekbar) + " " + getString(R.string.position) + " " + PlanCatalog.formatDuration(getActivity(), mediaPlayer.getCurrentPosition()));

                        // Position is converted to seconds to match the seek bar's units. This
                        // setProgress call passes fromUser as false, so onProgressChanged does not
                        // seek.
                        int seconds = mediaPlayer.getCurrentPosition() / 1000;
                        seekBar.setProgress(seconds);
                    } catch (Exception e) {
                    }
                }
                // The loop reposts every 1000 ms even when not ready, so it picks up again after a
                // stop re-prepares the player. Only onDestroy removes it.
                handler.postDelayed(this, 1000);
            }
        };

        //do a initial run
        getActivity().runOnUiThread(runnable);
    }

    /**
     * Acts only while playing; unlike a tap on the pause button, it neither announces nor logs
     * anything.
     */
    public void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playPauseButton.setImageResource(R.drawable.play);
            playPauseButton.setContentDescription(getString(R.string.play_audio));

        }
    }

    @Override
    public void onClick(View v) {

        // Requiring ready means taps before preparation finishes, after an error, or just after a
        // stop do nothing.
        if (v.getId() == playPauseButton.getId() && ready) {

            //if currently playing
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playPauseButton.setImageResource(R.drawable.play);
                playPauseButton.setContentDescription(getString(R.string.play_audio));
                playPauseButton.announceForAccessibility(getString(R.string.play_audio));

                // Pause and play each log their own analytics event.
                Analytics2.logEvent(getActivity(), "3288");

            } else {//if currently paused
                mediaPlayer.start();
                playPauseButton.setImageResource(R.drawable.pause);
                playPauseButton.setContentDescription(getString(R.string.pause_audio));
                playPauseButton.announceForAccessibility(getString(R.string.pause_audio));
                // Starting playback switches the stop button to its active image, background and
                // description.
                stopButton.setImageResource(R.drawable.stop_white);
                AppUtils.setBackgroundKeepPadding(stopButton, R.drawable.btn_blue_white_stroke);
                stopButton.setContentDescription(getString(R.string.stop));

                Analytics2.logEvent(getActivity(), "3275");
            }

            // The first tap of either kind shows the subtitles, and they stay shown after that.
            subtitleView.setUserVisible(true);

        }

        if (v.getId() == stopButton.getId() && ready) {
            // A stopped player must be prepared again before it can start. ready is cleared first
            // so that taps, seeks and the refresh loop pause until onPrepared sets it again.
            // preparePlayer then releases this player and builds a new one.
            mediaPlayer.stop();
            stopButton.setImageResource(R.drawable.stop_gray);
            AppUtils.setBackgroundKeepPadding(stopButton, R.drawable.btn_blue_white_stroke_disabled);
            stopButton.setContentDescription(getString(R.string.stop_disabled));
            ready = false;
            // Reset to the start; this is a programmatic change, so it does not seek.
            seekBar.setProgress(0);
            preparePlayer();
            playPauseButton.setImageResource(R.drawable.play);
            AppUtils.setButtonDescription(getActivity(), playPauseButton, getString(R.string.play_audio));
            playPauseButton.announceForAccessibility(getString(R.string.audio_stopped_stop_disabled));

        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek the player, converting seconds to milliseconds: progress 42 seeks
        // to 42000 ms.
        if (mediaPlayer != null && ready && fromUser) {
            mediaPlayer.seekTo(progress * 1000);
        }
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

        if (getArguments() != null) {
            audioPath = getArguments().getString("audio");
            backgroundColor = getArguments().getString("bg");
            introTextValue = getArguments().getString("introtext");
            subtitlePath = getArguments().getString("subtitle");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.frag_tool_audio_generic, container, false);
        introText = contentView.findViewById(R.id.audio_txt_intro);
        controlsLayout = contentView.findViewById(R.id.audio_layout_controls);
        seekBar = contentView.findViewById(R.id.audio_seekbar);
        playPauseButton = contentView.findViewById(R.id.audio_img_play_pause);
        stopButton = contentView.findViewById(R.id.audio_img_stop);
        subtitleView = contentView.findViewById(R.id.audio_subtitle_view);
        passedText = contentView.findViewById(R.id.audio_txt_passed);
        remainedText = contentView.findViewById(R.id.audio_txt_remained);

        playPauseButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        preparePlayer();
        return contentView;
    }

    // releases the player and stops the progress updates
    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            // The player is stopped before release if it is still playing.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        if (handler != null && runnable != null) {
            // Removing the callback ends the refresh loop, which otherwise reposts itself
            // indefinitely.
            handler.removeCallbacks(runnable);
        }
        super.onDestroy();
    }

}
