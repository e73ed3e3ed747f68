/*
 * Part of the device's part (robolectric.properties names it): replaces Robolectric's
 * ResultReceiver shadow, which calls onReceiveResult at once on the sender's thread, so that
 * ResultReceiver.send runs as on a device and posts the result to the receiver's handler.
 */
package com.valsaro.simlock.host;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * With no methods here, Robolectric runs the framework's own ResultReceiver code.
 */
@Implements(ResultReceiver.class)
public class PostingResultReceiver {
}
