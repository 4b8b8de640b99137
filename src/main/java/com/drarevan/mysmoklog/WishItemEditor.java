/*
 * Edits a single wish-list row. With an id in the extras it loads that row and offers update and
 * delete, plus a purchase action when the row's status is 1. With no extras it inserts a new row.
 * Every action that leaves the screen calls finish(), which returns control to the caller.
 * Purchase also updates shared preferences: it adds the price to purchasedTotal, marks the row as
 * status 2, re-rates the cheapest unpurchased row and stores the cheapest status-0 row as the
 * current wish.
 */
package com.drarevan.mysmoklog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.admob.android.ads.AdView;

import java.util.Date;

public class WishItemEditor extends Activity  {
	
	/**
	 * Opened in onCreate and closed in onDestroy; every query in this screen goes through it.
	 */
	private MyDBAdapter mDbAdapter;
	
	private AlertDialog mWarningDialog;
	private AlertDialog mPurchasedWarningDialog;
	
	private EditText mItemTitle;
	private EditText mItemPrice;
	
	/**
	 * Row id from the extras; it stays 0 for a new item, where the delete and purchase actions are
	 * never wired.
	 */
	private int mId = 0;
	/**
	 * Status as loaded from the row, not as edited; it decides whether the purchase button shows
	 * and what status a save writes.
	 */
	private int mStatus = 0;
	/**
	 * Price as loaded from the row; this, not the edited text, is what a purchase adds to
	 * purchasedTotal.
	 */
	private float mPrice = 0;
	
	@Override
	public void onDestroy() {
		mDbAdapter.close();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wish_item_editor);
		
		// requesting to display ad banner
		AdView ad = (AdView)findViewById(R.id.ad);
		ad.requestFreshAd();

		mDbAdapter = new MyDBAdapter(this);
		mDbAdapter.open();
		
        mItemTitle = (EditText) findViewById(R.id.item_title);
        mItemPrice = (EditText) findViewById(R.id.item_price);
        mItemPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        
		// Whether any extras exist marks edit mode; the same test later chooses update over insert
		// and hides delete for a new item.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			mId = b.getInt("com.drarevan.mysmoklog.id");
			// Columns are read by position: 1 title, 2 price, 3 status. If no row matches, the
			// fields stay empty and status stays 0.
			Cursor cursor = mDbAdapter.getCursor("select * from wishitemtable where _id=" + mId);
			startManagingCursor(cursor);
			if (cursor.moveToFirst()) {
				mItemTitle.setText(cursor.getString(1));
				mItemPrice.setText(cursor.getString(2));
				mPrice = cursor.getFloat(2);
				mStatus = cursor.getInt(3);
			}
		}
		
        Button saveButton = (Button)findViewById(R.id.item_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Saving data into database
        		ContentValues values = new ContentValues();
        		values.put("item", mItemTitle.getText().toString());
        		values.put("price", mItemPrice.getText().toString());
        		// A save resets status to 0, even for an item that was affordable; it is
        		// re-evaluated only after a purchase. A purchased item stays purchased, as its
        		// price stays in the purchased total.
        		values.put("status", mStatus == 2 ? 2 : 0);
        		final Bundle b = getIntent().getExtras();
        		if (b != null) mDbAdapter.updateRow("wishitemtable", mId, values);
        		else mDbAdapter.insertRow("wishitemtable", values);
        		finish();
        	}
        });
        
        Button cancelButton = (Button)findViewById(R.id.item_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
	        	finish();
        	}
        });
		
        Button deleteButton = (Button)findViewById(R.id.item_delete_button);
		if (b == null) {
			deleteButton.setVisibility(View.GONE);
		} else {
	        deleteButton.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		// The dialog is assigned further down in onCreate; clicks are delivered only
	        		// after onCreate returns, so the field is set by then.
	        		mWarningDialog.show();
	        	}
	        });
		}
		
        Button purchasedButton = (Button)findViewById(R.id.item_purchased_button);
		// Rows with status 0 or 2 get no purchase button.
		if (mStatus != 1) {
			purchasedButton.setVisibility(View.GONE);
		} else {
	        purchasedButton.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		mPurchasedWarningDialog.show();
	        	}
	        });
		}
        
        // Building delete warning dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.warning));
        TextView view = new TextView(this);
        view.setPadding(10, 5, 10, 5);
        view.setGravity(Gravity.CENTER);
        view.setText(getString(R.string.delete_message));
        builder.setIcon(R.drawable.facts);
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		// Deletes by id only and leaves purchasedTotal alone, so a purchased item's price
        		// stays counted after deletion.
        		mDbAdapter.runCommand("delete from wishitemtable where _id=" + mId);
	        	dialog.cancel();
	        	finish();
        	}
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
	        	dialog.cancel();
        	}
        });
        mWarningDialog = builder.create();	
        
        // Building purchased item dialog
        final AlertDialog.Builder builderPurchased = new AlertDialog.Builder(this);
        builderPurchased.setTitle(getString(R.string.warning));
        TextView view2 = new TextView(this);
        view2.setPadding(10, 5, 10, 5);
        view2.setGravity(Gravity.CENTER);
        view2.setText(getString(R.string.purchase_message));
        builderPurchased.setIcon(R.drawable.wish_item);
        builderPurchased.setView(view2);
        builderPurchased.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
	        	// Preferences and rows are written before finish, so the list screen sees the new
	        	// state when it resumes.
	        	updatePurchasedWishItem();
	        	dialog.cancel();
        		finish();
        	}
        });
        builderPurchased.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
	        	dialog.cancel();
        	}
        });
        mPurchasedWarningDialog = builderPurchased.create();	
	}
	
	private void updatePurchasedWishItem() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		
		// money saved since the quit date, less what has already been spent on wish items
		Date today = new Date();
		long qdate = prefs.getLong("quitDate", 0);
		long diff = today.getTime() - qdate;
		// Example: cigPrice 5, numCigs 20 and a diff of 3 days give 5*20*3/20 = 15. A missing
		// quitDate of 0 makes diff the whole epoch time.
		float saving = ((prefs.getFloat("cigPrice", 0) * prefs.getInt("numCigs", 0)) * diff) / (86400000F * 20);
		float ptotal = prefs.getFloat("purchasedTotal", 0);
		ptotal += mPrice;
		saving -= ptotal;
		editor.putFloat("purchasedTotal", ptotal);
		
		// mark this item as purchased
        mDbAdapter.runCommand("update wishitemtable set status=2 where _id=" + mId);
		
		Cursor cursor;
		// Only the cheapest unpurchased row is re-rated: saving 50 against a cheapest price of 30
		// sets it to 1. Dearer rows keep their status, and an empty result changes nothing.
		cursor = mDbAdapter.getCursor("select * from wishitemtable where status!=2 order by price");
		if (cursor.moveToFirst()) {
			int wid = cursor.getInt(0);
			if (saving > cursor.getFloat(2)) {
				mDbAdapter.runCommand("update wishitemtable set status=1 where _id=" + wid);
			} else {
				mDbAdapter.runCommand("update wishitemtable set status=0 where _id=" + wid);
			}
		}
		cursor.close();

		// If the cheapest row was just set to 1, this picks the next status-0 row. With none left,
		// only wishItemPrice is reset, and wishId and wishItem keep their old values.
		cursor = mDbAdapter.getCursor("select * from wishitemtable where status=0 order by price");
		if (cursor.moveToFirst()) {
			editor.putInt("wishId", cursor.getInt(0));
			editor.putString("wishItem", cursor.getString(1));
			editor.putFloat("wishItemPrice", cursor.getFloat(2));
		} else {
			editor.putFloat("wishItemPrice", 0);
		}
		cursor.close();
		
		// None of the preference edits above take effect until this commit; the row updates are
		// already written.
		editor.commit();
	}
}
