/*
 * Hosts a navigation list beside a fragment container and switches between the two fragments in
 * fragmentList: the switch screen at index 0 and a store fragment at index 1. init builds the list
 * rows and the adapter. onItemClick maps rows 0 and 1 to switchFragment, which hides the current
 * fragment and adds or shows the chosen one, and row 2 launches ActivityStore instead. The back
 * text closes the activity, and its height sets the list's bottom margin on each layout pass.
 */
package com.welvelia.setting;

import android.content.Intent;
import android.os.Bundle;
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

public class MainActivity extends FragmentActivity implements AdapterView.OnItemClickListener, ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener {

    private static final String TAG = "MainActivity";

    private ListView navigationListView;

    private FragmentManager fragmentManager;

    private TextView tvBack;

    private List<Fragment> fragmentList = new ArrayList<>();

    /**
     * Index in fragmentList of the fragment on screen; it is -1 until the first switchFragment, so
     * nothing is hidden on that call.
     */
    private int currentFragment = -1;

    private NavigationListAdapter navigationAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tvBack = findViewById(R.id.tv_back);
        tvBack.getViewTreeObserver().addOnGlobalLayoutListener(this);
        tvBack.setOnClickListener(this);
        // init must run before switchFragment, which uses the fragmentManager and
        // navigationAdapter set there; fragmentList indices must match the rows handled in
        // onItemClick.
        init();
        fragmentList.add(new FragmentSwitch());
        fragmentList.add(FragmentStore.create("eagvis"));
        switchFragment(0);

    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void onGlobalLayout() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) navigationListView.getLayoutParams();
        // Reserves the back text's current height as space below the list.
        layoutParams.setMargins(0, 0, 0, tvBack.getHeight());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The highlight moves to the clicked row; row 2 opens the store and leaves the highlight
        // on the current fragment's row.
        navigationAdapter.notifySelected(position);
        switch (position) {
            case 0:
                switchFragment(0);
                break;

            case 1:
                switchFragment(1);
                break;

            case 2:
                Intent intent = new Intent(this, ActivityStore.class);
                startActivity(intent);
                navigationAdapter.notifySelected(currentFragment);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the current fragment and reveals the target in one transaction. A fragment is added
     * the first time, tagged with its class name, and only shown after that. Choosing the current
     * index again hides and then shows the same fragment, so it stays visible.
     */
    private void switchFragment(int fragmentNum) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (currentFragment >= 0) {
            transaction.hide(fragmentList.get(currentFragment));
        }
        Fragment fragment = fragmentList.get(fragmentNum);
        if (!fragment.isAdded()) {
            String name = fragment.getClass().getName();
            transaction.add(R.id.fragment, fragment, name);
        } else {
            transaction.show(fragment);
        }
        currentFragment = fragmentNum;
        transaction.commit();
        // Also moves the highlight, so the first call from onCreate marks row 0.
        navigationAdapter.notifySelected(fragmentNum);
    }

    private void init() {
        fragmentManager = getSupportFragmentManager();
        List<String> names = new ArrayList<>();
        names.add("通讯开关");
        names.add("鹰信应用");
        names.add("应用商店");
        List<Integer> iconList = new ArrayList<>();
        iconList.add(R.drawable.ic_build);
        iconList.add(R.drawable.ic_apps);
        iconList.add(R.drawable.ic_store);
        navigationListView = findViewById(R.id.list_Name);
        navigationAdapter = new NavigationListAdapter(this, names, iconList);
        navigationListView.setAdapter(navigationAdapter);
        navigationListView.setOnItemClickListener(this);
    }

}
