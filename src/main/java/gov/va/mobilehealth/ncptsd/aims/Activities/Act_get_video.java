/*
 * Lists the videos in the device's external media store as a two-column grid and hands the chosen
 * one back to the caller as an activity result. onCreate sets up the views, then calls loadVideos,
 * which fills the videos list from a MediaStore query sorted by title, and then showVideos, which
 * reads that list, so the two must run in that order. returnVideo puts the chosen Property's value
 * under the extra "uri", sets RESULT_OK and finishes.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Property;

import app.support.VideoListAdapter;

import gov.va.mobilehealth.ncptsd.aims.R;

import java.util.ArrayList;

/**
 * Must be initiated through startActivityForResult as it returns data to the calling Activity.
 */
public class Act_get_video extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView videoList;
    private TextView emptyText;

    private ArrayList<Property> videos;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_get_video);
        toolbar = (Toolbar) findViewById(R.id.get_video_toolbar);
        videoList = (RecyclerView) findViewById(R.id.get_video_rview);
        emptyText = (TextView) findViewById(R.id.get_video_txt_no_elements);
        // GridLayoutManager extends LinearLayoutManager, so it fits this variable; a span count of
        // 2 lays items out two per row, scrolling vertically.
        LinearLayoutManager linearLayoutManeger = new GridLayoutManager(this, 2);
        linearLayoutManeger.setOrientation(RecyclerView.VERTICAL);
        videoList.setLayoutManager(linearLayoutManeger);
        videoList.setHasFixedSize(true);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.please_wait);

        loadVideos();
        showVideos();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    //Starts the returning of the selected video to the calling Activity
    public void returnVideo(Property property) {
        Intent intent = new Intent();
        // The caller reads the selected video from the "uri" extra; leaving through the home
        // button instead finishes without setting any result.
        intent.putExtra("uri", property.getValue());
        setResult(RESULT_OK, intent);
        finish();
    }

    //Loads the videos contained in the device
    public void loadVideos() {
        Uri videoUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // The projection order fixes the column indexes read below: 0 is the id, 1 the DATA path
        // and 2 the title.
        String[] videoProjection = {MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA, android.provider.MediaStore.Video.VideoColumns.TITLE};
        Cursor cursor = getContentResolver().query(videoUri, videoProjection, null, null, MediaStore.Video.VideoColumns.TITLE + " ASC");
        // The list is created before the cursor check, so a null cursor from the query leaves it
        // empty rather than null.
        videos = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String data = cursor.getString(1);
                String title = cursor.getString(2);
                videos.add(new Property(id, title, data));
            }
            cursor.close();
        }
    }

    //Shows the loaded videos in a RecyclerView
    public void showVideos() {
        if (videos != null) {
            // An empty list shows and announces the empty-state text, but the adapter is still
            // set, so the grid is simply blank.
            if (videos.isEmpty()) {
                emptyText.setVisibility(View.VISIBLE);
                emptyText.announceForAccessibility(getString(R.string.no_videos_on_device));
            }
            VideoListAdapter videoListAdapter = new VideoListAdapter(this, videos);
            videoList.setAdapter(videoListAdapter);
        } else {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.announceForAccessibility(getString(R.string.no_videos_on_device));
        }
    }

}
