/*
 * Stand-in for the provisioning agent's ProvisioningState type (not this project's); the app only
 * declares a field of it.
 */
package com.mobicore.provisioning.agent.ifc;

public class ProvisioningState {
}
