/*
 * The states a trustlet can report; StateParcel sends them by name.
 */
package com.cytelix.trustlet.client.model;

public enum TrustletState {
    UNDEFINED,
    REGISTERED,
    ACTIVATED,
    SP_LOCKED
}
