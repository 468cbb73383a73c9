/*
 * Shows the warning signs that the AnswerStore marks as the user's own, in a vertical
 * RecyclerView, sorted by a mode chosen in Act_sorting. onCreateView binds the views and creates
 * the AnswerStore. Each onResume calls reloadWarningSigns, which merges the default and user
 * signs, filters them through hasMyWarningSign, sorts them, updates the empty state and installs a
 * new WarningSignsAdapter. The new button opens Act_create_warning_sign, and any change it makes
 * shows up through the reload when this screen resumes. The sort button starts Act_sorting with
 * request code 100, and onActivityResult stores the returned mode and reloads.
 */
package app.goals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.WarningSignsAdapter;

import app.model.AngerLog;
import app.model.Track;

import base.BaseFragment;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_create_warning_sign;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_sorting;
import gov.va.mobilehealth.ncptsd.aims.CC.ContentJsonLoader;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MyWarningSignsFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout newButton;
    private ImageView sortImage;
    private TextView sortText;
    private RecyclerView warningSignsList;

    /**
     * Rebuilt on every reload and shared with the adapter, so sorting reorders exactly what is
     * displayed.
     */
    private ArrayList<Track> warningSigns;
    /**
     * Created in onCreateView, before onResume first reloads.
     */
    private AnswerStore dataManager;

    // 0: by Anger Logs
    // 1: by Date
    // 2: by Name

    private int sortMode = 2;

    @Override
    public void onResume() {
        super.onResume();
        reloadWarningSigns();
    }

    /**
     * Runs after sortItems, so on an empty list the no-warning-signs text replaces the sort label
     * and the sort button is disabled.
     */
    public void updateEmptyState() {
        if(warningSigns.isEmpty()) {
            sortText.setText(R.string.no_warning_signs_txt);
            sortImage.setEnabled(false);
            sortImage.setImageResource(R.drawable.sort_btn_disabled);
        }
        else {
            sortImage.setEnabled(true);
            sortImage.setImageResource(R.drawable.sort_btn);
        }
    }

    public void sortItems() {
        // Any other value, including the -1 stored when Act_sorting returns no extra, skips
        // sorting and leaves the label untouched.
        switch (sortMode) {
            case 0: { // By Anger Logs
                sortText.setText(R.string.sort_by_anger_log_entries);

                ArrayList<AngerLog> angerLogs = dataManager.getAngerLogs();
                // Counts, for each sign, the anger logs that list a sign with the same title, and
                // keeps the count in the Track's position field on top of its current value. The
                // break stops at the first match within a log, so logs [X, X] and [X] raise X by
                // 2, not 3.
                for(int i = 0; i < angerLogs.size(); i++) {
                    AngerLog angerLog = angerLogs.get(i);
                    for(int j = 0; j < warningSigns.size(); j++ ) {
                        Track warningSign = warningSigns.get(j);
                        for(int k = 0; k < angerLog.getWarningSigns().size(); k++) {
                            Track angerLogTrack = angerLog.getWarningSigns().get(k);
                            if(angerLogTrack.getTitle().equals(warningSign.getTitle())) {
                                warningSign.setPosition(warningSign.getPosition() + 1);
                                break;
                            }
                        }
                    }
                }

                // Sorts in descending order by that count, and Collections.sort keeps the merge
                // order for ties.
                Collections.sort(warningSigns, new Comparator<Track>() {
                    @Override
                    public int compare(Track sign1, Track sign2) {
                        Integer count1 = sign1.getPosition();
                        Integer count2 = sign2.getPosition();
                        return count2.compareTo(count1);
                    }
                });

                break;
            }
            case 1: { // By Date
                sortText.setText(R.string.sort_by_date);

                ArrayList<AngerLog> angerLogs = dataManager.queryAngerLogsByDate();
                // Stores the id of each log that lists the sign in its offset. The last matching
                // log in queryAngerLogsByDate order wins, and signs that no log lists keep their
                // current offset.
                for(int i = 0; i < angerLogs.size(); i++) {
                    AngerLog angerLog = angerLogs.get(i);
                    for (int j = 0; j < warningSigns.size(); j++) {
                        Track warningSign = warningSigns.get(j);
                        for (int k = 0; k < angerLog.getWarningSigns().size(); k++) {
                            Track angerLogTrack = angerLog.getWarningSigns().get(k);
                            if (angerLogTrack.getTitle().equals(warningSign.getTitle())) {
                                warningSign.setOffset(angerLog.getId());
                                break;
                            }
                        }
                    }
                }

                // Sorts in descending order by stored id, so a sign tied to log id 42 comes before
                // one tied to 17.
                Collections.sort(warningSigns, new Comparator<Track>() {
                    @Override
                    public int compare(Track track1, Track track2) {
                        Long offset1 = track1.getOffset();
                        Long offset2 = track2.getOffset();
                        return offset2.compareTo(offset1);
                    }
                });

                break;
            }
            case 2: { // By Name
                sortText.setText(R.string.sort_by_name);
                // Compares titles case-insensitively, so "anger" comes before "Breathing".
                Collections.sort(warningSigns, new Comparator<Track>() {
                    @Override
                    public int compare(Track sign1, Track sign2) {
                        String name1 = sign1.getTitle();
                        String name2 = sign2.getTitle();
                        return name1.compareToIgnoreCase(name2);
                    }
                });
                break;
            }
        }
    }

    public void reloadWarningSigns() {
        warningSigns = new ArrayList<>();

        // The user signs are appended to the list returned for the defaults, so defaults come
        // first. A sign is kept only if hasMyWarningSign accepts its id, and an entry is added
        // once for each time it occurs in the merged list.
        ArrayList<Track> default_warning_signs = ContentJsonLoader.loadDefaultWarningSigns(getActivity(), dataManager);
        ArrayList<Track> user_warning_signs = dataManager.getWarningSigns();
        default_warning_signs.addAll(user_warning_signs);
        for(int i = 0; i < default_warning_signs.size(); i++) {
            Track warning_sign = default_warning_signs.get(i);
            if(dataManager.hasMyWarningSign(warning_sign.getId())) {
                warningSigns.add(default_warning_signs.get(i));
            }
        }

        // Sorts before the adapter is attached so the first drawing is ordered. updateEmptyState
        // comes after so its empty text wins over the sort label.
        sortItems();
        updateEmptyState();

        WarningSignsAdapter warningSignsAdapter = new WarningSignsAdapter(getActivity(), this, warningSigns);
        warningSignsList.setAdapter(warningSignsAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the request code that onClick passes when starting Act_sorting; other results go
        // straight to the superclass.
        if (requestCode == 100) {
            if(resultCode == Activity.RESULT_OK) {
                sortMode = data.getIntExtra("sorting", -1);
                reloadWarningSigns();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // This activity is started without expecting a result, so nothing comes back through
        // onActivityResult for it.
        if(view.getId() ==  newButton.getId()) {
            Intent intent = new Intent(getActivity(), Act_create_warning_sign.class);
            startActivity(intent);
        }

        // Sends the current mode so Act_sorting can show it, and the chosen mode returns through
        // onActivityResult with code 100.
        if(view.getId() == sortImage.getId()) {
            Intent intent = new Intent(getActivity(), Act_sorting.class);
            intent.putExtra("sorting", sortMode);
            intent.putExtra("father", getString(R.string.my_warning_signs));
            startActivityForResult(intent, 100);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_my_ws, container, false);

        newButton = (LinearLayout) v.findViewById(R.id.my_ws_lbutton_new);
        sortImage = (ImageView) v.findViewById(R.id.my_ws_img_sort);
        sortText = (TextView) v.findViewById(R.id.my_ws_txt_sort);

        warningSignsList = (RecyclerView) v.findViewById(R.id.my_ws_rview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        warningSignsList.setHasFixedSize(true);
        warningSignsList.setLayoutManager(layoutManager);

        newButton.setOnClickListener(this);
        sortImage.setOnClickListener(this);

        dataManager = new AnswerStore(getActivity());

        return v;
    }
}
