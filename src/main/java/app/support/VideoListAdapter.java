/*
 * Shows video cards for Act_get_video, each with a thumbnail that Glide loads from a local file
 * and the video's title. Each Property holds the title as its key and a URI string as its value.
 * Tapping a card hands that Property back through activity.returnVideo.
 */
package app.support;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.model.Property;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_get_video;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.io.File;
import java.util.ArrayList;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {
    private Act_get_video activity;
    private ArrayList<Property> videos;

    public VideoListAdapter(Act_get_video activity, ArrayList<Property> videos) {
        this.activity = activity;
        this.videos = videos;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        final Property p = videos.get(position);
        Glide.with(activity).load(Uri.fromFile(new File(Uri.parse(p.getValue()).getPath()))).thumbnail(0.6f).into(holder.thumbnail);
        holder.title.setText(p.getKey());
        // The spoken description is the title followed by the button string.
        holder.card.setContentDescription(p.getKey() + " " + activity.getString(R.string.button));

        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Property captured for this position is returned unchanged.
                activity.returnVideo(p);
            }
        });
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_video, parent, false);
        return new VideoViewHolder(v, activity);
    }

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        protected CardView card;
        protected ImageView thumbnail;
        protected TextView title;

        public VideoViewHolder(View v, Activity activity) {
            super(v);

            card = (CardView) v.findViewById(R.id.item_video_card);
            thumbnail = (ImageView) v.findViewById(R.id.item_video_img);
            title = (TextView) v.findViewById(R.id.item_video_txt);
            // Card height is two thirds of the real screen width, so a screen 1080 pixels wide
            // gives 720.
            card.getLayoutParams().height = (int) (AppUtils.getRealScreenWidth(activity) / 1.5);
        }
    }
}
