/*
 * Gives every test a Robolectric-hosted app. Before each test it takes the application, its
 * default SharedPreferences and the shadow AppWidgetManager, resets MySmokLog's static fields,
 * then opens the test's own MyDBAdapter, which closeDb closes afterwards. Subclasses seed state
 * with put and sql. They drive the app through widget taps, alarms, broadcasts, activities, list
 * rows and dialogs. They read the results back through prefs, query, text and rows. Helpers that
 * click, broadcast or fire the alarm end with idle, so work posted to the main looper has run
 * before the next assertion.
 */
package com.drarevan.mysmoklog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

/** What every test shares: a fresh app process, the home screen, the alarm, dialogs and the database. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Milliseconds in 24 hours (24 × 60 × 60 × 1000), used to move timestamps by whole days.
     */
    protected static final long DAY = 86400000L;
    protected Application app;
    protected SharedPreferences prefs;
    protected ShadowAppWidgetManager home;
    /**
     * Opened in freshProcess and closed in closeDb; sql, query and count all go through it.
     */
    private MyDBAdapter db;

    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        home = shadowOf(AppWidgetManager.getInstance(app));
        // Runs before the database opens, so each test begins with mDbAdapter null and mTodayCigs
        // 0, the static state of a newly started process.
        restartProcess();
        db = new MyDBAdapter(app);
        db.open();
    }

    /** A new process starts with MySmokLog's static fields unset. */
    protected void restartProcess() throws Exception {
        // The fields are static, so set takes a null receiver; setAccessible lets the reflective
        // write through whatever their access modifier is.
        Field adapter = MySmokLog.class.getDeclaredField("mDbAdapter");
        adapter.setAccessible(true);
        adapter.set(null, null);
        Field cigs = MySmokLog.class.getDeclaredField("mTodayCigs");
        cigs.setAccessible(true);
        cigs.set(null, 0);
    }

    @After
    public void closeDb() {
        db.close();
    }

    /**
     * Runs every task queued on the main looper, such as a delivered broadcast or work posted by a
     * click.
     */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes alternating key and value arguments; the value's runtime type picks the editor method,
     * and anything else is cast to String. For example put("mode", 1, "cigPrice", 4f) stores an
     * int and a float. A Double value throws ClassCastException and an odd argument count throws
     * ArrayIndexOutOfBoundsException.
     */
    protected void put(Object... keysAndValues) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof Long) editor.putLong(key, (Long) value);
            else if (value instanceof Float) editor.putFloat(key, (Float) value);
            else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else editor.putString(key, (String) value);
        }
        // commit writes synchronously, so the app code run next already reads the new values.
        editor.commit();
    }

    protected void sql(String command) {
        db.runCommand(command);
    }

    /**
     * Joins rows with "; " and columns with ",", reading each cell as a string, so a SQL NULL
     * appears as "null". For example, rows (Stress, 3) and (Coffee, 4) give "Stress,3; Coffee,4",
     * and no rows give "".
     */
    protected String query(String select) {
        Cursor cursor = db.getCursor(select);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            if (rows.length() > 0) rows.append("; ");
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                if (i > 0) rows.append(",");
                rows.append(cursor.getString(i));
            }
        }
        cursor.close();
        return rows.toString();
    }

    /**
     * Parses the single count(*) cell; the table name is pasted into the SQL as given.
     */
    protected int count(String table) {
        return Integer.parseInt(query("select count(*) from " + table));
    }

    protected void broadcast(String action) {
        // setClass makes the intent explicit for the MySmokLog receiver; idle then delivers it and
        // runs what it posts.
        app.sendBroadcast(new Intent(action).setClass(app, MySmokLog.class));
        idle();
    }

    protected String text(View root, int id) {
        // The id must name a TextView under root; otherwise the cast or getText fails.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Fires the widget's MonitorUpdate alarm: the PendingIntent that AlarmManager holds starts the service. */
    protected void fireAlarm() {
        // Takes the earliest alarm still set, without waiting for its trigger time. It hands the
        // intent saved in its PendingIntent to a freshly built service as start command 1, with no
        // flags.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("no alarm is set", alarm);
        Intent start = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildService(MonitorTimerService.class, start).create().startCommand(0, 1);
        idle();
    }

    /** Taps a widget button and returns the intent of the activity it starts. */
    protected Intent tap(int widgetId, int buttonId) {
        // getNextStartedActivity removes the queued intent, so it returns null if the click
        // started nothing.
        home.getViewFor(widgetId).findViewById(buttonId).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Each tab as "tag:label=screen", its screen started from the tab's content intent. */
    protected String tabs(TabHost tabHost, int count) {
        // Output for two tabs looks like "logs:Logs=.LogPeriodList reasons:Reasons=.ReasonActivity
        // ", with a trailing space after each tab; count must not exceed the host's tab count.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            tabHost.setCurrentTab(i);
            TabHost.TabSpec spec = shadowOf(tabHost).getCurrentTabSpec();
            Intent content = shadowOf(spec).getContentAsIntent();
            text.append(tabHost.getCurrentTabTag()).append(":")
                    .append(shadowOf(spec).getIndicatorLabel()).append("=")
                    .append(content.getComponent().getShortClassName()).append(" ");
            // each tab's screen starts from its content intent
            Activity screen = Robolectric.buildActivity(activityClass(content), content).setup().get();
            assertFalse(screen.isFinishing());
        }
        return text.toString();
    }

    /**
     * A class that cannot be loaded becomes an AssertionError, which fails the test.
     */
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected <T extends Activity> T open(Class<T> activity) {
        return open(activity, new Intent(app, activity));
    }

    protected <T extends Activity> T open(Class<T> activity, Intent intent) {
        // setup drives the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Opens the activity that the given screen started last. */
    protected <T extends Activity> T openNext(Activity from, Class<T> activity) {
        // Uses the intent that from queued last; this consumes it, so a second call sees the next
        // one or null.
        return open(activity, shadowOf(from).getNextStartedActivity());
    }

    /** Title and subtitle of each row, one "title: subtitle" line a row. */
    protected String rows(Activity activity, int listId) {
        // Each adapter item must be a ListViewRow; a null subtitle prints as "null", and an empty
        // list gives "".
        ListView list = activity.findViewById(listId);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ListViewRow row = (ListViewRow) list.getAdapter().getItem(i);
            text.append(row.getTitle()).append(": ").append(row.getSubtitle()).append("\n");
        }
        return text.toString();
    }

    protected ListViewRow row(Activity activity, int listId, int position) {
        return (ListViewRow) ((ListView) activity.findViewById(listId)).getAdapter().getItem(position);
    }

    protected void tapRow(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // Passes no view and id 0, so only the position reaches the list's item click listener.
        list.performItemClick(null, position, 0);
    }

    protected AlertDialog dialog() {
        // DatePickerDialog extends AlertDialog, so the same cast also serves pickDate's pickers.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The message of the error dialog that is showing. */
    protected String errorText() {
        AlertDialog shown = dialog();
        assertTrue(shown.isShowing());
        // Expects the error dialog's custom view, the one given to setView, to be the TextView
        // holding the message.
        return ((TextView) shadowOf(shown).getView()).getText().toString();
    }

    /** Types into the latest dialog's edit field and presses its Set button. */
    protected void enter(String value) {
        View field = shadowOf(dialog()).getView();
        // The dialog's view is either the edit field itself or a layout that holds
        // R.id.dialog_edit.
        if (!(field instanceof TextView)) field = field.findViewById(R.id.dialog_edit);
        ((TextView) field).setText(value);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    protected void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Presses StartActivity's start button and confirms the review dialog. */
    protected void pressStart(StartActivity start) {
        start.findViewById(R.id.start_button).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
    }

    protected void pickDate(long millis) {
        // Splits the instant in the default time zone; Calendar's zero-based month goes straight
        // to updateDate.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(millis);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH),
                c.get(java.util.Calendar.DAY_OF_MONTH));
        press(AlertDialog.BUTTON_POSITIVE);
    }
}
