/*
 * Robolectric tests of tapping an app item on the own-apps page. setUp makes Wi-Fi the active
 * network, starts the test store server, opens MainActivity and waits for that page, and tearDown
 * stops the server. One test follows a successful download through to the installer intent. The
 * other checks that an up-to-date app, a broken-off transfer, a 404 answer and a refused
 * connection each end with a toast and leave no APK file.
 */
package com.welvelia.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;
import com.welvelia.setting.utils.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private HttpServer server;

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The network and the store address are set up before MainActivity is built, so anything
        // the activity reads while starting sees them.
        Host.network(ConnectivityManager.TYPE_WIFI);
        server = Host.startStore();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StoreTest.eagvisPage(activity);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Test
    public void tapDownloadsTheApkAndStartsTheInstaller() throws Exception {
        View item = Host.item(activity, "鹰信电话");
        ProgressBar progressBar = (ProgressBar) item.findViewById(R.id.progress_bar);
        item.performClick();
        // The bar is already shown right after the click, before the download's data can have
        // arrived.
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        // Gives up to 20 s of looper time for the transfer and its completion toast; afterwards
        // the bar is hidden but keeps the progress it reached.
        assertTrue(Host.until(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()), 20));
        assertEquals(View.GONE, progressBar.getVisibility());
        assertTrue(progressBar.getProgress() > 0);

        File apk = new File(Common.APK_PATH + "鹰信电话.apk");
        // The saved file must match the file served from stubs/store byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/store/placeholder.apk").toPath()), Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
    }

    @Test
    public void refusalsAndFailedDownloadsLeaveNoFile() throws Exception {
        // This item is listed as up to date, so the tap only shows a toast; the one-second wait
        // just lets the looper run.
        Host.item(activity, "鹰信设置").performClick();
        Host.until(() -> false, 1);
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Common.APK_PATH + "鹰信设置.apk").exists());

        // The store stops answering: a download that is broken off, then one whose connection is refused.
        int port = server.getAddress().getPort();
        // The port is kept before the server stops so that a bare ServerSocket can take over the
        // same address and script the store's answers by hand.
        server.stop(0);
        File apk = new File(Common.APK_PATH + "鹰信电话.apk");
        // Both tests write to the same path, so any file left by an earlier run is removed first.
        apk.delete();
        View item = Host.item(activity, "鹰信电话");
        try (ServerSocket store = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            // accept gives up with an exception after 10 s instead of hanging the test when no
            // request arrives.
            store.setSoTimeout(10000);
            item.performClick();
            try (Socket download = store.accept()) {
                // A second tap while the first transfer is still open must only show the toast
                // saying a download is in progress.
                item.performClick();
                Host.until(() -> false, 1);
                assertEquals("当前下载正在进行中", ShadowToast.getTextOfLatestToast());
                OutputStream out = download.getOutputStream();
                // The headers promise 100000 bytes but only 10 are sent; the file appears once the
                // body starts, and closing the socket at the end of the try cuts the transfer
                // short.
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n0123456789".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                assertTrue(Host.until(apk::exists, 10));
            }
            // The cut-off transfer must end in a failure toast and the deletion of the partial
            // file.
            assertTrue(Host.until(() -> "应用下载失败".equals(ShadowToast.getTextOfLatestToast()), 10));
            assertFalse(apk.exists());

            // The store answers not found: its error page is no APK.
            int failed = ShadowToast.shownToastCount();
            // The toast count taken before this tap lets the wait tell a new failure toast from
            // the earlier one that has the same text.
            item.performClick();
            try (Socket download = store.accept()) {
                // A 404 with a 9-byte body: the error page must not be saved as an APK.
                download.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 9\r\n\r\nnot found".getBytes(StandardCharsets.US_ASCII));
                assertTrue(Host.until(() -> ShadowToast.shownToastCount() > failed, 10));
            }
            assertEquals("应用下载失败", ShadowToast.getTextOfLatestToast());
            assertFalse(apk.exists());
        }
        int failures = ShadowToast.shownToastCount();
        // The ServerSocket is closed after its try block, so this tap's connection is refused.
        item.performClick();
        assertTrue(Host.until(() -> ShadowToast.shownToastCount() > failures, 10));
        assertEquals("应用下载失败", ShadowToast.getTextOfLatestToast());
        assertFalse(apk.exists());
        // After the failure the progress bar is hidden again.
        assertEquals(View.GONE, item.findViewById(R.id.progress_bar).getVisibility());
    }
}
