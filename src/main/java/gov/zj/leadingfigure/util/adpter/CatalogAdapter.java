/*
 * Drives an expandable list of map catalog entries. Each group is one string from types, and its
 * children are the Data list that mapData holds under that string. Group rows show a
 * completed/total count with the completed part tinted. Child rows show a progress bar and a
 * status icon chosen from the entry's download status, and pass taps to an OnMapItemTapListener.
 * Every child view it builds is recorded by mapid in childHoldMap, so callers can later reach that
 * row's progress bar through getChildHold.
 */
package gov.zj.leadingfigure.util.adpter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import gov.zj.leadingfigure.R;
import gov.zj.leadingfigure.data.MapData.Data;
import gov.zj.leadingfigure.network.DownLoadStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能：目录列表数据适配器
 */
public class CatalogAdapter extends BaseExpandableListAdapter {
    private Context context;

    private String[] types;

    /**
     * Every string in types needs a list here: getChildrenCount, getChild and getGroupView read it
     * without a null check.
     */
    private Map<String, List<Data>> mapData = new ArrayMap<>();

    public CatalogAdapter(Context context, String[] types, Map<String, List<Data>> mapData) {
        this.context = context;
        this.types = types;
        this.mapData = mapData;
    }

    /**
     * Groups and children are swapped together so that they stay in step before the list redraws.
     */
    public void replaceData(String[] types, Map<String, List<Data>> mapData) {
        this.types = types;
        this.mapData = mapData;
        notifyDataSetChanged();
    }


    private OnMapItemTapListener onMapItemTapListener;

    public void setOnMapItemTapListener(OnMapItemTapListener onMapItemTapListener) {
        this.onMapItemTapListener = onMapItemTapListener;
    }

    /**
     * 获取组的 ID
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child ID is only the position within its group, so children of different groups
        // share IDs.
        return childPosition;
    }

    /**
     * Linear scan that keeps the last match, so for types {"A","B","A"} the name "A" gives 2. It
     * returns -1 when the name is absent.
     */
    public int getGroupPosition(String groupName) {
        int position = -1;
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(groupName)) {
                position = i;
            }
        }
        return position;
    }

    @Override
    public int getGroupCount() {
        return types.length;
    }

    /**
     * 组和子项的 ID 是稳定的
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * 返回每组有多少子项
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return mapData.get(types[groupPosition]).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return types[groupPosition];
    }

    @Override
    public Data getChild(int groupPosition, int childPosition) {
        return mapData.get(types[groupPosition]).get(childPosition);
    }

    /**
     * 获取父类的 view
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A new view is inflated on each call, and convertView is not reused.
        View view = LayoutInflater.from(context).inflate(R.layout.catalog_group_item, parent, false);
        TextView nameText = view.findViewById(R.id.group_name);
        TextView numText = view.findViewById(R.id.group_num);
        String groupName = types[groupPosition];
        nameText.setText(groupName);
        List<Data> data = mapData.get(groupName);
        // Counts only COMPLETE children, so DOWNLOADING, STOPPED and LOCAL entries are not
        // counted.
        int count = 0;
        for (Data d : data) {
            if (d.status == DownLoadStatus.COMPLETE) {
                count++;
            }
        }
        // For 3 of 10 done the text is "3/10", and the span below covers only "3". For 12 of 20 it
        // covers "12".
        String text = count + "/" + getChildrenCount(groupPosition);
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        int color = ContextCompat.getColor(context, R.color.colorAccent);
        // 已下载数量高亮显示
        style.setSpan(new ForegroundColorSpan(color), 0, String.valueOf(count).length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // 本地地图组不显示下载数量
        if (!getGroup(groupPosition).equals("本地地图")) {
            numText.setText(style);
        }
        return view;
    }

    /**
     * 获取 子 view
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Rows are not reused here either, so each call builds the row afresh from the entry's
        // current status.
        final Data data = getChild(groupPosition, childPosition);

        View view = LayoutInflater.from(context).inflate(R.layout.catalog_child_item, null, false);
        TextView tv = view.findViewById(R.id.child_name);
        View leftBlock = view.findViewById(R.id.left_block);
        ProgressBar pb = view.findViewById(R.id.download_bar);
        ImageView iv = view.findViewById(R.id.iv_status);

        ChildHold childHold = new ChildHold();
        childHold.downloadBar = pb;
        childHold.target = data;
        // A later row with the same mapid replaces the earlier holder, so a lookup finds the most
        // recently built row.
        childHoldMap.put(data.mapid, childHold);

        tv.setText(data.name);

        leftBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMapItemTapListener != null) {
                    // The status is read at click time from the shared Data object, so a download
                    // that finishes after the row was built still opens the map.
                    if (data.status == DownLoadStatus.COMPLETE || data.status == DownLoadStatus.LOCAL) {
                        onMapItemTapListener.onMapTap(data);
                    }
                }
            }
        });

        // Maps the status to the widgets: the bar shows only while downloading or stopped, and
        // LOCAL entries hide the action icon as well.
        switch (data.status) {
            case IDLE:
                pb.setVisibility(View.GONE);
                iv.setImageResource(R.drawable.icon_download);
                break;
            case DOWNLOADING:
                pb.setVisibility(View.VISIBLE);
                iv.setImageResource(R.drawable.icon_stop);
                pb.setProgress(data.progress);
                break;
            case STOPPED:
                pb.setVisibility(View.VISIBLE);
                iv.setImageResource(R.drawable.icon_restart);
                pb.setProgress(data.progress);
                break;
            case COMPLETE:
                pb.setVisibility(View.GONE);
                iv.setImageResource(R.drawable.icon_clear);
                break;
            case LOCAL:
                pb.setVisibility(View.GONE);
                iv.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        // The icon passes the entry on whatever its status, and the listener picks the action.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMapItemTapListener != null) {
                    onMapItemTapListener.onMapStatus(data);
                }
            }
        });

        return view;
    }

    /**
     * 子 item 是否可选中
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    // 按 mapid 缓存目录子 item 的对象
    private Map<String, ChildHold> childHoldMap = new HashMap<>();

    /**
     * Links a row's progress bar to its entry, so download progress can update the visible bar
     * without rebuilding the list.
     */
    public class ChildHold {
        public ProgressBar downloadBar;

        public Data target;
    }

    /**
     * Returns null when no row has been built for that mapid.
     */
    public ChildHold getChildHold(String mapid) {
        return childHoldMap.get(mapid);
    }


    public interface OnMapItemTapListener {

        void onMapStatus(Data data);

        void onMapTap(Data data);
    }
}
