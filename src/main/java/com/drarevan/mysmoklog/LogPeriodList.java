/*
 * Builds the smoking log screen: a database adapter opened in onCreate feeds onResume, which on
 * every resume recomputes the overall count and cost, then rebuilds the list from scratch. The
 * list has a fixed today row, a fixed schedule row, and one row per month that has entries, newest
 * first. Cost text uses a locale-chosen pattern and number format prepared in onCreate. A click
 * opens a different activity depending on the row position, passing the row's tag as an extra.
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

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class LogPeriodList extends Activity {
	private String mFormat;
	private SimpleDateFormat mDateFormatter;
	private Context self = this;
	private String mCostFormat;
	private NumberFormat mNumFormat;
	private static MyDBAdapter mDbAdapter;
	public static int mStartYear;
	public static int mStopYear;
	private ListView mListView;
	private ListRowAdapter mListAdapter;
	private ArrayList<ListViewRow> mListItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smoking_log);
		AdView adView = (AdView) findViewById(R.id.ad);
		adView.requestFreshAd();

		// Cost display format depends on the locale's currency
		mNumFormat = NumberFormat.getNumberInstance();
		
		 String currency = DecimalFormatSymbols.getInstance(Locale.getDefault()).getCurrencySymbol();
		 String lang = Locale.getDefault().getLanguage();
		 
		 // Korean and Japanese show whole amounts with the unit after the number, for example 1500
		 // becomes "1,500원". Every other language gets two fraction digits with the locale
		 // currency symbol in front.
		 if(lang.compareTo("ko") == 0){
			mNumFormat.setMaximumFractionDigits(0);
			mCostFormat = "%s원";
		 }
		 else if(lang.compareTo("ja") == 0){
			mNumFormat.setMaximumFractionDigits(0);
			mCostFormat = "%s円";
		 }
		 else{
			mNumFormat.setMaximumFractionDigits(2);
			mCostFormat = currency + "%s";
		 }
		

		// The month pattern comes from resources so the monthly row titles follow the app's
		// translation.
		mFormat = getString(R.string.month_formatter);
		mDateFormatter = new SimpleDateFormat(mFormat);

		// The adapter stays open for the activity's whole life so each onResume can query it, and
		// onDestroy closes it.
		mDbAdapter = new MyDBAdapter(this);
		mDbAdapter.open();
	}

	@Override
	public void onDestroy() {
		mDbAdapter.close();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		String where;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(self);
		Cursor cursor = mDbAdapter.getCursor("select count(*) from smokinglogtable");
		int total = 0;
		float totalCost = 0f;
		if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
			// Empty cursor signals SQL error
			throw new SQLException("nil cursor");
		}
		// Every cursor opened in this method is closed once its value is read, because the
		// method runs again on each resume.
		total = cursor.getInt(0);
		cursor.close();
		float cigPrice = prefs.getFloat("cigPrice", 0.0f);
		// Price is divided by 20 to get a per-item cost. For example, a total of 45 at a price of
		// 4.0 gives 45 × 0.2 = 9.0.
		totalCost = total * (cigPrice / 20);
		// Display total amount smoked
		TextView cigslabel = (TextView) findViewById(R.id.period_cigarettes);
		// Above 20, the total is split into quotient and remainder by 20, so 45 is passed as 2 and
		// 5. A total of exactly 20 still uses the single-count format.
		if (total > 20) {
			cigslabel.setText(String.format(
					getString(R.string.formatter_cigs_2),
					total / 20, total % 20));
		} else {
			cigslabel.setText(String.format(getString(R.string.formatter_cigs),
					total));
		}
		// Display total cost
		TextView costlabel = (TextView) findViewById(R.id.period_cost);
		costlabel.setText(String.format(mCostFormat,
				mNumFormat.format(totalCost)));

		// Get the max year from database to determine where to start
		cursor = mDbAdapter.getCursor("select max(year) from smokinglogtable");
		if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
			// Empty cursor signals SQL error
			throw new SQLException("nil cursor");
		}
		// Years run from this maximum down to the minimum below, so the newest months come first
		// in the list.
		mStartYear = cursor.getInt(0);
		cursor.close();
		// Get the min year from database to determine where to stop
		cursor = mDbAdapter.getCursor("select min(year) from smokinglogtable");
		if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
			// Empty cursor signals SQL error
			throw new SQLException("nil cursor");
		}
		mStopYear = cursor.getInt(0);
		cursor.close();
		// Start processing list data
		mListItems = new ArrayList<ListViewRow>();
		mListView = (ListView) findViewById(R.id.period_list);
		mListAdapter = new ListRowAdapter(this, R.layout.list_row, mListItems);
		// Only the first monthly row shows the section header
		boolean firstRow = true;
		// Add today row always
		Calendar c = Calendar.getInstance();
		// The today row reads its count from preferences, not from the table.
		float todayCost = prefs.getInt("todayCigs", 0) * cigPrice / 20;
		ListViewRow tmpRow = new ListViewRow();
		tmpRow.setShowHeader(getString(R.string.today));
		tmpRow.setHeaderImage(R.drawable.today_header);
		tmpRow.setIcon(R.drawable.disclosure);
		tmpRow.setTitle(getString(R.string.smoking));
		tmpRow.setSubtitle(String.format("%s, %s", String.format(getString(R.string.formatter_cigs),
				prefs.getInt("todayCigs", 0)), String.format(mCostFormat,
						mNumFormat.format(todayCost))));
		tmpRow.setTag(new StringBuilder()
			.append(c.get(Calendar.YEAR))
			.append(":")
			.append(c.get(Calendar.MONTH))
			.append(":")
			.append(c.get(Calendar.DAY_OF_MONTH)).toString());
		mListItems.add(tmpRow);
		
		tmpRow = new ListViewRow();
		tmpRow.setIcon(R.drawable.disclosure);
		tmpRow.setTitle(getString(R.string.smoking_schedule));
		// A positive delta shows how many remain before the target, zero shows the done text, and
		// a negative delta is negated for the over text. For example, a target of 10 with 12 today
		// gives delta -2, shown as 2 over.
		int delta = prefs.getInt("targetCigs", 0) - prefs.getInt("todayCigs", 0);
		if(delta > 0){
			tmpRow.setSubtitle(String.format(getString(R.string.formatter_cigs_left), delta));
		}
		else if(delta == 0){
			tmpRow.setSubtitle(getString(R.string.formatter_cigs_done));
		}
		else{
			tmpRow.setSubtitle(String.format(getString(R.string.formatter_cigs_over), -delta));
		}
		
		mListItems.add(tmpRow);

		// Each year costs one count query and each non-empty year up to twelve more, one per month
		// from 11 down to 0. Empty years and months add no row.
		for (int i = mStartYear; i >= mStopYear; i--) {
			// Check if there are months in row
			where = "select count(*) from smokinglogtable where year=";
			cursor = mDbAdapter.getCursor(where + i);
			if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
				// Empty cursor signals SQL error
				throw new SQLException("nil cursor");
			}
			int yearCigs = cursor.getInt(0);
			cursor.close();
			if (yearCigs == 0) {
				continue;
			}
			for (int j = 11; j >= 0; j--) {
				// Check if sum of month has any value
				where = "select count(*) from smokinglogtable where year=";
				where += i;
				where += " and month=";
				where += j;
				cursor = mDbAdapter.getCursor(where);
				if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
					// Empty cursor signals SQL error
					throw new SQLException("nil cursor");
				}
				int monthCigs = cursor.getInt(0);
				cursor.close();
				if (monthCigs == 0) {
					continue;
				}
				// Update list
				Calendar c1 = new GregorianCalendar(i, j, 1);
				float monthCost = monthCigs * cigPrice / 20;
				tmpRow = new ListViewRow();
				// Only the newest month carries the monthly header, so the section label appears
				// once above all month rows.
				if (firstRow) {
					firstRow = false;
					tmpRow.setShowHeader(getString(R.string.monthly_smoking_log));
				}

				tmpRow.setIcon(R.drawable.disclosure);
				tmpRow.setTitle(mDateFormatter.format(c1.getTime()));
				if (monthCigs > 20) {
					tmpRow.setSubtitle(String.format("%s, %s",
							String.format(
									getString(R.string.formatter_cigs_2),
									monthCigs / 20, monthCigs % 20), String
									.format(mCostFormat,
											mNumFormat.format(monthCost))));
				} else {
					tmpRow.setSubtitle(String.format("%s, %s", String.format(
							getString(R.string.formatter_cigs), monthCigs),
							String.format(mCostFormat,
									mNumFormat.format(monthCost))));
				}
				// Month rows get a year:month tag with no day, which the month view receives on
				// click.
				tmpRow.setTag(new StringBuilder().append(i).append(":")
						.append(j).toString());
				mListItems.add(tmpRow);
			}

		}
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ListViewRow o = mListItems.get(position);
				Intent intent;
				// Positions 0 and 1 are always the today and schedule rows, because they are added
				// before the loop. Every later position is a month row.
				switch(position){
				case 0:
					// go to daily
					intent = new Intent(self, DailySmokingList.class);
					intent.putExtra("com.drarevan.mysmoklog.tag",
							o.getTag());
					startActivity(intent);
					break;
				case 1:
					// go to schedule
					intent = new Intent(self, ScheduleActivity.class);
					startActivity(intent);
					break;
				default:
					// go to monthly
					intent = new Intent(self, LogDayList.class);
					intent.putExtra("com.drarevan.mysmoklog.tag",
							o.getTag());
					startActivity(intent);
				}
			}
		});
		
		super.onResume();
	}

	private class ListRowAdapter extends ArrayAdapter<ListViewRow> {
		private ArrayList<ListViewRow> items;

		public ListRowAdapter(Context context, int textViewResourceId,
				ArrayList<ListViewRow> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views keep their previous state, which is why the header branch below
			// either sets or hides the header and clears its background when no image is set.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_row_two_line, null);
			}
			ListViewRow o = items.get(position);
			boolean showHeader = o.getShowHeader();
			if (o != null) {
				TextView hv = (TextView) v.findViewById(R.id.header);
				if (hv != null) {
					if (showHeader) {
						hv.setVisibility(View.VISIBLE);
						hv.setText(o.getHeader());
						if(o.getHeaderImage() != 0){
							hv.setBackgroundResource(o.getHeaderImage());
						} else {
							hv.setBackgroundResource(0);
						}
					} else {
						hv.setVisibility(View.GONE);
					}
				}
				ImageView iv = (ImageView) v.findViewById(R.id.icon);
				TextView tt = (TextView) v.findViewById(R.id.title);
				TextView bt = (TextView) v.findViewById(R.id.subtitle);
				if (iv != null) {
					iv.setImageResource(o.getIcon());
				}
				if (tt != null) {
					tt.setText(o.getTitle());
				}
				if (bt != null) {
					bt.setText(o.getSubtitle());
				}
			}
			return v;
		}
	}
}
