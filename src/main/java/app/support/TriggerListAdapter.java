/*
 * Lists Task triggers as RecyclerView rows for MyTriggersFragment, with each trigger's name as the
 * row text and as its button description. Tapping a row logs analytics and opens Act_trigger_info
 * with the Task in the "trigger" extra. Long-pressing asks for confirmation, then deletes the
 * trigger from AnswerStore and from the list and tells the fragment to update its empty state. A
 * trigger's getPriority() value serves as its id throughout: it picks the analytics label and is
 * the key for deletion.
 */
package app.support;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Task;

import analytics.Analytics2;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_trigger_info;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.R;

import app.goals.MyTriggersFragment;

import java.util.ArrayList;

public class TriggerListAdapter extends RecyclerView.Adapter<TriggerListAdapter.TriggerViewHolder> {
    private Activity activity;
    /**
     * Receives updateEmptyState after each confirmed deletion, so the fragment can react when the
     * list becomes empty.
     */
    private MyTriggersFragment callback;
    /**
     * Shared with the caller, and confirmDelete removes entries from it directly.
     */
    private ArrayList<Task> triggers;

    public TriggerListAdapter(Activity activity, MyTriggersFragment callback, ArrayList<Task> triggers) {
        this.activity = activity;
        this.callback = callback;
        this.triggers = triggers;
    }

    @Override
    public int getItemCount() {
        return triggers.size();
    }

    @Override
    public void onBindViewHolder(TriggerViewHolder holder, int position) {
        final Task trigger = triggers.get(position);
        holder.title.setText(trigger.getName());
        AppUtils.setButtonDescription(activity, holder.container, trigger.getName());

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chooses one of three labels. A priority at or above Constants.ID_OFFSET logs as
                // a custom trigger with PlanCatalog's name. A built-in trigger with an edited name
                // logs a fixed text plus its number, so priority 5 gives "Text Edited Trigger 5".
                // Any other trigger logs its own name.
                if (trigger.getPriority() >= Constants.ID_OFFSET) {
                    Analytics2.logEvent(activity.getString(R.string.custom_trigger) + " " + PlanCatalog.getCustomToolName(trigger.getPriority()));
                } else {
                    // The edited-name check opens a new AnswerStore on each tap, only for built-in
                    // triggers.
                    AnswerStore d = new AnswerStore(activity);
                    if (d.hasTriggerCustomName(trigger.getPriority())) {
                        Analytics2.logEvent("Text Edited Trigger " + Integer.toString(trigger.getPriority()));
                    } else {
                        Analytics2.logEvent(trigger.getName());
                    }
                }

                Intent i = new Intent(activity, Act_trigger_info.class);
                i.putExtra("trigger", trigger);
                activity.startActivity(i);
            }
        });

        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Analytics2.logEvent(activity.getString(R.string.delete_trigger));
                // The position is read from the holder when the press happens, not captured at
                // bind time, so it reflects moves made since binding.
                confirmDelete(trigger, holder.getAdapterPosition());
                return true;
            }
        });
    }

    @Override
    public TriggerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_list_learn, parent, false);
        return new TriggerViewHolder(v);
    }

    /**
     * On yes, the store is updated first, then the list entry at position is removed, the fragment
     * is told and the list is refreshed. No leaves everything unchanged.
     */
    public void confirmDelete(final Task trigger, final int position) {
        AppUtils.createDialogBuilder(activity, activity.getString(R.string.really_delete_trigger))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AnswerStore d = new AnswerStore(activity);
                        d.deleteMyTrigger(trigger.getPriority());
                        triggers.remove(position);
                        callback.updateEmptyState();

                        // A full refresh rebinds every row, so the positions shifted by the
                        // removal are redrawn.
                        notifyDataSetChanged();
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
     * Holds the views of item_list_learn, which this adapter reuses for trigger rows.
     */
    public static class TriggerViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout container;
        protected TextView title;
        protected ImageView check;

        public TriggerViewHolder(View v) {
            super(v);

            container = (LinearLayout) v.findViewById(R.id.item_learn_layout);
            title = (TextView) v.findViewById(R.id.item_learn_txt);
            check = (ImageView) v.findViewById(R.id.item_learn_check);
        }
    }
}
