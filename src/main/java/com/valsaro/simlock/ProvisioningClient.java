/*
 * Binds to an external provisioning service, asks it to provision for the uid of one specific
 * package, then unbinds. startProvisioning registers a receiver for progress and error broadcasts
 * and binds from a background task. When the service connects, the callback reads the version,
 * calls doProvisioning and then stopProvisioning, which unbinds and unregisters the receiver. The
 * binding, interface, connection, receiver and flags are static, so all instances share one
 * binding. The provisioned flag and version are set on the instance whose receiver or connection
 * was created. registered blocks a second start until stopProvisioning clears it.
 */
package com.valsaro.simlock;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;

import com.cytelix.trustlet.client.model.IntHolder;
import com.mobicore.provisioning.agent.ifc.ProvisioningServiceIfc;
import com.mobicore.provisioning.agent.ifc.ProvisioningState;
import com.mobicore.provisioning.agent.ifc.ReturnCode;
import com.mobicore.provisioning.agent.ifc.VersionInfo;

import java.util.UUID;

public class ProvisioningClient
{
    private static final String TAG = ProvisioningClient.class.getSimpleName();

    /**
     * True only between onServiceConnected and an unbind or disconnect.
     */
    protected static boolean bound = false;

    /**
     * Guards startProvisioning against registering and binding twice; only stopProvisioning clears
     * it.
     */
    protected static boolean registered = false;

    protected static IBinder binder = null;

    protected static ProvisioningServiceIfc provisioningIfc = null;

    protected static ServiceConnection serviceConnection = null;

    protected static BroadcastReceiver receiver = null;

    protected Context context = null;

    /**
     * Uid of the looked-up package, passed to doProvisioning; it stays 0 when that package is not
     * installed.
     */
    protected int uid = 0;

    protected UUID sessionId = null;

    protected String version = null;

    protected String label = null;

    protected boolean provisioned = false;

    protected VersionInfo versionReader = null;

    protected ProvisioningState state = null;

    public ProvisioningClient(Context context)
    {
        super();
        // Keeps the application context, because the receiver and binding are held in static
        // fields that outlive any activity.
        this.context = context.getApplicationContext();
        try
        {
            final ApplicationInfo ai = context.getApplicationContext().getPackageManager()
            .getApplicationInfo("com.trustonic.ota.lightsppa", 0);
            this.uid = ai.uid;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            this.uid = 0;
        }
    }

    public boolean startProvisioning()
    {
        if(!registered)
        {
            receiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Only 1000 sets provisioned to true. Any code not listed clears it. A missing
                    // extra defaults to 0, which falls to the default branch and is logged as an
                    // error.
                    int status = intent.getIntExtra("com.gd.mobicore.pa.ifc.State", 0);
                    AppLog.log(TAG, "Received status intent for doProvisioning: " + status);
                    switch (status)
                    {
                        case 100:
                            AppLog.log(TAG, "Connecting to service enabler");
                            break;
                        case 200:
                            AppLog.log(TAG, "Performing SoC authentication");
                            break;
                        case 300:
                            AppLog.log(TAG, "Creating root container");
                            break;
                        case 400:
                            AppLog.log(TAG, "Performing Root authentication");
                            break;
                        case 500:
                            AppLog.log(TAG, "Creating SP container");
                            break;
                        case 1000:
                            provisioned = true;
                            AppLog.log(TAG, "Provision was success!");
                            break;
                        case 3000:
                            AppLog.log(TAG, "Unregistering root container");
                            break;
                        default:
                            provisioned = false;
                            AppLog.error(TAG, "Error in provisionning status=" + status);
                            break;
                    }
                }
            };
            // The same receiver is registered for both actions, so the single unregisterReceiver
            // call in stopProvisioning removes both.
            context.registerReceiver(receiver,
                    new IntentFilter("com.gd.mobicore.pa.service.PROVISIONING_PROGRESS_UPDATE"));
            context.registerReceiver(receiver, new IntentFilter("com.gd.mobicore.pa.service.PROVISIONING_ERROR"));

            try
            {
                new AsyncTask<Void, Void, Void>()
                {
                    // Runs on the background thread. An existing serviceConnection is reused
                    // rather than replaced.
                    protected synchronized Void bindProvisioningService(Void... params)
                    {
                        if(!bound)
                        {
                            if(serviceConnection == null)
                            {
                                serviceConnection = new ServiceConnection()
                                {
                                    @Override
                                    public void onServiceConnected(ComponentName name, IBinder service)
                                    {
                                        binder = service;
                                        provisioningIfc = ProvisioningServiceIfc.Stub.asInterface(binder);

                                        bound = true;
                                        AppLog.log(TAG, "provisioningService connected");
                                        // getVersion caches its result in versionReader and
                                        // returns null on failure, in which case version keeps its
                                        // previous value.
                                        versionReader = getVersion();
                                        if (null != versionReader)
                                        {
                                            version = versionReader.getVersion();
                                        }
                                        AppLog.log(TAG, "Register root");
                                        doProvisioning();
                                        AppLog.log(TAG, "Disconnect");
                                        // Unbinds and unregisters the receiver right after
                                        // provisioning returns, and clears registered so a later
                                        // startProvisioning binds afresh.
                                        stopProvisioning();
                                    }

                                    @Override
                                    public void onServiceDisconnected(ComponentName name)
                                    {
                                        // Called when the service process goes away. The static
                                        // fields are cleared, but serviceConnection is kept.
                                        bound = false;
                                        binder = null;
                                        provisioningIfc = null;
                                        AppLog.log(TAG, "provisioningService disconnected");
                                    }
                                };
                            }
                            AppLog.log(TAG, "provisioningService binding");

                            Intent serviceIntent = new Intent("com.gd.mobicore.pa.service.PROVISIONING_SERVICE");
                            serviceIntent.setComponent(new ComponentName("com.gd.mobicore.pa",
                                    "com.gd.mobicore.pa.service.ProvisioningService"));
                            // bindService returns false when the service cannot be found or bound.
                            if(!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE))
                            {
                                // Nothing will connect: release the receiver so that a later
                                // start tries again.
                                stopProvisioning();
                            }
                        }

                        return null;
                    }

                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        return bindProvisioningService(params);
                    }
                }.execute();
            }
            catch (Exception e)
            {
                AppLog.error(TAG, "an exception received in binding " + e);
                return false;
            }
            // Set after the receivers are registered and the task is queued; the binding itself
            // completes later.
            registered = true;
        }
        return true;
    }

    protected boolean stopProvisioning()
    {
        try
        {
            // Unbinds only while bound. serviceConnection is dropped so the next bind creates a
            // fresh one.
            if(bound && null != serviceConnection)
            {
                context.unbindService(serviceConnection);
                serviceConnection = null;
                bound = false;
            }
            if(null != receiver)
            {
                context.unregisterReceiver(receiver);
                receiver = null;
            }
        }
        catch (Exception e)
        {
            AppLog.error(TAG, "an exception received in unbinding " + e);
            // registered is cleared even on failure, so a later start can retry.
            registered = false;
            return false;
        }
        registered = false;

        return true;
    }

    protected boolean doProvisioning()
    {
        // Local copy because the static field can be nulled by onServiceDisconnected while the
        // call runs.
        ProvisioningServiceIfc provisioningServiceIfc = provisioningIfc;
        if (provisioningServiceIfc == null)
        {
            AppLog.error(TAG, "No provisioningServiceIfc");
            return false;
        }

        ReturnCode returnCode = null;
        try
        {
            // Throwable is caught, so both remote and runtime failures become a false result.
            returnCode = provisioningServiceIfc.doProvisioning(uid, new IntHolder(0));
        }
        catch (Throwable e)
        {
            AppLog.error(TAG, "doProvisioning failed due to exception " + e);
            return false;
        }

        // A null return code counts as a failure, just like a code that is not OK.
        if (returnCode == null || !returnCode.isOk())
        {
            AppLog.error(TAG, "doProvisioning failed: " + returnCode);
            return false;
        }
        return true;
    }

    protected VersionInfo getVersion()
    {
        // The version is fetched at most once per instance; later calls return the cached object.
        if(versionReader == null)
        {
            ProvisioningServiceIfc provisioningServiceIfc = provisioningIfc;
            if(null == provisioningServiceIfc)
            {
                AppLog.error(TAG, "FAILURE: getVersion: no provisioningServiceIfc");
                return null;
            }

            versionReader = new VersionInfo();
            ReturnCode returnCode = null;
            try
            {
                // The remote call fills versionReader in place.
                returnCode = provisioningIfc.getVersion(versionReader);
            }
            catch (Exception e)
            {
                AppLog.error(TAG, "Failed to read version " + e);
                return null;
            }

            if (!returnCode.isOk())
            {
                AppLog.error(TAG, "FAILURE: getVersion failed.");
                return null;
            }
        }
        return versionReader;
    }
}
