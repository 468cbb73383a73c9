/*
 * Shows one article passed in by intent, renders its JSON description as views with a title block
 * added in front, and lets the user toggle the article's read mark in AnswerStore. Any toggle sets
 * markedChanged, and finish then calls reportProgress. That method chooses an analytics event by
 * whether the article's category is fully read and, for managing-anger articles, whether all four
 * subcategories are too. The intent supplies title, content (a serialized Item), categoryFile,
 * categoryName and the managingEffects flag.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities_learn;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.model.Group;
import app.model.Item;

import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.ContentJsonLoader;
import gov.va.mobilehealth.ncptsd.aims.CC.ContentViewFactory;
import gov.va.mobilehealth.ncptsd.aims.CC.AnalyticsEvents;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;

import analytics.Analytics2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vainstrum.Components.ButtonTracking;

public class Act_learn_content extends SessionLockActivity{
    private Toolbar         toolbar;
    private LinearLayout    contentLayout;
    /**
     * Its label and tracking id are kept in step with the article's current read mark.
     */
    private ButtonTracking  markReadButton;

    /**
     * Shared by onCreate and the click listener, and created in onCreate before the listener is
     * attached.
     */
    private AnswerStore     store;
    private Item            content;
    /**
     * Set on any click, so two clicks that restore the starting mark still leave it true and
     * finish still reports.
     */
    private boolean         markedChanged = false;
    /**
     * True only when the intent says so; it selects which analytics call reportProgress uses for a
     * completed category.
     */
    private boolean         managingEffects = false;
    private String          categoryFile, categoryName;

    /**
     * Chooses one of three events. An incomplete category logs logReadStatus. A complete category
     * outside managing anger logs logCategoryRead. A complete managing-anger category logs
     * logCategoryReadTopic when all four subcategories are complete, and logCategoryRead
     * otherwise. Each call passes the article's read mark as it stands at that moment.
     */
    public void reportProgress() {
        if (isCategoryRead(categoryFile)) {
            if (managingEffects) {
                if (isCategoryRead(Constants.FILE_BEHAVIOURAL_TOOLS) &&
                    isCategoryRead(Constants.FILE_COGNITIVE_TOOLS) &&
                    isCategoryRead(Constants.FILE_OTHER_TOOLS) &&
                    isCategoryRead(Constants.FILE_EFFECTIVE_COMMUNICATION)) {
                    //Complete articles from managing anger effectively category
                    AnalyticsEvents.logCategoryReadTopic(getApplicationContext(),
                            store.hasRead(content.getId()), categoryName);
                } else {
                    AnalyticsEvents.logCategoryRead(store.hasRead(content.getId()), categoryName);
                }
            } else {
                //Complete articles from learn more about anger category
                AnalyticsEvents.logCategoryRead(store.hasRead(content.getId()), categoryName);
            }
        }
        else {
            //Incomplete articles from any category
            AnalyticsEvents.logReadStatus(store.hasRead(content.getId()));
        }
    }

    /**
     * True when every item in the category file is marked read, and also for an empty category,
     * since the count stops at the first unread item.
     */
    public boolean isCategoryRead(String category) {
        int readCount = 0;

        AnswerStore store = new AnswerStore(getApplicationContext());
        Group readings = ContentJsonLoader.loadArticle(getApplicationContext(), category);

        for (int i = 0; i < readings.getItems().size(); i++) {
            if (!store.hasRead(readings.getItems().get(i).getId())) break;

            readCount++;
        }

        return readCount == readings.getItems().size();
    }

    @Override
    public void finish() {
        // Reports only when the button was used, so simply opening and leaving an article logs
        // none of these events.
        if (markedChanged) {
            reportProgress();
        }

        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getExtras() == null) finish();

        String title;

        title           = getIntent().getStringExtra("title");
        // The Item is read from the intent and dereferenced below for its name, id and
        // description.
        content         = (Item) getIntent().getSerializableExtra("content");
        categoryFile    = getIntent().getStringExtra("categoryFile");
        categoryName    = getIntent().getStringExtra("categoryName");
        managingEffects = getIntent().getBooleanExtra("managingEffects", false);

        setContentView(R.layout.act_learn_content);

        toolbar             = (Toolbar) findViewById(R.id.learn_content_toolbar);
        contentLayout       = (LinearLayout) findViewById(R.id.learn_content_layout);
        markReadButton      = (ButtonTracking) findViewById(R.id.learn_content_btn_mark_read);

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);

        toolbar.setTitle(title);

        PlanCatalog.setTitleWithHeading(this, title);

        announceScreenTitle(content.getName());

        store = new AnswerStore(getApplicationContext());
        // The button starts opposite to the current mark, so a read article offers "mark as
        // unread"; tracking id "2669" goes with the unread label and "2655" with the read label.
        if (store.hasRead(content.getId())){
            markReadButton.setTrackingId("2669");
            markReadButton.setText(R.string.mark_as_unread);
        }
        else{
            markReadButton.setTrackingId("2655");
            markReadButton.setText(R.string.mark_as_read);
        }

        try {
            // The description is parsed as a JSON array of content blocks for ContentViewFactory.
            JSONArray array = new JSONArray(content.getDescription());

            // Creating a title JSONObject to be placed in the first place
            JSONObject titleItem = new JSONObject();
            // The title block uses the same keys as the other blocks, namely type, content and
            // gravity.
            titleItem.put("type",       "title");
            titleItem.put("content",    content.getName());
            titleItem.put("gravity",    0);

            /* Moving all the elements down one index */
            for (int i = array.length(); i > 0; i--)
                array.put(i, array.get(i - 1));

            /* Placing the JSON title on the first place */
            array.put(0, titleItem);

            // Builds the views for every block, title first, inside contentLayout.
            ContentViewFactory.populateLayout(this, getLayoutInflater(), contentLayout,
                    array.toString(), R.dimen.txt_normal, R.dimen.padding_medium, android.R.color.white);

            /* Marking as read functionality assignments */
            markReadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    markedChanged = true;

                    // Toggles the mark, then flips the label and tracking id to match the new
                    // state.
                    if (store.hasRead(content.getId())){
                        store.deleteRead(content.getId());
                        Toast.makeText(Act_learn_content.this, R.string.marked_as_unread, Toast.LENGTH_SHORT).show();
                        markReadButton.setText(R.string.mark_as_read);
                        markReadButton.setTrackingId("2655");
                    }
                    else{
                        store.addRead(content.getId());
                        Toast.makeText(Act_learn_content.this, R.string.marked_as_read, Toast.LENGTH_SHORT).show();
                        markReadButton.setText(R.string.mark_as_unread);
                        markReadButton.setTrackingId("2669");
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs whether or not the description parsed.
        Analytics2.trackContentView(getApplicationContext(), content.getName());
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
}
