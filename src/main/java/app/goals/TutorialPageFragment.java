/*
 * Shows one tutorial page built from a JSON string passed in as a fragment argument. newInstance
 * stores the string and a page label in the arguments, onCreate parses them, and onCreateView
 * finds the progress bar and the content layout and then calls populateContent. populateContent
 * sets the progress bar from the JSON "page" value and builds the page's views from its "content"
 * text.
 */
package app.goals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;

import gov.va.mobilehealth.ncptsd.aims.CC.ContentViewFactory;
import gov.va.mobilehealth.ncptsd.aims.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TutorialPageFragment extends Fragment {

    private RoundCornerProgressBar progressBar;
    private LinearLayout contentLayout;
    /**
     * Stays null when there are no arguments or the data is not a JSON object, and populateContent
     * then leaves the page blank.
     */
    private JSONObject pageJson;
    /**
     * Label taken as given for the accessibility text; it is never parsed as a number.
     */
    private String pageNumber;

    /**
     * Create a new instance of TutorialPageFragment, providing the page number and "data"
     * as arguments.
     */
    public static TutorialPageFragment newInstance(String nPage, String data) {
        // Data goes into the arguments instead of fields so that it is there again when the
        // framework recreates the fragment.
        TutorialPageFragment f = new TutorialPageFragment();

        // Supply data input as an argument.
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreate.
        args.putString("data", data);
        args.putString("n_page", nPage);
        f.setArguments(args);

        return f;
    }

    /**
     * Fills the progress bar and the content layout of this page from the page JSON.
     */
    public void populateContent(){
        int progressPage;
        String content;

        // A missing "page" or "content" key throws a JSONException, which is printed, and the page
        // is left only partly filled.
        if(pageJson != null)
        try {
            progressPage = pageJson.getInt("page");
            content= pageJson.getString("content");

            progressBar.setProgress(progressPage);
            // Builds text of the form "page 3 of 8", with the total fixed at 8 whatever the page
            // count.
            progressBar.setContentDescription(getString(R.string.page) + " " + pageNumber + " "+ getString(R.string.of) + " 8");

            // The raw "content" string is turned into child views inside contentLayout, using
            // normal text size, medium padding and white as the color resource.
            ContentViewFactory.populateLayout(getActivity(), getActivity().getLayoutInflater(), contentLayout,
                    content, R.dimen.txt_normal, R.dimen.padding_medium, android.R.color.white);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetch arguments from bundle
        if(getArguments() != null) {
            String data =  getArguments().getString("data");
            pageNumber =  getArguments().getString("n_page");

            //Convert to JSONObject:
            try {
                // Runs in onCreate, before onCreateView, so the parsed JSON is ready when
                // populateContent reads it.
                pageJson = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = (View) inflater.inflate(R.layout.page_tutorial, container, false);

        progressBar = v.findViewById(R.id.pager_tutorial_pbar);
        contentLayout = v.findViewById(R.id.pager_tutorial_layout);

        // Must come after both findViewById calls, since populateContent writes to those views.
        populateContent();

        return v;
    }

}
