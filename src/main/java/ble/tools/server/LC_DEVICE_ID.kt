/*
 * Gives names to the numeric device-type codes that devices report. The codes fall into ranges:
 * 0x1x for sensors, 0x2x for switches, 0x3x for modems and Android, 0x6x for meters and 0xAx for
 * nodes.
 */
package ble.tools.server

enum class LC_DEVICE_ID(var value: Int) {
    ID_UNKNOWN_CONTROL          (0x00 ),
    DM_MODEM_GENERIC            (0x31 ),
    DM_MODEM_GSM                (0x32 ),
    DM_MODEM_GENERIC_X2         (0x33 ),
    DM_ANDROID                  (0x34 ),

    DM_NODE_GENERIC             (0xA1 ),
    DM_NODE_2PWM                (0xA2 ),
    DM_NODE_DALI                (0xA3 ),
    DM_NODE_GENERIC_X2          (0xA4 ),
    DM_NODE_DALI_X2             (0xA5 ),
    DM_NODE_RGB                 (0xA6 ),
    DM_NODE_RGBW                (0xA7 ),
    DM_NODE_RGBWCT              (0xA8 ),

    DM_SENSOR_GENERIC           (0x11 ),
    DM_SENSOR_MOTION            (0x12 ),
    DM_SENSOR_LIGHT             (0x13 ),
    DM_SENSOR_TEMP              (0x14 ),
    DM_SENSOR_AIR               (0x15 ),

    DM_METER_GENERIC            (0x61 ),
    DM_METER_M206               (0x62 ),

    DM_SWITCH_GENERIC           (0x21 ),
    DM_SWITCH_WALL              (0x22 ),
    DM_SWITCH_REMOTE            (0x23 );
        companion object {
            /**
             * Built once from all constants. No two constants share a value, so no entry is lost.
             */
            private val map = LC_DEVICE_ID.values().associateBy(LC_DEVICE_ID::value)
            /**
             * Turns a reported code into its constant: for example, 0xA3 gives DM_NODE_DALI and
             * 0x99 gives ID_UNKNOWN_CONTROL.
             */
            fun fromInt(type: Int) = map[type] ?: ID_UNKNOWN_CONTROL
        }
}
