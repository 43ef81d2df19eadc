/*
 * Connects an app to a head unit over a transport supplied by a subclass. The subclass feeds
 * received LPAP payloads into notifyLpapPayloadReceived and implements sendLpapPayload. Parsed
 * payloads arrive as callbacks on parseResultRecipient, which run the handshake (auth start
 * request, then auth finish response), reassemble divided CAN data, answer with receipt responses
 * and complete pending sends in DataSendingManager. Outgoing requests are encoded by
 * MessageEncoder and sent either directly or through DataSendingManager, which tracks them by a
 * one-byte message ID. Listener callbacks and incoming messages are posted to the main looper
 * through NotificationHandler, and shared fields are guarded by the communicator's own monitor.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A subclass provides the transport: it reports link state through
 * notifyLowerLayerConnectivityChanged, passes payloads to notifyLpapPayloadReceived and implements
 * sendLpapPayload. A session counts as established while headUnitInfo is non-null; only a
 * successful auth finish response sets it, and disconnect() clears it.
 */
abstract public class LpaCommunicator {


    /**
     * Result codes a SendResultHandler may receive for a send that was started with that handler.
     */
    public static final int SEND_RESULT_ACK = 0;
    public static final int SEND_RESULT_NAK = 1;
    public static final int SEND_RESULT_NO_REPLY = 2;

    /**
     * UNKNOWN is the starting value and the value disconnect() restores. A message of type 100
     * whose value is neither 0 nor 1 also maps to it.
     */
    public static final int STEERING_REMOTE_CONTROL_MODE_UNKNOWN = 0;
    public static final int STEERING_REMOTE_CONTROL_MODE_AUDIO = 1;
    public static final int STEERING_REMOTE_CONTROL_MODE_APP = 2;

    public static final String VERSION = "1.1.0-build5";

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Shared by the parser and the encoder and seeded in two steps during the handshake: seed one
     * from the device-specific bytes sent in the auth start response, seed two from the auth
     * finish response.
     */
    private final CanDataCryptor cryptor;

    private final CanMessageTranslator canMessageTranslator;
    private final LpapPayloadParser payloadParser;
    private final MessageEncoder messageEncoder;

    /**
     * Collects CAN data that arrives in several parts until reassemble() returns a whole set. When
     * it gives up waiting on an ID, it reports through dividedCanDataListener, which answers that
     * ID with a NAK.
     */
    private final DividedCanDataManager dividedCanDataManager;
    /**
     * Tracks outgoing sends by message ID until complete() is called for that ID or the send is
     * failed or cancelled. Its payloads go out through sendingDelegate, which calls
     * sendLpapPayload.
     */
    private final DataSendingManager dataSendingManager;

    /**
     * Created by the first addHeadUnitStatusListener call. Until then it is null, and every status
     * notification is skipped.
     */
    private Set<HeadUnitStatusListener> headUnitStatusListeners;
    private SteeringRemoteControlListener steeringRemoteControlListener;
    private LowLevelDataHandler lowLevelDataHandler;
    private MeterLinkHandler meterLinkHandler;
    private VoiceRecognitionHandler voiceRecognitionHandler;
    private NavigationLinkHandler navigationLinkHandler;

    private AtomicInteger sendIdCounter = new AtomicInteger(); //  LPAP identifier for sending

    private final NotificationHandler notificationHandler;

    private final P2pIpAddressFinder ipAddressFinder;

    /**
     * Written only by notifyLowerLayerConnectivityChanged. While it is false, incoming payloads
     * are dropped before parsing.
     */
    private boolean lowerLayerConnected;
    /**
     * Latest settings from the constructor or setSettings. They are not read by sending code until
     * an auth start request copies them into activeSettings.
     */
    private Settings settings;
    /**
     * Snapshot taken in sendAppAuthStartResponse and read by all sending code, so a setSettings
     * call takes effect only at the next handshake. It stays null until the first auth start
     * request.
     */
    private Settings activeSettings;
    /**
     * Non-null exactly while a session is established; isConnected() tests only this field.
     */
    private HeadUnitInfo headUnitInfo;
    private int steeringRemoteControlMode = STEERING_REMOTE_CONTROL_MODE_UNKNOWN;
    /**
     * Created once a VIN is learnt from CAN data. Both disconnect() and release() release it and
     * set it back to null.
     */
    private VehicleInfoProvider vehicleInfoProvider;


    /**
     * Context and settings must be non-null. NotificationHandler is bound to the main looper, so
     * every listener callback runs on the main thread, whatever thread builds or drives the
     * communicator.
     */
    protected LpaCommunicator(Context context, Settings settings) {
        Log.d("LpaCommunicator", "ctor(): settings(" + settings + ")");
        if (context == null) {
            throw new NullPointerException("null context");
        }
        if (settings == null) {
            throw new NullPointerException("null settings");
        }

        this.context = context;

        this.settings = settings;

        cryptor = new CanDataCryptor();

        canMessageTranslator = CanMessageTranslator.getInstance();
        payloadParser = new LpapPayloadParser(cryptor, canMessageTranslator);
        messageEncoder = new MessageEncoder(cryptor, canMessageTranslator);

        // dividedCanDataListener and sendingDelegate are instance field initializers, which Java
        // runs before the constructor body, so both are already set when they are passed here.
        dividedCanDataManager = new DividedCanDataManager(dividedCanDataListener);
        dataSendingManager = new DataSendingManager(sendingDelegate);

        ipAddressFinder = new P2pIpAddressFinder(context);

        // Read only for the test-VIN flag in tryUpdateHeadUnitInfo.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        notificationHandler = new NotificationHandler(Looper.getMainLooper());

    }


    /**
     * Tears the communicator down without sending anything. Queued notifications are dropped, all
     * listeners and handlers are detached, the vehicle info provider is released and pending sends
     * are cancelled rather than failed. headUnitInfo and lowerLayerConnected are left unchanged.
     */
    public synchronized void release() {
        Log.d("LpaCommunicator", "release()");

        // A null token removes every pending callback and message, so notifications queued before
        // release() never reach their listeners.
        notificationHandler.removeCallbacksAndMessages(null);

        if (headUnitStatusListeners != null) {
            headUnitStatusListeners.clear();
        }
        steeringRemoteControlListener = null;
        lowLevelDataHandler = null;
        meterLinkHandler = null;
        voiceRecognitionHandler = null;
        navigationLinkHandler = null;

        // Same shutdown sequence as disconnect(): requested IDs are cleared and the driving-status
        // override is turned off before release().
        if (vehicleInfoProvider != null) {
            vehicleInfoProvider.updateRequestedInfoIds(null);
            vehicleInfoProvider.setDrivingStatusOverride(false);
            vehicleInfoProvider.release();
            vehicleInfoProvider = null;
        }

        ipAddressFinder.unregister();

        // cancelAll() is used here, while disconnect() uses failAll(); DataSendingManager decides
        // what each of them reports to a SendResultHandler.
        dataSendingManager.cancelAll();
        dividedCanDataManager.clearAll();
    }


    /**
     * Replaces only the pending settings. The active ones stay in use until the next auth start
     * request copies them in sendAppAuthStartResponse.
     */
    public synchronized void setSettings(Settings settings) {
        Log.d("LpaCommunicator", "setSettings(): settings(" + settings + ")");
        if (settings == null) {
            throw new NullPointerException("null settings");
        }

        this.settings = settings;
    }

    /**
     * Returns the handshake snapshot, not the pending settings. Before the first auth start
     * request it returns null, so the meter sends refuse and the short send timeout applies.
     */
    private synchronized Settings currentSettings() {
        return activeSettings;
    }

    /**
     * Called by the transport. Losing the link runs disconnect() under the same lock, failing
     * pending sends and notifying listeners. Regaining the link only reopens the payload gate; the
     * session then waits for the head unit's auth start request.
     */
    protected synchronized void notifyLowerLayerConnectivityChanged(boolean connected) {
        lowerLayerConnected = connected;
        if (!connected) {
            disconnect();
        }
    }

    /**
     * The flag is read under the lock, but parsing runs outside it. Parser callbacks therefore
     * take the lock themselves, or call synchronized helpers, wherever they touch shared state.
     */
    protected void notifyLpapPayloadReceived(byte[] payload) {
        boolean connected;
        synchronized (this) {
            connected = lowerLayerConnected;
        }
        if (!connected) {
            Log.w("LpaCommunicator", "LPA communicator ignores notified payload because LPA communicator assumes that the lower layer is not connected");
            return;
        }
        // parse() reports decoded items through parseResultRecipient. A false return is only
        // logged, and nothing is sent back to the head unit.
        if (!payloadParser.parse(payload, parseResultRecipient)) {
            Log.w("LpaCommunicator", "LPA communicator failed to parse LPAP payload");
        }
    }


    /**
     * Runs on the main looper, posted there by parseResultRecipient.message(). A
     * LowLevelDataHandler sees the message first and consumes it by returning true; otherwise the
     * type selects a built-in reaction, and unknown types are ignored. The lock is held during
     * listener calls, so a listener must not block on another thread that needs the communicator.
     */
    private synchronized void dispatchMessage(int messageType, int value) {
        if (lowLevelDataHandler != null) {
            if (lowLevelDataHandler.onMessageReceived(messageType, value)) {
                return;
            }
        }

        boolean boolValue;
        switch (messageType) {
            case 1:
                // Type 1 is answered with a fresh time sync, sent without a result handler.
                sendTimeSync(null);
                break;
            case 11:
                if (meterLinkHandler != null) {
                    // Any non-zero value counts as true.
                    boolValue = (value != 0);
                    meterLinkHandler.onMeterLinkAvailabilityReplied(boolValue);
                }
                break;
            case 21:
                if (voiceRecognitionHandler != null) {
                    voiceRecognitionHandler.onStartVoiceRecognitionRequested();
                }
                break;
            case 100:
                int newMode;
                // Maps the received value to a mode: 0 gives AUDIO, 1 gives APP, anything else
                // gives UNKNOWN.
                switch (value) {
                    case 0:
                        newMode = STEERING_REMOTE_CONTROL_MODE_AUDIO;
                        break;
                    case 1:
                        newMode = STEERING_REMOTE_CONTROL_MODE_APP;
                        break;
                    default:
                        newMode = STEERING_REMOTE_CONTROL_MODE_UNKNOWN;
                        break;
                }
                // The listener is called directly, since this already runs on the main thread, and
                // only on a real change; receiving the value 1 twice reports APP once.
                if (steeringRemoteControlMode != newMode) {
                    steeringRemoteControlMode = newMode;
                    if (steeringRemoteControlListener != null) {
                        steeringRemoteControlListener.onSteeringRemoteControlModeChanged(newMode);
                    }
                }
                break;
            case 40:
                if (navigationLinkHandler != null) {
                    boolValue = (value != 0);
                    navigationLinkHandler.onNavigationRequestResponded(boolValue);
                }
                break;
            case 41:
                // Type 41 is answered with session info of subtype 0x10. It goes out as binary
                // data type 5, which sendBinaryData allows even without a session.
                sendSessionInfo(0x10, null);
                break;
            default:
                break;
        }

    }


    /**
     * True from a successful auth finish response until disconnect(). A working lower-layer link
     * on its own does not count.
     */
    public synchronized boolean isConnected() {
        boolean result = (headUnitInfo != null);
        Log.d("LpaCommunicator", "isConnected(): returns " + result);
        return result;
    }

    public synchronized HeadUnitInfo getConnectedHeadUnitInfo() {
        Log.d("LpaCommunicator", "getConnectedHeadUnitInfo()");
        return headUnitInfo;
    }

    public synchronized int getSteeringRemoteControlMode() {
        Log.d("LpaCommunicator", "getSteeringRemoteControlMode(): returns " + steeringRemoteControlMode);
        return steeringRemoteControlMode;
    }


    /**
     * Handles a successful auth finish response. A second success while already connected is
     * ignored, seed included. Otherwise seed two completes the cryptor setup, and headUnitInfo is
     * set before anything is sent, because sendTimeSync and sendCommSettings check isConnected()
     * and would refuse while it is still null.
     */
    private synchronized void handleConnection(HeadUnitInfo newHeadUnitInfo, byte[] seed) {
        if (headUnitInfo != null) {
            Log.d("LpaCommunicator", "LPA communicator does nothing because head unit is already connected");
            return;
        }

        cryptor.setSeedTwo(seed);

        Log.d("LpaCommunicator", "LPA communicator detects connection with head unit");

        headUnitInfo = newHeadUnitInfo;
        if (headUnitStatusListeners != null) {
            // One message per listener is queued on the main looper, so the connected callbacks
            // are delivered asynchronously.
            notificationHandler.notifyConnected(headUnitStatusListeners, newHeadUnitInfo);
        }

        // Only diagnostic-capable head units get a time sync at connect time. Others still get one
        // whenever they send message type 1.
        if (newHeadUnitInfo.isDiagnosticCapable()) {
            sendTimeSync(null);
        }

        // The CAN data communication settings go out under reserved ID -1, and the head unit's
        // canDataCommSettingsResponse completes that send.
        sendCommSettings();
    }


    /**
     * Applies a newly learnt VIN, head unit ID, or both. It needs a session and active settings,
     * and ignores info equal to the current one. The first non-null VIN creates the vehicle info
     * provider, turns its driving-status override on and requests the IDs from activeSettings; a
     * provider that already exists is kept as it is.
     */
    private synchronized void updateHeadUnitInfo(HeadUnitInfo newHeadUnitInfo, boolean updateVin, boolean updateHeadUnitId) {
        if (headUnitInfo == null || activeSettings == null) {
            Log.e("LpaCommunicator", "LPA communicator detects update of head unit information whlie head unit seems not to be connected");
            return;
        }
        if (newHeadUnitInfo.equals(headUnitInfo)) {
            Log.d("LpaCommunicator", "LPA communicator does nothing because head unit info is not changed");
            return;
        }

        if (updateVin) {
            String vin = newHeadUnitInfo.getVin();
            if (vehicleInfoProvider == null && vin != null) {
                vehicleInfoProvider = VehicleInfoProvider.getInstance(context, newHeadUnitInfo.getVin());
                vehicleInfoProvider.setDrivingStatusOverride(true);
                vehicleInfoProvider.updateRequestedInfoIds(activeSettings.vehicleInfoIds);
            }
        }

        // The field is replaced before listeners are told. Each listener receives the new info
        // object together with the VIN or ID that became available.
        headUnitInfo = newHeadUnitInfo;

        if (headUnitStatusListeners != null) {
            if (updateVin) {
                Log.d("LpaCommunicator", "LPA communicator detects VIN: " + newHeadUnitInfo.getVin());
                notificationHandler.notifyVinAvailable(headUnitStatusListeners, newHeadUnitInfo.getVin(), newHeadUnitInfo);
            }
            if (updateHeadUnitId) {
                Log.d("LpaCommunicator", "LPA communicator detects head unit ID: " + newHeadUnitInfo.getHeadUnitId());
                notificationHandler.notifyHeadUnitIdAvailable(headUnitStatusListeners, newHeadUnitInfo.getHeadUnitId(), newHeadUnitInfo);
            }
        }
    }


    /**
     * Common end of a session, used for lower-layer loss, failed authentication and the head
     * unit's connection finish notice. Pending sends fail, partial CAN data is dropped and the
     * provider is released. Listeners hear of the disconnection only if a session existed, and of
     * the mode only if it was not already UNKNOWN, so a second call notifies nobody.
     */
    private synchronized void disconnect() {
        dataSendingManager.failAll();
        dividedCanDataManager.clearAll();

        if (vehicleInfoProvider != null) {
            vehicleInfoProvider.updateRequestedInfoIds(null);
            vehicleInfoProvider.setDrivingStatusOverride(false);
            vehicleInfoProvider.release();
            vehicleInfoProvider = null;
        }

        Log.d("LpaCommunicator", "LPA communicator detects disconnection from head unit");

        if (headUnitInfo != null) {
            // The old info is kept so that listeners still receive it after the field has been
            // cleared.
            HeadUnitInfo old = headUnitInfo;
            headUnitInfo = null;
            if (headUnitStatusListeners != null) {
                notificationHandler.notifyDisconnected(headUnitStatusListeners, old);
            }
        }

        if (steeringRemoteControlMode != STEERING_REMOTE_CONTROL_MODE_UNKNOWN) {
            steeringRemoteControlMode = STEERING_REMOTE_CONTROL_MODE_UNKNOWN;
            if (steeringRemoteControlListener != null) {
                notificationHandler.notifySteeringRemoteControlMode(steeringRemoteControlListener, STEERING_REMOTE_CONTROL_MODE_UNKNOWN);
            }
        }
    }


    /**
     * Not synchronized itself; its only caller, canData(), holds the lock. It scans a reassembled
     * CAN set and fills in only a VIN or raw head unit ID that headUnitInfo still lacks. Once both
     * are known, later CAN data leaves the info untouched. It returns true when an update was
     * passed on.
     */
    private boolean tryUpdateHeadUnitInfo(CanMessage[] messages) {
        HeadUnitInfo oldInfo = headUnitInfo;
        if (oldInfo == null) {
            Log.w("LpaCommunicator", "LPA communicator tried to update head unit inforamtion whlie head unit seems not to be connected");
            return false;
        }

        /* always returns false if there is no new information. */
        if (oldInfo.getVin() != null && oldInfo.getRawHeadUnitId() != 0) {
            return false;
        }

        String vin = null;
        long rawHeadUnitId = 0;

        // Search for the values of VIN and head unit ID
        for (CanMessage message : messages) {
            // Two specific CAN IDs carry these values. If one of them appears more than once in
            // the set, the last occurrence wins.
            switch (message.getId()) {
                case -1712324601:
                    vin = message.getStringData();
                    break;
                case -1712324602:
                    rawHeadUnitId = message.getNumberData().longValue();
                    break;
                default:
                    break;
            }
        }

        // For test
        if (preferences != null && preferences.getBoolean("use_test_vin", false)) {
            // When the preference flag is set, any received VIN is replaced by a fixed test value.
            vin = "12345678912345678";
        }

        // Check only non-empty information
        boolean updateVin = (vin != null && vin.length() != 0 && headUnitInfo.getVin() == null);
        // A zero ID or an empty VIN counts as absent, and a value that is already stored is never
        // overwritten. For example, a set carrying both values when only the VIN is known gives
        // updateVin false and updateHeadUnitId true, so only the ID notification follows.
        boolean updateHeadUnitId = (rawHeadUnitId != 0 && headUnitInfo.getRawHeadUnitId() == 0);

        if (!updateVin && !updateHeadUnitId) {
            return false;
        }

        // HeadUnitInfo's constructor decides which fields it takes from oldInfo. The two flags
        // decide which listener notifications follow.
        updateHeadUnitInfo(new HeadUnitInfo(vin, rawHeadUnitId, oldInfo), updateVin, updateHeadUnitId);
        return true;
    }


    /**
     * Null is ignored. Because the set is a HashSet, adding the same listener twice keeps one
     * entry, and notification order is unspecified.
     */
    public synchronized void addHeadUnitStatusListener(HeadUnitStatusListener listener) {
        Log.d("LpaCommunicator", "addHeadUnitStatusListener(): listener(" + listener + ")");
        if (listener == null) {
            return;
        }

        if (headUnitStatusListeners == null) {
            headUnitStatusListeners = new HashSet<>();
        }
        headUnitStatusListeners.add(listener);
    }

    /**
     * Null or unknown listeners are ignored. Notifications already queued for a removed listener
     * are still delivered.
     */
    public synchronized void removeHeadUnitStatusListener(HeadUnitStatusListener listener) {
        Log.d("LpaCommunicator", "removeHeadUnitStatusListener(): listener(" + listener + ")");
        if (listener == null) {
            return;
        }
        if (headUnitStatusListeners == null) {
            return;
        }
        headUnitStatusListeners.remove(listener);
    }


    public synchronized void setSteeringRemoteControlListener(SteeringRemoteControlListener listener) {
        Log.d("LpaCommunicator", "setSteeringRemoteControlListener(): listener(" + listener + ")");
        // Null stops future mode notifications; one already queued by disconnect() is still
        // delivered.
        steeringRemoteControlListener = listener;
    }

    public synchronized void setLowLevelDataHandler(LowLevelDataHandler handler) {
        Log.d("LpaCommunicator", "setLowLevelDataHandler(): handler(" + handler + ")");
        // A handler set here sees every received message first in dispatchMessage and may consume
        // it. It also receives binary and CAN data on the main thread.
        lowLevelDataHandler = handler;
    }

    public synchronized void setMeterLinkHandler(MeterLinkHandler handler) {
        Log.d("LpaCommunicator", "setMeterLinkHandler(): handler(" + handler + ")");
        meterLinkHandler = handler;
    }

    public synchronized void setVoiceRecognitionHandler(VoiceRecognitionHandler handler) {
        Log.d("LpaCommunicator", "setVoiceRecognitionHandler(): handler(" + handler + ")");
        voiceRecognitionHandler = handler;
    }

    public synchronized void setNavigationLinkHandler(NavigationLinkHandler handler) {
        Log.d("LpaCommunicator", "setNavigationLinkHandler(): handler(" + handler + ")");
        navigationLinkHandler = handler;
    }


    /**
     * Answers the head unit's auth start request. This is the only place that assigns
     * activeSettings. The snapshot is taken first, so the device ID lookup, the encoded app
     * version and ID, and every later send in the session all use the same settings.
     */
    private synchronized boolean sendAppAuthStartResponse() {
        activeSettings = settings;
        String manufacturer = DeviceInfoUtils.getManufacturer();
        String model = DeviceInfoUtils.getModel();
        int osVersion = DeviceInfoUtils.parseVersionCode(Build.VERSION.RELEASE);
        byte[] deviceSpecificInfo = DeviceInfoUtils.getDeviceIdBytes(context, activeSettings);
        if (deviceSpecificInfo == null) {
            Log.w("LpaCommunicator", "LPA communicator failed to obtain device specific info");
            return false;
        }

        byte[] payload = messageEncoder.encodeDeviceInfo(manufacturer,
                model, osVersion, deviceSpecificInfo, activeSettings.appVersion, activeSettings.appId);
        if (payload == null) {
            Log.w("LpaCommunicator", "LPA communicator unable to generate payload for app auth start response");
            return false;
        }

        // Seed one is set only after encoding succeeds and before the payload is sent; if encoding
        // fails, the cryptor keeps its previous seed.
        cryptor.setSeedOne(deviceSpecificInfo);

        Log.d("LpaCommunicator", "LPA communicator sends app auth start response");

        // Sent directly rather than through DataSendingManager, so no receipt response is awaited.
        return sendLpapPayload(payload);
    }


    /**
     * Requires a session. All parts go out under reserved message ID -1 with the short timeout and
     * no result handler. nextSendId never hands out -1, so the response to these settings cannot
     * be confused with another send.
     */
    private boolean sendCommSettings() {
        if (!isConnected()) {
            Log.w("LpaCommunicator", "LPA communicator unable to send CAN data communication settings because LPA session is not established");
            return false;
        }

        byte[][] payloadBuffers = buildCommSettingsPayloads();			// Make Payload for sending CommSettings
        if (payloadBuffers == null) {
            Log.w("LpaCommunicator", "LPA communicator failed to generate send data for CAN data communication settings");
            return false;
        }

        Log.d("LpaCommunicator", "LPA communicator sends CAN data communication settings");
        return dataSendingManager.sendParts((byte) -1, payloadBuffers, 800L, null);
    }


    /**
     * Returns null when there are no active settings, nothing to configure, or a group fails to
     * encode, so a partial list is never sent. Each map key gets its own signal frames, and the
     * parts are joined in map iteration order.
     */
    private byte[][] buildCommSettingsPayloads() {
        Settings settings = currentSettings();
        if (settings == null) {
            return null;
        }
        Map<Short, CanDataCommSetting[]> settingsSet = CanDataCommSetting.fromSettings(settings);
        if (settingsSet == null) {
            return null;
        }
        if (settingsSet.isEmpty()) {
            Log.w("LpaCommunicator", "There is no need to send CAN data communication settings");
            return null;
        }

        // Converts milliseconds to units of 100 ms, truncating. The default 1000 ms gives 10, 250
        // ms gives 2, and anything below 100 ms gives 0.
        int interval = (int) Math.min(settings.transmissionInterval / 100, Integer.MAX_VALUE);

        List<byte[]> result = new ArrayList<>();
        byte[][] payloadBuffers;
        for (Map.Entry<Short, CanDataCommSetting[]> entry : settingsSet.entrySet()) {
            boolean cyclic = settings.cyclicTransmission;
            // The cyclic setting applies only to key 1; every other key is always encoded as
            // non-cyclic.
            if (entry.getKey() != 1) {
                cyclic = false;
            }
            payloadBuffers = messageEncoder.encodeSignalFrames(cyclic, interval, entry.getKey(), entry.getValue());
            if (payloadBuffers == null) {
                return null;
            }
            for (byte[] p : payloadBuffers) {
                result.add(p);
            }
        }

        return result.toArray(new byte[result.size()][]);
    }


    /**
     * Path for every binary send. Type 5 is the only type allowed before a session exists. The
     * encoder may split the data into several parts, DataSendingManager sends them and later
     * reports to handler, and the timeout depends on whether HELPNET communication is active.
     */
    public boolean sendBinaryData(int dataType, byte[] data, SendResultHandler handler) {
        Log.d("LpaCommunicator", "sendBinaryData(): type(" + dataType + ") data(" + ByteUtils.formatBytes(data) + ")");

        if (dataType != 5 && !isConnected()) {
            Log.w("LpaCommunicator", "LPA communicator unable to send binary data because LPA session is not established");
            return false;
        }

        // The ID is drawn before encoding, so a failed encode still uses up one ID.
        byte messageId = nextSendId();

        byte[][] payloadBuffers = messageEncoder.encodeBinaryData(messageId, dataType, data);
        if (payloadBuffers == null) {
            Log.w("LpaCommunicator", "LPA communicator failed to generate payload for sending binary data");
            return false;
        }

        return dataSendingManager.sendParts(messageId, payloadBuffers, getSendTimeout(), handler);
    }

    /**
     * Short messages are sent directly, with no ID or receipt tracking. The boolean reflects only
     * the session check, the encoding and sendLpapPayload.
     */
    public boolean sendMessage(int messageType, int value) {
        Log.d("LpaCommunicator", "sendMessage(): type(" + messageType + ") value(" + value + ")");
        if (!isConnected()) {
            Log.w("LpaCommunicator", "LPA communicator unable to send message because LPA session is not established");
            return false;
        }

        byte[] payload = messageEncoder.encodeMessage(messageType, value);
        if (payload == null) {
            Log.w("LpaCommunicator", "LPA communicator failed to generate payload for sending message");
            return false;
        }

        return sendLpapPayload(payload);
    }

    public boolean sendMessage(int messageType) {
        Log.d("LpaCommunicator", "sendMessage(): type(" + messageType + ")");
        // Sends the type with value 0.
        return sendMessage(messageType, 0);
    }


    /**
     * Like sendBinaryData, but produces a single encoded payload and always requires a session.
     * The timestamp travels with the messages.
     */
    public boolean sendCanData(int dataType, long timestamp, CanMessage[] messages, SendResultHandler handler) {
        Log.d("LpaCommunicator", "sendCanData(): type(" + dataType  + ") time(" + timestamp + ") data(" + Arrays.toString(messages) + ")");

        if (!isConnected()) {
            Log.w("LpaCommunicator", "LPA communicator unable to send CAN data because LPA session is not established");
            return false;
        }

        byte messageId = nextSendId();

        byte[] payload = messageEncoder.encodeCanMessages(messageId, timestamp, dataType, messages);
        if (payload == null) {
            Log.w("LpaCommunicator", "LPA communicator failed to generate payload for sending CAN data");
            return false;
        }

        return dataSendingManager.send(messageId, payload, getSendTimeout(), handler);
    }


    /**
     * Acknowledges (true) or rejects (false) a received message by its ID. It requires a session,
     * so data arriving before authentication or after disconnect gets no response.
     */
    private boolean sendDataReceiptResponse(byte messageId, boolean acknowledged) {
        if (!isConnected()) {
            Log.w("LpaCommunicator", "LPA communicator unable to send data receipt response because LPA session is not established");
            return false;
        }

        byte[] payload = messageEncoder.encodeDataReceiptResponse(messageId, acknowledged);
        if (payload == null) {
            Log.w("LpaCommunicator", "LPA communicator failed to generate payload for sending data receipt response");
            return false;
        }

        return sendLpapPayload(payload);
    }


    /* Convenient methods */

    public boolean sendExitPhoneDisplayRequest() {
        // Each convenience method sends a fixed message type through sendMessage, so every one of
        // them fails while no session exists.
        Log.d("LpaCommunicator", "sendExitPhoneDisplayRequest()");
        return sendMessage(0);
    }

    public boolean sendMeterLinkAvailabilityQuery() {
        Log.d("LpaCommunicator", "sendMeterLinkAvailabilityQuery()");
        return sendMessage(10);
    }

    public boolean sendVoiceRecognitionAvailability(boolean available) {
        Log.d("LpaCommunicator", "sendVoiceRecognitionAvailability(): isAvailable(" + available + ")");
        // Booleans are encoded as the value 1 or 0.
        return sendMessage(20, available ? 1 : 0);
    }

    public boolean sendVoiceRecognitionStartNotice(boolean capable) {
        Log.d("LpaCommunicator", "sendVoiceRecognitionStartNotice(): isCapable(" + capable + ")");
        return sendMessage(22, capable ? 1 : 0);
    }

    public boolean sendVoiceRecognitionEndNotice() {
        Log.d("LpaCommunicator", "sendVoiceRecognitionEndNotice()");
        return sendMessage(23);
    }


    /**
     * Builds binary data type 0. Latitude and longitude come first as big-endian 32-bit integers
     * in thousandths of an arc second. Next is the ASCII phone number with a zero terminator (only
     * the zero byte when the number is null). Last comes the name in UTF-16BE with no terminator,
     * so it runs to the end of the data.
     */
    public boolean sendNavigationRequest(double latitude, double longitude, String phoneNumber, String name, SendResultHandler handler) {
        Log.d("LpaCommunicator", "sendNavigationRequest(): latitude(" + latitude + ") longitude(" + longitude + ") phoneNumber(" + phoneNumber + ") name(" + name + ")");

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);
        try {
            // Example: 35.5 degrees gives 35.5 × 3,600,000 = 127,800,000. The cast truncates
            // toward zero, and negative coordinates stay negative.
            int latitudeDms = (int) (latitude * 60 * 60 * 1000);
            int longitudeDms = (int) (longitude * 60 * 60 * 1000);
            stream.writeInt(latitudeDms);
            stream.writeInt(longitudeDms);

            if (phoneNumber != null) {
                try {
                    stream.write(phoneNumber.getBytes("US-ASCII"));
                } catch (UnsupportedEncodingException e) {
                    Log.e("LpaCommunicator", "LPA communicator failed to convert phone number to binary data");
                    return false;
                }
            }
            stream.write(0); /* terminates the phone number */

            if (name != null) {
                try {
                    stream.write(name.getBytes("UTF-16BE"));
                } catch (UnsupportedEncodingException e) {
                    Log.e("LpaCommunicator", "LPA communicator failed to convert location name to binary data");
                    return false;
                }
            }

            // Sent inside the try so the finally block still runs; closing a ByteArrayOutputStream
            // has no effect on its contents.
            return sendBinaryData(0, buffer.toByteArray(), handler);
        } catch (IOException e) {
            Log.w("LpaCommunicator", "", e);
        } finally {
            try {
                buffer.close();
            } catch (IOException e) {
            }
        }
        return false;
    }


    public boolean sendCallRequest(String phoneNumber, SendResultHandler handler) {
        Log.d("LpaCommunicator", "sendCallRequest(): phoneNumber(" + phoneNumber + ")");
        try {
            // Binary type 1, carrying the phone number as ASCII bytes with no terminator.
            return sendBinaryData(1, phoneNumber.getBytes("US-ASCII"), handler);
        } catch (UnsupportedEncodingException e) {
            Log.e("LpaCommunicator", "LPA communicator failed to convert phone number to binary data");
            return false;
        }
    }


    /**
     * Builds binary type 3 of nine bytes. It holds the zone's raw UTC offset in seconds as a
     * 16-bit value and a daylight-saving flag for now. Then follow year minus 2000, month, day,
     * hour, minute and second in local time, one byte each. It is used only internally, without a
     * result handler.
     */
    private boolean sendTimeSync(SendResultHandler handler) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);
        try {
            Calendar calendar = Calendar.getInstance();
            TimeZone timeZone = calendar.getTimeZone();
            // The same Date feeds both the calendar fields and the daylight flag, so they describe
            // one instant.
            Date date = new Date();
            calendar.setTime(date);
            // getRawOffset excludes daylight saving, which is sent separately. UTC+9 gives 32400
            // and UTC-5 gives -18000.
            stream.writeShort(timeZone.getRawOffset() / 1000);
            stream.writeByte(timeZone.inDaylightTime(date) ? 1 : 0);
            stream.writeByte(calendar.get(Calendar.YEAR) - 2000);
            // Calendar months start at 0, hence the +1.
            stream.writeByte(calendar.get(Calendar.MONTH) + 1);
            stream.writeByte(calendar.get(Calendar.DAY_OF_MONTH));
            stream.writeByte(calendar.get(Calendar.HOUR_OF_DAY));
            stream.writeByte(calendar.get(Calendar.MINUTE));
            stream.writeByte(calendar.get(Calendar.SECOND));

            return sendBinaryData(3, buffer.toByteArray(), handler);
        } catch (IOException e) {
        } finally {
            try {
                buffer.close();
            } catch (IOException e) {
            }
        }
        return false;
    }


    /**
     * Packs the low 16 bits of the ID big-endian into binary type 4; 0x1234 becomes the bytes 0x12
     * and 0x34, and any higher bits are dropped.
     */
    public boolean sendDisplayAppRequest(int applicationId, SendResultHandler handler) {
        Log.d("LpaCommunicator", "sendDisplayAppRequest(): applicationId(0x" + Integer.toHexString(applicationId) + ")");

        byte[] data = new byte[2];
        data[0] = (byte)((applicationId >> 8) & 0xFF);
        data[1] = (byte) (applicationId & 0xFF);

        return sendBinaryData(4, data, handler);
    }

    public boolean sendDisplayAppRequest(String applicationName, SendResultHandler handler) {
        // Same binary type 4 as the numeric variant, but carrying the name as UTF-8 bytes. A null
        // name returns false without sending.
        Log.d("LpaCommunicator", "sendDisplayAppRequest(): applicationName(" + applicationName + ")");

        if (applicationName == null) {
            return false;
        }
        byte[] data;
        try {
            data = applicationName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            data = null;
        }
        if (data == null) {
            return false;
        }
        return sendBinaryData(4, data, handler);
    }


    /**
     * Builds binary type 5. It starts with the subtype byte and a byte that is 1 when the head
     * unit is attached as a USB accessory, else 0. The four-byte handset IP follows, then
     * manufacturer, model and serial number as UTF-8 Pascal strings. Type 5 is the one binary type
     * that goes out without a session.
     */
    private boolean sendSessionInfo(int subtype, SendResultHandler handler) {
        int headUnitSource = DeviceInfoUtils.isHeadUnitAttachedAsUsbAccessory(context) ? 1 : 0;
        String manufacturer = DeviceInfoUtils.getManufacturer();
        String model = DeviceInfoUtils.getModel();
        String serialNumber = DeviceInfoUtils.getSerialNumber();
        byte[] handsetIp = DeviceInfoUtils.getWifiIpAddress(context);
        if (handsetIp == null) {
            handsetIp = ipAddressFinder.getIpAddress();
        }

        // These caps count characters before UTF-8 encoding, so strings with non-ASCII characters
        // can encode to more than 64 or 32 bytes.
        if (manufacturer.length() > 64) {
            manufacturer = manufacturer.substring(0, 64);
        }
        if (model.length() > 32) {
            model = model.substring(0, 32);
        }
        if (serialNumber.length() > 64) {
            serialNumber = serialNumber.substring(0, 64);
        }

        if (handsetIp == null) {
            handsetIp = new byte[]{0, 0, 0, 0};
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);
        try {
            stream.writeByte(subtype);
            stream.writeByte(headUnitSource);
            stream.write(handsetIp);
            ByteUtils.writePascalString(manufacturer, "UTF-8", stream);
            ByteUtils.writePascalString(model, "UTF-8", stream);
            ByteUtils.writePascalString(serialNumber, "UTF-8", stream);

            return sendBinaryData(5, buffer.toByteArray(), handler);
        } catch (IOException e) {
        } finally {
            try {
                buffer.close();
            } catch (IOException e) {
            }
        }
        return false;
    }


    public boolean sendMeterDisplayGuidanceRequest(
            int guideDivide,
            int guideTurnDirection,
            boolean guideRightSide,
            boolean alterDetour,
            boolean alterFerry,
            boolean alterHighwayToll,
            int alterCostHighway,
            int alterCostToll,
            int alterDistanceHighway,
            int alterDistanceToll,
            boolean alterChangeDirectionE,
            int alterDistanceRemainingE,
            int alterStrengthenDistanceE,
            int alterStrengthenDirectionE,
            int alterChangeRoadWidthE,
            SendResultHandler handler) {
        // Requires METER_COMMUNICATION in the active settings, not the pending ones. The guidance
        // fields are turned into CAN messages and sent as CAN data type 4, stamped with the
        // current wall-clock time. It returns false without sending when the feature is off, no
        // snapshot exists yet, or the factory yields nothing.
        Log.d("LpaCommunicator", "sendMeterDisplayGuidanceRequest()");

        Settings settings = currentSettings();
        if (settings == null || (settings.features & Settings.METER_COMMUNICATION) == 0) {

            Log.d("LpaCommunicator", "LPA communicator can't send meter data because METER communication feature is disabled by settings");

            return false;
        }
        CanMessage[] messages = GuideMessageFactory.createNavigationMessages(
                guideDivide,
                guideTurnDirection,
                guideRightSide,
                alterDetour,
                alterFerry,
                alterHighwayToll,
                alterCostHighway,
                alterCostToll,
                alterDistanceHighway,
                alterDistanceToll,
                alterChangeDirectionE,
                alterDistanceRemainingE,
                alterStrengthenDistanceE,
                alterStrengthenDirectionE,
                alterChangeRoadWidthE);
        if (messages == null || messages.length == 0) {
            return false;
        }
        return sendCanData(4, System.currentTimeMillis(), messages, handler);
    }


    public boolean sendMeterGuidanceInfo(byte[] data, SendResultHandler handler) {
        // Same feature gate as the guidance request; the raw guidance bytes become CAN data type
        // 5.
        Log.d("LpaCommunicator", "sendMeterGuidanceInfo(): data(" + ByteUtils.formatBytes(data) + ")");

        Settings settings = currentSettings();
        if (settings == null || (settings.features & Settings.METER_COMMUNICATION) == 0) {

            Log.d("LpaCommunicator", "LPA communicator can't send meter data because METER communication feature is disabled by settings");

            return false;
        }
        CanMessage[] messages = GuideMessageFactory.createGuideMessages(data);
        if (messages == null || messages.length == 0) {
            return false;
        }
        return sendCanData(5, System.currentTimeMillis(), messages, handler);
    }

    public boolean sendMeterLocationInfo(byte[] data, SendResultHandler handler) {
        // Same feature gate; the raw location bytes become CAN data type 6.
        Log.d("LpaCommunicator", "sendMeterLocationInfo(): data(" + ByteUtils.formatBytes(data) + ")");

        Settings settings = currentSettings();
        if (settings == null || (settings.features & Settings.METER_COMMUNICATION) == 0) {

            Log.d("LpaCommunicator", "LPA communicator can't send meter data because METER communication feature is disabled by settings");

            return false;
        }
        CanMessage[] messages = GuideMessageFactory.createCurrentMessages(data);
        if (messages == null || messages.length == 0) {
            return false;
        }

        return sendCanData(6, System.currentTimeMillis(), messages, handler);
    }


    public VehicleInfoProvider acquireVehicleInfoProvider(String vin) {
        // Gives callers a provider for any non-empty VIN without touching the vehicleInfoProvider
        // field or needing a session. A null or empty VIN returns null.
        Log.d("LpaCommunicator", "acquireVehicleInfoProvider() vin(" + vin + ")");
        if (vin == null || vin.length() == 0) {
            return null;
        }

        return VehicleInfoProvider.getInstance(context, vin);
    }


    /**
     * Active settings with HELPNET communication get the longer timeout, 2500. Everything else
     * gets 800, the value sendCommSettings also uses.
     */
    private long getSendTimeout() {
        Settings settings = currentSettings();
        if (settings != null && (settings.features & Settings.HELPNET_COMMUNICATION) != 0) {
            return 2500L;
        }
        return 800L;
    }


    /**
     * Only the low byte of the counter is used, so IDs cycle through 256 values with -1 skipped. A
     * counter value of 255 casts to -1 and is passed over, and 256 gives 0. The cycle holds after
     * the int counter wraps, because the cast keeps only the low 8 bits.
     */
    private byte nextSendId() {
        // -1 is used for the CAN data communication settings
        byte sendId;
        do {
            sendId = (byte) sendIdCounter.getAndIncrement();
        } while (sendId == -1);
        return sendId;
    }




    /**
     * Receives decoded items from LpapPayloadParser on the thread that called
     * notifyLpapPayloadReceived. Callbacks that touch several shared fields take the
     * communicator's lock; the others go through synchronized helpers or the managers.
     */
    private final LpapPayloadParser.ParseResultRecipient parseResultRecipient = new LpapPayloadParser.ParseResultRecipient() {

        // Answered at once, whether or not a session exists. A failure is only logged, and the
        // head unit gets no reply.
        @Override
        public void appAuthStartRequest() {
            Log.d("LpaCommunicator", "LPA communicator receives app auth start request");

            if (!sendAppAuthStartResponse()) {
                Log.w("LpaCommunicator", "LPA communicator failed to send app auth start response");
            }
        }

        // A rejected authentication ends the session through disconnect(). On success, bits 0, 1
        // and 2 of flags each become one boolean of the new info. VIN and head unit ID start empty
        // (null and 0) and are filled in later from CAN data.
        @Override
        public void appAuthFinishResponse(boolean authenticated, byte[] seed, int flags, String brandName) {
            Log.d("LpaCommunicator", "LPA communicator receives app auth finish resonse: succeeded(" + authenticated + ")");
            if (!authenticated) {
                disconnect();
                return;
            }

            HeadUnitInfo headUnitInfo = new HeadUnitInfo(null, 0,
                    (flags & 0x00000001) != 0,
                    (flags & 0x00000002) != 0,
                    (flags & 0x00000004) != 0,
                    brandName);
            handleConnection(headUnitInfo, seed);
        }

        @Override
        public void appConnFinishNotice() {
            Log.d("LpaCommunicator", "LPA communicator receives app connection finish notice");
            disconnect();
        }

        // Completes the send under reserved ID -1 that sendCommSettings started; the errors value
        // is only logged.
        @Override
        public void canDataCommSettingsResponse(boolean complete, int errors) {
            Log.d("LpaCommunicator", "LPA communicator receives response for CAN data communication settings: " + "succeeded(" + complete + ") info(0x" + Integer.toHexString(errors) + ")");
            dataSendingManager.complete((byte) -1, complete);
        }

        // Posts the data to the low-level handler if one is set, and acknowledges it at once, with
        // or without a handler.
        @Override
        public void binaryData(byte messageId, int dataType, byte[] data) {
            synchronized (LpaCommunicator.this) {
                if (lowLevelDataHandler != null) {
                    notificationHandler.notifyBinaryData(lowLevelDataHandler, dataType, data);
                }
                sendDataReceiptResponse(messageId, true);
            }
        }

        // Rejects binary data the parser could not complete.
        @Override
        public void incompleteBinaryData(byte messageId) {
            sendDataReceiptResponse(messageId, false);
        }

        // Posts to the main looper, where dispatchMessage runs, so messages are handled
        // asynchronously and in arrival order.
        @Override
        public void message(int messageType, int value) {
            notificationHandler.notifyMessage(LpaCommunicator.this, messageType, value);
        }

        // Parts go to dividedCanDataManager first. A null result means the set is not yet whole,
        // and nothing is sent back until it is. A whole set updates head unit info, feeds the
        // vehicle info provider, is posted to the low-level handler and is acknowledged. All of
        // that happens under the lock, so a concurrent disconnect cannot interleave with it.
        @Override
        public void canData(byte messageId, long timestamp, int dataType, CanMessage[] messages) {
            messages = dividedCanDataManager.reassemble(messages, messageId, dataType);
            if (messages == null) {
                return;
            }

            synchronized (LpaCommunicator.this) {
                tryUpdateHeadUnitInfo(messages);

                if (vehicleInfoProvider != null) {
                    vehicleInfoProvider.dispatchCanMessages(timestamp, messages);
                }

                if (lowLevelDataHandler != null) {
                    notificationHandler.notifyCanData(lowLevelDataHandler, dataType, timestamp, messages);
                }

                sendDataReceiptResponse(messageId, true);
            }
        }

        @Override
        public void incompleteCanData(byte messageId) {
            // Drops the parts collected for this ID before rejecting it.
            dividedCanDataManager.discard(messageId);
            sendDataReceiptResponse(messageId, false);
        }

        @Override
        public void binaryDataFragment(byte messageId, int dataType, int totalLength, int offset, byte[] fragment) {
            // Fragmented binary data is not supported, so every fragment is rejected.
            Log.w("LpaCommunicator", "LPA communicator don't support receiving binary data fragment. Will send NAK");
            sendDataReceiptResponse(messageId, false);
        }

        @Override
        public void incompleteBinaryDataFragment(byte messageId) {
            sendDataReceiptResponse(messageId, false);
        }

        @Override
        public void dataReceiptResponse(byte originalMessageId, boolean acknowledged) {
            // Completes the tracked send with this ID; DataSendingManager passes the outcome on to
            // that send's handler.
            dataSendingManager.complete(originalMessageId, acknowledged);
        }

    };


    private final DividedCanDataManager.Listener dividedCanDataListener = new DividedCanDataManager.Listener() {
        @Override
        public void onTiredOfWaiting(byte messageId) {
            sendDataReceiptResponse(messageId, false);
        }
    };


    private final DataSendingManager.Delegate sendingDelegate = new DataSendingManager.Delegate() {
        @Override
        public boolean onSendingPayloadRequired(byte[] payload) {
            return sendLpapPayload(payload);
        }
    };


    /**
     * Implemented by the transport subclass. It is called with the communicator's lock held on
     * several paths, such as sendAppAuthStartResponse and the receipt response for CAN data. An
     * implementation must therefore not wait on a thread that needs this lock.
     */
    abstract protected boolean sendLpapPayload(byte[] payload);



    /**
     * Moves callbacks onto the main looper, posting one Message per recipient. Arguments that do
     * not fit in arg1 and arg2 travel in a MessagePool holder with up to three fields, which is
     * recycled after the callback. Callbacks run without the communicator's lock, except
     * dispatchMessage, which takes the lock itself.
     */
    private static final class NotificationHandler extends Handler {

        private static final int MSG_HEAD_UNIT_CONNECTED = 1;
        private static final int MSG_HEAD_UNIT_DISCONNECTED = 2;
        private static final int MSG_VIN_AVAILABLE = 3;
        private static final int MSG_HEAD_UNIT_ID_AVAILABLE = 4;
        private static final int MSG_STEERING_REMOTE_CONTROL_MODE_CHANGED = 5;
        private static final int MSG_BINARY_DATA_RECEIVED = 6;
        private static final int MSG_MESSAGE_RECEIVED = 7;
        private static final int MSG_CAN_DATA_RECEIVED = 8;

        public NotificationHandler(Looper looper) {
            super(looper);
        }

        /**
         * The casts follow the pairing the notify methods set up: first holds the recipient, and
         * second and third hold the arguments in callback order. Changing a notify method means
         * changing its case here too.
         */
        @Override
        public void handleMessage(Message msg) {
            int type = msg.what;
            MessagePool pool;
            switch (type) {
                case MSG_HEAD_UNIT_CONNECTED:
                    pool = (MessagePool) msg.obj;
                    ((LpaCommunicator.HeadUnitStatusListener) pool.first).onHeadUnitConnected((HeadUnitInfo) pool.second);
                    pool.recycle();
                    break;
                case MSG_HEAD_UNIT_DISCONNECTED:
                    pool = (MessagePool) msg.obj;
                    ((LpaCommunicator.HeadUnitStatusListener) pool.first).onHeadUnitDisconnected((HeadUnitInfo) pool.second);
                    pool.recycle();
                    break;
                case MSG_VIN_AVAILABLE:
                    pool = (MessagePool) msg.obj;
                    ((LpaCommunicator.HeadUnitStatusListener) pool.first).onVinAvailable((String) pool.second, (HeadUnitInfo) pool.third);
                    pool.recycle();
                    break;
                case MSG_HEAD_UNIT_ID_AVAILABLE:
                    pool = (MessagePool) msg.obj;
                    ((LpaCommunicator.HeadUnitStatusListener) pool.first).onHeadUnitIdAvailable((String) pool.second, (HeadUnitInfo) pool.third);
                    pool.recycle();
                    break;
                case MSG_STEERING_REMOTE_CONTROL_MODE_CHANGED:
                    // The mode fits in arg1, so this case needs no pooled holder, just like the
                    // message case below.
                    int mode = msg.arg1;
                    ((LpaCommunicator.SteeringRemoteControlListener) msg.obj).onSteeringRemoteControlModeChanged(mode);
                    break;
                case MSG_BINARY_DATA_RECEIVED:
                    int dataType = msg.arg1;
                    pool = (MessagePool) msg.obj;
                    ((LpaCommunicator.LowLevelDataHandler) pool.first).onBinaryDataReceived(dataType, (byte[]) pool.second);
                    pool.recycle();
                    break;
                case MSG_MESSAGE_RECEIVED:
                    int messageType = msg.arg1;
                    int value = msg.arg2;
                    ((LpaCommunicator) msg.obj).dispatchMessage(messageType, value);
                    break;
                case MSG_CAN_DATA_RECEIVED:
                    int canDataType = msg.arg1;
                    pool = (MessagePool) msg.obj;
                    ((LpaCommunicator.LowLevelDataHandler) pool.first).onCanDataReceived(canDataType, (Long) pool.second, (CanMessage[]) pool.third);
                    pool.recycle();
                    break;
                default:
                    break;
            }
        }

        public void notifyConnected(Set<HeadUnitStatusListener> listeners, HeadUnitInfo headUnitInfo) {
            for (HeadUnitStatusListener listener : listeners) {
                obtainMessage(MSG_HEAD_UNIT_CONNECTED, MessagePool.obtain(listener, headUnitInfo, null)).sendToTarget();
            }
        }

        public void notifyDisconnected(Set<HeadUnitStatusListener> listeners, HeadUnitInfo headUnitInfo) {
            for (HeadUnitStatusListener listener : listeners) {
                obtainMessage(MSG_HEAD_UNIT_DISCONNECTED, MessagePool.obtain(listener, headUnitInfo, null)).sendToTarget();
            }
        }

        public void notifyVinAvailable(Set<HeadUnitStatusListener> listeners, String vin, HeadUnitInfo headUnitInfo) {
            for (HeadUnitStatusListener listener : listeners) {
                obtainMessage(MSG_VIN_AVAILABLE, MessagePool.obtain(listener, vin, headUnitInfo)).sendToTarget();
            }
        }

        public void notifyHeadUnitIdAvailable(Set<HeadUnitStatusListener> listeners, String headUnitId, HeadUnitInfo headUnitInfo) {
            for (HeadUnitStatusListener listener : listeners) {
                obtainMessage(MSG_HEAD_UNIT_ID_AVAILABLE, MessagePool.obtain(listener, headUnitId, headUnitInfo)).sendToTarget();
            }
        }

        public void notifySteeringRemoteControlMode(SteeringRemoteControlListener listener, int mode) {
            obtainMessage(MSG_STEERING_REMOTE_CONTROL_MODE_CHANGED, mode, 0, listener).sendToTarget();
        }

        public void notifyBinaryData(LowLevelDataHandler handler, int dataType, byte[] data) {
            obtainMessage(MSG_BINARY_DATA_RECEIVED, dataType, 0, MessagePool.obtain(handler, data, null)).sendToTarget();
        }

        public void notifyMessage(LpaCommunicator listener, int messageType, int value) {
            obtainMessage(MSG_MESSAGE_RECEIVED, messageType, value, listener).sendToTarget();
        }

        public void notifyCanData(LowLevelDataHandler handler, int dataType, long timestamp, CanMessage[] messages) {
            // The timestamp is boxed to travel in the holder and unboxed again in handleMessage.
            obtainMessage(MSG_CAN_DATA_RECEIVED, dataType, 0, MessagePool.obtain(handler, Long.valueOf(timestamp), messages)).sendToTarget();
        }

    }



    /**
     * Receives one of the SEND_RESULT_* codes for a send that was started with this handler.
     */
    public interface SendResultHandler {


        void handleSendResult(int result);

    }



    /**
     * Called on the main thread. The VIN and head unit ID callbacks also carry the updated info
     * object.
     */
    public interface HeadUnitStatusListener {

        void onHeadUnitConnected(HeadUnitInfo headUnitInfo);

        void onHeadUnitDisconnected(HeadUnitInfo headUnitInfo);

        void onVinAvailable(String vin, HeadUnitInfo headUnitInfo);

        void onHeadUnitIdAvailable(String headUnitId, HeadUnitInfo headUnitInfo);
    }


    public interface SteeringRemoteControlListener {

        void onSteeringRemoteControlModeChanged(int mode);

    }


    /**
     * Returning true from onMessageReceived stops the built-in handling in dispatchMessage. The
     * communicator does not read the int results of the data callbacks and sends its own
     * acknowledgement for received data.
     */
    public interface LowLevelDataHandler {

        boolean onMessageReceived(int messageType, int value);

        int onBinaryDataReceived(int dataType, byte[] data);

        int onCanDataReceived(int dataType, long timestamp, CanMessage[] messages);

        int NOT_HANDLED = 0x00;

        int ACK = 0x00000001;

        int NAK = 0x00000002;

    }


    public interface MeterLinkHandler {

        void onMeterLinkAvailabilityReplied(boolean isAvailable);

    }


    public interface VoiceRecognitionHandler {

        void onStartVoiceRecognitionRequested();

    }


    public interface NavigationLinkHandler {

        void onNavigationRequestResponded(boolean success);

    }



    /**
     * Fields are final, and build() hands over fresh copies of the builder's collections. The
     * package-private fields are read by the communicator and by helpers such as
     * CanDataCommSetting.fromSettings.
     */
    public static class Settings {

        /**
         * Feature bits for setEnabledFeatures. METER_COMMUNICATION gates the meter send methods.
         * HELPNET_COMMUNICATION selects the long send timeout and, in build(), clears every other
         * bit.
         */
        public static final int DRIVING_STATUS = 0x00000010;

        public static final int VEHICLE_LOCATION = 0x00000008;

        public static final int METER_COMMUNICATION = 0x00000002;

        public static final int CRM_COMMUNICATION = 0x00000001;

        public static final int HELPNET_COMMUNICATION = 0x00000004;

        final long appId;

        final int appVersion;

        final int features;

        /**
         * Holds IDs after expansion: group IDs are already replaced by their member IDs.
         */
        final Set<Integer> vehicleInfoIds;

        /**
         * Keyed by network ID; the builder accepts only 0 to 3.
         */
        final Map<Integer, Set<CanDataIdentifier>> additionalCanData;

        final boolean cyclicTransmission;

        /**
         * Milliseconds; it is sent in units of 100 ms when the communication settings are encoded.
         */
        final long transmissionInterval;

        /**
         * 1 by default; the builder's mode methods set it to 2 or 3.
         */
        final int mode;

        final UUID udn;


        private Settings(long appId, int appVersion, int features, Set<Integer> vehicleInfoIds, Map<Integer, Set<CanDataIdentifier>> additionalCanData, boolean cyclicTransmission, long transmissionInterval, int mode, java.util.UUID udn) {
            this.appId = appId;
            this.appVersion = appVersion;
            this.features = features;
            this.vehicleInfoIds = vehicleInfoIds;
            this.additionalCanData = additionalCanData;
            this.cyclicTransmission = cyclicTransmission;
            this.transmissionInterval = transmissionInterval;
            this.mode = mode;
            this.udn = udn;
        }

        @Override
        public String toString() {
            // Logs only the vehicle info count, so the ID contents, the extra CAN data, mode and
            // UDN are not printed.
            return String.format(Locale.US, "<CommunicatorSettings: appId(0x%x) appVersion(0x%x) features(0x%x) " +
                            "vehicleInfo(%d entries) cyclic(%b) interval(%d msec)>", appId, appVersion, features, vehicleInfoIds.size(),
                    cyclicTransmission, transmissionInterval);
        }


        /**
         * Defaults are app ID 0xFF, version and features 0, no vehicle info or extra CAN data,
         * cyclic transmission on with a 1000 ms interval, and mode 1. Setters return the builder
         * for chaining.
         */
        static public class Builder {

            private long appId;

            private int appVersion;

            private int features;

            private final Set<Integer> vehicleInfoIds;

            private final Map<Integer, Set<CanDataIdentifier>> additionalCanData;

            private boolean cyclicTransmission;

            private long transmissionInterval;

            private int mode;

            private java.util.UUID udn;


            public Builder() {
                appId = 0xFFL;
                appVersion = 0x00000000;
                features = 0x00000000;
                vehicleInfoIds = new HashSet<>();

                additionalCanData = new HashMap<>();
                cyclicTransmission = true;
                transmissionInterval = 1000;
                mode = 1;
                udn = null;
            }

            public Builder setEnabledFeatures(int features) {
                this.features = features;
                return this;
            }

            public Builder setCommunicatingVehicleInfo(int[] infoIds) {
                // Replaces the previous IDs rather than adding to them. Negative values are group
                // IDs that build() expands.
                vehicleInfoIds.clear();
                for (int id : infoIds) {
                    vehicleInfoIds.add(id);
                }
                return this;
            }

            public Builder setAdditionalRequiredCanData(int networkId, CanDataIdentifier[] identifiers) {
                // Network IDs outside 0 to 3 are ignored without error. For a valid network, the
                // identifiers replace any set earlier for it, and other networks keep theirs.
                if (networkId != 0
                        && networkId != 1
                        && networkId != 2
                        && networkId != 3) {
                    return this;
                }

                Set<CanDataIdentifier> target = additionalCanData.get(networkId);
                if (target == null) {
                    target = new HashSet<>();
                    additionalCanData.put(networkId, target);
                } else {
                    target.clear();
                }
                for (CanDataIdentifier id : identifiers) {
                    target.add(id);
                }
                return this;
            }

            public Builder setVehicleInfoCyclicTransmissionEnabled(boolean enabled) {
                this.cyclicTransmission = enabled;
                return this;
            }

            public Builder setVehicleInfoTransmissionInterval(long intervalMillis) {
                this.transmissionInterval = intervalMillis;
                return this;
            }

            public Builder enableMirrorLinkMode(java.util.UUID udn) {
                // Switches to mode 2 and requires a non-null UDN. The last mode call wins, and the
                // mode-3 method does not clear a UDN set earlier.
                if (udn == null) {
                    throw new NullPointerException("udn is null");
                }
                mode = 2;
                this.udn = udn;
                return this;
            }

            public Builder enableRealVncMode() {
                mode = 3;
                return this;
            }


            // Positive IDs are kept; negative IDs are expanded to the IDs of their group.
            static private Set<Integer> expandVehicleInfoIds(Set<Integer> ids) {
                // An empty set is returned as is, skipping the definitions lookup. Zero IDs are
                // dropped, and a negative ID with no group definition adds nothing. For example,
                // {5, -2} where group -2 holds {7, 8} gives {5, 7, 8}.
                if (ids.isEmpty()) {
                    return ids;
                }

                VehicleInfoDefinitions definitions = VehicleInfoDefinitions.getInstance();
                Set<Integer> expandedIds = new HashSet<>();
                for (int id : ids) {
                    if (id > 0) {
                        expandedIds.add(id);
                        continue;
                    }
                    if (id < 0) {
                        VehicleInfoGroup group = definitions.getGroupDefinition(id);
                        if (group != null) {
                            for (int i : group.getInfoIds()) {
                                expandedIds.add(i);
                            }
                        }
                    }
                }

                return expandedIds;
            }


            public Settings build() {
                // Expands group IDs, then makes HELPNET exclusive: features 0x6 (METER plus
                // HELPNET) becomes 0x4. This rewrites the builder's own features field, so later
                // builds from the same builder keep HELPNET alone.
                Set<Integer> expandedVehicleInfoIds = expandVehicleInfoIds(vehicleInfoIds);

                if ((features & HELPNET_COMMUNICATION) != 0) {
                    features = HELPNET_COMMUNICATION;
                }

                // The Settings keep copies, so later builder calls leave them as built.
                Map<Integer, Set<CanDataIdentifier>> canData = new HashMap<>();
                for (Map.Entry<Integer, Set<CanDataIdentifier>> entry : additionalCanData.entrySet()) {
                    // Each per-network set is copied as well as the map itself.
                    canData.put(entry.getKey(), new HashSet<>(entry.getValue()));
                }
                return new Settings(appId, appVersion, features, new HashSet<>(expandedVehicleInfoIds),
                        canData, cyclicTransmission, transmissionInterval, mode, udn);
            }

        }

    }

}
