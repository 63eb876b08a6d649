/*
 * Callbacks for a service download's start, its percentage progress and its completion error code,
 * plus the id of the service being downloaded.
 */
package com.bea.wallet.creditcard;

public interface OnCardServiceRegistrationListener {
    void serviceDownloadStarting();
    void serviceDownloadProgress(int percentage);
    void serviceDownloadStarted();
    void serviceDownloadCompleted(boolean isStartImmediately, int errorCode);
    String getDownloadingServiceId();
}
