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
import gov.va.mobilehealth.ncptsd.aims.CC.ToolHelper;
import gov.va.mobilehealth.ncptsd.aims.CC.UserDataDatabase;
import gov.va.mobilehealth.ncptsd.aims.R;

/**
 * Shows a custom tool's icon, kind and title text with a favorite toggle. Done hands the tool and
 * the anger points passed in at creation on to the anger meter.
 */
public class ToolTextualFragment extends BaseFragment {

    private Act_tool_flow toolActivity;
    private ImageView toolImage;
    private TextView titleText;
    private TextView bodyText;
    private ImageView favoriteIcon;
    private Button doneButton;
    private int angerPoints;
    private Record tool;
    private Note toolDetails;

    /**
     * The keys "tool" and "anger_points" must match the ones r0 reads back.
     */
    public static ToolTextualFragment newInstance(Record tool, int anger_points) {
        ToolTextualFragment myFragment = new ToolTextualFragment();
        Bundle args = new Bundle();
        args.putSerializable("tool", tool);
        args.putInt("anger_points", anger_points);
        myFragment.D1(args);
        return myFragment;
    }

    /**
     * Requires toolDetails, which v0 loads from the database just before calling this.
     */
    private void populateViews() {

        ToolHelper.loadToolIcon(j(), toolDetails.getAttachment(), toolImage);

        titleText.setText(tool.getKind());
        bodyText.setText(toolDetails.getTitle());

        //favorites
        if (ToolHelper.hasToolFlag(j().getApplication(), tool.getId())) {
            favoriteIcon.setImageResource(R.drawable.img_favorite_on);
            favoriteIcon.setContentDescription(S(R.string.tool_favorite));
        } else {
            favoriteIcon.setImageResource(R.drawable.img_favorite_off);
            favoriteIcon.setContentDescription(S(R.string.tool_not_favorite));
        }
    }

    @Override
    public void r0(Bundle savedInstanceState) {
        super.r0(savedInstanceState);
        toolActivity = (Act_tool_flow) j();

        if (o() != null) {
            tool = (Record) o().getSerializable("tool");
            // With no arguments both fields keep their defaults, null and 0.
            angerPoints = o().getInt("anger_points");
        }
    }

    @Override
    public View v0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_tool_c_t_textual, container, false);

        toolImage = (ImageView) rootView.findViewById(R.id.textual_img);
        titleText = (TextView) rootView.findViewById(R.id.textual_txt_title);
        bodyText = (TextView) rootView.findViewById(R.id.textual_txt);
        favoriteIcon = (ImageView) rootView.findViewById(R.id.textual_img_fav);
        doneButton = (Button) rootView.findViewById(R.id.textual_btn_done);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToolFlowRouter.showAngerMeterTool(toolActivity, tool, angerPoints, toolActivity.isUseItNow());
            }
        });

        UserDataDatabase userDb = new UserDataDatabase(j());
        // Must run before populateViews, which reads the attachment and title from this record.
        toolDetails = userDb.getCustomTool(tool.getId());

        // The icon is a square one fifth of the real screen width. For example, 1080 px gives 216
        // x 216.
        toolImage.getLayoutParams().width = AppUtils.getRealScreenWidth(j()) / 5;
        toolImage.getLayoutParams().height = AppUtils.getRealScreenWidth(j()) / 5;
        toolImage.setBackgroundResource(R.drawable.bg_round_inside);

        populateViews();

        //favorites

        favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a tool that is not yet a favorite reacts to a tap. There is no path here
                // that removes the flag.
                if (!ToolHelper.hasToolFlag(j().getApplication(), tool.getId())) {

                    DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            // The dialog can close without adding the favorite, so the flag is
                            // read again on dismiss rather than assumed. Analytics records either
                            // outcome.
                            if (ToolHelper.hasToolFlag(j().getApplication(), tool.getId())) {
                                Analytics2.logToggle(S(R.string.favorite), true, false);
                                favoriteIcon.setImageResource(R.drawable.img_favorite_on);
                                favoriteIcon.setContentDescription(S(R.string.tool_favorite));
                                favoriteIcon.announceForAccessibility(S(R.string.tool_favorite));
                            } else {
                                Analytics2.logToggle(S(R.string.favorite), false, false);
                                favoriteIcon.setImageResource(R.drawable.img_favorite_off);
                                favoriteIcon.setContentDescription(S(R.string.tool_not_favorite));
                                favoriteIcon.announceForAccessibility(S(R.string.tool_not_favorite));
                            }

                        }
                    };

                    ToolHelper.showReplaceFavoriteDialog(j(), S(R.string.custom_tool) + " " + ToolHelper.getCustomToolName(tool.getId()), tool.getId(), listener);
                }
            }
        });

        setScreenTitle(S(R.string.custom_tool) + " " + ToolHelper.getCustomToolName(tool.getId()));

        return rootView;
    }

}
