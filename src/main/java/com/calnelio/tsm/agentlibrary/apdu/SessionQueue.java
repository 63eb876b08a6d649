package com.calnelio.tsm.agentlibrary.apdu;

/**
 * Header fields and sizes of one HTTP exchange of a remote-admin session: the request sent or
 * the response received.
 */
class SessionQueue implements AgentComponent {

    /** HTTP status code */
    public int responseCode;
    /** Content-Length, -1 when unknown */
    public int contentLength;
    /** X-GTO-TotalApdu */
    public int totalApdu;
    /** X-GTO-ResultCode, -1 when none was given */
    public int resultCode;
    /** X-Admin-Next-URI */
    public String nextUri;
    /** X-Admin-Protocol */
    public String protocol;
    /** Content-Type */
    public String contentType;
    /** AID of X-Admin-Targeted-Application */
    public String aid;
    /** X-GTO-DisplayTitle */
    public String displayTitle;
    /** X-GTO-DisplayText */
    public String displayText;
    /** X-GTO-Logo */
    public String logo;
    /** X-GTO-InstanceAID */
    public String instanceAid;
    /** X-GTO-SOID */
    public String soId;
    /** X-Admin-From */
    public String adminFrom;
    /** Host */
    public String host;
    /** X-Admin-Resume */
    public String resume;

    SessionQueue() {
        reset();
    }

    /**
     * Clears every field: strings to "", numbers to 0, the result code to -1.
     */
    public void reset() {
        responseCode = 0;
        contentLength = 0;
        totalApdu = 0;
        resultCode = -1;
        nextUri = "";
        protocol = "";
        contentType = "";
        aid = "";
        displayTitle = "";
        displayText = "";
        logo = "";
        instanceAid = "";
        soId = "";
        adminFrom = "";
        host = "";
        resume = "";
    }
}
