/*
 * Builds a read-only status screen: each time the activity resumes it clears a list of rows,
 * refills it from the default shared preferences and from queries on the log and reason tables,
 * and shows it in a ListView through an inner ArrayAdapter. Which rows appear depends on the
 * stored "mode" value. Modes 1 and 2 first compute averages over the log table into two fields,
 * and mode 3 reports the quit date, the smoke-free time and the money saved. Money goes through a
 * static number format and a currency pattern chosen in onCreate from the default locale, and time
 * spans go through getTimeDifference. The database adapter is opened in onCreate and closed in
 * onDestroy.
 */
package com.drarevan.mysmoklog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class StatusActivity extends Activity {

    private Context self = this;
    /**
     * Set by updateAverageStat and read by loadStatus. mAvgInterval is changed only when there are
     * at least two logs, so otherwise it keeps the value from an earlier resume.
     */
    private int mAvgCigs = 0;
    private long mAvgInterval = 0;
    
    private ListView mListView;
    private MyDBAdapter mDbAdapter;
    /**
     * Static, so every instance shares the formatter and the pattern; each onCreate replaces them,
     * and loadStatus relies on onCreate having set them first.
     */
    private static NumberFormat mNumFormat;
    private static String mCostFormat;

    /**
     * The adapter is built on this same list object, so clearing and refilling it here changes
     * what the ListView shows.
     */
    private ArrayList<ListViewRow> mListItems;
    private ListRowAdapter mListAdapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        
        AdView ad = (AdView)findViewById(R.id.ad);
        ad.requestFreshAd();
        
        // Stays open for the life of the activity; onDestroy closes it.
        mDbAdapter = new MyDBAdapter(this);
        mDbAdapter.open();
        
        mListItems = new ArrayList<ListViewRow>();
        mListView = (ListView)findViewById(R.id.status_list);
        mListAdapter = new ListRowAdapter(this, R.layout.list_row, mListItems);

        // Fraction digits are set below by language: 0 for ko and ja, 2 otherwise, so 12.3456
        // shows as 12 or as 12.35.
        mNumFormat = NumberFormat.getNumberInstance();

        // A default locale with no country gives the generic currency sign; the ko and ja
        // branches never use the symbol.
        String currency = DecimalFormatSymbols.getInstance(Locale.getDefault()).getCurrencySymbol();
        String lang = Locale.getDefault().getLanguage(); 
        
        // For ko and ja the number comes first and a fixed suffix follows; elsewhere the locale's
        // currency symbol comes first. In loadStatus the %s is filled with the number after
        // mNumFormat has formatted it.
        if(lang.compareTo("ko") == 0) {
            mNumFormat.setMaximumFractionDigits(0);
            mCostFormat = "%s" + "\uc6d0";
        } else if(lang.compareTo("ja") == 0) {
            mNumFormat.setMaximumFractionDigits(0);
            mCostFormat = "%s" + "\u5186";
        } else {
            mNumFormat.setMaximumFractionDigits(2);
            mCostFormat = currency + "%s";
        }
    }

    @Override
    public void onResume() {
        // Cleared first because loadStatus only appends; without this, every return to the screen
        // would add a second copy of each row.
        mListItems.clear();
        loadStatus();
        super.onResume();
    }
    
    @Override
    public void onDestroy() {
        mDbAdapter.close();
        super.onDestroy();
    }
    
    /**
     * Sets mAvgCigs to the log count divided by the stored smokingDays, using integer division and
     * a default of 1 when the key is missing. It sets mAvgInterval to the summed interval column
     * divided by the same count. Example: 45 logs over 4 days give 11, and an interval sum of
     * 9,000,000 over 45 logs gives 200,000, which getTimeDifference shows as 3 minutes.
     */
    private void updateAverageStat() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(self);
        // get the number of days that I have been smoking so far
        int days = settings.getInt("smokingDays", 1);
        int numlogs = 0;

        Cursor cursor = mDbAdapter.getCursor("select count(*) from smokinglogtable");
        if(cursor.moveToFirst()) {
            numlogs = cursor.getInt(0);
            // number of cigarettes smoked per day on average
            mAvgCigs = numlogs / days;
        }
        cursor.close();
        
        cursor = mDbAdapter.getCursor("select sum(interval) from smokinglogtable");
        if(cursor.moveToFirst()) {
            if(numlogs > 1) {
                mAvgInterval = cursor.getLong(0) / (numlogs);
            }
        }
        cursor.close();
        
    }
    
    /**
     * Appends rows in a fixed order: the smoking period and total cost, then the rows for the
     * current mode, then the top reason when the reason table has rows. Last, it sets the adapter
     * again. The date and time formatters are used only in the mode 3 branch.
     */
    private void loadStatus() {
        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(self);
        Calendar c = Calendar.getInstance();
        // Read here for the period row; the switch below reads the same key again.
        int mode = settings.getInt("mode", 0); 
        ListViewRow row = new ListViewRow();
        
        // setShowHeader is called only on the first row of each section (status and mode).
        row.setShowHeader(getString(R.string.smoking_status));
        row.setTitle(getString(R.string.smoking_period));
        
        if(mode == 3) {
            // in quit mode, show the period from start until quitting
            row.setSubtitle(getTimeDifference(settings.getLong("quitDate", 0) - 
                                              settings.getLong("startDate", 0), false));
        } else {
            // otherwise, show the whole smoking period
            row.setSubtitle(getTimeDifference(c.getTimeInMillis() - 
                                              settings.getLong("startDate", 0), false));
        }
        
        mListItems.add(row);

        // total smoking cost since I start smoking
        long period = c.getTimeInMillis() - settings.getLong("startDate", 0);
        // The cost is cigPrice times numCigs times the elapsed days, divided by 20, computed in
        // float. The int product 1000*60*60*24 is 86,400,000, which fits in an int before 20f
        // turns it into a float. Example: a price of 4, numCigs of 10 and 10 days (864,000,000 ms)
        // give 4 × 10 × 0.5 = 20. A missing price or count gives 0.
        float cost = settings.getFloat("cigPrice", 0) * settings.getInt("numCigs", 0) * 
                     period / (1000 * 60 * 60 * 24 * 20f);
        
        row = new ListViewRow();
        row.setTitle(getString(R.string.total_smoking_cost));
        row.setSubtitle(String.format(mCostFormat, mNumFormat.format(cost)));
        mListItems.add(row);

        // Any other value, including the default 0 when the key is missing, adds no rows here.
        switch(settings.getInt("mode", 0)) {
        case 1 :
            {
                // Must run before the rows below read mAvgCigs and mAvgInterval.
                updateAverageStat();
                
                row = new ListViewRow();
                row.setShowHeader(getString(R.string.mode_status));
                row.setTitle(getString(R.string.average_smoking_day));
                row.setSubtitle(String.format(getString(R.string.formatter_cigs), mAvgCigs));
                mListItems.add(row);
                
                row = new ListViewRow();
                row.setTitle(getString(R.string.average_smoking_interval));
                row.setSubtitle(getTimeDifference(mAvgInterval, true));
                mListItems.add(row);
            }
            break;
            
        case 2 :
            {
                updateAverageStat();
                
                row = new ListViewRow();
                row.setShowHeader(getString(R.string.mode_status));
                row.setTitle(getString(R.string.average_smoking_day));
                // Above 20, the count is split into its quotient and remainder by 20 for the
                // two-number format, so 45 gives 2 and 5. Exactly 20 still uses the one-number
                // format.
                if(mAvgCigs > 20) {
                    row.setSubtitle(String.format(getString(R.string.formatter_cigs_2), mAvgCigs/20, mAvgCigs%20));
                } else {
                    row.setSubtitle(String.format(getString(R.string.formatter_cigs), mAvgCigs));
                }
                
                mListItems.add(row);
                
                row = new ListViewRow();
                row.setTitle(getString(R.string.average_smoking_interval));
                row.setSubtitle(getTimeDifference(mAvgInterval, true));
                mListItems.add(row);
                
                // With no stored dDate the default 0 lies in the past, so the clamp below gives 0
                // and getTimeDifference returns an empty string.
                row = new ListViewRow();
                row.setTitle(getString(R.string.time_left_till_dday));
                // Once the target date has passed no time is left, so the span stops at zero.
                row.setSubtitle(getTimeDifference(Math.max(0, settings.getLong("dDate", 0) - 
                                                  c.getTimeInMillis()), true));
                mListItems.add(row);
            }
            break;
            
        case 3 :
            {
                row = new ListViewRow();
                // quit date
                long sdate = settings.getLong("quitDate", 0);
                row.setShowHeader(getString(R.string.mode_status));
                row.setTitle(getString(R.string.quit_smoking_date));
                // Date and time are formatted separately, in the LONG and SHORT styles set at the
                // top of the method, and joined by a space.
                row.setSubtitle(df.format(sdate) + " " + tf.format(sdate));
                mListItems.add(row);
                
                row = new ListViewRow();
                row.setTitle(getString(R.string.smoke_free_period));
                row.setSubtitle(getTimeDifference(c.getTimeInMillis() - 
                                                  settings.getLong("quitDate", 0), true));
                mListItems.add(row);
                
                // Same formula as the total cost, but counted from quitDate instead of startDate.
                period = c.getTimeInMillis() - settings.getLong("quitDate", 0);
                float saving = settings.getFloat("cigPrice", 0) * settings.getInt("numCigs", 0) * 
                             period / (1000 * 60 * 60 * 24 * 20f);
                
                row = new ListViewRow();
                row.setTitle(getString(R.string.money_saving));
                row.setSubtitle(String.format(mCostFormat, mNumFormat.format(saving)));
                mListItems.add(row);
                
                // Turns the saved money back into a count: saving * 20 / price equals numCigs *
                // days. The default of 1 applies only when the price key is missing; a stored
                // price of 0 makes the division infinite or NaN before the int cast.
                int ncigs = (int) (saving * 20 / settings.getFloat("cigPrice", 1));
                row = new ListViewRow();
                row.setTitle(getString(R.string.cigarettes_not_smoked));
                
                // Same split as in mode 2: numCigs 10 over 3 days gives 30, shown as 1 and 10.
                if(ncigs > 20) {
                    row.setSubtitle(String.format(getString(R.string.formatter_cigs_2), ncigs/20, ncigs%20));
                } else {
                    row.setSubtitle(String.format(getString(R.string.formatter_cigs), ncigs));
                }
                mListItems.add(row);
            }
            break;
            
        case 0 :
        default :
            break;
        }
  

        // Only the first row is used: column 1 of the reason with the largest total. An empty
        // table adds no row.
        Cursor cursor = mDbAdapter.getCursor("select * from smokingreasontable order by total desc");
        if(cursor.moveToFirst()) {
            String reason = cursor.getString(1);
            row = new ListViewRow();
            row.setTitle(getString(R.string.top_smoking_reason));
            row.setSubtitle(reason);
            mListItems.add(row);
        }
        cursor.close();

        // Setting the adapter again makes the ListView rebuild from the refilled list.
        mListView.setAdapter(mListAdapter);
    }
    
    /**
     * Formats a millisecond span as years and days, and adds hours and minutes only when
     * withHoursAndMins is true. Zero-valued parts are left out, so a span of 0 gives an empty
     * string. Years are counted as 365 days: 400 days becomes 1 year 35 days.
     */
    private String getTimeDifference(long diff, boolean withHoursAndMins) {
        StringBuilder sb = new StringBuilder();
        // days
        int days = (int) Math.floor(diff / (24 * 60 * 60 * 1000));
        int hours, mins;
        
        // Any span under a day gives 0 days, and then no year or day part is written. Each part
        // that is written ends with a space, so a non-empty result has a trailing space. A
        // negative span gives negative parts, because long division truncates toward zero.
        if(days != 0) {
            int years = days/365;
            
            if(years != 0) {
                // years
                sb.append(String.format(getString(R.string.years), years)).append(" ");
                // remaining days 
                sb.append(String.format(getString(R.string.days), days % 365)).append(" ");
            } else {
                sb.append(String.format(getString(R.string.days), days)).append(" ");
            }
        }

        // Example: 90,061,000 ms is 1 day, leaving 3,661,000 ms. That is 1 hour, leaving 61,000
        // ms, which is 1 minute; the remaining second is dropped.
        if(withHoursAndMins) {
            // get the rest of time in hours
            diff -= days * 24L * 60 * 60 * 1000;
            hours = (int) Math.floor(diff / (60 * 60 * 1000));
            if(hours != 0) {
                sb.append(String.format(getString(R.string.hours), hours)).append(" ");
            }

            // get the rest of time in mins
            diff -= hours * 60L * 60 * 1000;
            mins = (int) Math.floor(diff / (60 * 1000));
            if(mins != 0) {
                sb.append(String.format(getString(R.string.mins), mins)).append(" ");
            }
        }
            
        return sb.toString();
    }
    
    /**
     * Renders each ListViewRow into the two-line row layout and reuses convertView when the
     * ListView passes one back. A reused view keeps its earlier state, which is why the header's
     * visibility is set on both branches.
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
            
            if(v == null) {
                LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.list_row_two_line, null);
            }
            
            ListViewRow o = items.get(position);
            boolean showHeader = o.getShowHeader();

            if(o != null) {
                TextView hv = (TextView)v.findViewById(R.id.header);
                
                // Each view lookup is null-checked, so a layout without that id is skipped instead
                // of failing.
                if(hv != null) {
                    if(showHeader) {
                        hv.setVisibility(View.VISIBLE);
                        hv.setText(o.getHeader()); 
                    } else {
                        hv.setVisibility(View.GONE);
                    }
                }

                // Only a non-zero resource id is applied and made visible.
                if(o.getFrontIcon() != 0) {
                    ImageView fiv = (ImageView)v.findViewById(R.id.front_icon);
                    fiv.setImageResource(o.getFrontIcon());
                    fiv.setVisibility(View.VISIBLE);
                }
                
                ImageView iv = (ImageView)v.findViewById(R.id.icon);
                TextView tt = (TextView)v.findViewById(R.id.title);
                TextView bt = (TextView)v.findViewById(R.id.subtitle);
                
                if(iv != null) {
                    iv.setImageResource(o.getIcon());
                }
                
                if(tt != null) {
                    tt.setText(o.getTitle());
                }
                
                if(bt != null) {
                    bt.setText(o.getSubtitle());
                }
            }
            
            return v;
        }
    }
}
