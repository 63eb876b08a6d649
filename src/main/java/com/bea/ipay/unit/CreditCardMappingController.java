/*
 * Translates a six-digit card info number into an eight-digit service id through one chain of
 * exact string comparisons in getCardServiceId. The class holds no state beyond its constant
 * pairs, so every instance gives the same answers. An unknown number returns the empty string
 * rather than null, and a null argument throws NullPointerException at the first equals call.
 */
package com.bea.ipay.unit;

public class CreditCardMappingController {
	
	/**
	 * Card info numbers accepted by getCardServiceId. There are 49 of them, each tested in exactly
	 * one branch, and they are listed here in the same order in which the branches test them.
	 */
	private final String CARD_INFO_NO_001501 = "001501";
	private final String CARD_INFO_NO_001601 = "001601";
	private final String CARD_INFO_NO_001401 = "001401";
	private final String CARD_INFO_NO_001701 = "001701";
	private final String CARD_INFO_NO_001402 = "001402";
	private final String CARD_INFO_NO_001403 = "001403";
	private final String CARD_INFO_NO_001502 = "001502";
	private final String CARD_INFO_NO_001503 = "001503";
	private final String CARD_INFO_NO_001504 = "001504";
	private final String CARD_INFO_NO_001506 = "001506";
	private final String CARD_INFO_NO_001517 = "001517";
	private final String CARD_INFO_NO_001518 = "001518";
	private final String CARD_INFO_NO_001520 = "001520";
	private final String CARD_INFO_NO_001524 = "001524";
	private final String CARD_INFO_NO_001525 = "001525";
	private final String CARD_INFO_NO_001526 = "001526";
	private final String CARD_INFO_NO_001530 = "001530";
	private final String CARD_INFO_NO_001531 = "001531";
	private final String CARD_INFO_NO_001532 = "001532";
	private final String CARD_INFO_NO_001537 = "001537";
	private final String CARD_INFO_NO_001539 = "001539";
	private final String CARD_INFO_NO_001540 = "001540";
	private final String CARD_INFO_NO_001545 = "001545";
	private final String CARD_INFO_NO_001546 = "001546";
	private final String CARD_INFO_NO_001547 = "001547";
	private final String CARD_INFO_NO_001602 = "001602";
	private final String CARD_INFO_NO_001604 = "001604";
	private final String CARD_INFO_NO_001606 = "001606";
	private final String CARD_INFO_NO_001617 = "001617";
	private final String CARD_INFO_NO_001618 = "001618";
    private final String CARD_INFO_NO_001620 = "001620";
    private final String CARD_INFO_NO_001624 = "001624";
    private final String CARD_INFO_NO_001625 = "001625";
    private final String CARD_INFO_NO_001626 = "001626";
    private final String CARD_INFO_NO_001630 = "001630";
    private final String CARD_INFO_NO_001632 = "001632";
    private final String CARD_INFO_NO_001637 = "001637";
    private final String CARD_INFO_NO_001639 = "001639";
    private final String CARD_INFO_NO_001640 = "001640";
    private final String CARD_INFO_NO_001651 = "001651";
    private final String CARD_INFO_NO_001652 = "001652";
    private final String CARD_INFO_NO_001653 = "001653";
    private final String CARD_INFO_NO_001654 = "001654";
    private final String CARD_INFO_NO_001645 = "001645";
    private final String CARD_INFO_NO_001647 = "001647";
    private final String CARD_INFO_NO_001706 = "001706";
    private final String CARD_INFO_NO_001732 = "001732";
    private final String CARD_INFO_NO_001737 = "001737";
    private final String CARD_INFO_NO_000050 = "000050";
	
	/**
	 * Service ids returned by getCardServiceId, one per card info number above. The ids run from
	 * 10150001 upward in branch order, and there is no constant for 10150046.
	 */
	private final String SERVICE_ID_10150001 = "10150001";
	private final String SERVICE_ID_10150002 = "10150002";
	private final String SERVICE_ID_10150003 = "10150003";
	private final String SERVICE_ID_10150004 = "10150004";
	private final String SERVICE_ID_10150005 = "10150005";
	private final String SERVICE_ID_10150006 = "10150006";
	private final String SERVICE_ID_10150007 = "10150007";
	private final String SERVICE_ID_10150008 = "10150008";
	private final String SERVICE_ID_10150009 = "10150009";
	private final String SERVICE_ID_10150010 = "10150010";
	private final String SERVICE_ID_10150011 = "10150011";
	private final String SERVICE_ID_10150012 = "10150012";
	private final String SERVICE_ID_10150013 = "10150013";
	private final String SERVICE_ID_10150014 = "10150014";
	private final String SERVICE_ID_10150015 = "10150015";
	private final String SERVICE_ID_10150016 = "10150016";
	private final String SERVICE_ID_10150017 = "10150017";
	private final String SERVICE_ID_10150018 = "10150018";
	private final String SERVICE_ID_10150019 = "10150019";
	private final String SERVICE_ID_10150020 = "10150020";
	private final String SERVICE_ID_10150021 = "10150021";
	private final String SERVICE_ID_10150022 = "10150022";
	private final String SERVICE_ID_10150023 = "10150023";
	private final String SERVICE_ID_10150024 = "10150024";
	private final String SERVICE_ID_10150025 = "10150025";
	private final String SERVICE_ID_10150026 = "10150026";
	private final String SERVICE_ID_10150027 = "10150027";
	private final String SERVICE_ID_10150028 = "10150028";
	private final String SERVICE_ID_10150029 = "10150029";
	private final String SERVICE_ID_10150030 = "10150030";
    private final String SERVICE_ID_10150031 = "10150031";
	private final String SERVICE_ID_10150032 = "10150032";
    private final String SERVICE_ID_10150033 = "10150033";
    private final String SERVICE_ID_10150034 = "10150034";
    private final String SERVICE_ID_10150035 = "10150035";
    private final String SERVICE_ID_10150036 = "10150036";
    private final String SERVICE_ID_10150037 = "10150037";
    private final String SERVICE_ID_10150038 = "10150038";
    private final String SERVICE_ID_10150039 = "10150039";
	private final String SERVICE_ID_10150040 = "10150040";
    private final String SERVICE_ID_10150041 = "10150041";
    private final String SERVICE_ID_10150042 = "10150042";
    private final String SERVICE_ID_10150043 = "10150043";
    private final String SERVICE_ID_10150044 = "10150044";
    private final String SERVICE_ID_10150045 = "10150045";
	private final String SERVICE_ID_10150047 = "10150047";
    private final String SERVICE_ID_10150048 = "10150048";
    private final String SERVICE_ID_10150049 = "10150049";
    private final String SERVICE_ID_10150050 = "10150050";
	
	
	public CreditCardMappingController(){
		
	}
	
	
	/**
	 * maps a card info no to its service id, empty string when unknown
	 */
	public String getCardServiceId(String cardInfoNo){
		// The argument is the receiver of every equals call, so it must not be null; the empty
		// default is what callers get when nothing matches.
		String _serviceId = "";
		// Example: "001501" matches this first branch and returns "10150001"; the remaining
		// branches are skipped.
		if(cardInfoNo.equals(CARD_INFO_NO_001501)){ 
			_serviceId = SERVICE_ID_10150001;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001601)){
			_serviceId = SERVICE_ID_10150002;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001401)){
			// Branch order, not numeric order, assigns the ids: "001401" comes third and so gets
			// "10150003", even though it is numerically below "001501".
			_serviceId = SERVICE_ID_10150003;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001701)){
			_serviceId = SERVICE_ID_10150004;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001402)){
			_serviceId = SERVICE_ID_10150005;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001403)){
			_serviceId = SERVICE_ID_10150006;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001502)){
			_serviceId = SERVICE_ID_10150007;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001503)){
			_serviceId = SERVICE_ID_10150008;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001504)){
			_serviceId = SERVICE_ID_10150009;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001506)){
			_serviceId = SERVICE_ID_10150010;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001517)){
			_serviceId = SERVICE_ID_10150011;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001518)){
			_serviceId = SERVICE_ID_10150012;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001520)){
			_serviceId = SERVICE_ID_10150013;
		}  else if(cardInfoNo.equals(CARD_INFO_NO_001524)){
			_serviceId = SERVICE_ID_10150014;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001525)){
			_serviceId = SERVICE_ID_10150015;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001526)){
			_serviceId = SERVICE_ID_10150016;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001530)){
			_serviceId = SERVICE_ID_10150017;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001531)){
			_serviceId = SERVICE_ID_10150018;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001532)){
			_serviceId = SERVICE_ID_10150019;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001537)){
			_serviceId = SERVICE_ID_10150020;
		}  else if(cardInfoNo.equals(CARD_INFO_NO_001539)){
			_serviceId = SERVICE_ID_10150021;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001540)){
			_serviceId = SERVICE_ID_10150022;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001545)){
			_serviceId = SERVICE_ID_10150023;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001546)){
			_serviceId = SERVICE_ID_10150024;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001547)){
			_serviceId = SERVICE_ID_10150025;
		}  else if(cardInfoNo.equals(CARD_INFO_NO_001602)){
			_serviceId = SERVICE_ID_10150026;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001604)){
			_serviceId = SERVICE_ID_10150027;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001606)){
			_serviceId = SERVICE_ID_10150028;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001617)){
			_serviceId = SERVICE_ID_10150029;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001618)){
			_serviceId = SERVICE_ID_10150030;
	    } else if(cardInfoNo.equals(CARD_INFO_NO_001620)){
            _serviceId = SERVICE_ID_10150031;
        } else if(cardInfoNo.equals(CARD_INFO_NO_001624)){
            _serviceId = SERVICE_ID_10150032;
        } else if(cardInfoNo.equals(CARD_INFO_NO_001625)){
            _serviceId = SERVICE_ID_10150033;
        } else if(cardInfoNo.equals(CARD_INFO_NO_001626)){
            _serviceId = SERVICE_ID_10150034;
        } else if(cardInfoNo.equals(CARD_INFO_NO_001630)){
            _serviceId = SERVICE_ID_10150035;
        } else if(cardInfoNo.equals(CARD_INFO_NO_001632)){
            _serviceId = SERVICE_ID_10150036;
        } else if(cardInfoNo.equals(CARD_INFO_NO_001637)){
            _serviceId = SERVICE_ID_10150037;
        } else if(cardInfoNo.equals(CARD_INFO_NO_001639)){
            _serviceId = SERVICE_ID_10150038;
        } else if(cardInfoNo.equals(CARD_INFO_NO_001640)){
            _serviceId = SERVICE_ID_10150039;
	    } else if(cardInfoNo.equals(CARD_INFO_NO_001651)){
            _serviceId = SERVICE_ID_10150040;
        } else if(cardInfoNo.equals(CARD_INFO_NO_001652)){
            _serviceId = SERVICE_ID_10150041;
        } else if(cardInfoNo.equals(CARD_INFO_NO_001653)){
            _serviceId = SERVICE_ID_10150042;
        } else if(cardInfoNo.equals(CARD_INFO_NO_001654)){
            _serviceId = SERVICE_ID_10150043;
        } else if(cardInfoNo.equals(CARD_INFO_NO_001645)){
            _serviceId = SERVICE_ID_10150044;
        } else if(cardInfoNo.equals(CARD_INFO_NO_001647)){
            _serviceId = SERVICE_ID_10150045;
	    } else if(cardInfoNo.equals(CARD_INFO_NO_001706)){
			// There is no 10150046 constant, so "001706" maps to "10150047" and the final three
			// branches continue from there.
			_serviceId = SERVICE_ID_10150047;
		} else if(cardInfoNo.equals(CARD_INFO_NO_001732)){
            _serviceId = SERVICE_ID_10150048;
	    } else if(cardInfoNo.equals(CARD_INFO_NO_001737)){
            _serviceId = SERVICE_ID_10150049;
		} else if(cardInfoNo.equals(CARD_INFO_NO_000050)){
		    _serviceId = SERVICE_ID_10150050;
		}
		// Returns "" for any input without an exact match. Because equals is exact, " 001501" with
		// a leading space or "1501" without leading zeros both give "".
		return _serviceId;
	}
}
