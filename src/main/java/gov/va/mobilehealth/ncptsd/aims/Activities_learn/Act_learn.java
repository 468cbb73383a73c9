/*
 * Shows the main menu of reading categories, where each row is a clickable layout paired with a
 * check image. Clicking a row opens the article list screen with "title" and "file" extras, except
 * the managing-anger row, which opens its own submenu screen. Each time the screen resumes,
 * updateIndicators recomputes every category's read status from the stored read marks and shows or
 * hides the matching image, so marks changed on deeper screens appear on return. The
 * managing-anger image depends on four subcategory files at once rather than on a file of its own.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities_learn;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import app.model.Group;

import gov.va.mobilehealth.ncptsd.aims.R;
import gov.va.mobilehealth.ncptsd.aims.CC.AnswerStore;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.ContentJsonLoader;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;

/**
 * This activity is the click listener for every row, and onClick tells the rows apart by view id.
 */
public class Act_learn extends SessionLockActivity implements View.OnClickListener{
    private Toolbar toolbar;

    /**
     * Clickable rows; their view ids are the same ids that onClick switches on.
     */
    private LinearLayout
        aboutAngerLayout,
        triggersLayout,
        warningSignsLayout,
        aggressionCycleLayout,
        managingAngerLayout,
        controlPlanLayout,
        relapseLayout;

    /**
     * Check images, one per row, each visible only while its category counts as fully read.
     */
    private ImageView
        aboutAngerImage,
        triggersImage,
        warningSignsImage,
        aggressionCycleImage,
        managingAngerImage,
        controlPlanImage,
        relapseImage;

    @Override
    public void onClick(View view) {
        // The article list is the default target, and each branch but one adds the "title" and
        // "file" extras that Act_learn_list reads from its intent.
        Intent i = new Intent(this, Act_learn_list.class);
        switch(view.getId()){
            case R.id.learn_about_anger_txt:
                i.putExtra("title", getString(R.string.about_anger));
                i.putExtra("file", Constants.FILE_ABOUT_ANGER);
                break;
            case R.id.learn_anger_triggers_txt:
                i.putExtra("title", getString(R.string.anger_triggers));
                i.putExtra("file", Constants.FILE_ANGER_TRIGGERS);
                break;
            case R.id.learn_anger_warning_signs:
                i.putExtra("title", getString(R.string.anger_warning_signs));
                i.putExtra("file", Constants.FILE_ANGER_WARNING_SIGNS);
                break;
            case R.id.learn_aggression_cycle:
                i.putExtra("title", getString(R.string.aggression_cycle));
                i.putExtra("file", Constants.FILE_AGGRESSION_CYCLE);
                break;
            case R.id.learn_managing_anger_effectively_txt:
                // This branch replaces the intent outright, so it carries no extras; the submenu
                // supplies its own four files.
                i = new Intent(this, Act_learn_managing_anger_effectively.class);
                break;
            case R.id.learn_anger_control_plan_txt:
                i.putExtra("title", getString(R.string.anger_control_plan));
                i.putExtra("file", Constants.FILE_ANGER_CONTROL_PLAN);
                break;
            case R.id.learn_preventing_relapse_txt:
                i.putExtra("title", getString(R.string.preventing_relapse));
                i.putExtra("file", Constants.FILE_PREVENTING_RELAPSE);
                break;
        }

        startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_learn);

        toolbar                 = (Toolbar) findViewById(R.id.learn_toolbar);
        aboutAngerLayout        = (LinearLayout) findViewById(R.id.learn_about_anger_txt);
        triggersLayout          = (LinearLayout) findViewById(R.id.learn_anger_triggers_txt);
        warningSignsLayout      = (LinearLayout) findViewById(R.id.learn_anger_warning_signs);
        aggressionCycleLayout   = (LinearLayout) findViewById(R.id.learn_aggression_cycle);
        managingAngerLayout     = (LinearLayout) findViewById(R.id.learn_managing_anger_effectively_txt);
        controlPlanLayout       = (LinearLayout) findViewById(R.id.learn_anger_control_plan_txt);
        relapseLayout           = (LinearLayout) findViewById(R.id.learn_preventing_relapse_txt);

        aboutAngerImage         = (ImageView) findViewById(R.id.learn_about_anger_img);
        triggersImage           = (ImageView) findViewById(R.id.learn_anger_triggers_img);
        warningSignsImage       = (ImageView) findViewById(R.id.learn_anger_warning_signs_img);
        aggressionCycleImage    = (ImageView) findViewById(R.id.learn_aggression_cycle_img);
        managingAngerImage      = (ImageView) findViewById(R.id.learn_managing_anger_effectively_img);
        controlPlanImage        = (ImageView) findViewById(R.id.learn_anger_control_plan_img);
        relapseImage            = (ImageView) findViewById(R.id.learn_preventing_relapse_img);

        aboutAngerLayout.setOnClickListener(this);
        triggersLayout.setOnClickListener(this);
        warningSignsLayout.setOnClickListener(this);
        aggressionCycleLayout.setOnClickListener(this);
        managingAngerLayout.setOnClickListener(this);
        controlPlanLayout.setOnClickListener(this);
        relapseLayout.setOnClickListener(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The up arrow closes this screen and returns true to mark the item handled; other
            // items go to the superclass.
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
        // Runs on every resume, not only the first, so marks toggled on article screens are
        // reflected when the user comes back.
        updateIndicators();
        super.onResume();
    }

    /**
     * Counts read items from the start of the category and stops at the first unread one, so the
     * result is true only when every item is read. Example: with 3 items and the second unread,
     * the count stops at 1, and 1 != 3 gives false. An empty category gives 0 == 0, which is true.
     * The store and the JSON are created and loaded afresh on each call.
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

    public void updateIndicators() {
        // Each row's image follows its own category file alone.
        if (isCategoryRead(Constants.FILE_ABOUT_ANGER)){
            aboutAngerImage.setVisibility(View.VISIBLE);
        }
        else{
            aboutAngerImage.setVisibility(View.GONE);
        }

        if (isCategoryRead(Constants.FILE_ANGER_TRIGGERS)){
            triggersImage.setVisibility(View.VISIBLE);
        }
        else{
            triggersImage.setVisibility(View.GONE);
        }

        if (isCategoryRead(Constants.FILE_ANGER_WARNING_SIGNS)){
            warningSignsImage.setVisibility(View.VISIBLE);
        }
        else{
            warningSignsImage.setVisibility(View.GONE);
        }

        if (isCategoryRead(Constants.FILE_AGGRESSION_CYCLE)){
            aggressionCycleImage.setVisibility(View.VISIBLE);
        }
        else{
            aggressionCycleImage.setVisibility(View.GONE);
        }

        if (isCategoryRead(Constants.FILE_PREVENTING_RELAPSE)){
            relapseImage.setVisibility(View.VISIBLE);
        }
        else{
            relapseImage.setVisibility(View.GONE);
        }

        if (isCategoryRead(Constants.FILE_ANGER_CONTROL_PLAN)){
            controlPlanImage.setVisibility(View.VISIBLE);
        }
        else{
            controlPlanImage.setVisibility(View.GONE);
        }

        // The managing-anger image needs all four subcategory files fully read, the same four
        // shown in the submenu; && stops loading further files as soon as one check fails.
        if (isCategoryRead(Constants.FILE_BEHAVIOURAL_TOOLS) &&
            isCategoryRead(Constants.FILE_COGNITIVE_TOOLS) &&
            isCategoryRead(Constants.FILE_OTHER_TOOLS) &&
            isCategoryRead(Constants.FILE_EFFECTIVE_COMMUNICATION)){
            managingAngerImage.setVisibility(View.VISIBLE);
        }
        else{
            managingAngerImage.setVisibility(View.GONE);
        }
    }
}
