package controller;

import java.util.ArrayList;

import app.model.Badge;
import app.model.Task;
import app.model.Track;

/**
 * Host of the anger-log steps in app.calendar: the activity that creates a log and Act_show_log,
 * which edits one. Each step casts its activity to this, reads and writes the entry through it, and
 * calls its own "step finished" method once it has handed its value over after the host's Done.
 */
public interface AngerLogController {
    /** Enables or disables the host's Done button. */
    void setHasSelection(boolean enabled);

    /** Date of the entry in milliseconds, -1 when none is set yet. */
    long getDateMillis();

    void setDateMillis(long date);

    /** The trigger, or null when none is chosen yet. */
    Task getTrigger();

    void setSelectedTrigger(Task trigger);

    /** Anger level, -1 when not rated yet. */
    int getLevel();

    void setLevel(int level);

    /** Chosen warning signs, or null when none are chosen yet. */
    ArrayList<Track> getWarningSigns();

    void setWarningSigns(ArrayList<Track> warningSigns);

    /** Chosen coping tools, or null when none are chosen yet. */
    ArrayList<Badge> getSelectedTools();

    void setSelectedTools(ArrayList<Badge> tools);

    /** Anger level after coping, -1 when not rated yet. */
    int getCopingLevel();

    void setCopingLevel(int level);

    /** Step finished: date (DatePickerFragment, MonthDayPickerFragment). */
    void onDateSaved();

    /** Step finished: trigger (TriggerSelectFragment). */
    void onTriggerSaved();

    /** Step finished: how angry (AngerMeterFragment). */
    void onLevelSaved();

    /** Step finished: warning signs (WarningSignsFragment). */
    void onWarningSignsSaved();

    /** Step finished: coping tools (ToolsFragment). */
    void onToolsSaved();

    /** Step finished: anger after coping (CopingFragment). */
    void onCopingLevelSaved();

    /** Called by the summary step (SummaryFragment) of the creation flow once it shows the entry. */
    void onSummaryShown();
}
