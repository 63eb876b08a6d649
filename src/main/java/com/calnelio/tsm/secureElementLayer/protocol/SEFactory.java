package com.calnelio.tsm.secureElementLayer.protocol;

/** Marker interface for the classes provided by the factory */
public interface SEFactory {
}
