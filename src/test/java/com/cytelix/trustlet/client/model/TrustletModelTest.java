/*
 * Checks that trustlet model objects survive a parcel round trip. Each object is written, rebuilt
 * through its CREATOR and written again, and the raw strings are then read. The container writes
 * its id and then its state name, with a null state read back as a null string. An unknown state
 * name makes the state CREATOR throw.
 */
package com.cytelix.trustlet.client.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 20: the trustlet model parcels.
 */
@RunWith(RobolectricTestRunner.class)
public class TrustletModelTest {

    private static final String ID = "1b4e28ba-2fa1-11d2-883f-0016d3cca427";

    private static Parcel written(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at the first written value.
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void containerComesBackWithItsStateOrWithout() {
        TrustletContainer container = new TrustletContainer();
        container.setTrustletId(ID);
        StateParcel state = new StateParcel();
        state.setValue(TrustletState.ACTIVATED);
        container.setState(state);
        // The copy is written again, so the strings checked are the ones the rebuilt object holds.
        Parcel again = written(TrustletContainer.CREATOR.createFromParcel(written(container)));
        assertEquals(ID, again.readString());
        assertEquals("ACTIVATED", again.readString());

        container.setState(null);
        again = written(TrustletContainer.CREATOR.createFromParcel(written(container)));
        assertEquals(ID, again.readString());
        assertNull(again.readString());
    }

    @Test
    public void intHolderComesBackEqual() {
        assertEquals(new IntHolder(42), IntHolder.CREATOR.createFromParcel(written(new IntHolder(42))));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownStateNameIsRefused() {
        Parcel parcel = Parcel.obtain();
        // A name that is not a TrustletState constant.
        parcel.writeString("LOST");
        parcel.setDataPosition(0);
        StateParcel.CREATOR.createFromParcel(parcel);
    }
}
