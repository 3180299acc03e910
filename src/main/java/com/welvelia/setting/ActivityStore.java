/*
 * Runs the store screen: a navigation list of four categories on one side and a fragment container
 * that shows one FragmentStore per category. onCreate builds the four fragments in the same order
 * as the navigation labels, so a list position is also an index into fragmentList. Clicking an
 * item highlights it through the adapter and then swaps the visible fragment by hiding the current
 * one and adding or showing the chosen one, so each fragment is created once and kept alive. The
 * back text view closes the activity, and its measured height becomes the list's bottom margin.
 */
package com.welvelia.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ActivityStore extends FragmentActivity implements AdapterView.OnItemClickListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    private static final String TAG = "ActivityAppStore";
    private ListView navigationList;
    private FragmentManager fragmentManager;
    /**
     * Stays -1 until the first doTabChanged call, which then has nothing to hide.
     */
    private int fragmentIndex = -1; // 当前选中导航
    /**
     * Position here must match the label and icon order in initNavigation, because list clicks
     * index straight into this list.
     */
    private List<Fragment> fragmentList = new ArrayList<>(5);
    private TextView tvBack;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fragmentManager = getSupportFragmentManager();
        fragmentList.add(FragmentStore.create(FragmentStore.TYPE_NAVIGATION));
        fragmentList.add(FragmentStore.create(FragmentStore.TYPE_MUSIC));
        fragmentList.add(FragmentStore.create(FragmentStore.TYPE_PHONE));
        fragmentList.add(FragmentStore.create(FragmentStore.TYPE_OTHER));
        initNavigation();
        // Shows the first category on launch; fragmentIndex is still -1, so no hide is queued.
        doTabChanged(0);
    }

    private void initNavigation() {
        navigationList = findViewById(R.id.list_Name);
        tvBack = findViewById(R.id.tv_back);
        // The listener is never removed, so the margin is reapplied after every layout pass.
        tvBack.getViewTreeObserver().addOnGlobalLayoutListener(this);
        tvBack.setOnClickListener(this);
        List<String> list = new ArrayList<>();
        list.add("导航相关");
        list.add("音乐相关");
        list.add("电话相关");
        list.add("其它");
        List<Integer> iconList = new ArrayList<>();
        iconList.add(R.drawable.ic_map);
        iconList.add(R.drawable.ic_audiotrack);
        iconList.add(R.drawable.ic_phone);
        iconList.add(R.drawable.ic_more);
        // Labels and icons are parallel lists matched by position.
        navigationAdapter = new NavigationListAdapter(this, list, iconList);
        navigationList.setAdapter(navigationAdapter);
        navigationList.setOnItemClickListener(this);
    }

    @Override
    public void onGlobalLayout() {
        // If the back bar lays out 48 px tall, the list gets a 48 px bottom margin and ends above
        // it.
        int backHeight = tvBack.getHeight();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.navigationList.getLayoutParams();
        params.setMargins(0, 0, 0, backHeight);
    }

    NavigationListAdapter navigationAdapter;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 不保存状态
    }

    private void doTabChanged(int index) {
        // Hide and add/show go into one transaction, so the switch is applied in a single commit.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment newFragment = fragmentList.get(index);
        if (fragmentIndex >= 0) {
            ft.hide(fragmentList.get(fragmentIndex));
        }
        if (!newFragment.isAdded()) {
            // First visit adds the fragment tagged with its index, for example "2"; later visits
            // only show it, keeping its loaded pages.
            ft.add(R.id.fragment, newFragment, String.valueOf(index));
        } else {
            ft.show(newFragment);
        }
        fragmentIndex = index;
        ft.commit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Updates the highlight before switching, so the selected row and the shown fragment stay
        // in step.
        navigationAdapter.notifySelected(position);
        doTabChanged(position);
    }

    @Override
    public void onClick(View view) {
        finish();
    }
}
