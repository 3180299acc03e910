package com.welvelia.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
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

    private TextView ivBack;

    private List<Fragment> fragmentList = new ArrayList<>();

    private int currentFragment = -1;

    private NavigationListAdapter stringAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ivBack = (TextView) findViewById(R.id.tv_back);
        ivBack.getViewTreeObserver().addOnGlobalLayoutListener(this);
        ivBack.setOnClickListener(this);
        init();
        // List order must match navigation positions 0 and 1. Position 2 opens a separate activity
        // instead.
        fragmentList.add(new FragmentSwitch());
        fragmentList.add(FragmentStore.create("eagvis"));
        // Shows the first fragment at start, which matches the adapter's default selection of 0.
        switchFragment(0);

    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void onGlobalLayout() {
        // Runs on every layout pass, so the list's bottom margin follows the back button's current
        // height.
        int height = ivBack.getHeight();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) navigationListView.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, ivBack.getHeight());
        ViewGroup.LayoutParams layoutParams1 = navigationListView.getLayoutParams();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The highlight moves to the clicked row; row 2 opens the store and leaves the highlight
        // on the current fragment's row.
        stringAdapter.notifySelected(position);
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
                stringAdapter.notifySelected(currentFragment);
                break;
            default:
                break;
        }
    }

    private void switchFragment(int fragmentNum) {
        FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
        // A value of -1 means no fragment has been shown yet, so there is nothing to hide.
        if (currentFragment >= 0) {
            beginTransaction.hide(fragmentList.get(currentFragment));
        }
        Fragment fragment = fragmentList.get(fragmentNum);
        // Each fragment is added once, tagged with its class name, and only shown or hidden after
        // that.
        if (!fragment.isAdded()) {
            String name = fragment.getClass().getName();
            beginTransaction.add(R.id.fragment, fragment, name);
        } else {
            beginTransaction.show(fragment);
        }
        currentFragment = fragmentNum;
        beginTransaction.commit();
        stringAdapter.notifySelected(fragmentNum);
    }

    private void init() {
        fragmentManager = getSupportFragmentManager();
        List<String> name = new ArrayList<>();
        name.add("通讯开关");
        name.add("鹰信应用");
        name.add("应用商店");
        List<Integer> list = new ArrayList<>();
        list.add(R.drawable.ic_build);
        list.add(R.drawable.ic_apps);
        list.add(R.drawable.ic_store);
        navigationListView = (ListView) findViewById(R.id.list_Name);
        stringAdapter = new NavigationListAdapter(this, name, list);
        navigationListView.setAdapter(stringAdapter);
        navigationListView.setOnItemClickListener(this);
    }

}
