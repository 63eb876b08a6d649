package com.calnelio.tsm.agentlibrary.apdu;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import com.app.shared.core.log.LogManager;
import com.app.shared.core.log.Logger;

/**
 * Interface to the http protocol
 */
class HttpConnection 
    implements 
    	AgentComponent
{
    /** Connection object */
    private HttpPost request;

    /** Response object */
    private HttpResponse response;

    /** HTTP client executing the requests */
    private HttpClient client = new DefaultHttpClient();

    /** InputStream to get data from the server */
    private InputStream stream = null;

    private final Logger log = LogManager.getLogger(HttpConnection.class);

    /**
     * Construct a HttpConnection.
     */
    public HttpConnection()
    {
    }

    /**
     * Replaces spaces with %20.
     * @param urlToEncode url to encode spaces
     * @return url with spaces replaced
     */
    private static String encodeSpaces(String urlToEncode)
    {
        String space = " ";

        int index;
        while ((index = urlToEncode.indexOf(space)) != -1)
        {
            String firstPart = urlToEncode.substring(0, index);
            String secondPart = urlToEncode.substring(index + 1);
            urlToEncode = firstPart + "%20" + secondPart;
        }

        return urlToEncode;
    }

     /**
     * Re-set the connection. Does nothing.
     * @throws IOException .
     */
    public static void reset() throws IOException
    {
        
    }

    /**
     * Execute a post method.
     * 
     * @return the HTTP status code.
     * @throws IOException
     * @throws IllegalStateException
     */
    public final int execute() throws IOException, IllegalStateException
    {
        try {
            if (request == null) {
                log.debug("connectionHTTP null");
            } else {
                log.debug("connectionHTTP::" + request.getRequestLine().getUri());
            }            
            response = client.execute(request);
        } catch (ClientProtocolException e) {
            log.debug("getResponseCode Exception ", e);
            throw e;
        } catch (Exception e) {
            log.debug("getResponseCode Exception ", e);
            IOException ioe = new IOException("getResponseCode Exception " + e);
            ioe.initCause(e);
            throw ioe;
        }
        
        if (response.getEntity()==null) {
        	stream = null;
        } else {
        	stream = response.getEntity().getContent();
        }
        return response.getStatusLine().getStatusCode();
    }

    /**
     * Sets the connection URL.
     * @param url the connection URL.
     * @throws IOException
     */
    public final void setUrl(final String url) throws IOException
    {
        try {
            URI uri = new URI(encodeSpaces(url));
            request = new HttpPost(uri);
        } catch (URISyntaxException e) {
            log.error("Exception url: " + url);
            throw new IOException("Exception url: " + url);
        } catch (Exception e) {
            log.error("Exception url: " + url);
            throw new IOException("Exception url: " + url);
        }
    }

    /**
     * Add a header to be sent to the server.
     * @param name header name
     * @param value header value
     * @throws IOException
     */
    public final void addHeader(final String name, final String value)
        throws IOException
    {
        
        if (!value.equals(""))
        {
            request.addHeader(name, value);
        }  
        
    }

    /**
     * Sets the body of the request.
     * @param body data to be sent
     */
    public final void setBody(byte[] body)
    {
        try {
        ByteArrayEntity body2 = new ByteArrayEntity(body);
        request.setEntity(body2);
        } catch (NullPointerException e) {
            log.debug("setBody Exception:", e);
        } catch (Exception e) {
            log.debug("setBody Exception:", e);
        }
    }

    /**
     * Return the size of the content.
     * @return the size of the content.
     */
    public final long getContentLength()
    {
        return (response.getEntity()==null)?0:response.getEntity().getContentLength();
    }

    /**
     * Gets the inputStream of the response.
     * @return response message received from the server
     * @throws IOException
     */
    public final InputStream getContent() throws IOException
    {
        if (stream==null) {
        	stream = response.getEntity().getContent();
        }
    	return stream;
    }


    /**
     * Return a header from the connection.
     * @param name header name
     * @return   header value, an empty string if the header does not exist, or null if there is no response
     * @throws IOException
     */
    public final String getHeader(final String name) throws IOException
    {
        String value;

        if (response == null) {
            value = null;
        } else {
            if( response.containsHeader(name)){
                value = response.getFirstHeader(name).getValue();
            }else
                value = "";
        }

        return value;
    }

    
}
