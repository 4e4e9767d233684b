/*
 * Rebuilds a zzbl from a SafeParcel-format Parcel, reading strings at ids 2 and 5 and ints at ids
 * 3 and 4 until the object's end offset, then constructing it.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzbm implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String field2 = null;
        String field5 = null;
        int field4 = 0;
        // Missing int fields stay 0 and missing strings stay null.
        int field3 = 0;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            switch (65535 & header) {
                case 2:
                    field2 = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    // Field 3 is passed before field 4 in the constructor.
                    field3 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    field4 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 5:
                    field5 = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // Ids other than 2 to 5 are stepped over using the length in their header.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzbl(field2, field3, field4, field5);
    }

    @Override
    public final Object[] newArray(int size) {
        // Sized array for Parcelable.Creator bulk reads; its elements start null.
        return new zzbl[size];
    }
}
