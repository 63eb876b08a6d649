package com.calnelio.tsm.agentlibrary.apdu;

/**
 * Marker interface implemented by the internal classes of the Agent Library.
 */
interface AgentComponent {

}
