/*
 * Fills the grid of one FragmentStore page. getView inflates a new cell on every call, without
 * reusing convertView, and fills its icon, name, version and update label from the AppInfo at that
 * position. A click on the cell either shows a toast or passes the item and the cell's progress
 * bar to the listener. FragmentStore registers itself through setListener and from then on starts
 * the download and drives that progress bar.
 */
package com.welvelia.setting;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lannoro.vis.global.classes.EagvisApplication;
import com.welvelia.setting.data.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class AppAdapter extends BaseAdapter {
    private List<AppInfo> list = new ArrayList<>();
    private Context context;
    private OnItemClickListener listener;

    public AppAdapter(Context context, List<AppInfo> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the AppInfo, so callers must read the list themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_gridview, parent, false);
        final AppInfo info = list.get(position);
        ImageView ivIcon = view.findViewById(R.id.iv_icon);
        final TextView tvUpdate = view.findViewById(R.id.tv_update);
        TextView tvVersion = view.findViewById(R.id.tv_version);
        TextView tvName = view.findViewById(R.id.tv_name);
        final ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        // The local drawable is set first; a non-empty icon URL then loads over it through Glide.
        if (info.getAppIcon() != null) {
            ivIcon.setImageDrawable(info.getAppIcon());
        }
        tvVersion.setText(info.getAppVersionName());
        if (!TextUtils.isEmpty(info.getIconUrl())) {
            // Strips backslashes from escaped paths, so "a\/b.png" becomes "a/b.png".
            String path = info.getIconUrl().replace("\\", "");
            Glide.with(context).load(path).into(ivIcon);
        }
        tvName.setText(info.getAppName());
        int update = info.getUpdate();
        // 2: 未安装, 1: 可更新, 3: 暂无更新
        if (update == 2) {
            tvUpdate.setText("未安装 ");
            tvUpdate.setVisibility(View.VISIBLE);
        } else if (update == 1) {
            tvUpdate.setText("可更新");
        } else if (update == 3) {
            tvUpdate.setText("暂无更新");
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty update URL or status 3 only shows a toast; with no listener set, a
                // click does nothing.
                if (TextUtils.isEmpty(info.getUpdateURL()) || info.getUpdate() == 3) {
                    EagvisApplication.EagToast("当前已是最新版本", Toast.LENGTH_SHORT);
                } else {
                    if (listener != null) {
                        // Hides the status label before the download starts, so the progress bar
                        // shows in its place.
                        tvUpdate.setVisibility(View.INVISIBLE);
                        listener.onItemClick(list.get(position), progressBar);
                    }
                }
            }
        });
        return view;
    }

    void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(AppInfo info, ProgressBar progressBar);

    }
}
