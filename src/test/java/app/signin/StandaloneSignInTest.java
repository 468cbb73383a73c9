/*
 * Checks that SignInStore.getDefaultAccount reads the default account from the shared preferences
 * file the test writes to. The default key names an id, and the account is the JSON stored under
 * that id's key. It returns null when the id is missing or empty, when no entry exists for it, or
 * when the entry does not parse.
 */
package app.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SignInStore.getDefaultAccount. */
@RunWith(RobolectricTestRunner.class)
public class StandaloneSignInTest {

    private SharedPreferences prefs;

    @Before
    public void freshStore() throws Exception {
        // the singleton keeps the first application's preferences; each test has a new application
        Field instance = SignInStore.class.getDeclaredField("sInstance");
        // The field is private, so it is made accessible. It is set with a null target because it
        // is static, and the next getInstance then has to create a new store.
        instance.setAccessible(true);
        instance.set(null, null);
        prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    private GoogleSignInAccount defaultAccount() {
        return SignInStore.getInstance(RuntimeEnvironment.getApplication()).getDefaultAccount();
    }

    @Test
    public void storedAccountReadsBack() {
        // commit writes synchronously, so the store sees the entries as soon as it reads.
        prefs.edit().putString("defaultGoogleSignInAccount", "42")
                .putString("googleSignInAccount:42",
                        "{\"id\":\"42\",\"email\":\"sam@example.com\",\"displayName\":\"Sam\"}")
                .commit();
        GoogleSignInAccount account = defaultAccount();
        assertEquals("42", account.getId());
    }

    @Test
    public void missingEmptyOrBadAccountIsNull() {
        assertNull(defaultAccount());
        prefs.edit().putString("defaultGoogleSignInAccount", "").commit();
        assertNull(defaultAccount());
        prefs.edit().putString("defaultGoogleSignInAccount", "42").commit();
        assertNull(defaultAccount()); // no googleSignInAccount:42 entry
        prefs.edit().putString("googleSignInAccount:42", "not json").commit();
        assertNull(defaultAccount());
    }
}
