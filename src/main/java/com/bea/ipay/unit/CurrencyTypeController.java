/*
 * Turns integer currency codes into display text for an Android app. Callers build one instance
 * with a Context, then call getCurrencyName with a code. That method compares the code against the
 * private int constants in one if/else-if chain. On a match it loads the matching
 * currency_code_NNN string resource through the stored Context; a code with no matching constant
 * yields an empty string, never null. getCurrencyCoinTypeString uses only the EMPTY string
 * constant and gives the same result for any code. The Context set by the constructor is the only
 * state that varies between instances, and only a matching name lookup reads it.
 */
package com.bea.ipay.unit;

import android.content.Context;

import com.belvelio.app.ipay.R;

/**
 * <code>CurrencyTypeController</code> 是一个币种控制单元。负责提供币种的基本信息管理。
 *
 */
public class CurrencyTypeController {
	
	/**
	 * Each CURRENCY_TYPE_CODE_ constant is written in hex, but its value equals the decimal number
	 * in its name: 0x8 is 8, 0xc is 12, 0x158 is 344, 0x3d2 is 978. These fields are private, so
	 * callers cannot name them; they pass the plain decimal number, for example 344, and it
	 * compares equal to the hex constant with no conversion. When adding an entry, convert the hex
	 * back to decimal and check that it equals the number in the name.
	 */
	private final int CURRENCY_TYPE_CODE_008_ALL = 0x8;
	private final int CURRENCY_TYPE_CODE_012_DZD = 0xc;
	/**
	 * 0x20 is 32 and 0x24 on the next line is 36. The constants are listed in ascending order of
	 * that decimal code, and getCurrencyName tests them in the same order after its first three
	 * checks.
	 */
	private final int CURRENCY_TYPE_CODE_032_ARS = 0x20;   
	private final int CURRENCY_TYPE_CODE_036_AUD = 0x24;   
	private final int CURRENCY_TYPE_CODE_044_BSD = 0x2c;   
	private final int CURRENCY_TYPE_CODE_048_BHD = 0x30;   
	private final int CURRENCY_TYPE_CODE_050_BDT = 0x32;   
	private final int CURRENCY_TYPE_CODE_052_BBD = 0x34;  
	private final int CURRENCY_TYPE_CODE_060_BMD = 0x3c;  
	private final int CURRENCY_TYPE_CODE_064_BTN = 0x40;  
	private final int CURRENCY_TYPE_CODE_068_BOB = 0x44;  
	private final int CURRENCY_TYPE_CODE_072_BWP = 0x48;  
	private final int CURRENCY_TYPE_CODE_084_BZD = 0x54;  
	private final int CURRENCY_TYPE_CODE_090_SBD = 0x5a;
	private final int CURRENCY_TYPE_CODE_096_BND = 0x60;  
	private final int CURRENCY_TYPE_CODE_104_MMK = 0x68;  
	private final int CURRENCY_TYPE_CODE_108_BIF = 0x6c;  
	private final int CURRENCY_TYPE_CODE_116_KHR = 0x74;   
	private final int CURRENCY_TYPE_CODE_124_CAD = 0x7c;
	private final int CURRENCY_TYPE_CODE_132_CVE = 0x84;  
	private final int CURRENCY_TYPE_CODE_136_KYD = 0x88;  
	private final int CURRENCY_TYPE_CODE_144_LKR = 0x90;   
	private final int CURRENCY_TYPE_CODE_152_CLP = 0x98;
	/**
	 * CNY is 0x9c (156) and CNH on the next line is 0x9d (157). They differ by one and map to
	 * separate resources, currency_code_156 and currency_code_157. A caller must pass the exact
	 * code: a value off by one gets the other currency's name, not an error.
	 */
	private final int CURRENCY_TYPE_CODE_156_CNY = 0x9c;
	private final int CURRENCY_TYPE_CODE_157_CNH = 0x9d;
	private final int CURRENCY_TYPE_CODE_170_COP = 0xaa;
	private final int CURRENCY_TYPE_CODE_174_KMF = 0xae;  
	private final int CURRENCY_TYPE_CODE_188_CRC = 0xbc;  
	private final int CURRENCY_TYPE_CODE_191_HRK = 0xbf;  
	private final int CURRENCY_TYPE_CODE_203_CZK = 0xcb;
	private final int CURRENCY_TYPE_CODE_208_DKK = 0xd0;
	private final int CURRENCY_TYPE_CODE_214_DOP = 0xd6;  
	private final int CURRENCY_TYPE_CODE_222_SVC = 0xde;  
	private final int CURRENCY_TYPE_CODE_230_ETB = 0xe6;  
	private final int CURRENCY_TYPE_CODE_238_FKP = 0xee;  
	private final int CURRENCY_TYPE_CODE_242_FJD = 0xf2;  
	private final int CURRENCY_TYPE_CODE_262_DJF = 0x106;  
	private final int CURRENCY_TYPE_CODE_270_GMD = 0x10e;  
	private final int CURRENCY_TYPE_CODE_292_GIP = 0x124;  
	private final int CURRENCY_TYPE_CODE_320_GTQ = 0x140;  
	private final int CURRENCY_TYPE_CODE_324_GIN = 0x144;   
	private final int CURRENCY_TYPE_CODE_328_GYD = 0x148;  
	private final int CURRENCY_TYPE_CODE_332_HTG = 0x14c;  
	private final int CURRENCY_TYPE_CODE_340_HNL = 0x154;  
	/**
	 * HKD, 0x158 = 344, is the first value getCurrencyName tests, before CNY and USD. All
	 * constants here hold distinct values, so that early position changes only how many
	 * comparisons a lookup makes, not which name it returns.
	 */
	private final int CURRENCY_TYPE_CODE_344_HKD = 0x158;
	private final int CURRENCY_TYPE_CODE_348_HUF = 0x15c;
	private final int CURRENCY_TYPE_CODE_352_ISK = 0x160;
	private final int CURRENCY_TYPE_CODE_356_INR = 0x164;  
	private final int CURRENCY_TYPE_CODE_360_IDR = 0x168;  
	private final int CURRENCY_TYPE_CODE_368_IQD = 0x170;  
	private final int CURRENCY_TYPE_CODE_376_ILS = 0x178;  
	private final int CURRENCY_TYPE_CODE_388_JMD = 0x184;  
	/**
	 * JPY is 0x188 = 392 and KZT on the next line is 0x18e = 398. Numbers between two defined
	 * codes, such as 393 to 397, have no constant and get an empty name.
	 */
	private final int CURRENCY_TYPE_CODE_392_JPY = 0x188; 
	private final int CURRENCY_TYPE_CODE_398_KZT = 0x18e;  
	private final int CURRENCY_TYPE_CODE_400_JOD = 0x190;
	private final int CURRENCY_TYPE_CODE_404_KES = 0x194;  
	private final int CURRENCY_TYPE_CODE_410_KRW = 0x19a;
	private final int CURRENCY_TYPE_CODE_414_KWD = 0x19e;  
	private final int CURRENCY_TYPE_CODE_418_LAK = 0x1a2;  
	private final int CURRENCY_TYPE_CODE_422_LBP = 0x1a6;  
	private final int CURRENCY_TYPE_CODE_426_LSL = 0x1aa;  
	private final int CURRENCY_TYPE_CODE_428_LVL = 0x1ac;  
	private final int CURRENCY_TYPE_CODE_430_LRD = 0x1ae;  
	private final int CURRENCY_TYPE_CODE_440_LTL = 0x1b8;  
	private final int CURRENCY_TYPE_CODE_446_MOP = 0x1be;
	private final int CURRENCY_TYPE_CODE_454_MWK = 0x1c6;  
	private final int CURRENCY_TYPE_CODE_458_MYR = 0x1ca;  
	private final int CURRENCY_TYPE_CODE_462_MVR = 0x1ce;  
	private final int CURRENCY_TYPE_CODE_478_MRO = 0x1de;
	private final int CURRENCY_TYPE_CODE_480_MUR = 0x1e0;
	private final int CURRENCY_TYPE_CODE_484_MXN = 0x1e4;
	private final int CURRENCY_TYPE_CODE_496_MNT = 0x1f0;  
	private final int CURRENCY_TYPE_CODE_498_MDL = 0x1f2;  
	private final int CURRENCY_TYPE_CODE_504_MAD = 0x1f8;  
	/**
	 * OMR is 0x200 = 512. The 0x prefix on every constant means a hex digit misread as decimal
	 * (for example, writing 0x512) would point the name at a different number and leave 512
	 * unmatched.
	 */
	private final int CURRENCY_TYPE_CODE_512_OMR = 0x200;   
	private final int CURRENCY_TYPE_CODE_516_NAD = 0x204;  
	private final int CURRENCY_TYPE_CODE_524_NPR = 0x20c; 
	private final int CURRENCY_TYPE_CODE_532_ANG = 0x214;   
	/**
	 * ANG (0x214 = 532) and AWG (0x215 = 533) are adjacent codes with separate branches and
	 * separate resources.
	 */
	private final int CURRENCY_TYPE_CODE_533_AWG = 0x215;   
	private final int CURRENCY_TYPE_CODE_548_VUV = 0x224;
	private final int CURRENCY_TYPE_CODE_554_NZD = 0x22a;
	private final int CURRENCY_TYPE_CODE_558_NIO = 0x22e;
	private final int CURRENCY_TYPE_CODE_566_NGN = 0x236;  
	private final int CURRENCY_TYPE_CODE_578_NOK = 0x242;
	private final int CURRENCY_TYPE_CODE_586_PKR = 0x24a;
	private final int CURRENCY_TYPE_CODE_590_PAB = 0x24e;
	private final int CURRENCY_TYPE_CODE_598_PGK = 0x256;
	private final int CURRENCY_TYPE_CODE_600_PYG = 0x258;
	private final int CURRENCY_TYPE_CODE_604_PEN = 0x25c;
	private final int CURRENCY_TYPE_CODE_608_PHP = 0x260;
	private final int CURRENCY_TYPE_CODE_634_QAR = 0x27a;   
	/**
	 * RUB is 0x283 = 643. Odd values such as this are normal here; the hex form carries no meaning
	 * beyond the decimal number in the name.
	 */
	private final int CURRENCY_TYPE_CODE_643_RUB = 0x283;
	private final int CURRENCY_TYPE_CODE_646_RWF = 0x286;   
	private final int CURRENCY_TYPE_CODE_654_SHP = 0x28e;
	private final int CURRENCY_TYPE_CODE_678_STD = 0x2a6;
	private final int CURRENCY_TYPE_CODE_682_SAR = 0x2aa;
	private final int CURRENCY_TYPE_CODE_690_SCR = 0x2b2;   
	private final int CURRENCY_TYPE_CODE_694_SLL = 0x2b6;   
	private final int CURRENCY_TYPE_CODE_702_SGD = 0x2be;
	private final int CURRENCY_TYPE_CODE_704_VND = 0x2c0;
	private final int CURRENCY_TYPE_CODE_706_SOS = 0x2c2;
	private final int CURRENCY_TYPE_CODE_710_ZAR = 0x2c6;   
	private final int CURRENCY_TYPE_CODE_748_SZL = 0x2ec;  
	private final int CURRENCY_TYPE_CODE_752_SEK = 0x2f0;
	private final int CURRENCY_TYPE_CODE_756_CHF = 0x2f4;  
	private final int CURRENCY_TYPE_CODE_764_THB = 0x2fc;
	private final int CURRENCY_TYPE_CODE_776_TOP = 0x308;  
	private final int CURRENCY_TYPE_CODE_780_TTD = 0x30c;  
	private final int CURRENCY_TYPE_CODE_784_AED = 0x310; 
	private final int CURRENCY_TYPE_CODE_788_TND = 0x314;
	private final int CURRENCY_TYPE_CODE_800_UGX = 0x320;
	/**
	 * MKD is 0x327 = 807, which falls between UGX at 800 and EGP at 818. Codes 801 to 806 and 808
	 * to 817 have no constant and get an empty name.
	 */
	private final int CURRENCY_TYPE_CODE_807_MKD = 0x327;
	private final int CURRENCY_TYPE_CODE_818_EGP = 0x332;
	private final int CURRENCY_TYPE_CODE_826_GBP = 0x33a;   
	private final int CURRENCY_TYPE_CODE_834_TZS = 0x342;
	/**
	 * USD is 0x348 = 840. A caller passing 840 fails the 344 and 156 tests, matches the third test
	 * in getCurrencyName, and gets the text of currency_code_840. It is not tested again in the
	 * ascending run further down.
	 */
	private final int CURRENCY_TYPE_CODE_840_USD = 0x348;
	private final int CURRENCY_TYPE_CODE_858_UYU = 0x35a;  
	private final int CURRENCY_TYPE_CODE_860_UZS = 0x35c; 
	private final int CURRENCY_TYPE_CODE_882_WST = 0x372;   
	private final int CURRENCY_TYPE_CODE_886_YER = 0x376;
	private final int CURRENCY_TYPE_CODE_894_ZMK = 0x37e;
	/**
	 * TWD is 0x385 = 901. Nothing is defined between 894 (ZMK) and 901, or between 901 and 936
	 * (GHS), so inputs in those gaps return an empty name.
	 */
	private final int CURRENCY_TYPE_CODE_901_TWD = 0x385;
	private final int CURRENCY_TYPE_CODE_936_GHS = 0x3a8;  
	private final int CURRENCY_TYPE_CODE_937_VEF = 0x3a9;
	private final int CURRENCY_TYPE_CODE_941_RSD = 0x3ad;
	private final int CURRENCY_TYPE_CODE_943_MZN = 0x3af;  
	private final int CURRENCY_TYPE_CODE_944_AZN = 0x3b0;
	private final int CURRENCY_TYPE_CODE_946_RON = 0x3b2;
	private final int CURRENCY_TYPE_CODE_949_TRY = 0x3b5;
	/**
	 * XAF 950, XCD 951, XOF 952 and XPF 953 are four consecutive values (0x3b6 to 0x3b9). Each has
	 * its own branch and resource, so a slip of one here picks a neighbouring currency's name
	 * without any error.
	 */
	private final int CURRENCY_TYPE_CODE_950_XAF = 0x3b6;  
	private final int CURRENCY_TYPE_CODE_951_XCD = 0x3b7; 
	private final int CURRENCY_TYPE_CODE_952_XOF = 0x3b8;  
	private final int CURRENCY_TYPE_CODE_953_XPF = 0x3b9;  
	private final int CURRENCY_TYPE_CODE_967_ZMW = 0x3c7;  
	private final int CURRENCY_TYPE_CODE_968_SRD = 0x3c8;  
	private final int CURRENCY_TYPE_CODE_969_MGA = 0x3c9;  
	private final int CURRENCY_TYPE_CODE_971_AFN = 0x3cb;  
	private final int CURRENCY_TYPE_CODE_972_TJS = 0x3cc;
	private final int CURRENCY_TYPE_CODE_973_AOA = 0x3cd;
	private final int CURRENCY_TYPE_CODE_975_BGN = 0x3cf;  
	private final int CURRENCY_TYPE_CODE_976_CDF = 0x3d0;  
	private final int CURRENCY_TYPE_CODE_977_BAM = 0x3d1;  
	/**
	 * EUR is 0x3d2 = 978. If a constant's hex value and its branch's resource number ever
	 * disagree, the lookup still succeeds but returns the wrong currency's text.
	 */
	private final int CURRENCY_TYPE_CODE_978_EUR = 0x3d2; 
	private final int CURRENCY_TYPE_CODE_980_UAH = 0x3d4;
	private final int CURRENCY_TYPE_CODE_981_GEL = 0x3d5;  
	private final int CURRENCY_TYPE_CODE_985_PLN = 0x3d9;
	/**
	 * BRL, 0x3da = 986, is the highest code defined. Any input above 986, like zero, a negative
	 * number or a gap between defined codes, reaches no branch and yields the empty default.
	 */
	private final int CURRENCY_TYPE_CODE_986_BRL = 0x3da;
	
	/**
	 * Only getCurrencyCoinTypeString reads this field. Because it is a non-null literal, callers
	 * can append the returned symbol to other text without a null check.
	 */
	private final String CURRENCY_COIN_TYPE_EMPTY = "";
	private final String CURRENCY_COIN_TYPE_HK = "\u0024";	 // $ 
	private final String CURRENCY_COIN_TYPE_CNY = "\u0024"; // $	 
	private final String CURRENCY_COIN_TYPE_USD = "\u0024"; // $ 
	
	/**
	 * The only source of string resources for getCurrencyName. It is assigned once by the
	 * constructor and never reassigned. If null is passed in, an unmatched code still returns ""
	 * safely, but any matched code throws NullPointerException at getResources().
	 */
	private Context context = null;
	
	/**
	 * 初始化 
	 * @param ctx 环境 
	 */
	public CurrencyTypeController(Context ctx){
		// Keeps the reference exactly as given, with no null check. Names are resolved against
		// this Context's resources when getCurrencyName is called, not here, so a change of
		// configuration after construction shows up in later lookups.
		this.context = ctx;
	}
	
	/**
	 * 根据币种代码查询币种名
	 * @param currencyTypeCode 币种代码
	 * @return 币种名或空字符串
	 */
	public String getCurrencyName(int currencyTypeCode){
		// Defaults to the empty string, so an unrecognized code returns "" rather than null. For
		// example, 0, -1 or 999 falls through every test below and returns this value without ever
		// touching the Context.
		String _currencyName = "";
		// HKD, CNY and USD are tested ahead of the ascending run that starts at 008. Since no two
		// constants share a value, at most one branch can match, and the order of the tests does
		// not change the result.
		if (currencyTypeCode == this.CURRENCY_TYPE_CODE_344_HKD) {
			// getResources().getString returns the text for the Context's current configuration,
			// so the name follows the device language in effect at call time. Every branch below
			// repeats this call with a different resource id.
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_344);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_156_CNY) {
			// Input 156 (0x9c) stops here. Input 157, CNH, fails this test and is matched much
			// later by its own branch.
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_156);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_840_USD) {
			// Worked example: 840 is not 344 and not 156, equals 0x348 here, and the method
			// returns the currency_code_840 text without evaluating any later test.
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_840);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_008_ALL) {
			// From here the tests run in ascending order of code, from 8 up to 986. They skip 156
			// and 840, already tested above, and 344, tested first. A code is matched by exactly
			// one branch or by none.
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_008);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_012_DZD) {
			// Each branch pairs a constant with the resource whose name carries the same
			// three-digit number, here 012 with currency_code_012. Adding a currency needs all
			// three pieces, the constant, a branch and the string resource, or the app will not
			// compile or the code will fall through to "".
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_012);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_032_ARS) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_032);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_036_AUD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_036);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_044_BSD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_044);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_048_BHD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_048);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_050_BDT) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_050);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_052_BBD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_052);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_060_BMD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_060);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_064_BTN) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_064);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_068_BOB) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_068);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_072_BWP) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_072);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_084_BZD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_084);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_090_SBD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_090);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_096_BND) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_096);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_104_MMK) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_104);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_108_BIF) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_108);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_116_KHR) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_116);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_124_CAD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_124);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_132_CVE) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_132);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_136_KYD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_136);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_144_LKR) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_144);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_152_CLP) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_152);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_157_CNH) {
			// CNH, 157, sits in the ascending run right after CLP at 152, because CNY at 156 was
			// already tested near the top of the chain.
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_157);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_170_COP) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_170);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_174_KMF) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_174);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_188_CRC) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_188);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_191_HRK) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_191);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_203_CZK) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_203);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_208_DKK) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_208);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_214_DOP) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_214);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_222_SVC) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_222);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_230_ETB) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_230);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_238_FKP) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_238);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_242_FJD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_242);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_262_DJF) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_262);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_270_GMD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_270);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_292_GIP) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_292);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_320_GTQ) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_320);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_324_GIN) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_324);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_328_GYD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_328);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_332_HTG) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_332);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_340_HNL) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_340);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_348_HUF) {
			// HUF, 348 = 0x15c. The preceding test in the chain is HNL at 340; HKD at 344 is
			// skipped here because it was the very first test.
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_348);
			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_352_ISK) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_352);	
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_356_INR) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_356);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_360_IDR) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_360);		

		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_368_IQD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_368);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_376_ILS) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_376);			
			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_388_JMD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_388);			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_392_JPY) {
			// Input 392 (0x188) stops here and returns the currency_code_392 text. Inputs from 393
			// to 397 fail this and every remaining test and keep the empty default.
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_392);			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_398_KZT) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_398);
			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_400_JOD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_400);		
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_404_KES) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_404);	
			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_410_KRW) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_410);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_414_KWD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_414);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_418_LAK) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_418);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_422_LBP) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_422);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_426_LSL) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_426);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_428_LVL) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_428);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_430_LRD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_430);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_440_LTL) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_440);
			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_446_MOP) {
			// MOP, 446 = 0x1be. Lookup cost grows with a code's position in the chain: a high code
			// such as 986 is compared against every earlier constant before it matches, while 344
			// matches on the first comparison.
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_446);		
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_454_MWK) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_454);	
					
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_458_MYR) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_458);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_462_MVR) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_462);
			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_478_MRO) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_478);	
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_480_MUR) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_480);	
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_484_MXN) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_484);	
			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_496_MNT) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_496);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_498_MDL) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_498);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_504_MAD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_504);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_512_OMR) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_512);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_516_NAD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_516);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_524_NPR) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_524);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_532_ANG) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_532);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_533_AWG) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_533);
			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_548_VUV) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_548);	
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_554_NZD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_554);		
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_558_NIO) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_558);			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_566_NGN) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_566);
			
  		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_578_NOK) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_578);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_586_PKR) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_586);	
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_590_PAB) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_590);				
  		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_598_PGK) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_598);	
  		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_600_PYG) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_600);	
  		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_604_PEN) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_604);	
  		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_608_PHP) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_608);		
					
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_634_QAR) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_634);		
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_643_RUB) {
			// RUB, 643 = 0x283, resolves to currency_code_643. As with every branch, an input that
			// matches here throws if the instance was built with a null Context.
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_643);		
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_646_RWF) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_646);	
			
			
  		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_654_SHP) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_654);	
  		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_678_STD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_678);	
  		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_682_SAR) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_682);	
						
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_690_SCR) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_690);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_694_SLL) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_694);
			
			
  		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_702_SGD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_702);	
  		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_704_VND) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_704);	
  		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_706_SOS) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_706);			
						
			
			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_710_ZAR) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_710);
			
			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_748_SZL) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_748);
			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_752_SEK) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_752);			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_756_CHF) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_756);
						
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_764_THB) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_764);			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_776_TOP) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_776);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_780_TTD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_780);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_784_AED) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_784);
			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_788_TND) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_788);				
  		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_800_UGX) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_800);	
  		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_807_MKD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_807);
  		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_818_EGP) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_818);
  		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_826_GBP) {
			// GBP, 826 = 0x33a. The next tests are TZS at 834 and then UYU at 858; USD at 840 does
			// not appear between them because it was matched near the top of the chain.
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_826);			
  		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_834_TZS) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_834);			
			
  		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_858_UYU) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_858);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_860_UZS) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_860);
			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_882_WST) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_882);			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_886_YER) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_886);	
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_894_ZMK) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_894);				
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_901_TWD) {
			// TWD, 901, follows ZMK at 894, which keeps the chain ascending. The next branch jumps
			// to 936, so inputs from 902 to 935 return "".
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_901);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_936_GHS) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_936);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_937_VEF) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_937);
			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_941_RSD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_941);		
					
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_943_MZN) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_943);		
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_944_AZN) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_944);	
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_946_RON) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_946);		
			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_949_TRY) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_949);	
			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_950_XAF) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_950);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_951_XCD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_951);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_952_XOF) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_952);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_953_XPF) {
			// XPF closes the run of four consecutive branches, 950 to 953. Input 954 fails here
			// and every later test, since the next constant is ZMW at 967.
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_953);
			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_967_ZMW) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_967);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_968_SRD) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_968);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_969_MGA) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_969);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_971_AFN) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_971);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_972_TJS) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_972);	
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_973_AOA) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_973);				
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_975_BGN) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_975);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_976_CDF) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_976);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_977_BAM) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_977);
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_978_EUR) {
			// EUR, 978 = 0x3d2, returns the currency_code_978 text.
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_978);
			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_980_UAH) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_980);			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_981_GEL) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_981);	
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_985_PLN) {
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_985);
			
			
		}else if (currencyTypeCode == this.CURRENCY_TYPE_CODE_986_BRL) {
			// Last branch: BRL, 986. There is no final else, so any code not matched by this point
			// keeps the empty default set at the start of the method.
			_currencyName = this.context.getResources().getString(
					R.string.currency_code_986);		
			
		}
		// The result is either the resource text for a recognized code or "". This method never
		// throws for an unknown code; an empty result is how it reports one.
		return _currencyName;
	}
	
	/**
	 * 根据币种代码查询币种符号
	 * @param currencyTypeCode 币种代码
	 * @return 币种符号，当前总是空字符串
	 */
	public String getCurrencyCoinTypeString(int currencyTypeCode){
		// Every input, recognized code or not, yields this same empty string. This method never
		// reads the Context, so it also works on an instance constructed with null.
		String _currencyCoinTypeString = CurrencyTypeController.this.CURRENCY_COIN_TYPE_EMPTY;		
		
		// Unlike getCurrencyName, this result does not depend on the device's resources or locale.
		return _currencyCoinTypeString;
	}

}
