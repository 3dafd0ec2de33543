/*
 * Shows the images of one Picture, taken from the launching Intent, in a Gallery that wraps
 * around, with a title, a collapsible description and a page label. onCreate reads the Picture,
 * initView binds views and listeners, and setData fills the texts and installs the adapter. Later
 * steps rely on mPic and a non-empty image URL list. The adapter reports 100 times the URL count
 * and maps each position back with modulo, so the start selection in the middle lets the user
 * swipe either way. A tap toggles full screen, a long press offers a download, and fav and
 * onResume keep the favourite icon in line with DBHelper records keyed by the picture id and "0".
 */
package com.dorsaren.app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsaren.app.BaseActivity;
import com.dorsaren.app.R;
import com.dorsaren.app.db.DBHelper;
import com.dorsaren.entity.Picture;
import com.zendavex.common.ImageLoader;
import com.zendavex.common.LoadFileManager;
import com.zendavex.common.LoadFileManager.OnLoadCompleteListener;
import com.zendavex.common.StringUtils;
import com.zendavex.common.UIHelper;
import com.zendavex.widget.MulitPointTouchListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GalleryContent extends BaseActivity implements OnClickListener{
	private Gallery mGalleryView;
	private ImageAdapter mImgAdapter;
	private ImageLoader mAsynImageLoader;
	private ImageView mSendView,mFavView;
	private TextView mPicTitleView,mPicContentView,mPicPageView;
	private ImageView mInVisibleView;
	private EditText mSendContentView;
	private Picture mPic;
	private LinearLayout mBottomBar;
	private RelativeLayout mDescLayout;
	private RelativeLayout mTopBar;
	/**
	 * True while a tap on an image has hidden the top bar and description; only the gallery item
	 * click listener flips it.
	 */
	private boolean isFullScreen;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_gallery);
		// The extra key is the string form of Picture's serial version UID; getSerializableExtra
		// gives null when the extra is absent, a case setData, share, fav and onResume all check.
		mPic=(Picture)getIntent().getSerializableExtra(Picture.getSerialversionuid()+"");
		// initView must run first because setData writes into the views it binds.
		initView();
		setData();
	}
	private void initView()
	{
		mSendContentView = (EditText)findViewById(R.id.common_content);
		mSendView = (ImageView) findViewById(R.id.common_send);
		mFavView=(ImageView)findViewById(R.id.common_fav);
		mPicTitleView = (TextView)findViewById(R.id.pic_title);
		mPicContentView = (TextView)findViewById(R.id.pic_content);
		mPicPageView = (TextView)findViewById(R.id.pic_pos);
		mInVisibleView = (ImageView)findViewById(R.id.pic_down);
		mGalleryView = (Gallery)findViewById(R.id.pic_main_gallery);
		mTopBar=(RelativeLayout) findViewById(R.id.layout_top);
		mBottomBar=(LinearLayout) findViewById(R.id.layout_follow);
		mDescLayout=(RelativeLayout) findViewById(R.id.pic_des_layout);
		mAsynImageLoader=ImageLoader.getInstance();
		mInVisibleView.setOnClickListener(this);
		mSendView.setOnClickListener(this);
		mSendView.setVisibility(View.GONE);
		mPicPageView.setOnClickListener(this);
		mPicContentView.setOnClickListener(this);
		// The description starts hidden, so the up icon set below matches the state onClick
		// toggles from.
		mPicContentView.setVisibility(View.GONE);
		mInVisibleView.setImageResource(R.drawable.icon_up);
		
		mSendContentView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showText("很抱歉图片暂时无法评论");
			}
		});
		// Not focusable, so no keyboard opens; a tap only shows a toast that pictures cannot be
		// commented on.
		mSendContentView.setFocusable(false);
		mBottomBar.setVisibility(View.GONE);
		isFullScreen=false;
		
	}
	
	
	public void share(View view){
		// Without a picture set there is no title or url to pass to the share dialog.
		if(mPic==null)return;
		UIHelper.showShareDialog(GalleryContent.this, mPic.getTitle(), mPic.url);
		
	}
	private void setData()
	{
		// The empty check matters: with zero URLs every later position % size would divide by
		// zero.
		if(mPic!=null&&mPic.getImgurls()!=null&&!mPic.getImgurls().isEmpty())
		{
			
			mPicTitleView.setText(mPic.getTitle());
			mPicContentView.setText(StringUtils.fromHtml(mPic.getBody()));
			mPicPageView.setText("1"+"/"+mPic.getImgurls().size());
			if(mPic.getImgurls().size()>1)
			mAsynImageLoader.loadImageAsyn(null, mPic.getImgurls().get(1), R.drawable.default_gallery_pic);
			mImgAdapter = new ImageAdapter(GalleryContent.this,mPic.getImgurls(),0);
			mGalleryView.setAdapter(mImgAdapter);
			// The page label follows the selected image, not the neighbours the gallery builds.
			mGalleryView.setOnItemSelectedListener(new OnItemSelectedListener() {

				// With 3 images, position 151 gives 151 % 3 + 1 = 2, so the label reads "2/3".
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					//更新图片页数
					mPicPageView.setText((position % mPic.getImgurls().size()+1)+"/"+mPic.getImgurls().size());
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			mGalleryView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The bottom bar is set GONE in both branches, so only the top bar and
					// description change.
					if(isFullScreen){
						isFullScreen=false;
						mTopBar.setVisibility(View.VISIBLE);
						mBottomBar.setVisibility(View.GONE);
						mDescLayout.setVisibility(View.VISIBLE);
					}else{
						isFullScreen=true;
						mTopBar.setVisibility(View.GONE);
						mDescLayout.setVisibility(View.GONE);
						mBottomBar.setVisibility(View.GONE);
					}

				}
			});
			mGalleryView.setOnItemLongClickListener(new OnItemLongClickListener() {

				@SuppressLint("SdCardPath") @Override
		        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,long id) {
					TextView textView=new TextView(GalleryContent.this);
					textView.setText("保存图片");
					textView.setTextSize(22);
					textView.setTextColor(Color.WHITE);
					textView.setGravity(Gravity.CENTER_HORIZONTAL);
					new AlertDialog.Builder(GalleryContent.this)
					.setCustomTitle(textView)
					.setPositiveButton("保存图片",new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// position % size turns the widened position back into a real URL
							// index; the file name comes from the current time in 12-hour "hh"
							// form plus ".jpg".
							LoadFileManager.getLoadFileManager().startDownloadFile(
								GalleryContent.this, mPic.getImgurls().get(position%mPic.getImgurls().size()), new File("/sdcard/DCIM/dorsaren/"), 
								new SimpleDateFormat("yyyy-MM-dd_hh.mm.ss", Locale.CHINA).format(new Date())+".jpg", 
								new OnLoadCompleteListener() {
									
									@Override
									public void onLoadComplete(String msg) {
										
											showText("下载成功，图片保存在/sdcard/DCIM/dorsaren/");
											//刷新图库：媒体库扫描保存的图片
											MediaScannerConnection.scanFile(GalleryContent.this, new String[] { msg }, null, null);

									}
								});
							} 
					
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
					 // Returning true marks the long press as handled.
					 return true; 
		        } 
			});
			// count / 2 is size * 50, which is a multiple of size, so the first image shows with
			// swipe room on both sides; with 3 images selection is 150, and 150 % 3 = 0 matches
			// the "1/..." label set above.
			mGalleryView.setSelection(mImgAdapter.getCount() / 2);
			
		}
		else
		{
			UIHelper.ToastMessage(getContext(),"数据为空");		
		}
	}
	
	
	public class ImageAdapter extends BaseAdapter {
		private List<String> mURLs;
		private Context context;
		/**
		 * Stored from the constructor; getView does not read it.
		 */
		private final int mGalleryItemBackground;

		public ImageAdapter(Context context,List<String> urls, int galleryItemBackground) {
			this.context=context;
			mURLs=urls;
			mGalleryItemBackground = galleryItemBackground;
		}

		// 数量放大，使图片可以循环滑动
		public int getCount() {
			// With 3 URLs the Gallery sees 300 positions, enough that reaching either end needs
			// many swipes.
			return mURLs.size() * 100;
		}

		public Object getItem(int position) {
			// The item is the widened position itself, not a URL; callers map it with % size.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each call reloads the image at position % size and warms the cache for the image two
		 * ahead. With 3 images, position 151 shows image 2 and preloads index 153 % 3 = 0.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view still gets its image, scale type, layout params and touch listener
			// set again below, because it may carry another image's state.
			ImageView imageView=(ImageView)convertView;
			if(imageView==null){
				imageView = new ImageView(context);
			}
			//加载当前图片，未加载完时显示默认图片
			mAsynImageLoader.loadImageAsyn(imageView,mURLs.get(position % mURLs.size()), R.drawable.default_gallery_pic);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			//预加载后面的图片
			mAsynImageLoader.loadImageAsyn(null, 
					mURLs.get((position + 2) % mURLs.size()), 
					R.drawable.default_gallery_pic);
			Gallery.LayoutParams lp = new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);//设置Gallery显示布局
			imageView.setLayoutParams(lp);
			// Each returned view gets a fresh MulitPointTouchListener.
			imageView.setOnTouchListener(new MulitPointTouchListener());
			return imageView;
		}
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The title area is reset on every resume: the text title is hidden and the logo image
		// shown instead.
		appTitleView.setText("米尔图片");
		appCommonView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_dialogue, 0, 0, 0);
		appCommonView.setText("0跟帖");
		appCommonView.setPadding(8, 8, 8, 8);
		appTitleView.setVisibility(View.GONE);
		appLogoImgView.setImageResource(R.drawable.pic_title);
		appLogoImgView.setVisibility(View.VISIBLE);
		// Without a picture set there is no favourite to show.
		if(mPic==null)return;
		// The helper is opened for this one lookup and closed right after; the icon reflects
		// whether a favourite row exists.
		DBHelper db=new DBHelper(this);
		if(!db.has(mPic.getId(),"0"))
		{
			mFavView.setImageResource(R.drawable.icon_fav);
		}else
		{
			mFavView.setImageResource(R.drawable.icon_fav_hot);
		}
		db.close();
	}
	/**
	 * pic_down, pic_pos and pic_content show or hide the picture set's description.
	 */
	@Override
	public void onClick(View v) {
		// One handler serves pic_down, pic_pos and pic_content; the only state it keeps is the
		// description's own visibility.
		if (mPicContentView.getVisibility() == View.GONE) {
			mPicContentView.setVisibility(View.VISIBLE);
			mInVisibleView.setImageResource(R.drawable.icon_down);
		} else {
			mPicContentView.setVisibility(View.GONE);
			mInVisibleView.setImageResource(R.drawable.icon_up);
		}
	}
	
	/**
	 * Toggles the favourite: insert when absent, delete when present. A result above zero counts
	 * as success. On failure the icon is set back to the state it had before.
	 */
	public void fav(View view){
		if(mPic==null)return;
		DBHelper db=new DBHelper(this);
		if(!db.has(mPic.getId(), "0")){
			
			if(db.insert(mPic)>0){
				showText("收藏成功");
				mFavView.setImageResource(R.drawable.icon_fav_hot);
			}else{
				showText("收藏失败");
				mFavView.setImageResource(R.drawable.icon_fav);
			}
			
		}else{
			if(db.del(mPic.getId(), "0")>0){
				showText("删除收藏成功");
				mFavView.setImageResource(R.drawable.icon_fav);
			}else{
				showText("删除收藏失败");
				mFavView.setImageResource(R.drawable.icon_fav_hot);
			}
			
		}
		// Closed on every path, since both branches fall through to here.
		db.close();
		
	}
}
