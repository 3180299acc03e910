/*
 * Robolectric tests of the left-hand lists in MainActivity and ActivityStore, run with mobile as
 * the active network. They check which rows are shown, which fragment each row brings up, which
 * row is highlighted, that the store row starts ActivityStore, and that the back text finishes
 * each activity. click is also used by StoreTest to pick a row.
 */
package com.welvelia.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Before
    public void setUp() {
        Host.network(ConnectivityManager.TYPE_MOBILE);
    }

    @Test
    public void startShowsTheListAndTheSwitchPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_Name);
        // getChildCount counts only the row views actually laid out, so this also checks that all
        // three rows fit on the screen.
        assertEquals(3, list.getChildCount());
        assertEquals("通讯开关", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("鹰信应用", ((TextView) list.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("应用商店", ((TextView) list.getChildAt(2).findViewById(R.id.tv_name)).getText().toString());
        // The icon is identified by the drawable resource its background was created from.
        assertEquals(R.drawable.ic_store, shadowOf(list.getChildAt(2).findViewById(R.id.iv_icon).getBackground()).getCreatedFromResId());
        assertEquals(0, selectedRow(list));
        // Fragments are found by tags equal to their class names; the first row's page is showing
        // at start.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(FragmentSwitch.class.getName()).isVisible());

        activity.findViewById(R.id.tv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowsSwitchPagesAndOpenTheStore() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_Name);
        FragmentManager fm = activity.getSupportFragmentManager();

        click(list, 1);
        // Rows switch pages by hiding and showing fragments: the switch page stays added but
        // becomes hidden.
        assertTrue(fm.findFragmentByTag(FragmentSwitch.class.getName()).isHidden());
        assertTrue(fm.findFragmentByTag(FragmentStore.class.getName()).isVisible());
        assertEquals(1, selectedRow(list));

        click(list, 0);
        assertTrue(fm.findFragmentByTag(FragmentSwitch.class.getName()).isVisible());
        assertTrue(fm.findFragmentByTag(FragmentStore.class.getName()).isHidden());
        // Going back to row 0 adds no fragment, so exactly the two pages are registered.
        assertEquals(2, fm.getFragments().size());
        assertEquals(0, selectedRow(list));

        click(list, 2);
        // Row 2 opens no fragment; it starts ActivityStore, which is then built from the recorded
        // intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityStore.class.getName(), next.getComponent().getClassName());

        ActivityStore store = Robolectric.buildActivity(ActivityStore.class, next).setup().get();
        ListView categories = (ListView) store.findViewById(R.id.list_Name);
        // The store's category pages are tagged "0" to "3" by row; page "0" is shown at start and
        // row 3 shows page "3".
        assertEquals(4, categories.getChildCount());
        assertEquals("其它", ((TextView) categories.getChildAt(3).findViewById(R.id.tv_name)).getText().toString());
        assertTrue(visible(store, "0"));
        click(categories, 3);
        assertFalse(visible(store, "0"));
        assertTrue(visible(store, "3"));
        assertEquals(3, selectedRow(categories));
        store.findViewById(R.id.tv_back).performClick();
        assertTrue(store.isFinishing());
    }

    static void click(ListView list, int position) {
        // The child view, the position and the id are all given as the row index; idling the main
        // looper afterwards lets the posted fragment work run before the asserts.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(list.getContext().getMainLooper()).idle();
    }

    private static int selectedRow(ListView list) {
        // Exactly one row may have the dise_1 background and every other row must have dise_2; -1
        // is returned when no row is highlighted, and a second dise_1 fails the assert.
        int selected = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            int background = shadowOf(list.getChildAt(i).findViewById(R.id.lin_bg).getBackground()).getCreatedFromResId();
            if (background == R.drawable.dise_1) {
                assertEquals(-1, selected);
                selected = i;
            } else {
                assertEquals(R.drawable.dise_2, background);
            }
        }
        return selected;
    }

    private static boolean visible(FragmentActivity activity, String tag) {
        // If no fragment has that tag, this throws NullPointerException, which fails the test.
        return activity.getSupportFragmentManager().findFragmentByTag(tag).isVisible();
    }
}
