/*
 * Lays out pictures in rows of three. The constructor and addItems group a flat Picture list into
 * Item objects holding pic1 to pic3, and getView binds one Item per row from layout_pic_item. Each
 * ImageView carries its Picture under the R.id.img1 tag key, so the shared OnClick can open it
 * through UIHelper.toPictureContent. Rows fill in order, and addItems tops up the last row first,
 * so only the last row can be short.
 */
package com.dorsaren.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsaren.app.R;
import com.dorsaren.entity.Picture;
import com.zendavex.common.ImageLoader;
import com.zendavex.common.UIHelper;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class PicAdapter extends BaseAdapter {
	private List<Item> mData;
	private Context context;

	public PicAdapter(Context context, List<Picture> data) {
		this.context = context;
		mData = new ArrayList<Item>();
		int size;
		// Rows needed is size/3 rounded up. With 7 pictures, 7/3 = 2 plus 1 for the remainder
		// gives 3 rows, the last holding only picture 6. With 6 pictures there are exactly 2.
		if (data.size() % 3 == 0) {
			size = data.size() / 3;
		} else
			size = data.size() / 3 + 1;

		for (int i = 0; i < size; i++) {
			Item item = new Item();
			// p starts at the row's first picture. pic2 and pic3 are set only while p stays inside
			// the list, so a short last row leaves them null.
			int p = i * 3;
			item.pic1 = data.get(p);
			p++;
			if (p < data.size()) {
				item.pic2 = data.get(p);
				p++;
				if (p < data.size()) {
					item.pic3 = data.get(p);
				}
			}
			mData.add(item);
		}
	}

	public int getCount() {
		return mData.size();
	}

	public Item getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public void clear() {
		mData.clear();
		this.notifyDataSetChanged();
	}

	public void addItems(List<Picture> data) {
		// The last row is taken off and topped up from the front of data before new rows are
		// built: one empty slot takes one picture, two empty slots take two, and a full row goes
		// back unchanged. The moved pictures are removed from data, so the grouping below starts
		// after them.
		Item item = mData.remove(mData.size() - 1);
		if (item.pic3 != null) {
			mData.add(item);
		} else if (item.pic2 != null) {
			item.pic3 = data.remove(0);
			mData.add(item);
		} else if (item.pic1 != null) {
			item.pic2 = data.remove(0);
			item.pic3 = data.remove(0);
			mData.add(item);
		}

		int size;
		if (data.size() % 3 == 0) {
			size = data.size() / 3;
		} else
			size = data.size() / 3 + 1;

		for (int i = 0; i < size; i++) {
			Item newitem = new Item();
			int p = i * 3;
			newitem.pic1 = data.get(p);
			p++;
			if (p < data.size()) {
				newitem.pic2 = data.get(p);
				p++;
				if (p < data.size()) {
					newitem.pic3 = data.get(p);
				}
			}
			mData.add(newitem);
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.layout_pic_item, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.img1 = (ImageView) convertView.findViewById(R.id.img1);
			holder.img2 = (ImageView) convertView.findViewById(R.id.img2);
			holder.img3 = (ImageView) convertView.findViewById(R.id.img3);
			holder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
			holder.tv2 = (TextView) convertView.findViewById(R.id.tv2);
			holder.tv3 = (TextView) convertView.findViewById(R.id.tv3);
		} else
			holder = (ViewHolder) convertView.getTag();

		Item item = mData.get(position);
		// OnClick holds no state, because the Picture to open is read from the clicked view's tag.
		OnClick onclick = new OnClick();
		ImageLoader asyn = ImageLoader.getInstance();
		asyn.loadImageAsyn(holder.img1, item.pic1.getImg(),
				R.drawable.default_gallery_pic);
		holder.img1.setOnClickListener(onclick);
		holder.img1.setTag(R.id.img1, item.pic1);

		holder.tv1.setText(item.pic1.getTitle());

		// Every branch sets the visibility of img2, img3, tv2 and tv3, because a recycled row may
		// come from a row with a different count. Checking pic3 first is enough, since pic3 is
		// only set when pic2 is.
		if (item.pic3 != null) {
			holder.img2.setVisibility(View.VISIBLE);
			holder.img3.setVisibility(View.VISIBLE);
			holder.tv2.setVisibility(View.VISIBLE);
			holder.tv3.setVisibility(View.VISIBLE);
			asyn.loadImageAsyn(holder.img2, item.pic2.getImg(),
					R.drawable.default_gallery_pic);
			asyn.loadImageAsyn(holder.img3, item.pic3.getImg(),
					R.drawable.default_gallery_pic);
			holder.img2.setOnClickListener(onclick);
			holder.img3.setOnClickListener(onclick);
			holder.img2.setTag(R.id.img1, mData.get(position).pic2);
			holder.img3.setTag(R.id.img1, mData.get(position).pic3);
			holder.tv2.setText(item.pic2.getTitle());
			holder.tv3.setText(item.pic3.getTitle());
		} else if (item.pic2 != null) {
			holder.img2.setVisibility(View.VISIBLE);
			holder.tv2.setVisibility(View.VISIBLE);
			holder.img3.setVisibility(View.GONE);
			holder.tv3.setVisibility(View.GONE);
			asyn.loadImageAsyn(holder.img2, item.pic2.getImg(),
					R.drawable.default_gallery_pic);
			holder.img2.setOnClickListener(onclick);
			holder.img2.setTag(R.id.img1, item.pic2);
			holder.tv2.setText(item.pic2.getTitle());
		} else {
			holder.img2.setVisibility(View.GONE);
			holder.img3.setVisibility(View.GONE);
			holder.tv2.setVisibility(View.GONE);
			holder.tv3.setVisibility(View.GONE);
		}
		return convertView;
	}

	public class ViewHolder {
		ImageView img1;
		ImageView img2;
		ImageView img3;
		TextView tv1;
		TextView tv2;
		TextView tv3;
	}

	public class Item {
		public Picture pic1;
		public Picture pic2;
		public Picture pic3;

		@Override
		public String toString() {
			return "Item [pic1=" + pic1 + ", pic2=" + pic2 + ", pic3=" + pic3
					+ "]";
		}
	}

	public class OnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// getView stores each image's Picture under this same R.id.img1 key, so img2 and img3
			// open their own pictures.
			Picture pic = (Picture) v.getTag(R.id.img1);
			UIHelper.toPictureContent(v.getContext(), pic);
		}

	}
}
