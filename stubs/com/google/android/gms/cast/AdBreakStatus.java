/*
 * Stand-in for the Cast ad break status (com.google.android.gms.cast.AdBreakStatus). The project only
 * reads it as a field of MediaStatus, so it keeps none of its own fields.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class AdBreakStatus extends AbstractSafeParcelable {

    /**
     * Skips every field of the parcelled object.
     */
    public static final Parcelable.Creator<AdBreakStatus> CREATOR = new Parcelable.Creator<AdBreakStatus>() {
        @Override
        public AdBreakStatus createFromParcel(Parcel parcel) {
            parcel.setDataPosition(SafeParcelReader.validateObjectHeader(parcel));
            return new AdBreakStatus();
        }

        @Override
        public AdBreakStatus[] newArray(int size) {
            return new AdBreakStatus[size];
        }
    };

    /**
     * Writes an object with no fields.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
    }
}
