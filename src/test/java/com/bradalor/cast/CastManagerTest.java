/*
 * Robolectric tests that drive CastManager's static calls against the Wi-Fi display shadow and
 * check what reaches Unity and the registered callback. Each test starts from setUp, which wipes
 * the shadow's static sinks, builds an activity, grants CONFIGURE_WIFI_DISPLAY, initialises
 * CastManager and records every callback message; tearDown stops it. Time is moved forward by
 * idling the main looper, which also delivers the shadow's status broadcasts. Unity's messages are
 * read back from the log through unity(), and states() turns a device list into mac-to-state
 * pairs.
 */
package com.bradalor.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.bradalor.cast.stubs.ShadowWifiDisplayManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class CastManagerTest {

    /**
     * Sink addresses in MAC form; the shadow keys its sinks by them, and the device lists report
     * them under "mac".
     */
    private static final String TV = "02:11:22:33:44:01";
    private static final String BEDROOM = "02:11:22:33:44:02";

    private Activity activity;
    /**
     * Messages handed to the callback, kept so tests can check they match what Unity received, in
     * the same order; both lists grow for the whole test and are never cleared.
     */
    private final List<String> deviceLists = new ArrayList<>();
    private final List<String> connectResults = new ArrayList<>();

    @Before
    public void setUp() {
        // The shadow keeps its sinks, found and remembered addresses in static fields, so they are
        // wiped before init here, or a sink or connection from an earlier test would still be
        // reported.
        ShadowWifiDisplayManager.clear();
        activity = Robolectric.setupActivity(Activity.class);
        // Granted on the application before init, so CastManager is set up with the permission
        // already held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CONFIGURE_WIFI_DISPLAY);
        CastManager.init(activity);
        CastManager.setCallback(new CastManager.Callback() {
            @Override
            public void onDeviceListAvailable(String deviceList) {
                deviceLists.add(deviceList);
            }

            @Override
            public void onConnectResult(String connectResult) {
                connectResults.add(connectResult);
            }
        });
    }

    @After
    public void tearDown() {
        // Stopping after each test ends the session; the lifecycle test shows that once stopped,
        // no further device list reaches Unity.
        CastManager.stop();
    }

    @Test
    public void lifecycleDeliversListsOnlyBetweenStartAndStop() throws JSONException {
        ShadowWifiDisplayManager.addSink(TV, "Living Room TV", true);
        // Called before any start(), stop() must return without throwing for the test to go on.
        CastManager.stop(); // safe before start()
        searchFor3Seconds();
        // Three seconds after the search, TV appears in the first list with state -1, found but
        // not paired.
        assertEquals(Integer.valueOf(-1), states(unity("AndroidCallback", "castDeviceListCallback").get(0)).get(TV));

        CastManager.stop();
        // Clearing the log drops the list already delivered, so the check below sees only what
        // arrives after stop().
        ShadowLog.clear();
        ((DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE)).startWifiDisplayScan();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(unity("AndroidCallback", "castDeviceListCallback").isEmpty());
    }

    @Test
    public void isWifiOnFollowsWifiState() {
        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // The Wi-Fi manager's shadow holds the enabled state, and isWifiOn() is expected to follow
        // each change.
        wifiManager.setWifiEnabled(true);
        assertTrue(CastManager.isWifiOn());
        wifiManager.setWifiEnabled(false);
        assertFalse(CastManager.isWifiOn());
    }

    @Test
    public void connectedWifiInfoIsEmptyWithoutAKnownNetwork() throws JSONException {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(info).setRssi(-55);
        shadowOf(info).setFrequency(5180);
        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(info);
        // With a BSSID, RSSI and frequency but no SSID set, the result is the empty string rather
        // than JSON.
        assertEquals("", CastManager.getConnectedWifiInfo());

        shadowOf(info).setSSID("Home");
        JSONObject wifi = new JSONObject(CastManager.getConnectedWifiInfo());
        assertEquals("aa:bb:cc:dd:ee:ff", wifi.getString("bssid"));
        // The ssid is expected with its surrounding double quotes, while rssi and frequency come
        // back as the numbers set above.
        assertEquals("\"Home\"", wifi.getString("ssid"));
        assertEquals(-55, wifi.getInt("rssi"));
        assertEquals(5180, wifi.getInt("frequency"));

        // A BSSID of all zeros again yields the empty string even though the SSID is still set.
        shadowOf(info).setBSSID("00:00:00:00:00:00");
        assertEquals("", CastManager.getConnectedWifiInfo());
    }

    @Test
    public void castIsEnabledWithTheWifiDisplayService() {
        assertTrue(CastManager.isCastEnable());
    }

    @Test
    public void enableAndDisableCastWriteTheSwitch() throws Settings.SettingNotFoundException {
        // enableCast() and disableCast() are expected to write 1 and 0 to global setting
        // wifi_display_on, the same setting the shadow reads to report the feature on or off.
        CastManager.enableCast();
        assertEquals(1, Settings.Global.getInt(activity.getContentResolver(), "wifi_display_on"));
        CastManager.disableCast();
        assertEquals(0, Settings.Global.getInt(activity.getContentResolver(), "wifi_display_on"));
    }

    @Test
    public void searchDeliversTheSinksInRangeAfterThreeSeconds() throws JSONException {
        ShadowWifiDisplayManager.addSink(TV, "Living Room TV", true);
        ShadowWifiDisplayManager.addSink(BEDROOM, "Bedroom", true);
        startSearch();
        // At 2.9 s nothing has reached Unity or the callback; the extra 100 ms makes exactly 3 s,
        // and one list arrives.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertTrue(unity("AndroidCallback", "castDeviceListCallback").isEmpty());
        assertTrue(deviceLists.isEmpty());

        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        List<String> lists = unity("AndroidCallback", "castDeviceListCallback");
        // Unity and the callback must have received the same lists in the same order.
        assertEquals(deviceLists, lists);
        Map<String, Integer> expected = new HashMap<>();
        expected.put(TV, -1);
        expected.put(BEDROOM, -1);
        // Both sinks are listed once, each unpaired at -1.
        assertEquals(expected, states(lists.get(0)));
    }

    @Test
    public void broadcastsWithinThreeSecondsGiveOneDeliveryOfTheLatestList() throws JSONException {
        ShadowWifiDisplayManager.addSink(TV, "Living Room TV", true);
        startSearch();
        // Trace: at 0 s the scan finds TV; at 1 s Bedroom comes into range and a new search finds
        // both; at 3 s one list with both sinks arrives; by 6 s no second list has come, so the
        // later broadcasts neither push the delivery back nor add one.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowWifiDisplayManager.addSink(BEDROOM, "Bedroom", true);
        CastManager.stopSearchAvailableDevice();
        CastManager.searchAvailableDevice();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        List<String> lists = unity("AndroidCallback", "castDeviceListCallback");
        assertEquals(1, lists.size());
        assertEquals(2, states(lists.get(0)).size());

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(1, unity("AndroidCallback", "castDeviceListCallback").size());
    }

    @Test
    public void noListIsBuiltWithTheFeatureOff() {
        ShadowWifiDisplayManager.addSink(TV, "Living Room TV", true);
        CastManager.start();
        // Turning the feature off after start makes the shadow report FEATURE_STATE_OFF, and then
        // no list reaches Unity even though TV is in range.
        CastManager.disableCast();
        CastManager.searchAvailableDevice();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(unity("AndroidCallback", "castDeviceListCallback").isEmpty());
    }

    @Test
    public void connectReportsConnectingThenConnected() throws JSONException {
        ShadowWifiDisplayManager.addSink(TV, "Living Room TV", true);
        searchFor3Seconds();
        // BEDROOM was never put in range, so the shadow ignores the connect: no
        // cast_connect_address is written and no connect result is sent.
        CastManager.connectDevice(BEDROOM);
        ShadowLooper.idleMainLooper();
        assertNull(Settings.Global.getString(activity.getContentResolver(), "cast_connect_address"));
        assertTrue(unity("AndroidCallback", "castConnectResult").isEmpty());

        CastManager.connectDevice(TV);
        ShadowLooper.idleMainLooper();
        // A connect to a listed sink records its address in global setting cast_connect_address.
        assertEquals(TV, Settings.Global.getString(activity.getContentResolver(), "cast_connect_address"));
        List<String> results = unity("AndroidCallback", "castConnectResult");
        assertEquals(connectResults, results);
        JSONObject first = new JSONObject(results.get(0));
        assertEquals(TV, first.getString("mac"));
        // The shadow broadcasts connecting and then connected, so the first result carries state 1
        // and the last state 2.
        assertEquals(1, first.getInt("state"));
        assertEquals(2, new JSONObject(results.get(results.size() - 1)).getInt("state"));
    }

    @Test
    public void disconnectForgetsTheDisplay() throws JSONException {
        ShadowWifiDisplayManager.addSink(TV, "Living Room TV", true);
        searchFor3Seconds();
        CastManager.connectDevice(TV);
        ShadowLooper.idleMainLooper();
        // disconnectDevice() with no address must forget the active display: the shadow sets
        // is_cast_connected to 0, and the next list shows TV unpaired again.
        CastManager.disconnectDevice();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The default -1 tells a missing setting apart from the expected 0.
        assertEquals(0, Settings.Global.getInt(activity.getContentResolver(), "is_cast_connected", -1));
        List<String> lists = unity("AndroidCallback", "castDeviceListCallback");
        assertEquals(Integer.valueOf(-1), states(lists.get(lists.size() - 1)).get(TV));

        CastManager.connectDevice(TV);
        ShadowLooper.idleMainLooper();
        // The overload taking an address is expected to disconnect the same way.
        CastManager.disconnectDevice(TV);
        ShadowLooper.idleMainLooper();
        assertEquals(0, Settings.Global.getInt(activity.getContentResolver(), "is_cast_connected", -1));
    }

    @Test
    public void connectedFlagReportsOnlyChanges() {
        // The flag is already 1 at init, so after start a change notice with the value unchanged
        // sends nothing to UpdateIsCasting.
        Settings.Global.putInt(activity.getContentResolver(), "is_cast_connected", 1);
        CastManager.init(activity);
        CastManager.start();
        activity.getContentResolver().notifyChange(Settings.Global.getUriFor("is_cast_connected"), null);
        ShadowLooper.idleMainLooper();
        assertTrue(unity("AndroidTools", "UpdateIsCasting").isEmpty());
        // Writing 0 gives the first "false"; connecting and then disconnecting give "true" and
        // "false", three messages in all.
        Settings.Global.putInt(activity.getContentResolver(), "is_cast_connected", 0);
        ShadowLooper.idleMainLooper();

        ShadowWifiDisplayManager.addSink(TV, "Living Room TV", true);
        CastManager.enableCast();
        CastManager.searchAvailableDevice();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        CastManager.connectDevice(TV);
        ShadowLooper.idleMainLooper();
        assertTrue(CastManager.isCastConnected());
        CastManager.disconnectDevice();
        ShadowLooper.idleMainLooper();
        assertFalse(CastManager.isCastConnected());
        assertEquals(Arrays.asList("false", "true", "false"), unity("AndroidTools", "UpdateIsCasting"));
    }

    @Test
    public void rememberedDisplaysScanningAndBusy() throws JSONException {
        ShadowWifiDisplayManager.addSink(TV, "Living Room TV", true);
        ShadowWifiDisplayManager.addSink(BEDROOM, "Bedroom", true);
        searchFor3Seconds();
        CastManager.connectDevice(TV);
        ShadowLooper.idleMainLooper();
        CastManager.connectDevice(BEDROOM);
        // Connecting to BEDROOM after TV leaves both remembered by the shadow, with BEDROOM as the
        // active display.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        DisplayManager displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);

        // The scan broadcasts the status twice: while scanning, when TV's route reports nothing,
        // then when done, when TV's route is reported as not connected.
        ShadowLog.clear();
        displayManager.startWifiDisplayScan();
        ShadowLooper.idleMainLooper();
        List<String> results = unity("AndroidCallback", "castConnectResult");
        // Of the scan's two broadcasts, only one connect result reaches Unity, and it has state 0.
        assertEquals(1, results.size());
        assertEquals(0, new JSONObject(results.get(0)).getInt("state"));

        // TV, remembered but busy now, is forgotten, so it is listed again as unpaired.
        ShadowWifiDisplayManager.addSink(TV, "Living Room TV", false);
        displayManager.startWifiDisplayScan();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        List<String> lists = unity("AndroidCallback", "castDeviceListCallback");
        // One list after 3 s: TV, busy and forgotten, is unpaired at -1, while BEDROOM, still
        // active, is connected at 2.
        assertEquals(1, lists.size());
        assertEquals(Integer.valueOf(-1), states(lists.get(0)).get(TV));
        assertEquals(Integer.valueOf(2), states(lists.get(0)).get(BEDROOM));

        // With the search stopped, Bedroom turns busy too. TV, listed before it, is put in the list
        // before Bedroom is forgotten; then every sink leaves before the forget's own status comes.
        CastManager.stopSearchAvailableDevice();
        ShadowWifiDisplayManager.addSink(BEDROOM, "Bedroom", false);
        ShadowLog.clear();
        // The status is broadcast by hand from the shadow's current state, since the stopped
        // search starts no scan.
        activity.sendBroadcast(new Intent(DisplayManager.ACTION_WIFI_DISPLAY_STATUS_CHANGED)
                .putExtra(DisplayManager.EXTRA_WIFI_DISPLAY_STATUS, displayManager.getWifiDisplayStatus()));
        // Posted to the main looper rather than run now, the clear is queued behind the broadcast
        // above, which gives the order described; the only list delivered is then the empty array
        // "[]".
        new Handler(Looper.getMainLooper()).post(ShadowWifiDisplayManager::clear);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("[]"), unity("AndroidCallback", "castDeviceListCallback"));
    }

    @Test
    public void openWifiSettingsStartsTheVrSettingsActivity() {
        CastManager.openWifiSettings();
        ComponentName component = shadowOf(activity).getNextStartedActivity().getComponent();
        // Only the package suffix is fixed, and the class is expected to be HvrSettingsActivity in
        // that same package.
        assertTrue(component.getPackageName().endsWith(".vrsettings"));
        assertEquals(component.getPackageName() + ".HvrSettingsActivity", component.getClassName());
    }

    @Test
    public void deviceJsonHelpersCarryMacNameAndState() throws JSONException {
        // The helpers build JSON with mac, name and state; the unpaired form gives -1, and the
        // active forms carry the state passed in.
        JSONObject unpaired = CastManager.getJsonObjectOfUnpairedWfdDevice(TV, "Living Room TV");
        assertEquals(TV, unpaired.getString("mac"));
        assertEquals("Living Room TV", unpaired.getString("name"));
        assertEquals(-1, unpaired.getInt("state"));
        assertEquals(2, CastManager.getJsonObjectOfActiveWfdDevice(TV, "TV", 2).getInt("state"));
        assertEquals(1, new JSONObject(CastManager.getJSONStringOfActiveWfdDevice(TV, "TV", 1)).getInt("state"));

        CastManager.parseJSONObjectOfUnpairedWfdDevice(
                CastManager.getJSONStringOfUnpairedWfdDevice(BEDROOM, "Bedroom"));
        // Parsing is checked through the last message logged under tag CastManager, which must end
        // with the address and name it was given.
        String parsed = ShadowLog.getLogsForTag("CastManager").get(ShadowLog.getLogsForTag("CastManager").size() - 1).msg;
        assertTrue(parsed.endsWith("address:" + BEDROOM + ",name:Bedroom"));
    }

    private static void searchFor3Seconds() {
        // Start, switch the feature on, then search; this helper adds the 3 s wait that the first
        // list needs.
        startSearch();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    private static void startSearch() {
        CastManager.start();
        CastManager.enableCast();
        CastManager.searchAvailableDevice();
    }

    /** What Unity received on gameObject.method, read from the Unity stand-in's log. */
    private static List<String> unity(String gameObject, String method) {
        // The trailing space stops a method name that merely begins with the given one from
        // matching; what follows the prefix is the message itself.
        String prefix = gameObject + " " + method + " ";
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) {
                messages.add(item.msg.substring(prefix.length()));
            }
        }
        return messages;
    }

    private static Map<String, Integer> states(String deviceList) throws JSONException {
        JSONArray devices = new JSONArray(deviceList);
        Map<String, Integer> states = new HashMap<>();
        for (int i = 0; i < devices.length(); i++) {
            // Each device object gives its mac and state; a repeated mac keeps the state of the
            // later entry.
            states.put(devices.getJSONObject(i).getString("mac"), devices.getJSONObject(i).getInt("state"));
        }
        return states;
    }
}
