/*
 * Offers three sort choices as a tappable list, checks the one whose index matches the caller's
 * "sorting" extra, and returns the tapped choice's index as an activity result before finishing.
 * onCreate builds the sortOptions list from string resources, then addSortOptions inflates one row
 * per entry in list order, so an option's position in that list is the index exchanged with the
 * caller. The caller's "father" label is prefixed to the spoken screen title.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import analytics.Analytics2;

import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.util.ArrayList;

/**
 * Lets the user pick a sorting option and returns it to the calling Activity.
 */
public class Act_sorting extends SessionLockActivity {

    private Toolbar toolbar;
    private LinearLayout optionsLayout;

    private ArrayList<String> sortOptions;

    private int selectedSorting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() == null) {
            finish();
        }
        // The default of -1 matches no index, so with no "sorting" extra no row shows the check
        // icon.
        selectedSorting = getIntent().getIntExtra("sorting", -1);
        String from = getIntent().getStringExtra("father");
        setContentView(R.layout.act_sorting);
        toolbar = (Toolbar) findViewById(R.id.filtering_toolbar);
        optionsLayout = (LinearLayout) findViewById(R.id.filtering_content);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.apply_sorting));
        // Order matters: anger log entries is index 0, date is 1 and name is 2, both for the check
        // mark and for the returned value.
        sortOptions = new ArrayList<>();
        sortOptions.add(getString(R.string.anger_log_entries));
        sortOptions.add(getString(R.string.date));
        sortOptions.add(getString(R.string.name));
        addSortOptions();
        announceScreenTitle(from + " " + getString(R.string.apply_sorting));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    //Populates sort options as items in a LinearLayout
    public void addSortOptions() {
        for (int i = 0; i < sortOptions.size(); i++) {
            final String option = sortOptions.get(i);
            View filtering = getLayoutInflater().inflate(R.layout.item_filter, null);
            TextView filterText = (TextView) filtering.findViewById(R.id.filter_item_txt);
            ImageView checked = (ImageView) filtering.findViewById(R.id.filter_item_icon);
            filterText.setText(option);
            // The loop index is copied into a final local so each row's listener captures its own
            // position.
            final int index = i;
            if (selectedSorting == index) {
                checked.setVisibility(View.VISIBLE);
                // The selected row's accessibility description adds the selected string so screen
                // readers announce which sort is active.
                AppUtils.setButtonDescription(getApplicationContext(), filtering, option + " " + getString(R.string.sorting) + " " + getString(R.string.selected));
            } else {
                AppUtils.setButtonDescription(getApplicationContext(), filtering, option + " " + getString(R.string.sorting));
            }

            filtering.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics2.logSelection(option);
                    Intent result = new Intent();
                    // A tap on the option whose text equals the all-entries string still returns
                    // RESULT_OK, just without a "sorting" extra; every other tap returns its
                    // index, for example tapping name returns 2.
                    if (option.equals(getString(R.string.all_entries))) {
                        //All Entries are represented as no sorting option selected.
                    } else {
                        result.putExtra("sorting", index);
                    }
                    setResult(RESULT_OK, result);
                    finish();
                }
            });
            optionsLayout.addView(filtering);
        }
    }

}
