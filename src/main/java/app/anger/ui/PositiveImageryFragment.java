/*
 * Shows a positive imagery tool: a title, a tier icon, an image and body text loaded from a JSON
 * asset, plus buttons to begin a session, finish, or mark the tool as a favorite. newInstance
 * packs the record and anger points into arguments, and onCreate reads them back with the host
 * activity. onCreateView binds the views, registers this fragment as the click listener for three
 * of them, sizes the icon and sets the favorite layout. It then calls loadToolData, which fills
 * the views and stores the image id, audio file and subtitle id. onClick later sends those stored
 * values to Act_positive_imagery.
 */
package app.anger.ui;

import android.content.DialogInterface;
import android.content.Intent;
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
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_positive_imagery;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tool_flow;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.ToolFlowRouter;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick serves the done button, the begin button and the favorite icon, telling them
 * apart by view id.
 */
public class PositiveImageryFragment extends BaseFragment implements View.OnClickListener {
    private Act_tool_flow activity;
    private Record tool;
    private int angerPoints;

    /**
     * Resource ids found by name from strings in the asset. They remain 0, the int default, if
     * loading fails before they are set.
     */
    private int imageResId;
    private int subtitleResId;
    private String contentText;
    private String audioFile;

    private TextView titleView;
    private TextView contentView;
    private Button beginButton;
    private Button doneButton;
    private ImageView imageView;
    private ImageView iconView;
    private ImageView favoriteIcon;

    public static PositiveImageryFragment newInstance(Record tool, int anger_point) {
        PositiveImageryFragment fragment = new PositiveImageryFragment();
        Bundle args = new Bundle();
        args.putSerializable("tool", tool);
        args.putInt("anger_points", anger_point);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Sets views directly, so it must run after onCreateView binds them. Only JSONException is caught. On a
     * missing key, the ids and views after that key are left unset.
     */
    public void loadToolData() {
        try {
            String jsonStr = AppUtils.readAssetText(getActivity(), Constants.TOOLS_DIR + File.separator + tool.getNote());
            JSONObject toolObj = new JSONObject(jsonStr);
            // "img" holds a drawable name and "subtitle" holds a raw resource name; both are
            // turned into ids by name lookup.
            imageResId = AppUtils.getDrawableId(getActivity(), toolObj.getString("img"));
            contentText = toolObj.getString("txt_content");
            audioFile = toolObj.getString("audio_file");
            String subtitleRaw = toolObj.getString("subtitle");
            subtitleResId = AppUtils.getRawResourceId(getActivity(), subtitleRaw);

            imageView.setImageResource(imageResId);
            // The icon is picked from the name of the record's tier.
            iconView.setImageResource(AppUtils.getDrawableId(activity, tool.getTier().getName()));
            titleView.setText(tool.getName());
            contentView.setText(contentText);

            // Sets only the image. Visibility and content description were already set in onCreateView, and
            // a flagged tool's icon is hidden by then.
            if (PlanCatalog.hasToolFlag(getActivity().getApplication(),tool.getId())){
                favoriteIcon.setImageResource(R.drawable.img_favorite_on);
            }else{
                favoriteIcon.setImageResource(R.drawable.img_favorite_off);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Each of the three checks compares the clicked id with one bound view's id, so a single
        // click runs at most the matching branch.
        if (v.getId() == doneButton.getId()){
            ToolFlowRouter.showAngerMeterTool(activity, tool, angerPoints, activity.isUseItNow());
        }

        if (v.getId() == beginButton.getId()){
            // The extras carry what loadToolData stored; if loading stopped early, the ids are 0
            // and audioFile may be null. The title extra is the record's kind, not its name.
            Intent intent = new Intent(getActivity(), Act_positive_imagery.class);
            intent.putExtra("img_bg", imageResId);
            intent.putExtra("audio_file", audioFile);
            intent.putExtra("subtitle", subtitleResId);
            intent.putExtra("title", tool.getKind());
            startActivity(intent);
        }

        if (v.getId() == favoriteIcon.getId()){
            // The dialog runs only while the tool is unflagged. On dismiss, the catalog is asked
            // again, and the icon, its description and the analytics toggle follow the result.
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
                PlanCatalog.showReplaceFavoriteDialog(getActivity(), tool.getName(), tool.getId(), dismissListener);
            }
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
        View v = inflater.inflate(R.layout.frag_positive_imagery, container, false);
        titleView = v.findViewById(R.id.p_imagery_txt_title);
        contentView = v.findViewById(R.id.p_imagery_txt_content);
        beginButton = v.findViewById(R.id.p_imagery_btn_begin);
        doneButton = v.findViewById(R.id.p_imagery_btn_done);
        imageView = v.findViewById(R.id.p_imagery_img);
        iconView = v.findViewById(R.id.p_imagery_img_icon);
        favoriteIcon = v.findViewById(R.id.p_imagery_img_fav);

        doneButton.setOnClickListener(this);
        beginButton.setOnClickListener(this);
        favoriteIcon.setOnClickListener(this);
        // The icon is kept square at a quarter of the real screen width, so a 1080-pixel-wide
        // screen gives 270 by 270.
        iconView.getLayoutParams().width = AppUtils.getRealScreenWidth(getActivity())/4;
        iconView.getLayoutParams().height = AppUtils.getRealScreenWidth(getActivity())/4;

        // Already a favorite: hide the favorite icon and center the done button
        if (PlanCatalog.hasToolFlag(getActivity().getApplication(),tool.getId())){
            favoriteIcon.setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams)doneButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ((RelativeLayout.LayoutParams)doneButton.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
        }else{
            // The unflagged icon gets its description here. loadToolData later sets only its
            // image.
            favoriteIcon.setImageResource(R.drawable.img_favorite_off);
            favoriteIcon.setContentDescription(getString(R.string.favorite_tool));
        }

        // Called last, because it writes into every bound view.
        loadToolData();

        return v;
    }
}
