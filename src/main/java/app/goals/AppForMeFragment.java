/*
 * Shows an intro with a begin button that launches the anger quiz and closes the hosting activity
 * once the quiz returns a successful result.
 */
package app.goals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import base.BaseFragment;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_anger_quiz;
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_app_for_me;
import gov.va.mobilehealth.ncptsd.aims.R;

public class AppForMeFragment extends BaseFragment {

    private Act_app_for_me appForMeActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = (View) inflater.inflate(R.layout.frag_app_for_me, container, false);

        v.findViewById(R.id.app_for_me_btn_begin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent quizIntent = new Intent(getActivity(), Act_anger_quiz.class);
                // Request code 100 is matched in onActivityResult, so the two values must stay
                // equal.
                startActivityForResult(quizIntent, 100);
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cast requires the host to be Act_app_for_me; any other host throws here.
        appForMeActivity = (Act_app_for_me)getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK){
                // Only RESULT_OK closes the host; a cancelled quiz leaves the intro on screen.
                appForMeActivity.finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
