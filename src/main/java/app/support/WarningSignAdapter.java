/*
 * Shows the warning signs of one group as checkable rows, followed by a single text-input footer,
 * in a RecyclerView driven by WarningSignsFragment. Tapping a row flips the Track's selected flag
 * in place, updates the checkbox and accessibility text, logs analytics and asks the fragment to
 * save. Entering text in the footer stores a new Track of the same group in AnswerStore, then has
 * the fragment add it, save and mark the signs changed. The signs list belongs to the caller, and
 * this adapter changes only the selected flags of its Tracks.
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

import app.model.Track;

import analytics.Analytics2;

import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;

import app.calendar.WarningSignsFragment;

import java.util.ArrayList;

public class WarningSignAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    private ArrayList<Track> signs;
    private WarningSignsFragment listener;
    private AnswerStore repository;
    /**
     * Group number given to every Track created from the footer.
     */
    private int group;

    public WarningSignAdapter(WarningSignsFragment listener, Activity activity, AnswerStore repository, ArrayList<Track> signs, int group) {
        this.activity = activity;
        this.signs = signs;
        this.listener = listener;
        this.repository = repository;
        this.group = group;
    }

    @Override
    public int getItemCount() {
        // One extra position holds the footer, so with no signs the footer is the only row.
        return signs.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the footer in the last position and type 0 is every sign row, matching the
        // cases in onCreateViewHolder.
        if (position == getItemCount() - 1) return 1;
        else return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CheckedViewHolder) {
            // Sign rows use the position directly because the footer comes after them.
            final Track sign = signs.get(position);
            final CheckedViewHolder h = (CheckedViewHolder) holder;
            h.title.setText(sign.getTitle());

            // Both branches set the text and the checkbox, so a recycled holder never keeps the
            // previous sign's state.
            if (sign.isSelected()) {
                h.container.setContentDescription(sign.getTitle() + " " + activity.getString(R.string.checked) + " " + activity.getString(R.string.button));
                h.checkBox.setChecked(true);
            } else {
                h.container.setContentDescription(sign.getTitle() + " " + activity.getString(R.string.button));
                h.checkBox.setChecked(false);
            }

            h.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sign.setSelected(!sign.isSelected()); // toggle selection
                    // The new state goes straight to this holder's views, with no rebind.
                    h.checkBox.setChecked(sign.isSelected());

                    if (sign.isSelected()) {
                        h.container.setContentDescription(sign.getTitle() + " " + activity.getString(R.string.checked) + " " + activity.getString(R.string.button));
                        // The new description is also announced, so a screen reader speaks the
                        // changed state at once.
                        h.container.announceForAccessibility(sign.getTitle() + " " + activity.getString(R.string.checked) + " " + activity.getString(R.string.button));
                    } else {
                        h.container.setContentDescription(sign.getTitle() + " " + activity.getString(R.string.button));
                        h.container.announceForAccessibility(sign.getTitle() + " " + activity.getString(R.string.button));
                    }

                    // Custom signs (id at or above ID_OFFSET) log one fixed label. Built-in signs
                    // whose text was edited log a label plus their id, so id 3 appends " 3". Other
                    // signs log their title through logCheckEvent, not the options variant.
                    if (sign.getId() >= Constants.ID_OFFSET) {
                        Analytics2.logCheckEventWithOptions(activity.getString(R.string.selected_custom_warning_sign), sign.isSelected(), true, true);
                    } else {
                        if (repository.hasWarningSignCustomName(sign.getId())) {
                            Analytics2.logCheckEventWithOptions(activity.getString(R.string.selected_text_edited_warning_sign) + " " + Integer.toString(sign.getId()), sign.isSelected(), true, true);
                        } else {
                            Analytics2.logCheckEvent(sign.getTitle(), sign.isSelected(), true);
                        }
                    }

                    // Every toggle saves at once, and false is passed here just as in
                    // addWarningSign.
                    listener.saveSigns(false);
                }
            });
        } else {
            final FooterEditViewHolder h = (FooterEditViewHolder) holder;
            h.input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Accepts the search or done IME actions, or a hardware Enter key-down. An
                    // Enter key-up falls through and returns false.
                    if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                            || (actionId == EditorInfo.IME_ACTION_DONE)
                            || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                        // Empty input adds nothing, but the action still counts as handled.
                        if (v.getText().length() != 0) {
                            addWarningSign(v.getText().toString(), h.input);
                            // Cleared after adding, so the next sign starts from a blank field.
                            h.input.setText("");
                        }

                        return true;
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;

        switch (viewType) {
            case 1:
                v = inflater.inflate(R.layout.item_footer_edt, parent, false);
                vh = new FooterEditViewHolder(v);
                break;
            default:
                v = inflater.inflate(R.layout.item_list_checked, parent, false);
                vh = new CheckedViewHolder(v);
                break;
        }

        return vh;
    }

    public void addWarningSign(String title, final EditText input) {
        // The new Track takes the typed title and this adapter's group.
        Track track = new Track(title, group);

        // The store is written before the fragment's add, save and mark-changed calls, which run
        // in that order.
        repository.addWarningSign(track);

        listener.addNewWarningSign(group);
        listener.saveSigns(false);
        listener.markSignsChanged();

        Analytics2.logCheckEventWithOptions(activity.getString(R.string.selected_custom_warning_sign), true, true, true);

        // The keyboard is hidden and the toast is shown 400 ms later, through a Handler on the
        // calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.hideKeyboardFromEditText(activity, input);
                Toast.makeText(activity, R.string.added_new_ws, Toast.LENGTH_LONG).show();
            }
        }, 400);
    }

    public static class CheckedViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout container;
        protected TextView title;
        protected AppCompatCheckBox checkBox;

        public CheckedViewHolder(View v) {
            super(v);

            container = (LinearLayout) v.findViewById(R.id.item_list_checked_layout);
            title = (TextView) v.findViewById(R.id.item_list_checked_txt);
            checkBox = (AppCompatCheckBox) v.findViewById(R.id.item_list_checked_checkbox);
        }
    }

    public static class FooterEditViewHolder extends RecyclerView.ViewHolder {
        protected EditText input;

        public FooterEditViewHolder(View v) {
            super(v);

            input = (EditText) v.findViewById(R.id.footer_edt_edt);
            // The hint is set in code, so every footer shows the new-warning-sign prompt whatever
            // the layout defines.
            input.setHint(R.string.new_warning_sign);
        }
    }
}
