package com.a.a.a.c;

/**
 * An active object that accepts values and notifies registered ValueListeners.
 */
public interface Worker {
   
   /**
    * Starts this worker.
    */
	public void start();

	/**
    * Stops this worker.
    */
   public void stop();

	/**
    * Resets this worker.
    */
	public void reset();

	/**
    * Passes a value to this worker.
	 */
	public void accept(Object o);
   
	/**
    * Returns true if this worker is running.
    */
   public boolean isActive();
	
	/**
	 * Adds a listener to be notified by this worker.
	 * @param output the listener to add
	 * @throws NullPointerException if output is null
	 */
	public void addListener(ValueListener output) throws NullPointerException;

	/**
	 * Removes a listener from this worker.
	 * @param output the listener to remove
	 */
	public void removeListener(ValueListener output);
	
	/**
    * Returns the current data set count.
	 * @return the count
	 */
	public int count();
   
   /**
    * Flushes pending work.
    */
   public void flush();
}
