package gov.va.mobilehealth.ncptsd.aims.Activities_anger_log;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import controller.AngerLogController;

import app.calendar.AngerMeterFragment;
import app.calendar.CopingFragment;
import app.calendar.DatePickerFragment;
import app.calendar.MonthDayPickerFragment;
import app.calendar.SummaryFragment;
import app.calendar.ToolsFragment;
import app.calendar.TriggerSelectFragment;
import app.calendar.WarningSignsFragment;
import app.model.Badge;
import app.model.Task;
import app.model.Track;

import base.BaseFragment;

import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.util.ArrayList;

/**
 * A new anger log entry, one step after the other: date, trigger, how angry, warning signs,
 * coping tools, anger after coping and the summary, which saves it. Next sends the step broadcast;
 * the shown step hands its value over and tells this host, which shows the next step. Levels
 * handed in by a tool ("oldDistress", "newDistress") fill the two meters.
 */
public class Act_create_anger_log extends SessionLockActivity implements AngerLogController {

    private static final int STEPS = 7;

    private TextView nextButton;
    private int step = -1;
    private long dateMillis = -1;
    private Task trigger;
    private int level;
    private int copingLevel;
    /** null until the step hands its choice over: the step keeps Next off until one is ticked. */
    private ArrayList<Track> warningSigns;
    private ArrayList<Badge> tools;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1: not rated yet, so the meter steps keep Next off until the user rates
        level = getIntent().getIntExtra("oldDistress", -1);
        copingLevel = getIntent().getIntExtra("newDistress", -1);
        setContentView(R.layout.act_create_anger_log);
        Toolbar toolbar = findViewById(R.id.create_log_toolbar);
        nextButton = findViewById(R.id.create_log_btn_next);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        nextButton.setOnClickListener(v -> sendBroadcast(new Intent(Constants.ACTION_NEXT).setPackage(getPackageName())));
        showStep(0);
    }

    private void showStep(int newStep) {
        step = newStep;
        BaseFragment fragment;
        int title;
        switch (step) {
            case 0:
                fragment = PlanCatalog.isAccessibilityActive(getApplicationContext())
                        ? new MonthDayPickerFragment() : new DatePickerFragment();
                title = R.string.log_date;
                break;
            case 1:
                fragment = new TriggerSelectFragment();
                title = R.string.log_trigger;
                break;
            case 2:
                fragment = new AngerMeterFragment();
                title = R.string.log_anger;
                break;
            case 3:
                fragment = new WarningSignsFragment();
                title = R.string.log_warning_signs;
                break;
            case 4:
                fragment = new ToolsFragment();
                title = R.string.log_coping;
                break;
            case 5:
                fragment = new CopingFragment();
                title = R.string.anger_meter_after_coping;
                break;
            default:
                fragment = new SummaryFragment();
                title = R.string.summary;
        }
        setHasSelection(false);
        fragment.setParentTitle(getString(R.string.anger_log));
        fragment.setTitle(getString(title));
        getSupportActionBar().setTitle(title);
        nextButton.setText(step == STEPS - 1 ? R.string.save : R.string.next);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.create_log_container, fragment, getString(title)).commit();
    }

    private void nextStep() {
        if (step < STEPS - 1) {
            showStep(step + 1);
        }
    }

    @Override
    public void onBackPressed() {
        if (step > 0) {
            showStep(step - 1);
        } else {
            AppUtils.createDialogBuilder(this, getString(R.string.really_exit_and_lose))
                    .setPositiveButton(R.string.yes, (DialogInterface dialog, int which) -> {
                        dialog.dismiss();
                        setResult(RESULT_CANCELED);
                        finish();
                    })
                    .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                    .create().show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setHasSelection(boolean enabled) {
        nextButton.setEnabled(enabled);
        nextButton.setTextColor(enabled ? Color.WHITE : Color.GRAY);
        nextButton.setContentDescription(getString(enabled ? R.string.next_button : R.string.done_button_disabled));
    }

    @Override
    public long getDateMillis() {
        return dateMillis;
    }

    @Override
    public void setDateMillis(long dateMillis) {
        this.dateMillis = dateMillis;
    }

    @Override
    public Task getTrigger() {
        return trigger;
    }

    @Override
    public void setSelectedTrigger(Task trigger) {
        this.trigger = trigger;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public int getCopingLevel() {
        return copingLevel;
    }

    @Override
    public void setCopingLevel(int copingLevel) {
        this.copingLevel = copingLevel;
    }

    @Override
    public ArrayList<Track> getWarningSigns() {
        return warningSigns;
    }

    @Override
    public void setWarningSigns(ArrayList<Track> tracks) {
        warningSigns = tracks;
    }

    @Override
    public ArrayList<Badge> getSelectedTools() {
        return tools;
    }

    @Override
    public void setSelectedTools(ArrayList<Badge> tools) {
        this.tools = tools;
    }

    @Override
    public void onDateSaved() {
        nextStep();
    }

    @Override
    public void onTriggerSaved() {
        nextStep();
    }

    @Override
    public void onLevelSaved() {
        nextStep();
    }

    @Override
    public void onWarningSignsSaved() {
        nextStep();
    }

    @Override
    public void onToolsSaved() {
        nextStep();
    }

    @Override
    public void onCopingLevelSaved() {
        nextStep();
    }

    /**
     * The summary is the last step: Save, which saves the entry there, is always enabled.
     */
    @Override
    public void onSummaryShown() {
        setHasSelection(true);
    }
}
