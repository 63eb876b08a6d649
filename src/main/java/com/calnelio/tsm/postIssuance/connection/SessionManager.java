/*
 * Turns requests into session objects by protocol number, queues them, and starts one
 * SessionThread when none is running. Protocol 0 requests of type 5 go to a separate disable
 * queue, which the worker serves before the regular queue on each pass. The worker reads this
 * class's package-private fields directly: both queues, running, currentSession, lock, handler and
 * listener. Sessions report through listener, which posts to handler.
 */
package com.calnelio.tsm.postIssuance.connection;

import android.content.Context;
import android.os.Handler;

import com.app.shared.core.log.LogManager;
import com.app.shared.core.log.Logger;
import com.calnelio.tsm.apdu.model.PayappException;
import com.calnelio.tsm.postIssuance.exception.PipException;
import com.calnelio.tsm.postIssuance.client.ClientConfig;
import com.calnelio.tsm.postIssuance.callback.ResultCallback;
import com.calnelio.tsm.postIssuance.callback.StageCallback;
import com.calnelio.tsm.postIssuance.datastructure.BaseRequest;
import com.calnelio.tsm.postIssuance.datastructure.ConfigRequest;
import com.calnelio.tsm.postIssuance.datastructure.RetryableRequest;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Queues post-issuance sessions and runs them on a worker thread.
 */
public class SessionManager {

    final Logger logger = LogManager.getLogger(SessionManager.class);

    // The worker holds lock for a whole session, so the lists guard each call themselves.
    List sessionQueue = Collections.synchronizedList(new ArrayList());
	List disableQueue = Collections.synchronizedList(new ArrayList());

    private Context context = null;
    private ClientConfig config = null;

    boolean running = false;
    /**
     * Set by the worker to the regular session it runs and never cleared by it, so after a run it
     * still points at the last session.
     */
    SessionCallback currentSession = null;

    ResultCallback callback;
    /**
     * The worker holds this for each whole session; addSession and cancel do not take it, so both
     * can act while a session runs.
     */
    Object lock = new Object();

    private SessionThread worker;

    private volatile boolean closed = false;

    Handler handler = new NotifyHandler(this);
    StageCallback listener = new CallbackBridge(this);

    public SessionManager(Context context, ClientConfig config) {
        this.context = context;
        this.config = config;
    }
    
    /**
     * Clears only the regular queue, so queued disable sessions still run, then cancels and drops
     * the current session.
     */
    public void cancel() {
    	if(sessionQueue != null){
    		sessionQueue.clear();
    	}
    	if(currentSession  != null){
    		currentSession.cancel();
    		currentSession = null;
    	}
	}

    public void setCallback(ResultCallback cb){
        this.callback = cb;
    }

    public void addSession(BaseRequest request) throws PipException, SEException, PayappException{

        try {

	        // Each branch casts the request: protocol 0 needs a ConfigRequest, 1 and 2 a
	        // RetryableRequest; a mismatch throws ClassCastException, which the catch below
	        // reports as a PipException.
	        if(request.getProtocol() == 0){
	            PostIssuanceSession2 session = new PostIssuanceSession2(context, config, (ConfigRequest)request);
	            // request type 5 is a disable payment request
	            if(request.getRequestType() == 5){
	            	disableQueue.add(session);
	            }else{
	            	sessionQueue.add(session);
	            }
	        }else if(request.getProtocol() == 1){
	            IssuerUpdateSession session = new IssuerUpdateSession(context, config, (RetryableRequest)request);
	    		sessionQueue.add(session);
	        }else if(request.getProtocol() == 2){
	            IssuerUpdateSession2 session = new IssuerUpdateSession2(context, config, (RetryableRequest)request);
	    		sessionQueue.add(session);
	        }else {
	            throw new PipException("Protocol not supported.");
	        }

	        logger.info("Total Requests : " + sessionQueue.size());
	        logger.info("Active Threads : " + Thread.activeCount());

	        // running is set here, and cleared only by a worker that finds both queues empty
	        // (hasWork), under the same monitor: one worker at a time, none missed
	        synchronized(this){
		        if(!running){
					running = true;
					worker = new SessionThread(this);
					worker.start();
					logger.debug("Start Thread");
		        }
	        }
        }catch(PipException ex){
        	throw ex;
        }catch(Exception ex){
        	logger.error("Exception ", ex);
        	throw new PipException("PIP add session exception:" + ex.toString());
        }
    }

	/**
	 * The worker calls this before each pass; because it reads the queues and clears running under
	 * the monitor addSession uses, a new request either finds running true and is seen by the next
	 * check, or finds it false and starts a worker.
	 */
	synchronized boolean hasWork() {
		running = sessionQueue.size() > 0 || disableQueue.size() > 0;
		return running;
	}

	public int getPendingCount() {
		int count = 0;
		if(running){
			// Sessions stay in their queue while they run, so one is subtracted for the session in
			// progress, floored at zero: 3 regular and 1 disable give 3.
			count = Math.max(0, sessionQueue.size() + disableQueue.size() - 1);
		}
		logger.info("Pending sessions : " + count);
		return count;
	}

}
