/*
 * Stand-in for the system's Wi-Fi display service and the Wi-Fi display sinks in range, which a
 * device provides: a Robolectric shadow of DisplayManager that keeps Robolectric's display work and
 * does the Wi-Fi display part on the sinks that a caller puts in range with addSink. It scans,
 * connects, remembers and forgets them, keeps global setting is_cast_connected as the system does,
 * and sends ACTION_WIFI_DISPLAY_STATUS_CHANGED from the application on every change of status.
 */
package com.bradalor.cast.stubs;

import android.content.ContentResolver;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.WifiDisplay;
import android.hardware.display.WifiDisplayStatus;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplayManager;

@Implements(DisplayManager.class)
public class ShadowWifiDisplayManager extends ShadowDisplayManager {

    private static final Map<String, WifiDisplay> sinksInRange = new LinkedHashMap<>();
    private static final List<String> foundAddresses = new ArrayList<>();
    private static final Set<String> rememberedAddresses = new HashSet<>();
    private static String activeAddress;
    private static int activeState = WifiDisplayStatus.DISPLAY_STATE_NOT_CONNECTED;
    private static boolean scanning;

    /** Puts a sink in range, or changes the one at that address; canConnect false means busy. */
    public static void addSink(String address, String name, boolean canConnect) {
        sinksInRange.put(address, new WifiDisplay(address, name, null, true, canConnect, false));
    }

    /**
     * Takes every sink out of range and forgets them all. Tests call it first: Robolectric resets
     * only its own shadows between tests.
     */
    public static void clear() {
        sinksInRange.clear();
        foundAddresses.clear();
        rememberedAddresses.clear();
        activeAddress = null;
        activeState = WifiDisplayStatus.DISPLAY_STATE_NOT_CONNECTED;
        scanning = false;
    }

    @Implementation
    protected WifiDisplayStatus getWifiDisplayStatus() {
        return status();
    }

    @Implementation
    protected void startWifiDisplayScan() {
        // Here the scan finishes inside the call and sends both statuses before returning. On the
        // platform, the scan runs in the background and its statuses arrive later.
        scanning = true;
        broadcastStatus();
        foundAddresses.clear();
        foundAddresses.addAll(sinksInRange.keySet());
        scanning = false;
        broadcastStatus();
    }

    @Implementation
    protected void connectWifiDisplay(String address) {
        WifiDisplay sink = sinksInRange.get(address);
        if (!foundAddresses.contains(address) || !sink.canConnect()) {
            return;
        }
        rememberedAddresses.add(address);
        activeAddress = address;
        activeState = WifiDisplayStatus.DISPLAY_STATE_CONNECTING;
        broadcastStatus();
        activeState = WifiDisplayStatus.DISPLAY_STATE_CONNECTED;
        broadcastStatus();
        Settings.Global.putInt(resolver(), "is_cast_connected", 1);
    }

    @Implementation
    protected void forgetWifiDisplay(String address) {
        rememberedAddresses.remove(address);
        if (activeAddress != null && activeAddress.equals(address)) {
            activeAddress = null;
            activeState = WifiDisplayStatus.DISPLAY_STATE_NOT_CONNECTED;
            Settings.Global.putInt(resolver(), "is_cast_connected", 0);
        }
        broadcastStatus();
    }

    private static WifiDisplayStatus status() {
        boolean on = Settings.Global.getInt(resolver(), "wifi_display_on", 0) == 1;
        WifiDisplay[] displays = new WifiDisplay[foundAddresses.size()];
        WifiDisplay active = null;
        for (int i = 0; i < displays.length; i++) {
            WifiDisplay sink = sinksInRange.get(foundAddresses.get(i));
            displays[i] = new WifiDisplay(sink.getDeviceAddress(), sink.getDeviceName(), null, true,
                    sink.canConnect(), rememberedAddresses.contains(sink.getDeviceAddress()));
            if (sink.getDeviceAddress().equals(activeAddress)) {
                active = displays[i];
            }
        }
        return new WifiDisplayStatus(
                on ? WifiDisplayStatus.FEATURE_STATE_ON : WifiDisplayStatus.FEATURE_STATE_OFF,
                scanning ? WifiDisplayStatus.SCAN_STATE_SCANNING : WifiDisplayStatus.SCAN_STATE_NOT_SCANNING,
                activeState, active, displays, null);
    }

    private static void broadcastStatus() {
        Intent intent = new Intent(DisplayManager.ACTION_WIFI_DISPLAY_STATUS_CHANGED);
        intent.putExtra(DisplayManager.EXTRA_WIFI_DISPLAY_STATUS, status());
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
