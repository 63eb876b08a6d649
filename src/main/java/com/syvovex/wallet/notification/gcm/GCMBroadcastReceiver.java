/*
 * Extends the GCM library receiver only to name the intent service that handles its intents.
 */
package com.syvovex.wallet.notification.gcm;

import android.content.Context;

/**
 * The Class GCMBroadcastReceiver.
 */
public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver {
  
  /*
   * (non-Javadoc)
   * 
   * @see
   * com.google.android.gcm.GCMBroadcastReceiver#getGCMIntentServiceClassName
   * (android.content.Context)
   */
  @Override
  protected String getGCMIntentServiceClassName(Context context) {
    // This fully qualified name must be kept in step with GCMIntentService's package and class
    // name if either is renamed.
    return "com.syvovex.wallet.notification.gcm.GCMIntentService";
  }
}
