/*
 * Checks a version file on the server and offers to download and install the new APK when its
 * versionCode is higher than the installed package's. checkAppUpdate fetches the properties on a
 * worker thread and posts them to a Handler on the calling thread. showNoticeDialog then leads to
 * showDownloadDialog, which streams the file to the external storage root, posts progress
 * percentages and starts an ACTION_VIEW intent for the APK when done. The singleton keeps the last
 * Context, the download views and the cancel flag in fields, so each new check or download
 * replaces them.
 */
package com.zendavex.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsaren.app.R;
import com.zendavex.api.URLs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * 应用程序更新：读取服务器上的版本信息(URLs.UPDATE_VERSION)，有新版本时提示并下载安装。
 * 版本信息是"键=值"的文字，键为versionCode、versionName、downloadUrl、updateLog。
 */
public class UpdateManager {

	private static UpdateManager updateManager;

	private Context mContext;
	private ProgressBar mProgress;
	private TextView mProgressText;
	private AlertDialog downloadDialog;
	/**
	 * Set by the dialog's cancel button and checked by the download loop before each read; once
	 * true, the loop stops and no install is started.
	 */
	private boolean interceptFlag;

	public static UpdateManager getUpdateManager() {
		if (updateManager == null) {
			updateManager = new UpdateManager();
		}
		return updateManager;
	}

	/**
	 * 检查新版本；isShowMsg为true时，没有新版本或检查失败也给出提示
	 */
	public void checkAppUpdate(Context context, final boolean isShowMsg) {
		this.mContext = context;
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					Properties version = (Properties) msg.obj;
					// A missing or non-numeric versionCode reads as 0; for example, against an
					// installed code of 5 it gives 0 > 5, which is false, so no update is offered.
					if (StringUtils.toInt(version.getProperty("versionCode"), 0) > getCurrentVersionCode()) {
						showNoticeDialog(version);
					} else if (isShowMsg) {
						new AlertDialog.Builder(mContext).setTitle("系统提示")
								.setMessage("您当前已经是最新版本").setPositiveButton("确定", null).show();
					}
				} else if (isShowMsg) {
					Toast.makeText(mContext, "无法获取版本更新信息", Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = handler.obtainMessage(1);
				try {
					// open already rejects non-200 responses, so any failure here, including a
					// load error, sends what -1.
					HttpURLConnection conn = open(URLs.UPDATE_VERSION);
					Properties version = new Properties();
					// Reading through a UTF-8 Reader lets updateLog and versionName hold non-ASCII
					// text.
					version.load(new InputStreamReader(conn.getInputStream(), "UTF-8"));
					conn.disconnect();
					msg.obj = version;
				} catch (Exception e) {
					msg.what = -1;
				}
				msg.sendToTarget();
			}
		}.start();
	}

	private int getCurrentVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// 0 when the package lookup fails, so any positive server versionCode then counts as
			// newer.
			return 0;
		}
	}

	private void showNoticeDialog(final Properties version) {
		new AlertDialog.Builder(mContext).setTitle("软件版本更新")
				.setMessage("发现新版本 " + version.getProperty("versionName", "") + "\n"
						+ version.getProperty("updateLog", ""))
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog(version.getProperty("downloadUrl"));
					}
				}).setNegativeButton("以后再说", null).show();
	}

	/**
	 * 下载新版本，进度显示在update_progress中，完成后打开安装
	 */
	private void showDownloadDialog(final String url) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.update_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mProgressText = (TextView) v.findViewById(R.id.update_progress_text);
		interceptFlag = false;
		downloadDialog = new AlertDialog.Builder(mContext).setTitle("正在下载新版本").setView(v)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						interceptFlag = true;
					}
				}).show();
		// The APK is named after the text following the URL's last '/'; for example,
		// ".../app-2.apk" is saved as app-2.apk.
		final File apk = new File(Environment.getExternalStorageDirectory(),
				url.substring(url.lastIndexOf('/') + 1));
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					mProgress.setProgress(msg.arg1);
					mProgressText.setText(msg.arg1 + "%");
				} else if (msg.what == 2) {
					downloadDialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				} else if (msg.what == -1) {
					downloadDialog.dismiss();
					Toast.makeText(mContext, "下载新版本失败", Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread() {
			public void run() {
				try {
					HttpURLConnection conn = open(url);
					int length = conn.getContentLength();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(apk);
					byte[] buffer = new byte[4096];
					int count = 0;
					int len;
					while (!interceptFlag && (len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
						count += len;
						if (length > 0) {
							// Integer percentage: 1536 of 4096 bytes gives 153600 / 4096 = 37. It
							// is skipped when getContentLength reports -1 because the server sent
							// no length.
							handler.obtainMessage(1, count * 100 / length, 0).sendToTarget();
						}
					}
					out.close();
					conn.disconnect();
					// A cancelled download sends neither the install message nor an error; the
					// cancel button has already closed the dialog.
					if (!interceptFlag) {
						handler.sendEmptyMessage(2);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(-1);
				}
			}
		}.start();
	}

	private HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		// The failed connection is closed before throwing, so callers only ever receive a
		// connection that answered 200.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new Exception("HTTP " + conn.getResponseCode() + " " + url);
		}
		return conn;
	}
}
