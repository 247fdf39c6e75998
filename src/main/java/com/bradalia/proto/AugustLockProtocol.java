/*
 * Encodes and decodes the fixed-offset binary packets exchanged with a lock: 16-byte command and
 * response packets, and security packets that also use byte 16. Static tables pair numeric
 * command, state, event and parameter codes with names, and a static initializer loads them into
 * maps that the lookup and decode helpers only read. Decoding starts in decodePacket, which reads
 * the command and index bytes by absolute offset, then hands the buffer to a ResponsePacket class
 * that reads fields relative to the current position and flattens them into a map. The instance
 * builders work the other way: clear zeroes the caller's buffer, command or security writes fields
 * at fixed offsets, and seal or a CRC32 finishes the packet. Many methods switch the caller's
 * buffer to little-endian order and leave it that way.
 */
package com.bradalia.proto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Has no instance fields; all state is static, and the maps are filled once when the class loads.
 */
public class AugustLockProtocol {

    /**
     * Result codes for the builders and the checksum check, carried as the enum's int value and
     * cast to byte by callers. OK is 0; the validator returns 3 for a null or short buffer and 4
     * for a CRC mismatch.
     */
    public static enum ApiStatus {
        kAugLockAPIStatusOK(0),
        kAugLockAPIStatusInvalidParameter(1),
        kAugLockAPIStatusNotImplemented(2),
        kAugLockAPIStatusMissingParameter(3),
        kAugLockAPIStatusInvalidChecksum(4);

        private ApiStatus(int value_) {
            value = value_;
        }

        int value;

        public int getValue() {
            return value;
        }
    }

// commands
    static public final int AUG_CMD_GetLockEvent = 0;
    /**
     * Together with GetLockEvent above, these values go in header byte 1 of command and response
     * packets, which whichCommand and decodePacket switch on; 30 and 31 are unassigned.
     */
    static public final int AUG_CMD_GetNotification = 1;
    static public final int AUG_CMD_GetStatus = 2;
    static public final int AUG_CMD_SetParameter = 3;
    static public final int AUG_CMD_GetParameter = 4;
    static public final int AUG_CMD_ClearParameter = 5;
    static public final int AUG_CMD_ClearLog = 6;
    static public final int AUG_CMD_MotorMoveDegrees = 7;
    static public final int AUG_CMD_ReleaseLockEvent = 8;
    static public final int AUG_CMD_ReleaseNotification = 9;
    static public final int AUG_CMD_Unlock = 10;
    static public final int AUG_CMD_Lock = 11;
    static public final int AUG_CMD_CalibrateLock = 12;
    static public final int AUG_CMD_AudioPlay = 13;
    static public final int AUG_CMD_LED = 14;
    static public final int AUG_CMD_ClearNotifications = 15;
    static public final int AUG_CMD_SetRTC = 16;
    static public final int AUG_CMD_SecureUnlock = 17;
    static public final int AUG_CMD_ForcePairing = 18;
    static public final int AUG_CMD_SetKIV = 19;
    static public final int AUG_CMD_OTA_QueryStatus = 20;
    static public final int AUG_CMD_OTA_WriteToSlice = 21;
    static public final int AUG_CMD_OTA_CreateAsset = 22;
    static public final int AUG_CMD_OTA_InfoForAsset = 23;
    static public final int AUG_CMD_OTA_DeleteAsset = 24;
    static public final int AUG_CMD_OTA_QuerySlice = 25;
    static public final int AUG_CMD_OTA_Error = 26;
    static public final int AUG_CMD_OTA_Program = 27;
    static public final int AUG_CMD_OTA_ResetAssetStore = 28;
    static public final int AUG_CMD_OTA_SetAndModifyCurrentSlice = 29;
    static public final int AUG_CMD_MotPolDiscovery = 32;
    static public final int AUG_CMD_NopAck = 33;
    static public final int AUG_CMD_Nop = 34;
    static public final int AUG_CMD_8051SerialOut = 35;

// security commands
    static public final int SEC_MOBILE_TO_LOCK_KEY_EXCHANGE = 1;
    /**
     * Security codes go in byte 0 because security packets carry no magic byte. Each handshake-key
     * request code is one below its response: 17 and 18, 19 and 20, 21 and 22, 23 and 24, and
     * likewise for the serial-number codes.
     */
    static public final int SEC_LOCK_TO_MOBILE_KEY_EXCHANGE = 2;
    static public final int SEC_INITIALIZATION_COMMAND = 3;
    static public final int SEC_INITIALIZATION_RESPONSE = 4;
    static public final int SEC_WRITE_HK_LOWER_BYTES = 17;
    static public final int SEC_WRITE_HK_UPPER_BYTES = 19;
    static public final int SEC_RESPONSE_HK_LOWER_BYTES = 18;
    static public final int SEC_RESPONSE_HK_UPPER_BYTES = 20;
    static public final int SEC_COMMIT_HK_BYTES = 21;
    static public final int SEC_COMMIT_HK_BLANK_BYTES = 23;
    static public final int SEC_RESPONSE_HK_COMMIT_BYTES = 22;
    static public final int SEC_RESPONSE_HK_BLANK_BYTES = 24;
    static public final int SEC_SET_SERIAL_NUM_LOW_BYTES = 87;
    static public final int SEC_RESPONSE_SET_SERIAL_NUM_LOW_BYTES = 88;
    static public final int SEC_SET_SERIAL_NUM_HIGH_BYTES = 89;
    static public final int SEC_RESPONSE_SET_SERIAL_NUM_HIGH_BYTES = 90;
    static public final int SEC_COMMIT_SERIAL_NUM_BYTES = 91;
    static public final int SEC_RESPONSE_COMMIT_SERIAL_NUM_BYTES = 92;

// lock states
    static public final int kAugLockState_Init = 0;
    /**
     * g_lockStateHash names every state here except PolDiscovery (6), so that value gives null
     * from getLockStatus and a bogus-state string from LockEventPacket0.
     */
    static public final int kAugLockState_Calibrating = 1;
    static public final int kAugLockState_Unlocking = 2;
    static public final int kAugLockState_Unlocked = 3;
    static public final int kAugLockState_Locking = 4;
    static public final int kAugLockState_Locked = 5;
    static public final int kAugLockState_PolDiscovery = 6;
    static public final int kAugLockState_UnknownStaticPosition = 7;

// stat codes
    static public final byte AUG_STAT_STM32_FIRMWARE = 0;
    /**
     * Status selectors for augLockCmdGetStatus, placed at byte 4; getLockStatus interprets only
     * AUG_STAT_LOCK_STATE.
     */
    static public final byte AUG_STAT_LOCK_STATE = 2;
    static public final byte AUG_STAT_CURRENT_ANGLE = 3;
    static public final byte AUG_STAT_BATTERY_LEVEL = 5;
    static public final byte AUG_STAT_LOCK_EVENTS_UNREAD = 9;
    static public final byte AUG_STAT_RTC = 10;
    static public final byte AUG_STAT_BAT_LEVEL = 40;
    static public final byte AUG_STAT_ARM_VERSION = 44;
    static public final byte AUG_STAT_GIT_HASH = 41;

// params
    static public final byte NUM_PARAMETERS = 79;

    /**
     * Parameter ids written to byte 4 by the get and set parameter builders. They are declared as
     * byte, so their autoboxed keys in g_paramDictionary are Byte, matching the cast in the static
     * initializer.
     */
    static public final byte AUG_PARAM_BACKOFF_TIME_MS = 0;
    static public final byte AUG_PARAM_ANIMATION_PERIOD_MS = 1;
    static public final byte AUG_PARAM_BATTERY_TYPE = 2;
    static public final byte AUG_PARAM_SERIAL_NUMBER_L = 3;
    static public final byte AUG_PARAM_SERIAL_NUMBER_H = 4;
    static public final byte AUG_PARAM_MANUF_INFO = 5;
    static public final byte AUG_PARAM_MANUF_DATE = 6;
    static public final byte AUG_PARAM_AUDIO_VOLUME = 7;
    static public final byte AUG_PARAM_LED_BRIGHTNESS = 8;
    static public final byte AUG_PARAM_CURRENT_KDT = 9;
    static public final byte AUG_PARAM_CURRENT_KI = 10;
    static public final byte AUG_PARAM_CURRENT_KP = 11;
    static public final byte AUG_PARAM_CURRENT_ILIMIT = 12;
    static public final byte AUG_PARAM_POS_KDT = 13;
    static public final byte AUG_PARAM_POS_KI = 14;
    static public final byte AUG_PARAM_POS_KP = 15;
    static public final byte AUG_PARAM_POS_ILIMT = 16;
    static public final byte AUG_PARAM_RSSI_THRESHOLD = 17;
    static public final byte AUG_PARAM_RSSI_FILTER = 18;
    static public final byte AUG_PARAM_ACC_THRESHOLD = 19;
    static public final byte AUG_PARAM_KNOCK_THRESHOLD = 20;
    static public final byte AUG_PARAM_KNOCK_FILTER = 21;
    static public final byte AUG_PARAM_STALL_CURRENT_LIMIT = 22;
    static public final byte AUG_PARAM_PWM_LIMIT = 23;
    static public final byte AUG_PARAM_STALL_POSITION_CW = 24;
    static public final byte AUG_PARAM_STALL_POSITION_CCW = 25;
    static public final byte AUG_PARAM_TARGET_POSITION_CW = 26;
    static public final byte AUG_PARAM_TARGET_POSITION_CCW = 27;
    static public final byte AUG_PARAM_BATTERY_SOC_THRESHOLD = 28;
    static public final byte AUG_PARAM_MIN_STALL_TIME_MS = 29;
    static public final byte AUG_PARAM_BACKOFF_ANGLE = 30;
    static public final byte AUG_PARAM_ANGLE_THRESHOLD = 31;
    static public final byte AUG_PARAM_ORIENTATION = 32;
    static public final byte AUG_PARAM_TEMPERATURE_WARNING = 33;
    static public final byte AUG_PARAM_TEMPERATURE_ALARM = 34;
    static public final byte AUG_PARAM_ABSOLUTE_CURRENT_LIMIT = 35;
    static public final byte AUG_PARAM_MIN_BATTERY_VOTAGE_MV = 36;
    static public final byte AUG_PARAM_LOCK_OP_TIMEOUT = 37;
    static public final byte AUG_PARAM_BACKOFF_CURRENT_MA = 38;
    static public final byte AUG_PARAM_CURRENT_MEASURE_INTERVAL_MS = 39;
    static public final byte AUG_PARAM_RELOCK_SEC = 40;
    static public final byte AUG_PARAM_UNLOCKED_TOL = 41;
    static public final byte AUG_PARAM_LOCKED_TOL = 42;
    static public final byte AUG_PARAM_MAX_STALL_CURRENT_ERROR = 43;
    static public final byte AUG_PARAM_AUTOCAL_MS = 44;
    static public final byte AUG_PARAM_MOTOR_POLARITY = 45;
    static public final byte AUG_PARAM_AUTOCAL_ATTEMPTS = 46;
    static public final byte AUG_PARAM_PWM_DZONE = 47;
    static public final byte AUG_PARAM_NUM_RETRIES = 48;
    static public final byte AUG_PARAM_RETRY_TIMER = 49;
    static public final byte AUG_PARAM_HLIMIT_ANGLE = 50;
    static public final byte AUG_PARAM_SIMULATED = 51;
    static public final byte AUG_PARAM_ANGLE_TAU = 52;
    static public final byte AUG_PARAM_ACC_VERBOSE = 53;
    static public final byte AUG_PARAM_MOTION_VERBOSE = 54;
    static public final byte AUG_PARAM_MIN_AWAKE_TIME_MS = 55;
    static public final byte AUG_PARAM_AUDIO_ENABLED = 56;
    static public final byte AUG_PARAM_BURNIN_TRG = 57;
    static public final byte AUG_PARAM_BURNIN_CYCLES = 58;
    static public final byte AUG_PARAM_BURNIN_DELAY = 59;
    static public final byte AUG_PARAM_BURNIN_CYCLES_DONE = 60;
    static public final byte AUG_PARAM_BURNIN_CYCLES_SUCCESS = 61;
    static public final byte AUG_PARAM_BURNIN_FAIL_TOL = 62;
    static public final byte AUG_PARAM_BURNIN_CAL_SUCCESS = 63;
    static public final byte AUG_PARAM_BURNIN_ATTEMPTS = 64;
    static public final byte AUG_PARAM_BURNIN_FAILED_ATTEMPTS = 65;
    static public final byte AUG_PARAM_BURNIN_TIMESTAMP = 66;
    static public final byte AUG_PARAM_BURNIN_NOSLEEP = 67;
    static public final byte AUG_PARAM_BURNIN_AUTO_RESTART = 68;
    static public final byte AUG_PARAM_BURNIN_INIT_DELAY = 69;
    static public final byte AUG_PARAM_BURNIN_IN_PROGRESS = 70;
    static public final byte AUG_PARAM_BURNIN_ERRORS = 71;
    static public final byte AUG_PARAM_BAT_CRITICAL_TH = 72;
    static public final byte AUG_PARAM_BAT_LOW_TH = 73;
    static public final byte AUG_PARAM_BAT_MEDIUM_TH = 74;
    static public final byte AUG_PARAM_BACKOFF_MIN_MS = 75;
    static public final byte AUG_PARAM_BACKOFF_NUM_SAMPLES = 76;

    /**
     * Not listed in g_paramDictionary, so getParamString returns null for 120 and
     * isParamCodeDefined is false for this name.
     */
    static public final byte AUG_PARAM_OTA_TI_UPDATE_COUNTER = 120;

    static public final int AUG_ORIENTATION_CCW_UNLOCK_CW_LOCK = 1;
    static public final int AUG_ORIENTATION_CW_UNLOCK_CCW_LOCK = 2;

// events
    static final public int kAUG_Event_Packet_Version = 1;

    /**
     * The kAUG_Event_Code_ values repeat the Op_ values 0 to 8. Only the Op_ names appear in
     * g_lockEventOpcode, so those are the strings that decoded events show.
     */
    static final public int kAUG_Event_Code_DoorStateChanged = 0;
    static final public int kAUG_Event_Code_DoorManualStateChange = 1;
    static final public int kAUG_Event_Code_KnockReceived = 2;
    static final public int kAUG_Event_Code_BluetoothReceived = 3;
    
    /**
     * Internal recoverable software event (software states)
     */
    static final public int kAUG_Event_Code_Anomaly = 4;

    /**
     * The lock has remained unlocked longer than the programmed
     * parameter time at which point it autolocks.
     */
    static final public int kAUG_Event_Code_AutoRelock = 5;
    static final public int kAUG_Event_Code_AutoRetry = 6;
    /**
     * A temperature alarm has been generated, resulting in the locks
     * ceased operation
     */
    static final public int kAUG_Event_Code_OverTemp = 7;

    /**
     * A burn-in process event
     */
    static final public int kAUG_Event_Code_BurnIn = 8;

    /**
     * These are the opCode values that LockEventPacket0 reads from byte 8 and names through
     * g_lockEventOpcodeHash.
     */
    static final public int Op_DoorStateChanged = 0x00;
    static final public int Op_DoorManualStateChange = 0x01;
    /**
     * we just received a knock.
     */
    static final public int Op_KnockReceived = 0x02;
    /**
     * a little earlier, we received a bluetooth command, unlock or lock.
     */
    static final public int Op_BluetoothReceived = 0x03;

    /**
     * Internal recoverable software event (software states)
     */
    static final public int Op_Anomaly = 0x04;

    /**
     * The lock has remained unlocked longer than the programmed
     * parameter time at which point it autolocks.
     */
    static final public int Op_AutoRelock = 0x05;
    static final public int Op_AutoRetry = 0x06;
    /**
     * A temperature alarm has been generated, resulting in the locks
     * ceased operation
     */
    static final public int Op_OverTemp = 0x07;

    static final public int Op_BurnIn = 0x08;

    /**
     * Names returned by whichCommand; each equals the name of its AUG_CMD_ constant.
     */
    static final public String LOCK_CMD_CALIBRATE = "AUG_CMD_CalibrateLock";
    static final public String LOCK_CMD_UNLOCK = "AUG_CMD_Unlock";
    static final public String LOCK_CMD_LOCK = "AUG_CMD_Lock";
    static final public String LOCK_CMD_GETSTATUS = "AUG_CMD_GetStatus";
    static final public String LOCK_CMD_SET_RTC = "AUG_CMD_SetRTC";
    static final public String LOCK_CMD_GET_LOCKEVENT = "AUG_CMD_GetLockEvent";
    static final public String LOCK_CMD_GET_PARAMETER = "AUG_CMD_GetParameter";
    static final public String LOCK_CMD_SET_PARAMETER = "AUG_CMD_SetParameter";

    static final public String LOCK_CMD_OTA_QUERY_STATUS = "AUG_CMD_OTA_QueryStatus";
    static final public String LOCK_CMD_OTA_CREATE_ASSET = "AUG_CMD_OTA_CreateAsset";
    static final public String LOCK_CMD_OTA_RESET_ASSET_STORE = "AUG_CMD_OTA_ResetAssetStore";
    static final public String LOCK_CMD_OTA_ERROR = "AUG_CMD_OTA_Error";

    /**
     * Returned by whichSecurityCommand; unlike the command names, these do not repeat a constant's
     * name.
     */
    static final public String LOCK_SEC_CMD_HK_UPPER_BYTES = "AUG_CMD_SetKeyUpperBytes";
    static final public String LOCK_SEC_CMD_HK_COMMIT_BYTES = "AUG_CMD_SetKeyCommitBytes";
    static final public String LOCK_SEC_CMD_HK_BLANK_BYTES = "AUG_CMD_SetKeyBlankBytes";
    
    static final public String LOCK_SEC_CMD_HK_LOWER_BYTES = "AUG_CMD_SetKeyLowerBytes";

    /**
     * Filled by the static initializer from the tables below and only read by the shown methods.
     * The parameter maps go both ways, so names and ids convert in either direction.
     */
    static Map<Integer, String> g_lockStateHash = new HashMap<Integer, String>();
    static Map<Integer, String> g_lockEventOpcodeHash = new HashMap<Integer, String>();
    static Map<Byte, String> g_lockParamOpcodeToStringHash = new HashMap<Byte, String>();
    static Map<String, Byte> g_lockParamStringToOpcodeHash = new HashMap<String, Byte>();

    /**
     * The names stored in g_lockStateHash and returned by getLockStatus.
     */
    static final public String LOCK_STATE_INIT = "kAugLockState_Init";
    static final public String LOCK_STATE_CALIBRATING = "kAugLockState_Calibrating";
    static final public String LOCK_STATE_UNLOCKING = "kAugLockState_Unlocking";
    static final public String LOCK_STATE_UNLOCKED = "kAugLockState_Unlocked";
    static final public String LOCK_STATE_LOCKING = "kAugLockState_Locking";
    static final public String LOCK_STATE_LOCKED = "kAugLockState_Locked";
    static final public String LOCK_STATE_UNKNOWN = "kAugLockState_UnknownStaticPosition";

    /**
     * Byte offsets used with absolute get and put. Parameter and status packets share index byte 4
     * and value offset 8, and security packets put their code at byte 0 where command packets put
     * the magic.
     */
    static public final int HEADER_MAGIC_BYTE = 0;
    static public final int HEADER_COMMAND_BYTE = 1;
    static public final int HEADER_INDEX_BYTE = 2;
    static public final int HEADER_PARAM_INDEX_BYTE = 4;
    static public final int HEADER_PARAM_VALUE_OFFSET = 8;
    static public final int HEADER_STATUS_INDEX_BYTE = 4;
    static public final int HEADER_STATUS_VALUE_OFFSET = 8;
    static public final int HEADER_SECURITY_COMMAND_BYTE = 0;
    static public final int NUM_RSSI_HISTORY = 5;

    /**
     * Code and name pairs, boxed as Integer because the constants are int. The static initializer
     * casts e[0] to Integer, so a row with another key type would fail class initialization with
     * ClassCastException.
     */
    static Object[][] g_lockStateHashItems = {
            {kAugLockState_Init, LOCK_STATE_INIT},
            {kAugLockState_Calibrating, LOCK_STATE_CALIBRATING},
            {kAugLockState_Unlocking, LOCK_STATE_UNLOCKING},
            {kAugLockState_Unlocked, LOCK_STATE_UNLOCKED},
            {kAugLockState_Locking, LOCK_STATE_LOCKING},
            {kAugLockState_Locked, LOCK_STATE_LOCKED},
            {kAugLockState_UnknownStaticPosition, LOCK_STATE_UNKNOWN},
    };
    /**
     * Names for event opcodes 0 to 8, read through the map by LockEventPacket0.toMap.
     */
    static Object[][] g_lockEventOpcode = {
            {Op_DoorStateChanged, "Op_DoorStateChanged"},
            {Op_DoorManualStateChange, "Op_DoorManualStateChange"},
            {Op_KnockReceived, "Op_KnockReceived"},
            {Op_BluetoothReceived, "Op_BluetoothReceived"},
            {Op_Anomaly, "Op_Anomaly"},
            {Op_AutoRelock, "Op_AutoRelock"},
            {Op_AutoRetry, "Op_AutoRetry"},
            {Op_OverTemp, "Op_OverTemp"},
            {Op_BurnIn, "Op_BurnIn"},
    };
    /**
     * Parameter ids 0 to 76 with their names, keyed as Byte. A missing row makes getParamString
     * return null and isParamCodeDefined return false for that id or name.
     */
    static Object[][] g_paramDictionary = {
            {AUG_PARAM_BACKOFF_TIME_MS, "AUG_PARAM_BACKOFF_TIME_MS"},
            {AUG_PARAM_ANIMATION_PERIOD_MS , "AUG_PARAM_ANIMATION_PERIOD_MS"},
            {AUG_PARAM_BATTERY_TYPE , "AUG_PARAM_BATTERY_TYPE" },
            {AUG_PARAM_SERIAL_NUMBER_L , "AUG_PARAM_SERIAL_NUMBER_L"},
            {AUG_PARAM_SERIAL_NUMBER_H , "AUG_PARAM_SERIAL_NUMBER_H"},
            {AUG_PARAM_MANUF_INFO , "AUG_PARAM_MANUF_INFO" },
            {AUG_PARAM_MANUF_DATE, "AUG_PARAM_MANUF_DATE"},
            {AUG_PARAM_AUDIO_VOLUME , "AUG_PARAM_AUDIO_VOLUME"},
            {AUG_PARAM_LED_BRIGHTNESS , "AUG_PARAM_LED_BRIGHTNESS"},
            {AUG_PARAM_CURRENT_KDT , "AUG_PARAM_CURRENT_KDT"},
            {AUG_PARAM_CURRENT_KI , "AUG_PARAM_CURRENT_KI"},
            {AUG_PARAM_CURRENT_KP , "AUG_PARAM_CURRENT_KP"},
            {AUG_PARAM_CURRENT_ILIMIT , "AUG_PARAM_CURRENT_ILIMIT"},
            {AUG_PARAM_POS_KDT , "AUG_PARAM_POS_KDT"},
            {AUG_PARAM_POS_KI , "AUG_PARAM_POS_KI"},
            {AUG_PARAM_POS_KP , "AUG_PARAM_POS_KP"},
            {AUG_PARAM_POS_ILIMT , "AUG_PARAM_POS_ILIMT"},
            {AUG_PARAM_RSSI_THRESHOLD , "AUG_PARAM_RSSI_THRESHOLD"},
            {AUG_PARAM_RSSI_FILTER , "AUG_PARAM_RSSI_FILTER"},
            {AUG_PARAM_ACC_THRESHOLD , "AUG_PARAM_ACC_THRESHOLD"},
            {AUG_PARAM_KNOCK_THRESHOLD , "AUG_PARAM_KNOCK_THRESHOLD"},
            {AUG_PARAM_KNOCK_FILTER , "AUG_PARAM_KNOCK_FILTER"},
            {AUG_PARAM_STALL_CURRENT_LIMIT , "AUG_PARAM_STALL_CURRENT_LIMIT" },
            {AUG_PARAM_PWM_LIMIT , "AUG_PARAM_PWM_LIMIT"},
            {AUG_PARAM_STALL_POSITION_CW , "AUG_PARAM_STALL_POSITION_CW"},
            {AUG_PARAM_STALL_POSITION_CCW , "AUG_PARAM_STALL_POSITION_CCW"},
            {AUG_PARAM_TARGET_POSITION_CW , "AUG_PARAM_TARGET_POSITION_CW"},
            {AUG_PARAM_TARGET_POSITION_CCW , "AUG_PARAM_TARGET_POSITION_CCW"},
            {AUG_PARAM_BATTERY_SOC_THRESHOLD , "AUG_PARAM_BATTERY_SOC_THRESHOLD"},
            {AUG_PARAM_MIN_STALL_TIME_MS , "AUG_PARAM_MIN_STALL_TIME_MS"},
            {AUG_PARAM_BACKOFF_ANGLE , "AUG_PARAM_BACKOFF_ANGLE"},
            {AUG_PARAM_ANGLE_THRESHOLD , "AUG_PARAM_ANGLE_THRESHOLD"},
            {AUG_PARAM_ORIENTATION , "AUG_PARAM_ORIENTATION"},
            {AUG_PARAM_TEMPERATURE_WARNING , "AUG_PARAM_TEMPERATURE_WARNING"},
            {AUG_PARAM_TEMPERATURE_ALARM , "AUG_PARAM_TEMPERATURE_ALARM"},
            {AUG_PARAM_ABSOLUTE_CURRENT_LIMIT , "AUG_PARAM_ABSOLUTE_CURRENT_LIMIT"},
            {AUG_PARAM_MIN_BATTERY_VOTAGE_MV , "AUG_PARAM_MIN_BATTERY_VOTAGE_MV"},
            {AUG_PARAM_LOCK_OP_TIMEOUT , "AUG_PARAM_LOCK_OP_TIMEOUT"},
            {AUG_PARAM_BACKOFF_CURRENT_MA , "AUG_PARAM_BACKOFF_CURRENT_MA"},
            {AUG_PARAM_CURRENT_MEASURE_INTERVAL_MS , "AUG_PARAM_CURRENT_MEASURE_INTERVAL_MS"},
            {AUG_PARAM_RELOCK_SEC , "AUG_PARAM_RELOCK_SEC"},
            {AUG_PARAM_UNLOCKED_TOL , "AUG_PARAM_UNLOCKED_TOL"},
            {AUG_PARAM_LOCKED_TOL , "AUG_PARAM_LOCKED_TOL"},
            {AUG_PARAM_MAX_STALL_CURRENT_ERROR , "AUG_PARAM_MAX_STALL_CURRENT_ERROR"},
            {AUG_PARAM_AUTOCAL_MS, "AUG_PARAM_AUTOCAL_MS"},
            {AUG_PARAM_MOTOR_POLARITY , "AUG_PARAM_MOTOR_POLARITY"},
            {AUG_PARAM_AUTOCAL_ATTEMPTS , "AUG_PARAM_AUTOCAL_ATTEMPTS" },
            {AUG_PARAM_PWM_DZONE , "AUG_PARAM_PWM_DZONE" },
            {AUG_PARAM_NUM_RETRIES , "AUG_PARAM_NUM_RETRIES"},
            {AUG_PARAM_RETRY_TIMER , "AUG_PARAM_RETRY_TIMER"},
            {AUG_PARAM_HLIMIT_ANGLE , "AUG_PARAM_HLIMIT_ANGLE"},
            {AUG_PARAM_SIMULATED , "AUG_PARAM_SIMULATED" },
            {AUG_PARAM_ANGLE_TAU , "AUG_PARAM_ANGLE_TAU"},
            {AUG_PARAM_ACC_VERBOSE , "AUG_PARAM_ACC_VERBOSE" },
            {AUG_PARAM_MOTION_VERBOSE , "AUG_PARAM_MOTION_VERBOSE"},
            {AUG_PARAM_MIN_AWAKE_TIME_MS , "AUG_PARAM_MIN_AWAKE_TIME_MS"},
            {AUG_PARAM_AUDIO_ENABLED , "AUG_PARAM_AUDIO_ENABLED" },
            {AUG_PARAM_BURNIN_TRG, "AUG_PARAM_BURNIN_TRG"},
            {AUG_PARAM_BURNIN_CYCLES, "AUG_PARAM_BURNIN_CYCLES"},
            {AUG_PARAM_BURNIN_DELAY, "AUG_PARAM_BURNIN_DELAY"},
            {AUG_PARAM_BURNIN_CYCLES_DONE, "AUG_PARAM_BURNIN_CYCLES_DONE"},
            {AUG_PARAM_BURNIN_CYCLES_SUCCESS, "AUG_PARAM_BURNIN_CYCLES_SUCCESS"},
            {AUG_PARAM_BURNIN_FAIL_TOL, "AUG_PARAM_BURNIN_FAIL_TOL"},
            {AUG_PARAM_BURNIN_CAL_SUCCESS, "AUG_PARAM_BURNIN_CAL_SUCCESS"},
            {AUG_PARAM_BURNIN_ATTEMPTS, "AUG_PARAM_BURNIN_ATTEMPTS"},
            {AUG_PARAM_BURNIN_FAILED_ATTEMPTS, "AUG_PARAM_BURNIN_FAILED_ATTEMPTS"},
            {AUG_PARAM_BURNIN_TIMESTAMP, "AUG_PARAM_BURNIN_TIMESTAMP"},
            {AUG_PARAM_BURNIN_NOSLEEP, "AUG_PARAM_BURNIN_NOSLEEP"},
            {AUG_PARAM_BURNIN_AUTO_RESTART, "AUG_PARAM_BURNIN_AUTO_RESTART"},
            {AUG_PARAM_BURNIN_INIT_DELAY, "AUG_PARAM_BURNIN_INIT_DELAY"},
            {AUG_PARAM_BURNIN_IN_PROGRESS, "AUG_PARAM_BURNIN_IN_PROGRESS"},
            {AUG_PARAM_BURNIN_ERRORS, "AUG_PARAM_BURNIN_ERRORS"},
            {AUG_PARAM_BAT_CRITICAL_TH, "AUG_PARAM_BAT_CRITICAL_TH"},
            {AUG_PARAM_BAT_LOW_TH, "AUG_PARAM_BAT_LOW_TH"},
            {AUG_PARAM_BAT_MEDIUM_TH, "AUG_PARAM_BAT_MEDIUM_TH"},
            {AUG_PARAM_BACKOFF_MIN_MS, "AUG_PARAM_BACKOFF_MIN_MS"},
            {AUG_PARAM_BACKOFF_NUM_SAMPLES, "AUG_PARAM_BACKOFF_NUM_SAMPLES"},
    };

    static {
        // Runs once at class load, before any static method can read the maps. A repeated code or
        // name would quietly keep only the last row.
        for (Object[] e : g_lockStateHashItems) {
            g_lockStateHash.put((Integer)e[0], (String)e[1]);
        }
        for (Object[] e : g_lockEventOpcode) {
            g_lockEventOpcodeHash.put((Integer)e[0], (String)e[1]);
        }
        // Both directions come from the same row, so getParamCode(getParamString(p)) returns p for
        // every listed p.
        for (Object[] e : g_paramDictionary) {
            g_lockParamOpcodeToStringHash.put((Byte)e[0], (String)e[1]);
            g_lockParamStringToOpcodeHash.put((String) e[1], (Byte) e[0]);
        }
    }

    /**
     * param is autoboxed to Byte to match the map's keys; an unlisted id returns null.
     */
    public static String getParamString(byte param) {
        return g_lockParamOpcodeToStringHash.get(param);
    }

    /**
     * Unboxing the lookup result throws NullPointerException for an unlisted name, so check
     * isParamCodeDefined first when the name comes from outside.
     */
    public static byte getParamCode(String param) {
        return g_lockParamStringToOpcodeHash.get(param);
    }

    public static boolean isParamCodeDefined(String param) {
        return g_lockParamStringToOpcodeHash.containsKey(param);
    }
    /**
     * Reads byte 0 by absolute index, so the position is left alone, and sign-extends it. A
     * command packet's 0xEE comes back as -18, so compare with COMMAND_MAGIC rather than with
     * 0xEE.
     */
    public static int getMagic(ByteBuffer b)
    {
        return b.get( HEADER_MAGIC_BYTE);
    }

    /**
     * Maps header byte 1 to a command name for the codes in the switch and returns null for any
     * other code; the absolute read leaves the position unchanged.
     */
    public static String whichCommand(ByteBuffer b) {
        String rc = null;
        // cmd is a signed byte, so codes 128 to 255 arrive negative and fall to the default case.
        final byte cmd = b.get( HEADER_COMMAND_BYTE);
        switch( cmd)
        {
            case AUG_CMD_OTA_CreateAsset :
                rc = LOCK_CMD_OTA_CREATE_ASSET;
                break;
            case AUG_CMD_OTA_QueryStatus:
                rc = LOCK_CMD_OTA_QUERY_STATUS;
                break;
            case AUG_CMD_OTA_ResetAssetStore:
                rc = LOCK_CMD_OTA_RESET_ASSET_STORE;
                break;
            case AUG_CMD_OTA_Error:
                rc = LOCK_CMD_OTA_ERROR;
                break;
            case SEC_RESPONSE_HK_LOWER_BYTES:
                rc = LOCK_SEC_CMD_HK_LOWER_BYTES;
                break;
            case AUG_CMD_Unlock:
                rc = LOCK_CMD_UNLOCK;
                break;
            case AUG_CMD_Lock:
                rc = LOCK_CMD_LOCK;
                break;
            case AUG_CMD_GetStatus:
                rc = LOCK_CMD_GETSTATUS;
                break;
            case AUG_CMD_SetRTC:
                rc = LOCK_CMD_SET_RTC;
                break;
            case AUG_CMD_GetLockEvent:
                rc = LOCK_CMD_GET_LOCKEVENT;
                break;
            case AUG_CMD_SetParameter:
                rc = LOCK_CMD_SET_PARAMETER;
                break;
            case AUG_CMD_GetParameter:
                rc = LOCK_CMD_GET_PARAMETER;
                break;
            default:
                break;

        }
        return rc;
    }

    /**
     * Reads the security code at byte 0 and names only the four handshake-key response codes. Any
     * other code, including the serial-number responses, yields null.
     */
    public static String whichSecurityCommand(ByteBuffer b) {
        String rc = null;
        final byte cmd = b.get(HEADER_SECURITY_COMMAND_BYTE);
        switch( cmd)
        {
        case SEC_RESPONSE_HK_LOWER_BYTES:
            rc = LOCK_SEC_CMD_HK_LOWER_BYTES;
            break;
        case SEC_RESPONSE_HK_UPPER_BYTES:
            rc = LOCK_SEC_CMD_HK_UPPER_BYTES;
            break;
        case SEC_RESPONSE_HK_COMMIT_BYTES:
            rc = LOCK_SEC_CMD_HK_COMMIT_BYTES;
            break;
        case SEC_RESPONSE_HK_BLANK_BYTES:
            rc = LOCK_SEC_CMD_HK_BLANK_BYTES;
            break;

        default:
            break;
        }

        return rc;

    }

    /**
     * Call decode before toMap, since toMap reports only the fields decode filled. toMap takes a
     * raw Map and adds entries to it without clearing it.
     */
    public interface ResponsePacket {
        public void decode(ByteBuffer b);
        public void toMap(Map result);
    }
    /**
     * Reads the four header bytes with relative gets, so the buffer's position must be at the
     * packet start. Each byte is sign-extended into a short; for example, magic 0xEE becomes -18.
     */
    static class augLockCommandHeader implements ResponsePacket {
        short magic;
        short command;
        short index;
        short checksum;

        @Override
         public void decode(ByteBuffer b) {
            magic = b.get();
            command = b.get();
            index = b.get();
            checksum = b.get();
        }
        @Override
        public void toMap(Map m)
        {
            // The shorts are autoboxed as Short, so readers of the map cast to Short, not Integer.
            m.put( "magic", magic);
            m.put( "command", command);
            m.put( "index", index);
            m.put( "checksum", checksum);
        }

    }

    // lock event response, sub-packet 0
    static class LockEventPacket0 extends augLockCommandHeader implements ResponsePacket {

        /**
         * Filled by getInt, so a stored timestamp at or above 2^31 becomes negative.
         */
        long timeStamp;
        short opCode;
        short currentLockState;
        /**
         * Holds bytes 10 to 14. In version-1 packets the same bytes carry packetVersion and
         * lastKeyIndex instead.
         */
        byte[] RSSI = new byte[5];
        short error;

        byte packetVersion;
        byte lastKeyIndex;

        @Override
        public void decode(ByteBuffer b) {
            super.decode(b);
            // Switches the caller's buffer to little-endian for the multi-byte fields, and the
            // change remains after decode returns. The header reads before it are single bytes, so
            // the earlier order does not matter to them.
            b.order(ByteOrder.LITTLE_ENDIAN);

            timeStamp = b.getInt();
            opCode = b.get();
            currentLockState = b.get();
            // Fills RSSI from the last slot down, so RSSI[4] holds byte 10 and RSSI[0] holds byte
            // 14, the last of the five.
            for (int i = RSSI.length; i-- > 0;) {
                RSSI[i] = b.get();
            }
            // Byte 15, which completes the 16-byte packet: header 0 to 3, timestamp 4 to 7, opcode
            // 8, state 9, RSSI 10 to 14.
            error = b.get();

            // If packetVersion is 1, then we have more data.
            packetVersion = RSSI[0];
            // packetVersion came from byte 14 and lastKeyIndex comes from byte 13. For example,
            // bytes 10 to 14 of 00 00 00 07 01 give version 1 and key index 7.
            if (packetVersion == 1) {
                // If packetVersion is 1, then RSSI[1] = lastKeyIndex and the
                // rest is padding
                lastKeyIndex = RSSI[1];
            }
        }

        @Override
        public void toMap(Map m)
        {
            super.toMap( m);
            m.put( "timeStamp", timeStamp);
            // opCode is cast to int because the map is keyed by Integer, and a Short key would
            // never be found. An unknown code is reported as a string instead of null.
            String strTemp = g_lockEventOpcodeHash.get((int)opCode);
            if (strTemp == null) {
                strTemp = "bogus opcode: 0x" + opCode;
            }
            m.put( "opCode", strTemp);

            strTemp = g_lockStateHash.get((int)currentLockState);
            if (strTemp == null) {
                strTemp = "bogus lock state: 0x" + currentLockState;
            }
            m.put( "currentLockState", strTemp);

            // if packet version is 1, reinterpret the buffer
            if (packetVersion == 1) {
                m.put( "packetVersion", packetVersion);
                m.put( "lastKeyIndex", lastKeyIndex);
            } else {
                // Other versions report all five entries as RSSI[0] to RSSI[4], in the reversed
                // order decode stored them, and omit packetVersion and lastKeyIndex. Readers must
                // therefore check which keys are present.
                for (int i = 0; i < RSSI.length; i++) {
                    m.put( "RSSI["+ i + "]", RSSI[i]);
                }
            }
        }
    }

    // lock event response, sub-packet 1
    static class LockEventPacket1 extends augLockCommandHeader implements ResponsePacket {
        /**
         * Fill offsets 4 to 15: two signed 16-bit angles, a 32-bit counter, and current samples 0
         * and 1, which sub-packets 2 and 3 continue.
         */
        short currentAngularPosition;
        short targetAngularPosition;
        long coulombCounter;
        int[] currentSamples = new int[2];

        @Override
        public void decode(ByteBuffer b) {
            super.decode(b);
            b.order(ByteOrder.LITTLE_ENDIAN);

            currentAngularPosition = b.getShort();
            targetAngularPosition = b.getShort();
            // getInt sign-extends into the long, so counter values at or above 2^31 come out
            // negative.
            coulombCounter = b.getInt();
            int i;
            for (i = 0; i < currentSamples.length; i++) {
                currentSamples[i] = b.getShort();
            }
        }
        @Override
        public void toMap(Map m) {
            super.toMap(m);
            m.put( "currentAngularPosition", currentAngularPosition);
            m.put( "targetAngularPosition", targetAngularPosition);
            // Shifting the raw counter left by 8 scales it by 256 before the unit is added; a raw
            // value of 3 is reported as "768 uC".
            m.put( "coulombCounter", (coulombCounter << 8) + " uC");

            int i;
            for (i = 0; i < currentSamples.length; i++) {
                // A raw 0xFFFF marks an unused slot. The mask is needed because getShort
                // sign-extends it to -1. A raw 0x0064 is shown as "100 mA".
                m.put( "currentSamples[" + i + "]", 0xffff == (currentSamples[i] & 0xffff)?"unused":currentSamples[i] + " mA");
            }

        }
    }


    // lock event response, sub-packet 2
    static class LockEventPacket2 extends augLockCommandHeader implements ResponsePacket {
        /**
         * Six samples at offsets 4 to 15, numbered 2 to 7 in the map so they follow sub-packet 1's
         * samples 0 and 1.
         */
        int[] currentSamples = new int[6];

        @Override
        public void decode(ByteBuffer b) {
            super.decode(b);
            b.order(ByteOrder.LITTLE_ENDIAN);

            int i;
            for (i = 0; i < currentSamples.length; i++) {
                currentSamples[i] = b.getShort();
            }
        }
        @Override
        public void toMap(Map m) {
            super.toMap(m);

            int i;
            for (i = 0; i < currentSamples.length; i++) {
                m.put( "currentSamples[" + (i+2) + "]", 0xffff == (currentSamples[i] & 0xffff)?"unused":currentSamples[i] + " mA");
            }

        }
    }


    // lock event response, sub-packet 3 (the last one)
    static class LockEventPacket3 extends augLockCommandHeader implements ResponsePacket {
        /**
         * Samples 8 and 9 sit at offsets 4 to 7, then the signed 16-bit battery level at 8 to 9
         * and the backoff current at 10 to 11.
         */
        int[] currentSamples = new int[2];
        int batteryLevel;
        int currentSampleBackoff;
        /**
         * Four single bytes at 12 to 15, read so decode consumes the whole packet; toMap does not
         * report them.
         */
        short[] padding = new short[4];

        @Override
        public void decode(ByteBuffer b) {
            super.decode(b);
            b.order(ByteOrder.LITTLE_ENDIAN);
            int i;
            for (i = 0; i < currentSamples.length; i++) {
                currentSamples[i] = b.getShort();
            }
            batteryLevel = b.getShort();
            currentSampleBackoff = b.getShort();
            for( i=0; i < padding.length; i++)
            {
                padding[i] = b.get();
            }
        }
        @Override
        public void toMap(Map m) {
            super.toMap(m);
            int i;
            for (i = 0; i < currentSamples.length; i++) {
                m.put( "currentSamples[" + (i+8) + "]", 0xffff == (currentSamples[i] & 0xffff)?"unused":currentSamples[i] + " mA");
            }
            // Both values are signed 16-bit reads, so raw values above 32767 print as negative
            // numbers with the unit.
            m.put( "batteryLevel", batteryLevel + " mV");
            m.put( "currentSampleBackoff", currentSampleBackoff + " mA");
        }
    }


    // OTA error response
    static class OTAError extends augLockCommandHeader implements ResponsePacket {
        /**
         * A single byte at offset 4; the remaining bytes of the packet are not read.
         */
        byte errorCode;

        @Override
        public void decode(ByteBuffer b) {
            super.decode(b);
            b.order(ByteOrder.LITTLE_ENDIAN);
            errorCode = b.get();
        }
        @Override
        public void toMap(Map m) {
            super.toMap( m);
            m.put( "errorCode", errorCode);
        }
    }
    // OTA query status response
    static class OTAQueryStatus extends augLockCommandHeader implements ResponsePacket {
        /**
         * bitmap covers offsets 4 to 11, and crc32 is the little-endian int at 12 to 15.
         */
        byte[] bitmap = new byte[8];
        int crc32;

        @Override
        public void decode(ByteBuffer b) {
            super.decode(b);
            b.order(ByteOrder.LITTLE_ENDIAN);
            b.get(bitmap, 0, bitmap.length);
            crc32 = b.getInt();
        }
        @Override
        public void toMap(Map m) {
            super.toMap( m);
            // The map holds this object's array itself, not a copy.
            m.put( "bitmap" , bitmap);
            m.put( "crc32" , crc32);
        }
    }

    /**
     * Picks a decoder from header byte 1 and, for lock events, from the index at byte 2, then
     * decodes from the current position. Other commands, or a lock-event index outside 0 to 3,
     * give an empty map and leave the buffer's position and order untouched.
     */
    public static Map decodePacket(ByteBuffer b) {
        byte command;
        int index;

        ResponsePacket r = null;
        // Absolute reads do not move the position, so the chosen decoder still starts at the
        // header; this requires the position to be 0.
        command = b.get(HEADER_COMMAND_BYTE);
        index = getIndex(b);

        switch (command) {

        case AUG_CMD_GetLockEvent:
            // A lock event arrives as sub-packets with indexes 0 to 3. Each one is decoded into
            // its own map, and isLastLockSubEvent reports when index 3 has arrived.
            switch (index) {
            case 0:
                r = new LockEventPacket0();
                break;
            case 1:
                r = new LockEventPacket1();
                break;
            case 2:
                r = new LockEventPacket2();
                break;
            case 3:
                r = new LockEventPacket3();
                break;
            }
            break;

        case AUG_CMD_OTA_Error:
            r = new OTAError();
            break;
        case AUG_CMD_OTA_QueryStatus:
            r = new OTAQueryStatus();
            break;
        }
        Map<String, Object> m = new HashMap<String, Object>();
        if( null != r)
        {
            r.decode(b);
            r.toMap(m);
        }
        return m;
    }

    /**
     * Absolute and signed: an index byte of 0x80 or above returns a negative number.
     */
    public static int getIndex( ByteBuffer b)
    {
        return b.get(HEADER_INDEX_BYTE);
    }

    /**
     * Like getStatusIndex below, this sets little-endian on the caller's buffer even though a
     * single-byte read does not depend on it. The result is sign-extended, so ids above 127 come
     * back negative.
     */
    public static int getParamIndex(ByteBuffer b) {
        b.order(ByteOrder.LITTLE_ENDIAN);
        return b.get( HEADER_PARAM_INDEX_BYTE);
    }

    public static int getStatusIndex(ByteBuffer b) {
        b.order(ByteOrder.LITTLE_ENDIAN);
        return b.get( HEADER_STATUS_INDEX_BYTE);
    }

    /**
     * A signed 32-bit read at offset 8, widened to long. Bytes FF FF FF FF give -1, whereas
     * getStatusValueAsPositive gives 4294967295.
     */
    public static long getStatusValue(ByteBuffer b) {
        b.order(ByteOrder.LITTLE_ENDIAN);
        return b.getInt( HEADER_STATUS_VALUE_OFFSET);
    }

    /**
     * Unlike the absolute getters, this reads from the current position: it skips offset bytes and
     * then consumes four. It reaches bytes 8 to 11 only when the position starts at 0, and it
     * advances the position by offset plus 4. The value is assembled by hand, so the buffer's
     * order setting has no effect.
     */
    public static long getUnsignedIntAsLong(ByteBuffer b, int offset) {
    	// the value is an unsigned little-endian int, so it is returned in a long
    	long l = 0;
    	for (int y=0;y<offset;y++) {
    		b.get(); // skip up to the offset
    	}
		byte[] byteData = new byte[4];
		b.get(byteData, 0, byteData.length);
        
        // Byte 3 is most significant, and the 0xff masks stop sign extension. With bytes 01 02 03
        // 04 the steps give 0x04, 0x0403, 0x040302, then 0x04030201.
        l = (byteData[3] & 0xff);
        l <<= 8;
        l += (byteData[2] & 0xff);
        l <<= 8;
        l += (byteData[1] & 0xff);
        l <<= 8;
        l += (byteData[0] & 0xff);
        
        return l;
    }
    /**
     * Call with the position at the packet start, because the underlying read is relative and
     * moves the position.
     */
    public static long getStatusValueAsPositive(ByteBuffer b) {
    	return getUnsignedIntAsLong(b, HEADER_STATUS_VALUE_OFFSET);
    }

    
    /**
     * The same signed read as getStatusValue, at the parameter value offset, which is also 8.
     */
    public static long getParamValue(ByteBuffer b) {
        b.order(ByteOrder.LITTLE_ENDIAN);

        long f = b.getInt(HEADER_PARAM_VALUE_OFFSET);

        return f;
    }

    /**
     * Returns a name only when the status index byte is AUG_STAT_LOCK_STATE and the value is a
     * listed state; any other stat or value gives null. The int cast keeps the low 32 bits for the
     * Integer-keyed lookup.
     */
    public static String getLockStatus(ByteBuffer b) {

        int k = getStatusIndex(b);
        long v = getStatusValue(b);
        String rc = null;

        switch (k) {
        case AUG_STAT_LOCK_STATE:
            rc = g_lockStateHash.get((int) v);
            break;
        }
        return rc;
    }

    /**
     * Reads 8 bytes at offset 8, so the buffer needs at least 16 bytes. Only the low 32 bits,
     * bytes 8 to 11, are compared with the constant, and a match returns "undefined".
     */
    public static String getLockArmFirmwareString(ByteBuffer b) {
        b.order(ByteOrder.LITTLE_ENDIAN);
        long version = b.getLong(HEADER_STATUS_VALUE_OFFSET);
        String an = "undefined";

        if ((version & 0xffffffffL) != 0xdeadbeefL) {
            // Otherwise prints byte 10, then 9, then 8, each unsigned. Bytes 05 02 01 at offsets
            // 8, 9, 10 give "1.2.5".
            an = String.format("%d.%d.%d", b.get(HEADER_STATUS_VALUE_OFFSET + 2) & 0x000000FF,
                    b.get(HEADER_STATUS_VALUE_OFFSET + 1) & 0x000000FF, b.get(HEADER_STATUS_VALUE_OFFSET) & 0x000000FF);
        }
        return an;
    }

    /**
     * True only for sub-packet index 3, the last of the four that decodePacket handles.
     */
    public static boolean isLastLockSubEvent(ByteBuffer b) {
        int k = AugustLockProtocol.getIndex(b);
        return (3 == k);

    }


    /**
     * Packet builders and the security checksum. They are instance methods: unlike the static
     * helpers above, calling them needs an AugustLockProtocol object. Each builder clears the 18
     * bytes of b and writes one packet with absolute puts, leaving b's position alone, and returns
     * an ApiStatus value.
     *
     * Command packets (normal channel) share the response layout: [0] magic, [1] command, [2]
     * index, [3] checksum (bytes 0..15 sum to 0 mod 256), [4] param/status index, [8..11] LE value.
     * Security packets (secure channel): [0] security command, [1] key slot (commit, delete),
     * [4..11] payload, [12..15] LE CRC32 of bytes 0..11, and for the handshake the key slot in the
     * clear byte [16], so the lock can pick its key before it decrypts.
     */
    static public final byte COMMAND_MAGIC = (byte) 0xEE;
    static public final int HEADER_CHECKSUM_BYTE = 3;
    static public final int SECURITY_CHECKSUM_OFFSET = 12;
    static public final int SECURITY_SLOT_BYTE = 16;
    /**
     * Code 25 follows the handshake-key codes; only augLockCmdSecurityTerminate uses it.
     */
    static public final int SEC_TERMINATE = 25;
    /**
     * Equals the OK status value 0; seal and security always return it.
     */
    static final byte OK = (byte) 0;

    /**
     * Zeroes bytes 0 to 17 with absolute puts, so the buffer must hold at least 18 bytes or
     * IndexOutOfBoundsException is thrown. It also sets little-endian order, which every later
     * putInt and putShort on b relies on.
     */
    static ByteBuffer clear(ByteBuffer b) {
        b.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 18; i++) {
            b.put(i, (byte) 0);
        }
        return b;
    }

    /**
     * The index goes to byte 4 and the value, as a little-endian int, to bytes 8 to 11. Byte 2
     * stays 0 unless the caller overwrites it afterwards. A command or index above 255 keeps only
     * its low 8 bits after the byte cast.
     */
    static ByteBuffer command(ByteBuffer b, int command, int index, int value) {
        clear(b).put(HEADER_MAGIC_BYTE, COMMAND_MAGIC).put(HEADER_COMMAND_BYTE, (byte) command);
        return b.put(HEADER_PARAM_INDEX_BYTE, (byte) index).putInt(HEADER_PARAM_VALUE_OFFSET, value);
    }

    /**
     * Must run after every other byte is written. It sums bytes 0 to 15 as signed values, skipping
     * the checksum slot so an old value there has no effect, and stores the negated sum so all
     * sixteen bytes add to 0 mod 256. For augLockCmdLock the sum is -18 + 11 = -7, byte 3 becomes
     * 7, and 0xEE + 0x0B + 0x07 = 0x100.
     */
    static byte seal(ByteBuffer b) {
        int sum = 0;
        for (int i = 0; i < 16; i++) {
            sum += (i == HEADER_CHECKSUM_BYTE) ? 0 : b.get(i);
        }
        b.put(HEADER_CHECKSUM_BYTE, (byte) -sum);
        return OK;
    }

    /**
     * Computes a CRC32 of bytes 0 to 11, read by absolute index; update(int) uses only the low 8
     * bits, so the sign extension of get does not matter. The result is cast to int, so a CRC at
     * or above 2^31 is negative, which matches how putInt and getInt store and read it.
     */
    static int securityChecksum(ByteBuffer b) {
        CRC32 crc = new CRC32();
        for (int i = 0; i < SECURITY_CHECKSUM_OFFSET; i++) {
            crc.update(b.get(i));
        }
        return (int) crc.getValue();
    }

    /**
     * Writes the code at byte 0, the slot at 1, a and c as little-endian ints at 4 and 8, and
     * clearSlot at 16. The CRC is computed last so it covers the finished bytes 0 to 11; byte 16
     * lies outside that range, and bytes 2, 3 and 17 stay zero from clear.
     */
    static byte security(ByteBuffer b, int command, int slot, int a, int c, int clearSlot) {
        clear(b).put(HEADER_SECURITY_COMMAND_BYTE, (byte) command).put(1, (byte) slot).putInt(4, a).putInt(8, c);
        b.put(SECURITY_SLOT_BYTE, (byte) clearSlot);
        b.putInt(SECURITY_CHECKSUM_OFFSET, securityChecksum(b));
        return OK;
    }

    /**
     * Declared native, so calling it needs a loaded native library that supplies it, or the JVM
     * throws UnsatisfiedLinkError; the same holds for each native builder below.
     */
    native public byte augLockGenerateSecurityChecksum(ByteBuffer out, ByteBuffer chip_id);

    /**
     * Returns 3 for a null buffer or one under 16 bytes. Otherwise it returns 0 when the
     * little-endian int at 12 to 15 equals the CRC32 of bytes 0 to 11, and 4 when it does not. It
     * changes the buffer's order as a side effect, the absolute reads leave the position alone,
     * and byte 16 is not checked.
     */
    public byte augLockValidateSecurityChecksum(ByteBuffer in) {
        if (in == null || in.capacity() < 16) {
            return (byte) ApiStatus.kAugLockAPIStatusMissingParameter.getValue();
        }
        in.order(ByteOrder.LITTLE_ENDIAN);
        boolean ok = in.getInt(SECURITY_CHECKSUM_OFFSET) == securityChecksum(in);
        return (byte) (ok ? ApiStatus.kAugLockAPIStatusOK : ApiStatus.kAugLockAPIStatusInvalidChecksum).getValue();
    }

    native public byte augLockCmdMotorMoveDegrees(ByteBuffer b, short angle, short accel1, short accel2);

    /**
     * status goes to byte 4, the same offset getStatusIndex reads in a response.
     */
    public byte augLockCmdGetStatus(ByteBuffer b, byte status) {
        return seal(command(b, AUG_CMD_GetStatus, status, 0));
    }

    /**
     * Only the magic, code 11 and checksum 7 are nonzero in the result.
     */
    public byte augLockCmdLock(ByteBuffer b) {
        return seal(command(b, AUG_CMD_Lock, 0, 0));
    }

    public byte augLockCmdUnlock(ByteBuffer b) {
        return seal(command(b, AUG_CMD_Unlock, 0, 0));
    }

    native public byte augLockCmdClearParameter(ByteBuffer b, byte param);

    public byte augLockCmdCalibrateLock(ByteBuffer b) {
        return seal(command(b, AUG_CMD_CalibrateLock, 0, 0));
    }

    public byte augLockOTAProgram(ByteBuffer b) {
        return seal(command(b, AUG_CMD_OTA_Program, 0, 0));
    }

    native public byte augLockCmdLED(ByteBuffer b, byte mode);

    native public byte augLockCmdClearNotifications(ByteBuffer b);

    native public byte augLockCmdReleaseLockEvent(ByteBuffer b, int no_events);

    native public byte augLockCmdAudioPlay(ByteBuffer b, byte audio_id);

    native public byte augLockCmdClearLog(ByteBuffer b);

    native public byte augLockCmdReleaseNotification(ByteBuffer b, int no_events);

    public byte augLockInitOTAQueryStatus(ByteBuffer b) {
        return seal(command(b, AUG_CMD_OTA_QueryStatus, 0, 0));
    }

    /** [4..5] asset id, [6..7] asset size, [8..11] asset version, [12..15] asset checksum. */
    public byte augLockInitOTACreateAsset(ByteBuffer b, short asset_id, short asset_size, int asset_version,
                                                 int asset_checksum) {
        // command has already set little-endian order and put asset_version at 8. The shorts and
        // the checksum then fill 4 to 7 and 12 to 15, overwriting byte 4's zero index, and seal
        // comes after so the checksum covers them.
        command(b, AUG_CMD_OTA_CreateAsset, 0, asset_version);
        b.putShort(4, asset_id).putShort(6, asset_size).putInt(12, asset_checksum);
        return seal(b);
    }

    /** [2] slice index, [4..11] the 8 bytes of install_file_name, [12..15] version. */
    public byte augLockInitOTASetAndModifyCurrent(ByteBuffer b, byte mcu_id, int version, ByteBuffer install_file_name) {
        // mcu_id overwrites byte 2 after command zeroed it. install_file_name is read by absolute
        // index 0 to 7, whatever its position, so it must hold at least 8 bytes.
        command(b, AUG_CMD_OTA_SetAndModifyCurrentSlice, 0, 0).put(HEADER_INDEX_BYTE, mcu_id);
        for (int i = 0; i < 8; i++) {
            b.put(4 + i, install_file_name.get(i));
        }
        b.putInt(12, version);
        return seal(b);
    }

    public byte augLockInitOTAResetAssetStore(ByteBuffer b, byte all) {
        return seal(command(b, AUG_CMD_OTA_ResetAssetStore, all, 0));
    }

    /** [2] sliver offset in the cluster (0..255, unsigned), [4..15] the 12 sliver bytes. */
    public byte augLockOTAWriteSlice(ByteBuffer b, byte index, ByteBuffer s) {
        // s is read by absolute index 0 to 11, so it must hold 12 bytes; its position and order
        // are untouched. Those bytes replace the zero index and value that command wrote at 4 to
        // 15.
        command(b, AUG_CMD_OTA_WriteToSlice, 0, 0).put(HEADER_INDEX_BYTE, index);
        for (int i = 0; i < 12; i++) {
            b.put(4 + i, s.get(i));
        }
        return seal(b);
    }

    /** The clock in epoch seconds at [8..11]. */
    public byte augLockCmdSetRTC(ByteBuffer b, long rtc_value) {
        // The cast keeps the low 32 bits of rtc_value, and putInt stores them unchanged. Values up
        // to 4294967295 keep their bit pattern, while 4294967296 becomes 0.
        return seal(command(b, AUG_CMD_SetRTC, 0, (int) rtc_value));
    }

    public byte augLockCmdGetParameter(ByteBuffer b, byte param) {
        return seal(command(b, AUG_CMD_GetParameter, param, 0));
    }

    /**
     * param goes to byte 4 and value to bytes 8 to 11, the layout that getParamIndex and
     * getParamValue read.
     */
    public byte augLockCmdSetParameter(ByteBuffer b, byte param, int value) {
        return seal(command(b, AUG_CMD_SetParameter, param, value));
    }

    native public byte augLockCmdGetNotification(ByteBuffer b);

    /**
     * Responses with this code are the ones decodePacket splits by index into four sub-packets.
     */
    public byte augLockCmdGetLockEvent(ByteBuffer b) {
        return seal(command(b, AUG_CMD_GetLockEvent, 0, 0));
    }

    /** Handshake 2: handshake keys 2 and 3 at [4..7] and [8..11], the key slot in the clear at [16]. */
    public byte augLockCmdSecurityInitializationCommandWithIndex(ByteBuffer b ,int index, int chip_id, byte set_reset) {
        // index and chip_id go to bytes 4 and 8, set_reset goes to the clear byte 16, and byte 1
        // stays 0.
        return security(b, SEC_INITIALIZATION_COMMAND, 0, index, chip_id, set_reset);
    }

    /** Handshake 1: mRand1 and mRand2 at [4..7] and [8..11], the key slot in the clear at [16]. */
    public byte augLockCmdSecuritySendMobileKeyWithIndex(ByteBuffer b , int index, int chip_id, byte reset) {
        // Same layout as the initialization command, with code 1 in byte 0 and reset in byte 16.
        return security(b, SEC_MOBILE_TO_LOCK_KEY_EXCHANGE, 0, index, chip_id, reset);
    }

    /**
     * The slot goes to byte 1 while the payload and byte 16 stay zero, so the CRC covers only the
     * code and the slot.
     */
    public byte augLockCmdSecurityDeleteHandshakeKey( ByteBuffer b, byte n_element) {
        return security(b, SEC_COMMIT_HK_BLANK_BYTES, n_element, 0, 0, 0);
    }

    /** The slot at [1] and the CRC32 of the 16 key bytes at [4..7], so the lock can check both halves. */
    public byte augLockCmdSecurityCommitHandshakeKey(ByteBuffer b, ByteBuffer challenge, byte seq_number) {
        // challenge is read by absolute index 0 to 15 and must hold 16 bytes. This CRC is taken
        // over the key, not the packet; it goes to 4 to 7, and 8 to 11 stay zero.
        CRC32 crc = new CRC32();
        for (int i = 0; i < 16; i++) {
            crc.update(challenge.get(i));
        }
        return security(b, SEC_COMMIT_HK_BYTES, seq_number, (int) crc.getValue(), 0, 0);
    }

    /** Key bytes 8..15 at [4..11]. */
    public byte augLockCmdSecurityWriteUpperHandshakeKeyBytes(ByteBuffer b, ByteBuffer challenge) {
        // Sets the challenge buffer to little-endian so the two ints are read in the same byte
        // order they are written. Packet bytes 4 to 11 are then a straight copy of key bytes 8 to
        // 15; the order change remains on the caller's buffer.
        challenge.order(ByteOrder.LITTLE_ENDIAN);
        return security(b, SEC_WRITE_HK_UPPER_BYTES, 0, challenge.getInt(8), challenge.getInt(12), 0);
    }

    /** Key bytes 0..7 at [4..11]. */
    public byte augLockCmdSecurityWriteLowerHandshakeKeyBytes(ByteBuffer b, ByteBuffer challenge) {
        // The same straight copy for key bytes 0 to 7. The commit packet's CRC covers both halves
        // together.
        challenge.order(ByteOrder.LITTLE_ENDIAN);
        return security(b, SEC_WRITE_HK_LOWER_BYTES, 0, challenge.getInt(0), challenge.getInt(4), 0);
    }

    /**
     * Only byte 0 (25) and the CRC at 12 to 15 are nonzero.
     */
    public byte augLockCmdSecurityTerminate(ByteBuffer b) {
        return security(b, SEC_TERMINATE, 0, 0, 0, 0);
    }
}
