/*
 * Stores one record per AID in a private SharedPreferences file, with one key per field named by a
 * prefix plus the AID. load rebuilds a record from those keys, or returns null when no AID entry
 * exists. save writes only the fields that hold a value and commits them synchronously. A field
 * cannot be cleared through save: an unset field leaves any earlier stored value in place.
 */
package com.calnelio.tsm.postIssuance.datastructure;

import android.content.Context;
import android.content.SharedPreferences;

import com.calnelio.tsm.postIssuance.exception.PipException;

public class AidRecord {
	
	/**
	 * Zero means unset. load yields 0 when no time is stored, and save does not write values of 0
	 * or below.
	 */
	private long lastUpdated;
	
	private String aid;
	
	private String ipAndPort;
	
	public AidRecord() {
	}
	
	public static AidRecord load(String aid, Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.calnelio.tsm.postIssuance.datastructure.p", Context.MODE_PRIVATE);
		String fieldAid = prefs.getString("FIELD_AID_" + aid, null);
		AidRecord viewDataObject = null;
		// A missing or empty stored AID means no record, so the caller gets null rather than an
		// empty object.
		if(fieldAid != null && fieldAid.length() > 0) {
			viewDataObject = new AidRecord();
			viewDataObject.aid = fieldAid;
			String fieldIpAndPort = prefs.getString("FIELD_IPANDPORT_" + aid, null);
			viewDataObject.ipAndPort = fieldIpAndPort;
			
			// When the time key is absent this defaults to 0, while ipAndPort stays null.
			long lastUpdatedTime = prefs.getLong("FIELD_LASTUPDATEDDATETIME_" + aid, 0);
			viewDataObject.lastUpdated = lastUpdatedTime;
		}
		return viewDataObject;
	}
	
	public static boolean save(AidRecord viewDataObject,Context context)throws PipException,Exception
	{
		boolean isSuccess = false;
		
		if (viewDataObject!=null && viewDataObject.aid!=null && viewDataObject.aid.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("com.calnelio.tsm.postIssuance.datastructure.p", Context.MODE_PRIVATE);
			String fieldAid = prefs.getString("FIELD_AID_" + viewDataObject.aid, null);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			// The AID key is written only on the first save, so later saves leave it alone.
			if (fieldAid==null)
			{
				prefsEditor.putString("FIELD_AID_" + viewDataObject.aid, viewDataObject.aid);
			}
			// If lastUpdated is 0 or negative, nothing is written and the previous stored time
			// survives.
			if (viewDataObject.lastUpdated > 0) {
				prefsEditor.putLong("FIELD_LASTUPDATEDDATETIME_" + viewDataObject.aid, viewDataObject.lastUpdated);		
			}
			
			if (viewDataObject.ipAndPort!=null && viewDataObject.ipAndPort.length() > 0) {
				prefsEditor.putString("FIELD_IPANDPORT_" + viewDataObject.aid, viewDataObject.ipAndPort);
			}
			
			// commit writes to storage before returning and reports success or failure as a
			// boolean; the result is passed back to the caller.
			isSuccess = prefsEditor.commit();
		}
		else 
		{
			// A null record or an empty AID raises an error instead of returning false.
			throw new PipException("AID not found!");
		}
		
		return isSuccess;
	}
	
	public final long getLastUpdated() {
		return lastUpdated;
	}

	public final void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public final void setAid(String aid) {
		this.aid = aid;
	}

	public final String getIpAndPort() {
		return ipAndPort;
	}

	public final void setIpAndPort(String ipAndPort) {
		this.ipAndPort = ipAndPort;
	}

}
