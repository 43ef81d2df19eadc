/*
 * Stand-in (stubs/): the maker's CanDataConstants hid its vehicle-info definitions and is not
 * part of this project. This plain replacement hands VehicleInfoDefinitions the smallest
 * definitions JSON that the library's own code reads. It decodes nothing.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

final class CanDataConstants {

    private CanDataConstants() {
    }

    /**
     * Vehicle-info definitions (VehicleInfoDefinition.parse's format), each on a CAN layout of
     * SecureKeyStore: the driving status signals that VehicleInfoProvider reads.
     */
    private static final String[] INFO = {
        // VehicleInfo.PARKING_BRAKE_STATUS
        "{\"id\":80,\"sourceType\":\"SIGNAL\",\"dataType\":\"BOOLEAN\",\"source\":{\"messageId\":318263632,\"signalName\":\"C_PBRAKE\"}}",
        // VehicleInfo.VEHICLE_SPEED
        "{\"id\":152,\"sourceType\":\"SIGNAL\",\"dataType\":\"INT32\",\"source\":{\"messageId\":318263376,\"signalName\":\"C_VSP\"}}",
    };

    /** Vehicle-info groups (VehicleInfoGroup's format). */
    private static final String[] GROUPS = {
        // VehicleInfo.GROUP_ALL
        "{\"id\":-1,\"infoIds\":[80,152]}",
    };

    /** Vehicle-info definitions and groups as the JSON object VehicleInfoDefinitions reads. */
    static String decryptVidString() {
        return "{\"info\":[" + String.join(",", INFO) + "],\"groups\":[" + String.join(",", GROUPS) + "]}";
    }
}
