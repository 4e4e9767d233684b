/*
 * Stand-in for the Cast video description (com.google.android.gms.cast.VideoInfo). The project only
 * reads it as a field of MediaStatus, so it keeps none of its own fields.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class VideoInfo extends AbstractSafeParcelable {

    /**
     * Skips every field of the parcelled object.
     */
    public static final Parcelable.Creator<VideoInfo> CREATOR = new Parcelable.Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel parcel) {
            parcel.setDataPosition(SafeParcelReader.validateObjectHeader(parcel));
            return new VideoInfo();
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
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
