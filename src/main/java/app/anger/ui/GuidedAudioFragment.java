/*
 * Plays one bundled audio clip with synced subtitles, a seek bar and elapsed and remaining time,
 * using names that the parent passes in through the fragment arguments. onCreate reads the
 * arguments, onCreateView binds the views and calls prepareAudio, which builds a MediaPlayer and
 * prepares it asynchronously. onPrepared then sizes the seek bar in whole seconds, attaches the
 * subtitles and starts a loop that refreshes the progress once a second. The playerPrepared flag
 * is the shared gate: clicks, seeks and progress ticks act only while it is true. Stop releases
 * the player and runs prepareAudio again, so the clip starts over from the beginning, and
 * onDestroy releases the player and cancels the loop.
 */
package app.anger.ui;

import android.content.res.AssetFileDescriptor;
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

public class GuidedAudioFragment extends Fragment implements
    View.OnClickListener, SeekBar.OnSeekBarChangeListener {

  /**
   * Chooses the background image in prepareAudio, and is passed in under the "id" argument.
   */
  private int toolId;

  /**
   * Null until the first prepareAudio call, and replaced by a new instance on each later call.
   */
  private MediaPlayer mediaPlayer;
  /**
   * Set true only in onPrepared. Set false on a player error and on stop. Clicks, seeks and
   * progress updates do nothing while it is false.
   */
  private boolean playerPrepared = false;

  //intialization params
  private String introContent, subtitleFile, audioFile;

  /**
   * passedText shows the elapsed time and remainedText the countdown, and both are refreshed only
   * by the progress loop.
   */
  private TextView introText, passedText, remainedText;
  private RelativeLayout controlsLayout;

  private AppCompatSeekBar seekBar;
  private ImageView playPauseButton, stopButton, backgroundImage;

  private SubtitleView subtitleView;

  /**
   * The handler and the runnable are kept as fields so that a running loop can be cancelled before
   * a new one starts, and again in onDestroy.
   */
  private Handler handler;
  private Runnable progressUpdater;

  /**
   * Packs the four values under the keys "id", "audio", "introtext" and "subtitle", which onCreate
   * reads back by the same keys, so those strings must match in both places.
   */
  public static GuidedAudioFragment newInstance(int id, String audioFile, String introText, String subtitleFile) {
    GuidedAudioFragment fragment = new GuidedAudioFragment();
    Bundle args = new Bundle();
    args.putInt("id", id);
    args.putString("audio", audioFile);
    args.putString("introtext", introText);
    args.putString("subtitle", subtitleFile);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments, toolId stays 0 and the three strings stay null.
    if (getArguments() != null) {
      toolId = getArguments().getInt("id");
      audioFile = getArguments().getString("audio");
      introContent = getArguments().getString("introtext");
      subtitleFile = getArguments().getString("subtitle");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.frag_tool_audio_generic_db_mr,
        container, false);

    introText = rootView.findViewById(R.id.audio_txt_intro);
    controlsLayout = rootView.findViewById(R.id.audio_layout_controls);
    seekBar = rootView.findViewById(R.id.audio_seekbar);
    playPauseButton = rootView.findViewById(R.id.audio_img_play_pause);
    stopButton = rootView.findViewById(R.id.audio_img_stop);
    backgroundImage = rootView.findViewById(R.id.audio_layout_bg_img);
    subtitleView = rootView.findViewById(R.id.audio_subtitle_view);
    passedText = rootView.findViewById(R.id.audio_txt_passed);
    remainedText = rootView.findViewById(R.id.audio_txt_remained);
    playPauseButton.setOnClickListener(this);
    stopButton.setOnClickListener(this);
    seekBar.setOnSeekBarChangeListener(this);

    // Must run after the views are bound, because prepareAudio sets the background image and the
    // intro text on them.
    prepareAudio();
    return rootView;
  }

  /**
   * Builds a fresh MediaPlayer on every call, releasing the one it replaces, for example when the
   * view is built again. Preparation is asynchronous, so the controls stay inert until onPrepared.
   */
  public void prepareAudio() {
    try {
      // Resolved before the player is built, so that the onPrepared listener below can capture it
      // as a final value.
      final int rawId = AppUtils.getRawResourceId(getActivity(), subtitleFile);

      // tool 24 uses the deep breathing background
      if (toolId == 24) {
        backgroundImage.setImageResource(R.drawable.bg_d_breath);
      } else {
        backgroundImage.setImageResource(R.drawable.bg_m_resc);
      }

      introText.setText(introContent);
      stopButton.setContentDescription(getString(R.string.stop_disabled));

      if (mediaPlayer != null) {
        mediaPlayer.release();
      }
      mediaPlayer = new MediaPlayer();
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      // Returning false lets MediaPlayer go on to call the completion listener, which resets the
      // button to its play state after the toast.
      mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
          Toast.makeText(getActivity(), R.string.this_file_cant_be_played, Toast.LENGTH_LONG).show();
          playerPrepared = false;
          return false;
        }
      });
      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override public void onCompletion(MediaPlayer mediaPlayer) {
          playPauseButton.setImageResource(R.drawable.play);
          AppUtils.setButtonDescription(getActivity(), playPauseButton, getString(R.string.play_audio));
          playPauseButton.announceForAccessibility(getString(R.string.play_audio));
        }
      });
      mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        // The seek bar works in whole seconds: a duration of 185400 ms gives a max of 185.
        // playerPrepared is set last, so the first tick of the loop, which runs at once, finds it
        // false and only reposts itself.
        @Override
        public void onPrepared(MediaPlayer player) {
          // Media player is now ready, do some initialization here
          seekBar.setMax(mediaPlayer.getDuration() / 1000);

          subtitleView.setPlayer(player);
          subtitleView.setSubtitleSource(rawId, "application/x-subrip");
          // Subtitles stay hidden until the user first presses play or pause.
          subtitleView.setUserVisible(false);

          startProgressUpdates();
          playerPrepared = true;
        }
      });

      // Opens AUDIO_FOLDER/audioFile from the assets. An IOException from here or from
      // setDataSource is caught below, which leaves the player unprepared and the controls inert.
      AssetFileDescriptor afd = PlanCatalog.openAssetFd(getActivity(),
          Constants.AUDIO_FOLDER + File.separator
              + audioFile);

      if (mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
      }

      // The start offset and length limit the player to this asset's slice of the file behind the
      // descriptor.
      mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      // The player keeps its own copy of the descriptor.
      afd.close();
      // Returns at once, and onPrepared runs later when the player is ready.
      mediaPlayer.prepareAsync();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Removes any earlier loop before creating a new handler, so that only one loop posts at a time.
   * It runs again after every prepare, including the one after a stop.
   */
  public void startProgressUpdates() {
    if (handler != null && progressUpdater != null) {
      handler.removeCallbacks(progressUpdater);
    }
    handler = new Handler();

    progressUpdater = new Runnable() {
      @Override
      public void run() {
        // Ticks while the player is unprepared update nothing but still repost themselves.
        if (mediaPlayer != null && playerPrepared) {
          // Any exception is swallowed here, so the postDelayed call after the try still runs and
          // one failed tick does not end the loop.
          try {
            remainedText.setText(PlanCatalog.formatCountdown(mediaPlayer.getDuration(), mediaPlayer
                .getCurrentPosition()));

            remainedText
                .setContentDescription(PlanCatalog.formatRemainingTimeSince(getActivity(), mediaPlayer
                    .getDuration(), mediaPlayer.getCurrentPosition()));

            passedText
                .setText(PlanCatalog.formatElapsedTime(mediaPlayer.getCurrentPosition()));

            passedText.setContentDescription(PlanCatalog.formatDuration(getActivity(),
                mediaPlayer.getCurrentPosition()));

            seekBar.setContentDescription(getString(R.string.time_seekbar) +
                " " + getString(R.string.position) + " " + PlanCatalog.formatDuration(getActivity(),
                mediaPlayer.getCurrentPosition()));
            // Integer division gives the same units as setMax: 65800 ms becomes 65.
            final int seconds = mediaPlayer.getCurrentPosition() / 1000;
            seekBar.setProgress(seconds);
          } catch (Exception ignored) {
          }
        }
        // Reposts on every run, so only removeCallbacks stops the loop.
        handler.postDelayed(this, 1000);
      }
    };
    getActivity().runOnUiThread(progressUpdater);
  }

  /**
   * Called by the parent before it leaves the tool. It does nothing unless audio is playing.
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
    // Starting playback also switches the stop button to its enabled look and description.
    if (v.getId() == playPauseButton.getId() && playerPrepared) {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.pause();
        playPauseButton.setImageResource(R.drawable.play);
        playPauseButton.setContentDescription(getString(R.string.play_audio));
        playPauseButton.announceForAccessibility(getString(R.string.play_audio));
        Analytics2.logEvent(getActivity(), "3391");
      } else {
        mediaPlayer.start();
        playPauseButton.setImageResource(R.drawable.pause);
        playPauseButton.setContentDescription(getString(R.string.pause_audio));
        playPauseButton.announceForAccessibility(getString(R.string.pause_audio));
        stopButton.setImageResource(R.drawable.stop_white);
        AppUtils.setBackgroundKeepPadding(stopButton, R.drawable.btn_blue_white_stroke);
        stopButton.setContentDescription(getString(R.string.stop));
        Analytics2.logEvent(getActivity(), "3386");
      }
      // Reached on both play and pause, and makes the subtitles visible from then on.
      subtitleView.setUserVisible(true);
    }
    // playerPrepared is cleared before prepareAudio, so clicks, seeks and ticks are ignored until
    // the new player's onPrepared runs. The stop button goes back to its disabled look.
    if (v.getId() == stopButton.getId() && playerPrepared) {
      mediaPlayer.stop();
      stopButton.setImageResource(R.drawable.stop_gray);
      AppUtils.setBackgroundKeepPadding(stopButton, R.drawable.btn_blue_white_stroke_disabled);
      stopButton.setContentDescription(getString(R.string.stop_disabled));
      playerPrepared = false;
      seekBar.setProgress(0);
      // the stopped player is replaced by a new one
      mediaPlayer.release();
      prepareAudio();
      playPauseButton.setImageResource(R.drawable.play);
      AppUtils.setButtonDescription(getActivity(), playPauseButton, getString(R.string.play_audio));
      playPauseButton
          .announceForAccessibility(getString(R.string.audio_stopped_stop_disabled));
    }
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // The fromUser check keeps the loop's own setProgress calls from seeking the player. A user
    // drag to 42 seeks to 42000 ms.
    if (mediaPlayer != null && playerPrepared && fromUser) {
      mediaPlayer.seekTo(progress * 1000);
    }
  }

  /**
   * Seeking happens on each progress change, so there is nothing to do when a touch starts or
   * stops.
   */
  @Override public void onStartTrackingTouch(SeekBar seekBar) {

  }

  @Override public void onStopTrackingTouch(SeekBar seekBar) {

  }

  @Override
  public void onDestroy() {
    // Both the player and the loop are released here, so that no tick runs against a released
    // player.
    if (mediaPlayer != null) {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
      }
      mediaPlayer.release();
    }
    if (handler != null && progressUpdater != null) {
      handler.removeCallbacks(progressUpdater);
    }
    super.onDestroy();
  }
}
