/*
 * Binds a list of Record tools to RecyclerView rows for Act_replace_tool, and a tap passes a label
 * and the tool id back through activity.replaceTool. Each row shows the record's name and an icon
 * sized to a tenth of the real screen width. Records with ids at or above Constants.ID_OFFSET get
 * a round background, padding and a longer content description, and other records get none of
 * these. The icon comes from a bundled drawable looked up by name or from a URI loaded through
 * PlanCatalog.
 */
package app.support;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Record;

import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_replace_tool;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.util.ArrayList;

public class ReplaceToolAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Act_replace_tool activity;
    private ArrayList<Record> items;
    /**
     * Pixel size of R.dimen.padding_x_small, read once in the constructor and applied to all four
     * sides of custom-tool icons.
     */
    private int padding;

    public ReplaceToolAdapter(Act_replace_tool activity, ArrayList<Record> items) {
        this.activity = activity;
        this.items = items;
        padding = activity.getResources().getDimensionPixelOffset(R.dimen.padding_x_small);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Items are read by position with no offset, since this adapter has no header or footer
        // rows.
        final Record record = items.get(position);

        // The cast holds because onCreateViewHolder only ever builds ReplaceToolViewHolder.
        ReplaceToolViewHolder h = (ReplaceToolViewHolder) holder;
        h.title.setText(record.getName());

        // Each branch sets background, padding and description together, because a recycled holder
        // keeps whatever the record it last showed set.
        if (record.getId() >= Constants.ID_OFFSET) {
            h.icon.setBackgroundResource(R.drawable.bg_round_inside);
            h.icon.setPadding(padding, padding, padding, padding);
            h.container.setContentDescription(record.getName() + " " + activity.getString(R.string.tap_and_hold_to_delete));
        } else {
            h.icon.setBackgroundResource(0);
            h.icon.setPadding(0, 0, 0, 0);
            h.container.setContentDescription(record.getName());
        }

        // Type 0 is a bundled drawable, anything else is an image URI
        if (record.getTier().getLevel() == 0) {
            h.icon.setImageResource(AppUtils.getDrawableId(activity, record.getTier().getName()));
        } else {
            // This clears any padding the custom branch above set, so an image loaded from a URI
            // fills the icon whatever the id.
            h.icon.setPadding(0, 0, 0, 0);
            // The target size is a tenth of the real screen width, which matches the icon size
            // fixed in ReplaceToolViewHolder.
            PlanCatalog.loadImageResized(activity, Uri.parse(record.getTier().getName()), h.icon, AppUtils.getRealScreenWidth(activity) / 10);
        }

        h.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures the record bound at this moment and is replaced on every
                // bind, so a recycled row never reports a stale tool.
                activity.replaceTool(describeTool(record), record.getId());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_list_tool, parent, false);
        return new ReplaceToolViewHolder(activity, v);
    }

    /**
     * Custom tools (id 100 and above) are labelled with the custom-tool string plus the name from
     * PlanCatalog.getCustomToolName. Built-in tools use their own name.
     */
    public String describeTool(Record tool) {
        // The custom label ignores the record's own name and uses PlanCatalog's name for the id,
        // while a built-in tool returns getName() unchanged.
        if (tool.getId() >= Constants.ID_OFFSET) {
            return activity.getString(R.string.custom_tool) + " " + PlanCatalog.getCustomToolName(tool.getId());
        } else {
            return tool.getName();
        }
    }

    /**
     * Holds the views of item_list_tool and sets the icon to a square a tenth of the real screen
     * width at creation, so every bound row keeps one icon size.
     */
    public static class ReplaceToolViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout container;
        protected TextView title;
        protected ImageView icon;

        public ReplaceToolViewHolder(Activity activity, View v) {
            super(v);

            container = (LinearLayout) v.findViewById(R.id.item_list_tool_layout);
            title = (TextView) v.findViewById(R.id.item_list_tool_txt);
            icon = (ImageView) v.findViewById(R.id.item_list_tool_img);
            icon.getLayoutParams().width = AppUtils.getRealScreenWidth(activity) / 10;
            icon.getLayoutParams().height = AppUtils.getRealScreenWidth(activity) / 10;
        }
    }
}
