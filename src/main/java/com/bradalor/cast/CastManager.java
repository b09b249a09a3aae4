/*
 * Connects Android Wi-Fi display casting to a Unity scene and an optional Java listener, reaching
 * hidden DisplayManager, WifiDisplayStatus and RouteInfo methods through reflection. init must run
 * first, because it stores the Context, the router and display services, and the cached
 * WifiDisplayStatus that most other methods read. start then registers a receiver for display
 * status broadcasts and an observer on the is_cast_connected global setting. Each status broadcast
 * re-reads the cached status and rebuilds a device list into mDeviceListArray, which a main-looper
 * Handler delivers to Unity and the listener after a delay. While a search is active, every
 * MediaRouter route event reports one remote-display route as a connect result, and the settings
 * observer forwards changes of the connection flag to Unity.
 */
package com.bradalor.cast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.media.MediaRouter.RouteInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so a process holds one shared cast state, and any method that touches
 * mContext or the services needs init to have run first.
 */
public final class CastManager {

    private static final String TAG = "CastManager";
    private static final boolean DEBUG = false;

    /**
     * Set by init; used to enumerate routes and to add and remove the scan callback.
     */
    private static MediaRouter mRouter = null;
    /**
     * Target of the reflective getWifiDisplayStatus, connectWifiDisplay and forgetWifiDisplay
     * calls.
     */
    private static DisplayManager mDisplayManager = null;
    private static Context mContext = null;
    /**
     * Optional listener; while it is null, results go only to Unity.
     */
    private static Callback mCallback = null;
    /**
     * Guards searchAvailableDevice so the router callback is added once per search;
     * stopSearchAvailableDevice clears it.
     */
    private static boolean mActiveScan = false;
    /**
     * True between start and the next stop, so stop unregisters the receiver only when it was
     * registered, because unregisterReceiver throws IllegalArgumentException for an unknown
     * receiver.
     */
    private static boolean mHasRegistered = false;
    /**
     * In-memory copy of the cast_connect_address global setting; written by setCastConnectAddress
     * and re-read by init and by the no-argument disconnectDevice.
     */
    private static String mConnectAddress;
    /**
     * Cached hidden WifiDisplayStatus, held as Object because its class is reached only by
     * reflection; getWifiDisplayStatus replaces it on init and on each status broadcast, and it
     * keeps its previous value, initially null, when that lookup fails.
     */
    private static Object mWifiDisplayStatus = null;
    /**
     * Last known value of is_cast_connected, where 1 means connected; comparing against it lets
     * setIsCastConnected skip redundant writes and lets the observer message Unity only on a
     * change.
     */
    private static int mIsWFDConnectedInt = 0;

    /**
     * Scratch map for one refresh pass, keyed by device address, so a display found both in the
     * status list and as a router route collapses into one entry with the later put winning; it is
     * cleared at the end of every pass and on a forget.
     */
    private static Map<String, DisplayDeviceInfo> mUnpairedDevicesMap = new HashMap<String, DisplayDeviceInfo>();
    /**
     * Delay in milliseconds, 3 * 1000 = 3000, between the first status broadcast of a burst and
     * delivery of the device list.
     */
    private final static long DISPLAY_DEVICE_DISAPPEAR_TIMEOUT = 3 * 1000; // 3
                                                                           // second
    private static JSONArray mDeviceListArray = new JSONArray();

    /**
     * SSID text the platform reports when no network is known; getConnectedWifiInfo treats it as
     * not connected.
     */
    public static final String NONE = "<unknown ssid>";
    /**
     * The only action the status receiver is registered for in start.
     */
    public static final String ACTION_WIFI_DISPLAY_STATUS_CHANGED = "android.hardware.display.action.WIFI_DISPLAY_STATUS_CHANGED";
    /**
     * Route type bit passed both to MediaRouter.addCallback and to the reflective matchesTypes
     * filter.
     */
    public static final int ROUTE_TYPE_REMOTE_DISPLAY = 0x0004;
    /**
     * Compared with WifiDisplayStatus.getFeatureState: UNAVAILABLE makes isCastEnable return
     * false, and only ON lets a device-list refresh run.
     */
    public static final int FEATURE_STATE_UNAVAILABLE = 0;
    public static final int FEATURE_STATE_DISABLED = 1;
    public static final int FEATURE_STATE_OFF = 2;
    public static final int FEATURE_STATE_ON = 3;
    /**
     * Written into the "state" field of each device JSON object; UNPAIRED (-1) marks a display
     * seen only in the status list and not remembered.
     */
    public static final int DISPLAY_STATE_UNPAIRED = -1;
    public static final int DISPLAY_STATE_NOT_CONNECTED = 0;
    public static final int DISPLAY_STATE_CONNECTING = 1;
    public static final int DISPLAY_STATE_CONNECTED = 2;
    /**
     * Compared with the reflective getStatusCode result; only SCANNING, CONNECTING and CONNECTED
     * change the outcome, and every other code maps to DISPLAY_STATE_NOT_CONNECTED.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_SCANNING = 1;
    public static final int STATUS_CONNECTING = 2;
    public static final int STATUS_AVAILABLE = 3;
    public static final int STATUS_NOT_AVAILABLE = 4;
    public static final int STATUS_IN_USE = 5;
    public static final int STATUS_CONNECTED = 6;

    /**
     * Per-address record collected during one refresh pass and then turned into one JSON object of
     * the device list.
     */
    private static class DisplayDeviceInfo {
        public String mDisplayAddress;
        public String mDisplayName;
        public int mState;
        public long mTimeStamp;

        public DisplayDeviceInfo(String displayAddress, String displayName, int state, long timeStamp) {

            this.mDisplayAddress = displayAddress;
            this.mDisplayName = displayName;
            this.mState = state;
            this.mTimeStamp = timeStamp;
        }
    }

    public static void CastManger() {
    }

    /**
     * Message code for the delayed device-list delivery; checking hasMessages on it keeps at most
     * one delivery pending.
     */
    private static final int MSG_REFRESH_DEVICE_LIST_CALLBAK = 1;
    // Message handler
    private static final Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so delivery to Unity and to the listener happens on the main
        // thread, whichever thread queued the message.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_DEVICE_LIST_CALLBAK:
                    notifyDeviceListCallback();
                    break;
                default:
                    // Any other message code is only logged.
                    Log.d(TAG, "handle unknow message");
                    break;
            }
        }
    };

    /**
     * Initialization in activity
     * 
     * @param context
     */
    public static void init(Context context) {
        Log.d(TAG, "init");
        // mContext, mRouter and mDisplayManager are read directly by the other methods, so this
        // must run before any of them.
        mContext = context;
        mRouter = (MediaRouter) mContext.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        mDisplayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        // Needs mDisplayManager from the line above, because it invokes the hidden
        // getWifiDisplayStatus on it.
        getWifiDisplayStatus();
        // Seeds the cached flag and address from the global settings; the flag defaults to 0 (not
        // connected) when the setting is absent.
        mIsWFDConnectedInt = Settings.Global.getInt(mContext.getContentResolver(),
                "is_cast_connected", 0);
        mConnectAddress = Settings.Global.getString(mContext.getContentResolver(),
                "cast_connect_address");
    }

    /**
     * Register the broadcast and contentObserver
     */
    public static void start() {
        Log.d(TAG, "start");
        // Registers the status receiver and then the settings observer; stop undoes both, so calls
        // to the two should be paired.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_WIFI_DISPLAY_STATUS_CHANGED);
        mContext.registerReceiver(mReceiver, intentFilter);
        mHasRegistered = true;
        // notifyForDescendants is false, so only the exact is_cast_connected URI triggers the
        // observer.
        mContext.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor("is_cast_connected"), false, mSettingsObserver);
    }

    /**
     * Stop search available device and unregister the broadcast and
     * contentObserver
     */
    public static void stop() {
        Log.d(TAG, "stop-->HasRegistered : " + mHasRegistered);
        if (mHasRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mHasRegistered = false;
        }
        // Also removes the router callback, so route events stop until the next
        // searchAvailableDevice.
        mContext.getContentResolver().unregisterContentObserver(mSettingsObserver);
        stopSearchAvailableDevice();
    }

    /**
     * Judge the status of wifi
     *
     * @return boolean true for wifi is open while other for wifi is not open
     */
    public static boolean isWifiOn() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        int wifiState = wifiManager.getWifiState();
        // Only WIFI_STATE_ENABLED counts; ENABLING and the other transitional states return false.
        boolean result = wifiState == WifiManager.WIFI_STATE_ENABLED;
        Log.d(TAG, "isWifiOn()-->result : " + result);
        return result;
    }

    /**
     * 
     * @return boolean true for supported while other for not supported
     */
    public static boolean isCastEnable() {
        Log.d(TAG, "isCastEnable()");
        boolean featureStateAvailable = false;
        try {
            // Any reflection failure, including a null cached status that throws on getClass, is
            // caught below and leaves featureStateAvailable false, so the method then returns
            // false.
            Method getFeatureState = mWifiDisplayStatus.getClass()
                    .getDeclaredMethod("getFeatureState");
            getFeatureState.setAccessible(true);
            int featureState = (int) getFeatureState.invoke(mWifiDisplayStatus);
            featureStateAvailable = mWifiDisplayStatus != null
                    && featureState != FEATURE_STATE_UNAVAILABLE;
            Log.d(TAG, "isCastEnable-->featureStateAvailable: " + featureStateAvailable);
        } catch (Exception e) {
            Log.d(TAG, "isCastEnable-->e : " + e);
        }

        // All three must hold: a display service, a Wi-Fi P2P service and a feature state other
        // than UNAVAILABLE; DISABLED, OFF and ON all count as enabled.
        return mContext.getSystemService(Context.DISPLAY_SERVICE) != null
                && mContext.getSystemService(Context.WIFI_P2P_SERVICE) != null
                && featureStateAvailable;
    }

    /**
     * Judge the status of connection
     *
     * @return boolean true for connected while other for not connected
     */
    public static boolean isCastConnected() {
        // Re-reads the setting on each call instead of trusting the cache, and refreshes the cache
        // as a side effect; only the value 1 counts as connected.
        mIsWFDConnectedInt = Settings.Global.getInt(mContext.getContentResolver(),
                "is_cast_connected", 0);
        Log.d(TAG, "isCastConnected()-->mIsWFDConnectedInt : " + mIsWFDConnectedInt);
        return mIsWFDConnectedInt == 1;
    }

    /**
     * Writes the flag only when it differs from the cache, so repeating the same value never
     * touches Settings; the cache is updated before the write, so the observer then sees no
     * difference and sends nothing.
     */
    private static void setIsCastConnected(int connectState) {
        Log.d(TAG, "setIsCastConnected--> connectState : " + connectState
                + ", mIsWFDConnectedInt : " + mIsWFDConnectedInt);
        if (mIsWFDConnectedInt == connectState) {
            return;
        } else {
            mIsWFDConnectedInt = connectState;
            Settings.Global.putInt(mContext.getContentResolver(), "is_cast_connected",
                    mIsWFDConnectedInt);

            // A transition to 0 also clears the stored address; for example, going 1 then 0 leaves
            // cast_connect_address as the empty string.
            if (connectState == 0) {
                setCastConnectAddress("");
            }
        }

    }

    private static void setCastConnectAddress(String address) {
        Log.d(TAG, "setCastConnectAddress--> address : " + address);
        // Updates the field and the global setting together, so the no-argument disconnectDevice,
        // which re-reads the setting, sees the same address.
        mConnectAddress = address;
        Settings.Global.putString(mContext.getContentResolver(), "cast_connect_address",
                mConnectAddress);
    }

    /**
     * Turn on wifi display
     */
    public static void enableCast() {
        Log.d(TAG, "enableCast()");
        // Only writes wifi_display_on as 1; nothing here waits for or checks how the platform
        // reacts.
        Settings.Global.putInt(mContext.getContentResolver(), "wifi_display_on", 0x1);
    }

    /**
     * Turn off wifi display
     */
    public static void disableCast() {
        Log.d(TAG, "disableCast()");
        // Only writes wifi_display_on as 0, with no result checked.
        Settings.Global.putInt(mContext.getContentResolver(), "wifi_display_on", 0x0);
    }

    /**
     * Search available device for connecting
     */
    public static void searchAvailableDevice() {
        Log.d(TAG, "searchAvailableDevice()--> mActiveScan is " + mActiveScan);
        // Repeated calls do nothing: the callback is added once with active scan, and later calls
        // are ignored until stopSearchAvailableDevice resets the flag.
        if (!mActiveScan) {
            // CALLBACK_FLAG_PERFORM_ACTIVE_SCAN asks the router to actively discover routes while
            // the callback is attached; each route event then runs
            // refreshActiveWfdDeviceForCallback.
            mRouter.addCallback(ROUTE_TYPE_REMOTE_DISPLAY, mRouterCallback,
                    MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
            mActiveScan = true;
        }
    }

    /**
     * Stop search available device
     */
    public static void stopSearchAvailableDevice() {
        Log.d(TAG, "stopSearchAvailableDevice()--> mActiveScan is " + mActiveScan);
        // The callback is removed whether or not a search is active; only the flag update depends
        // on it.
        mRouter.removeCallback(mRouterCallback);
        if (mActiveScan) {
            mActiveScan = false;
        }
    }

    /**
     * connect the available device
     * 
     * @param deviceAddress
     *            device address want to be connected
     */
    public static void connectDevice(String deviceAddress) {
        try {
            // Looks the address up in the cached status snapshot; an address missing from the last
            // snapshot is ignored, so a connect relies on a recent status broadcast.
            Object wifiDisplay = findWifiDisplay(deviceAddress);

            if (wifiDisplay == null) {
                Log.d(TAG, "connectDevice-->wifiDisplay is null just return");
                return;
            }

            Method canConnect = wifiDisplay.getClass().getDeclaredMethod("canConnect");
            canConnect.setAccessible(true);
            Object canConnecRst = canConnect.invoke(wifiDisplay);

            Log.d(TAG, "connectDevice-->address:" + deviceAddress + ",canConnect:"
                    + canConnecRst);

            // Only a display whose canConnect returns true is connected; the address is stored
            // first, so it stays in the setting even if the connectWifiDisplay invoke throws.
            if ((boolean) canConnecRst) {

                setCastConnectAddress(deviceAddress);

                Method connectWifiDisplayMethod = mDisplayManager.getClass().getDeclaredMethod(
                        "connectWifiDisplay", String.class);
                connectWifiDisplayMethod.setAccessible(true);
                connectWifiDisplayMethod.invoke(mDisplayManager, deviceAddress);
            }
        } catch (Exception e) {
            // Any reflection failure, including a canConnect result that cannot be cast to
            // boolean, is logged and swallowed, and the caller gets no signal.
            Log.e(TAG, "connectDevice has exception of ", e);
        }
    }

    /**
     * disconnect with the device in connecting
     *
     * @param address
     *            device address want to be disconnected
     */
    public static void disconnectDevice(String address) {
        // Disconnects by invoking the hidden forgetWifiDisplay with the given address; failures
        // are only logged.
        Log.d(TAG, "disconnectDevice-->address:" + address);

        try {
            Method forgetWifiDisplayMethod = mDisplayManager.getClass().getDeclaredMethod(
                    "forgetWifiDisplay", String.class);
            forgetWifiDisplayMethod.setAccessible(true);
            forgetWifiDisplayMethod.invoke(mDisplayManager, address);
        } catch (Exception e) {
            Log.e(TAG, "disconnectDevice has exception of ", e);
        }
    }

    /**
     * disconnect with the device in connecting, using the stored connect
     * address
     */
    public static void disconnectDevice() {
        // Reads the address from the global setting rather than the field, so a value written
        // before this process started is still used; a missing setting gives null, which is passed
        // on as is.
        mConnectAddress = Settings.Global.getString(mContext.getContentResolver(),
                "cast_connect_address");
        Log.d(TAG, "disconnectDevice-->mConnectAddress:" + mConnectAddress);

        try {
            Method forgetWifiDisplayMethod = mDisplayManager.getClass().getDeclaredMethod(
                    "forgetWifiDisplay", String.class);
            forgetWifiDisplayMethod.setAccessible(true);
            forgetWifiDisplayMethod.invoke(mDisplayManager, mConnectAddress);
        } catch (Exception e) {
            Log.e(TAG, "disconnectDevice has exception of ", e);
        }
    }

    /**
     * Jump to wifi setting
     */
    public static void openWifiSettings() {
        Log.d(TAG, "openWifiSettings()");

        Intent intent = new Intent();
        // Launches a fixed settings activity by explicit component name; startActivity throws
        // ActivityNotFoundException when that component is not installed.
        intent.setClassName("com.hisense.vrsettings", "com.hisense.vrsettings.HvrSettingsActivity");
        mContext.startActivity(intent);
    }

    /**
     * @return JSON string with bssid, ssid, rssi and frequency, or an empty
     *         string when no wifi is connected
     */
    public static String getConnectedWifiInfo() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        Log.d(TAG, "getConnectedWifiInfo()-->info : " + info);

        // A null info, a null SSID or the unknown-SSID marker means not connected; getSSID usually
        // wraps the name in double quotes, and those quotes are kept in the JSON.
        if (info != null && info.getSSID() != null && !NONE.equals(info.getSSID())) {
            String ssid = info.getSSID();
            String bssid = info.getBSSID();

            // The BSSID must also be non-null and differ from the literal zero address; otherwise
            // the empty string is returned.
            if (bssid != null && !bssid.equals("00:00:00:00:00:00")) {

                int rssi = info.getRssi();
                int frequency = info.getFrequency();
                // For example, a BSSID, an SSID, rssi -55 and frequency 5180 become one object
                // string with exactly those four keys.
                return getJSONStringOfConnectWifiInfo(bssid, ssid, rssi, frequency);
            }
        }

        return "";
    }

    /**
     * Get wifi display status
     */
    private static void getWifiDisplayStatus() {
        try {
            // The default instance built here is overwritten by the invoke result before use, so
            // only whether construction succeeds matters: a missing class or constructor aborts
            // before the field changes.
            Class<?> WifiDisplayStatus_Class = Class
                    .forName("android.hardware.display.WifiDisplayStatus");
            Object wifiDisplayStatus = WifiDisplayStatus_Class.getConstructor().newInstance();
            Method getWifiDisplayStatusMethod = mDisplayManager.getClass().getDeclaredMethod(
                    "getWifiDisplayStatus");
            getWifiDisplayStatusMethod.setAccessible(true);
            wifiDisplayStatus = getWifiDisplayStatusMethod.invoke(mDisplayManager);

            // Any of the listed exceptions leaves mWifiDisplayStatus unchanged; other runtime
            // exceptions, such as one from a null mDisplayManager, reach the caller.
            mWifiDisplayStatus = wifiDisplayStatus;

            Log.d(TAG, "getWifiDisplayStatus-->mWifiDisplayStatus : " + mWifiDisplayStatus);
        } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException
                | ClassNotFoundException | InstantiationException e) {
            Log.e(TAG, "Failed to invoke getWifiDisplayStatus of ", e);

        }
    }

    /*
     * find debices in list according address
     */
    private static Object findWifiDisplay(String deviceAddress) {
        // Linear search over getDisplays of the cached status; returns the first display whose
        // getDeviceAddress equals the argument, or null when nothing matches, the status or
        // address is null, or reflection fails.
        Object retDisplay = null;

        try {
            // Throws ClassNotFoundException, caught below, on platforms without the hidden
            // WifiDisplay class, so null is returned before any further lookup.
            Class.forName("android.hardware.display.WifiDisplay");

            if (mWifiDisplayStatus == null || deviceAddress == null) {
                return retDisplay;
            }

            Method getDisplays = mWifiDisplayStatus.getClass().getDeclaredMethod("getDisplays");
            getDisplays.setAccessible(true);
            Object wifiDisplays = getDisplays.invoke(mWifiDisplayStatus);

            Log.d(TAG, "findWifiDisplay-->wifiDisplays : " + wifiDisplays);

            // When getDisplays returns something other than an array, the loop sees no displays
            // and null is returned.
            Object[] displays = new Object[] {};
            if (wifiDisplays.getClass().isArray()) {
                displays = (Object[]) wifiDisplays;
            }

            String displayAddress = null;

            for (Object display : displays) {

                Method getDeviceAddress = display.getClass().getDeclaredMethod("getDeviceAddress");
                getDeviceAddress.setAccessible(true);
                displayAddress = (String) getDeviceAddress.invoke(display);
                Log.d(TAG, "findWifiDisplay-->displayAddress: " + displayAddress + ", display: "
                        + display);

                // The comparison is exact and case-sensitive, so the upper-case and lower-case
                // forms of the same MAC address do not match.
                if (displayAddress != null && displayAddress.equals(deviceAddress)) {
                    retDisplay = display;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "findWifiDisplay has exception of ", e);
        }

        return retDisplay;
    }

    /**
     * Callback used to return result
     *
     */
    public interface Callback {
        public void onDeviceListAvailable(String deviceList);

        public void onConnectResult(String connectResult);
    }

    /**
     * Set the callback for finding device or connect result
     * 
     * @param callback
     *            callback from java
     */
    public static void setCallback(Callback callback) {
        // Replaces any earlier listener; passing null stops Java delivery while Unity messages
        // continue.
        mCallback = callback;
    };

    /**
     * Reports the connect state of the first remote-display route in router order as one JSON
     * object to the listener and to Unity; it runs for every router event while a search is
     * active.
     */
    private static void refreshActiveWfdDeviceForCallback() {

        try {
            int routeCount = mRouter.getRouteCount();
            Log.d(TAG, "refreshActiveWfdDeviceForCallback-->routeCount: " + routeCount);

            JSONArray deviceListArray = new JSONArray();
            JSONObject deviceJsonObject = new JSONObject();

            for (int i = 0; i < routeCount; i++) {
                RouteInfo routeInfo = mRouter.getRouteAt(i);
                // getDeclaredMethod finds only methods declared on the runtime class itself, so a
                // route subclass that does not declare matchesTypes throws NoSuchMethodException
                // and ends the whole refresh through the catch.
                Method matchesTypes = routeInfo.getClass().getDeclaredMethod("matchesTypes",
                        new Class[] {
                            int.class
                        });
                matchesTypes.setAccessible(true);
                boolean isMatch = (boolean) (matchesTypes.invoke(routeInfo,
                        ROUTE_TYPE_REMOTE_DISPLAY));

                Log.d(TAG, "refreshActiveWfdDeviceForCallback-->isMatch: " + isMatch
                        + ",route : " + routeInfo);

                if (isMatch) {
                    Method getDeviceAddress = routeInfo.getClass().getDeclaredMethod(
                            "getDeviceAddress");
                    getDeviceAddress.setAccessible(true);
                    String displayAddress = (String) getDeviceAddress.invoke(routeInfo);

                    findWifiDisplay(displayAddress);

                    String displayName = routeInfo.getName().toString();
                    boolean isEnabled = routeInfo.isEnabled();

                    Method getStatusCode = routeInfo.getClass()
                            .getDeclaredMethod("getStatusCode");
                    getStatusCode.setAccessible(true);
                    // Codes map as CONNECTING to 1 and CONNECTED to 2, while others, for example
                    // AVAILABLE (3) or IN_USE (5), stay 0; SCANNING ends the method below.
                    int statusCode = (int) getStatusCode.invoke(routeInfo);

                    // A route that is neither connecting nor connected is reported as not
                    // connected.
                    int activeState = DISPLAY_STATE_NOT_CONNECTED;
                    if (statusCode == STATUS_CONNECTING) {
                        activeState = DISPLAY_STATE_CONNECTING;
                    } else if (statusCode == STATUS_CONNECTED) {
                        activeState = DISPLAY_STATE_CONNECTED;
                    } else if (statusCode == STATUS_SCANNING) {
                        // a route that is still scanning gives no callback
                        Log.d(TAG,
                                "refreshActiveWfdDeviceForCallback-->status is STATUS_SCANNING so just return of "
                                        + displayAddress);
                        // Returning here also skips both deliveries below, since nothing has been
                        // added to the array yet.
                        return;
                    }

                    Log.d(TAG, "refreshActiveWfdDeviceForCallback-->displayAddress: "
                            + displayAddress + ", displayName: " + displayName + ", status :"
                            + statusCode + ", activeState : " + activeState
                            + ",mConnectAddress: " + mConnectAddress
                            + ", mIsWFDConnectedInt : " + mIsWFDConnectedInt);

                    // Only this route's object is built; deviceJsonObject keeps it for the
                    // onConnectResult text.
                    deviceJsonObject = getJsonObjectOfActiveWfdDevice(displayAddress, displayName,
                            activeState);

                    deviceListArray.put(deviceJsonObject);

                    // Stopping at the first match means at most one route is reported per event,
                    // even when several remote-display routes exist and whichever route the event
                    // named.
                    break;
                }
            }

            // deviceListArray is never null here, so the length check alone decides; the listener
            // receives the single object text, not the array.
            if (mCallback != null && deviceListArray != null && deviceListArray.length() > 0) {
                String jsonArrStr = deviceListArray.toString();
                String jsonObjStr = deviceJsonObject.toString();

                Log.d(TAG,
                        "refreshActiveWfdDeviceForCallback-->mCallback jsonArrStr : "
                                + jsonArrStr + ", jsonObjStr:" + jsonObjStr);

                // An exception thrown by the listener jumps to the catch below and skips the Unity
                // message that follows.
                mCallback.onConnectResult(jsonObjStr);

            }

            if (deviceListArray != null && deviceListArray.length() > 0) {
                String jsonArrStr = deviceListArray.toString();
                String jsonObjStr = deviceJsonObject.toString();
                Log.d(TAG,
                        "refreshActiveWfdDeviceForCallback-->unityCallback jsonArrStr : "
                                + jsonArrStr + ", jsonObjStr:" + jsonObjStr);

                // Unity receives the same single-object text through castConnectResult on the
                // AndroidCallback object.
                UnityPlayer.UnitySendMessage("AndroidCallback", "castConnectResult", jsonObjStr);
            }
        } catch (Exception e) {
            Log.e(TAG, "refreshActiveWfdDeviceForCallback has exception of ", e);
        }
    }

    /**
     * Rebuilds the device list from two sources, the cached status displays and the matching
     * router routes, into mDeviceListArray and schedules its delivery; it runs for each status
     * broadcast, and only while the feature state is ON.
     */
    private static void refreshUnpairedWfdDeviceForCallback() {

        try {
            // A null cached status throws inside the try and ends the refresh through the catch,
            // as does any reflection failure.
            Method getFeatureState = mWifiDisplayStatus.getClass()
                    .getDeclaredMethod("getFeatureState");
            getFeatureState.setAccessible(true);
            int featureState = (int) getFeatureState.invoke(mWifiDisplayStatus);
            Log.d(TAG, "refreshUnpairedWfdDeviceForCallback-->featureState: " + featureState);

            // Set only in the forget branch, which returns straight away, so the route loop and
            // the JSON build below see its initial value.
            String shouldForgetAddresss = "";

            if (mWifiDisplayStatus != null && featureState == FEATURE_STATE_ON) {
                Method getDisplays = mWifiDisplayStatus.getClass().getDeclaredMethod("getDisplays");
                getDisplays.setAccessible(true);
                Object wifiDisplays = getDisplays.invoke(mWifiDisplayStatus);

                Object[] displays = new Object[] {};
                if (wifiDisplays.getClass().isArray()) {
                    displays = (Object[]) wifiDisplays;
                }

                Method getActiveDisplay = mWifiDisplayStatus.getClass().getDeclaredMethod(
                        "getActiveDisplay");
                getActiveDisplay.setAccessible(true);
                Object wifiActiveDisplay = getActiveDisplay.invoke(mWifiDisplayStatus);

                Log.d(TAG, "refreshUnpairedWfdDeviceForCallback-->wifiActiveDisplay: "
                        + wifiActiveDisplay);

                String displayAddress = null;
                String displayName = null;

                // The array is replaced before scheduling, so a delivery already pending from an
                // earlier broadcast sends whatever the latest pass has built by the time it fires.
                mDeviceListArray = new JSONArray();
                // Only the first broadcast of a burst schedules a delivery; later ones inside the
                // 3000 ms window just rebuild the array. For example, broadcasts at 0 ms and 1200
                // ms give one delivery near 3000 ms carrying the second pass's list.
                if (!mHandler.hasMessages(MSG_REFRESH_DEVICE_LIST_CALLBAK)) {
                    Log.d(TAG,
                            "refreshUnpairedWfdDeviceForCallback-->run MSG_REFRESH_DEVICE_LIST_CALLBAK after 3 seconds");
                    mHandler.sendEmptyMessageDelayed(MSG_REFRESH_DEVICE_LIST_CALLBAK,
                            DISPLAY_DEVICE_DISAPPEAR_TIMEOUT);

                }

                for (Object display : displays) {

                    Method isRemembered = display.getClass().getDeclaredMethod("isRemembered");
                    isRemembered.setAccessible(true);
                    boolean isRemembered_value = (boolean) isRemembered.invoke(display);

                    Method isAvailable = display.getClass().getDeclaredMethod("isAvailable");
                    isAvailable.setAccessible(true);
                    boolean isAvailable_value = (boolean) isAvailable.invoke(display);

                    Method canConnect = display.getClass().getDeclaredMethod("canConnect");
                    canConnect.setAccessible(true);
                    boolean canConnect_value = (boolean) canConnect.invoke(display);

                    Method getDeviceAddress = display.getClass().getDeclaredMethod(
                            "getDeviceAddress");
                    getDeviceAddress.setAccessible(true);
                    displayAddress = (String) getDeviceAddress.invoke(display);

                    Log.d(TAG, "refreshUnpairedWfdDeviceForCallback-->display: " + display);

                    // A display that is remembered but can no longer connect is forgotten here.
                    // The method then clears the entries of this pass and returns, so a delivery
                    // already queued sends the freshly emptied array.
                    if (!canConnect_value && isRemembered_value) {
                        Log.d(TAG,
                                "refreshUnpairedWfdDeviceForCallback-->forget wfd device of "
                                        + displayAddress);
                        shouldForgetAddresss = displayAddress;
                        disconnectDevice(displayAddress);
                        mUnpairedDevicesMap.clear();
                        return;
                    }

                    // Only displays that are available and not remembered enter the map here, as
                    // UNPAIRED; a remembered display that can connect is listed only through its
                    // router route below.
                    if (!isRemembered_value && isAvailable_value) {
                        // The active display is excluded from the unpaired set.
                        if (!display.equals(wifiActiveDisplay)) {

                            // Unpaired entries take the friendly display name, while route entries
                            // below take the route name.
                            Method getFriendlyDisplayName = display.getClass().getDeclaredMethod(
                                    "getFriendlyDisplayName");

                            getFriendlyDisplayName.setAccessible(true);
                            displayName = (String) getFriendlyDisplayName.invoke(display);

                            Log.d(TAG,
                                    "refreshUnpairedWfdDeviceForCallback-->getDisplays of displayAddress : "
                                            + displayAddress + ", displayName : "
                                            + displayName);

                            // The timestamp is taken per entry in milliseconds since the epoch.
                            mUnpairedDevicesMap.put(displayAddress, new DisplayDeviceInfo(
                                    displayAddress, displayName, DISPLAY_STATE_UNPAIRED,
                                    System.currentTimeMillis()));
                        }
                    }
                }

                // Second source: each remote-display route whose address maps to a display in the
                // cached status that can connect; routes with no such display, or with canConnect
                // false, are skipped and their address is not added.
                int routeCount = mRouter.getRouteCount();
                Log.d(TAG, "refreshUnpairedWfdDeviceForCallback-->routeCount: " + routeCount);

                for (int i = 0; i < routeCount; i++) {
                    RouteInfo routeInfo = mRouter.getRouteAt(i);

                    Method matchesTypes = routeInfo.getClass().getDeclaredMethod("matchesTypes",
                            new Class[] {
                                int.class
                            });
                    matchesTypes.setAccessible(true);
                    boolean isMatch = (boolean) (matchesTypes.invoke(routeInfo,
                            ROUTE_TYPE_REMOTE_DISPLAY));

                    Log.d(TAG, "refreshUnpairedWfdDeviceForCallback-->isMatch: " + isMatch
                            + ",route:" + routeInfo);

                    if (isMatch) {

                        Method getDeviceAddress = routeInfo.getClass().getDeclaredMethod(
                                "getDeviceAddress");
                        getDeviceAddress.setAccessible(true);
                        displayAddress = (String) getDeviceAddress.invoke(routeInfo);

                        // Uses mWifiDisplayStatus, which the receiver refreshed just before
                        // calling this method.
                        Object wifiDisplay = findWifiDisplay(displayAddress);

                        if (wifiDisplay != null) {
                            Method canConnect = wifiDisplay.getClass().getDeclaredMethod(
                                    "canConnect");
                            canConnect.setAccessible(true);
                            boolean canConnectRst = (boolean) (canConnect.invoke(wifiDisplay));

                            if (!canConnectRst) {
                                Log.d(TAG,
                                        "refreshUnpairedWfdDeviceForCallback-->route:"
                                                + routeInfo + " can not connect, ignore");
                                continue;
                            }
                        } else {
                            continue;
                        }

                        displayName = routeInfo.getName().toString();
                        boolean isEnabled = routeInfo.isEnabled();

                        Method isSelected = routeInfo.getClass().getDeclaredMethod("isSelected");
                        isSelected.setAccessible(true);
                        boolean isSelected_value = (boolean) isSelected.invoke(routeInfo);

                        Method isConnecting = routeInfo.getClass()
                                .getDeclaredMethod("isConnecting");
                        isConnecting.setAccessible(true);
                        boolean isConnecting_value = (boolean) isConnecting.invoke(routeInfo);

                        Method getStatusCode = routeInfo.getClass().getDeclaredMethod(
                                "getStatusCode");
                        getStatusCode.setAccessible(true);
                        // Unlike the active refresh, SCANNING does not end the pass here; it maps
                        // to NOT_CONNECTED like every code other than CONNECTING and CONNECTED.
                        int statusCode = (int) getStatusCode.invoke(routeInfo);

                        int activeState = DISPLAY_STATE_NOT_CONNECTED;
                        if (statusCode == STATUS_CONNECTING) {
                            activeState = DISPLAY_STATE_CONNECTING;
                        } else if (statusCode == STATUS_CONNECTED) {
                            activeState = DISPLAY_STATE_CONNECTED;
                        }

                        // On a match this ends the whole route loop rather than skipping one
                        // route, so routes after it are not added.
                        if (shouldForgetAddresss.equals(displayAddress)) {
                            break;
                        }

                        // Overwrites any unpaired entry for the same address, so a display known
                        // both ways is listed with the route's name and state; for example, an
                        // entry put as UNPAIRED (-1) becomes CONNECTED (2) when its route reports
                        // STATUS_CONNECTED.
                        mUnpairedDevicesMap.put(displayAddress, new DisplayDeviceInfo(
                                displayAddress, displayName, activeState, System.currentTimeMillis()));

                        Log.d(TAG,
                                "refreshUnpairedWfdDeviceForCallback-->MediaRouter of displayAddress: "
                                        + displayAddress + ", displayName: " + displayName
                                        + ", isEnabled :" + isEnabled + ", activeState: "
                                        + activeState + ", isSelected:" + isSelected_value
                                        + ",isConnecting" + isConnecting_value);

                    }
                }

                Log.d(TAG, "refreshUnpairedWfdDeviceForCallback-->mUnpairedDevicesMap : "
                        + mUnpairedDevicesMap);

                long currentTime = System.currentTimeMillis();
                // HashMap iteration order is unspecified, so the array order can differ between
                // passes for the same devices.
                Set<String> addressSet = mUnpairedDevicesMap.keySet();
                for (String key : addressSet) {
                    DisplayDeviceInfo info = mUnpairedDevicesMap.get(key);
                    if (!shouldForgetAddresss.equals(info.mDisplayAddress)) {
                        Log.d(TAG,
                                "refreshUnpairedWfdDeviceForCallback-->build device json : "
                                        + info.mDisplayAddress);
                        // Each entry becomes one object with mac, name and state keys, appended to
                        // the array that the pending delivery will send.
                        mDeviceListArray.put(getJsonObjectOfActiveWfdDevice(info.mDisplayAddress,
                                info.mDisplayName, info.mState));
                    }
                }

                // Clearing here means each pass starts empty, so a display that vanishes from both
                // sources drops out of the next list.
                mUnpairedDevicesMap.clear();
            }
        } catch (Exception e) {
            Log.e(TAG, "refreshUnpairedWfdDeviceForCallback has exception of ", e);
        }
    }

    /**
     * Registered in start; with no Handler passed to registerReceiver it runs on the main thread,
     * the same thread as the delivery Handler, so a pass never overlaps a delivery.
     */
    private static final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive-->ACTION_WIFI_DISPLAY_STATUS_CHANGED");

            if (action.equals(ACTION_WIFI_DISPLAY_STATUS_CHANGED)) {

                // Order matters: the cached status must be refreshed before the rebuild, which
                // reads the displays, the active display and the feature state from it.
                getWifiDisplayStatus();

                refreshUnpairedWfdDeviceForCallback();
            }
        }

    };

    /**
     * @return JSON string with mac and name
     */
    public static String getJSONStringOfUnpairedWfdDevice(String address, String name) {

        JSONObject devJSONObject;
        String devStr = "";

        try {
            devJSONObject = new JSONObject();
            devJSONObject.put("mac", address);
            devJSONObject.put("name", name);
            devStr = devJSONObject.toString();

            Log.d(TAG, "getJSONStringForUnpairedWfdDevice-->jsonStr:" + devStr);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return devStr;
    }

    /**
     * @return JSON string with bssid, ssid, rssi and frequency
     */
    private static String getJSONStringOfConnectWifiInfo(String bssid, String ssid, int rssi,
            int frequency) {

        JSONObject devJSONObject;
        String devStr = "";

        try {
            devJSONObject = new JSONObject();
            devJSONObject.put("bssid", bssid);
            devJSONObject.put("ssid", ssid);
            devJSONObject.put("rssi", rssi);
            devJSONObject.put("frequency", frequency);
            devStr = devJSONObject.toString();

            Log.d(TAG, "getJSONStringOfConnectWifiInfo-->jsonStr:" + devStr);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return devStr;
    }

    /**
     * @return JSON object with mac, name and the unpaired state
     */
    public static JSONObject getJsonObjectOfUnpairedWfdDevice(String address, String name) {

        JSONObject devJSONObject;

        try {
            devJSONObject = new JSONObject();
            devJSONObject.put("mac", address);
            devJSONObject.put("name", name);
            devJSONObject.put("state", DISPLAY_STATE_UNPAIRED);
        } catch (JSONException e) {
            devJSONObject = null;
            e.printStackTrace();
        }

        return devJSONObject;
    }

    /**
     * @return JSON object with mac, name and state
     */
    public static JSONObject getJsonObjectOfActiveWfdDevice(String address, String name, int state) {

        JSONObject devJSONObject;

        try {
            devJSONObject = new JSONObject();
            devJSONObject.put("mac", address);
            devJSONObject.put("name", name);
            devJSONObject.put("state", state);
        } catch (JSONException e) {

            devJSONObject = null;
            e.printStackTrace();
        }

        return devJSONObject;
    }

    /**
     * Parse mac and name out of a device JSON string
     */
    public static void parseJSONObjectOfUnpairedWfdDevice(String jsonStr) {

        JSONObject devJSONObject;

        try {
            devJSONObject = new JSONObject(jsonStr);
            String address = devJSONObject.optString("mac", "");
            String name = devJSONObject.optString("name", "");

            Log.d(TAG, "parseJSONObjectOfUnpairedWfdDevice-->address:" + address + ",name:"
                    + name);
        } catch (JSONException e) {
            devJSONObject = null;
            e.printStackTrace();
        }
    }

    /**
     * @return JSON string with mac, name and state
     */
    public static String getJSONStringOfActiveWfdDevice(String address, String name, int state) {

        JSONObject devJSONObject;
        String devStr = "";

        try {
            devJSONObject = new JSONObject();
            devJSONObject.put("mac", address);
            devJSONObject.put("name", name);
            devJSONObject.put("state", state);
            devStr = devJSONObject.toString();

            Log.d(TAG, "getJSONStringOfActiveWfdDevice-->jsonStr:" + devStr);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return devStr;
    }

    /**
     * Called by the settings observer; it messages Unity only when the setting differs from the
     * cached flag. For example, with the cache at 0 and the setting now 1, "true" is sent and the
     * cache becomes 1.
     */
    private static void updateCastConnectStateForCallback() {
        int newConnectInt = Settings.Global.getInt(mContext.getContentResolver(),
                "is_cast_connected", 0);

        Log.d(TAG, "updateCastConnectStateForCallback-->newConnectInt:" + newConnectInt
                + ", mIsWFDConnectedInt:" + mIsWFDConnectedInt);

        if (mIsWFDConnectedInt != newConnectInt) {
            mIsWFDConnectedInt = newConnectInt;
            // Any value other than 1, such as 2, is reported as "false".
            String isConnectedStr = (mIsWFDConnectedInt == 1) ? "true" : "false";
            UnityPlayer.UnitySendMessage("AndroidTools", "UpdateIsCasting", isConnectedStr);

        }
    }

    /**
     * Runs from the Handler about 3000 ms after a refresh scheduled it; Unity receives the array
     * through castDeviceListCallback before the Java listener is called.
     */
    private static void notifyDeviceListCallback() {

        Log.d(TAG, "notifyDeviceListCallback-->mDeviceListArray:" + mDeviceListArray);

        // mDeviceListArray starts as an empty array and is only ever replaced by new arrays, so
        // this check always passes and an empty list "[]" is still delivered.
        if (mDeviceListArray != null) {
            String jsonStr = mDeviceListArray.toString();
            Log.d(TAG, "refreshUnpairedWfdDeviceForCallback-->unityCallback jsonStr : "
                    + jsonStr);
            UnityPlayer.UnitySendMessage("AndroidCallback", "castDeviceListCallback", jsonStr);
        }

        if (mCallback != null && mDeviceListArray != null) {
            String jsonStr = mDeviceListArray.toString();
            Log.d(TAG, "refreshUnpairedWfdDeviceForCallback-->mCallback jsonStr : " + jsonStr);

            mCallback.onDeviceListAvailable(jsonStr);
        }

    }

    /**
     * new Handler() binds to the looper of the thread that first initialises CastManager, because
     * this is a static initializer; that thread needs a Looper, or the Handler constructor throws
     * during class initialisation.
     */
    private static final ContentObserver mSettingsObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange, Uri uri) {
            updateCastConnectStateForCallback();
        }
    };

    /**
     * Attached only between searchAvailableDevice and stopSearchAvailableDevice; added, removed,
     * selected, unselected and changed events all run the same single-route refresh.
     */
    private final static MediaRouter.Callback mRouterCallback = new MediaRouter.SimpleCallback() {
        @Override
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
            Log.d(TAG, "mRouterCallback-->onRouteAdded()");
            refreshActiveWfdDeviceForCallback();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
            Log.d(TAG, "mRouterCallback-->onRouteRemoved()");
            refreshActiveWfdDeviceForCallback();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, int type, RouteInfo route) {
            Log.d(TAG, "mRouterCallback-->onRouteUnselected()");
            refreshActiveWfdDeviceForCallback();
        }

        @Override
        public void onRouteSelected(MediaRouter router, int type, RouteInfo route) {
            Log.d(TAG, "mRouterCallback-->onRouteSelected()");
            refreshActiveWfdDeviceForCallback();
        }

        @Override
        public void onRouteChanged(MediaRouter router, RouteInfo route) {
            Log.d(TAG, "mRouterCallback-->onRouteChanged()");
            refreshActiveWfdDeviceForCallback();
        }
    };

}
