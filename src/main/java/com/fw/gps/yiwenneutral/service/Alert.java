/*
 * Polls a web service every 10 seconds for new alarm warnings and shows the newest one as a
 * status-bar notification. onCreate builds a broadcast PendingIntent for the package's ".MService"
 * action and registers a receiver for that action. onStart arms a repeating wake-up alarm that
 * fires the broadcast. The receiver wakes the handler, which sends a GetNewWarn request when alarm
 * alerts are enabled. The reply comes back through onWebServiceReceive, which stores the returned
 * id for the next request, and onDestroy removes the alarm, the receiver and the notifications.
 */
package com.fw.gps.yiwenneutral.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;
import com.fw.gps.yiwenneutral.R;
import com.fw.gps.yiwenneutral.activity.DeviceMessage;
import com.fw.gps.yiwenneutral.activity.Main;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Alert extends Service implements WebService.WebServiceListener
{
	AlarmManager alarm;
	PendingIntent pi;
	private Thread getThread=null;
	private Notification.Builder builder=null;
	/**
	 * Last warning id the server returned, sent back as LastID on each poll; it stays 0 until the
	 * first reply sets it.
	 */
	private int alarmId;
	/**
	 * Request code for each notification's content PendingIntent, incremented per warning so every
	 * notification gets its own PendingIntent instead of reusing the previous one.
	 */
	private int alertIndex;
	
	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}
	private BroadcastReceiver serverBroadcastReceive = new BroadcastReceiver()
	{
	      @Override
	      public void onReceive(Context context, Intent intent)
	      {
	    	  // Polling runs on the handler's thread, not inside the receiver; the broadcast only
	    	  // signals that a tick happened.
	    	  mhandler.sendEmptyMessage(0);
	      }
	};
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		String action = getPackageName() + ".MService";
		Intent i = new Intent();
		i.setAction(action);
		// onDestroy cancels the alarm with this same pi, so the alarm set in onStart and the one
		// cancelled must use this single PendingIntent.
		pi = PendingIntent.getBroadcast(this, 0, i,0);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(action);
		registerReceiver(serverBroadcastReceive, filter);

	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		
		// The first trigger is now, so a poll runs at once and then every 10000 ms; a repeat start
		// reuses pi, so it replaces the alarm rather than adding another.
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				10000, pi);
	}
	
	@Override
	public void onDestroy() {
		NotificationManager notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		if (getThread!=null)
			getThread.interrupt();
		// The alarm is cancelled before the receiver is unregistered, so no further ticks are
		// scheduled once the receiver is gone.
		alarm.cancel(pi);
		unregisterReceiver(serverBroadcastReceive);
		super.onDestroy();
	}
	private Handler mhandler=new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			try
			{
				super.handleMessage(msg);
				if(AppData.GetInstance(Alert.this).getAlarmAlert()){
					WebService ws = new WebService(Alert.this, 0, false,"GetNewWarn");
					
					HashMap<String, Object> property = new HashMap<String, Object>();
					
					// Login type 0 queries by user id; any other login type queries by the
					// selected device.
					if (AppData.GetInstance(Alert.this).getLoginType()==0)
						property.put("ID",AppData.GetInstance(Alert.this).getUserId());
					else
						property.put("ID",AppData.GetInstance(Alert.this).getSelectedDevice());
	
					property.put("TypeID",AppData.GetInstance(Alert.this).getLoginType());
					property.put("LastID",alarmId);
					property.put("TimeZones",AppData.GetInstance(Alert.this).getTimeZone());
					property.put("Language",getResources().getConfiguration().locale.getLanguage());
					
					// The reply is delivered to onWebServiceReceive through this listener.
					ws.addWebServiceListener(Alert.this);
					ws.SyncGet(property);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}  
	};
	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		
		 JSONObject jsonObject;
		 try 
		 {
			jsonObject = new JSONObject(result);
			int state=jsonObject.getInt("state");
			// State 0 means the reply carries a new warning; any other state falls through to the
			// id update at the end.
			if(state==0)
			{
				alarmId=jsonObject.getInt("id");
				NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				builder = new Notification.Builder(this);
				builder.setSmallIcon(R.drawable.icon).setWhen(System.currentTimeMillis()).setAutoCancel(true);
				
				Intent intent = new Intent();
				
				String deviceName="";

				// For login type 0, the warning's deviceID is matched against each entry's id in
				// the shared device list. For example, deviceID 7 matching {id:7,name:"Car"} gives
				// the title "Car" plus warnTxt, and with no match the title is warnTxt alone.
				if (AppData.GetInstance(this).getLoginType()==0){intent.setClass(this, Main.class);
					for (int i = 0; i < Application.GetDeviceListArray().length(); i++) 
				 	{
						try 
					     {
					        JSONObject object = Application.GetDeviceListArray().getJSONObject(i);
					        if (jsonObject.getInt("deviceID")==object.getInt("id"))
					        {
					        	deviceName=object.getString("name");
					        	break;
					        }
				         }
				         catch (JSONException error) 
				         {
				             error.printStackTrace();
				         }
				 	}
				}
				else intent.setClass(this, DeviceMessage.class);
				alertIndex=alertIndex+1;
				PendingIntent contentIntent = PendingIntent.getActivity(this, alertIndex, intent, 0);
				builder.setContentIntent(contentIntent);
				builder.setContentTitle(deviceName+jsonObject.getString("warnTxt"));
				builder.setContentText(jsonObject.getString("warnTime"));
				Notification n = builder.getNotification();
	
				if (AppData.GetInstance(this).getAlertVibration())
					n.defaults|=Notification.DEFAULT_VIBRATE;
				if (AppData.GetInstance(this).getAlertSound())
					n.defaults|=Notification.DEFAULT_SOUND;
				
				// The fixed id 1 makes each new warning replace the previous notification instead
				// of stacking.
				notificationManager.notify(1,n); 
				return;
			}
		 }catch (JSONException e) {
				e.printStackTrace();
				return;
		 }
		 // No new alert: still remember the last id the server reported
		 try 
		 {
			alarmId=jsonObject.getInt("id");
		 }catch (JSONException e) {
		 }
	}
}
