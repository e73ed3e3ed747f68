/*
 * Stand-in for the provisioning agent's interface (a device service's AIDL types, not this
 * project's): only the members that ProvisioningClient calls, for a binder in the same process.
 */
package com.mobicore.provisioning.agent.ifc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.cytelix.trustlet.client.model.IntHolder;

public interface ProvisioningServiceIfc extends IInterface {

    ReturnCode doProvisioning(int uid, IntHolder spid) throws RemoteException;

    ReturnCode getVersion(VersionInfo versionInfo) throws RemoteException;

    abstract class Stub extends Binder implements ProvisioningServiceIfc {
        private static final String DESCRIPTOR = "com.mobicore.provisioning.agent.ifc.ProvisioningServiceIfc";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ProvisioningServiceIfc asInterface(IBinder binder) {
            // A binder from another process gives null here, where generated AIDL code would give
            // a proxy.
            return binder == null ? null : (ProvisioningServiceIfc) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
