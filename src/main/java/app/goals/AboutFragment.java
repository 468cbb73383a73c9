/*
 * Shows the About screen as a list of text rows and opens a content screen for whichever row is
 * tapped. onCreateView inflates the layout, keeps a reference to each row and registers the
 * fragment as their shared click listener. onClick matches the tapped view's id against those rows
 * and starts Act_content with a title string and the asset file to display. onClick relies on the
 * fields set in onCreateView, so it only works once the view has been created.
 */
package app.goals;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import base.BaseFragment;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_content;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.R;

/**
 * Screen with contact information, developer credits and other references.
 */

public class AboutFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Row references set in onCreateView and used by onClick to tell which row was tapped.
     */
    private TextView aimsText;
    private TextView projectTeamText;
    private TextView referencesText;
    private TextView creditsText;
    private TextView contactText;
    private TextView privacyText;


    /**
     * Every branch builds the same kind of intent and differs only in its "title" string and
     * "file" constant, which Act_content reads back under those same keys.
     */
    @Override
    public void onClick(View v) {
        Intent startContentIntent;

        // Each id is tested in its own if, so only the row whose id matches starts a screen, and a
        // view that matches no row does nothing.
        if(v.getId() == aimsText.getId()){
            startContentIntent = new Intent(getActivity(),  Act_content.class);
            startContentIntent.putExtra("title", getString(R.string.aims_app));
            startContentIntent.putExtra("file", Constants.ABOUT_AIMS_FILE);
            startActivity(startContentIntent);
        }
        if(v.getId() == projectTeamText.getId()){
            startContentIntent = new Intent(getActivity(),  Act_content.class);
            startContentIntent.putExtra("title", getString(R.string.project_team));
            startContentIntent.putExtra("file", Constants.PROJECT_TEAM_FILE);
            startActivity(startContentIntent);
        }
        if(v.getId() == referencesText.getId()){
            startContentIntent = new Intent(getActivity(),  Act_content.class);
            startContentIntent.putExtra("title", getString(R.string.references));
            startContentIntent.putExtra("file", Constants.REFERENCES_FILE);
            startActivity(startContentIntent);
        }
        if(v.getId() == creditsText.getId()){
            startContentIntent = new Intent(getActivity(),  Act_content.class);
            startContentIntent.putExtra("title", getString(R.string.credits));
            startContentIntent.putExtra("file", Constants.CREDITS_FILE);
            startActivity(startContentIntent);
        }
        if(v.getId() == contactText.getId()){
            startContentIntent = new Intent(getActivity(),  Act_content.class);
            startContentIntent.putExtra("title", getString(R.string.contact_us));
            startContentIntent.putExtra("file", Constants.CONTACT_US_FILE);
            startActivity(startContentIntent);
        }
        if(v.getId() == privacyText.getId()){
            startContentIntent = new Intent(getActivity(),  Act_content.class);
            startContentIntent.putExtra("title", getString(R.string.privacy_policy));
            startContentIntent.putExtra("file", Constants.PRIVACY_POLICY_FILE);
            startActivity(startContentIntent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The rows must be looked up before the listeners are set below, because
        // setOnClickListener on a missing view would fail.
        View v = (View) inflater.inflate(R.layout.frag_about, container, false);
        aimsText = v.findViewById(R.id.about_aims_txt);
        projectTeamText = v.findViewById(R.id.about_project_team);
        referencesText = v.findViewById(R.id.about_references);
        creditsText = v.findViewById(R.id.about_credits);
        contactText = v.findViewById(R.id.about_contact_us);
        privacyText = v.findViewById(R.id.about_privacy_policy);

        // All six rows share this fragment as their listener, which is why onClick has to branch
        // on the view id.
        aimsText.setOnClickListener(this);
        projectTeamText.setOnClickListener(this);
        referencesText.setOnClickListener(this);
        creditsText.setOnClickListener(this);
        contactText.setOnClickListener(this);
        privacyText.setOnClickListener(this);

        return v;
    }

}
