/*
 * Shows how many cigarettes are left for today and a suggested time for each one. The counts come
 * from shared preferences: targetCigs minus todayCigs gives the number left. onResume spreads that
 * many times evenly from the last cigarette, or from now if none were smoked today, to 23:59:59 of
 * that day, then fills the list the row adapter wraps. The summary line at the top is set only in
 * onCreate, while the list is rebuilt on every resume.
 */
package com.drarevan.mysmoklog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ScheduleActivity extends Activity {

	private MyDBAdapter mDbAdapter;
	/**
	 * 12-hour clock with an AM/PM marker.
	 */
	private SimpleDateFormat mTimeFormatter = new SimpleDateFormat("hh:mm a");
	private ListRowAdapter mListAdapter;
	private ArrayList<ListViewRow> mListItems;
	private ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule);

		AdView adView = (AdView) findViewById(R.id.ad);
		adView.requestFreshAd();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		TextView view = (TextView) findViewById(R.id.schedule_today);
		// For example, target 10 and 4 smoked give 6 left; equal counts show the done message.
		int diff = prefs.getInt("targetCigs", 0)
				- prefs.getInt("todayCigs", 0);

		if (diff > 0) {
			view.setText(String.format(getString(R.string.formatter_cigs_left),
					diff));
		} else if (diff == 0) {
			view.setText(getString(R.string.formatter_cigs_done));
		} else {
			// A negative diff means over the target, shown as a positive count through -diff.
			view.setText(String.format(getString(R.string.formatter_cigs_over),
					-diff));
		}

		mDbAdapter = new MyDBAdapter(this);
		mDbAdapter.open();

		mListItems = new ArrayList<ListViewRow>();
		mListView = (ListView) findViewById(R.id.schedule_list);
		// Attached to the ListView in onResume, after the list is filled.
		mListAdapter = new ListRowAdapter(this, R.layout.list_row, mListItems);
	}

	@Override
	public void onDestroy() {
		mDbAdapter.close();

		super.onDestroy();
	}

	@Override
	public void onResume() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		mListItems.clear();

		Date date;
		long lastSmoking;
		int todayCigs = prefs.getInt("todayCigs", 0);
		int diff = prefs.getInt("targetCigs", 0) - todayCigs;
		// Time of the last cigarette in epoch milliseconds, 0 if never stored.
		lastSmoking = prefs.getLong("lastDate", 0);

		// Spread the remaining cigarettes evenly over the rest of the day
		long segment;
		// With none smoked today, the schedule starts from the current time.
		if (todayCigs==0) {
			date = new Date();
			// Milliseconds left until 23:59:59; at 20:30:00 this is (3*3600 + 29*60 + 59)*1000 =
			// 12,599,000.
			long remaining = ((23 - date.getHours()) * 60 * 60
					+ (59 - date.getMinutes()) * 60 + (59 - date.getSeconds())) * 1000;
			// When diff is zero or negative, no division happens, segment is 0 and the loop below
			// adds no rows.
			segment = diff > 0 ? remaining / diff : 0;
			lastSmoking = date.getTime();
			
		} else {
			// Otherwise the schedule runs from the last cigarette to the end of that cigarette's
			// day.
			date = new Date(lastSmoking);

			long remaining = ((23 - date.getHours()) * 60 * 60
					+ (59 - date.getMinutes()) * 60 + (59 - date.getSeconds())) * 1000;
			segment = diff > 0 ? remaining / diff : 0;
		}

		// Starting at 1 puts the first time one segment after the start; with 6 left and 6 hours
		// remaining, segment is one hour and the times fall at +1h through +6h.
		for (int i = 1; i <= diff; i++) {
			ListViewRow row = new ListViewRow();

			row.setTitle(mTimeFormatter
					.format(new Date(lastSmoking + segment * i)));
			row.setSubtitle(String.format(
					getString(R.string.formatter_th_cig), i + todayCigs));
			row.setIcon(R.drawable.cig);
			mListItems.add(row);
		}

		mListView.setAdapter(mListAdapter);

		super.onResume();
	}

	/**
	 * Draws each row with icon, time as title, and cigarette number as subtitle.
	 */
	private class ListRowAdapter extends ArrayAdapter<ListViewRow> {

		private ArrayList<ListViewRow> items;

		public ListRowAdapter(Context context, int textViewResourceId,
				ArrayList<ListViewRow> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_row_one_line, null);
			}
			ListViewRow o = items.get(position);
			boolean showHeader = o.getShowHeader();

			if (o != null) {
				TextView hv = (TextView) v.findViewById(R.id.header);
				if (hv != null) {
					if (showHeader) {
						hv.setText(o.getHeader());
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
