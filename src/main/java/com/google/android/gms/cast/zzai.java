/*
 * Rebuilds a MediaQueueItem from a Parcel in SafeParcel form. Each field is a header plus a value,
 * and fields are read in any order until the object's end offset, then all are passed to the
 * constructor.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzai implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Reads the object header and gives the parcel position where this object's fields stop.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        MediaInfo mediaInfo = null;
        long[] field8 = null;
        String field9 = null;
        double field5 = 0.0d;
        double field6 = 0.0d;
        double field7 = 0.0d;
        // Fields absent from the parcel keep these defaults: zero, false or null.
        int field3 = 0;
        boolean field4 = false;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The low 16 bits of the header are the field id. For example, a header of 0x00040003
            // masks to 3, so an int is read into field3.
            switch (65535 & header) {
                case 2:
                    mediaInfo = SafeParcelReader.createParcelable(parcel, header, MediaInfo.CREATOR);
                    break;
                case 3:
                    field3 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    field4 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 5:
                    field5 = SafeParcelReader.readDouble(parcel, header);
                    break;
                case 6:
                    field6 = SafeParcelReader.readDouble(parcel, header);
                    break;
                case 7:
                    field7 = SafeParcelReader.readDouble(parcel, header);
                    break;
                case 8:
                    field8 = SafeParcelReader.createLongArray(parcel, header);
                    break;
                case 9:
                    field9 = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // Skipping unknown ids lets parcels that carry extra fields still be read.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new MediaQueueItem(mediaInfo, field3, field4, field5, field6, field7, field8, field9);
    }

    @Override
    public final Object[] newArray(int size) {
        return new MediaQueueItem[size];
    }
}
