/*
 * Lets the user pick a video, shows it on a SurfaceView sized to keep its aspect ratio, and plays
 * it with a play/pause button, a seek bar and an elapsed-time label. On API 33 and up, the system
 * photo picker returns a content URI to onVideoPicked. Below that, after a storage permission
 * check, EasyImage returns a file, which is copied into app storage and used through a file URI.
 * The player is not built at pick time but in surfaceCreated, which calls preparePlayer; the
 * prepared listener fits the surface, seeks to savedPosition and starts the once-a-second progress
 * loop. onPause releases the player and hides the surface, and onResume shows it again so a new
 * surface, and with it a new player, is created.
 */
package app.createtool;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;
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

import java.io.File;
import java.io.IOException;

import pl.aprilapps.easyphotopicker.EasyImage;
import pl.aprilapps.easyphotopicker.MediaFile;
import pl.aprilapps.easyphotopicker.MediaSource;

public class VideoToolFragment extends Fragment implements SurfaceHolder.Callback, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private Act_create_tool activity;

    /**
     * String form of the chosen video: either a content URI from the photo picker or a file URI of
     * the copied file. It is null until a pick.
     */
    private String videoUri;

    private ImageView thumbnailView;
    private TextView tapSelectText;
    private RelativeLayout surfaceLayout;
    private SurfaceView videoSurface;
    private LinearLayout controlsLayout;
    private FloatingActionButton playPauseButton;
    private SeekBar seekBar;
    private TextView timeText;

    /**
     * Created in preparePlayer, and set back to null by onPause and by a failed setDataSource.
     */
    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private Handler handler;
    private Runnable progressUpdater;

    /**
     * Built only below API 33; from 33 up, the photo picker launcher is used instead.
     */
    private EasyImage mediaPicker;
    private static final int REQUEST_CODE_READ_STORAGE = 78;
    /**
     * Playback position in ms. onPause saves it and the next prepared listener seeks to it; a new
     * pick resets it to 0.
     */
    private int savedPosition = 0;
    /**
     * True from onPrepared until onPause; the progress loop skips its updates while it is false.
     */
    private boolean isPrepared = false;
    boolean hasMedia = false;
    boolean hasSelection = false;

    /**
     * Registered only on API 33 and up, so launchVideoPicker must only be called there.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickVideoLauncher = null;
    /**
     * Used only for the grantUriPermission call in onVideoPicked.
     */
    private final Uri imagesUri = Uri.parse("content://media/external/images/media");
    private final String mediaProviderPackage = "com.android.providers.media.MediaProvider";

    /**
     * registerForActivityResult must run before the fragment reaches STARTED; it is called from
     * onCreateView, which comes earlier.
     */
    private void registerPicker() {
        pickVideoLauncher = registerForActivityResult(new PickVisualMedia(), uri -> {
            onVideoPicked(uri);
        });
    }

    /**
     * Handles the photo picker's result; a null URI means the picker was closed without a choice.
     */
    private void onVideoPicked(Uri video) {
        getContext().grantUriPermission(mediaProviderPackage, imagesUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (video != null) {
            ContentResolver resolver = getContext().getContentResolver();
            // Taking a persistable grant keeps the content URI readable after the app restarts, so
            // videoUri stays playable later.
            resolver.takePersistableUriPermission(video, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            hasSelection = true;
            hasMedia = true;

            videoUri = video.toString();
            // The new video starts from the beginning, not from where the previous one was paused.
            savedPosition = 0;

            // The surface layout becomes visible for the new video; the player itself is built
            // from surfaceCreated.
            surfaceLayout.setVisibility(View.VISIBLE);
            tapSelectText.setText(R.string.tap_to_change_video);

            PlanCatalog.focusViewDelayed(videoSurface);

        } else {
            Toast.makeText(getContext(), "No image selected.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Asks the system picker for videos only. The result comes back through the callback given in
     * registerPicker.
     */
    private void launchVideoPicker() {
        PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                .setMediaType(PickVisualMedia.VideoOnly.INSTANCE)
                .build();

        pickVideoLauncher.launch(request);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_create_tool_video, container, false);

        thumbnailView = rootView.findViewById(R.id.ctv_img);
        tapSelectText = rootView.findViewById(R.id.ctv_txt_tap_select);
        surfaceLayout = rootView.findViewById(R.id.ctv_layout_surface);
        videoSurface = rootView.findViewById(R.id.ctv_surface);
        controlsLayout = rootView.findViewById(R.id.ctv_layout_controls);
        playPauseButton = rootView.findViewById(R.id.ctv_play_pause);
        seekBar = rootView.findViewById(R.id.ctv_seekbar);
        timeText = rootView.findViewById(R.id.ctv_txt_time);

        thumbnailView.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        videoSurface.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        // The surface area is the screen width divided by 1.6 in height, so a 1080 px wide screen
        // gives 675 px. onPrepared fits the video into this box.
        surfaceLayout.getLayoutParams().height = (int) (AppUtils.getRealScreenWidth(getActivity()) / 1.6);

        // Adding the callback ties player creation to the surface's life, because surfaceCreated
        // calls preparePlayer.
        surfaceHolder = videoSurface.getHolder();
        surfaceHolder.addCallback(this);

        // From API 33, the system photo picker is used and needs no storage permission; older
        // versions use EasyImage after a permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerPicker();
        } else {
            mediaPicker = new EasyImage.Builder(requireContext())
                    .setCopyImagesToPublicGalleryFolder(true)
                    .allowMultiple(false).build();
        }

        return rootView;
    }

    ///////////////////////// Override Methods ///////////////////////////////////////////////
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (Act_create_tool) getActivity();
    }

    @Override
    public void onResume() {
        // When a video has been chosen, showing the surface again recreates it, and surfaceCreated
        // then rebuilds the player that onPause released.
        if (videoUri != null) {
            videoSurface.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // The player is released on every pause, so its position is read first and restored by the
        // next player's prepared listener: paused at 42,500 ms, the next player seeks to 42,500.
        // Hiding the surface destroys it, which pairs with onResume showing it again.
        if (mediaPlayer != null) {
            savedPosition = mediaPlayer.getCurrentPosition();
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            isPrepared = false;
            playPauseButton.setImageResource(R.drawable.play);
            playPauseButton.setContentDescription(getString(R.string.play_video));
            playPauseButton.announceForAccessibility(getString(R.string.play_video));
            videoSurface.setVisibility(View.GONE);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            videoSurface.destroyDrawingCache();
        }

        // The loop re-posts itself every second, so it is removed here to keep it from touching
        // views after they are gone.
        if (handler != null && progressUpdater != null)
            handler.removeCallbacks(progressUpdater);
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_READ_STORAGE:
                // On API 33 and up, the photo picker is launched without looking at grantResults.
                // Below that, only a grant opens EasyImage, and a denial or an empty result shows
                // the error dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    launchVideoPicker();
                } else {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // permission was granted, open the picker
                        this.mediaPicker.openDocuments(this);
                    } else { // permission denied
                        AppUtils.showErrorDialog(getActivity(),
                                getString(R.string.need_permission_read_storage_to_use_function));
                    }
                }
                break;
        }
    }

    ///////////////////////////// Methods ///////////////////////////////////////////////

    public String getVideoUri() {
        // Null until a video has been chosen.
        return videoUri;
    }

    /**
     * Must be called only after preparation, because it reads getDuration for the bar's range. The
     * prepared listener calls it right after setting isPrepared.
     */
    public void startProgressUpdates () {
        // A 95,600 ms video gives the bar a max of 95, matching the seconds that onProgressChanged
        // turns back into milliseconds.
        seekBar.setMax(mediaPlayer.getDuration() / 1000);
        // The updater of an earlier player is removed, so only one runs.
        if (handler != null && progressUpdater != null)
            handler.removeCallbacks(progressUpdater);

        handler = new Handler();
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && isPrepared) {
                    try {
                        timeText.setText(PlanCatalog.formatElapsedTime(mediaPlayer.getCurrentPosition()));
                        int currentPosition = mediaPlayer.getCurrentPosition() / 1000;
                        seekBar.setProgress(currentPosition);
                        timeText.setContentDescription(PlanCatalog.formatDuration(getActivity(), mediaPlayer.getCurrentPosition()));
                    } catch (Exception e) {
                        // Ignore an exception since this is only a progress indicator
                    }
                }

                // Repeat every 1000 milliseconds (1 second)
                handler.postDelayed(this, 1000);
            }
        };

        // Run the updater
        getActivity().runOnUiThread(progressUpdater);
    }

    /**
     * Builds a player for videoUri bound to the current surface and starts asynchronous
     * preparation, and does nothing when no video has been chosen. It is called from
     * surfaceCreated, so the holder passed to setDisplay has a live surface.
     */
    public void preparePlayer() {
        Uri uri = null;

        if (videoUri != null) {
            uri = Uri.parse(videoUri);
        }

        if (uri != null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mediaPlayer) {
                    // Adjust the size of the video
                    // so it fits on the screen
                    float videoProportion = (float) mediaPlayer.getVideoWidth() / (float) mediaPlayer.getVideoHeight();
                    int originalWidth = surfaceLayout.getWidth();
                    int originalHeight = surfaceLayout.getHeight();
                    float screenProportion = (float) originalWidth / (float) originalHeight;
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
                    // The video is fitted inside the surface layout and keeps its aspect ratio.
                    // With the layout at 1080 by 675 (ratio 1.6), a 1920 by 1080 video (about
                    // 1.78) is wider, so it gets the full 1080 width, a height of 607, and is
                    // centred vertically. A 720 by 1280 video (0.5625) gets the full 675 height, a
                    // width of 379, and is centred horizontally.
                    if (videoProportion > screenProportion) {
                        lp.width = originalWidth;
                        lp.height = (int) (originalWidth / videoProportion);
                        lp.addRule(RelativeLayout.CENTER_VERTICAL);
                    } else {
                        lp.width = (int) (videoProportion * originalHeight);
                        lp.height = originalHeight;
                        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    }
                    videoSurface.setLayoutParams(lp);

                    // Restores the point where onPause stopped, or the start for a newly picked
                    // video.
                    mediaPlayer.seekTo(savedPosition);

                    // isPrepared is set before startProgressUpdates so the loop's first tick is
                    // not skipped.
                    isPrepared = true;
                    startProgressUpdates();
                }

            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    playPauseButton.setImageResource(R.drawable.play);  // change pause image to play icon
                    playPauseButton.setContentDescription(getString(R.string.play_video));
                    playPauseButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
                    // Fills the bar at the end, in case the last tick came before completion.
                    seekBar.setProgress(seekBar.getMax());
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    videoSurface.announceForAccessibility(getString(R.string.this_file_cant_be_played));
                    Toast.makeText(getActivity(), getString(R.string.this_file_cant_be_played), Toast.LENGTH_LONG).show();
                    // Returning false lets MediaPlayer go on to call the completion listener,
                    // which resets the button to play.
                    return false;
                }
            });
            mediaPlayer.setScreenOnWhilePlaying(true);
            // The surface is attached before prepareAsync; without a display, only the audio would
            // play.
            mediaPlayer.setDisplay(surfaceHolder);

            try {
                mediaPlayer.setDataSource(getActivity(), uri);
            } catch (IOException e) {
                e.printStackTrace();
                // Without a source the player cannot be prepared; it is dropped and the user told.
                Toast.makeText(getActivity(), getString(R.string.this_file_cant_be_played), Toast.LENGTH_LONG).show();
                mediaPlayer.release();
                mediaPlayer = null;
                return;
            }

            mediaPlayer.prepareAsync();
            // The controls replace the thumbnail as soon as preparation starts, before the
            // prepared listener runs.
            controlsLayout.setVisibility(View.VISIBLE);
            thumbnailView.setVisibility(View.GONE);
        }
    }


    ///////////////////////// Result Methods ////////////////////////////////////////
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Results from EasyImage, the picker used below API 33, are routed through its handler to
        // the callbacks below.
        mediaPicker.handleActivityResult(requestCode, resultCode, imageReturnedIntent, requireActivity(), new EasyImage.Callbacks() {
            @Override
            public void onCanceled(MediaSource source) {
                // Nothing here
            }

            @Override
            public void onImagePickerError(@NonNull Throwable error, @NonNull MediaSource source) {
                error.printStackTrace();
                Toast.makeText(getContext(), "No image selected.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onMediaFilesPicked(@NonNull MediaFile[] mediaFiles, @NonNull MediaSource source) {
                // allowMultiple(false) limits the pick to one file, so only the first entry is
                // used.
                File myFile = mediaFiles[0].getFile();

                // The picked file is copied into the app's external files directory under its own
                // name, and the player reads that copy through a file URI.
                File destFile = new File(requireContext().getExternalFilesDir(null), myFile.getName());
                AppUtils.copyFile(myFile, destFile);
                videoUri = Uri.fromFile(destFile).toString();

                savedPosition = 0;

                surfaceLayout.setVisibility(View.VISIBLE);
                tapSelectText.setText(R.string.tap_to_change_video);

                PlanCatalog.focusViewDelayed(videoSurface);
            }
        });

    }

    //////////////////////// OnClicks ////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // The player is null before the surface exists and after onPause, so a tap at those times
        // does nothing.
        if (view.getId() == playPauseButton.getId()) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playPauseButton.setImageResource(R.drawable.play);  // change pause image to play icon
                    playPauseButton.setContentDescription(getString(R.string.play_video));
                    playPauseButton.announceForAccessibility(getString(R.string.play_video));
                    Analytics2.logEvent(getActivity(), "3767");
                } else {
                    mediaPlayer.start();
                    playPauseButton.setImageResource(R.drawable.pause);  // change play image to pause icon
                    playPauseButton.setContentDescription(getString(R.string.pause_video));
                    playPauseButton.announceForAccessibility(getString(R.string.pause_video));
                    Analytics2.logEvent(getActivity(), "3766");
                }
            }
        }
        // Tapping either the thumbnail or the surface chooses a video: the photo picker on API 33
        // and up, otherwise EasyImage once the storage permission is granted.
        if (view.getId() == thumbnailView.getId()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                launchVideoPicker();
            } else {
                if (ContextCompat.checkSelfPermission(getActivity(), AppUtils.getWriteStoragePermission()) != PackageManager.PERMISSION_GRANTED) {
                    this.requestPermissions(AppUtils.getStoragePermissions(), REQUEST_CODE_READ_STORAGE);
                } else {
                    this.mediaPicker.openDocuments(this);
                }
            }
        }
        // Same picking path as the thumbnail, with its own event logged first.
        if (view.getId() == videoSurface.getId()) {
            Analytics2.logEvent(getActivity(), "3765");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                launchVideoPicker();
            } else {
                if (ContextCompat.checkSelfPermission(getActivity(), AppUtils.getWriteStoragePermission()) != PackageManager.PERMISSION_GRANTED) {
                    this.requestPermissions(AppUtils.getStoragePermissions(), REQUEST_CODE_READ_STORAGE);
                } else {
                    this.mediaPicker.openDocuments(this);
                }
            }
        }
    }

    ////////////////////// SeekBar Overrides /////////////////////////////////////////////////
    @Override
    public void onProgressChanged(SeekBar seekBar, int seek, boolean fromUser) {
        // Change the player position if the slider position has changed
        if (mediaPlayer != null && fromUser) {
            // Seconds become milliseconds, so 30 on the bar seeks to 30,000 ms. Only moves made by
            // the user seek, so the loop's setProgress calls are not sent back to the player.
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

    /////////////////////// SurfaceHolder Overrides ////////////////////////////////////
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Not needed
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface exists from here on, which setDisplay in preparePlayer needs. This runs on
        // the first layout and again each time the surface is shown after onPause hid it.
        preparePlayer();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Not needed
    }


}
