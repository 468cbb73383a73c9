/*
 * Shows one of three sections (goals, triggers or warning signs) as a fragment, chosen by the
 * "cur_act" intent extra. configureScreen turns that number into three callbacks. The first shows
 * the fragment and title at the end of onCreate, the second sets which menu items are visible when
 * the options menu is built, and the third handles menu selections. So configureScreen must run
 * before onCreate runs the primary action and before the menu is created. Back and Up both close
 * the screen after a 200 ms delay.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.R;

import analytics.Analytics2;

import app.goals.GoalsFragment;
import app.goals.MyTriggersFragment;
import app.goals.MyWarningSignsFragment;

public class Act_from_acp extends SessionLockActivity {

    /**
     * Callback that turns a selected menu item id into this section's action.
     */
    private interface ItemSelectionHandler {
        void handleItem(int itemId);
    }

    private Toolbar toolbar;
    private FrameLayout container;
    private MenuItem remindersMenuItem;
    private MenuItem helpMenuItem;
    private MenuItem editMenuItem;
    /**
     * Set only by configureScreen. primaryAction runs once in onCreate, menuAction on each menu
     * creation, and itemHandler on each selection.
     */
    private Runnable primaryAction;
    private Runnable menuAction;
    private ItemSelectionHandler itemHandler;

    private void showGoals() {
        PlanCatalog.setTitleWithHeading(this, getString(R.string.my_goals));
        // Replaces whatever fragment the container holds, tagged with the section title; the
        // commit may happen after the state is saved.
        getSupportFragmentManager().beginTransaction().replace(container.getId(), new GoalsFragment(), getString(R.string.my_goals)).commitAllowingStateLoss();
        getSupportActionBar().setTitle(R.string.my_goals);
        PlanCatalog.focusViewDelayed(toolbar);
    }

    private void setGoalsMenu() {
        remindersMenuItem.setVisible(false);
        helpMenuItem.setVisible(true);
        editMenuItem.setVisible(false);
    }

    private void onGoalsMenuItem(int itemId) {
        if (itemId == R.id.action_home_help) {
            openContent(Constants.GOALS_HELP_FILE, getString(R.string.my_goals_help));
        }
    }

    private void doNothing() {
    }

    private void doNothingWithId(int itemId) {
    }

    private void openEditTriggers() {
        Analytics2.logEvent(getString(R.string.new_trigger));
        startActivity(new Intent(getApplicationContext(), Act_edit_triggers.class));
    }

    private void openContent(String file, String title) {
        Analytics2.logEvent(getString(R.string.help));
        Intent intentHelp = new Intent(getApplicationContext(), Act_content.class);
        intentHelp.putExtra("file", file);
        intentHelp.putExtra("title", title);
        startActivity(intentHelp);
    }

    // Selects the screen content, menu setup and menu handling for the requested section
    private void configureScreen(int curAct) {
        // For example, cur_act 2 shows MyTriggersFragment, makes only the edit item visible, and
        // opens Act_edit_triggers when edit is chosen. Any number other than 1, 2 or 3, including
        // the default -1, makes the primary action finish() and the menu callbacks no-ops.
        switch (curAct) {
            case 1:
                this.primaryAction = () -> this.showGoals();
                this.menuAction = () -> this.setGoalsMenu();
                this.itemHandler = itemId -> this.onGoalsMenuItem(itemId);
                break;
            case 2:
                this.primaryAction = () -> this.showTriggers();
                this.menuAction = () -> this.setTriggersMenu();
                this.itemHandler = itemId -> this.onTriggersMenuItem(itemId);
                break;
            case 3:
                this.primaryAction = () -> this.showWarningSigns();
                this.menuAction = () -> this.setWarningMenu();
                this.itemHandler = itemId -> this.onWarningMenuItem(itemId);
                break;
            default:
                this.primaryAction = () -> this.finish();
                this.menuAction = () -> this.doNothing();
                this.itemHandler = itemId -> this.doNothingWithId(itemId);
        }
    }

    private void showTriggers() {
        PlanCatalog.setTitleWithHeading(this, getString(R.string.my_triggers));
        getSupportFragmentManager().beginTransaction().replace(container.getId(), new MyTriggersFragment(), getString(R.string.my_triggers)).commitAllowingStateLoss();
        getSupportActionBar().setTitle(R.string.my_triggers);
        PlanCatalog.focusViewDelayed(toolbar);
    }

    /**
     * Triggers shows only the edit item; goals and warning signs show only help.
     */
    private void setTriggersMenu() {
        remindersMenuItem.setVisible(false);
        helpMenuItem.setVisible(false);
        editMenuItem.setVisible(true);
    }

    private void onTriggersMenuItem(int itemId) {
        if (itemId == R.id.action_home_edit) {
            openEditTriggers();
        }
    }

    private void showWarningSigns() {
        PlanCatalog.setTitleWithHeading(this, getString(R.string.my_warning_signs));
        getSupportFragmentManager().beginTransaction().replace(container.getId(), new MyWarningSignsFragment(), getString(R.string.my_warning_signs)).commitAllowingStateLoss();
        getSupportActionBar().setTitle(R.string.my_warning_signs);
        PlanCatalog.focusViewDelayed(toolbar);
    }

    private void setWarningMenu() {
        remindersMenuItem.setVisible(false);
        helpMenuItem.setVisible(true);
        editMenuItem.setVisible(false);
    }

    private void onWarningMenuItem(int itemId) {
        if (itemId == R.id.action_home_help) {
            openContent(Constants.WARNING_SIGNS_HELP_FILE, getString(R.string.my_ws_help));
        }
    }

    public void finishDelayed() {
        // The Handler is bound to the calling thread's looper, so finish runs there after 200 ms.
        new Handler().postDelayed(() -> this.finish(), 200L);
    }

    @Override
    public void onBackPressed() {
        finishDelayed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() does not stop onCreate. Without extras, getIntExtra returns -1, so the default
        // branch runs finish again as its primary action.
        if (getIntent().getExtras() == null) {
            finish();
        }
        // Must come before primaryAction.run below, which it assigns.
        configureScreen(getIntent().getIntExtra("cur_act", -1));
        setContentView(R.layout.act_from_acp);
        this.toolbar = (Toolbar)findViewById(R.id.act_from_acp_toolbar);
        this.container = (FrameLayout)findViewById(R.id.act_from_acp_container);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        this.primaryAction.run();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_act_home, menu);
        this.remindersMenuItem = menu.findItem(R.id.action_home_reminders);
        this.helpMenuItem = menu.findItem(R.id.action_home_help);
        this.editMenuItem = menu.findItem(R.id.action_home_edit);
        // The section's menu setup runs only when all three items exist in the inflated menu.
        if (this.helpMenuItem != null && this.editMenuItem != null && this.remindersMenuItem != null) {
            this.menuAction.run();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finishDelayed();
        } else {
            // Every id other than Up goes to the section's handler, and super is called for all
            // ids.
            this.itemHandler.handleItem(id);
        }
        return super.onOptionsItemSelected(item);
    }
}
