package gov.va.mobilehealth.ncptsd.aims.CC;

import java.util.Calendar;

import gov.va.mobilehealth.ncptsd.aims.R;

/**
 * Shared constants: asset paths, broadcast and notification actions, ids and fixed lists.
 * Asset folders are joined to file names with File.separator, so they carry no trailing slash.
 */
public class Constants {

    // Asset folders
    public static final String DATA_DIR = "data";
    public static final String CONTENT_DIR = "content";
    public static final String ARTICLES_DIR = "articles";
    public static final String TOOLS_DIR = "tools";
    public static final String AUDIO_FOLDER = "audio";
    public static final String level_folder = "levels";

    // Data lists
    public static final String TOPICS_FILE = DATA_DIR + "/topics.json";
    /** Under DATA_DIR: the default triggers. */
    public static final String TRIGGERS_FILE = "triggers.json";
    /** Under DATA_DIR: the default warning signs. */
    public static final String WARNING_SIGNS_FILE = "warning_signs.json";
    public static final String ANGER_QUIZ_FILE = DATA_DIR + "/anger_quiz.json";
    public static final String LICENSE_FILE = DATA_DIR + "/license.json";

    // Quiz feedback, under level_folder
    public static final String level_none_file = "level_none.json";
    public static final String level_low_file = "level_low.json";
    public static final String level_medium_file = "level_medium.json";
    public static final String level_high_file = "level_high.json";

    // Content pages
    public static final String WELCOME_FILE = CONTENT_DIR + "/welcome.json";
    public static final String USING_AIMS_FILE = CONTENT_DIR + "/using_the_app.json";
    public static final String TUTORIAL_FILE = CONTENT_DIR + "/tutorial.json";
    public static final String ABOUT_AIMS_FILE = CONTENT_DIR + "/about_the_app.json";
    public static final String PROJECT_TEAM_FILE = CONTENT_DIR + "/project_team.json";
    public static final String REFERENCES_FILE = CONTENT_DIR + "/references.json";
    public static final String CREDITS_FILE = CONTENT_DIR + "/credits.json";
    public static final String CONTACT_US_FILE = CONTENT_DIR + "/contact_us.json";
    public static final String PRIVACY_POLICY_FILE = CONTENT_DIR + "/privacy_policy.json";
    public static final String EXAMPLE_GOALS_FILE = CONTENT_DIR + "/example_goals.json";
    public static final String HOW_ANGRY_CONTENT_FILE = CONTENT_DIR + "/how_angry.json";
    /** Under CONTENT_DIR. */
    public static final String CRISIS_SUPPORT_FILE = "crisis_support.json";
    /** Under CONTENT_DIR. */
    public static final String SUBSTANCE_USE_SUPPORT_FILE = "substance_use_support.json";
    /** Under CONTENT_DIR. */
    public static final String VETERANS_FILE = "veterans.json";

    // Help pages
    public static final String HELP_FILE = "help/get_support_help.json";
    public static final String GOALS_HELP_FILE = "help/goals_help.json";
    public static final String TRIGGERS_HELP_FILE = "help/triggers_help.json";
    public static final String WARNING_SIGNS_HELP_FILE = "help/warning_signs_help.json";
    public static final String ANGER_METER_HELP_FILE = "help/anger_meter_help.json";
    public static final String incidentHelpFile = "help/incident_reminder_help.json";
    public static final String practiceHelpFile = "help/practice_reminder_help.json";
    public static final String angerLogHelpFile = "help/anger_log_reminder_help.json";
    /** Tool help pages: TOOLS_DIR/tool_file_prefix<id>.json. */
    public static final String tool_file_prefix = "help_tool_";

    // Learn articles, under ARTICLES_DIR
    public static final String FILE_ABOUT_ANGER = "about_anger.json";
    public static final String FILE_ANGER_TRIGGERS = "anger_triggers.json";
    public static final String FILE_ANGER_WARNING_SIGNS = "anger_warning_signs.json";
    public static final String FILE_AGGRESSION_CYCLE = "aggression_cycle.json";
    public static final String FILE_ANGER_CONTROL_PLAN = "anger_control_plan.json";
    public static final String FILE_PREVENTING_RELAPSE = "preventing_relapse.json";
    public static final String FILE_BEHAVIOURAL_TOOLS = "behavioural_tools.json";
    public static final String FILE_COGNITIVE_TOOLS = "cognitive_tools.json";
    public static final String FILE_EFFECTIVE_COMMUNICATION = "effective_communication.json";
    public static final String FILE_OTHER_TOOLS = "other_tools.json";

    /** Timer end sound, opened with openFd, so it must be stored uncompressed. */
    public static final String sound_asset = AUDIO_FOLDER + "/timer_end.wav";

    /** Goals are saved in the app's files folder as saved_goal_prefix<1..3>. */
    public static final String saved_goal_prefix = "saved_goal_";

    /** Exports go to this folder under getExternalFilesDir(null). */
    public static final String EXPORT_DIR = "exports";

    /** Sent by the anger-log screens' next and done buttons; the log's steps listen for it. */
    public static final String ACTION_NEXT = "gov.va.mobilehealth.ncptsd.aims.ACTION_NEXT";

    // "notif_action" values of the reminder notifications
    public static final String OPEN_ANGER_LOG = "open_anger_log";
    public static final String PRACTICE_NOW = "practice_now";

    /** Stored row ids plus this offset give the app ids of user-made items, so those are >= 100. */
    public static final int ID_OFFSET = 100;

    public static final Integer[] CLIPART_ICONS = {
            R.drawable.clipart_1, R.drawable.clipart_2, R.drawable.clipart_3, R.drawable.clipart_4,
            R.drawable.clipart_5, R.drawable.clipart_6, R.drawable.clipart_7, R.drawable.clipart_8,
            R.drawable.clipart_9, R.drawable.clipart_10
    };

    /** Day labels of the weekly reminders; index i goes with dayValues[i]. */
    public static final String[] pickerValues = {
            "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"
    };

    public static final int[] dayValues = {
            Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY
    };

    /** Indexed by Calendar.MONTH. */
    public static final String[] MONTH_NAMES = {
            "January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"
    };

    /** Columns of the anger-log CSV export, in AngerLogExporter's row order. */
    public static final String[] CSV_HEADER = {
            "Date", "Trigger", "Anger level", "Sensations", "Emotions", "Thoughts", "Behaviors",
            "Favorite tools used", "Tools used", "Other coping tools used", "Anger level after coping"
    };
}
