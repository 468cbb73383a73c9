/*
 * Shows the filter names handed in by the caller and returns the one the user taps. onCreate reads
 * the current filter and the name list from the launching intent, then populateFilters builds one
 * row per name. A visible icon and a "selected" accessibility description mark the current row.
 * Tapping a row finishes with RESULT_OK and puts that name in the result.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities_anger_log;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;

import java.util.ArrayList;

public class Act_filtering_anger_log extends SessionLockActivity
{
	private Toolbar toolbar;
	private LinearLayout contentLayout;
	private ArrayList<String> filters;
	private String selectedFilter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getIntent() == null)
		{
			finish();
		}
		// Null when no filter is in use, in which case populateFilters marks the first name as
		// selected.
		selectedFilter = getIntent().getStringExtra("filter");
		// When this is null, populateFilters adds no rows at all.
		filters = getIntent().getStringArrayListExtra("filters");
		setContentView(R.layout.act_filtering);
		toolbar = findViewById(R.id.filtering_toolbar);
		contentLayout = findViewById(R.id.filtering_content);
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		populateFilters();
	}

	/**
	 * Handle the Close Button
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
		// Returning true tells the framework that the home press was handled here.
		return true;
	}

	/**
	 * Fill in the content with filters
	 */
	public void populateFilters()
	{
		if (filters != null)
		{
			for (int i = 0; i < filters.size(); i++)
			{
				// Declared final so the click listener below can capture the row's name.
				final String filterName = filters.get(i);
				View filterItem = getLayoutInflater().inflate(R.layout.item_filter, null);
				TextView txtFilter = filterItem.findViewById(R.id.filter_item_txt);
				ImageView imgFilter = filterItem.findViewById(R.id.filter_item_icon);
				txtFilter.setText(filterName);
				// Example: filters ["All entries", "Home"] with no selected filter; row 0 gets the
				// icon and "All entries filter selected", and row 1 gets "Home filter".
				if (selectedFilter == null)
				{
					if (i == 0)
					{
						imgFilter.setVisibility(View.VISIBLE);
						AppUtils.setButtonDescription(getApplicationContext(), filterItem,
							filterName + " " + getString(R.string.filter) + " " + getString(R.string.selected));
					}
					else
					{
						AppUtils.setButtonDescription(getApplicationContext(), filterItem,
							filterName + " " + getString(R.string.filter));
					}
				}
				else
				{
					// Exact string match; if no name equals selectedFilter, no row is marked.
					if (selectedFilter.equals(filterName))
					{
						imgFilter.setVisibility(View.VISIBLE);
						AppUtils.setButtonDescription(getApplicationContext(), filterItem,
							filterName + " " + getString(R.string.filter) + " " + getString(R.string.selected));
					}
					else
					{
						AppUtils.setButtonDescription(getApplicationContext(), filterItem,
							filterName + " " + getString(R.string.filter));
					}
				}
				filterItem.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent returnToLog = new Intent();
						// The all-entries row returns an intent without a "filter" extra, so the
						// caller reads null for it.
						if (!filterName.equals(getString(R.string.all_entries)))
						{
							returnToLog.putExtra("filter", filterName);
						}
						setResult(RESULT_OK, returnToLog);
						finish();
					}
				});
				contentLayout.addView(filterItem);
			}
		}
	}
}
