/*
 * Shows comments on one news item. Each row has the author, the body rendered from HTML, and the
 * send time formatted as month-day hour:minute. Rows come from a list held by reference, and more
 * can be appended.
 */
package com.dorsaren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsaren.app.R;
import com.dorsaren.entity.News;
import com.zendavex.common.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 资讯的跟帖列表。评论的内容在body，发表时间(毫秒)在senddate，评论人在author。
 */
public class NewsAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private List<News> mData;

	public NewsAdapter(Context context, List<News> data) {
		mInflater = LayoutInflater.from(context);
		// Held by reference: addItems and the caller share the same list.
		mData = data;
	}

	public int getCount() {
		return mData.size();
	}

	public News getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * 添加跟帖并刷新列表
	 */
	public void addItems(List<News> data) {
		mData.addAll(data);
		// Redraws right away, unlike BBSContentAdapter.addItems.
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.main_news_item, null);
			holder.author = (TextView) convertView.findViewById(R.id.newsContent_item_author);
			holder.content = (TextView) convertView.findViewById(R.id.newsContent_item_content);
			holder.time = (TextView) convertView.findViewById(R.id.newsContent_item_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		News news = mData.get(position);
		holder.author.setText(news.getAuthor());
		holder.content.setText(StringUtils.fromHtml(news.getBody()));
		// senddate is a string, converted to epoch milliseconds. The format has no year and uses
		// the default locale and time zone. A new formatter is built on every bind.
		holder.time.setText(new SimpleDateFormat("MM-dd HH:mm").format(new Date(StringUtils
				.toLong(news.getSenddate()))));
		return convertView;
	}

	class ViewHolder {
		TextView author;
		TextView content;
		TextView time;
	}
}
