package base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: title helpers for the toolbar and for accessibility services.
 */
public abstract class ToolBaseActivity extends AppCompatActivity {

    private String backTitle;

    /**
     * Announces the screen's title, e.g. the name of the screen it was opened from and its own.
     */
    public void announceScreenTitle(String title) {
        getWindow().getDecorView().post(() -> getWindow().getDecorView().announceForAccessibility(title));
    }

    /**
     * Shows the instructions title under the screen title.
     */
    public void setInstructionsTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(title);
        }
    }

    /**
     * The name of the screen that Up returns to; it describes the Up button once the toolbar is set.
     */
    public void setBackTitle(String title) {
        backTitle = title;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (backTitle != null && getSupportActionBar() != null) {
            getSupportActionBar().setHomeActionContentDescription(backTitle);
        }
    }
}
