package com.calnelio.tsm.agentlibrary.apdu;

import com.calnelio.tsm.util.HexUtils;
import com.app.shared.core.log.LogManager;
import com.app.shared.core.log.Logger;

/**
 * Parses a trigger SMS and queues the session it describes.
 */
class SmsParser implements AgentComponent{

    /** Container for parsed fields */
    private int tag = -1;
    private int valueOffset = -1;
    private int valueLength = -1;

    /** Data used by the SmsParser */
    private byte[] data;

    private final Logger log = LogManager.getLogger(SmsParser.class);
    
    /** State of the Agent Library */
    private SessionState state;

    /** Agent config */
    private AgentConfig config = null;

    /** BER-TLV reader */
    private BerTlvReader tlvReader;

    /**
     * Constructor
     * @param data binary data parsed by the SmsParser.
     */
    public SmsParser(byte[] data) {
        this.data = data;
        
        // Save the state
        this.state = SessionState.getInstance();

        // Save the config found in the state
        this.config = state.config;

        // Initializes  BER-TLV reader
        tlvReader = new BerTlvReader(data);

        tag = tlvReader.readByte();
    }

    /**
     * Parse Trig sms, starting at the TAG_TRIG_HEADER tag.
     * @param session where to store set the parsed values.
     * @return true if success parsing, false otherwise.
     */
    private boolean parseTrigSms(SessionParams session) {
    	
      log.trace("parseTrigSMS begin");
     	
	  boolean validFormat = true;

      while (tag != -1 && validFormat) {
        valueLength = tlvReader.readLength();
        valueOffset = tlvReader.getPosition();

        if (valueLength >= 0) {
            // false for tags whose value holds further tags
            boolean skipValue;
            switch (tag) {
              case 0x81:
                  validFormat = (data.length - valueOffset == valueLength);
                  log.debug("parseTrigSMS validFormat:" + validFormat);
                  skipValue = false;
                  break;

              case 0x83:
                  skipValue = false;
                  break;

              case 0x86:
                  session.retryNumber = BerTlvReader.bytesToInt(data, valueOffset, 2);
                  long hours = BerTlvReader.bytesToInt(data, valueOffset + 4, 1);
                  long minutes = BerTlvReader.bytesToInt(data, valueOffset + 5, 1);
                  long seconds = BerTlvReader.bytesToInt(data, valueOffset + 6, 1);
                  session.retryDelay = hours * 3600 + minutes * 60 + seconds;
                  session.retryDelay *= 1000;

                  log.debug("parseTrigSMS session.retryNumber:" + session.retryNumber + " session.retryDelay:" + session.retryDelay);
                  skipValue = true;
                  break;

              case 0x89:
                  skipValue = false;
                  break;

              case 0x8A:
            	  log.debug("parseTrigSMS session.Host:" + session.host + " (NOT used)");
            	  skipValue = true;
                  break;

              case 0x8B:
                  skipValue = true;
                  break;

              case 0x8C:
                  session.url = BerTlvReader.toUtf8String(data, valueOffset, valueLength);

                  log.debug("parseTrigSMS session.URL:" + session.url);
                  skipValue = true;
                  break;

              default:
                  skipValue = true;
                  validFormat = false;
                  break;
            }

            if (skipValue) {
                // Skip valueLength bytes from the current position to the next tag
                tlvReader.skip(valueLength);
            }
            if (validFormat) {
                tag = tlvReader.readByte();
            }
        } else {
        	tag = -1;
        	validFormat = false;
        }
      }

      log.trace("parseTrigSMS end");
      
      return validFormat;
    }

    /**
     * Process one single sms
     */
    public final void process() {

        log.debug(">SMS parsing is running: " + this.getClass().toString());
        
        state.statusMessage = "None";
        
        if (tag == 0x81) {

            SessionParams session = new SessionParams();
            log.debug("TAG_TRIG_HEADER detected");
            // Info about domain filter
            String[] domainFilterArrayInfo = config.getDomainFilters();
            if (domainFilterArrayInfo != null && domainFilterArrayInfo.length != 0) {
                log.debug("Domain Filters detected");
                for (int i = 0; i < domainFilterArrayInfo.length; i++) {
                    log.debug(domainFilterArrayInfo[i] + " allowed");
                }
            } else {
                log.debug("No Domain Filter");
            }
            if (parseTrigSms(session) &&
                    DomainFilter.isUrlAllowed(
                            session.url,
                            config.getDomainFilters(), true)) { // Default URL set

                synchronized (state.sessions) {
                    state.sessions.addElement(session);
                }

                log.debug("TAG_TRIG_HEADER ok");

            } else {
                state.statusMessage  = "Invalid trig sms format or URL. Stop at tag = " + HexUtils.toHex(tag) + ".";
                log.debug(state.statusMessage);
            }            
        }
        else {
        	state.statusMessage = "Unknown sms type";

        	log.debug("Unknown tag trigger : " + HexUtils.toHex(tag)); 
        }

        log.trace("<SMS parsing END");
   	
    }


}
