/*
 * Loads bitmaps for views and callbacks through one shared instance. Each public load call wraps
 * its request in a Task and passes it to the private loadImage. That method checks a map of soft
 * references keyed by path, where an entry holding null marks a load still in flight. On a miss,
 * getBitmap runs on a pool of nine threads. It reads the sdcard copy named by the MD5 of the URL,
 * a local file or an asset, and for INTERNET tasks falls back to the network, saving what it
 * downloads. The result goes through the static Handler, which shows it and puts it into the
 * current instance's cache.
 */
package com.zendavex.common;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**图片资源的异步加载类 
 */
public class ImageLoader {
	
	private final String TAG = "ImageLoader";
	/**存放到手机中的文件名,注意最后不要加上"/"*/
	private final File FILE_DIR = new File(Environment.getExternalStorageDirectory(),
			"NewsPortal/IMG");
	/**
	 * Created lazily with no locking, so getInstance must be called from one thread only.
	 */
	private static ImageLoader mImageLoader;
	/**
	 * Built with the no-argument constructor, so it is bound to the Looper of whichever thread
	 * first loads this class, and its handleMessage runs there.
	 */
	private static Handler mHandler;
	
	/**是否在控制台输出LOG*/
	public boolean Debug = true;
	
	/**图片的软引用*/
	private Map<String, SoftReference<Bitmap>> mImageCache=new HashMap<String, SoftReference<Bitmap>>();
	
	
	private ExecutorService mPool = Executors.newFixedThreadPool(9);

	private AssetManager mAssetManager;
	
	public interface LoadImageCallBack {
		public void showImage(Bitmap bitmap);
	}
	
	private class Task {
		/**
		 * Counts the five-second retries that loadImage makes while another load of the same path
		 * is still running.
		 */
		int count;
		String path;
		ImageView imageView;
		int resId;
		Bitmap bitmap;
		LoadImageCallBack callback;
		LoadType type;
		
		public Task(String path, ImageView imageView, int resId,
				LoadType type,LoadImageCallBack callback
				) {
			super();
			this.path = path;
			this.imageView = imageView;
			this.resId = resId;
			this.callback = callback;
			this.type = type;
		}
		
	}
	static{
		mHandler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				Task task =(Task) msg.obj;
				// A null bitmap leaves the in-flight placeholder in the cache, so later requests
				// for this path wait through the retry cycle before loading again.
				if(task.bitmap!=null){
					if(task.imageView!=null)
						task.imageView.setImageBitmap(task.bitmap);
					if(task.callback!=null)
						task.callback.showImage(task.bitmap);
					mImageLoader.mImageCache.put(task.path, new SoftReference<Bitmap>(task.bitmap));
				}else{
					if(task.imageView!=null)
						task.imageView.setImageResource(task.resId);
				}
			};
		};
	}
	private ImageLoader() {
	}
	public static ImageLoader getInstance(){
		if(mImageLoader==null)
			mImageLoader = new ImageLoader();
		return mImageLoader;
	}
	/**
	 * 加载图片，一般在UI线程调用
	 * @param imageView 要加载的imageView
	 * @param path 图片的地址
	 * @param defResId 图片没加载出来时显示的图片的资源文件ID
	 */
	public void loadImageAsyn(ImageView imageView,
			String path,int defResId){
		try {
			loadImage(new Task(path, imageView,
					defResId, LoadType.INTERNET, null));
		} catch (Exception e) {
			if(Debug)
				Log.e(TAG, e.toString());
		}
	}
	/**
	 * 从网络上加载图片，一般在UI线程调用
	 * @param path 图片的地址
	 * @param callback 图片加载到后的回调
	 */
	public void loadImageFromInternetAsyn(String path,
			LoadImageCallBack callback){
		try {
			loadImage(new Task(path, null, 0, LoadType.INTERNET,
					callback));
		} catch (Exception e) {
			if(Debug)
				Log.e(TAG, e.toString());
		}
	}
	/**
	 * 从本地加载图片，一般在UI线程调用
	 * @param path 图片的地址
	 * @param callback 图片加载到后的回调
	 */
	public void loadImageFromLocalAsyn(String path,
			LoadImageCallBack callback){
		try {
			loadImage(new Task(path, null, 0, LoadType.LOCAL,
					callback));
		} catch (Exception e) {
			if(Debug)
				Log.e(TAG, e.toString());
		}
	}
	
	public void loadImageFromAssetAsyn(String path, LoadImageCallBack callback, AssetManager assetManager){
		try {
			// The asset manager is stored on the shared instance, so the latest call sets the
			// manager used by every ASSET task that has not run yet.
			mAssetManager = assetManager;
			loadImage(new Task(path, null, 0, LoadType.ASSET,
					callback));
		} catch (Exception e) {
			if(Debug)
				Log.e(TAG, e.toString());
		}
	}
	
	/**
	 * True异步获取图片，false同步获取图片
	 * @param url 图片的地址
	 * @param isAsyn
	 * @return Bitmap图片类型
	 */
	public Bitmap loadImage(String url,boolean isAsyn){
		Bitmap bitmap = null;
		Task task = new Task(url, null, 0, LoadType.INTERNET, null);
		try {
			// With a live cached bitmap the bitmap is returned at once. When its reference has
			// been cleared, the entry is dropped and the image is reloaded: synchronously on the
			// caller's thread, or through the asynchronous path, which returns null at once and
			// only fills the cache later.
			if(mImageCache.containsKey(task.path)){
				SoftReference<Bitmap> rf = mImageCache.get(task.path);
				bitmap = rf.get();
				if(bitmap==null){
					mImageCache.remove(task.path);
					if(!isAsyn){
						bitmap = getBitmap(task);
					}else {
						loadImage(url, true);
					}
				}
			}else {
				if(!isAsyn){
					bitmap = getBitmap(task);
				}else {
					loadImage(task);
				}
			}
		} catch (Exception e) {
			if(Debug)
				Log.w(TAG, e.toString());
		}
		return bitmap;
	}
	/**
	 * 加载图片
	 * @param task
	 * @throws Exception
	 */
	private void loadImage(final Task task) throws Exception{
		if(mImageCache.containsKey(task.path)){
			SoftReference<Bitmap> rf = mImageCache.get(task.path);
			Bitmap bitmap = rf.get();
			// A task with neither a view nor a callback stops here, because there is nothing to
			// deliver to.
			if(bitmap!=null||(task.imageView==null&&task.callback==null)){
				if(task.imageView!=null)
					task.imageView.setImageBitmap(bitmap);
				else if(task.callback!=null)
					task.callback.showImage(bitmap);
			}else{
				// 图片正在加载中，稍后重试；重试10次后清除缓存重新加载
				new Handler().postDelayed(new Thread(){
					public void run() {
						super.run();
						try {
							if(task.count<10){
								task.count++;
								loadImage(task);
							}else{
								mImageCache.remove(task.path);
								loadImage(task);
							}
						} catch (Exception e) {
							if(Debug)
								Log.e(TAG, "获取图片异常！------"+e.toString());
						}
					};
				},5000);
			}
		}else{
			if(task.imageView!=null)
				task.imageView.setImageResource(task.resId);
			// Stores a reference to null before the work is queued, so that later requests for the
			// same path take the retry branch instead of starting a second download.
			mImageCache.put(task.path, new SoftReference<Bitmap>(null));
			mPool.execute(new Thread() {
				
				@Override
				public void run() {
					try {
						task.bitmap = getBitmap(task);
					} catch (Exception e) {
						if(Debug)
							Log.w(TAG, e.toString());
					}
					// Sent even when loading failed, so the handler can show the default resource.
					Message msg = mHandler.obtainMessage();
					msg.obj = task;
					msg.sendToTarget();
				}
			});
		}
	}
	/**
	 * 获取图片
	 * @param task
	 * @return
	 * @throws Exception
	 */
	private Bitmap getBitmap(Task task)throws Exception{
		Bitmap bitmap = null;
		File imageFile = null;
		// ASSET tasks leave imageFile null and are read from the asset manager below.
		switch (task.type) {
		case INTERNET:
			imageFile = new File(FILE_DIR, getCacheDecodeString(task.path));
			
			break;
		case LOCAL:
			imageFile = new File(task.path);
			
			break;

		default:
			break;
		}
		// An asset has no file; it is read through the asset manager.
		if(task.type == LoadType.ASSET||imageFile!=null&&imageFile.exists()){
			try {
				if (task.type == LoadType.ASSET) {
					InputStream in = mAssetManager.open(task.path);
					bitmap = BitmapFactory.decodeStream(in, null, null);
					in.close();
				} else {
					InputStream in = new FileInputStream(imageFile);
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				}
			} catch (Exception e) {
				throw new Exception("读取图片失败！------"+e.toString());
			}
		}
		// A missing or undecodable sdcard copy makes INTERNET tasks download the image, while a
		// LOCAL or ASSET failure returns null.
		if(bitmap==null&&task.type == LoadType.INTERNET){
			bitmap = getBitmapFromURL(task.path);
		}
		return bitmap;
	}
	/**
	 * 从网上获取图片
	 * @param picUrl 图片的地址
	 * @return The Bitmap object of the URL.
	 * @throws Exception 
	 */
	private Bitmap getBitmapFromURL(String picUrl) throws Exception {
		Bitmap itemBitmap = null;
		InputStream in = null;
		try {
			if(Debug)
				Log.i("LOADURL", picUrl);
			URL url;
            try {
            	
                    url = new URL(picUrl);
             
               
            } catch (Exception e) {
                   throw new Exception("联网获取图片失败！------" + e.toString());
            }
			try {
				URLConnection conn = url.openConnection();
				// Only the connect timeout is set, at 3000 ms.
				conn.setConnectTimeout(3000);
				conn.connect();
				in = conn.getInputStream();
				itemBitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				throw new Exception("联网获取图片失败！------" + e.toString());
			}
			// The picture shows even when it cannot be kept on the sdcard.
			try {
				if (itemBitmap != null)
					storeInSD(itemBitmap, picUrl);
			} catch (Exception e) {
				if(Debug)
					Log.w(TAG, e.toString());
			}
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		return itemBitmap;
	}
	
	/**
	 * 保存图片到sdcard
	 * @param bitmap
	 * @param url
	 * @throws Exception
	 */
	private void storeInSD(Bitmap bitmap,String url) throws Exception {
		String temp = getCacheDecodeString(url);
		if (!FILE_DIR.exists()) {
			FILE_DIR.mkdirs();
		}
		File imageFile = new File(FILE_DIR,temp);
		try {
			imageFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(imageFile);
			// The copy is saved as JPEG at quality 50, so it loses detail and any transparency
			// compared with the downloaded image.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
			fos.flush();
			fos.close();
		}
		catch (Exception e) {
			throw new Exception("保存图片失败！------"+e.toString());
		}
	}
	
	/** 将地址转换为缓存文件名（MD5） */
	private String getCacheDecodeString(String url) {
		if(url != null){
			return md5s(url.replaceAll("[.:/,%?&=]", "+").replaceAll("[+]+", "+"));
		}
		return url;
	}
	
	private static String md5s(String plainText) {
		String reStr = null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(plainText.getBytes());
			byte[] resultByte = messageDigest.digest();
			StringBuffer sb = new StringBuffer("");
			for (int i = 0; i < resultByte.length; i++) {
				// Bytes are signed, so -1 becomes 255. Values below 16 get a leading zero, so byte
				// 5 becomes 05, and the result is always 32 hex characters.
				int value = resultByte[i];
				if (value < 0) {
					value += 256;
				}
				if (value < 16) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(value));
			}
			reStr = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return reStr;
	}
	
	public void gc(){
		// After shutdown the pool takes no new tasks but finishes the ones already queued. Their
		// results reach the handler, which then caches them in the new instance that replaces the
		// singleton here.
		mPool.shutdown();
		mImageLoader=new ImageLoader();
	}
	
	/**
	 * Chooses the source that getBitmap reads from; only INTERNET falls back to the network.
	 */
	public static enum LoadType{
		INTERNET,LOCAL,ASSET;
	}	
}
