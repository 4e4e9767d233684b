/*
 * Stand-in for the Cast queue item (com.google.android.gms.cast.MediaQueueItem), holding the values
 * zzai reads from a parcel. Each field is named by the parcel field id that fills it.
 */
package com.google.android.gms.cast;

import android.os.Parcelable;

public class MediaQueueItem {

    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<MediaQueueItem> CREATOR = new zzai();

    public final MediaInfo field2;
    public final int field3;
    public final boolean field4;
    public final double field5;
    public final double field6;
    public final double field7;
    public final long[] field8;
    public final String field9;

    MediaQueueItem(MediaInfo field2, int field3, boolean field4, double field5, double field6,
                   double field7, long[] field8, String field9) {
        this.field2 = field2;
        this.field3 = field3;
        this.field4 = field4;
        this.field5 = field5;
        this.field6 = field6;
        this.field7 = field7;
        this.field8 = field8;
        this.field9 = field9;
    }
}
