package com.calnelio.tsm.agentlibrary.notification;

/**
 * Implemented by the client side to receive updates of the currently active process.
 *
 */
public interface ProgressListener {

    /**
     * Called whenever an update of the current state is available.
     * 
     * @param progress progress value
     */
    void notifyProgress(int progress);

    /**
     * Called whenever additional info is available.
     * 
     * @param userInfo Optional information to be shown to the user.
     */
    void notifyUserInfo(UserInfo userInfo);
}
