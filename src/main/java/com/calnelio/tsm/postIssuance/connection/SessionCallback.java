/*
 * Session lifecycle: start and run take a StageCallback and may throw; cancel takes no arguments
 * and declares no exceptions.
 */
package com.calnelio.tsm.postIssuance.connection;

import com.calnelio.tsm.postIssuance.callback.StageCallback;
import com.calnelio.tsm.postIssuance.exception.PipException;

public interface SessionCallback {

    void start(StageCallback cb) throws PipException, Exception;

    void run(StageCallback cb) throws PipException, Exception;

    void cancel();
}
