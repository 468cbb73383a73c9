/*
 * Shows a list of Message thoughts below a single header row, and the header lists the pinned
 * thoughts. Position 0 is the header, and each later position maps to thoughts[position - 1]. The
 * header rows are not recycled items. populateLayout inflates them by hand into a LinearLayout,
 * each with a long-press that asks the activity to delete that thought. Both lists are held by
 * reference, so changes the activity makes show after a rebind.
 */
package app.support;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Message;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_ts_add_thought;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.util.ArrayList;

public class AddThoughtAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Message> thoughts;
    private ArrayList<Message> pinnedThoughts;
    private Act_ts_add_thought activity;

    public AddThoughtAdapter(Act_ts_add_thought activity, ArrayList<Message> thoughts, ArrayList<Message> pinnedThoughts) {
        this.activity = activity;
        this.pinnedThoughts = pinnedThoughts;
        this.thoughts = thoughts;
    }

    public static class AddThoughtHeaderViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout headerLayout;

        public AddThoughtHeaderViewHolder(View v) {
            super(v);
            headerLayout = (LinearLayout)v.findViewById(R.id.header_ts_layout_my);
        }
    }

    public static class AddThoughtItemViewHolder extends RecyclerView.ViewHolder {
        protected TextView label;

        public AddThoughtItemViewHolder(View v) {
            super(v);
            label = (TextView)v.findViewById(R.id.item_list_ts);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header; an empty thoughts list still shows the header.
        return thoughts.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 marks the header and 1 an item; onCreateViewHolder branches on exactly these
        // values.
        if(position == 0) {
            return 0;
        } else {
            return 1;
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(holder instanceof AddThoughtHeaderViewHolder) {
            populateLayout(((AddThoughtHeaderViewHolder) holder).headerLayout);
        } else {
            AddThoughtItemViewHolder vh = (AddThoughtItemViewHolder) holder;
            // Shifted by one because position 0 is the header.
            Message message = thoughts.get(position - 1);
            vh.label.setText(message.getText());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Any type other than 0 gets the item layout.
        if(viewType != 0) {
            View v = layoutInflater.inflate(R.layout.item_list_ts, parent, false);
            holder = new AddThoughtItemViewHolder(v);
        } else {
            View v = layoutInflater.inflate(R.layout.header_ts_add_thought, parent, false);
            holder = new AddThoughtHeaderViewHolder(v);
        }
        return holder;
    }

    public void populateLayout(LinearLayout headerLayout) {
        View row;
        LayoutInflater inflater = activity.getLayoutInflater();
        // Cleared first so rebinding the header does not duplicate pinned rows.
        headerLayout.removeAllViews();
        for(int i = 0; i < pinnedThoughts.size(); i ++) {
            // Captured by the listener so each row deletes its own message, not whatever i holds
            // later.
            final Message pinnedThought = pinnedThoughts.get(i);
            row = inflater.inflate(R.layout.item_list_ts, null);
            TextView text = (TextView)row.findViewById(R.id.item_list_ts);
            text.setText(pinnedThought.getText());
            text.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    activity.deleteThought(pinnedThought);
                    // Returning false leaves the long press unconsumed, so other handlers for it
                    // can still run.
                    return false;
                }
            });
            // Adds the delete hint to the spoken text so screen-reader users learn the long-press
            // gesture.
            text.setContentDescription(pinnedThoughts.get(i).getText() + " " + activity.getString(R.string.tap_and_hold_to_delete));
            text.setFocusable(true);
            text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            headerLayout.addView(row);
        }
    }
}
