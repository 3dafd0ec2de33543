/*
 * Settings screen built from the preferences XML. Its list is moved into a custom layout, and each
 * entry hands its click to a helper call. onCreate looks up each preference by key, fills the
 * starting summaries from AppContext and attaches the listeners. onResume refreshes the account
 * title, the city summary and the cache size, then registers a broadcast receiver that rewrites
 * the city summary; onStop unregisters it. The feedback entry sends users who are not logged in to
 * Login, and onActivityResult carries on from there.
 */
package com.dorsaren.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;

import com.dorsaren.app.AppContext;
import com.dorsaren.app.AppManager;
import com.dorsaren.app.BaseActivity;
import com.dorsaren.app.R;
import com.zendavex.common.FileUtils;
import com.zendavex.common.UIHelper;
import com.zendavex.common.UpdateManager;


public class Setting extends PreferenceActivity{

	public Preference textSize;
	public Preference city;
	private CheckBoxPreference loadimage;
	private CheckBoxPreference pull;
	private Preference update;
	private Preference cache;
	private Preference feedback;
	private Preference about;
	private Preference account;
	private Preference myinfo;
	private Preference myfav;

	/**
	 * Rewrites the city summary whenever the action registered in onResume is broadcast. It is
	 * registered only from onResume until onStop, so while the screen is stopped the city summary
	 * is refreshed by onResume's own code instead.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {
			AppContext ac = (AppContext) getApplication();
			if (ac.getProperty("city") != null) {
				// Digits are stripped first, then both parentheses, so a stored value such as
				// "X(12)" shows as "X"; a value made only of digits in parentheses leaves an empty
				// city name.
				city.setSummary("当前城市是：" + ac.getProperty("city").replaceAll("[0-9]", "").replace("(", "").replace(")", ""));
			} else {
				city.setSummary("选择城市可以在首页面看到该城市天气信息");
			}
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity with AppManager; onDestroy passes the same activity to
		// finishActivity.
		AppManager.getAppManager().addActivity(this);
		addPreferencesFromResource(R.xml.preferences);
		//设置背景
		ListView lv = getListView();
		// A transparent background and cache colour hint let the custom layout's background show
		// through the list, including while it scrolls.
		lv.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		lv.setCacheColorHint(android.graphics.Color.TRANSPARENT);
		ViewGroup parent = (ViewGroup) lv.getParent();
		// The list must be detached from the PreferenceActivity's own parent first, because a view
		// can have only one parent and addView would throw otherwise.
		parent.removeView(lv);
		ViewGroup contentView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.main_setting, null);
		ViewGroup linearLayout = (ViewGroup) contentView.findViewById(R.id.setting_content);
		linearLayout.addView(lv, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The inflated layout replaces the default content, with the preference list filling
		// setting_content.
		setContentView(contentView);
		final AppContext ac = (AppContext) getApplication();

		account = findPreference("account");
		account.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				UIHelper.loginOrLogout(ac);
				// The title is set to the login string after every toggle, whatever the outcome;
				// onResume sets it again from isLogin, so it follows the real state once the
				// screen resumes.
				account.setTitle(R.string.main_menu_login);
				return true;
			}
		});

		myinfo = findPreference("myinfo");
		myinfo.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				UIHelper.showUserInfo(ac);
				return true;
			}
		});

		myfav = findPreference("myfav");
		myfav.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				UIHelper.showMyFav(ac, 0);
				return true;
			}
		});
		
		
		
		city = findPreference("city");
		city.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Any exception from getProvince is caught and ignored, so the click is still
				// reported as handled.
				try {
					UIHelper.getProvince(Setting.this);// 获取省市信息
				} catch (Exception e) {
				}
				return true;
			}
		});

		// The checkbox state and its summary are seeded from AppContext's setting each time the
		// screen is created.
		loadimage = (CheckBoxPreference) findPreference("loadimage");
		loadimage.setChecked(ac.isLoadImage());
		if (ac.isLoadImage())
			loadimage.setSummary("页面加载图片 (默认在WIFI网络下加载图片)");
		else
			loadimage.setSummary("页面不加载图片 (默认在WIFI网络下加载图片)");
		loadimage.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// A CheckBoxPreference toggles itself before this listener runs, so isChecked
				// already gives the new state and the summary matches it.
				UIHelper.changeSettingIsLoadImage(Setting.this);
				if (loadimage.isChecked())
					loadimage.setSummary("页面加载图片 (默认在WIFI网络下加载图片)");
				else
					loadimage.setSummary("页面不加载图片 (默认在WIFI网络下加载图片)");
				return true;
			}
		});
		
		textSize = findPreference("textSize");
		String temp = ac.getProperty("textSize");
		// A missing value or "0" counts as no size set; any other stored string is appended to the
		// summary as it is.
		if(temp==null || temp.equals("0"))
			textSize.setSummary("可设置字体大小");
		else
			textSize.setSummary("当前字体大小是原来字体的"+temp);
		textSize.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				UIHelper.setTextSize(Setting.this);
				return true;
			}
		});

		pull = (CheckBoxPreference) findPreference("pull");
		pull.setChecked(ac.isPullNews());
		if (ac.isPullNews())
			pull.setSummary("接收服务器端的要闻推送 (默认在推送)");
		else
			pull.setSummary("不接收服务器端的要闻推送 (默认在推送)");
		pull.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Same pattern as loadimage: the helper changes the setting, then the
				// already-toggled checkbox picks the summary.
				UIHelper.changeSettingIsPullNews(Setting.this);
				if (pull.isChecked())
					pull.setSummary("接收服务器端的要闻推送 (默认在推送)");
				else
					pull.setSummary("不接收服务器端的要闻推送 (默认在推送)");
				return true;
			}
		});

		cache = findPreference("cache");
		cache.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				UIHelper.clearAppCache(Setting.this);
				// The summary is reset to "0KB" at once; onResume recomputes the real size from
				// disk on the next resume.
				cache.setSummary("0KB");
				return true;
			}
		});

		feedback = findPreference("feedback");
		feedback.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Without a login, a toast is shown and Login is started with request code 99;
				// onActivityResult then makes the same "699" call once the login succeeds.
				if (ac.isLogin()) {
					UIHelper.toInVitation(Setting.this, "699");
				} else {
					UIHelper.ToastMessage(getApplication(), "请登录之后在发帖");
					startActivityForResult(new Intent(Setting.this,Login.class), 99);
				}
				return true;
			}
		});

		// 检查软件更新
		update = findPreference("update");
		update.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				UpdateManager.getUpdateManager().checkAppUpdate(Setting.this, true);
				return true;
			}
		});

		about = findPreference("about");
		about.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				UIHelper.toAboutUs(Setting.this);
				return true;
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Continues only with non-null data, Login's result code APP_LOGIN and a true "status" extra. Then
		// board "699" is opened, the same as a logged-in click.
		if (data == null)return;
		if(resultCode==BaseActivity.APP_LOGIN&&data!=null)
			if(data.getBooleanExtra("status", false)) 
				UIHelper.toInVitation(Setting.this, "699");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Removes the receiver registered in onResume, so broadcast city updates stop while the
		// screen is not visible.
		unregisterReceiver(receiver);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		AppContext ac = (AppContext) getApplication();

		if (ac.isLogin()) {
			account.setTitle(R.string.main_menu_logout);
		} else {
			account.setTitle(R.string.main_menu_login);
		}

		if (ac.getProperty("city") != null) {
			city.setSummary("当前城市是：" + ac.getProperty("city").replaceAll("[0-9]", "").replace("(", "").replace(")", ""));
		} else {
			city.setSummary("选择城市可以在首页面看到该城市天气信息");
		}
		
		// The cache size is the sum of the app's files and cache directories. For example, 300 and
		// 724 bytes give 1024 before formatting, while a total of zero keeps the literal "0KB"
		// without calling formatFileSize.
		long fileSize = 0;
		String cacheSize = "0KB";
		fileSize += FileUtils.getDirSize(getFilesDir());
		fileSize += FileUtils.getDirSize(getCacheDir());
		if (fileSize > 0)
			cacheSize = FileUtils.formatFileSize(fileSize);
		cache.setSummary(cacheSize);

		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.luki.com.weather");
		registerReceiver(receiver, filter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}

	 /**
	  * Public with a single View argument so it can serve as a layout click handler; it only
	  * closes the screen.
	  */
	 public void back(View v) {
		 finish();
	 }
}
