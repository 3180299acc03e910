/*
 * Runs the app start as a single Robolectric test with native graphics. It makes Wi-Fi the active
 * network, takes the store address from a system property when one is given, starts MainActivity
 * and broadcasts the Wi-Fi enabled state. Then it can click a row and tap an app by name, runs the
 * looper, and draws the decor view into a PNG. Each optional step depends on a system property
 * that is read only when set.
 */
package com.welvelia.setting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The start: Robolectric stands in for the head unit and launches the app as its launcher does
 * (App, then MainActivity), runs it a few seconds and saves what the screen shows to
 * target/start.png. Not one of the tests; run it with
 * mvn -B test -Dtest=Start [-Dstore=http://127.0.0.1:PORT/] [-Drow=1|2] [-Dtap=NAME]
 * where store is the store stand-in's address, row a row of the left list to click and tap the
 * name of an app on the page then shown to tap (its toast and the installer's intent are printed).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host.network(ConnectivityManager.TYPE_WIFI);
        // Without -Dstore the property is null and Host.store leaves Common's addresses unchanged.
        Host.store(System.getProperty("store"));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The device's sticky Wi-Fi state, which reaches the new receivers right after they are registered.
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        String row = System.getProperty("row");
        if (row != null) {
            ListView list = (ListView) activity.findViewById(R.id.list_Name);
            // The row must be a plain integer; anything else throws NumberFormatException and ends
            // the run.
            int position = Integer.parseInt(row);
            list.performItemClick(list.getChildAt(position), position, position);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only a row that starts an activity leaves a next intent; that activity is then built
            // and becomes the one tapped and drawn, while other rows switch pages in place.
            if (next != null) {
                activity = Robolectric.buildActivity(ActivityStore.class, next).setup().get();
            }
        }
        // Six seconds of looper time for server answers and broadcast receivers before anything is
        // tapped or drawn.
        Host.until(() -> false, 6);
        String tap = System.getProperty("tap");
        if (tap != null) {
            // An unknown name makes Host.item return null, and the click then throws.
            Host.item(activity, tap).performClick();
            Host.until(() -> false, 4);
            System.out.println("start: toast " + ShadowToast.getTextOfLatestToast() + ", started " + shadowOf(activity).getNextStartedActivity());
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes the draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: the screen is in target/start.png");
    }
}
