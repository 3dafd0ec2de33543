/*
 * Binds the posts of one thread to rows showing subject, author, relative time, floor and HTML
 * body. Tapping a row's floor label puts that post into the reply EditText's tag, sets a hint
 * naming the floor and user, and focuses the box.
 */
package com.dorsaren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.dorsaren.app.R;
import com.dorsaren.entity.BBS;
import com.zendavex.common.StringUtils;

import java.util.List;

/**
 * 一个主题的帖子列表。每个帖子的楼层是回复按钮：点击后回复框以该帖子为tag并获得焦点，
 * 发送时引用这个帖子。
 */
public class BBSContentAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private List<BBS> mData;
	/**
	 * Stays null until setEditText is called; floor taps before then do nothing.
	 */
	private EditText mEditText;

	public BBSContentAdapter(Context context, List<BBS> data) {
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
		return position;
	}

	/**
	 * Appends to the same list given to the constructor, and does not notify observers itself, so
	 * new rows appear only after notifyDataSetChanged.
	 */
	public void addItems(List<BBS> data) {
		mData.addAll(data);
	}

	/**
	 * 回复框，楼层的回复按钮把帖子放入它的tag
	 */
	public void setEditText(EditText editText) {
		mEditText = editText;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.main_bbs_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.bbsContent_title);
			holder.name = (TextView) convertView.findViewById(R.id.bbsContent_name);
			holder.time = (TextView) convertView.findViewById(R.id.bbsContent_time);
			holder.lou = (TextView) convertView.findViewById(R.id.bbsContent_lou);
			holder.message = (TextView) convertView.findViewById(R.id.bbsContent_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final BBS bbs = mData.get(position);
		holder.title.setText(bbs.getSubject());
		// Posts with an empty subject hide the title row, so replies take no space for it.
		holder.title.setVisibility(StringUtils.isEmpty(bbs.getSubject()) ? View.GONE : View.VISIBLE);
		holder.name.setText(bbs.getAuthor());
		holder.time.setText(StringUtils.friendly_time(bbs.getDateline()));
		// The stored floor starts at 0: a post with lou 0 is shown as "1楼 回复".
		holder.lou.setText((bbs.getLou() + 1) + "楼 回复");
		holder.message.setText(StringUtils.fromHtml(bbs.getMessage()));
		// The listener is set on every bind because rows are recycled; it captures this row's
		// post, so a tap always replies to the post currently shown.
		holder.lou.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mEditText != null) {
					mEditText.setTag(bbs);
					mEditText.setHint("回复" + (bbs.getLou() + 1) + "楼 " + bbs.getUsername());
					mEditText.requestFocus();
				}
			}
		});
		return convertView;
	}

	/**
	 * Caches the row's views in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView title;
		TextView name;
		TextView time;
		TextView lou;
		TextView message;
	}
}
