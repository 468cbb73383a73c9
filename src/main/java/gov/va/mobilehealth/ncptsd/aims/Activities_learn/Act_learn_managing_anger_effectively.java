/*
 * Submenu for the four managing-anger subcategory files, built on the same pattern as the main
 * menu. A row click opens the list screen with that row's title and file, plus managingEffects set
 * to true, which the list hands to its adapter. onResume refreshes the four check images from the
 * stored read marks. The main menu shows its managing-anger image only when all four of these are
 * complete.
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

public class Act_learn_managing_anger_effectively extends SessionLockActivity implements View.OnClickListener{
    private Toolbar toolbar;
    private LinearLayout
            behaviouralToolsLayout,
            cognitiveToolsLayout,
            otherToolsLayout,
            effectiveCommunicationLayout;

    /**
     * Check images, each visible only while its subcategory file is fully read.
     */
    private ImageView
            behaviouralToolsImage,
            cognitiveToolsImage,
            otherToolsImage,
            effectiveCommunicationImage;

    @Override
    public void onClick(View view) {
        // Every row opens the list screen; only the title and file differ between branches.
        Intent i = new Intent(this, Act_learn_list.class);
        switch(view.getId()){
            case R.id.learn_mae_behavioural_tools:
                i.putExtra("title", getString(R.string.behavioural_tools));
                i.putExtra("file", Constants.FILE_BEHAVIOURAL_TOOLS);
                break;

            case R.id.learn_mae_cognitive_tools:
                i.putExtra("title", getString(R.string.cognitive_tools));
                i.putExtra("file", Constants.FILE_COGNITIVE_TOOLS);
                break;

            case R.id.learn_mae_effective_communication:
                i.putExtra("title", getString(R.string.effective_communication));
                i.putExtra("file", Constants.FILE_EFFECTIVE_COMMUNICATION);
                break;

            case R.id.learn_mae_other_tools:
                i.putExtra("title", getString(R.string.other_tools));
                i.putExtra("file", Constants.FILE_OTHER_TOOLS);
                break;
        }

        // Added after the switch, so every row passes the flag that marks the managing-anger
        // route.
        i.putExtra("managingEffects", true);
        startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_learn_mae);

        toolbar                 = (Toolbar) findViewById(R.id.learn_mae_toolbar);

        behaviouralToolsLayout      = (LinearLayout) findViewById(R.id.learn_mae_behavioural_tools);
        cognitiveToolsLayout        = (LinearLayout) findViewById(R.id.learn_mae_cognitive_tools);
        otherToolsLayout            = (LinearLayout) findViewById(R.id.learn_mae_other_tools);
        effectiveCommunicationLayout= (LinearLayout) findViewById(R.id.learn_mae_effective_communication);

        behaviouralToolsImage       = (ImageView) findViewById(R.id.learn_mae_behavioural_tools_img);
        cognitiveToolsImage         = (ImageView) findViewById(R.id.learn_mae_cognitive_tools_img);
        otherToolsImage             = (ImageView) findViewById(R.id.learn_mae_other_tools_img);
        effectiveCommunicationImage = (ImageView) findViewById(R.id.learn_mae_effective_communication_img);

       behaviouralToolsLayout.setOnClickListener(this);
       cognitiveToolsLayout.setOnClickListener(this);
       otherToolsLayout.setOnClickListener(this);
       effectiveCommunicationLayout.setOnClickListener(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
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
        // Refreshes before the superclass resume, so marks toggled on deeper screens show when the
        // user comes back.
        updateIndicators();
        super.onResume();
    }

    /**
     * Stops counting at the first unread item, so the result is true only when every item is read.
     * Example: 4 items with the first unread gives 0 != 4, which is false. An empty file gives
     * true.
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

    /**
     * Each check loads its file and opens the store again, so each resume does four loads.
     */
    public void updateIndicators() {
        if (isCategoryRead(Constants.FILE_BEHAVIOURAL_TOOLS)){
            behaviouralToolsImage.setVisibility(View.VISIBLE);
        }
        else{
            behaviouralToolsImage.setVisibility(View.GONE);
        }

        if (isCategoryRead(Constants.FILE_COGNITIVE_TOOLS)){
            cognitiveToolsImage.setVisibility(View.VISIBLE);
        }
        else{
            cognitiveToolsImage.setVisibility(View.GONE);
        }

        if (isCategoryRead(Constants.FILE_OTHER_TOOLS)){
            otherToolsImage.setVisibility(View.VISIBLE);
        }
        else{
            otherToolsImage.setVisibility(View.GONE);
        }

        if (isCategoryRead(Constants.FILE_EFFECTIVE_COMMUNICATION)){
            effectiveCommunicationImage.setVisibility(View.VISIBLE);
        }
        else{
            effectiveCommunicationImage.setVisibility(View.GONE);
        }
    }
}
