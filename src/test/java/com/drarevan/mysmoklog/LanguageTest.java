package com.drarevan.mysmoklog;

import static org.junit.Assert.assertEquals;

import android.view.View;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Korean and Japanese format the widget's amounts without a currency argument. */
public class LanguageTest extends AppTestBase {

    /** The status texts of modes 1, 2 and 3, drawn by the provider and by the alarm's service. */
    private String widgetTexts() {
        put("mode", 1, "lastDate", System.currentTimeMillis(), "todayCigs", 4, "todayCost", 1000f,
                "cigPrice", 5000f, "numCigs", 20, "ddayLeft", 3, "dDate", System.currentTimeMillis() + 3 * DAY,
                "quitDate", System.currentTimeMillis() - 2 * DAY, "showNumCigs", false);
        int id = home.createWidget(MySmokLog.class, R.layout.widget_welcome);
        View widget = home.getViewFor(id);
        StringBuilder texts = new StringBuilder(text(widget, R.id.monitor_status));
        fireAlarm();
        texts.append(" | ").append(text(home.getViewFor(id), R.id.monitor_status));
        put("mode", 2);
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
}
