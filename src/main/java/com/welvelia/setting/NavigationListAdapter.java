/*
 * Supplies navigation rows that each show a name and an icon, drawing the row at mSelect on one
 * background and every other row on another. The names and icons come from the caller and are
 * looked up by row position. notifySelected moves the highlight and redraws the list.
 */
package com.welvelia.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 侧拉的菜单
 */

public class NavigationListAdapter extends BaseAdapter {

    private Context context;
    private List<String> list;
    private List<Integer> iconList;
    private float itemHeight;
    /**
     * Row drawn as selected; it starts at 0, so the first row is highlighted before any
     * notifySelected call.
     */
    private int mSelect = 0;

    NavigationListAdapter(Context context, List<String> list, List<Integer> icon) {
        this.context = context;
        this.list = list;
        this.iconList = icon;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();
        // Each call inflates a new row and ignores convertView, so the holder only groups this
        // row's views locally.
        View view = LayoutInflater.from(context).inflate(R.layout.item_navigation, null);
        viewHolder.ivIcon = view.findViewById(R.id.iv_icon);
        viewHolder.tvItem = view.findViewById(R.id.tv_name);
        viewHolder.tvItem.setText(list.get(position));
        viewHolder.layout = view.findViewById(R.id.lin_bg);

        if (mSelect == position) {
            viewHolder.layout.setBackgroundResource(R.drawable.dise_1);
        } else {
            viewHolder.layout.setBackgroundResource(R.drawable.dise_2);
        }

        // 图标不足时使用最后一个图标
        if (position >= iconList.size()) {
            // For example, with three names and two icons, row 2 gets the icon at index 1.
            viewHolder.ivIcon.setBackgroundResource(iconList.get(iconList.size() - 1));
        } else {
            viewHolder.ivIcon.setBackgroundResource(iconList.get(position));
        }

        return view;
    }

    void notifySelected(int selected) {
        this.mSelect = selected;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        private TextView tvItem;
        private ImageView ivIcon;
        private LinearLayout layout;
    }

}
