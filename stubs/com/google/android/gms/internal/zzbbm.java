/*
 * Stand-in for a Play services cast view (com.google.android.gms.internal.zzbbm); the project only
 * sets its padding, which View provides.
 */
package com.google.android.gms.internal;

import android.content.Context;
import android.view.View;

public class zzbbm extends View {

    public zzbbm(Context context) {
        super(context);
    }
}
