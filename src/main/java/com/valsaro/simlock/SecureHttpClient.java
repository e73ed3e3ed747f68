/*
 * Sends a binary body as one POST to a fixed server URL and returns the reply body. The
 * constructor builds a TLS context that trusts either the two given CA certificates or, when
 * either one is null, the device's AndroidCAStore. sendRequest installs that context's socket
 * factory on each HTTPS connection. A non-200 status, a missing or zero length, a short body and
 * I/O errors all surface as SimLockException with code 4. I/O errors are worded according to
 * whether a network is connected.
 */
package com.valsaro.simlock;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SecureHttpClient
{
    private final static String TAG = SecureHttpClient.class.getName();

    private Context appContext;

    private String serverUrl;

    private SSLContext sslContext;

    public SecureHttpClient(String serverUrl, Certificate ca, Certificate caProduction, Context context)
            throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException
    {
        this.serverUrl = serverUrl;
        appContext = context.getApplicationContext();

        KeyStore keyStore;
        // The custom store needs both certificates. If only one is given, it is ignored and the
        // system store is used instead.
        if(ca != null && caProduction != null)
        {
            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) creates an empty store, which the two entries then fill.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
            keyStore.setCertificateEntry("caProduction", caProduction);
        }
        else
        {
            String keyStoreAIAType = "AndroidCAStore";
            keyStore = KeyStore.getInstance(keyStoreAIAType);
            // Loading AndroidCAStore exposes the system CAs plus any user-installed ones.
            keyStore.load(null, null);
        }

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        // Create an SSLContext that uses our TrustManager
        sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; a null SecureRandom uses the
        // default source.
        sslContext.init(null, tmf.getTrustManagers(), null);

        if(ca != null && caProduction != null)
        {
            AppLog.log(TAG, keyStore.size() + " custom certificates have been loaded");
        }
        else
        {
            AppLog.log(TAG, keyStore.size() + " AndroidCAStore certificates have been loaded");
        }
    }

    public byte[] sendRequest(byte[] hsmResponse) throws SimLockException
    {
        AppLog.log(TAG, "Getting URLConnection to: " + serverUrl);
        HttpURLConnection connection = null;

        byte[] serverResponse = new byte[0];
        try
        {
            URL url = new URL(serverUrl);

            URLConnection urlConnection = url.openConnection();
            // A plain http URL gives a connection that skips this block, so the custom trust store
            // is not used.
            if(urlConnection instanceof HttpsURLConnection)
            {
                AppLog.log(TAG, "HTTPS URL, set up our socket factory...");
                HttpsURLConnection httpsConnection = (HttpsURLConnection)urlConnection;

                // Stash for comparison
                SSLSocketFactory oldSocketFactory = httpsConnection.getSSLSocketFactory();

                // Configure SSL Context
                SSLSocketFactory newSocketFactory = sslContext.getSocketFactory();
                httpsConnection.setSSLSocketFactory(newSocketFactory);

                // Verify the socket factory change
                if(oldSocketFactory == httpsConnection.getSSLSocketFactory())
                {
                    AppLog.log(TAG, "The SSLSocketFactory did not change!");
                }
                else
                {
                    AppLog.log(TAG, "The SSLSocket factory did change, good!");
                }

                AppLog.log(TAG, "Done setting up the SSLSocketFactory");
            }

            connection = (HttpURLConnection)urlConnection;
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(60 * 1000); //60 seconds to establish a connection
            connection.setReadTimeout(60 * 1000); //60 seconds to read data
            // Streams the body without buffering; exactly hsmResponse.length bytes must then be
            // written.
            connection.setFixedLengthStreamingMode(hsmResponse.length);
            OutputStream out = connection.getOutputStream();
            out.write(hsmResponse);

            // getResponseCode sends the request and waits for the status line.
            int responseCode = connection.getResponseCode();
            if(responseCode != HttpURLConnection.HTTP_OK)
            {
                AppLog.log(TAG, "HTTP error code " + responseCode);
                String errorMessage = connection.getResponseMessage();
                if(errorMessage == null)
                {
                    errorMessage = "server treated the message as invalid";
                }
                // For example, a 503 with reason "Service Unavailable" becomes "HTTP 503 (Service
                // Unavailable)".
                throw new SimLockException(4, "HTTP " + responseCode + " (" +
                        errorMessage + ")");
            }

            int contentLength = connection.getContentLength();
            // getContentLength returns -1 when the header is absent, for example on a chunked
            // reply, so such replies are rejected along with empty ones.
            if(contentLength <= 0)
            {
                AppLog.log(TAG, "No content");
                throw new SimLockException(4,
                        appContext.getString(R.string.message_received_no_content));
            }

            InputStream in = connection.getInputStream();

            serverResponse = new byte[contentLength];
            int bufferPointer = 0;
            // Reads one byte at a time until contentLength bytes have arrived or the stream ends;
            // any bytes beyond that length are left unread. For example, with a length of 10 and a
            // stream that ends after 7 bytes, bufferPointer is 7 and the check below throws.
            int b = in.read();
            // A stream that ends early is a failed connection, handled below like any other.
            while(b != -1 && bufferPointer < contentLength)
            {
                serverResponse[bufferPointer] = (byte)b;
                ++bufferPointer;
                b = in.read();
            }
            AppLog.log(TAG, "Got bytes: " + bufferPointer + " ContentLength: " + contentLength);
            if(bufferPointer < contentLength)
            {
                // Thrown inside the try block, so the catch maps it to the same message as any
                // other I/O failure.
                throw new IOException("Connection closed before Content-Length bytes arrived");
            }
        }
        catch (IOException ex)
        {
            // The connectivity check chooses the message: a connected network points to the server
            // being unreachable, while no connection points to a local connection failure.
            AppLog.log(TAG, "Got exception: " + ex);

            ConnectivityManager connMgr = (ConnectivityManager)appContext.getSystemService(Context
                    .CONNECTIVITY_SERVICE );
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected())
            {
                throw new SimLockException(4,
                        appContext.getString(R.string.message_server_unreachable));
            }
            else
            {
                throw new SimLockException(4,
                        appContext.getString(R.string.message_connection_failed));
            }
        }
        finally
        {
            if(connection != null)
            {
                // Runs on every exit, including when a SimLockException is thrown above.
                connection.disconnect();
            }
        }
        return serverResponse;
    }
}
