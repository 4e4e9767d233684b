package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

/**
 * Rebuilds a MediaStatus from a parcel; unset fields keep the zero, false or null defaults.
 */
public final class zzaj implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int zzd = SafeParcelReader.validateObjectHeader(parcel);
        MediaInfo mediaInfo = null;
        long j = 0;
        double d = 0.0d;
        boolean z2 = false;
        long[] jArr = null;
        String str = null;
        ArrayList arrayList = null;
        long j2 = 0;
        long j3 = 0;
        double d2 = 0.0d;
        AdBreakStatus adBreakStatus2 = null;
        VideoInfo videoInfo2 = null;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        int i5 = 0;
        int i6 = 0;
        int i7 = 0;
        boolean z3 = false;
        // Fields may arrive in any order; each id overwrites its variable, so a repeated id keeps
        // the last value.
        while (parcel.dataPosition() < zzd) {
            int readInt = parcel.readInt();
            switch (65535 & readInt) {
                case 2:
                    mediaInfo = SafeParcelReader.createParcelable(parcel, readInt, MediaInfo.CREATOR);
                    // continue and break behave the same here, as the switch is the last statement
                    // in the loop.
                    continue;
                case 3:
                    j = SafeParcelReader.readLong(parcel, readInt);
                    continue;
                case 4:
                    i2 = SafeParcelReader.readInt(parcel, readInt);
                    continue;
                case 5:
                    d = SafeParcelReader.readDouble(parcel, readInt);
                    continue;
                case 6:
                    i3 = SafeParcelReader.readInt(parcel, readInt);
                    continue;
                case 7:
                    i4 = SafeParcelReader.readInt(parcel, readInt);
                    continue;
                case 8:
                    j2 = SafeParcelReader.readLong(parcel, readInt);
                    continue;
                case 9:
                    j3 = SafeParcelReader.readLong(parcel, readInt);
                    continue;
                case 10:
                    d2 = SafeParcelReader.readDouble(parcel, readInt);
                    continue;
                case 11:
                    z2 = SafeParcelReader.readBoolean(parcel, readInt);
                    continue;
                case 12:
                    jArr = SafeParcelReader.createLongArray(parcel, readInt);
                    continue;
                case 13:
                    i5 = SafeParcelReader.readInt(parcel, readInt);
                    continue;
                case 14:
                    i6 = SafeParcelReader.readInt(parcel, readInt);
                    continue;
                case 15:
                    str = SafeParcelReader.createString(parcel, readInt);
                    continue;
                case 16:
                    i7 = SafeParcelReader.readInt(parcel, readInt);
                    continue;
                case 17:
                    // Reads a typed list whose elements are built by MediaQueueItem.CREATOR.
                    arrayList = SafeParcelReader.createTypedList(parcel, readInt, MediaQueueItem.CREATOR);
                    continue;
                case 18:
                    z3 = SafeParcelReader.readBoolean(parcel, readInt);
                    continue;
                case 19:
                    adBreakStatus2 = SafeParcelReader.createParcelable(parcel, readInt, AdBreakStatus.CREATOR);
                    continue;
                case 20:
                    videoInfo2 = SafeParcelReader.createParcelable(parcel, readInt, VideoInfo.CREATOR);
                    continue;
                default:
                    // Skips the value of an unrecognised id so later fields stay aligned.
                    SafeParcelReader.skipUnknownField(parcel, readInt);
                    continue;
            }
        }
        // Checks that the read position matches the end position.
        SafeParcelReader.ensureAtEnd(parcel, zzd);
        // Arguments follow the MediaStatus constructor order; for example id 4 fills i2, the third
        // argument, after the id 3 long.
        return new MediaStatus(mediaInfo, j, i2, d, i3, i4, j2, j3, d2, z2, jArr, i5, i6, str, i7, arrayList, z3, adBreakStatus2, videoInfo2);
    }

    @Override
    public final Object[] newArray(int i) {
        return new MediaStatus[i];
    }
}
