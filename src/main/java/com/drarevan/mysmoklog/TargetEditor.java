/*
 * Edits one row of the target table. With an id in the launching intent's extras, it loads that
 * row into the date label and text fields. Without extras it starts blank and hides the delete
 * button. The date picker dialog sets mTargetDate, which saving requires; saving inserts or
 * updates depending on the same extras test, and deleting asks for confirmation first. Save and
 * delete end the activity, and so does cancel. The database adapter is opened in onCreate and
 * closed in onDestroy.
 */
package com.drarevan.mysmoklog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.admob.android.ads.AdView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TargetEditor extends Activity 
{
    /**
     * Passed to showDialog and matched in onCreateDialog.
     */
    static final int DATE_DIALOG_ID = 0;
    
    private TextView mTargetDateLabel;
    private EditText mTargetTitle;
    private EditText mTargetDescription;
    private MyDBAdapter mDbAdapter;
    /**
     * Row id taken from the extras; it stays 0 for a new target and is used only to update or
     * delete.
     */
    private int mId;
    /**
     * Null until a date is loaded or picked; while it is null, the save button does nothing.
     */
    private Date mTargetDate;
    private DateFormat mDateFormatter = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            // Starts from the current moment and replaces only the year, month and day, so the
            // stored time keeps the hour and minute of the moment of picking. monthOfYear is
            // zero-based like Calendar.MONTH, so it is set unchanged.
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, monthOfYear);
                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                mTargetDate = c.getTime();
                mTargetDateLabel.setText(mDateFormatter.format(mTargetDate));
            }
    };
    
    private AlertDialog mWarningDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_target_editor);

        AdView ad = (AdView)findViewById(R.id.ad);
        ad.requestFreshAd();
        
        mDbAdapter = new MyDBAdapter(this);
        mDbAdapter.open();
        
        mTargetDateLabel = (TextView)findViewById(R.id.target_date);
        mTargetTitle = (EditText)findViewById(R.id.target_title);
        mTargetDescription = (EditText)findViewById(R.id.target_desc);

        // check if target ID is passed into this editor 
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            mId = extras.getInt("com.drarevan.mysmoklog.id");
            // The id is an int, so it is put straight into the query text. Column 1 is read as the
            // date in milliseconds, and columns 3 and 4 as the title and note text.
            // startManagingCursor hands the cursor to the activity, which is why it is not closed
            // here.
            Cursor cursor = mDbAdapter.getCursor("select * from targettable where _id=" + mId);
            startManagingCursor(cursor);
            if(cursor.moveToFirst()) {
                mTargetDate = new Date(cursor.getLong(1));
                mTargetDateLabel.setText(mDateFormatter.format(cursor.getLong(1)));
                mTargetTitle.setText(cursor.getString(3));
                mTargetDescription.setText(cursor.getString(4));
            }
        } else {
            // No date yet: the label shows a prompt and mTargetDate stays null.
            mTargetDateLabel.setText(R.string.set_target_date);
        }
        
        ImageButton dateButton = (ImageButton)findViewById(R.id.target_date_button);
        dateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DATE_DIALOG_ID);
            }
        });
        
        // Save button  
        Button saveButton = (Button)findViewById(R.id.target_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // if there is no date set for target do not save
                if(mTargetDate != null) {
                    ContentValues target = new ContentValues();
                    target.put("date", mTargetDate.getTime());
                    target.put("title", mTargetTitle.getText().toString());
                    target.put("note", mTargetDescription.getText().toString());
                    // status is written as 0 on every save, including edits of an existing row.
                    target.put("status", 0);

                    // The same extras test as in onCreate decides between insert and update.
                    Bundle extras = getIntent().getExtras();
                    // this is for new target
                    if(extras == null) {
                        mDbAdapter.insertRow("targettable", target);
                    } else {
                        // this is for existing target
                        mDbAdapter.updateRow("targettable", mId, target);
                    }
                    finish();
                }
            }
        });
        
        // Cancel button       
        Button cancelButton = (Button)findViewById(R.id.target_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Delete button 
        Button deleteButton = (Button)findViewById(R.id.target_delete_button);
        // A new target has no row to delete, so the button is hidden.
        if(extras == null) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // mWarningDialog is assigned further down in onCreate; this listener runs only
                    // on a click after onCreate returns, so it is set by then.
                    mWarningDialog.show();
                }
            });
        }

        // create warning dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.warning));
        TextView msgView = new TextView(this);
        msgView.setPadding(10, 5, 10, 5);
        msgView.setGravity(Gravity.CENTER);
        msgView.setText(R.string.delete_message);
        builder.setView(msgView);
        builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Deletes by mId, then closes the dialog and the editor.
                mDbAdapter.runCommand("delete from targettable where _id=" + mId);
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
    }

    @Override
    public void onDestroy() {
        mDbAdapter.close();
        super.onDestroy();
    }

    /**
     * The activity calls this once per id and reuses the dialog it returns, so the picker opens at
     * the date on which it was first shown. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog = null;

        switch(id) {
        case DATE_DIALOG_ID :
            Calendar c = Calendar.getInstance();
            dialog = new DatePickerDialog(this, mDateSetListener,
                                            c.get(Calendar.YEAR),
                                            c.get(Calendar.MONTH),
                                            c.get(Calendar.DAY_OF_MONTH));
            break;
        }
        
        return dialog;
    }
}
