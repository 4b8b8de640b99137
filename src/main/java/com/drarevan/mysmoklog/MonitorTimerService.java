/*
 * Draws and refreshes the home-screen widget for whichever stage the stored "mode" preference
 * names, using the default SharedPreferences as the only shared state. Each start reads the widget
 * id from the intent, rolls daily counters over when the day changes, raises notifications, and
 * broadcasts actions to MySmokLog so other parts can react. It then builds a RemoteViews for the
 * matching layout, fills the timer and status text, and attaches click intents. In mode 2 it also
 * switches the stored mode to 3 once the set date passes, so the next start draws the smoke-free
 * layout.
 */
package com.drarevan.mysmoklog;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MonitorTimerService extends Service {
	public static final String MONITOR_UPDATE = "com.drarevan.mysmoklog.MonitorUpdate";
	/**
	 * 12-hour clock with an am/pm marker in the default locale, built once per service instance
	 * and used only by getLastSmokingTime.
	 */
	private SimpleDateFormat mTimeFormatter = new SimpleDateFormat("hh:mm aaa", Locale.getDefault());

	/**
	 * Returns null, so clients cannot bind; the service does its work only through starts handled
	 * in onStart.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		// Long date style in the default locale, used only in mode 3 to print the quit date.
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
		NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
		boolean kr_jp;
		String lang = Locale.getDefault().getLanguage();
		String currency = prefs.getString("currency", "");
		int mode = prefs.getInt("mode", 0);
		int numdays = prefs.getInt("smokingDays", 1);
		// Time of the last logged cigarette in epoch milliseconds; 0 means none has been logged
		// yet.
		long ldate = prefs.getLong("lastDate", 0);
		boolean showNotify = prefs.getBoolean("notify", true);
		// kr_jp is true for Korean or Japanese locales, and it later drops decimals and the
		// currency argument from money values.
		if (lang.compareTo("ko") == 0
				|| lang.compareTo("ja") == 0)
			kr_jp = true;
		else
			kr_jp = false;
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
	    // The starting intent must carry extras or getExtras() returns null; a missing widget id
	    // reads as 0.
	    int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
	    Date today = new Date();
	    Date lastDate = new Date(ldate);
	    long ltoday = today.getTime();
	    
	    // Mode picks the layout: 0 welcome, 1 monitor, 2 countdown to "dDate", 3 smoke-free since
	    // "quitDate"; any other value updates nothing.
	    switch(mode) {
	    case 1: {
    		RemoteViews remoteView = new RemoteViews(getApplicationContext()
		        .getPackageName(), R.layout.widget_monitor);
    		boolean nextDay = false;
    		int numcigs = prefs.getInt("todayCigs", 0);
    		// Date.getDate() is the day of the month, so only that field of now and lastDate is
    		// compared.
    		if (today.getDate() != lastDate.getDate())
    			nextDay = true;
    		
    		// On a new day with cigarettes counted, today's count and cost return to zero; with a
    		// count of 0 nothing is reset here.
    		if (nextDay && numcigs != 0) {
    			editor.putInt("todayCigs",0);
    			editor.putFloat("todayCost",0.0f);
    			if (prefs.getBoolean("showNumCigs", false) == false) {
	    			editor.putBoolean("showNumCigs",true);
    				editor.putBoolean("checkLicense",true);
    				// Committing now lets the read of showNumCigs just below see the true value,
    				// because SharedPreferences reads ignore edits that are not yet committed.
    				editor.commit();
    			}
    		}
    			
    		// Once isUpdating is true, later starts skip this block for as long as it stays true.
    		if (prefs.getBoolean("showNumCigs", true)
    				&& prefs.getBoolean("isUpdating", false)==false) {
    			editor.putBoolean("showNumCigs",false);
    			editor.putBoolean("isUpdating", true);
    			editor.putInt("smokingDays",numdays+1);
    			if (showNotify) {
	    			int nid = prefs.getInt("nid", 0);
	    			Intent ni = new Intent(this, MonitorActivity.class);
	    			// numcigs still holds the count read before the reset, so the message reports
	    			// the previous day's total.
	    			final CharSequence msg = String.format(getString(R.string.formatter_smoked),numcigs);
	    			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, ni, 0);
	    			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    			Notification notify = new Notification(R.drawable.notify_icon, getString(R.string.notify_yesterday), System.currentTimeMillis());
	    			notify.setLatestEventInfo(this, getString(R.string.notify_yesterday), msg, contentIntent);
	    			notificationManager.notify(nid, notify);
	    			// Each notification gets the next stored id, so it does not replace an earlier
	    			// one still shown.
	    			nid = nid + 1;
	    			editor.putInt("nid",nid);
    			}
	    		Intent resetIntent = new Intent(this, MySmokLog.class);
	    		resetIntent.setAction(MySmokLog.RESET_NUM_CIGS);
	    		this.sendBroadcast(resetIntent);
    		}
    		editor.commit();
		    
		    long diff = ltoday - ldate;
		    remoteView.setTextViewText(R.id.monitor_timer, getTimeElapsed(diff));
		    
		    // Read after the commit, so on a rollover day the widget shows a cost of 0.
		    float cost = prefs.getFloat("todayCost",0);
		    
		    // With no cigarette logged, ldate is 0 and the timer above counts from the epoch, so a
		    // help message replaces the last-time line.
		    if (ldate == 0)
		    	remoteView.setTextViewText(R.id.monitor_last_time, getString(R.string.help_message));
		    else 
		    	remoteView.setTextViewText(R.id.monitor_last_time, getLastSmokingTime(ldate));
		    	
		    // Both branches use the same format resource; only the non-Korean/Japanese branch
		    // passes the currency string and two decimals.
		    if (kr_jp) {
		    	nf.setMaximumFractionDigits(0);
		    	remoteView.setTextViewText(R.id.monitor_status, 
		    				String.format(getString(R.string.formatter_status_2),numcigs,
		    				nf.format(cost)));
		    } else {
		    	nf.setMaximumFractionDigits(2);
		    	remoteView.setTextViewText(R.id.monitor_status, 
		    				String.format(getString(R.string.formatter_status_2),numcigs,
		    				currency,nf.format(cost)));
		    }
		    
		    Intent remoteIntent = new Intent(this, SmokingReasonActivity.class);
	        PendingIntent pi = PendingIntent.getActivity(this, 0, remoteIntent, 0);
	        remoteView.setOnClickPendingIntent(R.id.monitor_smoke_button, pi);
	        
	        Intent remoteIntent1 = new Intent(this, MonitorActivity.class);
	        pi = PendingIntent.getActivity(this, 0, remoteIntent1, 0);
	        remoteView.setOnClickPendingIntent(R.id.monitor_menu_button, pi);

	        appWidgetManager.updateAppWidget(appWidgetId, remoteView);
		    break;
	    }
	    case 2: {
		    long ddate = prefs.getLong("dDate",0);		    
		    // Once now passes dDate, the stored mode becomes 3 with quitDate and lastDate set to
		    // now, so later starts take the smoke-free branch.
		    if (ltoday > ddate) {
		    	Calendar c = Calendar.getInstance();
		    	editor.putInt("mode",3);
		    	editor.putLong("quitDate",c.getTimeInMillis());
		    	editor.putLong("lastDate",ltoday);
		    	editor.putBoolean("checkLicense",true);
		    	editor.commit();
		    	int nid = prefs.getInt("nid", 0);
    			final CharSequence msg = getString(R.string.formatter_dday_notify);
    			// A tap opens the targets tab of the smoke-free screens that begin now.
    			Intent ni = new Intent(this, SmokeFreeActivity.class);
    			ni.putExtra("com.drarevan.mysmoklog.tabIndex", 0);
    			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, ni, 0);
    			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    			Notification notify = new Notification(R.drawable.notify_icon, getString(R.string.notify_dday), System.currentTimeMillis());
    			notify.setLatestEventInfo(this, getString(R.string.notify_dday), msg, contentIntent);
    			// Incremented before notify, so nid-1 is the value just read, matching the id
    			// scheme of the other notifications.
    			nid = nid + 1;
    			notificationManager.notify(nid-1, notify);
    			editor.putInt("nid",nid);
    			editor.commit();
		    	// Only the layout is set here; timer text and click intents for it come from later
		    	// starts in mode 3.
		    	RemoteViews remoteView = new RemoteViews(getApplicationContext()
		    		.getPackageName(), R.layout.widget_smoke_free);
		    	
		        Intent resetIntent = new Intent(this, MySmokLog.class);
		        resetIntent.setAction(MySmokLog.BEGIN_SMOKE_FREE);
		        this.sendBroadcast(resetIntent);
		        
		        appWidgetManager.updateAppWidget(appWidgetId, remoteView);
		    } else {
		    	// Same day-rollover and notification steps as mode 1, then the countdown layout is
		    	// filled.
		    	RemoteViews remoteView = new RemoteViews(getApplicationContext()
		    			.getPackageName(), R.layout.widget_dday);
		    	boolean nextDay = false;
		    	int numcigs = prefs.getInt("todayCigs", 0);
	    		if (today.getDate() != lastDate.getDate())
	    			nextDay = true;
	    		
	    		if (nextDay && numcigs != 0) {
	    			editor.putInt("todayCigs",0);
	    			editor.putFloat("todayCost",0.0f);
	    			if (prefs.getBoolean("showNumCigs", false) == false) {
		    			editor.putBoolean("showNumCigs",true);
	    				editor.putBoolean("checkLicense",true);
	    				editor.commit();
	    			}
	    		}
	    			
	    		if (prefs.getBoolean("showNumCigs", true)
	    				&& prefs.getBoolean("isUpdating", false)==false) {
	    			editor.putBoolean("showNumCigs",false);
	    			editor.putBoolean("isUpdating", true);
	    			editor.putInt("smokingDays",numdays+1);
	    			if (showNotify) {
		    			int nid = prefs.getInt("nid", 0);
		    			Intent ni = new Intent(this, MonitorActivity.class);
		    			final CharSequence msg = String.format(getString(R.string.formatter_smoked),numcigs);
		    			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, ni, 0);
		    			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		    			Notification notify = new Notification(R.drawable.notify_icon, getString(R.string.notify_yesterday), System.currentTimeMillis());
		    			notify.setLatestEventInfo(this, getString(R.string.notify_yesterday), msg, contentIntent);
		    			notificationManager.notify(nid, notify);
		    			nid = nid + 1;
		    			editor.putInt("nid",nid);
	    			}
		    		Intent resetIntent = new Intent(this, MySmokLog.class);
		    		resetIntent.setAction(MySmokLog.RESET_NUM_CIGS);
		    		this.sendBroadcast(resetIntent);
	    		}
	    		editor.commit();
		    	long diff = ltoday - ldate;
		    	// Days left is read as stored and is not computed from dDate here.
		    	int ddayleft = prefs.getInt("ddayLeft",0);
		    	float cost = prefs.getFloat("todayCost",0);
		    
		    	remoteView.setTextViewText(R.id.dday_timer, getTimeElapsed(diff));
		    	if (ldate == 0)
		    		remoteView.setTextViewText(R.id.dday_last_time,getString(R.string.help_message));
		    	else 
		    		remoteView.setTextViewText(R.id.dday_last_time,getLastSmokingTime(ldate));
		    
		    	if (kr_jp) {
		    		nf.setMaximumFractionDigits(0);
		    		// ddayleft is the first format argument, ahead of the count and cost.
		    		remoteView.setTextViewText(R.id.dday_status, 
		    					String.format(getString(R.string.formatter_dday_status_2),ddayleft,numcigs,
		    					nf.format(cost)));
		    	} else {
		    		nf.setMaximumFractionDigits(2);
		    		remoteView.setTextViewText(R.id.dday_status, 
		    				String.format(getString(R.string.formatter_dday_status_2),ddayleft,numcigs,
		    				currency,nf.format(cost)));
		    	}

		    	Intent remoteIntent = new Intent(this, SmokingReasonActivity.class);
		    	PendingIntent pi = PendingIntent.getActivity(this, 0, remoteIntent, 0);
		    	remoteView.setOnClickPendingIntent(R.id.dday_smoke_button, pi);
		        
		    	Intent remoteIntent1 = new Intent(this, MonitorActivity.class);
		    	pi = PendingIntent.getActivity(this, 0, remoteIntent1, 0);
		    	remoteView.setOnClickPendingIntent(R.id.dday_menu_button, pi);

		    	appWidgetManager.updateAppWidget(appWidgetId, remoteView);
		    }
		    break;
	    }
	    case 3: {
	    	long qdate = prefs.getLong("quitDate",0);
	    	RemoteViews remoteView = new RemoteViews(getApplicationContext()
		    		.getPackageName(), R.layout.widget_smoke_free);
	    	// Elapsed time counts from quitDate, not from the last cigarette.
	    	long diff = ltoday - qdate;
	    	
	    	boolean nextDay = false;
	    	if (today.getDate() != lastDate.getDate())
    			nextDay = true;
	    	// Writing lastDate as now makes the day check true only on the first start of each new
	    	// day of the month.
	    	if (nextDay) {
	    		editor.putBoolean("checkLicense",true);
	    		editor.putLong("lastDate",ltoday);
	    		editor.commit();
	    	}
	    	
	    	remoteView.setTextViewText(R.id.smoke_free_timer, getTimeElapsed(diff));
	    	remoteView.setTextViewText(R.id.smoke_free_date, 
	    			String.format(getString(R.string.formatter_smoke_free_date),df.format(qdate)));
	    	// Scales cigPrice times numCigs by diff over a 20-day span in milliseconds; e.g. price
	    	// 4.5, 20 cigarettes and 10 days elapsed give 4.5*20*10/20 = 45.
	    	float saving = prefs.getFloat("cigPrice",0.0f)*prefs.getInt("numCigs",0)*diff/(1000L*60L*60L*24L*20L);
	    
	    	if (kr_jp) {
	    		nf.setMaximumFractionDigits(0);
	    		remoteView.setTextViewText(R.id.smoke_free_status, 
	    				String.format(getString(R.string.formatter_saving_2),nf.format(saving)));
	    	} else {
	    		nf.setMaximumFractionDigits(2);
	    		remoteView.setTextViewText(R.id.smoke_free_status, 
	    				String.format(getString(R.string.formatter_saving_2),currency,nf.format(saving)));
	    	}

	    	// A stored targetDate of 0 means no target, and the progress check is skipped.
	    	long tdate = prefs.getLong("targetDate", 0);
	    	if (tdate != 0) {
	    		long base = tdate - qdate;
	    		// Percent of the quitDate-to-targetDate span already elapsed; e.g. target 30 days
	    		// after quitting, 30 days elapsed gives 100. targetDate must differ from quitDate,
	    		// or the long division by zero throws.
	    		int progress = (int)(100L*diff/base);
	    		if (progress >= 100 && prefs.getBoolean("isUpdating", false)==false) {
	    			if (showNotify) {
		    			int nid = prefs.getInt("nid", 0);
		    			Bundle b = new Bundle();
		    			Intent ni = new Intent(this, SmokeFreeActivity.class);
		    			b.putInt("com.drarevan.mysmoklog.tabIndex",0);
		    			ni.putExtras(b);
		    			final CharSequence msg = prefs.getString("targetTitle", "target");
		    			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, ni, 0);
		    			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		    			Notification notify = new Notification(R.drawable.notify_icon, getString(R.string.notify_target), System.currentTimeMillis());
		    			notify.setLatestEventInfo(this, getString(R.string.notify_target), msg, contentIntent);
		    			notificationManager.notify(nid, notify);
		    			nid = nid + 1;
		    			editor.putInt("nid",nid);
	    			}
	    			// Set whether or not a notification was shown, so the target is reported once
	    			// while the flag stays true.
	    			editor.putBoolean("isUpdating", true);
	    			editor.commit();
	    			Intent resetIntent = new Intent(this, MySmokLog.class);
		    		resetIntent.setAction(MySmokLog.UPDATE_TARGET);
		    		this.sendBroadcast(resetIntent);
	    		}
	    	}
	    	
	    	float wprice = prefs.getFloat("wishItemPrice", 0.0f);
	    	if (wprice != 0.0f) {
	    		float pt = prefs.getFloat("purchasedTotal", 0.0f);
	    		// Savings minus amounts already spent, as a percent of the wish item's price; e.g.
	    		// saving 60, purchased 10, price 50 gives 100.
	    		int progress = (int)((saving-pt)/wprice*100.0);
	    		if (progress >= 100 && prefs.getBoolean("isUpdating", false)==false) {
	    			if (showNotify) {
		    			int nid = prefs.getInt("nid", 0);
		    			Bundle b = new Bundle();
		    			Intent ni = new Intent(this, SmokeFreeActivity.class);
		    			b.putInt("com.drarevan.mysmoklog.tabIndex",1);
		    			ni.putExtras(b);
		    			final CharSequence msg = prefs.getString("wishItem", "wish item");
		    			// Request code 2 keeps the wish-items tab apart from the widget's targets (0)
		    			// and settings (1) buttons, whose intents differ from this one only in extras.
		    			PendingIntent contentIntent = PendingIntent.getActivity(this, 2, ni, 0);
		    			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		    			Notification notify = new Notification(R.drawable.notify_icon, getString(R.string.notify_wish_item), System.currentTimeMillis());
		    			notify.setLatestEventInfo(this, getString(R.string.notify_wish_item), msg, contentIntent);
		    			notificationManager.notify(nid, notify);
		    			nid = nid + 1;
		    			editor.putInt("nid",nid);
	    			}
	    			editor.putBoolean("isUpdating", true);
	    			editor.commit();
	    			Intent resetIntent = new Intent(this, MySmokLog.class);
		    		resetIntent.setAction(MySmokLog.UPDATE_WISH_ITEM);
		    		this.sendBroadcast(resetIntent);
	    		}
	    	}
	    	editor.putInt("updateCounter", 1);
            editor.commit();
	    	
	    	// The target button opens tab 0 and the menu button tab 3, each through its own
	    	// PendingIntent.
	    	Bundle b = new Bundle();
	    	Intent remoteIntent = new Intent(this, SmokeFreeActivity.class);
	    	b.putInt("com.drarevan.mysmoklog.tabIndex",0);
	    	remoteIntent.putExtras(b);
            PendingIntent pi = PendingIntent.getActivity(this, 0, remoteIntent, 0);
            remoteView.setOnClickPendingIntent(R.id.smoke_free_target_button, pi);
            Bundle b1 = new Bundle();
            Intent remoteIntent1 = new Intent(this, SmokeFreeActivity.class);
            b1.putInt("com.drarevan.mysmoklog.tabIndex",3);
            remoteIntent1.putExtras(b1);
            pi = PendingIntent.getActivity(this, 1, remoteIntent1, 0);
            remoteView.setOnClickPendingIntent(R.id.smoke_free_menu_button, pi);
            
            appWidgetManager.updateAppWidget(appWidgetId, remoteView);
	    	break;
	    }
	    case 0: {
	    	RemoteViews remoteView = new RemoteViews(getApplicationContext()
		        .getPackageName(), R.layout.widget_welcome);
	        
	        // The start screen receives the widget id, so it can tell which widget it was opened
	        // from.
	        Intent remoteIntent = new Intent(this, StartActivity.class);
	        Bundle bun = new Bundle();
            bun.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            remoteIntent.putExtras(bun);
            // The widget id as request code gives each widget its own PendingIntent and extras.
            PendingIntent pi = PendingIntent.getActivity(this, appWidgetId, remoteIntent, 0);
	        remoteView.setOnClickPendingIntent(R.id.start_button, pi);

	        appWidgetManager.updateAppWidget(appWidgetId, remoteView);
	    	break;
	    }
	    default:
	    	break;
	    }
	    super.onStart(intent, startId);
	}
	
	/**
	 * Splits milliseconds into days, hours, minutes and seconds by subtracting each whole unit in
	 * turn; e.g. 90061000 ms gives "001   :   01   :   01   :   01". Days use three digits, so
	 * counts above 999 widen the field.
	 */
	private String getTimeElapsed(long diff) {
		int days = (int) Math.floor(diff/(24L*60L*60L*1000L));
		String t = String.format("%03d   :   ", days);
		diff = diff - days*24L*60L*60L*1000L;
		int hours = (int) Math.floor(diff/(60L*60L*1000L));
		t += String.format("%02d   :   ", hours);
		diff = diff - hours*60L*60L*1000L;
		int mins = (int) Math.floor(diff/(60L*1000L));
		t += String.format("%02d   :   ", mins);
		diff = diff - mins*1000L*60L;
		int secs = (int) Math.floor(diff/(1000L));
		t += String.format("%02d", secs);
		return t;
	}
	
	/**
	 * Chooses among three format strings by age: under 24 hours, under 48 hours, or older with the
	 * whole days added; e.g. 3.5 days ago passes 3. Each shows the clock time of ldate.
	 */
	private String getLastSmokingTime(long ldate) {
		String status;
		Date today = new Date();
		long diff = today.getTime() - ldate;
		if (diff < 24L*60L*60L*1000L) {
			 status = String.format(getString(R.string.formatter_last_smoking),
 					mTimeFormatter.format(ldate));
		} else if (diff < 48L*60L*60L*1000L) {
			status = String.format(getString(R.string.formatter_last_smoking_2),
					mTimeFormatter.format(ldate));
		} else {
			status = String.format(getString(R.string.formatter_last_smoking_3),
					mTimeFormatter.format(ldate), diff/(1000L*60L*60L*24L));
		}
		return status;
	}
}
