/*
 * Lists every row of the target table in date order. Each row has an icon showing how far the time
 * since the stored quit date has come toward that target's date. The list is rebuilt in onResume,
 * so returning from TargetEditor shows added, changed or deleted targets. Tapping a row opens
 * TargetEditor with the row's id under the extras key the editor reads; the add button opens it
 * with no extras, for a new target. A text view shows the number of rows, and the database adapter
 * is open from onCreate to onDestroy.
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

import java.util.ArrayList;
import java.util.Date;

public class TargetList extends Activity {

    private Context self = this;
    
    private ListView mListView;
    private TextView mNumberText;
    
    private MyDBAdapter mDbAdapter;

    /**
     * Shared with mListAdapter; onResume clears it and fills it again.
     */
    private ArrayList<ListViewRow> mListItems;
    private ListRowAdapter mListAdapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_target);

        AdView ad = (AdView)findViewById(R.id.ad);
        ad.requestFreshAd();
        
        mDbAdapter = new MyDBAdapter(this);
        mDbAdapter.open();
        
        mListItems = new ArrayList<ListViewRow>();
        
        mListView = (ListView)findViewById(R.id.target_list);
        mNumberText = (TextView)findViewById(R.id.target_number_text);

        mListAdapter = new ListRowAdapter(this, R.layout.list_row_two_line, mListItems);
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions match mListItems because the adapter is built on that list.
                ListViewRow row = mListItems.get(position);
                
                Bundle bundle = new Bundle();
                // This key must match the one TargetEditor reads to load the row.
                bundle.putInt("com.drarevan.mysmoklog.id", row.getId());
                Intent i = new Intent(self, TargetEditor.class);
                i.putExtras(bundle);
                startActivity(i);
            }
        });

        ImageButton addButton = (ImageButton)findViewById(R.id.new_target_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(self, TargetEditor.class);
                startActivity(i);
            }
        });
        
    }

    @Override
    public void onResume() {
        // Cleared because the loop below only appends.
        mListItems.clear();
        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ListViewRow row;
        Date today = new Date();
        // Defaults to 0 when no quit date is stored, so both spans then count from the epoch.
        long quit_date = settings.getLong("quitDate", 0);
        long current_span = today.getTime() - quit_date;
        long piece;
        int covered;
        
        // Columns as the editor uses them: 0 is the id, 1 the date in milliseconds, 3 the title
        // and 4 the note.
        Cursor cursor = mDbAdapter.getCursor("select * from targettable order by date");
        
        if(cursor.moveToFirst()) {
            do {
                row = new ListViewRow();
                row.setId(cursor.getInt(0));
                row.setTitle(cursor.getString(3));
                row.setSubtitle(cursor.getString(4));
                
                // Length of the whole target span in milliseconds, from the quit date to the
                // target date.
                piece = (cursor.getLong(1) - quit_date);
                // progress towards the target in tenths
                covered = (int) (10 * current_span / piece);
                
                // The units cancel, and the long division truncates. Example: 30 days since
                // quitting, with a target 60 days after the quit date, gives 10 × 30 / 60 = 5 and
                // the progress_50 icon; 59 days gives 9. Any value outside 0 to 9, such as 10 or
                // more once the target date is reached, shows the check icon.
                switch(covered) {
                case 0 :
                    row.setIcon(R.drawable.progress_0);
                    break;
                    
                case 1 :
                    row.setIcon(R.drawable.progress_10);
                    break;
                    
                case 2 :
                    row.setIcon(R.drawable.progress_20);
                    break;
                    
                case 3 :
                    row.setIcon(R.drawable.progress_30);
                    break;
                    
                case 4 :
                    row.setIcon(R.drawable.progress_40);
                    break;
                    
                case 5 :
                    row.setIcon(R.drawable.progress_50);
                    break;
                    
                case 6 :
                    row.setIcon(R.drawable.progress_60);
                    break;
                    
                case 7 :
                    row.setIcon(R.drawable.progress_70);
                    break;
                    
                case 8 :
                    row.setIcon(R.drawable.progress_80);
                    break;

                case 9 :
                    row.setIcon(R.drawable.progress_90);
                    break;
                    
                default :
                    row.setIcon(R.drawable.check);
                    break;
                }
                
                mListItems.add(row);
            } while(cursor.moveToNext());
        }
        cursor.close();

        // Set again so the ListView reads the refilled list.
        mListView.setAdapter(mListAdapter);
        
        // Shows the number of rows just built, one per target in the table.
        mNumberText.setText(String.format(getString(R.string.formatter_targets), mListItems.size()));
        
        super.onResume();
    }

    @Override
    public void onDestroy() {
        mDbAdapter.close();
        super.onDestroy();
    }
    
    /**
     * Fills the icon, title and subtitle of each two-line row, reusing convertView when one is
     * passed. The header view is hidden for rows whose getShowHeader is false.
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
                
                if(hv != null) {
                    if(showHeader) {
                        hv.setText(o.getHeader()); 
                    } else {
                        hv.setVisibility(View.GONE);
                    }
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
