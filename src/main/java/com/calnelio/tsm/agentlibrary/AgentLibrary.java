/*
 * Declares an empty public class that has no fields, methods or explicit constructors.
 */
package com.calnelio.tsm.agentlibrary;

public class AgentLibrary {
}
