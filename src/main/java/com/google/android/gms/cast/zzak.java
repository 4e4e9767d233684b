/*
 * Rebuilds a MediaTrack from a SafeParcel-format Parcel: a long at id 2, ints at ids 3 and 8, and
 * strings at ids 4 to 7 and 9. Fields are read in any order until the end offset, then passed to
 * the constructor.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzak implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Defaults stand for fields the parcel leaves out: zero for numbers, null for strings.
        long field2 = 0;
        String field4 = null;
        String field5 = null;
        String field6 = null;
        String field7 = null;
        String field9 = null;
        int field8 = 0;
        int field3 = 0;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // Masking keeps the low 16 bits, which are the field id. For example, a header of
            // 0x00100004 gives 4, which is read as a string.
            switch (65535 & header) {
                case 2:
                    field2 = SafeParcelReader.readLong(parcel, header);
                    break;
                case 3:
                    field3 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    field4 = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    field5 = SafeParcelReader.createString(parcel, header);
                    break;
                case 6:
                    field6 = SafeParcelReader.createString(parcel, header);
                    break;
                case 7:
                    field7 = SafeParcelReader.createString(parcel, header);
                    break;
                case 8:
                    // Field 8 is passed after the strings, while field 3 is the second
                    // argument.
                    field8 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 9:
                    field9 = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // Unknown ids are skipped rather than rejected, so extra fields do not stop
                    // parsing.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Fails if reading did not end exactly at the object's end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new MediaTrack(field2, field3, field4, field5, field6, field7, field8, field9);
    }

    @Override
    public final Object[] newArray(int size) {
        return new MediaTrack[size];
    }
}
