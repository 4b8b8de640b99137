/*
 * Lists each day of one month that has smoking log entries, along with the month's total count and
 * cost. The launching intent supplies a "year:month" tag. onCreate queries the month total, then
 * issues one count query per day from 31 down to 1, adding a row for each day with entries.
 * Tapping a row opens DailySmokingList with that day's "year:month:day" tag. The database adapter
 * stays open from onCreate until onDestroy.
 */
package com.drarevan.mysmoklog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class LogDayList extends Activity 
{
	/**
	 * Each instance opens its own adapter and closes it in onDestroy.
	 */
	private MyDBAdapter mDbAdapter;	
	private ArrayList<ListViewRow> mListItems;
	private ListRowAdapter mListAdapter;	
	/**
	 * Used inside the anonymous click listener, where "this" would refer to the listener rather
	 * than the activity.
	 */
	private Context self = this;
	private ListView mListView;
	private NumberFormat mNumFormat;
	/**
	 * The pattern comes from the month_formatter string resource and formats the title from a
	 * calendar set to day 1 of the month.
	 */
	private SimpleDateFormat mMonthFormatter;
	private String mFormat;
	private String mCostFormat;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_period_day_log);
		
		AdView adView = (AdView)findViewById(R.id.ad);
		adView.requestFreshAd();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(self);
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());		
		mNumFormat = NumberFormat.getNumberInstance();		
		String currency = DecimalFormatSymbols.getInstance(Locale.getDefault()).getCurrencySymbol();
		String lang = Locale.getDefault().getLanguage();
		// Korean and Japanese costs show no decimals and a trailing symbol; other languages show
		// up to two decimals after the locale's currency symbol.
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
		
		mFormat = getString(R.string.month_formatter);
		mMonthFormatter = new SimpleDateFormat(mFormat);
		
		Intent intent = getIntent();
		String tag = intent.getStringExtra("com.drarevan.mysmoklog.tag");
		// Only the first two colon-separated integers are read; a missing extra or part throws.
		String[] yearMonth = tag.split(":");
		int year = Integer.parseInt( yearMonth[0] );
		int month = Integer.parseInt( yearMonth[1] );
		
		Calendar c = new GregorianCalendar(year, month, 1);
		setTitle(mMonthFormatter.format(c.getTime()));
		
		mDbAdapter = new MyDBAdapter(this);
		mDbAdapter.open();
		
		Cursor cursor = mDbAdapter.getCursor("select count(*) from smokinglogtable where year="+year+
				" and month="+month
				);		
		
		// count(*) returns one row, so an empty cursor or failed move is reported as a database
		// failure.
		if ( cursor.getCount() == 0 ) {
			throw new SQLException("emtpy list");
		}
		
		if ( !cursor.moveToFirst() ) {
			throw new SQLException("emtpy list");
		}
		
		// The activity takes over the cursor's lifecycle instead of closing it here, as it does
		// for each per-day cursor below.
		startManagingCursor(cursor);
		
		// Get monthly number of cigarettes
		int totalCigs = cursor.getInt(0);
		
		// The stored price is per pack of 20; convert it to cost per cigarette
		float totalCost = totalCigs * (prefs.getFloat("cigPrice", 0) / 20f);
		
		// Print monthly number of cigarettes
		TextView cigslabel = (TextView)findViewById(R.id.day_cigarettes);
		// More than 20 cigarettes is shown as packs and a remainder, e.g. 47 gives 2 and 7.
		if ( totalCigs > 20 ) {
			cigslabel.setText( String.format(getString(R.string.formatter_cigs_2), (totalCigs/20), (totalCigs % 20)));
		} else {
			cigslabel.setText(String.format(getString(R.string.formatter_cigs), totalCigs));
		}
		
		// Print monthly cost
		TextView costlabel = (TextView)findViewById(R.id.day_cost);
		costlabel.setText(String.format(mCostFormat, mNumFormat.format(totalCost)));
		
		mListItems = new ArrayList<ListViewRow>();
		
		mListView = (ListView)findViewById(R.id.period_day_list);
		// The layout passed here is only given to ArrayAdapter; getView inflates
		// list_row_two_line.
		mListAdapter = new ListRowAdapter(this, R.layout.list_row, mListItems);
		
		// Counting down from 31 puts later days first; days whose count is 0 get no row.
		for ( int i = 31; i >= 1; i-- ) {
			cursor = mDbAdapter.getCursor("select count(*) from smokinglogtable where year="+year+
					" and month="+month+
					" and day="+i
					);
			
			if ( cursor.getCount() == 0 ) {
				throw new SQLException("nil cursor");
			}
			
			if ( !cursor.moveToFirst() ) {
				throw new SQLException("nil cursor");
			}
			
			startManagingCursor(cursor);
			
			// The count is read again for the subtitle, so each row shows its day's own total.
			if ( cursor.getInt(0) != 0 ) {
				Calendar c1 = new GregorianCalendar(year, month, i);				
				// Per-pack price over 20 times the day's count, e.g. a price of 5 and 7 cigarettes
				// gives 1.75.
				float cost = (prefs.getFloat("cigPrice", 0)*cursor.getInt(0))/20f;
				
				ListViewRow row = new ListViewRow();
				row.setIcon(R.drawable.disclosure);
				row.setTitle( df.format(c1.getTime()) );
				row.setSubtitle(String.format("%s, %s", 
						String.format(getString(R.string.formatter_cigs), cursor.getInt(0)), 
						String.format(mCostFormat, mNumFormat.format(cost))
					)
				);
				// This tag is what DailySmokingList splits into year, month and day.
				row.setTag( year+":"+month+":"+i );
				
				mListItems.add(row);
			}
		}
		mListView.setAdapter(mListAdapter);
		
		mListView.setOnItemClickListener(new  ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {				
				// position indexes the same list the adapter shows, so the row matches the tapped
				// item.
				ListViewRow o = mListItems.get(position);
				Intent intent = new Intent(self, DailySmokingList.class);
				intent.putExtra("com.drarevan.mysmoklog.tag", o.getTag());
				startActivity(intent);				
			}
		});
		
	}
	
	@Override
	public void onDestroy() {
		mDbAdapter.close();
		super.onDestroy();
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
			// A recycled view is reused; a fresh one is inflated only when none is given.
			if ( v == null ) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);				
				v = vi.inflate(R.layout.list_row_two_line, null);
			}			
			ListViewRow o = items.get(position);
			boolean showHeader = o.getShowHeader(); 
			if ( o != null ) {
				TextView hv = (TextView)v.findViewById(R.id.header);
				if ( hv != null ) {
					if ( showHeader ) {						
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
