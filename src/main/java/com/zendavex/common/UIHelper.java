/*
 * Static helpers that drive the app's screens: toasts, starting activities with
 * FLAG_ACTIVITY_NEW_TASK, toggling settings on the AppContext application object, and showing
 * dialogs. The cache, province and city helpers each build a Handler on the calling thread, then
 * start a worker Thread that does the slow AppContext call and posts a Message back. The Handler
 * reads the outcome from what (1 for success, -1 for failure) and from obj (the data or an
 * AppException). Several methods cast the Activity's application to AppContext, so they rely on
 * that being the app's Application class.
 */
package com.zendavex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.dorsaren.app.AppConfig;
import com.dorsaren.app.AppContext;
import com.dorsaren.app.AppException;
import com.dorsaren.app.AppManager;
import com.dorsaren.app.AppStart;
import com.dorsaren.app.BaseActivity;
import com.dorsaren.app.R;
import com.dorsaren.app.ui.AboutUs;
import com.dorsaren.app.ui.BBSContent;
import com.dorsaren.app.ui.FeedBack;
import com.dorsaren.app.ui.GalleryContent;
import com.dorsaren.app.ui.Invitation;
import com.dorsaren.app.ui.Login;
import com.dorsaren.app.ui.Main;
import com.dorsaren.app.ui.MyFav;
import com.dorsaren.app.ui.NewsContent;
import com.dorsaren.app.ui.Setting;
import com.dorsaren.app.ui.SingIn;
import com.dorsaren.app.ui.UserInfo;
import com.dorsaren.entity.AccessInfo;
import com.dorsaren.entity.BBS;
import com.dorsaren.entity.News;
import com.dorsaren.entity.Picture;
import com.dorsaren.entity.Result;

public class UIHelper {
	/**
	 * Format string: the %d placeholder must be filled before use, e.g. String.format(STYLE, 16)
	 * gives font-size:16px.
	 */
	public static final String STYLE = "<style>* {font-size:%dpx;line-height:20px;} p {color:#333;} a {color:#3E62A6;} </style>";
	/**
	 * Embeds STYLE, so it carries the same %d placeholder. It opens html, head and body tags that
	 * FOOT closes.
	 */
	public static final String WEB_STYLE = "<html><head>" +
			"<meta http-equiv=\"content-type\" content=\"text/html;charset=utf-8\">" +
			STYLE + "</head><body style='margin:0px;padding:0px;background:#E6E6E6;'>";
	public static final String FOOT = "</body></html>";
	
	/**
	 * toast message
	 * @param cont
	 * @param msg
	 */
	public static void ToastMessage(Context cont, String msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * msg is a string resource id, not a number to show.
	 */
	public static void ToastMessage(Context cont, int msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}
	
	private static void ToastMessage(Context cont, String msg, int time) {
		Toast.makeText(cont, msg, time).show();
	}
	
	/**
	 * user login or logout
	 * @param context
	 */
	public static void loginOrLogout(AppContext context) {
		// Logged out: opens Login. Logged in: logs out and confirms with a toast, so each call
		// flips the state.
		if(!context.isLogin()) {
			toLogin(context);
		} else {
			context.logout();
			ToastMessage(context, "已退出登录");
		}
	}
	
	public static void showUserInfo(Context context) {
		// The cast requires context to be the AppContext itself; any other Context throws
		// ClassCastException.
		if(((AppContext) context).isLogin()) {
			context.startActivity(new Intent(context, UserInfo.class).setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK));
		} else {
			ToastMessage(context, "你还没有登录");
		}
	}
	
	/**
	 * user fav
	 * @param context
	 * @param flag fav type
	 */
	public static void showMyFav(Context context, int flag) {
		// flag goes to MyFav as the int extra "flag", picking which kind of favourites to show.
		context.startActivity(new Intent(context, MyFav.class).setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("flag", flag));
	}
	
	/**
	 * change setting of load image
	 * @param activity
	 */
	public static void changeSettingIsLoadImage(Activity activity) {
		AppContext ac = (AppContext) activity.getApplication();
		// Flips the stored image-loading flag, e.g. true becomes false, and tells the user which
		// way it went.
		if(ac.isLoadImage()) {
			ac.setConfigLoadimage(false);
			ToastMessage(activity, "已设置文章不加载图片");
		} else {
			ac.setConfigLoadimage(true);
			ToastMessage(activity, "已设置文章加载图片");
		}
	}
	
	/**
	 * change setting of receive push news
	 * @param activity
	 */
	public static void changeSettingIsPullNews(Activity activity) {
		AppContext ac = (AppContext) activity.getApplication();
		if(ac.isPullNews()) {
			ac.setConfigPullNews(false);
			ToastMessage(activity, "已设置不接收服务器端的要闻推送");
		} else {
			ac.setConfigPullNews(true);
			ToastMessage(activity, "已设置接收服务器端的要闻推送");
		}
	}
	
	/**
	 * clear app cache
	 * @param activity
	 */
	public static void clearAppCache(Activity activity) {
		// Toasts use the application context, so they still show if the activity closes while the
		// cache clears.
		final AppContext ac = (AppContext) activity.getApplication();
		// Handler() binds to the calling thread's Looper, so this method must be called on a
		// thread that has one, normally the UI thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					ToastMessage(ac, "缓存清除成功");
				} else {
					ToastMessage(ac, "缓存清除失败");
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// Any exception from the clear is caught and reported as what = -1, and the
					// failure toast is shown.
					ac.clearAppCache();
					msg.what = 1;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * show Setting Activity
	 * @param context
	 */
	public static void showSetting(Context context) {
		context.startActivity(new Intent(context, Setting.class).setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	
	/**
	 * jump to main
	 * @param context
	 */
	public static void toMain(Activity context) {
		Intent intent = new Intent(context, Main.class).setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		// Finishes the caller so Back does not return to it from Main.
		context.finish();
	}
	
	/**
	 * jump to about us
	 * @param context
	 */
	public static void toAboutUs(Activity context) {
		Intent intent = new Intent(context, AboutUs.class).setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * jump to feedback
	 * @param context
	 */
	public static void toFeedBack(Activity context) {
		Intent intent = new Intent(context, FeedBack.class).setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * jump to SingIn
	 * @param context
	 */
	public static void toSingIn(Activity context) {
		context.startActivity(new Intent(context, SingIn.class).setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	
	/**
	 * jump to Login
	 * @param context
	 */
	public static void toLogin(Context context) {
		context.startActivity(new Intent(context, Login.class).setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	
	/**
	 * jump to BBSContent
	 * @param context
	 * @param result
	 */
	public static void toBBSContent(AppContext context, Result<BBS> result) {
		Bundle bundle = new Bundle();
		// The key is the numeric serial version id turned into a string; a reader must look the
		// result up under that same string.
		bundle.putSerializable(BBS.getSerialversionuid()+"", result);
		context.startActivity(new Intent(context, BBSContent.class).
				putExtras(bundle).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	
	/**
	 * jump to GalleryContent
	 * @param context
	 * @param pic
	 */
	public static void toPictureContent(Context context, Picture pic) {
		Bundle bundle = new Bundle();
		// Same keying scheme as toBBSContent, using Picture's id.
		bundle.putSerializable(Picture.getSerialversionuid() + "", pic);
		context.startActivity(new Intent(context, GalleryContent.class)
				.putExtras(bundle).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	
	/**
	 * jump to NewsContent
	 * @param context
	 * @param result
	 */
	public static void toNewsContent(AppContext context, Result<News> result) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(News.getSerialversionuid()+"", result);
		context.startActivity(new Intent(context, NewsContent.class).
				putExtras(bundle).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	
	/**
	 * 获取省份城市列表
	 * @param activity
	 */
	public static void getProvince(final Activity activity) {
		// Handler is tied to the calling thread's Looper, so call this on the UI thread. The
		// worker below posts to it.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Hides the loading bar in every outcome first; for an activity that is not a
				// BaseActivity the cast fails and is only logged.
				try {
					((BaseActivity) activity).progressBar.setVisibility(View.GONE);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if(msg.what == 1) {
					// Success with a null array is still shown as an HTTP error toast.
					if(msg.obj != null) {
						final String[] provinceArray = (String[]) msg.obj;
						new AlertDialog.Builder(activity).setTitle("请选择省份")
						.setAdapter(new ArrayAdapter<String>(activity,
								R.layout.simple_item1, romoveNullValue(provinceArray)),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface df, int num) {
										// Shows the progress bar again while the cities for
										// the chosen province load; an activity that is not a
										// BaseActivity has none, and its cities load all the same.
										try {
											((BaseActivity) activity).progressBar.setVisibility(View.VISIBLE);
										} catch (Exception e) {}
										getCity(activity, provinceArray[num]);
									}
								}).setNegativeButton("取消", null).show();
					} else {
						// A fresh AppException.http builds the error toast, since no exception was
						// caught here.
						AppException.http(new Exception()).makeToast(activity);
					}
				} else {
					((AppException) msg.obj).makeToast(activity);
				}
			}
		};
		new Thread() {
			public void run() {
				// obtainMessage(1) presets what = 1, so the success path needs no change. Only the
				// catch rewrites it to -1 with the exception in obj, which the else branch casts
				// back.
				Message msg = handler.obtainMessage(1);
				try {
					msg.obj = ((AppContext) activity.getApplication())
							.getProvinceArray();
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}
				msg.sendToTarget();
			}
		}.start();
	}
	
	/**
	 * Same Handler and worker pattern as getProvince, for the cities of one province. The chosen
	 * city is stored as the "city" property.
	 */
	public static void getCity(final Activity activity, final String province) {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					((BaseActivity) activity).progressBar.setVisibility(View.GONE);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if(msg.what == 1) {
					if(msg.obj != null) {
						final String[] cityArray = (String[]) msg.obj;
						new AlertDialog.Builder(activity).setTitle("请选择城市")
						.setAdapter(new ArrayAdapter<String>(activity,
								R.layout.simple_item1, romoveNullValue(cityArray)),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface df, int num) {
										((AppContext) activity.getApplication())
										.setProperty("city", cityArray[num]);
										// Broadcasts a fixed action after saving the city so that
										// receivers can react to the change.
										activity.sendBroadcast(new Intent().
												setAction("cn.luki.com.weather"));
									}
								}).setNegativeButton("取消", null).show();
					} else {
						AppException.http(new Exception()).makeToast(activity);
					}
				} else {
					((AppException) msg.obj).makeToast(activity);
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = handler.obtainMessage(1);
				try {
					msg.obj = ((AppContext) activity.getApplication()).getCityArray(province);
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}
				msg.sendToTarget();
			}
		}.start();
	}
	
	/**
	 * Two passes: the first counts non-null entries to size the result, the second copies them in
	 * order. E.g. {"a", null, "b"} counts 2 and returns {"a", "b"}. An empty array gives an empty
	 * array; a null array throws NullPointerException in the for-each.
	 */
	static String[] romoveNullValue(String[] str) {
		int i = 0;
		for(String string : str) {
			if(string != null) {
				i ++;
			}
		}
		String[] temp = new String[i];
		i = 0;
		for(String string : str) {
			if(string != null) {
				temp[i ++] = string;
			}
		}
		return temp;
	}
	
	/**
	 * dialog to set text size
	 * @param activity
	 */
	public static void setTextSize(final Activity activity) {
		// Holds no nulls, so the filtered list matches array index for index and num picks the
		// right entry.
		final String[] array = new String[] {"+9","+7" ,"+5", "+3", "+1", "0", "-1", "-3", "-5", "-7", "-9" };
		new AlertDialog.Builder(activity).setTitle("选择字体大小")
		.setAdapter(new ArrayAdapter<String>(activity,
				R.layout.simple_item1, romoveNullValue(array)),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface df, int num) {
						String size = ((AppContext) activity.getApplication()).getProperty("textSize");
						// A missing "textSize" property makes equals false, so any choice is
						// stored. Picking the stored value only toasts.
						if(!array[num].equals(size)) {
							((AppContext) activity.getApplication()).setProperty("textSize", array[num]);
							new AlertDialog.Builder(activity)
							.setTitle("你需要重新启动程序")
							.setPositiveButton("重启", 
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
											// Restart order: close every other activity, start
											// AppStart in a new task, then finish this one, so
											// only the fresh launch remains.
											AppManager.getAppManager().finishAllOtherActivity(activity);
											Intent intent = new Intent(activity, AppStart.class);
									        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									        activity.startActivity(intent);
									        activity.finish();
										}
									})
							.setNeutralButton("退出", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// AppExit ends the whole app rather than just this activity.
									AppManager.getAppManager().AppExit(activity);
								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
						} else {
							UIHelper.ToastMessage(activity, "你没有修改");
						}
					}
				}).setNegativeButton("取消", null).show();
	}
	
	/**
	 * 退出程序
	 * @param cont
	 */
	public static void Exit(final Context cont) {
		// Confirmation dialog; only the positive button calls AppExit, and the negative one just
		// dismisses.
		AlertDialog.Builder builder = new AlertDialog.Builder(cont);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle("你确认退出航趣吗");
		builder.setPositiveButton("确定", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						AppManager.getAppManager().AppExit(cont);
					}
				});
		builder.setNegativeButton("取消", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}
	
	/**
	 * show share dialog
	 * @param context
	 * @param title
	 * @param url
	 */
	public static void showShareDialog(Activity context, String title, String url) {
		// Empty url stops here with a toast; title is not checked and is joined as "title url".
		if(StringUtils.isEmpty(url)) {
			ToastMessage(context, "文章的连接路径为空，不能分享");
		} else {
			AccessInfo access = AppConfig.getAppConfig(context).getAccessInfo();
			String shareMessage = title + " " + url;
			// The SinaWeiboHelper instance is set up lazily on the first share.
			if(SinaWeiboHelper.isWeiboNull()) {
				SinaWeiboHelper.initWeibo();
			}
			// Saved access info means sharing goes straight through on a worker thread. Without
			// it, authorize is called with the message instead.
			if(access != null) {
				// The spinner is kept in a static field on SinaWeiboHelper, so a later share
				// replaces the one stored before. It is cancelable, so the user can dismiss it
				// while the share runs.
				SinaWeiboHelper.progressDialog = new ProgressDialog(context);
				SinaWeiboHelper.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				SinaWeiboHelper.progressDialog.setMessage("分享中...");
				SinaWeiboHelper.progressDialog.setCancelable(true);
				SinaWeiboHelper.progressDialog.show();
				new Thread() {
					public void run() {
						// Token, secret and expiry are set on the worker thread before
						// shareMessage, which relies on them.
						SinaWeiboHelper.setAccessToken(
								access.getAccessToken(),
								access.getAccessSecret(),
								access.getExpiresIn());
						SinaWeiboHelper.shareMessage(context, shareMessage);
					}
				}.start();
			} else {
				SinaWeiboHelper.authorize(context, shareMessage);
			}
		}
	}
	
	/**
	 * share more
	 * @param context
	 * @param title
	 * @param url
	 */
	public static void showShareMore(Activity context, String title, String url) {
		// Plain-text ACTION_SEND through the system chooser, so any app that accepts text can take
		// the share.
		Intent it = new Intent(Intent.ACTION_SEND);
		it.setType("text/plain");
		it.putExtra(Intent.EXTRA_SUBJECT, "分享：" + title);
		it.putExtra(Intent.EXTRA_TEXT, title + " " + url);
		context.startActivity(Intent.createChooser(it, "选择分享"));
	}
	
	
	/**
	 * jump to Invitation
	 * @param ac
	 * @param fid 版块id
	 */
	public static void toInVitation(Activity ac, String fid) {
		// Only null is refused; an empty fid still opens Invitation.
		if(fid != null) {
			ac.startActivity(
					new Intent(ac, Invitation.class)
							.putExtra("fid", fid)
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else {
			UIHelper.ToastMessage(ac, "不知道版块名，不能发帖");
		}
	}
}
