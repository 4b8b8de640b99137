/*
 * Creates or edits one reason in quitsmokingreasontable. Whether the launching Intent has extras
 * decides the mode: with extras, the row with the passed id is loaded into the text field, saved
 * with an update, and can be deleted; without extras, saving inserts a new row and the delete
 * button is hidden. Deletion goes through a confirm dialog that is built once at the end of
 * onCreate. Every path that finishes the activity returns to the list, which reloads itself on
 * resume.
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

public class ReasonEditor extends Activity {
    private MyDBAdapter mDbAdapter;
    /**
     * Set only when extras are present; save and delete use it in edit mode.
     */
    private int mId;
    private EditText mReasonDescription;
    private AlertDialog mWarningDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reason_editor);

        AdView adView = (AdView) findViewById(R.id.ad);
        adView.requestFreshAd();

        mDbAdapter = new MyDBAdapter(this);
        mDbAdapter.open();

        mReasonDescription = (EditText) findViewById(R.id.reason_desc);

        Cursor cursor;
        // A non-null bundle means edit mode and a null bundle means a new reason; save and delete
        // later branch on the same test.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            mId = b.getInt("com.drarevan.mysmoklog.id");
            cursor = mDbAdapter
                    .getCursor("select * from quitsmokingreasontable where _id="
                            + mId);

            startManagingCursor(cursor);

            if (cursor.moveToFirst()) {
                // Column 1 is the reason text; if no row matches the id, the field stays empty.
                mReasonDescription.setText(cursor.getString(1));
            }
        }

        Button saveButton = (Button) findViewById(R.id.reason_save_button);
        saveButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues reason = new ContentValues();
                // Stored under the column name "reason".
                reason.put("reason", mReasonDescription.getText().toString());

                // Rechecks the extras as onCreate did, so save follows the same mode that loading
                // used.
                Bundle b = getIntent().getExtras();
                if (b != null) {
                    mDbAdapter.updateRow("quitsmokingreasontable", mId, reason);
                } else {
                    mDbAdapter.insertRow("quitsmokingreasontable", reason);
                }
                // Closes the editor; the list's onResume then shows the change.
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.reason_cancel_button);
        cancelButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button deleteButton = (Button) findViewById(R.id.reason_delete_button);
        // A new reason has no row yet, so there is nothing to delete.
        if (b == null) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mWarningDialog is assigned later in onCreate, and clicks are only handled
                    // after onCreate returns, so it is set by the time this runs.
                    mWarningDialog.show();
                }
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.warning));

        // A custom TextView gives the message padding and centered text.
        TextView msgView = new TextView(this);
        msgView.setPadding(10, 5, 10, 5);
        msgView.setGravity(Gravity.CENTER);
        msgView.setText(getString(R.string.delete_message));
        builder.setView(msgView);

        builder.setPositiveButton(getString(R.string.delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mDbAdapter
                                .runCommand("delete from quitsmokingreasontable where _id="
                                        + mId);
                        // Closes the dialog and then the editor, returning straight to the list.
                        dialog.cancel();
                        finish();
                    }
                });

        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // Built once and shown again on every delete click.
        mWarningDialog = builder.create();
    }

    @Override
    public void onDestroy() {
        mDbAdapter.close();

        super.onDestroy();
    }
}
