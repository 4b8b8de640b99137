/*
 * Checks that the widget's status texts and the setting dialogs behave under several locales.
 * widgetTexts seeds one set of preferences and reads the status line in modes 1, 2 and 3. It draws
 * mode 1 through the provider and then the alarm's service, mode 2 through a forced update
 * broadcast and then the alarm, and mode 3 through the alarm only. The Korean and Japanese tests
 * compare the joined result with each language's expected wording. The German test opens three
 * price dialogs and accepts each unchanged, and the English test opens each screen and starts
 * monitor mode.
 */
package com.drarevan.mysmoklog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Korean and Japanese format the widget's amounts without a currency argument. */
public class LanguageTest extends AppTestBase {

    /** The status texts of modes 1, 2 and 3, drawn by the provider and by the alarm's service. */
    private String widgetTexts() {
        // Today 4 cigarettes costing 1000, a 5000 price for 20, D-day 3 days ahead and quit 2 days
        // ago; the expected 10,000 saved matches two days at one 5000 pack a day.
        put("mode", 1, "lastDate", System.currentTimeMillis(), "todayCigs", 4, "todayCost", 1000f,
                "cigPrice", 5000f, "numCigs", 20, "ddayLeft", 3, "dDate", System.currentTimeMillis() + 3 * DAY,
                "quitDate", System.currentTimeMillis() - 2 * DAY, "showNumCigs", false);
        int id = home.createWidget(MySmokLog.class, R.layout.widget_welcome);
        View widget = home.getViewFor(id);
        // Each mode's text is read once as first drawn and again after fireAlarm redraws it, so
        // both drawing paths must format alike.
        StringBuilder texts = new StringBuilder(text(widget, R.id.monitor_status));
        fireAlarm();
        texts.append(" | ").append(text(home.getViewFor(id), R.id.monitor_status));
        put("mode", 2);
        // The forced update redraws the widget at once in the new mode.
        broadcast(MySmokLog.FORCE_WIDGET_UPDATE);
        texts.append(" | ").append(text(home.getViewFor(id), R.id.dday_status));
        fireAlarm();
        texts.append(" | ").append(text(home.getViewFor(id), R.id.dday_status));
        put("mode", 3);
        fireAlarm();
        return texts.append(" | ").append(text(home.getViewFor(id), R.id.smoke_free_status)).toString();
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void korean() {
        assertEquals("오늘 4개비, 1,000원 | 오늘 4개비, 1,000원 | D-3, 오늘 4개비, 1,000원 | "
                + "D-3, 오늘 4개비, 1,000원 | 10,000원 절약", widgetTexts());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void japanese() {
        assertEquals("今日 4本、1,000円 | 今日 4本、1,000円 | D-3、今日 4本、1,000円 | "
                + "D-3、今日 4本、1,000円 | 10,000円 節約", widgetTexts());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void aCommaLocaleKeepsThePrefilledPrice() {
        // German writes decimals with a comma; each dialog opens prefilled with 4.5, and accepting
        // it untouched must leave the stored price exactly 4.5.
        put("cigPrice", 4.5f, "numCigs", 20, "quitDate", System.currentTimeMillis() - DAY);
        tapRow(open(StartActivity.class), R.id.startList, 2);
        press(AlertDialog.BUTTON_POSITIVE);
        tapRow(open(MonitorSetting.class), R.id.monitor_setting_list, 7);
        press(AlertDialog.BUTTON_POSITIVE);
        tapRow(open(SmokeFreeSetting.class), R.id.smoke_free_setting_list, 4);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(4.5f, prefs.getFloat("cigPrice", 0), 0);
    }

    @Test
    @Config(qualifiers = "en")
    public void aLanguageWithNoCountryOpensEveryScreen() {
        // The bare "en" qualifier gives a language with no region.
        put("cigPrice", 5f, "numCigs", 20, "quitDate", System.currentTimeMillis() - DAY);
        String tag = "com.drarevan.mysmoklog.tag";
        // The tag extras use the year:month and year:month:day form, with a zero-based month, that
        // the log lists pass on.
        open(LogDayList.class, new Intent(app, LogDayList.class).putExtra(tag, "2026:0"));
        open(DailySmokingList.class, new Intent(app, DailySmokingList.class).putExtra(tag, "2026:0:1"));
        for (Class<? extends Activity> screen : Arrays.asList(LogPeriodList.class, StatusActivity.class,
                MonitorSetting.class, SmokeFreeSetting.class, WishItemList.class)) {
            assertFalse(open(screen).isFinishing());
        }
        StartActivity start = open(StartActivity.class);
        // Row 0's date picker gets yesterday, and confirming Start then sets mode 1.
        tapRow(start, R.id.startList, 0);
        pickDate(System.currentTimeMillis() - DAY);
        pressStart(start);
        assertEquals(1, prefs.getInt("mode", 0));
    }
}
