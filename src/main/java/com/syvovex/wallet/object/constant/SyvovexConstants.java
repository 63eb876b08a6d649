package com.syvovex.wallet.object.constant;

/**
 * Interface that contains the constants used across all Syvovex APIs.
 */
public interface SyvovexConstants {

  // SYNC Service
  /** The Constant SYNC_SERVICE_SUCCESS. */
  int     SYNC_SERVICE_SUCCESS = 45072;

  /** The Constant SYNC_SERVICE_FAIL. */
  int     SYNC_SERVICE_FAIL    = 45073;

  /** The Constant PIN_BLOCKED. */
  int     PIN_BLOCKED                    = 45074;

  /** The Constant NOT_READY_FOR_CHECKING_SE. */
  int     NOT_READY_FOR_CHECKING_SE      = 45075;

  /** The Constant PROVISIONING_RESULT_CODE_SUCCESS. */
  int     PROVISIONING_RESULT_CODE_SUCCESS = 10;

  /** PIN_SUCCESS. */
  int PIN_SUCCESS                   = 36864;


  /** PIN_INVALID_KEY_INDEX. */
  int PIN_INVALID_KEY_INDEX         = 26897;

  /** PIN_INVALID_ICCID. */
  int PIN_INVALID_ICCID            = 26898;

  /** PIN_INVALID_STATUS. */
  int PIN_INVALID_STATUS            = 26901;

  /** The Constant PIN_WRONG_PIN. */
  int PIN_WRONG_PIN                 = 26881;

  /** The Constant PIN_WRONG_LENGTH. */
  int PIN_WRONG_LENGTH              = 26368;

  /** The Constant PIN_WRONG_LENGTH_ENCYPTED_DATA. */
  int PIN_WRONG_LENGTH_ENCYPTED_DATA= 25009;

  /** The Constant GET_REGID_ERROR. */
  int GET_REGID_ERROR               = 49185;

  /** The Constant SET_REGID_ERROR. */
  int SET_REGID_ERROR               = 49187;

  /** The Constant REGID_SUCCESS. */
  int REGID_SUCCESS                 = 36864;


  /** The Constant SELECT_APP_FAIL. */
  int SELECT_APP_FAIL               = 45065;

  /** The Constant SELECT_APP_SUCCESS. */
  int SELECT_APP_SUCCESS            = 36864;

  /** The Constant GET_PIN_STATUS_ERROR. */
  int GET_PIN_STATUS_ERROR          = 49172;

  /** The Constant GCM_REGISTATION_FAIL. */
  int GCM_REGISTATION_FAIL          = 53266;

  /** The Constant GET_PUBLIC_KEY_MODULUS_ERROR. */
  int GET_PUBLIC_KEY_MODULUS_ERROR  = 49173;

  /** The Constant GET_PUBLIC_KEY_EXPONENT_ERROR. */
  int GET_PUBLIC_KEY_EXPONENT_ERROR = 49174;

  /** The Constant GENERATE_PUBLIC_KEY_SUCCESS. */
  int GENERATE_PUBLIC_KEY_SUCCESS   = 49175;

  /** The Constant GENERATE_PUBLIC_KEY_ERROR. */
  int GENERATE_PUBLIC_KEY_ERROR     = 49176;

  /** The Constant UPDATE_SYVOVEX_PUBLIC_KEY_ERROR. */
  int UPDATE_SYVOVEX_PUBLIC_KEY_ERROR = 49177;

  /** The Constant SE_CONNECT_SUCCESS. */
  int SE_CONNECT_SUCCESS = 45057;

  /** The Constant SE_CONNECT_FAIL. */
  int SE_CONNECT_FAIL = 45058;

  /** The Constant SE_SEID_INVALID. */
  int SE_SEID_INVALID = 45060;

  /** The Constant SE_SEID_VALID. */
  int SE_SEID_VALID = 45061;

  /** The Constant PIN_VALID_FORMAT. */
  int PIN_VALID_FORMAT              = 49158;

  /** The Constant PIN_INVALID_FORMAT. */
  int PIN_INVALID_FORMAT            = 49159;

  /** The Constant UPDATE_PIN_ERROR. */
  int UPDATE_PIN_ERROR              = 49160;

  /** The Constant PIN_SAMEPIN_ERROR. */
  int PIN_SAMEPIN_ERROR             = 49161;

  /** The Constant GET_VERSION_ERROR. */
  int GET_VERSION_ERROR             = 49206;

  /** The Constant SET_PIN_SUCCESS. */
  int SET_PIN_SUCCESS              = 49168;

  /** The Constant SET_PIN_ERROR. */
  int SET_PIN_ERROR                = 49169;

  /** The Constant VERIFY_PIN_SUCCESS. */
  int VERIFY_PIN_SUCCESS            = 49156;

  /** The Constant VERIFY_PIN_ERROR. */
  int VERIFY_PIN_ERROR              = 49157;

  /** The Constant SELECT_PIN_SUCCESS. */
  int SELECT_PIN_SUCCESS            = 49153;

  /** The Constant SELECT_PIN_FAIL. */
  int SELECT_PIN_FAIL               = 49154;

  /** The Constant SELECT_PIN_ERROR. */
  int SELECT_PIN_ERROR              = 49155;

  // Status
  /** The Constant SERVICE_UNKNOWN. */
  int SERVICE_UNKNOWN =  0;

  /** The Constant SERVICE_ACTVIATED. */
  int SERVICE_ACTVIATED =  1;

  /** The Constant SERVICE_DEACTVIATED. */
  int SERVICE_DEACTVIATED =  2;

  /** The Constant SERVICE_LOCKED. */
  int SERVICE_LOCKED =  3;

  /** The Constant SE_TYPE_OTI. */
  int SE_TYPE_OTI = 0;

  /** The Constant SE_TYPE_UICC. */
  int SE_TYPE_UICC = 1;

  /** The Constant SE_TYPE_ESE. */
  int SE_TYPE_ESE = 2;

  /** The Constant SE_TYPE_MSD. */
  int SE_TYPE_MSD = 3;


  /** The Constant SE_TYPE_NOTEXIST. */
  int SE_TYPE_NOTEXIST = 53255;

  /** The Constant SE_NAME_UICC. */
  String SE_NAME_UICC = "UICC";

  /** The Constant SE_NAME_COPNI. */
  String SE_NAME_COPNI = "COPNI";

  /** The Constant SE_ID. */
  String SE_ID = "SE_ID";

  /** The Constant WALLET_STARTUP_SUCCESS. */
  int WALLET_STARTUP_SUCCESS = 53249;

  /** The Constant NETWORK_CONNECTED. */
  int NETWORK_CONNECTED = 53250;

  /** The Constant NETWORK_NOT_CONNECTED. */
  int NETWORK_NOT_CONNECTED = 53251;

  /** The Constant NFC_ENABLED. */
  int NFC_ENABLED = 53252;

  /** The Constant NFC_NOT_ENABLED. */
  int NFC_NOT_ENABLED = 53253;

  /** The Constant REGID_VALID. */
  int REGID_VALID = 53256;

  /** The Constant REGID_INVALID. */
  int REGID_INVALID = 53257;

  /** The Constant OTI_NOTPLUGGED. */
  int OTI_NOTPLUGGED = 53265;

  /** The Constant REGID_NOTEXIST. */
  int REGID_NOTEXIST = 53264;


  /** The Constant APP_DIRECTORY_WRITE_SUCCESS. */
  int APP_DIRECTORY_WRITE_SUCCESS = 49188;

  /** The Constant APP_DIRECTORY_WRITE_FAIL. */
  int APP_DIRECTORY_WRITE_FAIL = 49189;

  /** The Constant APP_DIRECTORY_READ_SUCCESS. */
  int APP_DIRECTORY_READ_SUCCESS = 49190;

  /** The Constant APP_DIRECTORY_READ_FAIL. */
  int APP_DIRECTORY_READ_FAIL = 49191;

  /** The Constant WALLET_INIT_ERROR. */
  int WALLET_INIT_ERROR = 40965;

  /** The Constant WALLET_INIT_NOT_ALLOWED. */
  int WALLET_INIT_NOT_ALLOWED = 40964;

  /** The Constant WALLET_INIT_REQUIRED. */
  int WALLET_INIT_REQUIRED = 40963;

  /** The Constant WALLET_INIT_NOT_REQUIRED. */
  int WALLET_INIT_NOT_REQUIRED = 40961;

  /** The Constant WALLET_SET_SETYPE_SUCCESS. */
  int WALLET_SET_SETYPE_SUCCESS = 40966;

  /** The Constant PIN_STATUS_PIN_BLOCKED. */
  int PIN_STATUS_PIN_BLOCKED = 11;

  /** The Constant PIN_STATUS_PIN_SET. */
  int PIN_STATUS_PIN_SET = 2;

  /** The Constant PIN_STATUS_SET_PIN_REQUIRED. */
  int PIN_STATUS_SET_PIN_REQUIRED = 1;

  /** The Constant SERVICEID_EMPTY. */
  int SERVICEID_EMPTY = 53280;

  /** The Constant SERVICEVERSION_EMPTY. */
  int SERVICEVERSION_EMPTY = 53281;

  /** The Constant ACTIVATIONCODE_INVALID. */
  int ACTIVATIONCODE_INVALID = 53271;

  /** The Constant INITIALIZATION_FAIL. */
  int INITIALIZATION_FAIL = 53270;

  /** The Constant URL_INVALID. */
  int URL_INVALID = 53272;

  /** The Constant AID_EMPTY. */
  int AID_EMPTY = 53273;


  /** The Constant PPSE_PUT_TEMPLATE_SUCCESS. */
  int PPSE_PUT_TEMPLATE_SUCCESS = 49202;

  /** The Constant PPSE_PUT_TEMPLATE_FAIL. */
  int PPSE_PUT_TEMPLATE_FAIL = 49203;

  /** The Constant SELECT_PPSE_FAIL. */
  int SELECT_PPSE_FAIL = 49201;

  /** The Constant PAYMENT_READY_SUCCESS. */
  int PAYMENT_READY_SUCCESS = 49204;

  /** The Constant PAYMENT_READY_FAIL. */
  int PAYMENT_READY_FAIL = 49205;

  /** The Constant PAYMENT_RESULT_SUCCESS. */
  String PAYMENT_RESULT_SUCCESS = "success";

  /** The Constant PAYMENT_RESULT_FAIL. */
  String PAYMENT_RESULT_FAIL = "fail";

  /** The Constant PAYMENT_RESULT_TIMEOUT. */
  String PAYMENT_RESULT_TIMEOUT = "timeout";

  /** The Constant PAYMENT_RESULT_PIN_BLOCKED. */
  String PAYMENT_RESULT_PIN_BLOCKED = "pinBlocked";

  /** The Constant PAYMENT_RESULT_PIN_LOCKED. */
  String PAYMENT_RESULT_PIN_LOCKED = "pinLocked";

  /** The Constant PAYMENT_RESULT_PIN_CHANGE. */
  String PAYMENT_RESULT_PIN_CHANGE = "pinChange";

  /** The Constant PAYMENT_RESULT_PIN_SET. */
  String PAYMENT_RESULT_PIN_SET = "pinSet";

  /** The Constant PAYMENT_RESULT_PIN_VERIFY. */
  String PAYMENT_RESULT_PIN_VERIFY = "pinVerify";

  /** The Constant TXN_LOG_NO_RECORD. */
  int TXN_LOG_NO_RECORD                = 27267;


  /** The Constant COUNTER_RESET_SUCCESS. */
  int COUNTER_RESET_SUCCESS = 57351;

  /** The Constant COUNTER_RESET_NOTREQUIRED. */
  int COUNTER_RESET_NOTREQUIRED = 57350;

  /** The Constant COUNTER_RESET_STARTED. */
  int COUNTER_RESET_STARTED = 57349;

  /** The Constant PINRESET_STARTED. */
  int PINRESET_STARTED = 57360;

  /** The Constant PINRESET_RESET_SUCCESS. */
  int PINRESET_RESET_SUCCESS = 57345;

  /** The Constant PINRESET_RESET_FAIL. */
  int PINRESET_RESET_FAIL = 57346;

  /** The Constant PINRESET_GETDATA_FAIL. */
  int PINRESET_GETDATA_FAIL = 57347;

  /** The Constant PINRESET_GETPUBLICKEY_FAIL. */
  int PINRESET_GETPUBLICKEY_FAIL = 57348;

  /** The Constant UPDATE_JWAS_WRONG_HASH. */
  int UPDATE_JWAS_WRONG_HASH = 26914;

  /** The Constant UPDATE_JWAS_PUBKEY_FAIL. */
  int UPDATE_JWAS_PUBKEY_FAIL = 26913;

  /** The Constant UPDATE_JWAS_INVALID_KEY_IND. */
  int UPDATE_JWAS_INVALID_KEY_IND = 26915;


  /** The Constant BROADCAST_IS_REGISTRATION_SUCCESS. */
  String BROADCAST_IS_REGISTRATION_SUCCESS = "isRegistrationSuccess";
  
  /** The Constant BROADCAST_RESULT_CODE. */
  String BROADCAST_RESULT_CODE = "resultCode";
  
  /** The Constant BROARDCAST_GCM_REG_FINISHED. */
  String BROARDCAST_GCM_REG_FINISHED = "com.syvovex.wallet.gcm.actions_GCM_REG_FINISHED";
  
  /** The Constant BROARDCAST_JWAS_REG_FINISHED. */
  String BROARDCAST_JWAS_REG_FINISHED = "com.syvovex.wallet.gcm.actions_JWAS_REG_FINISHED";
  
  /** The Constant BROARDCAST_GCM_AND_JWAS_REG_FINISHED. */
  String BROARDCAST_GCM_AND_JWAS_REG_FINISHED = "com.syvovex.wallet.gcm.actions_GCM_AND_JWAS_REG_FINISHED";
  
  /** The Constant BROARDCAST_LIFECYCLE_STARTED. */
  String BROARDCAST_LIFECYCLE_STARTED = "com.syvovex.wallet.gcm.actions_BROARDCAST_LIFECYCLE_STARTED";
  
  /** The Constant BROARDCAST_LIFECYCLE_FINISHED. */
  String BROARDCAST_LIFECYCLE_FINISHED = "com.syvovex.wallet.gcm.actions_LIFECYCLE_FINISHED";
  
  /** The Constant BROARDCAST_SIM_CHANGED_DETECTED. */
  String BROARDCAST_SIM_CHANGED_DETECTED = "com.syvovex.wallet.gcm.actions_BROARDCAST_SIM_CHANGED_DETECTED";
  
  /** The Constant BROARDCAST_GCM_PENDING_GCM_CREATED. */
  String BROARDCAST_GCM_PENDING_GCM_CREATED = "com.syvovex.wallet.gcm.actions_GCM_PENDING_ACTION_CREATED";

  /** The Constant BATTERY_STATE_UNKNOWN. */
  int BATTERY_STATE_UNKNOWN = 0;
  
  /** The Constant BATTERY_STATE_LOW. */
  int BATTERY_STATE_LOW     = 1;
  
  /** The Constant BATTERY_STATE_HIGH. */
  int BATTERY_STATE_HIGH    = 2;

  /** The Constant LIFECYCLE_START_ACTION. */
  String LIFECYCLE_START_ACTION   = "LIFECYCLE_START_ACTION";
  
  /** The Constant LIFECYCLE_END_ACTION. */
  String LIFECYCLE_END_ACTION     = "LIFECYCLE_END_ACTION";
  
  /** The Constant LIFECYCLE_END_RESULT. */
  String LIFECYCLE_END_RESULT  = "LIFECYCLE_END_RESULT";
  
  /** The Constant LIFECYCLE_WALLET_PIN_RESET. */
  String LIFECYCLE_WALLET_PIN_RESET    = "WPR";
  
  /** The Constant LIFECYCLE_SERVICE_RESUMPTION. */
  String LIFECYCLE_SERVICE_RESUMPTION                  = "CRT";
  
  /** The Constant LIFECYCLE_SERVICE_TERMINATION. */
  String LIFECYCLE_SERVICE_TERMINATION                  = "CTT";
    
  /** The Constant LIFECYCLE_SERVICE_SUSPENSION. */
  String LIFECYCLE_SERVICE_SUSPENSION                  = "CSS";
    
  /** The Constant LIFECYCLE_SERVICE_DOWNLOAD_NOTIFICATION. */
  String LIFECYCLE_SERVICE_DOWNLOAD_NOTIFICATION                  = "SDN";

    /** The LIFECYCLE end result BANKNOTAPPROVED. */
    int LIFECYCLE_END_BANKNOTAPPROVED                                       = 61442;
    
    /** The LIFECYCLE end result INVALIDRESPONSECODE. */
    int LIFECYCLE_ERROR_INVALIDRESPONSECODE                                 = 61443;

    /** The LIFECYCLE end result EMPTYSTATUSCODE . */
    int LIFECYCLE_ERROR_EMPTYSTATUSCODE                                     = 61444;

    /** The LIFECYCLE end result INVALIDSTATUSCODE . */
    int LIFECYCLE_ERROR_INVALIDSTATUSCODE                                   = 61445;

    /** The LIFECYCLE end result EXCEPTIONSTATUSCODE . */
    int LIFECYCLE_ERROR_EXCEPTIONSTATUSCODE                                 = 61446;

    /** The LIFECYCLE end result WRONGMAC . */
    int LIFECYCLE_ERROR_WRONGMAC                                            = 61447;

    /** The LIFECYCLE end result EXCEPTION . */
    int LIFECYCLE_ERROR_EXCEPTION                                           = 61448;

    /** The LIFECYCLE end result INVALIDACTION . */
    int LIFECYCLE_ERROR_INVALIDACTION                                       = 61449;

    /** The LIFECYCLE end result WALLET_BUSY . */
    int WALLET_BUSY                                               = 61441;

  /** The Constant SERVICE_BRAND_VISA. */
  int SERVICE_BRAND_VISA = 1;

  /** The Constant SERVICE_BRAND_MASTERCARD. */
  int SERVICE_BRAND_MASTERCARD = 0;

  /** The Constant SERVICE_DELETE_STARTED. */
  int SERVICE_DELETE_STARTED = 57352;
  
  /** The Constant SERVICE_DOWNLOAD_STARTED. */
  int SERVICE_DOWNLOAD_STARTED = 57353;
  
  /** The Constant BANKRESPONSECODE_OTHER. */
  String BANKRESPONSECODE_OTHER = "99";
  
  /** The Constant BANKRESPONSECODE_APPROVED. */
  String BANKRESPONSECODE_APPROVED = "00";
  
  /** The Constant BANKRESPONSECODE_REJECTED. */
  String BANKRESPONSECODE_REJECTED = "01";
  
  /** The Constant LANGUAGE_ENGLISH_CODE. */
  String LANGUAGE_ENGLISH_CODE = "en-US";
  
  /** The Constant LANGUAGE_SIMPLIFIED_CHINESE_CODE. */
  String LANGUAGE_SIMPLIFIED_CHINESE_CODE = "zh-CN";
  
  /** The Constant LANGUAGE_TRADITIONAL_CHINESE_CODE. */
  String LANGUAGE_TRADITIONAL_CHINESE_CODE = "zh-TW";
  
  /** The Constant LANGUAGE_ENGLISH_NAME. */
  String LANGUAGE_ENGLISH_NAME = "English";
  
  /** The Constant LANGUAGE_SIMPLIFIED_CHINESE_NAME. */
  String LANGUAGE_SIMPLIFIED_CHINESE_NAME = "中文简体";
 
  /** The Constant LANGUAGE_TRADITIONAL_CHINESE_NAME. */
  String LANGUAGE_TRADITIONAL_CHINESE_NAME = "中文繁體";
}
