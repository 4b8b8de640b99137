/*
 * Shows every wish-list row sorted by price. Each row carries the price, then either the time left
 * until the estimated saving covers it or a purchased or affordable label, plus a progress icon.
 * Each onResume recomputes the saving from shared preferences (quitDate, cigPrice, numCigs,
 * purchasedTotal) and rebuilds the list from the table, so changes made in WishItemEditor appear
 * when this screen returns. Tapping a row opens the editor with that row's id in the extras. The
 * add button opens the editor with no extras, which makes it insert.
 */
package com.drarevan.mysmoklog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.admob.android.ads.AdView;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class WishItemList extends Activity {
	
	/**
	 * Activity reference for the anonymous listeners, where this would mean the listener.
	 */
	private Context self = this;
	private ListView mListView;
	private ListRowAdapter mListAdapter;
	/**
	 * The same list object is handed to the adapter, so onResume refills it in place.
	 */
	private ArrayList<ListViewRow> mListItems;
	private MyDBAdapter mDbAdapter;
	
	private NumberFormat mNumFormat;
	private String mCostFormat;
	
	private TextView mNumberText;

	@Override
	public void onDestroy() {
		mDbAdapter.close();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wish_item);

		// requesting to display ad banner
		AdView ad = (AdView)findViewById(R.id.ad);
		ad.requestFreshAd();
		
		// For ko and ja the amount has no decimals and a fixed suffix; other locales get the
		// locale's currency symbol as a prefix. The second %s is the time-left or status text.
		mNumFormat = NumberFormat.getNumberInstance();
		String currency = DecimalFormatSymbols.getInstance(Locale.getDefault()).getCurrencySymbol();
		String lang = Locale.getDefault().getLanguage();
		if (lang.compareTo("ko") == 0) {
			mNumFormat.setMaximumFractionDigits(0);
			mCostFormat = "%s\uc6d0, %s";
		} else if (lang.compareTo("ja") == 0) {
			mNumFormat.setMaximumFractionDigits(0);
			mCostFormat = "%s\u5186, %s";
		} else {
			mCostFormat = currency + "%s, %s";
		}

		mDbAdapter = new MyDBAdapter(this);
		mDbAdapter.open();
		
		mListItems = new ArrayList<ListViewRow>();
		mListView = (ListView)findViewById(R.id.wish_list);
		mNumberText = (TextView)findViewById(R.id.item_number_text);
		mListAdapter = new ListRowAdapter(this, R.layout.list_row_two_line, mListItems); 
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    		Bundle b = new Bundle();
	    		b.putInt("com.drarevan.mysmoklog.id", mListItems.get(position).getId());
	    		Intent intent = new Intent(self, WishItemEditor.class);
	    		intent.putExtras(b);
	    		startActivity(intent);
			}
		});
		
		ImageButton addButton = (ImageButton)findViewById(R.id.new_item_button);
		addButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		Intent intent = new Intent(self, WishItemEditor.class);
        		startActivity(intent);
        	}
        });
	}
	
	@Override
	public void onResume() {
		// Cleared first so each resume rebuilds from scratch instead of appending duplicates.
		mListItems.clear();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Date today = new Date();
		long qdate = prefs.getLong("quitDate", 0);
		long diff = today.getTime() - qdate;
		
		Cursor cursor = mDbAdapter.getCursor("select * from wishitemtable order by price");
        if (cursor.moveToFirst()) {
			// money saved since the quit date, less what has already been spent on wish items
			float saving = ((prefs.getFloat("cigPrice", 0) * prefs.getInt("numCigs", 0)) * diff) / (86400000F * 20);
			saving -= prefs.getFloat("purchasedTotal", 0);
			// Per-day cost using the same formula as the saving; cigPrice 5 and numCigs 20 give 5.
			float dailyCost = (prefs.getFloat("cigPrice", 0) * prefs.getInt("numCigs", 0)) / 20;
			do {
				float costLeft = cursor.getFloat(2) - saving;
				// Milliseconds until the saving reaches the price at the daily rate. Example:
				// price 100, saving 40 and dailyCost 4 give 60/4 = 15 days.
				long timeLeft = (long)(86400000 * costLeft / dailyCost);
				ListViewRow lineItem = new ListViewRow();
				lineItem.setId(cursor.getInt(0));
				lineItem.setTitle(cursor.getString(1));
				// Zero or less means the saving already covers the price. A purchased row with
				// time still left keeps showing the countdown.
				if (timeLeft > 0) {
					lineItem.setSubtitle(String.format(mCostFormat, mNumFormat.format(cursor.getFloat(2)), getRemainingPeriod(timeLeft)));
				} else {
					if (cursor.getInt(3) == 2) {
						lineItem.setSubtitle(String.format(mCostFormat, mNumFormat.format(cursor.getFloat(2)), getString(R.string.wish_item_purchased)));
					} else {
						lineItem.setSubtitle(String.format(mCostFormat, mNumFormat.format(cursor.getFloat(2)), getString(R.string.you_can_buy)));
					}
				}
				if (cursor.getInt(3) == 2) {
					lineItem.setIcon(R.drawable.check);
				} else {
					// Tenths of the price covered: saving 45 on a price of 100 gives 4, the 40%
					// icon; 10 or more falls to default. Negative savings count as none.
					int progress = (int)(Math.max(0, saving) / cursor.getFloat(2) * 10.0);
					switch (progress) {
						case 0: { lineItem.setIcon(R.drawable.progress_0); break; }
						case 1: { lineItem.setIcon(R.drawable.progress_10); break; }
						case 2: { lineItem.setIcon(R.drawable.progress_20); break; }
						case 3: { lineItem.setIcon(R.drawable.progress_30); break; }
						case 4: { lineItem.setIcon(R.drawable.progress_40); break; }
						case 5: { lineItem.setIcon(R.drawable.progress_50); break; }
						case 6: { lineItem.setIcon(R.drawable.progress_60); break; }
						case 7: { lineItem.setIcon(R.drawable.progress_70); break; }
						case 8: { lineItem.setIcon(R.drawable.progress_80); break; }
						case 9: { lineItem.setIcon(R.drawable.progress_90); break; }
						default: { lineItem.setIcon(R.drawable.progress_100); break; }
					}
				}
				mListItems.add(lineItem);
			} while (cursor.moveToNext());
        }
        cursor.close();
        // Setting the adapter again makes the list view redraw from the refilled list.
        mListView.setAdapter(mListAdapter);  
        // The count includes purchased rows.
        mNumberText.setText(String.format(getString(R.string.formatter_wish_items), mListItems.size()));
        
		super.onResume();
	}
	
	/**
	 * Binds ListViewRow items to the two-line row layout, reusing recycled views where given.
	 */
	private class ListRowAdapter extends ArrayAdapter<ListViewRow> {

		private ArrayList<ListViewRow> items;

		public ListRowAdapter(Context context, int textViewResourceId, ArrayList<ListViewRow> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Inflates only when there is no recycled view to reuse.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_row_two_line, null);
			}
			ListViewRow o = items.get(position);
			boolean display_header = o.getShowHeader();
			if (o != null) {
				TextView hv = (TextView)v.findViewById(R.id.header);
				// Each view lookup is null-checked, so a layout without that view is skipped
				// rather than failing.
				if (hv != null) {
					if (display_header) hv.setText(o.getHeader());
					else hv.setVisibility(View.GONE);
				}
				ImageView iv = (ImageView)v.findViewById(R.id.icon);
				TextView tt = (TextView)v.findViewById(R.id.title);
				TextView bt = (TextView)v.findViewById(R.id.subtitle);
				if (iv != null) { iv.setImageResource(o.getIcon()); }
				if (tt != null) { tt.setText(o.getTitle()); }
				if (bt != null) { bt.setText(o.getSubtitle()); }
			}
			return v;
		}
	}
	
	/**
	 * Formats a millisecond span as text. A year or more gives years and leftover days, a day or
	 * more gives days, and hours are added when non-zero; minutes appear only under a day. Parts
	 * equal to zero are left out, and each part ends with a space. A span under one minute returns
	 * an empty string. Example: 90,000,000 ms gives 1 day, leaving 3,600,000 ms, which gives 1
	 * hour; minutes are skipped because days is non-zero.
	 */
	private String getRemainingPeriod(long diff) {
		StringBuilder sb = new StringBuilder();
		
		int days = (int)Math.floor(diff / 86400000);
		if (days != 0) {
			// Uses 365-day years, so 400 days becomes 1 year and 35 days.
			int year = days / 365;
			if (year != 0) {
				sb.append(String.format(getString(R.string.years), year) + " ");
				sb.append(String.format(getString(R.string.days), days % 365) + " ");
			} else {
				sb.append(String.format(getString(R.string.days), days) + " ");
			}
		}
		
		diff = diff - (days * 86400000L);
		int hours = (int)Math.floor(diff / 3600000);
		if (hours != 0) {
			sb.append(String.format(getString(R.string.hours), hours) + " ");
		}
		if (days == 0) {
			diff = diff - (hours * 3600000);
			int minutes = (int)Math.floor(diff / 60000);
			if (minutes != 0) {
				sb.append(String.format(getString(R.string.mins), minutes) + " ");
			}
		}
		
		return sb.toString();
	}
}
