/*
 * Shows welcome text read from the WELCOME_FILE asset and, on Continue, moves on to
 * Act_using_aims. Continue also finishes the license-agreement activity through its static
 * activity field when that field is set, so neither screen stays in the back stack. Up is
 * disabled, so the toolbar shows only the title.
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

public class Act_welcome extends SessionLockActivity {
    private Toolbar     toolbar;
    private Button      continueButton;
    private LinearLayout contentLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_welcome);

        toolbar         = findViewById(R.id.welcome_toolbar);
        contentLayout   = findViewById(R.id.welcome_layout_content);
        continueButton  = findViewById(R.id.welcome_btn_continue);

        String text = AppUtils.readAssetText(Act_welcome.this, Constants.WELCOME_FILE);
        // Uses the same text size, padding and white colour as the other asset-driven intro
        // screens.
        ContentViewFactory.populateLayout(this, getLayoutInflater(), contentLayout,
                text, R.dimen.txt_xnormal, R.dimen.padding_medium, android.R.color.white);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next screen is started before this one and the license screen are finished.
                Intent w = new Intent(Act_welcome.this, Act_using_aims.class);
                startActivity(w);

                // finish EULA activity
                if (Act_license_agreement.activity != null)
                    Act_license_agreement.activity.finish();

                finish();
            }
        });

        setSupportActionBar(toolbar);
        // With Up disabled, the home case below is not reached through the toolbar.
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
