package com.calnelio.tsm.agentlibrary.apdu;

import com.calnelio.tsm.agentlibrary.notification.EndListener;
import com.calnelio.tsm.agentlibrary.notification.ProgressListener;
import com.app.shared.core.log.LogManager;
import com.app.shared.core.log.Logger;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AgentSession 
implements 
AgentComponent 
{
	private static AgentSession instance = null;

	private EndListener listener = null;

	AdminEngine worker;
	
	final Logger log = LogManager.getLogger(AgentSession.class);

	private AgentConfig config;

	private SessionState state;
	
	/**
	 * Private constructor, use static method createInstance to obtain an AgentSession object
	 */
	private AgentSession(AgentConfig agentConfig, EndListener endListener, ProgressListener progressListener){

		AgentConfig initialConfig = new AgentConfig(agentConfig);
		
		// Save the configuration 
		this.config = initialConfig;
		
		// Save the EndListener
		this.listener = endListener;
		
		// Create a worker with its own state
		this.worker = new AdminEngine(agentConfig, endListener, progressListener);
	}

	public static AgentSession getInstance(){
		return instance; 
	}
	
	/**
     * Creates an instance of a Proxy Agent Library.
	 * @param agentConfig	object storing the configuration of this AgentLibrary.
	 * @param endListener   object implementing the EndListener interface, notified when the session is over.
     * @param progressListener tells the caller progress information
	 * @see AgentConfig
	 * @see EndListener
	 * @see ProgressListener
	 * @return an instance of a Proxy Agent Library.
	 */
	public static AgentSession createInstance(AgentConfig agentConfig, EndListener endListener, ProgressListener progressListener){
		
		return createInstance(agentConfig, endListener, progressListener, false);
	}
	
	
	/**
     * Creates an instance of a Proxy Agent Library.
	 * @param agentConfig	object storing the configuration of this AgentLibrary.
	 * @param endListener   object implementing the EndListener interface, notified when the session is over.
     * @param progressListener tells the caller progress information
     * @param force if true force instance creation, thereby overwriting any previous instance
	 * @see AgentConfig
	 * @see EndListener
	 * @see ProgressListener
	 * @return an instance of a Proxy Agent Library.
	 */
	public static AgentSession createInstance(AgentConfig agentConfig, EndListener endListener, ProgressListener progressListener, boolean force){
		
	    if (instance == null || force) {
		     instance = new AgentSession(agentConfig, endListener, progressListener);   	
	    }
	    return instance;
	}
	
    
    /**
     * Abort the current session, either now or after the given delay.
     * 
	 * @param timeoutMsec time to wait before aborting, 0 for no wait
	 * @return 1 if agent is active, 0 otherwise
	 */
    public int abortSession(long timeoutMsec) {
    	int rc = 0;
    	if (worker.isRunning()) {
    		rc = 1;
    		if (timeoutMsec > 0) {
    			
    			// Wait for the specified timeout until aborting the session
    			final TimerTask expiredTask = new SessionTimeoutTask(this, timeoutMsec);
    			
    			Date expTime = new Date(System.currentTimeMillis() + timeoutMsec);
    			final Timer timer = new Timer(true);
    			timer.schedule(new TimerTask() {
    				public void run() {
    					try {
    						expiredTask.run();
    					} finally {
    						timer.cancel();
    					}
    				}
    			}, expTime);
    			
    		} else {
            	log.error("Request by the client to abort the session");
            	worker.abort();
    		}
    	} else {
            log.info( "Agent is not running... session cannot be aborted." );
    	}
    	return rc;
    }
	
    /**
     * Set the {@link EndListener} for this session.
     * @param endListener
     */
    public void setEndListener(EndListener endListener) {
    	this.listener = endListener;
    	worker.setEndListener(endListener);
    }

    /**
     * Set the {@link ProgressListener} for this session.
     * @param progressListener
     */
    public void setProgressListener(ProgressListener progressListener) {
    	worker.setProgressListener(progressListener);
    }
    
	/**
	 * Start the Proxy Agent library engine in PULL mode.
	 * The endListener is notified when the parameters are null or the URL is not allowed.
	 * 
	 * @param serviceParams describes the pull that needs to be triggered
	 * @return false if the agent is already running or the start failed, true otherwise
	 */
	public boolean startPull(RequestConfig serviceParams) {
		
		boolean isStarted = false;
		
		log.info( "Proxy Agent Library PULL v"
				+ com.calnelio.tsm.agentlibrary.version.VersionInfo.getVersion());

		// Info about the domain filter
		String[] domainFilterArrayInfo = config.getDomainFilters();
		if (domainFilterArrayInfo != null && domainFilterArrayInfo.length != 0) {
			log.debug("Domain Filters detected");
			for (int i = 0; i < domainFilterArrayInfo.length; i++) {
				log.debug(domainFilterArrayInfo[i] + " allowed");
			}
		} else {
			log.debug("No Domain Filter");
		}
		
		try {

			// Check if service has already been started
			if (worker.isRunning()) {
				return isStarted;
			}
			
			// Retrieve the state
			state = SessionState.getInstance();

			// Check the service params
			if ((serviceParams != null)
					&& (serviceParams.getName() != null)
					&& (serviceParams.getStartTime() >= 0)
					&& (serviceParams.getTimeout() >= 0)
					&& DomainFilter.isUrlAllowed(
						serviceParams.getName(),
						config.getDomainFilters(), false)) {

					// Initialize the state
					SessionParams sessionParams = new SessionParams();
					sessionParams.url 			= serviceParams.getName();
				    sessionParams.retryDelay 	= serviceParams.getTimeout();
					sessionParams.retryNumber 	= serviceParams.getStartTime();
					
					synchronized (state.sessions) {
						state.sessions.addElement(sessionParams);
					}

					// Start the pull connections
					new Thread(worker).start();
				
			} else {
				log.error( "The ServiceParameters object or the URL attribute is null or not allowed." );
				if (listener != null) {
					log.debug("notifyEnd: 6");
					listener.notifyEnd(6);
				}
			}
			isStarted = true;
		} catch (IllegalThreadStateException e) {
			log.error("IllegalThreadStateException : ", e);
		} catch (Exception e) {
			log.error("Exception : ",e);
		}

		return isStarted;
	}
	
	
	/**
	 * Trigger pull mode through a trig SMS.
	 * The passed sms parameter shall be the complete TLV.
	 * 
	 * @param sms TLV encoded trig for push service
	 * @return false if it could not be started, true upon successful trig.
	 */
	public boolean startPush(byte[] sms) {

		boolean        isOK = false;
		
		Date currentDate = new Date();

		log.info("Proxy Agent Library v" + com.calnelio.tsm.agentlibrary.version.VersionInfo.getVersion() + " - "+ currentDate.toString() 
					+ " .PUSH."
				);
		
		try {
			if (!worker.isRunning()) {
				SmsParser smsParser = new SmsParser(sms);
				smsParser.process();
				new Thread(worker).start();
			    isOK = true;
			}
			
		} catch (IllegalThreadStateException e) {
			log.error("IllegalThreadStateException while receiving and decoding SMS. ", e);
		} catch (Exception e) {
			log.error("Exception while receiving and decoding SMS. ", e);
		}		
		return isOK;
	}

	/**
	 * Get access to the Secure Element. The caller can then start sending/receiving 
	 * APDU commands.
	 * 
	 * @throws ScriptParseException  Signals that a script-parsing exception has been detected.
	 * @see {@link ScriptParseException}
	 */
	public void stop() throws ScriptParseException {
		worker.openSecureElement();
		
	}
		
	/**
	 * Send an APDU command to the Secure Element.
	 * 
	 * @param command the command APDU bytes.
	 * @return the response APDU bytes.
	 * @throws ScriptParseException Signals that a script-parsing exception has been detected.
	 * @throws Exception in case of connection problem.
	 * @see {@link ScriptParseException}
	 */
	public byte[] exchangeApdu(byte[] command) throws ScriptParseException, Exception {
		return  worker.exchangeApdu(command);
	}
	
	/**
	 * Release access to the Secure Element.
	 * @throws ScriptParseException Signals that a script-parsing exception has been detected.
	 * @see {@link ScriptParseException}
	 */
	public void pause() throws ScriptParseException {
		worker.closeSecureElement();
	}
	
	
	/**
	 * Tells the context ID for debugging purpose.
	 * @return context ID for debugging purpose
	 * @throws ScriptParseException Signals that a script-parsing exception has been detected.
	 * @throws Exception in case of connection problem.
	 * @see {@link ScriptParseException}
	 */
	public String getSessionId() throws ScriptParseException, Exception {
		return worker.getUniqueId();
	}

	/**
	 * Tells the Secure Element runtime environment version (and Secure Element type if available).
	 * @return returns attached SE's versions 
	 * @throws ScriptParseException Signals that a script-parsing exception has been detected.
	 * @throws Exception in case of connection problem.
	 * @see {@link ScriptParseException}
	 */
	public String getSessionToken() throws ScriptParseException, Exception {
		return worker.getSeVersions();
	}
	
}
