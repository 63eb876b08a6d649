/*
 * Defines one HTTP POST exchange; in ApacheHttpTransport, setUrl creates the request, so it must
 * precede setBody, execute and result reads.
 */
package com.calnelio.tsm.postIssuance.connection;

import com.calnelio.tsm.postIssuance.exception.TimeoutException2;

import java.net.UnknownHostException;

public interface HttpTransport {
    void setUrl(String url) throws UnknownHostException;

    void setBody(byte[] body);

    boolean isHostReachable() throws TimeoutException2;

    void execute() throws TimeoutException2;

    String getResultString() throws TimeoutException2;

    void reset() throws TimeoutException2;
}
