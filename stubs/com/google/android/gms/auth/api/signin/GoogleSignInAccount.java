// Stand-in of Google sign-in's (play-services-auth) account class: a plain holder of a signed-in
// account, read back from the JSON that sign-in stores. Sign-in is an outside service and is not rebuilt.
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String displayName;

    private GoogleSignInAccount(String id, String email, String displayName) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
    }

    /**
     * Parses a stored account, e.g. {"id":"123","email":"a@example.com","displayName":"A"}.
     * A missing field reads as null; text that is not a JSON object throws JSONException.
     */
    public static GoogleSignInAccount u(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return new GoogleSignInAccount(field(object, "id"), field(object, "email"),
                field(object, "displayName"));
    }

    private static String field(JSONObject object, String name) throws JSONException {
        return object.isNull(name) ? null : object.getString(name);
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
