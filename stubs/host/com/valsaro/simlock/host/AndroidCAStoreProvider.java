/*
 * Stand-in for the platform's "AndroidCAStore" key store, which Robolectric lacks: it serves that
 * type as an empty JDK key store, so that SecureHttpClient can build its trust managers.
 */
package com.valsaro.simlock.host;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

public class AndroidCAStoreProvider extends Provider {

    public AndroidCAStoreProvider() {
        super("AndroidCAStoreStandIn", "1.0", "AndroidCAStore stand-in");
        // A JKS store, without the system CA certificates that Android's AndroidCAStore holds.
        putService(new Service(this, "KeyStore", "AndroidCAStore", "JKS", null, null) {
            @Override
            public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
                return Security.getProvider("SUN").getService("KeyStore", "JKS").newInstance(parameter);
            }
        });
    }
}
