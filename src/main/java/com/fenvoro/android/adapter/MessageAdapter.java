/*
 * Feeds a ListView from a list of MessageEntity rows. Recycled rows reuse a ViewHolder tag, so
 * listitem_message is inflated and searched only once per row view. Each bind fills the three text
 * fields, with placeholders for missing values.
 */
package com.fenvoro.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvoro.android.R;
import com.fenvoro.android.bean.MessageEntity;

import java.util.List;

/**
 * One row per alarm message: its text, time and place.
 */
public class MessageAdapter extends BaseAdapter {

	/**
	 * Held by reference, so the caller's later changes to the list show here after
	 * notifyDataSetChanged.
	 */
	private List<MessageEntity> dataSource;
	private LayoutInflater mInflater;

	public MessageAdapter(Context ctx, List<MessageEntity> datas) {
		dataSource = datas;
		mInflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so getView's unchecked get is not reached.
		return dataSource == null ? 0 : dataSource.size();
	}

	@Override
	public Object getItem(int position) {
		return dataSource == null ? null : dataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listitem_message, parent, false);
			holder = new ViewHolder();
			holder.tv_msg_content = (TextView) convertView.findViewById(R.id.tv_msg_content);
			holder.tv_msg_time = (TextView) convertView.findViewById(R.id.tv_msg_time);
			holder.tv_msg_place = (TextView) convertView.findViewById(R.id.tv_msg_place);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// For example, a message with a null date and a GPS time shows the GPS time. With both
		// null it shows "--".
		MessageEntity msg = dataSource.get(position);
		// A null message leaves the recycled row showing the previous message's text.
		if (msg != null) {
			// The alarm time is the message date, or the GPS time when the date is missing.
			String time = msg.getDate() != null ? msg.getDate() : msg.getGpsTime();
			// Missing alarm text shows as an empty line, while a missing time or place shows "--".
			holder.tv_msg_content.setText(msg.getAlarmStr() == null ? "" : msg.getAlarmStr());
			holder.tv_msg_time.setText(time == null ? "--" : time);
			holder.tv_msg_place.setText(msg.getGeo() == null ? "--" : msg.getGeo());
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView tv_msg_content;
		TextView tv_msg_time;
		TextView tv_msg_place;
	}
}
