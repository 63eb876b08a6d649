/*
 * Callbacks reporting transaction history collection: its start, its cancellation, and completion
 * with a result flag and the collected logs.
 */
package com.bea.wallet.creditcard;

import com.syvovex.wallet.object.domain.TransactionLog;

import java.util.List;

public interface OnCardTransactionHistoryLogListener {
	void onHistoryLogCollectStart();
	void onHistoryLogCollectCancel();	
	void onHistoryLogCollectComplete(boolean result, List<TransactionLog> transactionLogs);
}
