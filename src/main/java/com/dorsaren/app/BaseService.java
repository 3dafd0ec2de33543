/*
 * Runs in the background, polling for the latest news and turning new results into notifications.
 * A timer task fetches the top items every five minutes and broadcasts them only when their
 * identifier differs from the last one pushed. The receiver registered in onCreate turns that
 * broadcast into a notification that opens NewsDialog with the result. onDestroy stops the timer
 * and unregisters the receiver.
 */
package com.dorsaren.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

import com.dorsaren.app.ui.NewsDialog;
import com.dorsaren.entity.News;
import com.dorsaren.entity.Result;
import com.zendavex.common.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 服务基类：轮询检查最新消息是否需要弹出窗口提示
 * 
 */
public class BaseService extends Service {
	/**
	 * Extra key under which the Result travels, both in the broadcast and in the dialog's intent.
	 */
	public static String SER_KEY=String.valueOf(News.getSerialversionuid());//用于数据传输时的标示
	public static String ACTION ="cn.luki.com.news";
	private Timer timer;
	private final int PEROID = 5*60*1000;//5分钟
	
	
	@Override
	public IBinder onBind(Intent intent){
		// Returns null because the service is only started, never bound.
		return null;
	}
	
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		// A daemon timer thread, first run after 10 seconds, then every PEROID.
		timer = new Timer(true);
		//新建一个定时器检查,第一次在10秒后执行
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				
				AppContext ac = (AppContext)getApplication();
				// Polling does nothing while news pulling is turned off in AppContext.
				if(ac.isPullNews()){
					try{
						Result<News> result = ac.getNewsOfTop5();
						
						// result.msg serves as the identifier of this batch; storing it after
						// broadcasting keeps the same batch from being notified twice.
						String ident = result.msg;
						//已推送过的不再发布
						if(ident!=null && !ident.equals(ac.getPullNewsId()) && result.list!=null
								&& result.list.size()>0){
							Intent intent = new Intent();
							Bundle extras = new Bundle();
							intent.setAction(ACTION);
							extras.putSerializable(SER_KEY, result);
							intent.putExtras(extras);
							sendBroadcast(intent);
						
							ac.setPullNewsId(ident);
						}
					}
					catch(AppException e){
						// The exception is only logged, so the timer keeps running and tries again
						// next period.
						e.printStackTrace();
					}
					
				}
				
			}
		},10*1000,PEROID);
				
		//注册广播接收，用于接收最新消息通知
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION);
		registerReceiver(receiver,filter);

	}
	
	
	@Override
	public void onDestroy() {
		timer.cancel();
		unregisterReceiver(receiver);
	}
	
	/**
	 * 用于接收最新消息通知
	 */
	BroadcastReceiver receiver= new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
				Result<News> result = (Result<News>)intent.getSerializableExtra(SER_KEY);
				Bundle bulder= new Bundle();
				bulder.putSerializable(SER_KEY, result);
				// The dialog is started from a notification, outside any activity task, so it
				// needs a new task.
				Intent inten = new Intent(context, NewsDialog.class)
						.putExtras(bulder).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				// The batch identifier, parsed as a number and narrowed to int, is the
				// notification id, so a repeated identifier replaces the earlier notification.
				int notificationID=(int)StringUtils.toLong(result.msg);
				NotificationManager notificationManager = (NotificationManager)
							getSystemService(android.content.Context.NOTIFICATION_SERVICE);
				// Title and text come from the first item of the list, which the poller has
				// checked is non-empty.
				Notification notification = new Notification(R.drawable.icon,result.list.get(0).getTitle(),
						System.currentTimeMillis());
				notification.flags  |= Notification.FLAG_AUTO_CANCEL;
				notification.flags  |= Notification.FLAG_SHOW_LIGHTS;
				notification.defaults = Notification.DEFAULT_SOUND;//默认声音
				notification.ledARGB = context.getResources().getColor(R.color.white);
				notification.ledOnMS=5000; //闪光时间，毫秒
				// A pending intent still waiting for a tap takes this news in place of the old.
				PendingIntent pendingIntent=PendingIntent.getActivity(context, 0, inten, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(context,result.list.get(0).getTitle(),
						result.list.get(0).getDescription(),pendingIntent);
				notificationManager.notify(notificationID, notification);
			
			
		}
	};
}
