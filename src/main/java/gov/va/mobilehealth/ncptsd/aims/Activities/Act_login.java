package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened after "reset application" with the extra "logout": signs the stored account out and
 * starts the flow again at the licence agreement. Sign-in itself is an outside service.
 */
public class Act_login extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("logout", false)) {
            // the sign-in library keeps its account in this preferences file (see app.signin.SignInStore)
            getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE).edit().clear().commit();
        }
        startActivity(new Intent(this, Act_license_agreement.class));
        finish();
    }
}
