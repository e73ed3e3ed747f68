/*
 * Stand-in for the provisioning agent's service (component com.gd.mobicore.pa /
 * com.gd.mobicore.pa.service.ProvisioningService), a device service: doProvisioning reports the
 * provisioning steps in the agent's progress broadcasts and answers OK.
 */
package com.valsaro.simlock.host;

import android.content.Context;
import android.content.Intent;

import com.cytelix.trustlet.client.model.IntHolder;
import com.mobicore.provisioning.agent.ifc.ProvisioningServiceIfc;
import com.mobicore.provisioning.agent.ifc.ReturnCode;
import com.mobicore.provisioning.agent.ifc.VersionInfo;

public class ProvisioningAgentBinder extends ProvisioningServiceIfc.Stub {

    private final Context context;

    public ProvisioningAgentBinder(Context context) {
        this.context = context;
    }

    @Override
    public ReturnCode doProvisioning(int uid, IntHolder spid) {
        // uid and spid are ignored; every call reports the same states and answers OK.
        for (int state : new int[]{100, 200, 300, 400, 500, 1000}) {
            context.sendBroadcast(new Intent("com.gd.mobicore.pa.service.PROVISIONING_PROGRESS_UPDATE")
                    .putExtra("com.gd.mobicore.pa.ifc.State", state));
        }
        return new ReturnCode(0);
    }

    @Override
    public ReturnCode getVersion(VersionInfo versionInfo) {
        versionInfo.setVersion("provisioning agent stand-in 1.0");
        return new ReturnCode(0);
    }
}
