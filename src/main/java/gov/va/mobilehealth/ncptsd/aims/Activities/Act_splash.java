package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import gov.va.mobilehealth.ncptsd.aims.CC.App;
import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;
import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;

/**
 * The launcher, also opened by the reminder notifications. It prepares what every screen needs
 * (the notification channel, the tools and the favourites), then opens the licence agreement on
 * the first run and the home screen otherwise, handing on the notification's extras.
 */
public class Act_splash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlanCatalog.createNotificationChannel(getApplicationContext());
        App app = (App) getApplication();
        app.loadTools(this);
        app.loadFavorites(getApplicationContext());

        // An action button does not close its notification; the "later" action is the only other way.
        if (getIntent().getBooleanExtra("onNotificationStart", false)) {
            NotificationManagerCompat.from(this).cancel(getIntent().getIntExtra("notification_id", 0));
        }

        Intent next;
        if (AppUtils.isFirstTime(getApplicationContext())) {
            next = new Intent(this, Act_license_agreement.class);
        } else {
            next = new Intent(this, Act_home.class);
            if (getIntent().getExtras() != null) {
                next.putExtras(getIntent().getExtras());
            }
        }
        startActivity(next);
        finish();
    }
}
