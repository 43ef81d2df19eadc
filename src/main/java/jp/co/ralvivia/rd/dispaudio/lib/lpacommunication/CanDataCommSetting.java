package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * CAN data communications settings.
 */
class CanDataCommSetting {

    /**
     * Settings type.
     */
    public final int type;

    /**
     * Value.
     */
    public final int value;

    /**
     * CAN ID array, or null if value refers to a flag.
     */
    public final int[] canIds;

    /**
     * CAN type array, or null if value refers to a flag.
     */
    public final int[] typeCodes;

    /**
     * Size array in bytes, or null if value refers to a flag.
     */
    public final int[] sizes;

    /**
     * Value array, or null if value refers to a flag.
     */
    public final Long[] values;

    /**
     * Constructs a flag settings.
     *
     * @param type  setting type
     * @param value flag
     */
    public CanDataCommSetting(int type, int value) {
        this.type = type;
        this.value = value;
        this.canIds = null;
        this.typeCodes = null;
        this.sizes = null;
        this.values = null;
    }

    /**
     * Constructs an array settings.
     *
     * @param type      setting type
     * @param canIds    CAN ID array
     * @param typeCodes CAN type array
     * @param sizes     size array in bytes
     * @param values    value array
     */
    public CanDataCommSetting(int type, int[] canIds, int[] typeCodes, int[] sizes, Long[] values) {
        if (canIds.length != typeCodes.length || canIds.length != sizes.length || canIds.length != values.length) {
            throw new IllegalArgumentException("array lengths are not matched");
        }
        if (canIds.length > 70) {
            throw new IllegalArgumentException("array length is too long");
        }
        this.type = type;
        this.value = 0;
        this.canIds = canIds;
        this.typeCodes = typeCodes;
        this.sizes = sizes;
        this.values = values;
    }

    /**
     * Write this settings to output stream.
     *
     * @param output output stream
     * @throws IOException thrown in I/O error
     */
    public void writeTo(DataOutputStream output) throws IOException {

        // Type.
        output.writeByte(type);

        // If array settings, write array elements.
        if (canIds != null) {

            // Array length.
            output.writeByte(canIds.length);

            // Each entry.
            for (int i = 0; i < canIds.length; i++) {

                // CAN identifier.
                output.writeInt(canIds[i]);

                // Type and size.
                output.writeByte(typeCodes[i]);
                output.writeByte(sizes[i]);

                // Value or wildcard.
                if (values[i] != null) {
                    ByteUtils.writeSized(output, values[i], sizes[i]);
                } else {
                    int remaining;
                    for (remaining = sizes[i]; remaining >= 8; remaining -= 8) {
                        output.writeLong(0xFFFFFFFFFFFFFFFFL);
                    }
                    if (remaining > 0) {
                        ByteUtils.writeSized(output, 0xFFFFFFFFFFFFFFFFL, remaining);
                    }
                }
            }
        } else {
            output.writeByte(0);

            // Write flag.
            output.writeByte(value >> 16);
            output.writeShort(value);
        }
    }

    /**
     * @return encoded length of this settings, in bytes
     */
    public int encodedLength() {
        if (canIds == null) {
            return 1 + 4;
        } else {
            // Type and count bytes, then each entry's ID, type, size and value.
            int size = 2;
            for (int i : sizes) {
                size += i + 6;
            }
            return size;
        }
    }

    /**
     * Converts a {@link jp.co.ralvivia.rd.dispaudio.lib.lpacommunication.LpaCommunicator.Settings} object into CAN data communications
     * settings.
     *
     * @param settings LPA communicator settings
     * @return map of CAN data communications settings
     */
    public static Map<Short, CanDataCommSetting[]> fromSettings(LpaCommunicator.Settings settings) {
        Map<Short, CanDataCommSetting[]> result = new HashMap<Short, CanDataCommSetting[]>();

        // Flag 0x04 yields only an empty settings list under key 3.
        if ((settings.features & LpaCommunicator.Settings.HELPNET_COMMUNICATION) != 0) {
            result.put((short) 3, new CanDataCommSetting[0]);
            return result;
        }

        // Process settings.
        List<CanDataCommSetting> resultBuilder = new ArrayList<CanDataCommSetting>();

        // Build CAN data settings.
        CanDataCommSetting setting = buildCanSettings(settings);
        if (setting != null) {
            resultBuilder.add(setting);
        }

        // Flag 0x01: add settings for types 1 to 3.
        if ((settings.features & LpaCommunicator.Settings.CRM_COMMUNICATION) != 0) {

            resultBuilder.add(new CanDataCommSetting(1, 0));
            setting = buildEntry(1, settings.additionalCanData.get(1));
            if (setting != null) {
                resultBuilder.add(setting);
            }

            resultBuilder.add(new CanDataCommSetting(2, 0));
            setting = buildEntry(2, settings.additionalCanData.get(2));
            if (setting != null) {
                resultBuilder.add(setting);
            }

            resultBuilder.add(new CanDataCommSetting(3, 0));
            setting = buildEntry(3, settings.additionalCanData.get(3));
            if (setting != null) {
                resultBuilder.add(setting);
            }

        }
        if (!resultBuilder.isEmpty()) {
            result.put((short) 1, resultBuilder.toArray(new CanDataCommSetting[resultBuilder.size()]));
            resultBuilder.clear();
        }

        // Flag 0x02: add settings for types 4 and 5.
        if ((settings.features & LpaCommunicator.Settings.METER_COMMUNICATION) != 0) {
            resultBuilder.add(new CanDataCommSetting(4, 0));
            resultBuilder.add(new CanDataCommSetting(5, 0));
            resultBuilder.add(new CanDataCommSetting(4, 0));
        }
        if (!resultBuilder.isEmpty()) {
            result.put((short) 2, resultBuilder.toArray(new CanDataCommSetting[resultBuilder.size()]));
            resultBuilder.clear();
        }

        return result;
    }

    /**
     * Builds CAN data settings for CAN data device.
     *
     * @param settings LPA communicator settings
     * @return CAN data settings for CAN data device, or <code>null</code> if unable to build
     */
    private static CanDataCommSetting buildCanSettings(LpaCommunicator.Settings settings) {

        // Get requested CAN list for type 0.
        final Set<CanDataIdentifier> requestedCanList = settings.additionalCanData.get(0);
        final boolean isCanListNotSpecified = requestedCanList == null || requestedCanList.isEmpty();

        // If nothing specified, build a flag setting only.
        if (settings.vehicleInfoIds.isEmpty() && isCanListNotSpecified) {

            int canADeviceType = (settings.features & LpaCommunicator.Settings.CRM_COMMUNICATION) != 0 ? 2 : 0;

            return canADeviceType != 0 ? new CanDataCommSetting(0, canADeviceType) : null;
        }

        // Build list of CAN identifiers requested by the client.
        final Set<CanDataIdentifier> canList = isCanListNotSpecified ? new HashSet<CanDataIdentifier>()
                : new HashSet<CanDataIdentifier>(requestedCanList);

        // Add CAN identifiers requested by the client.
        if (!settings.vehicleInfoIds.isEmpty()) {

            // Load vehicle info definitions.
            final VehicleInfoDefinitions vehicleInfoDefinitions = VehicleInfoDefinitions.getInstance();
            if (vehicleInfoDefinitions == null) {
                return null;
            }

            // Add CAN identifiers.
            for (int id : settings.vehicleInfoIds) {

                // Find vehicle info definition.
                final VehicleInfoDefinition definition = vehicleInfoDefinitions.getInfoDefinition(id);
                if (definition == null) {
                    Log.d("CanDataCommSettings", "LPA communicator ignores unknown vehicle info ID: " + id);
                    continue;
                }

                // Add required CAN identifiers into the list.
                definition.addRequiredIdentifiers(canList);
            }
        }

        // Add identifiers unconditionally.
        canList.add(new CanDataIdentifier(0x99F00006));
        canList.add(new CanDataIdentifier(0x99F00007));

        // Flag 0x08 adds these identifiers.
        if ((settings.features & LpaCommunicator.Settings.VEHICLE_LOCATION) != 0) {
            canList.add(new CanDataIdentifier(0x99F00003));
            canList.add(new CanDataIdentifier(0x99F00004));
        }

        // Flag 0x10 adds these signals.
        if ((settings.features & LpaCommunicator.Settings.DRIVING_STATUS) != 0) {
            canList.add(new CanDataIdentifier(0x12F85050, "C_VSP"));
            canList.add(new CanDataIdentifier(0x12F85150, "C_PBRAKE"));
        }

        // Build CAN data settings.
        return buildEntry(0, canList);
    }

    /**
     * Builds a CAN data communications settings entry.
     *
     * @param type   device type
     * @param canIds required CAN identifiers
     * @return entry, or <code>null</code> if unable to build entry
     */
    private static CanDataCommSetting buildEntry(int type, Set<CanDataIdentifier> canIds) {
        if (canIds == null || canIds.isEmpty()) {
            return null;
        }

        // Load layout definition.
        final CanDataLayouts layouts = CanDataLayouts.getInstance();
        if (layouts == null) {
            return null;
        }

        // Generate list of required CAN IDs, and the corresponding requested signal bits.
        Map<Integer, Long> canValuesMap = new HashMap<Integer, Long>();
        for (CanDataIdentifier id : canIds) {

            // Query entry. If entry exists with null value, it means all-requested value.
            Long value = canValuesMap.get(id.messageId);
            if (value != null || !canValuesMap.containsKey(id.messageId)) {

                // Signal name not specified means all-requested signal.
                if (id.signalName == null) {
                    canValuesMap.put(id.messageId, null);
                    continue;
                }

                // Find signal definitions.
                SignalDefinition signal = layouts.findSignal(id);
                if (signal == null) {
                    continue;
                }

                // Update signal bits.
                long canValue = (value != null ? value : 0)
                        | (Lpa.BIT_MASKS[signal.numBits] << signal.trailingOffset);
                if ((value == null ? 0 : value) != canValue) {
                    canValuesMap.put(id.messageId, canValue);
                }
            }
        }

        // At most 70 CAN IDs can be requested.
        if (canValuesMap.size() > 70) {
            return null;
        }

        // Sort IDs in unsigned manner.
        Integer[] canIdsArray = canValuesMap.keySet().toArray(new Integer[canValuesMap.size()]);
        Arrays.sort(canIdsArray, 0, canIdsArray.length, new Comparator() {
            @Override
            public int compare(Object obj1, Object obj2) {
                return compareIds((Integer) obj1, (Integer) obj2);
            }

            public int compareIds(Integer id1, Integer id2) {
                return id1.equals(id2) ? 0 : ((id1 & 0xFFFFFFFFL) < (id2 & 0xFFFFFFFFL) ? -1 : 1);
            }
        });

        // Build array of CAN IDs etc.
        int deviceType = (type == 1 || type == 2 || type == 3) ? 3 : 0;
        int[] ids = new int[canIdsArray.length];
        int[] typeCodes = new int[canIdsArray.length];
        int[] sizes = new int[canIdsArray.length];
        Long[] values = new Long[canIdsArray.length];
        for (int i = 0; i < canIdsArray.length; i++) {
            Integer canId = canIdsArray[i];
            CanLayout entry = layouts.findLayoutById(canId);

            ids[i] = canId;
            typeCodes[i] = entry.canType + deviceType;
            sizes[i] = entry.size;
            values[i] = canValuesMap.get(canId);
        }

        // Build settings.
        return new CanDataCommSetting(type, ids, typeCodes, sizes, values);
    }
}
