/*
 * Stand-in for the Cast media description (com.google.android.gms.cast.MediaInfo). The project
 * only reads it as a field of other cast objects, so it keeps none of its own fields.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class MediaInfo extends AbstractSafeParcelable {

    /**
     * Skips every field of the parcelled object.
     */
    public static final Parcelable.Creator<MediaInfo> CREATOR = new Parcelable.Creator<MediaInfo>() {
        @Override
        public MediaInfo createFromParcel(Parcel parcel) {
            parcel.setDataPosition(SafeParcelReader.validateObjectHeader(parcel));
            return new MediaInfo();
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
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
