/*
 * Lists the saved quit-smoking reasons and opens ReasonEditor to change or add one. Every onResume
 * re-reads quitsmokingreasontable into mListItems, the same list the row adapter wraps, so edits
 * made in the editor appear when the user returns. Tapping a row passes that row's id to the
 * editor, while the add button starts the editor with no extras, which the editor treats as a new
 * reason. The database adapter is opened in onCreate and closed in onDestroy, and all queries run
 * between those two calls.
 */
package com.drarevan.mysmoklog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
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

import java.util.ArrayList;

public class ReasonActivity extends Activity {
    private MyDBAdapter mDbAdapter;
    private ListRowAdapter mListAdapter;
    private ArrayList<ListViewRow> mListItems;
    private ListView mListView;
    /**
     * Holds the activity so the anonymous listeners below can build Intents, since inside them
     * `this` is the listener.
     */
    private Context self = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reason);

        AdView adView = (AdView) findViewById(R.id.ad);
        adView.requestFreshAd();

        mDbAdapter = new MyDBAdapter(this);
        // Stays open for the activity's whole life; onResume queries through it and onDestroy
        // closes it.
        mDbAdapter.open();

        mListItems = new ArrayList<ListViewRow>();
        mListView = (ListView) findViewById(R.id.reason_list);
        // Wraps mListItems itself, so clearing and refilling that list in onResume changes what is
        // shown; the adapter is attached to the ListView in onResume, not here.
        mListAdapter = new ListRowAdapter(this, R.layout.list_row, mListItems);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                    int position, long id) {

                // position indexes mListItems, the list the adapter draws from, so the row matches
                // the tapped entry.
                ListViewRow row = mListItems.get(position);

                Bundle b = new Bundle();
                // ReasonEditor reads this key back; because extras are present, it loads and
                // updates this row instead of inserting.
                b.putInt("com.drarevan.mysmoklog.id", row.getId());
                Intent intent = new Intent(self, ReasonEditor.class);
                intent.putExtras(b);

                startActivity(intent);
            }
        });

        ImageButton addButton = (ImageButton) findViewById(R.id.new_reason_button);
        addButton.setOnClickListener(new ImageButton.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No extras: the editor inserts on save and hides its delete button.
                Intent intent = new Intent(self, ReasonEditor.class);

                startActivity(intent);
            }
        });

    }

    @Override
    public void onDestroy() {
        mDbAdapter.close();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Clearing first stops rows from doubling each time the user comes back from the editor.
        mListItems.clear();

        Cursor cursor = mDbAdapter
                .getCursor("select * from quitsmokingreasontable");

        // Lets the activity manage the cursor's lifecycle along with its own.
        startManagingCursor(cursor);

        int cnt = 0;

        // moveToFirst is false for an empty table, leaving the list empty and cnt at 0.
        if (cursor.moveToFirst()) {
            do {
                ListViewRow row = new ListViewRow();

                // Column 0 is taken as the id and column 1 as the title, so this depends on the
                // column order returned by select *.
                row.setId(cursor.getInt(0));
                row.setTitle(cursor.getString(1));
                row.setIcon(R.drawable.facts);
                mListItems.add(row);
                cnt++;
            } while (cursor.moveToNext());
        }

        // Setting the adapter again on each resume makes the ListView redraw from the refilled
        // list.
        mListView.setAdapter(mListAdapter);

        TextView tv = (TextView) findViewById(R.id.reason_count_text);
        // For example, three rows give cnt 3, formatted into the formatter_reasons string.
        tv.setText(String.format(getString(R.string.formatter_reasons), cnt));

        super.onResume();
    }

    /**
     * Draws each reason as a single line: icon and title, with the subtitle hidden.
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
                // Inflates list_row_one_line whatever layout id was passed to the constructor; a
                // recycled convertView is reused instead.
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
                        // Rows whose header flag is off hide the header view.
                        hv.setVisibility(View.GONE);
                    }
                }

                ImageView iv = (ImageView) v.findViewById(R.id.icon);
                TextView tt = (TextView) v.findViewById(R.id.title);
                // Title gets a fixed size and the default typeface.
                tt.setTextSize(14);
                tt.setTypeface(Typeface.DEFAULT);

                TextView bt = (TextView) v.findViewById(R.id.subtitle);
                bt.setVisibility(View.GONE);

                if (iv != null) {
                    iv.setImageResource(o.getIcon());
                }
                if (tt != null) {
                    tt.setText(o.getTitle());
                }
            }
            return v;
        }
    }

}
