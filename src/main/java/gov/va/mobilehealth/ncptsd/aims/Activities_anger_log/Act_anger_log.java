package gov.va.mobilehealth.ncptsd.aims.Activities_anger_log;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.AngerLog;
import app.support.AngerLogAdapter;

import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.util.ArrayList;

/**
 * The anger log: its entries by date, optionally only those of one trigger (chosen in
 * Act_filtering_anger_log). A row opens the entry; "new entry" opens Act_create_anger_log. With the
 * extra "start_new" a new entry opens at once, handed the levels "oldDistress" and "newDistress"
 * when a tool sent them.
 */
public class Act_anger_log extends SessionLockActivity {

    private static final int REQUEST_NEW = 24;
    private static final int REQUEST_FILTER = 26;

    private RecyclerView list;
    private TextView emptyText;
    private String filter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_anger_log);
        Toolbar toolbar = findViewById(R.id.anger_log_toolbar);
        list = findViewById(R.id.anger_log_rview);
        emptyText = findViewById(R.id.anger_log_txt_empty);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        list.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.anger_log_btn_new).setOnClickListener(v -> startNewEntry());
        findViewById(R.id.anger_log_btn_filter).setOnClickListener(v -> chooseFilter());
        showEntries();
        if (savedInstanceState == null && getIntent().getBooleanExtra("start_new", false)) {
            startNewEntry();
        }
    }

    private void startNewEntry() {
        Intent intent = new Intent(this, Act_create_anger_log.class);
        if (getIntent().hasExtra("oldDistress")) {
            intent.putExtra("oldDistress", getIntent().getIntExtra("oldDistress", 0));
            intent.putExtra("newDistress", getIntent().getIntExtra("newDistress", 0));
            // the tool's levels fill one entry only
            getIntent().removeExtra("oldDistress");
        }
        startActivityForResult(intent, REQUEST_NEW);
    }

    private void chooseFilter() {
        ArrayList<String> filters = new ArrayList<>();
        filters.add(getString(R.string.all_entries));
        for (AngerLog entry : new AnswerStore(this).queryAngerLogsByDate()) {
            if (!filters.contains(entry.getTitle())) {
                filters.add(entry.getTitle());
            }
        }
        Intent intent = new Intent(this, Act_filtering_anger_log.class);
        intent.putStringArrayListExtra("filters", filters);
        intent.putExtra("filter", filter);
        startActivityForResult(intent, REQUEST_FILTER);
    }

    private void showEntries() {
        ArrayList<AngerLog> entries = new ArrayList<>();
        for (AngerLog entry : new AnswerStore(this).queryAngerLogsByDate()) {
            if (filter == null || filter.equals(entry.getTitle())) {
                entries.add(entry);
            }
        }
        list.setAdapter(new AngerLogAdapter(this, entries));
        emptyText.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
        getSupportActionBar().setSubtitle(filter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FILTER && resultCode == RESULT_OK) {
            filter = data != null ? data.getStringExtra("filter") : null;
        }
        showEntries();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
