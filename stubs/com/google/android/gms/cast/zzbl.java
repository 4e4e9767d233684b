/*
 * Stand-in for a Cast value with two strings and two ints (com.google.android.gms.cast.zzbl),
 * holding the values zzbm reads from a parcel. Each field is named by the parcel field id that
 * fills it.
 */
package com.google.android.gms.cast;

public class zzbl {

    public final String field2;
    public final int field3;
    public final int field4;
    public final String field5;

    zzbl(String field2, int field3, int field4, String field5) {
        this.field2 = field2;
        this.field3 = field3;
        this.field4 = field4;
        this.field5 = field5;
    }
}
