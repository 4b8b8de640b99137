/*
 * Shows every stored smoking reason as a tappable row, together with a count of the reasons.
 * Tapping a row opens SmokingReasonEditor with that row's _id in a bundle, and the add button
 * opens the editor with no extras so that it creates a new reason. onResume reloads all rows from
 * smokingreasontable each time the screen comes back, so edits, inserts and deletes made in the
 * editor appear on return. The activity fills mListItems, which the adapter draws from; onDestroy
 * closes the database adapter opened in onCreate.
 */
package com.drarevan.mysmoklog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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

public class SmokingReasonList extends Activity {

    private ListRowAdapter mListAdapter;
    private ArrayList<ListViewRow> mListItems;
    private ListView mListView;
    /**
     * Shows how many reasons are listed, using a format string from resources.
     */
    private TextView mNumberText;

    private Context self = this;

    private MyDBAdapter mDbAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smoking_reason_list);

        // adView is defined in the layout for this activity
        AdView adView = (AdView)this.findViewById(R.id.ad);
        adView.requestFreshAd();

        mDbAdapter = new MyDBAdapter(this);
        mDbAdapter.open();

        mListItems = new ArrayList<ListViewRow>();

        mListView = (ListView) findViewById(R.id.smoking_reason_list);
        mNumberText = (TextView) findViewById(R.id.smoking_reason_number_text);

        // Shares mListItems, so the rows that onResume adds are the ones the list shows.
        mListAdapter = new ListRowAdapter(this, R.layout.list_row_two_line, mListItems);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position matches mListItems because the adapter draws from that list in
                // order.
                ListViewRow row = mListItems.get(position);

                Bundle b = new Bundle();
                // The editor reads this key to load the row and later update or delete it.
                b.putInt("com.drarevan.mysmoklog.id", row.getId());

                Intent intent = new Intent(self, SmokingReasonEditor.class);
                intent.putExtras(b);
                startActivity(intent);
            }
        });

        ImageButton addButton = (ImageButton) findViewById(R.id.new_smoking_reason_button);
        addButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // With no extras, the editor treats this as a new reason: it hides delete and
                // inserts on save.
                Intent intent = new Intent(self, SmokingReasonEditor.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {

        // Cleared so that each resume rebuilds the list instead of appending to it.
        mListItems.clear();
        Cursor cursor = mDbAdapter.getCursor("select * from smokingreasontable");
        if (cursor.moveToFirst()) {
            do {
                ListViewRow row = new ListViewRow();
                row.setId(cursor.getInt(0));
                // The front icon and the trailing disclosure icon are the same on every row; only
                // the id and the title come from the table.
                row.setFrontIcon(R.drawable.cig);
                row.setIcon(R.drawable.disclosure);
                row.setTitle(cursor.getString(1));

                mListItems.add(row);

            } while (cursor.moveToNext());
        }
        // Closed here because this cursor is not passed to startManagingCursor.
        cursor.close();

        mListView.setAdapter(mListAdapter);

        // The count comes from the rows just loaded; three table rows fill the resource's format
        // with 3.
        mNumberText.setText(String.format(getString(R.string.formatter_smoking_reasons),
                                           mListItems.size()));

        super.onResume();
    }

    @Override
    public void  onDestroy() {
        mDbAdapter.close();
        super.onDestroy();
    }

    /**
     * Uses the two-line row layout with only one line of text: the subtitle view is hidden and the
     * front icon is shown.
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
                v = vi.inflate(R.layout.list_row_two_line, null);
                // Padding is set only on newly inflated rows; recycled rows already carry it.
                v.setPadding(0, 5, 0, 5);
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

                ImageView fiv = (ImageView) v.findViewById(R.id.front_icon);
                ImageView iv = (ImageView) v.findViewById(R.id.icon);

                TextView tt = (TextView) v.findViewById(R.id.title);
                TextView bt = (TextView) v.findViewById(R.id.subtitle);

                if (fiv != null) {
                    fiv.setImageResource(o.getFrontIcon());
                    // Made visible explicitly, whatever visibility the layout gives it.
                    fiv.setVisibility(View.VISIBLE);
                }
                if (iv != null) {
                    iv.setImageResource(o.getIcon());
                }
                if (tt != null) {
                    tt.setText(o.getTitle());
                }
                if (bt != null) {
                    // Rows on this screen have no subtitle, so the second line is hidden.
                    bt.setVisibility(View.GONE);
                }
            }
            return v;
        }
    }
}
