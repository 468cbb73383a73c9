package app.support;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.goals.TutorialPageFragment;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Pager adapter of the tutorial: one TutorialPageFragment per object of the tutorial's JSON
 * array, numbered from 1.
 */
public class TutorialPagerAdapter extends FragmentStatePagerAdapter {
    private final JSONArray pages;

    public TutorialPagerAdapter(FragmentManager fm, JSONArray pages) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        try {
            return TutorialPageFragment.newInstance(String.valueOf(position + 1), pages.getJSONObject(position).toString());
        } catch (JSONException e) {
            throw new IllegalStateException("Tutorial page " + position + " is not a JSON object", e);
        }
    }

    @Override
    public int getCount() {
        return pages.length();
    }
}
