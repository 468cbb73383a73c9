/*
 * Hosts one tool's flow as a series of fragments, starting at an anger meter screen for the Record
 * passed in the "tool" extra, and keeps the screen on. addFragment and addFragmentWithTitle push
 * later screens onto the back stack, while replaceFragment swaps the screen without adding a back
 * stack entry. A back stack listener takes the tag of the first listed fragment as the toolbar
 * title and announcement, and sets the help item's visibility and the showingToolHome flag from
 * that fragment's class. onOptionsItemSelected uses that flag to open help for either the anger
 * meter or the tool itself.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities_tools;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import analytics.Analytics2;

import app.anger.ui.AngerChangedFragment;
import app.anger.ui.AngerMeterFragment;
import app.model.Record;

import base.BaseFragment;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_content;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.R;

public class Act_tool_flow extends SessionLockActivity {

    private Toolbar toolbar;
    private FrameLayout container;
    private Record tool;
    /**
     * Read from the extras, forwarded to the first fragment and exposed through isUseItNow.
     */
    private boolean useItNow = false;
    /**
     * Set in onCreateOptionsMenu and shown or hidden by the back stack listener.
     */
    private MenuItem helpItem;
    /**
     * True while the anger meter screen is showing; it picks which help file opens.
     */
    private boolean showingToolHome = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (this.getIntent().getExtras() == null) {
            finish();
        }
        tool = (Record) getIntent().getSerializableExtra("tool");
        useItNow = getIntent().getBooleanExtra("useItNow", false);
        setContentView(R.layout.act_tool_flow);
        toolbar = (Toolbar) findViewById(R.id.tool_flow_toolbar);
        container = (FrameLayout) findViewById(R.id.tool_flow_container);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowTitleEnabled(true);

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() >= 0) {
                    // The fragment tag doubles as the screen title, because each add and replace
                    // method passes its tag to replace().
                    Fragment visibleFragment = getSupportFragmentManager().getFragments().get(0);
                    if (visibleFragment != null) {
                        String fragmentTitle = visibleFragment.getTag();
                        if (fragmentTitle != null) {
                            toolbar.setTitle(fragmentTitle);
                            PlanCatalog.setTitleWithHeading(Act_tool_flow.this,
                                    fragmentTitle);
                            toolbar.announceForAccessibility(fragmentTitle);
                        }
                        if (visibleFragment.getClass().equals(AngerMeterFragment.class)) {
                            helpItem.setVisible(true);
                            showingToolHome = true;
                        } else if (visibleFragment.getClass().equals(AngerChangedFragment.class)) {
                            helpItem.setVisible(false);
                        } else {
                            // Other screens show help only for tool ids 14 to 16 and 21 to 27,
                            // e.g. id 22 shows it and id 18 hides it.
                            if ((tool.getId() >= 14 && tool.getId() <= 16)
                                    || (tool.getId() >= 21 && tool.getId() <= 27)) {
                                helpItem.setVisible(true);
                            } else {
                                helpItem.setVisible(false);
                            }
                            showingToolHome = false;
                        }
                    }
                }
            }
        });

        // The first screen goes in through replaceFragment, which adds no back stack entry, so
        // back from it closes the activity.
        BaseFragment fragment = AngerMeterFragment.newInstance(tool, -1, useItNow);
        fragment.setParentTitle(getIntent().getStringExtra("parent_activity"));
        // Set directly because the back stack listener does not fire for a replace that is not
        // added to the back stack.
        PlanCatalog.setTitleWithHeading(this, getString(R.string.anger_meter));
        this.replaceFragment(fragment, getString(R.string.anger_meter));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_act_tool_flow, menu);
        // Held in a field so the back stack listener can change its visibility later.
        helpItem = menu.findItem(R.id.action_tool_help);
        return true;
    }

    public boolean isUseItNow() {
        return useItNow;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_tool_help:
                Analytics2.trackMenuItem(getString(R.string.help));
                Intent i = new Intent(getApplicationContext(), Act_content.class);
                // On the anger meter, help shows the fixed anger meter file. Otherwise it shows
                // the tool's own JSON path, looked up by id and titled with the tool's kind.
                if (showingToolHome) {
                    i.putExtra("title", getString(R.string.anger_meter));
                    i.putExtra("file", Constants.ANGER_METER_HELP_FILE);
                } else {
                    i.putExtra("title", tool.getKind());
                    i.putExtra("file", PlanCatalog.getToolJsonPath(tool.getId()));
                }
                i.putExtra("isHelp", true);
                startActivity(i);
                return true;
            case android.R.id.home:
                // The home button logs the press and closes the whole flow.
                Analytics2.trackHomePressed();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses the current activity title as the new fragment's parent title. The back stack entry
     * lets back return to the previous screen and fires the listener that updates the title and
     * help item.
     */
    public void addFragment(BaseFragment fragment, String tag) {
        fragment.setParentTitle(getTitle().toString());
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                .replace(container.getId(), fragment, tag)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Same as addFragment, except the caller supplies the parent title.
     */
    public void addFragmentWithTitle(BaseFragment fragment, String tag, String title) {
        fragment.setParentTitle(title);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                .replace(container.getId(), fragment, tag)
                .addToBackStack(null)
                .commit();
    }

    /**
     * No back stack entry is added, so the back stack listener does not fire for this swap.
     */
    public void replaceFragment(BaseFragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                .replace(container.getId(), fragment, tag)
                .commit();
    }
}
