/*
 * Declares no methods, so it can act only as a type tag.
 */
package com.calnelio.tsm.postIssuance.connection;

public interface SessionMarker {
}
