/*
 * Lets the user choose warning signs from five groups and add custom ones, keeping the choices in
 * an AnswerStore. onCreate creates the store before loadWarningSigns, which merges default and
 * custom signs, sorts them into group lists and marks those the store already holds as chosen.
 * Each row toggles the selected flag on its Track only in memory. Nothing is persisted until
 * saveSelections runs from the back key or the up arrow, rewriting the stored selection from all
 * five lists. A typed sign, by contrast, is stored at once and appended to the other group.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.model.Track;

import base.ToolBaseActivity;

import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.ContentJsonLoader;
import gov.va.mobilehealth.ncptsd.aims.CC.AnalyticsEvents;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.util.ArrayList;

import analytics.Analytics2;

public class Act_create_warning_sign extends ToolBaseActivity {

	private Toolbar toolbar;
	private EditText editText;

	private LinearLayout thoughtsLayout;
	private LinearLayout behavioursLayout;
	private LinearLayout emotionsLayout;
	private LinearLayout sensationsLayout;
	private LinearLayout otherLayout;

	private ArrayList<Track> thoughtItems;
	private ArrayList<Track> behaviourItems;
	private ArrayList<Track> emotionItems;
	private ArrayList<Track> sensationItems;
	private ArrayList<Track> otherItems;

	private AnswerStore warningSignStore;
	/**
	 * Set when a custom sign is typed in; finish logs a creation event only when it is true.
	 */
	private boolean changed = false;

	/**
	 * Rebuilds one group's rows from scratch, so calling it again on the same layout replaces rows
	 * instead of duplicating them. A row shows its check mark at start only when its Track is
	 * already selected.
	 */
	public void populateLayout(LinearLayout layout, ArrayList<Track> content) {
		LayoutInflater inflater = getLayoutInflater();
		layout.removeAllViews();

		for (int i = 0; i < content.size(); i++) {
			final Track track = content.get(i);
			View item = inflater.inflate(R.layout.item_trigger, null);
			final ImageView checkImage = item.findViewById(R.id.item_trigger_img_check);
			final TextView text = item.findViewById(R.id.item_trigger_txt_text);
			final LinearLayout itemLayout = item.findViewById(R.id.item_trigger_layout);
			
			text.setText(track.getTitle());
			AppUtils.setButtonDescription(getApplicationContext(), itemLayout, track.getTitle());

			if (track.isSelected()) {
				checkImage.setVisibility(View.VISIBLE);
			}

			itemLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Toggling flips the flag on the same Track held in the group list, then
					// updates the check mark, the spoken announcement and the content description
					// to match.
					track.setSelected(!track.isSelected());
					if (track.isSelected()) {
						checkImage.setVisibility(View.VISIBLE);
						itemLayout.announceForAccessibility(track.getTitle() + " " + getString(R.string.selected));
						AppUtils.setButtonDescription(getApplicationContext(), itemLayout, 
								track.getTitle() + " " + getString(R.string.selected));
					} else {
						checkImage.setVisibility(View.INVISIBLE);
						itemLayout.announceForAccessibility(track.getTitle());
						AppUtils.setButtonDescription(getApplicationContext(), itemLayout, track.getTitle());
					}
					
					// Ids at or above Constants.ID_OFFSET are logged under the fixed label "Custom
					// Warning Sign" instead of their typed title; a sign with a lower id is logged
					// by its own title.
					if (track.getId() >= Constants.ID_OFFSET) {
						Analytics2.logTriggerSelection("Custom Warning Sign", track.isSelected(), true);
					} else {
						Analytics2.logTriggerSelection(track.getTitle(), track.isSelected(), true);
					}
				}
			});


			layout.addView(item);
		}
	}

	/**
	 * When a sign was typed in during this visit, the creation event is logged as the screen
	 * closes.
	 */
	@Override
	public void finish() {
		if (changed) {
			AnalyticsEvents.logWarningSignCreated();
		}
		super.finish();
	}

	@Override
	public void onBackPressed() {
		// Selections are saved before the default back handling closes the screen.
		saveSelections();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_create_ws);

		toolbar = findViewById(R.id.create_ws_toolbar);
		editText = findViewById(R.id.create_ws_edt);
		thoughtsLayout = findViewById(R.id.create_ws_layout_thoughts);
		behavioursLayout = findViewById(R.id.create_ws_layout_behaviours);
		emotionsLayout = findViewById(R.id.create_ws_layout_emotions);
		sensationsLayout = findViewById(R.id.create_ws_layout_sensations);
		otherLayout = findViewById(R.id.create_ws_layout_other);

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Search, Done or a hardware Enter key press all submit. The action is consumed
				// even when the text is empty, in which case nothing is added.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
						(event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					if (v.getText().length() != 0) {

						Track temp = new Track(v.getText().toString(), 0);
						warningSignStore.addWarningSign(temp);

						// After adding, the sign is read back from the store, and that returned
						// Track, not temp, is shown and kept in otherItems.
						Track track = warningSignStore.getLastWarningSign();

						AppUtils.hideKeyboardFromEditText(Act_create_warning_sign.this, editText);
						editText.setText("");

						addOtherWarningSign(track);
						changed = true;
					}
					return true;
				}
				return false;
			}
		});

		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		// The store must exist before loadWarningSigns, which hands it to the loader and reads
		// custom and chosen signs from it.
		warningSignStore = new AnswerStore(this);

		loadWarningSigns();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up navigation saves explicitly because it finishes directly instead of going
				// through onBackPressed.
				saveSelections();
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Adds a single row to the other group without rebuilding it. It also registers the Track in
	 * otherItems so saveSelections sees it, announces the addition and moves focus to the new row
	 * after a delay.
	 */
	public void addOtherWarningSign(final Track warningSign) {
		View item = getLayoutInflater().inflate(R.layout.item_trigger, null);
		final ImageView checkImage = item.findViewById(R.id.item_trigger_img_check);
		final TextView text = item.findViewById(R.id.item_trigger_txt_text);
		final LinearLayout layout = item.findViewById(R.id.item_trigger_layout);
		
		text.setText(warningSign.getTitle());
		AppUtils.setButtonDescription(getApplicationContext(), layout, warningSign.getTitle());

		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				warningSign.setSelected(!warningSign.isSelected());
				if (warningSign.isSelected()) {
					checkImage.setVisibility(View.VISIBLE);
					layout.announceForAccessibility(warningSign.getTitle() + " " + getString(R.string.selected));
					AppUtils.setButtonDescription(getApplicationContext(), layout, 
							warningSign.getTitle() + " " + getString(R.string.selected));
				} else {
					checkImage.setVisibility(View.INVISIBLE);
					layout.announceForAccessibility(warningSign.getTitle());
					AppUtils.setButtonDescription(getApplicationContext(), layout, warningSign.getTitle());
				}
				
				if (warningSign.getId() >= Constants.ID_OFFSET) {
					Analytics2.logTriggerSelection("Custom Warning Sign", warningSign.isSelected(), true);
				} else {
					Analytics2.logTriggerSelection(warningSign.getTitle(), warningSign.isSelected(), true);
				}
			}
		});

		otherLayout.addView(item);
		otherItems.add(warningSign);
		otherLayout.announceForAccessibility(getString(R.string.added_new_other));
		PlanCatalog.focusViewDelayed(layout);
	}

	/**
	 * Collects selected Tracks in the group order behaviours, emotions, sensations, thoughts,
	 * other. Their ids go to the store and the Tracks go to analytics.
	 */
	public void saveSelections() {
		ArrayList<Track> track = new ArrayList<Track>();
		ArrayList<Integer> ids = new ArrayList<Integer>();

		for (int i = 0; i < behaviourItems.size(); i++) {
			if (behaviourItems.get(i).isSelected()) {
				track.add(behaviourItems.get(i));
				ids.add(behaviourItems.get(i).getId());
			}
		}
		for (int i = 0; i < emotionItems.size(); i++) {
			if (emotionItems.get(i).isSelected()) {
				track.add(emotionItems.get(i));
				ids.add(emotionItems.get(i).getId());
			}
		}
		for (int i = 0; i < sensationItems.size(); i++) {
			if (sensationItems.get(i).isSelected()) {
				track.add(sensationItems.get(i));
				ids.add(sensationItems.get(i).getId());
			}
		}
		for (int i = 0; i < thoughtItems.size(); i++) {
			if (thoughtItems.get(i).isSelected()) {
				track.add(thoughtItems.get(i));
				ids.add(thoughtItems.get(i).getId());
			}
		}
		for (int i = 0; i < otherItems.size(); i++) {
			if (otherItems.get(i).isSelected()) {
				track.add(otherItems.get(i));
				ids.add(otherItems.get(i).getId());
			}
		}

		// The stored selection is cleared and rebuilt from scratch, so a sign deselected here
		// drops out, and with nothing selected the stored list ends up empty.
		warningSignStore.clearMyWarningSigns();

		for (int i = 0; i < ids.size(); i++) {
			warningSignStore.addMyWarningSign(ids.get(i));
		}

		AnalyticsEvents.logWarningSignsSelected(getApplicationContext(), track);
	}


	public void loadWarningSigns() {
		thoughtItems = new ArrayList<Track>();
		behaviourItems = new ArrayList<Track>();
		emotionItems = new ArrayList<Track>();
		sensationItems = new ArrayList<Track>();
		otherItems = new ArrayList<Track>();

		ArrayList<Track> content = ContentJsonLoader.loadDefaultWarningSigns(this, warningSignStore);

		ArrayList<Track> custom = warningSignStore.getWarningSigns();

		// Custom signs are appended after the defaults, so within each group they appear after the
		// default ones.
		content.addAll(custom);

		for (int i = 0; i < content.size(); i++) {
			Track warningSign = content.get(i);

			// getSize() picks the group: 0 other, 1 thoughts, 2 behaviours, 3 emotions, 4
			// sensations. For example, a sign with value 2 goes into behaviourItems and is drawn
			// in behavioursLayout. Any other value matches no case, so the sign is neither shown
			// nor saved.
			switch (warningSign.getSize()) {
			case 0:
				otherItems.add(warningSign);
				break;
			case 1:
				thoughtItems.add(warningSign);
				break;
			case 2:
				behaviourItems.add(warningSign);
				break;
			case 3:
				emotionItems.add(warningSign);
				break;
			case 4:
				sensationItems.add(warningSign);
				break;
			}

			// Chosen state is restored by matching this sign's id against the ids saved in the
			// store.
			if (warningSignStore.hasMyWarningSign(warningSign.getId())) {
				warningSign.setSelected(true);
			}
		}

		populateLayout(behavioursLayout, behaviourItems);
		populateLayout(emotionsLayout, emotionItems);
		populateLayout(sensationsLayout, sensationItems );
		populateLayout(thoughtsLayout, thoughtItems);
		populateLayout(otherLayout, otherItems);
	}

}
