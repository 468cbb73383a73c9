package app.support;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Track;

import analytics.Analytics2;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_ws_info;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.R;

import app.goals.MyWarningSignsFragment;

import java.util.ArrayList;

/**
 * Flat list of the user's warning signs, the twin of TriggerListAdapter. A tap opens Act_ws_info
 * and a long press asks to remove the sign from the user's list.
 */
public class WarningSignsAdapter extends RecyclerView.Adapter<WarningSignsAdapter.WarningSignViewHolder> {
    private Activity activity;
    private MyWarningSignsFragment callback;
    private ArrayList<Track> warningSigns;

    public WarningSignsAdapter(Activity activity, MyWarningSignsFragment callback, ArrayList<Track> warningSigns) {
        this.activity = activity;
        this.callback = callback;
        this.warningSigns = warningSigns;
    }

    @Override
    public int getItemCount() {
        return warningSigns.size();
    }

    @Override
    public void onBindViewHolder(WarningSignViewHolder holder, int position) {
        final Track warningSign = warningSigns.get(position);
        holder.title.setText(warningSign.getTitle());
        AppUtils.setButtonDescription(activity, holder.container, warningSign.getTitle());

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Custom and renamed signs are logged without their text, as triggers are.
                if (warningSign.getId() >= Constants.ID_OFFSET) {
                    Analytics2.logEvent(activity.getString(R.string.custom_warning_sign) + " " + PlanCatalog.getCustomToolName(warningSign.getId()));
                } else if (new AnswerStore(activity).hasWarningSignCustomName(warningSign.getId())) {
                    Analytics2.logEvent(activity.getString(R.string.text_edited_ws) + " " + warningSign.getId());
                } else {
                    Analytics2.logEvent(warningSign.getTitle());
                }

                Intent i = new Intent(activity, Act_ws_info.class);
                i.putExtra("warning_sign", warningSign);
                activity.startActivity(i);
            }
        });

        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                confirmDelete(warningSign, holder.getAdapterPosition());
                return true;
            }
        });
    }

    @Override
    public WarningSignViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_learn, parent, false);
        return new WarningSignViewHolder(v);
    }

    public void confirmDelete(final Track warningSign, final int position) {
        AppUtils.createDialogBuilder(activity, activity.getString(R.string.really_delete_warning_sign))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new AnswerStore(activity).deleteMyWarningSign(warningSign.getId());
                        warningSigns.remove(position);
                        callback.updateEmptyState();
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

    public static class WarningSignViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout container;
        protected TextView title;

        public WarningSignViewHolder(View v) {
            super(v);
            container = (LinearLayout) v.findViewById(R.id.item_learn_layout);
            title = (TextView) v.findViewById(R.id.item_learn_txt);
        }
    }
}
