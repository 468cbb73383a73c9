package gov.va.mobilehealth.ncptsd.aims.Activities_tools;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_image_fullscreen;
import gov.va.mobilehealth.ncptsd.aims.R;

import static gov.va.mobilehealth.ncptsd.aims.Activities_tools.ToolTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A custom tool plays by its type: text, image (and full screen), audio, video; a missing file ends the flow. */
@RunWith(RobolectricTestRunner.class)
public class CustomToolTest {

    /**
     * Each test's start() result; its files dir holds the written media and its strings give the
     * expected toast.
     */
    private Application app;
    private Act_tools_list list;
    /**
     * Kept so the video tests can drive pause, stop, restart and destroy on the same flow activity
     * that open() built.
     */
    private ActivityController<Act_tool_flow> controller;

    @Before
    public void setUp() {
        app = start();
    }

    /** Opens the custom tool from the list and rates the anger at 6. */
    private Act_tool_flow open(int type, String name, String content) {
        addCustomTool(type, name, content);
        list = Robolectric.buildActivity(Act_tools_list.class).setup().get();
        idle();
        row(list.findViewById(R.id.tools_rview), name, 1).performClick();
        // The flow is built from the intent the list recorded for the row click, so it gets
        // exactly the extras the list put on it.
        controller = Robolectric.buildActivity(Act_tool_flow.class, shadowOf(list).getNextStartedActivity()).setup();
        Act_tool_flow flow = controller.get();
        idle();
        // The meter starts at 5 with Continue disabled; one plus gives 6 and enables it.
        flow.findViewById(R.id.anger_meter_btn_plus).performClick();
        flow.findViewById(R.id.anger_meter_btn_continue).performClick();
        idle();
        return flow;
    }

    private String file(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // This string is stored as the tool's content, so the image test can compare it with the
        // extra the full-screen screen gets.
        return Uri.fromFile(file).toString();
    }

    @Test
    public void textToolShowsItsText() {
        Act_tool_flow flow = open(0, "My words", "Count to ten slowly.");
        assertEquals("My words", text(flow, R.id.textual_txt_title));
        assertEquals("Count to ten slowly.", text(flow, R.id.textual_txt));
        flow.findViewById(R.id.textual_btn_done).performClick();
        idle();
        // Done goes back to the anger meter, which shows as its seekbar being visible again.
        assertTrue(flow.findViewById(R.id.anger_meter_seekbar).isShown());
    }

    @Test
    public void imageToolOpensFullScreen() throws Exception {
        String uri = file("calm.png");
        Act_tool_flow flow = open(1, "My picture", uri);
        assertEquals("My picture", text(flow, R.id.c_t_image_img_title));
        flow.findViewById(R.id.c_t_image_img_fullscreen).performClick();
        Act_image_fullscreen full = next(flow, Act_image_fullscreen.class);
        // The full-screen screen gets the stored URI unchanged in its "content" extra.
        assertEquals(uri, full.getIntent().getStringExtra("content"));
        full.findViewById(R.id.img_fullscreen_img_close).performClick();
        assertTrue(full.isFinishing());
    }

    /** The device's media store, as the music picker's content URIs reach it: one song, no album art. */
    public static class MediaStoreStandIn extends android.content.ContentProvider {
        /**
         * Read by query(). Each test sets it before setupContentProvider, and sets it to null to
         * make a row without a file path.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * The URI and selection are ignored: every query gets one row with _data from path,
         * album_id 1 and title "Calm song", which is the title checked on the music screen.
         */
        @Override public android.database.Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{"_data", "album_id", "title"});
            cursor.addRow(new Object[]{path, 1, "Calm song"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "audio/wav"; }
        /**
         * The tests only read, so writes change nothing.
         */
        @Override public Uri insert(Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void musicToolPlays() throws Exception {
        // Only the path part of the file URI goes into _data, the column the row's file path is
        // taken from.
        MediaStoreStandIn.path = Uri.parse(file("song.wav")).getPath();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Act_tool_flow flow = open(3, "My song", "content://media/external/audio/media/1");
        assertEquals("My song", text(flow, R.id.c_t_music_record_img_title));
        assertEquals("Calm song", text(flow, R.id.c_t_music_record_txt_title));
        flow.findViewById(R.id.c_t_music_record_img_play_pause).performClick();
        // Play starts the player owned by the shown fragment.
        assertTrue(player(shown(flow)).isPlaying());
        flow.findViewById(R.id.c_t_music_record_btn_done).performClick();
        idle();
        assertTrue(flow.findViewById(R.id.anger_meter_seekbar).isShown());
    }

    @Test
    public void musicFileThatIsThereButCannotBeReadShowsAMessage() throws Exception {
        MediaStoreStandIn.path = Uri.parse(file("locked.wav")).getPath();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Uri song = Uri.parse("content://media/external/audio/media/3");
        // Robolectric's retriever and player know no files: they fail the way a device's do for an unreadable one
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, song), new IllegalArgumentException("locked"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, song), new IOException("locked"));
        open(3, "Locked song", song.toString());
        // Opening alone is enough: the failure is reported as a toast as soon as the tool screen
        // loads.
        assertEquals(app.getString(R.string.this_file_cant_be_played), ShadowToast.getTextOfLatestToast());
    }

    /** The system creates the video's surface, as it does when the screen shows it. */
    private void surfaceCreated(Act_tool_flow flow) {
        SurfaceView surface = flow.findViewById(R.id.c_t_video_surface);
        // Every callback registered on the fake holder gets surfaceCreated, because Robolectric
        // never creates the surface on its own. idle() then runs whatever the callbacks posted.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        idle();
    }

    @Test
    public void videoToolPlaysOnItsSurfaceAndOpensFullScreenOutside() throws Exception {
        String uri = file("clip.mp4");
        Act_tool_flow flow = open(4, "My clip", uri);
        surfaceCreated(flow);
        // The controls are checked only after the surface exists.
        assertTrue(flow.findViewById(R.id.c_t_video_layout_controls).isShown());
        flow.findViewById(R.id.c_t_video_play_pause).performClick();
        assertTrue(player(shown(flow)).isPlaying());
        flow.findViewById(R.id.c_t_video_img_fullscreen).performClick();
        Intent view = shadowOf(flow).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
    }

    @Test
    public void videoToolLeftAndReopenedStopsItsProgressUpdatesWhenClosed() throws Exception {
        Act_tool_flow flow = open(4, "My clip", file("clip.mp4"));
        surfaceCreated(flow);
        // Two complete leave-and-return cycles, each with a new surface, so progress updates
        // started on each return would pile up if one were left running.
        for (int i = 0; i < 2; i++) {
            controller.pause().stop().restart().start().resume();
            surfaceCreated(flow);
        }
        controller.pause().stop().destroy();
        idle();
        // ZERO means the main looper has nothing scheduled, so no progress update survives the
        // destroyed activity.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void videoFileGoneWhenTheScreenComesBackShowsAMessage() throws Exception {
        String uri = file("clip.mp4");
        Act_tool_flow flow = open(4, "My clip", uri);
        // The file is deleted while the screen is stopped, so the failure only shows when the
        // screen comes back.
        controller.pause().stop();
        new File(Uri.parse(uri).getPath()).delete();
        // Robolectric's player knows no files: it fails the way a device's does for a deleted one
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(uri)), new IOException("gone"));
        controller.restart().start().resume();
        surfaceCreated(flow);
        assertEquals(app.getString(R.string.this_file_cant_be_played), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingMediaFileEndsTheFlow() {
        // A file URI whose path does not exist. answer(button1) presses the dialog's positive
        // button, and that finishes the flow.
        Act_tool_flow flow = open(1, "Gone picture", "file:///nowhere/gone.png");
        answer(android.R.id.button1);
        assertTrue(flow.isFinishing());
    }

    @Test
    public void mediaRowWithoutAPathEndsTheFlowLikeAMissingFile() {
        // With a null _data the row exists but points at no file, which is handled the same way as
        // the missing image above.
        MediaStoreStandIn.path = null;
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Act_tool_flow flow = open(3, "Lost song", "content://media/external/audio/media/2");
        answer(android.R.id.button1);
        assertTrue(flow.isFinishing());
    }
}
