/*
 * Lets the user pick one anger trigger from three lists (their own, ones from the anger log, and
 * examples) or type a new one, and reports the choice to the host activity through
 * AngerLogController. reloadTriggers rebuilds every row from the bundled defaults and the
 * AnswerStore and records each row in triggerViews by priority. Clicks and typed entries update
 * selectedTrigger and the check marks. The receiver registered in onResume hands the selection
 * back when an ACTION_NEXT broadcast arrives. The receiver is unregistered again in onPause.
 */
package app.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.Task;

import base.BaseFragment;

import analytics.Analytics2;

import controller.AngerLogController;

import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.CC.AnalyticsEvents;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.ContentJsonLoader;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TriggerSelectFragment extends BaseFragment {

	private LinearLayout myTriggersLayout;
	private LinearLayout angerLogTriggersLayout;
	private LinearLayout exampleTriggersLayout;
	private EditText newTriggerEdit;
	private Task selectedTrigger;
	/**
	 * Row view for each shown trigger, keyed by priority. It is rebuilt on each reload, and a
	 * later row with the same priority replaces the earlier one.
	 */
	private Map<Integer, View> triggerViews;
	private AnswerStore triggerStore;
	/**
	 * Set when a trigger is typed in, so that refreshSelection logs the creation event once and
	 * then clears it.
	 */
	private boolean triggerEdited;
	private AngerLogController callback;
	private BroadcastReceiver triggerReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must implement AngerLogController, or this cast throws
		// ClassCastException.
		callback = (AngerLogController) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_cal_trigger, container, false);

		myTriggersLayout = view.findViewById(R.id.cal_trigger_layout_my);

		angerLogTriggersLayout = view.findViewById(R.id.cal_trigger_layout_from_anger_log);

		exampleTriggersLayout = view.findViewById(R.id.cal_trigger_layout_example_triggers);

		newTriggerEdit = view.findViewById(R.id.cal_trigger_edt_new);

		triggerStore = new AnswerStore(getActivity());

		// Restores a selection the controller already holds, so a re-created view shows the
		// earlier choice checked.
		if(callback.getTrigger() != null) {
			selectedTrigger = callback.getTrigger();
			callback.setHasSelection(true);
		}
		else {
			callback.setHasSelection(false);
		}

		newTriggerEdit.setOnEditorActionListener((v, actionId, event) -> addTriggerFromInput(v, actionId, event));

		reloadTriggers();

		return view;
	}

	private boolean addTriggerFromInput(TextView view, int actionId, KeyEvent event) {
		// Search, Done or an Enter key-down all count as submitting. The action is consumed
		// (returns true) even when the text is empty, so an empty box does nothing but also lets
		// nothing else handle the key.
		if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
				(event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			if(view.getText().length() != 0) {
				Task t = new Task(view.getText().toString());
				triggerStore.addTrigger(t);
				// The priority of the store's last trigger is used both to file it under "my"
				// triggers and, below, as the new selection.
				triggerStore.addMyTrigger(triggerStore.getLastTrigger().getPriority());
				AppUtils.hideKeyboardFromEditText(getActivity(), newTriggerEdit);
				newTriggerEdit.setText("");
				selectedTrigger = triggerStore.getLastTrigger();
				callback.setSelectedTrigger(selectedTrigger);
				callback.setHasSelection(true);
				triggerEdited = true;
				// Rebuilding the rows puts the new trigger in the list with its check mark shown,
				// because selectedTrigger is already set.
				reloadTriggers();
			}

			return true;
		}
		return false;
	}

	private void selectTrigger(Task trigger, View selectedView) {
		// Must run before selectedTrigger changes, since clearSelectionHighlight finds the old row
		// by the current selection's priority.
		clearSelectionHighlight();
		selectedTrigger = trigger;
		highlightSelectedTrigger();
	}

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(triggerReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		/**
		 * Refreshes the selection when a data-changed broadcast arrives while a trigger is selected.
		 */
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.ACTION_NEXT);
		triggerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(Constants.ACTION_NEXT) && selectedTrigger != null) {
					refreshSelection();
				}
			}
		};
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// API 33 and above accept an explicit export flag, and here the receiver is
				// registered as exported. Older versions use the two-argument call.
				requireActivity().registerReceiver(triggerReceiver, filter, Context.RECEIVER_EXPORTED);
			} else {
				requireActivity().registerReceiver(triggerReceiver, filter);
			}
		} catch(IllegalArgumentException e) {
			// registration failure is ignored
		}
	}

	public void refreshSelection() {
		if(triggerEdited) {
			AnalyticsEvents.logTriggerCreated();
		}
		triggerEdited = false;
		callback.setSelectedTrigger(selectedTrigger);
		callback.onTriggerSaved();
	}

	public void reloadTriggers() {
		// Defaults are sorted by flag: enabled ones go under "my", visible ones under "from anger
		// log", and the rest under "examples". User-created triggers from the store then go to
		// "my" if marked so, or to "from anger log" if marked used. Otherwise they are marked as
		// "my" on the spot and appended there.
		ArrayList<Task> defaultTriggers = ContentJsonLoader.loadDefaultTriggers(getActivity(), triggerStore);
		triggerViews = new HashMap<>();

		ArrayList<Task> exampleTriggers = new ArrayList<>();
		ArrayList<Task> fromAngerLog = new ArrayList<>();
		ArrayList<Task> myTriggers = new ArrayList<>();

		for(int i = 0; i < defaultTriggers.size(); i++) {
			if(defaultTriggers.get(i).isEnabled()) {
				myTriggers.add(defaultTriggers.get(i));
			} else if(defaultTriggers.get(i).isVisible()) {
				fromAngerLog.add(defaultTriggers.get(i));
			}	else {
				exampleTriggers.add(defaultTriggers.get(i));
			}
		}

		ArrayList<Task> storedTriggers = triggerStore.getTriggers();

		for(int i = 0; i < storedTriggers.size(); i++) {
			if (triggerStore.hasMyTrigger(storedTriggers.get(i).getPriority())) {
				myTriggers.add(0, storedTriggers.get(i));
			} else if (triggerStore.hasUsedTrigger(storedTriggers.get(i).getPriority())) {
				fromAngerLog.add(storedTriggers.get(i));
			} else {
				triggerStore.addMyTrigger(storedTriggers.get(i).getPriority());
				myTriggers.add(storedTriggers.get(i));
			}
		}

		// Only filled when non-empty, so the "my" layout gets no placeholder row. The other two
		// always go through fillTriggerLayout.
		if(!myTriggers.isEmpty()) {
			// Order follows Task's natural ordering, so the front insertions made above do not
			// decide the final order.
			Collections.sort(myTriggers);
			fillTriggerLayout(myTriggersLayout, myTriggers);
		}

		fillTriggerLayout(angerLogTriggersLayout, fromAngerLog);

		fillTriggerLayout(exampleTriggersLayout, exampleTriggers);

	}

	public void clearSelectionHighlight() {
		if(selectedTrigger != null) {
			// A selection whose priority has no row is skipped rather than touched.
			View view = triggerViews.get(selectedTrigger.getPriority());
			if (view != null) {
				AppUtils.setButtonDescription(getActivity(), view.findViewById(R.id.item_trigger_layout), selectedTrigger.getName());
				view.findViewById(R.id.item_trigger_img_check).setVisibility(View.INVISIBLE);
				view.invalidate();
			}
		}
	}

	public void highlightSelectedTrigger() {
		View selectedView = triggerViews.get(selectedTrigger.getPriority());
		// The "selected" suffix goes into both the content description and a spoken announcement,
		// so screen-reader users hear the change.
		AppUtils.setButtonDescription(getActivity(), selectedView.findViewById(R.id.item_trigger_layout), selectedTrigger.getName() + " "+ getString(R.string.selected));
		selectedView.announceForAccessibility(selectedTrigger.getName() + " "+ getString(R.string.selected));
		selectedView.findViewById(R.id.item_trigger_img_check).setVisibility(View.VISIBLE);
		selectedView.invalidate();
		callback.setHasSelection(true);
		// Priorities at or above Constants.ID_OFFSET are logged under PlanCatalog's custom name
		// for that priority. Lower ones with a custom name are logged by priority number, and all
		// others by trigger name.
		if(selectedTrigger.getPriority() >= Constants.ID_OFFSET) {
			Analytics2.logEvent("Trigger Selected", "Custom Trigger " + PlanCatalog.getCustomToolName(selectedTrigger.getPriority()));
		} else {
			if (triggerStore.hasTriggerCustomName(selectedTrigger.getPriority())) {
				Analytics2.logEvent("Trigger Selected", "Text Edited Trigger " + selectedTrigger.getPriority());
			} else {
				Analytics2.logEvent("Trigger Selected", selectedTrigger.getName());
			}
		}
	}

	public void fillTriggerLayout(LinearLayout layout, ArrayList<Task> triggers) {

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Clears old rows first so repeated reloads don't stack duplicates.
		layout.removeAllViews();

		// An empty list still shows one inert grey row: not clickable, not focusable and hidden
		// from accessibility.
		if (triggers.size() == 0) {
			View view = inflater.inflate(R.layout.item_trigger, null);
			view.findViewById(R.id.item_trigger_layout).setBackgroundResource(R.color.light_blue_grey);
			view.findViewById(R.id.item_trigger_layout).setClickable(false);
			view.findViewById(R.id.item_trigger_layout).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			view.findViewById(R.id.item_trigger_layout).setFocusable(false);
			layout.addView(view);
		} else {
			for (int i = 0; i < triggers.size(); i++) {
				Task trigger = triggers.get(i);
				View view = inflater.inflate(R.layout.item_trigger, null);
				ImageView image = view.findViewById(R.id.item_trigger_img_check);
				TextView text = view.findViewById(R.id.item_trigger_txt_text);
				LinearLayout triggerLayout = view.findViewById(R.id.item_trigger_layout);

				text.setText(trigger.getName());

				// Check-mark visibility is only set here when a selection exists. With none, each
				// row keeps the layout's default.
				if (selectedTrigger != null) {
					if (selectedTrigger.getPriority() == trigger.getPriority()) {
						image.setVisibility(View.VISIBLE);
					} else {
						image.setVisibility(View.INVISIBLE);
					}
				}
				AppUtils.setButtonDescription(getActivity(), triggerLayout, trigger.getName());
				triggerLayout.setOnClickListener(v -> selectTrigger(trigger, v));

				triggerViews.put(trigger.getPriority(), view);
				layout.addView(view);
			}
		}
	}
}
