/*
 * Stand-in for the provisioning agent's VersionInfo type (not this project's), filled by the
 * agent's getVersion.
 */
package com.mobicore.provisioning.agent.ifc;

public class VersionInfo {
    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
