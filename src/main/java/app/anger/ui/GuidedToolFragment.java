/*
 * Hosts one tool screen with an audio-guided tab and a self-guided tab. It loads the tool's audio,
 * intro and subtitle names from a JSON asset named by the record's note. A child in the container
 * is then swapped per tab, GuidedAudioFragment for tab 0 and TimerFragment for tab 1, and
 * showSelectedFragment builds a new child on each call. Done pauses any audio, then hands the
 * record and anger points to ToolFlowRouter. The favorite button is hidden when the tool is
 * already flagged; otherwise it opens a dialog, and the icon is refreshed when that dialog closes.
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
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tool_flow;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.ToolFlowRouter;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.R;
import base.BaseFragment;
import app.model.Record;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class GuidedToolFragment extends BaseFragment {

  /**
   * Carried unchanged from the arguments to ToolFlowRouter when Done is pressed.
   */
  private int angerPoints;
  /**
   * Starts true, so the first showSelectedFragment call shows the audio child.
   */
  private boolean audioMode = true;

  /**
   * Filled in by loadTool and passed as they are to the child fragments, and null for any key that
   * was not read.
   */
  private String introText, audioFile, subtitle;

  private TabLayout tabLayout;
  private FrameLayout container;
  private ImageView favoriteButton;
  private Button doneButton;

  private Act_tool_flow toolFlowActivity;
  /**
   * Non-null only while the audio child is shown, so Done can pause it.
   */
  private GuidedAudioFragment audioFragment;
  private Record tool;

  /**
   * Record goes in with putSerializable, so it must be Serializable.
   */
  public static GuidedToolFragment newInstance(Record tool, int angerPoints) {
    GuidedToolFragment fragment = new GuidedToolFragment();

    Bundle args = new Bundle();
    args.putSerializable("tool", tool);
    args.putInt("anger_points", angerPoints);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Throws ClassCastException unless getActivity() returns an Act_tool_flow.
    toolFlowActivity = (Act_tool_flow) getActivity();
    if (getArguments() != null) {
      tool = (Record) getArguments().getSerializable("tool");
      angerPoints = getArguments().getInt("anger_points");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.frag_deep_breathing_muscle_relaxation, container,
        false);
    tabLayout = rootView.findViewById(R.id.db_mr_tabbar);
    this.container = rootView.findViewById(R.id.db_mr_container);
    favoriteButton = rootView.findViewById(R.id.db_mr_img_fav);
    doneButton = rootView.findViewById(R.id.db_mr_btn_done);

    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Pause the audio before leaving the tool
        if (audioFragment != null) {
          audioFragment.pausePlayback();
        }

        // The activity's isUseItNow value is passed through unchanged.
        ToolFlowRouter.showAngerMeterTool(toolFlowActivity, tool, angerPoints,
            toolFlowActivity.isUseItNow());
      }
    });

    loadTool();

    return rootView;
  }

  public void loadTool() {
    try {
      // Reads TOOLS_DIR/note and requires the keys "audio_file", "intro_text" and "subtitle".
      // getString throws on the first missing key, so if "subtitle" is missing, audioFile and
      // introText are set and subtitle stays null.
      JSONObject jsonObject = new JSONObject(AppUtils
          .readAssetBytes(getActivity(), Constants.TOOLS_DIR + File.separator + tool.getNote()));

      audioFile = jsonObject.getString("audio_file");
      introText = jsonObject.getString("intro_text");
      subtitle = jsonObject.getString("subtitle");
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // For a flagged tool, the favorite button is removed and the Done button moves from the right
    // edge to the center.
    if (PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId())) {
      favoriteButton.setVisibility(View.GONE);
      ((RelativeLayout.LayoutParams) doneButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      ((RelativeLayout.LayoutParams) doneButton.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
    } else {
      favoriteButton.setImageResource(R.drawable.img_favorite_off);
      favoriteButton.setContentDescription(getString(R.string.favorite_tool));
    }
    favoriteButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // The click only acts on a tool that is not yet flagged. Whether the dialog set the flag
        // is checked again on dismiss, and that result picks the icon, the description and the
        // logged toggle value.
        if (!PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId())) {
          DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialogInterface) {
              if (PlanCatalog.hasToolFlag(getActivity().getApplication(), tool.getId())) {
                Analytics2.logToggle(getString(R.string.favorite), true, false);
                favoriteButton.setImageResource(R.drawable.img_favorite_on);
                favoriteButton.setContentDescription(getString(R.string.tool_favorite));
                favoriteButton.announceForAccessibility(getString(R.string.tool_favorite));
              } else {
                Analytics2.logToggle(getString(R.string.favorite), false, false);
                favoriteButton.setImageResource(R.drawable.img_favorite_off);
                favoriteButton.setContentDescription(getString(R.string.tool_not_favorite));
                favoriteButton.announceForAccessibility(getString(R.string.tool_not_favorite));
              }
            }
          };

          PlanCatalog
              .showReplaceFavoriteDialog(getActivity(), tool.getName(), tool.getId(), onDismissListener);
        }
      }
    });

    // The tabs must exist before the first child is shown, and the child is shown here directly
    // because no tab listener fires for the first tab.
    setupTabs();
    showSelectedFragment();
  }

  /**
   * Tab positions drive the listener: 0 is audio-guided and 1 is self-guided. addTab selects the
   * first tab added before the listener is attached, so that selection triggers no callback.
   */
  public void setupTabs() {
    tabLayout.addTab(
        tabLayout.newTab().setText(R.string.audio_guided).setContentDescription(
            getString(R.string.audio_guided_tab_selected)));

    tabLayout.addTab(
        tabLayout.newTab().setText(R.string.self_guided)
            .setContentDescription(getString(R.string.self_guided_tab)));

    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabReselected(TabLayout.Tab tab) {
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
        // Puts the unselected wording back, so that only the current tab's description says it is
        // selected.
        switch (tab.getPosition()) {
          case 0:
            tab.setContentDescription(R.string.audio_guided_tab);
            break;
          case 1:
            tab.setContentDescription(R.string.self_guided_tab);
            break;
        }
      }

      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        // Position 0 sets audioMode to true and any other position sets it to false, and then a
        // new child is built. onTabReselected is empty, so tapping the current tab keeps the
        // existing child.
        if (tab.getPosition() == 0) {
          //when switching from "Self-Guided" tab to "Audio Guided" tab
          Analytics2.logEvent(getActivity(), "3363");
          tab.setContentDescription(R.string.audio_guided_tab_selected);
          tabLayout.announceForAccessibility(getString(R.string.audio_guided_tab_selected));
          audioMode = true;
        } else {
          Analytics2.logEvent(getActivity(), "3380");
          tab.setContentDescription(R.string.self_guided_tab_selected);
          tabLayout.announceForAccessibility(getString(R.string.self_guided_tab_selected));
          audioMode = false;
        }
        showSelectedFragment();
      }
    });
  }

  public void showSelectedFragment() {
    if (audioMode) {
      audioFragment = GuidedAudioFragment.newInstance(tool.getId(), audioFile, introText, subtitle);
      // With no back stack entry, replace removes the previous child, so an outgoing audio
      // fragment reaches onDestroy and releases its player.
      getChildFragmentManager().beginTransaction()
          .replace(container.getId(), audioFragment)
          .commit();
    } else {
      // Cleared so that Done does not call pausePlayback on an audio fragment that has been
      // removed.
      audioFragment = null;
      getChildFragmentManager().beginTransaction()
          .replace(container.getId(), TimerFragment.newInstance(tool.getId(), introText))
          .commit();
    }
  }
}
