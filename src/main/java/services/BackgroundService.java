/*
 * Returns the same LocalBinder to every bind, and its getService gives a client in the same
 * process this service object; the class adds no work of its own.
 */
package services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Started and bound by the home screen for as long as it is open; the home screen stops it when
 * it finishes.
 */
public class BackgroundService extends Service {

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BackgroundService getService() {
            return BackgroundService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
