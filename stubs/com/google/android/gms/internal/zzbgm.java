/*
 * Stand-in for the Play services parcel field reader (com.google.android.gms.internal.zzbgm) used
 * by the Parcelable.Creator classes in com.google.android.gms.cast.
 *
 * Parcel form: an object is a header int followed by its fields; each field is a header int
 * followed by its value. In a header the low 16 bits are the field id and the high 16 bits the
 * value size in bytes; when the high 16 bits are 0xFFFF the size is the next int instead. The
 * object header sizes the whole field list, which sets the end position. Fixed-size values are
 * an int (int, boolean as 0/1) or a long/double; other values are written with Parcel's own
 * writers (writeString, writeLongArray, writeTypedList, the object's own fields) and a size of 0
 * stands for null.
 */
package com.google.android.gms.internal;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class zzbgm {

    private zzbgm() {
    }

    /**
     * Reads the object header and returns the end position of its fields.
     */
    public static int zzd(Parcel parcel) {
        int header = parcel.readInt();
        int size = sizeOf(parcel, header);
        int start = parcel.dataPosition();
        int end = start + size;
        if (size < 0 || end > parcel.dataSize()) {
            throw new BadParcelableException("Object size " + size + " runs past the parcel end at " + start);
        }
        return end;
    }

    /**
     * Throws unless reading stopped exactly at the object's end position.
     */
    public static void zzaf(Parcel parcel, int end) {
        if (parcel.dataPosition() != end) {
            throw new BadParcelableException("Read stopped at " + parcel.dataPosition() + ", not at the end " + end);
        }
    }

    /**
     * Skips the value of a field.
     */
    public static void zzb(Parcel parcel, int header) {
        int size = sizeOf(parcel, header);
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    public static int zzg(Parcel parcel, int header) {
        checkSize(parcel, header, 4);
        return parcel.readInt();
    }

    public static boolean zzc(Parcel parcel, int header) {
        checkSize(parcel, header, 4);
        return parcel.readInt() != 0;
    }

    public static long zzi(Parcel parcel, int header) {
        checkSize(parcel, header, 8);
        return parcel.readLong();
    }

    public static double zzn(Parcel parcel, int header) {
        checkSize(parcel, header, 8);
        return parcel.readDouble();
    }

    public static String zzq(Parcel parcel, int header) {
        int size = sizeOf(parcel, header);
        if (size == 0) {
            return null;
        }
        int start = parcel.dataPosition();
        String value = parcel.readString();
        parcel.setDataPosition(start + size);
        return value;
    }

    public static long[] zzx(Parcel parcel, int header) {
        int size = sizeOf(parcel, header);
        if (size == 0) {
            return null;
        }
        int start = parcel.dataPosition();
        long[] value = parcel.createLongArray();
        parcel.setDataPosition(start + size);
        return value;
    }

    /**
     * Reads one object built by the creator.
     */
    public static <T> T zza(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int size = sizeOf(parcel, header);
        if (size == 0) {
            return null;
        }
        int start = parcel.dataPosition();
        T value = creator.createFromParcel(parcel);
        parcel.setDataPosition(start + size);
        return value;
    }

    /**
     * Reads a typed list whose elements are built by the creator.
     */
    public static <T> ArrayList<T> zzc(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int size = sizeOf(parcel, header);
        if (size == 0) {
            return null;
        }
        int start = parcel.dataPosition();
        ArrayList<T> value = parcel.createTypedArrayList(creator);
        parcel.setDataPosition(start + size);
        return value;
    }

    private static int sizeOf(Parcel parcel, int header) {
        if ((header & 0xFFFF0000) == 0xFFFF0000) {
            return parcel.readInt();
        }
        return header >>> 16;
    }

    private static void checkSize(Parcel parcel, int header, int expected) {
        int size = sizeOf(parcel, header);
        if (size != expected) {
            throw new BadParcelableException("Field " + (header & 0xFFFF) + " has size " + size + ", expected " + expected);
        }
    }
}
