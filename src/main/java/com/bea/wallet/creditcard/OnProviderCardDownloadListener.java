/*
 * Callbacks reporting a provider card download's start, its cancellation, a failure, or completion
 * with a map from String keys to provider card objects.
 */
package com.bea.wallet.creditcard;

import com.bea.wallet.dataobject.ProviderCardItemDataObject;

import java.util.HashMap;

public interface OnProviderCardDownloadListener {
	void providerCardDownloadStart();
	void providerCardDownloadCancel();
	void providerCardDownloadComplete(HashMap<String, ProviderCardItemDataObject> cards);
	void providerCardDownloadFalse();
}
