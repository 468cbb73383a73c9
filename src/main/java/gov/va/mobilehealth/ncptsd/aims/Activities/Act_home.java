/*
 * Runs the app's main screen: a side drawer of nine labels, each tied to a section number from 0
 * to 8 that picks which fragment fills the container. Drawer clicks, back presses and onCreate set
 * currentSection and then call showSection, which swaps the fragment, sets the titles, highlights
 * the chosen label and sets which of the three toolbar items are visible. showSection also stores
 * the help target that onOptionsItemSelected later opens. On start the activity starts and binds
 * BackgroundService, and it unbinds on stop or destroy; finish asks the service to stop itself. If
 * a PIN is stored, the PIN screen opens first, and any notification action from the launch intent
 * runs only after that screen returns.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.goals.AboutFragment;
import app.goals.AppForMeIntroFragment;
import app.goals.GoalsFragment;
import app.goals.HomeFragment;
import app.goals.MyTriggersFragment;
import app.goals.MyWarningSignsFragment;
import app.goals.ResourcesFragment;
import app.goals.SettingsFragment;
import app.goals.TutorialFragment;

import analytics.Analytics2;
import base.BaseFragment;
import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.Activities_anger_log.Act_anger_log;
import gov.va.mobilehealth.ncptsd.aims.Activities_settings.Act_show_insert_pin;
import gov.va.mobilehealth.ncptsd.aims.Activities_tools.Act_tools_list;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;

import services.BackgroundService;

public class Act_home extends SessionLockActivity implements View.OnClickListener 
{
    /**
     * Content file and heading that the help item passes to Act_content. Only sections 3, 4 and 5
     * write them, and only once the menu exists, so other sections keep the last values written.
     */
    private String helpFile = null;
    private String helpTitle = null;
    /**
     * Index of the shown section, as mapped in onClick: 0 home, 1 is-app-for-me, 2 tutorial, 3
     * goals, 4 triggers, 5 warning signs, 6 resources, 7 settings, 8 about. It starts at 0, so the
     * first showSection in onCreate opens home.
     */
    private int currentSection = 0;
    /**
     * Becomes true once bindService succeeds in onStart, so onStop unbinds even before
     * onServiceConnected arrives. It is cleared on unbind and on disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set from the binder in onServiceConnected and never reset to null, so finish checks
     * serviceBound as well before using it.
     */
    private BackgroundService boundService;
    /**
     * Filled by onCreateOptionsMenu. showSection checks helpMenuItem for null because onCreate
     * shows the first section before the menu is built, and it treats the other two as set
     * whenever helpMenuItem is.
     */
    private MenuItem helpMenuItem, editMenuItem, remindersMenuItem;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private LinearLayout drawerPanel;
    private Toolbar toolbar;
    private LinearLayout mainLayout;
    private FrameLayout container;
    /**
     * Drawer labels, one per section. Each is a click target routed to onClick, and each gets the
     * accent background and a "selected" description while its section is shown.
     */
    private TextView homeText, appForMeText, tutorialText, goalsText, triggersText, warningSignsText, resourcesText, settingsText, aboutText;

    /**
     * Reads the "notif_action" extra of the launching intent. OPEN_ANGER_LOG opens the anger log
     * with start_new set to true, and any other non-null value opens the tools list. A missing
     * bundle or key does nothing. It is called from onCreate when no PIN is stored, and from
     * onActivityResult after the PIN screen returns.
     */
    public void handleNotificationAction() 
    {
        if (this.getIntent().getExtras() != null) 
        {
            String notifAction = this.getIntent().getExtras().getString("notif_action");
            if (notifAction != null) 
            {
                // equals is called on the extra itself, so the null check above keeps a missing
                // key from throwing.
                if (notifAction.equals(Constants.OPEN_ANGER_LOG)) 
                {
                    Intent intent = new Intent(getApplicationContext(), Act_anger_log.class);
                    intent.putExtra("start_new", true);
                    this.startActivity(intent);
                } 
                else 
                {
                    this.startActivity(new Intent(getApplicationContext(), Act_tools_list.class));
                }
            }
        }
    }

    /**
     * Moves focus to the toolbar after a delay, using the same PlanCatalog helper that the drawer
     * listener uses when the drawer closes.
     */
    public void hideToolbarKeyboard() 
    {
        PlanCatalog.focusViewDelayed(toolbar);
    }

    /**
     * Changes only the index. The screen stays as it is until showSection is called, so a caller
     * that wants the new section shown must call both, in that order.
     */
    public void setCurrentSection(int section) 
    {
        currentSection = section;
    }

    /**
     * Rebuilds the screen for currentSection. Each case creates a new fragment and replaces the
     * container's contents, tagging the fragment with the section's name string. It then sets the
     * heading and toolbar title, highlights that section's label and sets the menu visibility.
     * With restore true, the fragment is marked restored and gets a null title; otherwise it gets
     * the activity's current title.
     */
    public void showSection(boolean restore) 
    {
        // Clears every label's highlight and "selected" description first, so only the label set
        // in the case below ends up highlighted. A value outside 0 to 8 matches no case: all
        // labels stay plain, the container is left unchanged, and only the accessibility event is
        // sent.
        resetDrawerLabels();
        switch (currentSection) 
        {
            case 0:
                BaseFragment fragment = new HomeFragment();
                if (restore) 
                {
                    fragment.setRestored(true);
                    fragment.setTitle(null);
                } 
                else 
                {
                    fragment.setTitle(this.getTitle().toString());
                }
                // replace removes the fragment already in the container, so one section fragment
                // is shown at a time. commitAllowingStateLoss lets the swap proceed even after
                // state has been saved, for example when back is pressed late in the lifecycle.
                getSupportFragmentManager().beginTransaction().replace(this.container.getId(), fragment, this.getString(R.string.home)).commitAllowingStateLoss();
                PlanCatalog.setTitleWithHeading(this, this.getString(R.string.home));
                this.toolbar.setTitle(this.getString(R.string.home));
                // Accent colour marks the chosen label. The next resetDrawerLabels call puts the
                // transparent-accent drawable back.
                AppUtils.setBackgroundKeepPadding(homeText, R.color.colorAccent);
                // The description joins two strings with a space, for example the home text
                // followed by the "selected" text, so screen readers announce which entry is
                // current.
                AppUtils.setButtonDescription(this.getApplicationContext(), homeText, this.getString(R.string.home) + " " +
                        this.getString(R.string.selected));
                // Home is the only section that shows the reminders item, which opens
                // Act_reminders from onOptionsItemSelected.
                if (helpMenuItem != null) 
                {
                    helpMenuItem.setVisible(false);
                    remindersMenuItem.setVisible(true);
                    editMenuItem.setVisible(false);
                }
                break;

            // Is-app-for-me section. Like tutorial, resources, settings and about, it hides all
            // three menu items.
            case 1:
                BaseFragment fragment1 = new AppForMeIntroFragment();
                if (restore)
                {
                    fragment1.setRestored(true);
                    fragment1.setTitle(null);
                } 
                else 
                {
                    fragment1.setTitle(this.getTitle().toString());
                }
                this.getSupportFragmentManager().beginTransaction().replace(this.container.getId(), fragment1, this.getString(R.string.is_app_for_me)).commitAllowingStateLoss();
                PlanCatalog.setTitleWithHeading(this, this.getString(R.string.is_app_for_me));
                this.toolbar.setTitle(this.getString(R.string.is_app_for_me));
                AppUtils.setBackgroundKeepPadding(appForMeText, R.color.colorAccent);
                AppUtils.setButtonDescription(this.getApplicationContext(), appForMeText, this.getString(R.string.is_app_for_me) + " " +
                        this.getString(R.string.selected));
                if (helpMenuItem != null) 
                {
                    helpMenuItem.setVisible(false);
                    remindersMenuItem.setVisible(false);
                    editMenuItem.setVisible(false);
                }
                break;

            // Tutorial section, built the same way as the others, with its own label highlighted.
            case 2:
                BaseFragment fragment2 = new TutorialFragment();
                if (restore) 
                {
                    fragment2.setRestored(true);
                    fragment2.setTitle(null);
                } 
                else 
                {
                    fragment2.setTitle(this.getTitle().toString());
                }
                this.getSupportFragmentManager().beginTransaction().replace(this.container.getId(), fragment2, this.getString(R.string.tutorial)).commitAllowingStateLoss();
                PlanCatalog.setTitleWithHeading(this, this.getString(R.string.tutorial));
                this.toolbar.setTitle(this.getString(R.string.tutorial));
                AppUtils.setBackgroundKeepPadding(tutorialText, R.color.colorAccent);
                AppUtils.setButtonDescription(this.getApplicationContext(), tutorialText, this.getString(R.string.tutorial) + " " +
                        this.getString(R.string.selected));
                if (helpMenuItem != null) 
                {
                    helpMenuItem.setVisible(false);
                    remindersMenuItem.setVisible(false);
                    editMenuItem.setVisible(false);
                }
                break;

            // Goals section, one of the two sections that show the help item.
            case 3:
                BaseFragment fragment3 = new GoalsFragment();
                if (restore) 
                {
                    fragment3.setRestored(true);
                    fragment3.setTitle(null);
                } 
                else 
                {
                    fragment3.setTitle(this.getTitle().toString());
                }
                this.getSupportFragmentManager().beginTransaction().replace(this.container.getId(), fragment3, this.getString(R.string.my_goals)).commitAllowingStateLoss();
                PlanCatalog.setTitleWithHeading(this, this.getString(R.string.my_goals));
                this.toolbar.setTitle(this.getString(R.string.my_goals));
                AppUtils.setBackgroundKeepPadding(goalsText, R.color.colorAccent);
                AppUtils.setButtonDescription(this.getApplicationContext(), goalsText, this.getString(R.string.my_goals) + " "
                        + this.getString(R.string.selected));
                // The help target is written here, so tapping help while goals is shown opens the
                // goals help file under the goals help heading.
                if (helpMenuItem != null) 
                {
                    helpMenuItem.setVisible(true);
                    remindersMenuItem.setVisible(false);
                    editMenuItem.setVisible(false);
                    helpFile = Constants.GOALS_HELP_FILE;
                    helpTitle = this.getString(R.string.my_goals_help);
                }
                break;

            case 4:
                BaseFragment fragment4 = new MyTriggersFragment();
                if (restore) 
                {
                    fragment4.setRestored(true);
                    fragment4.setTitle(null);
                } 
                else 
                {
                    fragment4.setTitle(this.getTitle().toString());
                }
                this.getSupportFragmentManager().beginTransaction().replace(this.container.getId(), fragment4, this.getString(R.string.my_triggers)).commitAllowingStateLoss();
                PlanCatalog.setTitleWithHeading(this, this.getString(R.string.my_triggers));
                this.toolbar.setTitle(this.getString(R.string.my_triggers));
                AppUtils.setBackgroundKeepPadding(triggersText, R.color.colorAccent);
                AppUtils.setButtonDescription(this.getApplicationContext(), triggersText, this.getString(R.string.my_triggers) + " "
                        + this.getString(R.string.selected));
                // Triggers hides help and shows the edit item, which opens Act_edit_triggers.
                // helpFile and helpTitle are still overwritten here even though help stays hidden.
                if (helpMenuItem != null) 
                {
                    helpMenuItem.setVisible(false);
                    remindersMenuItem.setVisible(false);
                    editMenuItem.setVisible(true);
                    helpFile = Constants.TRIGGERS_HELP_FILE;
                    helpTitle = this.getString(R.string.my_triggers_instructions);
                }
                break;

            case 5:
                BaseFragment fragment5 = new MyWarningSignsFragment();
                if (restore) 
                {
                    fragment5.setRestored(true);
                    fragment5.setTitle(null);
                } 
                else 
                {
                    fragment5.setTitle(this.getTitle().toString());
                }
                this.getSupportFragmentManager().beginTransaction().replace(this.container.getId(), fragment5, this.getString(R.string.my_warning_signs))
                        .commitAllowingStateLoss();
                PlanCatalog.setTitleWithHeading(this, this.getString(R.string.my_warning_signs));
                this.toolbar.setTitle(this.getString(R.string.my_warning_signs));
                AppUtils.setBackgroundKeepPadding(warningSignsText, R.color.colorAccent);
                AppUtils.setButtonDescription(this.getApplicationContext(), warningSignsText, this.getString(R.string.my_warning_signs)
                        + " " + this.getString(R.string.selected));
                // Warning signs shows help, as goals does, and points it at the warning-signs help
                // file and heading.
                if (helpMenuItem != null) 
                {
                    helpMenuItem.setVisible(true);
                    remindersMenuItem.setVisible(false);
                    editMenuItem.setVisible(false);
                    helpFile = Constants.WARNING_SIGNS_HELP_FILE;
                    helpTitle = this.getString(R.string.my_ws_help);
                }
                break;

            // Resources section. No menu items are shown.
            case 6:
                BaseFragment fragment6 = new ResourcesFragment();
                if (restore) 
                {
                    fragment6.setRestored(true);
                    fragment6.setTitle(null);
                } 
                else
                {
                    fragment6.setTitle(this.getTitle().toString());
                }

                this.getSupportFragmentManager().beginTransaction().replace(this.container.getId(), fragment6, this.getString(R.string.resources)).commitAllowingStateLoss();
                PlanCatalog.setTitleWithHeading(this, this.getString(R.string.resources));
                this.toolbar.setTitle(this.getString(R.string.resources));
                AppUtils.setBackgroundKeepPadding(resourcesText, R.color.colorAccent);
                AppUtils.setButtonDescription(this.getApplicationContext(), resourcesText, this.getString(R.string.resources) + " " +
                        this.getString(R.string.selected));
                if (helpMenuItem != null) 
                {
                    helpMenuItem.setVisible(false);
                    remindersMenuItem.setVisible(false);
                    editMenuItem.setVisible(false);
                }
                break;

            // Settings section. No menu items are shown.
            case 7:
                BaseFragment fragment7 = new SettingsFragment();
                if (restore) 
                {
                    fragment7.setRestored(true);
                    fragment7.setTitle(null);
                } 
                else
                {
                    fragment7.setTitle(this.getTitle().toString());
                }
                this.getSupportFragmentManager().beginTransaction().replace(this.container.getId(), fragment7, this.getString(R.string.settings)).commitAllowingStateLoss();
                PlanCatalog.setTitleWithHeading(this, this.getString(R.string.settings));
                this.toolbar.setTitle(this.getString(R.string.settings));
                AppUtils.setBackgroundKeepPadding(settingsText, R.color.colorAccent);
                AppUtils.setButtonDescription(this.getApplicationContext(), settingsText, this.getString(R.string.settings) + " "
                        + this.getString(R.string.selected));
                if (helpMenuItem != null) 
                {
                    helpMenuItem.setVisible(false);
                    remindersMenuItem.setVisible(false);
                    editMenuItem.setVisible(false);
                }
                break;

            // About section. No menu items are shown.
            case 8:
                BaseFragment fragment8 = new AboutFragment();
                if (restore) 
                {
                    fragment8.setRestored(true);
                    fragment8.setTitle(null);
                } 
                else
                {
                    fragment8.setTitle(this.getTitle().toString());
                }
                this.getSupportFragmentManager().beginTransaction().replace(this.container.getId(), fragment8, this.getString(R.string.about)).commitAllowingStateLoss();
                PlanCatalog.setTitleWithHeading(this, this.getString(R.string.about));
                this.toolbar.setTitle(this.getString(R.string.about));
                AppUtils.setBackgroundKeepPadding(aboutText, R.color.colorAccent);
                AppUtils.setButtonDescription(this.getApplicationContext(), aboutText, this.getString(R.string.about) + " " +
                        this.getString(R.string.selected));
                if (helpMenuItem != null) 
                {
                    helpMenuItem.setVisible(false);
                    remindersMenuItem.setVisible(false);
                    editMenuItem.setVisible(false);
                }
                break;
        }
        // Announce the window state change to accessibility services
        this.getWindow().getDecorView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    }

    /**
     * Stops the background service only when a connection has delivered the service and the
     * binding flag is still set. If the service has not connected yet, or was disconnected, this
     * call leaves it running.
     */
    public void finish() 
    {
        if (boundService != null && serviceBound) 
        {
            // The service was started with startService in onStart, so unbinding alone does not
            // end it; stopSelf ends the started state.
            boundService.stopSelf();
        }
        super.finish();
    }

    /**
     * 34 is the request code onCreate uses for the PIN screen, so the pending notification action
     * runs once that screen returns, whatever its result code.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        if (requestCode == 34) 
        {
            handleNotificationAction();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back first closes an open drawer. From any section other than home it returns to home, not
     * restored. Only from home does it leave through the default handling.
     */
    public void onBackPressed() 
    {
        if (drawerLayout.isDrawerOpen(drawerPanel)) 
        {
            drawerLayout.closeDrawer(drawerPanel);
        } 
        else if (currentSection == 0) 
        {
            super.onBackPressed();
        } 
        else 
        {
            currentSection = 0;
            showSection(false);
        }
    }

    /**
     * Maps each label's view id to its section index. Tapping the label of the section already
     * shown does not rebuild it. An id not listed changes nothing, but the drawer is still closed
     * below.
     */
    public void onClick(View v) 
    {
        switch (v.getId()) 
        {
            case R.id.home_drawer_txt_about:
                if (currentSection != 8) 
                {
                    currentSection = 8;
                    showSection(false);
                }
                break;
            case R.id.home_drawer_txt_app_for_me:
                if (currentSection != 1) 
                {
                    currentSection = 1;
                    showSection(false);
                }
                break;
            case R.id.home_drawer_txt_home:
                if (currentSection != 0) 
                {
                    currentSection = 0;
                    showSection(false);
                }
                break;
            case R.id.home_drawer_txt_my_goals:
                if (currentSection != 3) 
                {
                    currentSection = 3;
                    showSection(false);
                }
                break;
            case R.id.home_drawer_txt_my_triggers:
                if (currentSection != 4)
                {
                    currentSection = 4;
                    showSection(false);
                }
                break;
            case R.id.home_drawer_txt_my_warning_signs:
                if (currentSection != 5) 
                {
                    currentSection = 5;
                    showSection(false);
                }
                break;
            case R.id.home_drawer_txt_resources:
                if (currentSection != 6) 
                {
                    currentSection = 6;
                    showSection(false);
                }
                break;
            case R.id.home_drawer_txt_settings:
                if (currentSection != 7) 
                {
                    currentSection = 7;
                    showSection(false);
                }
                break;
            case R.id.home_drawer_txt_tutorial:
                if (currentSection != 2) 
                {
                    currentSection = 2;
                    showSection(false);
                }
                break;
        }
        // Runs after every click, including one on the section already shown, so any drawer tap
        // closes the panel.
        if (drawerLayout.isDrawerOpen(drawerPanel))
        {
            drawerLayout.closeDrawer(drawerPanel);
        }
    }

    /**
     * Passes the change on to the drawer toggle so its toolbar icon matches the new configuration.
     */
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        this.drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Looks up the views, wires all nine labels to onClick, attaches the drawer toggle and
     * listener, then shows the first section as restored. If a PIN is stored, the PIN screen
     * starts with request code 34 and the method returns before the notification action, which
     * onActivityResult runs later.
     */
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_home);
        drawerLayout = (DrawerLayout) findViewById(R.id.home_drawer_layout);
        drawerPanel = (LinearLayout) findViewById(R.id.home_layout_drawer);
        toolbar = (Toolbar) findViewById(R.id.home_toolbar);
        mainLayout = (LinearLayout) findViewById(R.id.home_layout);
        container = (FrameLayout) findViewById(R.id.home_container);

        homeText = (TextView) findViewById(R.id.home_drawer_txt_home);
        appForMeText = (TextView) findViewById(R.id.home_drawer_txt_app_for_me);
        tutorialText = (TextView) findViewById(R.id.home_drawer_txt_tutorial);
        goalsText = (TextView) findViewById(R.id.home_drawer_txt_my_goals);
        triggersText = (TextView) findViewById(R.id.home_drawer_txt_my_triggers);
        warningSignsText = (TextView) findViewById(R.id.home_drawer_txt_my_warning_signs);
        resourcesText = (TextView) findViewById(R.id.home_drawer_txt_resources);
        settingsText = (TextView) findViewById(R.id.home_drawer_txt_settings);
        aboutText = (TextView) findViewById(R.id.home_drawer_txt_about);

        homeText.setOnClickListener(this);
        appForMeText.setOnClickListener(this);
        tutorialText.setOnClickListener(this);
        goalsText.setOnClickListener(this);
        triggersText.setOnClickListener(this);
        warningSignsText.setOnClickListener(this);
        resourcesText.setOnClickListener(this);
        settingsText.setOnClickListener(this);
        aboutText.setOnClickListener(this);

        // Links the drawer to the toolbar's navigation icon, with two strings for the closed and
        // open states. Its two overrides only call through to the superclass.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.menu_closed, R.string.menu_opened) 
        {
            public void onDrawerOpened(View view) 
            {
                super.onDrawerOpened(view);
            }

            public void onDrawerClosed(View drawerView) 
            {
                super.onDrawerClosed(drawerView);
            }
        };

        // The third callback moves focus into the drawer panel and changes the main layout's
        // accessibility importance. The fourth returns focus to the toolbar and restores the
        // importance. Each one logs the matching menu announcement. Focus is moved with a delay
        // through PlanCatalog.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() 
        {
            // Left empty; the listener reacts only to the drawer opening and closing.
            public void onDrawerStateChanged(int newState) 
            {
            }

            public void onDrawerSlide(View drawerView, float slideOffset) 
            {
            }

            public void onDrawerOpened(View drawerView) 
            {
                PlanCatalog.focusViewDelayed(drawerPanel);
                mainLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                Analytics2.logAnnouncement(getString(R.string.lateral_menu_opened));
            }

            public void onDrawerClosed(View drawerView) 
            {
                PlanCatalog.focusViewDelayed(toolbar);
                mainLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                Analytics2.logAnnouncement(getString(R.string.lateral_menu_closed));
            }
        });

        // The toolbar becomes the action bar, which hosts the menu inflated in
        // onCreateOptionsMenu.
        setSupportActionBar(toolbar);
        // currentSection is still 0 here, so this shows home marked as restored, with a null
        // fragment title.
        showSection(true);
        // With a PIN set, the notification action waits for the PIN screen so it cannot open other
        // screens before the PIN is entered.
        if (PlanCatalog.hasPin(getApplicationContext())) 
        {
            startActivityForResult(new Intent(getApplicationContext(), Act_show_insert_pin.class), 34);
            return;
        }
        handleNotificationAction();
    }

    /**
     * Keeps the three items so showSection can set their visibility and onOptionsItemSelected can
     * compare ids. The first showSection runs before this, so its visibility choices apply only
     * from the next call.
     */
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.menu_act_home, menu);
        helpMenuItem = menu.findItem(R.id.action_home_help);
        remindersMenuItem = menu.findItem(R.id.action_home_reminders);
        editMenuItem = menu.findItem(R.id.action_home_edit);
        return true;
    }

    /**
     * Unbinds only if onStop has not already done so. Clearing the flag keeps a later call from
     * unbinding twice, which Android rejects with an exception.
     */
    protected void onDestroy() 
    {
        if (serviceBound) 
        {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onDestroy();
    }

    /**
     * Compares the tapped id with the three stored items in order. Help opens Act_content with the
     * stored title and file, edit opens trigger editing, and reminders opens Act_reminders; each
     * one logs its action first. Any other item goes to the drawer toggle, which returns true for
     * the navigation icon. The three menu items still fall through to the superclass call.
     */
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        Intent i;
        if (item.getItemId() == helpMenuItem.getItemId()) 
        {
            Analytics2.logMenuAction(getString(R.string.help));
            i = new Intent(getApplicationContext(), Act_content.class);
            i.putExtra("title", helpTitle);
            i.putExtra("file", helpFile);
            startActivity(i);
        } 
        else if (item.getItemId() == editMenuItem.getItemId()) 
        {
            Analytics2.logMenuAction(getString(R.string.new_trigger));
            startActivity(new Intent(getApplicationContext(), Act_edit_triggers.class));
        } 
        else if (item.getItemId() == remindersMenuItem.getItemId()) 
        {
            Analytics2.logMenuAction(getString(R.string.reminders));
            startActivity(new Intent(getApplicationContext(), Act_reminders.class));
        } 
        else if (drawerToggle.onOptionsItemSelected(item)) 
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Running syncState after the activity is restored makes the toggle icon match whether the
     * drawer is open.
     */
    protected void onPostCreate(Bundle savedInstanceState) 
    {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * If the drawer was left open, focus goes back into it when the activity resumes.
     */
    protected void onResume() 
    {
        if (drawerLayout.isDrawerOpen(drawerPanel)) 
        {
            PlanCatalog.focusViewDelayed(drawerPanel);
        }
        super.onResume();
    }

    /**
     * startService keeps the service alive beyond this binding, and bindService with
     * BIND_AUTO_CREATE connects to it. The returned flag records whether a bind took place, so
     * onStop and onDestroy know whether to unbind.
     */
    protected void onStart() 
    {
        super.onStart();
        Intent intent = new Intent(this, BackgroundService.class);
        startService(intent);
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Drops the binding each time the activity leaves the screen, and onStart binds again on
     * return. The started service keeps running in between.
     */
    protected void onStop() 
    {
        super.onStop();
        if (serviceBound) 
        {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Returns all nine labels to their plain description and transparent-accent background,
     * undoing the highlight showSection applies. It must run before the new section's label is
     * highlighted.
     */
    public void resetDrawerLabels() 
    {
        AppUtils.setButtonDescription(getApplicationContext(), homeText, getString(R.string.home));
        AppUtils.setButtonDescription(getApplicationContext(), appForMeText, getString(R.string.is_app_for_me));
        AppUtils.setButtonDescription(getApplicationContext(), tutorialText, getString(R.string.tutorial));
        AppUtils.setButtonDescription(getApplicationContext(), goalsText, getString(R.string.my_goals));
        AppUtils.setButtonDescription(getApplicationContext(), triggersText, getString(R.string.my_triggers));
        AppUtils.setButtonDescription(getApplicationContext(), warningSignsText, getString(R.string.my_warning_signs));
        AppUtils.setButtonDescription(getApplicationContext(), resourcesText, getString(R.string.resources));
        AppUtils.setButtonDescription(getApplicationContext(), settingsText, getString(R.string.settings));
        AppUtils.setButtonDescription(getApplicationContext(), aboutText, getString(R.string.about));
        AppUtils.setBackgroundKeepPadding(homeText, R.drawable.custom_bg_tr_accent);
        AppUtils.setBackgroundKeepPadding(appForMeText, R.drawable.custom_bg_tr_accent);
        AppUtils.setBackgroundKeepPadding(tutorialText, R.drawable.custom_bg_tr_accent);
        AppUtils.setBackgroundKeepPadding(goalsText, R.drawable.custom_bg_tr_accent);
        AppUtils.setBackgroundKeepPadding(triggersText, R.drawable.custom_bg_tr_accent);
        AppUtils.setBackgroundKeepPadding(warningSignsText, R.drawable.custom_bg_tr_accent);
        AppUtils.setBackgroundKeepPadding(resourcesText, R.drawable.custom_bg_tr_accent);
        AppUtils.setBackgroundKeepPadding(settingsText, R.drawable.custom_bg_tr_accent);
        AppUtils.setBackgroundKeepPadding(aboutText, R.drawable.custom_bg_tr_accent);
    }

    /**
     * Receives the service through its LocalBinder and tracks whether the connection is live.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() 
    {
        public void onServiceConnected(ComponentName name, IBinder binder) 
        {
            // The cast gives direct access to the service object, which finish uses to stop it.
            boundService = ((BackgroundService.LocalBinder) binder).getService();
            serviceBound = true;
        }

        public void onServiceDisconnected(ComponentName name) 
        {
            // Only the flag is cleared, and boundService keeps its last value. With the flag
            // false, neither onStop nor onDestroy will unbind, and finish will not stop the
            // service.
            serviceBound = false;
        }
    };
}
