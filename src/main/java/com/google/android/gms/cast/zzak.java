package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a MediaTrack from a parcel; missing fields stay zero or null.
 */
public final class zzak implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int zzd = SafeParcelReader.validateObjectHeader(parcel);
        long j = 0;
        String str = null;
        String str2 = null;
        String str3 = null;
        String str4 = null;
        String str5 = null;
        int i = 0;
        int i2 = 0;
        while (parcel.dataPosition() < zzd) {
            int readInt = parcel.readInt();
            // Masking with 65535 keeps only the field id from the header.
            switch (65535 & readInt) {
                case 2:
                    j = SafeParcelReader.readLong(parcel, readInt);
                    break;
                case 3:
                    i2 = SafeParcelReader.readInt(parcel, readInt);
                    break;
                case 4:
                    str = SafeParcelReader.createString(parcel, readInt);
                    break;
                case 5:
                    str2 = SafeParcelReader.createString(parcel, readInt);
                    break;
                case 6:
                    str3 = SafeParcelReader.createString(parcel, readInt);
                    break;
                case 7:
                    str4 = SafeParcelReader.createString(parcel, readInt);
                    break;
                case 8:
                    // Field 8 goes into i, which is passed after the strings, while field 3 fills
                    // i2 as the second argument.
                    i = SafeParcelReader.readInt(parcel, readInt);
                    break;
                case 9:
                    str5 = SafeParcelReader.createString(parcel, readInt);
                    break;
                default:
                    // Skips unknown ids so the next header is read at the correct position.
                    SafeParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        // Checks that reading ended at the end position.
        SafeParcelReader.ensureAtEnd(parcel, zzd);
        return new MediaTrack(j, i2, str, str2, str3, str4, i, str5);
    }

    @Override
    public final Object[] newArray(int i) {
        return new MediaTrack[i];
    }
}
