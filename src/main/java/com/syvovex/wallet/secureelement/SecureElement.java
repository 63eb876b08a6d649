/*
 * Contract that SeManager drives for either secure element: connection lifecycle, AID selection
 * and single or batched APDU exchange. SeManager picks the implementation and casts to it for
 * calls that only one type has.
 */
package com.syvovex.wallet.secureelement;

import android.content.Context;

import com.app.shared.core.error.AppException;
import com.quadedor.copni.BatchApduRequest;
import com.quadedor.copni.BatchApduResponse;

import java.util.List;

public interface SecureElement {

	// SE connection
	void connect(Context context) throws AppException;
	boolean initialize(Context context);
	void disconnect() throws AppException;
	void closeService() throws AppException;
	boolean isConnected();

	// Application function
	boolean selectAid(String aid);
	boolean selectAidQuiet(String aid);
	byte[] transceive(byte[] apdu) throws AppException;
	List<BatchApduResponse> transmitBatch(List<BatchApduRequest> commands);
	int getConnectionType();
}
