/*
 * Plays one audio file over a background image, with a seek bar, elapsed and remaining time
 * labels, a play/pause button and a closed caption toggle. onCreate reads the title, audio file
 * name, background drawable and subtitle resource from the intent extras, sizes the layout, then
 * calls preparePlayer, which prepares a MediaPlayer asynchronously. When preparation finishes,
 * onPrepared sets the seek bar range in whole seconds, attaches the captions and starts a task
 * that refreshes the time labels and seek bar once per second. The playerReady flag is shared by
 * the prepared, error, click, seek and progress code, so none of them touch the player before
 * preparation finishes or after an error.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities_tools;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;

import analytics.Analytics2;

import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.CC.SubtitleView;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.io.File;
import java.io.IOException;

/**
 * Activity that plays a positive imagery audio over a background image, with
 * playback controls and closed captions that follow the progression of the audio
 */

public class Act_positive_imagery extends SessionLockActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private Toolbar toolbar;
    private MediaPlayer mediaPlayer;
    private View paddingTopView;
    private ImageView image;
    private RelativeLayout controlsLayout;
    private AppCompatSeekBar seekBar;
    private TextView passedText;
    private TextView remainingText;
    private ImageView playPauseImage;
    private ImageView ccImage;
    private SubtitleView subtitleView;
    private View subtitleBackground;
    private Handler handler;
    private Runnable progressTask;
    private String title;
    private String audioFile;
    private int backgroundImageRes;
    private int subtitleRes;
    /**
     * Set true in onPrepared and false in onError; it gates play/pause, user seeking and each
     * progress refresh.
     */
    private boolean playerReady = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getIntent().getExtras() == null) {
            finish();
        }
        title = this.getIntent().getStringExtra("title");
        audioFile = this.getIntent().getStringExtra("audio_file");
        // Both resource ids default to -1 when the extra is absent, and are used as given by
        // setImageResource and setSubtitleSource.
        backgroundImageRes = this.getIntent().getIntExtra("img_bg", -1);
        subtitleRes = this.getIntent().getIntExtra("subtitle", -1);

        setContentView(R.layout.act_positive_imagery);
        toolbar = (Toolbar) findViewById(R.id.p_imagery_content_toolbar);
        paddingTopView = findViewById(R.id.p_imagery_padding_top);
        image = (ImageView) findViewById(R.id.p_imagery_img);
        subtitleBackground = findViewById(R.id.p_imagery_subtitleview_bg);
        controlsLayout = (RelativeLayout) findViewById(R.id.p_imagery_layout_controls);
        seekBar = (AppCompatSeekBar) findViewById(R.id.p_imagery_seekbar);
        passedText = (TextView) findViewById(R.id.p_imagery_txt_passed);
        remainingText = (TextView) findViewById(R.id.p_imagery_txt_remained);
        playPauseImage = (ImageView) findViewById(R.id.p_imagery_img_play_pause);
        ccImage = (ImageView) findViewById(R.id.p_imagery_img_cc);
        subtitleView = (SubtitleView) findViewById(R.id.p_imagery_subtitleview);

        // Sizes the top spacer view to the status bar height reported by AppUtils.
        paddingTopView.getLayoutParams().height = AppUtils.getStatusBarHeight(this);
        playPauseImage.setOnClickListener(this);
        ccImage.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowTitleEnabled(true);
        this.getSupportActionBar().setTitle(title);
        this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.x_white);
        this.getSupportActionBar().setHomeActionContentDescription(R.string.close);
        PlanCatalog.setTitleWithHeading(Act_positive_imagery.this, title);

        image.setImageResource(backgroundImageRes);
        int controlMarginStartEnd = getResources().getDimensionPixelOffset(R.dimen.padding_large);
        // The caption strip takes one sixth of the real screen height, e.g. 1920 px gives 320 px.
        // The controls' bottom margin is that height plus the large padding, so the controls sit
        // above the strip.
        int subtitleHeight = AppUtils.getRealScreenHeight(this) / 6;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controlsLayout.getLayoutParams();
        params.setMargins(controlMarginStartEnd, 0, controlMarginStartEnd, subtitleHeight + controlMarginStartEnd);
        subtitleBackground.getLayoutParams().height = subtitleHeight;
        // Runs last because the player callbacks use seekBar, subtitleView and playPauseImage,
        // which must already be bound above.
        preparePlayer();
    }

    /**
     * Creates a new MediaPlayer on the music stream and registers the error, completion and
     * prepared listeners before setting the source, so no callback can fire before its listener
     * exists. An IOException from opening the file or setting the source is only logged, which
     * leaves playerReady false, so the controls stay inert.
     */
    public void preparePlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Toast.makeText(Act_positive_imagery.this, R.string.this_file_cant_be_played, Toast.LENGTH_LONG).show();
                    playerReady = false;
                    // Returning false tells MediaPlayer the error was not handled; per the Android
                    // API, onCompletion is then called as well, which resets the button to play.
                    return false;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Only the button icon and label are reset here; the progress task keeps
                    // running.
                    playPauseImage.setImageResource(R.drawable.play);
                    AppUtils.setButtonDescription(Act_positive_imagery.this, playPauseImage, getString(R.string.play_audio));
                    playPauseImage.announceForAccessibility(getString(R.string.play_audio));
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    // The duration in milliseconds is truncated to whole seconds, e.g. 185,400 ms
                    // gives a max of 185. Progress updates and user seeks use the same seconds
                    // unit.
                    seekBar.setMax(mediaPlayer.getDuration() / 1000);
                    subtitleView.setPlayer(player);
                    subtitleView.setSubtitleSource(subtitleRes, "application/x-subrip");
                    // Captions start hidden; the CC button in onClick toggles them.
                    subtitleView.setUserVisible(false);
                    // onPrepared is delivered on the main thread that created the player, so
                    // runOnUiThread runs the first tick at once while playerReady is still false.
                    // That tick skips the update, and the labels fill in on the next tick one
                    // second later.
                    startProgressUpdates();
                    playerReady = true;
                }
            });

            // The path is built as the audio folder constant, the file separator, then the file
            // name from the extras.
            AssetFileDescriptor fileDescriptor = PlanCatalog.openAssetFd(this,
                    Constants.AUDIO_FOLDER + File.separator + audioFile);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // Offset and length restrict playback to this entry's bytes, which an
            // AssetFileDescriptor needs because it may point into a larger file.
            mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
                    fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            // The player keeps its own copy of the descriptor.
            fileDescriptor.close();
            // Preparation ends in onPrepared, so nothing after this line may assume the player is
            // ready.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a Handler on the calling thread and a task that posts itself again every 1000 ms
     * until onDestroy removes it. On each tick when playerReady is set, it writes the remaining
     * and elapsed times with their spoken descriptions and moves the seek bar.
     */
    public void startProgressUpdates() {
        handler = new Handler();
        progressTask = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null && playerReady) {
                        remainingText.setText(PlanCatalog.formatCountdown(mediaPlayer.getDuration(),
                                mediaPlayer.getCurrentPosition()));
                        remainingText.setContentDescription(
                                PlanCatalog.formatRemainingTimeSince(Act_positive_imagery.this, mediaPlayer.getDuration(),
                                        mediaPlayer.getCurrentPosition()));
                        passedText.setText(PlanCatalog.formatElapsedTime(mediaPlayer.getCurrentPosition()));
                        passedText.setContentDescription(PlanCatalog.formatDuration(Act_positive_imagery.this,
                                mediaPlayer.getCurrentPosition()));
                        seekBar.setContentDescription(getString(R.string.time_seekbar)
                                + " " + getString(R.string.position) + " "
                                + PlanCatalog.formatDuration(Act_positive_imagery.this, mediaPlayer.getCurrentPosition()));
                        // Milliseconds to whole seconds, e.g. 65,900 ms gives 65, matching the max
                        // set in onPrepared. setProgress from code reports fromUser as false, so
                        // onProgressChanged does not seek.
                        int progress = mediaPlayer.getCurrentPosition() / 1000;
                        seekBar.setProgress(progress);
                    }
                } catch (Exception ignored) {
                }
                // The repost sits outside the try, so a tick that throws still schedules the next
                // one.
                handler.postDelayed(this, 1000);
            }
        };
        runOnUiThread(progressTask);
    }

    @Override
    public void onClick(View view) {
        // Ignored until playerReady. Each branch switches the icon and spoken label to the
        // opposite action and announces it.
        if (view.getId() == playPauseImage.getId() && playerReady) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playPauseImage.setImageResource(R.drawable.play);
                playPauseImage.setContentDescription(getString(R.string.play_audio));
                playPauseImage.announceForAccessibility(getString(R.string.play_audio));
                Analytics2.trackEvent(getApplicationContext(), "3321");
            } else {
                mediaPlayer.start();
                playPauseImage.setImageResource(R.drawable.pause);
                playPauseImage.setContentDescription(getString(R.string.pause_audio));
                playPauseImage.announceForAccessibility(getString(R.string.pause_audio));
                Analytics2.trackEvent(getApplicationContext(), "3314");
            }
        }
        if (view.getId() == ccImage.getId()) {
            // Visibility is flipped first, and the branch below picks the icon and description
            // from the new state.
            subtitleView.setUserVisible(!subtitleView.isUserVisible());
            if (subtitleView.isUserVisible()) {
                ccImage.setImageResource(R.drawable.icon_cc_orange);
                ccImage.setContentDescription(getString(R.string.closed_captions_on));
                ccImage.announceForAccessibility(getString(R.string.closed_captions_on));
                Analytics2.trackButton(getString(R.string.closed_captions), true, false);
            } else {
                ccImage.setImageResource(R.drawable.icon_cc_white);
                ccImage.setContentDescription(getString(R.string.closed_captions));
                ccImage.announceForAccessibility(getString(R.string.closed_captions_off));
                Analytics2.trackButton(getString(R.string.closed_captions), true, false);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek. Progress is in seconds, so a thumb at 42 seeks to 42,000 ms.
        if (mediaPlayer != null && playerReady && fromUser) {
            mediaPlayer.seekTo(progress * 1000);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Playback is not paused here; the player is stopped only in onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops and releases the player, then removes the pending progress task so it cannot post
        // itself again after teardown.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        if (handler != null && progressTask != null) {
            handler.removeCallbacks(progressTask);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's X close icon arrives as the home item; it logs the press and
                // closes the screen.
                Analytics2.trackHomePressed();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
