/*
 * Lets the user pick an audio file from the device's media store, shows its title and artist, and
 * plays it with a play/pause button and a seek bar. A tap on the choose or change button checks
 * the storage permission and then opens the picker. The picked URI flows through onActivityResult
 * to loadMetadata, which fills the labels and calls initPlayer; initPlayer builds a fresh
 * MediaPlayer and calls prepareMedia. Preparation is asynchronous: the prepared listener sets the
 * seek bar range, starts the once-a-second progress loop and sets isPrepared, which both the play
 * button and the loop wait for. The seek bar counts whole seconds while the player counts
 * milliseconds.
 */
package app.createtool;

import static android.app.Activity.RESULT_OK;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import analytics.Analytics2;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_create_tool;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.io.IOException;

/**
 * The fragment is the click listener for all three buttons and the seek bar listener, so onClick
 * tells the buttons apart by view id.
 */
public class MusicToolFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private Act_create_tool activity;

    /**
     * String form of the last picked content URI. It is null until a pick returns, and
     * loadMetadata, prepareMedia and getMediaUri all read it.
     */
    private String mediaUri;

    private ImageView chooseMusicButton;
    private FloatingActionButton playPauseButton;
    private LinearLayout controlsLayout;
    private TextView titleText;
    private TextView artistText;
    private TextView timePassedText;
    private TextView timeRemainingText;
    private SeekBar seekBar;
    private Button changeSongButton;
    private TextView tapSelectText;

    /**
     * There is one player per picked file: initPlayer releases the previous one before replacing
     * it, and onDestroyView releases the last one.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The handler and the runnable are kept so the running progress loop can be removed before a
     * new one starts and when the view is destroyed.
     */
    private Handler handler;
    private Runnable progressUpdater;

    /**
     * These request codes keep the permission result and the picker result apart in the two result
     * callbacks.
     */
    private static final int REQUEST_CODE_READ_STORAGE = 58;
    private static final int PICK_AUDIO_REQUEST_CODE = 57;
    /**
     * Only the prepared listener sets this, and a new pick or a player error clears it. While it
     * is false, the play button and the progress loop do nothing.
     */
    private boolean isPrepared = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without attaching, since the fragment manager adds the returned
        // view to the container itself.
        View rootView = inflater.inflate(R.layout.frag_create_tool_music, container, false);

        chooseMusicButton = rootView.findViewById(R.id.ctm_img_btn_choose_music);
        playPauseButton = rootView.findViewById(R.id.ctm_btn_play_pause);
        controlsLayout = rootView.findViewById(R.id.ctm_layout_controls);
        titleText = rootView.findViewById(R.id.ctm_txt_title);
        artistText = rootView.findViewById(R.id.ctm_txt_artist);
        timePassedText = rootView.findViewById(R.id.ctm_txt_time_passed);
        timeRemainingText = rootView.findViewById(R.id.ctm_txt_time_remaining);
        seekBar = rootView.findViewById(R.id.ctm_seekbar);
        changeSongButton = rootView.findViewById(R.id.ctm_btn_change_song);
        tapSelectText = rootView.findViewById(R.id.ctm_txt_tap_select);

        chooseMusicButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        changeSongButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        return rootView;
    }

    ///////////////////////// Override Methods ///////////////////////////////////////////////
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This assumes the host is an Act_create_tool; any other host makes the cast throw.
        activity = (Act_create_tool) getActivity();
    }

    @Override
    public void onDestroyView() {
        // The player is stopped and released so its resources are freed with the view. The
        // progress loop is removed after that, because it re-posts itself every second and touches
        // these views.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();

            mediaPlayer.release();
        }
        if (handler != null && progressUpdater != null)
            handler.removeCallbacks(progressUpdater);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Pausing with the fragment and flipping the button back to play keeps the icon in step
        // with the player, so the next tap resumes playback instead of pausing it.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playPauseButton.setImageResource(R.drawable.play);
            playPauseButton.setContentDescription(getString(R.string.play_audio));
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first entry of grantResults is checked. An empty array, which a cancelled
        // request gives, counts as a denial.
        switch (requestCode) {
            case REQUEST_CODE_READ_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // permission was granted, pick the music
                    // This is the same picker intent as in onClick, so a grant goes straight on to
                    // the pick the user asked for.
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), PICK_AUDIO_REQUEST_CODE);
                } else { // permission denied
                    AppUtils.showErrorDialog(getActivity(),
                            getString(R.string.need_permission_read_storage_to_use_function));
                }
                break;
        }
    }

    ////////////////////// SeekBar Overrides /////////////////////////////////////////////////
    @Override
    public void onProgressChanged(SeekBar seekBar, int seek, boolean fromUser) {
        // Change the player position if the slider position has changed
        if (mediaPlayer != null && fromUser) {
            // Progress is in seconds and the player takes milliseconds, so moving the bar to 75
            // seeks to 75,000 ms. Only moves made by the user seek, so the loop's own setProgress
            // calls do not feed back into the player.
            mediaPlayer.seekTo(seek * 1000);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Not needed
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Not needed
    }

    ///////////////////////////// Methods ///////////////////////////////////////////////
    public void prepareMedia() {
        // Requires mediaPlayer to exist and mediaUri to be set. reset() returns the player to idle
        // so setDataSource is accepted even if a source was already loaded. On an IOException the
        // user is told the file can't be played, and isPrepared stays false.
        try {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.setDataSource(getActivity(), Uri.parse(mediaUri));
            // prepareAsync returns at once. The prepared listener set in initPlayer runs when the
            // file is ready, and playback failures arrive through the error listener, not this
            // catch.
            mediaPlayer.prepareAsync();    // Prepare it
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.this_file_cant_be_played, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns null until a pick has succeeded.
     */
    public String getMediaUri() {
        return mediaUri;
    }

    /**
     * Called from loadMetadata for each new pick. The listeners are set before prepareMedia runs
     * so the prepared and error callbacks are in place when preparation finishes.
     */
    public void initPlayer () {

        isPrepared = false;
        // The player of an earlier pick is released, and the button shows play for the new one.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            playPauseButton.setImageResource(R.drawable.play);
            playPauseButton.setContentDescription(getString(R.string.play_audio));
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); // Use music

        // When the file can't be played
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false tells MediaPlayer the error was not handled, so it goes on to
                // call the completion listener, which resets the button to play.
                Toast.makeText(getActivity(), R.string.this_file_cant_be_played, Toast.LENGTH_LONG).show();
                isPrepared = false;
                return false;
            }
        });

        // When media player is done
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playPauseButton.setImageResource(R.drawable.play);  // change pause image to play icon
                playPauseButton.setContentDescription(getString(R.string.play_audio));
                playPauseButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);

                // Filling the bar on completion shows the end, even if the last loop tick came
                // slightly before it.
                seekBar.setProgress(seekBar.getMax());
            }
        });

        // When media player is prepared and ready to play
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The bar's range is in whole seconds, so a 185,400 ms track gives a max of 185.
                seekBar.setMax(mediaPlayer.getDuration() / 1000);
                startProgressUpdates();

                isPrepared = true;
            }
        });

        if (mediaPlayer.isPlaying())
            mediaPlayer.stop();

        prepareMedia();
    }

    /**
     * Runs on the UI thread and re-posts itself every 1000 ms until onDestroyView or the next
     * call removes it. Player calls inside the loop are wrapped because the player can be in a
     * state where they throw.
     */
    public void startProgressUpdates () {
        // An earlier loop is removed first, so each new pick leaves only one loop posting.
        if (handler != null && progressUpdater != null)
            handler.removeCallbacks(progressUpdater);
        handler = new Handler();
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && isPrepared) {
                    try {
                        // The countdown, elapsed and spoken texts are all built by PlanCatalog
                        // from the player's duration and position in milliseconds.
                        timeRemainingText.setText(PlanCatalog.formatCountdown(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition()));
                        timeRemainingText.setContentDescription(PlanCatalog.formatRemainingTimeSince(getActivity(), mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition()));
                        timePassedText.setText(PlanCatalog.formatElapsedTime(mediaPlayer.getCurrentPosition()));
                        timePassedText.setContentDescription(PlanCatalog.formatDuration(getActivity(), mediaPlayer.getCurrentPosition()));
                        seekBar.setContentDescription(getString(R.string.time_seekbar) + " " + getString(R.string.position) + " " + PlanCatalog.formatDuration(getActivity(), mediaPlayer.getCurrentPosition()));
                        // Integer division drops the fraction, so 61,999 ms shows as 61 on the
                        // bar.
                        int currentPosition = mediaPlayer.getCurrentPosition() / 1000;
                        seekBar.setProgress(currentPosition);
                    } catch (Exception e) {
                        // Ignore an exception since this is only a progress indicator
                    }
                }

                // Repeat every 1000 milliseconds (1 second)
                handler.postDelayed(this, 1000);
            }
        };

        // The first tick runs now, and each tick then schedules the next one through handler.
        getActivity().runOnUiThread(progressUpdater);
    }

    /**
     * Fills the title and artist for mediaUri, swaps the pick prompt for the player controls, then
     * hands over to initPlayer.
     */
    public void loadMetadata () {
        Uri uri = Uri.parse(mediaUri);
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(getActivity(), uri);
        } catch (IllegalArgumentException e) {
            // A file that can't be opened has no metadata; prepareMedia tells the user.
            e.printStackTrace();
        }

        String displayName = PlanCatalog.getFileDisplayName(getActivity(), uri);
        String title = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        try {
            // The retriever is released as soon as both strings are read; the code below uses only
            // the strings.
            metaRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The title falls back first to the file's display name and then to a fixed string. A file
        // named song.mp3 with no title tag shows that name; with neither, no_title is shown.
        if (title == null) {
            if (displayName != null)
                title = displayName;
            else
                title = getString(R.string.no_title);
        }
        if (artist == null) {
            artist = getString(R.string.no_artist);
        }

        titleText.setText(title);
        artistText.setText(artist);

        // Once a file is chosen, the controls replace the choose button and its prompt, and later
        // picks go through changeSongButton.
        controlsLayout.setVisibility(View.VISIBLE);
        chooseMusicButton.setVisibility(View.GONE);
        tapSelectText.setVisibility(View.GONE);

        initPlayer();   // Initiate the media player
    }

    ///////////////////////// Result Methods ////////////////////////////////////////
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful pick that carries a data URI is used. A cancelled picker returns a
        // result that is not OK and leaves the current song in place.
        if (requestCode == PICK_AUDIO_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {

            Uri audioUri = data.getData();
            if(audioUri != null){
                // The URI is stored before loadMetadata runs, because both it and prepareMedia
                // read mediaUri instead of taking a parameter.
                mediaUri = audioUri.toString();
                loadMetadata();

                PlanCatalog.focusViewDelayed(playPauseButton);
            }
        }
    }

    //////////////////////// OnClicks ////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // Without the permission, the request is made first and onRequestPermissionsResult opens
        // the picker on a grant; with it, the picker opens at once.
        if (view.getId() == chooseMusicButton.getId()) {
            if (ContextCompat.checkSelfPermission(getActivity(), AppUtils.getWriteStoragePermission()) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(AppUtils.getStoragePermissions(), REQUEST_CODE_READ_STORAGE);
            } else {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), PICK_AUDIO_REQUEST_CODE);
            }
        }
        // Taps before the prepared listener has run are ignored through isPrepared, so start is
        // not called on a player that is still preparing.
        if (view.getId() == playPauseButton.getId() && isPrepared) {

            if (mediaPlayer != null) {

                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playPauseButton.setImageResource(R.drawable.play);  // change pause image to play icon
                    playPauseButton.setContentDescription(getString(R.string.play_audio));
                    playPauseButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
                    Analytics2.logEvent(getActivity(), "3762");
                } else {
                    mediaPlayer.start();  // start audio
                    playPauseButton.setImageResource(R.drawable.pause);  // change play image to pause icon
                    playPauseButton.setContentDescription(getString(R.string.pause_audio));
                    playPauseButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
                    Analytics2.logEvent(getActivity(), "3761");
                }
            }
        }
        // Logs its event first, then follows the same permission-then-picker path as the choose
        // button.
        if (view.getId() == changeSongButton.getId()) {
            Analytics2.logEvent(getActivity(), "3763");
            if (ContextCompat.checkSelfPermission(getActivity(), AppUtils.getWriteStoragePermission()) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(AppUtils.getStoragePermissions(), REQUEST_CODE_READ_STORAGE);
            } else {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), PICK_AUDIO_REQUEST_CODE);
            }
        }
    }
}
