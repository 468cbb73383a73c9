/*
 * Shows three support links. Tapping one opens Act_content with the shared resources title, a
 * heading for that link, and a path to its content file. The path joins Constants.CONTENT_DIR, the
 * platform file separator and the link's file name, so a directory d and a file f give d/f on
 * Android.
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

import java.io.File;

public class ResourcesFragment extends BaseFragment implements View.OnClickListener {

    private TextView crisisText;
    private TextView substanceUseText;
    private TextView veteransText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_resources, container, false);

        crisisText = (TextView) v.findViewById(R.id.resources_crisis);
        substanceUseText = (TextView) v.findViewById(R.id.resources_substance_use);
        veteransText = (TextView) v.findViewById(R.id.resources_veterans);

        // The fragment itself handles all three clicks, so onClick tells them apart by comparing
        // view ids.
        crisisText.setOnClickListener(this);
        substanceUseText.setOnClickListener(this);
        veteransText.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View view) {

        // The three branches build the same intent apart from the heading string and the file
        // constant. Adding a link takes another TextView, a listener and a branch of this shape.
        if(view.getId() == crisisText.getId()) {
            Intent intent = new Intent(getActivity(), Act_content.class);
            intent.putExtra("title", getString(R.string.resources));
            intent.putExtra("instr_title", getString(R.string.crisis_support));
            intent.putExtra("file", Constants.CONTENT_DIR + File.separator + Constants.CRISIS_SUPPORT_FILE);
            startActivity(intent);
        }

        if(view.getId() == substanceUseText.getId()) {
            Intent intent = new Intent(getActivity(), Act_content.class);
            intent.putExtra("title", getString(R.string.resources));
            intent.putExtra("instr_title", getString(R.string.substance_use_support));
            intent.putExtra("file", Constants.CONTENT_DIR + File.separator + Constants.SUBSTANCE_USE_SUPPORT_FILE);
            startActivity(intent);
        }

        if(view.getId() == veteransText.getId()) {
            Intent intent = new Intent(getActivity(), Act_content.class);
            intent.putExtra("title", getString(R.string.resources));
            intent.putExtra("instr_title", getString(R.string.for_veterans_and_service_members));
            intent.putExtra("file", Constants.CONTENT_DIR + File.separator + Constants.VETERANS_FILE);
            startActivity(intent);
        }
    }
}
