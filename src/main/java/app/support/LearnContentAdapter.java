/*
 * Lists learn Item entries by name, marks the ones the AnswerStore reports as read with a check
 * icon, and opens Act_learn_content for a tapped item. The title, category file, category name and
 * managingEffects flag given at construction are passed unchanged as intent extras with each
 * opened item, so the content screen gets the same context whichever row is chosen.
 */
package app.support;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics2;
import app.model.Item;

import gov.va.mobilehealth.ncptsd.aims.Activities_learn.Act_learn_content;
import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;

import java.util.ArrayList;

public class LearnContentAdapter extends RecyclerView.Adapter<LearnContentAdapter.LearnViewHolder> {

    private AnswerStore store;

    private Activity activity;
    private ArrayList<Item> items;
    private String title;
    private String categoryFile;
    private String categoryName;
    /**
     * Only forwarded as the managingEffects extra; nothing else here reads it.
     */
    private boolean managingEffects;

    public LearnContentAdapter(Activity activity, ArrayList<Item> items, String title, String categoryFile, String categoryName, boolean managingEffects) {
        this.activity = activity;
        this.items = items;
        this.title = title;
        this.categoryFile = categoryFile;
        this.categoryName = categoryName;
        this.managingEffects = managingEffects;
        // The adapter opens its own AnswerStore from the activity instead of sharing one.
        this.store = new AnswerStore(activity);
    }

    @Override
    public LearnViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_learn, parent, false);
        return new LearnViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(LearnViewHolder holder, int i) {

        // Set item data
        final Item item = items.get(i);
        holder.nameText.setText(item.getName());
        // This first description is always overwritten by one of the two branches below.
        AppUtils.setButtonDescription(activity, holder.layout, item.getName());

        // Check if item has been read
        if (store.hasRead(item.getId())) {
            holder.checkIcon.setVisibility(View.VISIBLE);
            AppUtils.setButtonDescription(activity, holder.layout, item.getName() + " " + activity.getString(R.string.read));
        } else {
            holder.checkIcon.setVisibility(View.GONE);
            AppUtils.setButtonDescription(activity, holder.layout, item.getName());
        }

        // Item select
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Log event
                Analytics2.logLearnItem(item.getName());

                // Open learn content page
                Intent intent = new Intent(activity, Act_learn_content.class);
                // Extras use fixed keys read by the content activity; the Item goes in as the
                // content extra, which Intent.putExtra accepts only as a Parcelable or
                // Serializable.
                intent.putExtra("title", title);
                intent.putExtra("content", item);
                intent.putExtra("categoryFile", categoryFile);
                intent.putExtra("categoryName", categoryName);
                intent.putExtra("managingEffects", managingEffects);
                activity.startActivity(intent);

            }
        });

    }

    /**
     * Holds the row container used as the tap target, the name text and the read check icon.
     */
    public static class LearnViewHolder extends RecyclerView.ViewHolder {

        protected LinearLayout layout;
        protected TextView nameText;
        protected ImageView checkIcon;

        public LearnViewHolder(View v) {
            super(v);
            layout = v.findViewById(R.id.item_learn_layout);
            nameText = v.findViewById(R.id.item_learn_txt);
            checkIcon = v.findViewById(R.id.item_learn_check);
        }

    }

}
