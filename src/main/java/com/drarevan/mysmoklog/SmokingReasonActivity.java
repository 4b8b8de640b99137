/*
 * Lets the user record why they are smoking: it lists each stored reason with its share of all
 * recorded counts, and tapping a reason adds one to that reason's count, broadcasts an increment
 * action to MySmokLog and closes the screen. onCreate opens the database adapter, reads the sum of
 * all counts once into mTotal, and wires up the list and the cancel button. onResume rebuilds the
 * rows from the table each time the screen is shown and picks one random entry from
 * quitsmokingreasontable to show as a fact. The database adapter is closed in onDestroy.
 */
package com.drarevan.mysmoklog;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.admob.android.ads.AdView;

import java.util.ArrayList;

public class SmokingReasonActivity extends Activity {

    private ListRowAdapter mListAdapter;
    private ArrayList<ListViewRow> mListItems;
    private ListView mListView;

    /**
     * Sum of the total column over all reasons, read only in onCreate; it stays 0 when no row
     * comes back, and onResume then shows zero percent for every row.
     */
    private int mTotal = 0;

    /**
     * The outer activity is kept as a Context so the anonymous listeners can build intents and
     * send broadcasts.
     */
    private Context self = this;

    private MyDBAdapter mDbAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smoking_reason);

        // adView is defined in the layout for this activity
        AdView adView = (AdView)this.findViewById(R.id.ad);
        adView.requestFreshAd();

        mDbAdapter = new MyDBAdapter(this);
        mDbAdapter.open();

        // The aggregate query yields one row whose first column is the grand total of all reason
        // counts, the divisor for each row's percentage.
        Cursor cursor = mDbAdapter.getCursor("select sum(total) from smokingreasontable");
        startManagingCursor(cursor);
        if (cursor.moveToFirst()) {
            mTotal = cursor.getInt(0);
        }

        mListItems = new ArrayList<ListViewRow>();

        mListView = (ListView) findViewById(R.id.smoking_reason_list);
        // The adapter holds the same mListItems list, so onResume refills that list rather than
        // building a new one.
        mListAdapter = new ListRowAdapter(this, R.layout.list_row, mListItems);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Rows sit in mListItems in the order onResume added them, so the tapped position
                // maps straight to that row's database _id.
                int rid = mListItems.get(position).getId();

                Cursor cursor = mDbAdapter.getCursor("select * from smokingreasontable where _id=" + rid);
                startManagingCursor(cursor);
                if (cursor.moveToFirst()) {
                    ContentValues value = new ContentValues();
                    // Column 2 of the row holds the count, so a stored 4 is written back as 5.
                    value.put("total", cursor.getInt(2) + 1);

                    mDbAdapter.updateRow("smokingreasontable", rid, value);
                }

                // The broadcast is sent even when no row matched the id, and then the screen
                // closes.
                Intent active = new Intent(self, MySmokLog.class);
                active.setAction(MySmokLog.FORCE_WIDGET_UPDATE_INC);
                self.sendBroadcast(active);

                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.smoking_reason_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void  onDestroy() {
        // Closes the adapter opened in onCreate before the activity is torn down.
        mDbAdapter.close();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Cleared first so that coming back to this screen does not append a second copy of every
        // row.
        mListItems.clear();

        Cursor cursor = mDbAdapter.getCursor("select * from smokingreasontable");
        startManagingCursor(cursor);
        if (cursor.moveToFirst()) {
            do {
                float percent = 0;
                // Guards against dividing by zero when nothing has been counted yet.
                if (mTotal == 0) {
                    percent = 0;
                } else {
                    // Share of the grand total in percent as a float; a count of 3 out of an
                    // mTotal of 8 gives 37.5, which the format below shows as "37.5%".
                    percent = cursor.getInt(2) * 100f / mTotal;
                }

                ListViewRow row = new ListViewRow();
                row.setId(cursor.getInt(0));
                row.setTitle(cursor.getString(1));
                row.setSubtitle(String.format("%.1f%%", percent));
                row.setIcon(R.drawable.cigarette);

                mListItems.add(row);

            } while (cursor.moveToNext());
        }

        // Setting the adapter again makes the list redraw from the refilled mListItems.
        mListView.setAdapter(mListAdapter);

        // Ordering by SQLite's random() with limit 1 picks one row at random on each resume;
        // column 1 holds the text that is shown.
        cursor = mDbAdapter.getCursor("select * from quitsmokingreasontable order by random() limit 1");
        if (cursor.moveToFirst()) {
            TextView tv = (TextView) findViewById(R.id.smoking_fact);
            tv.setText(cursor.getString(1));
        }

        cursor.close();

        super.onResume();
    }

    /**
     * Binds ListViewRow items to the one-line row layout, showing icon, title and percentage
     * subtitle, and a header only when the row asks for one.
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
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflates only when the list offers no recycled view; a recycled view keeps its
                // earlier state, such as a header already set to GONE.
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
