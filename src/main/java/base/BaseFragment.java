package base;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's screens that are shown inside an activity. The host hands each one its title
 * and the title of the screen it was opened from; the title is announced to accessibility
 * services when the fragment comes to the front, except once after a restore.
 */
public class BaseFragment extends Fragment {

    private String title;
    private String parentTitle;
    private boolean restored;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setParentTitle(String parentTitle) {
        this.parentTitle = parentTitle;
    }

    public void setRestored(boolean restored) {
        this.restored = restored;
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (!restored && title != null && view != null) {
            view.announceForAccessibility(parentTitle != null ? parentTitle + " " + title : title);
        }
        restored = false;
    }
}
