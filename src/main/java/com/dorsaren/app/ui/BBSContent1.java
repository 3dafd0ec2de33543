/*
 * Shows one forum thread as a pull-to-refresh list of posts, with a reply box, a favourite toggle
 * and a share button along the bottom. initData fetches page 1 on a worker thread and setData
 * fills the list from it. Later pages, pull-to-refresh and reply posting all go through the shared
 * handler, which tells replies from page loads by msg.what. The reply text is kept in a static
 * field across pauses, and favourite state is read from DBHelper on every resume.
 */
package com.dorsaren.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import cn.luki.com.widget.PullToRefreshListView;

import com.dorsaren.adapter.BBSContentAdapter;
import com.dorsaren.app.AppContext;
import com.dorsaren.app.AppException;
import com.dorsaren.app.BaseActivity;
import com.dorsaren.app.R;
import com.dorsaren.app.db.DBHelper;
import com.dorsaren.entity.BBS;
import com.dorsaren.entity.Result;
import com.zendavex.common.StringUtils;
import com.zendavex.common.UIHelper;

import java.net.UnknownHostException;

public class BBSContent1 extends BaseActivity implements OnClickListener {
	private PullToRefreshListView mListView;//Listview
	private BBSContentAdapter mAdapter;//自定义适配器
	/**
	 * Stays null until the first load succeeds, so the reply, send, favourite and share actions
	 * all return early on null.
	 */
	private Result<BBS> mResult;//BBS集合
	private EditText mSendEditView;//回复文本域
	private ImageView mSendView,mFavView,mShareView;//底部发送、收藏、分享按钮
	private String mFid,mTid;//fid->版块id, tid->帖子id
	// 论坛列表数据处理
	private int mPage;
	/**
	 * Taken from the first load's result; once mPage reaches it, further loads stop.
	 */
	private int mPageCount;
	/**
	 * Used as msg.what for page loads and again as msg.arg1 to mark a load that succeeded.
	 */
	private final int LOAD_DATA = 2;
	/**
	 * Used as msg.what for a reply post and as arg1 when the post returned a result.
	 */
	private final int DO_POST = 1;
	
	private RelativeLayout mScreenView;
	private ViewGroup mTopLayout;
	private ViewSwitcher mHelpLayout;
	
	/**
	 * Static, so a half-typed reply survives this activity being destroyed and reopened; onPause
	 * saves it and onResume puts it back.
	 */
	private static String mSendText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_bbs);
		
		mListView = (PullToRefreshListView) findViewById(R.id.listView);
		mSendEditView = (EditText) findViewById(R.id.common_content);// 发送文本内容
		mSendView = (ImageView) findViewById(R.id.common_send);// 发送按钮
		mFavView = (ImageView) findViewById(R.id.common_fav);// 收藏按钮
		mShareView = (ImageView) findViewById(R.id.common_share);// 分享按钮

		mScreenView = (RelativeLayout) findViewById(R.id.screen);
		mTopLayout = (ViewGroup) findViewById(R.id.layout_top);//title
		mHelpLayout = (ViewSwitcher) findViewById(R.id.helpLayout);//重新加载
		findViewById(R.id.reload).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mHelpLayout.showPrevious();
				closeInputSoft(v);
				initData();
			}
		});//重新加载按钮绑定监听器
		
		// Both ids must be read before initData, because its worker thread reads mTid and onResume
		// checks favourites by mTid and mFid.
		mFid = getIntent().getStringExtra("fid");//版块ID
		mTid = getIntent().getStringExtra("tid");//主题ID
		initData();//数据初始化
		
		// Starts hidden; the focus listener set in onResume shows it only while the reply box has
		// focus.
		mSendView.setVisibility(View.GONE);
		mSendView.setOnClickListener(this);
		mFavView.setOnClickListener(this);
		
		//点title滚动listview到头
		mTopLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListView.setSelection(0);
				closeInputSoft(v);
			}
		});
		// Installs the list's item, touch and scroll listeners and the screen click listener, all
		// of which hide the keyboard.
		closeInputSoft();
	}
	
	/**
	 * Loads page 1 on a worker thread. An AppException comes back as what -1, which flips
	 * mHelpLayout to the reload pane, as a refusal does; the reload button flips it back before
	 * calling this again.
	 */
	private void initData() {
		//数据读取异步类，处理返回ui
		final Handler handler = new Handler(){
        	@Override
        	public void handleMessage(Message msg) {
        		super.handleMessage(msg);
        		// A thread the server no longer has comes back refused, with no posts.
        		if(msg.what == -1 || ((Result<BBS>) msg.obj).getType() != 1) {//发生异常
        			mHelpLayout.showNext();
        		}else{
        			mResult = (Result<BBS>) msg.obj;
        			setData();
                	mHelpLayout.setVisibility(View.GONE);
                	mListView.setVisibility(View.VISIBLE);
        		}
        	}
        };
        //发送请求，读取数据
        new Thread(){
        	public void run() {
        		// Arrives as what 1 on the local handler above, not the shared field handler, so
        		// it never reaches the DO_POST branch there.
        		Message msg = handler.obtainMessage(1);
        		try {
					msg.obj = getContext().getResponseBbsList(mTid,1,true);
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}
				msg.sendToTarget();
        	};
        }.start();
	}
	
	private void setData() {
		mPageCount = mResult.getPageCount();
		mAdapter = new BBSContentAdapter(getContext(), mResult.getList());
		mAdapter.setEditText(mSendEditView);//适配器内调用回复文本域
		mListView.setAdapter(mAdapter);//填充listview
		// Marks page 1 as loaded, so the first pull-up asks for page 2.
		mPage = 1;
		// The refresh listener is attached only after data arrives, so no load can run before
		// mPageCount is known.
		mListView.setOnRefreshListener(mOnRefreshListener);//添加刷新监听器
	}
	
	/**
	 * The subject and link come from the first entry of the loaded list; before it loads there is
	 * nothing to share.
	 */
	public void share(View v) {
		if(mResult==null){
			return;
		}
		UIHelper.showShareDialog(this,mResult.getList().get(0).getSubject(),mResult.getList().get(0).url);
	};
	
	private PullToRefreshListView.OnRefreshListener mOnRefreshListener = new PullToRefreshListView.OnRefreshListener() {
		public void onRefresh(PullToRefreshListView view) {
			// Resetting to 0 lets onLoad's pre-increment ask for page 1 again, which the handler
			// treats as a full rebuild of the adapter.
			mPage = 0;
			mOnRefreshListener.onLoad(view);
		}

		public void onLoad(final PullToRefreshListView view) {
			progressBar.setVisibility(View.VISIBLE);
			// For example, with mPageCount 3 and mPage 1 this fetches page 2; with mPage 3 it
			// shows the all-loaded notice instead.
			if (mPage < mPageCount) {//是否还有数据
				new Thread() {
					public void run() {
						Message msg = handler.obtainMessage(LOAD_DATA);
						try {
							// ++mPage runs on the worker thread before the request, and the
							// handler's failure branch undoes it. The thread id comes from the
							// list's first entry rather than from mTid.
							msg.obj = getContext().getResponseBbsList(mAdapter.getItem(0).getId(), ++mPage, true);
							msg.arg1 = LOAD_DATA;
						} catch (AppException e) {
							msg.obj = e;
							msg.arg1 = 0;
						}
						msg.sendToTarget();
					}
				}.start();
			} else {
				progressBar.setVisibility(View.GONE);
				showText("已全部加载");//提示已全部加载
				// Puts the list into its ended state so it stops asking for more.
				view.onLoadEnd();//结束刷新状态，不让再刷新
			}
		};
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		appGoBackView.setText("返回");
		
    	appLogoImgView.setVisibility(View.VISIBLE);
    	appLogoImgView.setImageResource(R.drawable.title_bbs_android);
		
		appTitleView.setVisibility(View.GONE);
		
		appCommonView.setText("回复");
		appCommonView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mResult==null){
					return;
				}
				// Focusing the list first and then the reply box makes the focus listener fire its
				// gained-focus branch.
				mListView.requestFocus();
				mSendEditView.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInputFromInputMethod(mSendEditView.getWindowToken(), 0);
			}
		});
		
		DBHelper db = new DBHelper(this);
		// The icon reflects the favourite row keyed by this thread's tid and fid.
		if(db.has(mTid, mFid)){
			changeFavStatus(R.drawable.icon_fav_hot);
		}else{
			changeFavStatus(R.drawable.icon_fav);
		}
		db.close();
		
		mSendEditView.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On losing focus, share and favourite come back and the edit hint icon returns
				// only when the box is empty.
				if(!hasFocus){
					mShareView.setVisibility(View.VISIBLE);
					mFavView.setVisibility(View.VISIBLE);
					mSendView.setVisibility(View.GONE);
					if(StringUtils.isEmpty(mSendEditView.getText().toString())){
						mSendEditView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_edit,0,0,0);
					}else{
						mSendEditView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
					}
				}else{
					mSendEditView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
					mShareView.setVisibility(View.GONE);
					mFavView.setVisibility(View.GONE);
					mSendView.setVisibility(View.VISIBLE);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mSendEditView, 0);
				}
			}
		});
		
		// Restores the text saved by onPause, which may come from an earlier instance because
		// mSendText is static.
		if(!StringUtils.isEmpty(mSendText)) mSendEditView.setText(mSendText);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mSendText = mSendEditView.getText().toString();
	}
	
	@Override
	public void onClick(View v) {
		if (v == mSendView) {// 点击发送按钮
			if(mResult==null){
				return;
			}
			// Whitespace-only text counts as empty and is rejected here.
			if (mSendEditView.getText().toString().trim().equals("")) {
				showText("请输入回复内容");
				return;
			}
			if (getContext().isLogin()) {// 用户已经登陆
				doSend(v);
			} else {
				showText("你需要登录才能回复");
				// A login that comes back with a true status extra resumes the send from
				// onActivityResult.
				startActivityForResult(new Intent(this, Login.class), APP_LOGIN);
			}
		}else if(v == mFavView){
			if(mResult==null){
				return;
			}
			DBHelper db = new DBHelper(this);
			BBS bbs = mAdapter.getItem(0);
			// Toggles the favourite for the list's first entry: insert if absent, delete if
			// present. The icon is set from the database result in each case.
			if(!db.has(bbs.getId(), bbs.getFid())){
				if(db.insert(bbs)>0){
					showText("收藏成功");
					changeFavStatus(R.drawable.icon_fav_hot);
				}else{
					showText("收藏失败");
					changeFavStatus(R.drawable.icon_fav);
				}
			}else{
				if(db.del(bbs.getId(), bbs.getFid())>0){
					showText("删除收藏成功");
					changeFavStatus(R.drawable.icon_fav);
				}else{
					showText("删除收藏失败");
					changeFavStatus(R.drawable.icon_fav_hot);
				}
			}
			db.close();
		}
		closeInputSoft(v);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled login, or one returning no data, sends nothing.
		if (data == null || resultCode == RESULT_CANCELED) return;
		if (resultCode == APP_LOGIN) {//登录返回
			boolean isLogin = data.getBooleanExtra("status", false);
			if (isLogin) {//用户登录
				doSend(mSendView);//提交回复请求
			}
		}
	}
	
	/**
	 * Shows the progress bar and posts on a worker thread; the shared handler hides the bar when
	 * the result arrives.
	 */
	private void doSend(final View v) {
		progressBar.setVisibility(View.VISIBLE);
		// The reply box is read here, on the UI thread.
		final String text = mSendEditView.getText().toString().trim();
		new Thread() {
			public void run() {
				Message msg = handler.obtainMessage(DO_POST);
				try {
					// A view other than mSendView leaves msg.obj null, which the handler reports
					// as an HTTP error.
					if (v == mSendView) {
						msg.obj = getContext().postBbs(mAdapter.getItem(0),text.trim());
						msg.arg1 = DO_POST;
					}
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}
				msg.sendToTarget();
			}
		}.start();
	}
	
	private void changeFavStatus(int resId){
		mFavView.setImageResource(resId);
	}
	
	/**
	 * Runs on the UI thread for reply posts (DO_POST) and page loads (LOAD_DATA). Any other what,
	 * which is -1 from a failed post, is shown as the AppException in msg.obj.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Hidden for every message, whatever the branch.
			progressBar.setVisibility(View.GONE);
			if (msg.what == DO_POST) {//提交回复
				if (msg.obj != null) {
					if (msg.arg1 == DO_POST) {
						mSendEditView.setTag(null);
						Result<BBS> res = (Result<BBS>) msg.obj;
						if (res.getType() == 1) {
							showText("恭喜你，回复成功, 等待管理员审核中...");
							// Clears the static copy too, so onResume does not bring back the
							// reply that was just sent.
							mSendText = "";
							mSendEditView.setText("");
						} else if (res.getType() == 0) {
							showText(res.msg);
						} else {
							showText("未知原因,回复失败");
						}
					}
					// Even after a result has arrived, a missing network still raises a network
					// toast.
					if(getContext().getNetworkType()==AppContext.NETTYPE_NONE){
						AppException.network(new UnknownHostException()).makeToast(BBSContent1.this);
					}
				} else {
					AppException.http(new Exception()).makeToast(BBSContent1.this);
				}
			}else if(msg.what == LOAD_DATA){//加载数据
				// A refresh reset mPage to 0, and onLoad raised it to 1 before fetching. Page 1
				// therefore replaces the adapter instead of appending to it.
				if(mPage==1 && msg.obj != null && msg.arg1 == LOAD_DATA){//初始化数据
					Result<BBS> list = (Result<BBS>) msg.obj;
					mAdapter = new BBSContentAdapter(getContext(), list.getList());
					mAdapter.setEditText(mSendEditView);//适配器内调用回复文本域
					mListView.setAdapter(mAdapter);
					mListView.onRefreshComplete();
				}else if(msg.obj != null && msg.arg1 == LOAD_DATA){//加载更多数据
					Result<BBS> list = (Result<BBS>) msg.obj;
					mAdapter.addItems(list.getList());
					mAdapter.notifyDataSetChanged();
					mListView.onLoadComplete();
					// Re-measures the list height after rows are appended.
					setListViewHeightBasedOnChildren(mListView);//修正listview高度
					if(getContext().getNetworkType()==AppContext.NETTYPE_NONE){
						AppException.network(new UnknownHostException()).makeToast(BBSContent1.this);
					}
				}else{
					AppException.http((Exception) msg.obj).makeToast(BBSContent1.this);
					// Page 1 was a pull to refresh, whose header closes as well.
					if(mPage==1) mListView.onRefreshComplete();
					// Undoes onLoad's pre-increment, so the next pull retries the same page.
					--mPage;
					mListView.onLoadComplete();
				}
			}else {
				((AppException) msg.obj).makeToast(BBSContent1.this);
			}
		}
	};
	
	/**
	 * Item taps go to onClick with a row view, which matches neither button, so they only hide the
	 * keyboard.
	 */
	private OnItemClickListener onItemClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			onClick(view);
		}
	};
	
	private void closeInputSoft() {
		//listview内部条目点击事件
		mListView.setOnItemClickListener(onItemClick);
		//listview触屏事件
		mListView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				closeInputSoft(v);
				// The list still gets the event, so its own pull and scroll handling keeps
				// working.
				return mListView.onTouchEvent(event);
			}
		});
		//listview滚动监听
		mListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				closeInputSoft(view);
				// Forwards to the list's own scroll handling, which this listener would otherwise
				// replace.
				mListView.onScrollStateChanged(view, scrollState);
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				closeInputSoft(view);
				mListView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		//整个屏幕视图事件
		mScreenView.setOnClickListener(this);
	}
	
	/**
	 * Clearing focus fires the reply box's focus listener, which brings back share and favourite.
	 * Focusing the given view then keeps focus from returning to the box.
	 */
	private void closeInputSoft(View view) {
		//关闭回复文本域
		mSendEditView.clearFocus();
		//当前控件获得焦点
		view.requestFocus();
		//关闭键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the given view's window token, so the view must be attached to a window.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
