/*
 * Lets the user sort anger triggers into three sections (my triggers, from the anger log, and
 * examples). Each section is an ArrayList<Task> kept sorted and in step with a LinearLayout of
 * inflated item views. loadTriggers fills the lists from default content and from the
 * AnswerStore's saved triggers and flags. Tapping an item runs moveTrigger, which first updates
 * the store flags and then moves both the list entry and its view into the target section, found
 * by name. A name typed into the edit text is saved to the store and appended to My triggers, and
 * finish logs one analytics event if that happened.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.model.Task;

import gov.va.mobilehealth.ncptsd.aims.CC.AnalyticsEvents;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.ContentJsonLoader;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.R;

import analytics.Analytics2;

import base.ToolBaseActivity;

import java.util.ArrayList;
import java.util.Collections;

public class Act_edit_triggers extends ToolBaseActivity {

    /**
     * Set only when a typed trigger is saved; finish reads it to log a single creation event
     * however many were added.
     */
    private boolean triggerAdded = false;
    private Toolbar toolbar;
    private EditText triggerEditText;
    private LinearLayout myTriggersLayout;
    private LinearLayout angerLogLayout;
    private LinearLayout exampleTriggersLayout;
    /**
     * Each list is sorted and mirrors its layout's children one to one, because views are inserted
     * at the trigger's list index; an empty section's layout holds only the placeholder item
     * instead.
     */
    private ArrayList<Task> angerLogTriggers;
    private ArrayList<Task> myTriggers;
    private ArrayList<Task> exampleTriggers;
    /**
     * Persistent flags keyed by trigger priority (in My triggers, used in the anger log), plus the
     * user-created triggers.
     */
    private AnswerStore triggerStore;

    private boolean handleEditorAction(TextView view, int actionId, KeyEvent event) {
        // Accepts the search or done IME action, or a hardware Enter key-down; the event is
        // consumed even when the text is empty, and then nothing is saved.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            if (view.getText().length() != 0) {
                Task newTrigger = new Task(view.getText().toString());
                triggerStore.addTrigger(newTrigger);
                // The trigger is read back from the store after adding, and the priority of that
                // stored copy is what gets flagged as a My trigger and shown.
                newTrigger = triggerStore.getLastTrigger();
                triggerStore.addMyTrigger(newTrigger.getPriority());
                AppUtils.hideKeyboardFromEditText(this, triggerEditText);
                triggerEditText.setText("");
                addMyTriggerView(newTrigger);
                triggerAdded = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the first child whose item_trigger_txt_text equals the name, or -1. A child without
     * that TextView throws on the cast or the null lookup, and the throw is swallowed, so that
     * child is skipped. Passing "" finds the placeholder.
     */
    private int indexOfTriggerView(LinearLayout triggerLayout, String triggerName) {
        for (int i = 0; i < triggerLayout.getChildCount(); ++i) {
            View childView = triggerLayout.getChildAt(i);
            try {
                TextView nameTextView = (TextView) childView.findViewById(R.id.item_trigger_txt_text);
                if (nameTextView.getText().equals(triggerName)) {
                    return i;
                }
            } catch (Throwable e) {
            }
        }
        return -1;
    }

    /**
     * Matches on name only, so with duplicate names the earliest entry wins.
     */
    private int indexOfTrigger(ArrayList<Task> triggerList, String triggerName) {
        for (int i = 0; i < triggerList.size(); ++i) {
            if (triggerList.get(i).getName().equals(triggerName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The list entry and the view are looked up by name independently, each in the order my, anger
     * log, examples. If either is not found, nothing is removed and null is returned.
     */
    private View detachTriggerView(Task trigger) {
        Pair<ArrayList<Task>, Integer> triggerListLocation = findTriggerListLocation(trigger);
        if (triggerListLocation != null) {
            ArrayList<Task> fromList = triggerListLocation.first;
            int listIndex = triggerListLocation.second;

            Pair<LinearLayout, Integer> triggerViewLocation = findTriggerViewLocation(trigger);
            if (triggerViewLocation != null) {
                LinearLayout fromLayout = triggerViewLocation.first;
                int layoutIndex = triggerViewLocation.second;

                View triggerView = fromLayout.getChildAt(layoutIndex);
                fromList.remove(listIndex);
                fromLayout.removeViewAt(layoutIndex);
                // An emptied anger-log or example section gets its placeholder back; My triggers
                // is left empty.
                if (fromLayout != myTriggersLayout) {
                    ensurePlaceholder(fromLayout);
                }
                return triggerView;
            }
        }
        return null;
    }

    private Pair<LinearLayout, Integer> findTriggerViewLocation(Task trigger) {
        int index = indexOfTriggerView(myTriggersLayout, trigger.getName());
        if (index >= 0) {
            return new Pair<>(myTriggersLayout, index);
        }
        index = indexOfTriggerView(angerLogLayout, trigger.getName());
        if (index >= 0) {
            return new Pair<>(angerLogLayout, index);
        }
        index = indexOfTriggerView(exampleTriggersLayout, trigger.getName());
        if (index >= 0) {
            return new Pair<>(exampleTriggersLayout, index);
        }
        return null;
    }

    private Pair<ArrayList<Task>, Integer> findTriggerListLocation(Task trigger) {
        int index = indexOfTrigger(myTriggers, trigger.getName());
        if (index >= 0) {
            return new Pair<>(myTriggers, index);
        }
        index = indexOfTrigger(angerLogTriggers, trigger.getName());
        if (index >= 0) {
            return new Pair<>(angerLogTriggers, index);
        }
        index = indexOfTrigger(exampleTriggers, trigger.getName());
        if (index >= 0) {
            return new Pair<>(exampleTriggers, index);
        }
        return null;
    }

    private void onAddedTriggerClick(Task task, View item) {
        moveTrigger(task);
    }

    private void onTriggerClick(Task task, View item) {
        moveTrigger(task);
    }

    /**
     * Positive-button callback of the delete dialog: clears the My flag and the stored trigger for
     * this priority, then drops its list entry and view.
     */
    private void removeTrigger(Task trigger, DialogInterface dialog, int which) {
        triggerStore.deleteMyTrigger(trigger.getPriority());
        triggerStore.deleteTrigger(trigger.getPriority());
        View detachedView = detachTriggerView(trigger);
        if (detachedView != null) {
            detachedView.announceForAccessibility(getString(R.string.trigger_removed_template, trigger.getName()));
        }
    }

    /**
     * Appends the trigger, re-sorts, and inserts the view at its new list index. For example,
     * adding B to [A, C] gives [A, B, C], so the view goes in at index 1. The placeholder is
     * removed afterwards because the insert only shifts it.
     */
    private View moveTriggerView(ArrayList<Task> toList, LinearLayout toLayout, Task trigger) {
        View triggerView = detachTriggerView(trigger);
        toList.add(trigger);
        Collections.sort(toList);
        toLayout.addView(triggerView, indexOfTrigger(toList, trigger.getName()));
        removePlaceholder(toLayout);
        PlanCatalog.focusViewDelayed(triggerView);
        return triggerView;
    }

    // Empty, non-interactive item shown while a section has no triggers
    private void addPlaceholderView(LinearLayout layout) {
        // Inflated with no parent, then added to the layout as the last child.
        View item = getLayoutInflater().inflate(R.layout.item_trigger, null);
        LinearLayout buttonView = (LinearLayout) item.findViewById(R.id.item_trigger_layout);
        TextView infoTitle = (TextView) buttonView.findViewById(R.id.item_trigger_txt_text);
        buttonView.setBackgroundResource(R.color.light_blue_grey);
        buttonView.setClickable(false);
        buttonView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        buttonView.setFocusable(false);
        // The empty text is the marker that removePlaceholder and indexOfTriggerView("") look for.
        infoTitle.setText("");
        layout.addView(item);
    }

    private void ensurePlaceholder(LinearLayout layout) {
        if (layout.getChildCount() == 0) {
            addPlaceholderView(layout);
        }
    }

    private void removePlaceholder(LinearLayout layout) {
        // Only the first child with empty text is removed.
        int index = indexOfTriggerView(layout, "");
        if (index >= 0) {
            layout.removeViewAt(index);
        }
    }

    /**
     * Store flags change before the view moves. A trigger in My triggers goes to the anger-log
     * section once used. A built-in one, with priority below ID_OFFSET, goes back to
     * examples. An unused user trigger has no section to return to, so it can only be deleted
     * after confirmation. Any trigger outside My triggers is flagged and moved into it.
     */
    private void moveTrigger(Task trigger) {
        if (triggerStore.hasMyTrigger(trigger.getPriority())) {
            if (triggerStore.hasUsedTrigger(trigger.getPriority())) {
                triggerStore.deleteMyTrigger(trigger.getPriority());

                View detachedView = moveTriggerView(angerLogTriggers, angerLogLayout, trigger);
                if (detachedView != null) {
                    detachedView.announceForAccessibility(getString(R.string.trigger_moved_template, trigger.getName(), getString(R.string.triggers_from_my_anger_log)));
                }
            } else if (trigger.getPriority() < Constants.ID_OFFSET) {
                triggerStore.deleteMyTrigger(trigger.getPriority());

                View detachedView = moveTriggerView(exampleTriggers, exampleTriggersLayout, trigger);
                if (detachedView != null) {
                    detachedView.announceForAccessibility(getString(R.string.trigger_moved_template, trigger.getName(), getString(R.string.example_triggers)));
                }
            } else {
                // Nothing changes unless the user picks the remove button; cancel just dismisses
                // the dialog.
                AppUtils.createDialogBuilderWithTitle(this, getString(R.string.warning), getString(R.string.remove_trigger_warning)).setPositiveButton(R.string.remove_trigger, (dialog, which) -> removeTrigger(trigger, dialog, which)).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss()).create().show();
            }
        } else {
            // The trigger is not in My triggers, so it is flagged before its view moves into that
            // section.
            triggerStore.addMyTrigger(trigger.getPriority());

            View detachedView = moveTriggerView(myTriggers, myTriggersLayout, trigger);
            if (detachedView != null) {
                detachedView.announceForAccessibility(getString(R.string.trigger_moved_template, trigger.getName(), getString(R.string.my_triggers)));
            }
        }
    }

    private void addMyTriggerView(Task trigger) {
        // Before the first My trigger, every child of the section is cleared, whatever it holds,
        // so the new item is the only child.
        if (myTriggers.size() == 0) {
            myTriggersLayout.removeAllViews();
        }

        View item = getLayoutInflater().inflate(R.layout.item_trigger, null);
        TextView infoTitle = (TextView) item.findViewById(R.id.item_trigger_txt_text);
        LinearLayout buttonView = (LinearLayout) item.findViewById(R.id.item_trigger_layout);
        infoTitle.setText(trigger.getName());
        AppUtils.setButtonDescription(getApplicationContext(), buttonView, trigger.getName());
        // Items created here route taps through onAddedTriggerClick, which behaves the same as
        // onTriggerClick.
        buttonView.setOnClickListener(v -> onAddedTriggerClick(trigger, v));

        myTriggers.add(trigger);
        Collections.sort(myTriggers);
        // Position after sorting gives the view index, keeping the layout in list order.
        int index = myTriggers.indexOf(trigger);
        myTriggersLayout.addView(item, index);
        myTriggersLayout.announceForAccessibility(getString(R.string.added_new_my_trigger));
        PlanCatalog.focusViewDelayed(buttonView);
    }

    /**
     * Builds the three lists from scratch, so calling it again discards the current lists and
     * rebuilds every section from the loaded data.
     */
    public void loadTriggers() {
        ArrayList<Task> questions = ContentJsonLoader.loadDefaultTriggers(this, triggerStore);
        exampleTriggers = new ArrayList<>();
        angerLogTriggers = new ArrayList<>();
        myTriggers = new ArrayList<>();

        // Default triggers go by flag: enabled goes to My triggers, otherwise visible goes to the
        // anger log, otherwise to examples.
        for (int i = 0; i < questions.size(); i++) {
            if (questions.get(i).isEnabled()) {
                myTriggers.add(questions.get(i));
            } else if (questions.get(i).isVisible()) {
                angerLogTriggers.add(questions.get(i));
            } else {
                exampleTriggers.add(questions.get(i));
            }
        }

        ArrayList<Task> triggers = triggerStore.getTriggers();
        // Saved user triggers go to My triggers if flagged, otherwise to the anger log if used.
        // Any other one is flagged as My here, so every saved trigger lands in a section.
        for (int i = 0; i < triggers.size(); ++i) {
            if (triggerStore.hasMyTrigger(triggers.get(i).getPriority())) {
                myTriggers.add(triggers.get(i));
            } else if (triggerStore.hasUsedTrigger(triggers.get(i).getPriority())) {
                angerLogTriggers.add(triggers.get(i));
            } else {
                triggerStore.addMyTrigger(triggers.get(i).getPriority());
                myTriggers.add(triggers.get(i));
            }
        }

        // With no My triggers, that layout is not repopulated, so it keeps whatever it was
        // inflated with and gets no placeholder.
        if (!myTriggers.isEmpty()) {
            Collections.sort(myTriggers);
            populateLayout(myTriggersLayout, myTriggers);
        }
        Collections.sort(angerLogTriggers);
        populateLayout(angerLogLayout, angerLogTriggers);
        Collections.sort(exampleTriggers);
        populateLayout(exampleTriggersLayout, exampleTriggers);
        // Focus is sent to the toolbar after the sections are built.
        PlanCatalog.focusViewDelayed(toolbar);
    }

    /**
     * Clears the layout, then adds one view per trigger in list order, or a single placeholder
     * when the list is empty.
     */
    public void populateLayout(LinearLayout layout, ArrayList<Task> triggers) {
        layout.removeAllViews();
        if (triggers.size() == 0) {
            addPlaceholderView(layout);
        } else {
            for (int i = 0; i < triggers.size(); i++) {
                Task trigger = triggers.get(i);
                View item = getLayoutInflater().inflate(R.layout.item_trigger, null);
                TextView infoTitle = (TextView) item.findViewById(R.id.item_trigger_txt_text);
                LinearLayout buttonView = (LinearLayout) item.findViewById(R.id.item_trigger_layout);
                infoTitle.setText(trigger.getName());
                AppUtils.setButtonDescription(getApplicationContext(), buttonView, trigger.getName());
                // Each listener captures its own Task, so a tap moves that trigger even after the
                // lists are re-sorted.
                buttonView.setOnClickListener(v -> onTriggerClick(trigger, v));
                layout.addView(item);
            }
        }
    }

    @Override
    public void finish() {
        if (triggerAdded) {
            AnalyticsEvents.logTriggerCreated();
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_create_trigger);
        toolbar = (Toolbar) findViewById(R.id.edit_triggers_toolbar);
        triggerEditText = (EditText) findViewById(R.id.edit_triggers_edit_text);
        myTriggersLayout = (LinearLayout) findViewById(R.id.edit_triggers_layout_my_triggers);
        angerLogLayout = (LinearLayout) findViewById(R.id.edit_triggers_layout_from_anger_log);
        exampleTriggersLayout = (LinearLayout) findViewById(R.id.edit_triggers_layout_example_triggers);
        // Enter and IME actions on the field go to handleEditorAction.
        triggerEditText.setOnEditorActionListener((view, actionId, event) -> handleEditorAction(view, actionId, event));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The store must exist before loadTriggers, which reads and updates it.
        triggerStore = new AnswerStore(this);
        loadTriggers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the home menu but shows only the help item; the rest stay hidden when all three
        // items are found.
        getMenuInflater().inflate(R.menu.menu_act_home, menu);
        MenuItem remindersItem = menu.findItem(R.id.action_home_reminders);
        MenuItem helpItem = menu.findItem(R.id.action_home_help);
        MenuItem editItem = menu.findItem(R.id.action_home_edit);
        if (helpItem != null && editItem != null && remindersItem != null) {
            remindersItem.setVisible(false);
            editItem.setVisible(false);
            helpItem.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.action_home_help) {
            Analytics2.logEvent(getString(R.string.help));
            Intent intentHelp = new Intent(getApplicationContext(), Act_content.class);
            // The help screen is opened with the triggers help file and its title passed as "file"
            // and "title" extras.
            intentHelp.putExtra("file", Constants.TRIGGERS_HELP_FILE);
            intentHelp.putExtra("title", getString(R.string.my_triggers_instructions));
            startActivity(intentHelp);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
