/*
 * Pairs a trustlet UUID with its StateParcel and moves both through a Parcel. writeToParcel writes
 * the id as a string and then the state, and fromParcel reads them back in that same order;
 * CREATOR delegates to fromParcel.
 */
package com.cytelix.trustlet.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class TrustletContainer implements Parcelable {

    public static final Parcelable.Creator<TrustletContainer> CREATOR = new Parcelable.Creator<TrustletContainer>() {
        public TrustletContainer[] newArray(int size) {
            return new TrustletContainer[size];
        }

        public TrustletContainer createFromParcel(Parcel in) {
            return TrustletContainer.fromParcel(in);
        }
    };

    private UUID trustletId;
    private StateParcel state;

    public static TrustletContainer fromParcel(Parcel in) {
        TrustletContainer v = new TrustletContainer();
        v.setTrustletId(in.readString());
        // The state is read right after the id to match the write order. This always returns a
        // StateParcel instance, even when the state was written as null.
        v.setState(StateParcel.CREATOR.createFromParcel(in));
        return v;
    }

    public void setState(StateParcel state) {
        this.state = state;
    }

    public void setTrustletId(String trustletId) {
        // A non-null string that is not in UUID form makes UUID.fromString throw
        // IllegalArgumentException.
        this.trustletId = (trustletId != null ? UUID.fromString(trustletId) : null);
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "TrustletContainer{" +
                "trustletId=" + trustletId +
                ", state=" + state +
                '}';
    }

    public void writeToParcel(Parcel out, int flags) {
        // A null id is written as a null string, which fromParcel reads back as null.
        out.writeString(trustletId != null ? trustletId.toString() : null);
        // A missing state is written as a null string, which StateParcel.readFromParcel reads back
        // as a holder with no value set.
        if (state == null) out.writeString(null);
        else state.writeToParcel(out, 0);
    }
}
