package com.calnelio.tsm.emv.keys;

/**
 * 
 * Marker interface.
 * 
 */
public interface KeyStatusProvider {  
  
}
