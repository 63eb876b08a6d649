package com.bea.wallet.listener;

/**
 * Receives the outcome of a battery state query as a single flag.
 */
public abstract interface BatteryStateResponseListener{

    /**
     * @param isBatteryNull true: bettery is null, or get battery state incorrect 
     *                      false: get battery state completed    
     */
	public abstract void batteryStateResponseResult(boolean isBatteryNull);
	
	
}
