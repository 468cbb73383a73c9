/*
 * Lets the user pick warning signs across four categories (thoughts, behaviors, emotions,
 * sensations), each shown on a tab above one RecyclerView. loadSigns merges bundled defaults with
 * stored signs and splits them into one list per category. It marks the ones the controller
 * already holds, then builds the tabs. updateAdapter swaps in a fresh WarningSignAdapter for the
 * current tab's list. The receiver registered in onResume calls saveSigns(true) on ACTION_NEXT to
 * gather every selected sign and send it to AngerLogController.
 */
package app.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import app.support.WarningSignAdapter;

import app.model.Track;

import analytics.Analytics2;

import base.BaseFragment;

import controller.AngerLogController;

import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.CC.AnalyticsEvents;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.ContentJsonLoader;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;

import java.util.ArrayList;

public class WarningSignsFragment extends BaseFragment {

	private AngerLogController callback;
	/**
	 * The four lists hold categories 1 to 4 from Track.getSize(). Tab position p shows category p
	 * + 1.
	 */
	private ArrayList<Track> thoughtsSigns;
	private ArrayList<Track> behaviorsSigns;
	private ArrayList<Track> emotionsSigns;
	private ArrayList<Track> sensationsSigns;
	private AnswerStore signStore;
	private RecyclerView warningSignsRecycler;
	private TabLayout tabBar;
	private int currentTab = 0;
	/**
	 * Set through markSignsChanged and cleared by saveSigns(true), so the creation event is logged
	 * at most once per save.
	 */
	private boolean signsChanged = false;
	private BroadcastReceiver signReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callback = (AngerLogController) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_cal_warning_signs, container, false);

		tabBar = view.findViewById(R.id.cal_warning_signs_tabbar);
		warningSignsRecycler = view.findViewById(R.id.cal_warning_signs_rview);
		signStore = new AnswerStore(getActivity());
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		warningSignsRecycler.setHasFixedSize(true);
		warningSignsRecycler.setLayoutManager(layoutManager);

		loadSigns();

		return view;
	}

	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so the receiver is only active while the
		// fragment is resumed.
		getActivity().unregisterReceiver(signReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.ACTION_NEXT);
		signReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(Constants.ACTION_NEXT)) {
					saveSigns(true);
				}
			}
		};

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// API 33 and above accept an explicit export flag, and this registers the receiver
				// as exported.
				requireActivity().registerReceiver(signReceiver, filter, Context.RECEIVER_EXPORTED);
			} else {
				requireActivity().registerReceiver(signReceiver, filter);
			}
		} catch(IllegalArgumentException e) {
			// registration failure is ignored
		}
		// Every time this runs, the view shows the list of the selected tab with a fresh adapter.
		currentTab = tabBar.getSelectedTabPosition();
		updateAdapter();
	}

	public void saveSigns(boolean sendBack) {
		ArrayList<Track> tracks = new ArrayList<>();

		// Selected signs are collected in category order: thoughts, behaviors, emotions, then
		// sensations.
		for (int i = 0; i < thoughtsSigns.size(); i++) {
			if (thoughtsSigns.get(i).isSelected()) {
				tracks.add(thoughtsSigns.get(i));
			}
		}
		for (int i = 0; i < behaviorsSigns.size(); i++) {
			if (behaviorsSigns.get(i).isSelected()) {
				tracks.add(behaviorsSigns.get(i));
			}
		}
		for (int i = 0; i < emotionsSigns.size(); i++) {
			if (emotionsSigns.get(i).isSelected()) {
				tracks.add(emotionsSigns.get(i));
			}
		}
		for (int i = 0; i < sensationsSigns.size(); i++) {
			if (sensationsSigns.get(i).isSelected()) {
				tracks.add(sensationsSigns.get(i));
			}
		}

		// With sendBack the selection is handed to the controller and the save is signalled.
		// Without it, only the controller's has-selection flag is updated, true when at least one
		// sign is selected.
		if(sendBack) {
			if(signsChanged) {
				AnalyticsEvents.logWarningSignCreated();
			}
			signsChanged = false;
			callback.setWarningSigns(tracks);
			callback.onWarningSignsSaved();
		} else {
			if (!tracks.isEmpty()) {
				callback.setHasSelection(true);
			} else {
				callback.setHasSelection(false);
			}
		}
	}

	public void loadSigns() {
		thoughtsSigns = new ArrayList<>();
		behaviorsSigns = new ArrayList<>();
		emotionsSigns = new ArrayList<>();
		sensationsSigns = new ArrayList<>();

		// Stored user signs are appended after the defaults. A track whose getSize() is outside 1
		// to 4 lands in no list and is never shown.
		ArrayList<Track> tracks = ContentJsonLoader.loadDefaultWarningSigns(getActivity(), signStore);
		tracks.addAll(signStore.getWarningSigns());

		for (int i = 0; i < tracks.size(); i++) {
			Track t = tracks.get(i);

			switch (t.getSize()) {
				case 1:
					thoughtsSigns.add(t);
					break;
				case 2:
					behaviorsSigns.add(t);
					break;
				case 3:
					emotionsSigns.add(t);
					break;
				case 4:
					sensationsSigns.add(t);
					break;
			}

			// Restores selection by id. For example, if the controller holds a sign with id 5, the
			// track with id 5 gets setSelected(true) in whichever category list it sits. The
			// has-selection flag follows whether the controller's list is non-null, not whether
			// anything matched. It is set on each pass, so with no tracks at all it is never set.
			if (callback.getWarningSigns() != null) {
				ArrayList<Track> selectedTracks = callback.getWarningSigns();
				for (int j = 0; j < selectedTracks.size(); j++) {
					Track selected = selectedTracks.get(j);
					if (t.getId() == selected.getId()) {
						t.setSelected(true);
					}
				}
				callback.setHasSelection(true);
			} else {
				callback.setHasSelection(false);
			}
		}

		setupTabs();
		updateAdapter();
	}

	public void setupTabs() {
		// The first tab starts with the "selected" description because TabLayout selects the first
		// added tab.
		tabBar.addTab(tabBar.newTab().setText(R.string.thoughts)
				.setContentDescription(getString(R.string.thoughts_tab_selected)));
		tabBar.addTab(tabBar.newTab().setText(R.string.behaviors)
				.setContentDescription(getString(R.string.behaviors_tab)));
		tabBar.addTab(tabBar.newTab().setText(R.string.emotions)
				.setContentDescription(getString(R.string.emotions_tab)));
		tabBar.addTab(tabBar.newTab().setText(R.string.sensations)
				.setContentDescription(getString(R.string.sensations_tab)));

		tabBar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabReselected(TabLayout.Tab tab) {}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				currentTab = tab.getPosition();
				// Each tab logs a view with its own fixed identifier and switches its description
				// to the "selected" variant. It also announces that description for screen
				// readers.
				switch (tab.getPosition()) {
					case 0:
						Analytics2.logView(getActivity(), "2285");
						tab.setContentDescription(R.string.thoughts_tab_selected);
						tabBar.announceForAccessibility(getString(R.string.thoughts_tab_selected));
						break;
					case 1:
						Analytics2.logView(getActivity(), "2290");
						tab.setContentDescription(R.string.behaviors_tab_selected);
						tabBar.announceForAccessibility(getString(R.string.behaviors_tab_selected));
						break;
					case 2:
						Analytics2.logView(getActivity(), "2303");
						tab.setContentDescription(R.string.emotions_tab_selected);
						tabBar.announceForAccessibility(getString(R.string.emotions_tab_selected));
						break;
					case 3:
						Analytics2.logView(getActivity(), "2331");
						tab.setContentDescription(R.string.sensations_tab_selected);
						tabBar.announceForAccessibility(getString(R.string.sensations_tab_selected));
						break;
				}
				updateAdapter();
			}
		});
	}

	/**
	 * The tab argument is a category number from 1 to 4, not a zero-based tab position. The
	 * store's last warning sign is added to that list, pre-selected, and the list is redrawn.
	 */
	public void addNewWarningSign(int tab) {
		Track trackToAdd = signStore.getLastWarningSign();
		ArrayList<Track> whichArray = null;
		switch(tab) {
			case 1:
				whichArray = thoughtsSigns;
				break;
			case 2:
				whichArray = behaviorsSigns;
				break;
			case 3:
				whichArray = emotionsSigns;
				break;
			case 4:
				whichArray = sensationsSigns;
				break;
		}

		whichArray.add(trackToAdd);
		trackToAdd.setSelected(true);
		updateAdapter();
	}

	public void markSignsChanged() {
		signsChanged = true;
	}

  public void updateAdapter() {
	  WarningSignAdapter warningSignsAdapter = null;
	  // A fresh adapter is built on each call and given category currentTab + 1. If currentTab is
	  // outside 0 to 3 (such as -1 when no tab is selected), the adapter stays null and the list
	  // is cleared.
	  switch (currentTab) {
		  case 0:
			  warningSignsAdapter = new WarningSignAdapter(this, getActivity(), signStore, thoughtsSigns, 1);
			  break;
		  case 1:
			  warningSignsAdapter = new WarningSignAdapter(this, getActivity(), signStore, behaviorsSigns, 2);
			  break;
		  case 2:
			  warningSignsAdapter = new WarningSignAdapter(this, getActivity(), signStore, emotionsSigns, 3);
			  break;
		  case 3:
			  warningSignsAdapter = new WarningSignAdapter(this, getActivity(), signStore, sensationsSigns, 4);
			  break;
	  }
	  warningSignsRecycler.setAdapter(warningSignsAdapter);
  }

}
