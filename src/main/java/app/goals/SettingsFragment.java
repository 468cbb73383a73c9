/*
 * Runs the settings screen, which covers PIN setup, two data exports, three reset actions and the
 * anonymous usage data switch. onClick tells the tapped row apart by view id and then either
 * launches a PIN screen, opens a confirmation dialog or flips the switch. PIN screens use request
 * code 67, and a successful result refreshes the PIN rows through updatePinSettings. Both exports
 * pass through a storage permission gate that uses request code 79, and exportAcpSelected records
 * which export to resume once permission arrives. The anger log CSV is built on the calling
 * thread. The plan PDF is built on a background thread under exportSubscription while the
 * progressBar overlay is shown, and hideProgress tears both down.
 */
package app.goals;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_license_agreement;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_login;
import gov.va.mobilehealth.ncptsd.aims.Activities_settings.Act_change_pin;
import gov.va.mobilehealth.ncptsd.aims.Activities_settings.Act_set_pin;
import gov.va.mobilehealth.ncptsd.aims.CC.App;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.CC.AnalyticsEvents;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.AngerLogExporter;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.io.File;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import vainstrum.Components.TextViewTracking;

import base.BaseFragment;
import analytics.NetworkUtils;
import analytics.Analytics;

/**
 * Settings screen: PIN, data export, resets and anonymous usage data.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Row that turns the PIN on or off; updatePinSettings rewrites its label, tracking id and
	 * description to match whether a PIN is stored.
	 */
	private TextViewTracking pinOnText;
	/**
	 * Row for changing the PIN; it is shown grey when no PIN exists, and onClick also checks
	 * hasPin, so tapping the grey row does nothing.
	 */
	private TextViewTracking changePinText;
	private TextView exportAngerLogText, exportAcpText;
	private TextView resetAngerLogText;
	private TextView resetToolsText;
	private TextView resetApplicationText;
	private LinearLayout usageDataLayout;
	private SwitchCompat usageDataSwitch;
	private FrameLayout progressBar;
	/**
	 * True when the plan PDF export was chosen and false for the anger log CSV, so
	 * onRequestPermissionsResult can resume the right export after the permission prompt.
	 */
	private boolean exportAcpSelected;
	/**
	 * Handle to the running PDF job; it is set by exportAcp and cleared by hideProgress.
	 */
	private Disposable exportSubscription;

	/**
	 * Fragments must keep a public no-argument constructor so the framework can re-create them.
	 */
	public SettingsFragment()
	{
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
		@Nullable ViewGroup container,
		@Nullable Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.frag_settings, container, false);

		pinOnText = view.findViewById(R.id.settings_txt_turn_pin_on);
		changePinText = view.findViewById(R.id.settings_txt_change_pin);
		exportAcpText = view.findViewById(R.id.settings_txt_export_acp);
		exportAngerLogText = view.findViewById(R.id.settings_txt_export_anger_log);
		resetAngerLogText = view.findViewById(R.id.settings_txt_reset_anger_log);
		resetToolsText = view.findViewById(R.id.settings_txt_reset_tools);
		resetApplicationText = view.findViewById(R.id.settings_txt_reset_application);
		usageDataLayout = view.findViewById(R.id.settings_layout_flurry);
		usageDataSwitch = view.findViewById(R.id.settings_switch_flurry);
		progressBar = view.findViewById(R.id.progress_bar);

		// Every row uses this fragment as its listener, and onClick tells them apart by view id.
		pinOnText.setOnClickListener(this);
		changePinText.setOnClickListener(this);
		exportAcpText.setOnClickListener(this);
		exportAngerLogText.setOnClickListener(this);
		resetAngerLogText.setOnClickListener(this);
		resetToolsText.setOnClickListener(this);
		resetApplicationText.setOnClickListener(this);
		usageDataLayout.setOnClickListener(this);

		// The stored choice defaults to true when no value is saved. The listener is attached
		// after setChecked, so restoring the saved state does not run onUsageDataToggled or its
		// analytics calls.
		final Activity activity = getActivity();
		if (activity != null)
		{
			usageDataSwitch.setChecked(
				AppUtils.getPreferences(activity).getBoolean("usage_data_enabled", true));
			usageDataSwitch.setOnCheckedChangeListener(
				(button, enabled) -> onUsageDataToggled(activity, button, enabled));
		}

		updatePinSettings();

		return view;
	}

	/**
	 * Saves the choice with commit, which writes synchronously, and updates the row's spoken
	 * description. Turning the switch on enables and starts analytics before logging
	 * "analytics_on". Turning it off logs "analytics_off" while analytics is still enabled, then
	 * disables and stops it.
	 */
	private void onUsageDataToggled(@NonNull Activity activity, @NonNull final CompoundButton button,
		final boolean checked)
	{
		AppUtils.getPreferencesEditor(activity).putBoolean("usage_data_enabled", checked).commit();
		if (checked) //Being toggled ON
		{
			usageDataLayout.setContentDescription(
				getString(R.string.provide_anonymous_usage_data_switch) + " " + getString(
					R.string.enabled));
			Analytics.setEnabled(true);
			Analytics.start(getActivity());
			Analytics.logEvent(getActivity(), "analytics_on", null);
		}
		else
		{
			Analytics.logEvent(activity, "analytics_off", null);
			usageDataLayout.setContentDescription(
				getString(R.string.provide_anonymous_usage_data_switch) + " " + getString(
					R.string.disabled));
			Analytics.setEnabled(false);
			Analytics.stop(activity);
		}
	}

	/**
	 * Does nothing when the fragment is detached. With a PIN stored, the row reads "turn off" with
	 * tracking id "2016" and the change row is black and clickable. Without one, the row reads
	 * "turn on" with id "2010" and the change row is grey, with "disabled" added to its
	 * description.
	 */
	public void updatePinSettings()
	{
		final FragmentActivity activity = getActivity();
		if (activity == null)
		{
			return;
		}

		if (PlanCatalog.hasPin(activity))
		{
			pinOnText.setTrackingId("2016");
			pinOnText.setText(R.string.turn_pin_off);
			AppUtils.setButtonDescription(activity, pinOnText,
				getString(R.string.turn_pin_off));
			changePinText.setOnClickListener(this);
			changePinText.setTextColor(ContextCompat.getColor(activity, android.R.color.black));
			AppUtils.setButtonDescription(activity, changePinText,
				getString(R.string.change_pin));
		}
		else
		{
			pinOnText.setTrackingId("2010");
			pinOnText.setText(R.string.turn_pin_on);
			AppUtils.setButtonDescription(activity, pinOnText,
				getString(R.string.turn_pin_on));
			changePinText.setTextColor(
				ContextCompat.getColor(activity, android.R.color.darker_gray));
			AppUtils.setButtonDescription(activity, changePinText,
				getString(R.string.change_pin) + " " + getString(R.string.disabled));
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Hides the progress overlay and drops any pending export subscription whenever onStop runs.
		hideProgress();
	}

	/**
	 * Set-PIN and change-PIN both return with code 67. Only RESULT_OK refreshes the rows, so a
	 * cancelled screen leaves them as they were.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == 67) && (resultCode == Activity.RESULT_OK))
		{
			updatePinSettings();
		}
	}

	@Override
	public void onClick(View v)
	{
		// The branches are independent ifs rather than else-ifs, so each click is checked against
		// every row id.
		if (v.getId() == pinOnText.getId())
		{
			// The "add" extra is true when no PIN is stored and false when one is, so the same
			// screen serves both turning the PIN on and turning it off.
			final Intent myActivity = new Intent(getActivity(), Act_set_pin.class);
			if (PlanCatalog.hasPin(getActivity()))
			{
				myActivity.putExtra("add", false);
			}
			else
			{
				myActivity.putExtra("add", true);
			}
			startActivityForResult(myActivity, 67);
		}
		if (v.getId() == changePinText.getId() && PlanCatalog.hasPin(getActivity()))
		{
			final Intent myActivity = new Intent(getActivity(), Act_change_pin.class);
			startActivityForResult(myActivity, 67);
		}
		if (v.getId() == exportAcpText.getId())
		{
			// The choice is recorded before the dialog opens, because the permission callback may
			// resume the export later.
			exportAcpSelected = true;
			showExportAcpDialog();
		}
		if (v.getId() == exportAngerLogText.getId())
		{
			exportAcpSelected = false;
			showExportAngerLogDialog();
		}
		if (v.getId() == resetAngerLogText.getId())
		{
			showResetAngerLogDialog();
		}
		if (v.getId() == resetToolsText.getId())
		{
			showResetToolsDialog();
		}
		if (v.getId() == resetApplicationText.getId())
		{
			showResetApplicationDialog();
		}
		if (v.getId() == usageDataLayout.getId())
		{
			// Toggling the switch from code fires its change listener, which saves the new value;
			// the announcement then reads the state after the toggle.
			usageDataSwitch.setChecked(!usageDataSwitch.isChecked());
			if (usageDataSwitch.isChecked())
			{
				usageDataLayout.announceForAccessibility(
					getString(R.string.provide_anonymous_usage_data_switch) + " " + getString(
						R.string.enabled));
			}
			else
			{
				usageDataLayout.announceForAccessibility(
					getString(R.string.provide_anonymous_usage_data_switch) + " " + getString(
						R.string.disabled));
			}
		}
	}

	/**
	 * Shows the privacy warning before a plan export, or returns without showing anything if the
	 * fragment is detached.
	 */
	public void showExportAcpDialog()
	{
		final Activity activity = getActivity();
		if (activity == null)
		{
			return;
		}
		AppUtils.createDialogBuilder(activity, getString(R.string.alert_data_export))
			.setTitle(getString(R.string.data_export_privacy_warning))
			.setPositiveButton(R.string.do_continue, (d, i) -> confirmExportAcp(activity, d, i))
			.setNegativeButton(R.string.cancel, (d, i) -> cancelExportAcp(d, i))
			.create()
			.show();
	}

	/**
	 * Dismisses the warning, then exports at once if both storage permissions are granted.
	 * Otherwise it requests them under code 79, and onRequestPermissionsResult continues the
	 * export.
	 */
	private void confirmExportAcp(@NonNull final Activity activity, @NonNull final DialogInterface dialog,
		final int id)
	{
		dialog.dismiss();

		if ((ContextCompat.checkSelfPermission(activity,
			AppUtils.getReadImagePermission()) == PackageManager.PERMISSION_GRANTED) &&
			(ContextCompat.checkSelfPermission(activity,
				AppUtils.getWriteStoragePermission()) == PackageManager.PERMISSION_GRANTED))
		{
			SettingsFragment.this.exportAcp();
		}
		else
		{
			requestPermissions(AppUtils.getStoragePermissions(), 79);
		}
	}

	private static void cancelExportAcp(@NonNull final DialogInterface dialog, final int id)
	{
		dialog.dismiss();
	}

	public void showExportAngerLogDialog()
	{
		final Activity activity = getActivity();
		if (activity == null)
		{
			return;
		}
		AppUtils.createDialogBuilder(activity, getString(R.string.alert_data_export))
			.setTitle(getString(R.string.data_export_privacy_warning))
			.setPositiveButton(R.string.do_continue, (d, i) -> confirmExportAngerLog(activity, d, i))
			.setNegativeButton(R.string.cancel, (d, i) -> cancelExportAngerLog(d, i))
			.create()
			.show();
	}

	private static void cancelExportAngerLog(@NonNull final DialogInterface dialog, final int id)
	{
		dialog.dismiss();
	}

	/**
	 * Same permission gate as confirmExportAcp, leading to exportAngerLog instead.
	 */
	private void confirmExportAngerLog(@NonNull final Activity activity,
		@NonNull final DialogInterface dialog,
		final int id)
	{
		if ((ContextCompat.checkSelfPermission(activity,
			AppUtils.getReadImagePermission()) == PackageManager.PERMISSION_GRANTED) &&
			(ContextCompat.checkSelfPermission(activity,
				AppUtils.getWriteStoragePermission()) == PackageManager.PERMISSION_GRANTED))
		{
			SettingsFragment.this.exportAngerLog();
		}
		else
		{
			requestPermissions(AppUtils.getStoragePermissions(), 79);
		}
	}

	/**
	 * Clears the anger log through AnswerStore, then dismisses the dialog and confirms with a
	 * toast.
	 */
	private static void resetAngerLog(@NonNull final Activity activity,
		@NonNull final DialogInterface dialog,
		final int id)
	{
		new AnswerStore(activity).clearAngerLog();
		dialog.dismiss();
		Toast.makeText(activity, R.string.anger_log_resetted_successfully, Toast.LENGTH_LONG)
			.show();
	}

	private static void cancelResetAngerLog(@NonNull final DialogInterface dialog, final int id)
	{
		dialog.dismiss();
	}

	public void showResetAngerLogDialog()
	{
		final Activity activity = getActivity();
		if (activity == null)
		{
			return;
		}
		AppUtils.createDialogBuilder(activity, getString(R.string.really_reset_anger_log))
			.setPositiveButton(R.string.yes_reset, (d, i) -> resetAngerLog(activity, d, i))
			.setNegativeButton(R.string.no_cancel, (d, i) -> cancelResetAngerLog(d, i))
			.create()
			.show();
	}

	/**
	 * Clears custom tools, resets the warning state for tool ids 24 through 27 and deletes their
	 * warning files. It then removes the stored favorites and clears and reloads the App's
	 * in-memory favorites.
	 */
	private static void resetTools(@NonNull final Activity activity,
		@NonNull final DialogInterface dialog,
		final int id)
	{
		new AnswerStore(activity).clearCustomTools();

		AppUtils.getPreferencesEditor(activity).putBoolean("tool_warning_24", false);
		AppUtils.getPreferencesEditor(activity).putBoolean("tool_warning_25", false);
		AppUtils.getPreferencesEditor(activity).putBoolean("tool_warning_26", false);
		AppUtils.getPreferencesEditor(activity).putBoolean("tool_warning_27", false);
		for (int toolId = 24; toolId <= 27; toolId++) PlanCatalog.deleteToolWarningFile(activity, toolId);

		AppUtils.getPreferencesEditor(activity).remove("favtools").apply();
		((App) activity.getApplication()).clearFavorites();
		((App) activity.getApplication()).loadFavorites(activity);
		dialog.dismiss();
		Toast.makeText(activity, R.string.tools_resetted_successfully, Toast.LENGTH_LONG).show();
	}

	private static void cancelResetTools(@NonNull final DialogInterface dialog, final int id)
	{
		dialog.dismiss();
	}

	public void showResetToolsDialog()
	{
		final Activity activity = getActivity();
		if (activity == null)
		{
			return;
		}
		AppUtils.createDialogBuilder(activity, getString(R.string.really_reset_tools))
			.setPositiveButton(R.string.yes_reset, (d, i) -> resetTools(activity, d, i))
			.setNegativeButton(R.string.no_cancel, (d, i) -> cancelResetTools(d, i))
			.create()
			.show();
	}

	/**
	 * Clears shared preferences and the answer database, resets the tool warnings, plan notes and
	 * favorites, and deletes goals 1 to 3 and both export folders. It then leaves the screen for a
	 * new entry point.
	 */
	private void resetApplication(@NonNull final Activity activity,
		@NonNull final DialogInterface dialog,
		final int id)
	{
		// Uses commit, which writes synchronously, so the clear finishes before the later edits to
		// the same preferences.
		AppUtils.getPreferencesEditor(activity).clear().commit(); //Clear Shared Prefs and commit
		new AnswerStore(activity).deleteDatabase(activity); //Delete Answer DB

		AppUtils.getPreferencesEditor(activity).putBoolean("tool_warning_24", false);
		AppUtils.getPreferencesEditor(activity).putBoolean("tool_warning_25", false);
		AppUtils.getPreferencesEditor(activity).putBoolean("tool_warning_26", false);
		AppUtils.getPreferencesEditor(activity).putBoolean("tool_warning_27", false);
		for (int toolId = 24; toolId <= 27; toolId++) PlanCatalog.deleteToolWarningFile(activity, toolId);

		AppUtils.getPreferencesEditor(activity).remove("acp_notes").apply();
		AppUtils.getPreferencesEditor(activity).remove("favtools").apply();
		((App) activity.getApplication()).clearFavorites();
		((App) activity.getApplication()).loadFavorites(activity);
		PlanCatalog.deleteGoal(activity, 1);
		PlanCatalog.deleteGoal(activity, 2);
		PlanCatalog.deleteGoal(activity, 3);
		//Recursively delete export folders
		AppUtils.deleteRecursively(
			new File(Environment.getExternalStorageDirectory() + File.separator +
				Constants.EXPORT_DIR));
		// Also removes the export folder under the app-specific external files directory, not only
		// the one under shared external storage.
		AppUtils.deleteRecursively(
			new File(activity.getExternalFilesDir(null) + File.separator + Constants.EXPORT_DIR));

		// With a network connection the login screen opens with "logout" set to true; otherwise
		// the license agreement opens.
		if (NetworkUtils.isNetworkAvailable(SettingsFragment.this.requireContext()))
		{
			final Intent myActivity = new Intent(SettingsFragment.this.requireContext(), Act_login.class);
			myActivity.putExtra("logout", true);
			startActivity(myActivity);
		}
		else
		{
			startActivity(
				new Intent(activity, Act_license_agreement.class));
		}
		// Finishing the current activity keeps the user from navigating back to it after the data
		// has been wiped.
		activity.finish();
		dialog.dismiss();
	}

	private static void cancelResetApplication(@NonNull final DialogInterface dialog, final int id)
	{
		dialog.dismiss();
	}

	public void showResetApplicationDialog()
	{
		final Activity activity = getActivity();
		if (activity == null)
		{
			return;
		}
		AppUtils.createDialogBuilder(activity, getString(R.string.really_reset_application))
			.setPositiveButton(R.string.yes_reset, (d, i) -> resetApplication(activity, d, i))
			.setNegativeButton(R.string.no_cancel, (d, i) -> cancelResetApplication(d, i))
			.create()
			.show();
	}


	/**
	 * Code 79 is shared by both exports, and exportAcpSelected picks which one runs. A denied
	 * permission ends the flow without any message.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions,
		@NonNull int[] grantResults)
	{
		//Continue the pending export once both storage permissions are granted
		if ((requestCode == 79) &&
			(grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
			(grantResults[1] == PackageManager.PERMISSION_GRANTED))
		{
			if (exportAcpSelected)
			{
				SettingsFragment.this.exportAcp();
			}
			else
			{
				SettingsFragment.this.exportAngerLog();
			}
		}
	}

	/**
	 * Runs on the calling thread. exportCsv returns the file path, or null on failure, in which
	 * case an error dialog is shown. On success the CSV is offered through a share chooser and the
	 * export is logged to analytics.
	 */
	public void exportAngerLog()
	{
		final FragmentActivity activity = getActivity();
		if (activity == null)
		{
			return;
		}
		final AngerLogExporter logExporter = new AngerLogExporter();
		final String fileName = logExporter.exportCsv(activity);
		if (fileName != null)
		{
			final Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/csv");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Anger Log");
			// The authority string must match the one the app's FileProvider is declared under, or
			// getUriForFile cannot resolve the file.
			emailIntent.putExtra(Intent.EXTRA_STREAM,
				FileProvider.getUriForFile(activity,
					activity.getPackageName() + ".gov.va.mobilehealth.ncptsd.aims.provider",
					new File(fileName)));
			startActivity(Intent.createChooser(emailIntent, getString(R.string.export_anger_log)));
			AnalyticsEvents.logAngerLogsExported(activity);
		}
		else
		{
			AppUtils.showErrorDialog(activity, getString(R.string.an_error_occurred_creating_csv));
		}
	}

	/**
	 * hideProgress runs first so a repeated tap disposes the earlier job before the new one
	 * starts. createAcpPdf runs on the io scheduler, and its result or error is delivered on the
	 * main thread.
	 */
	public void exportAcp()
	{
		hideProgress();
		progressBar.setVisibility(View.VISIBLE);
		//Create the PDF in the background, then share it on the main thread
		exportSubscription = Single.fromCallable(this::createAcpPdf)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(this::shareAcpPdf, this::showAcpExportError);
	}

	/**
	 * Returns without any message if the fragment has detached; otherwise it hides the overlay and
	 * shows the PDF error dialog.
	 */
	private void showAcpExportError(@NonNull final Throwable throwable)
	{
		final FragmentActivity activity = getActivity();
		if (activity == null)
		{
			return;
		}
		hideProgress();
		AppUtils.showErrorDialog(activity, getString(R.string.an_error_occurred_creating_pdf));
	}

	/**
	 * Runs off the main thread. Throwing when the fragment is detached, or when the PDF writer
	 * returns null, fails the Single, which routes to showAcpExportError.
	 */
	@SuppressWarnings("ConstantConditions")
	@NonNull
	private String createAcpPdf()
	{
		final Activity activity = getActivity();
		if (activity == null)
		{
			throw new NullPointerException("Activity Null");
		}
		final String fileName = ((App) activity.getApplication()).getPdfWriter().createPdfForActivity(activity);
		//Ensure we were able to create the file by checking for null
		if (fileName == null)
		{
			throw new NullPointerException("No File Created");
		}
		return fileName;
	}

	/**
	 * Hides the overlay before launching the chooser, and logs the export to analytics only after
	 * the chooser has been started.
	 */
	private void shareAcpPdf(@NonNull final String fileName)
	{
		final Context context = getActivity();
		if (context == null)
		{
			return;
		}
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("application/pdf");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Anger Control Plan");
		emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.acp_email_text));
		emailIntent.putExtra(Intent.EXTRA_STREAM,
			FileProvider.getUriForFile(context,
				context.getPackageName() + ".gov.va.mobilehealth.ncptsd.aims.provider",
				new File(fileName)));
		hideProgress();
		startActivity(
			Intent.createChooser(emailIntent, getString(R.string.export_acp_pdf)));
		AnalyticsEvents.logControlPlanExported(context);
	}

	/**
	 * Disposing the subscription cancels delivery of a pending PDF result, and resetting it to
	 * null makes repeat calls harmless. It is called from onStop, from exportAcp and from both
	 * result handlers.
	 */
	private void hideProgress()
	{
		if (exportSubscription != null)
		{
			exportSubscription.dispose();
			exportSubscription = null;
		}
		progressBar.setVisibility(View.GONE);
	}
}
