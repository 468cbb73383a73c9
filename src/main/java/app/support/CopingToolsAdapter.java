/*
 * Lists Badge coping tools as checkable rows, followed by one footer row with a text field for
 * naming a new tool. A row tap flips the tool's active flag in place, logs it through Analytics2
 * and asks the ToolsFragment to refresh. Text submitted in the footer goes to addCustomTool, which
 * saves a new Badge in the AnswerStore, updates the fragment, logs it, and after a short delay
 * hides the keyboard and shows a toast. Positions 0 to tools.size()-1 map straight to list
 * indexes, and the last position is always the footer.
 */
package app.support;

import android.app.Activity;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics2;
import app.calendar.ToolsFragment;
import app.model.Badge;

import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;

import java.util.ArrayList;

public class CopingToolsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private ToolsFragment view;
    private AnswerStore store;

    /**
     * Shared with the caller by reference; the item count is one more than its size for the
     * footer, so an empty list still shows the footer.
     */
    private ArrayList<Badge> tools;

    public CopingToolsAdapter(ToolsFragment view, Activity activity, AnswerStore store, ArrayList<Badge> _tools) {
        this.activity = activity;
        this.tools = _tools;
        this.view = view;
        this.store = store;

    }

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

    /**
     * Footer row with the entry field; the hint is set once when the holder is created, since
     * every footer shows the same hint.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        protected EditText editText;

        public FooterViewHolder(View view) {
            super(view);

            editText = view.findViewById(R.id.footer_edt_edt);
            editText.setHint(R.string.i_tried);

        }

    }

    @Override
    public int getItemViewType(int position) {

        // The footer is view type 1 at the last position; e.g. with 3 tools getItemCount is 4,
        // position 3 is the footer and positions 0 to 2 are tools.
        if (position == getItemCount()-1) { // Last object (add custom item)
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        return tools.size()+1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Type 1 inflates the footer; any other value gets the checked row layout.
        switch (viewType) {
            case 1:

                // Custom coping tool footer
                View view3 = inflater.inflate(R.layout.item_footer_edt, parent, false);
                holder = new FooterViewHolder(view3);

                break;
            default:

                // Checked item
                View view2 = inflater.inflate(R.layout.item_list_checked, parent, false);
                holder = new CheckableViewHolder(view2);

                break;
        }
        return holder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {

        if (holder instanceof CheckableViewHolder) {

            // Set tool data
            final Badge tool = tools.get(i);
            CheckableViewHolder h = (CheckableViewHolder) holder;
            h.nameText.setText(tool.getLabel());
            // State comes from the Badge on every bind because holders are reused across
            // positions.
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
                    h.checkBox.setChecked(tool.isActive());
                    if (tool.isActive()) {
                        h.layout.setContentDescription(tool.getLabel() + " " + activity.getString(R.string.checked) + " " + activity.getString(R.string.button));
                        // Besides updating the description, the new state is announced so a screen
                        // reader speaks it right after the tap.
                        h.layout.announceForAccessibility(tool.getLabel() + " " + activity.getString(R.string.checked) + " " + activity.getString(R.string.button));

                    } else {
                        h.layout.setContentDescription(tool.getLabel() + " " + activity.getString(R.string.button));
                        h.layout.announceForAccessibility(tool.getLabel() + " " + activity.getString(R.string.button));

                    }
                    // Custom tools, with count at or above Constants.ID_OFFSET, log a fixed
                    // custom-tool string; built-in tools log only their label, without the prefix
                    // CheckableToolsAdapter adds.
                    if (tool.getCount() >= Constants.ID_OFFSET) {
                        Analytics2.logCustomSelection(activity.getString(R.string.selected_custom_coping_tool), tool.isActive(), true, true);
                    } else {
                        Analytics2.logSelection(tool.getLabel(), tool.isActive(), true);
                    }

                    // The fragment redraws from the changed list.
                    CopingToolsAdapter.this.view.refreshList(false);

                }

            });

        } else {

            // Any holder that is not a checkable row is the footer, which getItemViewType places
            // only at the last position.
            FooterViewHolder footer = (FooterViewHolder) holder;

            // Set editText action listener
            footer.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                    // Search or Done actions, or an Enter key-down, submit the field; because &&
                    // binds tighter than ||, the two key checks count only together.
                    if (actionID == EditorInfo.IME_ACTION_SEARCH
                            || actionID == EditorInfo.IME_ACTION_DONE
                            || keyEvent.getAction() == KeyEvent.ACTION_DOWN
                            && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        // Empty text adds nothing, yet the action is still consumed by returning
                        // true.
                        if (textView.getText().length() != 0) {
                            addCustomTool(textView.getText().toString(), footer.editText);
                            // The field is cleared right after the tool is added, so the next
                            // entry starts empty.
                            footer.editText.setText("");
                        }
                        return true;
                    }
                    return false;
                }
            });

        }

    }

    /**
     * Saves a Badge named by the footer text through the AnswerStore, then has the fragment record
     * the tried tool, refresh and mark a pending change, in that order, before logging it as an
     * active custom selection. The editText is used only to hide the keyboard afterwards.
     */
    public void addCustomTool(String toolName, EditText editText) {
        Badge badge = new Badge(toolName);
        store.addCreatedCopingTool(badge);
        view.addTriedTool();
        view.refreshList(false);
        view.markPendingChange();
        Analytics2.logCustomSelection(activity.getString(R.string.selected_custom_coping_tool), true, true, true);

        // Add a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Dismiss keyboard
                AppUtils.hideKeyboardFromEditText(activity, editText);

                Toast.makeText(activity, R.string.added_new_coping_tool, Toast.LENGTH_LONG).show();

            }
        }, 400);

    }

}
