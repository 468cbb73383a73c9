/*
 * Gives one process-wide store for sign-in data kept in private shared preferences. getInstance
 * creates the store lazily under a static lock, and all reads go through a second lock held by
 * each instance. getDefaultAccount does a two-step lookup: the "defaultGoogleSignInAccount" key
 * gives an account id, and buildKey turns that id into the key holding the account's JSON, which
 * is then parsed.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import util.Checks;

import org.json.JSONException;

/**
 * Utility class providing a singleton to store and retrieve structured configuration data for the
 * sign-in module. Data is stored in {@link SharedPreferences}.
 */
public class SignInStore {
    /**
     * Created on the first getInstance call and reused after that; only read or written while
     * sLock is held.
     */
    @GuardedBy("sLock")
    private static SignInStore sInstance;
    private static final Lock sLock = new ReentrantLock();

    private final Lock mLock = new ReentrantLock();
    @GuardedBy("mLock")
    private final SharedPreferences mPrefs;

    /**
     * Gets the singleton {@link SignInStore} instance.
     *
     * @param context a context; its application context is used for the instance
     */
    public static SignInStore getInstance(Context context) {
        Checks.checkNotNull(context);
        // The null check and the creation both run under the lock, so concurrent first calls still
        // create only one instance.
        sLock.lock();
        try {
            if (sInstance == null) {
                // Uses the application context so that the singleton does not hold on to the
                // caller's activity.
                sInstance = new SignInStore(context.getApplicationContext());
            }
            return sInstance;
        } finally {
            sLock.unlock();
        }
    }

    private SignInStore(Context applicationContext) {
        mPrefs = applicationContext.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    private final GoogleSignInAccount readAccount(String iSignInAccountString) {
        // A missing or empty default id stops the lookup here, giving no account.
        if (TextUtils.isEmpty(iSignInAccountString)) {
            return null;
        }

        // For an id "abc" the stored JSON is read from "googleSignInAccount:abc".
        String signInAccountString = getStoredString(buildKey("googleSignInAccount", iSignInAccountString));

        if (signInAccountString != null) {
            try {
                return GoogleSignInAccount.fromJson(signInAccountString);
            } catch (JSONException e) {
                // Stored text that is not valid account JSON is treated the same as no stored
                // account.
                return null;
            }
        }
        return null;
    }

    private static String buildKey(String prefix, String iKey) {
        // String.valueOf makes a null part count as "null", the same text that append writes for
        // it.
        int prefixLen = String.valueOf(prefix).length();
        int keyLen = String.valueOf(iKey).length();
        StringBuilder sb = new StringBuilder(prefixLen + 1 + keyLen);
        sb.append(prefix).append(":").append(iKey);
        return sb.toString();
    }

    private final String getStoredString(String key) {
        // Preference reads are serialized on this instance's lock, matching the GuardedBy
        // annotation on mPrefs.
        mLock.lock();
        try {
            return mPrefs.getString(key, null);
        } finally {
            mLock.unlock();
        }
    }

    public GoogleSignInAccount getDefaultAccount() {
        // Returns null when no default id is stored or the account it points to is missing or
        // unparseable.
        return readAccount(getStoredString("defaultGoogleSignInAccount"));
    }
}
