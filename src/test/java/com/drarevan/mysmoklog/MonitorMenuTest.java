/*
 * Covers the screens behind the widget's monitor menu: the four tabs, quit and smoking reason
 * editing, status figures and the monitor settings. Tests seed preferences and tables, open the
 * screen, then act through row taps, buttons and dialogs. They check preferences, table contents
 * or row text afterwards. Setting rows are addressed by position: 0 notify, 1 refresh rate, 2
 * target, 3 D-day, 4 smoking reasons, 5 start date, 6 cigarettes a pack and 7 price. List screens
 * are built through a controller, so pause and resume make them re-read the database after an
 * editor closes.
 */
package com.drarevan.mysmoklog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import java.text.DateFormat;
import java.util.Calendar;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The monitor menu, its quit reasons, status and settings. */
public class MonitorMenuTest extends AppTestBase {

    @Test
    public void menuButtonOpensFourTabs() {
        // The start date is a day back, so monitor mode has a past start.
        put("mode", 1, "lastDate", System.currentTimeMillis(), "startDate", System.currentTimeMillis() - DAY);
        int id = home.createWidget(MySmokLog.class, R.layout.widget_welcome);
        MonitorActivity menu = open(MonitorActivity.class, tap(id, R.id.monitor_menu_button));
        // each tab has its own tag, so its screen keeps its state when another tab shows
        assertEquals("logs:Logs=.LogPeriodList reasons:Reasons=.ReasonActivity status:Status=.StatusActivity "
                + "settings:Settings=.MonitorSetting ", tabs(menu.getTabHost(), 4));
    }

    @Test
    public void quitReasonsAreAddedEditedAndDeleted() {
        sql("insert into quitsmokingreasontable (reason) values ('For my family')");
        // The controller lets the test pause and resume the list after each edit.
        ActivityController<ReasonActivity> list = Robolectric.buildActivity(ReasonActivity.class).setup();
        assertEquals("1 reasons to quit", text(list.get(), R.id.reason_count_text));

        list.get().findViewById(R.id.new_reason_button).performClick();
        ReasonEditor editor = openNext(list.get(), ReasonEditor.class);
        // A new reason has nothing to delete, so its delete button is hidden.
        assertEquals(View.GONE, editor.findViewById(R.id.reason_delete_button).getVisibility());
        ((android.widget.EditText) editor.findViewById(R.id.reason_desc)).setText("To save money");
        editor.findViewById(R.id.reason_save_button).performClick();
        assertTrue(editor.isFinishing());
        list.pause().resume();
        assertEquals("2 reasons to quit", text(list.get(), R.id.reason_count_text));
        // Quit reasons have no subtitle, so each row prints ": null".
        assertEquals("For my family: null\nTo save money: null\n", rows(list.get(), R.id.reason_list));

        tapRow(list.get(), R.id.reason_list, 0);
        editor = openNext(list.get(), ReasonEditor.class);
        assertEquals("For my family", text(editor, R.id.reason_desc));
        ((android.widget.EditText) editor.findViewById(R.id.reason_desc)).setText("For my kids");
        editor.findViewById(R.id.reason_save_button).performClick();
        // Editing rewrites the existing row, so the new text stays in the first position.
        assertEquals("For my kids; To save money", query("select reason from quitsmokingreasontable"));

        tapRow(list.get(), R.id.reason_list, 1);
        editor = openNext(list.get(), ReasonEditor.class);
        editor.findViewById(R.id.reason_delete_button).performClick();
        // The negative button cancels the delete, so both rows remain.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, count("quitsmokingreasontable"));
        editor.findViewById(R.id.reason_delete_button).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        assertEquals("For my kids", query("select reason from quitsmokingreasontable"));
    }

    private void smokingHistory() {
        // Seeds a start 10 days back, 10 a pack, price 4 and 2 smoking days, then six logs with
        // intervals of 30, 60, 90, 120, 150 and 180 minutes. It also seeds reasons Stress with 1
        // and Coffee with 4.
        put("startDate", System.currentTimeMillis() - 10 * DAY, "numCigs", 10, "cigPrice", 4f, "smokingDays", 2);
        for (int i = 0; i < 6; i++) {
            sql("insert into smokinglogtable (year, month, day, time, interval) values (2026, 0, 1, 1, "
                    + (i + 1) * 1800000L + ")");
        }
        sql("insert into smokingreasontable (reason, total) values ('Stress', 1)");
        sql("insert into smokingreasontable (reason, total) values ('Coffee', 4)");
    }

    @Test
    public void statusInMonitorModeShowsAverages() {
        smokingHistory();
        put("mode", 1);
        // Average a day is 6 logs over 2 smoking days = 3. The average interval is 630 / 6 = 105
        // minutes, shown as 1 hours 45 mins. Coffee's 4 beats Stress's 1.
        assertEquals("Smoking period: 10 days  \nTotal smoking cost: $20\nAverage a day: 3 cigarettes\n"
                + "Average interval: 1 hours  45 mins  \nTop smoking reason: Coffee\n",
                rows(open(StatusActivity.class), R.id.status_list));
    }

    @Test
    public void statusInDdayModeShowsPacksAndTimeLeft() {
        smokingHistory();
        for (int i = 0; i < 84; i++) {
            sql("insert into smokinglogtable (year, month, day, time, interval) values (2026, 0, 1, 1, 0)");
        }
        // The extra 30 seconds keep the time left above 2 days 3 hours while the test runs.
        put("mode", 2, "dDate", System.currentTimeMillis() + 2 * DAY + 3 * 3600000L + 30000L);
        String status = rows(open(StatusActivity.class), R.id.status_list);
        assertTrue(status, status.contains("Average a day: 2 packs and 5 cigarettes\n"));
        assertTrue(status, status.contains("Time left till D-day: 2 days  3 hours  \n"));
    }

    private MonitorSetting settings() {
        // Notify on, refresh choice 2, target and pack size 20, price 5, and a start 100 days
        // back.
        put("mode", 1, "notify", true, "refreshRate", 2, "targetCigs", 20, "numCigs", 20, "cigPrice", 5f,
                "startDate", System.currentTimeMillis() - 100 * DAY);
        return open(MonitorSetting.class);
    }

    @Test
    public void monitorSettingsChangeEachValue() {
        MonitorSetting settings = settings();
        // Each tap on row 0 flips notify and swaps the row's check icon.
        tapRow(settings, R.id.monitor_setting_list, 0);
        assertEquals(false, prefs.getBoolean("notify", true));
        assertEquals(R.drawable.check_off, row(settings, R.id.monitor_setting_list, 0).getIcon());
        tapRow(settings, R.id.monitor_setting_list, 0);
        assertEquals(R.drawable.check_on, row(settings, R.id.monitor_setting_list, 0).getIcon());

        tapRow(settings, R.id.monitor_setting_list, 1);
        // Choice index 4 stores refresh rate 4, labelled "Every hour".
        shadowOf(dialog()).clickOnItem(4);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, prefs.getInt("refreshRate", 0));
        assertEquals("Every hour", row(settings, R.id.monitor_setting_list, 1).getSubtitle());

        tapRow(settings, R.id.monitor_setting_list, 2);
        enter("12");
        assertEquals(12, prefs.getInt("targetCigs", 0));
        tapRow(settings, R.id.monitor_setting_list, 6);
        enter("15");
        assertEquals(15, prefs.getInt("numCigs", 0));
        tapRow(settings, R.id.monitor_setting_list, 7);
        enter("6.5");
        assertEquals(6.5f, prefs.getFloat("cigPrice", 0), 0);
        assertEquals("$6.5", row(settings, R.id.monitor_setting_list, 7).getSubtitle());

        // A start 400 days back is accepted, and the row shows it as a long-format date.
        long start = System.currentTimeMillis() - 400 * DAY;
        tapRow(settings, R.id.monitor_setting_list, 5);
        pickDate(start);
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(start),
                row(settings, R.id.monitor_setting_list, 5).getSubtitle());

        Calendar dday = Calendar.getInstance();
        dday.add(Calendar.DAY_OF_MONTH, 3);
        tapRow(settings, R.id.monitor_setting_list, 3);
        // Choosing a D-day 3 days ahead switches to mode 2 and stores 3 days left.
        pickDate(dday.getTimeInMillis());
        assertEquals(2, prefs.getInt("mode", 0));
        assertEquals(3, prefs.getInt("ddayLeft", 0));

        tapRow(settings, R.id.monitor_setting_list, 4);
        assertEquals(SmokingReasonList.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsDialogsKeepValuesOnEmptyOrWrongInputAndRefuseWrongDates() {
        MonitorSetting settings = settings();
        tapRow(settings, R.id.monitor_setting_list, 2);
        // An empty entry, a number too large for an int and a lone "." each leave the stored
        // values as they were.
        enter("");
        tapRow(settings, R.id.monitor_setting_list, 6);
        enter("");
        tapRow(settings, R.id.monitor_setting_list, 6);
        enter("99999999999");
        tapRow(settings, R.id.monitor_setting_list, 7);
        enter("");
        tapRow(settings, R.id.monitor_setting_list, 7);
        enter(".");
        assertEquals(20, prefs.getInt("targetCigs", 0));
        assertEquals(20, prefs.getInt("numCigs", 0));
        assertEquals(5f, prefs.getFloat("cigPrice", 0), 0);
        // a zero price is stored as zero
        tapRow(settings, R.id.monitor_setting_list, 7);
        enter("0.00");
        assertEquals(0f, prefs.getFloat("cigPrice", -1), 0);
        assertEquals("$0", row(settings, R.id.monitor_setting_list, 7).getSubtitle());

        long start = prefs.getLong("startDate", 0);
        tapRow(settings, R.id.monitor_setting_list, 5);
        // A start date in the future and a D-day of today both raise an error dialog and change
        // nothing.
        pickDate(System.currentTimeMillis() + 2 * DAY);
        assertEquals(app.getString(R.string.error_quit_date), errorText());
        assertEquals(start, prefs.getLong("startDate", 0));

        tapRow(settings, R.id.monitor_setting_list, 3);
        pickDate(System.currentTimeMillis());
        assertEquals(app.getString(R.string.error_dday), errorText());
        assertEquals(1, prefs.getInt("mode", 0));
    }

    @Test
    public void quitModeAndQuitSmoking() {
        MonitorSetting settings = settings();
        settings.findViewById(R.id.monitor_quit_button).performClick();
        // Confirming quit mode sets mode 0 and closes the settings.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, prefs.getInt("mode", -1));
        assertTrue(settings.isFinishing());

        settings = settings();
        settings.findViewById(R.id.monitor_quit_smoking_button).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming quit smoking sets mode 3 and stamps quitDate within a minute of now.
        assertEquals(3, prefs.getInt("mode", 0));
        assertTrue(System.currentTimeMillis() - prefs.getLong("quitDate", 0) < 60000L);
        // Quitting fills 12 targets and 6 wish items, picks the first titles shown, and marks none
        // as reached.
        assertEquals(12, count("targettable"));
        assertEquals(6, count("wishitemtable"));
        assertEquals("20 minutes", prefs.getString("targetTitle", ""));
        assertEquals("A coffee", prefs.getString("wishItem", ""));
        assertEquals("0,0", query("select (select count(*) from targettable where status=1), "
                + "(select count(*) from wishitemtable where status=1)"));
    }

    @Test
    public void smokingReasonsAreAddedEditedAndDeleted() {
        sql("insert into smokingreasontable (reason, total) values ('Stress', 2)");
        ActivityController<SmokingReasonList> list = Robolectric.buildActivity(SmokingReasonList.class).setup();
        assertEquals("1 smoking reasons", text(list.get(), R.id.smoking_reason_number_text));
        // Smoking reason rows carry the cigarette front icon.
        assertEquals(R.drawable.cig, row(list.get(), R.id.smoking_reason_list, 0).getFrontIcon());

        list.get().findViewById(R.id.new_smoking_reason_button).performClick();
        SmokingReasonEditor editor = openNext(list.get(), SmokingReasonEditor.class);
        assertEquals(View.GONE, editor.findViewById(R.id.smoking_reason_delete_button).getVisibility());
        ((android.widget.EditText) editor.findViewById(R.id.smoking_reason_desc)).setText("Boredom");
        editor.findViewById(R.id.smoking_reason_save_button).performClick();
        list.pause().resume();
        assertEquals("2 smoking reasons", text(list.get(), R.id.smoking_reason_number_text));

        tapRow(list.get(), R.id.smoking_reason_list, 0);
        editor = openNext(list.get(), SmokingReasonEditor.class);
        assertEquals("Stress", text(editor, R.id.smoking_reason_desc));
        ((android.widget.EditText) editor.findViewById(R.id.smoking_reason_desc)).setText("Work stress");
        editor.findViewById(R.id.smoking_reason_save_button).performClick();
        // renaming keeps the count
        assertEquals("Work stress,2; Boredom,null", query("select reason, total from smokingreasontable"));

        tapRow(list.get(), R.id.smoking_reason_list, 1);
        editor = openNext(list.get(), SmokingReasonEditor.class);
        editor.findViewById(R.id.smoking_reason_delete_button).performClick();
        // Confirming the delete removes the second reason, leaving only the renamed one.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Work stress", query("select reason from smokingreasontable"));
    }
}
