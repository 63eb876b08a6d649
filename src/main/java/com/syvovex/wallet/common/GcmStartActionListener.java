package com.syvovex.wallet.common;

import android.content.Context;

public interface GcmStartActionListener {
	//Create the pending new GCM start action
	public void createdPendingGcmStartAction(Context context, String seId, String pendingGcmAction);

}
