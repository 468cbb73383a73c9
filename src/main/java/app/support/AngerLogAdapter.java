/*
 * Binds one row per AngerLog, showing a short date, the title and the anger level, and a spoken
 * summary of all three. Tapping a row logs an analytics event and opens Act_show_log for a result,
 * carrying the whole entry in the intent. The entry's id is what gets formatted as its date.
 */
package app.support;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gov.va.mobilehealth.ncptsd.aims.Activities_anger_log.Act_show_log;
import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;

import analytics.Analytics2;

import app.model.AngerLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Each AngerLog here stands for one log entry: its title is shown as the trigger and its anger level
 * as the score.
 */
public class AngerLogAdapter extends RecyclerView.Adapter<AngerLogAdapter.AngerLogViewHolder> {
    /**
     * Held by reference; the caller must notify the adapter after changing it.
     */
    private ArrayList<AngerLog> entries;
    private Activity activity;

    public AngerLogAdapter(Activity activity, ArrayList<AngerLog> entries) {
        this.activity = activity;
        this.entries = entries;
    }

    public static class AngerLogViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout layout;
        protected TextView dateView;
        protected TextView triggerView;
        protected TextView scoreView;

        public AngerLogViewHolder(View v) {
            super(v);
            layout = (LinearLayout)v.findViewById(R.id.item_anger_log_layout);
            dateView = (TextView)v.findViewById(R.id.item_anger_log_date);
            triggerView = (TextView)v.findViewById(R.id.item_anger_log_trigger);
            scoreView = (TextView)v.findViewById(R.id.item_anger_log_score);
        }
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public void onBindViewHolder(AngerLogViewHolder vh, final int position) {
        final AngerLog entry = entries.get(position);
        // Short month and day, e.g. "Mar 5". SimpleDateFormat.format accepts a Date or a Number,
        // and reads a Number as milliseconds since the epoch.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
        String date = sdf.format(entry.getId());
        vh.dateView.setText(AppUtils.capitalize(date));
        vh.triggerView.setText(entry.getTitle());
        vh.scoreView.setText(Integer.toString(entry.getAngerLevel()));
        // The spoken text uses the long date form rather than the short visible one, followed by
        // the title and "score" with the level.
        StringBuilder entryDesc = new StringBuilder(AppUtils.formatLongDate(entry.getId()))
                .append(" ")
                .append(entry.getTitle())
                .append(" ")
                .append(activity.getString(R.string.score) + " " + Integer.toString(entry.getAngerLevel()));
        AppUtils.setButtonDescription(activity, vh.layout, entryDesc.toString());
        vh.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged before the screen opens, so every tap is counted.
                Analytics2.logEvent(activity.getString(R.string.clicked_anger_log));
                Intent intent = new Intent(activity, Act_show_log.class);
                // The entry is sent whole in the intent, so AngerLog must be serializable or
                // parcelable.
                intent.putExtra("anger_log", entry);
                // Request code 25 is how the launching activity's onActivityResult tells this
                // result apart from others.
                activity.startActivityForResult(intent, 25);
            }
        });
    }

    @Override
    public AngerLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_anger_log, parent, false);
        AngerLogViewHolder vh = new AngerLogViewHolder(v);
        return vh;
    }
}
