/*
 * Edits one smoking reason, or creates a new one when the screen is started without extras. When
 * the intent carries extras, onCreate reads the id from them, loads that row's text into the field
 * and enables a delete button that first asks for confirmation through a prepared dialog; without
 * extras the delete button is hidden. Save updates the row with that id or inserts a new row,
 * depending on the same extras check. The database adapter opened in onCreate is closed in
 * onDestroy.
 */
package com.drarevan.mysmoklog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.admob.android.ads.AdView;

public class SmokingReasonEditor extends Activity {

    private EditText mSmokingReason;

    private MyDBAdapter mDbAdapter;

    /**
     * Row id taken from the extras; it stays 0 when the screen was opened to create a reason.
     */
    private int mId;

    /**
     * Built at the end of onCreate, before any delete tap can show it.
     */
    private AlertDialog mWarningDialog;

    @Override
    public void onDestroy() {
        mDbAdapter.close();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smoking_reason_editor);

        // adView is defined in the layout for this activity
        AdView adView = (AdView)this.findViewById(R.id.ad);
        adView.requestFreshAd();

        mDbAdapter = new MyDBAdapter(this);
        mDbAdapter.open();

        mSmokingReason = (EditText) findViewById(R.id.smoking_reason_desc);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // This key matches the one SmokingReasonList puts into the bundle when a row is
            // tapped.
            mId = b.getInt("com.drarevan.mysmoklog.id");

            Cursor cursor = mDbAdapter.getCursor("select * from smokingreasontable where _id=" + mId);
            startManagingCursor(cursor);
            if (cursor.moveToFirst()) {
                // Column 1 of the row holds the reason text.
                mSmokingReason.setText(cursor.getString(1));
            }
        }

        Button saveButton = (Button) findViewById(R.id.smoking_reason_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ContentValues reason = new ContentValues();
                reason.put("reason", mSmokingReason.getText().toString());

                // The same extras test as in onCreate decides between update and insert; the text
                // is stored as typed, even when it is empty.
                Bundle b = getIntent().getExtras();
                if (b != null) {
                    mDbAdapter.updateRow("smokingreasontable", mId, reason);
                } else {
                    mDbAdapter.insertRow("smokingreasontable", reason);
                }
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.smoking_reason_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });

        Button deleteButton = (Button) findViewById(R.id.smoking_reason_delete_button);
        // A new reason has no row to delete, so the button is removed from the layout.
        if (b == null) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    mWarningDialog.show();
                }
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.warning));

        TextView msgView = new TextView(this);
        msgView.setPadding(10, 5, 10, 5);
        msgView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        msgView.setText(R.string.delete_message);
        builder.setView(msgView);

        builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Deletes the row by mId, dismisses the dialog and closes the editor; the list
                // screen's onResume then reloads without that row.
                mDbAdapter.runCommand("delete from smokingreasontable where _id=" + mId);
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
}
