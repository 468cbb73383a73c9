package gov.va.mobilehealth.ncptsd.aims.CC;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import gov.va.mobilehealth.ncptsd.aims.Activities_settings.Act_show_insert_pin;

import java.util.concurrent.TimeUnit;

/**
 * Base class that asks for the PIN when returning to the app,
 * unless no PIN is set or less than 60 seconds have passed
 * since the app was left.
 */
public abstract class PinLockActivity extends AppCompatActivity {
	// PIN/session-lock state 
	public static boolean lockPending = false;
	/**
	 * These flags are static, so every subclass shares one state, and the focus value is whatever
	 * the last reporting activity saw.
	 */
	public static boolean hasWindowFocus = false;
	public static boolean backPressed = false;

	/**
	 * Checks whether a pending session timeout should result in launching
	 * the PIN verification screen.
	 */
	private void requirePinIfTimedOut() {
	    if (lockPending) {
	    	// Cleared before the PIN check, so each leave triggers at most one check, even when no
	    	// PIN is set.
	    	lockPending = false; // reset indicator flag

	    	// only challenge if the user has set up a PIN to verify against
	    	if (PlanCatalog.hasPin(getApplicationContext())) {
                App mApp = ((App)getApplication());
                long sessionStart = mApp.getSessionStart();
                long sessionEnd = System.currentTimeMillis();
                long diffInMsec = sessionEnd - sessionStart;
                long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMsec);
	            
	            // toSeconds truncates. Left at 10,000 ms and back at 69,999 ms gives 59 s and no
	            // prompt; back at 70,000 ms gives 60 s and the PIN screen.
	            if (diffInSec >= 60L) // grace period expired
	            	startActivity(new Intent(getApplicationContext(), Act_show_insert_pin.class));
	    	}
	    }
	}

	@Override
	public void onBackPressed() {
		// Set before super so that the focus loss caused by going back is not taken as leaving the
		// app.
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
	    // Runs before super.onStart, so the PIN screen is requested before this activity finishes
	    // starting.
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
        // losing focus right after a back press doesn't count as leaving the app
        if (backPressed && !hasFocus) {
            backPressed = false;
            // Forcing true makes the onStop that follows skip markLeftApp's marking. backPressed
            // is cleared so this happens once per back press.
            hasWindowFocus = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /** 
     * Marks that the app was left, so that the next start checks
     * whether the PIN has to be entered again.
     */
    public void markLeftApp() {
        // Only a stop that follows a real focus loss marks the app as left. This also restarts the
        // timer used by requirePinIfTimedOut.
        if (!hasWindowFocus) {
            lockPending = true;
            ((App)getApplication()).setSessionStart(System.currentTimeMillis());
        }
    }
    
}
