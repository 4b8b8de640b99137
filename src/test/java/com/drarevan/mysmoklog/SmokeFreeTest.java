/*
 * Drives smoke-free mode end to end under Robolectric. quitTwoDaysAgo seeds a quit two days back
 * and broadcasts BEGIN_SMOKE_FREE, which fills the milestone and wish-item tables and picks the
 * current ones. Each test then acts through the widget, the four tabs, the editors or fireAlarm,
 * and checks preferences, table rows, widget text and notifications. The tests share app, prefs
 * and the home widget host from AppTestBase, so each test seeds its own state first. The widget is
 * always created before fireAlarm, and zeroing targetDate or wishItemPrice before an alarm decides
 * which milestone or item that alarm acts on.
 */
package com.drarevan.mysmoklog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The smoke-free menu and widget: targets, wish items, status and settings. */
public class SmokeFreeTest extends AppTestBase {

    /**
     * Intent extra that picks the SmokeFreeActivity tab. The asserts show 0 opens targets, 1 opens
     * wish items and 3 opens settings, from widget buttons and notifications alike.
     */
    private static final String TAB = "com.drarevan.mysmoklog.tabIndex";

    /** Quit two days ago at 20 cigarettes a day and 5 a pack: 10 saved so far. */
    private long quitTwoDaysAgo() {
        // Two days smoke-free at 20 cigarettes a day and 5 per pack of 20 gives 2 × 5 = 10 saved.
        // The widget, wish-item and status tests all rely on that figure.
        long quit = System.currentTimeMillis() - 2 * DAY;
        // startDate 98 days before the quit is the "98 days" smoking period in the status test.
        // purchasedTotal 0 leaves the whole 10 available for wish items, and notify true lets
        // alarms post notifications.
        put("mode", 3, "quitDate", quit, "startDate", quit - 98 * DAY, "numCigs", 20, "cigPrice", 5f,
                "currency", "$", "lastDate", System.currentTimeMillis(), "notify", true, "purchasedTotal", 0f);
        // After this broadcast, targettable holds 12 milestones and wishitemtable holds 6 items,
        // all pending. targetTitle and wishItem name the earliest milestone and the cheapest item.
        broadcast(MySmokLog.BEGIN_SMOKE_FREE);
        return quit;
    }

    /**
     * Every notification posted so far, read through the shadow NotificationManager. Tests compare
     * the size before and after an alarm to prove that exactly one notification was posted per
     * event.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /**
     * If the key is absent, getCharSequence returns null and toString throws, so the test fails
     * loudly rather than comparing against null.
     */
    private static String extra(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    @Test
    public void widgetButtonsOpenTargetsAndSettingsTabs() {
        quitTwoDaysAgo();
        int id = home.createWidget(MySmokLog.class, R.layout.widget_welcome);
        Intent targets = tap(id, R.id.smoke_free_target_button);
        Intent menu = tap(id, R.id.smoke_free_menu_button);
        // The targets button carries tab 0 and the menu button carries tab 3. The -1 default
        // exposes a missing extra.
        assertEquals(0, targets.getIntExtra(TAB, -1));
        assertEquals(3, menu.getIntExtra(TAB, -1));
        assertEquals(0, open(SmokeFreeActivity.class, targets).getTabHost().getCurrentTab());
        SmokeFreeActivity tabs = open(SmokeFreeActivity.class, menu);
        assertEquals(3, tabs.getTabHost().getCurrentTab());
        // The tabs helper lists tag, label and activity for each of the first four tabs, so order
        // and wiring are checked together.
        assertEquals("today:Targets=.TargetList logs:Wish items=.WishItemList status:Status=.StatusActivity "
                + "settings:Settings=.SmokeFreeSetting ", tabs(tabs.getTabHost(), 4));
        // the alarm's redraw gives the menu button the settings tab too
        put("targetDate", 0L, "wishItemPrice", 0f);
        // With targetDate and wishItemPrice zeroed, this alarm has a due milestone and a due item
        // before it redraws. The check below shows the redrawn menu button still carries tab 3.
        fireAlarm();
        assertEquals(3, tap(id, R.id.smoke_free_menu_button).getIntExtra(TAB, -1));
    }

    @Test
    public void widgetShowsSavingsAndAReachedMilestoneMovesOn() {
        long quit = quitTwoDaysAgo();
        // BeginSmokeFree marks nothing done: the earliest milestone and the cheapest item are current
        assertEquals("20 minutes", prefs.getString("targetTitle", ""));
        assertEquals("A coffee", prefs.getString("wishItem", ""));
        assertEquals("0,0", query("select (select count(*) from targettable where status=1), "
                + "(select count(*) from wishitemtable where status=1)"));
        int id = home.createWidget(MySmokLog.class, R.layout.widget_welcome);
        fireAlarm();
        View widget = home.getViewFor(id);
        // The timer pads days to three digits, followed by hours and minutes. Only the prefix is
        // fixed, so a little time passing between the quit and this check doesn't break it.
        assertTrue(text(widget, R.id.smoke_free_timer).startsWith("002   :   00   :   00"));
        assertEquals("Smoke-free since " + DateFormat.getDateInstance(DateFormat.LONG).format(quit),
                text(widget, R.id.smoke_free_date));
        // Savings are 2 days × 20 cigarettes at 5 per 20. A whole amount prints without cents,
        // giving "$10".
        assertEquals("Saved $10", text(widget, R.id.smoke_free_status));
        // The "20 minutes" milestone is long past, so the first alarm posts a single milestone
        // notification.
        assertEquals(1, notifications().size());
        assertEquals("Milestone reached", extra(notifications().get(0), Notification.EXTRA_TITLE));
        assertEquals("20 minutes", extra(notifications().get(0), Notification.EXTRA_TEXT));
        // UpdateTarget marked it and took the earliest pending milestone
        assertEquals("1", query("select status from targettable where title='20 minutes'"));
        // Only one milestone is marked per alarm. "8 hours" is also past, but it becomes the
        // current target instead of being notified in the same pass.
        assertEquals("8 hours", prefs.getString("targetTitle", ""));
        // isUpdating returns to false once the update has finished.
        assertFalse(prefs.getBoolean("isUpdating", true));
    }

    @Test
    public void anAffordableWishItemNotifiesAndTheCheapestPendingOneBecomesCurrent() {
        quitTwoDaysAgo();
        // With targetDate zeroed, the first notification this alarm posts is for the wish item,
        // not a milestone.
        put("targetDate", 0L);
        home.createWidget(MySmokLog.class, R.layout.widget_welcome);
        fireAlarm();
        assertEquals("A coffee", extra(notifications().get(0), Notification.EXTRA_TEXT));
        // tapping it opens the wish items tab
        assertEquals(1, shadowOf(notifications().get(0).contentIntent).getSavedIntent().getIntExtra(TAB, -1));
        assertEquals("1", query("select status from wishitemtable where item='A coffee'"));
        assertEquals("A movie ticket", prefs.getString("wishItem", ""));
        // The current item's price moves with it, and the next alarm compares 4.99 against the 10
        // saved.
        assertEquals(4.99f, prefs.getFloat("wishItemPrice", 0), 0.001);
        // The second alarm finds the movie ticket affordable, since 4.99 ≤ 10. It marks the ticket
        // and moves on to the book.
        fireAlarm();
        assertEquals("A book", prefs.getString("wishItem", ""));
        // 10 saved is not enough for the book
        fireAlarm();
        // The book costs 19.99, more than the 10 saved, so the third alarm posts nothing: only the
        // coffee and ticket notifications remain.
        assertEquals(2, notifications().size());
    }

    @Test
    public void milestonesCountFromTheQuitDate() {
        long quit = quitTwoDaysAgo();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(quit);
        c.add(Calendar.MONTH, 3);
        // Month and year milestones use Calendar arithmetic from the quit time, so month lengths
        // and leap days count. The check recomputes with the same Calendar calls.
        assertEquals(String.valueOf(c.getTimeInMillis()), query("select date from targettable where title='3 months'"));
        c.setTimeInMillis(quit);
        c.add(Calendar.YEAR, 15);
        assertEquals(String.valueOf(c.getTimeInMillis()), query("select date from targettable where title='15 years'"));
        // Hour milestones are plain milliseconds: 8 × 3,600,000 = 28,800,000 after the quit.
        assertEquals(String.valueOf(quit + 8 * 3600000L), query("select date from targettable where title='8 hours'"));
    }

    @Test
    public void targetsShowProgressInTenths() {
        long quit = System.currentTimeMillis() - 10 * DAY;
        put("quitDate", quit);
        // The targets are inserted out of date order, so the icon order below also proves the list
        // sorts by date.
        for (long days : new long[] {20, 10, 100, 11}) {
            sql("insert into targettable (date, title, note, status) values (" + (quit + days * DAY) + ", '"
                    + days + "', 'n', 0)");
        }
        TargetList targets = open(TargetList.class);
        // Sorted by date the rows are 10, 11, 20 and 100 days. Ten days elapsed gives 10/10 done
        // (check), 10/11 ≈ 0.91 (progress_90), 10/20 = 0.5 and 10/100 = 0.1. Progress is shown in
        // tenths even though every status is 0.
        int[] icons = {R.drawable.check, R.drawable.progress_90, R.drawable.progress_50, R.drawable.progress_10};
        for (int i = 0; i < icons.length; i++) {
            assertEquals(icons[i], row(targets, R.id.target_list, i).getIcon());
        }
    }

    @Test
    public void targetsAreAddedEditedAndDeleted() {
        quitTwoDaysAgo();
        ActivityController<TargetList> list = Robolectric.buildActivity(TargetList.class).setup();
        assertEquals("12 targets", text(list.get(), R.id.target_number_text));
        // Each row reads "title: note". The earliest milestone comes first.
        assertEquals("20 minutes: Your blood pressure and pulse return to normal.",
                rows(list.get(), R.id.target_list).split("\n")[0]);

        list.get().findViewById(R.id.new_target_button).performClick();
        TargetEditor editor = openNext(list.get(), TargetEditor.class);
        // A new target starts with a placeholder date and no delete button.
        assertEquals("Set the target date", text(editor, R.id.target_date));
        assertEquals(View.GONE, editor.findViewById(R.id.target_delete_button).getVisibility());
        ((EditText) editor.findViewById(R.id.target_title)).setText("Run 5 km");
        // no date yet: nothing is saved
        editor.findViewById(R.id.target_save_button).performClick();
        // With no date picked, saving keeps the editor open and writes no row.
        assertFalse(editor.isFinishing());
        assertEquals(12, count("targettable"));
        long date = System.currentTimeMillis() + 30 * DAY;
        editor.findViewById(R.id.target_date_button).performClick();
        pickDate(date);
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(date), text(editor, R.id.target_date));
        ((EditText) editor.findViewById(R.id.target_desc)).setText("Without stopping");
        editor.findViewById(R.id.target_save_button).performClick();
        assertTrue(editor.isFinishing());
        assertEquals("Without stopping,0", query("select note, status from targettable where title='Run 5 km'"));

        // Pausing and resuming makes the list reload its rows and count.
        list.pause().resume();
        assertEquals("13 targets", text(list.get(), R.id.target_number_text));
        tapRow(list.get(), R.id.target_list, 0);
        editor = openNext(list.get(), TargetEditor.class);
        assertEquals("20 minutes", text(editor, R.id.target_title));
        ((EditText) editor.findViewById(R.id.target_title)).setText("Twenty minutes");
        editor.findViewById(R.id.target_save_button).performClick();
        // an edit makes the target pending again
        assertEquals("0", query("select status from targettable where title='Twenty minutes'"));

        // "Twenty minutes" still has the earliest date, so it is still row 0.
        tapRow(list.get(), R.id.target_list, 0);
        editor = openNext(list.get(), TargetEditor.class);
        editor.findViewById(R.id.target_delete_button).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // Deleting only happens after the dialog is confirmed, and brings the count back to the 12
        // defaults.
        assertEquals(12, count("targettable"));
        assertEquals("0", query("select count(*) from targettable where title='Twenty minutes'"));
    }

    @Test
    public void wishItemsShowTimeLeftOrYouCanBuy() {
        quitTwoDaysAgo();
        WishItemList list = open(WishItemList.class);
        assertEquals("6 wish items", text(list, R.id.item_number_text));
        String[] rows = rows(list, R.id.wish_list).split("\n");
        // The coffee and the ticket both fit in the 10 saved, so they show "You can buy it"
        // instead of a time left.
        assertEquals("A coffee: $1.99, You can buy it", rows[0]);
        assertEquals("A movie ticket: $4.99, You can buy it", rows[1]);
        // 9.99 left at 5 a day
        assertEquals("A book: $19.99, 1 days  23 hours  ", rows[2]);
        assertEquals(R.drawable.progress_100, row(list, R.id.wish_list, 1).getIcon());
        // The book is at 10 / 19.99 ≈ 0.50, which gives the half icon. The affordable ticket shows
        // full progress.
        assertEquals(R.drawable.progress_50, row(list, R.id.wish_list, 2).getIcon());
    }

    @Test
    public void wishItemsAreAddedEditedDeletedAndPurchased() {
        quitTwoDaysAgo();
        // the alarm finds the coffee affordable
        put("targetDate", 0L);
        home.createWidget(MySmokLog.class, R.layout.widget_welcome);
        fireAlarm();
        ActivityController<WishItemList> list = Robolectric.buildActivity(WishItemList.class).setup();
        list.get().findViewById(R.id.new_item_button).performClick();
        WishItemEditor editor = openNext(list.get(), WishItemEditor.class);
        assertEquals(View.GONE, editor.findViewById(R.id.item_delete_button).getVisibility());
        // A new item has no delete or purchased button.
        assertEquals(View.GONE, editor.findViewById(R.id.item_purchased_button).getVisibility());
        ((EditText) editor.findViewById(R.id.item_title)).setText("Shoes");
        ((EditText) editor.findViewById(R.id.item_price)).setText("60");
        editor.findViewById(R.id.item_save_button).performClick();
        // A new item is saved with status 0 and the entered price.
        assertEquals("1,0", query("select price = 60, status from wishitemtable where item='Shoes'"));

        // the coffee is affordable (status 1): it can be marked purchased
        list.pause().resume();
        tapRow(list.get(), R.id.wish_list, 0);
        editor = openNext(list.get(), WishItemEditor.class);
        assertEquals("A coffee", text(editor, R.id.item_title));
        // The purchased button needs a confirmation. Confirming sets status 2 and adds the price
        // to purchasedTotal.
        editor.findViewById(R.id.item_purchased_button).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("2", query("select status from wishitemtable where item='A coffee'"));
        assertEquals(1.99f, prefs.getFloat("purchasedTotal", 0), 0.001);
        // 10 - 1.99 still covers the movie ticket, so the book becomes the wish item
        assertEquals("1", query("select status from wishitemtable where item='A movie ticket'"));
        assertEquals("A book", prefs.getString("wishItem", ""));
        list.pause().resume();
        assertEquals("A coffee: $1.99, Purchased", rows(list.get(), R.id.wish_list).split("\n")[0]);
        assertEquals(R.drawable.check, row(list.get(), R.id.wish_list, 0).getIcon());
        // saving a purchased item keeps it purchased
        tapRow(list.get(), R.id.wish_list, 0);
        // Saving a purchased item unchanged leaves its status at 2.
        openNext(list.get(), WishItemEditor.class).findViewById(R.id.item_save_button).performClick();
        assertEquals("2", query("select status from wishitemtable where item='A coffee'"));

        // an edit makes the item pending again
        tapRow(list.get(), R.id.wish_list, 1);
        editor = openNext(list.get(), WishItemEditor.class);
        // The ticket has status 1, so its purchased button is shown.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.item_purchased_button).getVisibility());
        ((EditText) editor.findViewById(R.id.item_price)).setText("5.5");
        editor.findViewById(R.id.item_save_button).performClick();
        // Changing the price sets status back to 0, even though 8.01 would still cover 5.5.
        assertEquals("1,0", query("select price = 5.5, status from wishitemtable where item='A movie ticket'"));

        tapRow(list.get(), R.id.wish_list, 1);
        editor = openNext(list.get(), WishItemEditor.class);
        editor.findViewById(R.id.item_delete_button).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // The count is 6 defaults + Shoes − ticket = 6.
        assertEquals(6, count("wishitemtable"));
        assertEquals("0", query("select count(*) from wishitemtable where item='A movie ticket'"));
    }

    @Test
    public void statusInSmokeFreeModeShowsSavings() {
        long quit = quitTwoDaysAgo();
        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
        DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT);
        // 2 days × 20 cigarettes is 40 not smoked, which is 2 packs of 20 and 0 loose. Saved money
        // is 2 × 5 = $10.
        assertEquals("Smoking period: 98 days  \nTotal smoking cost: $500\n"
                + "Quit smoking date: " + df.format(quit) + " " + tf.format(quit) + "\n"
                + "Smoke-free period: 2 days  \nMoney saved: $10\n"
                + "Cigarettes not smoked: 2 packs and 0 cigarettes\n",
                rows(open(StatusActivity.class), R.id.status_list));
    }

    @Test
    public void smokeFreeSettingsChangeEachValueAndQuit() {
        quitTwoDaysAgo();
        int id = home.createWidget(MySmokLog.class, R.layout.widget_welcome);
        SmokeFreeSetting settings = open(SmokeFreeSetting.class);
        // Row 0 is the notify toggle. It starts on because quitTwoDaysAgo set notify true.
        assertEquals(R.drawable.check_on, row(settings, R.id.smoke_free_setting_list, 0).getIcon());
        tapRow(settings, R.id.smoke_free_setting_list, 0);
        assertFalse(prefs.getBoolean("notify", true));
        assertEquals(R.drawable.check_off, row(settings, R.id.smoke_free_setting_list, 0).getIcon());

        tapRow(settings, R.id.smoke_free_setting_list, 1);
        shadowOf(dialog()).clickOnItem(0);
        press(AlertDialog.BUTTON_POSITIVE);
        // Choosing dialog item 0 and confirming stores refreshRate 0, shown as "Every minute".
        assertEquals(0, prefs.getInt("refreshRate", -1));
        assertEquals("Every minute", row(settings, R.id.smoke_free_setting_list, 1).getSubtitle());

        long start = prefs.getLong("startDate", 0);
        tapRow(settings, R.id.smoke_free_setting_list, 2);
        pickDate(System.currentTimeMillis() + 2 * DAY);
        // A start date in the future is refused and the stored startDate is kept.
        assertEquals(start, prefs.getLong("startDate", 0));
        tapRow(settings, R.id.smoke_free_setting_list, 2);
        pickDate(System.currentTimeMillis() - 300 * DAY);
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(System.currentTimeMillis() - 300 * DAY),
                row(settings, R.id.smoke_free_setting_list, 2).getSubtitle());

        tapRow(settings, R.id.smoke_free_setting_list, 3);
        enter("");
        tapRow(settings, R.id.smoke_free_setting_list, 3);
        enter("99999999999");
        // Both the empty entry and one past the int range are ignored, so numCigs stays 20.
        assertEquals(20, prefs.getInt("numCigs", 0));
        tapRow(settings, R.id.smoke_free_setting_list, 3);
        enter("25");
        assertEquals(25, prefs.getInt("numCigs", 0));
        assertEquals("25 cigarettes", row(settings, R.id.smoke_free_setting_list, 3).getSubtitle());
        tapRow(settings, R.id.smoke_free_setting_list, 4);
        enter("7.25");
        assertEquals(7.25f, prefs.getFloat("cigPrice", 0), 0);
        assertEquals("$7.25", row(settings, R.id.smoke_free_setting_list, 4).getSubtitle());
        tapRow(settings, R.id.smoke_free_setting_list, 4);
        enter(".");
        // "." is not a number and is ignored. "0.00" is accepted and shown as "$0".
        assertEquals(7.25f, prefs.getFloat("cigPrice", 0), 0);
        tapRow(settings, R.id.smoke_free_setting_list, 4);
        enter("0.00");
        assertEquals(0f, prefs.getFloat("cigPrice", -1), 0);
        assertEquals("$0", row(settings, R.id.smoke_free_setting_list, 4).getSubtitle());

        settings.findViewById(R.id.smoke_free_quit_button).performClick();
        // Quitting asks for confirmation, then sets mode 0, closes the settings and redraws the
        // widget's welcome Start button.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, prefs.getInt("mode", -1));
        assertTrue(settings.isFinishing());
        assertEquals("Start", text(home.getViewFor(id), R.id.start_button));
    }
}
