/*
 * Checked exception that carries a numeric code with its message. The remote error code stays -1,
 * since no member of this class sets it.
 */
package com.valsaro.simlock;

public class SimLockException extends Exception {
    private int mCode;
    private int mRemoteErrorCode = -1;

    public SimLockException(int code, String detailMessage) {
        super(detailMessage);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    public int getRemoteErrorCode() {
        return mRemoteErrorCode;
    }
}
