package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a zzbl from a parcel with two strings and two ints.
 */
public final class zzbm implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int zzd = SafeParcelReader.validateObjectHeader(parcel);
        String str = null;
        String str2 = null;
        int i = 0;
        int i2 = 0;
        while (parcel.dataPosition() < zzd) {
            int readInt = parcel.readInt();
            switch (65535 & readInt) {
                case 2:
                    str = SafeParcelReader.createString(parcel, readInt);
                    break;
                case 3:
                    // Field 3 fills i2, which is passed before field 4's i in the constructor.
                    i2 = SafeParcelReader.readInt(parcel, readInt);
                    break;
                case 4:
                    i = SafeParcelReader.readInt(parcel, readInt);
                    break;
                case 5:
                    str2 = SafeParcelReader.createString(parcel, readInt);
                    break;
                default:
                    // Unknown ids are skipped rather than failing.
                    SafeParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        // Checks that the read position matches the end position.
        SafeParcelReader.ensureAtEnd(parcel, zzd);
        return new zzbl(str, i2, i, str2);
    }

    @Override
    public final Object[] newArray(int i) {
        return new zzbl[i];
    }
}
