/*
 * Worker loop that, while the manager reports work, runs at most one disable session and then at
 * most one regular session per pass, each under the manager's lock, removing a session from its
 * queue only after it finishes.
 */
package com.calnelio.tsm.postIssuance.connection;

import com.calnelio.tsm.postIssuance.exception.PipException;
import com.calnelio.tsm.postIssuance.client.MessageCodes;

public class SessionThread extends Thread {

	private SessionManager manager;
	public SessionThread(final SessionManager context){
		super();
		this.manager = context;
	}

	/**
	 * Calls the static Thread.interrupted, which only clears the calling thread's interrupt flag;
	 * the result is discarded.
	 */
	protected void requestInterrupt()
	{
		manager.logger.debug("1- Interrupt request");
		interrupted();
	}

	/**
	 * Only logs, so interrupting this worker sets no flag and wakes no sleep or wait.
	 */
	@Override
	public void interrupt()
	{
       manager.logger.debug("1- Session interrupted!");
	}
	
	@Override
	public void run() {	
		manager.running = true;
        while (manager.hasWork()){

			// disable payment requests are handled before regular sessions
			synchronized(manager.lock)
			{
				if(manager.disableQueue.size() > 0)
				{
					SessionCallback paymentSession = (SessionCallback) manager.disableQueue.get(0);
					try {

						paymentSession.run(manager.listener);

						manager.handler.sendMessage(manager.handler.obtainMessage(MessageCodes.CODE_32896, null));

					} catch (PipException e1) 
					{
						manager.logger.error("Disable Payment Error : ", e1);
						manager.handler.sendMessage(manager.handler.obtainMessage(MessageCodes.CODE_16402, e1));
					} catch (Exception e2) {

						manager.logger.error("Disable Payment Error : ", e2);
						manager.handler.sendMessage(manager.handler.obtainMessage(MessageCodes.CODE_16402, e2));						
					}	

					if (manager.disableQueue.size() > 0)
					{
						manager.disableQueue.remove(0);
					}
				}
			}

			synchronized(manager.lock)
			{
	        	if(manager.sessionQueue.size() > 0)
	        	{                
	        		manager.currentSession = (SessionCallback) manager.sessionQueue.get(0);
	        		try {

	        			// A regular session's failure is only logged here; unlike disable
	        			// sessions, the loop posts no result message.
	        			manager.currentSession.start(manager.listener);

	        		} catch (PipException error) {
	        			manager.logger.error("Execution Session Error : ", error);

	        		} catch (Exception exError) {
	        			manager.logger.error("Execution Session Error : ", exError);
	        		}
	        		
	        		// cancel can clear this queue without the lock while the session runs, so the
	        		// check keeps remove from throwing.
	        		if (manager.sessionQueue.size() > 0){
	        			manager.sessionQueue.remove(0);
	        		}
	        	}
	        }
		}
    	// hasWork cleared running once both queues were empty
    }
}
