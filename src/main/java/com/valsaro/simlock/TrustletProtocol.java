package com.valsaro.simlock;

import android.content.SharedPreferences;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

/**
 * Client side of the SIM lock protocol. It relays requests built by the native simlockjni library
 * to the server through SecureHttpClient, and passes every reply back to the library until the
 * library has nothing more to send.
 */
public class TrustletProtocol implements SimLockInterface {
    private static final String TAG = TrustletProtocol.class.getName();

    /**
     * The server URL
     */
    public static final String SERVER_URL = "https://unlock.simlock.example/unlock/unlock";

    /**
     * Offset (index) of the field in a server response message where
     * the message length is.
     */
    private static final int RESPONSE_MESSAGE_LENGTH_OFFSET = 2;

    /**
     * Offset (index) of the field in a server response message where
     * the server error message length is.
     */
    private static final int SERVER_ERROR_MESSAGE_LENGTH_OFFSET = 12;

    /**
     * Offset (index) of the field in a server response message where
     * the server error message is.
     */
    private static final int SERVER_ERROR_MESSAGE_OFFSET = 16;

    /**
     * Bytes count (size) of the SIM lock settings length.
     */
    private static final int SIMLOCK_SETTINGS_LENGTH_BYTES = 4;

    /**
     * Bytes count (size) of the SIM lock signature (HMAC).
     */
    private static final int HMAC_SIZE_BYTES = 32;

    /**
     * Bytes count (size) of the SIM lock signature (RSA).
     */
    private static final int SIGNATURE_SIZE_BYTES = 256;

    /**
     * Bytes count (size) of the SIM lock signature.
     */
    private static final int MAC_SIZE_BYTES = 32;

    /**
     * Offset (index) of the field in SIM lock settings where
     * the major version is.
     */
    private static final int SIMLOCK_SETTINGS_VERSION_MAJOR_OFFSET = 0;

    /**
     * Offset (index) of the field in SIM lock settings where
     * the minor version is.
     */
    private static final int SIMLOCK_SETTINGS_VERSION_MINOR_OFFSET = 2;


    /**
     * Bytes count (size) of the start time.
     */
    private static final int START_TIME_SIZE_BYTES = 8;


    /**
     * Bytes count (size) of the end time.
     */
    private static final int END_TIME_SIZE_BYTES = 4;

    /**
     * Bytes count (size) of the IMEI.
     */
    private static final int IMEI_SIZE_BYTES = 16;


    /**
     * Number of milliseconds in a second.
     */
    private static final int MILLS_PER_SECOND = 1000;

    /**
     * Distance, counted back from the end of the server's unlock response,
     * of the field where the unlock expiry time is.
     */
    private static final int EXPIRY_TIME_OFFSET_BYTES = 332;


    /**
     * First byte of a server response.
     */
    private static final byte UNLOCK_SERVER_RESPONSE_TYPE = 40;

    /**
     * SIM unlock types.
     */
    private static final int UNLOCK_REQUEST_RESERVED = 0x00000000;
    private static final int UNLOCK_REQUEST_TEMPORARY = 0x00000001;
    private static final int UNLOCK_REQUEST_PERMANENT = 0x00000002;
    private static final int UNLOCK_REQUEST_PARTIAL = 0x00000003;
    private static final int UNLOCK_REQUEST_FIXME = 0x00000004;

    /**
     * Set only by the static initializer below. The constructor checks it, so no instance exists
     * without the native methods being bound.
     */
    private static boolean mSimLockJniLoaded = false;



    private long mLockedUntil;
    private String serverMessage;
    private boolean mRebootRequired = false;
    private boolean mUseAttestation = true;

    private SecureHttpClient httpClient;

    static {
        try {
            System.loadLibrary("simlockjni");
            mSimLockJniLoaded = true;
        }
        catch (UnsatisfiedLinkError e) {
            AppLog.debug(TAG, "Cannot load simlockjni library!");
        }
    }

    public TrustletProtocol(SecureHttpClient httpClient, SharedPreferences prefs)
            throws GeneralSecurityException {
        this.httpClient = httpClient;

        // Refuses construction when the native library failed to load. Otherwise every later
        // native call would fail with UnsatisfiedLinkError.
        if (!mSimLockJniLoaded) {
            throw new ExceptionInInitializerError();
        }
    }

    /**
     * Drive the SimLock protocol. Process all the server requests and responses
     * till the protocol complete successfully or it returns an run error
     * @throws SimLockException
     *   Thrown when an runtime error happened.
     */
    private void runProtocol(byte[] requestBytes)
            throws SimLockException {

        ByteBuffer byteBuffer;

        // One-element array the native processResponse writes into as an out-parameter. Any
        // non-zero value means a reboot is needed.
        byte[] mustReboot = new byte[] {0};

        // Each run reports only its own server message.
        serverMessage = null;

        /*
         * The request is processed by the trustlet, which returns
         * either another request or the final result.
         */
        while (requestBytes != null) {
            // One server round trip per pass. The loop ends when processResponse returns null, or
            // when the response was a text message.
            byte[] serverResponse = httpClient.sendRequest(requestBytes);

            // Only responses whose first byte is 40 carry the unlock expiry time. An empty
            // response array throws ArrayIndexOutOfBoundsException here.
            if (serverResponse[0] == UNLOCK_SERVER_RESPONSE_TYPE) {
                // Extract the unlock expiry time from the server response.

                byteBuffer = ByteBuffer.wrap(serverResponse);

                int lengthsOffset = RESPONSE_MESSAGE_LENGTH_OFFSET;

                byteBuffer.order(ByteOrder.BIG_ENDIAN);
                // Read as a signed short, so a length above 32767 comes out negative.
                int lenOfMessage = byteBuffer.getShort(lengthsOffset);
                AppLog.debug(TAG, "lenOfMessage: " + lenOfMessage);

                lengthsOffset = SERVER_ERROR_MESSAGE_LENGTH_OFFSET;

                int lenOfServerError = byteBuffer.getInt(lengthsOffset);
                AppLog.debug(TAG, "lenOfServerError: " + lenOfServerError);

                // The SIM lock settings start after the error text and its 4-byte length prefix.
                // For example, an error length of 10 gives 16 + 10 + 4 = 30, and the minor version
                // is then read at 32.
                lengthsOffset = SERVER_ERROR_MESSAGE_OFFSET + lenOfServerError + SIMLOCK_SETTINGS_LENGTH_BYTES;


                // Get the minor version of the SIM lock settings
                short minVersion = byteBuffer.getShort(lengthsOffset + SIMLOCK_SETTINGS_VERSION_MINOR_OFFSET);
                AppLog.debug(TAG, "minVersion: " + minVersion);

                int expiryTimeOffset;
                // Minor version 0 uses the base offset. Any other version moves the field 16 bytes
                // further from the end.
                if (minVersion == 0) {
                    expiryTimeOffset = EXPIRY_TIME_OFFSET_BYTES;
                }
                else {
                    // The expiry time lies 16 bytes further from the end of the message
                    expiryTimeOffset = EXPIRY_TIME_OFFSET_BYTES + 16;
                }

                // The offset is counted back from the length stated in the message, not from the
                // array length. For example, lenOfMessage 600 with minor version 0 reads from 268:
                // an 8-byte millisecond value, then a 4-byte seconds count.
                byteBuffer.position(lenOfMessage - expiryTimeOffset);

                long mills = byteBuffer.getLong();
                long seconds = byteBuffer.getInt();
                AppLog.debug(TAG, "Extracted unlock ending time (milliseconds): " +
                        mills + " + " + seconds + " seconds");
                // seconds is a long, so the multiplication cannot overflow int. For example, mills
                // 1000 and seconds 60 give 61000.
                mLockedUntil = mills + seconds * MILLS_PER_SECOND;
            }

            /* Need to hand over the whole server response buffer to the trustlet */
            AppLog.debug(TAG, "runProtocol: processing the response...");
            // Every response goes to the native side, including the one just parsed above. Its
            // return value is the next request to send, or null.
            requestBytes = processResponse(serverResponse, mustReboot);
            if (null == requestBytes) {
                AppLog.error(TAG, "runProtocol: processResponse returned null!");
            }

            // For this response type the native result is text for the user, not a request. It is
            // stored as UTF-8 and the loop is stopped.
            if (serverResponse[0] == 0x3c) {
                // this response is a text message from the server
                if (requestBytes != null) {
                    serverMessage = new String(requestBytes, Charset.forName("UTF-8"));
                    requestBytes = null;
                }
            }

            AppLog.debug(TAG, "Server message: " + serverMessage);

            // Once set, mRebootRequired stays true for the life of this object; nothing here
            // clears it.
            if (mustReboot[0] != 0) {
                mRebootRequired = true;
            }

            AppLog.debug(TAG, "Need to reboot? " + mRebootRequired);
        }
    }

    /**
     * SIM unlock. This routine runs the software SIMLock protocol to request
     * a SIM unlock of the given type from the server.
     *
     * @throws SimLockException
     *   Run error
     */
    private void unlock(int unlockType, String publicIdentity) throws SimLockException {
        AppLog.debug(TAG, "onUnlock called, with unlock type of " + unlockType);

        AppLog.debug(TAG, "Using IMSI: " + publicIdentity);
        // A null identity is passed to the native request builder as null.
        byte[] unlockRequest = createUnlockRequest(publicIdentity != null ? publicIdentity.getBytes() : null, unlockType);
        runProtocol(unlockRequest);

        AppLog.debug(TAG, "Succesfully ran the unlock protocol");
    }

    /**
     * Obtain the server message if one is available
     *
     * @return
     *   null if no message. The message text otherwise
     */
    @Override
    public String getServerMessage() {
        return serverMessage;
    }

    /**
     * Indicate if the phone needs a reboot
     */
    public boolean isRebootRequired() {
        return mRebootRequired;
    }

    @Override
    public void partialUnlock(String imsi) throws SimLockException {
        unlock(UNLOCK_REQUEST_PARTIAL, imsi);
    }

    @Override
    public void permanentUnlock(String imsi) throws SimLockException {
        unlock(UNLOCK_REQUEST_PERMANENT, imsi);
    }

    @Override
    public void registerKey(String imei) throws SimLockException {
        AppLog.debug(TAG, "Using IMEI: " + imei);

        // Key registration sends the attestation request only while mUseAttestation is true.
        if (mUseAttestation) {
            byte[] attestationRequest = createAttestationRequest(imei != null ? imei.getBytes() : null);
            runProtocol(attestationRequest);
        }
        AppLog.debug(TAG, "Succesfully registered the key");
    }

    @Override
    public void resetSLB() {
        // Logs only; no native call is made.
        AppLog.debug(TAG, "SLB reset not available");
    }

    @Override
    public long temporaryUnlock(String imsi) throws SimLockException {
        // Cleared first, so a run that never gets a type-40 response returns 0.
        mLockedUntil = 0;
        unlock(UNLOCK_REQUEST_TEMPORARY, imsi);

        AppLog.debug(TAG, "temporaryUnlock: until: " + mLockedUntil);
        return mLockedUntil;
    }


    private static native byte[] createRegisterKeyRequest(byte[] imei);

    private static native byte[] createAttestationRequest(byte[] imei);

    private static native byte[] createUnlockRequest(byte[] imsi, int unlockType);

    private static native byte[] processResponse(byte[] response, byte[] mustReboot);

    private static native void requestSLBReset();
}
