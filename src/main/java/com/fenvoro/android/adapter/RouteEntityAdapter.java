/*
 * List adapter that shows each route record as a row with a duration and time range, plus origin
 * and end place names parsed from one location string. getView reuses row views through a
 * ViewHolder and shows "--" wherever a value is missing.
 */
package com.fenvoro.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvoro.android.R;
import com.fenvoro.android.bean.RouteEntity;

import java.util.List;

public class RouteEntityAdapter extends BaseAdapter {

    private Context mContext;
    private List<RouteEntity> dataSource;
    private LayoutInflater mInflater;

    public RouteEntityAdapter(Context ctx, List<RouteEntity> datas) {
        super();
        mContext = ctx;
        dataSource = datas;
        // The inflater is built once here and reused for every new row.
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return dataSource == null ? 0 : dataSource.size();
    }

    @Override
    public Object getItem(int index) {
        return dataSource == null ? null : dataSource.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_route, null, false);
            holder = new ViewHolder();
            holder.tv_duration = (TextView) convertView.findViewById(R.id.tv_duration);
            holder.tv_origin = (TextView) convertView.findViewById(R.id.tv_origin);
            holder.tv_end = (TextView) convertView.findViewById(R.id.tv_end);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // getCount returns 0 for a null list, so getView runs only when the list exists.
        RouteEntity info = dataSource.get(position);
        if (info != null) {
            String duration = info.getElapsedTime() == null ? "--" : info.getElapsedTime();
            String stime = info.getStartTime() == null ? "--" : info.getStartTime();
            String etime = info.getEndTime() == null ? "--" : info.getEndTime();
            // With elapsed time "15 min", start "08:00" and no end time, the view shows two lines:
            // "15 min", then "08:00 / --".
            holder.tv_duration.setText(duration+"\n"+stime+" / "+etime);
            String loc = info.getLocation();
            // Location is expected as "origin:end". "A:B" gives A and B. "A:B:C" and "A" show
            // "--" in both views, and so does "A:", because split drops trailing empty parts.
            String[] arr = loc.split(":");
            if(arr.length == 2){
                // A part that is the literal text null also shows as "--", so "null:Park" shows
                // "--" and "Park".
                holder.tv_origin.setText("null".equals(arr[0])?"--":arr[0]);
                holder.tv_end.setText("null".equals(arr[1])?"--":arr[1]);
            } else {
                holder.tv_origin.setText("--");
                holder.tv_end.setText("--");
            }
        }

        return convertView;
    }

    private class ViewHolder {
        TextView tv_duration;
        TextView tv_origin;
        TextView tv_end;
    }
}
