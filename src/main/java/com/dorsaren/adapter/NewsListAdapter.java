package com.dorsaren.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsaren.app.R;
import com.dorsaren.app.db.DBHelper;
import com.dorsaren.app.ui.Main;
import com.dorsaren.entity.News;
import com.dorsaren.entity.Result;
import com.zendavex.common.ImageLoader;
import com.zendavex.common.StringUtils;
import com.zendavex.common.UIHelper;
import com.zendavex.widget.ScrollLayouts;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * News list adapter. Position 0 may be a carousel header whose item id is "change_pic"; every
 * other position is a plain news row.
 */
public class NewsListAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private List<News> mData;
	/**
	 * The carousel header is inflated once and kept here. Later binds of position 0 return this
	 * same view, until clear().
	 */
	private View changeImgView;
	/** Rotates the carousel; stopChangePic stops it. */
	private Timer mTimer;
	private List<View> mViewList = new ArrayList<View>();
	private static final String EG = "%s跟帖";
	private Context mContext;
	private ChangeImg imgHolder;
	public NewsListAdapter(Context context, List<News> data) {
		mInflater = LayoutInflater.from(context);
		mData = data;
		mContext = context;
	}
	
	public int getCount() {
		return mData.size();
	}

	public News getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public void addItems(List<News> data) {
		for (News temp : data) {
			mData.add(temp);
		}
	}

	public void clear() {
		mData.clear();
		// New data brings its own carousel, so the header is built anew.
		changeImgView = null;
		this.notifyDataSetChanged();
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		// The header is built and its timer started only on the first bind after creation or
		// clear(). Later calls return the cached view without reading the carousel data again.
		if (position == 0 && mData.get(position).getId().equals(News.CHANGE_PIC)) {
			if (changeImgView == null) {
				imgHolder = new ChangeImg();
				changeImgView = mInflater.inflate(R.layout.layout_news_item1, null);
				imgHolder.layout = (ScrollLayouts)changeImgView.findViewById(R.id.news_pic_show);
				imgHolder.title = (TextView) changeImgView.findViewById(R.id.news_pic_title);
				imgHolder.img1 = (ImageView)changeImgView.findViewById(R.id.news_pic_show1);
				imgHolder.img2 = (ImageView)changeImgView.findViewById(R.id.news_pic_show2);
				imgHolder.img3 = (ImageView)changeImgView.findViewById(R.id.news_pic_show3);
				imgHolder.point1 = (ImageView)changeImgView.findViewById(R.id.news_pic_img1);
				imgHolder.point2 = (ImageView)changeImgView.findViewById(R.id.news_pic_img2);
				imgHolder.point3 = (ImageView)changeImgView.findViewById(R.id.news_pic_img3);
				imgHolder.img1.setOnClickListener(onClick);
				imgHolder.img2.setOnClickListener(onClick);
				imgHolder.img3.setOnClickListener(onClick);
				newsPicChangeThread(imgHolder,mData.get(position).result);
			}else {
				return changeImgView;
			}
			return changeImgView;
		}
		ViewHolder holder = null;
		// The carousel view has no tag. If it comes back as convertView, a fresh news row is
		// inflated instead of casting a null holder.
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.layout_news_item, null);
			holder.title = (TextView) convertView
					.findViewById(R.id.news_title);
			holder.content = (TextView) convertView
					.findViewById(R.id.news_content_eg);
			holder.pic = (ImageView) convertView
					.findViewById(R.id.news_pic);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setText(mData.get(position).getTitle());
		DBHelper helper = new DBHelper(holder.title.getContext());
		// News read state is looked up by news id, with the other two keys fixed at "0".
		if (helper.hasRead("0", "0", mData.get(position).getId())) {
			holder.title.setTextColor(0xff939393);
		}else{
			holder.title.setTextColor(Color.BLACK);
		}
		helper.close();
		String time = mData.get(position).getSenddate();
		// senddate is treated as epoch milliseconds and shown as month and day, e.g.
		// "更新时间：03月15日".
		holder.content.setText("更新时间："+new SimpleDateFormat("MM月dd日").format(new Date(StringUtils.toLong(time))));
		ImageLoader.getInstance().loadImageAsyn(holder.pic,
				mData.get(position).getImg(), R.drawable.default_gallery_pic);
		return convertView;
	}
	
	public  class ChangeImg{
		  public ImageView img1;
		  public ImageView img2;
		  public ImageView img3;
		  public TextView title;
		  public ScrollLayouts layout;
		  public ImageView point1;
		  public ImageView point2;
		  public ImageView point3;
	}
	public class ViewHolder {
		  public TextView title;
		  public TextView content;
		  public ImageView pic;
		 }
	/**
	 * Used by the carousel images, whose tag holds a News. It casts mContext to Main and passes
	 * the news id as the position argument.
	 */
	View.OnClickListener onClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			News news = (News)v.getTag();
			if (news != null) {
				((Main)mContext).getListViewOnItemClickLister().onItemClick(null, null, 0, StringUtils.toInt(news.getId()));
			}
		}
	};
	/**
	 * 新闻图片轮播
	 * @param imgHolder
	 * @param result
	 */
	private void newsPicChangeThread(final ChangeImg imgHolder ,final Result<News> result){
			// The three image slots need at least three items. With fewer, a toast is shown, no
			// timer starts, and the slots keep their default images.
			if (result.getList().isEmpty() ) {
				UIHelper.ToastMessage(mInflater.getContext(), "得到数据为空，不能轮播图片");
				return;
			}else if (result.getList().size() < 3) {
				UIHelper.ToastMessage(mInflater.getContext(), "得到数据不完整，不能轮播图片");
				return;
			}
			// The first title is shown at once; each later message from the Handler replaces it.
			imgHolder.title.setText(result.getList().get(0).getTitle());
			ImageLoader asyn = ImageLoader.getInstance();
			asyn.loadImageAsyn(imgHolder.img1, result.getList().get(0).getImg(), R.drawable.default_foucs_pic);
			asyn.loadImageAsyn(imgHolder.img2, result.getList().get(1).getImg(), R.drawable.default_foucs_pic);
			asyn.loadImageAsyn(imgHolder.img3, result.getList().get(2).getImg(), R.drawable.default_foucs_pic);
			imgHolder.img1.setTag(result.getList().get(0));
			imgHolder.img2.setTag(result.getList().get(1));
			imgHolder.img3.setTag(result.getList().get(2));
			imgHolder.img1.setOnClickListener(onClick);
			imgHolder.img2.setOnClickListener(onClick);
			imgHolder.img3.setOnClickListener(onClick);
			// The no-arg Handler binds to the thread running getView, so timer ticks are applied
			// to views on that thread.
			Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// Only the latest switch counts: an older one would snap back, and its snap
					// would queue a switch of its own, so two switches would take turns for ever.
					if (hasMessages(0) || hasMessages(1) || hasMessages(2)) {
						return;
					}
					// All dots are reset first, so exactly one is highlighted after a valid
					// message.
					imgHolder.point1.setBackgroundResource(R.drawable.news_point_normal);
					imgHolder.point2.setBackgroundResource(R.drawable.news_point_normal);
					imgHolder.point3.setBackgroundResource(R.drawable.news_point_normal);
					if (msg.what < 0 || msg.what > 2) {
						return;
					}
					//当前屏不是目标屏时才滚动过去
					if (imgHolder.layout.getCurScreen() != msg.what) {
						imgHolder.layout.snapToScreen(msg.what);
					}
					imgHolder.title.setText(result.getList().get(msg.what).getTitle());
					switch (msg.what) {
					case 0:
						imgHolder.point1.setBackgroundResource(R.drawable.news_point_hot);
						break;
					case 1:
						imgHolder.point2.setBackgroundResource(R.drawable.news_point_hot);
						break;
					case 2:
						imgHolder.point3.setBackgroundResource(R.drawable.news_point_hot);
						break;
					default:
						break;
					}
					
				}
			};
			ChangePic change = new ChangePic(handler);
			imgHolder.layout.setOnViewChangeListener(change.onViewChangeListener);
			// A daemon timer fires the first switch at once, then every 5000 ms. It replaces the
			// timer of a header built before.
			stopChangePic();
			mTimer = new Timer(true);
			mTimer.schedule(change, 0, 5000);
	}

	/**
	 * Stops the carousel, for a list that gets a new adapter or a screen that is destroyed.
	 */
	public void stopChangePic() {
		if (mTimer != null) {
			mTimer.cancel();
		}
	}
	
	/**
	 * 用于图片自动切换
	 *
	 */
	class ChangePic extends TimerTask{
		/**
		 * Starting at -1 makes the first change() select slot 0.
		 */
		int pos = -1;
		Handler handler;
		ChangePic(Handler handler){
			this.handler = handler;
		}

		ScrollLayouts.OnViewChangeListener onViewChangeListener = new ScrollLayouts.OnViewChangeListener() {
			@Override
			public void OnViewChange(int view) {
				// A manual swipe to view v sets pos to v - 1, so change() lands on v and the timer
				// carries on from there. For example, a swipe to 2 shows 2, and the next tick
				// wraps to 0.
				pos = view -1;
				change();
			}
		};
		@Override
		public void run() {
			change();
		}
		
		/**
		 * Cycles 0, 1, 2, 0… and posts the slot to the handler as msg.what. The timer's thread
		 * and a swipe on the UI thread both call it.
		 */
		synchronized void change(){
			Message msg = handler.obtainMessage();
			pos++;
			if (pos == 3) {
				pos = 0;
			}
			msg.what = pos;
			msg.sendToTarget();
		}
	}
}
