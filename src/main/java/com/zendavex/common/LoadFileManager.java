/*
 * Downloads a URL into a file on a background thread and reports back through a Handler made on
 * the calling thread. A message with what 1 hands the saved path to the listener, and what -1
 * shows a failure toast. The call must come from a thread with a Looper, normally the main thread,
 * because new Handler() binds to the current Looper.
 */
package com.zendavex.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载：在子线程中把url的内容保存为dir下的fileName，成功后在主线程回调
 */
public class LoadFileManager {

	private static LoadFileManager mLoadFileManager;

	public interface OnLoadCompleteListener {
		public void onLoadComplete(String msg);
	}

	private LoadFileManager() {
	}

	public static LoadFileManager getLoadFileManager() {
		if (mLoadFileManager == null) {
			mLoadFileManager = new LoadFileManager();
		}
		return mLoadFileManager;
	}

	/**
	 * 开始下载；成功时以保存的文件路径回调listener，失败时提示下载失败
	 */
	public void startDownloadFile(final Context context, final String url, final File dir,
			final String fileName, final OnLoadCompleteListener listener) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					listener.onLoadComplete((String) msg.obj);
				} else {
					Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread() {
			public void run() {
				// The message starts as success and is switched to -1 in the catch, so one message
				// is sent whether the download succeeds or throws.
				Message msg = handler.obtainMessage(1);
				try {
					// The result of mkdirs is ignored; if the directory is not there, opening the
					// output stream fails and the catch reports it.
					dir.mkdirs();
					File file = new File(dir, fileName);
					download(url, file);
					msg.obj = file.getAbsolutePath();
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
				}
				msg.sendToTarget();
			}
		}.start();
	}

	private void download(String url, File file) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		try {
			// Any status other than 200 is thrown as an exception and surfaces as the failure
			// toast in startDownloadFile.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
		} finally {
			conn.disconnect();
		}
	}
}
