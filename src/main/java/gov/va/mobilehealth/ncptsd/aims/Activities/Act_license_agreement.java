/*
 * Renders the license text, read from an asset file, as HTML blocks inside a container, and on
 * accept records that first-time setup is done and opens the welcome screen. The activity is not
 * finished on accept, so it stays behind the welcome screen.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.R;

/**
 * Shows the license agreement text to the user and lets them accept it.
 */
public class Act_license_agreement extends SessionLockActivity implements View.OnClickListener {

    /**
     * Static reference to the latest created instance, assigned as the last step of onCreate so it
     * points at a fully set-up activity; it stays set after the activity is gone until
     * overwritten.
     */
    public static Activity activity;

    private Toolbar toolbar;
    private LinearLayout textContainer;
    private Button acceptButton;

    @Override
    public void onClick(View v) {
        if (v.getId() == acceptButton.getId()) {
            AppUtils.markFirstTimeDone(this);
            Intent intent = new Intent(this, Act_welcome.class);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_license_agreement);
        toolbar = (Toolbar) findViewById(R.id.license_toolbar);
        textContainer = (LinearLayout) findViewById(R.id.license_layout_texts);
        acceptButton = (Button) findViewById(R.id.license_btn_accept);
        acceptButton.setOnClickListener(this);
        String content = AppUtils.readAssetText(this, Constants.LICENSE_FILE);
        // populateHtmlList fills textContainer from the asset text using the given text size,
        // padding and white color resources.
        PlanCatalog.populateHtmlList(getApplicationContext(), textContainer, content, R.dimen.txt_xnormal, R.dimen.padding_medium, android.R.color.white);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        activity = this;
    }
}
