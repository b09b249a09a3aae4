/*
 * Runs one scripted session against CastManager with the sinks named in the sinks system property
 * and prints it as a transcript. Sinks are placed in range before the activity is built, and the
 * first valid address is later passed to connectDevice. Each scripted step goes through call(),
 * which prints the result, idles the main looper and then prints any Unity messages not yet shown.
 */
package com.bradalor.cast;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.bradalor.cast.stubs.ShadowWifiDisplayManager;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the Unity game's part: puts the sinks of -Dsinks ("address=name;...") in range of the
 * Wi-Fi display stand-in, calls CastManager as the game would and prints each call with its result
 * and every message that Unity received, in order. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * Count of Unity log entries already printed, so each message is shown once across all calls.
     */
    private int unityMessagesShown;

    @Test
    public void playUnity() throws Exception {
        String firstAddress = null;
        // With the property unset, split gives one empty entry, which has no "=" and is skipped;
        // the limit of 2 lets a name itself contain "=". For "A=TV;B=Den", both sinks are added
        // and A is kept for connecting.
        for (String sink : System.getProperty("sinks", "").split(";")) {
            String[] addressAndName = sink.split("=", 2);
            if (addressAndName.length == 2) {
                ShadowWifiDisplayManager.addSink(addressAndName[0], addressAndName[1], true);
                firstAddress = firstAddress == null ? addressAndName[0] : firstAddress;
            }
        }
        Activity game = Robolectric.setupActivity(Activity.class);
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CONFIGURE_WIFI_DISPLAY);
        // With no valid sink, address stays null and is passed to connectDevice as it is.
        String address = firstAddress;
        // Robolectric prints every broadcast's receivers on System.err; only the calls are shown.
        PrintStream err = System.err;
        // System.err is silenced only for the session; finally restores the original stream even
        // if a call throws.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        try {
            playCalls(game, address);
        } finally {
            System.setErr(err);
        }
    }

    private void playCalls(Activity game, String address) throws Exception {

        call("init(activity)", () -> { CastManager.init(game); return null; });
        call("start()", () -> { CastManager.start(); return null; });
        call("isWifiOn()", CastManager::isWifiOn);
        call("getConnectedWifiInfo()", CastManager::getConnectedWifiInfo);
        call("enableCast()", () -> { CastManager.enableCast(); return null; });
        call("isCastEnable()", CastManager::isCastEnable);
        call("searchAvailableDevice()", () -> { CastManager.searchAvailableDevice(); return null; });
        // Idling 3 s lets the delayed device list reach Unity before it is printed.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        System.out.println("(3 s pass)");
        showUnityMessages();
        call("connectDevice(\"" + address + "\")", () -> { CastManager.connectDevice(address); return null; });
        call("isCastConnected()", CastManager::isCastConnected);
        call("disconnectDevice()", () -> { CastManager.disconnectDevice(); return null; });
        call("isCastConnected()", CastManager::isCastConnected);
        call("stopSearchAvailableDevice()", () -> { CastManager.stopSearchAvailableDevice(); return null; });
        call("stop()", () -> { CastManager.stop(); return null; });
    }

    private void call(String name, Callable<Object> call) throws Exception {
        Object result = call.call();
        // Void calls return null and print only the name; strings are quoted, so an empty result
        // shows as "".
        System.out.println(name + (result == null ? "" : " -> " + (result instanceof String ? "\"" + result + "\"" : result)));
        // Idling runs the broadcasts the call queued, so the messages they cause are printed under
        // that call.
        ShadowLooper.idleMainLooper();
        showUnityMessages();
    }

    private void showUnityMessages() {
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        // Resumes from the saved count, printing only the entries logged since the last call.
        for (; unityMessagesShown < messages.size(); unityMessagesShown++) {
            System.out.println("    Unity <- " + messages.get(unityMessagesShown).msg);
        }
    }
}
