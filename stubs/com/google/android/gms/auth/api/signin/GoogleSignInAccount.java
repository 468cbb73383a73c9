// Stand-in of Google sign-in's (play-services-auth) account class: a plain holder of a signed-in
// account, read back from the JSON that sign-in stores. Sign-in is an outside service and is not rebuilt.
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the account id; the Play services class also carries the email, the name and tokens.
 */
public class GoogleSignInAccount {
    private final String id;

    private GoogleSignInAccount(String id) {
        this.id = id;
    }

    /**
     * Parses a stored account, e.g. {"id":"123"}. A missing id reads as null; text that is not a
     * JSON object throws JSONException.
     */
    public static GoogleSignInAccount fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return new GoogleSignInAccount(object.isNull("id") ? null : object.getString("id"));
    }

    public String getId() {
        return id;
    }
}
