/*
 * Shows a user-made tool whose text comes from the local answer database. The tool record and an
 * anger score arrive as fragment arguments, and onCreate unpacks them. onCreateView then inflates
 * the layout, loads the tool's stored details by id, sizes the icon and fills the views. The
 * favourite icon opens a replace-favourite dialog only when the tool is not yet flagged, and
 * closing that dialog re-reads the flag to redraw the icon. The done button passes the same record
 * and score to the router for the anger meter step.
 */
package app.tool.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.Note;
import app.model.Record;

import base.BaseFragment;

import analytics.Analytics2;

import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tool_flow;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.ToolFlowRouter;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.R;

/**
 * Must be hosted by Act_tool_flow and built through newInstance: onCreate casts the activity, and
 * onCreateView dereferences the tool read from the arguments.
 */
public class ToolTextualFragment extends BaseFragment {

    private Act_tool_flow toolActivity;
    private ImageView toolImage;
    private TextView titleText;
    private TextView bodyText;
    private ImageView favoriteIcon;
    private Button doneButton;
    /**
     * Score passed in by the caller and forwarded unchanged to the anger meter when done is
     * pressed.
     */
    private int angerPoints;
    private Record tool;
    private Note toolDetails;

    /**
     * The keys "tool" and "anger_points" must match the ones onCreate reads back.
     */
    public static ToolTextualFragment newInstance(Record tool, int anger_points) {
        ToolTextualFragment myFragment = new ToolTextualFragment();
        Bundle args = new Bundle();
        args.putSerializable("tool", tool);
        args.putInt("anger_points", anger_points);
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * Requires toolDetails, which onCreateView loads from the database just before calling this.
     */
    private void populateViews() {

        PlanCatalog.loadToolIcon(getActivity(), toolDetails.getAttachment(), toolImage);

        // The header shows the record's kind, while the body text comes from the stored details'
        // title rather than from the record itself.
        titleText.setText(tool.getKind());
        bodyText.setText(toolDetails.getTitle());

        //favorites
        if (PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId())) {
            favoriteIcon.setImageResource(R.drawable.img_favorite_on);
            favoriteIcon.setContentDescription(getString(R.string.tool_favorite));
        } else {
            favoriteIcon.setImageResource(R.drawable.img_favorite_off);
            favoriteIcon.setContentDescription(getString(R.string.tool_not_favorite));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the done handler can call isUseItNow on the hosting flow activity.
        toolActivity = (Act_tool_flow) getActivity();

        if (getArguments() != null) {
            tool = (Record) getArguments().getSerializable("tool");
            angerPoints = getArguments().getInt("anger_points");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_tool_c_t_textual, container, false);

        toolImage = rootView.findViewById(R.id.textual_img);
        titleText = rootView.findViewById(R.id.textual_txt_title);
        bodyText = rootView.findViewById(R.id.textual_txt);
        favoriteIcon = rootView.findViewById(R.id.textual_img_fav);
        doneButton = rootView.findViewById(R.id.textual_btn_done);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The use-it-now flag is read at click time, so it reflects the activity's state
                // when done is pressed, not when the view was built.
                ToolFlowRouter.showAngerMeterTool(toolActivity, tool, angerPoints, toolActivity.isUseItNow());
            }
        });

        AnswerStore userDb = new AnswerStore(getActivity());
        // Loaded by record id before populateViews runs, because populateViews reads its
        // attachment and title.
        toolDetails = userDb.getCustomTool(tool.getId());

        // Makes a square icon one fifth of the real screen width, for example 216 by 216 pixels on
        // a screen 1080 pixels wide.
        toolImage.getLayoutParams().width = AppUtils.getRealScreenWidth(getActivity()) / 5;
        toolImage.getLayoutParams().height = AppUtils.getRealScreenWidth(getActivity()) / 5;
        toolImage.setBackgroundResource(R.drawable.bg_round_inside);

        populateViews();

        //favorites

        favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping an icon that is already a favourite does nothing; only the add path
                // opens the dialog.
                if (!PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId())) {

                    DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            // The flag is read again after the dialog closes, so the icon and the
                            // logged toggle follow whatever the dialog stored, even when the
                            // dismissal changed nothing.
                            if (PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId())) {
                                Analytics2.logToggle(getString(R.string.favorite), true, false);
                                favoriteIcon.setImageResource(R.drawable.img_favorite_on);
                                favoriteIcon.setContentDescription(getString(R.string.tool_favorite));
                                favoriteIcon.announceForAccessibility(getString(R.string.tool_favorite));
                            } else {
                                Analytics2.logToggle(getString(R.string.favorite), false, false);
                                favoriteIcon.setImageResource(R.drawable.img_favorite_off);
                                favoriteIcon.setContentDescription(getString(R.string.tool_not_favorite));
                                favoriteIcon.announceForAccessibility(getString(R.string.tool_not_favorite));
                            }

                        }
                    };

                    PlanCatalog.showReplaceFavoriteDialog(getActivity(), getString(R.string.custom_tool) + " " + PlanCatalog.getCustomToolName(tool.getId()), tool.getId(), listener);
                }
            }
        });

        // The screen title uses the same custom tool label that the favourite dialog shows.
        setTitle(getString(R.string.custom_tool) + " " + PlanCatalog.getCustomToolName(tool.getId()));

        return rootView;
    }

}
