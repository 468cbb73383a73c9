/*
 * Displays the user's anger control plan (up to three goals, enabled triggers, chosen warning
 * signs, favorite tools and free-text notes) and exports it as a PDF to share. On every resume
 * loadData reads the data into fields, and refreshAll rebuilds the four on-screen lists from those
 * fields. Goal, trigger and warning-sign rows, and the empty-state texts, open Act_from_acp with a
 * section number, while tool rows open a tool screen. Notes are kept in shared preferences under
 * "acp_notes", saved in onPause and restored in loadData. Export runs showExportDialog, then
 * onExportConfirmed (permission check, or a request with code 79 answered in
 * onRequestPermissionsResult), then startExport. startExport builds the PDF on an io thread and
 * passes the path to shareFile or the error to onExportError.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;

import analytics.Analytics2;
import app.model.Contact;
import app.model.Record;
import app.model.Task;
import app.model.Track;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tool_flow;
import gov.va.mobilehealth.ncptsd.aims.CC.AnalyticsEvents;
import gov.va.mobilehealth.ncptsd.aims.CC.App;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.ContentJsonLoader;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanPdfWriter;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.R;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

public class Act_anger_control_plan extends SessionLockActivity implements View.OnClickListener{

    private Toolbar toolbar;
    private NestedScrollView scrollView;
    private TextView noGoalsText;
    private TextView noTriggersText;
    private TextView noWarningSignsText;
    private LinearLayout goalsLayout;
    private LinearLayout triggersLayout;
    private LinearLayout warningSignsLayout;
    private LinearLayout toolsLayout;
    private EditText notesEditText;
    private Button exportButton;
    private FrameLayout progressBar;

    private Contact goal1;
    private Contact goal2;
    private Contact goal3;
    private ArrayList<Task> triggers;
    private ArrayList<Track> warningSigns;
    private ArrayList<Record> tools;

    private AnswerStore dbHelper;
    private PlanPdfWriter pdfExporter;
    private LayoutInflater layoutInflater;
    private Disposable exportTask;

    /**
     * Decides whether the notes watcher logs an analytics event. loadData sets it false just
     * before restoring saved notes, so that programmatic setText is not logged. The watcher then
     * sets it back to true, so every later edit by the user is logged.
     */
    private boolean skipNotesWatch = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_anger_control_plan);

        toolbar = (Toolbar) findViewById(R.id.acp_toolbar);
        scrollView = (NestedScrollView) findViewById(R.id.acp_sview);
        noGoalsText = (TextView) findViewById(R.id.acp_no_goals);
        noTriggersText = (TextView) findViewById(R.id.acp_no_triggers);
        noWarningSignsText = (TextView) findViewById(R.id.acp_no_ws);
        goalsLayout = (LinearLayout) findViewById(R.id.acp_goals_layout);
        triggersLayout = (LinearLayout) findViewById(R.id.acp_triggers_layout);
        warningSignsLayout = (LinearLayout) findViewById(R.id.acp_ws_layout);
        toolsLayout = (LinearLayout) findViewById(R.id.acp_tools_layout);
        notesEditText = (EditText) findViewById(R.id.acp_edt_notes);
        exportButton = (Button) findViewById(R.id.acp_btn_export);
        progressBar = (FrameLayout) findViewById(R.id.progress_bar);

        noGoalsText.setOnClickListener(this);
        noTriggersText.setOnClickListener(this);
        noWarningSignsText.setOnClickListener(this);
        goalsLayout.setOnClickListener(this);
        triggersLayout.setOnClickListener(this);
        warningSignsLayout.setOnClickListener(this);
        exportButton.setOnClickListener(this);

        // While a finger is down inside the notes box, the scroll view is told not to take over
        // the gesture, so the multi-line text can scroll itself; onNotesTouch releases this on
        // ACTION_UP.
        notesEditText.setOnTouchListener((v, event) -> this.onNotesTouch(v, event));
        notesEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every text change, so one event is logged per edit rather than once per
                // session.
                if (skipNotesWatch) {
                    Analytics2.logNotesWritten(getString(R.string.written_notes));
                }
                skipNotesWatch = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // The PDF writer comes from the Application object rather than being created per activity.
        pdfExporter = ((App) this.getApplication()).getPdfWriter();
        dbHelper = new AnswerStore(getApplicationContext());
        layoutInflater = getLayoutInflater();

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        // commit() writes synchronously, so the notes are stored before the activity leaves the
        // foreground and loadData can read the same key on the next resume.
        AppUtils.getPreferencesEditor(getApplicationContext()).putString("acp_notes", notesEditText.getText().toString()).commit();
        // Disposing any running export here means its result is dropped, so the share chooser does
        // not open after the screen has been left.
        hideProgress();
        super.onPause();
    }

    /**
     * Runs off the main thread as part of startExport, and its result goes to shareFile. It writes
     * the parts that startExport took on the main thread, as loadData may replace the fields meanwhile.
     */
    private String createPdf(Contact goal1, Contact goal2, Contact goal3, ArrayList<Task> triggers,
                             ArrayList<Track> warningSigns, ArrayList<Record> tools, String notes) {
        String file = pdfExporter.createPdfFromParts(this,
                goal1,
                goal2,
                goal3,
                triggers,
                warningSigns,
                tools,
                notes);
        // Turning a null path into an exception makes the Single fail, so onExportError shows the
        // error dialog instead of shareFile receiving null.
        if (file == null) throw new NullPointerException("No File Created");

        return file;
    }

    /**
     * cur_act 1 selects the goals section; onClick sends the same value from the empty-goals text.
     */
    private void onGoalClick(View view) {
        Analytics2.logScreenView(getString(R.string.my_goals));
        Intent intent = new Intent(getApplicationContext(), Act_from_acp.class);
        intent.putExtra("cur_act", 1);
        startActivity(intent);
    }

    private boolean onNotesTouch(View v, MotionEvent event) {
        scrollView.requestDisallowInterceptTouchEvent(true);

        final int action = event.getAction();
        // Masking drops the pointer-index bits, so ACTION_UP is matched even when the event
        // carries them.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                scrollView.requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Returning false leaves the touch unconsumed, so the EditText still handles focus and
        // cursor placement as usual.
        return false;
    }

    private void onToolClick(final Record tool, View view) {
        Analytics2.logScreenView(tool.getName());

        // Tools with ids 24 through 27 inclusive open Act_warning_tool; every other id opens
        // Act_tool_flow. Both receive the tool under the "tool" extra.
        if (tool.getId() >= 24 && tool.getId() <= 27) {
            Intent intent = new Intent(this, Act_warning_tool.class);
            intent.putExtra("tool", tool);
            startActivity(intent);

        } else {
            Intent actToolFlow = new Intent(this, Act_tool_flow.class);
            actToolFlow.putExtra("tool", tool);
            startActivity(actToolFlow);
        }
    }

    private void onTriggerClick(View view) {
        Analytics2.logScreenView(getString(R.string.my_triggers));
        Intent intent = new Intent(getApplicationContext(), Act_from_acp.class);
        // cur_act 2 selects the triggers section, the same value used for the empty-triggers text.
        intent.putExtra("cur_act", 2);
        startActivity(intent);
    }

    private void onWarningSignClick(View view) {
        Analytics2.logScreenView(getString(R.string.my_warning_signs));
        Intent intent = new Intent(getApplicationContext(), Act_from_acp.class);
        // cur_act 3 selects the warning-signs section.
        intent.putExtra("cur_act", 3);
        startActivity(intent);
    }

    private void onExportConfirmed(DialogInterface dialog, int which) {
        String writePermission;
        // Below Android 13 (TIRAMISU), the second check is for WRITE_EXTERNAL_STORAGE. From 13 up,
        // both checks use READ_MEDIA_IMAGES.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        } else {
            writePermission = Manifest.permission.READ_MEDIA_IMAGES;
        }
        int readPermission;
        // for api lvl>=33 check read_media
        // for api lvl<33 check read_external_storage
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES);
        }
        else {
            readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // With both permissions granted the export starts at once. Otherwise AppUtils' permission
        // list is requested with code 79, and onRequestPermissionsResult starts the export only
        // after the grant.
        if (readPermission == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, writePermission) == PackageManager.PERMISSION_GRANTED) {
            startExport();

        } else {
            String[] missingPermissions = AppUtils.getStoragePermissions();
            ActivityCompat.requestPermissions(this, missingPermissions, 79);

        }
    }

    /**
     * Static because it only dismisses the dialog and needs no activity state.
     */
    private static void onExportCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();

    }

    private void shareFile(String file) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Anger Control Plan");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.acp_email_text));
        // A FileProvider content URI lets the app that receives the share read the PDF. The
        // authority is the package name plus a fixed suffix and has to match the provider the app
        // registers, or getUriForFile throws.
        Uri pdfUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".gov.va.mobilehealth.ncptsd.aims.provider", new File(file));
        shareIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);

        // The export has already finished at this point, so hideProgress only clears the finished
        // task and hides the overlay before the chooser opens.
        hideProgress();
        startActivity(Intent.createChooser(shareIntent, getString(R.string.export_acp_pdf)));

        // Logged when the chooser is shown, whether or not the user then sends the file.
        AnalyticsEvents.logControlPlanExported(getApplicationContext());

    }

    /**
     * Reached for any exception thrown while building the PDF, including the null-path case in
     * createPdf.
     */
    private void onExportError(final Throwable t) {
        hideProgress();
        AppUtils.showErrorDialog(this, getString(R.string.an_error_occurred_creating_pdf));
    }

    /**
     * Can be called repeatedly: a null exportTask means no export is running, and disposing stops
     * its callbacks from reaching shareFile or onExportError.
     */
    private void hideProgress() {
        if (this.exportTask != null) {
            this.exportTask.dispose();
            this.exportTask = null;
        }

        progressBar.setVisibility(View.GONE);
    }

    /**
     * pos is the goal slot (1 to 3) and is used in the accessibility text only when the goal has
     * no name. The image side is a seventh of the real screen width, for example 1080 px gives 154
     * px.
     */
    public void addGoalView(Contact contact, int pos) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 3);
        // Inflated with a null parent, so the row gets no layout params from the XML; the params
        // set just before addView supply full width and a 3 px bottom gap.
        final View rowView = layoutInflater.inflate(R.layout.item_goal, null);

        ImageView img = (ImageView) rowView.findViewById(R.id.item_goal_img);
        TextView name = (TextView) rowView.findViewById(R.id.item_goal_txt);

        img.getLayoutParams().width = AppUtils.getRealScreenWidth(this) / 7;
        img.getLayoutParams().height = AppUtils.getRealScreenWidth(this) / 7;

        if (contact.getName() != null) {
            name.setText(contact.getName());
            rowView.setContentDescription(getString(R.string.goal) + " " + contact.getName());

        } else {
            rowView.setContentDescription(getString(R.string.goal) + " " + pos);
        }

        // The alias holds the goal image's URI. When it is null or the file no longer exists, the
        // image is made INVISIBLE, which keeps its space so rows stay aligned.
        if (contact.getAlias() != null) {
            if (AppUtils.uriFileExists(getApplicationContext(), contact.getAlias())) {
                // Glide loads asynchronously and shows a 30% size thumbnail first.
                com.bumptech.glide.Glide.with(this)
                        .load(Uri.parse(contact.getAlias()))
                        .thumbnail(0.3f)
                        .into(img);

            } else {
                img.setVisibility(View.INVISIBLE);
            }

        } else {
            img.setVisibility(View.INVISIBLE);
        }
        // The whole row opens the goals section, the same as the empty-goals text.
        rowView.setOnClickListener(view -> this.onGoalClick(view));

        rowView.setLayoutParams(layoutParams);
        goalsLayout.addView(rowView);
    }

    public void startExport() {
        // Cancelling any earlier export first means only one export runs at a time and its result
        // cannot open a second chooser.
        hideProgress();

        progressBar.setVisibility(View.VISIBLE);

        // take what the plan shows now, build the PDF off the main thread, then share it on the main thread
        Contact shownGoal1 = goal1, shownGoal2 = goal2, shownGoal3 = goal3;
        ArrayList<Task> shownTriggers = triggers;
        ArrayList<Track> shownWarningSigns = warningSigns;
        ArrayList<Record> shownTools = tools;
        String notes = notesEditText.getText().toString();
        // subscribeOn(io) runs createPdf off the main thread. observeOn(main) delivers the path or
        // the error where shareFile and onExportError can touch views and start activities.
        this.exportTask = Single.fromCallable(() -> this.createPdf(shownGoal1, shownGoal2, shownGoal3, shownTriggers, shownWarningSigns, shownTools, notes))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> this.shareFile(s), e -> onExportError(e));
    }

    /**
     * Goals are slots 1 to 3, and a null goal means an empty slot, which refreshGoals checks.
     * Triggers keep enabled defaults first, then enabled user-made ones, each in loader order.
     * Warning signs combine defaults and user-made ones and keep only those whose id
     * hasMyWarningSign reports. Each list is replaced with a new object, which leaves lists
     * already captured by startExport unchanged.
     */
    public void loadData() {
        goal1 = PlanCatalog.loadGoal(this, 1);
        goal2 = PlanCatalog.loadGoal(this, 2);
        goal3 = PlanCatalog.loadGoal(this, 3);

        triggers = new ArrayList<>();
        ArrayList<Task> t = ContentJsonLoader.loadDefaultTriggers(this, dbHelper);
        for (int i = 0; i < t.size(); i++) {
            if (t.get(i).isEnabled()) {
                triggers.add(t.get(i));
            }
        }
        t = dbHelper.getTriggers();
        for (int i = 0; i < t.size(); i++) {
            if (t.get(i).isEnabled()) {
                triggers.add(t.get(i));
            }
        }

        warningSigns = new ArrayList<>();
        ArrayList<Track> w = ContentJsonLoader.loadDefaultWarningSigns(this, dbHelper);
        // addAll appends to the list returned by the default loader, so defaults come first in the
        // result.
        w.addAll(dbHelper.getWarningSigns());
        for (int i = 0; i < w.size(); i++) {
            if (dbHelper.hasMyWarningSign(w.get(i).getId())) {
                warningSigns.add(w.get(i));
            }
        }

        tools = ((App) this.getApplication()).getFavoriteTools(this);
        // Cleared just before setText so restoring saved notes is not logged; the watcher sets it
        // back to true right after.
        skipNotesWatch = false;
        notesEditText.setText(AppUtils.getPreferences(getApplicationContext()).getString("acp_notes", ""));
    }

    /**
     * With all three slots null the list is hidden and the prompt shown. Otherwise the rows are
     * cleared and rebuilt in slot order, skipping empty slots. Slot 2 alone still gets pos 2.
     */
    public void refreshGoals() {
        if (goal1 == null && goal2 == null && goal3 == null) {
            goalsLayout.setVisibility(View.GONE);
            noGoalsText.setVisibility(View.VISIBLE);

        } else {
            goalsLayout.setVisibility(View.VISIBLE);
            noGoalsText.setVisibility(View.GONE);
            goalsLayout.removeAllViews();

            if (goal1 != null) addGoalView(goal1, 1);
            if (goal2 != null) addGoalView(goal2, 2);
            if (goal3 != null) addGoalView(goal3, 3);
        }
    }

    /**
     * tools must be non-null here; onResume calls loadData first. Each icon is a ninth of the
     * screen width, for example 1080 px gives 120 px.
     */
    public void refreshTools() {
        final int buttonPadding = getResources().getDimensionPixelOffset(R.dimen.padding_x_small);
        toolsLayout.removeAllViews();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 3);
        for (int i = 0; i < tools.size(); i++) {
            final Record tool = tools.get(i);
            View rowView = layoutInflater.inflate(R.layout.item_list_tool, null);

            ImageView img = (ImageView) rowView.findViewById(R.id.item_list_tool_img);
            TextView name = (TextView) rowView.findViewById(R.id.item_list_tool_txt);

            img.getLayoutParams().width = AppUtils.getRealScreenWidth(this) / 9;
            img.getLayoutParams().height = AppUtils.getRealScreenWidth(this) / 9;
            name.setText(tool.getName());

            // Ids at or above Constants.ID_OFFSET get a round background, padding and a "tap and
            // hold to delete" accessibility hint. Lower ids have background and padding reset,
            // since inflated views start from the layout's values.
            if (tool.getId() >= Constants.ID_OFFSET) {
                img.setBackgroundResource(R.drawable.bg_round_inside);
                img.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
                rowView.setContentDescription(tool.getName() + " " + getString(R.string.tap_and_hold_to_delete));
            } else {
                img.setBackgroundResource(0);
                img.setPadding(0, 0, 0, 0);
                rowView.setContentDescription(tool.getName());
            }

            // For tier level 0 the tier name is looked up as a drawable resource name. For level 1
            // or 2 it is parsed as a URI and loaded resized to a tenth of the screen width, with
            // padding cleared. Any other level leaves the image as inflated.
            switch (tool.getTier().getLevel()) {
                case 0:
                    img.setImageResource(AppUtils.getDrawableId(this, tool.getTier().getName()));
                    break;
                case 1:
                case 2:
                    img.setPadding(0, 0, 0, 0);
                    PlanCatalog.loadImageResized(this, Uri.parse(tool.getTier().getName()), img, AppUtils.getRealScreenWidth(this) / 10);
                    break;

                default:
                    break;
            }
            rowView.setOnClickListener(view -> this.onToolClick(tool, view));

            rowView.setLayoutParams(layoutParams);
            toolsLayout.addView(rowView);
        }
    }

    /**
     * A null or empty list shows the empty-state prompt instead of the rows. Taps are caught on
     * each name TextView, not the row, and every trigger opens the same triggers section.
     */
    public void refreshTriggers() {
        if (triggers != null) {
            if (!triggers.isEmpty()) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, 1);
                triggersLayout.removeAllViews();
                noTriggersText.setVisibility(View.GONE);
                triggersLayout.setVisibility(View.VISIBLE);

                for (int i = 0; i < triggers.size(); i++) {
                    final Task trigger = triggers.get(i);
                    View rowView = layoutInflater.inflate(R.layout.item_list_ts, null);
                    TextView name = (TextView) rowView.findViewById(R.id.item_list_ts);
                    name.setText(trigger.getName());

                    name.setContentDescription(trigger.getName());

                    name.setOnClickListener(v -> this.onTriggerClick(v));

                    rowView.setLayoutParams(layoutParams);
                    triggersLayout.addView(rowView);
                }

            } else {
                noTriggersText.setVisibility(View.VISIBLE);
                triggersLayout.setVisibility(View.GONE);
            }

        } else {
            noTriggersText.setVisibility(View.VISIBLE);
            triggersLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same layout and empty-state rules as refreshTriggers, using each warning sign's title for
     * the text and the accessibility label.
     */
    public void refreshWarningSigns() {
        if (warningSigns != null) {
            if (!warningSigns.isEmpty()) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, 1);
                warningSignsLayout.removeAllViews();
                noWarningSignsText.setVisibility(View.GONE);
                warningSignsLayout.setVisibility(View.VISIBLE);

                for (int i = 0; i < warningSigns.size(); i++) {
                    final Track warningSign = warningSigns.get(i);
                    View rowView = layoutInflater.inflate(R.layout.item_list_ts, null);
                    TextView name = (TextView) rowView.findViewById(R.id.item_list_ts);
                    name.setText(warningSign.getTitle());

                    name.setContentDescription(warningSign.getTitle());

                    name.setOnClickListener(v -> this.onWarningSignClick(v));

                    rowView.setLayoutParams(layoutParams);
                    warningSignsLayout.addView(rowView);
                }

            } else {
                noWarningSignsText.setVisibility(View.VISIBLE);
                warningSignsLayout.setVisibility(View.GONE);
            }

        } else {
            noWarningSignsText.setVisibility(View.VISIBLE);
            warningSignsLayout.setVisibility(View.GONE);
        }
    }

    public void showExportDialog() {

        // The privacy warning is always shown before any permission check. Continue goes to
        // onExportConfirmed, and Cancel only closes the dialog.
        AppUtils.createDialogBuilder(this, getString(R.string.alert_data_export))
                .setTitle(getString(R.string.data_export_privacy_warning))
                .setPositiveButton(R.string.do_continue, (dialog, which) -> this.onExportConfirmed(dialog, which))
                .setNegativeButton(R.string.cancel, (dialog, which) -> onExportCancelled(dialog, which))
                .create()
                .show();
    }

    /**
     * Each section reads only its own field, so the order here does not matter; all four depend on
     * loadData having run.
     */
    public void refreshAll() {
        refreshGoals();
        refreshTriggers();
        refreshWarningSigns();
        refreshTools();
    }

    @Override
    protected void onResume() {
        // loadData must come before refreshAll because the refresh methods read the fields it
        // sets. Running both on every resume picks up edits made in Act_from_acp or the tool
        // screens.
        loadData();

        refreshAll();
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // The empty-state texts log a button tap, while the goal, trigger and warning-sign rows
        // log a screen view, but both open the same section with the same cur_act value.
        if (view.getId() == noGoalsText.getId()) {
            Analytics2.logButtonTap(getString(R.string.my_goals));
            Intent intent = new Intent(getApplicationContext(), Act_from_acp.class);
            intent.putExtra("cur_act", 1);
            startActivity(intent);
        }
        if (view.getId() == noTriggersText.getId()) {
            Analytics2.logButtonTap(getString(R.string.my_triggers));
            Intent intent = new Intent(getApplicationContext(), Act_from_acp.class);
            intent.putExtra("cur_act", 2);
            startActivity(intent);
        }
        if (view.getId() == noWarningSignsText.getId()) {
            Analytics2.logButtonTap(getString(R.string.my_warning_signs));
            Intent intent = new Intent(getApplicationContext(), Act_from_acp.class);
            intent.putExtra("cur_act", 3);
            startActivity(intent);
        }

        if (view.getId() == exportButton.getId()) {
            showExportDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 79 from onExportConfirmed is handled, and the export starts only when
        // the first two results are granted.
        if (requestCode == 79 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            startExport();
        }
    }
}
