/*
 * Runs HTTP uploads and file downloads for native code and reports each outcome back through
 * static native callbacks. uploadPacket and downloadFile first check connectivity. When offline
 * they report failure at once on the caller's thread. When online they start an AsyncTask from the
 * UI thread, which does the network work on a background thread and calls the native callback from
 * its completion methods. The secret key and server version are static, so the latest Initialise
 * call applies to every task started afterwards.
 */
package org.calranor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class UbiNetworkClient {

    private static final String TAG = "UbiNetworkClient";

    /**
     * Chunk size in bytes for every read loop, in both uploads and downloads.
     */
    private static int BUFFER_SIZE = 1024;
    private static int HTTP_TIMEOUT_CONNECT = 2000;
    /**
     * Read timeout in milliseconds for each blocking read. For uploads it is the only guard before
     * the first chunk arrives, since the per-chunk timer is armed only after a chunk is written.
     */
    private static int HTTP_TIMEOUT_READING = 20000;
    /**
     * Delay in milliseconds after each received chunk of an upload reply before a Timeout cancels
     * the task; every new chunk restarts it.
     */
    private static int HTTP_TIMEOUT_READING_1KB = 5000;
    private static String APPLICATION_SECRET_KEY = "NOT_SET_HERE";
    private static String SERVER_VERSION = "NOT_SET_HERE";

    static {
        // Runs once when the class is loaded and passes the class object to the native side before
        // any instance method can run.
        onNativeInit(UbiNetworkClient.class);
    }

    /**
     * Overwrites the shared static key and version. Tasks read them when they encrypt, decrypt or
     * send the version header, not when they are created.
     */
    public void Initialise(String _applicationSecretKey, String _serverVersion) {
        APPLICATION_SECRET_KEY = _applicationSecretKey;
        SERVER_VERSION = _serverVersion;
    }

    /**
     * Offline when there is no active network (null) or it reports not connected. Needs
     * UbiNativeActivity.s_gameActivity to be set.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager) UbiNativeActivity.s_gameActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public void uploadPacket(final String method, final String url, final String body,
                             final boolean requestEncoded, final boolean responseEncoded) {

        Log.d("NetworkClient", "uploadPacket");

        UbiDebug.i(TAG, "uploadPacket : method=" + method + ", url=" + url + ", requestEncoded=" + requestEncoded + ", responseEncoded=" + responseEncoded);

        // Offline: onRequestFailed runs synchronously on the calling thread, code 5678 with an
        // empty message, and no task is created.
        if (isOnline() == true) {
            // The task is created and executed from the UI thread, so its onPostExecute and
            // onCancelled callbacks also run there.
            UbiNativeActivity.s_gameActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // The request body is replaced by the base64 output of the encryption under
                    // the current key. responseEncoded only decides whether onPostExecute decrypts
                    // the reply.
                    if (requestEncoded == true) {
                        AESEncryptionUtils encryption = new AESEncryptionUtils(APPLICATION_SECRET_KEY);
                        String base64EncodedBody = encryption.base64encrypt(body);
                        AsyncHttpClient httpClient = new AsyncHttpClient();
                        httpClient.makeCall(method, url, base64EncodedBody, responseEncoded);
                    } else {
                        AsyncHttpClient httpClient = new AsyncHttpClient();
                        httpClient.makeCall(method, url, body, responseEncoded);
                    }
                }
            });
        } else {
            UbiDebug.i(TAG, "uploadPacket : It is not online");
            UbiNetworkClient.onRequestFailed(method, 5678, "");
        }
    }

    /**
     * Writes each byte as two lowercase hex digits, so the output is twice the input length.
     * Masking with 0xff turns the signed byte into 0..255, e.g. byte -1 becomes 255 and then "ff".
     */
    String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder();
        for (byte b : a)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /**
     * Keys HMAC-SHA256 with the bytes of privateKey and hexes the 32-byte digest into 64
     * characters. Both strings are converted with the platform default charset. Any exception is
     * only logged, and the result stays the empty string.
     */
    public String getHMACSHA256String(String dataToHash, String privateKey) {

        UbiDebug.i(TAG, "getHMACSHA256String: data=" + dataToHash);

        String calculatedSignature = "";

        try {
            byte[] keyBytes = privateKey.getBytes();
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HMACSHA256");

            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);

            byte[] rawHmac = mac.doFinal(dataToHash.getBytes());

            calculatedSignature = byteArrayToHex(rawHmac);

            UbiDebug.i(TAG, "getHMACSHA256String: calculatedSignature=" + calculatedSignature);
        } catch (Exception e) {
            UbiDebug.w(TAG, "getHMACSHA256String : exception=" + e.getClass() + ", message=" + e.getMessage());
        }

        return calculatedSignature;
    }

    public void downloadFile(final String key, final String url, final String savePath) {
        // Same offline rule as uploadPacket: onDownloadFailed is reported synchronously and no
        // task starts.
        if (isOnline() == true) {
            UbiNativeActivity.s_gameActivity.runOnUiThread(new Runnable() {
                public void run() {
                    AsyncHttpDownload httpClient = new AsyncHttpDownload();
                    // The order key, url, savePath must match the indexes read in doInBackground.
                    String parameters[] = {key, url, savePath};
                    httpClient.execute(parameters);
                }
            });
        } else {
            UbiDebug.i(TAG, "downloadFile : It is not online");
            UbiNetworkClient.onDownloadFailed(key, savePath);
        }
    }

    /**
     * Holds key and path so the completion callbacks can report which download ended. code is
     * written on the background thread and read in onPostExecute.
     */
    private class AsyncHttpDownload extends AsyncTask<String, Integer, Integer> {
        private String key;
        private String path;
        private int code;

        /**
         * Returns the HTTP status on success and 0 on any failure, cancellation or timeout.
         */
        public int downloadData(String urlString, String savePath) {
            int result = 0;

            UbiDebug.i(TAG, "postData : url=" + urlString + ", savePath=" + savePath);

            HttpURLConnection httpUrlConnection = null;
            try {
                java.net.URL url = new java.net.URL(urlString);
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setConnectTimeout(HTTP_TIMEOUT_CONNECT);
                httpUrlConnection.setReadTimeout(HTTP_TIMEOUT_READING);
                httpUrlConnection.setRequestProperty("Connection", "close");

                result = httpUrlConnection.getResponseCode();
                // Only 200 writes the file. Any other status, including other 2xx and 3xx codes,
                // becomes 0, so a 304 ends in onDownloadFailed even though onPostExecute accepts
                // 200 to 399.
                if (result == HttpURLConnection.HTTP_OK) {

                    try (InputStream is = httpUrlConnection.getInputStream();
                         FileOutputStream fos = new FileOutputStream(savePath)) {
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int offset = 0;

                        // read returns the count of bytes read, or -1 at end of stream. Only that
                        // many bytes of the buffer are written.
                        while ((offset = is.read(buffer)) != -1) {
                            //Exit this if the request is taking too much time
                            if (isCancelled()) {
                                break;
                            }
                            fos.write(buffer, 0, offset);
                        }
                    }

                    // An empty companion file named savePath plus ".dOK" is created after the copy
                    // loop ends and the streams are closed.
                    FileOutputStream fokFile = new FileOutputStream(savePath + ".dOK");
                    fokFile.close();

                    //If download didn't finish successfully, force failure
                    if (isCancelled()) {
                        result = 0;
                    }
                } else {
                    //Any other status counts as a failed download
                    result = 0;
                }

                UbiDebug.w(TAG, "postData : downloaded File=" + urlString + ", code=" + result);

            } catch (SocketTimeoutException sockEx) {
                result = 0;
                UbiDebug.i(TAG, "postData : downloadData exceed timeout.");
            } catch (Exception e) {
                result = 0;
                UbiDebug.w(TAG, "postData : exception=" + e.getClass() + ", message=" + e.getMessage());
                e.printStackTrace();
            } finally {
                // Disconnecting in finally releases the connection on every path, including
                // exceptions.
                if (httpUrlConnection != null) {
                    httpUrlConnection.disconnect();
                }
            }

            return result;
        }

        @Override
        protected void onCancelled() {
            // After cancellation AsyncTask calls onCancelled instead of onPostExecute, so each
            // task reports exactly one outcome.
            onDownloadFailed(key, path);
        }

        @Override
        protected Integer doInBackground(String... params) {
            key = params[0];
            path = params[2];
            code = downloadData(params[1], path);
            return code;
        }

        @Override
        protected void onPostExecute(Integer code) {
            // Reads the field rather than the parameter. Both hold the value doInBackground
            // returned.
            if (this.code >= 200 && this.code < 400) {
                onDownloadFinished(key, path);
            } else {
                onDownloadFailed(key, path);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Each instance can execute only once, so uploadPacket creates a new one per request. code is
     * set by postData on the background thread and read by the completion callbacks.
     */
    private class AsyncHttpClient extends AsyncTask<String, Integer, String> {
        private int code;
        private String method;
        private Boolean encoded;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(final String... params) {
            // Starts at 0 so that every failure path that never reads a status reports 0. The
            // method string is only echoed to the callbacks; the request itself always uses POST.
            code = 0;
            method = params[0];
            return postData(params[1], params[2]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String result) {

            UbiDebug.i(TAG, "onPostExecute : code=" + code);

            // Any status from 200 to 399 is success. On failure, result is the server's error body
            // or an empty string.
            if (code >= 200 && code < 400) {
                if (encoded == true) {
                    UbiDebug.i(TAG, "onPostExecute : result=" + result);

                    String decodedResult;
                    AESEncryptionUtils encryption = new AESEncryptionUtils(APPLICATION_SECRET_KEY);
                    // The reply is decrypted with the same shared key that encrypts requests.
                    decodedResult = encryption.base64decrypt(result);
                    UbiDebug.i(TAG, "onPostExecute : decodedResult=" + decodedResult);

                    onRequestFinished(method, code, decodedResult);
                } else {
                    UbiDebug.i(TAG, "onPostExecute : result=" + result);
                    onRequestFinished(method, code, result);
                }
            } else {
                onRequestFailed(method, code, result);
            }
        }

        @Override
        protected void onCancelled() {
            // Reached when a Timeout cancelled the task. The code is reported as postData left it,
            // which is 0 when the read loop saw the cancellation.
            onRequestFailed(method, code, "NETWORK TIMED OUT");
        }

        public void makeCall(String method, String url, String body, boolean encoded) {
            // Must be set before execute, because onPostExecute reads it on the UI thread.
            this.encoded = encoded;

            String parameters[] = {method, url, body};
            this.execute(parameters);

        }

        /**
         * Returns the reply body and leaves the HTTP status in code. Both are empty and 0 when the
         * request fails before a status is read.
         */
        public String postData(String urlString, String urlParameters) {
            URL url;
            String response = "";
            UbiDebug.i(TAG, "postData : url=" + urlString + ", body=" + urlParameters + ", length=" + urlParameters.length());

            HttpURLConnection httpUrlConnection = null;
            try {
                url = new URL(urlString);

                httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setConnectTimeout(HTTP_TIMEOUT_CONNECT);
                httpUrlConnection.setReadTimeout(HTTP_TIMEOUT_READING);
                httpUrlConnection.setRequestProperty("Connection", "close");
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setDoOutput(true);
                // Fixed-length mode sends the body without chunking. The length given here is the
                // count of the UTF-8 bytes written below, not of the characters.
                byte[] body = urlParameters.getBytes("UTF-8");
                httpUrlConnection.setFixedLengthStreamingMode(body.length);
                httpUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Sends the shared server version as a request header on every upload.
                httpUrlConnection.setRequestProperty("version", SERVER_VERSION);
                httpUrlConnection.setDoInput(true);

                //send request
                OutputStream outStream = httpUrlConnection.getOutputStream();
                outStream.write(body);
                outStream.flush();
                outStream.close();

                httpUrlConnection.connect();

                byte[] buff = new byte[BUFFER_SIZE];
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    InputStream in = httpUrlConnection.getInputStream();
                    int len;
                    // The timer is re-armed after every chunk. For example, if 5000 ms pass
                    // without a new chunk, Timeout calls cancel(false). That does not interrupt a
                    // blocked read, so the loop stops at the next isCancelled check or when the
                    // read timeout ends it.
                    Timer timeoutTimer = new Timer();
                    while ((len = in.read(buff, 0, BUFFER_SIZE)) > 0) {
                        if (isCancelled()) {
                            break;
                        }
                        bos.write(buff, 0, len);
                        timeoutTimer.cancel();
                        timeoutTimer = new Timer();
                        timeoutTimer.schedule(new Timeout(this, null), HTTP_TIMEOUT_READING_1KB);
                    }
                    // Cancels the last timer so a pending Timeout cannot fire after the body is
                    // complete and turn a finished request into a cancellation.
                    timeoutTimer.cancel();
                    bos.close();
                    //If download didn't finish successfully, force failure
                    if (isCancelled()) {
                        // A cancelled read discards the partial body, so onCancelled sees code 0.
                        code = 0;
                        response = "";
                    } else {
                        // The reply bytes are decoded with the platform default charset, unlike
                        // the request, which is sent as UTF-8.
                        response = new String(bos.toByteArray());
                        code = httpUrlConnection.getResponseCode();
                    }
                    UbiDebug.i(TAG, "postData - response: " + response + ", code=" + code);

                } catch (IOException e) {
                    try {
                        code = httpUrlConnection.getResponseCode();
                        // Under a success status the body's read failed (timed out or broke off):
                        // the request failed, and no partial body is delivered.
                        if (code < 400) {
                            code = 0;
                            throw e;
                        }
                        InputStream err = httpUrlConnection.getErrorStream();
                        int len;

                        while ((len = err.read(buff, 0, BUFFER_SIZE)) > 0) {
                            bos.write(buff, 0, len);
                        }
                        bos.close();
                        response = new String(bos.toByteArray());
                    } catch (IOException ioEx) {
                        throw ioEx;
                    }
                }
            } catch (SocketTimeoutException sockEx) {
                UbiDebug.i(TAG, "postData : AsyncHttpClient exceed timeout.");
            } catch (Exception e) {
                UbiDebug.e(TAG, "postData : exception=" + e.getClass() + ", message=" + e.getMessage(), e);
            } finally {
                if (httpUrlConnection != null) {
                    httpUrlConnection.disconnect();
                }
            }

            UbiDebug.i(TAG, "postData - return: " + response);
            return response;
        }
    }

    /**
     * Runs on the Timer's own thread. cancel(false) only marks the task, and the loops notice it
     * by polling isCancelled. Either field may be null.
     */
    class Timeout extends TimerTask {
        private AsyncHttpClient mHttpClientTask = null;
        private AsyncHttpDownload mHttpDownloadTask = null;

        public Timeout(AsyncHttpClient _task, AsyncHttpDownload _download) {
            mHttpClientTask = _task;
            mHttpDownloadTask = _download;
        }

        @Override
        public void run() {
            UbiDebug.i(TAG, "Network TimeOut while using network.");
            if (mHttpClientTask != null) {
                mHttpClientTask.cancel(false);
            }
            if (mHttpDownloadTask != null) {
                mHttpDownloadTask.cancel(false);
            }
        }
    }

    private static native void onNativeInit(Class<?> ubiNetworkClientClass);

    /**
     * Invoked from onPostExecute and onCancelled on the UI thread, or synchronously from
     * uploadPacket when offline. Code 0 marks local failures such as timeouts, cancellation and
     * exceptions.
     */
    public static native void onRequestFailed(String method, int code, String error);

    public static native void onRequestFinished(String method, int code, String result);

    /**
     * Invoked for offline calls, failed or non-200 downloads, and cancellation.
     */
    public static native void onDownloadFailed(String key, String path);

    /**
     * Invoked only from onPostExecute, which with downloadData's results means a 200 response
     * whose copy was not cancelled.
     */
    public static native void onDownloadFinished(String key, String path);

    public static native String getServerURL();
}
