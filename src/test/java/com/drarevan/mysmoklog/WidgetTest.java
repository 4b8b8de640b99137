/*
 * Checks the MySmokLog widget provider over its life. A placed widget shows the welcome layout.
 * With a mode set, the alarm run by fireAlarm redraws the monitor, d-day or smoke-free face, rolls
 * the day's count over, and turns a passed d-day into a smoke-free start. monitoring seeds the
 * preferences a running mode reads and places the widget. Deleting the widget clears mode, alarms,
 * the timer service and all five tables, while disabling the last widget clears mode and alarms
 * but keeps the table rows.
 */
package com.drarevan.mysmoklog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Placing the widget, keeping it live from its alarm, and removing it. */
public class WidgetTest extends AppTestBase {

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /**
     * todayCost is 0.25 per cigarette, matching 5 per pack of 20. For example, 3 cigarettes cost
     * $0.75.
     */
    private int monitoring(int mode, long lastDate, int todayCigs) {
        put("mode", mode, "lastDate", lastDate, "todayCigs", todayCigs, "todayCost", todayCigs * 0.25f,
                "cigPrice", 5f, "currency", "$", "showNumCigs", false, "isUpdating", false);
        return home.createWidget(MySmokLog.class, R.layout.widget_welcome);
    }

    @Test
    public void placedWidgetWelcomesAndItsStartButtonNamesTheWidget() {
        int id = home.createWidget(MySmokLog.class, R.layout.widget_welcome);
        View widget = home.getViewFor(id);
        assertEquals("Start", text(widget, R.id.start_button));
        Intent started = tap(id, R.id.start_button);
        assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
        // The start button carries the widget's own id, so StartActivity can return it to the
        // host.
        assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // mode 0 keeps no refresh alarm
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        // a refresh that still comes in mode 0 draws the same welcome, with a PendingIntent of its own
        PendingIntent.getActivity(app, 0, new Intent(app, StartActivity.class), 0).cancel();
        // Builds the MONITOR_UPDATE intent the refresh would carry and runs it straight through
        // MonitorTimerService, with no alarm involved.
        Intent refresh = shadowOf(MySmokLog.makeControlPendingIntent(app, MonitorTimerService.MONITOR_UPDATE, id))
                .getSavedIntent();
        Robolectric.buildService(MonitorTimerService.class, refresh).create().startCommand(0, 1);
        assertEquals(id, tap(id, R.id.start_button).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void monitorWidgetShowsTimerLastSmokingAndStatusFromItsAlarm() {
        int id = monitoring(1, System.currentTimeMillis() - 5 * 60000L - 30000L, 3);
        fireAlarm();
        View widget = home.getViewFor(id);
        // The last smoke was 5 min 30 s ago. The regex allows the seconds to run from 30 to 39
        // while the test runs.
        assertTrue(text(widget, R.id.monitor_timer), text(widget, R.id.monitor_timer).matches("000   :   00   :   05   :   3\\d"));
        assertTrue(text(widget, R.id.monitor_last_time).startsWith("Last smoking "));
        assertEquals("Today 3 cigarettes, $0.75", text(widget, R.id.monitor_status));
        // its buttons open the reason list and the monitor menu
        assertEquals(SmokingReasonActivity.class.getName(),
                tap(id, R.id.monitor_smoke_button).getComponent().getClassName());
        assertEquals(MonitorActivity.class.getName(),
                tap(id, R.id.monitor_menu_button).getComponent().getClassName());
    }

    @Test
    public void ddayWidgetShowsTheDaysLeft() {
        put("dDate", System.currentTimeMillis() + 3 * DAY, "ddayLeft", 4);
        int id = monitoring(2, System.currentTimeMillis() - 60000L, 2);
        fireAlarm();
        View widget = home.getViewFor(id);
        // The day count comes from the stored ddayLeft (4), not from dDate (3 days ahead). 2
        // cigarettes at 0.25 is $0.5.
        assertEquals("4 days to D-day, today 2 cigarettes, $0.5", text(widget, R.id.dday_status));
        assertTrue(text(widget, R.id.dday_timer).startsWith("000   :   00   :   01"));
        assertEquals(MonitorActivity.class.getName(),
                tap(id, R.id.dday_menu_button).getComponent().getClassName());
    }

    @Test
    public void aNewDayResetsTheCountOnceAndNotifies() {
        // lastDate a day back makes this alarm start a new day. It notifies about yesterday's 4
        // cigarettes, clears today's count and cost, and raises smokingDays from 1 to 2.
        put("smokingDays", 1);
        int id = monitoring(1, System.currentTimeMillis() - DAY, 4);
        fireAlarm();
        assertEquals(1, notifications().size());
        assertEquals("You smoked 4 cigarettes yesterday.",
                notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // ResetNumCigs has reached the widget provider
        assertEquals(0, prefs.getInt("todayCigs", -1));
        assertEquals(0f, prefs.getFloat("todayCost", -1), 0);
        assertFalse(prefs.getBoolean("isUpdating", true));
        assertEquals(2, prefs.getInt("smokingDays", 0));
        assertEquals("Today 0 cigarettes, $0", text(home.getViewFor(id), R.id.monitor_status));
        // The rollover happens only once: a second alarm neither notifies again nor raises
        // smokingDays.
        fireAlarm();
        assertEquals(1, notifications().size());
        assertEquals(2, prefs.getInt("smokingDays", 0));
    }

    @Test
    public void ddayCountOnResetCountsTodayAndTruncates() {
        // A d-day 36 h ahead is 1.5 days, counted as 2. One 12 h past gives 1. Both fit truncating
        // the day span and adding 1 for today.
        put("mode", 2, "dDate", System.currentTimeMillis() + 36 * 3600000L);
        broadcast(MySmokLog.RESET_NUM_CIGS);
        assertEquals(2, prefs.getInt("ddayLeft", 0));
        put("dDate", System.currentTimeMillis() - 12 * 3600000L);
        broadcast(MySmokLog.RESET_NUM_CIGS);
        assertEquals(1, prefs.getInt("ddayLeft", 0));
    }

    @Test
    public void aPassedDdaySwitchesToSmokeFree() {
        // A d-day that passed a minute ago, seen on a new day, switches the mode to smoke-free,
        // with the quit set to now.
        put("dDate", System.currentTimeMillis() - 60000L, "numCigs", 20);
        int id = monitoring(2, System.currentTimeMillis() - DAY, 0);
        fireAlarm();
        assertEquals(3, prefs.getInt("mode", 0));
        assertTrue(System.currentTimeMillis() - prefs.getLong("quitDate", 0) < 60000L);
        assertEquals("D-day", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // tapping it opens the smoke-free targets
        Intent tapped = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(SmokeFreeActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals(0, open(SmokeFreeActivity.class, tapped).getTabHost().getCurrentTab());
        // BeginSmokeFree has filled the milestones and wish items
        assertEquals(12, count("targettable"));
        assertEquals(6, count("wishitemtable"));
        assertEquals("20 minutes", prefs.getString("targetTitle", ""));
        assertEquals("A coffee", prefs.getString("wishItem", ""));
        assertTrue(text(home.getViewFor(id), R.id.smoke_free_date).startsWith("Smoke-free since"));
    }

    private void fillTables() {
        // One row in each table, so the cleanup asserts can tell whether rows are removed.
        sql("insert into smokinglogtable (year, month, day, time, interval) values (2026, 0, 1, 1, 1)");
        sql("insert into targettable (date, title, status) values (1, 't', 0)");
        sql("insert into wishitemtable (item, price, status) values ('w', 1, 0)");
        sql("insert into smokingreasontable (reason, total) values ('r', 1)");
        sql("insert into quitsmokingreasontable (reason) values ('q')");
    }

    @Test
    public void removingTheWidgetResetsEverything() {
        int id = monitoring(1, System.currentTimeMillis(), 1);
        fillTables();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Mode 1 keeps exactly one refresh alarm.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, MySmokLog.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        idle();
        assertEquals(0, prefs.getInt("mode", -1));
        assertEquals(30, prefs.getInt("reasonCounter", 0));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // Deleting the widget also stops the timer service.
        assertEquals(MonitorTimerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        for (String table : new String[] {"smokinglogtable", "targettable", "wishitemtable",
                "smokingreasontable", "quitsmokingreasontable"}) {
            assertEquals(table, 0, count(table));
        }
    }

    @Test
    public void disablingTheLastWidgetKeepsTheLogs() {
        monitoring(1, System.currentTimeMillis(), 1);
        fillTables();
        // Disabling the last widget resets mode and alarms but keeps logs and reasons.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertEquals(0, prefs.getInt("mode", -1));
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertEquals(1, count("smokinglogtable"));
        assertEquals(1, count("quitsmokingreasontable"));
    }
}
