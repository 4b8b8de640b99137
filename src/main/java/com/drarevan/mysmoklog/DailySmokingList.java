/*
 * Shows one day's smoking log. The launching intent supplies a "year:month:day" tag, the same form
 * LogDayList builds for its rows. onCreate counts that day's rows in smokinglogtable, prints the
 * count and its cost, and prepares the SQL filter and the list adapter. onResume rebuilds the
 * shared row list with that filter and attaches the adapter. The database adapter is opened in
 * onCreate and closed in onDestroy, and every query runs between the two.
 */
package com.drarevan.mysmoklog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.admob.android.ads.AdView;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DailySmokingList extends Activity {
	private MyDBAdapter mDbAdapter;
	/**
	 * Same list instance the adapter wraps, so clearing or adding here changes what the ListView
	 * shows.
	 */
	private ArrayList<ListViewRow> mListItems;
	private ListRowAdapter mListAdapter;	
	private ListView mLogList;
	private SimpleDateFormat mTimeFormatter = new SimpleDateFormat("hh : mm a");
	/**
	 * Built once in onCreate and reused by every onResume, which the Activity lifecycle always
	 * runs after onCreate.
	 */
	private String mWhereCond;
	private NumberFormat mNumFormat;
	/**
	 * A String.format pattern whose single %s receives the number already formatted by mNumFormat.
	 */
	private String mCostFormat;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_daily_log);
		
		AdView adView = (AdView)findViewById(R.id.ad);
		adView.requestFreshAd();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);		
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());		
		mNumFormat = NumberFormat.getNumberInstance();
		String currency = DecimalFormatSymbols.getInstance(Locale.getDefault()).getCurrencySymbol();
		String lang = Locale.getDefault().getLanguage();
		// Korean and Japanese costs drop decimals and put the symbol after the number; other
		// languages keep up to two decimals with the locale's symbol in front, e.g. 1.75 shows as
		// "$1.75" in a US locale.
		if ( lang.compareTo("ko") == 0 ) {
			mNumFormat.setMaximumFractionDigits(0);
			mCostFormat = "%s원";
		} else if ( lang.compareTo("ja") == 0 ) {
			mNumFormat.setMaximumFractionDigits(0);
			mCostFormat = "%s円";
		} else {
			mNumFormat.setMaximumFractionDigits(2);
			mCostFormat = currency + "%s";
		}
		
		mDbAdapter = new MyDBAdapter(this);
		mDbAdapter.open();
		
		Intent intent = getIntent();
		String tag = intent.getStringExtra("com.drarevan.mysmoklog.tag");
		// The tag must hold three colon-separated integers; a missing extra or a missing part
		// throws here or in parseInt.
		String[] yearMonth = tag.split(":");
		int year = Integer.parseInt( yearMonth[0] );
		int month = Integer.parseInt( yearMonth[1] );
		int day = Integer.parseInt( yearMonth[2] );		
		
		mWhereCond = "year="+year+" and month="+month+" and day="+day;
		setTitle( df.format( new GregorianCalendar(year, month, day).getTime()) );		
		
		Cursor cursor = mDbAdapter.getCursor("select count(*) from smokinglogtable where year="+year+
				" and month="+month+
				" and day="+day
				);
		
		// A count(*) query yields exactly one row, so an empty cursor or a failed move is treated
		// as a database failure.
		if ( cursor.getCount() == 0 ) {
			throw new SQLException("nil cursor");
		}
		
		if ( !cursor.moveToFirst() ) {
			throw new SQLException("nil cursor");
		}
		
		int todayCigs = 0;		// # of smoking today
		if ( cursor.getInt(0) != 0 ) {
			todayCigs = cursor.getInt(0);			
		}		
		cursor.close();
		
		// The stored price is per pack of 20; convert it to cost per cigarette
		float todayCost = todayCigs * (prefs.getFloat("cigPrice", 0)/20f);
		
		// Print number of cigarettes smoked today
		TextView cigs = (TextView)findViewById(R.id.cigarettes_today);
		// Above 20 the count is shown as packs plus loose cigarettes, e.g. 45 gives 2 and 5;
		// exactly 20 still uses the plain format.
		if ( todayCigs > 20 ) {
			cigs.setText( String.format(getString(R.string.formatter_cigs_2), (todayCigs/20), (todayCigs % 20)) );
		} else {
			cigs.setText( String.format(getString(R.string.formatter_cigs), todayCigs) );
		} 		
		
		// Print cost 
		TextView cost = (TextView)findViewById(R.id.cost_today);
		cost.setText(String.format(mCostFormat, mNumFormat.format(todayCost)));
		
		mListItems = new ArrayList<ListViewRow>();
		
		mLogList = (ListView)findViewById(R.id.logList);		
		// Inflates list_row_one_line in getView, so the layout id passed here is only handed to
		// ArrayAdapter. The list is attached in onResume, not here.
		mListAdapter = new ListRowAdapter(this, R.layout.list_row, mListItems);
		
	}
	
	@Override
	public void onDestroy() {
		mDbAdapter.close();
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		// Clearing first keeps rows from piling up when the activity resumes more than once.
		mListItems.clear();
		
		Cursor cursor = mDbAdapter.getCursor("select * from smokinglogtable"+
				" where "+mWhereCond 
				);
		if ( cursor.moveToFirst() ) {
			do {				
				ListViewRow row = new ListViewRow();
				// Column 4 is read as an epoch time in milliseconds and column 5 as a duration in
				// milliseconds for getIntervalString.
				row.setTitle( mTimeFormatter.format( cursor.getLong(4)) );
				row.setSubtitle( getIntervalString(cursor.getLong(5)) );
				row.setIcon(R.drawable.cig);
				// Inserting at index 0 reverses the query order, so the last row returned is
				// listed first.
				mListItems.add(0, row);
			} while ( cursor.moveToNext() );			
		}
		cursor.close();
		
		mLogList.setAdapter(mListAdapter);
		
		super.onResume();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Splits a millisecond duration into days, hours and minutes, dropping seconds and omitting
	 * zero parts. For example, 90,061,000 ms gives 1 day (86,400,000), then 1 hour (3,600,000),
	 * then 1 minute from the remaining 61,000.
	 */
	private String getIntervalString(long diff) {
		StringBuilder builder = new StringBuilder();
		
		// diff is a long, so the division already truncates and floor does not change the value.
		int days =  (int)Math.floor( (diff)/(1000*60*60*24) );
		if ( days != 0 ) {
			builder.append( String.format(getString(R.string.days), days) );
		}		
		diff -= (days*1000L*60*60*24);		
		
		int hours = (int)Math.floor( (diff)/(1000*60*60) );
		if ( hours != 0 ) {
			builder.append( String.format(getString(R.string.hours), hours) );
		}
		diff -= (hours*1000L*60*60);
		
		int mins = (int)Math.floor( (diff)/(1000*60) );
		if ( mins != 0 ) {
			builder.append( String.format(getString(R.string.mins), mins) );
		}
		
		// Durations under one minute would print nothing, so they are shown as one minute.
		if ( builder.length() == 0 ) {
			mins = 1;
			builder.append( String.format(getString(R.string.mins), mins) );
		}
		
		return builder.toString();
	}
	
	
	private class ListRowAdapter extends ArrayAdapter<ListViewRow> {
		private ArrayList<ListViewRow> items;

		public ListRowAdapter(Context context, int textViewResourceId, ArrayList<ListViewRow> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;			
			// A recycled row view is reused; a new one is inflated only when the list supplies
			// none.
			if ( v == null ) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);				
				v = vi.inflate(R.layout.list_row_one_line, null);
			}			
			ListViewRow o = items.get(position);
			boolean showHeader = o.getShowHeader(); 
			if ( o != null ) {
				TextView hv = (TextView)v.findViewById(R.id.header);
				if ( hv != null ) {
					// Both branches set visibility so a recycled view never keeps the previous
					// row's header state.
					if ( showHeader ) {
						hv.setVisibility(View.VISIBLE);
						hv.setText(o.getHeader());
					} else {
						hv.setVisibility(View.GONE);
					}
				}
				ImageView iv = (ImageView)v.findViewById(R.id.icon);
				TextView tt = (TextView)v.findViewById(R.id.title);
				TextView bt = (TextView)v.findViewById(R.id.subtitle);
				if ( iv != null ) {
					iv.setImageResource(o.getIcon());
				}	
				if ( tt != null ) {
					tt.setText(o.getTitle());
				}	
				if ( bt != null ) {
					bt.setText(o.getSubtitle());
				}				
			}
			return v;
		}
	}	
}
