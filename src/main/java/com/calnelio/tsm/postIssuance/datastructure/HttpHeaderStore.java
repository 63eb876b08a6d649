/*
 * Keeps extra HTTP header name/value pairs in one map per stage, for four numbered stages and a
 * common one, all created by the constructor. addHeader validates the stage, rejects empty names
 * and names on the mandatory list, and overwrites an existing name. getHeaders returns a new map
 * holding one stage's pairs overlaid with the common pairs, so changing the result leaves the
 * store unchanged.
 */
package com.calnelio.tsm.postIssuance.datastructure;

import android.text.TextUtils;

import com.calnelio.tsm.postIssuance.exception.DataException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Additional HTTP headers, kept per protocol stage.
 */

public class HttpHeaderStore implements HeaderStore {
    public final static String ADDITIONAL_INFO_HEADER = "X-PostIssuance-AdditionalInfo";
    
	public static final int STAGE_FIRST = 0;
	public static final int STAGE_SECOND = 1;
	public static final int STAGE_THIRD = 2;
	public static final int STAGE_FOURTH = 3;
	public static final int STAGE_COMMON = 4;

	/**
	 * Names that addHeader refuses in every stage; List.contains compares with equals, so the
	 * match is case-sensitive.
	 */
	private static final List MANDATORY_HEADERS = Arrays.asList(new String[] {
			"X-PostIssuance-Protocol", "X-PostIssuance-MessageType",
			"X-PostIssuance-ServerMessageID", "X-PostIssuance-UIAMessageID",
			"X-PostIssuance-PhoneID", "X-PostIssuance-ApplicationID",
			"X-PostIssuance-RequestReasonCode", "X-PostIssuance-Resume",
			"X-PostIssuance-UnpredictableNbrRequestFlag",
			"X-PostIssuance-AdviceCode", "Content-Type", "Content-Length" });

	/**
	 * Raw map from Integer stage to a map of header name to value; the casts below rely on only
	 * such maps being stored.
	 */
	private Map headersByStage = new HashMap();

	public HttpHeaderStore() {
		headersByStage.put(Integer.valueOf(STAGE_FIRST), new HashMap());
		headersByStage.put(Integer.valueOf(STAGE_SECOND), new HashMap());
		headersByStage.put(Integer.valueOf(STAGE_THIRD), new HashMap());
		headersByStage.put(Integer.valueOf(STAGE_FOURTH), new HashMap());
		headersByStage.put(Integer.valueOf(STAGE_COMMON), new HashMap());
	}

	@Override
	public void addHeader(int stage, String name, String value)
			throws DataException {
		// Accepts stages 0 to 4; removeHeader, hasHeader and getHeaders do not check the range.
		if ((stage < STAGE_FIRST) || (stage > STAGE_COMMON)) {
			throw new DataException("Invalid stage");
		}
		if (TextUtils.isEmpty(name)) {
			throw new DataException("Header name cannot be empty");
		}
		if (MANDATORY_HEADERS.contains(name)) 
			throw new DataException("Cannot override mandatory header");
		Map headers = (Map) headersByStage.get(Integer.valueOf(stage));
		// The stage map is missing after clear(), so a new one is made here and registered by the
		// put below.
		if (headers == null)
			headers = new HashMap();
		headers.put(name, value);
		headersByStage.put(Integer.valueOf(stage), headers);
	}

	// Headers of the given stage merged with the common ones.
	@Override
	public Map getHeaders(int stage) {
		Map result = new HashMap();
		Map headersForPassedStage = (Map) headersByStage.get(Integer
				.valueOf(stage));
		Map headersCommon = (Map) headersByStage.get(Integer
				.valueOf(STAGE_COMMON));
		// Common pairs are copied last, so on a name clash the common value wins; passing
		// STAGE_COMMON returns just the common pairs.
		if (headersForPassedStage != null)
			result.putAll(headersForPassedStage);
		if (headersCommon != null)
			result.putAll(headersCommon);
		return result;
	}

	@Override
	public void clear() {
		// Drops the stage maps themselves; afterwards getHeaders returns an empty map and
		// addHeader recreates maps as needed.
		headersByStage.clear();
	}

	@Override
	public void removeHeader(int stage, String name) throws DataException {
		Map headers = (Map) headersByStage.get(Integer.valueOf(stage));
		if (headers != null) {
			headers.remove(name);
			headersByStage.put(Integer.valueOf(stage), headers);
		}
	}

	@Override
	public boolean hasHeader(int stage, String name) {
		if (headersByStage.get(Integer.valueOf(stage)) != null) {
			return ((Map) headersByStage.get(Integer.valueOf(stage)))
					.containsKey(name);
		}
		return false;
	}
}
