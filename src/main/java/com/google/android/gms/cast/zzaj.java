/*
 * Rebuilds a MediaStatus from a SafeParcel-format Parcel, reading up to nineteen numbered fields
 * (ids 2 to 20) in whatever order they appear, then passing them to the constructor. Three entries
 * are nested objects and one is a typed list of MediaQueueItem. The rest are plain numbers, flags,
 * a long array and a string.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class zzaj implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Marks where this object's fields end; the loop below reads headers until the position
        // reaches it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        MediaInfo mediaInfo = null;
        long field3 = 0;
        double field5 = 0.0d;
        boolean field11 = false;
        long[] field12 = null;
        String field15 = null;
        // Stays null when field 17 is absent, so the constructor receives null rather than an
        // empty list.
        ArrayList queueItems = null;
        long field8 = 0;
        long field9 = 0;
        double field10 = 0.0d;
        AdBreakStatus adBreakStatus = null;
        VideoInfo videoInfo = null;
        // Every primitive defaults to zero or false when its field is missing from the parcel.
        int field4 = 0;
        int field6 = 0;
        int field7 = 0;
        int field13 = 0;
        int field14 = 0;
        int field16 = 0;
        boolean field18 = false;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // Each case ends with continue, which starts the next loop pass directly. Here it acts
            // the same as break, because nothing follows the switch in the loop body.
            switch (65535 & header) {
                case 2:
                    mediaInfo = SafeParcelReader.createParcelable(parcel, header, MediaInfo.CREATOR);
                    continue;
                case 3:
                    // Ids 3, 8 and 9 are longs, 5 and 10 are doubles, and 4, 6, 7, 13, 14 and 16
                    // are ints, so each id uses the read call of its own type.
                    field3 = SafeParcelReader.readLong(parcel, header);
                    continue;
                case 4:
                    field4 = SafeParcelReader.readInt(parcel, header);
                    continue;
                case 5:
                    field5 = SafeParcelReader.readDouble(parcel, header);
                    continue;
                case 6:
                    field6 = SafeParcelReader.readInt(parcel, header);
                    continue;
                case 7:
                    field7 = SafeParcelReader.readInt(parcel, header);
                    continue;
                case 8:
                    field8 = SafeParcelReader.readLong(parcel, header);
                    continue;
                case 9:
                    field9 = SafeParcelReader.readLong(parcel, header);
                    continue;
                case 10:
                    field10 = SafeParcelReader.readDouble(parcel, header);
                    continue;
                case 11:
                    field11 = SafeParcelReader.readBoolean(parcel, header);
                    continue;
                case 12:
                    field12 = SafeParcelReader.createLongArray(parcel, header);
                    continue;
                case 13:
                    field13 = SafeParcelReader.readInt(parcel, header);
                    continue;
                case 14:
                    field14 = SafeParcelReader.readInt(parcel, header);
                    continue;
                case 15:
                    field15 = SafeParcelReader.createString(parcel, header);
                    continue;
                case 16:
                    field16 = SafeParcelReader.readInt(parcel, header);
                    continue;
                case 17:
                    // Each element is rebuilt with MediaQueueItem.CREATOR, so the list holds
                    // MediaQueueItem objects in parcel order.
                    queueItems = SafeParcelReader.createTypedList(parcel, header, MediaQueueItem.CREATOR);
                    continue;
                case 18:
                    field18 = SafeParcelReader.readBoolean(parcel, header);
                    continue;
                case 19:
                    adBreakStatus = SafeParcelReader.createParcelable(parcel, header, AdBreakStatus.CREATOR);
                    continue;
                case 20:
                    videoInfo = SafeParcelReader.createParcelable(parcel, header, VideoInfo.CREATOR);
                    continue;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    continue;
            }
        }
        // Checks that the reader stopped exactly at end, so a field whose length disagrees with
        // its header is caught.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Arguments follow the MediaStatus constructor order; for example field4, the third
        // argument, comes after the field3 long.
        return new MediaStatus(mediaInfo, field3, field4, field5, field6, field7, field8, field9, field10, field11, field12, field13, field14, field15, field16, queueItems, field18, adBreakStatus, videoInfo);
    }

    @Override
    public final Object[] newArray(int size) {
        return new MediaStatus[size];
    }
}
