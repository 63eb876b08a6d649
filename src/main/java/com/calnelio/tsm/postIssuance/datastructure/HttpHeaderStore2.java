/*
 * Keeps extra HTTP headers for four stages as a map from stage number to a name-to-value map.
 * getHeaders merges one stage's headers with the common stage and returns a fresh map. addHeader
 * checks the stage range, the name, and a fixed list of protected names before storing. After
 * clear, the stage maps are rebuilt only as addHeader needs them.
 */
package com.calnelio.tsm.postIssuance.datastructure;

import android.text.TextUtils;

import com.calnelio.tsm.postIssuance.exception.DataException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpHeaderStore2 implements HeaderStore {
	
	public static final String ADDITIONAL_INFO_HEADER = "X-PostIssuance-AdditionalInfo";
	
	public static final int STAGE_INIT = 0;
	
	public static final int STAGE_SESSION = 1;
	
	public static final int STAGE_EXCHANGE = 2;
	
	public static final int STAGE_COMMON = 3;
	
	/**
	 * Callers may not add these names. The match is exact and case-sensitive, so a name that
	 * differs only in case is accepted.
	 */
	@SuppressWarnings("unchecked")
	private static final List MANDATORY_HEADERS = Arrays.asList(new String[]{
		"X-PostIssuance-Protocol",
		"X-PostIssuance-MessageType",
		"X-PostIssuance-ServerMessageID",
		"X-PostIssuance-UIAMessageID",
		"X-PostIssuance-PhoneID",
		"X-PostIssuance-ApplicationID",
		"X-PostIssuance-RequestReasonCode",
		"X-PostIssuance-Resume",
		"X-PostIssuance-UnpredictableNbrRequestFlag",
		"X-PostIssuance-AdviceCode",
		"Content-Type",
		"Content-Length"
	});
	
	private Map headersByStage;
	
	public HttpHeaderStore2 () {
		headersByStage = new HashMap();
		headersByStage.put(STAGE_INIT, new HashMap());
		headersByStage.put(STAGE_SESSION, new HashMap());
		headersByStage.put(STAGE_EXCHANGE, new HashMap());
		headersByStage.put(STAGE_COMMON, new HashMap());
	}
	
	@Override
	public Map getHeaders(int stage) {
		// A new map is built on every call, so callers can change the result without touching the
		// stored stage maps.
		Map returns = new HashMap();
		Map byStage = (Map)headersByStage.get(stage);
		Map commonStage = (Map)headersByStage.get(STAGE_COMMON); 
		
		if(byStage != null) {
			returns.putAll(byStage);
		}
		
		if(commonStage != null) {
			// Common headers go in last, so they override a stage header with the same name. For
			// example, EXCHANGE with A=1 and COMMON with A=2 returns A=2. An unknown stage returns
			// only the common headers, or an empty map after clear.
			returns.putAll(commonStage);
		}
		return returns;
	}
	
	@Override
	public void clear () {
		// This removes the stage maps themselves, not just their contents.
		headersByStage.clear();
	}

	@Override
	public void removeHeader(int stage, String headerName) throws DataException {
		// An unknown or cleared stage is silently ignored, and no range check is made.
		Map byStage = (Map)headersByStage.get(stage);
		if(byStage != null) {
			byStage.remove(headerName);
			headersByStage.put(stage, byStage);
		}
	}

	@Override
	public void addHeader(int stage, String headerName, String headerValue) throws DataException {
		// Only stages 0 to 3 are allowed.
		if(stage < 0 || stage > STAGE_COMMON) {
			throw new DataException("Invalid stage");
		}
		
		
		if(TextUtils.isEmpty(headerName)) {
			throw new DataException("Header name cannot be empty");
		} 
		
		if (MANDATORY_HEADERS.contains(headerName)) {
			throw new DataException("Cannot override mandatory header");
		}
		
		Map byStage = (Map)headersByStage.get(stage);
		
		// stage maps are gone after clear()
		if(byStage == null) {
			byStage = new HashMap();
		}
		
		// The value is not checked, so null is stored as given. Adding an existing name replaces
		// its value.
		byStage.put(headerName, headerValue);
		
		headersByStage.put(stage, byStage);
	}

	@Override
	public boolean hasHeader(int stage, String headerName) {
		// Lookups use the boxed Integer key, which matches the keys autoboxed by put. A stage that
		// is missing or cleared reports false.
		return headersByStage.get(Integer.valueOf(stage)) != null ? ((Map)headersByStage.get(Integer.valueOf(stage))).containsKey(headerName) : false;
	}

}
