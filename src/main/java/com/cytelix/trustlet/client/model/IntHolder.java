/*
 * Carries one int across a Parcel. writeToParcel writes it with writeInt, and CREATOR rebuilds an
 * instance through the private Parcel constructor, which reads it back with readInt, so both sides
 * must keep the same order. equals and hashCode compare only that value.
 */
package com.cytelix.trustlet.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper around a single int value.
 */
public class IntHolder implements Parcelable {

    private int value;

    public IntHolder() {}

    public IntHolder(int value) {
        this.value = value;
    }

    private IntHolder(Parcel parcel) {
        this.value = parcel.readInt();
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(value);
    }

    public int describeContents() {
        return 0;
    }

    public static final Creator<IntHolder> CREATOR = new Creator<IntHolder>() {

        public IntHolder createFromParcel(Parcel in) {
            return new IntHolder(in);
        }

        public IntHolder[] newArray(int size) {
            return new IntHolder[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        IntHolder intHolder = (IntHolder) o;
        return value == intHolder.value;
    }

    @Override
    public int hashCode() {
        // The int itself serves as the hash, which stays consistent with equals because equal
        // values give equal hashes.
        return value;
    }
}
