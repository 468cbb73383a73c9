/*
 * Lists all tools, split into favorites and non-favorites, and offers a menu entry that opens the
 * screen for creating a custom tool. Both lists are reloaded from PlanCatalog, and a new adapter
 * is built, on every onResume, so changes made in screens opened from here show on return.
 * onCreate only sets up the toolbar and RecyclerView. The data arrives in onResume, which Android
 * calls after onCreate.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities_tools;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics2;

import app.model.Record;
import app.support.ToolListAdapter;

import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.util.ArrayList;

/**
 * Activity that displays all tools in the list
 */

public class Act_tools_list extends SessionLockActivity {

    private Toolbar toolbar;
    private RecyclerView toolsView;
    private ArrayList<Record> tools;
    private ArrayList<Record> favorites;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_tools_list);
        toolbar = (Toolbar) findViewById(R.id.tools_toolbar);
        toolsView = (RecyclerView) findViewById(R.id.tools_rview);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        toolsView.setHasFixedSize(true);
        toolsView.setLayoutManager(mLayoutManager);

        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_act_tool_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Analytics2.trackHomePressed();
                finish();
                return true;
            // This case has no return, so after starting Act_create_tool it falls through to
            // super.onOptionsItemSelected, whose result is returned.
            case R.id.action_tool_custom:
                Intent intent = new Intent(Act_tools_list.this, Act_create_tool.class);
                startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The adapter reads both list fields, so this must run after onResume loads them.
     */
    public void setupAdapter() {
        ToolListAdapter toolsAdapter = new ToolListAdapter(this, tools, favorites);
        toolsView.setAdapter(toolsAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each resume so favorites changed elsewhere are shown.
        tools = PlanCatalog.getNonFavoriteTools(getApplicationContext(), getApplication());
        favorites = PlanCatalog.getFavoriteTools(getApplicationContext(), getApplication());
        setupAdapter();
    }
}
