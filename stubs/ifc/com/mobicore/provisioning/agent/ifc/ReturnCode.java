/*
 * Stand-in for the provisioning agent's ReturnCode type (not this project's): 0 is OK.
 */
package com.mobicore.provisioning.agent.ifc;

public class ReturnCode {
    private final int code;

    public ReturnCode(int code) {
        this.code = code;
    }

    public boolean isOk() {
        return code == 0;
    }
}
