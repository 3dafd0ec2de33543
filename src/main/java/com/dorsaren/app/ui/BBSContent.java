/*
 * Shows a forum thread as a paged list with a reply box and a favourite toggle. The first page
 * arrives as a Result in the launching intent; pull to refresh and load-more fetch pages on worker
 * threads and post them to the handler as LOAD_DATA messages, while replies are posted from doSend
 * as DO_POST messages. mPage is shared between those threads and the handler, which undoes it on
 * failure. The draft reply is held in static mSendText across pause and resume, and the favourite
 * state is read and toggled through DBHelper using the first item's id and fid.
 */
package com.dorsaren.app.ui;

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

public class BBSContent extends BaseActivity implements OnClickListener{
	private PullToRefreshListView mListView;	
	/**
	 * Both codes serve as the message what and as arg1, where arg1 marks success.
	 */
	private final int LOAD_DATA = 2;
	private final int DO_POST = 1;
	private BBSContentAdapter mAdapter;
	private int mPage;
	private EditText mSendEditView;
	private ImageView mFavView;
	private ViewGroup mTopLayout;
	private ImageView mSendView;
	private RelativeLayout mScreenView;
	private ImageView mShareView;
    private int mPageCount;
    private Result<BBS> mResult;
    /**
     * Static, so the draft outlives this activity instance; saved in onPause, restored in
     * onResume, cleared after a successful reply.
     */
    private static String mSendText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main_bbs);
		mListView = (PullToRefreshListView) findViewById(R.id.listView);
		mSendEditView = (EditText)findViewById(R.id.common_content);
		mSendView = (ImageView)findViewById(R.id.common_send);
		mFavView = (ImageView)findViewById(R.id.common_fav);
		mShareView = (ImageView)findViewById(R.id.common_share);
		mScreenView = (RelativeLayout) findViewById(R.id.screen);
		mTopLayout = (ViewGroup) findViewById(R.id.layout_top);
		Intent intent = getIntent();
		mResult = (Result<BBS>) intent.getSerializableExtra(BBS.getSerialversionuid() + "");
		// mPageCount caps how far load-more can go.
		mPageCount = mResult.getPageCount();
		mAdapter = new BBSContentAdapter(getContext(), mResult.getList());
		mAdapter.setEditText(mSendEditView);
		mListView.setAdapter(mAdapter);
		// Page 1 came with the intent, so the next load asks for page 2.
		mPage = 1;
		mListView.setOnRefreshListener(mOnRefreshListener);
		mSendView.setVisibility(View.GONE);
		mSendView.setOnClickListener(this);
		mFavView.setOnClickListener(this);
		mTopLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mListView.setSelection(0);
			}
		});
		closeInputSoft();
	}
	
	private PullToRefreshListView.OnRefreshListener mOnRefreshListener =
		new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh(PullToRefreshListView listView) {
				// Setting 0 makes the ++mPage in onLoad fetch page 1 again, which the handler
				// treats as a replacement of the whole list.
				mPage = 0;
				mOnRefreshListener.onLoad(listView);
			}
			public void onLoad(final PullToRefreshListView listView) {
				progressBar.setVisibility(View.VISIBLE);
				// E.g. with 3 pages and mPage 3 no request is made and the end-of-list message is
				// shown instead.
				if (mPage < mPageCount) {
					new Thread() {
						public void run() {
							Message msg = handler.obtainMessage(LOAD_DATA);
							try {
								// The first item's id names the thread; mPage is raised on this
								// worker thread before the request.
								msg.obj = getContext().getResponseBbsList(mAdapter.getItem(0).getId(), ++mPage, true);
								msg.arg1 = LOAD_DATA;
							} catch (AppException e) {
								msg.obj = e;
								// arg1 0 sends the handler into its error branch for LOAD_DATA.
								msg.arg1 = 0;
							}
							msg.sendToTarget();
						}
					}.start();
				} else {
					progressBar.setVisibility(View.GONE);
					showText("已全部加载");
					listView.onLoadEnd();
				}
			}
	};
	
	/**
	 * Created as a field of the activity, so it handles messages on the main thread where views
	 * can be changed.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressBar.setVisibility(View.GONE);
			if (msg.what == DO_POST) {
				if (msg.obj != null) {
					// arg1 DO_POST marks a result from a reply sent by doSend.
					if (msg.arg1 == DO_POST) {
						mSendEditView.setTag(null);
						Result<BBS> result = (Result<BBS>) msg.obj;
						if (result.getType() == 1) {
							showText("恭喜你，回复成功, 等待管理员审核中...");
							mSendText = "";
							mSendEditView.setText("");
						} else if (result.getType() == 0) {
							showText(result.msg);
						} else {
							showText("未知原因,回复失败");
						}
					}
					if (getContext().getNetworkType() == AppContext.NETTYPE_NONE) {
						AppException.network(new UnknownHostException()).makeToast(BBSContent.this);
					}
				} else {
					// A DO_POST message with no result is reported as an HTTP error.
					AppException.http(new Exception()).makeToast(BBSContent.this);
				}
				
			} else if (msg.what == LOAD_DATA){
				// arg1 LOAD_DATA marks a successful load. Page 1 replaces the adapter, and later pages are
				// appended.
				if (mPage == 1 && msg.obj != null && msg.arg1 == LOAD_DATA) {
					Result<BBS> result = (Result<BBS>) msg.obj;
					mAdapter = new BBSContentAdapter(getContext(), result.getList());
					mAdapter.setEditText(mSendEditView);
					mListView.setAdapter(mAdapter);
					mListView.onRefreshComplete();
				} else if (msg.obj != null && msg.arg1 == LOAD_DATA) {
					Result<BBS> result = (Result<BBS>) msg.obj;
					mAdapter.addItems(result.getList());
					mAdapter.notifyDataSetChanged();
					mListView.onLoadComplete();
					// The list is resized after new rows are appended.
					setListViewHeightBasedOnChildren(mListView);
					if (getContext().getNetworkType() == AppContext.NETTYPE_NONE) {
						AppException.network(new UnknownHostException()).makeToast(BBSContent.this);
					}
				} else {
					// msg.obj here is the AppException from the worker; mPage is then stepped
					// back, e.g. from 3 to 2 after page 3 fails, so the next load asks for page 3
					// again.
					AppException.http((Exception)msg.obj).makeToast(BBSContent.this);
					// Page 1 was a pull to refresh, whose header closes as well.
					if (mPage == 1) mListView.onRefreshComplete();
					mPage--;
					mListView.onLoadComplete();
				}
			} else {
				((AppException)msg.obj).makeToast(BBSContent.this);
			}
		}
	};
	
	public void share(View v) {
		// Shares the subject and url of the first item, which is the thread's opening post.
		UIHelper.showShareDialog(this, mResult.getList().get(0).getSubject(), mResult.getList().get(0).url);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		appGoBackView.setText("返回");
		appLogoImgView.setVisibility(View.VISIBLE);
		appLogoImgView.setImageResource(R.drawable.title_bbs_android);
		appTitleView.setVisibility(View.GONE);
		appCommonView.setText("回复");
		appCommonView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Moving focus to the list first makes the edit box gain focus afresh, so its
				// focus listener runs and swaps in the send button.
				mListView.requestFocus();
				mSendEditView.requestFocus();
				InputMethodManager m = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				m.showSoftInputFromInputMethod(mSendEditView.getWindowToken(), 0);
			}
		});
		// The favourite icon is read from the database on every resume.
		BBS bbs = mAdapter.getItem(0);
		DBHelper db = new DBHelper(this);
		if (db.has(bbs.getId(), bbs.getFid())) {
			changeFavStatus(R.drawable.icon_fav_hot);
		} else {
			changeFavStatus(R.drawable.icon_fav);
		}
		db.close();
		mSendEditView.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// On losing focus, share and favourite come back and the pencil icon shows only
				// while the box is empty.
				if (!hasFocus) {
					mShareView.setVisibility(View.VISIBLE);
					mFavView.setVisibility(View.VISIBLE);
					mSendView.setVisibility(View.GONE);
					if (StringUtils.isEmpty(mSendEditView.getText().toString()))
						mSendEditView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_edit, 0, 0, 0);
					else {
						mSendEditView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
				}
				else {
					mSendEditView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					mShareView.setVisibility(View.GONE);
					mFavView.setVisibility(View.GONE);
					mSendView.setVisibility(View.VISIBLE);
					InputMethodManager m = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					m.showSoftInput(mSendEditView, 0);
				}
			}
		});
		// Restores the draft kept by onPause.
		if (!StringUtils.isEmpty(mSendText)) {
			mSendEditView.setText(mSendText);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mSendText = mSendEditView.getText().toString();
	}
	
	public void onClick(View v) {
		if (v == mSendView) {
			// Blank or whitespace-only replies are rejected before any network call.
			if (mSendEditView.getText().toString().trim().equals("")) {
				showText("请输入回复内容");
				return;
			}
			if (getContext().isLogin()) {
				doSend(v);
			}
			else {
				showText("你需要登录才能回复");
				// The reply is sent after login through onActivityResult.
				startActivityForResult(new Intent(this, Login.class), APP_LOGIN);
			}
		} else if (v == mFavView) {
			DBHelper db = new DBHelper(this);
			BBS bbs = mAdapter.getItem(0);
			// Toggles the favourite: a thread not yet stored is inserted, one already stored is
			// deleted, and the icon follows whichever result the database gives.
			if (!db.has(bbs.getId(), bbs.getFid())) {
				if (db.insert(bbs) > 0) {
					showText("收藏成功");
					changeFavStatus(R.drawable.icon_fav_hot);
				} else {
					showText("收藏失败");
					changeFavStatus(R.drawable.icon_fav);
				}
			} else {
				if (db.del(bbs.getId(), bbs.getFid()) > 0) {
					showText("删除收藏成功");
					changeFavStatus(R.drawable.icon_fav);
				} else {
					showText("删除收藏失败");
					changeFavStatus(R.drawable.icon_fav_hot);
				}
			}
			db.close();
		}
		// Every click, including taps on the screen layout and list rows, ends by moving focus to
		// the clicked view and hiding the keyboard.
		v.requestFocus();
		closeInputSoft(v);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null || resultCode == RESULT_CANCELED)
			return;
		if (resultCode == APP_LOGIN) {
			// A login reporting success sends the reply still in the edit box.
			if (data.getBooleanExtra("status", false)) {
				doSend(mSendView);
			}
		}
	}
	
	private void doSend(final View v) {
		progressBar.setVisibility(View.VISIBLE);
		// The edit box and its tag are read here, on the UI thread.
		final Object tag = mSendEditView.getTag();
		final String text = mSendEditView.getText().toString().trim();
		new Thread() {
			public void run() {
				Message msg = handler.obtainMessage(DO_POST);
				try {
					// Only a send from mSendView posts; any other view leaves msg.obj null, which
					// the handler reports as an HTTP error.
					if (v == mSendView) {
						String post = "[b]回复 [url=http://bbs.example/redirect.php?goto=findpost&pid=%s&ptid=%s]%d#[/url] [i]%s[/i] [/b]<BR />";
						msg.arg1 = DO_POST;
						BBS _bbs = null;
						if (tag != null && tag instanceof BBS) {
							_bbs = (BBS)tag;
						}
						if (_bbs != null) {
							// With a quoted BBS the header fills in its pid, thread id, floor
							// number and username, e.g. lou 4 gives floor 5.
							post = String.format(post, _bbs.getPid(), _bbs.getId(), _bbs.getLou() + 1, _bbs.getUsername());
						}
						post += text;
						msg.obj = getContext().postBbs(mAdapter.getItem(0), post.trim());
					}
				} catch (AppException e) {
					// what -1 routes to the handler's last branch, which shows the AppException.
					msg.what = -1;
					msg.obj = e;
				}
				msg.sendToTarget();
			}
		}.start();
	}
	
	/**
	 * Row taps go through onClick, which matches neither button and so only hides the keyboard.
	 */
	private OnItemClickListener onItemClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			onClick(view);
		}
	};
	
	private void changeFavStatus(int id) {
		mFavView.setImageResource(id);
	}
	
	@SuppressWarnings("deprecation")
	private void closeInputSoft() {
		mListView.setOnItemClickListener(onItemClick);
		mListView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mListView.requestFocus();
				closeInputSoft(v);
				return mListView.onTouchEvent(event);
			}
		});
		mListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int paramInt)
			{
				mListView.requestFocus();
				closeInputSoft(view);
				mListView.onScrollStateChanged(view, paramInt);
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				mListView.requestFocus();
				closeInputSoft(view);
				mListView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		mScreenView.setOnClickListener(this);
	}
	
	private void closeInputSoft(View view) {
		// Hides the keyboard for the window that holds the given view.
		InputMethodManager m = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		m.hideSoftInputFromWindow(view.getWindowToken(), 0);
 	}
}
