/*
 * Shows the home screen: the layout's four image buttons and its support area all share this
 * fragment as click listener, and onClick starts the activity that matches the clicked view's id.
 * The button area is resized from screen checks in onCreateView, which the fragment lifecycle runs
 * before onResume, so the favorites container exists when onResume fills it. Each resume fetches
 * favorite tools from the App and passes them to PlanCatalog with request code 98. An activity
 * started under that code that returns RESULT_OK leads on to the tools list.
 */
package app.goals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.model.Record;

import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_anger_control_plan;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_get_support;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_home;
import gov.va.mobilehealth.ncptsd.aims.Activities_anger_log.Act_anger_log;
import gov.va.mobilehealth.ncptsd.aims.Activities_learn.Act_learn;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tools_list;
import gov.va.mobilehealth.ncptsd.aims.CC.App;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;

import base.BaseFragment;

import java.util.ArrayList;

public class HomeFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Set in onCreate by casting the host activity, so hosting this fragment in any activity other
	 * than Act_home throws ClassCastException.
	 */
	private Act_home homeActivity;
	private LinearLayout favToolsLayout;
	private RelativeLayout buttonsLayout, supportLayout;
	private ImageView angerLogButton;
	private ImageView angerToolsButton;
	private ImageView angerControlPlanButton;
	private ImageView angerLearnButton;
	/**
	 * Replaced with a freshly fetched list on every resume rather than updated in place.
	 */
	private ArrayList<Record> favoriteTools;

	/*
	 * Reload the favorite tools each time the fragment is shown
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Fetching again on every resume lets changes made on other screens show when the user
		// comes back.
		favoriteTools = ((App) getActivity().getApplication())
				.getFavoriteTools(getActivity());
		// 98 is the request code for adding a new tool
		PlanCatalog.populateFavoriteTools(this, getActivity(), favToolsLayout,
				favoriteTools, 98, true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The request code must stay equal to the 98 passed to populateFavoriteTools in onResume;
		// results for any other code are ignored.
		if (requestCode == 98) {
			if (resultCode == Activity.RESULT_OK) {
				startActivity(new Intent(getActivity(), Act_tools_list.class));
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Ids with no matching case fall through to default and do nothing.
		switch (v.getId()) {
		case R.id.home_btn_anger_log:
			startActivity(new Intent(getActivity(), Act_anger_log.class));
			break;
		case R.id.home_btn_anger_tools:
			startActivity(new Intent(getActivity(), Act_tools_list.class));
			break;
		case R.id.home_btn_anger_control_plan:
			startActivity(new Intent(getActivity(), Act_anger_control_plan.class));
			break;
		case R.id.home_btn_anger_learn:
			startActivity(new Intent(getActivity(), Act_learn.class));
			break;
		case R.id.home_layout_support:
			startActivity(new Intent(getActivity(), Act_get_support.class));
			break;
		default:
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.homeActivity = (Act_home) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.frag_home, container, false);

		favToolsLayout = (LinearLayout) view
				.findViewById(R.id.home_layout_fav_tools);
		buttonsLayout = (RelativeLayout) view
				.findViewById(R.id.home_layout_buttons);
		supportLayout = (RelativeLayout) view
				.findViewById(R.id.home_layout_support);

		// Initialize Buttons
		angerLogButton = (ImageView) view
				.findViewById(R.id.home_btn_anger_log);
		angerToolsButton = (ImageView) view
				.findViewById(R.id.home_btn_anger_tools);
		angerControlPlanButton = (ImageView) view
				.findViewById(R.id.home_btn_anger_control_plan);
		angerLearnButton = (ImageView) view
				.findViewById(R.id.home_btn_anger_learn);

		angerLogButton.setOnClickListener(this);
		angerToolsButton.setOnClickListener(this);
		angerControlPlanButton.setOnClickListener(this);
		angerLearnButton.setOnClickListener(this);
		supportLayout.setOnClickListener(this);

		// Without a navigation bar, make the buttons area as tall as the
		// screen is wide
		if (!AppUtils.hasNavigationBar(getActivity())) {
			// Only the height is changed here, set in pixels to the real screen width; the width
			// stays as the layout defines it.
			buttonsLayout.getLayoutParams().height = AppUtils
					.getRealScreenWidth(getActivity());
		}

		if (AppUtils.isTablet(getActivity())) {
			// On tablets both sides become two thirds of the screen width, overriding the height
			// set above; for example, 1000 px gives 1000 / 1.5 = 666.67, which the cast truncates
			// to 666.
			buttonsLayout.getLayoutParams().width = (int) (AppUtils
					.getRealScreenWidth(getActivity()) / 1.5);
			buttonsLayout.getLayoutParams().height = (int) (AppUtils
					.getRealScreenWidth(getActivity()) / 1.5);
		}

		return view;
	}
}
