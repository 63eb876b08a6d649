package com.calnelio.tsm.agentlibrary.apdu;

import java.util.Vector;

/**
 * Singleton holding the state of the Proxy Agent Library.
 */
class SessionState implements AgentComponent { 

    /** Instance since singleton */
    private static SessionState instance = null;

    /** Current session parameters */
    public SessionParams currentSession = new SessionParams();

    /** Vector of pending sessions */
    public Vector sessions = new Vector(1);
    
    /** Unparsed bytes */
    public byte[] buffer; 

    /** Status */
    public int status;
    /** Status message */
    public String statusMessage;
    /** Timeout */
    public int timeout;
    /** Poll count */
    public int pollCount;
    /** Maximum buffer size */
    public int maxSize;
    /** Number of retries */
    public int retryCount;
    /** Result code */
    public int resultCode = -1;
    /** AgentSession error */
    public int errorCode;
    /** AgentSession error message */
    public String lastError;
    /** Last AgentSession message to the caller. */
    public String lastMessage = "";
   /** Last detailed AgentSession message to the caller. */
    public String lastDetail = "";
    /** Last URL */
    public String lastUrl;
    /** Last host */
    public String lastHost;
    /** Default URL */
    public String defaultUrl = "";
    /** Default host */
    public String defaultHost = "";
    /** Configuration */
    public AgentConfig config;
    /** Send queue */
    public SessionQueue sendQueue; 
    /** Receive queue */
    public SessionQueue receiveQueue;
    /** Number of pending operations */
    public int pendingCount;
    
    /**
     * Private constructor since singleton.
     */
    private SessionState() {
        resetState();     
    }
  
    /**
     * Get the instance of AgentSession state, sinlgeton.
     * @return instance of AgentSession state
     */
    public static SessionState getInstance() 
    {
        if (instance == null) 
        {
            instance = new SessionState();
        }
        return instance;
    }

    /**
     * Reset all state parameters 
     */
    private void resetState() {
        
        this.sendQueue = new SessionQueue();
        this.receiveQueue = new SessionQueue();
        this.pendingCount = 0;
        this.errorCode = 0;
        this.status = -1; 
    }
    
    /**
     * Set current session
     * @param params Parameters of new session
     */
    public final void startSession(SessionParams params) {
        // Clear and delete current session
        removeSession(currentSession);
        
        // Set a new session from the given parameters and default values
        if (params.url.equals("")) {
            currentSession.url = defaultUrl;
        } else {
            currentSession.url = params.url;
        }

        if (params.host.equals("")) {
            currentSession.host = "";
        } else {
            currentSession.host = params.host;
        }

        if (params.retryNumber == -1) {
            currentSession.retryNumber = 0;
        } else {
            currentSession.retryNumber = params.retryNumber;
        }

        if (params.retryDelay == -1) {
            currentSession.retryDelay = 10000;
        } else {
            currentSession.retryDelay = params.retryDelay;
        }

        // Remove the passed in parameters
        removeSession(params);

        // Put the new current session first in the vector
        sessions.insertElementAt(currentSession, 0);
        
        // reset the state
        resetState();
    }
    
    /**
     * Remove the first occurence of an object in the vector of pending sessions.
     * @param obj Object to remove
     * @return true if obj has been found and removed, false otherwise.
     */
    public final boolean removeSession(Object obj) {
        boolean result = false;
        
        // Remove the object from the vectors of sessions
        synchronized (sessions) {
            if (sessions.removeElement(obj)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Reset the fields of the current session
     */
    public final void clearCurrentSession() {
        currentSession.reset();
    }
   
    
    /**
     * @return The first pending session
     */
    public final Object getPendingSession() {
        Object result = null;

        synchronized (sessions) {
            for (int i = 0; i < sessions.size(); i++) {
                Object obj = sessions.elementAt(i);
                if (obj instanceof SessionParams) { 
                       result = obj;
                       break;
                }
            }
        }
        
        return result;
    }
}
