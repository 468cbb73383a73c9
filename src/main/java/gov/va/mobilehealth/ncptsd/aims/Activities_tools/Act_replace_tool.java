/*
 * Lists the tools that are not currently favorites so the user can pick one to take the place of
 * an existing favorite. The favorite being replaced arrives in the "oldid" and "oldToolName"
 * extras. replaceTool passes the old and the chosen tool to App.replaceFavorite, confirms with a
 * toast and closes the screen.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities_tools;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics2;

import app.model.Record;
import app.support.ReplaceToolAdapter;

import base.ToolBaseActivity;

import gov.va.mobilehealth.ncptsd.aims.CC.App;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.util.ArrayList;

/**
 * Activity that lists all tools so the user can pick one to replace a favorite tool
 */
public class Act_replace_tool extends ToolBaseActivity {

    private Toolbar toolbar;
    private RecyclerView toolsView;
    private ArrayList<Record> tools;
    private int oldId;
    private String oldToolName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getIntent().getExtras() == null) {
            finish();
        }
        // Defaults to -1 when the extra is absent.
        oldId = getIntent().getIntExtra("oldid", -1);
        oldToolName = getIntent().getStringExtra("oldToolName");
        setContentView(R.layout.act_replace_tool);
        toolbar = (Toolbar) findViewById(R.id.replace_tool_toolbar);
        toolsView = (RecyclerView) findViewById(R.id.replace_tool_list_rview);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        toolsView.setHasFixedSize(true);
        toolsView.setLayoutManager(llm);

        // Loaded once, before setupAdapter, which builds the adapter from this field and this
        // activity.
        tools = PlanCatalog.getNonFavoriteTools(getApplicationContext(), getApplication());
        setupAdapter();
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button logs the press and closes without changing any favorite.
                Analytics2.trackHomePressed();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setupAdapter() {
        ReplaceToolAdapter adapter = new ReplaceToolAdapter(this, tools);
        toolsView.setAdapter(adapter);
    }

    /**
     * Takes the chosen tool's name and id; the favorite being replaced comes from the extras read
     * in onCreate. The App update runs before the toast and finish, so the change is made before
     * the screen closes.
     */
    public void replaceTool(String newToolName, int newId) {
        ((App) this.getApplication()).replaceFavorite(this,
                oldToolName, oldId, newId, newToolName);
        Toast.makeText(this, R.string.favorite_tool_replaced,
                Toast.LENGTH_LONG).show();
        finish();
    }

}
