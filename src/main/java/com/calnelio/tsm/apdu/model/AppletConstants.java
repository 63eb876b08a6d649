/*
 * Declares integer and string constants shared by the payment applet modules. Interface fields are
 * implicitly public static final, so any implementing class, such as AppletFactory, can use them
 * without qualification. Most integer names just restate their own value, so constants from
 * different groups can be equal, for example MODE_0, OPTION_0, STATE_0, INDEX_0, SLOT_0 and BASE_0
 * are all 0. The position keys are joined into position strings by
 * PaymentAppConfig.setPositionsForType.
 */
package com.calnelio.tsm.apdu.model;

/**
 * Constants shared by the payment applet modules.
 */

public interface AppletConstants {

    /**
     * Java inlines these compile-time constants into the classes that use them, so changing a
     * value only takes effect in a class once that class is recompiled.
     */
    public final static int RESULT_1 = 1;
    public final static int RESULT_MINUS_2 = -2;
    public final static int RESULT_MINUS_1 = -1;
    public final static int RESULT_0 = 0;
    public final static int MODE_0 = 0;
    public final static int MODE_1 = 1;
    public final static int MODE_2 = 2;
    public final static int OPTION_0 = 0;
    public final static int OPTION_1 = 1;
    public final static int STATE_MINUS_2 = -2;
    public final static int STATE_MINUS_1 = -1;
    public final static int STATE_0 = 0;
    public final static int STATE_1 = 1;
    public final static int STATE_2 = 2;
    public final static int STATE_3 = 3;
    public final static int STATE_4 = 4;
    public final static int STATE_5 = 5;
    public final static int STATE_6 = 6;
    public final static int STATE_7 = 7;
    public final static int STATE_8 = 8;

    /** Keys of the credential positions. */
    public static final String POSITION_PAN_KEY = "POSITION_PAN";
    /**
     * setPositionsForType joins each key to a tag path with a colon and separates entries with
     * spaces, so TYPE_MPP10 gives "POSITION_PAN:/DF47/5A POSITION_EXPIRATION_DATE:/DF47/5F24
     * POSITION_CVC2:/DF47/DF01".
     */
    public static final String POSITION_EXPIRY_KEY = "POSITION_EXPIRATION_DATE";
    /**
     * Among the layouts in setPositionsForType, only the TYPE_MPP091 one uses this key.
     */
    public static final String POSITION_VALID_FROM_KEY = "POSITION_VALID_FROM_DATE";
    public static final String POSITION_CVC2_KEY = "POSITION_CVC2";
    /**
     * Only the TYPE_VMPA14 and TYPE_VMPA142 layouts in setPositionsForType use this key, both at
     * /77/BF5D/5F20.
     */
    public static final String POSITION_HOLDER_NAME_KEY = "POSITION_CARDHOLDER_NAME";

	public final static int VALUE_ONE = 1;

    /** Log message prefix. */
	public static final String LOG_PREFIX = "--> payapplib <-- ";

    public final static int ID_11 = 11;
    public final static int ID_12 = 12;
    public final static int ID_13 = 13;
    public final static int ID_14 = 14;
    public final static int ID_15 = 15;
    public final static int ID_17 = 17;
    public final static int ID_33 = 33;
    public final static int ID_36 = 36;
    public final static int FLAG_ONE = 1;
    public  final static int EVENT_11 = 11;
    public  final static int EVENT_12 = 12;
    public  final static int EVENT_13 = 13;
    public  final static int EVENT_14 = 14;
    public  final static int EVENT_15 = 15;
    public  final static int EVENT_16 = 16;
    public  final static int EVENT_17 = 17;
    public  final static int EVENT_18 = 18;
    public  final static int EVENT_19 = 19;
    public  final static int PHASE_0 = 0;
    public  final static int PHASE_1 = 1;
    public  final static int PHASE_2 = 2;
    public  final static int CHOICE_0 = 0;
    public  final static int CHOICE_1 = 1;
    public  final static int LENGTH_16 = 16;
    public  final static int INDEX_0 = 0;
    public  final static int INDEX_1 = 1;
    public  final static int INDEX_2 = 2;
    public  final static int INDEX_3 = 3;
    public  final static int INDEX_4 = 4;
    public  final static int INDEX_5 = 5;
    public  final static int INDEX_6 = 6;
    public  final static int INDEX_7 = 7;
    public  final static int INDEX_8 = 8;
    public  final static int INDEX_9 = 9;
    public  final static int INDEX_10 = 10;
    public final static int COMMAND_2 = 2;
    public final static int COMMAND_3 = 3;
    public final static int COMMAND_4 = 4;
    public final static int COMMAND_5 = 5;
    public final static int COMMAND_6 = 6;
    public final static int COMMAND_7 = 7;
    public final static int COMMAND_8 = 8;
    public final static int COMMAND_9 = 9;
    public final static int COMMAND_10 = 10;
    public final static int COMMAND_11 = 11;
    public final static int COMMAND_12 = 12;
    public final static int COMMAND_13 = 13;
    public final static int COMMAND_14 = 14;
    public final static int COMMAND_15 = 15;
    public final static int COMMAND_16 = 16;
    public final static int SLOT_0 = 0;
    public final static int SLOT_1 = 1;
    public final static int SLOT_2 = 2;
    public final static int SLOT_3 = 3;
    public final static int SLOT_4 = 4;
    public final static int SLOT_5 = 5;
    public final static int SLOT_6 = 6;
    public final static int SLOT_7 = 7;
    public final static int SLOT_8 = 8;
    public final static int SLOT_9 = 9;
    public final static int SLOT_10 = 10;
    /** Bit values. */
    public final static int BIT_NONE = 0;
    /**
     * Each value is a distinct power of two, so they can be combined with bitwise OR and tested
     * with AND; for example, BIT_1 | BIT_4 is 5, and 5 & BIT_2 is 0.
     */
    public final static int BIT_1 = 1;
    public final static int BIT_2 = 2;
    public final static int BIT_4 = 4;
    public final static int BIT_8 = 8;
    public final static int TOGGLE_0 = 0;
    public final static int TOGGLE_1 = 1;
    public final static int SWITCH_0 = 0;
    public final static int SWITCH_1 = 1;
    public final static int SELECTOR_1 = 1;
    public final static int SELECTOR_0 = 0;
    /**
     * The levels run from -50 to 40 in steps of 10.
     */
    public final static int LEVEL_MINUS_50 = -50;
    public final static int LEVEL_MINUS_40 = -40;
    public final static int LEVEL_MINUS_30 = -30;
    public final static int LEVEL_MINUS_20 = -20;
    public final static int LEVEL_MINUS_10 = -10;
    public final static int LEVEL_0 = 0;
    public final static int LEVEL_10 = 10;
    public final static int LEVEL_20 = 20;
    public final static int LEVEL_30 = 30;
    public final static int LEVEL_40 = 40;
    public final static int PRIORITY_0 = 0;
    public final static int PRIORITY_1 = 1;
    public final static int PRIORITY_2 = 2;
    public final static int BASE_0 = 0;
}
