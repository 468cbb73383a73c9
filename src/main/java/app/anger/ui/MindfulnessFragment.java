/*
 * Shows a mindfulness tool whose texts and audio file name come from a JSON asset, with an
 * audio-guided tab and a self-guided tab that swap a child fragment in a container. newInstance
 * packs the record and anger points into arguments, and onCreate reads them back along with the
 * host activity. onCreateView binds the views, wires the favorite and done buttons, then calls
 * loadToolData, which parses the asset into string fields, sets up the favorite icon, builds the
 * tabs and shows the first content. The audioTabSelected flag, flipped by the tab listener, tells
 * showTabContent which child to build. audioFragment keeps the live audio child so the done button
 * can pause it before routing on.
 */
package app.anger.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.material.tabs.TabLayout;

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

import org.json.JSONException;
import org.json.JSONObject;

public class MindfulnessFragment extends BaseFragment {
    /**
     * Host activity, cast in onCreate. The done button passes it to the router together with its
     * isUseItNow value.
     */
    private Act_tool_flow activity;
    private Record tool;
    private int angerPoints;
    /**
     * Starts true because the audio tab is added first. The tab listener is registered after both
     * tabs exist, so it does not run for that first tab; loadToolData calls showTabContent itself
     * to show the audio content.
     */
    private boolean audioTabSelected = true;
    private TabLayout tabBar;
    private FrameLayout container;
    private ImageView favoriteIcon;
    private Button doneButton;
    /**
     * Holds the audio child only while the audio tab is showing, and is null after switching to
     * self-guided. The done button checks it before pausing.
     */
    private AudioToolFragment audioFragment;

    /**
     * Filled from the asset by loadToolData and passed unchanged to whichever child showTabContent
     * builds. A value stays null when loading stops before its key.
     */
    private String audioFile;
    private String backgroundColor;
    private String introText;
    private String subtitle;
    private String selfGuidedText;

    /**
     * onCreate reads the arguments back under "tool" and "anger_points", so the keys here must match.
     */
    public static MindfulnessFragment newInstance(Record tool, int anger_point) {
        MindfulnessFragment fragment = new MindfulnessFragment();
        Bundle args = new Bundle();
        args.putSerializable("tool", tool);
        args.putInt("anger_points", anger_point);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Uses favoriteIcon, doneButton, tabBar and container, so it must run after onCreateView binds them. If
     * reading or parsing fails, the exception is only printed. Fields read before the failure keep
     * their values and the rest stay null; favorite and tab setup still run.
     */
    public void loadToolData() {
        try {
            // The record's note gives the asset file name under TOOLS_DIR.
            String jsonStr = AppUtils.readAssetBytes(getActivity(), Constants.TOOLS_DIR + File.separator + tool.getNote());
            JSONObject toolObj = new JSONObject(jsonStr);
            audioFile = toolObj.getString("audio_file");
            backgroundColor = toolObj.getString("background_color");
            introText = toolObj.getString("intro_text");
            subtitle = toolObj.getString("subtitle");
            selfGuidedText = toolObj.getString("self_guided_text");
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
            // The tool is not yet flagged, so the icon stays visible with the off image and a
            // description that offers to favorite it.
            favoriteIcon.setImageResource(R.drawable.img_favorite_off);
            favoriteIcon.setContentDescription(getString(R.string.favorite_tool));
        }
        // Each setupTabs call adds two more tabs and another listener, so loadToolData is meant to
        // run once per view, as onCreateView does.
        setupTabs();
        showTabContent();
    }

    public void setupTabs(){
        // The audio tab is at position 0 and self-guided at position 1, and both tab callbacks
        // branch on these positions. The audio tab starts with the "selected" description because
        // it is the one shown first.
        tabBar.addTab(tabBar.newTab().setText(R.string.audio_guided).setContentDescription(getString(R.string.audio_guided_tab_selected)));
        tabBar.addTab(tabBar.newTab().setText(R.string.self_guided).setContentDescription(getString(R.string.self_guided_tab)));

        tabBar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // When a tab is left, its description goes back to the plain string for its
                // position.
                tab.setContentDescription(tab.getPosition() == 0 ? R.string.audio_guided_tab : R.string.self_guided_tab);
            }

            // The reselect callback is empty. Only this one switches the flag by tab position and
            // redraws the content.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The flag is set before showTabContent reads it. Each branch also logs its own
                // analytics event and announces the new selection for accessibility.
                if (tab.getPosition() == 0){
                    Analytics2.trackEvent(getActivity(), "3207");
                    tab.setContentDescription(R.string.audio_guided_tab_selected);
                    tabBar.announceForAccessibility(getString(R.string.audio_guided_tab_selected));
                    audioTabSelected = true;
                }else{
                    Analytics2.trackEvent(getActivity(), "3257");
                    tab.setContentDescription(R.string.self_guided_tab_selected);
                    tabBar.announceForAccessibility(getString(R.string.self_guided_tab_selected));
                    audioTabSelected = false;
                }
                // A new child is built on every selection. For example, going audio, then
                // self-guided, then audio creates a fresh AudioToolFragment the second time.
                showTabContent();
            }
        });
    }

    public void showTabContent(){
        if (audioTabSelected){
            audioFragment = AudioToolFragment.newInstance(audioFile, backgroundColor, introText, subtitle);
            // replace drops whatever child the container held before.
            getChildFragmentManager().beginTransaction().replace(container.getId(), audioFragment).commit();
        }else{
            // Cleared so the done button does not try to pause an audio child that this replace
            // removes.
            audioFragment = null;
            getChildFragmentManager().beginTransaction().replace(container.getId(),SelfGuidedFragment.newInstance(introText, selfGuidedText, backgroundColor)).commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast needs the host to be an Act_tool_flow; any other host throws ClassCastException
        // here.
        activity = (Act_tool_flow) getActivity();

        // Without arguments, tool stays null and angerPoints stays 0, yet the view code reads
        // tool. The fragment is therefore built through newInstance.
        if(getArguments() != null) {
            tool = (Record) getArguments().getSerializable("tool");
            angerPoints = getArguments().getInt("anger_points");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_tool_mindfulness, container, false);
        tabBar = v.findViewById(R.id.mindfulness_tabbar);
        // this.container is the field; the bare name here is the parent parameter.
        this.container = v.findViewById(R.id.mindfulness_container);
        favoriteIcon = v.findViewById(R.id.mindfulness_img_fav);
        doneButton = v.findViewById(R.id.mindfulness_btn_done);


        // The click acts only while the tool is not flagged. The catalog is asked again when the
        // dialog is dismissed, because the dialog may or may not flag the tool. The icon then
        // stays visible and shows on or off, and a matching analytics toggle is sent.
        favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pauses playback before leaving. The reference is null while the self-guided tab
                // is showing.
                if (audioFragment != null) {
                    audioFragment.pausePlayback();
                }
                ToolFlowRouter.showAngerMeterTool(activity, tool, angerPoints, activity.isUseItNow());
            }
        });

        // Runs last, once every view it touches is bound and the listeners are set.
        loadToolData();

        return v;
    }
}
