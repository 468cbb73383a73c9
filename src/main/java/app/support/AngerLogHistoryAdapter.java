/*
 * Binds anger log entries into the same row layout AngerLogAdapter uses, showing the date in the
 * device's long format and the score, with the trigger hidden. Tapping a row opens Act_show_log
 * with the entry, but asks for no result and logs no analytics. The spoken description repeats
 * only the date and the score.
 */
package app.support;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gov.va.mobilehealth.ncptsd.aims.Activities_anger_log.Act_show_log;
import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;

import app.model.AngerLog;

import java.util.ArrayList;

public class AngerLogHistoryAdapter extends RecyclerView.Adapter<AngerLogHistoryAdapter.AngerLogHistoryViewHolder> {
    private ArrayList<AngerLog> entries;
    private Activity activity;

    public AngerLogHistoryAdapter(Activity activity, ArrayList<AngerLog> entries) {
        this.activity = activity;
        this.entries = entries;
    }

    public static class AngerLogHistoryViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout layout;
        protected TextView dateView;
        protected TextView triggerView;
        protected TextView scoreView;

        public AngerLogHistoryViewHolder(View v) {
            super(v);
            layout = (LinearLayout)v.findViewById(R.id.item_anger_log_layout);
            dateView = (TextView)v.findViewById(R.id.item_anger_log_date);
            triggerView = (TextView)v.findViewById(R.id.item_anger_log_trigger);
            scoreView = (TextView)v.findViewById(R.id.item_anger_log_score);
            // Hidden once per holder; since holders are recycled only within this adapter, the
            // trigger stays hidden on every bind.
            triggerView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public void onBindViewHolder(AngerLogHistoryViewHolder vh, final int position) {
        final AngerLog entry = entries.get(position);
        // Locale-dependent long date from Android settings, built again on each bind.
        java.text.DateFormat longDf = DateFormat.getLongDateFormat(activity);
        String date = longDf.format(entry.getId());
        vh.dateView.setText(AppUtils.capitalize(date));
        vh.scoreView.setText(Integer.toString(entry.getAngerLevel()));
        // Leaves out the title to match what the row shows.
        StringBuilder entryDesc = new StringBuilder(AppUtils.formatLongDate(entry.getId()))
                .append(" ")
                .append(activity.getString(R.string.score) + " " + Integer.toString(entry.getAngerLevel()));
        AppUtils.setButtonDescription(activity, vh.layout, entryDesc.toString());
        vh.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Act_show_log.class);
                intent.putExtra("anger_log", entry);
                // Plain startActivity, so nothing comes back to this activity.
                activity.startActivity(intent);
            }
        });
    }


    @Override
    public AngerLogHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_anger_log, parent, false);
        AngerLogHistoryViewHolder vh = new AngerLogHistoryViewHolder(v);
        return vh;
    }
}
