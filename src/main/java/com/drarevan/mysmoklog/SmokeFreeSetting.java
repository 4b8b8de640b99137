/*
 * Shows a settings screen of five list rows backed by the default shared preferences: a
 * notification toggle, a refresh rate, a smoking start date, cigarettes a day and the price of
 * cigarettes. onCreate reads the saved values and builds the rows through initSettings. It then
 * prepares one reusable dialog for each editable setting, plus a warning dialog and a quit
 * confirmation. Tapping a row flips the toggle or opens the matching dialog; a confirmed dialog
 * writes its preference key, rewrites the subtitle of the row at a fixed index and rebinds the
 * adapter. The indices used by the click handler and the dialogs depend on the order in which
 * initSettings adds the rows.
 */
package com.drarevan.mysmoklog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.admob.android.ads.AdView;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SmokeFreeSetting extends Activity {
	/**
	 * Request code passed to showDialog for the start-date picker; onCreateDialog switches on this
	 * same value.
	 */
	static final int DATE_DIALOG_ID = 0;
	private AlertDialog mNumCigDialog, mPriceDialog, mErrorDialog;
	private AlertDialog mRateDialog, mQuitDialog;
	private EditText mNumCigEditText, mPriceEditText;
	private TextView mErrorView;
	/**
	 * Holds the activity as a context so the anonymous listeners can build intents and read
	 * preferences without qualifying the outer this.
	 */
	private Context self = this;
	private ListRowAdapter mListAdapter;
	/**
	 * Rows are in a fixed order: 0 notification, 1 refresh rate, 2 start date, 3 cigarettes a day,
	 * 4 price. The listeners index this list directly, so inserting a row shifts every later
	 * index.
	 */
	private ArrayList<ListViewRow> mListItems;
	private ListView mListView;
	private boolean mNotify;
	/**
	 * mRefreshRate indexes rateItems and must stay within 0 to 4.
	 */
	private int mRefreshRate, mNumberCigsADay;
	private float mCigPrice;
	/**
	 * Labels for the refresh-rate choices; the position of the chosen label is what gets stored as
	 * refreshRate.
	 */
	String[] rateItems = new String[5];
	final CharSequence[] currencyItems = { "USD $", "GBP £", "EUR €", "JPY ¥", "KRW ₩" };
	/**
	 * A String.format pattern whose single %s receives the price after mNumFormat has already
	 * formatted it.
	 */
	private String mCostFormat;
	private NumberFormat mNumFormat;
    /** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smoke_free_setting);
        // Look up the AdView as a resource and load a request.
        AdView adView = (AdView) this.findViewById(R.id.ad);
        adView.requestFreshAd();
        
        // get shared preferences
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( self );
        
        // Get number format for cost
        mNumFormat = NumberFormat.getNumberInstance();
        // A default locale without a country gives the generic currency sign.
        String currency = DecimalFormatSymbols.getInstance(Locale.getDefault()).getCurrencySymbol();
        String lang = Locale.getDefault().getLanguage();
        // The language code sets both the number of fraction digits and where the currency mark
        // goes. For example, in an English US locale a price of 3.5 is formatted as 3.5 and placed
        // into $%s to give $3.5, while Korean keeps no fraction digits and appends 원.
        if(lang.compareTo("ko") == 0) {
        	// Korean
        	mNumFormat.setMaximumFractionDigits(0);
        	mCostFormat = "%s원";
        } else if (lang.compareTo("ja") == 0) {
        	mNumFormat.setMaximumFractionDigits(0);
        	mCostFormat = "%s円";
        } else {
        	mNumFormat.setMaximumFractionDigits(2);
        	mCostFormat = currency + "%s";
        }

		// Set up rate list string
		rateItems[0] = getString(R.string.every_min);
		rateItems[1] = getString(R.string.every_5_min);
		rateItems[2] = getString(R.string.every_15_min);
		rateItems[3] = getString(R.string.every_30_min);
		rateItems[4] = getString(R.string.every_hour);
        
        // initialize variables
        mRefreshRate = prefs.getInt("refreshRate", 2);
		// This default is true, as for the first icon that initSettings draws, so with no saved
		// value the icon and the toggle start in step.
		mNotify = prefs.getBoolean("notify", true);
        mListItems = new ArrayList<ListViewRow>();
        mListView = (ListView)findViewById(R.id.smoke_free_setting_list);
        mListAdapter = new ListRowAdapter(this, R.layout.list_row, mListItems);
        // Must run after the format fields, rateItems and mRefreshRate are set, because it reads
        // all of them to build the row subtitles.
        initSettings();

		// Set up number of cigarettes input dialog
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Each dialog gets its own inflated copy of dialog_edit, so the count field and the price
		// field are separate views.
		View layout = inflater.inflate(R.layout.dialog_edit,
				(ViewGroup) this.findViewById(R.id.dialog_edit_layout_root));
		
		// Set up dialog title
		TextView dialog_title = (TextView) layout.findViewById(R.id.dialog_title);
		dialog_title.setText(getString(R.string.msg_enter_num_cigs));

		mNumCigEditText = (EditText) layout.findViewById(R.id.dialog_edit);
		mNumCigEditText.setHint(getString(R.string.enter_number));
		mNumCigEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		// The field is filled once, here, from the saved count. Because the dialog is reused,
		// later openings show whatever was last typed rather than the stored value.
		mNumCigEditText.setText(String.format("%d", prefs.getInt("numCigs", 0)));
        AlertDialog.Builder numCigBuilder = new AlertDialog.Builder(this);
        numCigBuilder.setTitle(getString(R.string.cigarettes_a_day));
        numCigBuilder.setView(layout);
        numCigBuilder.setPositiveButton( getString(R.string.set),
    		new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				String result = mNumCigEditText.getText().toString();
    				// Digits-only input keeps this parse numeric; a digit string beyond int
    				// range is left out like an empty one.
    				if(result.matches(StartActivity.COUNT_PATTERN)) {
	    				// Example: typing 20 stores numCigs as 20, and row 3 shows it through
	    				// formatter_cigs.
	    				mNumberCigsADay = Integer.parseInt(mNumCigEditText.getText().toString());

	        			// Save it to the shared properties
	        			SharedPreferences.Editor editor = prefs.edit();
	        			editor.putInt("numCigs", mNumberCigsADay);
	        			editor.commit();
	        			
	        			// Refresh list if required
	    				ListViewRow row = mListItems.get(3);
	    				row.setSubtitle(String.format(
	    						getString(R.string.formatter_cigs), mNumberCigsADay));
	    				// Setting the adapter again before notifying makes the list rebuild its
	    				// views from the edited ListViewRow objects.
	    				mListView.setAdapter( mListAdapter );
	                    mListAdapter.notifyDataSetChanged();
    				}

	       			// Reached whether or not the input matched, so text that does not match closes
	       			// the dialog without saving anything.
	       			dialog.dismiss();
    			}
        	}
        );
        numCigBuilder.setNegativeButton( getString(R.string.cancel),
        	new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			dialog.cancel();
        		}
        });
        mNumCigDialog = numCigBuilder.create();

		layout = inflater.inflate(R.layout.dialog_edit,
				(ViewGroup) this.findViewById(R.id.dialog_edit_layout_root));
		TextView priceTitle = (TextView) layout.findViewById(R.id.dialog_title);
		priceTitle.setText(getString(R.string.msg_enter_cig_price));
		mPriceEditText = (EditText) layout.findViewById(R.id.dialog_edit);
		mPriceEditText.setHint(getString(R.string.enter_price));
		mPriceEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		// Korean and Japanese prices are shown with no decimals. Other languages use Locale.US, so
		// the separator is a period that Float.parseFloat can read back; a saved 0.0 appears as
		// 0.00.
		if(lang.compareTo("ko") == 0) {
			// Korean
			mPriceEditText.setText(
					String.format("%.0f", prefs.getFloat("cigPrice", 0.0f)));
		} else if(lang.compareTo("ja") == 0) {
			// Japanese
			mPriceEditText.setText(
					String.format("%.0f", prefs.getFloat("cigPrice", 0.0f)));
		} else {
			mPriceEditText.setText(
					String.format(Locale.US, "%.2f", prefs.getFloat("cigPrice", 0.0f)));
		}

		AlertDialog.Builder priceBuilder = new AlertDialog.Builder(this);
        priceBuilder.setTitle(getString(R.string.price_of_cigarettes));
        priceBuilder.setView(layout);
        priceBuilder.setPositiveButton(getString(R.string.set),
    		new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				String result = mPriceEditText.getText().toString();
    				// The decimal input type allows a lone ".", which is left out like an
    				// empty field.
    				if(result.matches(StartActivity.PRICE_PATTERN)) {
	        			// The full float is saved, but the row shows it through mNumFormat. In an
	        			// English locale, 4.499 is displayed as 4.5 after rounding to two fraction
	        			// digits.
	        			mCigPrice = Float.parseFloat(mPriceEditText.getText().toString());

	        			// Save it to the shared properties
	        			SharedPreferences.Editor editor = prefs.edit();
	        			editor.putFloat("cigPrice", mCigPrice);
	        			editor.commit();
	        			
	        			// Refresh list if required
	    				ListViewRow row = mListItems.get(4);
	    				row.setSubtitle(String.format(
	    						mCostFormat, mNumFormat.format(mCigPrice)));
	    				mListView.setAdapter( mListAdapter );
	                    mListAdapter.notifyDataSetChanged();
    				}

	                dialog.dismiss();
    			}
        	}
        );
        priceBuilder.setNegativeButton(getString(R.string.cancel),
        	new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			dialog.cancel();
        		}
        });
        mPriceDialog = priceBuilder.create();

        // Set up error dialog box
        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
        errorBuilder.setTitle(getString(R.string.warning));
        // Callers set the message text before calling show, so this one dialog serves any warning.
        mErrorView = new TextView(this);
        mErrorView.setPadding(10, 5, 10, 5);
        mErrorView.setGravity(Gravity.CENTER);
        errorBuilder.setView(mErrorView);
        errorBuilder.setNegativeButton(getString(R.string.cancel),
        	new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			dialog.cancel();
        		}
        });
        mErrorDialog = errorBuilder.create();
        
        // Set up rate dialog
		AlertDialog.Builder rateBuilder = new AlertDialog.Builder(this);
        rateBuilder.setTitle(getString(R.string.select_rate));

        // The checked item starts at the rate loaded in onCreate. Each tap writes its index
        // straight into mRefreshRate, before Set is pressed.
        rateBuilder.setSingleChoiceItems(rateItems, mRefreshRate, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int item) {
    			mRefreshRate = item;
    		}
        });
        
        rateBuilder.setPositiveButton(getString(R.string.set),
    		new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
        			// Save it to the shared properties
        			SharedPreferences.Editor editor = prefs.edit();
        			// The stored value is the list position: 0 for every minute, up to 4 for every
        			// hour.
        			editor.putInt("refreshRate", mRefreshRate);
        			editor.commit();
        			
        			// Refresh list
    				ListViewRow row = mListItems.get(1);
    				row.setSubtitle(rateItems[mRefreshRate]);
    				mListView.setAdapter( mListAdapter );
                    mListAdapter.notifyDataSetChanged();

                    // Force update the widgets
					Intent active = new Intent(self, MySmokLog.class);
					active.setAction(MySmokLog.FORCE_WIDGET_UPDATE);
					self.sendBroadcast(active);

	                dialog.dismiss();
    			}
        	}
        );
        rateBuilder.setNegativeButton(getString(R.string.cancel),
        	new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			dialog.cancel();
        		}
        });
        mRateDialog = rateBuilder.create();
        
        // Set up quit dialog
        AlertDialog.Builder quitBuilder = new AlertDialog.Builder(this);
        quitBuilder.setTitle(getString(R.string.quit_mode));
        TextView msgView = new TextView(this);
        msgView.setText(getString(R.string.quit_message));
        msgView.setPadding(10, 5, 10, 5);
        msgView.setGravity(Gravity.CENTER);
        quitBuilder.setView( msgView );
        quitBuilder.setPositiveButton(getString(R.string.quit),
    		new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {		
    				// Save it to the shared properties
        			SharedPreferences.Editor editor = prefs.edit();
        			// Writing mode 0 and committing it before the broadcast lets the widget update
        			// see the changed mode; finish then closes this screen.
        			editor.putInt("mode", 0);
        			editor.commit();
        			
        			// Force update of the widgets
        			Intent active = new Intent(self, MySmokLog.class);
        			active.setAction(MySmokLog.FORCE_WIDGET_UPDATE);
                    self.sendBroadcast(active);
        			
        			dialog.dismiss();
        			finish();		
    			}
        	}
        );
        quitBuilder.setNegativeButton(getString(R.string.cancel),
        	new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			dialog.cancel();
        		}
        });
        mQuitDialog = quitBuilder.create();
        
        // Setup button
        Button quitButton = (Button)findViewById(R.id.smoke_free_quit_button);
        quitButton.setOnClickListener( new OnClickListener() {
        	public void onClick(View view) {
        		mQuitDialog.show();
        	}
        });
        
        // Set up click handler
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// Positions match the row order built in initSettings.
            	switch(position) {
            	case 0:
            		// Flips the in-memory flag, saves it, then swaps the row icon between check_on
            		// and check_off.
            		mNotify = !mNotify;
        			// Save it to the shared properties
        			SharedPreferences.Editor editor = prefs.edit();
        			editor.putBoolean("notify", mNotify);
        			editor.commit();
        			
    				ListViewRow row = mListItems.get(0);
    				int drawable = mNotify?R.drawable.check_on:R.drawable.check_off;
    				row.setIcon(drawable);
    				mListView.setAdapter( mListAdapter );
                    mListAdapter.notifyDataSetChanged();
            		break;
            	case 1: mRateDialog.show(); break;
            	// The date picker goes through the activity's managed dialogs, so onCreateDialog
            	// builds it on first use.
            	case 2: showDialog(DATE_DIALOG_ID); break;
            	case 3: mNumCigDialog.show(); break;
            	case 4: mPriceDialog.show(); break;
            	}
            }
        });
    }
    
    /**
     * Builds the five rows in the order that the click handler and the dialogs index them; rows 0
     * and 2 carry section headers.
     */
    private void initSettings() {
        // get shared preferences
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( self );

        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        
        // notification
        ListViewRow row = new ListViewRow();
        row.setShowHeader( getString(R.string.user_interface));
        // Read from preferences with the same default as mNotify, so the icon and the field agree.
        int drawable = prefs.getBoolean("notify", true)?R.drawable.check_on:R.drawable.check_off;
        row.setIcon(drawable);
        row.setTitle( getString(R.string.notification));
        row.setSubtitle( getString(R.string.enable_notification) );
        mListItems.add(row);
        
        ListViewRow rateRow = new ListViewRow();
        rateRow.setIcon(R.drawable.disclosure2);
        rateRow.setTitle( getString(R.string.monitor_setting_rate) );
        rateRow.setSubtitle(rateItems[ mRefreshRate ]);
        mListItems.add(rateRow);
        
        // add smoking profile
        ListViewRow profileRow = new ListViewRow();
        profileRow.setShowHeader( getString(R.string.smoking_profile));
        profileRow.setIcon(R.drawable.disclosure2);
        profileRow.setTitle( getString(R.string.start_date_of_smoking));
        // With no saved startDate, the default 0 is formatted, which shows the epoch date in the
        // long style of the default locale.
        profileRow.setSubtitle(df.format( prefs.getLong( "startDate", 0 ) ));
        mListItems.add(profileRow);
        
        // add cigs
        ListViewRow cigsRow = new ListViewRow();
        cigsRow.setIcon(R.drawable.disclosure2);
        cigsRow.setTitle( getString(R.string.cigarettes_a_day));
        cigsRow.setSubtitle(String.format(
        		getString(R.string.formatter_cigs), prefs.getInt( "numCigs", 0 )));
        mListItems.add(cigsRow);
        
        // add price
        ListViewRow priceRow = new ListViewRow();
        priceRow.setIcon(R.drawable.disclosure2);
        priceRow.setTitle( getString(R.string.price_of_cigarettes));
        priceRow.setSubtitle( String.format(
        		mCostFormat, mNumFormat.format( prefs.getFloat("cigPrice", 0.0f) )));
        mListItems.add(priceRow);
        
        mListView.setAdapter( mListAdapter );
    }

	/**
	 * Show date input
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Returns null for any id other than DATE_DIALOG_ID.
		Dialog dg = null;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		switch (id) {
		case DATE_DIALOG_ID:
			Calendar c = Calendar.getInstance();
			// Opens on the saved start date, or on today when none is saved. Nothing here reloads
			// the date from preferences on later openings.
			long ddate = prefs.getLong("startDate", c.getTimeInMillis());
			c.setTimeInMillis(ddate);
			dg = new DatePickerDialog(this, mDateSetListener,
					c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
			break;
		}
		return dg;
	}

	/**
	 * Rejects any date after the current moment. Otherwise it saves the date as local midnight and
	 * refreshes row 2.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(self);
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, monthOfYear);
			c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			// The time of day is cleared to midnight. Picking today therefore gives a time that is
			// not after now and is accepted, while tomorrow falls after now and shows the warning.
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			
			Date currentTime = new Date();
			if(c.getTime().after(currentTime)) {
				// future date
				mErrorView.setText(getString(R.string.error_quit_date));
				mErrorDialog.show();
			}
			else {
				// Save it to the shared properties
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("startDate", c.getTimeInMillis());
				editor.commit();
				
				ListViewRow row = mListItems.get(2);
				row.setSubtitle(df.format( c.getTimeInMillis() ));
				mListView.setAdapter( mListAdapter );
	            mListAdapter.notifyDataSetChanged();
			}
		}
	};

    /**
     * Array adapter over mListItems. getView inflates list_row_two_line itself, rather than the
     * layout id passed to the constructor.
     */
    private class ListRowAdapter extends ArrayAdapter<ListViewRow> {

        private ArrayList<ListViewRow> items;

        public ListRowAdapter(Context context, int textViewResourceId, ArrayList<ListViewRow> items) {
                super(context, textViewResourceId, items);
                // Keeps the same list object that the activity edits, so changes to its rows show
                // after notifyDataSetChanged.
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // A recycled view is reused as it is; a new one is inflated only when none is
                // given.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.list_row_two_line, null);
                }
                ListViewRow row = items.get(position);
                boolean showHeader = row.getShowHeader();
                if (row != null) {
                        TextView header = (TextView) v.findViewById(R.id.header);
                        if (header != null)
                        {
                        	// Visibility is set in both branches because a recycled view may still
                        	// be showing another row's header.
                        	if(showHeader) {
                        		header.setVisibility(View.VISIBLE);
                        		header.setText(row.getHeader());
                        	} else {
                        		header.setVisibility(View.GONE);
                        	}
                        }

                        ImageView icon = (ImageView) v.findViewById(R.id.icon);
                        TextView title = (TextView) v.findViewById(R.id.title);
                        TextView subtitle = (TextView) v.findViewById(R.id.subtitle);
                        // Each view is filled only if the inflated layout contains it.
                        if(icon != null){
                        	icon.setImageResource(row.getIcon());
                        }
                        if (title != null) {
                              title.setText(row.getTitle());                            }
                        if(subtitle != null){
                              subtitle.setText(row.getSubtitle());
                        }
                }
                return v;
        }
    }

}
