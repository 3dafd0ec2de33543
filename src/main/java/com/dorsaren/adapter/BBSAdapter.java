/*
 * Shows BBS posts in a list, one row per post, built from layout_bbs_item1 with its four TextViews
 * cached in a ViewHolder kept as the row's tag. On each bind it asks DBHelper whether the post was
 * read and greys its title if so. setShowReply decides whether the replies/views line shows. The
 * list passed in is held, not copied, so addItems and clear change the caller's list too.
 */
package com.dorsaren.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsaren.app.R;
import com.dorsaren.app.db.DBHelper;
import com.dorsaren.entity.BBS;
import com.zendavex.common.StringUtils;

import java.util.List;

public class BBSAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private List<BBS> mData;
	private boolean isShowReply;
	/**
	 * Format for the reply line: getView fills the first %s with the reply count and the second
	 * with the view count.
	 */
	private String bbsEG = "回复/浏览:  %s/%s";
	public BBSAdapter(Context context, List<BBS> data) {
		mInflater = LayoutInflater.from(context);
		mData = data;
		isShowReply = true;
	}

	public int getCount() {
		return mData.size();
	}

	public void setShowReply(boolean isShowReply) {
		this.isShowReply = isShowReply;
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

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.layout_bbs_item1, null);
			holder.name = (TextView) convertView
					.findViewById(R.id.bbs_title);
			holder.author = (TextView) convertView
					.findViewById(R.id.bbs_author);
			holder.reply = (TextView) convertView
					.findViewById(R.id.bbs_reply);
			holder.time = (TextView) convertView
					.findViewById(R.id.bbs_time);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A DBHelper is opened and closed on every bind, and the read check keys on the post's fid
		// and id with "0" as the third argument. Both colours are set because a recycled row may
		// still carry the grey of an earlier post.
		DBHelper helper = new DBHelper(holder.name.getContext());
		if (helper.hasRead(mData.get(position).getFid(), mData.get(position).getId(), "0")) {
			holder.name.setTextColor(0xff939393);
		}else{
			holder.name.setTextColor(Color.BLACK);
		}
		helper.close();
		holder.name.setText(mData.get(position).getSubject());
		holder.author.setText(mData.get(position).getAuthor());
		if (isShowReply) {
			holder.reply.setText(String.format(bbsEG, mData.get(position).getReplies() , mData.get(position).getViews()));
			holder.reply.setVisibility(View.VISIBLE);
		}else {
			// INVISIBLE rather than GONE keeps the line's space in the row's layout.
			holder.reply.setVisibility(View.INVISIBLE);
		}
		holder.time.setText(StringUtils.friendly_time(mData.get(position).getDateline()));
		return convertView;
	}
	
	public class ViewHolder {
		public TextView name;
		public TextView author;
		public TextView reply;
		public TextView time;
	}
}
