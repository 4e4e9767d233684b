/*
 * Stand-in for the Cast remote display service
 * (com.google.android.gms.cast.CastRemoteDisplayLocalService): a plain started service that
 * offers no binding.
 */
package com.google.android.gms.cast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CastRemoteDisplayLocalService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
