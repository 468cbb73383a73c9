/*
 * Shows and edits three reminders: an incident reminder with a 15 or 30 minute delay, and practice
 * and anger log reminders, each with a daily or weekly frequency, a weekday and a time of day.
 * Every setting is read from and written to ReminderScheduler, and each refresh method rebuilds
 * its section's visibility, labels and accessibility descriptions from those stored values. Taps
 * arrive in onClick, which flips a switch, saves a delay or opens a menu or picker. The switch
 * listeners and picker callbacks then save through ReminderScheduler and call the matching refresh
 * method. The practice and anger log sections share their helpers and are told apart by preference
 * keys, views and a boolean flag.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import analytics.Analytics2;

import app.picker.NumberPickerDialog;
import app.picker.AccessibleTimePickerDialog;

import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.ReminderScheduler;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Screen for the three reminders. It is the single click listener for every tappable row, option
 * and info icon, and tells them apart by view id.
 */
public class Act_reminders extends SessionLockActivity implements View.OnClickListener
{
	/**
	 * Permission set requested on Android 13 and later, where posting notifications needs
	 * POST_NOTIFICATIONS granted at run time.
	 */
	public static String[] notificationPermissions = new String[]{Manifest.permission.POST_NOTIFICATIONS};

	private Toolbar toolbar;

	/**
	 * Each reminder has a header row that flips its switch when tapped, a control layout holding
	 * its options, and an info icon that opens help. The control layout is shown only while the
	 * reminder is on.
	 */
	private LinearLayout incidentLayout;
	private LinearLayout incidentControlLayout;
	private LinearLayout incident15Layout;
	private LinearLayout incident30Layout;
	/**
	 * Check marks for the 15 and 30 minute options; refreshIncidentUi makes exactly one of them
	 * visible.
	 */
	private ImageView incident15Image;
	private ImageView incident30Image;
	private ImageView incidentInfoImage;
	private SwitchCompat incidentSwitch;

	private LinearLayout practiceLayout;
	private LinearLayout practiceControlLayout;
	private LinearLayout practiceFrequencyLayout;
	private LinearLayout practiceDayLayout;
	private LinearLayout practiceTimeLayout;
	/**
	 * Labels filled by refreshPracticeUi with the frequency, the weekday and the time of day; the
	 * weekday and the time are both derived from one stored timestamp.
	 */
	private TextView practiceFrequencyText;
	private TextView practiceDayText;
	private TextView practiceTimeText;
	private ImageView practiceInfoImage;
	private SwitchCompat practiceSwitch;

	private LinearLayout angerLogLayout;
	private LinearLayout angerLogControlLayout;
	private LinearLayout angerLogFrequencyLayout;
	private LinearLayout angerLogDayLayout;
	private LinearLayout angerLogTimeLayout;
	private TextView angerLogFrequencyText;
	private TextView angerLogDayText;
	private TextView angerLogTimeText;
	private ImageView angerLogInfoImage;
	private SwitchCompat angerLogSwitch;

	/**
	 * Views hidden and shown together with each section's control layout.
	 */
	private View incidentLine;
	private View practiceLine;
	private View angerLogLine;

	/**
	 * timeFormat renders the short localized time of day; dayFormat renders the full weekday name
	 * in the device locale.
	 */
	private DateFormat timeFormat;
	private SimpleDateFormat dayFormat;

	@Override
	public void onClick(View view)
	{
		// Tapping a header row only changes the switch's checked state. The check-change listener
		// attached in onCreate then stores the state and redraws the section.
		if (view.getId() == incidentLayout.getId())
		{
			incidentSwitch.setChecked(!incidentSwitch.isChecked());
		}

		if (view.getId() == practiceLayout.getId())
		{
			practiceSwitch.setChecked(!practiceSwitch.isChecked());
		}

		if (view.getId() == angerLogLayout.getId())
		{
			angerLogSwitch.setChecked(!angerLogSwitch.isChecked());
		}

		// Choosing a delay saves it and then redraws. refreshIncidentUi treats 15 as the only
		// special value, so a stored 30, or any other number, shows the 30 minute option as
		// selected.
		if (view.getId() == incident15Layout.getId())
		{
			ReminderScheduler.saveIncidentMinutes(getApplicationContext(), 15);
			incident15Layout.announceForAccessibility(getString(R.string.selected) + " " + getString(R.string.incident_reminder_after_15));
			refreshIncidentUi();
		}

		if (view.getId() == incident30Layout.getId())
		{
			ReminderScheduler.saveIncidentMinutes(getApplicationContext(), 30);
			incident30Layout.announceForAccessibility(getString(R.string.selected) + " " + getString(R.string.incident_reminder_after_30));
			refreshIncidentUi();
		}

		// Each branch passes its own section's frequency and time keys, plus a flag that tells the
		// shared helper which section to refresh and which reminder to turn on. The day picker
		// writes to the time key because the weekday and the time of day live in one timestamp.
		if (view.getId() == practiceFrequencyLayout.getId())
		{
			showFrequencyMenu(practiceFrequencyLayout, "reminder_practice_frequency", true);
		}

		if (view.getId() == practiceDayLayout.getId())
		{
			showDayPicker("reminder_practice_time", true);
		}

		if (view.getId() == practiceTimeLayout.getId())
		{
			showTimePicker("reminder_practice_time", "reminder_practice_frequency", true);
		}

		if (view.getId() == angerLogFrequencyLayout.getId())
		{
			showFrequencyMenu(angerLogFrequencyLayout, "reminder_anger_log_frequency", false);
		}

		if (view.getId() == angerLogDayLayout.getId())
		{
			showDayPicker("reminder_anger_log_time", false);
		}

		if (view.getId() == angerLogTimeLayout.getId())
		{
			showTimePicker("reminder_anger_log_time", "reminder_anger_log_frequency", false);
		}

		// Each info icon opens Act_content with a title and a help file name as extras.
		if (view.getId() == incidentInfoImage.getId())
		{
			Intent i = new Intent(getApplicationContext(), Act_content.class);
			i.putExtra("title", getString(R.string.incident_reminder_help));
			i.putExtra("file", Constants.incidentHelpFile);
			startActivity(i);
		}

		if (view.getId() == practiceInfoImage.getId())
		{
			Intent i = new Intent(getApplicationContext(), Act_content.class);
			i.putExtra("title", getString(R.string.practice_reminder_help));
			i.putExtra("file", Constants.practiceHelpFile);
			startActivity(i);
		}

		if (view.getId() == angerLogInfoImage.getId())
		{
			Intent i = new Intent(getApplicationContext(), Act_content.class);
			i.putExtra("title", getString(R.string.anger_log_reminder_help));
			i.putExtra("file", Constants.angerLogHelpFile);
			startActivity(i);
		}
	}

	/**
	 * Binds every view, wires the listeners, restores the switch states and draws the sections;
	 * for the switches, the order of these steps matters, as described below.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_reminders);

		toolbar = findViewById(R.id.reminders_toolbar);

		incidentLayout = findViewById(R.id.reminders_layout_incident);
		incidentControlLayout = findViewById(R.id.reminders_incident_control_layout);
		incident15Layout = findViewById(R.id.reminders_incident_15_layout);
		incident30Layout = findViewById(R.id.reminders_incident_30_layout);
		incident15Image = findViewById(R.id.reminders_incident_15_image);
		incident30Image = findViewById(R.id.reminders_incident_30_image);
		incidentInfoImage = findViewById(R.id.reminders_image_incident_info);
		incidentSwitch = findViewById(R.id.reminders_switch_incident);

		practiceLayout = findViewById(R.id.reminders_layout_practice);
		practiceControlLayout = findViewById(R.id.reminders_practice_control_layout);
		practiceFrequencyLayout = findViewById(R.id.reminders_practice_frequency);
		practiceDayLayout = findViewById(R.id.reminders_practice_day);
		practiceTimeLayout = findViewById(R.id.reminders_practice_time);
		practiceFrequencyText = findViewById(R.id.reminders_practice_txt_frequency);
		practiceDayText = findViewById(R.id.reminders_practice_txt_day);
		practiceTimeText = findViewById(R.id.reminders_practice_txt_time);
		practiceInfoImage = findViewById(R.id.reminders_image_practice_info);
		practiceSwitch = findViewById(R.id.reminders_switch_practice);

		angerLogLayout = findViewById(R.id.reminders_layout_anger_log);
		angerLogControlLayout = findViewById(R.id.reminders_anger_log_control_layout);
		angerLogFrequencyLayout = findViewById(R.id.reminders_anger_log_frequency);
		angerLogDayLayout = findViewById(R.id.reminders_anger_log_day);
		angerLogTimeLayout = findViewById(R.id.reminders_anger_log_time);
		angerLogFrequencyText = findViewById(R.id.reminders_anger_log_txt_frequency);
		angerLogDayText = findViewById(R.id.reminders_anger_log_txt_day);
		angerLogTimeText = findViewById(R.id.reminders_anger_log_txt_time);
		angerLogInfoImage = findViewById(R.id.reminders_image_anger_log_info);
		angerLogSwitch = findViewById(R.id.reminders_switch_anger_log);

		incidentLine = findViewById(R.id.reminders_line_incident);
		practiceLine = findViewById(R.id.reminders_line_practice);
		angerLogLine = findViewById(R.id.reminders_line_anger_log);

		// Every row, option and info icon routes to onClick. The switches themselves get
		// check-change listeners further down instead.
		incidentLayout.setOnClickListener(this);
		practiceLayout.setOnClickListener(this);
		angerLogLayout.setOnClickListener(this);
		incident15Layout.setOnClickListener(this);
		incident30Layout.setOnClickListener(this);
		incidentInfoImage.setOnClickListener(this);

		practiceFrequencyLayout.setOnClickListener(this);
		practiceDayLayout.setOnClickListener(this);
		practiceTimeLayout.setOnClickListener(this);
		practiceInfoImage.setOnClickListener(this);

		angerLogFrequencyLayout.setOnClickListener(this);
		angerLogDayLayout.setOnClickListener(this);
		angerLogTimeLayout.setOnClickListener(this);
		angerLogInfoImage.setOnClickListener(this);

		timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());

		// The switches are set from stored state before their listeners are attached. Restoring
		// them therefore does not call ReminderScheduler, announce or log analytics again.
		if (ReminderScheduler.isIncidentActivated(getApplicationContext()))
		{
			incidentSwitch.setChecked(true);
		}

		if (ReminderScheduler.isPracticeActivated(getApplicationContext()))
		{
			practiceSwitch.setChecked(true);
		}

		if (ReminderScheduler.isAngerLogActivated(getApplicationContext()))
		{
			angerLogSwitch.setChecked(true);
		}

		// Draws all three sections from stored values. This also covers switches left off, which
		// the setChecked calls above never touch.
		refreshAllUi();

		// Ask notifications permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			// TIRAMISU is API 33, the first level where POST_NOTIFICATIONS is a runtime
			// permission, so earlier versions skip the request. Request code 1 identifies the
			// request in the result callback.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(this, notificationPermissions, 1);
			}
		}

		// Order matters here. The new state goes to ReminderScheduler first, because
		// refreshIncidentUi reads activation back from it rather than from the switch. The
		// announcement speaks the change to screen-reader users, since the redraw only changes
		// content descriptions.
		incidentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				ReminderScheduler.setIncidentReminder(getApplicationContext(), b);

				if (b)
				{
					incidentLayout.announceForAccessibility(getString(R.string.incident_reminder) + getString(R.string.is_switch) + getString(R.string.on));
				} else
				{
					incidentLayout.announceForAccessibility(getString(R.string.incident_reminder) + getString(R.string.is_switch) + getString(R.string.off));
				}

				Analytics2.logToggle(getString(R.string.incident_reminder), b, false);

				refreshIncidentUi();
			}
		});

		// Same sequence as the incident switch: store, announce, log, then redraw the practice
		// section from stored state.
		practiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				ReminderScheduler.setPracticeReminder(getApplicationContext(), b);

				if (b)
				{
					practiceLayout.announceForAccessibility(getString(R.string.practice_reminder) + getString(R.string.is_switch) + getString(R.string.on));
				} else
				{
					practiceLayout.announceForAccessibility(getString(R.string.practice_reminder) + getString(R.string.is_switch) + getString(R.string.off));
				}

				Analytics2.logToggle(getString(R.string.practice_reminder), b, false);

				refreshPracticeUi();
			}
		});

		// Same sequence again, for the anger log reminder.
		angerLogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			{
				ReminderScheduler.setAngerLogReminder(getApplicationContext(), b);

				if (b)
				{
					angerLogLayout.announceForAccessibility(getString(R.string.anger_log_reminder) + getString(R.string.is_switch) + getString(R.string.on));
				} else
				{
					angerLogLayout.announceForAccessibility(getString(R.string.anger_log_reminder) + getString(R.string.is_switch) + getString(R.string.off));
				}

				Analytics2.logToggle(getString(R.string.anger_log_reminder), b, false);

				refreshAngerLogUi();
			}
		});

		// The toolbar becomes the action bar with the home button enabled; onOptionsItemSelected
		// handles that button.
		setBackTitle(getString(R.string.home));
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		// Indent the control layouts once the info icon has been measured
		ViewTreeObserver vto = practiceInfoImage.getViewTreeObserver();
		// The icon's width is zero until layout has run, so the indent is computed in a global
		// layout callback. The practice icon's width is used for all three sections, and top,
		// right and bottom padding are kept. Example: a 48 px icon and a 16 px padding_medium give
		// 48 + 16 * 2 = 80 px of left padding. The listener removes itself after the first pass,
		// so later layouts do not recompute the padding.
		if (vto.isAlive())
		{
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					int leftPadding = practiceInfoImage.getWidth() + getResources().getDimensionPixelOffset(R.dimen.padding_medium) * 2;
					incidentControlLayout.setPadding(leftPadding, incidentControlLayout.getPaddingTop(), incidentControlLayout.getPaddingRight(), incidentControlLayout.getPaddingBottom());
					practiceControlLayout.setPadding(leftPadding, practiceControlLayout.getPaddingTop(), practiceControlLayout.getPaddingRight(), practiceControlLayout.getPaddingBottom());
					angerLogControlLayout.setPadding(leftPadding, angerLogControlLayout.getPaddingTop(), angerLogControlLayout.getPaddingRight(), angerLogControlLayout.getPaddingBottom());

					practiceInfoImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The home button finishes this screen instead of navigating to a parent.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Rebuilds the incident section from ReminderScheduler. When the reminder is on, it shows the
	 * controls and marks the stored delay, adding "selected" to that option's description. When it
	 * is off, it hides the controls and the divider and updates only the header's description.
	 */
	public void refreshIncidentUi()
	{
		if (ReminderScheduler.isIncidentActivated(getApplicationContext()))
		{
			AppUtils.setButtonDescription(getApplicationContext(), incidentLayout, getString(R.string.incident_reminder) + " " + getString(R.string.is_switch) + " " + getString(R.string.on));

			incidentControlLayout.setVisibility(View.VISIBLE);
			incidentLine.setVisibility(View.VISIBLE);

			if (ReminderScheduler.getIncidentMinutes(getApplicationContext()) == 15)
			{
				AppUtils.setButtonDescription(getApplicationContext(), incident15Layout, getString(R.string.incident_reminder_after_15) + " " + getString(R.string.selected));
				AppUtils.setButtonDescription(getApplicationContext(), incident30Layout, getString(R.string.incident_reminder_after_30));

				incident15Image.setVisibility(View.VISIBLE);
				incident30Image.setVisibility(View.GONE);
			} else
			{
				AppUtils.setButtonDescription(getApplicationContext(), incident15Layout, getString(R.string.incident_reminder_after_15));
				AppUtils.setButtonDescription(getApplicationContext(), incident30Layout, getString(R.string.incident_reminder_after_30) + " " + getString(R.string.selected));

				incident15Image.setVisibility(View.GONE);
				incident30Image.setVisibility(View.VISIBLE);
			}
		} else
		{
			AppUtils.setButtonDescription(getApplicationContext(), incidentLayout, getString(R.string.incident_reminder) + " " + getString(R.string.is_switch) + " " + getString(R.string.off));

			incidentControlLayout.setVisibility(View.GONE);
			incidentLine.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the practice section from stored values. The frequency decides whether the weekday
	 * row is shown. Only the exact string "daily" hides that row; any other value is shown as
	 * weekly.
	 */
	public void refreshPracticeUi()
	{
		if (ReminderScheduler.isPracticeActivated(getApplicationContext()))
		{
			AppUtils.setButtonDescription(getApplicationContext(), practiceLayout, getString(R.string.practice_reminder) + " " + getString(R.string.is_switch) + " " + getString(R.string.on));

			practiceControlLayout.setVisibility(View.VISIBLE);
			practiceLine.setVisibility(View.VISIBLE);

			if (ReminderScheduler.getFrequency(getApplicationContext(), "reminder_practice_frequency").equals("daily"))
			{
				practiceFrequencyText.setText(R.string.daily);
				practiceDayLayout.setVisibility(View.GONE);
				AppUtils.setButtonDescription(getApplicationContext(), practiceFrequencyLayout, getString(R.string.practice_reminder) + getString(R.string.frequency) + getString(R.string.daily));
			} else
			{
				practiceFrequencyText.setText(R.string.weekly);
				practiceDayLayout.setVisibility(View.VISIBLE);
				AppUtils.setButtonDescription(getApplicationContext(), practiceFrequencyLayout, getString(R.string.practice_reminder) + getString(R.string.frequency) + getString(R.string.weekly));
			}

			// The time and weekday labels both come from the one timestamp stored under
			// reminder_practice_time. Example: a value falling on a Tuesday at 19:30 shows the
			// short localized form of 19:30 and the weekday name for Tuesday. The day label is
			// filled even in daily mode, when its row is hidden.
			practiceTimeText.setText(timeFormat.format(ReminderScheduler.getLongPreference(getApplicationContext(), "reminder_practice_time")));
			AppUtils.setButtonDescription(getApplicationContext(), practiceTimeLayout, getString(R.string.practice_reminder) + " " + getString(R.string.at) + " " + AppUtils.formatTime(ReminderScheduler.getLongPreference(getApplicationContext(), "reminder_practice_time")));

			practiceDayText.setText(AppUtils.capitalize(dayFormat.format(ReminderScheduler.getLongPreference(getApplicationContext(), "reminder_practice_time"))));
			AppUtils.setButtonDescription(getApplicationContext(), practiceDayLayout, getString(R.string.practice_reminder) + " " + getString(R.string.on) + " " + AppUtils.capitalize(dayFormat.format(ReminderScheduler.getLongPreference(getApplicationContext(), "reminder_practice_time"))));
		} else
		{
			AppUtils.setButtonDescription(getApplicationContext(), practiceLayout, getString(R.string.practice_reminder) + " " + getString(R.string.is_switch) + " " + getString(R.string.off));

			practiceControlLayout.setVisibility(View.GONE);
			practiceLine.setVisibility(View.GONE);
		}
	}

	/**
	 * Mirror of refreshPracticeUi for the anger log section, using the
	 * reminder_anger_log_frequency and reminder_anger_log_time keys.
	 */
	public void refreshAngerLogUi()
	{
		if (ReminderScheduler.isAngerLogActivated(getApplicationContext()))
		{
			AppUtils.setButtonDescription(getApplicationContext(), angerLogLayout, getString(R.string.anger_log_reminder) + " " + getString(R.string.is_switch) + " " + getString(R.string.on));

			angerLogControlLayout.setVisibility(View.VISIBLE);
			angerLogLine.setVisibility(View.VISIBLE);

			if (ReminderScheduler.getFrequency(getApplicationContext(), "reminder_anger_log_frequency").equals("daily"))
			{
				angerLogFrequencyText.setText(R.string.daily);
				angerLogDayLayout.setVisibility(View.GONE);
				AppUtils.setButtonDescription(getApplicationContext(), angerLogFrequencyLayout, getString(R.string.anger_log_reminder) + getString(R.string.frequency) + getString(R.string.daily));
			} else
			{
				angerLogFrequencyText.setText(R.string.weekly);
				angerLogDayLayout.setVisibility(View.VISIBLE);
				AppUtils.setButtonDescription(getApplicationContext(), angerLogFrequencyLayout, getString(R.string.anger_log_reminder) + getString(R.string.frequency) + getString(R.string.weekly));
			}

			angerLogTimeText.setText(timeFormat.format(ReminderScheduler.getLongPreference(getApplicationContext(), "reminder_anger_log_time")));
			AppUtils.setButtonDescription(getApplicationContext(), angerLogTimeLayout, getString(R.string.anger_log_reminder) + " " + getString(R.string.at) + " " + AppUtils.formatTime(ReminderScheduler.getLongPreference(getApplicationContext(), "reminder_anger_log_time")));

			angerLogDayText.setText(AppUtils.capitalize(dayFormat.format(ReminderScheduler.getLongPreference(getApplicationContext(), "reminder_anger_log_time"))));
			AppUtils.setButtonDescription(getApplicationContext(), angerLogDayLayout, getString(R.string.anger_log_reminder) + " " + getString(R.string.on) + " " + AppUtils.capitalize(dayFormat.format(ReminderScheduler.getLongPreference(getApplicationContext(), "reminder_anger_log_time"))));
		} else
		{
			AppUtils.setButtonDescription(getApplicationContext(), angerLogLayout, getString(R.string.anger_log_reminder) + " " + getString(R.string.is_switch) + " " + getString(R.string.off));

			angerLogControlLayout.setVisibility(View.GONE);
			angerLogLine.setVisibility(View.GONE);
		}
	}

	/**
	 * Called from onCreate after the switches are restored; later events refresh only their own
	 * section.
	 */
	public void refreshAllUi()
	{
		refreshIncidentUi();
		refreshPracticeUi();
		refreshAngerLogUi();
	}

	/**
	 * Pops the frequency menu anchored to the tapped row. preferenceName is the frequency key to
	 * write, and practiceMenu picks which section to redraw and which reminder to turn on.
	 */
	public void showFrequencyMenu(LinearLayout spinnerLayout, final String preferenceName, final boolean practiceMenu)
	{
		// Create a PopupMenu
		PopupMenu popup = new PopupMenu(this, spinnerLayout);
		popup.getMenuInflater().inflate(R.menu.menu_frequency, popup.getMenu());

		// Handle item clicks
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// Both cases store the frequency string before the refresh, so the redraw reads
				// the new value. Each then passes true to the section's reminder setter, the same
				// call its switch makes when turned on. An item id matching neither case saves
				// nothing, but it is still announced and the method returns true.
				switch (item.getItemId())
				{
					case R.id.fr_daily:
						ReminderScheduler.saveString(getApplicationContext(), preferenceName, "daily");

						if (practiceMenu)
						{
							refreshPracticeUi();
							ReminderScheduler.setPracticeReminder(getApplicationContext(), true);
						} else
						{
							refreshAngerLogUi();
							ReminderScheduler.setAngerLogReminder(getApplicationContext(), true);
						}
						break;

					case R.id.fr_weekly:
						ReminderScheduler.saveString(getApplicationContext(), preferenceName, "weekly");

						if (practiceMenu)
						{
							refreshPracticeUi();
							ReminderScheduler.setPracticeReminder(getApplicationContext(), true);
						} else
						{
							refreshAngerLogUi();
							ReminderScheduler.setAngerLogReminder(getApplicationContext(), true);
						}
						break;
				}

				// Announces the chosen item's title, then moves focus back to the row through
				// PlanCatalog.focusViewDelayed.
				spinnerLayout.announceForAccessibility(getString(R.string.selected) + " " + getString(R.string.frequency) + " " + item.getTitle());

				PlanCatalog.focusViewDelayed(spinnerLayout);

				return true;
			}
		});

		popup.show();
	}

	/**
	 * Opens a time picker that starts at the stored timestamp. ReminderScheduler.showTimePicker
	 * takes one listener for the platform TimePickerDialog and one for AccessibleTimePickerDialog.
	 * Both forward to saveReminderTime, so either dialog saves the same way.
	 */
	public void showTimePicker(final String saveTimeKey, final String saveFrequencyKey, final boolean isPractice)
	{
		TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener()
		{
			@Override
			public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute)
			{
				saveReminderTime(hourOfDay, minute, saveTimeKey, saveFrequencyKey, isPractice);
			}
		};

		AccessibleTimePickerDialog.OnTimeSelectedListener onTimeSet2 = new AccessibleTimePickerDialog.OnTimeSelectedListener()
		{
			@Override
			public void onTimeSelected(int hourOfDay, int minute)
			{
				saveReminderTime(hourOfDay, minute, saveTimeKey, saveFrequencyKey, isPractice);
			}
		};

		// isPractice selects the dialog title and the anchor row.
		if (isPractice)
		{
			ReminderScheduler.showTimePicker(this, getString(R.string.practice_reminder), practiceTimeLayout, onTimeSet, onTimeSet2, ReminderScheduler.getLongPreference(getApplicationContext(), saveTimeKey));
		} else
		{
			ReminderScheduler.showTimePicker(this, getString(R.string.anger_log_reminder), angerLogTimeLayout, onTimeSet, onTimeSet2, ReminderScheduler.getLongPreference(getApplicationContext(), saveTimeKey));
		}
	}

	/**
	 * Opens a weekday chooser. The two listener types compute the same result. The picked index
	 * selects an entry of Constants.dayValues, and nextWeeklyTimeOnDay combines that entry with
	 * the stored timestamp. The result overwrites the same key, then the reminder is turned on and
	 * the section redrawn.
	 */
	public void showDayPicker(final String saveTimeKey, final boolean isPractice)
	{
		gov.va.mobilehealth.ncptsd.aims.CC.NumberPickerDialog.OnValueSelectedListener onValueSet = new gov.va.mobilehealth.ncptsd.aims.CC.NumberPickerDialog.OnValueSelectedListener()
		{
			@Override
			public void onValueSelected(int value)
			{
				long time = ReminderScheduler.nextWeeklyTimeOnDay(Constants.dayValues[value], ReminderScheduler.getLongPreference(getApplicationContext(), saveTimeKey));
				ReminderScheduler.saveLong(getApplicationContext(), saveTimeKey, time);

				if (isPractice)
				{
					ReminderScheduler.setPracticeReminder(getApplicationContext(), true);
					refreshPracticeUi();
				} else
				{
					ReminderScheduler.setAngerLogReminder(getApplicationContext(), true);
					refreshAngerLogUi();
				}
			}
		};

		NumberPickerDialog.OnNumberSelectedListener onNumberSelected = new NumberPickerDialog.OnNumberSelectedListener()
		{
			@Override
			public void onNumberSelected(int value)
			{
				long time = ReminderScheduler.nextWeeklyTimeOnDay(Constants.dayValues[value], ReminderScheduler.getLongPreference(getApplicationContext(), saveTimeKey));
				ReminderScheduler.saveLong(getApplicationContext(), saveTimeKey, time);

				if (isPractice)
				{
					ReminderScheduler.setPracticeReminder(getApplicationContext(), true);
					refreshPracticeUi();
				} else
				{
					ReminderScheduler.setAngerLogReminder(getApplicationContext(), true);
					refreshAngerLogUi();
				}
			}
		};

		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and is passed through dayOfWeekToIndex
		// to preselect the current day in the dialog.
		Calendar calendar = Calendar.getInstance();
		// Example: a stored timestamp falling on a Wednesday gives DAY_OF_WEEK 4, and
		// dayOfWeekToIndex maps that to the index the dialog preselects.
		calendar.setTimeInMillis(ReminderScheduler.getLongPreference(getApplicationContext(), saveTimeKey));
		int currentDay = calendar.get(Calendar.DAY_OF_WEEK);

		if (isPractice)
		{
			ReminderScheduler.showSelectionDialog(this, getString(R.string.practice_reminder), practiceDayLayout, PlanCatalog.dayOfWeekToIndex(currentDay), onValueSet, onNumberSelected);
		} else
		{
			ReminderScheduler.showSelectionDialog(this, getString(R.string.anger_log_reminder), angerLogDayLayout, PlanCatalog.dayOfWeekToIndex(currentDay), onValueSet, onNumberSelected);
		}
	}

	/**
	 * Converts a picked hour and minute into the next timestamp to store. nextDailyTime gets only
	 * the hour and minute. For weekly reminders, nextWeeklyTime also gets the stored timestamp,
	 * which is where the day picker keeps the chosen weekday.
	 */
	public void saveReminderTime(int hour, int minute, String saveTimeKey, String saveFrequencyKey, boolean isPractice)
	{
		long time;

		if (ReminderScheduler.getFrequency(getApplicationContext(), saveFrequencyKey).equals("daily"))
		{
			time = ReminderScheduler.nextDailyTime(hour, minute);
		} else
		{
			time = ReminderScheduler.nextWeeklyTime(hour, minute, ReminderScheduler.getLongPreference(getApplicationContext(), saveTimeKey));
		}

		// The new value replaces the old one under saveTimeKey. The redraw that follows therefore
		// updates both the time and the day labels.
		ReminderScheduler.saveLong(getApplicationContext(), saveTimeKey, time);

		if (isPractice)
		{
			ReminderScheduler.setPracticeReminder(getApplicationContext(), true);
			refreshPracticeUi();
		} else
		{
			ReminderScheduler.setAngerLogReminder(getApplicationContext(), true);
			refreshAngerLogUi();
		}
	}
}
