/*
 * Shows the monitor-mode settings as an eight-row list and saves each chosen value in the default
 * SharedPreferences. onCreate loads the stored values, builds the rows through initSettings, then
 * creates every dialog up front so that a tap only has to show one. When a value dialog is
 * confirmed, it writes its key, edits the matching row in mListItems by its fixed index and
 * redraws the list; some also broadcast to MySmokLog. The two date rows share one listener, and
 * mDateMode, set just before showDialog, tells that listener which date is being edited.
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

public class MonitorSetting extends Activity {
	
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog: 0 opens the smoking start date
	 * and 1 opens the d-day.
	 */
	static final int DATE_DIALOG_ID = 0;
	static final int D_DATE_DIALOG_ID = 1;
	
	
	/**
	 * Last price accepted by the price dialog, stored under "cigPrice".
	 */
	private float mCigPrice;
	private int mNumberCigsADay;
	/**
	 * Set to the tapped row position, 3 for the d-day or 5 for the start date, just before a date
	 * dialog is shown; mDateSetListener reads it to decide which preference to write.
	 */
	private int mDateMode;
	private EditText mNumCigEditText;
	private EditText mPriceEditText;
	private EditText mTargetEdit;
	/**
	 * String.format pattern with one %s slot, which takes the price already formatted by
	 * mNumFormat; onCreate picks the pattern by language.
	 */
	private String mCostFormat;
	
	private TextView mErrorView;
	private NumberFormat mNumFormat;
	
	/**
	 * Being static, one value is shared by every instance in the process; onCreate reloads it from
	 * "notify" each time.
	 */
	private static boolean mNotify;
	/**
	 * Used as an index into rateItems, so it must stay in 0..4; it also preselects the item in the
	 * rate dialog.
	 */
	private int mRefreshRate;
	
	/**
	 * initSettings fixes the row order, and the click handler and every dialog address rows by
	 * position: 0 notification, 1 rate, 2 target, 3 d-day, 4 reasons, 5 start date, 6 cigarettes a
	 * day, 7 price.
	 */
	private ArrayList<ListViewRow> mListItems;
	private ListView mListView;
	
	/**
	 * Today's target count, stored under "targetCigs".
	 */
	private int mNumCigs;
	
	/**
	 * Labels for the five refresh rates, filled from resources in onCreate before initSettings
	 * reads them through mRefreshRate.
	 */
	String rateItems[] = new String[5];
	final CharSequence[] currencyItems = {"USD $","GBP \u00A3", "EUR \u20AC", "JPY \u00A5", "KRW \u20A9"};
	final CharSequence[] onOffItems = {"Off" , "On"} ;
	
	private ListRowAdapter mListAdapter;

	private AlertDialog mNumCigDialog;
	private AlertDialog mPriceDialog;
	private AlertDialog mErrorDialog;
	private AlertDialog mTargetDialog;
	private AlertDialog mRateDialog;
	private AlertDialog mQuitDialog;
	private AlertDialog mQuitSmokingDialog;
	
	/**
	 * Lets the anonymous listeners below pass the activity where a Context is needed.
	 */
	private Context self = this;
	
	/**
	 * The dialogs built here capture prefs and the edit fields, and they are created only once, so
	 * each later show reuses the same dialog, field and text.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monitor_setting);
		AdView adView = (AdView)this.findViewById(R.id.ad);
		adView.requestFreshAd();
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(self);
		
		rateItems[0] = this.getString(R.string.every_min);
		rateItems[1] = this.getString(R.string.every_5_min);
		rateItems[2] = this.getString(R.string.every_15_min);
		rateItems[3] = this.getString(R.string.every_30_min);
		rateItems[4] = this.getString(R.string.every_hour);
		
		// Formatter for the default locale; its maximum fraction digits are set per language
		// below.
		mNumFormat = NumberFormat.getNumberInstance();
		
		// A default locale that has no country gives the generic currency sign.
		String currency = DecimalFormatSymbols.getInstance(Locale.getDefault()).getCurrencySymbol();
		
		String lang = Locale.getDefault().getLanguage();
		// Korean and Japanese prices show no decimals and end with a fixed suffix character. Other
		// languages show up to two decimals after the locale's currency symbol, so 4.5 in a US
		// locale gives "$4.5".
		if(lang.compareTo("ko") == 0){
			mNumFormat.setMaximumFractionDigits(0);
			mCostFormat = "%s\uC6D0";
		}else if(lang.compareTo("ja") == 0){
			mNumFormat.setMaximumFractionDigits(0);
			mCostFormat = "%s\u5186";
		}else{
			mNumFormat.setMaximumFractionDigits(2);
			mCostFormat = currency + "%s";
		}

		// Target and rate are read before initSettings, which uses mNumCigs and mRefreshRate to
		// fill rows 1 and 2.
		mNumCigs = prefs.getInt("targetCigs",0);
		mRefreshRate = prefs.getInt("refreshRate",2);
		// The default here is true, as for the check icon in initSettings and for the timer
		// service, so with no stored value the first tap turns notifications off.
		mNotify = prefs.getBoolean("notify", true);
		
		mListItems = new ArrayList<ListViewRow>();
		mListView = (ListView)findViewById(R.id.monitor_setting_list);
		// The adapter wraps mListItems itself, so rows added to or changed in that list show up
		// once the adapter is set or notified.
		mListAdapter = new ListRowAdapter(this, R.layout.list_row, mListItems);
		
		
		// A standalone field that forms the whole body of the target dialog; because the dialog is
		// reused, it keeps whatever was last typed, even after a cancel.
		mTargetEdit = new EditText(this);
		mTargetEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		mTargetEdit.setText(String.format("%d",mNumCigs));
		
		// Must run after the adapter, mCostFormat, mNumFormat, rateItems, mNumCigs and
		// mRefreshRate are set, since it reads all of them.
		initSettings();

		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated twice from the same layout, so the count dialog and the price dialog each get
		// their own title and edit field.
		View layout = inflater.inflate(R.layout.dialog_edit, (ViewGroup)findViewById(R.id.dialog_edit_layout_root));

		TextView numCigTitle = (TextView)layout.findViewById(R.id.dialog_title);
		numCigTitle.setText(getString(R.string.msg_enter_num_cigs));
		mNumCigEditText = (EditText)layout.findViewById(R.id.dialog_edit);
		mNumCigEditText.setHint(getString(R.string.enter_number));
		mNumCigEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Prefilled with the stored daily count, or 0 if none is stored.
		mNumCigEditText.setText(String.format("%d",prefs.getInt("numCigs",0)));
		AlertDialog.Builder numCigBuilder = new AlertDialog.Builder(this);
		numCigBuilder.setTitle(getString(R.string.cigarettes_a_day));
		numCigBuilder.setView(layout);
		numCigBuilder
                .setPositiveButton(getString(R.string.set),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                            	String result = mNumCigEditText.getText().toString();
                            	if(result.matches(StartActivity.COUNT_PATTERN)){
                            		// Text is only parsed when it holds up to nine digits; an empty
                            		// field or a number too large for int leaves the stored value
                            		// and the row unchanged.
                            		mNumberCigsADay = Integer.parseInt(mNumCigEditText.getText().toString());
                                	
                                	SharedPreferences.Editor editor = prefs.edit();
                                	editor.putInt("numCigs",mNumberCigsADay);
                                	editor.commit();
                                    // Row 6 is the cigarettes-a-day row built by initSettings.
                                    ListViewRow listRow = mListItems.get(6);
                                    listRow.setSubtitle(String.format(getString(R.string.formatter_cigs),mNumberCigsADay));
                                    // The row object is changed in place, so the list is rebound
                                    // and notified in order to redraw it.
                                    mListView.setAdapter(mListAdapter);
                                    mListAdapter.notifyDataSetChanged();
                            	}
								
								// Reached whether or not the text was accepted.
								dialog.dismiss();
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
		mNumCigDialog = numCigBuilder.create();

		layout = inflater.inflate(R.layout.dialog_edit, (ViewGroup)findViewById(R.id.dialog_edit_layout_root));

		TextView priceTitle = (TextView)layout.findViewById(R.id.dialog_title);
		priceTitle.setText(getString(R.string.msg_enter_cig_price));
		mPriceEditText = (EditText)layout.findViewById(R.id.dialog_edit);
		mPriceEditText.setHint(getString(R.string.enter_price));
		mPriceEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// Korean and Japanese prefill a whole amount. Other languages use Locale.US so that the
		// decimal mark is '.', which is the form Float.parseFloat reads back; for example, 4.5 is
		// shown as "4.50".
		if(lang.compareTo("ko") == 0){
			mPriceEditText.setText(String.format("%.0f",prefs.getFloat("cigPrice",0)));
		}else if(lang.compareTo("ja") == 0){
			mPriceEditText.setText(String.format("%.0f",prefs.getFloat("cigPrice",0)));
		}else{
			mPriceEditText.setText(String.format(Locale.US, "%.2f",prefs.getFloat("cigPrice",0)));
		}
		
		AlertDialog.Builder priceBuilder = new AlertDialog.Builder(this);
		priceBuilder.setTitle(getString(R.string.price_of_cigarettes));
		priceBuilder.setView(layout);
		priceBuilder
                .setPositiveButton(getString(R.string.set),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                            	
                            	String result = mPriceEditText.getText().toString();
                            	// Only text that matches StartActivity.PRICE_PATTERN is parsed;
                            	// any other text leaves the stored price and row 7 as they were.
                            	if(result.matches(StartActivity.PRICE_PATTERN)){
                            		mCigPrice = Float.parseFloat(mPriceEditText.getText().toString());
                                	
                                	SharedPreferences.Editor editor = prefs.edit();
                                	editor.putFloat("cigPrice",mCigPrice);
                                	editor.commit();
                                    ListViewRow listRow = mListItems.get(7);
                                    // Uses the same format as initSettings, so a price of 4.5 in a
                                    // US locale shows as "$4.5".
                                    listRow.setSubtitle(String.format(mCostFormat,mNumFormat.format(mCigPrice)));
                                    mListView.setAdapter(mListAdapter);
                                    mListAdapter.notifyDataSetChanged();
                            	}
								
								dialog.dismiss();
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
		mPriceDialog = priceBuilder.create();
		
		AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
		errorBuilder.setTitle(getString(R.string.warning));
		// One warning dialog serves both date errors; mDateSetListener sets this view's text
		// before showing it.
		mErrorView = new TextView(this);
		mErrorView.setPadding(10, 5, 10, 5);
		mErrorView.setGravity(Gravity.CENTER);
		errorBuilder.setView(mErrorView);
		errorBuilder
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
		mErrorDialog = errorBuilder.create();
		
		AlertDialog.Builder targetBuilder = new AlertDialog.Builder(this);
		targetBuilder.setTitle(getString(R.string.today_target));
		targetBuilder.setView(mTargetEdit);
		targetBuilder
                .setPositiveButton(getString(R.string.set),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                            	// As in the other edit dialogs, an empty field or a number too
                            	// large for int leaves the stored target unchanged.
                            	if(!mTargetEdit.getText().toString().matches(StartActivity.COUNT_PATTERN)) return;
                            	mNumCigs = Integer.parseInt(mTargetEdit.getText().toString());
                            	
                            	SharedPreferences.Editor editor = prefs.edit();
								editor.putInt("targetCigs", mNumCigs);
								editor.commit();
								// Row 2 is the today-target row.
								ListViewRow listRow = mListItems.get(2);
								// Built from the formatter_cigs resource, as initSettings builds
								// the same row.
								listRow.setSubtitle(String.format(getString(R.string.formatter_cigs), mNumCigs));
								mListView.setAdapter(mListAdapter);
                                mListAdapter.notifyDataSetChanged();
								
								dialog.dismiss();
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
		mTargetDialog = targetBuilder.create();
		

		
		AlertDialog.Builder rateBuilder = new AlertDialog.Builder(this);
		rateBuilder.setTitle(getString(R.string.select_update_rate));
		
		// The checked item starts at the stored rate. Tapping an item only changes mRefreshRate;
		// nothing is written until Set is pressed.
		rateBuilder.setSingleChoiceItems(rateItems, mRefreshRate, new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int item) {
		       mRefreshRate = item;
		  }
		});
		rateBuilder.setPositiveButton(getString(R.string.set),
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog,int id) {
		            	
		            	SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("refreshRate", mRefreshRate);
						editor.commit();
						ListViewRow listRow = mListItems.get(1);
						listRow.setSubtitle(rateItems[mRefreshRate]);
						mListView.setAdapter(mListAdapter);
		                mListAdapter.notifyDataSetChanged();
		                		                
		                // commit runs before the broadcast, so the new rate is already stored when
		                // MySmokLog receives FORCE_WIDGET_UPDATE.
		                Intent intent = new Intent(self , MySmokLog.class);  
		                intent.setAction(MySmokLog.FORCE_WIDGET_UPDATE);  
		                self.sendBroadcast(intent); 
		            	
						dialog.dismiss();
		            }
		        });
		rateBuilder.setNegativeButton(getString(R.string.cancel),
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog,int id) {
		                dialog.cancel();
		            }
		        });
		mRateDialog = rateBuilder.create();
		
		AlertDialog.Builder quitBuilder = new AlertDialog.Builder(this);
		quitBuilder.setTitle(getString(R.string.quit_mode));
		TextView quitMessageView = new TextView(this);
		quitMessageView.setText(getString(R.string.quit_message));
		quitMessageView.setPadding(10, 5, 10, 5);
		quitMessageView.setGravity(Gravity.CENTER);
		quitBuilder.setView(quitMessageView);
		quitBuilder.setPositiveButton(getString(R.string.quit),
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog,int id) {
		            	
		            	// Quit mode stores mode 0, sends a widget update and closes this screen.
		            	SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("mode", 0);
						editor.commit();
		                Intent intent = new Intent(self, MySmokLog.class);  
		                intent.setAction(MySmokLog.FORCE_WIDGET_UPDATE);  
		                self.sendBroadcast(intent); 
		            	
						dialog.dismiss();
						finish();
		            }
		        });
		quitBuilder.setNegativeButton(getString(R.string.cancel),
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog,int id) {
		                dialog.cancel();
		            }
		        });
		mQuitDialog = quitBuilder.create();
		
		// Each bottom button only shows its prebuilt dialog; nothing is stored until that dialog's
		// positive button is pressed.
		Button quitButton = (Button)findViewById(R.id.monitor_quit_button);
		quitButton.setOnClickListener(new View.OnClickListener() { 
			 
            public void onClick(View v) { 
                
            	mQuitDialog.show();
            } 
     });
		
		AlertDialog.Builder quitSmokingBuilder = new AlertDialog.Builder(this);
		quitSmokingBuilder.setTitle(getString(R.string.quit_smoking));
		TextView quitSmokingMessageView = new TextView(this);
		quitSmokingMessageView.setText(getString(R.string.quit_smoking_message));
		quitSmokingMessageView.setPadding(10, 5, 10, 5);
		quitSmokingMessageView.setGravity(Gravity.CENTER);
		quitSmokingBuilder.setView(quitSmokingMessageView);
		quitSmokingBuilder.setPositiveButton(getString(R.string.quit),
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog,int id) {
		            	// Records the current moment as "quitDate" and writes mode 3 and
		            	// checkLicense in one commit before the BEGIN_SMOKE_FREE broadcast, then
		            	// closes the screen.
		            	Calendar c = Calendar.getInstance();
		            	SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("mode", 3);
						editor.putLong("quitDate", c.getTimeInMillis());
						editor.putBoolean("checkLicense", true);
						editor.commit();
		                Intent resetIntent = new Intent(self, MySmokLog.class);  
		                resetIntent.setAction(MySmokLog.BEGIN_SMOKE_FREE);  
		                self.sendBroadcast(resetIntent); 
		            	
						dialog.dismiss();
						finish();
		            }
		        });
		quitSmokingBuilder.setNegativeButton(getString(R.string.cancel),
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog,int id) {
		                dialog.cancel();
		            }
		        });		
		mQuitSmokingDialog =  quitSmokingBuilder.create();
		
		Button quitSmokingButton = (Button)findViewById(R.id.monitor_quit_smoking_button);
		quitSmokingButton.setOnClickListener(new View.OnClickListener() { 
			 
            public void onClick(View v) { 
                
            	mQuitSmokingDialog.show();
            } 
     });
		
		// Positions match the rows in mListItems: 0 toggles in place, 4 opens SmokingReasonList,
		// and the others open a dialog.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				switch(position) {
					case 0:
						// Flips the shared flag, stores it, and swaps row 0's icon between the on
						// and off check marks.
						mNotify = !mNotify;
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("notify", mNotify);
						editor.commit();
						ListViewRow listRow = mListItems.get(0);
						listRow.setIcon(mNotify ? R.drawable.check_on : R.drawable.check_off);
						mListView.setAdapter(mListAdapter);
                        mListAdapter.notifyDataSetChanged();	
						break;
					case 1:
						mRateDialog.show();
						break;
					case 2:
						mTargetDialog.show();
						break;
					case 3:
						// mDateMode must be set before showDialog, because the shared date
						// listener reads it when the user confirms.
						mDateMode = 3;
				        showDialog(D_DATE_DIALOG_ID);
						break;
					case 4:
						Intent intent = new Intent(self, SmokingReasonList.class);
						startActivity(intent);
						break;
					
					case 5:
						mDateMode = 5;
				        showDialog(DATE_DIALOG_ID);
						break;
					case 6:
						mNumCigDialog.show();	
						break;
					case 7:
						mPriceDialog.show();
						break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * Appends the eight rows in the order that every index elsewhere relies on, with section
	 * headers on rows 0, 2 and 5 and subtitles taken from stored values; it expects mListItems to
	 * be empty when called.
	 */
	private void initSettings(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(self);
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
				
		ListViewRow notifyRow = new ListViewRow();
		notifyRow.setShowHeader(getString(R.string.user_interface));
		notifyRow.setIcon(prefs.getBoolean("notify",true) ? R.drawable.check_on : R.drawable.check_off);
		notifyRow.setTitle(getString(R.string.notification));
		notifyRow.setSubtitle(getString(R.string.enable_notification));
		mListItems.add(notifyRow);
		
		ListViewRow rateRow = new ListViewRow();
		rateRow.setIcon(R.drawable.disclosure2);
		rateRow.setTitle(getString(R.string.monitor_setting_rate));
		rateRow.setSubtitle(rateItems[mRefreshRate]);
		mListItems.add(rateRow);
		
		ListViewRow targetRow = new ListViewRow();
		targetRow.setShowHeader(getString(R.string.mode_setting));
		targetRow.setIcon(R.drawable.disclosure2);
		targetRow.setTitle(getString(R.string.monitor_setting_target));
		targetRow.setSubtitle(String.format(getString(R.string.formatter_cigs),mNumCigs));
		mListItems.add(targetRow);
		
		// A missing d-day reads as 0 and is shown as unknown.
		long ddate = prefs.getLong("dDate",0);
		ListViewRow ddayRow = new ListViewRow();
		ddayRow.setIcon(R.drawable.disclosure2);
		ddayRow.setTitle(getString(R.string.dday));
		// A d-day or start date of 0 means none was set and is shown as unknown.
		ddayRow.setSubtitle(ddate == 0 ? getString(R.string.unknown) : df.format(ddate));
		mListItems.add(ddayRow);
		
		ListViewRow reasonRow = new ListViewRow();
		reasonRow.setIcon(R.drawable.disclosure);
		reasonRow.setTitle(getString(R.string.smoking_reasons));
		reasonRow.setSubtitle(getString(R.string.smoking_reasons_desc));
		mListItems.add(reasonRow);
		
		ListViewRow startRow = new ListViewRow();
		startRow.setShowHeader(getString(R.string.smoking_profile));
		startRow.setIcon(R.drawable.disclosure2);
		startRow.setTitle(getString(R.string.start_date_of_smoking));
		long startDate = prefs.getLong("startDate",0);
		startRow.setSubtitle(startDate == 0 ? getString(R.string.unknown) : df.format(startDate));
		mListItems.add(startRow);
		
		ListViewRow cigsRow = new ListViewRow();
		cigsRow.setIcon(R.drawable.disclosure2);
		cigsRow.setTitle(getString(R.string.cigarettes_a_day));
		cigsRow.setSubtitle(String.format(getString(R.string.formatter_cigs),prefs.getInt("numCigs",0)));
		mListItems.add(cigsRow);

		ListViewRow priceRow = new ListViewRow();
		priceRow.setIcon(R.drawable.disclosure2);
		priceRow.setTitle(getString(R.string.price_of_cigarettes));
		// Formats the price the same way the price dialog does after a change.
		priceRow.setSubtitle(String.format(mCostFormat,mNumFormat.format(prefs.getFloat("cigPrice",0))));
		mListItems.add(priceRow);
		
		mListView.setAdapter(mListAdapter);
	}
	 
	  
	 /**
	  * Binds each ListViewRow to a two-line row view that can show a header above it.
	  */
	 private class ListRowAdapter extends ArrayAdapter<ListViewRow> {
        
		private ArrayList<ListViewRow> items;
        
        public ListRowAdapter(Context context, int textViewResourceId, ArrayList<ListViewRow> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }
        
        /**
         * Reuses convertView when one is passed and otherwise inflates list_row_two_line. The
         * header is set to GONE when a row has none, because a recycled view may still show the
         * header of an earlier row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.list_row_two_line, null);
                }
                
                ListViewRow row = items.get(position);
                
                boolean showHeader = row.getShowHeader();
                
                if (row != null) {
                	
                	TextView header = (TextView) v.findViewById(R.id.header);
                	if(header != null){
                		if (showHeader) {
                			header.setVisibility(View.VISIBLE);
                			header.setText(row.getHeader());
                		} else {
                			header.setVisibility(View.GONE);
                		}
                	}
                	
                        ImageView icon = (ImageView) v.findViewById(R.id.icon);
                        TextView title = (TextView) v.findViewById(R.id.title);
                        TextView subtitle = (TextView) v.findViewById(R.id.subtitle);
                        if (icon != null) {
                            icon.setImageResource(row.getIcon());
                        }
                        
                        if(title != null) {
                            title.setText(row.getTitle());
                        }
                        
                        if(subtitle != null) {
                            subtitle.setText(row.getSubtitle());
                        }                       
                }
                
                return v;
        }
	}



	/**
	 * showDialog calls this only the first time each id is used and then keeps the returned
	 * dialog, so the starting date below is read only once. Any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(self);
	    
	    switch(id) {
	    case DATE_DIALOG_ID:
	    	Calendar c = Calendar.getInstance();
	    	// If no start date is stored, the picker opens on today.
	    	long date = prefs.getLong("startDate", c.getTimeInMillis());
	    	c.setTimeInMillis(date);
	    	// Calendar.MONTH is zero-based, as DatePickerDialog expects, so it is passed through
	    	// unchanged.
	    	dialog = new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	        break;
	    case D_DATE_DIALOG_ID:
	    	Calendar cal = Calendar.getInstance();
	    	// A stored d-day of 0 counts as unset, as in initSettings, and the picker opens a week
	    	// ahead: on the 10th it opens on the 17th. If the key is missing, the default is the
	    	// current time and the picker opens on today.
	    	long ddate = prefs.getLong("dDate", cal.getTimeInMillis());
	    	if(ddate == 0) {
	    		ddate = new Date().getTime();
	    		cal.setTimeInMillis(ddate);
	    		cal.add(Calendar.DATE, 7);
	    	} else {
	    		cal.setTimeInMillis(ddate);
	    	}
	    	dialog = new DatePickerDialog(this, mDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	    	break;
	    }
	    
	    return dialog;
	}
	
	/**
	 * Shared by both date dialogs. mDateMode decides whether the picked day becomes the d-day (3)
	 * or the start date (5), and each has its own check before anything is stored.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
        	    new DatePickerDialog.OnDateSetListener() {
	     
        	
        	        public void onDateSet(DatePicker view, int year, 
        	                              int monthOfYear, int dayOfMonth) {
        	        	
        	        	DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        	        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(self);
        	        	// Starts from the current moment and replaces only year, month and day, so
        	        	// the time of day stays current unless it is cleared below.
        	        	Calendar c = Calendar.getInstance();
        	        	c.set(Calendar.YEAR, year);
        	        	c.set(Calendar.MONTH, monthOfYear);
        	        	c.set(Calendar.DATE, dayOfMonth);        	        	
        	        	if(mDateMode == 3) { //ddate
        	        		// The d-day is moved to midnight, so picking today fails the check
        	        		// because that midnight has passed; only tomorrow or a later day is
        	        		// stored.
        	        		c.set(Calendar.HOUR_OF_DAY, 0);
        	        		c.set(Calendar.MINUTE, 0);
        	        		c.set(Calendar.SECOND, 0);
        	        		if(c.getTime().before(new Date())){
        	        			mErrorView.setText(getString(R.string.error_dday));
	        					mErrorDialog.show();
        	        		} else {
	        	        		SharedPreferences.Editor editor = prefs.edit();
	        	        		// Counts whole days from now until that midnight, plus one. At
	        	        		// 10:00 with a d-day three days ahead, the gap is 2 days 14 hours,
	        	        		// integer division gives 2, and the stored value is 3.
	        	        		int ddayleft = (int) Math.floor((c.getTimeInMillis() - new Date().getTime()) / (24 * 60 * 60 * 1000)) + 1;
	        	        		editor.putInt("ddayLeft", ddayleft);
	        	        		editor.putLong("dDate", c.getTimeInMillis());
	        	        		// Mode 2 and checkLicense are committed together with the date,
	        	        		// and the widget broadcast is sent after the commit.
	        	        		editor.putInt("mode", 2);
	        	        		editor.putBoolean("checkLicense", true);
	        	        		editor.commit();
	        	        		ListViewRow listRow = mListItems.get(3);
	        					listRow.setSubtitle(df.format(c.getTimeInMillis()));
	        					mListView.setAdapter(mListAdapter);
                                mListAdapter.notifyDataSetChanged();
                                Intent intent = new Intent(self , MySmokLog.class);  
                                intent.setAction(MySmokLog.FORCE_WIDGET_UPDATE);  
                                self.sendBroadcast(intent); 
        	        		}
        	        	} else if (mDateMode == 5) { // start date
        	        		// The start date keeps the current time of day, and c was built just
        	        		// before this new Date(), so picking today passes while any later day
        	        		// shows the error.
        	        		if(c.getTime().after(new Date())){
        	        			mErrorView.setText(getString(R.string.error_quit_date));
	        					mErrorDialog.show();
        	        		} else {
	        	        		SharedPreferences.Editor editor = prefs.edit();
	        					editor.putLong("startDate", c.getTimeInMillis());
	        					editor.commit();
	        					ListViewRow listRow = mListItems.get(5);
	        					listRow.setSubtitle(df.format(c.getTimeInMillis()));
	        					mListView.setAdapter(mListAdapter);
                                mListAdapter.notifyDataSetChanged();
        	        		}
        	        	}
        	        }
        	    };
}
