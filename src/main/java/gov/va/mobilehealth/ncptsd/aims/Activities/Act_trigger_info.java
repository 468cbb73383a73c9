/*
 * Shows the anger log entries recorded for one trigger, lets the user sort them by date or by
 * first anger score in either direction, and lets the user rename the trigger. Sort state lives in
 * sortField and ascending; onClick changes it, then refreshSortState re-queries AnswerStore and
 * bindEntries rebinds the list and reattaches the text watcher. The watcher sets textChanged, and
 * onPause saves the edited name only if that flag is set, so typing is what marks the name as
 * edited.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.AngerLog;
import app.model.Task;

import app.support.AngerLogHistoryAdapter;

import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.AnalyticsEvents;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.util.ArrayList;

public class Act_trigger_info extends SessionLockActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private EditText triggerEdit;
    private LinearLayout sortDateLayout, sortScoreLayout;
    private RecyclerView triggerList;
    private ImageView dateArrow, scoreArrow;

    private Task trigger;
    /**
     * 0 sorts by date and any other value by meter score; onClick only ever sets 0 or 1.
     */
    private int sortField = 0;
    /**
     * Starts false, so the first view is date, descending, matching the date arrow rotated 180
     * degrees in onCreate.
     */
    private boolean ascending = false;
    private boolean textChanged = false;
    /**
     * Kept so the next bind can remove it before adding a fresh watcher, leaving at most one
     * attached.
     */
    private TextWatcher nameWatcher;

    private ArrayList<AngerLog> albums;
    private AnswerStore dataStore;

    @Override
    public void onClick(View v) {
        // Tapping the active date header flips the direction; tapping it while score is active
        // switches to date ascending and resets both arrows. Example: from date descending, one
        // tap gives date ascending with the arrow at 0 degrees, a second gives descending at 180.
        if (v.getId() == sortDateLayout.getId()) {
            if (sortField == 0) {
                ascending = !ascending;
                if (ascending) {
                    dateArrow.setRotation(0f);
                } else {
                    dateArrow.setRotation(180f);
                }
            } else {
                sortField = 0;
                ascending = true;
                dateArrow.setRotation(0f);
                scoreArrow.setRotation(0f);
            }
            if (ascending) {
                AppUtils.setButtonDescription(getApplicationContext(), sortDateLayout, getString(R.string.sort_by_date) + " " + getString(R.string.selected) + " " + getString(R.string.ascending));
                sortDateLayout.announceForAccessibility(getString(R.string.sort_by_date) + " " + getString(R.string.selected) + " " + getString(R.string.ascending));
            } else {
                AppUtils.setButtonDescription(getApplicationContext(), sortDateLayout, getString(R.string.sort_by_date) + " " + getString(R.string.selected) + " " + getString(R.string.descending));
                sortDateLayout.announceForAccessibility(getString(R.string.sort_by_date) + " " + getString(R.string.selected) + " " + getString(R.string.descending));
            }
            // The other header loses its selected wording so only the active one is described as
            // selected.
            AppUtils.setButtonDescription(getApplicationContext(), sortScoreLayout, getString(R.string.sort_by_first_anger_score));
            // The state is changed before this call because the query reads sortField and
            // ascending.
            refreshSortState();
        }
        if (v.getId() == sortScoreLayout.getId()) {
            // Same toggle rule as for date: from date descending, one tap on score gives score
            // ascending, a second gives score descending.
            if (sortField == 1) {
                ascending = !ascending;
                if (ascending) {
                    scoreArrow.setRotation(0f);
                } else {
                    scoreArrow.setRotation(180f);
                }
            } else {
                sortField = 1;
                ascending = true;
                dateArrow.setRotation(0f);
                scoreArrow.setRotation(0f);
            }
            if (ascending) {
                AppUtils.setButtonDescription(getApplicationContext(), sortScoreLayout, getString(R.string.sort_by_first_anger_score) + " " + getString(R.string.selected) + " " + getString(R.string.ascending));
                sortScoreLayout.announceForAccessibility(getString(R.string.sort_by_first_anger_score) + " " + getString(R.string.selected) + " " + getString(R.string.ascending));
            } else {
                AppUtils.setButtonDescription(getApplicationContext(), sortScoreLayout, getString(R.string.sort_by_first_anger_score) + " " + getString(R.string.selected) + " " + getString(R.string.descending));
                sortScoreLayout.announceForAccessibility(getString(R.string.sort_by_first_anger_score) + " " + getString(R.string.selected) + " " + getString(R.string.descending));
            }
            AppUtils.setButtonDescription(getApplicationContext(), sortDateLayout, getString(R.string.sort_by_date));
            refreshSortState();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getExtras() == null) {
            finish();
        }
        // The trigger's name drives the queries and the text shown, and its priority keys the
        // saved custom name.
        trigger = (Task) getIntent().getSerializableExtra("trigger");
        setContentView(R.layout.act_trigger_info);
        toolbar = (Toolbar) findViewById(R.id.trigger_info_toolbar);
        triggerEdit = (EditText) findViewById(R.id.trigger_info_edt_trigger);
        sortDateLayout = (LinearLayout) findViewById(R.id.trigger_info_sort_date);
        sortScoreLayout = (LinearLayout) findViewById(R.id.trigger_info_sort_score);
        triggerList = (RecyclerView) findViewById(R.id.trigger_info_rview);
        dateArrow = (ImageView) findViewById(R.id.trigger_info_img_dropdown_date);
        scoreArrow = (ImageView) findViewById(R.id.trigger_info_img_dropdown_score);
        LinearLayoutManager linearLayoutManeger = new LinearLayoutManager(this);
        linearLayoutManeger.setOrientation(RecyclerView.VERTICAL);
        triggerList.setHasFixedSize(true);
        triggerList.setLayoutManager(linearLayoutManeger);
        dataStore = new AnswerStore(this);

        sortScoreLayout.setOnClickListener(this);
        sortDateLayout.setOnClickListener(this);

        dateArrow.setRotation(180f);
        // This first refresh needs dataStore and trigger set above, since it queries by the
        // trigger's name; it also binds the list.
        refreshSortState();
        // Initial descriptions match the starting state: date selected and descending, score
        // plain.
        AppUtils.setButtonDescription(getApplicationContext(), sortDateLayout, getString(R.string.sort_by_date) + " " + getString(R.string.selected) + " " + getString(R.string.descending));
        AppUtils.setButtonDescription(getApplicationContext(), sortScoreLayout, getString(R.string.sort_by_first_anger_score));

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    @Override
    protected void onPause() {
        // Only a user edit saves: an unchanged or emptied field leaves the stored name as it was.
        // super.onPause runs after the save.
        if (textChanged) {
            if (triggerEdit.getText().length() != 0) {
                AnalyticsEvents.logTextEdited();
                dataStore.saveTriggerCustomName(trigger.getPriority(), triggerEdit.getText().toString());
            }
        }
        super.onPause();
    }

    public void refreshSortState() {
        // Both headers are reset to white with hidden arrows first, so only the active header ends
        // up highlighted with its arrow visible.
        sortDateLayout.setBackgroundResource(android.R.color.white);
        dateArrow.setVisibility(View.INVISIBLE);
        sortScoreLayout.setBackgroundResource(android.R.color.white);
        scoreArrow.setVisibility(View.INVISIBLE);
        if (sortField == 0) {
            sortDateLayout.setBackgroundResource(R.color.colorAccent);
            dateArrow.setVisibility(View.VISIBLE);
            if (ascending) {
                // The direction goes to the query as the string "ASC" or "DESC"; the result
                // replaces albums, which bindEntries then shows.
                albums = dataStore.queryAngerLogByTriggerOrderByDate(trigger.getName(), "ASC");
            } else {
                albums = dataStore.queryAngerLogByTriggerOrderByDate(trigger.getName(), "DESC");
            }
        } else {
            sortScoreLayout.setBackgroundResource(R.color.colorAccent);
            scoreArrow.setVisibility(View.VISIBLE);
            if (ascending) {
                albums = dataStore.queryAngerLogByTriggerOrderByMeter(trigger.getName(), "ASC");
            } else {
                albums = dataStore.queryAngerLogByTriggerOrderByMeter(trigger.getName(), "DESC");
            }
        }
        bindEntries();
    }

    public void bindEntries() {
        // A name the user has edited is kept. Setting the text here fires any watcher already
        // attached, so the flag is cleared after it.
        if (!textChanged) {
            triggerEdit.setText(trigger.getName());
            textChanged = false;
        }
        // A new adapter is built on every bind rather than updating the old one, so the list
        // always reflects the latest query.
        AngerLogHistoryAdapter albumsAdapter = new AngerLogHistoryAdapter(this, albums);
        triggerList.setAdapter(albumsAdapter);
        // The watcher is added 300 ms later so the setText above, on the first bind, does not set
        // textChanged. It replaces the one an earlier bind added.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The Handler was made on the thread that called bindEntries, the UI thread in
                // this class's calls, so this swap runs there too.
                triggerEdit.removeTextChangedListener(nameWatcher);
                nameWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        //Do nothing
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Set on any change and never reset once the user types, so onPause saves
                        // the field and later binds keep the typed name.
                        textChanged = true;
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        //Do nothing
                    }
                };
                triggerEdit.addTextChangedListener(nameWatcher);
            }
        }, 300);
    }

}
