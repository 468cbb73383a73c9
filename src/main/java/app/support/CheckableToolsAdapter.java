/*
 * Shows a list of Badge tools as rows with a checkbox, where tapping a row flips that tool's
 * active flag in place. The adapter keeps the caller's list, so each toggle changes the same Badge
 * objects the ToolsFragment reads. After a toggle it logs the selection through Analytics2 and
 * asks the fragment to redraw with refreshList(false). Each row's spoken description is rebuilt to
 * match its checkbox, adding the checked string only while the tool is active.
 */
package app.support;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics2;
import app.calendar.ToolsFragment;
import app.model.Badge;

import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;

import java.util.ArrayList;

public class CheckableToolsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private ToolsFragment view;

    /**
     * Held by reference, so toggles in the click listener change the fragment's own Badge objects,
     * and getItemCount follows any change in the list's size.
     */
    private ArrayList<Badge> tools;

    public CheckableToolsAdapter(Activity activity, ToolsFragment view, ArrayList<Badge> _tools) {
        this.activity = activity;
        this.view = view;
        this.tools = _tools;
    }

    /**
     * Caches the row container, label and checkbox from item_list_checked; the whole row container
     * is the tap target, not the checkbox alone.
     */
    public static class CheckableViewHolder extends RecyclerView.ViewHolder {

        protected LinearLayout layout;
        protected TextView nameText;
        protected AppCompatCheckBox checkBox;

        public CheckableViewHolder(View view) {
            super(view);
            layout = view.findViewById(R.id.item_list_checked_layout);
            nameText = view.findViewById(R.id.item_list_checked_txt);
            checkBox = view.findViewById(R.id.item_list_checked_checkbox);
        }

    }

    @Override
    public int getItemCount() {
        return tools.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        // Checked item
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_checked, parent, false);
        // Every row uses this one layout, so viewType is ignored.
        holder = new CheckableViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {

        if (holder instanceof CheckableViewHolder) {

            // Set tool data
            final Badge tool = tools.get(i);
            CheckableViewHolder h = (CheckableViewHolder) holder;
            h.nameText.setText(tool.getLabel());
            // Checkbox and description are set from the Badge on every bind because recycled
            // holders keep the previous row's state; e.g. an inactive tool labelled X gets X
            // followed by the button string.
            if (tool.isActive()) {
                h.layout.setContentDescription(tool.getLabel() + " " + activity.getString(R.string.checked) + " " + activity.getString(R.string.button));
                h.checkBox.setChecked(true);
            } else {
                h.layout.setContentDescription(tool.getLabel() + " " + activity.getString(R.string.button));
                h.checkBox.setChecked(false);
            }

            // Tool select
            h.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tool.setActive(!tool.isActive()); // Toggle selected
                    // Checkbox and description are updated after the flip so they show the new
                    // state.
                    h.checkBox.setChecked(tool.isActive());
                    if (tool.isActive()) {
                        h.layout.setContentDescription(tool.getLabel() + " " + activity.getString(R.string.checked) + " " + activity.getString(R.string.button));

                    } else {
                        h.layout.setContentDescription(tool.getLabel() + " " + activity.getString(R.string.button));

                    }
                    // Tools whose count is at or above Constants.ID_OFFSET are logged as custom
                    // with a fixed string and not their label; the rest log the
                    // selected_coping_tool string followed by the label.
                    if (tool.getCount() >= Constants.ID_OFFSET) {
                        Analytics2.logCustomSelection(activity.getString(R.string.selected_custom_coping_tool), tool.isActive(), true, true);
                    } else {
                        Analytics2.logSelection(activity.getString(R.string.selected_coping_tool) + " " + tool.getLabel(), tool.isActive(), true);
                    }

                    // The fragment redraws from the changed flags instead of this adapter
                    // notifying itself.
                    CheckableToolsAdapter.this.view.refreshList(false);

                }

            });

        }

    }

}
