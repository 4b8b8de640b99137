/*
 * Sets up a smoking log before first use, starts the chosen tracking mode, and serves as the
 * configuration screen for a home-screen widget. onCreate builds a list of settings rows (start
 * date, cigarettes a day, price, mode, and in some modes a target date and time) and the dialogs
 * that edit them. Each item click opens one of those dialogs, and its callback writes into shared
 * fields such as mStartDate, mNumberCigsADay, mCigPrice, mMode and mDDate, then refreshes the
 * matching row. The Start button shows a review dialog whose confirmation calls startMode, which
 * checks the fields, writes them to the default shared preferences, seeds database tables through
 * MyDBAdapter, notifies the widget, and finishes with the widget id as its result. A stored mode
 * above zero makes the screen close at once, so setup proceeds only while no mode is stored.
 */
package com.drarevan.mysmoklog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.admob.android.ads.AdView;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StartActivity extends Activity {
	private ListView mListView;
	private ArrayList<ListViewRow> mListItems;
	private ListRowAdapter mListAdapter;
	/**
	 * The activity itself, usable as a Context from the anonymous listeners below.
	 */
	private final Context self = this;
	private int mMode = 1; // 1 = monitor, 2 = d-day, 3 = smoke free
	private int mPickedMode = 1; // checked in the mode dialog, taken into mMode only on Set
	/**
	 * Widget being configured, read from the launching intent. It stays INVALID_APPWIDGET_ID when
	 * no extra is given, and it is passed back in the result and in the monitor update intent.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Mode names shown by the mode dialog; index mode-1 holds the name of that mode, so items[1]
	 * names d-day.
	 */
	String[] items = new String[3];
	
	private EditText mPriceEditText, mNumCigEditText;
	
	/**
	 * Built once in onCreate and shown again on each tap rather than rebuilt.
	 */
	private AlertDialog modeDialog, numCigDialog, priceDialog, mErrorDialog, mReviewDialog;
	private ProgressDialog mProgressDialog;
	
    private TextView mErrorView;
	
	/**
	 * Both stay null until loaded or picked. startMode refuses to start while mStartDate is null,
	 * and the mode dialog sets mDDate whenever mode 2 or 3 is chosen, before the date row for it
	 * exists.
	 */
	private Date mStartDate, mDDate;
	/**
	 * Time of day of the smoke-free quit moment, applied again when the quit date is re-picked so
	 * that a date change keeps the chosen time.
	 */
	private int mQuitHour, mQuitMin;
	
	/**
	 * Ids for showDialog and onCreateDialog; the two date ids share one date listener and tell the
	 * rows apart through mDateIndex.
	 */
	static final int DATE_DIALOG_ID = 0;
	static final int D_DATE_DIALOG_ID = 1;
	static final int LICENSE_ERROR_DIALOG_ID = 2;
	static final int D_TIME_DIALOG_ID = 3;
	
	/**
	 * Formats the price subtitle; onCreate sets its number of fraction digits by language.
	 */
	private NumberFormat mNumFormat;
	private DateFormat mDateFormatter = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
	/**
	 * Format string that wraps the formatted price with a currency mark; a price of 4500 in Korean
	 * shows as 4,500원.
	 */
	private String mCostFormat;
	
	/**
	 * Zero means not yet given; startMode treats either field at zero as missing.
	 */
	private float mCigPrice;
	private int mNumberCigsADay;
	private int mDateIndex; // 0 = start date, 4 = d-day
	
	/**
	 * Broadcast action sent to MySmokLog after a start so the widget redraws.
	 */
	public static String FORCE_WIDGET_UPDATE = "com.drarevan.mysmoklog.FORCE_WIDGET_UPDATE";
	// What the number dialogs here and in the settings screens take: a count of at most nine
	// digits, which always fits an int, and a price of digits with at most one point.
	static final String COUNT_PATTERN = "\\d{1,9}";
	/**
	 * For example "12", "12.", "12.50" and ".5" match, while "." and "1.2.3" do not; the price
	 * dialog checks this before calling Float.parseFloat.
	 */
	static final String PRICE_PATTERN = "\\d+\\.?\\d*|\\.\\d+";

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        
        AdView adView = (AdView)findViewById(R.id.ad);
        adView.requestFreshAd();
        
        // Set first, so that leaving by back, or through the finish below, reports a cancelled
        // widget configuration; only a completed startMode replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
		
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(self);
        // A stored mode above zero means a mode has already been started (startMode writes this
        // key), so the screen tells the user and closes without building its list or dialogs.
        if (prefs.getInt("mode", 0)>0) {
        	Toast.makeText(self, getString(R.string.already_running_message), Toast.LENGTH_SHORT).show();
        	finish();
        } else {
    		mNumFormat = NumberFormat.getNumberInstance();
    		String currency = DecimalFormatSymbols.getInstance(Locale.getDefault()).getCurrencySymbol();
    		String lang = Locale.getDefault().getLanguage();
    		// Korean and Japanese prices get no fraction digits and a trailing currency sign;
    		// other languages get up to two fraction digits after the local currency symbol, so
    		// 4.5 shows as that symbol followed by 4.5.
    		if (lang.compareTo("ko")==0) {
    			mNumFormat.setMaximumFractionDigits(0);
    			mCostFormat = "%s원";
    		} else if (lang.compareTo("ja")==0) {
    			mNumFormat.setMaximumFractionDigits(0);
    			mCostFormat = "%s円";
    		} else {
    			mNumFormat.setMaximumFractionDigits(2);
    			mCostFormat = currency + "%s";
    		}
    		
    		items[0] = getString(R.string.monitor_mode);
    		items[1] = getString(R.string.dday_mode);
    		items[2] = getString(R.string.smoke_free_mode);
    		
    		mListView = (ListView)findViewById(R.id.startList);
    		mListItems = new ArrayList<ListViewRow>();
    		mListAdapter = new ListRowAdapter(this, R.layout.list_row, mListItems);
    		
    		// Row positions are fixed: 0 start date, 1 cigarettes a day, 2 price, 3 mode, 4 d-day
    		// or quit date, 5 quit time, and rows 4 and 5 exist only in the modes that add them.
    		// mDateIndex is set before a date or time dialog opens so the shared listener knows
    		// which row to update.
    		mListView.setOnItemClickListener(new OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    				switch (position) {
    					case 0:
    						mDateIndex = position;
    						showDialog(DATE_DIALOG_ID);
    						break;
    					case 1:
    						numCigDialog.show();
    						break;
    					case 2:
    						priceDialog.show();
    						break;
    					case 3:
    						modeDialog.show();
    						break;
    					case 4:
    						mDateIndex = position;
    						showDialog(D_DATE_DIALOG_ID);
    						break;
    					case 5:
    						mDateIndex = position;
    						showDialog(D_TIME_DIALOG_ID);
    						break;
    				}
    			}
    		});
    		
    		// Every new setup starts in monitor mode, which matches the first choice checked in
    		// the mode dialog and the mode row built by loadListItems.
    		mMode = 1;
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(getString(R.string.pick_mode));
    		// A tap only records the choice: index 0..2 becomes mode 1..3 and takes effect on Set,
    		// so Cancel leaves mMode unchanged.
    		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
    	    	public void onClick(DialogInterface dialog, int item) {
    	    		mPickedMode = item + 1;
    	    	}
    		});
    		builder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener(){
    			public void onClick(DialogInterface dialog, int id) {
    				// The review dialog's title follows the chosen mode, so the confirmation names
    				// it.
    				mMode = mPickedMode;
    				switch(mMode) {
    					case 1:
    						mReviewDialog.setTitle(R.string.monitor_mode);
    						break;
    					case 2:
    						mReviewDialog.setTitle(R.string.dday_mode);
    						break;
    					case 3:
    						mReviewDialog.setTitle(R.string.smoke_free_mode);
    				}
    				ListViewRow o = mListItems.get(3);
    				o.setSubtitle(items[mMode-1]);
    				DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
    				DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
    				Calendar c = Calendar.getInstance();
    				int numRows = mListItems.size();
    				// Rows 4 and 5 are added, reused or dropped so the list matches the mode:
    				// monitor keeps 4 rows, d-day 5 and smoke free 6. The size before the change
    				// picks the case; going from smoke free (6) to d-day, for example, reuses row
    				// 4 and removes the time row.
    				switch(mMode) {
	    				case 1:
	    					ListViewRow row = mListItems.get(3);
	    					row.setTitle(getString(R.string.monitor_mode));
	    					row.setSubtitle(getString(R.string.monitor_mode_desc));
	    					switch(numRows) {
	    						case 5:
	    							mListItems.remove(4);
	    							break;
	    						case 6:
	    							// Drops the date and time rows, indices 4 and 5, in one call.
	    							mListItems.subList(4, 6).clear();
	    							break;
	    					}
	    					break;
	    				case 2:
	    					row = mListItems.get(3);
	    					row.setTitle(getString(R.string.dday_mode));
	    					row.setSubtitle(getString(R.string.dday_mode_desc));
	    					// A new d-day defaults to fourteen days from now at the current time
	    					// of day, until a picked date moves it to midnight.
	    					c.add(Calendar.DAY_OF_MONTH, 14);
	    					mDDate = c.getTime();
	    					switch(numRows) {
	    						case 4:
	            					row = new ListViewRow();
	            					row.setIcon(R.drawable.disclosure2);
	            					row.setTitle(getString(R.string.dday));
	            					row.setSubtitle(df.format(mDDate));
	            					mListItems.add(4, row);
	    							break;
	    						case 5:
	    	    					row = mListItems.get(4);
	    	    					row.setTitle(getString(R.string.dday));
	    	    					row.setSubtitle(df.format(mDDate));
	    	    					break;
	    						case 6:
	    	    					row = mListItems.get(4);
	    	    					row.setTitle(getString(R.string.dday));
	    	    					row.setSubtitle(df.format(mDDate));
	            					mListItems.remove(5);
	    							break;
	    					}
	    					break;
	    				case 3:
	    					row = mListItems.get(3);
	    					row.setTitle(getString(R.string.smoke_free_mode));
	    					row.setSubtitle(getString(R.string.smoke_free_mode_desc));
	    					// The quit moment defaults to now, which startMode accepts because it
	    					// rejects only a quit moment later than the moment Start is pressed.
	    					// Its hour and minute are kept for later date picks.
	    					mDDate = c.getTime();
	    					mQuitHour = mDDate.getHours();
	    					mQuitMin = mDDate.getMinutes();
	    					switch(numRows) {
	    						case 4:
	            					row = new ListViewRow();
	            					row.setIcon(R.drawable.disclosure2);
	            					row.setTitle(getString(R.string.quit_smoking_date));
	            					row.setSubtitle(df.format(mDDate));
	            					mListItems.add(4, row);
	            					row = new ListViewRow();
	            					row.setIcon(R.drawable.disclosure2);
	            					row.setTitle(getString(R.string.quit_smoking_time));
	            					row.setSubtitle(tf.format(mDDate));
	            					mListItems.add(5, row);
	    							break;
	    						case 5:
	    							row = mListItems.get(4);
	    	    					row.setTitle(getString(R.string.quit_smoking_date));
	    	    					row.setSubtitle(df.format(mDDate));
	            					row = new ListViewRow();
	            					row.setIcon(R.drawable.disclosure2);
	            					row.setTitle(getString(R.string.quit_smoking_time));
	            					row.setSubtitle(tf.format(mDDate));
	            					mListItems.add(5, row);
	    							break;
	    						case 6:
	    							// Already in the smoke-free layout, so only the two subtitles
	    							// are refreshed with the new default.
	    							mListItems.get(4).setSubtitle(df.format(mDDate));
	    							mListItems.get(5).setSubtitle(tf.format(mDDate));
	    							break;
	    					}
	    					break;
    				}
    				// Rows are changed in place, so the adapter is bound again and told to redraw.
    				mListView.setAdapter(mListAdapter);
    				mListAdapter.notifyDataSetChanged();
    				dialog.dismiss();
    			}
    		});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
    		modeDialog = builder.create();
            
    		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            // Each edit dialog inflates its own copy of the dialog_edit layout, which gives it a
            // separate title and EditText.
            View layout = inflater.inflate(R.layout.dialog_edit, (ViewGroup) findViewById(R.id.dialog_edit_layout_root));
    		TextView dialog_title = (TextView) layout.findViewById(R.id.dialog_title);
    		dialog_title.setText(getString(R.string.msg_enter_num_cigs));
    		mNumCigEditText = (EditText) layout.findViewById(R.id.dialog_edit);
    		mNumCigEditText.setHint(getString(R.string.enter_number));
    		mNumCigEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
    		// Fills the field from a count stored earlier; a stored zero leaves it empty with the
    		// hint showing.
    		int numcigs = prefs.getInt("numCigs", 0);
    		if (numcigs!=0) mNumCigEditText.setText(String.format("%d", numcigs));
    		AlertDialog.Builder numCigBuilder = new AlertDialog.Builder(this);
    		numCigBuilder.setTitle(getString(R.string.cigarettes_a_day));
    		numCigBuilder.setView(layout);
    		numCigBuilder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener(){
		    	public void onClick(DialogInterface dialog, int id) {
		    		String result = mNumCigEditText.getText().toString();
		    		// An empty field, or digits beyond what an int holds, keeps the previous value.
		    		if (result.matches(COUNT_PATTERN)) {
		    			// Only the field and its row change here; nothing is saved until startMode
		    			// runs.
		    			mNumberCigsADay = Integer.parseInt(mNumCigEditText.getText().toString());
		    			ListViewRow o = mListItems.get(1);
		    			o.setSubtitle(String.format(getString(R.string.formatter_cigs), mNumberCigsADay));
		    			mListView.setAdapter(mListAdapter);
		    			mListAdapter.notifyDataSetChanged();
		    		}
		    		dialog.dismiss();
		    	}
		    });
		    numCigBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int id) {
		    		dialog.cancel();
		    	}
		    });
		    numCigDialog = numCigBuilder.create();
		    
		    // Price dialog
    		layout = inflater.inflate(R.layout.dialog_edit, (ViewGroup) findViewById(R.id.dialog_edit_layout_root));
    		TextView priceTitle = (TextView) layout.findViewById(R.id.dialog_title);
    		priceTitle.setText(getString(R.string.msg_enter_cig_price));
    		mPriceEditText = (EditText) layout.findViewById(R.id.dialog_edit);
    		mPriceEditText.setHint(getString(R.string.enter_price));
    		mPriceEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    		float cigprice = prefs.getFloat("cigPrice", 0);
    		// The stored price is written back with a '.' point: whole numbers for Korean and
    		// Japanese, and Locale.US with two decimals elsewhere, so 4.5 becomes 4.50. The text
    		// therefore passes PRICE_PATTERN even where the default locale writes a comma.
    		if (cigprice!=0) {
    			if (lang.compareTo("ko")==0) {
    				mPriceEditText.setText(String.format("%.0f", cigprice));
    			} else if (lang.compareTo("ja")==0) {
    				mPriceEditText.setText(String.format("%.0f", cigprice));
    			} else {
    				mPriceEditText.setText(String.format(Locale.US, "%.2f", cigprice));
    			}
    		}
    		AlertDialog.Builder priceBuilder = new AlertDialog.Builder(this);
    		priceBuilder.setTitle(getString(R.string.price_of_cigarettes));
    		priceBuilder.setView(layout);
    		priceBuilder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener(){
		    	public void onClick(DialogInterface dialog, int id) {
		    		String result = mPriceEditText.getText().toString();
		    		// An empty field, or one that is not a number such as a lone ".", keeps the
		    		// previous price.
		    		if (result.matches(PRICE_PATTERN)) {
		    			mCigPrice = Float.parseFloat(mPriceEditText.getText().toString());
		    			ListViewRow o = mListItems.get(2);
		    			// Outside Korean and Japanese, a price of 4.5 gives the currency symbol
		    			// followed by 4.5; in Japanese, 230 gives 230円.
		    			o.setSubtitle(String.format(mCostFormat, mNumFormat.format(mCigPrice)));
		    			mListView.setAdapter(mListAdapter);
		    			mListAdapter.notifyDataSetChanged();
		    		}
		    		dialog.dismiss();
		    	}
		    });
		    priceBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int id) {
		    		dialog.cancel();
		    	}
		    });
    		priceDialog = priceBuilder.create();
    		
    		// Create error dialog
    		AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
    		errorBuilder.setTitle("Error");
            // One TextView serves every error message; callers set its text just before showing
            // mErrorDialog.
            mErrorView = new TextView(this);
            mErrorView.setPadding(10,5,10,5);
            mErrorView.setGravity(Gravity.CENTER);
            errorBuilder.setView(mErrorView);
			errorBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
    		mErrorDialog = errorBuilder.create();
    		
    		// Create review dialog
    		AlertDialog.Builder reviewBuilder = new AlertDialog.Builder(this);
    		// The title starts as monitor mode and is changed by the mode dialog's Set button.
    		reviewBuilder.setTitle(getString(R.string.monitor_mode));
    		TextView msgView = new TextView(this);
    		msgView.setText(getString(R.string.confirm_message));
    		msgView.setPadding(10,5,10,5);
    		msgView.setGravity(Gravity.CENTER);
    		reviewBuilder.setView(msgView);
			reviewBuilder.setPositiveButton(getString(R.string.start), new DialogInterface.OnClickListener(){
		    	public void onClick(DialogInterface dialog, int id) {
		    		// Closes the confirmation before startMode, which may show the error dialog or
		    		// finish the activity.
		    		dialog.dismiss();
     				startMode();
		    	}
		    });
			reviewBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int id) {
		    		dialog.cancel();
		    	}
		    });
			mReviewDialog = reviewBuilder.create();
    		
    		mProgressDialog = new ProgressDialog(self);
       		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		mProgressDialog.setMessage("Checking license...");
    		mProgressDialog.setCancelable(false);

    		
    		Button startButton = (Button) findViewById(R.id.start_button);
    		startButton.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
    				// Start only asks for confirmation; checking and saving happen in startMode.
    				mReviewDialog.show();
    			}
    		});
		
    		Bundle extras = getIntent().getExtras();
    		if (extras != null) {
    			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    		}
   		
            // Runs last, after mListView and mListAdapter exist and any widget id has been read.
            loadListItems();
        }
    }
    
    /**
     * Builds the four fixed rows from shared preferences into mListItems and binds the adapter. A
     * zero or missing stored value shows the unknown text and leaves the matching field unset, so
     * startMode still asks for it; a non-zero value is also copied into its field, so an untouched
     * row counts as given.
     */
    private void loadListItems() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(self);
    	ListViewRow row;
    	
		row = new ListViewRow();
		// The first row and the mode row carry section headers, which the adapter shows above
		// them.
		row.setShowHeader(getString(R.string.smoking_profile));
		row.setIcon(R.drawable.disclosure2);
		row.setTitle(getString(R.string.start_date_of_smoking));
		long date = prefs.getLong("startDate", 0);
		if (date!=0) {
			mStartDate = new Date(date);
			row.setSubtitle(mDateFormatter.format(date));
		} else {
			row.setSubtitle(getString(R.string.unknown));
		}
		mListItems.add(row);
		
		row = new ListViewRow();
		row.setIcon(R.drawable.disclosure2);
		row.setTitle(getString(R.string.cigarettes_a_day));
		int numcigs = prefs.getInt("numCigs", 0);
		if (numcigs!=0) {
			mNumberCigsADay = numcigs;
			row.setSubtitle(String.format(getString(R.string.formatter_cigs), numcigs));
		} else {
			row.setSubtitle(getString(R.string.unknown));
		}
		mListItems.add(row);
    	
		row = new ListViewRow();
		row.setIcon(R.drawable.disclosure2);
		row.setTitle(getString(R.string.price_of_cigarettes));
		float price = prefs.getFloat("cigPrice", 0);
		if (price!=0) {
			mCigPrice = price;
			row.setSubtitle(String.format(getString(R.string.formatter_cost), price));
		} else {
			row.setSubtitle(getString(R.string.unknown));
		}
		mListItems.add(row);
		
		row = new ListViewRow();
		row.setShowHeader(getString(R.string.mode_setting));
		row.setIcon(R.drawable.disclosure2);
		// mMode is 1 when onCreate calls this, so the monitor case is the one taken there.
		switch(mMode) {
		case 1:
			row.setTitle(getString(R.string.monitor_mode));
			row.setSubtitle(getString(R.string.monitor_mode_desc));
			break;
		case 2:
			row.setTitle(getString(R.string.dday_mode));
			row.setSubtitle(getString(R.string.dday_mode_desc));
			break;
		case 3:
			row.setTitle(getString(R.string.smoke_free_mode));
			row.setSubtitle(getString(R.string.smoke_free_mode_desc));
			break;
		}
		mListItems.add(row);
		mListView.setAdapter(mListAdapter);
    }
    
    /**
     * Checks the entered values, then stores them and the mode's starting state in shared
     * preferences, seeds the database, tells the monitor service and the widget, returns RESULT_OK
     * with the widget id, and finishes. Any failed check shows mErrorDialog and returns with
     * nothing written.
     */
    private void startMode() {
    	boolean isOK = true;
    	// The start date, cigarettes a day and price are required.
    	if (mStartDate==null) isOK=false;
    	if (mNumberCigsADay==0) isOK=false;
    	if (mCigPrice==0) isOK=false;
  	
    	if (isOK==false) {
    		mErrorView.setText(getString(R.string.error_missing));
			mErrorDialog.show();
    	} else {
    		// Modes 2 and 3 need mDDate, which the mode dialog sets whenever either one is chosen.
    		switch(mMode) {
    		case 2:
    			// A d-day must lie ahead. Picking today sets it to the midnight just past, so it
    			// is rejected, while tomorrow passes.
    			if (mDDate.before(new Date())) {
    				mErrorView.setText(getString(R.string.error_dday));
    				mErrorDialog.show();
    				return;
    			}
    			break;
    		case 3:
    			// A smoke-free quit moment must not lie ahead, so a time picked later today is
    			// refused until that time has come.
    			if (mDDate.after(new Date())) {
    				mErrorView.setText(getString(R.string.error_quit_date));
    				mErrorDialog.show();
    				return;
    			}
    			break;
    		}
    		
    		// One timestamp is used for lastDate and for the d-day count, so the two agree.
    		Date now = new Date();
    		MyDBAdapter dbAdapter = new MyDBAdapter(self);
    		dbAdapter.open();
    		
    		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
    		// Writing a mode above zero is what makes a later onCreate close at once.
    		editor.putInt("mode", mMode);
			editor.putLong("startDate", mStartDate.getTime());
			
			editor.putLong("lastDate", now.getTime());
			editor.putInt("numCigs", mNumberCigsADay);
			editor.putFloat("cigPrice", mCigPrice);
			editor.putInt("todayCigs", 0);
			// Set current day's target to default number of cigs
			editor.putInt("targetCigs", mNumberCigsADay);
			// Set default currency symbol
			editor.putString("currency", DecimalFormatSymbols.getInstance(Locale.getDefault()).getCurrencySymbol());
			// Turn on notifications (as a default action)
			editor.putBoolean("notify", true);
			editor.putInt("nid", 0);
			editor.putBoolean("isUpdating", false);
			// Show instruction at the first run
			editor.putBoolean("showHelp", true);
			editor.putInt("updateCounter", 1);
			editor.putInt("ddayLeft", 0);
			editor.putFloat("todayCost", 0);
    		
    		switch(mMode) {
    			case 1:
        			editor.putBoolean("updateReason", true);
        			editor.putBoolean("showNumCigs", false);
        			editor.putInt("smokingDays", 1);
        			// Monitor mode has no target day, so dDate is stored as 0.
        			editor.putLong("dDate", 0);
        			initMonitorDday(dbAdapter);
    				break;
    			case 2:
    				// 86400000 ms per day
    				int ddayleft = (int)Math.floor((mDDate.getTime() - now.getTime()) / 86400000L) + 1;
    				editor.putInt("ddayLeft", ddayleft);
        			editor.putBoolean("updateReason", true);
        			editor.putBoolean("showNumCigs", false);
        			editor.putInt("smokingDays", 1);
    				editor.putLong("dDate", mDDate.getTime());
        			initMonitorDday(dbAdapter);
    				break;
    			case 3:
    				editor.putLong("dDate", mDDate.getTime());
    				editor.putLong("quitDate", mDDate.getTime());
    				editor.putFloat("purchasedTotal", 0);
    				// Seeding runs before the queries below, which read the earliest still-hidden
    				// milestone and the cheapest wish item back from the fresh rows.
    				initSmokeFree(dbAdapter);
    				// Rows with status 0, ordered by date, so the first is the 20-minute milestone
    				// just inserted. Columns 0, 1, 3 and 4 are stored as id, date, title and note,
    				// so this depends on the table's column order.
    				Cursor cursor = dbAdapter.getCursor("select * from targettable where status=0 order by date");
    	    		startManagingCursor(cursor);
    	    		if (cursor.moveToFirst()) {
    	    			editor.putInt("targetId", cursor.getInt(0));
    	    			editor.putLong("targetDate", cursor.getLong(1));
    	    			editor.putString("targetTitle", cursor.getString(3));
    	    			editor.putString("targetNote", cursor.getString(4));
    	    		}
    	    		// Get the configured wish item
    	    		cursor = dbAdapter.getCursor("select * from wishitemtable where status=0 order by price");
    	    		startManagingCursor(cursor);
    	    		if (cursor.moveToFirst()) {
    	    			editor.putInt("wishId", cursor.getInt(0));
    	    			editor.putString("wishItem", cursor.getString(1));
    	    			editor.putFloat("wishItemPrice", cursor.getFloat(2));
    	    		}
    				break;
    			default:
    				editor.putLong("dDate", 0);
    		}
    		
    		// commit writes synchronously, so the service and the widget woken below read the new
    		// values.
    		editor.commit();
    		
		    // Asks, through a PendingIntent built by MySmokLog, for a MONITOR_UPDATE for this
		    // widget. A cancelled intent is only logged, and the start still completes.
		    PendingIntent intent = MySmokLog.makeControlPendingIntent(self, MonitorTimerService.MONITOR_UPDATE, mAppWidgetId);
			try {
				intent.send();
			} catch (CanceledException e) {
				e.printStackTrace();
			}
			
			// Explicit broadcast to MySmokLog with FORCE_WIDGET_UPDATE so the widget redraws now.
			Intent active = new Intent(this, MySmokLog.class);
			active.setAction(FORCE_WIDGET_UPDATE);
			sendBroadcast(active);
			
    		// The widget configuration result carries EXTRA_APPWIDGET_ID, and RESULT_OK replaces
    		// the RESULT_CANCELED set in onCreate.
    		Intent resultValue = new Intent();
    		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    		setResult(RESULT_OK, resultValue);
			
			dbAdapter.close();
			finish();
    	}
    }
    
    /**
     * Seeds the quit-reason and smoking-reason tables with six built-in entries each, but only
     * into a table whose count is zero, so starting again keeps existing rows and adds no
     * duplicates. Smoking reasons start with a total of 0, and each count cursor is closed before
     * the next query.
     */
    private void initMonitorDday(MyDBAdapter adapter) {
    	Cursor cursor;
    	ContentValues reason;
    	
	    // Initialising the quit reason table
	    cursor = adapter.getCursor("select count(*) from quitsmokingreasontable");
	    if (cursor.moveToFirst()) {
	    	if (cursor.getInt(0)==0) {
	    		// Init quit smoking reason table
	    		reason = new ContentValues();
	    		reason.put("reason", getString(R.string.quit_smoking_reason1));
	    		adapter.insertRow("quitsmokingreasontable", reason);
	    		reason = new ContentValues();
	    		reason.put("reason", getString(R.string.quit_smoking_reason2));
	    		adapter.insertRow("quitsmokingreasontable", reason);
	    		reason = new ContentValues();
	    		reason.put("reason", getString(R.string.quit_smoking_reason3));
	    		adapter.insertRow("quitsmokingreasontable", reason);
	    		reason = new ContentValues();
	    		reason.put("reason", getString(R.string.quit_smoking_reason4));
	    		adapter.insertRow("quitsmokingreasontable", reason);
	    		reason = new ContentValues();
	    		reason.put("reason", getString(R.string.quit_smoking_reason5));
	    		adapter.insertRow("quitsmokingreasontable", reason);
	    		reason = new ContentValues();
	    		reason.put("reason", getString(R.string.quit_smoking_reason6));
	    		adapter.insertRow("quitsmokingreasontable", reason);
			}
	    }
	    cursor.close();
	    
	    // Initialising the smoking reason table
	    cursor = adapter.getCursor("select count(*) from smokingreasontable");
	    if (cursor.moveToFirst()) {
	    	if (cursor.getInt(0)==0) {
	    		// Init smoking reason table
				reason = new ContentValues();
				reason.put("reason", getString(R.string.smoking_reason1));
				reason.put("total", 0);
				adapter.insertRow("smokingreasontable", reason);
	    		reason = new ContentValues();
	    		reason.put("reason", getString(R.string.smoking_reason2));
	    		reason.put("total", 0);
	    		adapter.insertRow("smokingreasontable", reason);
	    		reason = new ContentValues();
	    		reason.put("reason", getString(R.string.smoking_reason3));
	    		reason.put("total", 0);
	    		adapter.insertRow("smokingreasontable", reason);
	    		reason = new ContentValues();
	    		reason.put("reason", getString(R.string.smoking_reason4));
	    		reason.put("total", 0);
	    		adapter.insertRow("smokingreasontable", reason);
	    		reason = new ContentValues();
	    		reason.put("reason", getString(R.string.smoking_reason5));
	    		reason.put("total", 0);
	    		adapter.insertRow("smokingreasontable", reason);
	    		reason = new ContentValues();
	    		reason.put("reason", getString(R.string.smoking_reason6));
	    		reason.put("total", 0);
	    		adapter.insertRow("smokingreasontable", reason);
			}
	    }
	    cursor.close();

    }
    
    /**
     * Replaces every target and wish item with a fresh set: twelve milestones dated from the quit
     * moment mDDate and six wish items priced by language, all with status 0. mDDate must be set
     * first; startMode calls this only in mode 3, where the mode dialog has set it.
     */
    public void initSmokeFree(MyDBAdapter adapter) {
    	ContentValues target;
    	
		// Deleting first keeps a restart from stacking a second set of rows.
		adapter.runCommand("delete from targettable");
		adapter.runCommand("delete from wishitemtable");
		
		// Fixing the targets
    	// Set d-date as the starting date
		Calendar c = Calendar.getInstance();
		// Target 1 - 20 mins
		target = new ContentValues();
		c.setTime(mDDate);
		c.add(Calendar.MINUTE, 20);
		target.put("date", c.getTimeInMillis());
		target.put("title", getString(R.string.milestone_20min_title));
		target.put("note", getString(R.string.milestone_20min));
		target.put("status", 0); // Don't reveal yet
		adapter.insertRow("targettable", target);
		// Target 2 - 8 hours
		target = new ContentValues();
		c.setTime(mDDate);
		c.add(Calendar.HOUR, 8);
		target.put("date", c.getTimeInMillis());
		target.put("title", getString(R.string.milestone_8hour_title));
		target.put("note", getString(R.string.milestone_8hour));
		target.put("status", 0); // Don't reveal yet
		adapter.insertRow("targettable", target);
		// Target 3 - 1 day
		target = new ContentValues();
		c.setTime(mDDate);
		c.add(Calendar.DAY_OF_MONTH, 1);
		target.put("date", c.getTimeInMillis());
		target.put("title", getString(R.string.milestone_1day_title));
		target.put("note", getString(R.string.milestone_1day));
		target.put("status", 0); // Don't reveal yet
		adapter.insertRow("targettable", target);
		// Target 4 - 2 days
		target = new ContentValues();
		c.setTime(mDDate);
		c.add(Calendar.DAY_OF_MONTH, 2);
		target.put("date", c.getTimeInMillis());
		target.put("title", getString(R.string.milestone_2day_title));
		target.put("note", getString(R.string.milestone_2day));
		target.put("status", 0); // Don't reveal yet
		adapter.insertRow("targettable", target);
		// Target 5 - 1 week
		target = new ContentValues();
		c.setTime(mDDate);
		c.add(Calendar.DAY_OF_MONTH, 7);
		target.put("date", c.getTimeInMillis());
		target.put("title", getString(R.string.milestone_1week_title));
		target.put("note", getString(R.string.milestone_1week));
		target.put("status", 0); // Don't reveal yet
		adapter.insertRow("targettable", target);
		// Target 6 - 3 weeks
		target = new ContentValues();
		c.setTime(mDDate);
		c.add(Calendar.DAY_OF_MONTH, 21);
		target.put("date", c.getTimeInMillis());
		target.put("title", getString(R.string.milestone_3week_title));
		target.put("note", getString(R.string.milestone_3week));
		target.put("status", 0); // Don't reveal yet
		adapter.insertRow("targettable", target);
		// Target 7 - 3 months
		target = new ContentValues();
		c.setTime(mDDate);
		// Month and year adds clamp the day, so a quit on the 31st plus three months lands on the
		// last day of a shorter month, at the same time of day.
		c.add(Calendar.MONTH, 3);
		target.put("date", c.getTimeInMillis());
		target.put("title", getString(R.string.milestone_3month_title));
		target.put("note", getString(R.string.milestone_3month));
		target.put("status", 0); // Don't reveal yet
		adapter.insertRow("targettable", target);
		// Target 8 - 9 months
		target = new ContentValues();
		c.setTime(mDDate);
		c.add(Calendar.MONTH, 9);
		target.put("date", c.getTimeInMillis());
		target.put("title", getString(R.string.milestone_9month_title));
		target.put("note", getString(R.string.milestone_9month));
		target.put("status", 0); // Don't reveal yet
		adapter.insertRow("targettable", target);
		// Target 9 - 1 year
		target = new ContentValues();
		c.setTime(mDDate);
		c.add(Calendar.YEAR, 1);
		target.put("date", c.getTimeInMillis());
		target.put("title", getString(R.string.milestone_1year_title));
		target.put("note", getString(R.string.milestone_1year));
		target.put("status", 0); // Don't reveal yet
		adapter.insertRow("targettable", target);
		// Target 10 - 5 year
		target = new ContentValues();
		c.setTime(mDDate);
		c.add(Calendar.YEAR, 5);
		target.put("date", c.getTimeInMillis());
		target.put("title", getString(R.string.milestone_5year_title));
		target.put("note", getString(R.string.milestone_5year));
		target.put("status", 0); // Don't reveal yet
		adapter.insertRow("targettable", target);
		// Target 11 - 10 year
		target = new ContentValues();
		c.setTime(mDDate);
		c.add(Calendar.YEAR, 10);
		target.put("date", c.getTimeInMillis());
		target.put("title", getString(R.string.milestone_10year_title));
		target.put("note", getString(R.string.milestone_10year));
		target.put("status", 0); // Don't reveal yet
		adapter.insertRow("targettable", target);
		// Target 12 - 15 year
		target = new ContentValues();
		c.setTime(mDDate);
		c.add(Calendar.YEAR, 15);
		target.put("date", c.getTimeInMillis());
		target.put("title", getString(R.string.milestone_15year_title));
		target.put("note", getString(R.string.milestone_15year));
		target.put("status", 0); // Don't reveal yet
		adapter.insertRow("targettable", target);
			
		// Wish prices follow the same language split as the price display: whole amounts for
		// Korean and Japanese, two decimals elsewhere.
		String lang = Locale.getDefault().getLanguage();
		
		// 1st wish item
		ContentValues wishitem = new ContentValues();
		wishitem.put("item", getString(R.string.wish_item_1));
		if (lang.compareTo("ko")==0) {
			wishitem.put("price", 2000);
		} else if (lang.compareTo("ja")==0) {
			wishitem.put("price", 230);
		} else {
			wishitem.put("price", 1.99);
		}
		wishitem.put("status", 0); // Don't reveal yet
		adapter.insertRow("wishitemtable", wishitem);
		
		// 2nd wish item
		wishitem = new ContentValues();
		wishitem.put("item", getString(R.string.wish_item_2));
		if (lang.compareTo("ko")==0) {
			wishitem.put("price", 5000);
		} else if (lang.compareTo("ja")==0) {
			wishitem.put("price", 500);
		} else {
			wishitem.put("price", 4.99);
		}
		wishitem.put("status", 0); // Don't reveal yet
		adapter.insertRow("wishitemtable", wishitem);
		
		// 3rd wish item
		wishitem = new ContentValues();
		wishitem.put("item", getString(R.string.wish_item_3));
		if (lang.compareTo("ko")==0) {
			wishitem.put("price", 30000);
		} else if (lang.compareTo("ja")==0) {
			wishitem.put("price", 2000);
		} else {
			wishitem.put("price", 19.99);
		}
		wishitem.put("status", 0); // Don't reveal yet
		adapter.insertRow("wishitemtable", wishitem);
		
		// 4th wish item
		wishitem = new ContentValues();
		wishitem.put("item", getString(R.string.wish_item_4));
		if (lang.compareTo("ko")==0) {
			wishitem.put("price", 50000);
		} else if (lang.compareTo("ja")==0) {
			wishitem.put("price", 4500);
		} else {
			wishitem.put("price", 49.99);
		}
		wishitem.put("status", 0); // Don't reveal yet
		adapter.insertRow("wishitemtable", wishitem);
		
		// 5th wish item
		wishitem = new ContentValues();
		wishitem.put("item", getString(R.string.wish_item_5));
		if (lang.compareTo("ko")==0) {
			wishitem.put("price", 180000);
		} else if (lang.compareTo("ja")==0) {
			wishitem.put("price", 15000);
		} else {
			wishitem.put("price", 199.99);
		}
		wishitem.put("status", 0); // Don't reveal yet
		adapter.insertRow("wishitemtable", wishitem);
		
		// 6th wish item
		wishitem = new ContentValues();
		wishitem.put("item", getString(R.string.wish_item_6));
		if (lang.compareTo("ko")==0) {
			wishitem.put("price", 300000);
		} else if (lang.compareTo("ja")==0) {
			wishitem.put("price", 30000);
		} else {
			wishitem.put("price", 299.99);
		}
		wishitem.put("status", 0); // Don't reveal yet
		adapter.insertRow("wishitemtable", wishitem);
    }
    
	/**
	 * Creates the dialog for a showDialog id. The Activity keeps the created dialog and reuses it
	 * on later showDialog calls with the same id, so the starting values below are read only the
	 * first time. An unknown id gives null.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog;   	
	    switch (id) {
	    	case DATE_DIALOG_ID:
	    		// Get the current start date as a starting point
	    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(self);
    			Calendar c = Calendar.getInstance();
    			long start = prefs.getLong("startDate", 0);
    			if (start!=0) c.setTimeInMillis(start);
	    		dialog = new DatePickerDialog(
	    			this,
	    			mDateSetListener,
	    			c.get(Calendar.YEAR),
	    			c.get(Calendar.MONTH),
	    			c.get(Calendar.DAY_OF_MONTH)
	    		);
	    		break;
	    	case D_DATE_DIALOG_ID:
    			// The d-day and quit-date picker opens on today, not on the current mDDate.
    			c = Calendar.getInstance();
	    		dialog = new DatePickerDialog(
		    		this,
		    		mDateSetListener,
		    		c.get(Calendar.YEAR),
		    		c.get(Calendar.MONTH),
		    		c.get(Calendar.DAY_OF_MONTH)
	    		);
	    		break;
			case D_TIME_DIALOG_ID:
				c = Calendar.getInstance();
				// A 24-hour picker opening at the current time; its result goes to
				// mTimeSetListener.
				dialog = new TimePickerDialog(
					this,
					mTimeSetListener,
					c.get(Calendar.HOUR_OF_DAY),
					c.get(Calendar.MINUTE),
					true
				);
				break;
	    	// Offers to open the app's store page or to quit; both buttons finish the activity.
	    	case LICENSE_ERROR_DIALOG_ID:
	    		dialog = new AlertDialog.Builder(this)
	    			.setIcon(R.drawable.facts)
	    			.setTitle(R.string.unlicensed_dialog_title)
	    			.setMessage(R.string.unlicensed_dialog_body)
	    			.setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));
	    					startActivity(marketIntent);
	    					finish();
	    				}
	    			})
	    			.setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					finish();
	    				}
	    			})
	    			.create();
	    		break;
	    	default:
	    		dialog = null;
	    }
	    return dialog;
	}
	
	/**
	 * Shared by both date pickers. mDateIndex, set on the row click, tells whether the start date
	 * (row 0) or the d-day or quit date (row 4) was picked. Only year, month and day come from the
	 * picker; the rest of the calendar starts at the current moment.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				Calendar c = Calendar.getInstance();
				ListViewRow o = mListItems.get(mDateIndex);
				
				switch(mDateIndex) {
					case 0:
						// The start date keeps the current time of day.
						c.set(Calendar.YEAR, year);
						c.set(Calendar.MONTH, month);
						c.set(Calendar.DAY_OF_MONTH, day);
						mStartDate = c.getTime();
						o.setSubtitle(mDateFormatter.format(mStartDate));
						break;
					case 4:
						c.set(Calendar.YEAR, year);
						c.set(Calendar.MONTH, month);
						c.set(Calendar.DAY_OF_MONTH, day);
						
						// D-day mode sets time to the midnight
						// Smoke free mode has separate time setting
						if (mMode==2) {
							c.set(Calendar.HOUR_OF_DAY, 0);
							c.set(Calendar.MINUTE, 0);
							c.set(Calendar.SECOND, 0);
						} else {
							// Keeps the quit time chosen earlier: a time of 22:50 followed by a
							// new date gives 22:50 on that date.
							c.set(Calendar.HOUR_OF_DAY, mQuitHour);
							c.set(Calendar.MINUTE, mQuitMin);
							c.set(Calendar.SECOND, 0);
						}
						
						mDDate = c.getTime();
						o.setSubtitle(mDateFormatter.format(mDDate));
						break;
				}
				mListView.setAdapter(mListAdapter);
				mListAdapter.notifyDataSetChanged();
			}
		};
		
	/**
	 * Applies a picked hour and minute to the day already in mDDate and updates the time row,
	 * index 5. The hour and minute are also kept in mQuitHour and mQuitMin for later date picks.
	 * mDDate is non-null here because the time row exists only after the mode dialog has set it.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener =
		new TimePickerDialog.OnTimeSetListener() { 
			public void onTimeSet(TimePicker view, int hour, int min) {
				DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
				Calendar c = Calendar.getInstance();
				// Date.getYear counts from 1900, hence the +1900, and getMonth is zero-based like
				// Calendar.MONTH, so it needs no shift.
				c.set(Calendar.YEAR, mDDate.getYear() + 1900);
				c.set(Calendar.MONTH, mDDate.getMonth());
				c.set(Calendar.DAY_OF_MONTH, mDDate.getDate());
				c.set(Calendar.HOUR_OF_DAY, hour);
				c.set(Calendar.MINUTE, min);
				mQuitHour = hour;
				mQuitMin = min;
				mDDate = c.getTime();
				ListViewRow o = mListItems.get(5);
				o.setSubtitle(tf.format(mDDate));
				mListView.setAdapter(mListAdapter);
				mListAdapter.notifyDataSetChanged();
			}
		};
    
    /**
     * Draws each ListViewRow with the two-line row layout and shows a section header only on rows
     * that ask for one. It holds the list passed to its constructor, which is mListItems, so rows
     * changed in place show on the next redraw.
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
		    // Reuses a recycled row view when the list offers one; otherwise it inflates
		    // list_row_two_line, not the layout id passed to the constructor.
		    if (v == null) {
		    	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	v = vi.inflate(R.layout.list_row_two_line, null);
		    }
		    ListViewRow o = items.get(position);
		    boolean showHeader = o.getShowHeader();
		    if (o != null) {
		    	TextView hv = (TextView) v.findViewById(R.id.header);
		    	if (hv != null) {
		    		// On other rows the header is hidden explicitly, since a recycled view may
		    		// still show one from an earlier row.
		    		if (showHeader) {
		    			hv.setVisibility(View.VISIBLE);
		    			hv.setText(o.getHeader());
		    		} else {
		    			hv.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	ImageView iv = (ImageView) v.findViewById(R.id.icon);
		    	if (iv != null) {
		    		iv.setImageResource(o.getIcon());
		    	}
		    	
		        TextView tt = (TextView) v.findViewById(R.id.title);
		        if (tt != null) tt.setText(o.getTitle());
		            
		        TextView bt = (TextView) v.findViewById(R.id.subtitle);
		        if(bt != null) bt.setText(o.getSubtitle());
		    }
		    return v;
		}
    }
    
}
