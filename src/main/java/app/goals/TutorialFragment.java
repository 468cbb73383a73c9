/*
 * Runs a button-driven tutorial inside Act_home. populatePager loads the page list from a JSON
 * asset into a pager that has swiping turned off, so the next, previous and done buttons are the
 * only way to move between pages. onClick changes which buttons and spacer views are visible
 * before changing the page, and done returns the home screen to section 0. The host activity is
 * captured in onCreate and used both by the page listener and by the done button.
 */
package app.goals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import app.support.TutorialPagerAdapter;

import base.BaseFragment;

import gov.va.mobilehealth.ncptsd.aims.Activities.Act_home;
import gov.va.mobilehealth.ncptsd.aims.CC.ActivableViewPager;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.Constants;
import gov.va.mobilehealth.ncptsd.aims.R;

import org.json.JSONArray;
import org.json.JSONException;

public class TutorialFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Pager whose swiping is disabled in populatePager, so page changes come only from onClick.
     */
    private ActivableViewPager pager;
    private Act_home home;

    private Button nextButton;
    private Button previousButton;
    private Button doneButton;
    /**
     * Spacer shown alongside the previous button and changed by both the next and previous
     * branches.
     */
    private View paddingView;
    private View donePaddingView;

    /**
     * This method builds the tutorial pages from the tutorial resource file.
     */
    public void populatePager(){
        // If the asset text is not a valid JSON array, the exception is printed and the pager
        // keeps no adapter, leaving the tutorial empty.
        JSONArray data;
        try {
            data = new JSONArray(AppUtils.readAssetText(getActivity(), Constants.TUTORIAL_FILE));
            pager.setAdapter(new TutorialPagerAdapter(getChildFragmentManager(), data));
            // Turning off paging keeps the user from swiping past the button state that onClick
            // manages.
            pager.setPagingEnabled(false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the host to be Act_home; the page listener and the done button both call it.
        home = (Act_home)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = (View) inflater.inflate(R.layout.frag_tutorial, container, false);

        pager = v.findViewById(R.id.tutorial_pager);
        nextButton = v.findViewById(R.id.tutorial_btn_next);
        previousButton = v.findViewById(R.id.tutorial_btn_previous);
        doneButton = v.findViewById(R.id.tutorial_btn_done);
        paddingView = v.findViewById(R.id.tutorial_btn_padding);
        donePaddingView = v.findViewById(R.id.tutorial_btn_padding_done);

        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Runs on every page change, whether it comes from next or from previous.
                home.hideToolbarKeyboard();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        populatePager();

        return v;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == nextButton.getId()) {
            // The buttons are updated for the page about to be shown: from index 6 the target is
            // 7, and 7 >= 7 shows done in place of next; from index 2 the target is 3, which shows
            // previous and hides done.
            if (pager.getCurrentItem() + 1 >= 7) {
                nextButton.setVisibility(View.GONE);
                paddingView.setVisibility(View.GONE);
                doneButton.setVisibility(View.VISIBLE);
                donePaddingView.setVisibility(View.VISIBLE);
            } else {
                previousButton.setVisibility(View.VISIBLE);
                paddingView.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.GONE);
                donePaddingView.setVisibility(View.GONE);
            }
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
        if(v.getId() == previousButton.getId()){
            // Moving from index 1 to index 0 hides previous and its spacer; any later page shows
            // next again. Done is hidden in both cases.
            if(pager.getCurrentItem() - 1 == 0){
                previousButton.setVisibility(View.GONE);
                paddingView.setVisibility(View.GONE);
            }
            else{
                nextButton.setVisibility(View.VISIBLE);
                paddingView.setVisibility(View.VISIBLE);
            }
            doneButton.setVisibility(View.GONE);
            donePaddingView.setVisibility(View.GONE);
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
        if(v.getId() == doneButton.getId()){
            // Returns Act_home to its first section, the same step the intro fragment takes after
            // the quiz.
            home.setCurrentSection(0);
            home.showSection(false);
        }
    }
}
