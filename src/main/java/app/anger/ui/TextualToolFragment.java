/*
 * Shows a text tool: a random quote, with an author for one tool id, taken from a JSON array asset
 * and shown under the tier image and the record's kind as the title, with favorite and done
 * buttons. newInstance packs the record and anger points into arguments, and onCreate reads them
 * back with the host activity. onCreateView binds the views, wires both buttons, then calls
 * bindContent to fill the content and set the favorite layout.
 */
package app.anger.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import analytics.Analytics2;
import app.model.Record;
import base.BaseFragment;
import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tool_flow;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.ToolFlowRouter;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;

import java.io.File;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextualToolFragment extends BaseFragment {
    private Act_tool_flow activity;
    private Record tool;
    private int angerPoints;

    private TextView titleView;
    private TextView quoteView;
    private ImageView favoriteIcon;
    private Button doneButton;
    private TextView personView;
    private ImageView imageView;

    public static TextualToolFragment newInstance(Record tool, int anger_point) {
        TextualToolFragment fragment = new TextualToolFragment();
        Bundle args = new Bundle();
        args.putSerializable("tool", tool);
        args.putInt("anger_points", anger_point);
        fragment.setArguments(args);

        return fragment;
    }

    private void bindContent() {
        // The image and title are set before the try, so they still show if reading the quote
        // fails.
        imageView.setImageResource(AppUtils.getDrawableId(activity, tool.getTier().getName()));
        titleView.setText(tool.getKind());

        try {
            String jsonContent = AppUtils.readAssetBytes(getActivity(), Constants.TOOLS_DIR + File.separator + tool.getNote());
            // The asset's top level has to be a JSON array. Anything else throws JSONException,
            // which leaves the quote text unset.
            JSONArray quotes = new JSONArray(jsonContent);

            Random rand = new Random();

            // Tool 13 holds quote objects with their author; others hold plain strings
            if (tool.getId() == 13){
                // nextInt(length) gives an index from 0 to length minus 1; five entries give 0 to
                // 4. An empty array makes nextInt throw IllegalArgumentException, which the
                // general catch prints.
                JSONObject obj = quotes.getJSONObject(rand.nextInt(quotes.length()));
                String quote = obj.getString("quote");
                String person = obj.getString("person");

                // The asset strings may carry markup, which parseHtml turns into styled text.
                quoteView.setText(AppUtils.parseHtml(quote));
                personView.setText(AppUtils.parseHtml(person));
                // The author view is made visible only in this branch.
                personView.setVisibility(View.VISIBLE);
            }else {
                // A new Random on each call means that every new view may show a different quote.
                String quote = quotes.getString(rand.nextInt(quotes.length()));

                quoteView.setText(AppUtils.parseHtml(quote));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Already a favorite: hide the favorite icon and center the done button
        if (PlanCatalog.hasToolFlag(getActivity().getApplication(),tool.getId())){
            favoriteIcon.setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams)doneButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ((RelativeLayout.LayoutParams)doneButton.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
        }else{
            favoriteIcon.setImageResource(R.drawable.img_favorite_off);
            favoriteIcon.setContentDescription(getString(R.string.favorite_tool));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (Act_tool_flow) getActivity();

        if(getArguments() != null) {
            tool = (Record) getArguments().getSerializable("tool");
            angerPoints = getArguments().getInt("anger_points");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_tool_textual, container, false);
        imageView = v.findViewById(R.id.textual_img);
        titleView = v.findViewById(R.id.textual_txt_title);
        quoteView = v.findViewById(R.id.textual_txt);
        personView = v.findViewById(R.id.textual_other_txt);
        favoriteIcon = v.findViewById(R.id.textual_img_fav);
        doneButton = v.findViewById(R.id.textual_btn_done);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes to the anger meter with the points from the arguments and the activity's
                // isUseItNow value.
                ToolFlowRouter.showAngerMeterTool(activity, tool, angerPoints, activity.isUseItNow());
            }
        });

        favoriteIcon.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // The dialog runs only while the tool is unflagged. On dismiss, the catalog is
                 // asked again, and the icon, its description and the analytics toggle follow the
                 // result.
                 if (!PlanCatalog.hasToolFlag(getActivity().getApplication(),tool.getId())) {
                     DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                         @Override
                         public void onDismiss(DialogInterface dialog) {
                             if (PlanCatalog.hasToolFlag(getActivity().getApplication(),tool.getId())) {
                                 Analytics2.trackToggle(getString(R.string.favorite), true, false);
                                 favoriteIcon.setImageResource(R.drawable.img_favorite_on);
                                 favoriteIcon.setContentDescription(getString(R.string.tool_favorite));
                                 favoriteIcon.announceForAccessibility(getString(R.string.tool_favorite));
                             }else{
                                 Analytics2.trackToggle(getString(R.string.favorite), false, false);
                                 favoriteIcon.setImageResource(R.drawable.img_favorite_off);
                                 favoriteIcon.setContentDescription(getString(R.string.tool_not_favorite));
                                 favoriteIcon.announceForAccessibility(getString(R.string.tool_not_favorite));
                             }
                         }
                     };
                     PlanCatalog.showReplaceFavoriteDialog(getActivity(), tool.getName(), tool.getId(),dismissListener);
                 }
             }

        });
        // Runs after every view is bound, because bindContent writes into all of them.
        bindContent();

        return v;
    }
}
