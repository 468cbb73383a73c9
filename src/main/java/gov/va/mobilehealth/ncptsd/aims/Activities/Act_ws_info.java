/*
 * Shows one warning sign, passed as a serialized Track, with an editable name field and the anger
 * logs that list a sign of the same title. onCreate binds the views, then loadAngerLogs filters
 * the logs from AnswerStore into albumArrayList, applySort orders that list in place and
 * refreshView binds a fresh adapter over it. Taps on the two sort headers go through onClick,
 * which updates sortMode, ascending, arrow rotation and accessibility text before calling
 * applySort again. A TextWatcher sets textEdited once the user types, and onPause writes the new
 * name through AnswerStore only in that case.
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
import app.model.Track;

import app.support.AngerLogHistoryAdapter;

import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.CC.AnalyticsEvents;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Screen for the Track passed in the "warning_sign" extra. It lists the AngerLogs from getAngerLogs()
 * that contain a Track with the same title, sortable by id or by anger level, and stores an edited
 * title when the screen is paused.
 */
public class Act_ws_info extends SessionLockActivity implements View.OnClickListener{

    // object
    private Toolbar toolbar;

    /**
     * Holds the sign's name; refreshView fills it from warningSign until the user has typed in it.
     */
    private EditText nameEdit;

    private LinearLayout dateSortLayout;
    private LinearLayout scoreSortLayout;
    private RecyclerView recyclerView;
    private ImageView dateArrow;
    private ImageView scoreArrow;

    // internal object
    private int sortMode = 0;
    /**
     * Direction of the active sort; it starts false so the first load lists the highest id first,
     * matching the 180 degree date arrow set in onCreate.
     */
    private boolean ascending = false;
    /**
     * Set only by nameWatcher; refreshView reads it to keep the user's text and onPause reads it
     * to decide whether to save.
     */
    private boolean textEdited = false;
    /**
     * Kept in a field so the next refreshView can remove it before adding a new one, so watchers
     * don't pile up on nameEdit.
     */
    private TextWatcher nameWatcher;

    // database
    private AnswerStore repository;
    private Track warningSign;
    /**
     * Filtered logs built by loadAngerLogs; applySort reorders this same list, and each adapter
     * that refreshView creates is given it.
     */
    private ArrayList<AngerLog> albumArrayList;

    /**
     * sortMode 0 sorts by id and any other value sorts by anger level. Both headers are cleared
     * first so only the active one is highlighted. The list is sorted in place before the view is
     * rebuilt.
     */
    public void applySort(){

        // reset both layouts to white
        dateSortLayout.setBackgroundResource(android.R.color.white);
        dateArrow.setVisibility(View.INVISIBLE);
        scoreSortLayout.setBackgroundResource(android.R.color.white);
        scoreArrow.setVisibility(View.INVISIBLE);

        // Example with sortMode 0 and ascending false: logs with ids 3, 7, 5 end up ordered 7, 5,
        // 3.
        if (sortMode == 0) {
            // highlight date layout
            dateSortLayout.setBackgroundResource(R.color.colorAccent);
            dateArrow.setVisibility(View.VISIBLE);

            Collections.sort(albumArrayList, new Comparator<AngerLog>() {
                public int compare(AngerLog one, AngerLog other) {
                    // Long.compare is used rather than subtracting ids, so large ids can't
                    // overflow into the wrong sign; descending just swaps the arguments.
                    if (ascending)
                        return Long.compare(one.getId(), other.getId());
                    else
                        return Long.compare(other.getId(), one.getId());
                }
            });
        }else {
            // highlight score layout
            scoreSortLayout.setBackgroundResource(R.color.colorAccent);
            scoreArrow.setVisibility(View.VISIBLE);

            Collections.sort(albumArrayList, new Comparator<AngerLog>() {
                public int compare(AngerLog one, AngerLog other) {
                    // Same pattern for anger level: levels 4, 9, 2 become 2, 4, 9 when ascending
                    // and 9, 4, 2 when descending.
                    if (ascending)
                        return Integer.compare(one.getAngerLevel(), other.getAngerLevel());
                    else
                        return Integer.compare(other.getAngerLevel(), one.getAngerLevel());
                }
            });
        }

        refreshView();
    }

    /**
     * Fills the field with the stored title unless the user has edited it, and binds a new
     * adapter over the current albumArrayList.
     */
    public void refreshView(){

        if (!textEdited) {
            nameEdit.setText(warningSign.getTitle());
            textEdited = false;
        }

        // A new adapter is made on every call and given the list in its current sorted order.
        AngerLogHistoryAdapter angerLogAdapter = new AngerLogHistoryAdapter(this, albumArrayList);
        recyclerView.setAdapter(angerLogAdapter);

        // The watcher is attached 300 ms after setText, so filling the field with the stored title
        // never marks it as edited. Only typing by the user sets textEdited. It replaces the
        // watcher an earlier call added.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                nameEdit.removeTextChangedListener(nameWatcher);
                nameWatcher = new TextWatcher() {

                    public void afterTextChanged(Editable s) {}
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        // Any change after the watcher is attached, including deleting characters,
                        // counts as an edit.
                        textEdited = true;
                    }

                };
                nameEdit.addTextChangedListener(nameWatcher);
            }
        }, 300);
    }

    @Override
    public void onClick(View view) {
        // sort by date
        if (view.getId() == dateSortLayout.getId()){
            // Tapping the header that is already active flips the direction; its arrow turns to
            // 180 for descending and back to 0 for ascending.
            if (sortMode == 0) { // invert sort order
                ascending = !ascending;
                if (ascending) dateArrow.setRotation(0);
                else dateArrow.setRotation(180);
            }else { // set to this sort mode
                // Switching from score to date always starts ascending and resets both arrows, so
                // the score arrow no longer shows a 180 rotation.
                sortMode = 0;
                ascending = true;
                dateArrow.setRotation(0);
                scoreArrow.setRotation(0);
            }
            // Builds the spoken label from the chosen direction, e.g. sort by date, selected,
            // ascending, and announces it so screen reader users hear the change.
            if (ascending) {
                AppUtils.setButtonDescription(getApplicationContext(), dateSortLayout, getString(R.string.sort_by_date) + " " + getString(R.string.selected) + " " + getString(R.string.ascending));
                dateSortLayout.announceForAccessibility(getString(R.string.sort_by_date) + " " + getString(R.string.selected) + " " + getString(R.string.ascending));
            } else {
                AppUtils.setButtonDescription(getApplicationContext(), dateSortLayout, getString(R.string.sort_by_date) + " " + getString(R.string.selected) + " " + getString(R.string.descending));
                dateSortLayout.announceForAccessibility(getString(R.string.sort_by_date) + " " + getString(R.string.selected) + " " + getString(R.string.descending));
            }
            // The other header goes back to its plain label without the selected wording.
            AppUtils.setButtonDescription(getApplicationContext(), scoreSortLayout, getString(R.string.sort_by_first_anger_score));
            applySort();
        }

        // sort by score
        if (view.getId() == scoreSortLayout.getId()){
            // Mirror of the date branch: tapping score while date is active sets sortMode 1 and
            // ascending true, and a second tap on score makes it descending.
            if (sortMode == 1) { // invert sort order
                ascending = !ascending;
                if (ascending) scoreArrow.setRotation(0);
                else scoreArrow.setRotation(180);
            }else { // set to this sort mode
                sortMode = 1;
                ascending = true;
                dateArrow.setRotation(0);
                scoreArrow.setRotation(0);
            }
            if (ascending) {
                AppUtils.setButtonDescription(getApplicationContext(), scoreSortLayout, getString(R.string.sort_by_first_anger_score) + " " + getString(R.string.selected) + " " + getString(R.string.ascending));
                scoreSortLayout.announceForAccessibility(getString(R.string.sort_by_first_anger_score) + " " + getString(R.string.selected) + " " + getString(R.string.ascending));
            } else {
                AppUtils.setButtonDescription(getApplicationContext(), scoreSortLayout, getString(R.string.sort_by_first_anger_score) + " " + getString(R.string.selected) + " " + getString(R.string.descending));
                scoreSortLayout.announceForAccessibility(getString(R.string.sort_by_first_anger_score) + " " + getString(R.string.selected) + " " + getString(R.string.descending));
            }
            AppUtils.setButtonDescription(getApplicationContext(), dateSortLayout, getString(R.string.sort_by_date));
            applySort();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
        }
        // Must be non-null, since refreshView, loadAngerLogs and onPause all read it.
        warningSign = (Track) getIntent().getSerializableExtra("warning_sign");

        setContentView(R.layout.act_ws_info);
        toolbar = (Toolbar) findViewById(R.id.ws_info_toolbar);
        nameEdit = (EditText) findViewById(R.id.ws_info_edt_ws);
        dateSortLayout = (LinearLayout) findViewById(R.id.ws_info_sort_date);
        scoreSortLayout = (LinearLayout)findViewById(R.id.ws_info_sort_score);
        recyclerView = (RecyclerView)findViewById(R.id.ws_info_rview);
        dateArrow = (ImageView)findViewById(R.id.ws_info_img_dropdown_date);
        scoreArrow = (ImageView)findViewById(R.id.ws_info_img_dropdown_score);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Tells RecyclerView that changes to its items don't change its own size.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        // The repository has to exist before loadAngerLogs runs below, since that method reads the
        // logs from it.
        repository = new AnswerStore(this);

        scoreSortLayout.setOnClickListener(this);
        dateSortLayout.setOnClickListener(this);

        // Matches the starting state, sortMode 0 with ascending false, so the date arrow first
        // points for descending.
        dateArrow.setRotation(180);

        // Needs the views and repository bound above, because it sorts the list and builds the
        // adapter right away.
        loadAngerLogs();

        // The starting accessibility text mirrors the default sort, date descending, while score
        // gets only its plain label.
        AppUtils.setButtonDescription(getApplicationContext(), dateSortLayout, getString(R.string.sort_by_date) + " " + getString(R.string.selected) + " " + getString(R.string.descending));
        AppUtils.setButtonDescription(getApplicationContext(), scoreSortLayout, getString(R.string.sort_by_first_anger_score));

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The toolbar's up button closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // An empty field is never saved, so typing and then deleting all the text sets textEdited
        // but the zero length skips the save and the stored name stays.
        if (textEdited && nameEdit.getText().length() != 0){
            AnalyticsEvents.logTextEditedFlag();
            // The name is stored under the sign's id.
            repository.saveWarningSignCustomName(warningSign.getId(), nameEdit.getText().toString());
        }
        super.onPause();
    }

    /**
     * AngerLogs are matched on title equality, not id. The break stops at the first matching Track,
     * so each AngerLog is added at most once.
     */
    public void loadAngerLogs(){
        // Loads every log, then the loop keeps only those listing a sign whose title equals this
        // one.
        ArrayList<AngerLog> allAlbumArrayList = repository.getAngerLogs();
        albumArrayList = new ArrayList<>();

        for (int i = 0; i < allAlbumArrayList.size(); ++i){
            boolean match = false;
            AngerLog a = allAlbumArrayList.get(i);
            for (int j = 0; j < a.getWarningSigns().size(); ++j){
                Track t = a.getWarningSigns().get(j);
                // String.equals is exact and case-sensitive, so titles that differ only in case or
                // spacing don't match.
                if (t.getTitle().equals(warningSign.getTitle())){
                    match = true;
                    break;
                }
            }
            if (match) albumArrayList.add(a);
        }
        // Sorts with the current sortMode and ascending, so the first load comes out descending by
        // id.
        applySort();
        refreshView();
    }
}
