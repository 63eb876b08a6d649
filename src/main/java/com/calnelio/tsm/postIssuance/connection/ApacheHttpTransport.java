package com.calnelio.tsm.postIssuance.connection;

import android.text.TextUtils;

import com.calnelio.tsm.postIssuance.exception.PipException;
import com.calnelio.tsm.postIssuance.exception.TimeoutException2;
import com.app.shared.core.log.LogManager;
import com.app.shared.core.log.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * This is a wrapper class for the Apache HTTP Framework.
 *
 */
public class ApacheHttpTransport implements HttpTransport {

    private final Logger log = LogManager.getLogger(ApacheHttpTransport.class);

    /**
     * Static, so each new instance replaces the client for all instances. reset() on any instance
     * clears it, so execute needs a transport constructed after the last reset.
     */
    private static DefaultHttpClient httpClient;

    private String url;
    private HttpPost request;
    private HttpResponse response;

    /**
     * This is the constructor.
     *
     * @param conn - the connection configurations (timeout)
     */
    public ApacheHttpTransport(ConnectionConfig conn) {
        BasicHttpParams httpParameters = new BasicHttpParams();
        // conn.getCode() serves as both connect and read timeout, in milliseconds.
        HttpConnectionParams.setConnectionTimeout(httpParameters, conn.getCode());
        HttpConnectionParams.setSoTimeout(httpParameters, conn.getCode());
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
        }
        httpClient = new DefaultHttpClient(httpParameters);
    }

    /**
     * This method sets the server URI that is used to send the HTTP request.
     *
     * @param url - the server URI
     * @throws UnknownHostException
     */
    @Override
    public final void setUrl(String url) throws UnknownHostException {
        if (request != null) {
            request = null;
        }
        this.url = url;
        // A new HttpPost drops headers and body set for the previous URL, so headers must be added
        // after setUrl.
        this.request = new HttpPost(this.url);
        log.debug(this.url);
    }

    /**
     * This method adds an HTTP header field key-value pair.
     *
     * @param key - the key
     * @param value - the value
     * @throws TimeoutException2
     */
    public final void addHeader(String key, String value) throws TimeoutException2 {
        // Requires setUrl first. A null value is rejected but an empty string is accepted; the
        // failure surfaces as TimeoutException2.
        if (request == null || TextUtils.isEmpty(key) || value == null) {
            throw new TimeoutException2("(Error) Creating HTTP request. key:" + key);
        }

        request.addHeader(key, value);
    }

    /**
     * This method set optional general form POST name/value pair parameters and values to the
     * request body.
     *
     * @param nameValuePairs - the parameters
     */
    public final void setFormEntity(ArrayList nameValuePairs) {
        if (nameValuePairs != null && request != null) {
            try {
                // An encoding failure is only logged, and the request keeps whatever entity it
                // had.
                request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            } catch (UnsupportedEncodingException ex) {
                log.warn("UnsupportedEncodingException: " + ex.toString());
            }
        }
    }

    /**
     * This method sets the binary HTTP body data.
     *
     * @param body - binary HTTP body data
     */
    @Override
    public final void setBody(byte[] body) {
        // Requires setUrl first. null clears the entity, so the POST is sent without a body.
        if (body != null) {
            ByteArrayEntity entity = new ByteArrayEntity(body);
            request.setEntity(entity);
        } else {
            request.setEntity(null);
        }
    }

    /**
     * Checks whether the host exist (is reachable).
     *
     * @return Returns true if the host exist
     * @throws TimeoutException2
     */
    @Override
    public final boolean isHostReachable() throws TimeoutException2 {
        boolean exists = false;

        log.trace("** Checking host exist");

        Socket s = new Socket();

        try {
            // URI.getPort() is -1 when the URL names no port, so the scheme's default port is
            // used instead.
            int port = request.getURI().getPort();
            if (port == -1) {
                port = "https".equalsIgnoreCase(request.getURI().getScheme()) ? 443 : 80;
            }
            s.connect(new InetSocketAddress(request.getURI().getHost(), port),
                    HttpConnectionParams.getConnectionTimeout(httpClient.getParams()));
            exists = s.isConnected();
        } catch (IOException e) {
        } catch (Exception e) {
        }

        // The socket is closed on every path, and close errors are ignored.
        if (!s.isClosed()) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
        log.debug("** Host exist : " + exists);

        return exists;
    }

    /**
     * this method allows the execution of the request.
     *
     * @throws TimeoutException2
     */
    @Override
    public final void execute() throws TimeoutException2 {
        try {
            response = httpClient.execute(request);
        } catch (ConnectTimeoutException ex) {
            log.debug("HTTP ConnectTimeoutException: " + ex.toString());
            // Only connect timeouts get code 0. Every other failure, read timeouts included, is
            // wrapped by cause.
            throw new TimeoutException2("Connection Timeout", 0);
        } catch (Exception ex) {
            log.debug("HTTP Exception: " + ex.toString());
            throw new TimeoutException2(ex);
        }
    }

    /**
     * This method returns the HTTP response result.
     *
     * @return String - HTTP response result
     * @throws TimeoutException2
     */
    @Override
    public final String getResultString() throws TimeoutException2 {

        String output;
        try {
            if (response == null) {
                throw new TimeoutException2("Result is null");
            }
            // The response body stream can be read only once, so only one of getResultString,
            // getResultBytes and getResultList works per response.
            output = EntityUtils.toString(response.getEntity());
        } catch (IOException e) {
            throw new TimeoutException2("getresult : " + e.getMessage());
        } catch (ParseException e) {
            throw new TimeoutException2("getresult : " + e.getMessage());
        } catch (Exception e) {
            throw new TimeoutException2("getresult : " + e.getMessage());
        }
        return output;
    }

    /**
     * This method returns the byte representation of the HTTP response result.
     *
     * @return byte[] - HTTP response result
     * @throws TimeoutException2
     */
    public final byte[] getResultBytes() throws TimeoutException2 {
        byte[] binaryOutput;
        try {
            if (response == null) {
                throw new TimeoutException2("Result is null");
            }
            binaryOutput = EntityUtils.toByteArray(response.getEntity());
        } catch (IOException e) {
            throw new TimeoutException2("getresult : " + e.getMessage());
        } catch (ParseException e) {
            throw new TimeoutException2("getresult : " + e.getMessage());
        } catch (Exception e) {
            throw new TimeoutException2("getresult : " + e.getMessage());
        }
        return binaryOutput;
    }

    /**
     * This method returns the value associated with a header key.
     *
     * @param key
     * @return String the header value
     */
    public final String getHeader(String key) {

        String value;

        if (response == null) {
            return null;
        }

        if (response.containsHeader(key)) {
            // A missing response gives null, an absent header gives "", and a repeated header
            // gives only its first value.
            value = response.getFirstHeader(key).getValue();
        } else {
            value = "";
        }

        return value;
    }

    /**
     * This method aborts the request and releases the request, the response and the client.
     */
    @Override
    public final void reset() {

        if (request != null) {
            // Aborting before dropping the reference ends any exchange still in progress.
            request.abort();
            request = null;
        }
        if (response != null) {
            response = null;
        }
        // This clears the shared static client for every instance.
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
            httpClient = null;
        }
    }

    /**
     * This method consumes the HTTP body data.
     *
     * @throws TimeoutException2
     */
    public final void consumeResponse() throws TimeoutException2 {

        try {
            if (response != null) {
                HttpEntity entity = response.getEntity();
                // A null entity throws here and is reported as TimeoutException2.
                entity.consumeContent();
            }
        } catch (IOException e) {
            throw new TimeoutException2("HTTP Response Exceptior " + e.getMessage());
        } catch (Exception e) {
            throw new TimeoutException2("HTTP Response Exceptior " + e.getMessage());
        }
    }

    /**
     * This method returns the HTTP response code
     *
     * @return Int the code
     */
    public final int getStatusCode() {
        // -1 when no response has been received.
        return (response != null ? response.getStatusLine().getStatusCode() : -1);
    }

    /**
     * This method parses the HTTP response and returns its HTTP body data as list of strings.
     *
     * @return Vector<String> the HTTP body data
     * @throws PipException
     */
    public final Vector getResultList() throws PipException {
        log.trace("[Get HTTP Result In List]");
        Vector linesList = null;
        try {

            if (response == null) {
                throw new PipException("HTTP Response is null");
            }

            String httpContent = EntityUtils.toString(response.getEntity());
            // Runs of CR and LF split lines, so blank lines vanish. For example, "A=1\r\n\r\nB=2"
            // gives ["A=1", "B=2"]. An empty body gives one empty string; only a body of nothing
            // but line breaks yields null.
            String[] lines = httpContent.split("[\\r\\n]+");
            linesList = new Vector(Arrays.asList(lines));
            if (linesList.size() == 0) {
                log.debug("HTTP Response No Content.");
                linesList = null;
            }
        } catch (PipException ex) {
            throw new PipException("Problem with HTTP Response : " + ex.getMessage());
        } catch (Exception ex) {
            throw new PipException("Problem with HTTP Response : " + ex.getMessage());
        }
        return linesList;
    }

    /**
     * This method returns the HTTP header fields as key value pairs.
     *
     * @return HashMap<String, String> the HTTP header fields as key value pairs
     */
    public final HashMap getRequestHeaders() {

        HashMap headers = new HashMap();
        // Requires setUrl first. Headers with an empty name or value are skipped, and a later
        // duplicate name overwrites the earlier value.
        Header[] allHeaders = request.getAllHeaders();

        for (int i = 0; i < allHeaders.length; i++) {
            Header h = allHeaders[i];
            if (!TextUtils.isEmpty(h.getName()) && !TextUtils.isEmpty(h.getValue())) {
                headers.put(h.getName(), h.getValue());
            }
        }

        return headers;
    }

    /**
     * This method logs the HTTP response headers.
     */
    public final void logResponseHeaders() {
        if (response == null) {
            log.trace("RESPONSE IS NULL");
            return;
        }

        Header[] allHeaders = response.getAllHeaders();

        if (allHeaders.length > 0) {
            for (Header h : allHeaders) {
                log.debug("Key : " + h.getName() + ", Value : " + h.getValue());
            }
        } else {
            log.trace("NO HEADERs");
        }
    }
}
