/*
 * Shows the feedback text for a finished quiz score passed in the "points" extra, and logs that
 * the quiz was completed. The score picks a feedback asset path through PlanCatalog, and that text
 * is laid out as a list inside the content layout. The button closes the screen with RESULT_OK.
 * The toolbar's up arrow closes it without setting a result, so the caller gets Android's default
 * RESULT_CANCELED.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import gov.va.mobilehealth.ncptsd.aims.CC.AnalyticsEvents;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.R;

public class Act_anger_quiz_feedback extends SessionLockActivity {
	
	private Toolbar toolbar;
	private LinearLayout layout;
	private Button button;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getIntent().getExtras() == null) finish();
		
		// -1 is the fallback when the extra is absent, so it marks a missing score; a real score
		// of -1 would be handled the same way.
		int quiz = getIntent().getIntExtra("points", -1);
		if (quiz == -1) finish();
		
		setContentView(R.layout.act_anger_quiz_feedback);
		
		toolbar = findViewById(R.id.a_q_feedback_toolbar);
		layout = findViewById(R.id.a_q_feedback_layout);
		button = findViewById(R.id.a_q_feedback_button);
		
		//populate content
		String path = PlanCatalog.readQuizFeedback(getApplicationContext(), quiz);
		PlanCatalog.populateTextList(getApplicationContext(), layout, path,
        		R.dimen.txt_normal, R.dimen.padding_medium, android.R.color.white);
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This is the only path that sets RESULT_OK; leaving through the up arrow reports
				// no success.
				setResult(Activity.RESULT_OK);
				finish();
			}
		});

		setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        
		AnalyticsEvents.logQuizCompleted(getApplicationContext(), quiz);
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
