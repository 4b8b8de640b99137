/*
 * Home-screen widget provider for a smoking log that keeps its state in the default
 * SharedPreferences and in a database reached through MyDBAdapter, and draws the widget in one of
 * four layouts chosen by the "mode" preference. Broadcasts arrive in onReceive, which opens the
 * shared static adapter, runs the branch for the custom action (reset the day count, log one
 * cigarette, advance a milestone or wish item, build the smoke-free plan, or just redraw), closes
 * the adapter and then lets the base class dispatch standard widget events such as onUpdate. Every
 * redraw goes through the three-argument updateWidget, which re-arms a one-second repeating alarm
 * per widget that sends MONITOR_UPDATE to MonitorTimerService, and cancels it again in the
 * not-set-up mode. Removing widgets sets mode back to 0, cancels the alarms and stops that
 * service, and onDeleted also empties the log, target, wish item and reason tables.
 */
package com.drarevan.mysmoklog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Mode, count, last smoking time and the adapter are static, so all receiver instances in the
 * process share them. The formatters and the locale flag are set up again with each receiver
 * instance.
 */
public class MySmokLog extends AppWidgetProvider {

	/**
	 * Each broadcast handler creates this on first use, opens it before its database work and
	 * closes it afterwards.
	 */
	private static MyDBAdapter mDbAdapter;
	/**
	 * Holds the count for the day. It is reloaded from the "todayCigs" preference before each use,
	 * so the preference holds the lasting value and this field does not.
	 */
	private static int mTodayCigs;
	/**
	 * Copied from the "mode" preference by updateWidget: 0 not set up, 1 smoking monitor, 2 d-day
	 * monitor, 3 smoke free.
	 */
	private static int mMode;

	/**
	 * Read from "lastDate" just before that preference is overwritten, so the new log row can
	 * store the gap between the two cigarettes.
	 */
	private static long mLastSmokingTime;
	/**
	 * Date and time patterns for the "Last smoking" line built by getLastSmokingTime.
	 */
	private SimpleDateFormat mDateFormatter = new SimpleDateFormat("MMM d, yyyy");
	private SimpleDateFormat mTimeFormatter = new SimpleDateFormat("hh:mm a");

	/**
	 * Computed when the receiver instance is created. For a Korean or Japanese default locale, the
	 * cost is shown with no decimals and without the currency argument.
	 */
	private String lang = Locale.getDefault().getLanguage();
    private boolean kr_jp = lang.compareTo("ko")==0 || lang.compareTo("ja")==0;
    /**
     * Shared formatter. updateWidget sets its maximum fraction digits again before each use, to 0
     * or 2 depending on kr_jp.
     */
    private NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
	
	/**
	 * Custom broadcast actions. onReceive compares the incoming action with these strings to pick
	 * a branch.
	 */
	public static String FORCE_WIDGET_UPDATE = "com.drarevan.mysmoklog.FORCE_WIDGET_UPDATE";
	public static String FORCE_WIDGET_UPDATE_INC = "com.drarevan.mysmoklog.FORCE_WIDGET_UPDATE_INC";
	public static String RESET_NUM_CIGS = "com.drarevan.mysmoklog.ResetNumCigs";
	public static String BEGIN_SMOKE_FREE = "com.drarevan.mysmoklog.BeginSmokeFree";
	public static String UPDATE_TARGET = "com.drarevan.mysmoklog.UpdateTarget";
	public static String UPDATE_WISH_ITEM = "com.drarevan.mysmoklog.UpdateWishItem";
	public static String QUIT_MODE = "com.drarevan.mysmoklog.QuitMode";
	public static String ACTION_WIDGET_CONFIGURE = "com.drarevan.mysmoklog.Congirure";
	public static String CHECK_LICENSE = "com.drarevan.mysmoklog.CheckLicense";

	/**
	 * Resets the app to mode 0, puts reasonCounter back to 30, cancels the alarm of each removed
	 * widget, stops MonitorTimerService and wipes five tables, so the next widget starts from an
	 * empty log. It is also reached through the explicit deletion branch in onReceive.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt("mode", 0);     // back to the welcome (not set up) mode
    	editor.putInt("reasonCounter", 30);
    	editor.commit();
		
		// A rate of -1 makes setAlarm cancel instead of schedule. The PendingIntent it builds
		// equals the one used to schedule, so the cancel matches it.
		for(int appWidgetId : appWidgetIds)
			setAlarm(context, appWidgetId, -1);
		
		// Stops the service that the alarms feed; onDisabled does the same.
		context.stopService(new Intent(context, MonitorTimerService.class));
		
		// clear all tables of the database
		if(mDbAdapter==null)
			mDbAdapter = new MyDBAdapter(context);
		// Opened only for the deletes and closed right after, the same way onReceive brackets its
		// own work.
		mDbAdapter.open();
		mDbAdapter.runCommand("delete from smokinglogtable");
		mDbAdapter.runCommand("delete from targettable");
		mDbAdapter.runCommand("delete from wishitemtable");
		mDbAdapter.runCommand("delete from smokingreasontable");
		mDbAdapter.runCommand("delete from quitsmokingreasontable");
		mDbAdapter.close();
		
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Runs when the last widget of this provider is gone. The ids are looked up again from the
	 * manager, so the loop covers whatever ids it still reports, possibly none.
	 */
	@Override
	public void onDisabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt("mode", 0);
    	editor.commit();
    	
    	ComponentName thisWidget = new ComponentName(context, MySmokLog.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for(int appWidgetId : appWidgetIds)
			setAlarm(context, appWidgetId, -1);
		
		context.stopService(new Intent(context, MonitorTimerService.class));
		
		super.onDisabled(context);
	}

	/**
	 * Runs when the first widget is added. It starts a repeating alarm for each id the manager
	 * reports, firing now and then every 1000 ms.
	 */
	@Override
	public void onEnabled(Context context) {
		ComponentName thisWidget = new ComponentName(context, MySmokLog.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for(int appWidgetId : appWidgetIds)
			setAlarm(context, appWidgetId, 1000);
		
        super.onEnabled(context);
	}

	/**
	 * Draws all the given widgets from the current preferences, then lets the base class finish.
	 */
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		updateWidget(context, appWidgetManager, appWidgetIds);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		// Deletion is handled here and is not passed on to super. onDeleted runs only when the
		// intent carries a valid widget id.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			int appWidgetId = intent.getExtras().getInt(
				AppWidgetManager.EXTRA_APPWIDGET_ID, 
				AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] {
					appWidgetId
				});
			}
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	SharedPreferences.Editor editor = prefs.edit();

			if(mDbAdapter==null)
	    		mDbAdapter = new MyDBAdapter(context);
	    	mDbAdapter.open();

	    	// Starts a new day by zeroing the count and the cost. In d-day mode it also recomputes
	    	// the days left before the single commit.
	    	if(intent.getAction().equals(RESET_NUM_CIGS))
	    	{
	    		mTodayCigs = 0;
	    		editor.putFloat("todayCost", 0.0f);
	    		editor.putInt("todayCigs", 0);
	    		editor.putBoolean("isUpdating", false);
	    		
	    		// day counting
        		if(prefs.getInt("mode", 0)==2)
        		{
			    	long ddate = prefs.getLong("dDate", 0);
			    	Date d = new Date();
			    	// Long division drops the fraction before floor sees it. For example, a dDate
			    	// 2.5 days ahead gives 2 whole days, plus 1, so 3 is stored.
			    	int ddayleft = (int)Math.floor((ddate - d.getTime()) / 86400000L)+1;
			    	editor.putInt("ddayLeft", ddayleft);
        		}
	    		
        		editor.commit();
        		updateWidget(context);
	    	}
	    	else if(intent.getAction().equals(FORCE_WIDGET_UPDATE_INC))
		    {
	    		long now = System.currentTimeMillis();
		    	// Must be read before lastDate is overwritten below. If no lastDate was ever
		    	// stored, the default 0 makes the interval equal to now itself.
		    	mLastSmokingTime = prefs.getLong("lastDate", 0);
		    	// The count is read from "todayCigs", so it continues after the process restarts.
		    	mTodayCigs = prefs.getInt("todayCigs", 0) + 1;
	    		// cigPrice is treated as the price of 20 cigarettes. With a price of 5.00 and 4
	    		// cigarettes today, cost is 5.00 * 4 / 20 = 1.00.
	    		float cost = (prefs.getFloat("cigPrice", 0)*mTodayCigs) / 20f;
	    		
		    	editor.putFloat("todayCost", cost);	
	    		editor.putInt("todayCigs", mTodayCigs);
	    		editor.putLong("lastDate", now);
	    		// Committed before the insert and the redraw, because updateWidget reads the
	    		// preferences and must see the new count and last time.
	    		editor.commit();
	    		
	        	// SmokingLog splits now into year, month, day and time, and carries the gap since
	        	// the previous cigarette into the "interval" column.
	        	SmokingLog log = new SmokingLog(now, now-mLastSmokingTime);
	        	ContentValues newLog = new ContentValues();
	        	newLog.put("year", log.getYear());
	        	newLog.put("month", log.getMonth());
	        	newLog.put("day", log.getDay());        	
	        	newLog.put("time", log.getTime());
	        	newLog.put("interval", log.getInterval());
	        	mDbAdapter.insertRow("smokinglogtable", newLog);
	        	
	        	updateWidget(context);
		    }
		    else if(intent.getAction().equals(UPDATE_TARGET))
		    {
		    	// updateTarget commits the new target itself. isUpdating is cleared afterwards, in
		    	// a second commit.
		    	updateTarget(mDbAdapter, prefs, editor);
		    	editor.putBoolean("isUpdating", false);
	    		editor.commit();
		    	updateWidget(context);
		    }
		    else if(intent.getAction().equals(UPDATE_WISH_ITEM))
		    {
		    	updateWishItem(mDbAdapter, prefs, editor);
		    	editor.putBoolean("isUpdating", false);
	    		editor.commit();
		    	updateWidget(context);
		    }
		    else if(intent.getAction().equals(BEGIN_SMOKE_FREE))
		    {
		    	// initSmokeFree rebuilds the tables, whose ids start again at 1. The stored ids are
		    	// cleared first, so updateTarget and updateWishItem mark no fresh row as done and only
		    	// pick the earliest milestone and the cheapest wish item.
		    	initSmokeFree(context, mDbAdapter);
		    	// Committed at once because updateTarget and updateWishItem read the ids from
		    	// prefs, not from this editor.
		    	editor.putInt("targetId", 0).putInt("wishId", 0).commit();
		    	updateTarget(mDbAdapter, prefs, editor);
		    	updateWishItem(mDbAdapter, prefs, editor);
		    	updateWidget(context);
		    }
		    else if(intent.getAction().equals(FORCE_WIDGET_UPDATE))
		    {
		    	// Redraws without changing any state.
		    	updateWidget(context);
		    }
	    	
	    	// Closed after every custom branch. super then dispatches standard widget broadcasts,
	    	// such as APPWIDGET_UPDATE to onUpdate, and ignores the custom actions.
	    	mDbAdapter.close();
	        super.onReceive(context, intent);
		}
	}
	
	/*
	 * Update target in db and preferences.
	 * Update the status of current target to 1(achieved) in the db.
	 * Select next target and save it in preferences.
	 */
	private void updateTarget(MyDBAdapter adapter, SharedPreferences prefs, SharedPreferences.Editor editor)
	{
		// If targetId was never stored, the default 1 marks the row with _id 1. The next target is
		// the earliest row still at status 0, read by column position: 0 id, 1 date, 3 title, 4
		// note.
		adapter.runCommand("update targettable set status=1 where _id="+prefs.getInt("targetId",1));
    	Cursor cursor = adapter.getCursor("select * from targettable where status=0 order by date");
    	// When no open row remains, targetId keeps the finished id and only targetDate is reset.
    	if(cursor.moveToFirst())
    	{
    		editor.putInt("targetId", cursor.getInt(0));
        	editor.putLong("targetDate", cursor.getLong(1));
        	editor.putString("targetTitle", cursor.getString(3));
        	editor.putString("targetNote", cursor.getString(4));
        	editor.commit();
    	} 
    	else
    	{
    		editor.putLong("targetDate", 0);     // no more target left; reset targetDate
    		editor.commit();
    	}
    	cursor.close();
	}
	
	/*
	 * Update wish item in db and preferences.
	 * Update the status of current wishItem to 1(purchased) and reset the purchased total.
	 * Select next wish item and save it in preferences.
	 */
	private void updateWishItem(MyDBAdapter adapter, SharedPreferences prefs, SharedPreferences.Editor editor)
	{
    	// Works like updateTarget, but orders by price so the cheapest open item comes next.
    	// purchasedTotal is reset to 0 even when no item remains. Columns read: 0 id, 1 item name,
    	// 2 price.
    	adapter.runCommand("update wishitemtable set status=1 where _id="+prefs.getInt("wishId",1));
    	editor.putFloat("purchasedTotal", 0.0f);
    	Cursor cursor = adapter.getCursor("select * from wishitemtable where status=0 order by price");
    	if(cursor.moveToFirst())
    	{
    		editor.putInt("wishId", cursor.getInt(0));
        	editor.putString("wishItem", cursor.getString(1));
        	editor.putFloat("wishItemPrice", cursor.getFloat(2));
        	editor.commit();
    	}
    	else
    	{
    		editor.putFloat("wishItemPrice", 0);     // no more wish item left; reset wishItemPrice
    		editor.commit();
    	}
    	cursor.close();
	}
	
	/**
	 * The thresholds measure elapsed time, not calendar days. Last at 21:00 and now 08:00 the next
	 * day is 11 hours, so only the time is shown. 30 hours ago adds "Yesterday", and 48 hours or
	 * more adds the full date. An unset lastDate of 0 falls into the third branch.
	 */
	private String getLastSmokingTime(long ldate)
	{
		String status;
        long diff = (new Date().getTime()) - ldate;
        if(diff < 1000*60*60*24)
        {
        	status = "Last smoking " + mTimeFormatter.format(ldate); 
        }
        else if(diff < 1000*60*60*48)
        {
        	status = "Last smoking " + mTimeFormatter.format(ldate) + ", Yesterday"; 
        }
        else
        {
        	status = "Last smoking " + mTimeFormatter.format(ldate) + ", " + mDateFormatter.format(ldate);
        }
        return status;
	}
	
	/**
	 * Update widget in the homescreen according to the displaying mode.
	 */
	private void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		// Reads the currency, count and mode once, then builds one RemoteViews per widget for the
		// layout of the current mode. A mode outside 0 to 3 re-arms the alarms but draws nothing.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	
    	String currency = prefs.getString("currency", "$");
    	mTodayCigs = prefs.getInt("todayCigs", 0);
    	mMode = prefs.getInt("mode", 0);
    	
    	// Each call first re-arms the one-second alarm of every widget. Mode 0 cancels it again
    	// just below, so only a set-up widget keeps ticking.
    	for(int appWidgetId : appWidgetIds)
			setAlarm(context, appWidgetId, 1000);
    	
    	switch(mMode)
	    {
	    	case 0:   // smoking widget is not set yet
	    		for(int appWidgetId : appWidgetIds)
	    		{
	    			setAlarm(context, appWidgetId, -1);
	    	    	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_welcome);
	    	        
	    	        // The setup screen receives the widget id in its extras.
	    	        Intent intent = new Intent(context, StartActivity.class);
	    	        Bundle bun = new Bundle();
	    	        bun.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    	        intent.putExtras(bun);
	    	        
	    	        // The widget id as request code gives each widget its own PendingIntent, so
	    	        // setup receives the id of the widget whose start button was tapped.
	    	        PendingIntent pi = PendingIntent.getActivity(context, appWidgetId, intent, 0);
	    	        views.setOnClickPendingIntent(R.id.start_button, pi);
	    	        appWidgetManager.updateAppWidget(appWidgetId, views);
	    		}
	    	    break;
    	    case 1:   // normal smoking monitor
	    		// lastDate is the same for every widget, so it is read once outside the loop.
	    		long ldate = prefs.getLong("lastDate", 0);
	    		for(int appWidgetId : appWidgetIds)
	    		{
	    	    	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_monitor);
	    	    	int numcigs = prefs.getInt("todayCigs", 0);
	    	    	// Uses the same per-20 pricing as the FORCE_WIDGET_UPDATE_INC branch.
	    	    	float cost = (prefs.getFloat("cigPrice", 0)*numcigs) / 20f;
	    	    	// status
	    	    	views.setTextViewText(R.id.monitor_last_time, getLastSmokingTime(ldate));
	    	    	// Korean and Japanese get a whole-number cost and no currency argument. Other
	    	    	// locales get up to two decimals plus the currency from prefs, which defaults
	    	    	// to "$".
	    	    	if(kr_jp)
	    	    	{
	    	    		nf.setMaximumFractionDigits(0);
	    	    		views.setTextViewText(R.id.monitor_status, String.format(context.getString(R.string.formatter_status_2), numcigs, nf.format(cost)));
	    	    	}
	    	    	else
	    	    	{
	    	    		nf.setMaximumFractionDigits(2);
	    	    		views.setTextViewText(R.id.monitor_status, String.format(context.getString(R.string.formatter_status_2), numcigs, currency, nf.format(cost)));
	    	    	}
	    	    	// smoke button
	    	        Intent intent = new Intent(context, SmokingReasonActivity.class);
	    	        // Request code 0 with no flags is enough here, since the smoke and menu
	    	        // intents name different activities and so stay distinct PendingIntents.
	    	        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
	    	        views.setOnClickPendingIntent(R.id.monitor_smoke_button, pi);
	    	        // menu button
	    	        Intent logintent = new Intent(context, MonitorActivity.class);
	    	        PendingIntent smokingLogPendingIntent = PendingIntent.getActivity(context, 0, logintent, 0);
	    	        views.setOnClickPendingIntent(R.id.monitor_menu_button, smokingLogPendingIntent);
	    	        appWidgetManager.updateAppWidget(appWidgetId, views);
	    		}
    	    	break;
    	    case 2:   // d-day monitor
	    		// Shows the ddayLeft value stored by the RESET_NUM_CIGS branch; it is not
	    		// recomputed here.
	    		ldate = prefs.getLong("lastDate", 0);
	    		for(int appWidgetId : appWidgetIds)
	    		{
	    			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_dday);
	    	    	// ddayLeft
	    	    	int ddayleft = prefs.getInt("ddayLeft", 0);
	    	    	int numcigs = prefs.getInt("todayCigs", 0);
	    	    	float cost = (prefs.getFloat("cigPrice", 0)*numcigs) / 20f;
	    	    	// status
	    	    	views.setTextViewText(R.id.dday_last_time, getLastSmokingTime(ldate));
	    	    	if(kr_jp)
	    	    	{
	    	    		nf.setMaximumFractionDigits(0);
	    	    		views.setTextViewText(R.id.dday_status, String.format(context.getString(R.string.formatter_dday_status_2), ddayleft, numcigs, nf.format(cost)));
	    	    	}
	    	    	else
	    	    	{
	    	    		nf.setMaximumFractionDigits(2);
	    	    		views.setTextViewText(R.id.dday_status, String.format(context.getString(R.string.formatter_dday_status_2), ddayleft, numcigs, currency, nf.format(cost)));
	    	    	}
	    	    	// last time
	    	    	views.setTextViewText(R.id.dday_last_time, getLastSmokingTime(ldate));
	    	    	// smoke button
	    	    	Intent intent = new Intent(context, SmokingReasonActivity.class);
	    	        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
	    	        views.setOnClickPendingIntent(R.id.dday_smoke_button, pi);
	    	        // menu button
	    	        Intent logintent = new Intent(context, MonitorActivity.class);
	    	        PendingIntent smokingLogPendingIntent = PendingIntent.getActivity(context, 0, logintent, 0);
	    	        views.setOnClickPendingIntent(R.id.dday_menu_button, smokingLogPendingIntent);
	    	        appWidgetManager.updateAppWidget(appWidgetId, views);
	    		}
    	    	break;
    	    case 3:   // smoke free monitor
    	    	for(int appWidgetId : appWidgetIds)
	    		{
    	    		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_smoke_free);
    	    		// view quit date
    	    		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
    	    		long qdate = prefs.getLong("quitDate", 0);
    	    		views.setTextViewText(R.id.smoke_free_date, String.format(context.getString(R.string.formatter_smoke_free_date), df.format(qdate)));
    	    		// click on targets view
    	    		Intent intent = new Intent(context, SmokeFreeActivity.class);
    	    		Bundle b = new Bundle();
    	    		// The targets button passes tabIndex 0 and the menu button below passes 3,
    	    		// both to SmokeFreeActivity.
    	    		b.putInt("com.drarevan.mysmoklog.tabIndex", 0);
    	    		intent.putExtras(b);
	    	        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
	    	        views.setOnClickPendingIntent(R.id.smoke_free_target_button, pi);
	    	        // menu button
	    	        Intent intent2 = new Intent(context, SmokeFreeActivity.class);
    	    		Bundle b1 = new Bundle();
    	    		b1.putInt("com.drarevan.mysmoklog.tabIndex", 3);
    	    		intent2.putExtras(b1);
	    	        // Request code 1 keeps this PendingIntent apart from the targets button's; the
	    	        // two intents differ only in extras, which would otherwise share one.
	    	        pi = PendingIntent.getActivity(context, 1, intent2, 0);
	    	        views.setOnClickPendingIntent(R.id.smoke_free_menu_button, pi);
	    	        
	    	        appWidgetManager.updateAppWidget(appWidgetId, views);
	    		}
	    	    break;
	    }
	}
	
	/**
	 * Replaces the target and wish item tables with a default plan: 12 milestones from 20 minutes
	 * to 15 years after quitDate, then 6 wish items, all with status 0. updateTarget picks
	 * milestones by date, so their insertion order does not decide which comes next.
	 */
	public void initSmokeFree(Context context, MyDBAdapter adapter) {
		adapter.runCommand("delete from targettable");
		adapter.runCommand("delete from wishitemtable");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Calendar c = Calendar.getInstance();
		// If quitDate was never stored, the default 0 dates every milestone from the epoch.
		Date quitDate = new Date(prefs.getLong("quitDate", 0));
		
		ContentValues target;
		// initial targets
		target = new ContentValues();
		// Calendar.add changes c in place, so it is reset to quitDate before each offset. Without
		// the reset, the offsets would add up across milestones.
		c.setTime(quitDate);
		c.add(Calendar.MINUTE, 20);
		target.put("date", c.getTimeInMillis());
		target.put("title", context.getString(R.string.milestone_20min_title));
		target.put("note", context.getString(R.string.milestone_20min));
		target.put("status", 0);
		adapter.insertRow("targettable", target);
		
		target = new ContentValues();
		c.setTime(quitDate);
		c.add(Calendar.HOUR, 8);
		target.put("date", c.getTimeInMillis());
		target.put("title", context.getString(R.string.milestone_8hour_title));
		target.put("note", context.getString(R.string.milestone_8hour));
		target.put("status", 0);
		adapter.insertRow("targettable", target);
		
		target = new ContentValues();
		c.setTime(quitDate);
		c.add(Calendar.DAY_OF_MONTH, 1);
		target.put("date", c.getTimeInMillis());
		target.put("title", context.getString(R.string.milestone_1day_title));
		target.put("note", context.getString(R.string.milestone_1day));
		target.put("status", 0);
		adapter.insertRow("targettable", target);
		
		target = new ContentValues();
		c.setTime(quitDate);
		c.add(Calendar.DAY_OF_MONTH, 2);
		target.put("date", c.getTimeInMillis());
		target.put("title", context.getString(R.string.milestone_2day_title));
		target.put("note", context.getString(R.string.milestone_2day));
		target.put("status", 0);
		adapter.insertRow("targettable", target);
		
		target = new ContentValues();
		c.setTime(quitDate);
		c.add(Calendar.DAY_OF_MONTH, 7);
		target.put("date", c.getTimeInMillis());
		target.put("title", context.getString(R.string.milestone_1week_title));
		target.put("note", context.getString(R.string.milestone_1week));
		target.put("status", 0);
		adapter.insertRow("targettable", target);
		
		target = new ContentValues();
		c.setTime(quitDate);
		c.add(Calendar.DAY_OF_MONTH, 21);
		target.put("date", c.getTimeInMillis());
		target.put("title", context.getString(R.string.milestone_3week_title));
		target.put("note", context.getString(R.string.milestone_3week));
		target.put("status", 0);
		adapter.insertRow("targettable", target);
		
		target = new ContentValues();
		c.setTime(quitDate);
		// Month and year offsets follow calendar rules. For example, a quit date of January 31
		// plus 3 months lands on April 30.
		c.add(Calendar.MONTH, 3);
		target.put("date", c.getTimeInMillis());
		target.put("title", context.getString(R.string.milestone_3month_title));
		target.put("note", context.getString(R.string.milestone_3month));
		target.put("status", 0);
		adapter.insertRow("targettable", target);
		
		target = new ContentValues();
		c.setTime(quitDate);
		c.add(Calendar.MONTH, 9);
		target.put("date", c.getTimeInMillis());
		target.put("title", context.getString(R.string.milestone_9month_title));
		target.put("note", context.getString(R.string.milestone_9month));
		target.put("status", 0);
		adapter.insertRow("targettable", target);
		
		target = new ContentValues();
		c.setTime(quitDate);
		c.add(Calendar.YEAR, 1);
		target.put("date", c.getTimeInMillis());
		target.put("title", context.getString(R.string.milestone_1year_title));
		target.put("note", context.getString(R.string.milestone_1year));
		target.put("status", 0);
		adapter.insertRow("targettable", target);
		
		target = new ContentValues();
		c.setTime(quitDate);
		c.add(Calendar.YEAR, 5);
		target.put("date", c.getTimeInMillis());
		target.put("title", context.getString(R.string.milestone_5year_title));
		target.put("note", context.getString(R.string.milestone_5year));
		target.put("status", 0);
		adapter.insertRow("targettable", target);
		
		target = new ContentValues();
		c.setTime(quitDate);
		c.add(Calendar.YEAR, 10);
		target.put("date", c.getTimeInMillis());
		target.put("title", context.getString(R.string.milestone_10year_title));
		target.put("note", context.getString(R.string.milestone_10year));
		target.put("status", 0);
		adapter.insertRow("targettable", target);
		
		target = new ContentValues();
		c.setTime(quitDate);
		c.add(Calendar.YEAR, 15);
		target.put("date", c.getTimeInMillis());
		target.put("title", context.getString(R.string.milestone_15year_title));
		target.put("note", context.getString(R.string.milestone_15year));
		target.put("status", 0);
		adapter.insertRow("targettable", target);
		
		// initial wish items
		String lang = Locale.getDefault().getLanguage();
		ContentValues wishitem;
		wishitem = new ContentValues();
		wishitem.put("item", context.getString(R.string.wish_item_1));
        if(lang.compareTo("ko")==0)
        	wishitem.put("price", 2000);
        else if(lang.compareTo("ja")==0)
        	wishitem.put("price", 230);
        else
        	wishitem.put("price", 1.99);
        wishitem.put("status", 0);
		adapter.insertRow("wishitemtable", wishitem);
		wishitem = new ContentValues();
		wishitem.put("item", context.getString(R.string.wish_item_2));
        if(lang.compareTo("ko")==0)
        	wishitem.put("price", 5000);
        else if(lang.compareTo("ja")==0)
        	wishitem.put("price", 500);
        else
        	wishitem.put("price", 4.99);
        wishitem.put("status", 0);
		adapter.insertRow("wishitemtable", wishitem);
		wishitem = new ContentValues();
		wishitem.put("item", context.getString(R.string.wish_item_3));
        if(lang.compareTo("ko")==0)
        	wishitem.put("price", 20000);
        else if(lang.compareTo("ja")==0)
        	wishitem.put("price", 2000);
        else
        	wishitem.put("price", 19.99);
        wishitem.put("status", 0);
		adapter.insertRow("wishitemtable", wishitem);
		wishitem = new ContentValues();
		wishitem.put("item", context.getString(R.string.wish_item_4));
        if(lang.compareTo("ko")==0)
        	wishitem.put("price", 50000);
        else if(lang.compareTo("ja")==0)
        	wishitem.put("price", 4500);
        else
        	wishitem.put("price", 49.99);
        wishitem.put("status", 0);
		adapter.insertRow("wishitemtable", wishitem);
		wishitem = new ContentValues();
		wishitem.put("item", context.getString(R.string.wish_item_5));
        if(lang.compareTo("ko")==0)
        	wishitem.put("price", 180000);
        else if(lang.compareTo("ja")==0)
        	wishitem.put("price", 15000);
        else
        	wishitem.put("price", 199.99);
        wishitem.put("status", 0);
		adapter.insertRow("wishitemtable", wishitem);
		wishitem = new ContentValues();
		wishitem.put("item", context.getString(R.string.wish_item_6));
        if(lang.compareTo("ko")==0)
        	wishitem.put("price", 300000);
        else if(lang.compareTo("ja")==0)
        	wishitem.put("price", 30000);
        else
        	wishitem.put("price", 299.99);
        wishitem.put("status", 0);
		// The last of six items. updateWishItem takes the cheapest open one first, whatever the
		// insertion order.
		adapter.insertRow("wishitemtable", wishitem);
	}

	/**
	 * Redraws every widget of this provider. onReceive uses it because its broadcasts carry no id
	 * list.
	 */
	private void updateWidget(Context context) {
		ComponentName thisWidget = new ComponentName(context, MySmokLog.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		updateWidget(context, appWidgetManager, appWidgetIds);
	}
	
	/**
	 * Builds the PendingIntent that sends command to MonitorTimerService for one widget. The
	 * request code is always 0, so the data URI, which embeds the command and the widget id, keeps
	 * intents for different widgets or commands apart. FLAG_UPDATE_CURRENT replaces the extras of
	 * an existing match.
	 */
	public static PendingIntent makeControlPendingIntent(Context context,
            String command, int appWidgetId) 
    {
        Intent active = new Intent(context, MonitorTimerService.class);
        active.setAction(command);
        active.putExtra("appWidgetId", appWidgetId);
        Uri data = Uri.withAppendedPath(
                Uri.parse("mysmoklog://widget/id/#" + command + appWidgetId),
                String.valueOf(appWidgetId));
        active.setData(data);
                
        return(PendingIntent.getService(context, 0, active,
                                                PendingIntent.FLAG_UPDATE_CURRENT));
    }
	
	/**
	 * updateRate is a period in milliseconds. A value of 0 or more schedules a repeating
	 * ELAPSED_REALTIME alarm whose first run is now, and any negative value cancels it.
	 * ELAPSED_REALTIME does not wake the device, so ticks are held back while it sleeps.
	 */
	private static void setAlarm(Context context, int appWidgetId, int updateRate)
	{
        PendingIntent newPending = makeControlPendingIntent(context, MonitorTimerService.MONITOR_UPDATE, appWidgetId);
        
        AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(updateRate >= 0)
            alarms.setRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime(),
                    updateRate, newPending);
        else
            alarms.cancel(newPending);
    }
}
