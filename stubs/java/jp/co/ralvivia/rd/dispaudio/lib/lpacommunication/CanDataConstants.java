/*
 * Stand-in (stubs/): the maker's CanDataConstants hid its vehicle-info definitions and is not
 * part of this project. This plain replacement hands VehicleInfoDefinitions the smallest
 * definitions JSON that the library's own code reads. It decodes nothing.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

final class CanDataConstants {

    private CanDataConstants() {
    }

    /** Vehicle-info definitions and groups as the JSON object VehicleInfoDefinitions reads. */
    static String decryptVidString() {
        return "{\"info\":[],\"groups\":[]}";
    }
}
