/*
 * Static helpers shared by the tests and Start, all working on Robolectric's application and main
 * looper. network rebuilds the shadow connectivity state. startStore and store aim Common's static
 * server addresses at the test store server. until advances the main looper in small real-time
 * steps, and item finds an app item view by the text of its name. store writes static fields of
 * Common, so an address stays in force until store is called again.
 */
package com.welvelia.setting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welvelia.setting.utils.Common;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import store.StoreServer;

/**
 * The host's part, shared by the start and the tests: the device's networks as a real device
 * reports them (with their type names), the store stand-in's address, and time on the main looper.
 */
final class Host {

    /** The device's Wi-Fi and mobile networks, the given type connected and active. */
    static void network(int activeType) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(cm);
        // Clearing first means no network or active info from an earlier call survives; both types
        // are then added again.
        shadow.clearAllNetworks();
        shadow.setActiveNetworkInfo(null);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            boolean active = type == activeType;
            // The active type is CONNECTED in both its detailed and its plain state and the other
            // is DISCONNECTED; both are marked available.
            NetworkInfo info = ShadowNetworkInfo.newInstance(active ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, active ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            // The type name is written by reflection into mTypeName, WIFI or MOBILE as a device
            // reports it, for code that reads getTypeName.
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadow.setNetworkInfo(type, info);
            if (active) {
                // Only the active type gets a Network; its id is type + 1, e.g. 2 for TYPE_WIFI
                // (1) and 1 for TYPE_MOBILE (0), so it is never 0.
                shadow.addNetwork(ShadowNetwork.newInstance(type + 1), info);
                shadow.setActiveNetworkInfo(info);
            }
        }
    }

    /** Points the app at the store stand-in, e.g. http://127.0.0.1:8080/; null keeps Common's own. */
    static void store(String address) {
        if (address != null) {
            // The paths are appended directly, so the address has to end with a slash: a base
            // ending in / gives that base followed by apkinfo.php? for ADDRESS_MARKET.
            Common.ADDRESS_UPDATE = address + "eagvis2/index.php?";
            Common.ADDRESS_MARKET = address + "apkinfo.php?";
            Common.API_MARKET = address;
        }
    }

    /** Starts the store stand-in on a free port, with its data in stubs/store, and points the app at it. */
    static HttpServer startStore() throws IOException {
        // Port 0 lets the system choose a free port, which is then read back from the server to
        // build the address.
        HttpServer server = StoreServer.start(0, new File("stubs/store"));
        store("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    /** Runs the main looper until done is true, for at most the given seconds; returns done. */
    static boolean until(Callable<Boolean> done, int seconds) throws Exception {
        // The deadline is in wall-clock time, and each round sleeps 50 ms and also advances the
        // paused looper by 50 ms, so background threads get real time and posted main-thread work
        // gets looper time.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        // done is checked once more after the loop, so a condition met in the last round still
        // counts; a callable that is always false simply runs the looper for the whole time.
        return done.call();
    }

    /** The shown view of the app item named name (the parent of its tv_name), or null. */
    static View item(Activity activity, String name) {
        View text = find(activity.getWindow().getDecorView(), name);
        // The item is taken to be the direct parent of the name TextView.
        return text == null ? null : (View) text.getParent();
    }

    private static View find(View view, String text) {
        // Searches the whole view tree depth first; the first tv_name TextView with exactly equal
        // text wins, so with two items of the same name the one met first is returned.
        if (view instanceof TextView && view.getId() == R.id.tv_name && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The instanceof test in the loop condition makes views that are not groups skip the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
