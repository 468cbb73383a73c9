/*
 * Hosts AppForMeFragment under a titled toolbar that offers no up navigation.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.goals.AppForMeFragment;

import gov.va.mobilehealth.ncptsd.aims.R;

public class Act_app_for_me extends AppCompatActivity{

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_app_for_me);
        toolbar = (Toolbar) findViewById(R.id.app_for_me_toolbar);

        // Every onCreate, including after recreation, puts a fresh fragment in the container in
        // place of whatever it holds. commitAllowingStateLoss lets the commit go through even
        // after state was saved, but such a transaction is not restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.app_for_me_content, new AppForMeFragment()).commitAllowingStateLoss();

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }
}
