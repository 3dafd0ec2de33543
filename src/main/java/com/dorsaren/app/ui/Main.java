/*
 * Runs the app's home screen: five screens in a ScrollLayout for news, a picture gallery, a
 * two-level forum, hot topics and settings. Radio-button taps and swipes both reach one listener,
 * which records mCurrentScreen, snaps the layout, and either fills an empty screen or refreshes
 * the current one. Each data request pairs a UI-thread Handler with a worker Thread that calls
 * AppContext and posts a Message: what 1 with the result, or -1 with an AppException.
 * Pull-to-refresh, load-more and the top-bar refresh button all re-click the tab listeners,
 * steered by shared page counters, auto-load flags and isRefresh.
 */
package com.dorsaren.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.luki.com.widget.PullToRefreshListView;
import cn.luki.com.widget.PullToRefreshListView.OnRefreshListener;

import com.dorsaren.adapter.BBSAdapter;
import com.dorsaren.adapter.BBSMyAnswerAdapter;
import com.dorsaren.adapter.BBSPowerAdapter;
import com.dorsaren.adapter.NewsListAdapter;
import com.dorsaren.adapter.VariableColumnImageAdapter;
import com.dorsaren.adapter.VariableColumnImageAdapter.IPicture;
import com.dorsaren.app.AppContext;
import com.dorsaren.app.AppException;
import com.dorsaren.app.BaseActivity;
import com.dorsaren.app.R;
import com.dorsaren.app.db.DBHelper;
import com.dorsaren.entity.BBS;
import com.dorsaren.entity.News;
import com.dorsaren.entity.Picture;
import com.dorsaren.entity.Power;
import com.dorsaren.entity.Result;
import com.zendavex.common.FileUtils;
import com.zendavex.common.StringUtils;
import com.zendavex.common.UIHelper;
import com.zendavex.common.UpdateManager;
import com.zendavex.widget.ScrollLayout;
import com.zendavex.widget.ScrollLayout.OnViewChangeListener;
import com.zendavex.widget.SwitchButton;

import java.io.File;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Main extends BaseActivity {
	/**
	 * Rows per forum page. It is used only to turn a reported thread total into a page count, and
	 * its double is passed to toInt as the second argument for that total.
	 */
	private int mPageSize = 20;// 显示条数

	private RadioButton mNewsRadioButton;
	private RadioButton mBBSRadioButton;
	private RadioButton mPicRadioButton;
	private RadioButton mHotBBSRadioButton;
	private RadioButton mMoreRadioButton;
	private ScrollLayout mScrollLayout;
	/**
	 * Index of the shown screen, matching the radio buttons' tags: 0 news, 1 pictures, 2 forum, 3
	 * hot topics, 4 settings. It stays -1 until onResume first clicks the news button, which is
	 * how onResume detects its first run.
	 */
	private int mCurrentScreen = -1;
	/**
	 * Shared by every list. onRefresh sets it, and the next handler that builds a first page ends
	 * that list's pull-to-refresh header with the current time and clears it.
	 */
	private boolean isRefresh = false;
	/**
	 * True until the first news click's cache thread runs, so later column clicks skip the cache
	 * read.
	 */
	private boolean isFirst = true;
	/**
	 * The single listener for all five radio buttons. onResume and the swipe listener also call it
	 * directly to select a screen.
	 */
	private OnClickListener mOnRadioButtonClick;

	// 要闻
	private TextView mNewsMainView;
	private TextView mNewsMilitaryView;
	private TextView mNewsCurPolView;
	private TextView mNewsHostoryView;
	private TextView mNewsBankingView;
	private PullToRefreshListView mNewsListView;
	private NewsListAdapter mNewsAdapter;
	private List<News> mNewsList;

	/**
	 * Set by onLoad just before it re-clicks the current column, so the worker asks for the next
	 * page instead of page 1. The handler clears it whenever a non-null result arrives.
	 */
	private boolean isNewsAutoLoad = false;
	/**
	 * Load-more stops once mNewsPage reaches this cap, so a column shows page 1 plus at most four
	 * appended pages.
	 */
	private final int mNewsPageCount = 5;
	/**
	 * Column tag last requested. The -1 start makes the first click count as a column change.
	 * onRefresh and onLoad map this value back to a column view.
	 */
	private int mNewsPos = -1;
	/**
	 * Page last requested for mNewsPos. The handler replaces the adapter when this is 1 and
	 * appends otherwise. The top-bar refresh button sets it to 0, so onLoad's increment lands on
	 * 1.
	 */
	private int mNewsPage = 1;

	// 图片
	private PullToRefreshListView mPicListView;
	private VariableColumnImageAdapter mPicAdapter;
	private List<Picture> mPicList;

	/**
	 * Fixed cap for the gallery: onLoad requests another page only while mPicPage is below 5.
	 */
	private final int mPicPageCount = 5;
	/**
	 * Gallery page last requested. Page 1 rebuilds the two-column adapter; higher pages append to
	 * it.
	 */
	private int mPicPage = 1;
	// 话题
	private TextView mBBSMainView;
	private TextView mBBSMyThemeView;
	private TextView mBBSMyAnswerView;
	private PullToRefreshListView mBBSListView;
	private BBSAdapter mBBSAdapter;
	private PullToRefreshListView mBBSMainViewListView;
	private BBSPowerAdapter mBBSPowerAdapter;
	private BBSAdapter mBBSMyThemeAdapter;
	private BBSMyAnswerAdapter mBBSMyAnswerViewAdapter;
	private List<BBS> mBBSMainViewList;
	private List<BBS> mBBSList;
	private List<Power> mBBSPowerList;
	/**
	 * Id of the forum opened from the forum list. Every thread-list fetch, read mark and
	 * post-composer call uses it, so it must be set before the second level shows.
	 */
	private String mFid;
	/**
	 * True when leaving the forum screen switched its thread list back to the first level.
	 * Returning to screen 2 then switches forward again and clears it.
	 */
	private boolean mToogled = false;
	/**
	 * True while the first level (forum list, my threads, my replies in mBBSMainViewListView)
	 * shows, and false while mBBSListView shows the threads of mFid. The three forum tab views
	 * change meaning with it: at the second level they select the filters "all", "sticky" and
	 * "essen".
	 */
	private boolean isBbsMain = true;
	private boolean isBBSAutoLoad = false;
	/**
	 * Page count for my threads or my replies, taken from the first page's result. The forum list
	 * never sets it, so it keeps its previous value, starting at 0; while it is 0, onLoad ends
	 * loading at once.
	 */
	private int mBBSMainViewPageCount;
	/**
	 * Page count for the thread list. It is derived from the reported total when page 1 arrives or
	 * when a forum is opened.
	 */
	private int mBBSPageCount;
	/**
	 * First-level tab last requested: 0 forum list, 1 my threads, 2 my replies, -1 before any.
	 * Handlers and item clicks read it to know the shape of msg.obj.
	 */
	private int mBBSMainViewPos = -1;
	/**
	 * Second-level filter tab last requested: 0 "all", 1 "sticky", 2 "essen". Opening a forum
	 * resets it to 0.
	 */
	private int mBBSPos = 0;
	private int mBBSMainViewPage = 1;
	private int mBBSPage = 1;
	// 最热话题
	private TextView mHotBBSMainView;
	private TextView mHotBBSNowView;
	private TextView mHotBBSFullHourView;
	private PullToRefreshListView mHotBBSListView;
	private NewsListAdapter mHotBBSAdapter;
	private List<News> mHotBBSList;
	private boolean isHotBBSAutoLoad = false;
	/**
	 * Fixed load-more cap for hot topics, used like mNewsPageCount.
	 */
	private int mHotBBSPageCount = 5;
	/**
	 * Hot tab tag last requested; the -1 start forces page 1 on the first click. onRefresh and
	 * onLoad map only the values 6, 7 and 8 back to the three tab views.
	 */
	private int mHotBBSPos = -1;
	private int mHotBBSPage = 1;

	// 更多
	private ScrollView mScrollView;
	private LinearLayout mLoginLayout, myInfoLayout, mNewsFavLayout,
			mBBSFavLayout, mSelectCityLayout, mTextSizeLayout,
			mCleanCacheLayout, mFeedbackLayout, mCheckNewVersionLayout,
			mAboutUsLayout, mExitAppLayout;
	private TextView mLoginView, mLoginStatusView, mSelectCityView,
			mTextSizeView, mCleanCacheView, mLoadImgView, mPullNewsView;
	private SwitchButton mLoadImgSwitchButton, mPullNewsSwitchButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_home);
		// Binds views and listeners only. The first data load waits for onResume, which still sees
		// mCurrentScreen at -1.
		initView();
		//检验更新
		UpdateManager.getUpdateManager().checkAppUpdate(this, false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// First resume only. toogleTop runs, the news button click sets mCurrentScreen to 0 and
		// loads news, and the weather thread starts. Later resumes only refresh the settings
		// summaries and the top-bar listeners below.
		if (mCurrentScreen == -1) {
			toogleTop();
			mOnRadioButtonClick.onClick(mNewsRadioButton);
			initWeather();
		}

		// 判断用户是否登录
		AppContext ac = (AppContext) getApplication();
		if (ac.isLogin()) {
			mLoginView.setText(R.string.main_menu_logout);
			mLoginStatusView.setText("当前登录帐号：" + ac.getUserName());
		} else {
			mLoginView.setText(R.string.main_menu_login);
			mLoginStatusView.setText(R.string.main_menu_login_status);
		}
		// The stored city has its digits and parentheses removed for display, so "Name(123)" shows
		// as "Name". A null property shows a hint instead.
		String city = ac.getProperty("city");
		if (city != null) {
			mSelectCityView
					.setText("当前城市是："
							+ city.replaceAll("[0-9]", "").replace("(", "")
									.replace(")", ""));
		} else {
			mSelectCityView.setText("选择城市可以在首页面看到该城市天气信息");
		}

		// 缓存大小
		String cacheSize = "0KB";
		// Cache size adds the files and cache directories through FileUtils. A total of 0 keeps
		// the literal "0KB" rather than a formatted size.
		File f1 = getFilesDir();
		File f2 = getCacheDir();
		long size = 0;
		size += FileUtils.getDirSize(f1);
		size += FileUtils.getDirSize(f2);
		if (size > 0)
			cacheSize = FileUtils.formatFileSize(size);
		mCleanCacheView.setText(cacheSize);

		// 图片加载模式
		if (ac.isLoadImage()) {
			mLoadImgView.setText("页面加载图片\r\n (默认在WIFI网络下加载图片)");
		} else {
			mLoadImgView.setText("页面不加载图片\r\n (默认在WIFI网络下加载图片)");
		}
		// 字体大小
		String textSize = ac.getProperty("textSize");
		// A missing or "0" textSize property means no size has been chosen.
		if (textSize == null || textSize.equals("0"))
			mTextSizeView.setText("可设置字体大小");
		else
			mTextSizeView.setText("当前字体大小是原来字体的" + textSize);
		// 是否接受推动推送
		if (ac.isPullNews()) {
			mPullNewsView.setText("接收服务器端的要闻推送\r\n (默认推送)");
		} else {
			mPullNewsView.setText("不接收服务器端的要闻推送\r\n (默认推送)");
		}
		// Registers mWheatherReceiver for the weather action; onDestroy unregisters it.
		initReveicer();

		// The top bar's refresh button reloads the current screen through the load-more path; see
		// getRefreshClickListener.
		appCommonRefreshView.setOnClickListener(getRefreshClickListener());

		// The back button on the top bar calls toogleMainTop to change the forum level, then
		// re-clicks the first-level tab stored in mBBSMainViewPos. With isBBSAutoLoad clear and
		// the tab unchanged, the worker refetches that tab's page 1.
		appGoBackView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toogleMainTop();
				if (mBBSMainViewPos == 0) {
					getBbsTopViewOnClickListener().onClick(mBBSMainView);
				} else if (mBBSMainViewPos == 1) {
					getBbsTopViewOnClickListener().onClick(mBBSMyThemeView);
				} else if (mBBSMainViewPos == 2) {
					getBbsTopViewOnClickListener().onClick(mBBSMyAnswerView);
				}
			}
		});

		// Tapping the weather area opens city selection through the settings listener's
		// weather_layout case.
		appWeatherLayout.setOnClickListener(getMoreOnClickListener());
	}

	/**
	 * Each case zeroes the screen's page and calls onLoad. For news, pictures and hot topics the
	 * cap of 5 is above 0, so onLoad moves to page 1 and re-requests it. News re-clicks its column
	 * with the auto-load flag set; the gallery calls getPicLoad directly. Example: news on page 3
	 * goes to 0, the worker's ++ makes it 1, and the handler replaces the adapter.
	 */
	private OnClickListener getRefreshClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				OnRefreshListener refreshListener = getRefreshListener();
				switch (mCurrentScreen) {
				case 0:
					mNewsPage = 0;
					refreshListener.onLoad(mNewsListView);
					break;
				case 1:
					mPicPage = 0;
					refreshListener.onLoad(mPicListView);
					break;
				case 2:
					// On the BBS screen this drives the list that shows: the first level's tab or
					// the thread list. While its page count is still 0, onLoad fails its check and
					// only ends the list's loading.
					if (isBbsMain) {
						mBBSMainViewPage = 0;
						refreshListener.onLoad(mBBSMainViewListView);
					} else {
						mBBSPage = 0;
						refreshListener.onLoad(mBBSListView);
					}
					break;
				case 3:
					mHotBBSPage = 0;
					refreshListener.onLoad(mHotBBSListView);
					break;
				}
			}
		};
	}

	/**
	 * Fetches the weather on a worker thread, then shows the city, status text and an icon. It
	 * runs on the first resume and on each weather broadcast.
	 */
	private void initWeather() {
		// 初始化天气状况
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				progressBar.setVisibility(View.GONE);
				if (msg.what == 1) {
					if (msg.obj != null) {
						String[] weather = (String[]) msg.obj;
						if (weather[9].length() > 3) {// 天气数据是否有效
							appWeatherCityView.setText(weather[1]);// 获取当前城市
							appWeatherStatusView.setText(weather[5]);// 当前天气情况
							// 取weather[9]开头的一位或两位数字作为天气代码
							int weatherCode = StringUtils
									.toInt((weather[9].substring(0, 2)
											.contains(".") ? weather[9]
											.substring(0, 1) : weather[9]
											.substring(0, 2)));
							// Example: a weather[9] of "7.x" keeps only "7", so the code is 7 and
							// the rain icon shows; "15x" gives 15 and the snow icon. Codes 0, 1
							// and 2 pick sunny, sun with cloud and cloudy. Codes 13 to 17 and 26
							// to 28 pick snow. Every other code picks rain.
							if (weatherCode == 0)
								appWeatherImgView
										.setImageResource(R.drawable.icon_sunny);
							else if (weatherCode == 1) {
								appWeatherImgView
										.setImageResource(R.drawable.icon_cloudy_sun);
							} else if (weatherCode == 2) {
								appWeatherImgView
										.setImageResource(R.drawable.icon_cloudy);
							} else if (weatherCode >= 13 && weatherCode <= 17
									|| weatherCode >= 26 && weatherCode <= 28) {
								appWeatherImgView
										.setImageResource(R.drawable.icon_snow);
							} else {
								appWeatherImgView
										.setImageResource(R.drawable.icon_rain);
							}
						} else {
							// A weather[9] of three characters or fewer is treated as unusable. It
							// shows the sunny icon and a maintenance message, and leaves the city
							// text as it was.
							appWeatherImgView
									.setImageResource(R.drawable.icon_sunny);
							appWeatherStatusView.setText("正在维护中...");
						}
					} else {
						// A what-1 message with a null result is reported as a null-data toast.
						AppException._null(new Exception())
								.makeToast(Main.this);
					}
				} else {
					((AppException) msg.obj).makeToast(Main.this);
				}
			}
		};
		// 开启子线程,获取天气信息
		progressBar.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				// The message starts as what 1 carrying the result. An AppException turns it into
				// what -1 carrying the exception. The handler hides the progress bar in both
				// cases.
				Message msg = handler.obtainMessage(1);
				try {
					msg.obj = getContext().initWeather();
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}
				msg.sendToTarget();
			};
		}.start();
	}

	/**
	 * On the weather broadcast, reloads the weather and rewrites the settings city summary with
	 * the same digit and parenthesis stripping as onResume.
	 */
	private BroadcastReceiver mWheatherReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			initWeather();
			// 显示天气界面
			AppContext ac = (AppContext) getApplication();
			String city = ac.getProperty("city");
			if (city != null) {
				mSelectCityView
						.setText("当前城市是："
								+ city.replaceAll("[0-9]", "").replace("(", "")
										.replace(")", ""));
			} else {
				mSelectCityView.setText("选择城市可以在首页面看到该城市天气信息");
			}
		}
	};

	private void initReveicer() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.luki.com.weather");
		registerReceiver(mWheatherReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		// stopChangePic runs on the news adapter before the activity goes away, as it also does
		// before each news adapter is replaced.
		unregisterReceiver(mWheatherReceiver);
		if (mNewsAdapter != null)
			mNewsAdapter.stopChangePic();
		super.onDestroy();
	}

	// 初始化布局
	private void initView() {

		// Finds the tab bar and the ScrollLayout, wires the shared listeners, then sets up each
		// screen's views. No network request starts here.
		mNewsRadioButton = (RadioButton) findViewById(R.id.rb_news);
		mBBSRadioButton = (RadioButton) findViewById(R.id.rb_bbs);
		mPicRadioButton = (RadioButton) findViewById(R.id.rb_pic);
		mHotBBSRadioButton = (RadioButton) findViewById(R.id.rb_hotBBS);
		mMoreRadioButton = (RadioButton) findViewById(R.id.rb_more);
		mScrollLayout = (ScrollLayout) findViewById(R.id.home_scorllView);

		mOnRadioButtonClick = getRadioButtonOnClickListener();

		mNewsRadioButton.setOnClickListener(mOnRadioButtonClick);
		mBBSRadioButton.setOnClickListener(mOnRadioButtonClick);
		mPicRadioButton.setOnClickListener(mOnRadioButtonClick);
		mHotBBSRadioButton.setOnClickListener(mOnRadioButtonClick);
		mMoreRadioButton.setOnClickListener(mOnRadioButtonClick);
		// Swipes report the screen they land on to getOnViewChangeListener, which routes them into
		// the same radio-button logic.
		mScrollLayout.setOnViewChangeListener(getOnViewChangeListener());
		
		initNewsView();
		initPicView();
		initBbsView();
		initHotBbsView();
		initMoreView();

	}

	private OnViewChangeListener getOnViewChangeListener() {
		return new OnViewChangeListener() {
			@Override
			public void OnViewChange(int view) {
				// A swipe to a new screen clicks that screen's radio button, and the click sets
				// mCurrentScreen itself. When a radio click started the snap, mCurrentScreen
				// already equals view, so no second click happens and the two listeners do not
				// call each other in a loop.
				if (mCurrentScreen != view) {
					switch (view) {
					case 0:
						mOnRadioButtonClick.onClick(mNewsRadioButton);
						break;
					case 1:
						mOnRadioButtonClick.onClick(mPicRadioButton);
						break;
					case 2:
						mOnRadioButtonClick.onClick(mBBSRadioButton);
						break;
					case 3:
						mOnRadioButtonClick.onClick(mHotBBSRadioButton);
						break;
					case 4:
						mOnRadioButtonClick.onClick(mMoreRadioButton);
						break;
					}
				}
				// Keeps the index in step even when no click ran.
				mCurrentScreen = view;
			}
		};
	}

	private OnClickListener getRadioButtonOnClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 设置RadioButton及对应的View
				mNewsRadioButton.setTextColor(Color.WHITE);
				mBBSRadioButton.setTextColor(Color.WHITE);
				mPicRadioButton.setTextColor(Color.WHITE);
				mHotBBSRadioButton.setTextColor(Color.WHITE);
				mMoreRadioButton.setTextColor(Color.WHITE);
				RadioButton selectButton = (RadioButton) v;
				selectButton.setTextColor(Color.rgb(127, 190, 255));
				selectButton.setChecked(true);

				// Each radio button's tag holds its screen index as text. parseInt throws on a
				// missing or non-numeric tag.
				int viewPageIndex = Integer.parseInt(v.getTag().toString());

				// A different screen is recorded and snapped to, and its first data loads only
				// when its adapter is null or empty, so revisiting a screen keeps what was loaded.
				// Tapping the current screen's button instead pulls its list to refresh. Screen 4
				// has no list, so nothing reloads there.
				if (mCurrentScreen != viewPageIndex) {
					mCurrentScreen = viewPageIndex;
					mScrollLayout.snapToScreen(mCurrentScreen);

					switch (viewPageIndex) {
					case 0:// 要闻tag默认为栏目0
						if (mNewsAdapter == null || mNewsAdapter.isEmpty()) {
							getNewsTopViewOnClickListener()
									.onClick(mNewsMainView);
						}
						appLogoImgView.setImageResource(R.drawable.logo);
						break;
					case 1:// 图库
						// Uses mPicPage as it stands, which is 1 before any gallery load.
						if (mPicAdapter == null || mPicAdapter.isEmpty()) {
							getPicLoad(mPicPage);
						}
						appLogoImgView.setImageResource(R.drawable.title_tuku);
						break;
					case 2:// 话题tag默认为0
						if (mBBSPowerAdapter == null
								|| mBBSPowerAdapter.isEmpty()) {
							getBbsTopViewOnClickListener().onClick(
									mBBSMainView);
						}
						appLogoImgView
								.setImageResource(R.drawable.title_bbs_android);
						break;
					case 3:// 最热话题
						if (mHotBBSAdapter == null || mHotBBSAdapter.isEmpty()) {
							getHotBbsTopViewOnClickListener().onClick(
									mHotBBSMainView);
						}
						appLogoImgView.setImageResource(R.drawable.logo);
						break;
					case 4:// 更多
						appLogoImgView.setImageResource(R.drawable.logo);
						break;
					}
				} else {
					OnRefreshListener refreshListener = getRefreshListener();
					switch (viewPageIndex) {
					case 0:// 要闻
						refreshListener.onRefresh(mNewsListView);
						break;
					case 1:// 图库
						refreshListener.onRefresh(mPicListView);
						break;
					case 2:// 话题
						if (isBbsMain) {
							refreshListener.onRefresh(mBBSMainViewListView);
						} else {
							refreshListener.onRefresh(mBBSListView);
						}
						break;
					case 3:// 最热话题
						refreshListener.onRefresh(mHotBBSListView);
						break;
					}
				}

				// 如果view进入bbs二级界面,切换回bbs一级界面
				if (mCurrentScreen != 2) {
					// Leaving screen 2 while the thread list shows drops back to the first level
					// and sets mToogled; coming back to screen 2 switches forward again. Example:
					// with the thread list open, tap news: the forum goes to level 1 and mToogled
					// becomes true. Tap forum: the thread list returns and mToogled becomes false.
					if (!isBbsMain) {
						toogleMainTop();
						mToogled = true;
					}
				} else {// 如果已经回到bbs一级界面,切换到bbs二级界面
					if (mToogled) {
						toogleMainTop();
						mToogled = false;
					}
				}
			}
		};
	}

	// 要闻
	private void initNewsView() {
		mNewsMainView = (TextView) findViewById(R.id.news_main);
		mNewsMilitaryView = (TextView) findViewById(R.id.news_military);
		mNewsCurPolView = (TextView) findViewById(R.id.news_cur_pol);
		mNewsHostoryView = (TextView) findViewById(R.id.news_hostory);
		mNewsBankingView = (TextView) findViewById(R.id.news_banking);
		mNewsListView = (PullToRefreshListView) findViewById(R.id.news_listView);

		// One listener serves all five column views. Each view's tag carries its column number,
		// which the worker reads.
		OnClickListener newsTopListener = getNewsTopViewOnClickListener();
		mNewsMainView.setOnClickListener(newsTopListener);
		mNewsMilitaryView.setOnClickListener(newsTopListener);
		mNewsCurPolView.setOnClickListener(newsTopListener);
		mNewsHostoryView.setOnClickListener(newsTopListener);
		mNewsBankingView.setOnClickListener(newsTopListener);
		mNewsListView.setOnRefreshListener(getRefreshListener());
		mNewsListView.setOnItemClickListener(getListViewOnItemClickLister());
	}

	private OnClickListener getNewsTopViewOnClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Resets all five columns to the plain style, then highlights the tapped one.
				mNewsMainView.setBackgroundResource(R.drawable.split);
				mNewsMilitaryView.setBackgroundResource(R.drawable.split);
				mNewsCurPolView.setBackgroundResource(R.drawable.split);
				mNewsHostoryView.setBackgroundResource(R.drawable.split);
				mNewsBankingView.setBackgroundResource(R.drawable.split);

				mNewsMainView.setTextColor(Color.BLACK);
				mNewsMilitaryView.setTextColor(Color.BLACK);
				mNewsCurPolView.setTextColor(Color.BLACK);
				mNewsHostoryView.setTextColor(Color.BLACK);
				mNewsBankingView.setTextColor(Color.BLACK);
				if (v instanceof TextView)
					((TextView) v).setTextColor(Color.WHITE);

				v.setBackgroundResource(R.drawable.column_hot);
				// A fresh handler is made on each click. The cache thread and the network thread
				// below both post to it.
				final Handler newsHandler = new Handler() {
					@SuppressWarnings("unchecked")
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						// The cached list does not replace the network's.
						if (msg.arg1 == 1 && mNewsAdapter != null) {
							return;
						}
						// Hides the progress bar for every message that passes the cache check.
						progressBar.setVisibility(View.GONE);
						try {
							if (msg.what == 1) {
								if (msg.obj != null) {
									// Any non-null result ends a pending load-more, even one with
									// an error type.
									isNewsAutoLoad = false;
									Result<News> columnList = (Result<News>) msg.obj;
									mNewsList = columnList.getList();
									// A type other than 1 shows the result's msg and leaves the
									// adapter as it was.
									if (columnList.getType() != 1) {
										showText(columnList.msg);
									} else {

										// Page 1 swaps in a new adapter, first stopping the old
										// one's picture changes, and ends a pending
										// pull-to-refresh with the time. Later pages append to the
										// current adapter.
										if (mNewsPage == 1) {
											if (mNewsAdapter != null)
												mNewsAdapter.stopChangePic();
											mNewsAdapter = new NewsListAdapter(
													Main.this, mNewsList);
											mNewsListView
													.setAdapter(mNewsAdapter);
											if (isRefresh) {
												mNewsListView
														.onRefreshComplete(new SimpleDateFormat(
																"上次刷新于：HH:mm:ss")
																.format(new Date()));
												isRefresh = false;
											}
										} else {
											mNewsAdapter.addItems(mNewsList);
											mNewsAdapter.notifyDataSetChanged();
										}
									}
									// With NETTYPE_NONE the data, for example from cache, is
									// still shown and a network toast follows.
									if (getContext().getNetworkType() == AppContext.NETTYPE_NONE) {
										AppException.network(new UnknownHostException())
												.makeToast(Main.this);
									}
								} else {
									AppException._null(new Exception())
											.makeToast(Main.this);
								}
							} else {
								((AppException) msg.obj).makeToast(Main.this);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Ends the list's loading state on every path past the cache check,
						// including errors and caught exceptions.
						mNewsListView.onLoadComplete();
					}
				};
				// The first click also posts the cached list to the same handler, so something
				// shows before the network answers. A failed cache read is ignored. The two
				// threads are not ordered; arg1 1 marks the cached list, which the handler drops
				// once the network's list is shown.
				if (Main.this.isFirst) {
					new Thread() {
						public void run() {
							isFirst = false;
							Message msg = newsHandler.obtainMessage(1);
							msg.arg1 = 1;
							try {
								msg.obj = getContext().getNewsListCache();
								msg.sendToTarget();
							} catch (AppException e) {
							}
						};
					}.start();
				}

				progressBar.setVisibility(View.VISIBLE);
				new Thread() {
					public void run() {
						Message msg = newsHandler.obtainMessage(1);
						try {
							// There are three cases. Another column fetches its page 1 with false.
							// The same column during load-more fetches the next page. The same
							// column otherwise refetches page 1 with true. Example: column 0 is on
							// page 2; onLoad asks for page 3, and a pull-to-refresh asks for page
							// 1 with true. The page field is written on this thread and read later
							// by the handler.
							int pos = StringUtils.toInt(v.getTag());// 当前栏目
							if (pos != mNewsPos) {
								mNewsPos = pos;
								msg.obj = getContext().getNewsList(mNewsPos,
										mNewsPage = 1, false);
							} else {
								if (isNewsAutoLoad) {// 是否加载下一页
									msg.obj = getContext().getNewsList(
											mNewsPos, ++mNewsPage, false);
								} else {
									msg.obj = getContext().getNewsList(
											mNewsPos, mNewsPage = 1, true);
								}
							}
						} catch (AppException e) {
							msg.what = -1;
							msg.obj = e;
						}
						msg.sendToTarget();
					}
				}.start();
			}
		};
	}

	// 图片
	private void initPicView() {
		// The gallery has no tabs, so its list only needs the refresh and load-more listener.
		mPicListView = (PullToRefreshListView) findViewById(R.id.pic_listView);
		mPicListView.setOnRefreshListener(getRefreshListener());
	}

	/**
	 * Loads gallery page lastPage on a worker thread. The handler chooses between rebuilding and
	 * appending from mPicPage, so callers set mPicPage first: onRefresh to 1, onLoad to the next
	 * page.
	 */
	@SuppressWarnings("unchecked")
	private void getPicLoad(final int lastPage) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				progressBar.setVisibility(View.GONE);
				try {
					if (msg.what == 1) {
						if (msg.obj != null) {
							// Page 1 copies the Pictures into an IPicture list and builds a new
							// two-column adapter. Other pages append the copied list.
							if (mPicPage == 1) {
								Result<Picture> picList = (Result<Picture>) msg.obj;
								mPicList = picList.getList();
								List<IPicture> pictureList = new ArrayList<IPicture>();
								for (IPicture wp : mPicList) {
									pictureList.add(wp);
								}
								mPicAdapter = new VariableColumnImageAdapter(
										Main.this, pictureList);
								mPicAdapter.setColumn(2);
								mPicListView.setAdapter(mPicAdapter);
								if (isRefresh) {
									mPicListView
											.onRefreshComplete(new SimpleDateFormat(
													"上次刷新于：HH:mm:ss")
													.format(new Date()));
									isRefresh = false;
								}
							} else {
								Result<Picture> picList = (Result<Picture>) msg.obj;
								mPicList = picList.getList();
								List<IPicture> pictureList = new ArrayList<IPicture>();
								for (IPicture wp : mPicList) {
									pictureList.add(wp);
								}
								mPicAdapter.addItems(pictureList);
								mPicAdapter.notifyDataSetChanged();
							}
							if (getContext().getNetworkType() == AppContext.NETTYPE_NONE) {
								AppException.network(new UnknownHostException())
										.makeToast(Main.this);
							}
						} else {
							AppException._null(new Exception())
									.makeToast(Main.this);
						}
					} else {
						((AppException) msg.obj).makeToast(Main.this);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Loading ends on every path, including errors.
				mPicListView.onLoadComplete();
			}
		};
		// 开启子线程,获取图库
		progressBar.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				Message msg = handler.obtainMessage(1);
				try {
					if (isRefresh) {
						msg.obj = getContext().getPicList(lastPage);
					} else {
						msg.obj = getContext().getPicList(lastPage);
					}
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}
				msg.sendToTarget();
			}
		}.start();
	}

	// 话题
	private void initBbsView() {
		mBBSMainView = (TextView) findViewById(R.id.bbs_main);
		mBBSMyThemeView = (TextView) findViewById(R.id.bbs_my_theme);
		mBBSMyAnswerView = (TextView) findViewById(R.id.bbs_my_answer);
		mBBSMainViewListView = (PullToRefreshListView) findViewById(R.id.bbs_power_listView);
		mBBSListView = (PullToRefreshListView) findViewById(R.id.bbs_listView);
		// The same three views and one listener serve both forum levels. The worker reads their
		// tags as 0, 1 and 2, meaning first-level tabs or second-level filters depending on
		// isBbsMain.
		OnClickListener bbsTopViewListener = getBbsTopViewOnClickListener();
		mBBSMainView.setOnClickListener(bbsTopViewListener);
		mBBSMyThemeView.setOnClickListener(bbsTopViewListener);
		mBBSMyAnswerView.setOnClickListener(bbsTopViewListener);
		mBBSMainViewListView
				.setOnItemClickListener(getListViewOnItemClickLister());
		mBBSListView.setOnItemClickListener(getListViewOnItemClickLister());
		mBBSMainViewListView.setOnRefreshListener(getRefreshListener());
		mBBSListView.setOnRefreshListener(getRefreshListener());
	}

	/**
	 * Requests data for the tapped forum tab at the current level. The handler fills
	 * mBBSMainViewListView or mBBSListView according to isBbsMain and mBBSMainViewPos.
	 */
	private OnClickListener getBbsTopViewOnClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// 如果没有登录不能查看我的主题,和我的回复
				if (isBbsMain
						&& (v == mBBSMyAnswerView || v == mBBSMyThemeView)
						&& !getContext().isLogin()) {
					// My threads and my replies need a login only at the first level. At the
					// second level the same views are filters and need none.
					showText("你还没有登录哦~~");
				} else {
					mBBSMainView.setBackgroundResource(R.drawable.split);
					mBBSMyThemeView.setBackgroundResource(R.drawable.split);
					mBBSMyAnswerView.setBackgroundResource(R.drawable.split);

					mBBSMainView.setTextColor(Color.BLACK);
					mBBSMyThemeView.setTextColor(Color.BLACK);
					mBBSMyAnswerView.setTextColor(Color.BLACK);

					((TextView) v).setTextColor(Color.WHITE);
					// Restyles the three tabs and highlights the tapped one before the request
					// starts.
					v.setBackgroundResource(R.drawable.column_hot);

					final Handler bbsHandler = new Handler() {
						@SuppressWarnings("unchecked")
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							progressBar.setVisibility(View.GONE);
							try {
								if (msg.what == 1) {
									if (msg.obj != null) {

										if (isBbsMain) {// 判断是否显示第一个listView,是显示最新讨论界面,否则社区
											// The type of msg.obj follows mBBSMainViewPos, which
											// the worker has already set: a List<Power> for the
											// forum list, and a Result<BBS> for my threads and my
											// replies.
											switch (mBBSMainViewPos) {
											case 0:// 社区栏目
												// The forum list is not paged; each result replaces
												// its adapter.
												mBBSPowerList = (List<Power>) msg.obj;
												mBBSPowerAdapter = new BBSPowerAdapter(
														getContext(),
														mBBSPowerList);
												mBBSMainViewListView
														.setAdapter(mBBSPowerAdapter);
												break;
											case 1:// 我的主题
												Result<BBS> bbsm = (Result<BBS>) msg.obj;
												isBBSAutoLoad = false;
												if (bbsm.getType() != 1) {
													showText(bbsm.msg);
													if (mBBSPowerAdapter != null)
														mBBSPowerAdapter
																.clear();// 没有数据清除掉
													if (mBBSMyAnswerViewAdapter != null)
														mBBSMyAnswerViewAdapter
																.clear();// 没有数据清除掉
												} else {
													// Page 1 stores the result's pageCount for onLoad
													// and builds a new adapter. Later pages append and
													// end loading.
													if (mBBSMainViewPage == 1) {
														mBBSMainViewPageCount = bbsm.pageCount;
														mBBSMainViewList = bbsm.list;
														mBBSMyThemeAdapter = new BBSAdapter(
																getContext(),
																mBBSMainViewList);
														mBBSMainViewListView
																.setAdapter(mBBSMyThemeAdapter);
													} else {
														mBBSMyThemeAdapter
																.addItems(bbsm.list);
														mBBSMyThemeAdapter
																.notifyDataSetChanged();
														mBBSMainViewListView
																.onLoadComplete();
													}
												}
												break;
											case 2:// 我的回复
												Result<BBS> bbsa = (Result<BBS>) msg.obj;
												isBBSAutoLoad = false;
												if (bbsa.getType() != 1) {
													showText(bbsa.msg);
													if (mBBSMyThemeAdapter != null)
														mBBSMyThemeAdapter
																.clear();// 没有数据清除掉
													if (mBBSPowerAdapter != null)
														mBBSPowerAdapter
																.clear();// 没有数据清除掉
												} else {
													if (mBBSMainViewPage == 1) {
														mBBSMainViewPageCount = bbsa.pageCount;
														mBBSMainViewList = bbsa.list;
														mBBSMyAnswerViewAdapter = new BBSMyAnswerAdapter(
																getContext(),
																mBBSMainViewList);
														mBBSMainViewListView
																.setAdapter(mBBSMyAnswerViewAdapter);
													} else {
														mBBSMyAnswerViewAdapter
																.addItems(bbsa.list);
														mBBSMyAnswerViewAdapter
																.notifyDataSetChanged();
														mBBSMainViewListView
																.onLoadComplete();
													}
												}
												break;
											}
											// The first-level list's refresh header ends here for
											// any of the three tabs.
											if (isRefresh) {
												mBBSMainViewListView
														.onRefreshComplete(new SimpleDateFormat(
																"上次刷新于：HH:mm:ss")
																.format(new Date()));
												isRefresh = false;
											}
										} else {
											// The thread list arrives as a Map with the rows under
											// "list" and a total under "count".
											isBBSAutoLoad = false;
											Map<String, Object> map = (Map<String, Object>) msg.obj;
											mBBSList = (List<BBS>) map
													.get("list");
											if (mBBSPage == 1) {
												// The page count is the reported total divided by
												// mPageSize, rounded up: a count of 95 gives 5 and
												// 100 gives 5. If toInt yields its second argument,
												// 40, the count is 2 pages.
												mBBSPageCount = (StringUtils
														.toInt(map.get("count")
																.toString(),
																mPageSize * 2)
														+ mPageSize - 1) / mPageSize;
												mBBSAdapter = new BBSAdapter(
														getContext(), mBBSList);
												mBBSListView
														.setAdapter(mBBSAdapter);
												if (isRefresh) {
													mBBSListView
															.onRefreshComplete(new SimpleDateFormat(
																	"上次刷新于：HH:mm:ss")
																	.format(new Date()));
													isRefresh = false;
												}
											} else {
												mBBSAdapter.addItems(mBBSList);
												mBBSAdapter
														.notifyDataSetChanged();
												mBBSListView.onLoadComplete();
											}
										}
										if (getContext().getNetworkType() == AppContext.NETTYPE_NONE) {
											AppException.network(new UnknownHostException())
													.makeToast(Main.this);
										}
									} else {
										AppException._null(new Exception())
												.makeToast(Main.this);
									}
								} else {
									((AppException) msg.obj)
											.makeToast(Main.this);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Ends loading on whichever forum list is showing when the message is
							// handled.
							if (isBbsMain) {
								mBBSMainViewListView.onLoadComplete();
							} else {
								mBBSListView.onLoadComplete();
							}
						}
					};

					progressBar.setVisibility(View.VISIBLE);
					new Thread() {
						public void run() {
							Message msg = bbsHandler.obtainMessage(1);
							// The tag is read before the try. At the second level it also picks
							// the loc filter.
							int pos = StringUtils.toInt(v.getTag());
							String loc = "";
							try {
								if (isBbsMain) {
									// The same three-way choice as the news worker, applied to
									// mBBSMainViewPage. The forum list tab has no paging: every
									// case calls initPower, passing true only on a plain re-click.
									if (pos != mBBSMainViewPos) {
										mBBSMainViewPos = pos;
										switch (pos) {
										case 0:
											msg.obj = getContext().initPower(
													false);
											break;
										case 1:
											msg.obj = getContext()
													.getMyThemeList(
															mBBSMainViewPage = 1,
															false);
											break;
										case 2:
											msg.obj = getContext()
													.getMyAnswerList(
															mBBSMainViewPage = 1,
															false);
											break;
										}
									} else {
										if (isBBSAutoLoad) {
											switch (pos) {
											case 0:
												msg.obj = getContext()
														.initPower(false);
												break;
											case 1:
												msg.obj = getContext()
														.getMyThemeList(
																++mBBSMainViewPage,
																false);
												break;
											case 2:
												msg.obj = getContext()
														.getMyAnswerList(
																++mBBSMainViewPage,
																false);
												break;
											}
										} else {
											switch (pos) {
											case 0:
												msg.obj = getContext()
														.initPower(true);
												break;
											case 1:
												msg.obj = getContext()
														.getMyThemeList(
																mBBSMainViewPage = 1,
																true);
												break;
											case 2:
												msg.obj = getContext()
														.getMyAnswerList(
																mBBSMainViewPage = 1,
																true);
												break;
											}
										}
									}
								} else {
									switch (pos) {
									case 0:
										loc = "all";
										break;
									case 1:
										loc = "sticky";
										break;
									case 2:
										loc = "essen";
										break;
									}
									// A changed filter, or a plain re-click, fetches page 1 of
									// mFid; the re-click passes true. Load-more asks for the next
									// page. Example: on "sticky" page 1, onLoad asks for page 2 of
									// "sticky".
									if (pos != mBBSPos) {
										mBBSPos = pos;
										msg.obj = getContext().getBbsList(mFid,
												loc, mBBSPage = 1, false);
									} else {
										if (isBBSAutoLoad) {// 是否加载下一页
											msg.obj = getContext().getBbsList(
													mFid, loc, ++mBBSPage,
													false);
										} else {
											msg.obj = getContext().getBbsList(
													mFid, loc, mBBSPage = 1,
													true);
										}
									}
								}
							} catch (AppException e) {
								msg.what = -1;
								msg.obj = e;
							}
							msg.sendToTarget();
						}
					}.start();
				}
			}
		};
	}

	// 设置切换实时讨论和社区界面
	private void toogleMainTop() {
		// Flips the forum screen between its two levels. toogleTop runs first each time. The tab
		// texts, top-bar buttons and slide direction then follow the new level.
		toogleTop();
		if (isBbsMain) {
			isBbsMain = false;
			mBBSMainView.setText("全部");
			mBBSMyThemeView.setText("置顶");
			mBBSMyAnswerView.setText("精华");
			appCommonView.setText("发帖");
			appGoBackView.setText("返回");
			// Forward: the first-level list slides out to the left and the thread list slides in
			// from the right.
			loadMyAnimation(mBBSMainViewListView, mBBSListView, 1);

			// The post button opens the composer for mFid when the user is logged in. Otherwise
			// Login starts with request code 99, and after a successful login onActivityResult
			// opens the composer for mFid.
			appCommonView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (getContext().isLogin()) {
						UIHelper.toInVitation(Main.this, mFid);
					} else {
						Main.this.showText("请登录之后在发帖");
						Main.this.startActivityForResult(new Intent(Main.this,
								Login.class), 99);
					}
				}
			});
		} else {
			// Back: the texts return to the first-level tabs and tab 0 is highlighted. The tab is
			// only restyled; its list is not reloaded here.
			isBbsMain = true;
			mBBSMainView.setText("版块列表");
			mBBSMyThemeView.setText("我的主题");
			mBBSMyAnswerView.setText("我的回复");
			appCommonView.setText("发帖");

			mBBSMainView.setBackgroundResource(R.drawable.column_hot);
			mBBSMyThemeView.setBackgroundResource(R.drawable.split);
			mBBSMyAnswerView.setBackgroundResource(R.drawable.split);

			mBBSMainView.setTextColor(Color.WHITE);
			mBBSMyThemeView.setTextColor(Color.BLACK);
			mBBSMyAnswerView.setTextColor(Color.BLACK);
			loadMyAnimation(mBBSListView, mBBSMainViewListView, 0);

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results without an Intent are ignored.
		if (data != null) {
			// Login answers with result code 1 and a "status" extra. On success the post composer
			// opens for the feedback forum after the feedback row (request 699), otherwise for
			// the current mFid.
			if (resultCode == APP_LOGIN) {
				boolean isLogin = data.getBooleanExtra("status", false);
				if (isLogin) {
					UIHelper.toInVitation(Main.this, requestCode == 699 ? "699" : mFid);
				}
			}
		}
	}

	/**
	 * Hides the old view and starts its exit animation, then shows the next view and starts its
	 * entry animation, so both animations begin together.
	 */
	protected void loadMyAnimation(View mOldView, View mNextView,
			int mOldAnimationId, int mNexAnimationId) {
		mOldView.setVisibility(View.GONE);
		Animation mOldAnimation = AnimationUtils.loadAnimation(this,
				mOldAnimationId);
		Animation mNextAnimation = AnimationUtils.loadAnimation(this,
				mNexAnimationId);
		mOldView.startAnimation(mOldAnimation);
		mNextView.setVisibility(View.VISIBLE);
		mNextView.startAnimation(mNextAnimation);
	}

	protected void loadMyAnimation(View mOldView, View mNextView,
			int switchPage) {
		// A value of 0 slides back (the old view out to the right, the next in from the left); any
		// other value slides forward.
		if (switchPage == 0) {
			loadMyAnimation(mOldView, mNextView, R.anim.out_to_right,
					R.anim.in_from_left);
		} else {
			loadMyAnimation(mOldView, mNextView, R.anim.out_to_left,
					R.anim.in_from_right);
		}
	}

	// 最热话题
	private void initHotBbsView() {
		mHotBBSMainView = (TextView) findViewById(R.id.hot_bbs_main);
		mHotBBSNowView = (TextView) findViewById(R.id.hot_bbs_now);
		mHotBBSFullHourView = (TextView) findViewById(R.id.hot_bbs_full_hour);
		mHotBBSListView = (PullToRefreshListView) findViewById(R.id.hot_bbs_listView);

		// One listener serves the three hot tabs. Their tags are the column numbers the worker
		// passes to getNewsList.
		OnClickListener hotBbsTopViewListener = getHotBbsTopViewOnClickListener();
		mHotBBSMainView.setOnClickListener(hotBbsTopViewListener);
		mHotBBSNowView.setOnClickListener(hotBbsTopViewListener);
		mHotBBSFullHourView.setOnClickListener(hotBbsTopViewListener);
		mHotBBSListView.setOnRefreshListener(getRefreshListener());
		mHotBBSListView.setOnItemClickListener(getListViewOnItemClickLister());

	}

	/**
	 * Works like the news column listener, but on the hot-topic fields and without the cache read
	 * or stopChangePic. An error type also clears the hot adapter.
	 */
	private OnClickListener getHotBbsTopViewOnClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(final View v) {
				mHotBBSMainView.setBackgroundResource(R.drawable.split);
				mHotBBSNowView.setBackgroundResource(R.drawable.split);
				mHotBBSFullHourView.setBackgroundResource(R.drawable.split);

				mHotBBSMainView.setTextColor(Color.BLACK);
				mHotBBSNowView.setTextColor(Color.BLACK);
				mHotBBSFullHourView.setTextColor(Color.BLACK);

				((TextView) v).setTextColor(Color.WHITE);
				v.setBackgroundResource(R.drawable.column_hot);

				final Handler bbsHandler = new Handler() {
					@SuppressWarnings("unchecked")
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						progressBar.setVisibility(View.GONE);
						try {
							if (msg.what == 1) {
								if (msg.obj != null) {
									Result<News> columnList = (Result<News>) msg.obj;
									mHotBBSList = columnList.getList();
									isHotBBSAutoLoad = false;
									if (columnList.getType() != 1) {
										showText(columnList.msg);
										if (mHotBBSAdapter != null)
											mHotBBSAdapter.clear();// 没有数据清除掉
									} else {
										if (mHotBBSPage == 1) {
											mHotBBSAdapter = new NewsListAdapter(
													Main.this, mHotBBSList);
											mHotBBSListView
													.setAdapter(mHotBBSAdapter);
											if (isRefresh) {
												mHotBBSListView
														.onRefreshComplete(new SimpleDateFormat(
																"上次刷新于：HH:mm:ss")
																.format(new Date()));
												isRefresh = false;
											}
										} else {
											mHotBBSAdapter.addItems(mHotBBSList);
											mHotBBSAdapter
													.notifyDataSetChanged();
										}
									}

									if (getContext().getNetworkType() == AppContext.NETTYPE_NONE) {
										AppException.network(new UnknownHostException())
												.makeToast(Main.this);
									}
								} else {
									AppException._null(new Exception())
											.makeToast(Main.this);
								}
							} else {
								((AppException) msg.obj).makeToast(Main.this);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						mHotBBSListView.onLoadComplete();
					}
				};
				progressBar.setVisibility(View.VISIBLE);
				new Thread() {
					public void run() {
						Message msg = bbsHandler.obtainMessage(1);
						try {
							// The same three-way page choice as the news worker, using mHotBBSPos
							// and mHotBBSPage.
							int pos = StringUtils.toInt(v.getTag());
							if (pos != mHotBBSPos) {
								mHotBBSPos = pos;
								msg.obj = getContext().getNewsList(mHotBBSPos,
										mHotBBSPage = 1, false);
							} else {
								if (isHotBBSAutoLoad) {// 是否加载下一页
									msg.obj = getContext().getNewsList(
											mHotBBSPos, ++mHotBBSPage, false);
								} else {
									msg.obj = getContext().getNewsList(
											mHotBBSPos, mHotBBSPage = 1, true);
								}
							}
						} catch (AppException e) {
							msg.what = -1;
							msg.obj = e;
						}
						msg.sendToTarget();
					}
				}.start();
			}
		};
	}

	/**
	 * Binds the settings rows, sets the two switches from AppContext, and attaches one click
	 * listener and one checked-change listener.
	 */
	private void initMoreView() {
		mScrollView = (ScrollView) findViewById(R.id.more_srollview);
		mLoginLayout = (LinearLayout) findViewById(R.id.more_login_layout);
		mLoginView = (TextView) findViewById(R.id.more_login);
		mLoginStatusView = (TextView) findViewById(R.id.more_login_status);
		myInfoLayout = (LinearLayout) findViewById(R.id.more_my_info_layout);
		mNewsFavLayout = (LinearLayout) findViewById(R.id.more_fav_news_layout);
		mBBSFavLayout = (LinearLayout) findViewById(R.id.more_fav_bbs_layout);
		mSelectCityLayout = (LinearLayout) findViewById(R.id.more_select_city_layout);
		mSelectCityView = (TextView) findViewById(R.id.more_select_city);
		mLoadImgView = (TextView) findViewById(R.id.more_load_img_summary);
		mLoadImgSwitchButton = (SwitchButton) findViewById(R.id.more_load_img_switch);
		mTextSizeLayout = (LinearLayout) findViewById(R.id.more_text_size_layout);
		mTextSizeView = (TextView) findViewById(R.id.more_text_size_summary);
		mPullNewsView = (TextView) findViewById(R.id.more_pull_news_summary);
		mPullNewsSwitchButton = (SwitchButton) findViewById(R.id.more_pull_news_switch);
		mCleanCacheLayout = (LinearLayout) findViewById(R.id.more_clean_cache_layout);
		mCleanCacheView = (TextView) findViewById(R.id.more_clean_cache_summary);
		mFeedbackLayout = (LinearLayout) findViewById(R.id.more_feedback_layout);
		mCheckNewVersionLayout = (LinearLayout) findViewById(R.id.more_check_new_version_layout);
		mAboutUsLayout = (LinearLayout) findViewById(R.id.more_about_us_layout);
		mExitAppLayout = (LinearLayout) findViewById(R.id.more_exit_layout);

		// 初始化控件属性
		mLoadImgSwitchButton.setChecked(getContext().isLoadImage());
		mPullNewsSwitchButton.setChecked(getContext().isPullNews());

		// 初始化控件监听事件
		OnClickListener listener = getMoreOnClickListener();
		// Listeners are attached only after the switches take their stored states, so setting
		// those states above cannot reach the checked-change listener.
		OnCheckedChangeListener checkedListener = getMoreOnCheckedChangeListener();
		mLoginLayout.setOnClickListener(listener);
		mLoginView.setOnClickListener(listener);
		myInfoLayout.setOnClickListener(listener);
		mNewsFavLayout.setOnClickListener(listener);
		mBBSFavLayout.setOnClickListener(listener);
		mSelectCityLayout.setOnClickListener(listener);
		mSelectCityView.setOnClickListener(listener);
		mLoadImgView.setOnClickListener(listener);
		mLoadImgSwitchButton.setOnCheckedChangeListener(checkedListener);
		mTextSizeLayout.setOnClickListener(listener);
		mTextSizeView.setOnClickListener(listener);
		mPullNewsView.setOnClickListener(listener);
		mPullNewsSwitchButton.setOnCheckedChangeListener(checkedListener);
		mCleanCacheLayout.setOnClickListener(listener);
		mCleanCacheView.setOnClickListener(listener);
		mFeedbackLayout.setOnClickListener(listener);
		mCheckNewVersionLayout.setOnClickListener(listener);
		mAboutUsLayout.setOnClickListener(listener);
		mExitAppLayout.setOnClickListener(listener);
	}

	// 更多选项卡checkBoxListener
	private OnCheckedChangeListener getMoreOnCheckedChangeListener() {
		return new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Both cases let UIHelper change the stored setting, then write the summary from
				// the switch's new checked state.
				switch (buttonView.getId()) {
				case R.id.more_load_img_switch:// 加载图片
					UIHelper.changeSettingIsLoadImage(Main.this);
					if (mLoadImgSwitchButton.isChecked()) {
						mLoadImgView.setText("页面加载图片\n (默认在WIFI网络下加载图片)");
					} else {
						mLoadImgView.setText("页面不加载图片\n (默认在WIFI网络下加载图片)");
					}
					break;
				case R.id.more_pull_news_switch:// 要闻推送
					UIHelper.changeSettingIsPullNews(Main.this);
					if (mPullNewsSwitchButton.isChecked()) {
						mPullNewsView.setText("接收服务器端的要闻推送\n (默认推送)");
					} else {
						mPullNewsView.setText("不接收服务器端的要闻推送\n (默认推送)");
					}
					break;
				}
			}
		};
	}

	// 更多选项卡Listener
	private OnClickListener getMoreOnClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rows are told apart by view id. The weather area shares the city-selection case.
				AppContext ac = (AppContext) getApplication();
				switch (v.getId()) {
				case R.id.weather_layout:
				case R.id.more_select_city_layout:// 选择城市
					try {
						// The progress bar shows before UIHelper.getProvince runs. An exception
						// from that call shows a toast instead.
						progressBar.setVisibility(View.VISIBLE);
						UIHelper.getProvince(Main.this);
					} catch (Exception e) {
						showText("选择城市出现未知错误,请稍后再试");
					}
					break;
				case R.id.more_login_layout:// 登录或注销
					// The texts are set to the logged-out state right after loginOrLogout.
					// onResume sets them again from AppContext when the activity comes back.
					UIHelper.loginOrLogout(ac);
					mLoginView.setText(R.string.main_menu_login);
					mLoginStatusView.setText(R.string.main_menu_login_status);
					break;
				case R.id.more_my_info_layout:
					UIHelper.showUserInfo(ac);
					break;
				case R.id.more_fav_news_layout:// 我的收藏
					// The favourites bar view is hidden before favourites open. The argument 1
					// lists news and 0 lists forum posts.
					appCommonFavView.setVisibility(View.GONE);
					UIHelper.showMyFav(ac, 1);
					break;
				case R.id.more_fav_bbs_layout:// 我的收藏
					appCommonFavView.setVisibility(View.GONE);
					UIHelper.showMyFav(ac, 0);
					break;
				case R.id.more_clean_cache_layout:// 清除缓存
					// The summary is set to 0KB without measuring the directories again. onResume
					// measures them on the next resume.
					UIHelper.clearAppCache(Main.this);
					mCleanCacheView.setText("0KB");
					break;
				case R.id.more_text_size_layout: // 字体
					UIHelper.setTextSize(Main.this);
					break;
				case R.id.more_feedback_layout:// 意见反馈
					// Feedback posts to forum 699: directly when logged in, otherwise after Login
					// through onActivityResult.
					if (ac.isLogin()) {
						UIHelper.toInVitation(Main.this, "699");
					} else {
						UIHelper.ToastMessage(Main.this.getApplication(),
								"请登录之后在发帖");
						// Request code 699 names the feedback forum for onActivityResult.
						Main.this.startActivityForResult(new Intent(
								Main.this, Login.class), 699);
					}
					break;
				case R.id.more_check_new_version_layout:// 检测更新
					// true marks a check the user started, unlike the false passed in onCreate.
					UpdateManager.getUpdateManager().checkAppUpdate(Main.this, true);
					break;
				case R.id.more_about_us_layout:// 关于我们
					UIHelper.toAboutUs(Main.this);
					break;
				case R.id.more_exit_layout:// 退出
					UIHelper.Exit(Main.this);
					break;
				}
			}
		};
	}

	/**
	 * Shared item-click listener for the news, hot, forum-list and thread lists. The worker picks
	 * the request from the list that holds the clicked row, and the handler branches the same way
	 * on view.getParent(). Rows are read from the adapters at position - 1, so row 1 is item 0.
	 */
	public AdapterView.OnItemClickListener getListViewOnItemClickLister() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, final View view,
					final int position, final long id) {
				final Handler detailHandler = new Handler() {
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						progressBar.setVisibility(View.GONE);
						try {
							if (msg.what == 1) {
								if (msg.obj != null) {

									// A null view means a news detail request by id. The news page
									// opens only for a type-1 result with at least one item.
									if (view == null) {
										@SuppressWarnings("unchecked")
										Result<News> columnList = (Result<News>) msg.obj;
										if (columnList.getType() != 1
												|| columnList.getList()
														.isEmpty()) {
											showText("亲,没找到该条资讯哦,有可能被删除了哦~~");
										} else
											UIHelper.toNewsContent(getContext(),
													columnList);
									} else if (view.getParent() == mBBSMainViewListView) {
										// At the first level, tab 0 opened a forum, so a thread
										// map arrives. Tabs 1 and 2 fetched a thread's response
										// list.
										switch (mBBSMainViewPos) {
										case 0:
											@SuppressWarnings("unchecked")
											Map<String, Object> map = (Map<String, Object>) msg.obj;
											// The same rounding-up page count as the forum
											// handler. The thread list then gets a new adapter,
											// and toogleMainTop switches to it.
											mBBSPageCount = (StringUtils
													.toInt(map.get("count")
															.toString(),
															mPageSize * 2)
													+ mPageSize - 1) / mPageSize;
											mBBSList = (List<BBS>) map
													.get("list");
											mBBSAdapter = new BBSAdapter(Main.this,
													mBBSList);
											mBBSListView.setAdapter(mBBSAdapter);
											toogleMainTop();
											break;
										case 1:
											@SuppressWarnings("unchecked")
											Result<BBS> bbsm = (Result<BBS>) msg.obj;

											// The thread opens only for type 1, a non-empty list
											// and a first item whose status is "0". Anything else
											// shows a message.
											if (bbsm.getType() != 1
													|| bbsm.getList().isEmpty()
													|| !bbsm.getList().get(0)
															.getStatus()
															.equals("0")) {
												showText("查询结果为空或者帖子被屏蔽~~");
											} else
												UIHelper.toBBSContent(
														getContext(), bbsm);
											break;
										case 2:
											@SuppressWarnings("unchecked")
											Result<BBS> bbsa = (Result<BBS>) msg.obj;
											if (bbsa.getType() != 1
													|| bbsa.getList().isEmpty()
													|| !bbsa.getList().get(0)
															.getStatus()
															.equals("0")) {
												showText("查询结果为空或者帖子被屏蔽~~");
											} else
												UIHelper.toBBSContent(
														getContext(), bbsa);
											break;
										}
									} else if (view.getParent() == mBBSListView) {
										// Thread list: msg.obj is the thread id. The thread is
										// marked read under mFid, the adapter redraws, and
										// BBSContent1 opens with tid and fid.
										String tid = msg.obj.toString();
										DBHelper db = new DBHelper(view.getContext());
										db.read(mFid, tid, "0");
										db.close();
										if (mBBSAdapter != null) {
											mBBSAdapter.notifyDataSetChanged();
										}
										startActivity(new Intent(Main.this,
												BBSContent1.class).putExtra(
												"tid", tid).putExtra("fid", mFid));
									} else if (view.getParent() == mHotBBSListView
											|| view.getParent() == mNewsListView) {
										// News and hot lists: msg.obj is the article id, which is
										// marked read with "0" in the two other slots. Whichever
										// of the two adapters exists redraws before NewsContent1
										// opens.
										String aid = msg.obj.toString();
										DBHelper db = new DBHelper(view.getContext());
										db.read("0", "0", aid);
										db.close();
										if (mHotBBSAdapter != null) {
											mHotBBSAdapter.notifyDataSetChanged();
										}
										if (mNewsAdapter != null) {
											mNewsAdapter.notifyDataSetChanged();
										}
										startActivity(new Intent(Main.this,
												NewsContent1.class).putExtra("aid",
												aid));
									}
									// The no-network toast follows every branch that received
									// data.
									if (getContext().getNetworkType() == AppContext.NETTYPE_NONE) {
										AppException.network(new UnknownHostException())
												.makeToast(Main.this);
									}
								} else {
									AppException._null(new Exception())
											.makeToast(Main.this);
								}
							} else {
								((AppException) msg.obj).makeToast(Main.this);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				// Only a null view and first-level forum rows call AppContext for data. Rows of
				// the thread, hot and news lists just pass their item id to the handler.
				progressBar.setVisibility(View.VISIBLE);
				new Thread() {
					public void run() {
						Message msg = detailHandler.obtainMessage(1);
						try {
							if (view == null) {
								msg.obj = getContext().getNewsDetail(id + "");
							} else if (view.getParent() == mBBSListView
									|| view.getParent() == mBBSMainViewListView) {
								if (isBbsMain) {
									switch (mBBSMainViewPos) {
									// Opening a forum stores its id in mFid and fetches page 1 of
									// "all", whose filter tab becomes the current one. The handler
									// then builds the thread list and switches to the second level.
									// The tabs are restyled on the UI thread.
									case 0:
										runOnUiThread(new Runnable() {
											public void run() {
												mBBSMyThemeView
														.setBackgroundResource(R.drawable.split);
												mBBSMyAnswerView
														.setBackgroundResource(R.drawable.split);
												mBBSMyThemeView.setTextColor(Color.BLACK);
												mBBSMyAnswerView.setTextColor(Color.BLACK);
												mBBSMainView.setTextColor(Color.WHITE);
												mBBSMainView
														.setBackgroundResource(R.drawable.column_hot);
											}
										});
										mBBSPos = 0;
										msg.obj = getContext().getBbsList(
												mFid = mBBSPowerAdapter.getItem(
														position - 1).getId(),
														"all", mBBSPage = 1, false);
										break;
									case 1:
										// My threads and my replies fetch page 1 of the tapped
										// thread's response list, passing true.
										msg.obj = getContext().getResponseBbsList(
												mBBSMyThemeAdapter.getItem(
														position - 1).getId(), 1,
														true);
										break;
									case 2:
										msg.obj = getContext().getResponseBbsList(
												mBBSMyAnswerViewAdapter.getItem(
														position - 1).getId(), 1,
														true);
										break;
									}
								} else {
									msg.obj = mBBSAdapter.getItem(position - 1)
											.getId();
								}
							} else if (view.getParent() == mHotBBSListView) {
								msg.obj = mHotBBSAdapter.getItem(position - 1)
										.getId();
							} else if (view.getParent() == mNewsListView) {
								msg.obj = mNewsAdapter.getItem(position - 1).getId();
							}
						} catch (AppException e) {
							msg.what = -1;
							msg.obj = e;
						}
						msg.sendToTarget();
					}
				}.start();
			}
		};
	}

	// 下拉刷新与加载更多
	private OnRefreshListener getRefreshListener() {
		// Pull-to-refresh and load-more for every list, told apart by view id. Both re-click the
		// tab stored for that list, and the tab listener's worker picks the page: with the
		// auto-load flag clear it refetches page 1, and with the flag set it fetches the next
		// page.
		return new OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshListView pullToRefreshView) {
				OnClickListener listener;
				switch (pullToRefreshView.getId()) {
				case R.id.news_listView:// 要闻
					listener = getNewsTopViewOnClickListener();
					isRefresh = true;
					// Maps the stored column to its view. A value with no case here clicks
					// nothing.
					switch (mNewsPos) {
					case 0:
						listener.onClick(mNewsMainView);
						break;
					case 1:
						listener.onClick(mNewsMilitaryView);
						break;
					case 2:
						listener.onClick(mNewsCurPolView);
						break;
					case 4:
						listener.onClick(mNewsHostoryView);
						break;
					case 5:
						listener.onClick(mNewsBankingView);
						break;
					}
					break;
				case R.id.pic_listView:// 图片
					isRefresh = true;
					// The gallery has no tab, so its page is reset to 1 and loaded directly.
					getPicLoad(mPicPage = 1);
					break;
				case R.id.bbs_power_listView:// 版块列表
					listener = getBbsTopViewOnClickListener();
					isRefresh = true;
					switch (mBBSMainViewPos) {
					case 0:
						listener.onClick(mBBSMainView);
						break;
					case 1:
						listener.onClick(mBBSMyThemeView);
						break;
					case 2:
						listener.onClick(mBBSMyAnswerView);
						break;
					}
					break;
				case R.id.bbs_listView:// 社区
					listener = getBbsTopViewOnClickListener();
					isRefresh = true;
					// The thread list refreshes through the same three views, which here stand for
					// the filter stored in mBBSPos.
					switch (mBBSPos) {
					case 0:
						listener.onClick(mBBSMainView);
						break;
					case 1:
						listener.onClick(mBBSMyThemeView);
						break;
					case 2:
						listener.onClick(mBBSMyAnswerView);
						break;
					}
					break;
				case R.id.hot_bbs_listView:// 最热话题
					listener = getHotBbsTopViewOnClickListener();
					isRefresh = true;
					// Only the hot tags 6, 7 and 8 map to a view.
					switch (mHotBBSPos) {
					case 6:
						listener.onClick(mHotBBSMainView);
						break;
					case 7:
						listener.onClick(mHotBBSNowView);
						break;
					case 8:
						listener.onClick(mHotBBSFullHourView);
						break;
					}
					break;
				}

			}

			@Override
			public void onLoad(PullToRefreshListView pullToRefreshView) {
				OnClickListener listener;
				switch (pullToRefreshView.getId()) {
				case R.id.news_listView:// 要闻
					listener = getNewsTopViewOnClickListener();
					// More pages load only while the page is below the cap, and the flag makes the
					// re-clicked column fetch the next page. Example: news on page 4 loads page 5.
					// On page 5, the test 5 > 5 fails and the list shows its end.
					if (mNewsPageCount > mNewsPage) {
						isNewsAutoLoad = true;
						switch (mNewsPos) {
						case 0:
							listener.onClick(mNewsMainView);
							break;
						case 1:
							listener.onClick(mNewsMilitaryView);
							break;
						case 2:
							listener.onClick(mNewsCurPolView);
							break;
						case 4:
							listener.onClick(mNewsHostoryView);
							break;
						case 5:
							listener.onClick(mNewsBankingView);
							break;
						}
					} else {
						mNewsListView.onLoadEnd();
					}
					break;
				case R.id.pic_listView:// 图片
					// The gallery skips the flag and passes the incremented page straight to
					// getPicLoad.
					if (mPicPageCount > mPicPage) {
						getPicLoad(++mPicPage);
					} else {
						mPicListView.onLoadEnd();
					}
					break;
				case R.id.bbs_power_listView:// 版块列表
					listener = getBbsTopViewOnClickListener();
					// Uses the page count stored from my threads or my replies.
					if (mBBSMainViewPageCount > mBBSMainViewPage) {
						isBBSAutoLoad = true;
						switch (mBBSMainViewPos) {
						case 0:
							listener.onClick(mBBSMainView);
							break;
						case 1:
							listener.onClick(mBBSMyThemeView);
							break;
						case 2:
							listener.onClick(mBBSMyAnswerView);
							break;
						}
					} else {
						mBBSMainViewListView.onLoadEnd();
					}

					break;
				case R.id.bbs_listView:// 社区
					listener = getBbsTopViewOnClickListener();
					// mBBSPageCount comes from the reported total: 95 threads give 5 pages, so
					// loading stops after page 5.
					if (mBBSPageCount > mBBSPage) {
						isBBSAutoLoad = true;
						switch (mBBSPos) {
						case 0:
							listener.onClick(mBBSMainView);
							break;
						case 1:
							listener.onClick(mBBSMyThemeView);
							break;
						case 2:
							listener.onClick(mBBSMyAnswerView);
							break;
						}
					} else {
						mBBSListView.onLoadEnd();
					}
					break;
				case R.id.hot_bbs_listView:// 最热话题
					listener = getHotBbsTopViewOnClickListener();
					if (mHotBBSPageCount > mHotBBSPage) {
						isHotBBSAutoLoad = true;
						switch (mHotBBSPos) {
						case 6:
							listener.onClick(mHotBBSMainView);
							break;
						case 7:
							listener.onClick(mHotBBSNowView);
							break;
						case 8:
							listener.onClick(mHotBBSFullHourView);
							break;
						}
					} else {
						mHotBBSListView.onLoadEnd();
					}
					break;
				}
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and menu are consumed by returning true; other keys go to the superclass.
		boolean result = true;
		// Back on the thread list returns to the first level; anywhere else it exits through
		// UIHelper.Exit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isBbsMain) {// 如果在社区二级界面,返回版块列表
				this.toogleMainTop();
			} else {// 否则退出程序
				UIHelper.Exit(this);
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Snapping to screen 4 fires OnViewChange, which clicks the settings button so the tab
			// bar follows.
			mScrollLayout.snapToScreen(4);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Shows the settings screen the same way the menu key does.
	 */
	public void aboutUs(View v) {
		mScrollLayout.snapToScreen(4);
	}
}
