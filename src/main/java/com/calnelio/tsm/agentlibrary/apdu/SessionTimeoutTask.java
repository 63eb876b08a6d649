/*
 * A TimerTask that, when a Timer runs it, logs a warning and aborts the session's worker.
 */
package com.calnelio.tsm.agentlibrary.apdu;

import java.util.TimerTask;

/**
 * This task will be executed when aborting session.
 *
 */
class SessionTimeoutTask extends TimerTask{

    private AgentSession session;
    /**
     * Used only in the log text; the Timer's schedule call sets the real delay.
     */
    private long timeoutMillis;

    SessionTimeoutTask(AgentSession session, long timeoutMillis){
        this.session = session;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void run() {

        session.log.warn("Request by the client to abort the session after: " + timeoutMillis + " msec");
        session.worker.abort();
    }
}
