/*
 * Rebuilds a TrustletState holder from a Parcel by reading the enum constant's name as a string
 * and converting it with valueOf.
 */
package com.cytelix.trustlet.client.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StateParcel extends EnumHolder<TrustletState> {

    public static final Parcelable.Creator<StateParcel> CREATOR = new Parcelable.Creator<StateParcel>() {
        public StateParcel[] newArray(int size) {
            return new StateParcel[size];
        }

        public StateParcel createFromParcel(Parcel in) {
            StateParcel s = new StateParcel();
            s.readFromParcel(in);
            return s;
        }
    };

    public void readFromParcel(Parcel in) {
        String enumStr = in.readString();
        // A null string leaves the value unset. A name with no matching constant makes valueOf
        // throw IllegalArgumentException.
        if (enumStr != null) {
            setValue(TrustletState.valueOf(enumStr));
        }
    }
}
