package com.a.a.a.c;

/**
 * Receives values from a Worker.
 */
public interface ValueListener {
   
	/**
	 * Accepts an object callback.
	 * @param source the worker delivering the value
	 * @param value the delivered value
	 */
	public void onChanged(Worker source, Object value);
}
