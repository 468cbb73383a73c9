/*
 * Shows the anger quiz questions loaded from a JSON file as a list, and scores the quiz by
 * counting the items whose enabled flag is set. A score of zero brings up a dialog that still
 * offers the feedback screen; any other score opens Act_anger_quiz_feedback with the count. The
 * feedback screen is started with request code 101, and when it returns RESULT_OK this activity
 * passes RESULT_OK back to its own caller and closes.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics2;
import app.model.Setting;
import app.support.QuizAdapter;

import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.ContentJsonLoader;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.CC.SessionLockActivity;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.util.ArrayList;

public class Act_anger_quiz extends SessionLockActivity {

    private Toolbar toolbar;
    private RecyclerView questionList;

    private ArrayList<Setting> questions;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closing here as well lets a finish in the feedback screen return the user past the quiz
        // to whatever opened it.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_anger_quiz);

        toolbar = (Toolbar) findViewById(R.id.anger_quiz_toolbar);
        questionList = (RecyclerView) findViewById(R.id.anger_quiz_list_rview);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        questionList.setHasFixedSize(true);
        questionList.setLayoutManager(llm);

        // The same list object is passed to QuizAdapter in setupList, and scoreQuiz later reads
        // each item's enabled flag from it.
        questions = ContentJsonLoader.loadStringItems(getApplicationContext(), Constants.ANGER_QUIZ_FILE);

        setupList();

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The score is the count of enabled items, for example 3 of 10 gives 3. The event is logged
     * before branching, so it is recorded for both outcomes.
     */
    public void scoreQuiz() {
        int points = 0;

        for (int i = 0; i < questions.size(); i++) {
            if (questions.get(i).isEnabled()) {
                points++;
            }
        }

        Analytics2.logEvent(getApplicationContext(), "1135");
        if (points == 0) {
            showNoIssuesDialog();

        } else {
            openFeedback(points);
        }
    }

    public void openFeedback(int points) {
        Intent intent = new Intent(getApplicationContext(), Act_anger_quiz_feedback.class);
        intent.putExtra("points", points);
        startActivityForResult(intent, 101);
    }

    public void showNoIssuesDialog() {
        // "Yes" still opens the feedback screen with 0 points. "No" only closes the dialog, so the
        // user stays on the quiz with their answers unchanged.
        AppUtils.createDialogBuilderWithTitle(this, getString(R.string.no_anger_issues), getString(R.string.no_anger_issues_msg))
                .setPositiveButton(R.string.yes_go_to_feedback, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        openFeedback(0);
                    }
                })
                .setNegativeButton(R.string.no_return_to_anger_quiz, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    public void setupList() {
        QuizAdapter adapter = new QuizAdapter(this, questions);
        questionList.setAdapter(adapter);
    }
}
