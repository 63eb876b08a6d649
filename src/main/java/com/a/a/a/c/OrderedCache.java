package com.a.a.a.c;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Use this Cache if it is important to know in which order 
 * elements have been put into this cache.
 */
public class OrderedCache {
	/**
	 * Invariant: order holds every key of map exactly once, in insertion order; every mutator
	 * updates both under the same lock.
	 */
	private Hashtable map = new Hashtable();
	private Vector order = new Vector();
	
	/**
	 * See the Map interface.
	 */
	public synchronized Object put(Object key, Object value) {
		// add object to the back of ordered values and to the hashtable
		Object result = map.put(key, value);
		// Removing before adding moves a re-put key to the back instead of listing it twice.
		order.removeElement(key);
		order.addElement(key);
		return result;
	}

	/**
	 * See the Map interface.
	 */
	public synchronized void clear() {
		map.clear();
		// The order vector is emptied together with the map so both stay in step.
		order.setSize(0);
	}
	
	/**
	 * See the Map interface.
	 */
	public synchronized boolean containsKey(Object key) {
		return map.containsKey(key);
	}
	
	/**
	 * See the Map interface.
	 */
	public synchronized Object get(Object key) {
		return map.get(key);
	}
	
	/**
	 * Retrieves a snapshot of the elements.
	 * @return the enumeration of snapshot elements.
	 */
	public Enumeration values() {
		// Not synchronized itself, but valueList is, so the snapshot is taken under the lock.
		return valueList().elements();
	}
	
	/**
	 * See the Map interface.
	 */
	public synchronized Object remove(Object key) {
		Object result = map.remove(key);
		order.removeElement(key);
		return result;
	}
	
	/**
	 * Returns an ordered value list equivalent to the values() Enumeration 
	 * without being affected by modification of this cache.
	 */
	public synchronized Vector valueList() {
		Vector result = new Vector();
		for (int i = 0; i < order.size(); i++) {
			result.addElement(map.get(order.elementAt(i)));
		}
		return result;
	}
	
	/**
	 * See the Map interface.
	 */
	public synchronized boolean isEmpty() {
		return map.isEmpty();
	}
	
	/**
	 * Enumerates the keys in insertion order.
	 * @return the enumeration of keys.
	 */
	public Enumeration keys() {
		// Unlike values(), this enumerates the live order vector rather than a snapshot, so later
		// puts and removes show through.
		return order.elements();
	}
	
	/**
	 * See the Map interface.
	 */
	public synchronized int size() {
		return map.size();
	}
}
