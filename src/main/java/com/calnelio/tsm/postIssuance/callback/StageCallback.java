package com.calnelio.tsm.postIssuance.callback;

/**
 * Callback that is used by the post-issuance protocol to report a reached
 * stage.
 */
public interface StageCallback{
	
	/**
	 * Called when protocol reached some stage.
	 * 
	 * @param behavior
	 *            behavior code of protocol that reached stage
	 * @param param
	 *            Object that accompanies the callback.
	 */
	public void onStage(int behavior,Object param);
}
