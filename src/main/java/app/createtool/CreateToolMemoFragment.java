/*
 * Records an audio memo from the microphone into a 3GP file in a Recordings folder under the app's
 * external files directory, then shows a playback layout where a MediaPlayer plays it with a seek
 * bar and time labels; getRecordingUri returns the latest file URI. A record tap checks
 * permissions (request code 68) and calls startRecording. The next tap runs the delayed
 * stopRecording, which calls showPlaybackView, then initPlayer and loadAudio, whose asynchronous
 * prepare ends in onPrepared starting the once-a-second progress updater. The recording, canRecord
 * and playerReady flags gate taps while these steps are pending.
 */
package app.createtool;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import vainstrum.Components.ImageViewTracking;

import analytics.Analytics2;

public class CreateToolMemoFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private LinearLayout recordingLayout, controlsLayout;
    private TextView instructionText, timerText, timePassedText, timeRemainingText;
    private ImageViewTracking recordButton;
    private View recordingIndicator;
    private FloatingActionButton playPauseButton;
    private ImageView recordAgainButton;
    private SeekBar seekBar;
    private MediaRecorder recorder;
    private MediaPlayer player;
    private CountDownTimer recordTimer;
    private Handler progressHandler;
    private Runnable progressUpdater;

    private String recordingUri;
    /**
     * playerReady turns true only in onPrepared, and false on each initPlayer call or playback
     * error; play/pause taps and the progress updater wait for it.
     */
    private boolean playerReady = false, recording = false;
    private boolean playbackCompleted = false;

    /**
     * These fields are static, so every instance of this fragment shares them: recordingsDir is
     * set in onCreateView, and the file name and path are set anew in each startRecording.
     */
    private static String recordingsDir, recordingFileName, recordingFilePath;
    /**
     * canRecord is false only between a stop request and the recorder's release; during that time
     * record taps and further stop requests do nothing.
     */
    private boolean canRecord = true;

    private void stopRecording() {
        // The recorder is stopped 500 ms after this call and released 100 ms after that; recording
        // stays true and canRecord false until the release step has run, so a second stop is not
        // scheduled meanwhile.
        if (!canRecord)
            return;
        canRecord = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recorder.stop(); // stop recording
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recorder.reset();
                        recorder.release();
                        recorder = null;
                        if (recordTimer != null)
                            recordTimer.cancel();
                        // The screen may have closed meanwhile; then there is nothing left to show.
                        if (getContext() == null)
                            return;
                        recordButton.announceForAccessibility(getString(R.string.stopped_recording));
                        // The finished file's path becomes the file URI that loadAudio plays and
                        // getRecordingUri returns.
                        recordingUri = Uri.fromFile(new File(recordingFilePath)).toString();
                        showPlaybackView();

                        instructionText.setText(R.string.tap_play_or_microphone);
                        recording = false;
                        canRecord = true;
                    }
                }, 100);
            }
        }, 500);
    }

    @Override
    public void onPause() {
        // Leaving the screen ends an ongoing recording and pauses playback, swapping the button
        // back to its play state; the next play tap then resumes from the paused spot.
        if (recording) {
            stopRecording();
        }

        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
                playPauseButton.setImageResource(R.drawable.play);
                playPauseButton.setContentDescription(getString(R.string.play_audio));
            }
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 68:
                // An empty results array, as from an interrupted request, counts as denied; on any
                // denial nothing happens, and the next record tap asks again.
                boolean allGranted = grantResults.length > 0;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                    }
                }
                if (allGranted) {
                    startRecording();
                }
        }
    }

    /**
     * Resets the current player to idle so it can take recordingUri as a new source, then prepares
     * it without blocking; the OnPreparedListener set in initPlayer takes over once preparing
     * ends. The player must already exist, which initPlayer ensures. On an IOException,
     * playerReady stays false, so play taps are ignored.
     */
    public void loadAudio() {
        try {
            if (player.isPlaying())
                player.stop();

            player.reset();
            player.setDataSource(getActivity(), Uri.parse(recordingUri));
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getRecordingUri() {
        return recordingUri;
    }

    public void startTimer() {
        // Long.MAX_VALUE keeps the timer running until cancelled; elapsed time comes from counting
        // ticks after the first, which comes at once; e.g. 3725 s shows 1:02:05.
        recordTimer = new CountDownTimer(Long.MAX_VALUE, 1 * 1000) {
            // Starting at -1 makes the first tick, which fires at once, show 0:00:00.
            int timerTicks = -1;

            public void onTick(long millisUntilFinished) {
                timerTicks++;
                // Hours and minutes come from whole seconds: for example, 3725 / 60 = 62 minutes,
                // which gives 1 hour and 62 % 60 = 2 minutes.
                int hours = (timerTicks / 60) / 60;
                int minutes = (timerTicks / 60) % 60;
                timerText.setText(String.format("%d:%02d:%02d", hours, minutes, timerTicks % 60));
            }

            public void onFinish() {
            }

        }.start();
    }

    /**
     * The runnable reschedules itself every 1000 ms, ready or not, until removeCallbacks runs in
     * showRecordView or onDestroy.
     */
    public void startProgressUpdates() {
        // Each call makes a fresh handler and runnable and overwrites these fields, so a later
        // removeCallbacks reaches only the latest pair.
        progressHandler = new Handler();

        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (player != null && playerReady) {
                    try {
                        // update time labels and seekbar once the player is prepared
                        timeRemainingText.setText(PlanCatalog.formatCountdown(player.getDuration(),
                                player.getCurrentPosition()));
                        timeRemainingText.setContentDescription(PlanCatalog.formatRemainingTimeSince(getActivity(),
                                        player.getDuration(),
                                        player.getCurrentPosition()));
                        timePassedText.setText(PlanCatalog.formatElapsedTime(player.getCurrentPosition()));
                        timePassedText.setContentDescription(PlanCatalog.formatDuration(getActivity(),
                                player.getCurrentPosition()));

                        seekBar.setContentDescription(getString(R.string.time_seekbar) + " " +
                                getString(R.string.position) + " " +
                                PlanCatalog.formatDuration(getActivity(),
                                        player.getCurrentPosition()));
                        // The seek bar works in whole seconds to match the max set in onPrepared;
                        // for example, 12,700 ms gives 12.
                        int position = player.getCurrentPosition() / 1000;
                        seekBar.setProgress(position);
                    } catch (Exception e) {
                        // the player may be in an invalid state
                    }
                }
                // Rescheduling outside the readiness check keeps the loop alive while a new player
                // prepares.
                progressHandler.postDelayed(this, 1000);
            }
        };

        // runOnUiThread runs the first update right away when already on the UI thread, and
        // otherwise posts it there.
        getActivity().runOnUiThread(progressUpdater);
    }

    public void initPlayer() {
        // Each call discards any earlier player and builds a new one around the current
        // recordingUri, so playerReady must stay cleared until its prepare finishes.
        playerReady = false;

        if (player != null)
            player.release();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(getActivity(), R.string.this_file_cant_be_played, Toast.LENGTH_LONG).show();
                playerReady = false;
                // Returning false makes MediaPlayer follow the error with the completion listener,
                // so the play button also resets.
                return false;
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playbackCompleted = true;
                playPauseButton.setImageResource(R.drawable.play);
                playPauseButton.setContentDescription(getString(R.string.play_audio));
                playPauseButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
                // A full seek bar shows that the end was reached; the next play tap calls start,
                // which plays the finished clip again from the beginning.
                seekBar.setProgress(seekBar.getMax());
            }
        });

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The bar's range is the clip length in whole seconds, for example 65,400 ms gives
                // 65, matching the seconds used by the updater and onProgressChanged.
                seekBar.setMax(player.getDuration() / 1000);
                seekBar.setProgress(0);
                startProgressUpdates();
                playerReady = true;
            }
        });

        if (player.isPlaying())
            player.stop();

        loadAudio();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == playPauseButton.getId()) {
            // Taps before onPrepared or after an error are ignored; each toggle swaps the icon,
            // description and analytics event to match the new state.
            if (playerReady && player != null) {
                if (player.isPlaying()) {
                    player.pause();

                    playPauseButton.setImageResource(R.drawable.play);
                    playPauseButton.setContentDescription(getString(R.string.play_audio));
                    playPauseButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
                    Analytics2.trackEvent(getActivity(), "3758");
                } else {
                    player.start();

                    playPauseButton.setImageResource(R.drawable.pause);
                    playPauseButton.setContentDescription(getString(R.string.pause_audio));
                    playPauseButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
                    Analytics2.trackEvent(getActivity(), "3757");
                    playbackCompleted = false;
                }
            }
        }

        if (v.getId() == recordButton.getId()) {
            // Taps during the stop delays are ignored because canRecord is false then; otherwise a
            // tap starts recording or stops the current one.
            if (canRecord) {
                if (!recording) {
                    // All three permissions must already be granted; if any is missing, the whole
                    // set is requested again and recording starts from onRequestPermissionsResult.
                    if (ContextCompat.checkSelfPermission(getActivity(), AppUtils.getReadImagePermission()) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(getActivity(), AppUtils.getWriteStoragePermission()) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) !=
                            PackageManager.PERMISSION_GRANTED) {
                        // storage permissions followed by the audio permission
                        String[] storagePermissions = AppUtils.getStoragePermissions();
                        // Arrays.copyOf pads the copy with one null slot at the end, which the
                        // next line fills; for example, two storage permissions give a three-entry
                        // request.
                        String[] requested = Arrays.copyOf(storagePermissions, storagePermissions.length + 1);
                        requested[storagePermissions.length] = Manifest.permission.RECORD_AUDIO;
                        this.requestPermissions(
                                requested,
                                68
                        );
                    } else {
                        startRecording();
                    }
                } else {
                    stopRecording();
                }
            }
        }

        if (v.getId() == recordAgainButton.getId()) {
            // A record-again tap stops playback and goes straight into a new recording, which
            // replaces the shared file path; nothing deletes the previous file.
            if (player != null && player.isPlaying())
                player.stop();

            playPauseButton.setImageResource(R.drawable.play);
            playPauseButton.setContentDescription(getString(R.string.play_audio));

            // shift to recording layout
            showRecordView(true);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; the updater's own setProgress calls arrive with fromUser false, so
        // they never feed back into seekTo. Progress is in seconds, so 42 seeks to 42,000 ms.
        if (player != null && fromUser) {
            player.seekTo(progress * 1000);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Shows the playback controls and rebuilds the player for the latest recordingUri.
     */
    public void showPlaybackView() {
        controlsLayout.setVisibility(View.VISIBLE);
        recordingLayout.setVisibility(View.GONE);
        initPlayer();
    }

    /**
     * Shows the recording layout. With recordWhenReady it starts recording at once; otherwise it
     * resets the button, tracking id and timer text to the idle state. In both cases the progress
     * updater is stopped, since the playback labels are hidden.
     */
    public void showRecordView(boolean recordWhenReady) {
        controlsLayout.setVisibility(View.GONE);
        recordingLayout.setVisibility(View.VISIBLE);

        if (recordWhenReady) {
            startRecording();
        } else {
            recordButton.setImageResource(R.drawable.record_btn);
            recordButton.setContentDescription(getString(R.string.record_audio_button));
            recordButton.setTrackingId("3755");
            timerText.setText("00:00");
        }

        if (progressHandler != null && progressUpdater != null)
            progressHandler.removeCallbacks(progressUpdater);
    }

    public void startRecording() {
        // prepare file name and path
        recordingFileName = Long.toString(System.currentTimeMillis()) + ".3gp";
        recordingFilePath = recordingsDir + File.separator + recordingFileName;

        // make sure recordings directory exists
        File dir = new File(recordingsDir);
        if (!dir.exists())
            dir.mkdirs();

        recorder = new MediaRecorder();
        // MediaRecorder needs this order: source, then output format, then encoder and output
        // file, then prepare before start.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(recordingFilePath);

        try {
            recorder.prepare();
        } catch (IOException e) {
            // An unprepared recorder cannot start, so it is dropped and the user is told.
            recorder.release();
            recorder = null;
            Toast.makeText(getActivity(), R.string.recording_could_not_start, Toast.LENGTH_LONG).show();
            return;
        }

        recorder.start();
        // From here the record button acts as a stop button until stopRecording's release step
        // clears recording.
        recording = true;
        recordButton.setImageResource(R.drawable.stop_btn);
        recordButton.announceForAccessibility(getString(R.string.recording_start_double_tap_to_stop));
        recordButton.setContentDescription(getString(R.string.end_recording));
        recordButton.setTrackingId("3759");
        recordingIndicator.setVisibility(View.VISIBLE);
        instructionText.setText(R.string.tap_the_button_to_stop_recording);

        startTimer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_create_tool_memo, container, false);
        recordingLayout = view.findViewById(R.id.ctmm_layout_recording);
        controlsLayout = view.findViewById(R.id.ctmm_layout_controls);
        instructionText = view.findViewById(R.id.ctmm_txt_expl_text);
        recordButton = view.findViewById(R.id.ctmm_img_record);
        timerText = view.findViewById(R.id.ctmm_txt_time);
        recordingIndicator = view.findViewById(R.id.ctmm_red_recording_round);
        playPauseButton = view.findViewById(R.id.ctmm_btn_play_pause);
        recordAgainButton = view.findViewById(R.id.ctmm_img_record_again);
        timePassedText = view.findViewById(R.id.ctmm_txt_time_passed);
        timeRemainingText = view.findViewById(R.id.ctmm_txt_time_remaining);
        seekBar = view.findViewById(R.id.ctmm_seekbar);

        recordButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        recordAgainButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        Context context = getActivity();
        // Without an attached activity or external storage, the directory is left as it was,
        // possibly set by an earlier instance since the field is static.
        if (context != null) {
            File filesDir = context.getExternalFilesDir(null);
            if (filesDir != null) {
                recordingsDir = filesDir.getAbsolutePath() + File.separator + "Recordings";
                recordingFilePath = recordingsDir + File.separator + recordingFileName;
            }
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Releasing the player frees its resources, and removing the updater ends the
        // once-a-second callbacks that would otherwise keep touching this fragment's views.
        if (player != null) {
            if (player.isPlaying())
                player.stop();

            player.release();
        }

        if (progressHandler != null && progressUpdater != null)
            progressHandler.removeCallbacks(progressUpdater);

        super.onDestroy();
    }


}
