/*
 * Represents one vehicle reading as a field ID, a time in milliseconds and a data-type code, and
 * defines the constant tables these values come from: negative group codes, positive field IDs and
 * four data-type codes. All three stored values are set once in the protected constructor and are
 * only read after that. The value accessors here hold no value of their own and return fixed
 * defaults (false, 0, 0L, 0.0 and Long.MIN_VALUE), so a meaningful value can come only from a type
 * that overrides them. getDataType tells a caller which of those accessors matches the reading.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

public class VehicleInfo
{
    /**
     * The group codes are all negative, from -1 to -6, so they can never equal a field ID, which
     * runs from 1 upward. A single int can therefore hold either a group or a field ID and still
     * be told apart by its sign.
     */
    public static final int GROUP_ALL     = -1;
    public static final int GROUP_GENERAL = -2;
    public static final int GROUP_CRM     = -3;
    public static final int GROUP_ECO     = -4;
    public static final int GROUP_FCD     = -5;
    public static final int GROUP_METER   = -6;

    /// Field ID
    public static final int ABS_EBD_ACT_STATUS = 1;
    /**
     * Each field ID is exactly one more than the one before it, from ABS_EBD_ACT_STATUS = 1 up to
     * YAW_GYRO_SENSOR_NOT_READY = 166. The valid IDs therefore form the unbroken range 1 to
     * INFO_ID_MAX, with no gaps and no duplicates.
     */
    public static final int ABS_WARNING_LAMP = 2;
    public static final int ACC_SYSTEM_FAILURE_LAMP = 3;
    public static final int ACCELERATOR_PEDAL_PRESSED_STATUS = 4;
    public static final int ACCESSORY_ILLUMINATION_CANCEL_STATUS = 5;
    public static final int ACCESSORY_ILLUMINATION_STATUS = 6;
    public static final int ADS_LAMP = 7;
    public static final int ALL_GUIDE_POINT_INFO_DEMAND = 8;
    public static final int ASSISTANT_SEAT_BELT_REMINDER = 9;
    public static final int ATF_CHANGE_REQUEST = 10;
    public static final int ATF_CHANGE_RESET = 11;
    public static final int ATMOSPHERE_PRESSURE = 12;
    public static final int AUTO_WIPER_STATUS = 13;
    public static final int AVAS_SYSTEM_FAILURE_LAMP = 14;
    public static final int CMBS_SYSTEM_FAILURE_LAMP = 15;
    public static final int COLLISION_MAX_DECELERATION_X_1 = 16;
    public static final int COLLISION_MAX_DECELERATION_X_2 = 17;
    public static final int COLLISION_MAX_DECELERATION_Y_1 = 18;
    public static final int COLLISION_MAX_DECELERATION_Y_2 = 19;
    public static final int CVT_SYSTEM_FAILURE_LAMP = 20;
    public static final int DIFFERENTIAL_OIL_TEMPERATURE = 21;
    public static final int DWS_WARNING_LAMP = 22;
    public static final int E4WD_LAMP = 23;
    public static final int E4WD_WARNING_LAMP = 24;
    public static final int EAT_SYSTEM_FAILURE_LAMP = 25;
    public static final int ECO_ACCELERATOR_ADVICE_NO = 26;
    public static final int ECO_ACCELERATOR_SCORE = 27;
    public static final int ECO_BRAKE_ADVICE_NO = 28;
    public static final int ECO_BRAKE_SCORE = 29;
    public static final int ECO_CLASS = 30;
    public static final int ECO_IDLING_ADVICE_NO = 31;
    public static final int ECO_IDLING_SCORE = 32;
    public static final int ECO_LIFETIME_TOTAL_SCORE = 33;
    public static final int ECO_MINUTELY_AVERAGE_SCORE = 34;
    public static final int ECO_MINUTELY_AVERAGE_SCORE_UPDATE = 35;
    public static final int ECO_TOTAL_SCORE = 36;
    public static final int ECON_SWITCH_STATUS = 37;
    public static final int ENGINE_ACGL_SWITCH_STATUS = 38;
    public static final int ENGINE_CHARGE_WARNING = 39;
    public static final int ENGINE_COOLANT_TEMPERATURE = 40;
    public static final int ENGINE_MULTI_INFO_LAMP_FOR_HIP = 41;
    public static final int ENGINE_OIL_LIFE = 42;
    public static final int ENGINE_OIL_PRESSURE_LAMP = 43;
    public static final int ENGINE_REVSPEED = 44;
    public static final int ENGINE_SCS_SWITCH_STATUS = 45;
    public static final int ENGINE_SYSTEM_FAILURE_LAMP = 46;
    public static final int EPS_LAMP = 47;
    public static final int ESB_BRAKE_WARNING_LAMP = 48;
    public static final int ESB_SYSTEM_FAILURE_LAMP = 49;
    public static final int FCW_SYSTEM_FAILURE_LAMP = 50;
    public static final int FUEL_AVERAGE_EFFICIENCY = 51;
    public static final int FUEL_AVERAGE_EFFICIENCY_UNIT = 52;
    public static final int FUEL_CURRENT_DRIVE_EFFICIENCY = 53;
    public static final int FUEL_CURRENT_DRIVE_EFFICIENCY_UNIT = 54;
    public static final int FUEL_INSTANT_EFFICIENCY = 55;
    public static final int FUEL_INSTANT_EFFICIENCY_MAX = 56;
    public static final int FUEL_INSTANT_EFFICIENCY_UNIT = 57;
    public static final int FUEL_LAST1_DRIVE_EFFICIENCY = 58;
    public static final int FUEL_LAST2_DRIVE_EFFICIENCY = 59;
    public static final int FUEL_LAST3_DRIVE_EFFICIENCY = 60;
    public static final int FUEL_LEVEL = 61;
    public static final int IDLING_STOP_INHIBIT_REASON = 62;
    public static final int IDLING_STOP_LAMP = 63;
    public static final int IDLING_STOP_STATUS = 64;
    public static final int IGNITION_POWER_METER_STATUS = 65;
    public static final int IGNITION_POWER_STATUS = 66;
    public static final int LDW_SYSTEM_FAILURE_LAMP = 67;
    public static final int LEFT_TURN_SIGNAL_STATUS = 68;
    public static final int MAINTENANCE_CONDITION_FOR_DISPLAY = 69;
    public static final int MAINTENANCE_DATA = 70;
    public static final int MAINTENANCE_DATE_UNIT = 71;
    public static final int MAINTENANCE_ENGINE_OIL_LIFE = 72;
    public static final int MAINTENANCE_TYPE = 73;
    public static final int MAINTENANCE_UNIT = 74;
    public static final int METER_ODO_DATA = 75;
    public static final int MID_INFO = 76;
    public static final int OUTSIDE_TEMPERATURE = 77;
    public static final int PARKING_BRAKE_LAMP = 78;
    public static final int PARKING_BRAKE_REMINDER = 79;
    public static final int PARKING_BRAKE_STATUS = 80;
    public static final int PASSENGER_SEAT_OCCUPIED_STATUS = 81;
    public static final int REPLY_CURRENT_PLACE_INFO = 82;
    public static final int REPLY_GUIDE_POINT_BUFFER_NUM = 83;
    public static final int REPLY_GUIDE_POINT_INFO = 84;
    public static final int RIGHT_TURN_SIGNAL_STATUS = 85;
    public static final int SEAT_BELT_DRIVER_REMINDER = 86;
    public static final int SEAT_BELT_DRIVER_STATUS = 87;
    public static final int SEAT_BELT_PASSENGER1_REMINDER = 88;
    public static final int SEAT_BELT_PASSENGER1_STATUS = 89;
    public static final int SEAT_BELT_PASSENGER2_REMINDER = 90;
    public static final int SEAT_BELT_REAR_CENTER_REMINDER = 91;
    public static final int SEAT_BELT_REAR_LEFT_REMINDER = 92;
    public static final int SEAT_BELT_REAR_RIGHT_REMINDER = 93;
    public static final int SEAT_BELT_REMINDER = 94;
    public static final int SHIFT_POS_DRIVE = 95;
    public static final int SHIFT_POS_DRIVE1 = 96;
    public static final int SHIFT_POS_DRIVE2 = 97;
    public static final int SHIFT_POS_DRIVE3 = 98;
    public static final int SHIFT_POS_NEUTRAL = 99;
    public static final int SHIFT_POS_PARKING = 100;
    public static final int SHIFT_POS_REVERSE = 101;
    public static final int SRS_AIRBUG_DEPLOY = 102;
    public static final int SRS_FRONT_COLLISION_DETECT_SENSOR_STATUS = 103;
    public static final int SRS_INDICATOR = 104;
    public static final int SRS_REAR_COLLISION_DETECT_SENSOR_STATUS = 105;
    public static final int SRS_ROLLOVER_COLLISION_DETECT_SENSOR_STATUS = 106;
    public static final int SRS_SIDE_AIRBAG_LAMP = 107;
    public static final int SRS_SIDE_COLLISION_DETECT_SENSOR_STATUS = 108;
    public static final int SRS_SYSTEM_FAILURE_LAMP = 109;
    public static final int SS30_ACT_INDICATOR = 110;
    public static final int SS30_BRAKE_SYSTEM_FAILURE_LAMP = 111;
    public static final int SS30_LAMP = 112;
    public static final int STEERING_ANGLE = 113;
    public static final int SUBMAINTENANCE_0 = 114;
    public static final int SUBMAINTENANCE_1 = 115;
    public static final int SUBMAINTENANCE_2 = 116;
    public static final int SUBMAINTENANCE_3 = 117;
    public static final int SUBMAINTENANCE_4 = 118;
    public static final int SUBMAINTENANCE_5 = 119;
    public static final int SUBMAINTENANCE_6 = 120;
    public static final int SUBMAINTENANCE_7 = 121;
    public static final int SUBMAINTENANCE_8 = 122;
    public static final int SUBMAINTENANCE_9 = 123;
    public static final int SUBMAINTENANCE_A = 124;
    public static final int SUBMAINTENANCE_B = 125;
    public static final int TIRE_PRESSURE_FL = 126;
    public static final int TIRE_PRESSURE_FR = 127;
    public static final int TIRE_PRESSURE_RL = 128;
    public static final int TIRE_PRESSURE_RR = 129;
    public static final int TIRE_PUNCTURE_WARNING_LAMP = 130;
    public static final int TM_SYSTEM_FAILURE_LAMP = 131;
    public static final int TOTAL_IG_CYCLE = 132;
    public static final int TOTAL_USED_FUEL = 133;
    public static final int TPMS_FL_WARNING = 134;
    public static final int TPMS_FR_WARNING = 135;
    public static final int TPMS_RL_WARNING = 136;
    public static final int TPMS_RR_WARNING = 137;
    public static final int TPMS_SERIOUS_LOW_WARNING = 138;
    public static final int TPMS_SYSTEM_FAILURE_LAMP = 139;
    public static final int TRANSMISSION_TYPE = 140;
    public static final int TRIP_A_OVERFLOW_NUM = 141;
    public static final int TRIP_A_VALUE = 142;
    public static final int TRIP_A_VALUE_UNIT = 143;
    public static final int TRIP_COMPUTER_RANGE = 144;
    public static final int TRIP_COMPUTER_RANGE_UNIT = 145;
    public static final int VEHICLE_GYRO_LAT = 146;
    public static final int VEHICLE_GYRO_LAT_ERROR = 147;
    public static final int VEHICLE_GYRO_LAT_TEMP_ERROR = 148;
    public static final int VEHICLE_GYRO_LON = 149;
    public static final int VEHICLE_GYRO_LON_ERROR = 150;
    public static final int VEHICLE_GYRO_LON_TEMP_ERROR = 151;
    public static final int VEHICLE_SPEED = 152;
    public static final int VEHICLE_STATUS_BACK = 153;
    public static final int VEHICLE_YAW_RATE = 154;
    public static final int VEHICLE_YAW_RATE_ERROR = 155;
    public static final int VEHICLE_YAW_RATE_TEMP_ERROR = 156;
    public static final int VSA_ACC_BRAKE_ACT_STATUS = 157;
    public static final int VSA_BA_ACT_STATUS = 158;
    public static final int VSA_BRAKE_WARNING_LAMP = 159;
    public static final int VSA_CAS_ACT_STATUS = 160;
    public static final int VSA_TCS_ACT_STATUS = 161;
    public static final int VSA_WARNING_LAMP = 162;
    public static final int WIPER_STATUS = 163;
    public static final int YAW_GYRO_SENSOR_COMPUTER_ERROR = 164;
    public static final int YAW_GYRO_SENSOR_IG_STATUS = 165;
    public static final int YAW_GYRO_SENSOR_NOT_READY = 166;
    /**
     * Holds the highest field ID itself rather than one past it, so it is an inclusive upper
     * bound: 166 is a valid ID. A new ID numbered 167 or higher lies outside this bound unless
     * this value is raised as well.
     */
    public static final int INFO_ID_MAX  = 166;
    
    /// Data type
    public static final int DATA_TYPE_BOOLEAN = 1;
    /**
     * The data-type codes run from 1 to 4 with no code 0. A zero-initialised int therefore never
     * matches any of these constants.
     */
    public static final int DATA_TYPE_INT = 2;
    public static final int DATA_TYPE_LONG = 3;
    public static final int DATA_TYPE_DOUBLE = 4;
    
    /**
     * Holds the field ID passed to the constructor. Nothing in this class checks it against the
     * range 1 to INFO_ID_MAX or against the group codes, so any int can be stored.
     */
    private final int id;
    private final int dataType;
    /**
     * Holds the acquisition time in milliseconds, as described on getTime. It is stored exactly as
     * given, with no conversion and no time-zone handling.
     */
    private final long time;
    
    /**
     * The parameters come in the order id, time, dataType, which differs from the order of the
     * field declarations above. A caller who swaps time and dataType can still compile whenever
     * the time fits in an int, so the argument order needs care. Being protected, this constructor
     * can be called only from this package or from a subclass.
     */
    protected VehicleInfo(int id, long time, int dataType)
    {
        this.id = id;
        this.time = time;
        this.dataType = dataType;
    }
    
    /** 車両情報のフィールドIDを取得する。
     * @return 車両情報のフィールドID
     */
    public int getId()
    {
        return id;
    }
    
    /** 情報値を取得/評価する。
     * @return 情報値
     */
    public boolean booleanValue() { return false; }
    
    /** 情報値を取得/評価する。 */
    public int intValue() { return 0; }
    
    /** 情報値を取得/評価する。 */
    public long longValue() { return 0L; }
    
    /** 情報値を取得/評価する。 */
    public double doubleValue() { return 0.0; }

    /**
     * In this class the raw bits are Long.MIN_VALUE rather than zero, unlike the value accessors
     * above, which return false, 0, 0L and 0.0. A caller can therefore distinguish the default raw
     * value from a genuine zero here, but not for the other accessors.
     */
    public long getRawBits() { return Long.MIN_VALUE; }

    /** 取得日時値を取得する。
     * @return 日時(ミリ秒)
     */
    public long getTime()
    {
        // Returns the constructor's time argument unchanged, in milliseconds.
        return time;
    }
    
    /** 情報データ型を取得する (see @link{DATA_TYPE_BOOLEAN} etc.) 。
     * @return 情報データ型
     */
    public int getDataType()
    {
        // The constructor does not check this code against DATA_TYPE_BOOLEAN through
        // DATA_TYPE_DOUBLE, so any int passed in, including an unknown one, is returned here as it
        // was given.
        return dataType;
    }
}
