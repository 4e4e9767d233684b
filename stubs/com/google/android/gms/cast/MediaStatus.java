/*
 * Stand-in for the Cast playback status (com.google.android.gms.cast.MediaStatus), holding the
 * values zzaj reads from a parcel. Each field is named by the parcel field id that fills it.
 */
package com.google.android.gms.cast;

import java.util.List;

/**
 * Exposes each parcel value as a public final field set by the constructor, whereas the library's
 * MediaStatus offers getters such as getMediaInfo and getPlayerState, which this stub lacks.
 */
public class MediaStatus {

    public final MediaInfo field2;
    public final long field3;
    public final int field4;
    public final double field5;
    public final int field6;
    public final int field7;
    public final long field8;
    public final long field9;
    public final double field10;
    public final boolean field11;
    public final long[] field12;
    public final int field13;
    public final int field14;
    public final String field15;
    public final int field16;
    public final List<MediaQueueItem> field17;
    public final boolean field18;
    public final AdBreakStatus field19;
    public final VideoInfo field20;

    MediaStatus(MediaInfo field2, long field3, int field4, double field5, int field6, int field7,
                long field8, long field9, double field10, boolean field11, long[] field12,
                int field13, int field14, String field15, int field16,
                List<MediaQueueItem> field17, boolean field18, AdBreakStatus field19,
                VideoInfo field20) {
        this.field2 = field2;
        this.field3 = field3;
        this.field4 = field4;
        this.field5 = field5;
        this.field6 = field6;
        this.field7 = field7;
        this.field8 = field8;
        this.field9 = field9;
        this.field10 = field10;
        this.field11 = field11;
        this.field12 = field12;
        this.field13 = field13;
        this.field14 = field14;
        this.field15 = field15;
        this.field16 = field16;
        this.field17 = field17;
        this.field18 = field18;
        this.field19 = field19;
        this.field20 = field20;
    }
}
