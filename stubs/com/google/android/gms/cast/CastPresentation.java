/*
 * Stand-in for the Cast remote display presentation (com.google.android.gms.cast.CastPresentation):
 * a plain Presentation on the given display.
 */
package com.google.android.gms.cast;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;

public class CastPresentation extends Presentation {

    public CastPresentation(Context context, Display display) {
        super(context, display);
    }
}
