/*
 * Stand-in for libsimlockjni, the native side of TrustletProtocol: the device's trusted
 * application is not here. It builds the requests that TrustletProtocol sends and reads the
 * server's responses. The device key that it attests stays in memory for the life of the process.
 *
 * Requests: 'A' key ':' IMEI (attestation), 'U' type key ':' IMSI (unlock), 'K' key (grant
 * acknowledged). Responses: 40 grant, '<' text for the user, '!' 4-byte code and text (error).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char device_key[17];

static void throw_simlock(JNIEnv *env, int code, const char *message)
{
    jclass cls = (*env)->FindClass(env, "com/valsaro/simlock/SimLockException");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V");
    jobject ex = (*env)->NewObject(env, cls, init, code, (*env)->NewStringUTF(env, message));
    (*env)->Throw(env, (jthrowable) ex);
}

static jbyteArray new_bytes(JNIEnv *env, const char *data, int length)
{
    jbyteArray out = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, out, 0, length, (const jbyte *) data);
    return out;
}

/* Copies a Java byte array into buf as a C string; a null array gives an empty string. */
static void to_string(JNIEnv *env, jbyteArray array, char *buf, int size)
{
    int length = array ? (*env)->GetArrayLength(env, array) : 0;
    if (length > size - 1)
        length = size - 1;
    if (length > 0)
        (*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *) buf);
    buf[length] = 0;
}

static int read_int(const unsigned char *p)
{
    return (p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3];
}

JNIEXPORT jbyteArray JNICALL
Java_com_valsaro_simlock_TrustletProtocol_createAttestationRequest(JNIEnv *env, jclass cls, jbyteArray imei)
{
    char identity[64], request[96];
    unsigned long long hash = 1469598103934665603ULL;
    to_string(env, imei, identity, sizeof identity);
    if (!identity[0]) {
        throw_simlock(env, 3, "Trusted service failed with error code #16781312");
        return NULL;
    }
    /* The device key: FNV-1a of the device identity. */
    for (const char *c = identity; *c; c++)
        hash = (hash ^ (unsigned char) *c) * 1099511628211ULL;
    snprintf(device_key, sizeof device_key, "%016llx", hash);
    int length = snprintf(request, sizeof request, "A%s:%s", device_key, identity);
    return new_bytes(env, request, length);
}

JNIEXPORT jbyteArray JNICALL
Java_com_valsaro_simlock_TrustletProtocol_createUnlockRequest(JNIEnv *env, jclass cls, jbyteArray imsi, jint type)
{
    char identity[64], request[96];
    if (!device_key[0]) {
        throw_simlock(env, 3, "Trusted service failed with error code #16781312");
        return NULL;
    }
    to_string(env, imsi, identity, sizeof identity);
    int length = snprintf(request, sizeof request, "U%d%s:%s", type, device_key, identity);
    return new_bytes(env, request, length);
}

JNIEXPORT jbyteArray JNICALL
Java_com_valsaro_simlock_TrustletProtocol_processResponse(JNIEnv *env, jclass cls, jbyteArray response, jbyteArray mustReboot)
{
    unsigned char data[1024];
    char message[1100];
    int length = (*env)->GetArrayLength(env, response);
    if (length > (int) sizeof data)
        length = sizeof data;
    (*env)->GetByteArrayRegion(env, response, 0, length, (jbyte *) data);

    if (data[0] == 40 && length >= 20) {
        /* A grant: the restart applies it; acknowledge it to get the message for the user. */
        jbyte reboot = 1;
        (*env)->SetByteArrayRegion(env, mustReboot, 0, 1, &reboot);
        int ack = snprintf(message, sizeof message, "K%s", device_key);
        return new_bytes(env, message, ack);
    }
    if (data[0] == '<')
        return new_bytes(env, (const char *) data + 1, length - 1);
    if (data[0] == '!' && length >= 5) {
        snprintf(message, sizeof message, "Remote server error %d: %.*s", read_int(data + 1), length - 5,
                 (const char *) data + 5);
        throw_simlock(env, 6, message);
        return NULL;
    }
    throw_simlock(env, 5, "Trusted service failed with error code #65541");
    return NULL;
}
