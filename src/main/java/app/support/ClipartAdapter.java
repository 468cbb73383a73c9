/*
 * Shows drawable resource ids as square grid cells, each a fifth of the real screen width. Tapping
 * a cell passes its resource id and position to the activity's selectClipart.
 */
package app.support;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_create_tool_icon;
import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;

import java.util.ArrayList;

public class ClipartAdapter extends RecyclerView.Adapter<ClipartAdapter.ClipartViewHolder> {
    private ArrayList<Integer> cliparts;
    private Act_create_tool_icon activity;

    public ClipartAdapter(Act_create_tool_icon activity, ArrayList<Integer> cliparts) {
        this.activity = activity;
        this.cliparts = cliparts;
    }

    public static class ClipartViewHolder extends RecyclerView.ViewHolder {
        protected ImageView image;

        public ClipartViewHolder(Activity activity, View v) {
            super(v);
            image = v.findViewById(R.id.item_clipart_img);
            // Both sides are set to a fifth of the screen width so five cells fit a row, e.g. 1080
            // px gives 216 px; this relies on the view having layout params from being inflated
            // with its parent.
            v.getLayoutParams().width = AppUtils.getRealScreenWidth(activity) / 5;
            v.getLayoutParams().height = AppUtils.getRealScreenWidth(activity) / 5;

        }
    }

    @Override
    public int getItemCount() {
        return cliparts.size();
    }

    @Override
    public void onBindViewHolder(ClipartViewHolder vh, int position) {
        final Integer clipart = cliparts.get(position);
        vh.image.setImageResource(clipart);
        // The spoken label uses the zero-based position as the clipart number.
        vh.image.setContentDescription(activity.getString(R.string.clipart) + " " + Integer.toString(position));
        // A final copy so the click listener reports the position this row was bound at.
        final int pos = position;
        vh.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.selectClipart(clipart, pos);
            }
        });
    }

    @Override
    public ClipartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cliparts, parent, false);
        ClipartViewHolder vh = new ClipartViewHolder(activity, v);
        return vh;
    }
}
