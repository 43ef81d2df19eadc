package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds a list of definitions for LPA communicator CAN layouts.
 */
final class CanDataLayouts {

    private static final CanDataLayouts instance = new CanDataLayouts();

    private final SparseArray<CanLayout> layoutsById;
    private final Map<String, CanLayout> layoutsByName;

    /**
     * Constructs with the default layout data.
     */
    private CanDataLayouts() {
        this(SecureKeyStore.decryptCdlString());
    }

    /**
     * Constructs.
     *
     * @param data layout data as JSON array
     */
    CanDataLayouts(String data) {

        // Load layout definitions.
        try {

            // Create JSON array object.
            JSONArray array = new JSONArray(data);

            // Initialize table.
            int length = array.length();
            layoutsById = new SparseArray<CanLayout>(length);
            layoutsByName = new HashMap<String, CanLayout>(length);

            // Load each entry.
            for (int entryIndex = 0; entryIndex < length; entryIndex++) {
                JSONObject entry = array.getJSONObject(entryIndex);

                // Create entry.
                CanLayout definition = new CanLayout(entry);
                layoutsById.append(definition.canId, definition);
                layoutsByName.put(definition.name, definition);
            }
        } catch (Exception ex) {
            throw new IllegalStateException("unable to initialize CAN data layout");
        }
    }

    /**
     * Finds CAN entry by message.
     *
     * @param message The message.
     * @return Found CAN entry, or <code>null</code> if not found.
     */
    public CanLayout findLayout(CanMessage message) {

        // Find entry.
        CanLayout entry = layoutsById.get(message.getId());
        if (entry == null) {
            entry = layoutsByName.get(message.getName());
        }
        return entry;
    }

    /**
     * Finds CAN entry.
     *
     * @param id CAN ID
     * @return Found CAN entry, or <code>null</code> if not found.
     */
    public CanLayout findLayoutById(int id) {
        return layoutsById.get(id);
    }

    /**
     * Finds signal definition.
     *
     * @param id CAN ID identifier
     * @return Found signal definition, or <code>null</code> if not found.
     */
    public SignalDefinition findSignal(CanDataIdentifier id) {
        CanLayout entry = findLayoutById(id.messageId);
        // Only signal-packed layouts have signals.
        if (entry == null || entry.signals == null) {
            return null;
        }

        return entry.signals.get(id.signalName);
    }

    /**
     * Get singleton instance.
     */
    public static CanDataLayouts getInstance() {
        return instance;
    }
}
