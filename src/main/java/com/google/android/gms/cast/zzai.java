package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a MediaQueueItem from a parcel; fields absent from the parcel keep the defaults below.
 */
public final class zzai implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Reads the object header and returns the end position that bounds the field loop.
        int zzd = SafeParcelReader.validateObjectHeader(parcel);
        MediaInfo mediaInfo = null;
        long[] jArr = null;
        String str = null;
        double d = 0.0d;
        double d2 = 0.0d;
        double d3 = 0.0d;
        int i = 0;
        boolean z = false;
        while (parcel.dataPosition() < zzd) {
            int readInt = parcel.readInt();
            // The low 16 bits of the header int are the field id; the rest is passed to the reader
            // to size the value.
            switch (65535 & readInt) {
                case 2:
                    mediaInfo = SafeParcelReader.createParcelable(parcel, readInt, MediaInfo.CREATOR);
                    break;
                case 3:
                    i = SafeParcelReader.readInt(parcel, readInt);
                    break;
                case 4:
                    z = SafeParcelReader.readBoolean(parcel, readInt);
                    break;
                case 5:
                    d = SafeParcelReader.readDouble(parcel, readInt);
                    break;
                case 6:
                    d2 = SafeParcelReader.readDouble(parcel, readInt);
                    break;
                case 7:
                    d3 = SafeParcelReader.readDouble(parcel, readInt);
                    break;
                case 8:
                    jArr = SafeParcelReader.createLongArray(parcel, readInt);
                    break;
                case 9:
                    str = SafeParcelReader.createString(parcel, readInt);
                    break;
                default:
                    // Unknown field ids are skipped so parcels with newer fields still read.
                    SafeParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        // Checks that reading stopped exactly at the end position.
        SafeParcelReader.ensureAtEnd(parcel, zzd);
        // Argument order must match the MediaQueueItem constructor, not the field id order.
        return new MediaQueueItem(mediaInfo, i, z, d, d2, d3, jArr, str);
    }

    @Override
    public final Object[] newArray(int i) {
        return new MediaQueueItem[i];
    }
}
