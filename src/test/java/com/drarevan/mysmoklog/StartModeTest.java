/*
 * Exercises StartActivity, opened from the welcome widget's start button. The fill helper taps the
 * start-date, cigarettes, price and mode rows in that order and answers each dialog, then
 * pressStart commits. A valid start writes mode, counts and price, seeds the reason tables, and
 * for smoke-free also the milestones and wish items. The activity returns the widget id to the
 * host, whose view then changes. For bad input the tests check that the error text is shown, mode
 * stays 0 and no table is filled.
 */
package com.drarevan.mysmoklog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import java.text.DateFormat;
import java.util.Date;
import org.junit.Test;

/** Setting up and starting a mode from the welcome widget's start button. */
public class StartModeTest extends AppTestBase {

    /**
     * Set only by openFromWidget. Later used to check the result intent and the redrawn widget.
     */
    private int widgetId;

    private StartActivity openFromWidget() {
        widgetId = home.createWidget(MySmokLog.class, R.layout.widget_welcome);
        Intent started = tap(widgetId, R.id.start_button);
        assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
        return open(StartActivity.class, started);
    }

    /** Fills the rows as a user does; a null value leaves that row unset. */
    private void fill(StartActivity start, Long startDate, String cigs, String price, int mode) {
        // Rows that are never tapped keep their "Unknown" subtitle, which lets a test leave a
        // required value missing.
        if (startDate != null) {
            tapRow(start, R.id.startList, 0);
            pickDate(startDate);
        }
        if (cigs != null) {
            tapRow(start, R.id.startList, 1);
            enter(cigs);
        }
        if (price != null) {
            tapRow(start, R.id.startList, 2);
            enter(price);
        }
        tapRow(start, R.id.startList, 3);
        // Modes are 1-based (1 monitor, 2 d-day, 3 smoke-free) while dialog items are 0-based,
        // hence mode - 1.
        shadowOf(dialog()).clickOnItem(mode - 1);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void monitorModeStartsFromTheWelcomeWidget() {
        StartActivity start = openFromWidget();
        assertEquals("Start date of smoking: Unknown\nCigarettes a day: Unknown\n"
                + "Price of a pack: Unknown\nMonitor mode: Count cigarettes and watch your habits\n",
                rows(start, R.id.startList));
        fill(start, System.currentTimeMillis() - 365 * DAY, "20", "5.00", 1);
        assertEquals("20 cigarettes", row(start, R.id.startList, 1).getSubtitle());
        pressStart(start);

        assertEquals(1, prefs.getInt("mode", 0));
        assertEquals(20, prefs.getInt("numCigs", 0));
        // The daily target starts equal to the stated cigarettes a day.
        assertEquals(20, prefs.getInt("targetCigs", 0));
        assertEquals(5.0f, prefs.getFloat("cigPrice", 0), 0.001);
        assertEquals(6, count("quitsmokingreasontable"));
        assertEquals(6, count("smokingreasontable"));
        assertTrue(start.isFinishing());
        // the widget's id comes back to the host, and the widget now monitors
        Intent result = shadowOf(start).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(start).getResultCode());
        // Returning RESULT_OK with the widget id lets the host keep the widget that launched the
        // start.
        assertEquals(widgetId, result.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals("Today 0 cigarettes, $0", text(home.getViewFor(widgetId), R.id.monitor_status));
    }

    @Test
    public void ddayModeCountsTheDaysLeft() {
        StartActivity start = openFromWidget();
        fill(start, System.currentTimeMillis() - 30 * DAY, "10", "4", 2);
        // Choosing d-day adds a D-day row at index 4.
        assertEquals("D-day", row(start, R.id.startList, 4).getTitle());
        pressStart(start);
        assertEquals(2, prefs.getInt("mode", 0));
        // the default d-day is 14 days from now
        assertEquals(14, prefs.getInt("ddayLeft", 0));
        assertTrue(text(home.getViewFor(widgetId), R.id.dday_status).startsWith("14 days to D-day"));
    }

    @Test
    public void smokeFreeModeFillsMilestonesAndWishItems() {
        StartActivity start = openFromWidget();
        fill(start, System.currentTimeMillis() - 30 * DAY, "10", "4", 3);
        // Smoke-free adds the quit rows. Index 5 is the quit time, and the other tests pick the
        // quit date at index 4.
        assertEquals("Quit smoking time", row(start, R.id.startList, 5).getTitle());
        pressStart(start);
        assertEquals(3, prefs.getInt("mode", 0));
        long quit = prefs.getLong("quitDate", 0);
        assertEquals(12, count("targettable"));
        // The first milestone is 20 minutes after the quit: 20 × 60,000 = 1,200,000 ms.
        assertEquals(quit + 20 * 60000L, prefs.getLong("targetDate", 0));
        assertEquals("20 minutes", prefs.getString("targetTitle", ""));
        assertEquals(6, count("wishitemtable"));
        assertEquals("A coffee", prefs.getString("wishItem", ""));
        assertEquals(1.99f, prefs.getFloat("wishItemPrice", 0), 0.001);
        assertTrue(text(home.getViewFor(widgetId), R.id.smoke_free_date).startsWith("Smoke-free since"));
    }

    @Test
    public void aMissingValueShowsTheErrorAndSavesNothing() {
        // each of start date, cigarettes a day and price is required
        String[][] cases = {{null, "20", "5"}, {"x", null, "5"}, {"x", "20", null}};
        for (String[] c : cases) {
            StartActivity start = open(StartActivity.class);
            // Each case leaves exactly one required row unset.
            fill(start, c[0] == null ? null : System.currentTimeMillis() - DAY, c[1], c[2], 1);
            pressStart(start);
            assertEquals(app.getString(R.string.error_missing), errorText());
            assertEquals(0, prefs.getInt("mode", 0));
            assertEquals(0, count("smokingreasontable"));
        }
    }

    @Test
    public void aPastDdayOrAFutureQuitDateIsRefused() {
        StartActivity start = open(StartActivity.class);
        // In d-day mode, a d-day in the past is refused.
        fill(start, System.currentTimeMillis() - DAY, "20", "5", 2);
        tapRow(start, R.id.startList, 4);
        pickDate(System.currentTimeMillis() - DAY);
        pressStart(start);
        assertEquals(app.getString(R.string.error_dday), errorText());

        start = open(StartActivity.class);
        // In smoke-free mode, a quit date in the future is refused, and neither mode nor
        // milestones are saved.
        fill(start, System.currentTimeMillis() - DAY, "20", "5", 3);
        tapRow(start, R.id.startList, 4);
        pickDate(System.currentTimeMillis() + 2 * DAY);
        pressStart(start);
        assertEquals(app.getString(R.string.error_quit_date), errorText());
        assertEquals(0, prefs.getInt("mode", 0));
        assertEquals(0, count("targettable"));
    }

    @Test
    public void wrongNumbersAndACancelledModeChangeNothing() {
        StartActivity start = open(StartActivity.class);
        fill(start, System.currentTimeMillis() - DAY, "20", "5", 1);
        tapRow(start, R.id.startList, 1);
        // The overflowing count and the bare "." are ignored, and both subtitles keep their
        // earlier values.
        enter("99999999999");
        tapRow(start, R.id.startList, 2);
        enter(".");
        assertEquals("20 cigarettes", row(start, R.id.startList, 1).getSubtitle());
        assertEquals("$5", row(start, R.id.startList, 2).getSubtitle());
        tapRow(start, R.id.startList, 3);
        shadowOf(dialog()).clickOnItem(2);
        // Cancelling the mode dialog keeps mode 1, even though item 2 (smoke-free) was clicked.
        press(AlertDialog.BUTTON_NEGATIVE);
        pressStart(start);
        assertEquals(1, prefs.getInt("mode", 0));
        assertEquals(20, prefs.getInt("numCigs", 0));
        assertEquals(5f, prefs.getFloat("cigPrice", 0), 0);
    }

    @Test
    public void smokeFreeChosenAgainStartsTheQuitFromNow() {
        StartActivity start = open(StartActivity.class);
        fill(start, System.currentTimeMillis() - 30 * DAY, "10", "4", 3);
        tapRow(start, R.id.startList, 4);
        pickDate(System.currentTimeMillis() - 3 * DAY);
        // Choosing smoke-free again sets the quit date back to today, replacing the date picked
        // three days back.
        tapRow(start, R.id.startList, 3);
        shadowOf(dialog()).clickOnItem(2);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(new Date()),
                row(start, R.id.startList, 4).getSubtitle());
        pressStart(start);
        // The committed quitDate is within a minute of now.
        assertTrue(System.currentTimeMillis() - prefs.getLong("quitDate", 0) < 60000L);
    }
}
