package com.cytelix.trustlet.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder of one enum value, written by name; an unset value is written as a null
 * string.
 */
public abstract class EnumHolder<T extends Enum<T>> implements Parcelable {

    private T value;

    /**
     * Only the constant's name goes into the parcel, so renaming a constant changes the string
     * that gets written.
     */
    public void setValue(T value) {
        this.value = value;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(value != null ? value.name() : null);
    }

    public int describeContents() {
        return 0;
    }
}
