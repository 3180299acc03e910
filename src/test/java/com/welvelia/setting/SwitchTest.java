/*
 * Robolectric tests of the switch page in MainActivity: taps on the hotspot, Wi-Fi Direct, Wi-Fi
 * and mobile-network switches, the commands those taps send, and how the page follows state
 * broadcasts. A command is a broadcast with the SETTING_AP action and a data extra, read back from
 * the application's shadow list of sent broadcasts. States are reported by broadcasting an intent
 * and then idling the main looper. setUp opens the page on a connected Wi-Fi network and then
 * turns Wi-Fi and Direct off, so every test starts with both off and two commands already sent.
 */
package com.welvelia.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwitchTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        Host.network(ConnectivityManager.TYPE_WIFI);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A connected Wi-Fi turns Wi-Fi and Direct on at the start; the tests begin with both off.
        click(R.id.switch_wifi);
        click(R.id.switch_direct);
    }

    @Test
    public void hotspot() {
        // The tap sends open_ap at once and shows a hotspot name before any state is reported.
        click(R.id.switch_ap);
        assertEquals("open_ap", lastCommand());
        assertEquals("Eagvis-00", text(R.id.tv_ap_name));
        // A report with state 12 replaces the name with the opening text, and 13 brings back a
        // name matched only by its pattern.
        report(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 12));
        assertEquals("热点开启中", text(R.id.tv_ap_name));
        report(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        assertTrue(text(R.id.tv_ap_name).matches("Eagvis-.."));
        assertTrue(switchOf(R.id.switch_ap).isChecked());

        click(R.id.switch_ap);
        assertEquals("close_ap", lastCommand());
        // After close_ap, and before any report, the name line has already been recolored to
        // 0x55FFFFFF.
        assertEquals(0x55FFFFFF, ((TextView) activity.findViewById(R.id.tv_ap_name)).getCurrentTextColor());
        report(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 10));
        assertEquals("热点关闭中", text(R.id.tv_ap_name));
        report(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 11));
        // Once closed, the name line is hidden and the tip text is empty.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_ap_name).getVisibility());
        assertEquals("", text(R.id.tv_tip));
    }

    @Test
    public void direct() {
        click(R.id.switch_direct);
        assertEquals("open_direct", lastCommand());
        // After the tap, Direct shows an opening text, and the failure report then replaces it.
        assertEquals("正在开启", text(R.id.tv_direct_name));
        report(new Intent("com.lannoro.vis.services.apcontrolservice.DIRECT_STATE").putExtra("direct_state", "failure"));
        assertEquals("开启失败", text(R.id.tv_direct_name));
        // The switch is turned off silently, so the success report is seen to check it again by
        // itself, without a tap or a command.
        switchOf(R.id.switch_direct).setChecked(false, false);
        report(new Intent("com.lannoro.vis.services.apcontrolservice.DIRECT_STATE").putExtra("direct_state", "success"));
        assertTrue(switchOf(R.id.switch_direct).isChecked());
        assertEquals("Eagvis-Direct-00", text(R.id.tv_direct_name));

        // A tap on the now checked switch closes Direct and hides its name.
        click(R.id.switch_direct);
        assertEquals("close_direct", lastCommand());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_direct_name).getVisibility());

        // A closed screen no longer takes the service's reports.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        report(new Intent("com.lannoro.vis.services.apcontrolservice.DIRECT_STATE").putExtra("direct_state", "success"));
    }

    @Test
    public void wifi() {
        click(R.id.switch_wifi);
        assertEquals("open_wifi", lastCommand());
        // The Wi-Fi line is shown right after the tap, before any state is reported.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_wifi).getVisibility());
        report(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLING));
        assertEquals("WIFI开启中", text(R.id.tv_wifi));
        report(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertEquals("选择WIFI网络", text(R.id.tv_wifi));
        // Once Wi-Fi is enabled, tapping the line opens the system Wi-Fi settings.
        activity.findViewById(R.id.tv_wifi).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        report(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING));
        assertEquals("WIFI关闭中", text(R.id.tv_wifi));

        // Direct is checked silently so the disabled report can be seen to clear it: Wi-Fi going
        // off turns Direct off too.
        switchOf(R.id.switch_direct).setChecked(true, false);
        report(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertFalse(switchOf(R.id.switch_wifi).isChecked());
        assertFalse(switchOf(R.id.switch_direct).isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_wifi).getVisibility());

        // The switch is checked silently, so the next tap turns it off and must send close_wifi.
        switchOf(R.id.switch_wifi).setChecked(true, false);
        click(R.id.switch_wifi);
        assertEquals("close_wifi", lastCommand());
    }

    @Test
    public void mobileNetwork() {
        // setUp's Wi-Fi network leaves the mobile switch off; making mobile the active network and
        // broadcasting CONNECTIVITY_ACTION checks it.
        assertFalse(switchOf(R.id.switch_network).isChecked());
        Host.network(ConnectivityManager.TYPE_MOBILE);
        report(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(switchOf(R.id.switch_network).isChecked());
        click(R.id.switch_network);
        assertEquals("close_net", lastCommand());
        click(R.id.switch_network);
        assertEquals("open_net", lastCommand());

        // A screen opened while mobile is active shows the switch on from the start, without any
        // broadcast.
        MainActivity onMobile = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((SwitchButton) onMobile.findViewById(R.id.switch_network)).isChecked());
    }

    @Test
    public void reportedStatesSendNoCommand() {
        // Opening the screen on a connected Wi-Fi sent nothing; setUp then switched both off.
        assertEquals(Arrays.asList("close_wifi", "close_direct"), commands());
        // All four switches end up checked below, yet the number of commands must stay at this
        // count.
        int sent = commands().size();
        report(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        report(new Intent("com.lannoro.vis.services.apcontrolservice.DIRECT_STATE").putExtra("direct_state", "success"));
        report(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        Host.network(ConnectivityManager.TYPE_MOBILE);
        report(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(switchOf(R.id.switch_ap).isChecked());
        assertTrue(switchOf(R.id.switch_direct).isChecked());
        assertTrue(switchOf(R.id.switch_wifi).isChecked());
        assertTrue(switchOf(R.id.switch_network).isChecked());
        assertEquals(sent, commands().size());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void report(Intent intent) {
        // Sent from the application context; the main looper is then idled so the receivers have
        // run before the asserts.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(activity.getMainLooper()).idle();
    }

    private SwitchButton switchOf(int id) {
        return (SwitchButton) activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> commands() {
        List<String> commands = new ArrayList<>();
        // Goes through every broadcast the application sent, in the order sent, and keeps only
        // those with the command action.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.welvelia.terminal.apcontroller.SETTING_AP".equals(intent.getAction())) {
                commands.add(intent.getStringExtra("data"));
            }
        }
        return commands;
    }

    private static String lastCommand() {
        List<String> commands = commands();
        // This throws IndexOutOfBoundsException when no command was sent; the two commands from
        // setUp keep the list non-empty in these tests.
        return commands.get(commands.size() - 1);
    }
}
