/*
 * Sends a byte payload over a plain TCP socket and reads one framed reply back as a hex string.
 * Calls go in order: setUrl, then isHostReachable, which connects and opens the streams, then
 * setBody and execute, then getResultString, then reset to close. Every failure surfaces as
 * TimeoutException2, with code 0 only for connect and write timeouts and 1 otherwise.
 */
package com.calnelio.tsm.postIssuance.connection;

import com.app.shared.core.log.LogManager;
import com.app.shared.core.log.Logger;
import com.calnelio.tsm.postIssuance.exception.TimeoutException2;
import com.calnelio.tsm.util.HexUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Raw TCP socket transport.
 */

public class SocketConnection implements HttpTransport {
    private final Logger logger = LogManager.getLogger(SocketConnection.class);

    private String host;
    private int port;
    private int timeout;

    private byte[] payload;

    private DataInputStream  input;
    private DataOutputStream output;

    private SocketAddress address;
    private Socket socket;

    public SocketConnection(ConnectionConfig config) throws UnknownHostException, IOException {
        // The timeout, in milliseconds, comes from config.getCode() and bounds the connect, the
        // polling wait and each blocking read.
        timeout = config.getCode();
        socket = new Socket();
    }

    @Override
    public final void setUrl(String url) throws UnknownHostException {
    	if(url == null || url.length()  <= 0 ){
            throw new UnknownHostException();
    	}

    	// expected form is host:port
    	String split[] = url.split(":");
    	if(split.length <= 1){
            throw new UnknownHostException();
    	}

    	host = split[0];
    	port = Integer.parseInt(split[1]);
    	address = new InetSocketAddress(host, port);
    }

    @Override
    public final void setBody(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public final boolean isHostReachable() throws TimeoutException2 {
    	logger.debug("** Checking host exist");

        try {
        	// A socket closed by reset cannot connect again, so a new one replaces it; calling
        	// this twice without reset fails because the socket is already connected.
        	if(socket.isClosed()){
            	socket = null;
            	socket = new Socket();
        	}
            socket.connect(address, timeout);

            input  = new DataInputStream(socket.getInputStream());
            output = new DataOutputStream(socket.getOutputStream());

            logger.info("** Host exists : 1");
            // Failures throw instead of returning false, so a normal return is always true.
            return socket.isConnected();
        } catch (SocketTimeoutException e) {
        	logger.info("** Host exists : 0");
            throw new TimeoutException2("Connection Timeout", 0);
        } catch (Exception e) {
        	logger.info("** Host exists : 0");
        	throw new TimeoutException2(e.getMessage());
        }
    }

    @Override
    public final void execute() throws TimeoutException2 {
    	 // Once set up, write data to it
         if (payload != null)
         {
             try 
             {
            	 output.write(payload);
             } 
             catch (ConnectTimeoutException e) 
             {
                 throw new TimeoutException2("Connection Timeout", 0);
             } catch (IOException e) 
             {
            	 throw new TimeoutException2("write data error");
             }
         }
    }

    @Override
    public final String getResultString() throws TimeoutException2 {

    	try {

            int count = 0;

            // polls every 500 ms until data arrives or the timeout is used up
            int retry = timeout/500;

            // With timeout 10000, retry is 20, so it gives up after 20 sleeps, about 10 s; a
            // timeout under 500 makes retry 0 and still allows one sleep.
            while (input.available() <= 0) {
                Thread.sleep(500L);
                count++;
                if(count >= retry){
                	throw new TimeoutException2("Connection Timeout");
                }
            }
            if (input.available() <= 0){
                throw new TimeoutException2("No data returned");
            }
            // the whole frame: "02", a two-byte body length, the body and "03", however many
            // segments it comes in; a segment that is late past the timeout fails the read
            socket.setSoTimeout(timeout);
            byte[] header = new byte[3];
            input.readFully(header);
            // Size is the 3-byte header, the big-endian length in header bytes 1 and 2, and one
            // trailing byte: header 02 00 05 gives 3 + 5 + 1 = 9.
            byte[] buffer = new byte[3 + (((header[1] & 0xFF) << 8) | (header[2] & 0xFF)) + 1];
            System.arraycopy(header, 0, buffer, 0, header.length);
            input.readFully(buffer, header.length, buffer.length - header.length);

            return HexUtils.bytesToHexSeparated(buffer,"");
        } catch (TimeoutException2 ex) {
            // Rewrapping keeps only the message, so failures from this method reach the caller
            // with code 1.
            throw new TimeoutException2(ex.getMessage());
        } catch (Exception e) {
            throw new TimeoutException2(e.getMessage());
        }
    }

    @Override
    public final void reset() throws TimeoutException2 {

    	 if (socket != null) {
             try {
            	 // Closing the socket also closes the streams opened by isHostReachable.
            	 socket.close();
             } catch (IOException e) {
                 throw new TimeoutException2(e.getMessage());
             }catch (Exception e) {
                 throw new TimeoutException2(e.getMessage());
             }
         }

    }
}
