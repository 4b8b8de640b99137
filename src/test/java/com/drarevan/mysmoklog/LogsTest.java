/*
 * Covers logging a cigarette from the widget and reading the logs back through the period, month,
 * day and schedule screens. Most tests seed preferences with put and smokinglogtable rows with
 * log, then open screens and compare their rows as "title: subtitle" lines. Row positions are
 * fixed by the asserted list order, so tapRow indexes rely on that order.
 * aTappedReasonLogsACigarette also restarts the process to show that the day's count comes from
 * preferences rather than a static field. Dates come from the default time zone and deprecated
 * Date getters, so year is getYear() + 1900 and month is zero-based.
 */
package com.drarevan.mysmoklog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Logging a cigarette with its reason, and reading the logs back. */
public class LogsTest extends AppTestBase {

    /**
     * The month is zero-based: rows inserted with 2020, 0 show as January 2020.
     */
    private void log(int year, int month, int day, long time, long interval) {
        sql("insert into smokinglogtable (year, month, day, time, interval) values (" + year + ", " + month
                + ", " + day + ", " + time + ", " + interval + ")");
    }

    /**
     * Today at the given hour and minute in the default time zone, with seconds and milliseconds
     * zeroed.
     */
    private long todayAt(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void aTappedReasonLogsACigarette() throws Exception {
        // The last cigarette was 30 minutes ago, so the new log's interval is about 30 minutes.
        long last = System.currentTimeMillis() - 30 * 60000L;
        put("mode", 1, "cigPrice", 4f, "currency", "$", "lastDate", last, "todayCigs", 2);
        int id = home.createWidget(MySmokLog.class, R.layout.widget_welcome);
        sql("insert into smokingreasontable (reason, total) values ('Stress', 3)");
        sql("insert into smokingreasontable (reason, total) values ('After a meal', 1)");
        sql("insert into quitsmokingreasontable (reason) values ('To save money')");

        SmokingReasonActivity reasons = open(SmokingReasonActivity.class,
                tap(id, R.id.monitor_smoke_button));
        // Shares come from the totals: 3 / (3 + 1) = 75% and 1 / 4 = 25%.
        assertEquals("Stress: 75.0%\nAfter a meal: 25.0%\n", rows(reasons, R.id.smoking_reason_list));
        assertEquals("To save money", text(reasons, R.id.smoking_fact));
        // Position 1 is "After a meal", so its total goes from 1 to 2 and the picker closes.
        tapRow(reasons, R.id.smoking_reason_list, 1);
        assertTrue(reasons.isFinishing());
        idle();

        assertEquals("Stress,3; After a meal,2", query("select reason, total from smokingreasontable"));
        Date now = new Date();
        assertEquals((now.getYear() + 1900) + "," + now.getMonth() + "," + now.getDate(),
                query("select year, month, day from smokinglogtable"));
        long interval = Long.parseLong(query("select interval from smokinglogtable"));
        // The window between 30 and 31 minutes allows for time passing during the test.
        assertTrue(interval >= 30 * 60000L && interval < 31 * 60000L);
        assertEquals(3, prefs.getInt("todayCigs", 0));
        // Three cigarettes cost 0.6, that is 0.2 each from the 4 price.
        assertEquals(0.6f, prefs.getFloat("todayCost", 0), 0.0001);
        assertEquals("Today 3 cigarettes, $0.6", text(home.getViewFor(id), R.id.monitor_status));

        // the next one counts on from there, even in a new process
        restartProcess();
        // The increment broadcast logs one more cigarette in the new process; todayCigs reaching 4
        // shows the count was read from preferences.
        broadcast(MySmokLog.FORCE_WIDGET_UPDATE_INC);
        assertEquals(4, prefs.getInt("todayCigs", 0));
        assertEquals(0.8f, prefs.getFloat("todayCost", 0), 0.0001);
        // Row 2 was logged straight after row 1, so its interval is under a minute.
        assertTrue(Long.parseLong(query("select max(interval) from smokinglogtable where _id=2")) < 60000L);
    }

    @Test
    public void logListShowsTodayScheduleAndEveryMonthWithTotals() {
        put("cigPrice", 4f, "todayCigs", 3, "targetCigs", 5);
        Date now = new Date();
        // Seeds 3 logs today, 25 in January 2020 (20 on the 15th, 5 on the 3rd) and 2 in March
        // 2019. That is 30 in all, shown as "1 packs and 10 cigarettes" and $6 at 0.2 each.
        for (int i = 0; i < 3; i++) log(now.getYear() + 1900, now.getMonth(), now.getDate(), now.getTime(), 1);
        for (int i = 0; i < 20; i++) log(2020, 0, 15, 1, 1);
        for (int i = 0; i < 5; i++) log(2020, 0, 3, 1, 1);
        log(2019, 2, 9, 1, 1);
        log(2019, 2, 9, 1, 1);

        // The controller keeps the activity so the test can drive its lifecycle by hand.
        ActivityController<LogPeriodList> tab = Robolectric.buildActivity(LogPeriodList.class).setup();
        // coming back to the tab rebuilds the rows and keeps no query of the last visit open
        int managed = shadowOf(tab.get()).getManagedCursors().size();
        LogPeriodList logs = tab.pause().stop().restart().start().resume().get();
        assertEquals(managed, shadowOf(logs).getManagedCursors().size());
        assertEquals("1 packs and 10 cigarettes", text(logs, R.id.period_cigarettes));
        assertEquals("$6", text(logs, R.id.period_cost));
        String month = new SimpleDateFormat("MMMM yyyy").format(now);
        assertEquals("Smoking: 3 cigarettes, $0.6\n"
                + "Smoking schedule: 2 cigarettes left for today\n"
                + month + ": 3 cigarettes, $0.6\n"
                + "January 2020: 1 packs and 5 cigarettes, $5\n"
                + "March 2019: 2 cigarettes, $0.4\n", rows(logs, R.id.period_list));
        // Row 2, the first month row, carries the section header.
        assertEquals("Monthly smoking log", row(logs, R.id.period_list, 2).getHeader());

        // Row 1 is the schedule row; row 3 is January 2020, since months list newest first.
        tapRow(logs, R.id.period_list, 1);
        assertEquals(ScheduleActivity.class.getName(),
                shadowOf(logs).getNextStartedActivity().getComponent().getClassName());
        tapRow(logs, R.id.period_list, 3);
        Intent month0 = shadowOf(logs).getNextStartedActivity();
        LogDayList days = open(LogDayList.class, month0);
        assertEquals("January 2020", days.getTitle().toString());
        assertEquals("1 packs and 5 cigarettes", text(days, R.id.day_cigarettes));
        assertEquals("$5", text(days, R.id.day_cost));
        assertEquals("January 15, 2020: 20 cigarettes, $4\nJanuary 3, 2020: 5 cigarettes, $1\n",
                rows(days, R.id.period_day_list));
        // Days list newest first, so row 1 is January 3 and its tag is "2020:0:3".
        tapRow(days, R.id.period_day_list, 1);
        assertEquals("2020:0:3", shadowOf(days).getNextStartedActivity().getStringExtra("com.drarevan.mysmoklog.tag"));
    }

    @Test
    public void dailyListShowsEachCigaretteNewestFirstWithItsInterval() {
        put("cigPrice", 4f, "todayCigs", 3);
        Date now = new Date();
        int y = now.getYear() + 1900;
        // Intervals show as 2 hours, 1 hours 30 mins, 1 days 5 mins and, for 20 seconds, 1 mins.
        log(y, now.getMonth(), now.getDate(), todayAt(8, 0), 2 * 3600000L);
        log(y, now.getMonth(), now.getDate(), todayAt(9, 30), 90 * 60000L);
        log(y, now.getMonth(), now.getDate(), todayAt(11, 0), DAY + 5 * 60000L);
        log(y, now.getMonth(), now.getDate(), todayAt(11, 1), 20000L);

        LogPeriodList logs = open(LogPeriodList.class);
        tapRow(logs, R.id.period_list, 0);
        DailySmokingList day = openNext(logs, DailySmokingList.class);
        // The screen counts the four logged rows, not the stored todayCigs of 3, and 4 × 0.2 gives
        // $0.8.
        assertEquals("4 cigarettes", text(day, R.id.cigarettes_today));
        assertEquals("$0.8", text(day, R.id.cost_today));
        assertEquals("11 : 01 AM: 1 mins \n11 : 00 AM: 1 days 5 mins \n"
                + "09 : 30 AM: 1 hours 30 mins \n08 : 00 AM: 2 hours \n", rows(day, R.id.logList));
    }

    @Test
    public void scheduleSpreadsTheCigarettesLeftOverTheRestOfTheDay() {
        // With 3 cigarettes left after 8 PM, the slots fall 80 minutes apart and end at 11:59 PM:
        // 21:19, 22:39 and 23:59.
        put("todayCigs", 2, "targetCigs", 5, "lastDate", todayAt(20, 0));
        ScheduleActivity schedule = open(ScheduleActivity.class);
        assertEquals("3 cigarettes left for today", text(schedule, R.id.schedule_today));
        assertEquals("09:19 PM: Cigarette no. 3\n10:39 PM: Cigarette no. 4\n11:59 PM: Cigarette no. 5\n",
                rows(schedule, R.id.schedule_list));

        // with none smoked yet the schedule starts now
        put("todayCigs", 0, "targetCigs", 2);
        schedule = open(ScheduleActivity.class);
        assertEquals(2, ((android.widget.ListView) schedule.findViewById(R.id.schedule_list)).getCount());
        // Only the second row is checked, because the first slot depends on the current time.
        assertEquals("11:59 PM: Cigarette no. 2\n", rows(schedule, R.id.schedule_list).split("\n", 2)[1]);

        // Seven smoked against a target of five is 2 over, and no slots are listed.
        put("todayCigs", 7, "targetCigs", 5);
        schedule = open(ScheduleActivity.class);
        assertEquals("2 cigarettes over today's target", text(schedule, R.id.schedule_today));
        assertEquals("", rows(schedule, R.id.schedule_list));
        put("todayCigs", 5);
        // Smoking exactly the target shows the reached message.
        assertEquals("Today's target reached", text(open(ScheduleActivity.class), R.id.schedule_today));
    }
}
