package gov.va.mobilehealth.ncptsd.aims.Activities_anger_log;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import controller.AngerLogController;

import app.model.AngerLog;
import app.model.Badge;
import app.model.Record;
import app.model.Task;
import app.model.Track;

import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.CC.ContentJsonLoader;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;

import app.calendar.DatePickerFragment;
import app.calendar.MonthDayPickerFragment;
import app.calendar.AngerMeterFragment;
import app.calendar.CopingFragment;
import app.calendar.ToolsFragment;
import app.calendar.TriggerSelectFragment;
import app.calendar.WarningSignsFragment;

import analytics.Analytics2;

import base.BaseFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Activity that shows the contents of an individual anger log.
 */
public class Act_show_log extends SessionLockActivity implements AngerLogController
{
	private Toolbar toolbar;
	private TextView dateText;
	private TextView whyText;

	private TextView doneButton;
	/**
	 * originalLog stays as received. Every edit goes to the copy in angerLog, and onBackPressed
	 * compares the two to decide whether to confirm discarding.
	 */
	private AngerLog originalLog;
	private AngerLog angerLog;
	private TextView howAngryText;
	private TextView warningSignsText;
	private TextView copingToolsText;
	private TextView angerAfterText;
	private AnswerStore database;
	private LinearLayout whenLayout;
	private LinearLayout whyLayout;
	private LinearLayout howAngryLayout;
	private LinearLayout warningSignsLayout;
	private LinearLayout copingLayout;
	private LinearLayout angerAfterLayout;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getIntent().getExtras() == null)
		{
			finish();
		}
		// "anger_log" must hold a serialized AngerLog. The copy made below is the object every picker
		// reads and writes.
		originalLog = (AngerLog) getIntent().getSerializableExtra("anger_log");
		angerLog = new AngerLog(originalLog);
		database = new AnswerStore(getApplicationContext());
		setContentView(R.layout.act_show_log);
		toolbar = findViewById(R.id.show_log_toolbar);
		dateText = findViewById(R.id.show_log_txt_date);
		whyText = findViewById(R.id.show_log_txt_why);
		howAngryText = findViewById(R.id.show_log_txt_how_angry_get);
		warningSignsText = findViewById(R.id.show_log_txt_warning_signs);
		copingToolsText = findViewById(R.id.show_log_txt_coping_tools);
		angerAfterText = findViewById(R.id.show_log_txt_anger_after_coping);
		doneButton = findViewById(R.id.show_log_done);
		whenLayout = findViewById(R.id.when_linear_layout);
		whyLayout = findViewById(R.id.why_linear_layout);
		howAngryLayout = findViewById(R.id.how_angry_linear_layout);
		warningSignsLayout = findViewById(R.id.warning_signs_linear_layout);
		copingLayout = findViewById(R.id.coping_linear_layout);
		angerAfterLayout = findViewById(R.id.anger_after_linear_layout);
		bindLogToViews();
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		// Each row opens one picker fragment. The show* methods ignore the tap while any fragment
		// is on the back stack, so only one picker is open at a time.
		whenLayout.setOnClickListener(this::onWhenClicked);
		whyLayout.setOnClickListener(this::onWhyClicked);
		howAngryLayout.setOnClickListener(this::onHowAngryClicked);
		warningSignsLayout.setOnClickListener(this::onWarningSignsClicked);
		copingLayout.setOnClickListener(this::onCopingClicked);
		angerAfterLayout.setOnClickListener(this::onAngerAfterClicked);
	}

	/**
	 * Handle clicks on the Done button
	 *
	 * @param v
	 * View button clicked
	 */
	private void onSaveClicked(View v)
	{
		saveLog();
	}

	/**
	 * Handle clicks on date list item
	 *
	 * @param v
	 * Date list item
	 */
	private void onWhenClicked(View v)
	{
		showDateFragment();
	}

	/**
	 * Handle clicks on trigger list item
	 *
	 * @param v
	 * Trigger list item
	 */
	private void onWhyClicked(View v)
	{
		showTriggerFragment();
	}

	/**
	 * Handle clicks on how angry list item
	 *
	 * @param v
	 * How angry list item
	 */
	private void onHowAngryClicked(View v)
	{
		showAngerFragment();
	}

	/**
	 * Handle clicks on warning signs list item
	 *
	 * @param v
	 * Warning Signs list item
	 */
	private void onWarningSignsClicked(View v)
	{
		showWarningSignsFragment();
	}

	/**
	 * Handle clicks on coping list item
	 *
	 * @param v
	 * Coping list item
	 */
	private void onCopingClicked(View v)
	{
		showCopingFragment();
	}

	/**
	 * Handle clicks on anger after coping list item
	 *
	 * @param v
	 * Anger after coping list item
	 */
	private void onAngerAfterClicked(View v)
	{
		showAngerAfterCopingFragment();
	}

	/**
	 * Close the log without saving changes
	 *
	 * @param dialog
	 * Dialog warning of lost data
	 * @param which
	 * Button clicked
	 */
	private void onCancelConfirmed(DialogInterface dialog, int which)
	{
		// The result is set before finish so the caller receives RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		finish();
		dialog.dismiss();
	}

	/**
	 * Continue editing the log
	 *
	 * @param dialog
	 * Dialog warning of lost data
	 * @param which
	 * Button clicked
	 */
	private static void onCancelDismissed(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}

	/**
	 * Show the anger after coping level picker
	 */
	private void showAngerAfterCopingFragment()
	{
		if (!hasBackStackEntries())
		{
			showFragment(new CopingFragment(), getString(R.string.anger_meter_after_coping));
		}
	}

	/**
	 * Show the coping tool picker
	 */
	private void showCopingFragment()
	{
		if (!hasBackStackEntries())
		{
			showFragment(new ToolsFragment(), getString(R.string.log_coping));
		}
	}

	/**
	 * Show the anger level picker
	 */
	private void showAngerFragment()
	{
		if (!hasBackStackEntries())
		{
			showFragment(new AngerMeterFragment(), getString(R.string.log_anger));
		}
	}

	/**
	 * Show the warning signs picker
	 */
	private void showWarningSignsFragment()
	{
		if (!hasBackStackEntries())
		{
			showFragment(new WarningSignsFragment(), getString(R.string.log_warning_signs));
		}
	}

	/**
	 * Show the date picker
	 */
	private void showDateFragment()
	{
		if (!hasBackStackEntries())
		{
			BaseFragment date;
			// When accessibility is active, the month/day picker is used instead of the calendar
			// date picker.
			if(PlanCatalog.isAccessibilityActive(getApplicationContext()))
			{
				date= new MonthDayPickerFragment();
				date.setParentTitle(getIntent().getStringExtra("parent_activity"));
				showFragment(date, getString(R.string.log_date));
			}
			else
			{
			date = new DatePickerFragment();
				date.setParentTitle(getIntent().getStringExtra("parent_activity"));
			showFragment(date, getString(R.string.log_date));}
			}
		}
	

	/**
	 * Show the trigger selection picker
	 */
	private void showTriggerFragment()
	{
		if (!hasBackStackEntries())
		{
			showFragment(new TriggerSelectFragment(), getString(R.string.log_trigger));
		}
	}

	/**
	 * Collect the created coping tools followed by the favorite and all other tools
	 */
	private ArrayList<Badge> getAvailableItems()
	{
		// Created tools come first, then favorites, then all tools. A tool that is both a favorite
		// and in the full list is added twice, and getSelectedTools takes the first entry whose
		// label matches.
		ArrayList<Badge> items = database.getCreatedCopingTools();
		ArrayList<Record> coping = PlanCatalog.getFavoriteTools(this, getApplication());
		coping.addAll( PlanCatalog.getNonFavoriteTools(this, getApplication()));
		for(Record tool : coping)
		{
			items.add(new Badge(tool.getId(), tool.getName()));
		}
		return items;
	}

	/**
	 * Save the log to the database
	 */
	private void saveLog()
	{
		database.saveAngerLog(angerLog);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Display the contents of the log in the Views
	 */
	private void bindLogToViews()
	{
		DateFormat format = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
		Calendar postedOn = Calendar.getInstance();
		// The log's id doubles as its date in epoch milliseconds. For example, 0 would show 1
		// January 1970 in the device's time zone.
		postedOn.setTimeInMillis(angerLog.getId());
		dateText.setText(format.format(postedOn.getTime()));
		whyText.setText(angerLog.getTitle());
		howAngryText.setText(Integer.toString(angerLog.getAngerLevel()));
		StringBuilder warningSigns = new StringBuilder();
		for (int i = 0; i < angerLog.getWarningSigns().size(); i++)
		{
			// Each warning sign title is followed by a newline, including the last one.
			warningSigns.append(angerLog.getWarningSigns().get(i).getTitle() + "\n");
		}
		warningSignsText.setText(warningSigns);
		StringBuilder copingTools = new StringBuilder();
		for (int i = 0; i < angerLog.getCopingTools().size(); i++)
		{
			copingTools.append(angerLog.getCopingTools().get(i) + "\n");
		}
		copingToolsText.setText(copingTools);
		angerAfterText.setText(Integer.toString(angerLog.getAngerLevelAfter()));
	}

	/**
	 * Confirm discarding modified log
	 */
	private void confirmCancel()
	{
		AppUtils.createDialogBuilder(this,
			getString(R.string.cancel_log_update_warning))
			.setPositiveButton(R.string.yes, this::onCancelConfirmed).setNegativeButton(R.string.no, Act_show_log::onCancelDismissed).create().show();
	}

	/**
	 * Enable/Disable the Done button
	 *
	 * @param enabled
	 * True: Enable button
	 */
	@Override
	public void setHasSelection(boolean enabled)
	{
		// The button stays visible in both states. Disabling it only greys the text and removes
		// the listener.
		doneButton.setVisibility(View.VISIBLE);
		if (enabled)
		{
			doneButton.setTextColor(Color.WHITE);
			doneButton.setContentDescription(getString(R.string.next_button));
			doneButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Analytics2.logButtonClick(doneButton.getText().toString());

					// Done does not save here; it only sends the Constants.ACTION_NEXT broadcast.
					Intent advanceFragment = new Intent(Constants.ACTION_NEXT);
					sendBroadcast(advanceFragment);
				}
			});
		}
		else
		{
			doneButton.setContentDescription(getString(R.string.done_button_disabled));
			doneButton.setTextColor(Color.GRAY);
			doneButton.setOnClickListener(null);
		}
	}

	/**
	 * Update the log with the coping tools used
	 *
	 * @param copingToolBadges
	 * Array of the coping tools chosen by the user
	 */
	@Override
	public void setSelectedTools(ArrayList<Badge> copingToolBadges)
	{
		ArrayList<String> tools = new ArrayList<>();
		for (Badge tool : copingToolBadges)
		{
			tools.add(tool.getLabel());
		}
		// Only labels are stored, so getSelectedTools has to match them back to badges by label.
		angerLog.setCopingTools(tools);
	}

	/**
	 * Update the log with the date picked.
	 *
	 * @param date
	 * Date chosen
	 */
	@Override
	public void setDateMillis(long date)
	{
		// Changing the date overwrites the id, because the id is the date.
		angerLog.setId(date);
	}

	@Override
	public void onDateSaved()
	{
		onBackPressed();
	}

	/**
	 * Find the trigger matching the log's title, first in the database, then in the loaded questions
	 *
	 * @return Matching trigger, or null
	 */
	@Override
	public Task getTrigger()
	{
		// A database trigger with this title takes precedence. Otherwise the first loaded question
		// whose name equals the title is returned, and null if none matches.
		Task trigger = database.getTriggerByText(angerLog.getTitle());
		if (trigger == null)
		{
			List<Task> questions = ContentJsonLoader.loadDefaultTriggers(this, database);
			for (Task question : questions)
			{
				if (question.getName().equals(angerLog.getTitle()))
				{
					return question;
				}
			}
		}
		return trigger;
	}

	/**
	 * Retrieve the date
	 *
	 * @return Date of the log
	 */
	@Override
	public long getDateMillis()
	{
		return angerLog.getId();
	}

	/**
	 * Set the trigger of the log
	 *
	 * @param trigger
	 * Trigger chosen
	 */
	@Override
	public void setSelectedTrigger(Task trigger)
	{
		// Only the trigger's name is kept, as the log's title.
		angerLog.setTitle(trigger.getName());
	}

	@Override
	public void onTriggerSaved()
	{
		onBackPressed();
	}

	/**
	 * Retrieve the warning signs of the log
	 *
	 * @return Warning signs of the log
	 */
	@Override
	public ArrayList<Track> getWarningSigns()
	{
		return angerLog.getWarningSigns();
	}

	/**
	 * Update the list of warning signs
	 *
	 * @param warningSigns
	 * Array of warning signs chosen by the user
	 */
	@Override
	public void setWarningSigns(ArrayList<Track> warningSigns)
	{
		angerLog.setWarningSigns(warningSigns);
	}

	/**
	 * Retrieve how angry the user was
	 *
	 * @return how angry the user was
	 */
	@Override
	public int getLevel()
	{
		return angerLog.getAngerLevel();
	}

	/**
	 * Update the log with how angry the user was
	 *
	 * @param howAngry
	 * chosen on the scale
	 */
	@Override
	public void setLevel(int howAngry)
	{
		angerLog.setAngerLevel(howAngry);
	}

	/**
	 * Update the log with anger level after coping
	 *
	 * @param angerLevel
	 * Anger level selected
	 */
	@Override
	public void setCopingLevel(int angerLevel)
	{
		angerLog.setAngerLevelAfter(angerLevel);
	}

	/**
	 * Retrieve anger level after coping selected
	 *
	 * @return Anger level after coping
	 */
	@Override
	public int getCopingLevel()
	{
		return angerLog.getAngerLevelAfter();
	}

	/**
	 * Coping tools of the log, matched by label against the available ones
	 */
	@Override
	public ArrayList<Badge> getSelectedTools()
	{
		// The result follows the log's order. Labels that match no available item are dropped, so
		// the result can be shorter than the stored list.
		ArrayList<Badge> items = new ArrayList<>();
		ArrayList<Badge> available = getAvailableItems();
		for (String tool : angerLog.getCopingTools())
		{
			for (Badge item : available)
			{
				if (item.getLabel().equals(tool))
				{
					items.add(item);
					break;
				}
			}
		}
		return items;
	}

	@Override
	public void onBackPressed()
	{
		// Back while a picker is open rebinds the views so they show that picker's edits, pops it,
		// and makes Done save the whole log.
		if (hasBackStackEntries())
		{
			bindLogToViews();
			getSupportFragmentManager().popBackStack();
			doneButton.setOnClickListener(this::onSaveClicked);
		}
		else
		{
			// An unchanged log closes without asking. Any change compared with the copy taken in
			// onCreate asks for confirmation first.
			if (originalLog.equals(angerLog))
			{
				setResult(RESULT_CANCELED);
				finish();
			}
			else
			{
				confirmCancel();
			}
		}
	}

	@Override
	public void onToolsSaved()
	{
		onBackPressed();
	}

	@Override
	public void onLevelSaved()
	{
		onBackPressed();
	}

	@Override
	public void onWarningSignsSaved()
	{
		onBackPressed();
	}

	@Override
	public void onSummaryShown()
	{
		// Only the creation flow resets its entry; a saved log being viewed has nothing to reset.
	}

	@Override
	public void onCopingLevelSaved()
	{
		onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	private boolean hasBackStackEntries()
	{
		FragmentManager manager = getSupportFragmentManager();
		// A null manager counts as an empty back stack.
		return (manager != null ? manager.getBackStackEntryCount() : 0) > 0;
	}

	private void showFragment(BaseFragment fragment, String title)
	{
		// The title passed in is used as the fragment's transaction tag.
		fragment.setParentTitle(getTitle().toString());
		getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
				.replace(R.id.act_show_container, fragment, title).addToBackStack(null).commit();
	}
}
