/*
 * Lists forum boards, one row each with name, thread and post counts, and today's post count, from
 * a list held by reference.
 */
package com.dorsaren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsaren.app.R;
import com.dorsaren.entity.Power;

import java.util.List;

/**
 * 论坛版块列表：版块名、主题与帖子数、今日新帖数
 */
public class BBSPowerAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private List<Power> mData;
	/**
	 * Thread count then post count: 12 threads and 340 posts give "主题/帖子:  12/340".
	 */
	private String powerEG = "主题/帖子:  %s/%s";

	public BBSPowerAdapter(Context context, List<Power> data) {
		mInflater = LayoutInflater.from(context);
		mData = data;
	}

	public int getCount() {
		return mData.size();
	}

	public Power getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Empties the list passed to the constructor, so the caller's list is emptied too, then
	 * redraws the now empty list.
	 */
	public void clear() {
		mData.clear();
		this.notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.layout_bbs_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.bbs_title);
			holder.count = (TextView) convertView.findViewById(R.id.bbs_content_eg);
			holder.today = (TextView) convertView.findViewById(R.id.bbs_todayPost);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Power power = mData.get(position);
		holder.name.setText(power.getName());
		holder.count.setText(String.format(powerEG, power.getThreads(), power.getPosts()));
		holder.today.setText("今日: " + power.getTodayPosts());
		return convertView;
	}

	/**
	 * Cached in each row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView name;
		TextView count;
		TextView today;
	}
}
