/*
 * Prints what a freshly placed MySmokLog widget shows and what its start button opens, asserting
 * nothing. It uses no shared base class, so it resets no statics or preferences. After printing
 * the widget's texts, it clicks the start button and reads back the activity intent that the click
 * queued. It launches the named activity with that same intent and prints the texts of each row of
 * its startList.
 */
package com.drarevan.mysmoklog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's part, with Robolectric as the host: places a MySmokLog widget, prints what
 * it shows, taps its start button and opens the screen that the button's PendingIntent names,
 * printing that screen's rows. Run it with: mvn -q test -Dtest=HomeScreen
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget allocates a new id, runs the provider for it and inflates the given layout
        // as that widget's view.
        int widgetId = home.createWidget(MySmokLog.class, R.layout.widget_welcome);
        View widget = home.getViewFor(widgetId);
        System.out.println("Widget " + widgetId + " shows:");
        printTexts(widget);

        widget.findViewById(R.id.start_button).performClick();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        System.out.println("Its start button opens " + tapped.getComponent().getShortClassName()
                + " for widget " + tapped.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        Class<? extends Activity> screen =
                Class.forName(tapped.getComponent().getClassName()).asSubclass(Activity.class);
        // The activity gets the tapped intent itself, widget id extra included.
        Activity activity = Robolectric.buildActivity(screen, tapped).setup().get();
        System.out.println(activity.getTitle() + ":");
        ListView rows = activity.findViewById(R.id.startList);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh view for each position.
            printTexts(rows.getAdapter().getView(i, null, rows));
        }
    }

    /**
     * Walks the tree depth-first and prints only visible TextViews with text. Buttons and
     * EditTexts are TextViews, so their labels print too, and the TextView check comes before the
     * ViewGroup check.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) System.out.println("  " + text);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
