/*
 * Integer codes sent as Handler message codes; each constant is named after its own decimal value,
 * so a name and its value must change together, and the list is unsorted, so search all of it
 * before adding one to avoid a duplicate.
 */
package com.calnelio.tsm.postIssuance.client;

/**
 * Protocol message code list.
 */
public interface MessageCodes {


	public static final int CODE_33024 = 33024;
	public static final int CODE_4096 = 4096;
	public static final int CODE_4097 = 4097;
	public static final int CODE_4098 = 4098;
	public static final int CODE_16384 = 16384;
	public static final int CODE_16385 = 16385;
	public static final int CODE_16395 = 16395;
	public static final int CODE_16398 = 16398;
	public static final int CODE_16399 = 16399;
	public static final int CODE_16401 = 16401;
	public static final int CODE_16408 = 16408;
	public static final int CODE_16405 = 16405;
	public static final int CODE_16403 = 16403;
	public static final int CODE_16404 = 16404;
	public static final int CODE_4353 = 4353;
	public static final int CODE_4354 = 4354;
	public static final int CODE_4355 = 4355;
	public static final int CODE_4356 = 4356;
	public static final int CODE_4357 = 4357;
	public static final int CODE_4358 = 4358;
	public static final int CODE_16406 = 16406;
	public static final int CODE_4099 = 4099;
	public static final int CODE_16407 = 16407;
	public static final int CODE_16412 = 16412;
	public static final int CODE_16409 = 16409;
	public static final int CODE_16410 = 16410;
	public static final int CODE_0 = 0;
	public static final int CODE_16411 = 16411;
	public static final int CODE_16413 = 16413;
	public static final int CODE_16414 = 16414;
	public static final int CODE_16415 = 16415;
	public static final int CODE_16416 = 16416;
	public static final int CODE_16417 = 16417;
	public static final int CODE_2 = 2;
	/**
	 * 32772 up to 32896, and 33024 above, are 0x8000 plus one set bit, 0x04 through 0x100.
	 */
	public static final int CODE_32772 = 32772;
	public static final int CODE_32776 = 32776;
	public static final int CODE_32784 = 32784;
	public static final int CODE_32800 = 32800;
	public static final int CODE_32832 = 32832;
	/**
	 * SessionThread posts this code, with null data, after a disable-payment session returns
	 * without throwing.
	 */
	public static final int CODE_32896 = 32896;
	public static final int CODE_8192 = 8192;
	/**
	 * Written in hex: 0x2001 is 8193, as the name says, and each hex constant below matches its
	 * name the same way.
	 */
	public static final int CODE_8193   = 0x2001;
	public static final int CODE_8194 = 0x2002;

	public static final int CODE_16386  = 0x4002;

	public static final int CODE_16387   = 0x4003;
	public static final int CODE_16388 = 0x4004;
	public static final int CODE_16389  = 0x4005;
	public static final int CODE_16390 = 0x4006;
	public static final int CODE_16391  = 0x4007;
	public static final int CODE_16392  = 0x4008;
	public static final int CODE_16393  = 0x4009;
	public static final int CODE_16394  = 0x400a;
	public static final int CODE_16396  = 0x400c;
	public static final int CODE_16397  = 0x400d;
	public static final int CODE_16400  = 0x4010;
	/**
	 * SessionThread posts this code, with the caught exception as data, when a disable-payment
	 * session throws.
	 */
	public static final int CODE_16402  = 0x4012;

	public static final int CODE_32769  = 0x8001;
	public static final int CODE_32770  = 0x8002;
}
