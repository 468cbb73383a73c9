/*
 * Uses the same layout and begin button as the app-for-me intro but is hosted in Act_home, and
 * after a successful quiz it switches the home screen to its first section.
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
import gov.va.mobilehealth.ncptsd.aims.Activities.Act_home;
import gov.va.mobilehealth.ncptsd.aims.R;

public class AppForMeIntroFragment extends BaseFragment {

    private Act_home home;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = (View) inflater.inflate(R.layout.frag_app_for_me, container, false);

        v.findViewById(R.id.app_for_me_btn_begin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent quizIntent = new Intent(getActivity(), Act_anger_quiz.class);
                // Request code 100 must match the check in onActivityResult.
                startActivityForResult(quizIntent, 100);
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requires the host to be Act_home, which onActivityResult uses to change section.
        home = (Act_home)getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK){
                // On RESULT_OK, section 0 is selected and then shown; any other result leaves this
                // screen in place.
                home.setCurrentSection(0);
                home.showSection(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
