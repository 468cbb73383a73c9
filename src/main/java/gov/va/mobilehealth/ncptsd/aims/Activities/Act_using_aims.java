/*
 * Shows an introductory screen whose text is read from the USING_AIMS_FILE asset and laid out by
 * ContentViewFactory, with two buttons that both leave it. Each button starts the home screen and
 * finishes this one; the second also opens Act_app_for_me on top of home, so Back from there
 * returns to home rather than to this screen. The toolbar shows a title only, with no up arrow.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.ContentViewFactory;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.R;

public class Act_using_aims extends SessionLockActivity {
    private Toolbar     toolbar;
    private Button      homeButton, appButton;
    private LinearLayout contentLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_using_aims);

        toolbar = findViewById(R.id.using_aims_toolbar);
        homeButton = findViewById(R.id.using_aims_btn_go_homescreen);
        appButton = findViewById(R.id.using_aims_btn_go_app_for_me);
        contentLayout = findViewById(R.id.using_aims_layout_content);

        // The asset text is styled through populateLayout using the txt_xnormal text size, medium
        // padding and white text colour passed below.
        String text = AppUtils.readAssetText(Act_using_aims.this, Constants.USING_AIMS_FILE);
        ContentViewFactory.populateLayout(this, getLayoutInflater(), contentLayout,
                text, R.dimen.txt_xnormal, R.dimen.padding_medium, android.R.color.white);

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent w = new Intent(Act_using_aims.this, Act_home.class);
                startActivity(w);

                finish();
            }
        });

        appButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home is started first so that it sits beneath Act_app_for_me in the back stack.
                Intent w = new Intent(Act_using_aims.this, Act_home.class);
                startActivity(w);

                Intent t = new Intent(Act_using_aims.this, Act_app_for_me.class);
                startActivity(t);

                finish();
            }
        });

        setSupportActionBar(toolbar);
        // Up is disabled here, so the toolbar offers no home arrow that would reach the home case
        // in onOptionsItemSelected.
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
