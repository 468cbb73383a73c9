/*
 * Shows the tool list as a RecyclerView with one header row of favorite tools, one row per Record
 * and one footer row that opens a random tool. The header is at position 0, the tools fill
 * positions 1 through items.size(), and the footer comes last. Tapping a tool or the footer logs
 * an analytics event and starts either Act_warning_tool or Act_tool_flow, with the Record in the
 * "tool" extra. Long-pressing a custom tool (id at or above Constants.ID_OFFSET) asks for
 * confirmation, then removes the tool from the list and from AnswerStore.
 */
package app.support;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Record;

import analytics.Analytics2;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_warning_tool;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tool_flow;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.util.ArrayList;

public class ToolListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    private ArrayList<Record> items;
    /**
     * Rendered only by the header row and passed to PlanCatalog.populateFavoriteToolsWithActions
     * each time the header is bound.
     */
    private ArrayList<Record> favorites;
    private int padding;

    public ToolListAdapter(Activity activity, ArrayList<Record> items, ArrayList<Record> favorites) {
        this.activity = activity;
        this.items = items;
        this.favorites = favorites;
        padding = activity.getResources().getDimensionPixelOffset(R.dimen.padding_x_small);
    }

    @Override
    public int getItemCount() {
        // Two extra rows for the header and footer. With an empty list the count is 2, so only the
        // header and the footer appear.
        return items.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // View types are 0 for the header, 2 for the footer and 1 for tool rows, the same numbers
        // onCreateViewHolder switches on. With three items the count is 5, so position 0 is the
        // header, position 4 is the footer and positions 1 to 3 are tools.
        if (position == 0) return 0;
        else if (position == getItemCount() - 1) return 2;
        else return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder h = (HeaderViewHolder) holder;
            // The favorites container is filled again on every header bind.
            PlanCatalog.populateFavoriteToolsWithActions(activity, h.container, favorites);
        } else if (holder instanceof ToolViewHolder) {
            // Shifts by one to skip the header, so position 1 reads items[0].
            Record record = items.get(position - 1);
            ToolViewHolder h = (ToolViewHolder) holder;

            h.title.setText(record.getName());

            // Only custom tools get the round background, padding and the long-press delete.
            if (record.getId() >= Constants.ID_OFFSET) {
                h.icon.setBackgroundResource(R.drawable.bg_round_inside);
                h.icon.setPadding(padding, padding, padding, padding);
                h.container.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        confirmDelete(record);

                        return true;
                    }
                });

                h.container.setContentDescription(record.getName() + " " + activity.getString(R.string.tap_and_hold_to_delete));
            } else {
                h.icon.setBackgroundResource(0);
                h.icon.setPadding(0, 0, 0, 0);
                h.container.setContentDescription(record.getName());
                // Clearing the long-click listener stops a recycled row that last showed a custom
                // tool from offering delete on a built-in one.
                h.container.setOnLongClickListener(null);
            }

            // Type 0 is a bundled drawable, anything else is an image URI
            if (record.getTier().getLevel() == 0) {
                h.icon.setImageResource(AppUtils.getDrawableId(activity, record.getTier().getName()));
            } else {
                // This overrides the custom-tool padding set above, so an image loaded from a URI
                // fills the icon.
                h.icon.setPadding(0, 0, 0, 0);
                PlanCatalog.loadImageResized(activity, Uri.parse(record.getTier().getName()), h.icon, AppUtils.getRealScreenWidth(activity) / 10);
            }

            h.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Custom tools are logged under the custom-tool label plus PlanCatalog's name
                    // for the id, not under the record's own name.
                    if (record.getId() >= Constants.ID_OFFSET)
                        Analytics2.logEvent(activity.getString(R.string.custom_tool) + " " + PlanCatalog.getCustomToolName(record.getId()));
                    else
                        Analytics2.logEvent(record.getName());

                    // Ids 24 through 27 inclusive open Act_warning_tool, and every other id,
                    // custom ones included, opens Act_tool_flow. The Record travels as the "tool"
                    // extra, so it must be storable in an Intent.
                    if (record.getId() >= 24 && record.getId() <= 27) {
                        Intent i = new Intent(activity, Act_warning_tool.class);
                        i.putExtra("tool", record);
                        activity.startActivity(i);
                    } else {
                        Intent i = new Intent(activity, Act_tool_flow.class);
                        i.putExtra("tool", record);
                        activity.startActivity(i);
                    }
                }
            });
        } else {
            FooterViewHolder h = (FooterViewHolder) holder;

            h.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tool is fetched on each tap, not at bind time, so the footer opens
                    // whatever PlanCatalog reports as current at that moment.
                    Record currentTool = PlanCatalog.getRandomTool(activity.getApplication());
                    // The event text is the random-tool label, a dash, then the chosen tool's
                    // name.
                    Analytics2.logEvent(activity.getString(R.string.random_tool) + " - " + currentTool.getName());

                    // This uses the same id split as tool rows: ids 24 to 27 go to
                    // Act_warning_tool.
                    if (currentTool.getId() >= 24 && currentTool.getId() <= 27) {
                        Intent i = new Intent(activity, Act_warning_tool.class);
                        i.putExtra("tool", currentTool);
                        activity.startActivity(i);
                    } else {
                        Intent i = new Intent(activity, Act_tool_flow.class);
                        i.putExtra("tool", currentTool);
                        activity.startActivity(i);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;

        // The cases follow getItemViewType, and any type other than 0 or 2 inflates a tool row.
        switch (viewType) {
            case 0:
                v = inflater.inflate(R.layout.item_header_tools, parent, false);
                vh = new HeaderViewHolder(v);
                break;
            case 2:
                v = inflater.inflate(R.layout.item_footer_tool, parent, false);
                vh = new FooterViewHolder(v);
                break;
            default:
                v = inflater.inflate(R.layout.item_list_tool, parent, false);
                vh = new ToolViewHolder(activity, v);
                break;
        }

        return vh;
    }

    /**
     * Shows a yes/no dialog. On yes, it removes the first list entry whose id matches the tool,
     * deletes that id from AnswerStore, shows a toast and refreshes the list. If no entry matches,
     * nothing is deleted and the dialog just closes.
     */
    public void confirmDelete(final Record tool) {
        AppUtils.createDialogBuilder(activity, activity.getString(R.string.really_delete_custom_tool))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        for (int i = 0; i < items.size(); i++) {
                            if (tool.getId() == items.get(i).getId()) {
                                items.remove(i);

                                AnswerStore d = new AnswerStore(activity);
                                d.deleteCustomTool(tool.getId());

                                Toast.makeText(activity, R.string.custom_tool_deleted_successfully, Toast.LENGTH_LONG).show();
                                // A full refresh also rebinds the header and footer, so every
                                // position shifted by the removal is redrawn.
                                notifyDataSetChanged();
                                // The loop stops at the first match, so a duplicate id further
                                // down stays in the list.
                                break;
                            }
                        }

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Keeps only the favorites container from item_header_tools, which the header bind fills.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout container;

        public HeaderViewHolder(View v) {
            super(v);

            container = (LinearLayout) v.findViewById(R.id.item_header_tools_layout_favs);
        }
    }

    /**
     * Fixes the icon to a square a tenth of the real screen width, so it matches the size used
     * when loading URI images.
     */
    public static class ToolViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout container;
        protected TextView title;
        protected ImageView icon;

        public ToolViewHolder(Activity activity, View v) {
            super(v);

            container = (LinearLayout) v.findViewById(R.id.item_list_tool_layout);
            title = (TextView) v.findViewById(R.id.item_list_tool_txt);
            icon = (ImageView) v.findViewById(R.id.item_list_tool_img);
            icon.getLayoutParams().width = AppUtils.getRealScreenWidth(activity) / 10;
            icon.getLayoutParams().height = AppUtils.getRealScreenWidth(activity) / 10;
        }
    }

    /**
     * The footer's tap target is found under the id item_list_tool_layout inside item_footer_tool.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout container;

        public FooterViewHolder(View v) {
            super(v);

            container = (LinearLayout) v.findViewById(R.id.item_list_tool_layout);
        }
    }
}
