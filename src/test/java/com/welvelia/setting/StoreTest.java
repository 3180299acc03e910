/*
 * Robolectric tests of the store pages against the test store server: the own-apps page in
 * MainActivity and the category pages in ActivityStore, checked through the name, version and
 * status each grid item shows. setUp starts the server with Wi-Fi as the active network and
 * tearDown stops it. A page counts as loaded once its ViewPager has an adapter, and eagvisPage is
 * also used by DownloadTest.
 */
package com.welvelia.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        Host.network(ConnectivityManager.TYPE_WIFI);
        server = Host.startStore();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    @Config(qualifiers = "w600dp-h400dp-land")
    public void eagvisPageListsTheOwnAppsPagedByTheGrid() throws Exception {
        // A 600x400 dp landscape screen gives 2 columns and 6 items on the first page, so 9 apps
        // take 2 pages: 6, then 3.
        ViewPager pager = eagvisPage(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((GridView) pager.getChildAt(0)).getNumColumns());
        assertEquals(6, ((GridView) pager.getChildAt(0)).getAdapter().getCount());
        Map<String, String> items = items(pager);
        // items reads only pages that exist as children, yet all 9 apps are found, so both pages
        // have been created.
        assertEquals(9, items.size());
        assertEquals("2.1 可更新", items.get("鹰信电话"));
        assertEquals("1.0 暂无更新", items.get("鹰信设置"));
        // An app that is not installed shows an empty version, so the two joining spaces surround
        // the status.
        assertEquals(" 未安装 ", items.get("Launcher"));
    }

    @Test
    public void storeListsTheServersAppsByCategory() throws Exception {
        FragmentActivity store = Robolectric.buildActivity(ActivityStore.class).setup().get();
        // Category "0" is shown first and loads without a click.
        Map<String, String> navigation = items(loaded(store, "0"));
        assertEquals(2, navigation.size());
        assertEquals("1.2 可更新", navigation.get("导航地图"));
        assertEquals("2.0 可更新", navigation.get("行车记录"));
        // Icons arrive after the list, so the test waits up to 10 s for the item's ImageView to
        // get a drawable.
        assertTrue(Host.until(() -> ((ImageView) Host.item(store, "导航地图").findViewById(R.id.iv_icon)).getDrawable() != null, 10));

        // Switching category builds page "1", which then has its own wait.
        NavigationTest.click((ListView) store.findViewById(R.id.list_Name), 1);
        Map<String, String> music = items(loaded(store, "1"));
        assertEquals(2, music.size());
        assertEquals("4.0 可更新", music.get("音乐播放"));
    }

    @Test
    public void anInstalledAppNotOlderThanTheServersHasNoUpdate() throws Exception {
        PackageInfo phone = new PackageInfo();
        phone.packageName = "com.lannoro.telephone";
        // The package is installed in the shadow package manager before either activity starts,
        // with version code 21 and name 2.1.
        phone.versionCode = 21;
        phone.versionName = "2.1";
        phone.applicationInfo = new ApplicationInfo();
        phone.applicationInfo.packageName = phone.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(phone);
        // The same item showed 2.1 as updatable without this package; now that the installed
        // version is not older, it must show no update.
        assertEquals("2.1 暂无更新", items(eagvisPage(Robolectric.buildActivity(MainActivity.class).setup().get())).get("鹰信电话"));

        FragmentActivity store = Robolectric.buildActivity(ActivityStore.class).setup().get();
        // The app checked next is in category 3, so that row is clicked and page "3" is awaited.
        NavigationTest.click((ListView) store.findViewById(R.id.list_Name), 3);
        assertEquals("1.0 暂无更新", items(loaded(store, "3")).get("鹰信设置"));
    }

    @Test
    public void theWaitEndsWhenTheServerFailsOrThePageIsLeft() throws Exception {
        // The 鹰信应用 page is left before its answers, which come 2 s after the click at the earliest.
        Throwable[] thrown = new Throwable[1];
        // Exceptions thrown on any thread are stored in thrown[0]; an answer arriving after the
        // page is gone must raise none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        NavigationTest.click((ListView) main.get().findViewById(R.id.list_Name), 1);
        // The activity is destroyed at once, so the answers reach a page that no longer exists;
        // the 4 s wait outlasts their delay.
        main.pause().stop().destroy();
        Host.until(() -> thrown[0] != null, 4);
        // The handler is reset before the assert, so a failure here leaves no handler catching
        // later tests' exceptions.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(thrown[0]);

        // With the server stopped the request fails, yet the pager still gets an adapter, an empty
        // one, and the loading dialog is not left showing.
        server.stop(0);
        FragmentActivity store = Robolectric.buildActivity(ActivityStore.class).setup().get();
        assertEquals(0, items(loaded(store, "0")).size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens the 鹰信应用 page from the left list and waits for the server's answers. */
    static ViewPager eagvisPage(MainActivity activity) throws Exception {
        NavigationTest.click((ListView) activity.findViewById(R.id.list_Name), 1);
        return loaded(activity, FragmentStore.class.getName());
    }

    private static ViewPager loaded(FragmentActivity activity, String tag) throws Exception {
        // The fragment must already have its view; the page counts as loaded when the pager inside
        // it gets an adapter.
        View page = activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
        ViewPager pager = (ViewPager) page.findViewById(R.id.view_pager);
        // Up to 30 s of looper time, since loading goes through the local server.
        assertTrue(Host.until(() -> pager.getAdapter() != null, 30));
        return pager;
    }

    /** Each app's name, with its version and status as its item shows them. */
    private static Map<String, String> items(ViewPager pager) {
        Map<String, String> items = new HashMap<>();
        // Only pages the ViewPager has already created as children are read, and each one is cast
        // to a GridView.
        for (int p = 0; p < pager.getChildCount(); p++) {
            GridView grid = (GridView) pager.getChildAt(p);
            ListAdapter adapter = grid.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // A null convertView builds a fresh item view for each position, so items that
                // were never laid out are read as well.
                View item = adapter.getView(i, null, grid);
                // Example: version 2.1 and status 可更新 give the value "2.1 可更新"; a later item with
                // the same name replaces an earlier one in the map.
                items.put(text(item, R.id.tv_name), text(item, R.id.tv_version) + " " + text(item, R.id.tv_update));
            }
        }
        return items;
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }
}
