/*
 * Shows BBS posts in a list with each post's message text under it, using
 * layout_bbs_item_my_answer and a ViewHolder of five TextViews kept as each row's tag. Unlike
 * BBSAdapter it checks no read state and always shows the replies/views line. The list passed in
 * is held, not copied, so addItems and clear act on the caller's list.
 */
package com.dorsaren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsaren.app.R;
import com.dorsaren.entity.BBS;
import com.zendavex.common.StringUtils;

import java.util.List;

public class BBSMyAnswerAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private List<BBS> mData;
	private String bbsEG = "回复/浏览:  %s/%s";
	public BBSMyAnswerAdapter(Context context, List<BBS> data) {
		mInflater = LayoutInflater.from(context);
		mData = data;
	}

	public int getCount() {
		return mData.size();
	}

	public BBS getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public void addItems(List<BBS> data) {
		for (BBS b : data) {
			mData.add(b);
		}
	}

	public void clear() {
		mData.clear();
		this.notifyDataSetChanged();
	}

	/**
	 * Every field is set on each bind, so a recycled row keeps nothing from the post it showed
	 * before.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.layout_bbs_item_my_answer, null);
			holder.name = (TextView) convertView
					.findViewById(R.id.bbs_title);
			holder.author = (TextView) convertView
					.findViewById(R.id.bbs_author);
			holder.reply = (TextView) convertView
					.findViewById(R.id.bbs_reply);
			holder.time = (TextView) convertView
					.findViewById(R.id.bbs_time);
			// This is the one field beyond BBSAdapter's holder: it shows the post's message in
			// bbs_my_answer.
			holder.content = (TextView) convertView
					.findViewById(R.id.bbs_my_answer);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(mData.get(position).getSubject());
		holder.author.setText(mData.get(position).getAuthor());
		// Replies fill the first %s in bbsEG and views the second. There is no visibility toggle,
		// so this line shows on every row.
		holder.reply.setText(String.format(bbsEG, mData.get(position).getReplies() , mData.get(position).getViews()));
		holder.time.setText(StringUtils.friendly_time(mData.get(position).getDateline()));
		holder.content.setText(mData.get(position).getMessage());
		return convertView;
	}
	
	public class ViewHolder {
		public TextView name;
		public TextView author;
		public TextView reply;
		public TextView time;
		public TextView content;
	}
}
