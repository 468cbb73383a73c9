/*
 * Exercises creating a custom tool under Robolectric with native graphics, so bitmaps are really
 * encoded, decoded and drawn. setUp clears preferences, runs the splash screen and builds the
 * tools list. Each test reaches Act_create_tool through create() from the list's menu, picks a
 * name, icon and content type, and saves. Pickers and other screens are never really launched: the
 * test reads the intent a tap started and feeds a result back with receiveResult, or builds the
 * next screen from that intent. The content fragment's private recorder, players and handler are
 * read by reflection, and saved tools are read back through AnswerStore.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities_tools;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import app.model.Note;
import app.model.Tier;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_get_video;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_splash;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Creating a custom tool from the tools list: name, icon, each kind of content, saving, and using it in the tool flow. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateToolTest {

    /**
     * The application every test shares with the screens it builds, used for preferences,
     * permissions, the cache folder and the content resolver.
     */
    private Application app;
    /**
     * The controller is kept so openInFlow can pause and resume the list after a tool is saved.
     */
    private ActivityController<Act_tools_list> listController;
    /**
     * The controller of the most recent create screen, set by create(). Tests that drive its
     * lifecycle must call create() or startMemo() first.
     */
    private ActivityController<Act_create_tool> created;
    private Act_tools_list list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every saved preference is wiped, so no tool from an earlier test survives, and firsttime
        // is set to false. commit() writes synchronously, so the values are in place before any
        // screen starts.
        AppUtils.getPreferences(app).edit().clear().putBoolean("firsttime", false).commit();
        SessionLockActivity.lockPending = false;
        // Every MediaPlayer data source reports a 2400 ms duration and no preparation delay. The
        // memo test depends on this, since its 2500 ms elapse outlasts the recording.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(2400, 0));
        // the system starts the providers the manifest declares when the app starts; Robolectric on first use
        app.getContentResolver().acquireContentProviderClient("gov.va.mobilehealth.ncptsd.aims.com.squareup.picasso").close();
        Robolectric.buildActivity(Act_splash.class).setup();
        // The splash screen's started intents are dropped, so later getNextStartedActivity calls
        // return only what the test's own taps start.
        shadowOf(app).clearNextStartedActivities();
        listController = Robolectric.buildActivity(Act_tools_list.class).setup();
        list = listController.get();
        // The looper is drained so the list's rows and menu are ready before a test taps them.
        idle();
    }

    // ---------------------------------------------------------------- the jobs

    @Test
    public void textToolIsCreatedListedAndOpensInTheToolFlow() {
        Act_create_tool screen = create();
        type(screen, R.id.create_tool_edt_name, "Count to ten");
        // Positions count from 0 while clipart names count from 1, so position 2 is stored as
        // clipart_3.
        chooseClipart(screen, 2);
        assertEquals("Change icon", text(screen, R.id.create_tool_txt_icon));
        chooseType(screen, "Text");
        assertEquals("Text", text(screen, R.id.create_tool_txt_content_type));
        // The content alert is hidden as soon as a content type is chosen.
        assertEquals(View.GONE, screen.findViewById(R.id.create_tool_img_content_alert).getVisibility());
        type(screen, R.id.ctt_edt, "Breathe in and count slowly to ten.");

        save(screen);
        assertEquals("Custom tool created", ShadowToast.getTextOfLatestToast());
        Note tool = lastSaved();
        assertEquals(0, tool.getOrder());
        assertEquals("clipart_3", tool.getAttachment().getName());
        // The icon level tells the icon sources apart: 0 for clipart here, 1 for a gallery image
        // and 2 for typed characters in the icon tests below.
        assertEquals(0, tool.getAttachment().getLevel());

        // openInFlow finds the tool on the list by its name and passes the anger meter, so the
        // flow shows the tool's own content.
        Act_tool_flow flow = openInFlow("Count to ten");
        assertEquals("Breathe in and count slowly to ten.", text(flow, R.id.textual_txt));
    }

    @Test
    public void photoToolIsPickedWithThePhotoPickerListedAndShowsItsPicture() throws Exception {
        // A real 60 by 40 PNG is written to the cache, so the flow later has a picture it can
        // decode.
        File photo = picture("beach.png", 60, 40, Bitmap.CompressFormat.PNG);
        Act_create_tool screen = create();
        type(screen, R.id.create_tool_edt_name, "Beach");
        chooseClipart(screen, 0);
        chooseType(screen, "Photo");
        screen.findViewById(R.id.ctt_img).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        assertEquals("image/*", picker.getType());
        // The picker hands back a file URI, and the same URI string is what the saved tool keeps
        // as its title.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();

        save(screen);
        assertEquals(1, lastSaved().getOrder());
        assertEquals(Uri.fromFile(photo).toString(), lastSaved().getTitle());

        Act_tool_flow flow = openInFlow("Beach");
        ImageView image = flow.findViewById(R.id.c_t_image_img_image);
        // The picture is loaded off the main thread. The test polls up to 100 times, sleeping 20
        // ms and then draining the looper each time, for about two seconds in all before giving
        // up.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull("the picture is shown", image.getDrawable());
    }

    @Test
    public void toolWithoutANameCannotBeSaved() {
        Act_create_tool screen = create();
        View save = screen.findViewById(R.id.create_tool_btn_save);
        View alert = screen.findViewById(R.id.create_tool_img_alert_name);
        // A new screen has no name, so save starts disabled and the name alert starts visible.
        assertFalse(save.isEnabled());
        assertEquals(View.VISIBLE, alert.getVisibility());
        chooseClipart(screen, 1);
        chooseType(screen, "Text");
        type(screen, R.id.ctt_edt, "Walk it off.");
        // An icon and content without a name still leave save disabled; the name alone decides it.
        assertFalse(save.isEnabled());

        type(screen, R.id.create_tool_edt_name, "Walk");
        assertTrue(save.isEnabled());
        // A non-empty name hides the alert with INVISIBLE rather than GONE, and clearing the name
        // shows it again.
        assertEquals(View.INVISIBLE, alert.getVisibility());
        type(screen, R.id.create_tool_edt_name, "");
        assertFalse(save.isEnabled());
        assertEquals(View.VISIBLE, alert.getVisibility());
        // The click is forced on the disabled button anyway. The screen must neither finish nor
        // store a tool.
        save.performClick();
        idle();
        assertFalse(screen.isFinishing());
        assertTrue(new AnswerStore(app).getCustomTools().isEmpty());
    }

    @Test
    public void voiceMemoIsRecordedFromTheMicrophoneAndPlayedBack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.RECORD_AUDIO);
        Act_create_tool screen = create();
        chooseType(screen, "Voice memo");
        View record = screen.findViewById(R.id.ctmm_img_record);
        record.performClick();
        // The fragment's private recorder is read by reflection and wrapped in its shadow to check
        // its state and settings.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field(fragment(screen), "recorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ctmm_red_recording_round).getVisibility());
        // Three seconds of looper time run the fragment's timer, which shows elapsed time as
        // h:mm:ss.
        elapse(3000);
        assertEquals("0:00:03", text(screen, R.id.ctmm_txt_time));

        record.performClick();
        // The stop is checked after 700 ms of looper time, so work the fragment posts with a delay
        // has also run.
        elapse(700);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ctmm_layout_controls).getVisibility());
        String memo = Uri.fromFile(new File(recorder.getOutputPath())).toString();
        // The memo is a file URI in a Recordings folder, named with digits and the .3gp extension.
        assertTrue(memo, memo.matches("file://.*/Recordings/\\d+\\.3gp"));
        assertEquals(memo, ((app.createtool.CreateToolMemoFragment) fragment(screen)).getRecordingUri());

        View play = screen.findViewById(R.id.ctmm_btn_play_pause);
        play.performClick();
        MediaPlayer player = (MediaPlayer) field(fragment(screen), "player");
        assertTrue(player.isPlaying());
        assertEquals("Pause audio", play.getContentDescription());
        // 2500 ms is more than the 2400 ms duration set in setUp, so playback completes and the
        // button returns to "Play audio".
        elapse(2500);
        assertFalse(player.isPlaying());
        assertEquals("Play audio", play.getContentDescription());

        type(screen, R.id.create_tool_edt_name, "My voice");
        chooseClipart(screen, 4);
        save(screen);
        assertEquals(2, lastSaved().getOrder());
        assertEquals(memo, lastSaved().getTitle());
    }

    @Test
    public void voiceMemoStopTappedTwiceStopsOnce() throws Exception {
        Act_create_tool screen = startMemo();
        screen.findViewById(R.id.ctmm_img_record).performClick();
        // Both taps come before any looper time passes. After the delay the screen must still end
        // with the playback controls shown.
        screen.findViewById(R.id.ctmm_img_record).performClick();
        elapse(700);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ctmm_layout_controls).getVisibility());
    }

    @Test
    public void voiceMemoIsStoppedWhenTheScreenClosesWhileRecording() throws Exception {
        MediaRecorder recorder = (MediaRecorder) field(fragment(startMemo()), "recorder");
        // The screen is torn down while still recording, and the recorder must end released.
        created.pause().stop().destroy();
        elapse(700);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    @Test
    @Config(shadows = UnpreparedRecorder.class)
    public void voiceMemoThatCannotBePreparedIsNotStarted() throws Exception {
        Act_create_tool screen = startMemo();
        assertEquals("The recording could not be started.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.ctmm_red_recording_round).getVisibility());
    }

    @Test
    public void musicIsPickedFromTheDeviceAndPreviewed() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Uri song = Uri.parse("content://media/external/audio/media/5");
        Media.rows = new String[][] {{"5", "/sdcard/Music/calm.mp3", "Calm song"}};
        Robolectric.setupContentProvider(Media.class, "media");
        Act_create_tool screen = create();
        chooseType(screen, "Music");
        screen.findViewById(R.id.ctm_img_btn_choose_music).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // The music picker is a plain ACTION_PICK on the external audio collection, not the photo
        // picker.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, picker.getData());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(song));
        idle();
        assertEquals("Calm song", text(screen, R.id.ctm_txt_title));
        assertEquals("No artist", text(screen, R.id.ctm_txt_artist));

        screen.findViewById(R.id.ctm_btn_play_pause).performClick();
        assertTrue(((MediaPlayer) field(fragment(screen), "mediaPlayer")).isPlaying());

        type(screen, R.id.create_tool_edt_name, "Calm song");
        chooseClipart(screen, 5);
        save(screen);
        assertEquals(3, lastSaved().getOrder());
        assertEquals(song.toString(), lastSaved().getTitle());
    }

    @Test
    public void aSecondSongReplacesTheFirstPlayerAndItsUpdates() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Media.rows = new String[][] {{"5", "/sdcard/Music/calm.mp3", "Calm"}, {"6", "/sdcard/Music/rain.mp3", "Rain"}};
        Robolectric.setupContentProvider(Media.class, "media");
        Act_create_tool screen = create();
        chooseType(screen, "Music");
        pick(screen, R.id.ctm_img_btn_choose_music, Uri.parse("content://media/external/audio/media/5"));
        View play = screen.findViewById(R.id.ctm_btn_play_pause);
        play.performClick();
        // The first player, the handler and its progress runnable are captured before the song
        // changes, so they can be checked after the second pick.
        MediaPlayer first = (MediaPlayer) field(fragment(screen), "mediaPlayer");
        Handler handler = (Handler) field(fragment(screen), "handler");
        Runnable updater = (Runnable) field(fragment(screen), "progressUpdater");

        pick(screen, R.id.ctm_btn_change_song, Uri.parse("content://media/external/audio/media/6"));
        // END is the shadow state after release(), so the first song's player is released when the
        // second song is picked.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals("Play audio", play.getContentDescription());
        assertFalse("the first song's updater is dropped", handler.hasCallbacks(updater));
    }

    @Test
    public void songThatCannotBeOpenedIsReported() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The file is never created, and both the metadata retriever and the player are told to
        // throw for it.
        Uri song = Uri.fromFile(new File(app.getCacheDir(), "gone.mp3"));
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, song), new IllegalArgumentException("gone"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, song), new IOException("gone"));
        Act_create_tool screen = create();
        chooseType(screen, "Music");
        pick(screen, R.id.ctm_img_btn_choose_music, song);
        // With no metadata, the title shown falls back to the file's name.
        assertEquals("gone.mp3", text(screen, R.id.ctm_txt_title));
        assertEquals("This file can't be played.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoIsPickedWithTheVideoPicker() throws Exception {
        // The video file only has to exist; its bytes are a small PNG, and the shadow player is
        // not asked to decode them here.
        File video = picture("walk.mp4", 8, 8, Bitmap.CompressFormat.PNG);
        Act_create_tool screen = create();
        chooseType(screen, "Video");
        screen.findViewById(R.id.ctv_img).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        assertEquals("video/*", picker.getType());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        idle();
        assertEquals("Tap to change video", text(screen, R.id.ctv_txt_tap_select));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ctv_layout_surface).getVisibility());

        type(screen, R.id.create_tool_edt_name, "Walk");
        chooseClipart(screen, 6);
        save(screen);
        assertEquals(4, lastSaved().getOrder());
        assertEquals(Uri.fromFile(video).toString(), lastSaved().getTitle());
    }

    @Test
    public void videoThatCannotBeReadIsReported() throws Exception {
        Uri gone = Uri.fromFile(new File(app.getCacheDir(), "gone.mp4"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, gone), new IOException("deleted"));
        Act_create_tool screen = create();
        chooseType(screen, "Video");
        pick(screen, R.id.ctv_img, gone);
        // Playback is prepared only once the surface is created, so the error toast appears after
        // showSurface.
        showSurface(screen);
        assertEquals("This file can't be played.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoKeepsOneProgressUpdaterAcrossPauses() throws Exception {
        Act_create_tool screen = create();
        chooseType(screen, "Video");
        pick(screen, R.id.ctv_img, Uri.fromFile(picture("walk.mp4", 8, 8, Bitmap.CompressFormat.PNG)));
        showSurface(screen);
        Handler handler = (Handler) field(fragment(screen), "handler");
        Runnable updater = (Runnable) field(fragment(screen), "progressUpdater");
        // Pausing and resuming, then creating the surface again, sets up playback a second time.
        // The updater captured from the first time must no longer be queued on the handler.
        created.pause().resume();
        showSurface(screen);
        assertFalse("the first player's updater is dropped", handler.hasCallbacks(updater));
    }

    @Test
    public void backAndAChangeOfContentTypeAskBeforeDiscarding() {
        Act_create_tool screen = create();
        type(screen, R.id.create_tool_edt_name, "Walk");
        chooseType(screen, "Text");
        type(screen, R.id.ctt_edt, "Go for a walk.");

        // Switching type after content was entered asks first. button2 declines and keeps both the
        // type and the text.
        chooseType(screen, "Photo");
        assertEquals("Changing the tool type drops the content you entered. Continue?", dialogMessage());
        answer(android.R.id.button2);
        assertEquals("Text", text(screen, R.id.create_tool_txt_content_type));
        assertEquals("Go for a walk.", text(screen, R.id.ctt_edt));

        // Back is sent as a real down and up key pair, so it goes through the activity's own key
        // and back handling.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals("Do you really want to leave? What you entered will be lost.", dialogMessage());
        answer(android.R.id.button2);
        assertFalse(screen.isFinishing());

        // The toolbar's up item asks the same question. button1 confirms, the screen finishes and
        // nothing is stored.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        idle();
        answer(android.R.id.button1);
        assertTrue(screen.isFinishing());
        assertTrue(new AnswerStore(app).getCustomTools().isEmpty());
    }

    @Test
    public void iconIsTypedCharactersDrawnIntoAnImage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Act_create_tool_icon icons = Robolectric.buildActivity(Act_create_tool_icon.class).setup().get();
        icons.findViewById(R.id.create_tool_icon_layout_type).performClick();
        choose("Type in characters");
        type(icons, R.id.create_tool_character_edt, "AB");
        icons.findViewById(R.id.create_tool_icon_txt_save).performClick();
        // Saving the drawn characters is only checked after 600 ms of looper time, so work posted
        // with a delay has run.
        elapse(600);

        assertTrue(icons.isFinishing());
        Tier icon = (Tier) shadowOf(icons).getResultIntent().getSerializableExtra("icon");
        // A typed icon has level 2, keeps the characters as its code, and stores the drawn image
        // as a file URI in its name.
        assertEquals(2, icon.getLevel());
        assertEquals("AB", icon.getCode());
        Bitmap drawn = BitmapFactory.decodeFile(Uri.parse(icon.getName()).getPath());
        // The drawn image is as wide as the character field.
        assertEquals(icons.findViewById(R.id.create_tool_character_edt).getWidth(), drawn.getWidth());
        int corner = drawn.getPixel(2, 2);
        // The corner pixel must be within 12 of each of the two target channel values.
        assertTrue(Math.abs(Color.blue(corner) - 0x96) < 12 && Math.abs(Color.red(corner) - 0x1E) < 12);
    }

    @Test
    public void iconIsAGalleryImageTurnedUprightByItsExifOrientation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // A 60 wide by 30 tall JPEG is tagged with a 90 degree rotation in its EXIF data.
        File photo = picture("portrait.jpg", 60, 30, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Reads of this content URI are served from the JPEG file. The lambda wraps the checked
        // exception because the supplier cannot throw one.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new FileInputStream(photo);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        Act_create_tool_icon icons = Robolectric.buildActivity(Act_create_tool_icon.class).setup().get();
        icons.findViewById(R.id.create_tool_icon_layout_type).performClick();
        choose("Image");
        icons.findViewById(R.id.create_tool_icon_img_selected).performClick();
        Intent gallery = shadowOf(icons).getNextStartedActivity();
        // A picture that can't be read is reported and selects nothing
        shadowOf(icons).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("file://localhost/missing.jpg")));
        idle();
        // button1 closes the error dialog. Save must then do nothing, because no image is
        // selected.
        answer(android.R.id.button1);
        icons.findViewById(R.id.create_tool_icon_txt_save).performClick();
        assertFalse(icons.isFinishing());
        icons.findViewById(R.id.create_tool_icon_img_selected).performClick();
        gallery = shadowOf(icons).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(icons).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        icons.findViewById(R.id.create_tool_icon_txt_save).performClick();

        Tier icon = (Tier) shadowOf(icons).getResultIntent().getSerializableExtra("icon");
        assertEquals(1, icon.getLevel());
        Bitmap upright = BitmapFactory.decodeFile(Uri.parse(icon.getName()).getPath());
        // A 90 degree rotation swaps the sides, so the 60 by 30 source is stored upright as 30
        // wide and 60 tall.
        assertEquals(30, upright.getWidth());
        assertEquals(60, upright.getHeight());
    }

    @Test
    public void videoListShowsTheDeviceVideosAndReturnsTheChosenOne() {
        Media.rows = new String[][] {{"1", "/sdcard/Movies/beach.mp4", "Beach"}, {"2", "/sdcard/Movies/rain.mp4", "Rain"}};
        Robolectric.setupContentProvider(Media.class, "media");
        Act_get_video screen = Robolectric.buildActivity(Act_get_video.class).setup().get();
        RecyclerView grid = screen.findViewById(R.id.get_video_rview);
        // Both provider rows are shown, so the "no elements" text stays hidden.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, screen.findViewById(R.id.get_video_txt_no_elements).getVisibility());
        holder(grid, 1).findViewById(R.id.item_video_card).performClick();
        assertEquals("Rain", ((TextView) holder(grid, 1).findViewById(R.id.item_video_txt)).getText().toString());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The chosen video is returned as its _data path in the "uri" extra, not as a content URI.
        assertEquals("/sdcard/Movies/rain.mp4", shadowOf(screen).getResultIntent().getStringExtra("uri"));
    }

    // ---------------------------------------------------------------- helpers

    /** The device's media store: rows of (_id, _data, title). */
    public static class Media extends ContentProvider {
        /**
         * The rows are shared by every instance and must be set before setupContentProvider. Each
         * row is {_id, _data, title}.
         */
        static String[][] rows;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                if (uri.getLastPathSegment().equals(row[0]) || uri.getLastPathSegment().equals("media")) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = projection[i].equals("_id") ? row[0] : projection[i].equals("_data") ? row[1] : row[2];
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        /**
         * Returning true reports the provider as loaded; the other operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A recorder whose output file cannot be created, as when storage is full or missing. */
    @Implements(MediaRecorder.class)
    public static class UnpreparedRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            // A checked IOException is thrown from a method that does not declare it. raise() is
            // called with T set to RuntimeException, so the compiler accepts it.
            UnpreparedRecorder.<RuntimeException>raise(new IOException("no space left"));
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void raise(Throwable e) throws T {
            throw (T) e;
        }
    }

    /** Taps the view, and the picker it opens hands back this item. */
    private static void pick(Act_create_tool screen, int id, Uri item) {
        screen.findViewById(id).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(item));
        idle();
    }

    /** The video surface is created once it shows, as on a device; Robolectric leaves that out. */
    private static void showSurface(Act_create_tool screen) {
        ((app.createtool.VideoToolFragment) fragment(screen)).surfaceCreated(null);
        idle();
    }

    /** Opens the create screen on a voice memo and taps record. */
    private Act_create_tool startMemo() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.RECORD_AUDIO);
        Act_create_tool screen = create();
        chooseType(screen, "Voice memo");
        screen.findViewById(R.id.ctmm_img_record).performClick();
        return screen;
    }

    /** Opens the create screen from the tools list menu, as a user does. */
    private Act_create_tool create() {
        shadowOf(list).clickMenuItem(R.id.action_tool_custom);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Act_create_tool.class.getName(), intent.getComponent().getClassName());
        created = Robolectric.buildActivity(Act_create_tool.class, intent).setup();
        idle();
        return created.get();
    }

    /** Opens the icon screen, taps the clipart at this position, saves, and hands the result back. */
    private void chooseClipart(Act_create_tool screen, int position) {
        screen.findViewById(R.id.create_tool_layout_choose_icon).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        Act_create_tool_icon icons = Robolectric.buildActivity(Act_create_tool_icon.class, open).setup().get();
        idle();
        holder(icons.findViewById(R.id.create_tool_icon_rview), position).findViewById(R.id.item_clipart_img).performClick();
        icons.findViewById(R.id.create_tool_icon_txt_save).performClick();
        assertTrue(icons.isFinishing());
        shadowOf(screen).receiveResult(open, shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());
        idle();
    }

    /**
     * Opens the content-type popup menu and picks the item with this title.
     */
    private void chooseType(Act_create_tool screen, String title) {
        screen.findViewById(R.id.create_tool_layout_content_type).performClick();
        choose(title);
    }

    /**
     * Save must be enabled before the tap, and the screen must finish afterwards.
     */
    private void save(Act_create_tool screen) {
        assertTrue(screen.findViewById(R.id.create_tool_btn_save).isEnabled());
        screen.findViewById(R.id.create_tool_btn_save).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    /**
     * The newest tool is the last one in the list. An empty store makes get(-1) throw.
     */
    private Note lastSaved() {
        ArrayList<Note> tools = new AnswerStore(app).getCustomTools();
        return tools.get(tools.size() - 1);
    }

    /** Back on the tools list: taps the tool, rates the anger and continues to the tool itself. */
    private Act_tool_flow openInFlow(String name) {
        // The list is paused and resumed, as when returning to it, before its rows are searched.
        listController.pause().resume();
        idle();
        RecyclerView rows = list.findViewById(R.id.tools_rview);
        View row = null;
        // The scan starts at position 1, so the item at position 0 is never matched. It stops at
        // the first row showing the exact name.
        for (int i = 1; row == null && i < rows.getAdapter().getItemCount(); i++) {
            View item = holder(rows, i);
            if (shows(item, name)) {
                row = item;
            }
        }
        assertNotNull(name + " is listed", row);
        row.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Act_tool_flow.class.getName(), intent.getComponent().getClassName());
        Act_tool_flow flow = Robolectric.buildActivity(Act_tool_flow.class, intent).setup().get();
        idle();
        // The meter is raised one step before continuing, then the looper is drained so the tool's
        // own screen is shown.
        flow.findViewById(R.id.anger_meter_btn_plus).performClick();
        flow.findViewById(R.id.anger_meter_btn_continue).performClick();
        idle();
        return flow;
    }

    /** Taps the item with this title in the popup menu that is showing. */
    private void choose(String title) {
        idle();
        // The popup's items are the MenuItems of its ListView. Clicking by position runs the
        // menu's own item handling.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView items = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // Fails the test when no item has this title.
        fail("no item " + title);
    }

    /**
     * After scrolling, a measure and layout at a fixed 480 by 800 px is forced, so holders exist
     * for the position. A position still outside that area leaves the holder null.
     */
    private static View holder(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Depth-first search that returns the first match in child order, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search for a TextView whose whole text equals this string; a partial match does
     * not count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * setText runs the field's text watchers. The looper is drained so their posted updates, such
     * as enabling save, have run.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
        idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        // Reads the message of the latest dialog shown, so it must be called while that dialog is
        // the newest one.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button of the dialog on screen: android.R.id.button1 (yes) or button2 (no). */
    private static void answer(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    private static Object fragment(Act_create_tool screen) {
        // The content fragment sits in this container; callers cast it or read its fields.
        return screen.getSupportFragmentManager().findFragmentById(R.id.create_tool_container_content);
    }

    /**
     * getDeclaredField only sees fields declared on the runtime class itself, not on its
     * superclasses, and throws NoSuchFieldException for any other name.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** A plain picture of this size in the app's cache folder, as a picker would hand over. */
    private File picture(String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper's clock by this many milliseconds and runs every task due in that
     * time.
     */
    private static void elapse(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
