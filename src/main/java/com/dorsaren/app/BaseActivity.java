/*
 * Serves as a base activity that registers each instance with AppManager from creation to
 * destruction, hides the window title and wires a shared header bar. onResume looks up the header
 * views by id, binds the back button to finish() and reports resume and pause to the analytics
 * agent. toogleTop switches the header between two preset visibility sets. Helpers also size a
 * ListView to fit all of its rows and show short toasts.
 */
package com.dorsaren.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

/**
 * Activity基类：统一了Activity标题栏样式、提示窗口等功能
 * 
 */
public class BaseActivity extends Activity {
	public final static int APP_LOGIN = 1;//登录
	
	public ProgressBar progressBar;
	protected TextView appGoBackView;
	protected ImageView appLogoImgView;
	protected TextView appTitleView;
	protected TextView appCommonView;
	protected ImageView appCommonAboutUsView;
	protected ImageView appCommonRefreshView;
	protected ImageView appCommonFavView;//收藏按钮
	protected LinearLayout appWeatherLayout;
	protected ImageView appWeatherImgView;//天气图片
	protected TextView appWeatherStatusView;//天气状况查看
	protected TextView appWeatherCityView;//所在市
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    //窗口无标题
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    //添加Activity到堆栈
	    AppManager.getAppManager().addActivity(this);
    }

	
	@Override
    protected void onResume() {
		
	    super.onResume();
	    // The header is looked up on every resume, after the subclass has set its layout. That
	    // layout must contain goBack, because a listener is set on it without a null check.
	    appGoBackView = (TextView)this.findViewById(R.id.goBack);
	    appWeatherLayout = (LinearLayout)this.findViewById(R.id.weather_layout);
	    appWeatherImgView = (ImageView)this.findViewById(R.id.weather_img);
	    appWeatherStatusView = (TextView)this.findViewById(R.id.weather_line);
	    appWeatherCityView= (TextView)this.findViewById(R.id.weather_city);
	    appTitleView = (TextView)this.findViewById(R.id.title);
	    appLogoImgView = (ImageView)this.findViewById(R.id.logo);
	    appCommonView = (TextView)this.findViewById(R.id.common_btn);
	    appCommonAboutUsView = (ImageView)this.findViewById(R.id.common_btn_aboutus);
	    appCommonRefreshView = (ImageView)this.findViewById(R.id.common_btn_refresh);
	    appCommonFavView= (ImageView)this.findViewById(R.id.common_fav);
	    progressBar = (ProgressBar)this.findViewById(R.id.head_progress);
	    //绑定返回事件
	    appGoBackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	    //友盟
	    MobclickAgent.onResume(this);
    }


	@Override
    protected void onPause() {
	    super.onPause();
	    //友盟
	    MobclickAgent.onPause(this);
    }


	/**
	 * 改变标题风格
	 */
	protected void toogleTop() {
		// The back button's visibility decides the state. Visible switches to the home style, with
		// weather, about and refresh shown; otherwise the detail style shows back, the common
		// button and favorite. The logo stays visible and the title hidden in both.
		if(appGoBackView.getVisibility() == View.VISIBLE){
			appGoBackView.setVisibility(View.INVISIBLE);
			appWeatherLayout.setVisibility(View.VISIBLE);
			appLogoImgView.setVisibility(View.VISIBLE);
			appTitleView.setVisibility(View.INVISIBLE);
			appCommonAboutUsView.setVisibility(View.VISIBLE);
			appCommonRefreshView.setVisibility(View.VISIBLE);
			appCommonView.setVisibility(View.INVISIBLE);
			appCommonFavView.setVisibility(View.INVISIBLE);
		}
		else{
			appGoBackView.setVisibility(View.VISIBLE);
			appWeatherLayout.setVisibility(View.INVISIBLE);
			appLogoImgView.setVisibility(View.VISIBLE);
			appTitleView.setVisibility(View.INVISIBLE);
			appCommonAboutUsView.setVisibility(View.INVISIBLE);
			appCommonRefreshView.setVisibility(View.INVISIBLE);
			appCommonView.setVisibility(View.VISIBLE);
			appCommonFavView.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * 设置高度
	 * 
	 * @param listView
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter != null) {
			int totalHeight = 0;
			int len =listAdapter.getCount();
			for (int i = 0; i < len; i++) {
				// Builds each row afresh without a recycled view; measure(0, 0) passes unspecified
				// specs, so each row reports its natural height.
				View listItem = listAdapter.getView(i, null, listView);
				listItem.measure(0, 0); // 计算子项View 的宽高
				totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// Adds one divider between each pair of rows: 3 rows of 100 px with a 2 px divider
			// give 300 + 2 × 2 = 304 px.
			params.height = totalHeight+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
			
			listView.setLayoutParams(params);
		}
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Removes this activity from AppManager's stack, matching the addActivity in onCreate.
	    AppManager.getAppManager().finishActivity(this);
	}
		
	/**
	 * 获取应用程序
	 * 
	 * @return
	 */
	public AppContext getContext() {
		return (AppContext)getApplication();
	}

	/**
	 * 显示短暂提示Toast
	 * 
	 * @param txt
	 */
	protected void showText(String txt) {
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}
	
	protected void showText(int resId) {
		Toast.makeText(this, getText(resId), Toast.LENGTH_SHORT).show();
	}
}
