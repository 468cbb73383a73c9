/*
 * Lets the user check coping tools for an anger log entry across three tabs: favourite catalog
 * tools, other catalog tools and tools the user created. loadTools builds one Badge list per tab,
 * pre-checking badges that match the host's earlier selection, then adds the tabs and shows the
 * first list. Tab changes set selectedTab and updateAdapter swaps in a fresh adapter for that
 * list; the adapters receive this fragment. refreshList gathers every active badge from all three
 * lists, either handing them to the host on an ACTION_NEXT broadcast or only updating the host's
 * selection flag.
 */
package app.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import analytics.Analytics2;
import app.model.Badge;
import app.model.Record;
import app.support.CheckableToolsAdapter;
import app.support.CopingToolsAdapter;
import base.BaseFragment;
import controller.AngerLogController;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.AnalyticsEvents;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.util.ArrayList;

/**
 * Coping tools used in anger log event.
 */

public class ToolsFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private TabLayout tabLayout;
    private AngerLogController host;
    private AnswerStore store;
    /**
     * Index of the visible tab, 0 to 2, which updateAdapter uses to pick the list to show.
     */
    private int selectedTab = 0;
    /**
     * One list per tab, passed to the adapters in updateAdapter; a badge's active flag is its
     * checked state and is what refreshList collects.
     */
    private ArrayList<Badge> favorites, others, tried;
    /**
     * Set by markPendingChange and read on the save path of refreshList, which clears it after
     * deciding whether to log the analytics event.
     */
    private boolean pendingChange = false;

    private BroadcastReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = (AngerLogController) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_cal_coping, container, false);
        tabLayout = view.findViewById(R.id.cal_coping_tabbar);
        recyclerView = view.findViewById(R.id.cal_coping_rview);
        // The store is created before loadTools runs, because loadTools reads the user-created
        // tools from it.
        store = new AnswerStore(getActivity());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Lists and tabs are built once per view creation; onResume only reselects the adapter.
        loadTools();
        return view;
    }

    @Override
    public void onPause() {
        // Removes the receiver made in onResume; each resume creates a new one.
        getActivity().unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(Constants.ACTION_NEXT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Constants.ACTION_NEXT)) {
                    // An ACTION_NEXT broadcast is handled as a save, so the checked tools are
                    // passed to the host.
                    refreshList(true);
                }
            }
        };
        // An IllegalArgumentException from registering is ignored, so the list update below still
        // runs.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireActivity().registerReceiver(
                        receiver,
                        filter,
                        Context.RECEIVER_NOT_EXPORTED
                );
            } else {
                requireActivity().registerReceiver(receiver, filter);
            }
        } catch (IllegalArgumentException e) {
        }
        // Coming back shows the list of the selected tab again.
        selectedTab = tabLayout.getSelectedTabPosition();
        updateAdapter();
    }

    public void markPendingChange() {
        pendingChange = true;
    }

    /**
     * Active badges are merged in tab order, favourites then others then created tools; e.g. one
     * checked favourite and two checked created tools give a three-item list with the favourite
     * first.
     */
    public void refreshList(boolean saveClicked) {
        ArrayList<Badge> mergedList = new ArrayList<>();
        for (int i = 0; i < favorites.size(); i++) {
            Badge b = favorites.get(i);
            if (b.isActive()) {
                mergedList.add(b);
            }
        }
        for (int i = 0; i < others.size(); i++) {
            Badge b = others.get(i);
            if (b.isActive()) {
                mergedList.add(b);
            }
        }
        for (int i = 0; i < tried.size(); i++) {
            Badge b = tried.get(i);
            if (b.isActive()) {
                mergedList.add(b);
            }
        }
        // The analytics event is logged only when a change was marked; the flag is then cleared so
        // a later save does not log it again unless marked anew.
        if (saveClicked) {
            if (pendingChange) {
                AnalyticsEvents.logCopingToolCreated();
            }
            pendingChange = false;
            host.setSelectedTools(mergedList);
            host.onToolsSaved();
        } else {
            // Outside a save the host is only told whether any tool is checked.
            if (!mergedList.isEmpty()) {
                host.setHasSelection(true);
            } else{
                host.setHasSelection(false);
            }
        }
    }

    public void loadTools() {
        favorites = new ArrayList<>();
        others = new ArrayList<>();
        tried = new ArrayList<>();
        // Catalog tools come split into favourites and non-favourites, one list per tab.
        ArrayList<Record> favoriteTools = PlanCatalog.getFavoriteTools(getActivity(), getActivity().getApplication());
        ArrayList<Record> othersTools = PlanCatalog.getNonFavoriteTools(getActivity(), getActivity().getApplication());
        for (int i = 0; i < favoriteTools.size(); i++) {
            Record r = favoriteTools.get(i);
            Badge b = new Badge(r.getId(), r.getName());
            favorites.add(b);
            // A badge is pre-checked when any badge in the host's earlier selection has an equal
            // getCount value; nothing is pre-checked when the host has no selection list.
            if (host.getSelectedTools() != null) {
                ArrayList<Badge> selectedBadges = host.getSelectedTools();
                for (int j = 0; j < selectedBadges.size(); j++) {
                    Badge b2 = selectedBadges.get(j);
                    if (b.getCount() == b2.getCount()) {
                        b.setActive(true);
                    }
                }
            }
        }
        for (int i = 0; i < othersTools.size(); i++) {
            Record r = othersTools.get(i);
            Badge b = new Badge(r.getId(), r.getName());
            others.add(b);
            if (host.getSelectedTools() != null) {
                ArrayList<Badge> selectedBadges = host.getSelectedTools();
                for (int j = 0; j < selectedBadges.size(); j++) {
                    Badge b2 = selectedBadges.get(j);
                    if (b.getCount() == b2.getCount()) {
                        b.setActive(true);
                    }
                }
            }
        }
        // third tab: coping tools the user created
        tried = store.getCreatedCopingTools();
        // Created tools are matched against the host's selection the same way as catalog tools.
        if (host.getSelectedTools() != null) {
            for (int i = 0; i < tried.size(); i++) {
                Badge b = tried.get(i);
                ArrayList<Badge> selectedBadges = host.getSelectedTools();
                for (int j = 0; j < selectedBadges.size(); j++) {
                    Badge b2 = selectedBadges.get(j);
                    if (b.getCount() == b2.getCount()) {
                        b.setActive(true);
                    }
                }
            }
            // The selection flag follows whether the host holds a selection list at all
            // (non-null), not how many badges matched it.
            host.setHasSelection(true);
        } else{
            host.setHasSelection(false);
        }
        // Tabs are added before the adapter is set; selectedTab is still 0 here, so the favourites
        // list shows first.
        setupTabs();
        updateAdapter();
    }

    public void setupTabs() {
        // Tabs are added in the order favourites, others, created, which fixes the positions 0, 1
        // and 2 used by the listener and updateAdapter.
        tabLayout.addTab(tabLayout.newTab()
                .setText(R.string.favorite_tools)
                .setContentDescription(getString(R.string.favorite_tools_tab_selected)));
        tabLayout.addTab(tabLayout.newTab()
                .setText(R.string.other_tools)
                .setContentDescription(getString(R.string.other_tools_tab)));
        tabLayout.addTab(tabLayout.newTab()
                .setText(R.string.i_tried_something_else)
                .setContentDescription(getString(R.string.i_tried_something_else_tab)));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The position is stored before the switch so the updateAdapter call at the end
                // shows the newly selected tab.
                selectedTab = tab.getPosition();
                switch (tab.getPosition()) {
                    case 0:
                        // Each tab logs its own analytics code, switches its content description
                        // to the "selected" string and announces it.
                        Analytics2.logEvent(getActivity(), "2351");
                        tab.setContentDescription(R.string.favorite_tools_tab_selected);
                        tabLayout.announceForAccessibility(getString(R.string.favorite_tools_tab_selected));
                        break;
                    case 1:
                        Analytics2.logEvent(getActivity(), "2362");
                        tab.setContentDescription(R.string.other_tools_tab_selected);
                        tabLayout.announceForAccessibility(getString(R.string.other_tools_tab_selected));
                        break;
                    case 2:
                        Analytics2.logEvent(getActivity(), "2379");
                        tab.setContentDescription(R.string.i_tried_something_else_tab_selected);
                        tabLayout.announceForAccessibility(getString(R.string.i_tried_something_else_tab_selected));
                        break;
                }
                updateAdapter();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * The newest tool from the store is appended to the created list and checked right away, then
     * the adapter is rebuilt to show it.
     */
    public void addTriedTool() {
        Badge newTool = store.getLastCreatedCopingTool();
        tried.add(newTool);
        newTool.setActive(true);
        updateAdapter();
    }

    public void updateAdapter() {
        // A new adapter is built on every call from the current list; a selectedTab outside 0 to 2
        // leaves the existing adapter in place.
        switch (selectedTab) {
            case 0:
                CheckableToolsAdapter favoritesAdapter = new CheckableToolsAdapter(getActivity(), this, favorites);
                recyclerView.setAdapter(favoritesAdapter);
                break;
            case 1:
                CheckableToolsAdapter othersAdapter = new CheckableToolsAdapter(getActivity(), this, others);
                recyclerView.setAdapter(othersAdapter);
                break;
            case 2:
                // The created-tools tab uses a different adapter, which also receives the store.
                CopingToolsAdapter triedAdapter = new CopingToolsAdapter(this, getActivity(), store, tried);
                recyclerView.setAdapter(triedAdapter);
                break;
        }
    }

}
