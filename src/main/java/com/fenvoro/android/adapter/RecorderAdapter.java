package com.fenvoro.android.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvoro.android.R;
import com.fenvoro.android.bean.RecorderEntity;

import java.util.List;

/**
 * One row per voice clip: its length in whole seconds and a bubble holding the voice icon
 * (id_recorder_anim). The bubble grows with the clip's length, from 15% of the screen width up to
 * 70% for a clip of 60 seconds or more.
 */
public class RecorderAdapter extends ArrayAdapter<RecorderEntity> {

	private LayoutInflater mInflater;
	private int mMinItemWidth;
	private int mMaxItemWidth;

	public RecorderAdapter(Context context, List<RecorderEntity> datas) {
		super(context, -1, datas);
		mInflater = LayoutInflater.from(context);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mMaxItemWidth = (int) (dm.widthPixels * 0.7f);
		mMinItemWidth = (int) (dm.widthPixels * 0.15f);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listitem_recorder, parent, false);
			holder = new ViewHolder();
			holder.seconds = (TextView) convertView.findViewById(R.id.id_recorder_time);
			holder.length = convertView.findViewById(R.id.id_recorder_length);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RecorderEntity recorder = getItem(position);
		float seconds = recorder.getSeconds();
		holder.seconds.setText(Math.round(seconds) + "\"");

		float clamped = Math.min(Math.max(seconds, 0f), 60f);
		ViewGroup.LayoutParams lp = holder.length.getLayoutParams();
		lp.width = (int) (mMinItemWidth + (mMaxItemWidth - mMinItemWidth) * clamped / 60f);
		holder.length.setLayoutParams(lp);
		return convertView;
	}

	private static class ViewHolder {
		TextView seconds;
		View length;
	}
}
