/*
 * Shows one store category as swipeable pages of app grids. create stores the category type in the
 * arguments; onCreateView shows a loading dialog and loads either installed apps with their update
 * state (TYPE_EAGVIS) or the market list for the type, and both loaders report back through
 * onSuccess, which hands the work to the UI thread. The pager's first layout pass works out how
 * many columns and rows fit, and onSuccess slices appList into pages of that size, each one a
 * GridView with its own AppAdapter. A grid click starts a download kept in taskMap under the app
 * name, and MyDownloadCallback installs or deletes the apk and frees that entry. onDestroy cancels
 * whatever is still running.
 */
package com.welvelia.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lannoro.vis.global.classes.EagvisApplication;
import com.welvelia.setting.data.AppInfo;
import com.welvelia.setting.net.Network;
import com.welvelia.setting.utils.Common;
import com.welvelia.setting.utils.MyDialog;
import com.welvelia.setting.utils.PackagerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;

public class FragmentStore extends Fragment implements PackagerUtils.Callback, ViewTreeObserver.OnGlobalLayoutListener, AppAdapter.OnItemClickListener  {
    private static final String TAG = "FragmentStore";
    private ViewPager viewPager;
    private List<AppInfo> appList = new ArrayList<>();
    private List<String> downloadList = new ArrayList<>();//存储当前已待下载的应用名称，防止重复点击下载
    /**
     * An entry exists while that app's download is running; download callbacks remove entries as
     * well as the UI thread adding them.
     */
    private Map<String, Call> taskMap = new ConcurrentHashMap<>();//存储当前已待下载的应用名称，防止重复点击下载
    private String type;

    /**
     * Zero until the first layout pass measures the pager.
     */
    private int itemCount;
    private int column;
    private MyDialog dialog;

    public static final String TYPE_EAGVIS = "eagvis";
    public static final String TYPE_NAVIGATION = "daohang";
    public static final String TYPE_PHONE = "dianhua";
    public static final String TYPE_MUSIC = "yule";
    public static final String TYPE_OTHER = "other";

    /**
     * The type goes into the arguments, so it is still there when the fragment is recreated.
     */
    public static FragmentStore create(String type) {
        FragmentStore fragment = new FragmentStore();
        Bundle args = new Bundle();
        args.putString("type", type);
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reapplies the hidden flag saved in onSaveInstanceState, so restored fragments keep their
        // visibility instead of all showing together.
        if (savedInstanceState != null) {
            boolean isHidden = savedInstanceState.getBoolean("hidden");
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (isHidden) {
                ft.hide(this);
            } else {
                ft.show(this);
            }
            ft.commit();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The dialog is created here, shown by the loader methods and dismissed in onSuccess.
        dialog = MyDialog.showDialog(getContext());
        View view = inflater.inflate(R.layout.fragment_app, container, false);
        viewPager = view.findViewById(R.id.view_pager);
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // A null or empty type loads nothing and never shows the dialog.
        type = getArguments().getString("type");
        if (!TextUtils.isEmpty(type)) {
            if (type.equals(TYPE_EAGVIS)) {
                getEagvisApp();
            } else {
                getAppInfo();
            }
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("hidden", isHidden());
    }

    @Override
    public void onGlobalLayout() {
        // Removed at once, so the grid size is measured only on the first layout.
        viewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        int height = viewPager.getHeight();
        int width = viewPager.getWidth();
        // At density 2, a 1200 px by 500 px pager is 600 dp by 250 dp, giving 4 columns and 2
        // rows, so itemCount is 8.
        column = pxToDp(width) / 150;
        int row = pxToDp(height) / 100;
        itemCount = column * row;
    }

    @Override
    public void onSuccess(final List<AppInfo> list) {
        FragmentActivity activity = getActivity();
        // A result that arrives after the fragment is detached is dropped.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again, because the fragment can detach before the posted runnable runs.
                if (getActivity() == null) {
                    return;
                }
                appList.clear();
                appList.addAll(list);
                // If the result arrives before the first layout, itemCount is 0 and the pager gets
                // no pages.
                viewPager.setAdapter(new ViewPagerAdapter(getViewList()));
                dialog.dismiss();
            }
        });
    }

    /**
     * 获取本地应用
     */
    private void getEagvisApp() {
        appList = new ArrayList<>();
        appList.addAll(PackagerUtils.getAppInfo(getContext()));
        dialog.show();
        PackagerUtils.checkUpdate(appList, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every unfinished download, so no callback keeps working for a destroyed view.
        for (Map.Entry<String, Call> entry : taskMap.entrySet()) {
            entry.getValue().cancel();
        }
        taskMap.clear();
        appList.clear();
        downloadList.clear();
    }

    /**
     * 获取APP 商店应用
     */
    private void getAppInfo() {
        dialog.show();
        PackagerUtils.getMarketAppInfo(type, this);
    }

    /**
     * 应用列表根据item数量进行分页，生成多个ViewPage的View
     */
    private List<View> getViewList() {
        List<View> viewList = new ArrayList<>();
        if (appList.size() > 0 && itemCount > 0) {
            // Rounds the page count up: 10 apps at 8 per page gives 1 and then 2 pages.
            int page = appList.size() / itemCount;
            if (appList.size() % itemCount != 0) {
                page += 1;
            }
            for (int i = 0; i < page; i++) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.item_app, viewPager, false);
                GridView gridView = view.findViewById(R.id.grid_view);
                gridView.setNumColumns(column);
                gridView.setHorizontalSpacing(8);
                AppAdapter appAdapter = new AppAdapter(getContext(), getPageList(i));
                appAdapter.setListener(this);
                gridView.setAdapter(appAdapter);
                viewList.add(view);
            }
        }
        return viewList;
    }

    /**
     * 获得当前页的appInfo
     */
    private List<AppInfo> getPageList(int pageIndex) {
        List<AppInfo> pageList = new ArrayList<>();
        // Page 1 with itemCount 8 covers indices 8 to 15; the size check stops short on the last
        // page, so 10 apps give only indices 8 and 9.
        int to = (pageIndex * itemCount) + itemCount;
        int beginPosition = pageIndex * itemCount;
        for (int i = beginPosition; i < to; i++) {
            if (i < appList.size()) {
                pageList.add(appList.get(i));
            }
        }
        return pageList;
    }

    @Override
    public void onItemClick(AppInfo info, ProgressBar progressBar) {
        // Keyed by app name, so two entries with the same name share one download slot.
        Call task = taskMap.get(info.getAppName());
        if (task != null) {
            EagvisApplication.EagToast("当前下载正在进行中", Toast.LENGTH_SHORT);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // The callback keeps this cell's progress bar, so progress always goes to the cell
            // that was clicked.
            Call call = PackagerUtils.startDownBySelf(info, new MyDownloadCallback(info.getAppName(), progressBar));
            taskMap.put(info.getAppName(), call);
        }
    }

    /**
     * 下载回调类
     */
    private class MyDownloadCallback implements Network.DownloadCallback {
        private ProgressBar progressBar;
        private String path;
        private String appName;

        MyDownloadCallback(String name, ProgressBar progressBar) {
            this.progressBar = progressBar;
            this.path = Common.APK_PATH + name + ".apk";
            this.appName = name;
        }

        @Override
        public void onSuccess() {
            // Progress bar and toast changes are posted to the pager's thread rather than run in
            // the callback.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    EagvisApplication.EagToast("下载完成", Toast.LENGTH_SHORT);
                }
            });
            //安装APK
            PackagerUtils.installApk(getContext(), path);//安装应用
            if (downloadList.contains(appName)) {
                downloadList.remove(appName);
            }
            // Freeing the entry lets a later click download the same app again.
            if (taskMap.containsKey(appName)) {
                taskMap.remove(appName);
            }
        }

        @Override
        public void onFailure() {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    App.EagToast("应用下载失败", Toast.LENGTH_SHORT);
                    progressBar.setVisibility(View.GONE);
                }
            });
            // Removes the partly written apk at the same path that a successful download would
            // install.
            deleteFile(path);
            if (downloadList.contains(appName)) {
                downloadList.remove(appName);
            }
            if (taskMap.containsKey(appName)) {
                taskMap.remove(appName);
            }
        }

        @Override
        public void onProgress(final int progress) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(progress);
                }
            });
        }
    }

    /**
     * 删除文件
     */
    public static void deleteFile(String path) {
        // A null or empty path, or a file that does not exist, does nothing.
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * 屏幕适配
     */
    public static int pxToDp(float pxValue) {
        // At density 1.5, 300 px gives 200 dp; adding 0.5 before the cast rounds to the nearest
        // value instead of truncating.
        float scale = App.getContext().getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
