/*
 * Feeds a ListView from the BTEntity list given to the constructor. getCount and getItem read that
 * list, and getView inflates listitem_bt only when no recycled row is offered. It keeps the row's
 * three TextViews in a ViewHolder tag, so rebinding a recycled row skips findViewById.
 */
package com.fenvoro.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvoro.android.R;
import com.fenvoro.android.bean.BTEntity;

import java.util.List;

/**
 * One row per found Bluetooth device: name, address and connection status.
 */
public class BTAdapter extends BaseAdapter {

	/**
	 * Held by reference, so the caller's later changes to the list show here after
	 * notifyDataSetChanged.
	 */
	private List<BTEntity> dataSource;
	private LayoutInflater mInflater;

	public BTAdapter(Context ctx, List<BTEntity> datas) {
		dataSource = datas;
		mInflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so getView, which reads the list without a null check, is
		// not reached.
		return dataSource == null ? 0 : dataSource.size();
	}

	@Override
	public Object getItem(int position) {
		return dataSource == null ? null : dataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listitem_bt, parent, false);
			holder = new ViewHolder();
			holder.tv_bt_name = (TextView) convertView.findViewById(R.id.tv_bt_name);
			holder.tv_bt_address = (TextView) convertView.findViewById(R.id.tv_bt_address);
			holder.tv_bt_status = (TextView) convertView.findViewById(R.id.tv_bt_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BTEntity entity = dataSource.get(position);
		// A null entry leaves the recycled row showing whatever it last held.
		if (entity != null) {
			// Devices that report no name are listed as unknown.
			holder.tv_bt_name.setText(entity.name == null ? "未知设备" : entity.name);
			holder.tv_bt_address.setText(entity.address);
			holder.tv_bt_status.setText(entity.status);
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView tv_bt_name;
		TextView tv_bt_address;
		TextView tv_bt_status;
	}
}
