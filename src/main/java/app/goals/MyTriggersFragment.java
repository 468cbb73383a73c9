/*
 * Shows the enabled triggers in a vertical RecyclerView and re-sorts them each time the fragment
 * resumes or the sorting screen returns a mode. onCreateView binds the views and creates the
 * AnswerStore. onResume then calls reloadTriggers, which rebuilds the list, calls sortItems and
 * then updateEmptyState, and installs a new TriggerListAdapter. The sort button starts Act_sorting
 * with request code 100 and the current mode, and onActivityResult reads the chosen mode back and
 * reloads. Only sortMode survives between reloads; the list is rebuilt each time.
 */
package app.goals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.TriggerListAdapter;

import app.model.AngerLog;
import app.model.Task;

import base.BaseFragment;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_sorting;
import gov.va.mobilehealth.ncptsd.aims.CC.ContentJsonLoader;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the enabled triggers, both those from ContentJsonLoader.loadDefaultTriggers and the user's own,
 * sorted by the mode picked in Act_sorting.
 */
public class MyTriggersFragment extends BaseFragment implements View.OnClickListener {

    private RecyclerView triggersList;
    private ImageView sortImage;
    private TextView sortText;

    /**
     * Replaced by a new list on every reloadTriggers call and handed to the adapter, so sortItems
     * orders the same list the RecyclerView shows.
     */
    private ArrayList<Task> triggers;
    /**
     * Created in onCreateView, which the fragment lifecycle runs before onResume, so it exists
     * before the first reload.
     */
    private AnswerStore dataManager;

    // 0: by Anger Logs
    // 1: by Date
    // 2: by Name

    private int sortMode = 2;

    @Override
    public void onResume() {
        super.onResume();
        reloadTriggers();
    }

    /**
     * Runs after sortItems: an empty list overwrites the sort label with the no-triggers text and
     * greys out the sort button, while a non-empty list keeps the label that sortItems set.
     */
    public void updateEmptyState() {
        if(triggers.isEmpty()) {
            sortText.setText(R.string.no_triggers_txt);
            sortImage.setEnabled(false);
            sortImage.setImageResource(R.drawable.sort_btn_disabled);
        }
        else {
            sortImage.setEnabled(true);
            sortImage.setImageResource(R.drawable.sort_btn);
        }
    }

    public void sortItems() {

        // A mode outside 0 to 2, such as the -1 stored when no extra comes back, matches no case,
        // so the list keeps its load order and the label is unchanged.
        switch (sortMode) {
            case 0: { // By Anger Logs
                sortText.setText(R.string.sort_by_anger_log_entries);

                ArrayList<AngerLog> angerLogs = dataManager.getAngerLogs();
                // Adds one to a trigger's retries for each anger log whose title equals its name.
                // For example, logs titled A, A and B raise A by 2 and B by 1 above the value each
                // Task already holds.
                for(int i = 0; i < angerLogs.size(); i++) {
                    AngerLog angerLog = angerLogs.get(i);
                    for(int j = 0; j < triggers.size(); j++) {
                        Task trigger = triggers.get(j);
                        if(angerLog.getTitle().equals(trigger.getName())) {
                            trigger.setRetries(trigger.getRetries() + 1);
                        }
                    }
                }

                // Sorts in descending order by count, so in the example A (2) comes before B (1).
                // Collections.sort is stable, so ties keep their load order.
                Collections.sort(triggers, new Comparator<Task>() {
                    @Override
                    public int compare(Task task1, Task task2) {
                        Integer retries1 = task1.getRetries();
                        Integer retries2 = task2.getRetries();
                        return retries2.compareTo(retries1);
                    }
                });

                break;
            }
            case 1: { // By Date
                sortText.setText(R.string.sort_by_date);

                ArrayList<AngerLog> angerLogs = dataManager.queryAngerLogsByDate();
                // Stores the id of each matching log in the trigger's timeout. When several logs
                // match, the last one in queryAngerLogsByDate order wins, and triggers with no
                // match keep their current timeout.
                for(int i = 0; i < angerLogs.size(); i++) {
                    AngerLog angerLog = angerLogs.get(i);
                    for(int j = 0; j < triggers.size(); j++) {
                        Task trigger = triggers.get(j);
                        if(angerLog.getTitle().equals(trigger.getName())) {
                            trigger.setTimeout(angerLog.getId());
                        }
                    }
                }

                // Sorts in descending order by stored id, so a trigger tied to id 42 comes before
                // one tied to id 17.
                Collections.sort(triggers, new Comparator<Task>() {
                    @Override
                    public int compare(Task task1, Task task2) {
                        Long id1 = task1.getTimeout();
                        Long id2 = task2.getTimeout();
                        return id2.compareTo(id1);
                    }
                });

                break;
            }
            case 2: { // By Name
                sortText.setText(R.string.sort_by_name);
                // Case-insensitive, so "apple" sorts before "Banana", where plain compareTo would
                // put it after.
                Collections.sort(triggers, new Comparator<Task>() {
                    @Override
                    public int compare(Task task1, Task task2) {
                        String name1 = task1.getName();
                        String name2 = task2.getName();
                        return name1.compareToIgnoreCase(name2);
                    }
                });
                break;
            }
        }
    }

    public void reloadTriggers() {
        triggers = new ArrayList<>();

        // Default triggers go in first, then the user's own, and only enabled ones are kept. Ties
        // after sorting fall back to this order.
        ArrayList<Task> default_triggers = ContentJsonLoader.loadDefaultTriggers(getActivity(), dataManager);
        for(int i = 0; i < default_triggers.size(); i++) {
            Task trigger = default_triggers.get(i);
            if(trigger.isEnabled()) {
                triggers.add(default_triggers.get(i));
            }
        }

        ArrayList<Task> user_triggers = dataManager.getTriggers();
        for(int i = 0; i < user_triggers.size(); i++) {
            Task trigger = user_triggers.get(i);
            if(trigger.isEnabled()) {
                triggers.add(user_triggers.get(i));
            }
        }

        // Sorts before the adapter is built so the first drawing is already ordered.
        // updateEmptyState must come after, so its empty text replaces the label that sortItems
        // set.
        sortItems();
        updateEmptyState();

        TriggerListAdapter triggerListAdapter = new TriggerListAdapter(getActivity(), this, triggers);
        triggersList.setAdapter(triggerListAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if(resultCode == Activity.RESULT_OK) {
                // A result without the extra yields -1, which sortItems ignores.
                sortMode = data.getIntExtra("sorting", -1);
                reloadTriggers();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == sortImage.getId()) {
            Intent intent = new Intent(getActivity(), Act_sorting.class);
            intent.putExtra("sorting", sortMode);
            intent.putExtra("father", getString(R.string.my_triggers));
            startActivityForResult(intent, 100);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_my_triggers, container, false);

        sortImage = (ImageView) v.findViewById(R.id.my_triggers_img_sort);
        sortText = (TextView) v.findViewById(R.id.my_triggers_txt_sort);

        triggersList = (RecyclerView) v.findViewById(R.id.my_triggers_rview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        triggersList.setHasFixedSize(true);
        triggersList.setLayoutManager(layoutManager);

        sortImage.setOnClickListener(this);

        dataManager = new AnswerStore(getActivity());

        return v;
    }
}
