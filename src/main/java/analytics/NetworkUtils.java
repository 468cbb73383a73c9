/*
 * Static checks: a preference-backed usage-data switch, current connectivity from
 * ConnectivityManager, and a fixed choice of goal storage.
 */
package analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import gov.va.mobilehealth.ncptsd.aims.CC.AppUtils;

/**
 * Whether analytics may report (the usage-data switch in Settings), whether a network is up, and
 * where goals are kept.
 */
public class NetworkUtils {

    /** Analytics is restricted when the user switched usage data off (on by default). */
    public static boolean isRestricted(Context context) {
        // The default of true makes a missing preference count as enabled, so analytics is allowed
        // until the user turns it off.
        return !AppUtils.getPreferenceBoolean(context, "usage_data_enabled", true);
    }

    public static boolean isAllowed(Context context) {
        return !isRestricted(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which also gives false.
        return info != null && info.isConnected();
    }

    public static boolean useDatabase(Context context) {
        // Files: no setting or caller ever selects the database store for goals.
        return false;
    }
}
