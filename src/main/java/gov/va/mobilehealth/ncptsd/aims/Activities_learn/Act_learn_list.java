/*
 * Lists the articles of one category file in a vertical RecyclerView. The title, file name and
 * managingEffects flag come from the intent and are passed, with the loaded group's items, to
 * LearnContentAdapter. The flag is true when the managing-anger submenu opens this screen and
 * false when the main menu does. onResume asks the adapter to rebind, so read marks changed on
 * article screens can show on return.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities_learn;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.LearnContentAdapter;

import app.model.Group;

import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.CC.ContentJsonLoader;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;

public class Act_learn_list extends SessionLockActivity{
    private Toolbar                 toolbar;
    private RecyclerView            recyclerView;
    private LearnContentAdapter     adapter;
    private Group                   group;
    private String                  title, file;
    /**
     * Stays false unless the intent carries the extra, as it does for the main menu route.
     */
    private boolean                 managingEffects = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getExtras() == null) finish();

        title           = getIntent().getStringExtra("title");
        file            = getIntent().getStringExtra("file");
        managingEffects = getIntent().getBooleanExtra("managingEffects", false);

        setContentView(R.layout.act_learn_list);

        toolbar         = (Toolbar) findViewById(R.id.learn_toolbar);
        recyclerView    = (RecyclerView) findViewById(R.id.learn_list_rview);

        LinearLayoutManager llManager = new LinearLayoutManager(this);
        llManager.setOrientation(RecyclerView.VERTICAL);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(llManager);

        // Loaded once in onCreate; onResume rebinds these same items without reloading the file.
        group = ContentJsonLoader.loadArticle(getApplicationContext(), file);

        setupAdapter();
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);

        PlanCatalog.setTitleWithHeading(this, title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check covers a resume before setupAdapter has created the adapter.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * The same title is passed in two argument positions, alongside the file and the flag taken
     * from the intent.
     */
    public void setupAdapter(){
        adapter = new LearnContentAdapter(this,
                                        group.getItems(),
                                            title,
                                            file,
                                            title,
                                            managingEffects);
        recyclerView.setAdapter(adapter);
    }
}
