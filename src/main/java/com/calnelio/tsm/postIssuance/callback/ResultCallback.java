package com.calnelio.tsm.postIssuance.callback;

/**
 * Callback interface to update current progress of the post-issuance process.
 */
public interface ResultCallback {

	/**
	 * Callback which is called after successful completion of the process.
	 * 
	 * @param behavior
	 *            path of the success flow.
	 * @param param
	 *            Object that accompanies the callback.
	 */
	public void onSuccess(int behavior, Object param);

	/**
	 * Callback which is called if some error occurs during the process.
	 * 
	 * @param behavior
	 *            path of the failure flow.
	 * @param param
	 *            Object that accompanies the callback.
	 * @param e
	 *            the error that occurred.
	 */
	public void onError(int behavior, Object param, Exception e);

	/**
	 * Callback which is called to update current progress of the process.
	 * 
	 * @param behavior
	 *            current behavior.
	 * @param param
	 *            Object that accompanies the callback.
	 */
	public void onProgress(int behavior, Object param);

	/**
	 * Callback which is called if process cancels.
	 * 
	 * @param behavior
	 *            last behavior before cancellation.
	 * @param param
	 *            Object that accompanies the callback.
	 */
	public void onCancel(int behavior, Object param);

}
