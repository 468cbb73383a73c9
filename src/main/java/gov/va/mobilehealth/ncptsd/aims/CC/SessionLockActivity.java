package gov.va.mobilehealth.ncptsd.aims.CC;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import gov.va.mobilehealth.ncptsd.aims.Activities_settings.Act_show_insert_pin;

import java.util.concurrent.TimeUnit;

import base.ToolBaseActivity;

/**
 * Base class that asks for the PIN when returning to the app,
 * unless no PIN is set or less than 60 seconds have passed
 * since the app was left.
 */
public abstract class SessionLockActivity extends ToolBaseActivity {
	// PIN/session-lock state 
	public static boolean lockPending = false;
	/**
	 * These flags are static and every screen of the app extends this class, so they share one
	 * state: moving to another screen records the focus that the new screen gains.
	 */
	public static boolean hasWindowFocus = false;
	public static boolean backPressed = false;

	/**
	 * Checks whether a pending session timeout should result in launching
	 * the PIN verification screen.
	 */
	private void requirePinIfTimedOut() {
	    if (lockPending) {
	    	// Cleared first, so a stale flag cannot cause a second prompt on a later start.
	    	lockPending = false; // reset indicator flag
	    	// only challenge if the user has set up a PIN to verify against
	    	if (PlanCatalog.hasPin(getApplicationContext())) {
                App mApp = ((App)getApplication());
                long sessionStart = mApp.getSessionStart();
                long sessionEnd = System.currentTimeMillis();
                long diffInMsec = sessionEnd - sessionStart;
                long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMsec);
	            
	            // Same 60-second rule, truncated to whole seconds: 59,999 ms away gives no prompt.
	            if (diffInSec >= 60L) // grace period expired
	            	startActivity(new Intent(getApplicationContext(), Act_show_insert_pin.class));

	    	}
	    }
	}

	@Override
	public void onBackPressed() {
		// Set before super, so the focus loss caused by going back is not counted as leaving.
		backPressed = true;
		((App)getApplication()).setSessionStart(System.currentTimeMillis());
        super.onBackPressed();
    }

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}

	@Override
	protected void onStart() {
	    requirePinIfTimedOut(); // ask for the PIN if the lock timed out
	    super.onStart();
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    markLeftApp(); // schedule PIN re-check for the next start
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		hasWindowFocus = hasFocus;
        // losing focus right after a back press that closes the screen doesn't count as leaving the app
        if (backPressed && !hasFocus) {
            backPressed = false;
            // Pretends focus was kept when back finished this screen, so the onStop right after it
            // does not set lockPending. Back that keeps the screen (the root one, whose task moves to
            // the back) leaves the app.
            hasWindowFocus = isFinishing();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /** 
     * Marks that the app was left, so that the next start checks
     * whether the PIN has to be entered again.
     */
    public void markLeftApp() {
        // Marks the app as left only when focus was really lost. The session timestamp is reset at
        // that moment.
        if (!hasWindowFocus) {
            lockPending = true;
            ((App)getApplication()).setSessionStart(System.currentTimeMillis());
        }
    }

}
