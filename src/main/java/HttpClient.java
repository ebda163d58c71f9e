/*
 * Sends HTTP requests through the MIDP HttpConnection API, optionally deflating a POST body, and
 * returns the response body as a string. post and get both go through send, which opens the
 * connection via openConnection, writes any body, checks for status 200 and reads the reply. Every
 * exception inside send raises a static failure counter. post refuses to send once the counter
 * reaches the limit, and get sets the counter back to zero when its own request fails.
 * openConnection retries opening once after a 200 ms pause.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends HTTP GET and POST requests and counts connection failures.
 */
class HttpClient {
    private static String CONTENT_LENGTH_HEADER = "Content-Length";

    private static String CONTENT_TYPE_HEADER = "Content-Type";

    private static String CONTENT_ENCODING_HEADER = "Content-Encoding";

    private static String USER_AGENT_HEADER = "User-Agent";

    /**
     * post refuses to send once error_count reaches this value, which is after two failed sends.
     */
    private static int MAX_FAILURES_COUNT = 2;

    /**
     * Raised only in the catch block of send; set back to zero by resetErrorCount, which get also
     * calls when its request fails.
     */
    private static int error_count = 0;

    private static HttpConnection hc = null;

    /**
     * Sends byte array data to the server with POST request.
     * 
     * @param url
     *            The server URL
     * @param payload
     *            The byte array containing data.
     * @param doDeflate
     *            Whether the payload is deflated before sending.
     * @return server response message data.
     * @throws DataException
     */
    static String post(String url, byte[] payload, boolean doDeflate)
            throws DataException {
        Log.info("HTTP: Posting data to '" + url + "'");
        // The failure counter is shared by every caller and only grows in send().
        Log.debug("error_count: " + error_count);
        // After two failed send calls, error_count is 2 and the request is rejected without
        // touching the network.
        if (error_count >= MAX_FAILURES_COUNT) {
            Log.info("HTTP: Connection failures " + error_count + ".");
            Log
                    .info("HTTP: Data sending disabled for this session.");
            throw new DataException(
                    "Reached max amount of connection failures");
        }
        return send(url, payload, doDeflate);
    }

    /**
     * Sends a GET request. Resets the error count if the request fails.
     * 
     * @param url
     * @return server response message data.
     * @throws DataException
     */
    static String get(String url) throws DataException {
        try {
            Log.info("HTTP: Request '" + url + "'");
            // With null data no body is written and the method stays GET, so the true flag only
            // affects logging.
            return send(url, null, true);
        } catch (DataException e) {
            // send has already counted this failure, so a failed GET leaves the counter at zero,
            // which also clears any earlier POST failures.
            resetErrorCount();
            throw e;
        }
    }

    /**
     * @return Server message transcoded to string.
     */
    private static String send(String url, byte[] data, boolean doDeflate)
            throws DataException {
        Log.info("HTTP: Compressed: " + doDeflate);

        HttpConnection hc = null;
        InputStream is = null;
        OutputStream os = null;
        
        try {
            hc = openConnection(url);
            Log.debug("Got Connection: " + (hc != null));
            // The request starts as GET and is switched to POST further down only when a body is
            // present.
            hc.setRequestMethod(HttpConnection.GET);
            hc.setRequestProperty(CONTENT_TYPE_HEADER,
                    "application/x-www-form-urlencoded");
            hc.setRequestProperty(USER_AGENT_HEADER,
                    "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            if (data != null) {
                // The body is compressed in memory through DeflateStream and closed before
                // Content-Length is set, so the header carries the compressed size.
                if (doDeflate) {
                    Log.debug("Deflating data..");
                    ByteArrayOutputStream compressed = new ByteArrayOutputStream();

                    DeflateStream deflater = new DeflateStream(compressed);
                    deflater.write(data);
                    deflater.flush();
                    deflater.close();
                    data = compressed.toByteArray();
                    Log.debug("Data deflated.");
                }
                hc.setRequestMethod(HttpConnection.POST);
                // Headers are set before the output stream is opened and the body is written.
                hc.setRequestProperty(CONTENT_LENGTH_HEADER, data.length + "");
                if (doDeflate) {
                    hc
                            .setRequestProperty(CONTENT_ENCODING_HEADER,
                                    "Deflate");
                }
                os = hc.openOutputStream();
                Log.debug("Got outputStream: " + (os != null));
                Log.debug("Writing data...");
                os.write(data);
                os.flush();
                Log.debug("Data sent");
            }
            // Reading the status line completes the request and makes the response available.
            String response_message = hc.getResponseMessage();
            int response_code = hc.getResponseCode();
            Log.info("HTTP: Response: " + response_code + " "
                    + response_message);
            // On a non-200 status the body is read only for logging, with read errors ignored. The
            // DataException thrown here is caught by the outer catch, so it also raises
            // error_count and is wrapped again.
            if (response_code != HttpConnection.HTTP_OK) {
                try {
                    is = hc.openInputStream();
                    // Read the error body for logging
                    byte buf[] = new byte[1024];
                    int len = 0;

                    ByteArrayOutputStream inStream = new ByteArrayOutputStream();
                    // The loop ends when read reports end of stream with -1.
                    while ((len = is.read(buf)) > 0) {
                        inStream.write(buf, 0, len);
                    }
                    String responseString = new String(inStream.toByteArray());
                    Log.debug("Response exception data: " + responseString);

                } catch (IOException e) {
                }
                throw new DataException("Could not send data. Response: "
                        + response_code + " " + response_message);
            }

            is = hc.openInputStream();
            // Read data
            byte buf[] = new byte[1024];
            int len = 0;

            ByteArrayOutputStream inStream = new ByteArrayOutputStream();
            while ((len = is.read(buf)) > 0) {
                inStream.write(buf, 0, len);
            }
            // new String(byte[]) decodes with the platform default encoding.
            String responseString = new String(inStream.toByteArray());
            Log.debug("Response data: " + responseString);

            try {
                if (inStream != null) {
                    inStream.close();
                    inStream = null;
                }
            } catch (Exception ex) {
                Log.error("Cannot close byte array output stream", ex);
            }
            Log.info("HTTP: Data sent to server.");
            return responseString;
        } catch (Exception ex) {
            // Any failure, including a bad status or an error while opening, counts once toward
            // the limit checked by post.
            error_count++;
            Log.error(ex.getMessage() + ", error count: " + error_count, ex);
            throw new DataException("Could not send data: " + ex.getMessage(),
                    ex);
        } finally {
            // Each resource is closed in its own try block, so a failure closing one does not skip
            // the others.
            try {
                if (os != null) {
                    os.close();
                    os = null;
                }
            } catch (Exception ex) {
                Log.error("Cannot close output stream", ex);
            }
            try {
                if (is != null) {
                    is.close();
                    is = null;
                }
            } catch (Exception ex) {
                Log.error("Cannot close input stream", ex);
            }
            try {
                if (hc != null) {
                    hc.close();
                    hc = null;
                }
            } catch (Exception ex) {
                Log.error("Cannot close connection", ex);
            }
        }
    }

    /**
     * Tries to open HTTPConnection at most twice
     * @param url
     * @return the opened connection
     */
    private static HttpConnection  openConnection(String url) throws IOException {
        HttpConnection hc = null;
        try {
            // open the connection
            hc = (HttpConnection) Connector.open(url);
        } catch (IOException ex) {

            // A second failure is not caught here; the IOException reaches send and counts as a
            // single failure.
            Log.info("Failed to open HttpConnection, retrying once.\n" + ex.toString());
            // try it once again before set as failure
            try {
                // The 200 ms pause before the retry ignores interruption.
                Thread.sleep(200L);
            } catch (InterruptedException e1) {
            }
            hc = (HttpConnection) Connector.open(url);
        }
        return hc;
    }
    
    /**
     * Reset connection error count - used from outside to enable more failing log connections attempts
     */
    static void resetErrorCount() {
        // The only place the counter returns to zero.
        error_count = 0;
    }
}
