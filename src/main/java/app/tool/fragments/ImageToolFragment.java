/*
 * Shows a user-made image tool with its icon, name, picture and favorite state, and routes onward
 * when the user is done. onCreate reads the Record and anger score from the fragment arguments.
 * onCreateView binds the views, loads the tool's Note from AnswerStore by tool id and then fills
 * the views through updateViews. The Note's title holds the picture URI, which is drawn with Glide
 * and passed to the fullscreen screen, and its attachment selects the icon. Done hands the tool
 * and score to ToolFlowRouter, and the favorite icon opens a dialog only while the tool is not yet
 * flagged.
 */
package app.tool.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import app.model.Note;
import app.model.Record;

import base.BaseFragment;

import analytics.Analytics2;

import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_image_fullscreen;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tool_flow;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.ToolFlowRouter;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;

public class ImageToolFragment extends BaseFragment {

    // UI
    private ImageView logoView;
    private TextView titleView;
    private ImageView imageView;
    private ImageView fullscreenView;
    private Button doneButton;
    private ImageView favoriteView;

    // Logic
    private Act_tool_flow activity;
    private Record tool;
    private Note toolMedia;
    private int angerPoints;

    /**
     * Stores the tool as a Serializable and the score under the keys "tool" and "anger_points",
     * which onCreate reads back, so both survive the fragment being recreated from its arguments.
     */
    public static ImageToolFragment newInstance(Record tool, int anger_points) {
        ImageToolFragment fragment = new ImageToolFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("tool", tool);
        bundle.putInt("anger_points", anger_points);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Needs toolMedia loaded and all views bound, so it runs only at the end of onCreateView.
     */
    private void updateViews() {
        PlanCatalog.loadToolIcon(getActivity(), toolMedia.getAttachment(), logoView);
        titleView.setText(tool.getName());

        // thumbnail(0.6f) shows a copy at 60% of the target size while the full image loads.
        Glide.with(getActivity().getApplicationContext()).
                load(Uri.parse(toolMedia.getTitle())).
                thumbnail(0.6f).
                into(imageView);

        // The icon and its content description are set together so a screen reader reports the
        // same state the icon shows.
        if (PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId())) {
            favoriteView.setImageResource(R.drawable.img_favorite_on);
            favoriteView.setContentDescription(getString(R.string.tool_favorite));
        } else {
            favoriteView.setImageResource(R.drawable.img_favorite_off);
            favoriteView.setContentDescription(getString(R.string.tool_not_favorite));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be an Act_tool_flow, or this cast throws ClassCastException.
        activity = (Act_tool_flow) getActivity();
        // Without arguments, tool stays null and angerPoints stays 0.
        if (getArguments() != null){
            tool = (Record) getArguments().getSerializable("tool");
            angerPoints = getArguments().getInt("anger_points");
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_tool_c_t_image, container, false);

        logoView = view.findViewById(R.id.c_t_image_img_logo);
        titleView = view.findViewById(R.id.c_t_image_img_title);
        imageView = view.findViewById(R.id.c_t_image_img_image);
        fullscreenView = view.findViewById(R.id.c_t_image_img_fullscreen);
        favoriteView = view.findViewById(R.id.textual_img_fav);
        doneButton = view.findViewById(R.id.textual_btn_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the host's use-it-now state along with the tool and the score read in
                // onCreate.
                ToolFlowRouter.showAngerMeterTool(activity, tool, angerPoints,
                        activity.isUseItNow());
            }
        });

        fullscreenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Act_image_fullscreen.class);
                // Hands the same URI string that updateViews loaded to the fullscreen activity
                // under "content".
                intent.putExtra("content", toolMedia.getTitle());
                startActivity(intent);
            }
        });

        // Loaded before updateViews runs and before any click can fire, since both read toolMedia.
        toolMedia = new AnswerStore(getActivity()).getCustomTool(tool.getId());

        // Logo is a fifth of the screen width
        logoView.getLayoutParams().width = AppUtils.getDisplayWidth(getActivity()) / 5;
        logoView.getLayoutParams().height = AppUtils.getDisplayWidth(getActivity()) / 5;
        logoView.setBackgroundResource(R.drawable.bg_round_inside);

        favoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tool that is already a favorite ignores the tap, so it cannot be unflagged
                // from this screen.
                if (PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId()))
                    return;

                // The flag is read again after the dialog closes, because the dialog may or may
                // not have set it; the icon, description, spoken announcement and analytics toggle
                // follow that result.
                DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId())) {
                            Analytics2.trackToggle(getString(R.string.favorite), true, false);
                            favoriteView.setImageResource(R.drawable.img_favorite_on);
                            favoriteView.setContentDescription(getString(R.string.tool_favorite));
                            favoriteView.announceForAccessibility(getString(R.string.tool_favorite));
                        } else {
                            Analytics2.trackToggle(getString(R.string.favorite), false, false);
                            favoriteView.setImageResource(R.drawable.img_favorite_off);
                            favoriteView.setContentDescription(getString(R.string.tool_not_favorite));
                            favoriteView.announceForAccessibility(getString(R.string.tool_not_favorite));
                        }
                    }
                };

                // The dialog's label is the custom tool string, a space, then the name PlanCatalog
                // gives for this id.
                PlanCatalog.showReplaceFavoriteDialog(getActivity(), getString(R.string.custom_tool) + " " + PlanCatalog.getCustomToolName(tool.getId()), tool.getId(), listener);
            }
        });
        updateViews();

        setTitle(getString(R.string.custom_tool) + " " + PlanCatalog.getCustomToolName(tool.getId()));

        return view;
    }
}
