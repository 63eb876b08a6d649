/*
 * Holds a request's name, start time and timeout, all changeable through setters. The one-argument
 * constructor keeps the start time at 0 and the timeout at its default, while the three-argument
 * constructor sets all three.
 */
package com.calnelio.tsm.agentlibrary.apdu;

/**
 * Carries a name, a start time and a timeout.
 *
 */
public class RequestConfig implements AgentComponent{

    private String name;
    /**
     * Stays 0 unless the three-argument constructor or setStartTime sets it; nothing here checks
     * that it was set.
     */
    private long startTime = 0;
    private long timeout = 10000;	// 10 sec by default

    public RequestConfig(String name){

        this.name = name;
    }

    public RequestConfig(String name, long startTime, long timeout){

        this.name = name;
        this.startTime = startTime;
        this.timeout = timeout;
    }

    public String getName() {

        return name;
    }

    public void setStartTime(long startTime) {

        this.startTime = startTime;
    }

    public void setName(String name) {

        this.name = name;
    }

    public long getStartTime() {

        return startTime;
    }

    public void setTimeout(long timeout) {

        this.timeout = timeout;
    }

    public long getTimeout() {

        return timeout;
    }
}
